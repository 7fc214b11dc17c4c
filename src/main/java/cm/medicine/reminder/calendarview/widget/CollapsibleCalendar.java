/*
 * Keeps three pieces of state: the shown month in mMonth, the collapsed week row in mWeekRow and,
 * through UICalendar, the selected day. reload rebuilds every header and day cell for mMonth and
 * ends in redraw, while redraw only recolours cells and hides or shows rows. Navigation methods
 * first change that state, then call reload or redraw, then tell the listener. setUp must run
 * after the superclass constructor, since the buttons, tables and expand icon it wires come from
 * UICalendar.
 */
package cm.medicine.reminder.calendarview.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import cm.medicine.reminder.calendarview.data.Day;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Month calendar drawn into UICalendar's tables: a header row of weekday names and one row per
 * week of the shown month. Expanded, every week shows with the month buttons; collapsed, only the
 * current week row shows with the week buttons. The expand icon switches between the two.
 * Tapping a day selects it and tells the listener.
 */
public class CollapsibleCalendar extends UICalendar {

    /**
     * First day of the shown month. Null while UICalendar's constructor runs, when reload and
     * redraw do nothing yet.
     */
    private Calendar mMonth;
    /** Row of the week shown while collapsed, counted from 0 in the shown month. */
    private int mWeekRow;
    /**
     * Weekday labels of the header row, rebuilt by each reload.
     */
    private List<TextView> mHeadCells;
    /**
     * Only the cells holding a date of the shown month; blank padding cells are left out, so
     * redraw can read a Day tag from each one.
     */
    private List<TextView> mDayCells;
    private CalendarListener mListener;

    public CollapsibleCalendar(Context context) {
        super(context);
        setUp();
    }

