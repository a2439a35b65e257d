/*
 * Extends the support SearchView so that its suggestion dropdown shows a custom list of row views:
 * store results, suggestions, history, and action rows for clearing history and opening advanced
 * search. Each text change stores the text and calls the SearchController with the trimmed text
 * and this layout as its SearchCallback. onSearchFinished then reads the controller's lastResult,
 * shares a row budget among the three sections using weights chosen by query length, builds the
 * rows, and installs a cursor adapter that returns those prebuilt views. Taps on rows arrive as
 * suggestion clicks and run the listener each row holds. Detaching cancels the controller and
 * releases the advanced-search dialog.
 */
package com.evsanor.pressreader.android.search;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Rect;
import android.os.Build;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Adapter;
import android.widget.EditText;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.PressReaderApplication;
import com.evsanor.pressreader.android.core.NetworkUtils;
import com.evsanor.pressreader.android.core.ServiceMonitor;
import com.evsanor.pressreader.android.core.catalog.Publication;
import com.evsanor.pressreader.android.search.SearchController.SearchCallback;
import com.evsanor.pressreader.android.search.SearchController.SearchResult;
import com.evsanor.pressreader.android.search.SearchDatabase.SearchItem;
import com.evsanor.pressreader.android.search.SearchDatabase.SearchQuery;
import com.evsanor.pressreader.android.textview.TextViewDialog;
import com.evsanor.pressreader.android.textview.TextViewDialog.TextViewListener;

