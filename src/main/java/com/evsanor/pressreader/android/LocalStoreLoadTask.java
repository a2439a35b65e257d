/*
 * Loads the store's data off the main thread, then applies it to LocalStore's views on the main
 * thread. doInBackground waits for the session's services, decides whether access is unlimited,
 * checks the saved filter states, queries recent publications and counts newspapers. It leaves its
 * results in this task's fields, which onPostExecute reads once it finishes. onPostExecute hands
 * them to the store's ReadStateCache and compares the state key from before and after to detect
 * changed services. It then repairs or rebuilds the view flipper stack, queues a subscription sync
 * when needed, and shows either the content or an empty or error hint.
 */
package com.evsanor.pressreader.android;

import android.os.AsyncTask;
import android.view.View;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.Entitlement;
import com.evsanor.pressreader.android.core.hotzone.HotzoneController;
import com.evsanor.pressreader.android.core.NetworkUtils;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceRegistry;
import com.evsanor.pressreader.android.core.WebServiceApi;
import com.evsanor.pressreader.android.core.catalog.CatalogManager;
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter;
import com.evsanor.pressreader.android.core.catalog.Publication;
import com.evsanor.pressreader.android.localstore.FilterSnapshot;
import com.evsanor.pressreader.android.localstore.LocalStoreDetailedList;
import com.evsanor.pressreader.android.localstore.LocalStoreMain;
import com.evsanor.pressreader.android.localstore.ReadStateCache;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Loads the services, entitlements and recent publications, then builds or resets the view stack.
 * It returns TRUE only when the services have at least one newspaper.
 */
final class LocalStoreLoadTask extends AsyncTask {

   /**
    * Recent issues holding only cid and date_latest, indexed into the cache in onPostExecute.
    */
   private List<Publication> publications = new ArrayList<Publication>();
   private boolean unlimited;
   /**
    * Starts true; set to false when any saved filter state matches no newspapers.
    */
   private boolean statesValid = true;
   /**
    * True when there are no newspapers yet but a service's catalog is updating; it picks the
    * loading hint.
    */
   private boolean fetching;
   /**
    * Services from the session; stays empty when none arrive or the device is offline, which the
    * empty-state branch uses to show a connection error.
    */
   private List<Service> services = new ArrayList<Service>();
   final LocalStore store;

   LocalStoreLoadTask(LocalStore localstore) {
       super();
       store = localstore;
   }

   @Override
   protected final Object doInBackground(Object aobj[]) {
       return loadServicesInBackground();
   }

   @Override
   protected final void onPostExecute(Object obj) {
       // The result of loadServicesInBackground; TRUE means there are newspapers to show.
       Boolean boolean1 = (Boolean)obj;
       // Saved states that point to empty results are dropped, even if the task was cancelled.
       if (!statesValid)
           store.clearState();
       if (isCancelled() || store.isFinishing())
           return;
       boolean flag = false;
       // The old key is taken before the cache is updated and the new one after, so the comparison
       // below sees what this load changed.
       String oldKey = store.sourceStore.buildStateKey();
       store.sourceStore.indexIssues(publications);
       ReadStateCache readstatecache = store.sourceStore;
       boolean flag1 = unlimited;
       readstatecache.services = services;
       readstatecache.unlimited = flag1;
       // A changed state key means the services changed, so the old views are out of date.
       flag = !oldKey.equals(store.sourceStore.buildStateKey());
       if (flag)
           store.onServicesReloaded();
       if (!store.sourceStore.getServices().isEmpty())
       {
           boolean flag2 = false;
           boolean flag3 = false;
           // Scans the flipper: flag2 marks a hub at any position other than 0, flag3 a detailed
           // list whose state is selected, and the scan stops at the first such list.
           for(int i = 0; i < store.viewFlipper.getChildCount(); i++)
           {
               if (store.viewFlipper.getChildAt(i) instanceof LocalStoreMain)
                   if (i != 0)
                       flag2 = true;
               if (store.viewFlipper.getChildAt(i) instanceof LocalStoreDetailedList)
                   if (((LocalStoreDetailedList)store.viewFlipper.getChildAt(i)).getState().selected)
                   { 
                       flag3 = true;
                       break;
                   }
           }

           // A hub that is not at index 0, or a list marked selected, means the stack is in a bad
           // shape. All views are removed so they can be built again.
           if (flag2 || flag3)
           {
               // Removing index 0 until the count reaches 0 empties the flipper.
               for(; store.viewFlipper.getChildCount() > 0; store.viewFlipper.removeViewAt(0));
           }
           if (!store.sourceStore.getServices().isEmpty())
           {
               boolean flag4 = true;
               // The hub is added unless the launching intent sets skip_hub_page to true.
               if (store.getIntent().getExtras() != null)
                   flag4 = !store.getIntent().getExtras().getBoolean("skip_hub_page", false);
               // The hub goes in at index 0 only when it isn't already there, so a kept stack gets
               // no second hub.
               if (flag4 && (store.viewFlipper.getChildCount() == 0 || !(store.viewFlipper.getChildAt(0) instanceof LocalStoreMain)))
               {
                   store.mainView = store.createMainView();
                   store.viewFlipper.addView(store.mainView, 0);
               }
               // Subscriptions sync on the first load and on each change of services.
               if (flag || !store.restored)
               {
                   store.restored = true;
                   // The sync is submitted to the app's common queue rather than run here.
                   PressReaderApplication.instance.getCommonQueue().submit(new SubscriptionSyncTask(this, "Subscription.loadSubscriptionsFromServer"));
               }
           }
           store.updateMenuItems();
       }
       // Views are refreshed only when the services changed and there are newspapers to show.
       if (flag && Boolean.TRUE.equals(boolean1) && !store.sourceStore.getServices().isEmpty())
           store.refreshViews();
       if (Boolean.TRUE.equals(boolean1))
       {
           LocalStore.updateEmptyView(store, View.GONE);
           store.handleIntentExtras();
       } else
       {
           LocalStore.updateEmptyView(store, View.VISIBLE);
           // The hint reads loading while a catalog update runs and nothing found otherwise; the
           // status bar is visible only while loading.
           store.emptyHint.setText(((fetching) ? R.string.loading_publications : R.string.local_store_nothing_found));
           store.statusBar.setVisibility(fetching ? View.VISIBLE : View.INVISIBLE);
           // No services while some are registered means the fetch failed, so a connection error
           // is shown.
           if (services.isEmpty() && ServiceRegistry.count() > 0)
           {
               store.emptyHint.setText(R.string.error_connection);
               store.statusBar.setVisibility(View.GONE);
           }
       }
   }

