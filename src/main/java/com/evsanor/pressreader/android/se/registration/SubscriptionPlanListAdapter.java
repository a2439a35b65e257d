/*
 * Lists subscription plans with one divider row inserted before the last freePlanCount plans,
 * where that count comes from SubscriptionPlan.getPrintSubscriptionCount. Positions before the
 * divider map straight onto plans, the divider position maps to null, and later positions shift
 * back by one; getView inflates the divider layout for the null case and highlights the selected
 * plan.
 */
package com.evsanor.pressreader.android.se.registration;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.evsanor.pressreader.android.registration.SubscriptionPlan;
import com.evsanor.pressreader.android.registration.SubscriptionPlanAdapter;
import com.evsanor.pressreader.android.R;

import java.util.List;

public final class SubscriptionPlanListAdapter extends SubscriptionPlanAdapter
{
  private int freePlanCount;
  // Position of the divider row shown before the print subscription plans
  private int dividerIndex;
  /**
   * -1 means no row is highlighted.
   */
  public int selectedPosition = -1;

  @Override
  public final Object getItem(int paramInt)
  {
    return getPlan(paramInt);
  }

  public SubscriptionPlanListAdapter(Context paramContext, List<SubscriptionPlan> paramList)
  {
    super(paramContext, paramList);
    freePlanCount = SubscriptionPlan.getPrintSubscriptionCount();
    // Example: 5 plans with 2 print plans put the divider at 3, so positions 0 to 2 are plans 0 to
    // 2, position 3 is the divider, and positions 4 and 5 are plans 3 and 4, for a count of 6.
    dividerIndex = (plans.size() - freePlanCount);
  }

  @Override
  public final boolean isEnabled(int paramInt)
  {
    return paramInt < getCount();
  }

  @Override
  public final int getCount()
  {
    int size = plans.size();
    return freePlanCount > 0 ? size + 1 : size;
  }

  @Override
  public final SubscriptionPlan getPlan(int paramInt)
  {
    if (paramInt < dividerIndex)
      return (SubscriptionPlan)plans.get(paramInt);
    if (paramInt == dividerIndex) {
      return null;
    }
    return (SubscriptionPlan)plans.get(paramInt - 1);
  }

  @Override
  public final View getView(int paramInt, View paramView, ViewGroup paramViewGroup)
  {
    SubscriptionPlan localSubscriptionPlan = getPlan(paramInt);
    if (localSubscriptionPlan == null)
    {
      View localView = inflater.inflate(R.layout.registration_plan_print_sub_divider, null);
      return localView;
    }

    paramView = bindView(localSubscriptionPlan);
    paramView.setBackgroundResource(selectedPosition == paramInt ? R.color.pressreader_main_green : R.color.transparent);

    return paramView;
  }
}
