/*
 * ListView adapter that shows each plan as a row with its name, fee, extra-issue price, back
 * issues, auto-downloads, report option and alert limit. Each getView call inflates a fresh row
 * and ignores convertView. Positions past the end of the list are disabled and map to a null plan.
 */
package com.evsanor.pressreader.android.registration;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evsanor.pressreader.android.R;

import java.util.List;

public class SubscriptionPlanAdapter extends BaseAdapter
{
	protected final Context context;
	protected final LayoutInflater inflater;
	
	protected final List<SubscriptionPlan> plans;
	
	public SubscriptionPlanAdapter(Context context, List<SubscriptionPlan> plans)
	{
		this.context = context;
		inflater = LayoutInflater.from(context);
		
		this.plans = plans;
	}
	
	@Override
	public int getCount()
	{
		return plans.size();
	}

	@Override
	public boolean areAllItemsEnabled()
	{
		return false;
	}

	/**
	 * Only positions inside the list are enabled; any position at or after plans.size() is not.
	 */
	@Override
	public boolean isEnabled(int position)
	{
		return position < plans.size();
	}

	@Override
	public Object getItem(int position)
	{
		return getPlan(position);
	}
	
	/**
	 * Returns null rather than throwing for a position past the end.
	 */
	public SubscriptionPlan getPlan(int position)
	{
		if (position < plans.size())
			return plans.get(position);
		return null;
	}

	@Override
	public long getItemId(int position)
	{
		// Every row reports id 0.
		return 0;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		return bindView(getPlan(position));
	}

	protected final View bindView(SubscriptionPlan plan)
	{
		// Inflating with a null parent means the root's layout parameters from XML are not
		// applied.
		View view = inflater.inflate(R.layout.registration_plan_item, null);
		// When issueBalance is exactly the string "10000", the additional-issues row is hidden.
		if(plan.issueBalance.equals("10000"))
		{
			view.findViewById(R.id.reg_plan_additional_issues_row).setVisibility(View.GONE);
		}

		TextView tvName = (TextView) view.findViewById(R.id.reg_plan_item_name);
		TextView tvFee = (TextView)view.findViewById(R.id.reg_plan_item_fee);
		TextView tvAddit = (TextView)view.findViewById(R.id.reg_plan_item_additional);	//additional issues
		TextView tvBack = (TextView)view.findViewById(R.id.reg_plan_item_back_issues);
		TextView tvAutoDownload = (TextView)view.findViewById(R.id.reg_plan_item_auto_downloads);
		TextView tvAdvalue = (TextView)view.findViewById(R.id.reg_plan_advalue_report);
		TextView tvAlerts = (TextView)view.findViewById(R.id.reg_plan_item_alerts);
		
		tvName.setText(plan.name);
		// String concatenation turns the Spanned into plain text, so the fee shows the price
		// followed by a plain asterisk.
		tvFee.setText(plan.price + Html.fromHtml("<sup>*</sup>"));
		tvAddit.setText(plan.additionalIssuePrice);
		tvBack.setText(context.getString(R.string.registration_plan_access_to_back_issues_format, plan.backIssues));
		tvAutoDownload.setText(plan.maxAutoDownloads);
		// Shows yes only when readingMapOption is exactly "1"; any other value shows no.
		tvAdvalue.setText(plan.readingMapOption.equals("1")?R.string.btn_yes:R.string.btn_no);
		tvAlerts.setText(plan.maxMonitoringAlerts);
		
		return view;
	}
}
