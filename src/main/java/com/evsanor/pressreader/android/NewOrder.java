package com.evsanor.pressreader.android;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evsanor.pressreader.android.core.OrderHelper;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceRegistry;
import com.evsanor.pressreader.android.core.Subscription;
import com.evsanor.pressreader.android.core.WebServiceApi;
import com.evsanor.pressreader.android.core.catalog.IssueInfo;
import com.evsanor.pressreader.android.core.catalog.Publication;
import com.evsanor.pressreader.android.core.catalog.db.NewspaperDao;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.view.CalendarView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The order screen of one title (extra "new_order_cid", optionally "new_order_date" as yyyy-MM-dd,
 * "service_name" and "forceDownload"): it lists the issue dates in a calendar, offers supplements,
 * auto-delivery and the favourite mark, shows sections of other titles, and orders the chosen
 * issue through OrderHelper, which opens the library once the issue is granted.
 */
public class NewOrder extends BaseDrawerActivity {

    public enum OrderState {
        /** not in the library yet: the issue must be ordered */
        ORDER,
        /** in the library, still downloading */
        DOWNLOAD,
        /** downloaded and ready to read */
        READ
    }

    /**
     * What the user has chosen so far
     */
    public static final class Selection {
        public String cid;
        public IssueInfo issue;
        public boolean showSupplements;
        public boolean autoDelivery;
    }

    /**
     * A titled row of other titles under the order form
     */
    public static final class IssueSection {
        public String title;
        public final List<Publication> newspapers = new ArrayList<>();
    }

    protected Publication newspaper;
    protected Publication baseNewspaper;
    protected MenuItem radioMenuItem;
    protected final Selection selection = new Selection();
    protected final List<IssueSection> sections = new ArrayList<>();
    protected List<Publication> relatedIssues;
    protected Service service;
    protected TextView signInButton;
    protected Button okButton;