import java.lang.reflect.Array;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class SearchLayout extends SearchView implements SearchCallback {
    /**
     * Three rows by four columns: a row per section, a column per query length from 0 to 3; filled
     * in the static block.
     */
    private static final float[][] weights;
    /**
     * Static, so it is shared by every SearchLayout and survives a new instance; restoreQuery puts
     * it back into the field.
     */
    private static String lastQuery;
    public SearchAutoComplete autoComplete;
    SearchController controller;
    TextViewDialog textViewDialog;
    private OnFocusChangeListener focusListener;
    /**
     * Set before teardown in onDetachedFromWindow so that a search result arriving late builds no
     * rows.
     */
    private boolean detached;

    public SearchLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setUpView();
    }

    public SearchLayout(Context context) {
        super(context);
        setUpView();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    /**
     * Called on every focus change of the text field, before this class hides the keyboard on
     * focus loss.
     */
    public void setSuggestionOnFocusChangeListener(OnFocusChangeListener onFocusChangeListener) {
        this.focusListener = onFocusChangeListener;
    }

    public SearchController getController() {
        return this.controller;
    }

    // Shares the available rows among the three sections by weight, repeating until no more rows can be handed out.
    private static int[] distribute(float[] weights, int[] items, int maxCount) {
        // The caller's items array is lowered as rows are handed out, so on return it holds the
        // rows each section still could not show.
        int[] result = new int[3];
        // Example: weights {0.2, 0.4, 0.4}, items {1, 8, 8}, maxCount 10. Pass one gives 1, 3
        // (9*0.4 truncated) and 2 (6*0.4), leaving 4. Pass two gives 0, 1 and 1, leaving 2. Pass
        // three gives nothing, so the result is {1, 4, 3} and 2 rows stay unused.
        while (true) {
            int count = maxCount;
            for (int i = 0; i < 3 && count > 0; i++) {
                // Each section's share is taken from the rows left after the sections before it,
                // and truncation can make it 0.
                int v = (int) (((float) count) * weights[i]);
                if (items[i] > v) {
                    items[i] = items[i] - v;
                    result[i] = result[i] + v;
                    count -= v;
                } else {
                    // A section never gets more than it asked for, so a section with no items gets
                    // 0 rows.
                    count -= items[i];
                    result[i] = result[i] + items[i];
                    items[i] = 0;
                }
            }
            // A pass that handed out no rows would repeat forever, so this ends the loop.
            if (maxCount == count) {
                return result;
            }
            if (count <= 0) {
                return result;
            }
            // The next pass shares out only what is left.
            maxCount = count;
        }
    }

    private void addLocalStoreItems(SearchResult searchResult, final List<View> content, int maxCount) {
        // Offline, the section is skipped entirely, header included, even though distribute may
        // have allotted rows to it.
        if (NetworkUtils.isConnected()) {
            List<SearchItem> storeItems = searchResult.results;
            if (maxCount > 0) {
                Display display = getActivity().getWindowManager().getDefaultDisplay();
                // Landscape or square screens show at most 2 store rows, portrait at most 5.
                if (display.getHeight() <= display.getWidth()) {
                    maxCount = Math.min(maxCount, 2);
                } else {
                    maxCount = Math.min(maxCount, 5);
                }
                // The header is added only when maxCount is above 0, which distribute gives only
                // when there are store results.
                SearchHeaderListItem localItem = new SearchHeaderListItem(getContext(), null);
                localItem.titleView.setText(getContext().getString(R.string.local_store_title));
                content.add(localItem);
                int added = 0;
                // Stops at the smaller of the cap and the number of results.
                for (int i = 0; i < maxCount && i < storeItems.size(); i++) {
                    added++;
                    SearchListItem item = new SearchListItem(getContext(), null);
                    content.add(item);
                    final SearchItem searchItem = storeItems.get(i);
                    item.title.setText(searchItem.text);
                    item.setOnClickListener2(new OnClickListener() {
                        @Override
                        public final void onClick(View v) {
                            SearchController searchController = SearchLayout.this.controller;
                            // If no publication matches the item's sourceId, the tap does nothing.
                            Publication publication = PressReaderApplication.instance.getCatalogRepository().getNewspaper((Long) null, searchItem.sourceId);
                            if (publication != null) {
                                // If the publication has supplements (displayOrder holds their count), the app opens search scoped to
                                // that publication and finishes the current activity. Otherwise it
                                // opens the publication itself and keeps the current activity.
                                if (publication.displayOrder > 0) {
                                    Activity activity = searchController.activity;
                                    Intent intent = PressReaderApplication.instance.getSharedState().localStoreIntent();
                                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                    intent.putExtra("search_text", searchItem.text);
                                    intent.putExtra("issue_cid", searchItem.sourceId);
                                    // Both branches start the next screen with request code 511.
                                    activity.startActivityForResult(intent, 511);
                                    activity.finish();
                                    return;
                                }
                                Activity activity = searchController.activity;
                                Intent intent = PressReaderApplication.instance.getSharedState().newOrderIntentForCid(publication.catalogId);
                                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                activity.startActivityForResult(intent, 511);
                            }
                        }
                    });
                    if (searchItem.date != null) {
                        // Day, short month name and four-digit year in the default locale; items
                        // without a date leave the count field unchanged.
                        item.count.setText(new SimpleDateFormat("d MMM yyyy").format(searchItem.date));
                    }
                }
                // Example: resultCount 12 with 2 rows shown gives a row offering 10 more sources.
                if (searchResult.resultCount > added) {
                    SearchListItem moreItem = new SearchListItem(getContext(), null);
                    moreItem.title.setText(PressReaderApplication.instance.getString(R.string.more_n_sources, new Object[]{Integer.valueOf(searchResult.resultCount - added)}));
                    moreItem.setOnClickListener2(new OnClickListener() {
                        @Override
                        public final void onClick(View v) {
                            SearchController searchController = SearchLayout.this.controller;
                            // Uses the current trimmed query, not any single item, so the full
                            // store list opens for that text.
                            String text = SearchLayout.this.getQuery().toString().trim();
                            Activity activity = searchController.activity;
                            Intent intent = PressReaderApplication.instance.getSharedState().localStoreIntent();
                            intent.putExtra("search_text", text);
                            activity.startActivityForResult(intent, 511);
                        }
                    });
                    content.add(moreItem);
                }
            }
        }
    }

    private void addSuggestions(List<SearchItem> suggestions, List<View> content, int maxCount) {
        if (maxCount > 0) {
            SearchHeaderListItem suggestionsItem = new SearchHeaderListItem(getContext(), null);
            suggestionsItem.titleView.setText(getContext().getString(R.string.suggestions));
            content.add(suggestionsItem);
            // Rows stop at the smaller of the allotment and the list size.
            for (int i = 0; i < maxCount && i < suggestions.size(); i++) {
                SearchListItem item = new SearchListItem(getContext(), null);
                content.add(item);
                final SearchItem substitution = suggestions.get(i);
                item.title.setText(substitution.text);
                // Counts of 0 or less show as blank rather than as a number.
                item.count.setText(substitution.count > 0 ? String.valueOf(substitution.count) : "");
                item.setOnClickListener2(new OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        // Passing true submits the query, so onQueryTextSubmit runs as if the user
                        // had pressed search.
                        SearchLayout.this.setQuery(substitution.text, true);
                    }
                });
            }
        }
    }

    private void addHistory(List<SearchItem> suggestions, List<View> content, int maxCount) {
        if (maxCount > 0) {
            SearchHeaderListItem suggestionsItem = new SearchHeaderListItem(getContext(), null);
            suggestionsItem.titleView.setText(getContext().getString(R.string.history));
            content.add(suggestionsItem);
            // History rows show only the text; no count is set.
            for (int i = 0; i < maxCount && i < suggestions.size(); i++) {
                SearchListItem item = new SearchListItem(getContext(), null);
                content.add(item);
                final SearchItem substitution = suggestions.get(i);
                item.title.setText(substitution.text);
                item.setOnClickListener2(new OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        SearchLayout.this.setQuery(substitution.text, true);
                    }
                });
            }
        }
    }

    private void setUpView() {
        // The inner text field of the support SearchView. The null check guards only this block;
        // later code uses autoComplete without one.
        this.autoComplete = (SearchAutoComplete) findViewById(R.id.search_src_text);
        if (this.autoComplete != null) {
            // Threshold 0 lets the dropdown open even when the field is empty, so history can show
            // before typing.
            this.autoComplete.setThreshold(0);
            this.autoComplete.setOnFocusChangeListener(new OnFocusChangeListener() {
                @Override
                public final void onFocusChange(View v, boolean hasFocus) {
                    if (SearchLayout.this.focusListener != null) {
                        SearchLayout.this.focusListener.onFocusChange(v, hasFocus);
                    }
                    // The outside listener runs first, then the keyboard is hidden on focus loss.
                    if (!hasFocus) {
                        SearchLayout.this.hideKeyboard();
                    }
                }
            });
        }
        // getActivity needs the context to be a support ContextThemeWrapper whose base context is
        // an Activity; otherwise the casts throw.
        this.controller = new SearchController(getActivity());
        setOnQueryTextListener(new OnQueryTextListener() {
            // query submitted
            @Override
            public final boolean onQueryTextSubmit(String query) {
                SearchLayout.this.hideKeyboard();
                SearchLayout.this.autoComplete.dismissDropDown();
                SearchLayout.this.hideKeyboard();
                SearchLayout.this.clearFocus();
                // Reads the field through getQuery rather than the callback argument; an empty
                // query is not passed to the controller.
                String q = SearchLayout.this.getQuery().toString();
                if (!TextUtils.isEmpty(q)) {
                    SearchQuery searchQuery = new SearchQuery(q);
                    if (SearchLayout.this.controller != null) {
                        SearchLayout.this.controller.notifyQuery(searchQuery);
                    }
                }
                // Returning false leaves the SearchView to carry out its default submit handling
                // as well.
                return false;
            }

            // query text changed
            @Override
            public final boolean onQueryTextChange(String newText) {
                // Stored untrimmed, so restoreQuery brings back exactly what was typed.
                SearchLayout.lastQuery = newText;
                // Results come back through onSearchFinished, which ignores them if the text has
                // changed meanwhile.
                SearchLayout.this.controller.search(SearchLayout.this, newText.trim());
                return false;
            }
        });
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // An empty placeholder adapter with only the _id column; onSearchFinished replaces it
            // with one that holds real rows.
            MatrixCursor matrixCursor = new MatrixCursor(new String[]{"_id"});
            setSuggestionsAdapter(new android.support.v4.widget.CursorAdapter(getContext(), matrixCursor) {
                @Override
                public final View getView(int position, View convertView, ViewGroup parent) {
                    return null;
                }

                @Override
                public final View newView(Context context, Cursor cursor, ViewGroup parent) {
                    return null;
                }

                @Override
                public final void bindView(View view, Context context, Cursor cursor) {
                }
            });
        }
        // An empty search right away gives the dropdown history to show before anything is typed.
        this.controller.search(this, "");
        setOnSuggestionListener(new OnSuggestionListener() {
            @Override
            public final boolean onSuggestionSelect(int position) {
                return false;
            }

            // suggestion clicked
            @Override
            public final boolean onSuggestionClick(int position) {
                Adapter adapter = SearchLayout.this.getSuggestionsAdapter();
                // Positions outside the adapter, or a missing adapter, fall through to returning
                // false.
                if (!(adapter == null || adapter.getCount() <= position || position < 0)) {
                    View view = adapter.getView(position, null, null);
                    // Only enabled rows that carry a stored listener run it; returning true marks
                    // the click handled so the default suggestion handling is skipped.
                    if (!(view == null || !view.isEnabled() || !(view instanceof ClickListenerProvider))) {
                        ((ClickListenerProvider) view).getOnClickListener2().onClick(view);
                        return true;
                    }
                }
                return false;
            }
        });
        setOnSearchClickListener(new OnClickListener() {
            @Override
            public final void onClick(View v) {
            }
        });
    }

    /**
     * An article was opened from the results: the dropdown and the keyboard are put away.
     */
    public final void onArticleShown() {
        clearFocus();
        autoComplete.dismissDropDown();
        hideKeyboard();
    }

    /**
     * "input_method" is the input method service name; flag 0 hides the keyboard without extra
     * conditions.
     */
    public final void hideKeyboard() {
        ((InputMethodManager) getContext().getSystemService("input_method")).hideSoftInputFromWindow(getWindowToken(), 0);
    }

    @Override
    public final void onSearchFinished() {
        // The callback can arrive after the view is disabled, detached or its activity is
        // finishing, and then no rows are built.
        if (isEnabled() && !this.detached && !getActivity().isFinishing()) {
            Rect r = new Rect();
            getWindowVisibleDisplayFrame(r);
            // Pixels between the bottom of this view and the bottom of the visible window, the
            // area that is left when the keyboard is open.
            int space = r.bottom - getBottom();
            String query = getQuery().toString();
            // Picks the weight column: empty text uses column 0, and three or more characters
            // (untrimmed) use column 3.
            int queryLength = Math.min(3, query.length());
            int rowHeight = getResources().getDimensionPixelSize(R.dimen.search_list_item_height);
            // Example: 900 pixels of space and 100-pixel rows give 9 rows; 300 pixels would give
            // 3, raised to the minimum of 8.
            int maxItems = Math.max(8, space / rowHeight);
            SearchResult searchResult = this.controller.lastResult;
            // Drops results for an older query, since the controller was called with trimmed text.
            if (searchResult != null && query.trim().equals(searchResult.query)) {
                // The order history, store results, suggestions matches the rows of weights and
                // the indexes read from items below.
                int[] itemsCount = new int[]{searchResult.history.size(), searchResult.results.size(), searchResult.suggestions.size()};
                float[] fractionWeights = new float[3];
                for (int i = 0; i < 3; i++) {
                    fractionWeights[i] = weights[i][queryLength];
                }
                // Four rows are held back from the budget before the three sections are shared
                // out.
                int[] items = distribute(fractionWeights, itemsCount, maxItems - 4);
                final List<View> list = new ArrayList<>();
                // Rows appear as store results, then suggestions, then history, then the action
                // rows.
                addLocalStoreItems(searchResult, list, items[1]);
                addSuggestions(searchResult.suggestions, list, items[2]);
                addHistory(searchResult.history, list, items[0]);
                SearchListItem clearHistoryItem = new SearchListItem(getContext(), null);
                list.add(clearHistoryItem);
                clearHistoryItem.setOnClickListener2(new OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        if (SearchLayout.this.controller != null) {
                            // After the index is reset, the same query is run again so the
                            // dropdown is rebuilt from the new result.
                            SearchController.resetIndex();
                        }
                        SearchLayout.this.controller.search(SearchLayout.this, SearchLayout.this.getQuery().toString());
                    }
                });
                clearHistoryItem.title.setTextAppearance(getContext(), R.style.search_links);
                clearHistoryItem.title.setText(getContext().getString(R.string.clear_history));
                if (NetworkUtils.isConnected()) {
                    SearchListItem advancedSearchItem = new SearchListItem(getContext(), null);
                    list.add(advancedSearchItem);
                    advancedSearchItem.setOnClickListener2(new OnClickListener() {
                        @Override
                        public final void onClick(View v) {
                            SearchLayout.this.autoComplete.dismissDropDown();
                            SearchLayout.this.hideKeyboard();
                            // The dialog is made once and reused by later taps until
                            // onDetachedFromWindow releases it.
                            if (SearchLayout.this.textViewDialog == null) {
                                Activity activity = SearchLayout.this.getActivity();
                                PressReaderApplication.instance.getSessionManager();
                                SearchLayout.this.textViewDialog = new TextViewDialog(activity, null, ServiceMonitor.getBestService());
                                SearchLayout.this.textViewDialog.searchLayout = SearchLayout.this;
                                SearchLayout.this.textViewDialog.listener = new TextViewListener() {
                                    @Override
                                    public final void onOpinionAdded(String newArticleText) {
                                    }

                                    @Override
                                    public final void onCopy() {
                                    }

                                    @Override
                                    public final void onClosed() {
                                    }

                                    @Override
                                    public final void onCommentsCountChanged(String articleCid, int commentCount) {
                                    }

                                    @Override
                                    public final void onListen() {
                                    }

                                    @Override
                                    public final void onBookmarked(String articleCid) {
                                    }

                                    @Override
                                    public final void onTextView() {
                                    }

                                    @Override
                                    public final void onUserProfileRequested(SearchQuery query) {
                                    }

                                    @Override
                                    public final void onSearchStarted(SearchQuery query) {
                                        // Of all the listener callbacks, only a search started in
                                        // the dialog has an effect: it is passed to the controller
                                        // like a submitted query.
                                        SearchLayout.this.getController().notifyQuery(query);
                                    }
                                };
                            }
                            // Opens the dialog prefilled with the current untrimmed text.
                            SearchLayout.this.textViewDialog.showAdvancedSearch(SearchLayout.this.getQuery().toString());
                        }
                    });
                    advancedSearchItem.title.setTextAppearance(getContext(), R.style.search_links);
                    advancedSearchItem.title.setText(getContext().getString(R.string.advanced_search));
                }
                // Only the outer rows get rounded backgrounds. A leading header also loses its
                // divider.
                if (list.size() > 0) {
                    View first = list.get(0);
                    if (first instanceof SearchHeaderListItem) {
                        first.setBackgroundResource(R.drawable.menu_list_header_bg_light_top_rounded);
                        ((SearchHeaderListItem) first).dividerView.setVisibility(View.GONE);
                    } else if (first instanceof ClickListenerProvider) {
                        // A leading plain row gets the rounded-top background instead of the
                        // header one.
                        first.setBackgroundResource(R.drawable.menu_list_item_bg_light_rounded_top);
                    }
                    View last = list.get(list.size() - 1);
                    // The last row is usually the clear-history or advanced-search action, so it
                    // takes the rounded bottom.
                    if (last instanceof ClickListenerProvider) {
                        last.setBackgroundResource(R.drawable.menu_list_item_bg_light_rounded_bottom);
                    }
                }
                // One cursor row per view so the adapter's count equals the list size; the _id
                // values are the positions as strings.
                MatrixCursor cursor = new MatrixCursor(new String[]{"_id"});
                for (int i2 = 0; i2 < list.size(); i2++) {
                    cursor.addRow(new Object[]{String.valueOf(i2)});
                }
                setSuggestionsAdapter(new android.support.v4.widget.CursorAdapter(getContext(), cursor) {
                    @Override
                    public final View getView(int position, View convertView, ViewGroup parent) {
                        // Returns the prebuilt view for the position and ignores convertView, so
                        // newView and bindView are never needed.
                        return list.get(position);
                    }

                    @Override
                    public final View newView(Context context, Cursor cursor, ViewGroup parent) {
                        return null;
                    }

                    @Override
                    public final void bindView(View view, Context context, Cursor cursor) {
                    }
                });
                // A new layout pass lets the dropdown take the size of the new rows.
                requestLayout();
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Clears the flag so results are shown again once the view is reattached.
        this.detached = false;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Set first so a callback arriving during teardown builds no rows.
        this.detached = true;
        if (this.textViewDialog != null) {
            this.textViewDialog.release();
            this.textViewDialog = null;
        }
        if (this.autoComplete != null) {
            this.autoComplete.dismissDropDown();
        }
        // Stops any pending search before the window goes away.
        this.controller.cancel();
        super.onDetachedFromWindow();
    }

    public final void restoreQuery() {
        // Passing false restores the text without submitting it.
        setQuery(lastQuery, false);
    }

    public EditText getSearchView() {
        return this.autoComplete;
    }

    public Activity getActivity() {
        // Unwraps one ContextThemeWrapper layer; a context of another type, or a base context that
        // is not an Activity, throws ClassCastException.
        return (Activity) ((ContextThemeWrapper) getContext()).getBaseContext();
    }

    // Section weights (local store, history, suggestions) by query length 0..3.
    static {
        // Array.newInstance with {3, 4} builds a float[3][4]; each row is then replaced with its
        // own array.
        int[] dimensions = {3, 4};
        weights = (float[][]) Array.newInstance(Float.TYPE, dimensions);
        // Each column sums to 1.0. Row 0 feeds history, row 1 store results and row 2 suggestions,
        // as indexed in onSearchFinished; empty text therefore gives all rows to history.
        weights[0] = new float[]{1.0f, 0.5f, 0.25f, 0.2f};
        weights[1] = new float[]{0.0f, 0.25f, 0.25f, 0.4f};
        weights[2] = new float[]{0.0f, 0.25f, 0.5f, 0.4f};
        // Starts empty so restoreQuery before any typing sets an empty query.
        lastQuery = "";
    }
}
