/*
 * RecyclerView adapter that shows a header label, one card per plan and a footer label. Adapter
 * position 0 is the header, positions 1 to n are the plans and n+1 is the footer. The card whose
 * productId matches selectedPlanId is drawn with a highlighted background and white text. Clicks
 * are passed to the PlanClickListener, and the adapter never changes selectedPlanId itself.
 */
package com.evsanor.pressreader.android.registration;

import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.PressReaderApplication;
import com.evsanor.pressreader.android.core.config.DisplayUtils;

import java.util.List;

public final class PlanListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
	PlanClickListener listener;
	private List<SubscriptionPlan> plans;
	private String selectedPlanId;

	public PlanListAdapter(List<SubscriptionPlan> plans, String selectedPlanId, PlanClickListener planClickListener)
	{
		this.plans = plans;
		this.listener = planClickListener;
		this.selectedPlanId = selectedPlanId;
	}


	/**
	 * View type 2 is the header, 0 is a plan and 1 is the footer; with three plans, positions 0..4
	 * map to 2, 0, 0, 0, 1.
	 */
	@Override
	public final int getItemViewType(int position)
	{
		if (position == 0)
		{
			return 2;
		}
		if (position <= plans.size())
		{
			return 0;
		}
		return 1;
	}

	@Override
	public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		if (viewType == 0)
		{
			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.subscription_plan, parent, false);
			return new PlanViewHolder(v);
		}
		// Header and footer are bare TextViews styled only through a ContextThemeWrapper, with the
		// footer style for type 1 and the header style otherwise.
		return new LabelViewHolder(new TextView(new ContextThemeWrapper(parent.getContext(),
				viewType == 1 ? R.style.ProductsFooter : R.style.ProductsHeader)));
	}

	@Override
	public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i)
	{
		if (viewHolder instanceof PlanViewHolder)
		{
			// The header occupies position 0, so adapter position i shows plans[i - 1].
			final SubscriptionPlan plan = plans.get(i - 1);
			PlanViewHolder planViewHolder = (PlanViewHolder) viewHolder;
			planViewHolder.titleView.setText(plan.name);
			planViewHolder.backIssuesView.setText(PressReaderApplication.instance.getString(R.string.registration_plan_access_to_back_issues_format, plan.backIssues));
			planViewHolder.autoDownloadsView.setText(plan.maxAutoDownloads);
			planViewHolder.priceView.setText(plan.price);
			planViewHolder.popularView.setVisibility(plan.isPersonalPlan() ? View.VISIBLE : View.GONE);

			// Selection is by product id, so a null selectedPlanId highlights no card.
			boolean isSelected = plan.productId.equals(selectedPlanId);
			planViewHolder.rootView.setBackgroundResource(isSelected ? R.drawable.payment_product_selected_bg : R.drawable.payment_product_bg);

			if (isSelected)
			{
				// Each text view's original colour is stored in its tag only the first time the
				// holder is selected, before it is turned white. Without the null check, a holder
				// selected a second time would store white and could never be restored.
				if (planViewHolder.titleView.getTag() == null)
				{
					planViewHolder.titleView.setTag(planViewHolder.titleView.getCurrentTextColor());
					planViewHolder.backIssuesView.setTag(planViewHolder.backIssuesView.getCurrentTextColor());
					planViewHolder.autoDownloadsView.setTag(planViewHolder.autoDownloadsView.getCurrentTextColor());
					planViewHolder.priceView.setTag(planViewHolder.priceView.getCurrentTextColor());
					planViewHolder.autoDownloadsLabelView.setTag(planViewHolder.autoDownloadsLabelView.getCurrentTextColor());
					planViewHolder.backIssuesLabelView.setTag(planViewHolder.backIssuesLabelView.getCurrentTextColor());
				}

				planViewHolder.titleView.setTextColor(PressReaderApplication.instance.getResources().getColor(R.color.white));
				planViewHolder.backIssuesView.setTextColor(PressReaderApplication.instance.getResources().getColor(R.color.white));
				planViewHolder.autoDownloadsView.setTextColor(PressReaderApplication.instance.getResources().getColor(R.color.white));
				planViewHolder.priceView.setTextColor(PressReaderApplication.instance.getResources().getColor(R.color.white));
				planViewHolder.autoDownloadsLabelView.setTextColor(PressReaderApplication.instance.getResources().getColor(R.color.white));
				planViewHolder.backIssuesLabelView.setTextColor(PressReaderApplication.instance.getResources().getColor(R.color.white));
			}
			else if (planViewHolder.titleView.getTag() != null)
			{
				planViewHolder.titleView.setTextColor((Integer) planViewHolder.titleView.getTag());
				planViewHolder.backIssuesView.setTextColor((Integer) planViewHolder.backIssuesView.getTag());
				planViewHolder.autoDownloadsView.setTextColor((Integer) planViewHolder.autoDownloadsView.getTag());
				planViewHolder.priceView.setTextColor((Integer) planViewHolder.priceView.getTag());
				planViewHolder.autoDownloadsLabelView.setTextColor((Integer) planViewHolder.autoDownloadsLabelView.getTag());
				planViewHolder.backIssuesLabelView.setTextColor((Integer) planViewHolder.backIssuesLabelView.getTag());
			}

			// The listener is reset on every bind so a recycled holder reports the plan it
			// currently shows, not the one it was first bound to.
			planViewHolder.itemView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public final void onClick(View v)
				{
					listener.onPlanClick(plan);
				}
			});

		}
		else
		{
			LabelViewHolder labelViewHolder = (LabelViewHolder) viewHolder;
			boolean isHeader = i == 0;
			labelViewHolder.label.setText(isHeader ? R.string.choose_your_plan : R.string.subscriptions_footer);
			// On phones the header is collapsed. Header and footer have different view types, so a
			// hidden header holder is never rebound as the footer.
			if (isHeader && !DisplayUtils.isTablet())
			{
				labelViewHolder.label.setVisibility(View.GONE);
				labelViewHolder.label.setHeight(5);
			}
		}
	}

	@Override
	public final int getItemCount()
	{
		// Two extra rows for header and footer, so an empty plan list still shows both labels.
		return plans.size() + 2;
	}


	/**
	 * Caches the child views of the subscription_plan layout so binding needs no lookups.
	 */
	public static final class PlanViewHolder extends RecyclerView.ViewHolder
	{
		View rootView;
		TextView titleView;
		TextView backIssuesView;
		TextView autoDownloadsView;
		TextView priceView;
		TextView popularView;

		TextView backIssuesLabelView;
		TextView autoDownloadsLabelView;

		public PlanViewHolder(View itemView)
		{
			super(itemView);
			rootView = itemView.findViewById(R.id.root_view);
			titleView = (TextView) itemView.findViewById(R.id.subscription_title);
			backIssuesView = (TextView) itemView.findViewById(R.id.subscription_back_issues);
			autoDownloadsView = (TextView) itemView.findViewById(R.id.subscription_auto_downloads);
			priceView = (TextView) itemView.findViewById(R.id.subscription_price);
			popularView = (TextView) itemView.findViewById(R.id.subscription_popular);

			backIssuesLabelView = (TextView) itemView.findViewById(R.id.subscription_back_issues_label);
			autoDownloadsLabelView = (TextView) itemView.findViewById(R.id.subscription_auto_downloads_label);
		}
	}

	/**
	 * The item view is itself the TextView being labelled.
	 */
	public static final class LabelViewHolder extends RecyclerView.ViewHolder
	{
		TextView label;

		public LabelViewHolder(View itemView)
		{
			super(itemView);
			label = (TextView) itemView;
		}
	}

	/**
	 * Receives the plan whose card was tapped.
	 */
	public interface PlanClickListener
	{
		void onPlanClick(SubscriptionPlan plan);
	}
}