    private List<IssueInfo> dates;
    private Date requestedDate;
    private boolean subscribed;
    private boolean dataLoaded;
    private CalendarView calendar;
    private CompoundButton supplementsCheckbox;
    private CompoundButton autoDeliveryCheckbox;
    private CompoundButton favoriteCheckbox;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_order);

        calendar = (CalendarView) findViewById(R.id.order_calendar);
        supplementsCheckbox = (CompoundButton) findViewById(R.id.order_supplements);
        autoDeliveryCheckbox = (CompoundButton) findViewById(R.id.order_auto_delivery);
        favoriteCheckbox = (CompoundButton) findViewById(R.id.order_favorite);
        signInButton = (TextView) findViewById(R.id.order_sign_in);
        okButton = (Button) findViewById(R.id.order_ok);

        selection.cid = getIntent().getStringExtra("new_order_cid");
        String date = getIntent().getStringExtra("new_order_date");
        if (date != null) {
            try {
                requestedDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(date);
            } catch (ParseException e) {
                requestedDate = null;
            }
        }
        String serviceName = getIntent().getStringExtra("service_name");
        service = serviceName != null ? ServiceRegistry.getByName(serviceName) : null;

        calendar.setListener(new CalendarView.DateSelectListener() {
            @Override
            public void onDateSelected(Date date) {
                selectDate(findIssue(date));
            }
        });
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOkClick();
            }
        });
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(PressReaderApplication.instance.getSharedState().authorizationIntent(false, null));
            }
        });

        if (selection.cid == null) {
            finish();
            return;
        }
        new LoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // the issue may have been ordered or downloaded meanwhile
        if (selection.issue != null) {
            updateOkButton();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = super.onCreateOptionsMenu(menu);
        radioMenuItem = menu.add(Menu.NONE, Menu.NONE, Menu.NONE, R.string.btn_listen);
        radioMenuItem.setIcon(R.drawable.i_radio_light);
        radioMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        updateRadioMenuItem(radioMenuItem);
        showInitialDate();
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item == radioMenuItem && selection.issue != null && newspaper != null) {
            startActivity(PressReaderApplication.instance.getSharedState().radioIntent(newspaper.title, selection.cid,
                    new SimpleDateFormat("yyyyMMdd", Locale.US).format(selection.issue.date),
                    service != null ? service.name : null, false));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Loads the title, its services, issue dates and auto-delivery state off the UI thread
     */
    private final class LoadTask extends AsyncTask<Void, Void, Publication> {
        private List<IssueInfo> loadedDates;
        private boolean hasSubscription;

        @Override
        protected Publication doInBackground(Void... params) {
            if (service == null) {
                List<Service> services = NewspaperDao.getServicesForCid(selection.cid);
                service = services.isEmpty() ? ServiceRegistry.getDefault() : services.get(0);
            }
            if (service == null) {
                return null;
            }
            try {
                loadedDates = WebServiceApi.getIssueDates(selection.cid, service);
            } catch (Exception e) {
                e.printStackTrace();
            }
            hasSubscription = Subscription.findByCid(selection.cid, service) != null;
            return PressReaderApplication.instance.getCatalogRepository().getNewspaper(service.rowId, selection.cid);
        }

        @Override
        protected void onPostExecute(Publication publication) {
            if (isFinishing()) {
                return;
            }
            findViewById(R.id.order_loading).setVisibility(View.GONE);
            if (publication == null) {
                Toast.makeText(NewOrder.this, R.string.error_ordering_issue, Toast.LENGTH_LONG).show();
                finish();
                return;
            }
            baseNewspaper = publication;
            newspaper = publication;
            dates = loadedDates != null ? loadedDates : new ArrayList<IssueInfo>();
            subscribed = hasSubscription;
            bindData();
        }
    }

    private void bindData() {
        setTitle(baseNewspaper.title);
        ((TextView) findViewById(R.id.order_title)).setText(baseNewspaper.title);

        selection.autoDelivery = subscribed;
        autoDeliveryCheckbox.setChecked(subscribed);
        autoDeliveryCheckbox.setVisibility(View.VISIBLE);
        autoDeliveryCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                selection.autoDelivery = isChecked;
            }
        });

        if (canShowFavorite()) {
            favoriteCheckbox.setChecked(baseNewspaper.favorite);
            favoriteCheckbox.setVisibility(View.VISIBLE);
            favoriteCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (NewspaperDao.setFavorite(selection.cid, service, isChecked)) {
                        baseNewspaper.favorite = isChecked;
                    }
                }
            });
        }

        // the catalog query counts the title's supplements into displayOrder
        setupSupplementsCheckbox().setVisibility(baseNewspaper.displayOrder > 0 ? View.VISIBLE : View.GONE);

        setSignInVisible(!service.isFirstType());
        calendar.setVisibility(dates.isEmpty() ? View.GONE : View.VISIBLE);
        dataLoaded = true;
        onDataLoaded();
        reloadIssueGrids();
        showInitialDate();
    }

    /**
     * Selects the requested date, or the latest issue, once both the data and the menu are there
     */
    private void showInitialDate() {
        if (!dataLoaded || radioMenuItem == null || selection.issue != null) {
            return;
        }
        IssueInfo issue = requestedDate != null ? findIssue(requestedDate)
                : !dates.isEmpty() ? dates.get(0)
                : baseNewspaper.latestDate != null ? new IssueInfo(baseNewspaper.latestDate) : null;
        if (issue == null) {
            return;
        }
        calendar.setData(issue.date, dates, null);
        calendar.refresh();
        selectDate(issue);
        onSupplementsLoaded();
        if (getIntent().getBooleanExtra("forceDownload", false) && getOrderState() == OrderState.ORDER) {
            onOkClick();
        }
    }

    private IssueInfo findIssue(Date date) {
        for (IssueInfo info : dates) {
            if (info.date.equals(date)) {
                return info;
            }
        }
        return new IssueInfo(date);
    }

    protected boolean canShowFavorite() {
        return true;
    }

    protected void updateRadioMenuItem(MenuItem item) {
        item.setVisible(newspaper != null && newspaper.languageSupported && getOrderState() != OrderState.DOWNLOAD);
    }

    protected void selectDate(IssueInfo issue) {
        selection.issue = issue;
        updateOkButton();
        if (radioMenuItem != null) {
            updateRadioMenuItem(radioMenuItem);
        }
    }

    protected CompoundButton setupSupplementsCheckbox() {
        supplementsCheckbox.setChecked(selection.showSupplements);
        supplementsCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                selection.showSupplements = isChecked;
            }
        });
        return supplementsCheckbox;
    }

    /**
     * Called after the sections are filled and before they are shown; subclasses add their own
     */
    protected void onSectionsReady() {
    }

    protected void setSignInVisible(boolean visible) {
        signInButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Called once the title and its issue dates are loaded
     */
    protected void onDataLoaded() {
    }

    /**
     * Called once the supplements choice and the first issue date are set
     */
    protected void onSupplementsLoaded() {
    }

    public OrderState getOrderState() {
        if (selection.issue == null || selection.issue.date == null) {
            return OrderState.ORDER;
        }
        MyLibraryItem item = findLibraryItem();
        // a read-only entry (a purchase advice) is not owned yet
        if (item == null || item.isReadOnly()) {
            return OrderState.ORDER;
        }
        return item.isDownloaded() ? OrderState.READ : OrderState.DOWNLOAD;
    }

    private MyLibraryItem findLibraryItem() {
        return PressReaderApplication.instance.getMyLibrary().findIssue(selection.cid, selection.issue.date);
    }

    private void updateOkButton() {
        okButton.setEnabled(selection.issue != null);
        okButton.setText(getOrderState() == OrderState.ORDER ? R.string.btn_download : R.string.downloaded);
    }

    /**
     * Orders the chosen issue; an issue already in the library opens the library instead. A
     * changed auto-delivery choice is sent to the server with the order.
     */
    protected void onOkClick() {
        if (selection.issue == null) {
            return;
        }
        if (selection.autoDelivery != subscribed) {
            final boolean autoDelivery = selection.autoDelivery;
            Subscription.createOrder(selection.cid, false, false, autoDelivery, selection.showSupplements, service, new Subscription.OrderCallback() {
                @Override
                public void onError(String message) {
                    if (!isFinishing()) {
                        Toast.makeText(NewOrder.this, message, Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onSuccess() {
                    subscribed = autoDelivery;
                }
            });
        }
        OrderState state = getOrderState();
        if (state == OrderState.READ) {
            // a downloaded issue opens in the reader, as the store does
            findLibraryItem().selectAsCurrent();
            startActivity(PressReaderApplication.instance.getSharedState().newspaperViewIntent());
            return;
        }
        if (state == OrderState.DOWNLOAD) {
            openLibrary();
            return;
        }
        confirmLargeDownload(new Runnable() {
            @Override
            public void run() {
                OrderHelper.OrderContext order = new OrderHelper.OrderContext();
                order.publicationCode = selection.cid;
                order.issueDate = selection.issue;
                order.service = service;
                order.pending = selection.showSupplements;
                OrderHelper helper = PressReaderApplication.instance.createReader(NewOrder.this, order);
                helper.setListener(new OrderHelper.CompletionListener() {
                    @Override
                    public void onFinished(boolean ordered) {
                        if (ordered) {
                            openLibrary();
                        }
                    }
                });
                helper.loadIssue();
            }
        });
    }

    private void openLibrary() {
        startActivity(PressReaderApplication.instance.getSharedState().myLibraryIntent());
        finish();
    }

    protected IssueSection newSection() {
        return new IssueSection();
    }

    /**
     * Rebuilds the sections and shows each as a titled row; a title in a row opens its own order
     * screen.
     */
    protected void reloadIssueGrids() {
        if (!dataLoaded) {
            return;
        }
        sections.clear();
        onSectionsReady();

        LinearLayout container = (LinearLayout) findViewById(R.id.order_sections);
        container.removeAllViews();
        for (IssueSection section : sections) {
            TextView header = new TextView(this);
            header.setText(section.title);
            header.setTextSize(16);
            header.setPadding(0, 24, 0, 8);
            container.addView(header);
            for (final Publication p : section.newspapers) {
                Button item = new Button(this);
                item.setText(p.title);
                item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = PressReaderApplication.instance.getSharedState().newOrderIntentForCid(p.catalogId);
                        if (service != null) {
                            intent.putExtra("service_name", service.name);
                        }
                        startActivity(intent.putExtra("title", p.title));
                    }
                });
                container.addView(item);
            }
        }
    }
}
