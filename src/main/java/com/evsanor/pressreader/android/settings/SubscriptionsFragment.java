/*
 * Lists the subscriptions of one service, named by the "service_id" argument and sorted by title,
 * and lets the user cancel one by tapping it. SubscriptionAdapter loads and filters the list in
 * its constructor, which runs when listView.loadAdapter asks the factory for an adapter. Binding a
 * row wires a click that asks for confirmation, passes through a ConnectionErrorDialog and then
 * deletes the order on a background thread. On success the row is removed from the adapter that
 * listView currently holds, so the listView field ties the click callbacks back to the list.
 */
package com.evsanor.pressreader.android.settings;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.BaseActionBuilder;
import com.evsanor.pressreader.android.core.ConnectionErrorDialog;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceRegistry;
import com.evsanor.pressreader.android.core.Subscription;
import com.evsanor.pressreader.android.view.ListLayoutRecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class SubscriptionsFragment extends Fragment {

    /**
     * Holds the title and summary text views of one preference_account row, so binding does not
     * search the view tree again.
     */
    private static final class ItemViewHolder extends RecyclerView.ViewHolder {

        public TextView titleView;
        public TextView summaryView;

        public ItemViewHolder(View itemView) {
            super(itemView);

            titleView = (TextView) itemView.findViewById(R.id.pref_title);
            summaryView = (TextView) itemView.findViewById(R.id.pref_summary);
        }
    }

    final class SubscriptionAdapter extends RecyclerView.Adapter {
        /**
         * Filled only by the constructor and shrunk only by successful deletions, so an index in
         * this list is also the row position.
         */
        List<Subscription> subscriptions;

        @Override
        public final int getItemCount() {
            return subscriptions.size();
        }

        public SubscriptionAdapter() {
            subscriptions = new ArrayList<Subscription>();

            // Bundle.getLong gives 0 when "service_id" is absent; if no service is found the list
            // stays empty and the empty hint shows.
            Service service = ServiceRegistry.getById((Long) SubscriptionsFragment.this.getArguments().getLong("service_id"));
            if (service != null) {
                List<Subscription> all = Subscription.syncSubscriptions();

                // Only subscriptions whose serviceName equals this service's name are kept.
                for (Subscription subscription : all)
                    if (service.name.equals(subscription.serviceName))
                        subscriptions.add(subscription);
            }

            // String.compareTo is case-sensitive, so uppercase titles come first: "Zeit" sorts
            // before "boston".
            Collections.sort(subscriptions, (lhs, rhs) -> lhs.title.compareTo(rhs.title));
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            Subscription subscription = subscriptions.get(position);
            ItemViewHolder h = (ItemViewHolder) holder;
            h.titleView.setText(subscription.title);
            // The summary joins language and country with a centred dot, for example "en ⋅ CA".
            h.summaryView.setText(subscription.language + " \u22c5 " + subscription.country);
            h.itemView
                    .setOnClickListener(v -> {
                        // Clicks are ignored while the activity is finishing.
                        if (getActivity() != null && getActivity().isFinishing()) return;
                        if (subscription == null) return;

                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        // The Yes button hands control to a ConnectionErrorDialog, and the
                        // deletion starts only when that dialog calls its finish listener.
                        builder.setTitle(subscription.title)
                                .setMessage(R.string.btn_unsubscribe)
                                .setPositiveButton(R.string.btn_yes, (dialog, which) -> new ConnectionErrorDialog(getActivity()).setFinishListener(new BaseActionBuilder.FinishListener() {
                                    @Override
                                    public final void onFinish() {
                                        // The progress dialog can be cancelled, but cancelling
                                        // only hides it; the background deletion keeps running.
                                        final ProgressDialog dialog1 = ProgressDialog.show(getActivity(), "", SubscriptionsFragment.this.getString(R.string.dlg_processing), true);
                                        dialog1.setCancelable(true);
                                        new AsyncTask<Void, Void, Boolean>() {

                                            @Override
                                            protected Boolean doInBackground(Void... params) {
                                                // Runs on the thread-pool executor, so deletions
                                                // started from several rows can run at the same
                                                // time.
                                                return subscription.deleteOrder(false, true);
                                            }

                                            @Override
                                            protected void onPostExecute(Boolean success) {
                                                // Any exception from dismissing the dialog is
                                                // ignored so the result handling below still runs.
                                                try {
                                                    if (dialog1.isShowing() && !getActivity().isFinishing()) {
                                                        dialog1.dismiss();
                                                    }
                                                } catch (Exception ex) {

                                                }

                                                // Stops here once the fragment is detached or its
                                                // activity is finishing, so the list is not touched.
                                                if (getActivity() == null || getActivity().isFinishing())
                                                    return;

                                                if (success == true) {
                                                    // The adapter is looked up through listView and the
                                                    // row is found again with indexOf, because positions
                                                    // may have shifted since the click. For example,
                                                    // deleting the third of five rows gives index 2,
                                                    // which is removed and announced with
                                                    // notifyItemRemoved(2); an index of -1 leaves the
                                                    // list as it is.
                                                    SubscriptionAdapter adapter = (SubscriptionAdapter) listView.getCurrentList().getAdapter();
                                                    int index = adapter.subscriptions.indexOf(subscription);
                                                    if (index >= 0) {
                                                        adapter.subscriptions.remove(index);
                                                        adapter.notifyItemRemoved(index);
                                                    }
                                                }
                                            }
                                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    }
                                }).execute())
                                .setNegativeButton(R.string.btn_no, (dialog, which) -> dialog.dismiss())
                                .show();
                    });
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The row is inflated without a parent, so the root's XML layout params are not
            // applied.
            return new ItemViewHolder(LayoutInflater.from(getActivity()).inflate(R.layout.preference_account, null));
        }
    }

    /**
     * Set in onCreateView and read later by the deletion callback to find the current adapter.
     */
    ListLayoutRecyclerView listView;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.listView = new ListLayoutRecyclerView(getActivity(), null);
        // When the service has no subscriptions, the empty hint shows the title and summary on two
        // lines.
        listView.setEmptyHint(String.format("%s\n%s", getString(R.string.subscriptions_no_subscriptions_title), getString(R.string.subscriptions_no_subscriptions_title_summary)));
        // The adapter comes from a factory, so SubscriptionAdapter's constructor, with its sync
        // and filtering, runs whenever loadAdapter calls createAdapter.
        listView.loadAdapter(new ListLayoutRecyclerView.AdapterFactory() {
            @Override
            public final RecyclerView.Adapter createAdapter() {
                return new SubscriptionAdapter();
            }
        });
        return this.listView;
    }
}
