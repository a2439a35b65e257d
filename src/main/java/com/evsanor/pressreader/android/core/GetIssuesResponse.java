/*
 * Wraps one issue's server data (string properties keyed by name, in-app purchase products and a
 * Service) so it can be passed between Android components as a Parcelable. The getters read fixed
 * keys from the properties map, and getPrice falls back from a preformatted price to formatting
 * the raw one. writeToParcel writes the map, the product list, the service and the extra string in
 * that order, and fromParcel must read them back in the same order. The extra string survives a
 * round trip only through the private four-argument constructor.
 */
package com.evsanor.pressreader.android.core;

import android.os.Parcel;
import android.os.Parcelable;

import com.evsanor.pressreader.android.iap.IapProduct;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GetIssuesResponse implements Parcelable {

	HashMap<String, String> properties;
	public List<IapProduct> products;
	public Service service;
	public String extra;

	public GetIssuesResponse(HashMap<String, String> properties, List<IapProduct> products, Service service) {
		this.properties = properties;
		this.products = products;
		this.service = service;
	}

	private GetIssuesResponse(HashMap<String, String> properties, List<IapProduct> products, Service service, String extra) {
		this(properties, products, service);
		this.extra = extra;
	}

	public final String getIssueTitle() {
		return properties.get("issue-title");
	}

	public final String getCid() {
		return properties.get("cid");
	}

	public final String getDate() {
		return properties.get("date");
	}

	/**
	 * Uses "price-formatted" when present; otherwise "price" "3.5" becomes "3.50" in the default
	 * locale. If both keys are absent, parseFloat(null) throws and the method returns "".
	 */
	public final String getPrice() {
		try {
			String price = properties.get("price-formatted");
			return price != null ? price : String.format("%.2f", Float.parseFloat(properties.get("price")));
		} catch (Exception e) {
			return "";
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeMap(properties);
		dest.writeTypedList(products);
		dest.writeParcelable(service, flags);
		dest.writeString(extra);
	}

	public static final Parcelable.Creator<GetIssuesResponse> CREATOR = new Parcelable.Creator<GetIssuesResponse>() {
		@Override
		public GetIssuesResponse createFromParcel(Parcel in) {
			return fromParcel(in);
		}

		@Override
		public GetIssuesResponse[] newArray(int size) {
			return new GetIssuesResponse[size];
		}
	};

	@SuppressWarnings("unchecked")
	public static GetIssuesResponse fromParcel(Parcel in) {
		HashMap<String, String> properties = new HashMap<String, String>();
		List<IapProduct> products = new ArrayList<IapProduct>();
		// Fills the fresh map in place; the class loader is needed to unmarshal map values.
		in.readMap(properties, HashMap.class.getClassLoader());
		in.readTypedList(products, IapProduct.CREATOR);
		// The arguments are evaluated left to right, so the service is read before the extra
		// string, matching the write order.
		return new GetIssuesResponse(properties, products, in.<Service> readParcelable(Service.class.getClassLoader()), in.readString());
	}

}
