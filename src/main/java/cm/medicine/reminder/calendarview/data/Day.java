package cm.medicine.reminder.calendarview.data;

/**
 * One calendar day. The month is zero-based, as Calendar.MONTH is (0 is January).
 */
public class Day {
    private final int mYear;
    private final int mMonth;
    private final int mDay;

    public Day(int year, int month, int day) {
        mYear = year;
        mMonth = month;
        mDay = day;
    }

    public int getYear() {
        return mYear;
    }

    public int getMonth() {
        return mMonth;
    }

    public int getDay() {
        return mDay;
    }
}
