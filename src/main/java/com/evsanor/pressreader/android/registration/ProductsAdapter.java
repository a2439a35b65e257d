/*
 * Lays out a purchase-options list for a RecyclerView: a single-issue header, the current issue,
 * one row per store product, a subscribe-and-save header, a plan row, a compare row, a hotspot
 * header, a find-access row and a footer. Every position after the products is derived from the
 * product count, so getItemViewType, onBindViewHolder and getItemCount must agree on the same
 * offsets. Header and footer rows are bare styled TextViews and the other rows use the product
 * layout. Rows never act on a tap themselves; each posts a message with its own what code to the
 * shared handler.
 */
package com.evsanor.pressreader.android.registration;

import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.PressReaderApplication;
import com.evsanor.pressreader.android.core.util.ParseUtils;
import com.evsanor.pressreader.android.iap.IapProduct;
import com.evsanor.pressreader.android.view.URLSpanNoUnderline;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ProductsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Receives every row tap as a message: what codes 0 to 4 come from this class and 5 from
     * SignInAdapter.
     */
    protected Handler handler;
	/**
	 * Plan shown in the plan row; when it is null that row's texts and click listener are not set.
	 */
	SubscriptionPlan sPlan;
	/**
	 * Supplies the current issue's title, date and price, and the products list whose size fixes
	 * every later position.
	 */
	protected com.evsanor.pressreader.android.core.GetIssuesResponse issues;

	public ProductsAdapter(Handler mainHandler, SubscriptionPlan sPlan, com.evsanor.pressreader.android.core.GetIssuesResponse issues) {
        this.handler = mainHandler;
		this.sPlan = sPlan;
		this.issues = issues;
		// The positions are set per instance from this adapter's product count,
		// including subclasses.
		subscribeAndSavePosition = productsStartPosition + issues.products.size();
		// With three products at positions 2 to 4, subscribe-and-save is 5, plan 6, compare 7,
		// hotspot 8, find-access 9 and footer 10, which matches getItemCount's 8 + 3 = 11.
		planPosition = subscribeAndSavePosition + 1;
		comparePosition = planPosition + 1;
		hotspotPosition = comparePosition + 1;
		findAccessPosition = hotspotPosition + 1;
		footerPosition = findAccessPosition + 1;
	}

	/**
	 * Type 1 marks the three section headers, 2 the footer and 0 every row using the product
	 * layout; onCreateViewHolder relies on these codes.
	 */
	@Override
	public int getItemViewType(int position) {
		if (ParseUtils.contains(position, singleIssuePosition, subscribeAndSavePosition, hotspotPosition)) {
			return 1;
		} else if (position == footerPosition) {
			return 2;
		} else {
			return 0;
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Both text-only types share FooterViewHolder and differ only in theme: ProductsFooter for
		// type 2, ProductsHeader for type 1.
		if (ParseUtils.contains(viewType, 1, 2)) {
			return new FooterViewHolder(new TextView(new ContextThemeWrapper(parent.getContext(), (viewType == 2) ? R.style.ProductsFooter : R.style.ProductsHeader)));
		} else {
			return new ProductViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.payment_product_info, parent, false));
		}
	}

	/**
	 * A row's content is chosen by comparing its position with the computed positions. Recycled
	 * product holders keep the visibility left by earlier rows, which is why each branch sets the
	 * visibility of the views it uses.
	 */
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder vh, int position) {
		if (vh instanceof FooterViewHolder) {
			FooterViewHolder view = (FooterViewHolder) vh;
			if (position == footerPosition) {
				// The footer string is formatted with the Android release and the app's version
				// name, parsed as HTML, stripped of link underlines, then made clickable with
				// LinkMovementMethod and tinted green.
				Spannable spannable = URLSpanNoUnderline.stripUnderlines((Spannable) Html.fromHtml(PressReaderApplication.instance.getString(R.string.product_footer, Build.VERSION.RELEASE, PressReaderApplication.instance.appInfo.versionName)));
				view.textView.setText(spannable);
				view.textView.setMovementMethod(LinkMovementMethod.getInstance());
				view.textView.setLinkTextColor(PressReaderApplication.instance.getResources().getColorStateList(R.color.pressreader_main_green));
			} else if (position == singleIssuePosition) {
				view.textView.setText(R.string.product_single_issue);
			} else if (position == subscribeAndSavePosition) {
				view.textView.setText(R.string.product_subscribe_and_save);
			} else if (position == hotspotPosition) {
				view.textView.setText(R.string.hotspothub_title);				
			}
		} else {
			ProductViewHolder view = (ProductViewHolder) vh;
			// Positions from productsStartPosition up to, but not including,
			// subscribeAndSavePosition are products; subtracting the start gives the list index,
			// so position 3 binds product 1.
			if (position >= productsStartPosition && position < subscribeAndSavePosition) {
				bindProductRow(view, position - productsStartPosition);
			} else if (position == findAccessPosition) {
				view.title.setText(R.string.product_find_access);
				view.logo.setImageResource(R.drawable.i_hotspot);
				view.logo.setColorFilter(PressReaderApplication.instance.getResources().getColor(R.color.pressreader_main_green));
				view.logo.setVisibility(View.VISIBLE);
				view.price.setVisibility(View.VISIBLE);
				view.price.setText(PressReaderApplication.instance.getResources().getString(R.string.ribbon_free).toUpperCase());
				view.itemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						handler.sendEmptyMessage(0);
					}
				});
			} else if (position == comparePosition) {
				view.title.setText(R.string.product_compare);
				// The compare row hides description and price and clears the logo; the plan and
				// issue branches make them visible again when the holder is reused.
				view.description.setVisibility(View.GONE);
				view.price.setVisibility(View.GONE);
				view.logo.setImageDrawable(null);
				view.itemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						handler.sendEmptyMessage(1);
					}
				});
			} else if (position == planPosition) {
				if (sPlan != null) {
					view.title.setText(sPlan.name);
					view.description.setText(R.string.product_unlimited_issues);
					view.price.setText(sPlan.price);
					view.description.setVisibility(View.VISIBLE);
					view.price.setVisibility(View.VISIBLE);
					view.itemView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// The plan itself travels as the message object with what 2.
							handler.sendMessage(Message.obtain(handler, 2, sPlan));
						}
					});
				}
			} else if (position == issuePosition) {
				view.title.setText(issues.getIssueTitle());
				view.description.setText(formatIsoDate(issues.getDate()));
				view.price.setText(issues.getPrice());
				view.price.setVisibility(View.VISIBLE);
				view.description.setVisibility(View.VISIBLE);
				view.itemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						handler.sendEmptyMessage(3);
					}
				});
			} else {
				view.title.setText("");
				view.description.setText("");
				view.price.setText("");
			}
		}
	}

	/**
	 * Fills one row from issues.products at rowIndex, which must be a list index rather than an
	 * adapter position. The title is a fixed string, the description shows the product id and the
	 * price field shows the product description. A tap sends what 4 with the product title
	 * captured at bind time.
	 */
	protected final void bindProductRow(final ProductViewHolder view, final int rowIndex) {
		final IapProduct product = issues.products.get(rowIndex);
		view.title.setText(R.string.product_buy_with_play);
		view.description.setText(product.productId);
		view.price.setText(product.description);
		view.description.setVisibility(View.VISIBLE);
		view.logo.setVisibility(View.VISIBLE);
		view.price.setVisibility(View.VISIBLE);
		view.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                handler.sendMessage(Message.obtain(handler, 4, product.title));
			}
		});
	}

	@Override
	public int getItemCount() {
		// Eight fixed rows, two before the products and six after, plus one per product.
		return 8 + issues.products.size();
	}

	/**
	 * Fixed to the US locale so the abbreviated month name does not follow the device language.
	 */
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy", Locale.US);
	private static SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

	public static String formatDate(Date date) {
		return dateFormat.format(date);
	}

	/**
	 * Reformats a yyyy-MM-dd string as day, abbreviated month and year; any exception from
	 * parsing, including one from null input, returns the text unchanged.
	 */
	public static String formatIsoDate(String text) {
		try {
			Date date = isoDateFormat.parse(text);
			return dateFormat.format(date);
		} catch (Exception e) {
			return text;
		}
	}

	/**
	 * The item view itself must be a TextView, as onCreateViewHolder builds it.
	 */
	public static final class FooterViewHolder extends RecyclerView.ViewHolder {
		TextView textView;

		public FooterViewHolder(View itemView) {
			super(itemView);
			textView = (TextView) itemView;
		}
	}

	public static final class ProductViewHolder extends RecyclerView.ViewHolder {
		View root;
		TextView title;
		TextView description;
		TextView price;
		ImageView logo;

		public ProductViewHolder(View itemView) {
			super(itemView);
			root = itemView.findViewById(R.id.root_view);
			title = (TextView) itemView.findViewById(R.id.product_title);
			description = (TextView) itemView.findViewById(R.id.product_description);
			price = (TextView) itemView.findViewById(R.id.product_price);
			logo = (ImageView) itemView.findViewById(R.id.product_logo);
		}
	}

	/**
	 * Fixed leading positions: the single-issue header at 0, the issue row at 1 and products
	 * starting at 2.
	 */
	private static int singleIssuePosition = 0;
	private static int productsStartPosition = 2;
	// The following positions are computed in the constructor from the product count.
	private int subscribeAndSavePosition;
	private int planPosition;
	private int comparePosition;
	private int hotspotPosition;
	private int findAccessPosition;
	private int footerPosition;
	private static int issuePosition = 1;
}
