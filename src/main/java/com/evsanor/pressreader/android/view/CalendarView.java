/*
 * Shows a month calendar in which only dates that have an issue can be tapped, either laid out
 * directly in this view or in a popup opened from a text field when the inline attribute is set.
 * setData groups the issues by month into page dates and date keys, and picks the starting page.
 * refresh or the arrow buttons then fill one of the switcher's two tables through
 * populateCalendar. A tap on an enabled cell stores the selection, updates the inline text and
 * notifies the DateSelectListener. setData does not redraw, so callers call refresh afterwards to
 * show the new data.
 */
package com.evsanor.pressreader.android.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.catalog.IssueInfo;
import com.evsanor.pressreader.android.core.config.DisplayUtils;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

public class CalendarView extends LinearLayout {
    /**
     * One date per distinct month found in items, in the order the months first appear; a page
     * index into this list is what monthIndex and CalendarState hold.
     */
    private final ArrayList<Date> monthStarts = new ArrayList<Date>();
    /**
     * Maps a month key (year * 100 + zero-based month) to the date keys (month key * 100 + day) of
     * every item in that month; duplicates are kept as added.
     */
    private SparseArray<ArrayList<Integer>> datesByMonth;
    private boolean selectDateEnabled = true;
    private boolean inline;
    private final SimpleDateFormat monthYearFormat;
    private final SimpleDateFormat dateFormat;
    private final SimpleDateFormat monthFormat;
    /**
     * Format used for the inline text; it is one of dateFormat or monthFormat, and switching it
     * changes only later text updates.
     */
    private SimpleDateFormat currentFormat;
    private DateSelectListener listener;
    private List<IssueInfo> items;

    private View calendarRoot;
    private View prevButton;
    private View nextButton;
    private TextView inlineText;
    /**
     * Cell currently drawn as selected; populateCalendar sets it on a key match and refresh clears
     * it, so it may be null.
     */
    private TextView selectedView;
    private PopupWindow popup;
    private ViewSwitcher switcher;
    /**
     * Index into monthStarts of the page on screen; the prev button raises it and the next button
     * lowers it.
     */
    private int monthIndex;
    private Date selectedDate;
    /**
     * Date key of the selected date in the same year/month/day encoding as datesByMonth, compared
     * against each cell's key while painting.
     */
    private int selectedDateKey;

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The TypedArray is recycled right after the one flag is read, so the inline attribute can
        // only be chosen at construction.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CalendarView);
        this.inline = a.getBoolean(R.styleable.CalendarView_inline, false);
        a.recycle();

        monthYearFormat = new SimpleDateFormat("MMMM yyyy", Locale.getDefault());
        dateFormat = new SimpleDateFormat(getContext().getString(R.string.date_format_1), Locale.getDefault());
        monthFormat = new SimpleDateFormat("MMM yyyy", Locale.getDefault());
        currentFormat = dateFormat;

        // Any children inflated from XML are dropped so the view holds exactly one child, either
        // the inline text layout or the full calendar.
        removeAllViews();