    public CollapsibleCalendar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setUp();
    }

    public CollapsibleCalendar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setUp();
    }

    /**
     * Creates the lists here, so a redraw that runs before this sees mDayCells null and stops
     * early.
     */
    private void setUp() {
        mHeadCells = new ArrayList<>();
        mDayCells = new ArrayList<>();
        Calendar today = Calendar.getInstance();
        mMonth = monthOf(today.get(Calendar.YEAR), today.get(Calendar.MONTH));
        // The collapsed view starts on the week row that holds today.
        mWeekRow = rowOf(today.get(Calendar.DAY_OF_MONTH));

        mBtnPrevMonth.setOnClickListener(v -> changeMonth(-1));
        mBtnNextMonth.setOnClickListener(v -> changeMonth(1));
        mBtnPrevWeek.setOnClickListener(v -> changeWeek(-1));
        mBtnNextWeek.setOnClickListener(v -> changeWeek(1));
        expandIconView.setOnClickListener(v -> {
            // Flips between the two states; redraw then hides or shows the rows and turns the
            // icon.
            setState(getState() == STATE_EXPANDED ? STATE_COLLAPSED : STATE_EXPANDED);
            redraw();
        });
        reload();
    }

    public void setCalendarListener(CalendarListener listener) {
        mListener = listener;
    }

    public Day getSelectedDay() {
        return getSelectedItem();
    }

    /**
     * Selects the day, shows its month and week, and tells the listener through onDaySelect.
     */
    public void select(Day day) {
        setSelectedItem(day);
        // Only a different month needs the cells rebuilt; a day of the shown month just moves the
        // selection.
        if (mMonth.get(Calendar.YEAR) != day.getYear() || mMonth.get(Calendar.MONTH) != day.getMonth()) {
            mMonth = monthOf(day.getYear(), day.getMonth());
            reload();
        }
        // rowOf uses the offset of mMonth, so this must come after the month switch.
        mWeekRow = rowOf(day.getDay());
        redraw();
        // When the month changed, the listener has already had onDataUpdate from reload before
        // this call.
        if (mListener != null) mListener.onDaySelect();
    }

    @Override
    protected void reload() {
        if (mMonth == null) return;
        mTxtTitle.setText(new SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(mMonth.getTime()));

        mTableHead.removeAllViews();
        mHeadCells.clear();
        String[] names = new DateFormatSymbols().getShortWeekdays();
        LinearLayout head = addRow(mTableHead);
        for (int i = 0; i < 7; i++) {
            // getShortWeekdays is indexed 1 (Sunday) to 7, and this formula reads
            // getFirstDayOfWeek as days after Sunday: with 1, column 0 gets index 2 (Monday) and
            // column 6 wraps round to index 1 (Sunday).
            mHeadCells.add(addCell(head, names[(getFirstDayOfWeek() + i) % 7 + 1]));
        }

        mTableBody.removeAllViews();
        mDayCells.clear();
        int offset = offset();
        int days = mMonth.getActualMaximum(Calendar.DAY_OF_MONTH);
        LinearLayout row = null;
        // Runs past the last date until the row is full: a month with offset 2 and 31 days fills
        // 33 cells, then goes on to 35, giving five rows.
        for (int i = 0; i < offset + days || i % 7 != 0; i++) {
            // i starts at 0, so a row exists before the first cell is added.
            if (i % 7 == 0) row = addRow(mTableBody);
            int date = i - offset + 1;
            // Cells before day 1 and after the last date stay blank, with no tag and no click
            // handler.
            boolean inMonth = date >= 1 && date <= days;
            TextView cell = addCell(row, inMonth ? String.valueOf(date) : "");
            if (inMonth) {
                cell.setTag(new Day(mMonth.get(Calendar.YEAR), mMonth.get(Calendar.MONTH), date));
                // The handler reads the date back from the tag, and the order of calls means
                // onDaySelect reaches the listener before onItemClick.
                cell.setOnClickListener(v -> {
                    select((Day) v.getTag());
                    if (mListener != null) mListener.onItemClick(v);
                });
                mDayCells.add(cell);
            }
        }
        redraw();
        if (mListener != null) mListener.onDataUpdate();
    }

    @Override
    protected void redraw() {
        if (mLayoutRoot != null) mLayoutRoot.setBackgroundColor(getPrimaryColor());
        // Null until setUp runs, so an earlier call only sets the background.
        if (mDayCells == null) return;
        for (TextView cell : mHeadCells) cell.setTextColor(getTextColor());

        Day selected = getSelectedItem();
        Calendar now = Calendar.getInstance();
        // Built with the zero-based month, matching the Day tags, so sameDay can compare field by
        // field.
        Day today = new Day(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
        for (TextView cell : mDayCells) {
            Day day = (Day) cell.getTag();
            boolean isSelected = sameDay(day, selected);
            boolean isToday = sameDay(day, today);
            // The selection wins over today; every other cell is reset to the plain colour and no
            // background, because cells keep the look of the previous redraw.
            cell.setTextColor(isSelected ? getSelectedItemTextColor() : isToday ? getTodayItemTextColor() : getTextColor());
            cell.setBackground(isSelected ? getSelectedItemBackgroundDrawable() : isToday ? getTodayItemBackgroundDrawable() : null);
        }

        boolean collapsed = getState() == STATE_COLLAPSED;
        for (int r = 0; r < mTableBody.getChildCount(); r++) {
            // The body's children are exactly the week rows added by reload, so child index r is
            // week row r.
            mTableBody.getChildAt(r).setVisibility(collapsed && r != mWeekRow ? View.GONE : View.VISIBLE);
        }
        // 0 leaves the chevron pointing down; 180 turns it up while expanded.
        expandIconView.setRotation(collapsed ? 0f : 180f);
    }

    private void changeMonth(int delta) {
        // mMonth is always day 1, so adding months never clamps the date.
        mMonth.add(Calendar.MONTH, delta);
        Day selected = getSelectedItem();
        // The collapsed view follows the selection if it lies in the new month, and otherwise
        // starts at the first week.
        mWeekRow = selected != null && selected.getYear() == mMonth.get(Calendar.YEAR)
                && selected.getMonth() == mMonth.get(Calendar.MONTH) ? rowOf(selected.getDay()) : 0;
        // Listener order is onDataUpdate from reload, then onMonthChange.
        reload();
        if (mListener != null) mListener.onMonthChange();
    }

    /**
     * Moves the collapsed row one week; past the first or last week of the month it goes on into
     * the month before or after.
     */
    private void changeWeek(int delta) {
        int row = mWeekRow + delta;
        if (row < 0) {
            // changeMonth sets its own row and redraws; the next line replaces that row with the
            // new month's last one. With offset 2 and 31 days, rowOf(31) = (2 + 30) / 7 = 4.
            changeMonth(-1);
            mWeekRow = rowOf(mMonth.getActualMaximum(Calendar.DAY_OF_MONTH));
        } else if (row > rowOf(mMonth.getActualMaximum(Calendar.DAY_OF_MONTH))) {
            // Past the last row, which rowOf gives for the month's last date, the view moves on to
            // the first week of the next month.
            changeMonth(1);
            mWeekRow = 0;
        } else {
            mWeekRow = row;
        }
        redraw();
        // Fires after any onDataUpdate and onMonthChange caused by a month change, and carries the
        // final row.
        if (mListener != null) mListener.onWeekChange(mWeekRow);
    }

    private static Calendar monthOf(int year, int month) {
        Calendar calendar = Calendar.getInstance();
        // clear() zeroes every field first, so the result is midnight of day 1, with nothing left
        // of the current time.
        calendar.clear();
        calendar.set(year, month, 1);
        return calendar;
    }

    /** Blank cells before day 1 in its week row. */
    private int offset() {
        // DAY_OF_WEEK - SUNDAY gives 0 for Sunday; with getFirstDayOfWeek 1, a month starting on
        // Wednesday gives (4 - 1 - 1 + 7) % 7 = 2 blank cells. The +7 keeps the value non-negative
        // before the modulo.
        return (mMonth.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY - getFirstDayOfWeek() + 7) % 7;
    }

    private int rowOf(int date) {
        // Zero-based row of a date: with offset 2, day 5 gives (2 + 4) / 7 = 0 and day 6 gives 1.
        return (offset() + date - 1) / 7;
    }

    private static boolean sameDay(Day a, Day b) {
        // False if either side is null, so with no selection no cell is marked.
        return a != null && b != null && a.getYear() == b.getYear() && a.getMonth() == b.getMonth() && a.getDay() == b.getDay();
    }

    private LinearLayout addRow(ViewGroup table) {
        LinearLayout row = new LinearLayout(mContext);
        row.setOrientation(LinearLayout.HORIZONTAL);
        table.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return row;
    }

    /** A fixed square label centred in an equal share of the row, so round backgrounds stay round. */
    private TextView addCell(LinearLayout row, String text) {
        FrameLayout box = new FrameLayout(mContext);
        // Zero width with weight 1 splits the row into seven equal columns.
        row.addView(box, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        TextView cell = new TextView(mContext);
        cell.setGravity(Gravity.CENTER);
        cell.setText(text);
        // 36 dp in pixels, for example 72 px at density 2.
        int size = Math.round(36 * getResources().getDisplayMetrics().density);
        box.addView(cell, new FrameLayout.LayoutParams(size, size, Gravity.CENTER));
        return cell;
    }

    /**
     * onWeekChange gets the zero-based row now shown while collapsed.
     */
    public interface CalendarListener {
        void onDaySelect();

        void onItemClick(View v);

        void onDataUpdate();

        void onMonthChange();

        void onWeekChange(int position);
    }
}
