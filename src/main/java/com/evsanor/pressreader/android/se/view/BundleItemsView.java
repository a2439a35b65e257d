/*
 * Shows the publications of one subscription bundle as a grid of thumbnail cells and tracks which
 * of them the user picks. bindBundle rebuilds the grid and resets the selection. In flexible
 * bundles a cell's tap either toggles it directly or, for prepaid issue-date lists, loads issue
 * dates on an io thread, caches them per catalog id and opens a calendar popup whose OK and Cancel
 * buttons select or deselect the cell. The chosen publications live in selectedItems and go to
 * BundleItemsListener when the action button is tapped, or at once after binding a non-flexible
 * bundle. Background loads sit in a CompositeSubscription that is torn down with the image loader
 * when the view is detached.
 */
package com.evsanor.pressreader.android.se.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evsanor.pressreader.android.PressReaderApplication;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.bundles.BundleCatalog;
import com.evsanor.pressreader.android.core.ServiceRegistry;
import com.evsanor.pressreader.android.core.UiHelper;
import com.evsanor.pressreader.android.core.WebServiceApi;
import com.evsanor.pressreader.android.core.catalog.IssueInfo;
import com.evsanor.pressreader.android.core.catalog.Publication;
import com.evsanor.pressreader.android.core.catalog.SubscriptionProduct;
import com.evsanor.pressreader.android.core.graphics.ImageLoaderManager;
import com.evsanor.pressreader.android.view.CalendarView;
import com.evsanor.pressreader.android.view.SimpleGridLayout;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * Newspaper titles view
 */
public class BundleItemsView extends LinearLayout {
    /**
     * One thumbnail loader shared by every cell in the grid; it is shut down in
     * onDetachedFromWindow.
     */
    private final ImageLoaderManager imageCache = new ImageLoaderManager();
    private TextView actionButton;

    /**
     * Must be set before a non-flexible bundle is bound or the action button is tapped, because
     * both call it without a null check.
     */
    private BundleItemsListener listener;
    private SubscriptionProduct bundle;

    protected SimpleGridLayout gridLayout;

    /**
     * Publications currently chosen, in the order they were added; the action button is visible
     * only while this is non-empty.
     */
    private List<Publication> selectedItems = new ArrayList<Publication>();
    private int cellSize;
    /**
     * Created lazily on the first issue-date load. It is unsubscribed and nulled on detach so that
     * a later load builds a fresh one.
     */
    protected CompositeSubscription subscriptions;
    /**
     * Progress dialog shown while issue dates load; dismissDialog hides it and clears the
     * reference.
     */
    protected volatile Dialog progressDialog;
    /**
     * Issue dates keyed by catalog id, written on the io thread and read on the main thread. An
     * empty list counts as a miss, so a load that failed is tried again on the next tap.
     */
    HashMap<String, List<IssueInfo>> issuesCache = new HashMap<String, List<IssueInfo>>();

    public BundleItemsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public BundleItemsView(Context context) {
        super(context);
        initView(context);
    }    