        if (inline) {
            View v = LayoutInflater.from(getContext()).inflate(
                    R.layout.calendar_inline, this, false);
            addView(v);

            inlineText = (TextView) v.findViewById(R.id.calendarText);
            inlineText.setOnClickListener(new OnClickListener() {
                @Override
                public final void onClick(View v) {
                    // Returning while the popup shows keeps a second tap from stacking another
                    // popup on top.
                    if (popup != null && popup.isShowing()) {
                        return;
                    }

                    popup = new SimplePopup(getContext());
                    // The popup background's padding is read so the calendar content, not the
                    // popup frame, lines up with the text field.
                    Rect paddingRect = new Rect();
                    Drawable background = popup.getBackground();
                    if (background != null) {
                        background.getPadding(paddingRect);
                    }

                    // Widening by the left and right padding makes the inner content area as wide
                    // as the text; with 12px padding on each side and a 300px text, the popup is
                    // 324px.
                    popup.setWidth(inlineText.getWidth()
                            + paddingRect.left + paddingRect.right);
                    popup.setHeight(LayoutParams.WRAP_CONTENT);

                    // initialize if not created yet
                    if (calendarRoot == null) {
                        createView();
                    }

                    // measure to get the height
                    calendarRoot.measure(0, 0);

                    // refresh runs before the popup is shown so the page for monthIndex and the
                    // selected cell are painted on first display.
                    refresh();
                    popup.setContentView(calendarRoot);
                    popup.setOutsideTouchable(true);
                    popup.setTouchable(true);
                    popup.setFocusable(true);

                    // show above the text if there is room, otherwise over it
                    final Rect computedBounds = new Rect();
                    // The text's bounds are computed against the decor view's size; the cast means
                    // this view must live in an Activity context.
                    ViewUtils.computeViewBounds(inlineText, computedBounds,
                            new Rect(0, 0, ((Activity) getContext()).getWindow().getDecorView().getWidth(), ((Activity) getContext()).getWindow().getDecorView().getHeight()));
                    // showAsDropDown places the popup below the anchor, so a y offset of minus the
                    // calendar height lifts it until its bottom meets the text's bottom; this is
                    // used when the text's bottom is at least that height from the top.
                    if (computedBounds.bottom - calendarRoot.getMeasuredHeight() >= 0) {
                        popup.showAsDropDown(inlineText, -paddingRect.left, -calendarRoot.getMeasuredHeight());
                    } else {
                        // Otherwise the popup is moved up by the text height plus the top padding,
                        // so its content starts level with the text's top and covers the field.
                        popup.showAsDropDown(inlineText, -paddingRect.left, -(inlineText.getMeasuredHeight() + paddingRect.top));
                    }
                }
            });
        } else {
            addView(createView());
        }
    }

    /**
     * Only the inline text uses this; true shows the full date pattern, false shows abbreviated
     * month and year.
     */
    public void setFullDate(boolean fullDate) {
        currentFormat = fullDate ? dateFormat : monthFormat;
    }

    /**
     * Builds the calendar layout, wires both arrows and fills the current table with today's
     * month; in inline mode this runs lazily on the first popup.
     */
    private View createView() {
        this.calendarRoot = LayoutInflater.from(getContext()).inflate(
                R.layout.calendar_view, this, false);

        // Tablets get an extra 6dp on the header's sides and on the switcher's sides and bottom.
        if (DisplayUtils.isTablet()) {
            int padding = DisplayUtils.dpToPx(6);
            View calendarHeader  = calendarRoot.findViewById(R.id.order_calendar_header);
            calendarHeader.setPadding(calendarHeader.getPaddingLeft() + padding,
                    calendarHeader.getPaddingTop(),
                    calendarHeader.getPaddingRight() + padding,
                    calendarHeader.getPaddingBottom());
            View calendarSwitcher  = calendarRoot.findViewById(R.id.order_calendar_switcher);
            calendarSwitcher.setPadding(calendarSwitcher.getPaddingLeft() + padding,
                    calendarSwitcher.getPaddingTop(),
                    calendarSwitcher.getPaddingRight() + padding,
                    calendarSwitcher.getPaddingBottom() + padding);
        }

        prevButton = calendarRoot.findViewById(R.id.order_but_prev);
        prevButton
                .setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final Context context = getContext();
                        // At the last page there is nothing further, so the tap is ignored and the
                        // index never leaves monthStarts.
                        if (monthIndex == monthStarts.size() - 1)
                            return;
                        monthIndex++;

                        switcher.setInAnimation(context, R.anim.slide_right_in);
                        switcher.setOutAnimation(context,
                                R.anim.slide_right_out);

                        // The hidden table of the switcher is filled before showNext, so the two
                        // tables alternate and the outgoing page stays intact during the slide.
                        TableLayout table = (TableLayout) switcher.getNextView();
                        final Calendar c = Calendar.getInstance();
                        if (!monthStarts.isEmpty())
                            c.setTime(monthStarts.get(monthIndex));
                        ((TextView) calendarRoot
                                .findViewById(R.id.order_month))
                                .setText(monthYearFormat.format(c.getTime()));
                        populateCalendar(table, c);

                        switcher.showNext();
                        // Arrow visibility is derived from the new index: prev stays visible while
                        // a higher page exists, next while a lower one exists.
                        calendarRoot
                                .findViewById(R.id.order_but_prev)
                                .setVisibility(
                                        monthIndex < monthStarts.size() - 1 ? View.VISIBLE
                                                : View.INVISIBLE);
                        calendarRoot.findViewById(R.id.order_but_next).setVisibility(
                                monthIndex > 0 ? View.VISIBLE : View.INVISIBLE);
                    }
                });

        nextButton = calendarRoot.findViewById(R.id.order_but_next);
        nextButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                final Context context = getContext();
                // Mirror of prev: at page 0 the tap is ignored, otherwise the lower page is built
                // in the hidden table and slid in from the other side.
                if (monthIndex == 0)
                    return;
                monthIndex--;

                switcher.setInAnimation(context, R.anim.slide_left_in);
                switcher.setOutAnimation(context, R.anim.slide_left_out);

                TableLayout table = (TableLayout) switcher.getNextView();
                final Calendar c = Calendar.getInstance();
                if (!monthStarts.isEmpty())
                    c.setTime(monthStarts.get(monthIndex));
                ((TextView) calendarRoot.findViewById(R.id.order_month)).setText(monthYearFormat
                        .format(c.getTime()));
                populateCalendar(table, c);

                switcher.showNext();
                calendarRoot
                        .findViewById(R.id.order_but_prev)
                        .setVisibility(
                                monthIndex < monthStarts.size() - 1 ? View.VISIBLE
                                        : View.INVISIBLE);
                calendarRoot.findViewById(R.id.order_but_next).setVisibility(
                        monthIndex > 0 ? View.VISIBLE : View.INVISIBLE);
            }
        });

        switcher = (ViewSwitcher) calendarRoot.findViewById(R.id.order_calendar_switcher);

        // Skipped in the layout editor; at run time the visible table gets the current month
        // before any data is set, so every cell is disabled.
        if (!isInEditMode()) {
            TableLayout table = (TableLayout) switcher.getCurrentView();
            Calendar c = Calendar.getInstance();
            c.setTime(new Date());
            populateCalendar(table, Calendar.getInstance());
        }

        return calendarRoot;
    }

    @Override
    protected void onDetachedFromWindow() {
        // A popup still showing after the view leaves the window is dismissed here so it does not
        // stay on screen without its anchor.
        super.onDetachedFromWindow();
        if (popup != null && popup.isShowing()) {
            popup.dismiss();
        }
    }

    /**
     * Besides blocking taps in populateCalendar and the click handler, this hides both arrows; a
     * later refresh or arrow tap sets arrow visibility again from monthIndex alone.
     */
    public void setSelectDateEnabled(boolean selectDateEnabled) {
        this.selectDateEnabled = selectDateEnabled;
        if (prevButton != null) {
            prevButton.setVisibility(selectDateEnabled ? VISIBLE : INVISIBLE);
        }
        if (nextButton != null) {
            nextButton.setVisibility(selectDateEnabled ? VISIBLE : INVISIBLE);
        }
    }

    /**
     * Only the page index is saved; passing it back to setData restores the page if that many
     * months still exist.
     */
    public CalendarState getState() {
        CalendarState res = new CalendarState();
        res.position = monthIndex;
        return res;
    }

    /**
     * A null item list is treated as empty, which also disables the inline text so no empty popup
     * can open.
     */
    public void setData(Date currentDate, List<IssueInfo> items, CalendarState pos) {
        this.items = items != null ? items : new ArrayList<IssueInfo>();
        if (inlineText != null) {
            inlineText.setEnabled(this.items.size() > 0);
        }

        // month keys are year * 100 + month, date keys are month key * 100 + day
        final Calendar c = Calendar.getInstance();
        c.setTime(currentDate);
        // Month keys use the zero-based Calendar.MONTH, so March 2024 is 202402 and its 15th has
        // date key 20240215.
        final int currentMonthKey = c.get(Calendar.YEAR) * 100 + c.get(Calendar.MONTH);
        int currentKey = currentMonthKey * 100 + c.get(Calendar.DAY_OF_MONTH);
        selectedDate = currentDate;
        selectedDateKey = currentKey;
        // minDeltaMonth tracks the smallest key distance from the current month so far; pagerIndex
        // is the page index of the latest new month.
        int minDeltaMonth = Integer.MAX_VALUE;
        int pagerIndex = -1;
        datesByMonth = new SparseArray<ArrayList<Integer>>();
        ArrayList<Integer> monthKeys = new ArrayList<Integer>();
        monthStarts.clear();
        // Pages follow item order rather than being sorted, so the arrows step through months in
        // whatever order the caller supplies.
        for (IssueInfo i : this.items) {
            c.setTime(i.date);
            final int key = c.get(Calendar.YEAR) * 100 + c.get(Calendar.MONTH);
            // A bucket is created the first time a month key is met; every item date is then added
            // to it, even repeated ones.
            if (datesByMonth.get(key) == null) {
                datesByMonth.put(key, new ArrayList<Integer>());
            }
            datesByMonth.get(key).add(key * 100 + c.get(Calendar.DAY_OF_MONTH));
            // Only the first item seen in a month becomes that page's start date.
            if (!monthKeys.contains(key)) {
                monthKeys.add(key);
                monthStarts.add(i.date);
                pagerIndex++;
                final int delta = Math.abs(currentMonthKey - key);
                // A later month replaces the choice only if strictly nearer, so ties keep the
                // earlier page; for current key 202405 and pages 202403 then 202407, both at
                // distance 2, page 0 stays.
                if (monthIndex >= 0 && delta >= minDeltaMonth) {
                    continue;
                } else {
                    monthIndex = pagerIndex;
                    minDeltaMonth = delta;
                }
            }
        }

        // A saved state wins over the nearest-month choice when its page still exists in
        // monthStarts.
        if (pos != null && pos.position < monthStarts.size()) {
            monthIndex = pos.position;
        }
    }

    /**
     * Returns weekday labels indexed like Calendar.DAY_OF_WEEK, with index 0 left as the symbols'
     * empty entry, for the header row.
     */
    private String[] getWeekDays() {
        DateFormatSymbols symbols = new DateFormatSymbols(Locale.getDefault());
        long today = System.currentTimeMillis();
        SimpleDateFormat sdfDay;
        SimpleDateFormat sdfDayShort;
        // Despite their names, sdfDay yields the narrow form and sdfDayShort the full name; the
        // map links each full name to its narrow form.
        sdfDay = new SimpleDateFormat("EEEEE", symbols);
        sdfDayShort = new SimpleDateFormat("EEEE", symbols);
        Hashtable<String, String> days = new Hashtable<String, String>();

        String[] shorts = symbols.getShortWeekdays();
        String[] weekDays = symbols.getWeekdays();
        // map full day names to their narrow forms
        for (int i = 0; i < weekDays.length; i++) {
            // Stepping one day at a time from now covers every weekday, so each full name gets a
            // narrow entry.
            Date tmpDate = new Date(today + i * 24 * 60 * 60 * 1000L);
            String dayName = sdfDayShort.format(tmpDate);
            String dayShortName = sdfDay.format(tmpDate);
            days.put(dayName, dayShortName.toUpperCase(Locale.getDefault()));
        }
        for (int i = 0; i < weekDays.length; i++) {
            String currentDay = weekDays[i];
            if (TextUtils.isEmpty(currentDay)) continue;

            // The narrow form is used only when it is shorter than the locale's short name;
            // otherwise the short name is upper-cased, so every label ends up upper-case.
            if (days.containsKey(currentDay) && days.get(currentDay).length() < shorts[i].length()) {
                weekDays[i] = days.get(currentDay);
            } else {
                weekDays[i] = shorts[i].toUpperCase(Locale.getDefault());
            }
        }
        return weekDays;
    }

    /**
     * The first call on a table builds a header row plus six rows of seven cells; later calls
     * reuse those views and only repaint text, tags, states and styles.
     */
    private void populateCalendar(TableLayout table, Calendar c) {
        // The click listener is created only while building, because reused cells already carry
        // the one set on them then.
        boolean isTableCreated = table.getChildCount() > 0;
        OnClickListener onDateClick = null;
        // create the calendar
        if (!isTableCreated) {
            TableRow tr = new TableRow(table.getContext());
            final String[] weekDays = getWeekDays();
            // Labels start at the locale's first day of week; after index 7 (Saturday) the index
            // wraps to 1 (Sunday) since index 0 has no name.
            int weekDayIdx = c.getFirstDayOfWeek();
            for (int i = 0; i < 7; i++) {
                LinearLayout layout = new LinearLayout(tr.getContext());
                layout.setGravity(Gravity.CENTER);
                TextView tv = new TextView(tr.getContext());
                tv.setText(weekDays[weekDayIdx]);
                tv.setGravity(Gravity.CENTER_HORIZONTAL);
                tv.setTextAppearance(getContext(), R.style.CalendarTD_WeekDay);
                tv.setFocusable(true);
                layout.addView(tv);
                tr.addView(layout);
                weekDayIdx++;
                if (weekDayIdx >= weekDays.length)
                    weekDayIdx = 1;
            }
            table.addView(tr);
            onDateClick = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    TextView textView = (TextView) v;
                    if (!selectDateEnabled) {
                        return;
                    }
                    // Before moving the selection, the old cell gets back its today style or the
                    // plain enabled style.
                    if (selectedView != null) {
                        selectedView.setSelected(false);
                        if (DateUtils.isToday(((Date) selectedView.getTag()).getTime())) {
                            selectedView.setTextAppearance(getContext(),
                                    R.style.CalendarTD_Current);
                        } else {
                            selectedView.setTextAppearance(getContext(),
                                    R.style.CalendarTD_Enabled);
                        }
                    }
                    selectedView = textView;
                    selectedView.setSelected(true);
                    selectedView.setTextAppearance(getContext(),
                            R.style.CalendarTD_Enabled);
                    if (inline) {
                        if (popup != null && popup.isShowing()) {
                            popup.dismiss();
                        }
                        inlineText.setText(currentFormat.format((Date) selectedView.getTag()));
                    }

                    Date d = (Date) selectedView.getTag();

                    Calendar c = Calendar.getInstance();
                    c.setTime(d);
                    // This key equals the setData encoding, (year * 100 + month) * 100 + day, so
                    // the next repaint marks the same cell as selected.
                    int dateKey = c.get(Calendar.YEAR) * 10000 + c.get(Calendar.MONTH) * 100 + c.get(Calendar.DAY_OF_MONTH);
                    selectedDateKey = dateKey;
                    selectedDate = d;

                    if (getListener() != null) {
                        getListener().onDateSelected(d);
                    }

                }
            };
        }

        // The grid starts on the first day-of-week on or before day 1 of the month.
        c.set(Calendar.DAY_OF_MONTH, 1);
        int m = c.get(Calendar.MONTH);
        int monthKey = c.get(Calendar.YEAR) * 100 + c.get(Calendar.MONTH);
        int firstDay = c.getFirstDayOfWeek();
        int dayOfWeek = c.get(Calendar.DAY_OF_WEEK);
        int firstDayOfGrid;
        // If the week's first day falls after day 1's weekday, one week is subtracted; with Monday
        // first (2) and day 1 on Sunday (1), firstDayOfGrid is -5 and the grid starts 6 days
        // earlier.
        if (firstDay > dayOfWeek) {
            firstDayOfGrid = firstDay - 7;
        } else {
            firstDayOfGrid = firstDay;
        }
        // The start key is offset by the same number of days as the calendar, so each in-month
        // cell's key comes out as month key * 100 + its day.
        int key = monthKey * 100 + c.get(Calendar.DAY_OF_MONTH) + firstDayOfGrid - dayOfWeek;
        List<Integer> keyMonthList = null;
        if (datesByMonth != null && datesByMonth.size() != 0)
            keyMonthList = datesByMonth.get(monthKey);
        // From here c walks forward one day per cell, giving 42 consecutive dates.
        c.add(Calendar.DAY_OF_MONTH, firstDayOfGrid - dayOfWeek);

        // Cells are at most 40dp square; inline, they also fit seven across the text width less
        // 20dp.
        int max = (int) (40 * DisplayUtils.density);
        if (inline) {
            max = (int) Math.min(max, ((float) inlineText.getWidth() - 20
                    * DisplayUtils.density) / 7.0f);
        }

        // Rows are reached at index row + 1 because child 0 is the weekday header.
        for (int row = 0; row <= 5; ++row) {
            TableRow r = isTableCreated ? (TableRow) table.getChildAt(row + 1) : new TableRow(
                    table.getContext());

            r.setPadding(0, DisplayUtils.dpToPx(2), 0, 0);
            android.support.v4.view.ViewCompat.postInvalidateOnAnimation(r);
            // The sixth row is hidden when its first date is already in the next month, so months
            // spanning five weeks show no empty row.
            if (row == 5 && c.get(Calendar.MONTH) != m)
                r.setVisibility(View.GONE);
            else
                r.setVisibility(View.VISIBLE);

            for (int col = 0; col < 7; ++col) {
                // Each cell text sits inside a centering LinearLayout, which is why reuse reads
                // the wrapper's first child.
                TextView tv = isTableCreated ? (TextView) ((ViewGroup) r.getChildAt(col))
                        .getChildAt(0) : new TextView(r.getContext());
                if (!isTableCreated) {
                    tv.setTextAppearance(getContext(), R.style.CalendarTD);
                    tv.setBackgroundResource(R.drawable.calendar_date_bg);
                    tv.setGravity(Gravity.CENTER);
                    tv.setOnClickListener(onDateClick);
                }

                tv.setWidth(max);
                tv.setHeight(max);

                // Every cell is first reset to a disabled, unselected, visible state so nothing
                // from the previously shown month remains.
                tv.setTag(c.getTime());
                tv.setTextAppearance(getContext(), R.style.CalendarTD);
                tv.setEnabled(false);
                tv.setSelected(false);
                tv.setVisibility(View.VISIBLE);

                // Days outside the month are hidden, while their wrapper stays in the row to hold
                // the column.
                if (c.get(Calendar.MONTH) != m) {
                    tv.setText(String.format("%d", c.get(Calendar.DAY_OF_MONTH)));
                    tv.setTextAppearance(getContext(), R.style.CalendarTD_Other);
                    tv.setVisibility(View.GONE);
                } else {
                    tv.setText(String.format("%d", c.get(Calendar.DAY_OF_MONTH)));

                    // Only days holding an issue become enabled; the selected style wins over the
                    // today style.
                    if (keyMonthList != null && !keyMonthList.isEmpty() && keyMonthList.contains(key)) {
                        tv.setEnabled(true);
                        tv.setTextAppearance(getContext(), R.style.CalendarTD_Enabled);
                        if (key == selectedDateKey) {
                            tv.setSelected(true);
                            selectedView = tv;
                        } else if (DateUtils.isToday(c.getTimeInMillis())) {
                            tv.setTextAppearance(getContext(),
                                    R.style.CalendarTD_Current);
                        }
                    }
                }
                ++key;

                if (!isTableCreated) {
                    LinearLayout layout = new LinearLayout(r.getContext());
                    layout.setGravity(Gravity.CENTER);
                    layout.addView(tv);
                    r.addView(layout);
                }

                c.add(Calendar.DAY_OF_MONTH, 1);

                // With selection disabled every cell ends disabled, overriding the enabled state
                // set above.
                if (!selectDateEnabled) {
                    tv.setEnabled(false);
                }
            }
            if (!isTableCreated) {
                table.addView(r);
            }
        }
    }

    /**
     * Repaints the page at monthIndex into the visible table, or today's month when there are no
     * pages, and resets the arrows; it assumes monthIndex is a valid page when monthStarts is not
     * empty.
     */
    public final void refresh() {
        selectedView = null;
        if (inline && selectedDate != null) {
            inlineText.setText(currentFormat.format(selectedDate));
            inlineText.setEnabled(selectDateEnabled && items != null && items.size() > 0);
        }
        // Before the calendar is built, which happens in inline mode until the first popup, only
        // the text is updated.
        if (calendarRoot != null) {
            final Calendar c = Calendar.getInstance();
            if (!monthStarts.isEmpty())
                c.setTime(monthStarts.get(monthIndex));
            ((TextView) calendarRoot.findViewById(R.id.order_month)).setText(monthYearFormat
                    .format(c.getTime()));
            TableLayout table = (TableLayout) ((ViewSwitcher) calendarRoot
                    .findViewById(R.id.order_calendar_switcher)).getCurrentView();
            populateCalendar(table, c);
            calendarRoot
                    .findViewById(R.id.order_but_prev)
                    .setVisibility(
                            monthIndex < monthStarts.size() - 1 ? View.VISIBLE
                                    : View.INVISIBLE);
            calendarRoot.findViewById(R.id.order_but_next).setVisibility(
                    monthIndex > 0 ? View.VISIBLE : View.INVISIBLE);

        }
    }

    /**
     * Reads the date stored on the selected cell, so a cell must have been selected by a repaint
     * or a tap first.
     */
    public Date getSelectedDate() {
        return (Date) selectedView.getTag();
    }

    /**
     * Holds the page index returned by getState for passing back to setData.
     */
    public static final class CalendarState {
        public int position;
    }

    /**
     * Called after each accepted tap with the date of the tapped cell.
     */
    public static interface DateSelectListener {
        void onDateSelected(Date date);
    }

    public void setListener(DateSelectListener listener) {
        this.listener = listener;
    }

    public DateSelectListener getListener() {
        return listener;
    }

}
