/*
 * Loads the subscription plans from the get-subscriptions-list service and carries each plan,
 * including across Parcels. loadPlans registers SAX listeners on the response before sending: each
 * subscription element starts a new plan, and child elements fill the plan kept in a shared
 * holder, so each child writes to the most recently started plan. Two static values are shared
 * across calls: the last seen currency symbol and a running print-subscription count, which
 * sortPrintFirst checks before sorting.
 */
package com.evsanor.pressreader.android.registration;

import android.os.Parcel;
import android.os.Parcelable;
import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.StartElementListener;

import com.evsanor.pressreader.android.PressReaderApplication;
import com.evsanor.pressreader.android.core.HttpRequestHelper;
import com.evsanor.pressreader.android.core.Holder;
import com.evsanor.pressreader.android.core.ServiceRegistry;
import com.evsanor.pressreader.android.core.util.ParseUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.xml.sax.Attributes;

import rx.Observable;
import rx.Subscriber;

public class SubscriptionPlan implements Parcelable {
	/**
	 * Required by Parcelable; rebuilds plans through the Parcel constructor.
	 */
	public static final Parcelable.Creator<SubscriptionPlan> CREATOR = new Parcelable.Creator<SubscriptionPlan>() {
		public final SubscriptionPlan createFromParcel(Parcel in) {
			return new SubscriptionPlan(in);
		}

		public final SubscriptionPlan[] newArray(int size) {
			return new SubscriptionPlan[size];
		}
	};
	/**
	 * Incremented for every plan that carries is-print-subscription while print subscriptions are
	 * enabled, whatever the element's value.
	 */
	public static int printSubscriptionCount = 0;
	private static String currencySymbol;
	public String productId;
	public String name;
	public String price;
	public String additionalIssuePrice;
	public boolean isPrint;
	String issueBalance;
	String maxMonitoringAlerts;
	String backIssues;
	String maxAutoDownloads;
	String readingMapOption;
	private String archiveIssuePrice;
	private String offlineStorageDays;
	/**
	 * Used by loadPlans, which fills the fields from XML.
	 */
	private SubscriptionPlan() {
	}

