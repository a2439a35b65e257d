/*
 * Fills a list screen with the plans passed in the starting intent and returns the tapped plan to
 * the caller. The adapter gets the plans, the current product id and a click callback. A tap sets
 * RESULT_OK with that plan and closes the screen.
 */
package com.evsanor.pressreader.android;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;

import com.evsanor.pressreader.android.registration.PlanListAdapter;
import com.evsanor.pressreader.android.registration.SubscriptionPlan;

import java.util.ArrayList;

/**
 * Lists the subscription plans ("subscription_list") with the current one ("selected_subscription",
 * a product id) highlighted; the plan the user taps goes back as "selected_subscription".
 */
public class SubscriptionPlans extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.subscription_plans);
        setDialogTitle(getString(R.string.choose_your_plan));
        initToolbar((Toolbar) findViewById(R.id.toolbar));
        setupDialog();

        ArrayList<SubscriptionPlan> plans = getIntent().getParcelableArrayListExtra("subscription_list");
        RecyclerView list = (RecyclerView) findViewById(R.id.subscription_plans_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        // A missing list extra becomes an empty list, so the adapter never receives null and the
        // screen just shows no rows.
        list.setAdapter(new PlanListAdapter(plans != null ? plans : new ArrayList<SubscriptionPlan>(),
                getIntent().getStringExtra("selected_subscription"), new PlanListAdapter.PlanClickListener() {
            @Override
            public void onPlanClick(SubscriptionPlan plan) {
                // The same key arrives as a product id string but goes back as a SubscriptionPlan
                // parcelable, so the caller reads the result with getParcelableExtra.
                setResult(RESULT_OK, new Intent().putExtra("selected_subscription", plan));
                finish();
            }
        }));
    }
}