   private Boolean loadServicesInBackground()
   {
       // Polls for services every 100 ms for up to 10000 ms (100 tries). It stops at once when
       // offline, cancelled, or closing.
       for(long l = 0L; l < 10000L;)
       {
           if (!NetworkUtils.isConnected())
           {
               store.onOffline();
               // Ends the load at once with FALSE; services is still empty, because any non-empty
               // result would have broken the loop.
               return Boolean.valueOf(false);
           }
           services = PressReaderApplication.instance.getSessionManager().getServices(true, false);
           if (!services.isEmpty())
               break;
           try
           {
               Thread.sleep(100L);
           }
           catch(InterruptedException interruptedexception)
           {
               // An interrupt is only logged; the wait still counts as 100 ms and polling goes on.
               interruptedexception.printStackTrace();
           }
           l += 100L;
           if (isCancelled() || store.isFinishing())
               return Boolean.valueOf(false);
       }

       // Timing out without services is also reported as FALSE.
       if (services.isEmpty())
           return Boolean.valueOf(false);
       // With an active hotzone, access is unlimited. Otherwise any service on a trial entitlement
       // makes it unlimited.
       if (!HotzoneController.Status.Active.equals(PressReaderApplication.instance.getResourceCache().status))
       {
           Iterator<Service> iterator = services.iterator();

           // Checks the services in order and stops at the first one whose entitlement is a trial;
           // a null entitlement is skipped.
           do
           {
               if (!iterator.hasNext())
                   break;
               Service service = iterator.next();
               Entitlement singlesubscription = WebServiceApi.getSubscriptionStatus(service);
               if (singlesubscription == null || !singlesubscription.trial)
                   continue;
               unlimited = true;
               break;
           } while(true);
       } else
       {
           unlimited = true;
       }
       // Reads the static savedState off the main thread. It relies on saveState never leaving it
       // null.
       for (FilterSnapshot state : LocalStore.savedState.states) {
            // One saved state whose filter now counts zero rows is enough to mark all of them
            // invalid, and onPostExecute then clears the saved state.
            if (PressReaderApplication.instance.getCatalogRepository().countNewspaperRows(state.filter) == 0) {
                statesValid = false;
                break;
            }
        }

       // A cancel here skips the catalog queries.
       if (isCancelled())
           return Boolean.valueOf(false);
       NewspaperFilter filter = new NewspaperFilter();
        filter.filterType = NewspaperFilter.FilterType.Recently;
        filter.services = services;
        // Only the cid and the latest date are needed to index recent issues.
        filter.columns = new String[]{"cid", "date_latest"};
        publications = PressReaderApplication.instance.getCatalogRepository().queryFiltered(filter);

       // Any newspaper for these services makes the load a success, whatever the recent query
       // returned.
       if (PressReaderApplication.instance.getCatalogRepository().countNewspapers(services) > 0)
           return Boolean.valueOf(true);
       // Nothing is in the catalog yet. If a catalog update is in progress, "loading" is shown
       // instead of "nothing found".
       for (Service service : services) {
           if (isCancelled()) {
               return Boolean.valueOf(false);
           }
           CatalogManager catalog = CatalogManager.getIfExists(service);
           if (catalog != null && catalog.updating) {
               fetching = true;
               break;
           }
       }
       // Still FALSE; fetching only changes which hint is shown.
       return Boolean.valueOf(false);
   }
}