    /**
     * Inflates the layout into this view and wires the action button; the button starts hidden
     * because no item is selected yet.
     */
    private void initView(Context context){
        LayoutInflater.from(context).inflate(R.layout.bundle_items_view, this);
        actionButton = (TextView)findViewById(R.id.newspaper_list_action_btn);
        updateActionButton();
        actionButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands over the live selectedItems list itself, so the receiver sees later
                // changes to the selection.
                listener.onItemsChanged(bundle, selectedItems);
            }
        });
    }

    public void setOnBundleItemsListener(BundleItemsListener listener){
        this.listener = listener;
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        imageCache.shutdown();
        // The composite exists only if a load ever ran; nulling it matters because an unsubscribed
        // CompositeSubscription would unsubscribe anything added to it later.
        if (subscriptions != null){
            subscriptions.unsubscribe();
            subscriptions = null;
        }
    }

    /**
     * preselectedDate is in milliseconds, and -1 means no date. selectedItemCatalogId may be null,
     * in which case nothing is preselected.
     */
    public final void bindBundle(SubscriptionProduct bundle, String selectedItemCatalogId, long preselectedDate){
        // The grid must be looked up before getCellSize, which reads its row count.
        gridLayout = (SimpleGridLayout) findViewById(R.id.bundle_cids);
        setVisibility(View.VISIBLE);

        //calculate the best size of cell
        cellSize = getCellSize();

        ((TextView)findViewById(R.id.items_label))
        .setText(bundle.flexible ? 
                R.string.bundles_select_titles:
                    R.string.bundles_titles);

        // The bundle is stored and the old selection dropped before the cells are rebuilt, so a
        // rebind never keeps picks from a previous bundle.
        this.bundle = bundle;
        selectedItems.clear();
        updateActionButton();

        gridLayout.removeAllViews();
        for (Publication pub: bundle.publications) {
            View convertView = LayoutInflater.from(PressReaderApplication.instance).
                    inflate(R.layout.bundle_newspaper_item, null);
            // The cell root carries its Publication as its tag; the click listener and
            // setItemSelected read it back from there.
            convertView.setTag(pub);
            BundleNewspaperItemView listItem = (BundleNewspaperItemView) convertView.findViewById(R.id.viewItem);
            // The thumbnail is requested for the publication's latestDate at the computed cell
            // width.
            ImageLoaderManager.IssueThumbnailRequest request = new ImageLoaderManager.IssueThumbnailRequest(pub, pub.latestDate);
            request.width = cellSize;
            // A cell gets a tap handler only when the bundle is flexible and the catalog is
            // expired, or when the bundle is a prepaid issue-date list; other cells are not
            // clickable.
            boolean isExpired = this.bundle.flexible && BundleCatalog.isExpired(pub.catalogId);
            listItem.bind(cellSize, cellSize, imageCache, request, this.bundle, BundleCatalog.isExpired(pub.catalogId));
            if (isExpired || this.bundle.isPrepaidIssueDateList()) {
                convertView.setOnClickListener(itemClickListener);
            }

            gridLayout.addView(convertView);
            // In a flexible bundle, the cell whose catalog id matches is selected on bind. It gets
            // a date only for prepaid date lists with preselectedDate other than -1; for example,
            // -1 selects the cell with no date.
            if (bundle.flexible && (selectedItemCatalogId != null) 
                    && pub.catalogId.equals(selectedItemCatalogId)) {
                setItemSelected(convertView, 
                		(preselectedDate  != -1 && bundle.isPrepaidIssueDateList()) ? new Date(preselectedDate) : null, 
                				true);
            }   
        }
        
        // A non-flexible bundle offers no choice: every publication is selected and reported to
        // the listener right away.
        if(!bundle.flexible){
        	selectedItems.addAll(bundle.publications);
        	listener.onItemsChanged(this.bundle, selectedItems);
        }
    }

    private void updateActionButton(){
        actionButton.setVisibility(selectedItems.size() > 0 ?
                View.VISIBLE : View.GONE);
    }

    /**
     * A two-row grid supplies its own cell size. Otherwise the cell is 160 dp in pixels, for
     * example 320 px at density 2.0.
     */
    private int getCellSize(){
        float scale = getResources().getDisplayMetrics().density;
        if (gridLayout.getRowCount() == 2){
            return gridLayout.getCellSize();
        }else{
            return (int)(160 * scale);
        }
    }

    /**
     * Cell tap handler. In prepaid date-list bundles it opens a calendar of issue dates, loading
     * them first if they are not cached; in other bundles it toggles the cell.
     */
    private OnClickListener itemClickListener = new OnClickListener(){
        @Override
        public void onClick(final View view){
            final Publication d = (Publication)view.getTag();
            if (bundle.isPrepaidIssueDateList()){
                List<IssueInfo> dates = issuesCache.get(d.catalogId);
                if (dates == null || dates.size() == 0){
                    PressReaderApplication.instance.getWidgetHelper();
                    progressDialog = UiHelper.showProgressDialog(getContext(), "", 
                    		PressReaderApplication.instance.getString(R.string.dlg_processing), 
                    		true, true);
                    
                    if (subscriptions == null){
                        subscriptions = new CompositeSubscription();
                    }
                    // The cache is checked again inside the job because another tap may have
                    // filled it while this one waited.
                    Subscription subscription = Observable.create(new Observable.OnSubscribe<List<IssueInfo>>() {
                        @Override
                        public void call(Subscriber<? super List<IssueInfo>> t) {
                            String catId = d.catalogId;
                            List<IssueInfo> dates = issuesCache.get(catId);
                            if (dates == null || dates.size() == 0){
                                try {
                                    // The fetched dates are narrowed by
                                    // BundleCatalog.filterByRanges for this catalog before they
                                    // are cached.
                                    dates = WebServiceApi.getIssueDates(catId, ServiceRegistry.getDefault());
                                    //filter dates
                                    dates = BundleCatalog.filterByRanges(dates, catId);
                                } catch (Exception e) {
                                    // Any failure is cached as an empty list, which means no popup
                                    // now and a fresh load on the next tap.
                                    dates = new ArrayList<IssueInfo>();
                                }
                                issuesCache.put(catId, dates);
                            }
                            t.onNext(dates);
                        }
                        
                    })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<List<IssueInfo>>(){
                        @Override
                        public void call(final List<IssueInfo> dates) {
                            // The progress dialog is dismissed before any result handling, so an
                            // empty result still clears it.
                            dismissDialog();
                            // With no dates, nothing opens and the cell's selection stays as it
                            // was.
                            if (dates.size() != 0) {
                                // inflate the layout of the popup window
                                LayoutInflater inflater = (LayoutInflater) LayoutInflater.from(getContext());
                                View popupView = inflater.inflate(R.layout.purchase_bundle_calendar, null);
                                final PopupWindow popupWindow = new PopupWindow(popupView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                                popupWindow.setOutsideTouchable(true);
                                popupWindow.setTouchable(true);
                                popupWindow.setFocusable(true);
                                // A background drawable is set along with outside touch and focus
                                // so the popup can close when the user touches outside it.
                                popupWindow.setBackgroundDrawable(new BitmapDrawable());

                                final CalendarView calendarView = (CalendarView)popupView.findViewById(R.id.calendarView);
                                // The first date is passed as the starting date, which relies on
                                // the non-empty check above.
                                calendarView.setData(dates.get(0).date, dates, null);
                                calendarView.refresh();
                                Button btnOk = (Button)popupView.findViewById(R.id.purchase_issue_btn_ok);
                                Button btnCancel = (Button)popupView.findViewById(R.id.purchase_issue_btn_cancel);
                                // when the button is clicked the popup window gets dismissed.
                                btnOk.setOnClickListener(new OnClickListener(){
                                    @Override
                                    public void onClick(View v) {
                                        popupWindow.dismiss();

                                        // OK selects the cell with the date picked in the
                                        // calendar, and that date then replaces the publication's
                                        // latestDate.
                                        setItemSelected(view, calendarView.getSelectedDate(), true);
                                    }
                                });
                                btnCancel.setOnClickListener(new OnClickListener(){
                                    @Override
                                    public void onClick(View v) {
                                        popupWindow.dismiss();
                                        // Cancel always deselects, even a cell that was selected
                                        // before the popup opened.
                                        setItemSelected(view, null, false);
                                    }
                                });

                                if(!popupWindow.isShowing()){
                                    popupWindow.showAtLocation(BundleItemsView.this, Gravity.CENTER, 0, 0);
                                }
                            }
                        }
                    });
                    // Registered so that detaching the view cancels a load still in flight.
                    subscriptions.add(subscription);
                } else {
                    // inflate the layout of the popup window
                    LayoutInflater inflater = (LayoutInflater) LayoutInflater.from(getContext());
                    View popupView = inflater.inflate(R.layout.purchase_bundle_calendar, null);
                    final PopupWindow popupWindow = new PopupWindow(popupView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                    popupWindow.setOutsideTouchable(true);
                    popupWindow.setTouchable(true);
                    popupWindow.setFocusable(true);
                    popupWindow.setBackgroundDrawable(new BitmapDrawable());

                    final CalendarView calendarView = (CalendarView)popupView.findViewById(R.id.calendarView);
                    calendarView.setData(dates.get(0).date, dates, null);
                    calendarView.refresh();
                    Button btnOk = (Button)popupView.findViewById(R.id.purchase_issue_btn_ok);
                    Button btnCancel = (Button)popupView.findViewById(R.id.purchase_issue_btn_cancel);
                    // when the button is clicked the popup window gets dismissed.
                    btnOk.setOnClickListener(new OnClickListener(){
                        @Override
                        public void onClick(View v) {
                            popupWindow.dismiss();

                            setItemSelected(view, calendarView.getSelectedDate(), true);
                        }
                    });
                    btnCancel.setOnClickListener(new OnClickListener(){
                        @Override
                        public void onClick(View v) {
                            popupWindow.dismiss();
                            setItemSelected(view, null, false);
                        }
                    });
                    
                    if(!popupWindow.isShowing()){
                        popupWindow.showAtLocation(BundleItemsView.this, Gravity.CENTER, 0, 0);
                    }
                }
            } else {
                // Outside prepaid date lists a tap toggles the cell, with no date.
                setItemSelected(view, null, null);
            }
        }
    };
    
    /**
     * selected: true adds the item, false removes it, and null toggles it. A non-null date also
     * replaces the publication's latestDate, which changes the shared Publication object. view may
     * be the cell root or the item view; either way the Publication is read from the item view's
     * parent tag.
     */
    private void setItemSelected(View view, Date date, Boolean selected){
        BundleNewspaperItemView newspaperItem = view instanceof BundleNewspaperItemView ? 
        		(BundleNewspaperItemView)view : 
        			(BundleNewspaperItemView)view.findViewById(R.id.viewItem);

        Publication item = (Publication)((View)newspaperItem.getParent()).getTag();

        // For example, selected == null on a chosen item removes it, while true on a chosen item
        // leaves it in place. The list and the cell only stay in step if the cell's own flag
        // already matches list membership.
        if (selectedItems.contains(item)){
        	if (selected == null ||  !selected) {
        		selectedItems.remove(item);
        	}
        } else if (selected == null || selected){
            selectedItems.add(item);
        }
        updateActionButton();
        if (date != null) {
        	item.latestDate = date;
        }
        // The same selected value is passed on, so a null toggles the cell's own flag in step with
        // the list.
        newspaperItem.setSelected(date, imageCache, selected);
    }

    /**
     * Clearing the reference makes repeated calls do nothing.
     */
    protected final void dismissDialog(){
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }


    /**
     * Receives the bundle and the live list of chosen publications.
     */
    public interface BundleItemsListener{
        void onItemsChanged(SubscriptionProduct bundle, List<Publication> selectedItems);
    }
}
