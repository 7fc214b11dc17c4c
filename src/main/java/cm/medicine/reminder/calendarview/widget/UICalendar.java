/*
 * Provides the base view for a collapsible calendar. It inflates one shared layout holding a
 * title, a weekday header, a scrollable day table and two groups of previous/next buttons. It then
 * reads styled XML attributes and pushes each one through a public setter. Each setter stores a
 * colour, drawable or flag, and then either updates the affected views directly or calls the
 * abstract redraw() or reload(), which subclasses implement to repaint or rebuild the day cells
 * from the stored values. The constructor fixes the order: default arrow drawables first, then
 * view lookup in init, then attributes, so every setter finds its views already bound.
 */
package cm.medicine.reminder.calendarview.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import cm.medicine.reminder.R;
import cm.medicine.reminder.calendarview.data.Day;
import cm.medicine.reminder.calendarview.view.ExpandIconView;
import cm.medicine.reminder.calendarview.view.LockScrollView;

public abstract class UICalendar extends LinearLayout {

    /**
     * Day-of-week codes stored in mFirstDayOfWeek, counting from Sunday as 0 up to Saturday as 6.
     */
    public static final int SUNDAY = 0;
    public static final int MONDAY = 1;
    public static final int TUESDAY = 2;
    public static final int WEDNESDAY = 3;
    public static final int THURSDAY = 4;
    public static final int FRIDAY = 5;
    public static final int SATURDAY = 6;
    /**
     * View references filled by init from the inflated layout. Every setter that touches a view
     * depends on init having run first.
     */
    protected LinearLayout mLayoutRoot;
    protected TextView mTxtTitle;
    protected TableLayout mTableHead;
    protected LockScrollView mScrollViewBody;
    protected TableLayout mTableBody;
    protected RelativeLayout mLayoutBtnGroupMonth;
    protected RelativeLayout mLayoutBtnGroupWeek;
    protected ImageView mBtnPrevMonth;
    protected ImageView mBtnNextMonth;
    protected ImageView mBtnPrevWeek;
    protected ImageView mBtnNextWeek;
    protected Context mContext;
    protected LayoutInflater mInflater;
    protected ExpandIconView expandIconView;
    /**
     * These defaults are what setAttributes passes to the TypedArray getters, so an attribute left
     * out of the XML keeps the value written here.
     */
    private boolean mShowWeek = true;
    private int mFirstDayOfWeek = SUNDAY;
    /**
     * Starts collapsed, so with no state attribute the week button group is the one shown.
     */
    private int mState = STATE_COLLAPSED;
    private int mTextColor = Color.BLACK;
    private int mPrimaryColor = Color.WHITE;
    private int mTodayItemTextColor = Color.BLACK;
    private int mSelectedItemTextColor = Color.WHITE;
    private Drawable mButtonLeftDrawable;
    private Drawable mButtonRightDrawable;
    private Drawable mSelectedItemBackgroundDrawable;
    private Drawable mTodayItemBackgroundDrawable;

    /**
     * Null until setSelectedItem is called.
     */
    private Day mSelectedItem = null;

    private int mButtonLeftDrawableTintColor = Color.BLACK;
    private int mButtonRightDrawableTintColor = Color.BLACK;
    private int mExpandIconColor = Color.BLACK;
    private int mEventColor = Color.BLACK;
    /**
     * Values for mState. setState switches button groups only for EXPANDED and COLLAPSED.
     */
    public static final int STATE_EXPANDED = 0;
    public static final int STATE_COLLAPSED = 1;
    public static final int STATE_PROCESSING = 2;

    public UICalendar(Context context) {
        this(context, null);
    }

    public UICalendar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The order matters here. The default arrow drawables are loaded before setAttributes may fall
     * back to them. init must bind the views before setAttributes runs setters that use them.
     * Because setAttributes calls redraw() and reload() while this constructor is still running, a
     * subclass override runs before that subclass's own field initializers have run.
     */
    public UICalendar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mButtonLeftDrawable = getResources().getDrawable(R.drawable.left_icon);
        mButtonRightDrawable = getResources().getDrawable(R.drawable.right_icon);

