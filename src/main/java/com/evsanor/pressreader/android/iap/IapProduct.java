/*
 * Holds an in-app product's id, title, flags and optional expiry date, and carries it between
 * Android components as a Parcelable. The public constructor works out the expiry date from a
 * day-count string, and only for time-limited products. The private constructor takes a ready Date
 * and is used only by fromParcel. writeToParcel and fromParcel must keep one field order: two
 * strings, then three ints as booleans, then a long where -1 means no date. Description and
 * details are not written, so they are null after a round trip.
 */
package com.evsanor.pressreader.android.iap;

import android.os.Parcel;
import android.os.Parcelable;

import com.evsanor.pressreader.android.core.util.ParseUtils;

import java.util.Calendar;
import java.util.Date;

public class IapProduct implements Parcelable {

	public String productId;
	public String title;
	public String description;

	public boolean timeLimited;
	public Date expiryDate;

	private boolean autoRenewing;
	private boolean restorable;

	public ProductDetails details;

	public IapProduct(String productId, String title, boolean timeLimited,
			boolean autoRenewing, boolean restorable, String expiryDays) {
		this.productId = productId;
		this.title = title;
		this.timeLimited = timeLimited;
		this.autoRenewing = autoRenewing;
		this.restorable = restorable;

		if (timeLimited && !ParseUtils.isBlank(expiryDays)) {
			
			// A non-numeric string gives -1 and leaves expiryDate null, so a literal "-1" is also
			// treated as no date; "30" gives 30 days.
			int days = ParseUtils.parseIntOrDefault(expiryDays, -1);
			if (days != -1) {
				try {
					// the date lies the given number of days before now
					Calendar c = Calendar.getInstance();
					c.add(Calendar.DAY_OF_MONTH, -days);
					expiryDate = c.getTime();
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				
			}

		}

	}

	private IapProduct(String productId, String title, boolean timeLimited,
			boolean autoRenewing, boolean restorable, Date expiryDate) {
		this.productId = productId;
		this.title = title;
		this.timeLimited = timeLimited;
		this.autoRenewing = autoRenewing;
		this.restorable = restorable;
		this.expiryDate = expiryDate;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {

		parcel.writeString(productId);
		parcel.writeString(title);
		parcel.writeInt(timeLimited ? 1 : 0);
		parcel.writeInt(autoRenewing ? 1 : 0);
		parcel.writeInt(restorable ? 1 : 0);
		parcel.writeLong(expiryDate == null ? -1 : expiryDate.getTime());

	}

	/**
	 * Android uses CREATOR to rebuild instances and arrays from a Parcel, passing the work to
	 * fromParcel.
	 */
	public static final Parcelable.Creator<IapProduct> CREATOR = new Parcelable.Creator<IapProduct>() {
		@Override
		public IapProduct createFromParcel(Parcel in) {
			return IapProduct.fromParcel(in);
		}

		@Override
		public IapProduct[] newArray(int size) {
			return new IapProduct[size];
		}
	};

	public static IapProduct fromParcel(Parcel parcel) {
		long expiryDate;
		// Java evaluates the arguments left to right, so the reads follow the write order; the
		// assignment keeps the long so it can be both tested and wrapped in a Date.
		return new IapProduct(parcel.readString(), parcel.readString(),
				parcel.readInt() == 1, parcel.readInt() == 1,
				parcel.readInt() == 1, (expiryDate = parcel.readLong()) == -1 ? null : new Date(
						expiryDate));
	}
}
