package cm.medicine.reminder.supports.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds a list of fragments with their titles; getItem(position) hands out the fragment added at
 * that position. The manager is only stored, so it may still be null when this is built.
 */
public class FragmentAdapter extends FragmentPagerAdapter {

    private final List<Fragment> mFragments = new ArrayList<>();
    private final List<String> mTitles = new ArrayList<>();
    private final boolean mShowTitle;

    public FragmentAdapter(FragmentManager fragmentManager, boolean showTitle) {
        super(fragmentManager);
        mShowTitle = showTitle;
    }

    public void addFragment(Fragment fragment, String title) {
        mFragments.add(fragment);
        mTitles.add(title);
    }

    @Override
    public Fragment getItem(int position) {
        return mFragments.get(position);
    }

    @Override
    public int getCount() {
        return mFragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mShowTitle ? mTitles.get(position) : null;
    }
}