        init(context);
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.UICalendar, defStyleAttr, 0);
        setAttributes(typedArray);
        // The TypedArray is recycled only after setAttributes has read every value from it.
        typedArray.recycle();
    }

    /**
     * Loads the default today and selected backgrounds. It inflates
     * widget_collapsible_calendarview with attachToRoot true, so the returned view is this layout
     * itself and each findViewById searches the newly added children.
     */
    protected void init(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        mSelectedItemBackgroundDrawable = ContextCompat.getDrawable(context, R.drawable.circle_black_solid_background);
        mTodayItemBackgroundDrawable = ContextCompat.getDrawable(context, R.drawable.circle_black_stroke_background);

        View view = mInflater.inflate(R.layout.widget_collapsible_calendarview, this, true);
        mLayoutRoot = view.findViewById(R.id.layout_root);
        mTxtTitle = view.findViewById(R.id.txt_title);
        mTableHead = view.findViewById(R.id.table_head);
        mScrollViewBody = view.findViewById(R.id.scroll_view_body);
        mTableBody = view.findViewById(R.id.table_body);
        mLayoutBtnGroupMonth = view.findViewById(R.id.layout_btn_group_month);
        mLayoutBtnGroupWeek = view.findViewById(R.id.layout_btn_group_week);
        mBtnPrevMonth = view.findViewById(R.id.btn_prev_month);
        mBtnNextMonth = view.findViewById(R.id.btn_next_month);
        mBtnPrevWeek = view.findViewById(R.id.btn_prev_week);
        mBtnNextWeek = view.findViewById(R.id.btn_next_week);
        expandIconView = view.findViewById(R.id.expandIcon);
    }


    /**
     * Implemented by subclasses. It is called from setFirstDayOfWeek after the first day of the
     * week changes, including during construction.
     */
    protected abstract void reload();

    /**
     * Implemented by subclasses. It is called by the colour, background and tint setters after
     * they store a new value, including during construction.
     */
    protected abstract void redraw();

    // Indices below refer to attributes of R.styleable.UICalendar
    protected void setAttributes(TypedArray typedArray) {

        // Each read passes the current field as its default and then routes the result through the
        // matching setter, so the views update as well as the field.
        setShowWeek(typedArray.getBoolean(R.styleable.UICalendar_showWeek, mShowWeek));

        setFirstDayOfWeek(typedArray.getInt(R.styleable.UICalendar_firstDayOfWeek, mFirstDayOfWeek));

        setState(typedArray.getInt(R.styleable.UICalendar_state, mState));

        setTextColor(typedArray.getColor(R.styleable.UICalendar_textColor, mTextColor));

        setPrimaryColor(typedArray.getColor(R.styleable.UICalendar_primaryColor, mPrimaryColor));

        setEventColor(typedArray.getColor(R.styleable.UICalendar_eventColor, mEventColor));

        setTodayItemTextColor(typedArray.getColor(R.styleable.UICalendar_todayItem_textColor, mTodayItemTextColor));

        // getDrawable takes no default value, so a null result means the attribute is absent, and
        // the drawable loaded in init is reapplied instead.
        Drawable todayItemDrawable = typedArray.getDrawable(R.styleable.UICalendar_todayItem_background);
        if (todayItemDrawable != null) {
            setTodayItemBackgroundDrawable(todayItemDrawable);
        } else {
            setTodayItemBackgroundDrawable(mTodayItemBackgroundDrawable);
        }

        setSelectedItemTextColor(typedArray.getColor(R.styleable.UICalendar_selectedItem_textColor, mSelectedItemTextColor));

        Drawable selectedItemDrawable = typedArray.getDrawable(R.styleable.UICalendar_selectedItem_background);
        if (selectedItemDrawable != null) {
            setSelectedItemBackgroundDrawable(selectedItemDrawable);
        } else {
            setSelectedItemBackgroundDrawable(mSelectedItemBackgroundDrawable);
        }

        // The arrow drawables fall back to the ones loaded in the constructor. They must be set
        // before the tint calls below, because those tint whatever drawable each button holds at
        // that moment.
        Drawable buttonLeftDrawable = typedArray.getDrawable(R.styleable.UICalendar_buttonLeft_drawable);
        if (buttonLeftDrawable != null) {
            setButtonLeftDrawable(buttonLeftDrawable);
        } else {
            setButtonLeftDrawable(mButtonLeftDrawable);
        }

        Drawable buttonRightDrawable = typedArray.getDrawable(R.styleable.UICalendar_buttonRight_drawable);
        if (buttonRightDrawable != null) {
            setButtonRightDrawable(buttonRightDrawable);
        } else {
            setButtonRightDrawable(mButtonRightDrawable);
        }
        setButtonLeftDrawableTintColor(typedArray.getColor(R.styleable.UICalendar_buttonLeft_drawableTintColor, mButtonLeftDrawableTintColor));

        setButtonRightDrawableTintColor(typedArray.getColor(R.styleable.UICalendar_buttonRight_drawableTintColor, mButtonRightDrawableTintColor));

        setExpandIconColor(typedArray.getColor(R.styleable.UICalendar_expandIconColor, mExpandIconColor));
    }

    /**
     * Tints by putting a colour filter on the drawable currently in each left button, so it relies
     * on setButtonLeftDrawable having run. If a button has no drawable, getDrawable returns null
     * and this throws. Both left buttons were given the same drawable object there.
     */
    public void setButtonLeftDrawableTintColor(int buttonLeftDrawableTintColor) {
        mButtonLeftDrawableTintColor = buttonLeftDrawableTintColor;
        mBtnPrevMonth.getDrawable().setColorFilter(buttonLeftDrawableTintColor, PorterDuff.Mode.SRC_ATOP);
        mBtnPrevWeek.getDrawable().setColorFilter(buttonLeftDrawableTintColor, PorterDuff.Mode.SRC_ATOP);
        redraw();
    }

    /**
     * Mirrors the left tint for the next-month and next-week buttons, under the same precondition
     * that each already holds a drawable.
     */
    public void setButtonRightDrawableTintColor(int buttonRightDrawableTintColor) {
        mButtonRightDrawableTintColor = buttonRightDrawableTintColor;
        mBtnNextMonth.getDrawable().setColorFilter(buttonRightDrawableTintColor, PorterDuff.Mode.SRC_ATOP);
        mBtnNextWeek.getDrawable().setColorFilter(buttonRightDrawableTintColor, PorterDuff.Mode.SRC_ATOP);
        redraw();
    }

    /**
     * Recolours only the expand icon and does not call redraw().
     */
    public void setExpandIconColor(int expandIconColor) {
        this.mExpandIconColor = expandIconColor;
        expandIconView.setColor(expandIconColor);
    }

    public boolean isShowWeek() {
        return mShowWeek;
    }

    /**
     * Uses GONE rather than INVISIBLE, so hiding the weekday header also frees its space in the
     * layout.
     */
    public void setShowWeek(boolean showWeek) {
        mShowWeek = showWeek;

        if (showWeek) mTableHead.setVisibility(View.VISIBLE);
        else mTableHead.setVisibility(View.GONE);
    }

    public int getFirstDayOfWeek() {
        return mFirstDayOfWeek;
    }

    /**
     * There is no range check. Any int is stored and handed to reload(), while the constants above
     * cover only 0 to 6.
     */
    public void setFirstDayOfWeek(int firstDayOfWeek) {
        mFirstDayOfWeek = firstDayOfWeek;

        reload();
    }

    public int getState() {
        return mState;
    }

    /**
     * Expanded shows the month arrows and hides the week arrows, and collapsed does the reverse.
     * Any other value, such as STATE_PROCESSING, is stored without touching visibility, so
     * whichever group was showing stays visible.
     */
    public void setState(int state) {
        mState = state;

        if (mState == STATE_EXPANDED) {
            mLayoutBtnGroupMonth.setVisibility(View.VISIBLE);
            mLayoutBtnGroupWeek.setVisibility(View.GONE);
        }

        if (mState == STATE_COLLAPSED) {
            mLayoutBtnGroupMonth.setVisibility(View.GONE);
            mLayoutBtnGroupWeek.setVisibility(View.VISIBLE);
        }
    }

    public int getTextColor() {
        return mTextColor;
    }

    /**
     * Besides triggering redraw(), this recolours the title text directly. The title is set after
     * the redraw call returns.
     */
    public void setTextColor(int textColor) {
        mTextColor = textColor;

        redraw();
        mTxtTitle.setTextColor(mTextColor);
    }

    public int getPrimaryColor() {
        return mPrimaryColor;
    }

    public void setPrimaryColor(int primaryColor) {
        mPrimaryColor = primaryColor;

        redraw();
    }

    public int getEventColor() {
        return mEventColor;
    }

    /**
     * Private, so within this class the event colour comes only from the eventColor attribute read
     * during construction.
     */
    private void setEventColor(int eventColor) {
        mEventColor = eventColor;
        redraw();
    }

    public int getTodayItemTextColor() {
        return mTodayItemTextColor;
    }

    public void setTodayItemTextColor(int todayItemTextColor) {
        mTodayItemTextColor = todayItemTextColor;
        redraw();
    }

    public Drawable getTodayItemBackgroundDrawable() {
        return mTodayItemBackgroundDrawable;
    }

    public void setTodayItemBackgroundDrawable(Drawable todayItemBackgroundDrawable) {
        mTodayItemBackgroundDrawable = todayItemBackgroundDrawable;
        redraw();
    }

    public int getSelectedItemTextColor() {
        return mSelectedItemTextColor;
    }

    public void setSelectedItemTextColor(int selectedItemTextColor) {
        mSelectedItemTextColor = selectedItemTextColor;
        redraw();
    }

    public Drawable getSelectedItemBackgroundDrawable() {
        return mSelectedItemBackgroundDrawable;
    }

    public void setSelectedItemBackgroundDrawable(Drawable selectedItemBackgroundDrawable) {
        mSelectedItemBackgroundDrawable = selectedItemBackgroundDrawable;
        redraw();
    }


    public Drawable getButtonLeftDrawable() {
        return mButtonLeftDrawable;
    }

    /**
     * Replaces the image on both left buttons without re-tinting. A tint applied earlier stays on
     * the old drawable unless setButtonLeftDrawableTintColor is called again.
     */
    public void setButtonLeftDrawable(Drawable buttonLeftDrawable) {
        mButtonLeftDrawable = buttonLeftDrawable;
        mBtnPrevMonth.setImageDrawable(mButtonLeftDrawable);
        mBtnPrevWeek.setImageDrawable(mButtonLeftDrawable);
    }

    public Drawable getButtonRightDrawable() {
        return mButtonRightDrawable;
    }

    /**
     * Same as the left side for the next-month and next-week buttons: no tint is reapplied here.
     */
    public void setButtonRightDrawable(Drawable buttonRightDrawable) {
        mButtonRightDrawable = buttonRightDrawable;
        mBtnNextMonth.setImageDrawable(mButtonRightDrawable);
        mBtnNextWeek.setImageDrawable(mButtonRightDrawable);
    }

    public Day getSelectedItem() {
        return mSelectedItem;
    }

    /**
     * Stores the selection only and triggers no redraw.
     */
    public void setSelectedItem(Day selected) {
        mSelectedItem = selected;
    }

}