	/**
	 * Returns plans in response order; if sending throws, the stack trace is printed and whatever
	 * was parsed so far is returned, possibly an empty list.
	 */
	public static List<SubscriptionPlan> loadPlans() {
		final List<SubscriptionPlan> plans = new ArrayList<SubscriptionPlan>();
		HttpRequestHelper request = new HttpRequestHelper("get-subscriptions-list");
		final Holder<SubscriptionPlan> holder = new Holder<SubscriptionPlan>();
		Element subcription = request.responseElement.getChild("subscription");
		subcription.setStartElementListener(new StartElementListener() {
			@Override
			public void start(Attributes attributes) {
				// The holder points at the plan being parsed, so the child listeners, registered
				// once, know which plan to fill.
				holder.value = new SubscriptionPlan();
				plans.add(holder.value);
			}
		});
		
		subcription.getChild("product-id").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				holder.value.productId = body;
			}
		});
		subcription.getChild("price").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				holder.value.price = body;
				// Stripping digits, dots and commas from "$4.99" leaves "$"; the stored symbol
				// changes only when the result differs.
				final String tempCurrencySymbol = removeDigits(body);
				if (tempCurrencySymbol != null && !tempCurrencySymbol.equals(currencySymbol)) {
					currencySymbol = tempCurrencySymbol;
				}
			}
		});
		subcription.getChild("additional-issue-price").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				holder.value.additionalIssuePrice = body;
			}
		});
		subcription.getChild("archive-issue-price").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				holder.value.archiveIssuePrice = body;
			}
		});
		subcription.getChild("issue-balance").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				holder.value.issueBalance = body;
			}
		});
		subcription.getChild("subscription-name").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				holder.value.name = body;
			}
		});
		subcription.getChild("offline-storage-days").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				holder.value.offlineStorageDays = body;
			}
		});
		subcription.getChild("max-monitoring-alerts").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				holder.value.maxMonitoringAlerts = body;
			}
		});
		subcription.getChild("back-issues").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				holder.value.backIssues = body;
			}
		});
		subcription.getChild("max-auto-downloads").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				holder.value.maxAutoDownloads = body;
			}
		});
		subcription.getChild("reading-map-option").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				holder.value.readingMapOption = body;
			}
		});
		subcription.getChild("is-print-subscription").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				// With print subscriptions disabled, any plan carrying this element is dropped
				// from the result, while plans without it are kept.
				if (PressReaderApplication.instance.getAppConfig().isPrintSubscriptionsEnabled()) {
					holder.value.isPrint = "1".equals(body);
					printSubscriptionCount++;
				} else {
					plans.remove(holder.value);
				}
			}
		});
		try {
			request.send(ServiceRegistry.getDefault());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return plans;
	}

	/**
	 * Runs loadPlans on each subscription on the subscriber's thread, emits one list and then
	 * completes.
	 */
	public static Observable<List<SubscriptionPlan>> observePlans() {
		return Observable.create(new Observable.OnSubscribe<List<SubscriptionPlan>>() {
			@Override
			public void call(Subscriber<? super List<SubscriptionPlan>> subscriber) {
				subscriber.onNext(loadPlans());
				subscriber.onCompleted();
			}
		});
	}

	public static String removeDigits(String text) {
		// Removes every run of digits, dots and commas and keeps symbols, letters and spaces.
		return text.replaceAll("[\\d.,]+", "");
	}

	public static String getCurrencySymbol() {
		return currencySymbol;
	}

	public final boolean isFree() {
		// "0.00" parses to 0 and counts as free; a price that yields the -1 fallback does not.
		return parsePrice(price) == 0;
	}
	
	public final boolean isPersonalPlan() {
		// Compares with one fixed product id, so productId must be non-null.
		return productId.equals("pressdisplay_personal_201208(Subscriptions)");
	}

	public static double parsePrice(String value) {
		// Keeps only digits and dots, so "$4.99" becomes "4.99"; -1 is passed as the fallback when
		// the rest cannot be parsed.
		value = value.replaceAll("[^\\d.]+", "");
		return ParseUtils.parseDoubleOrDefault(value, -1);
	}

	public static int getPrintSubscriptionCount() {
		return printSubscriptionCount;
	}

	static private Comparator<SubscriptionPlan> printFirstComparator = new Comparator<SubscriptionPlan>() {
		@Override
		public int compare(SubscriptionPlan lhs, SubscriptionPlan rhs) {
			// Non-print plans compare lower, so sorting places them before print plans.
			return (lhs.isPrint == rhs.isPrint) ? 0 : (lhs.isPrint) ? 1 : -1;
		}
	};

	/**
	 * Sorts the given list in place and returns it; Collections.sort is stable, so order inside
	 * each group is kept. Sorting is skipped when no print subscription was counted.
	 */
	public static List<SubscriptionPlan> sortPrintFirst(final List<SubscriptionPlan> sp) {
        if (printSubscriptionCount == 0) {
            return sp;
        }

		Collections.sort(sp, printFirstComparator);
		return sp;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The field order must match the Parcel constructor; isPrint is not written, so a plan
		// read back has isPrint false.
		dest.writeString(productId);
		dest.writeString(name);
		dest.writeString(price);
		dest.writeString(additionalIssuePrice);
		dest.writeString(issueBalance);
		dest.writeString(archiveIssuePrice);
		dest.writeString(offlineStorageDays);
		dest.writeString(maxMonitoringAlerts);
		dest.writeString(backIssues);
		dest.writeString(maxAutoDownloads);
		dest.writeString(readingMapOption);
	}

	private SubscriptionPlan(Parcel in) {
		productId = in.readString();
		name = in.readString();
		price = in.readString();
		additionalIssuePrice = in.readString();
		issueBalance = in.readString();
		archiveIssuePrice = in.readString();
		offlineStorageDays = in.readString();
		maxMonitoringAlerts = in.readString();
		backIssues = in.readString();
		maxAutoDownloads = in.readString();
		readingMapOption = in.readString();
	}
}
