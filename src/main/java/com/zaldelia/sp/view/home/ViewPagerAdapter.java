/*
 * Serves a list of fragments to a pager, one page per list entry, in list order.
 */
package com.zaldelia.sp.view.home;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

public class ViewPagerAdapter extends FragmentPagerAdapter {
    private List<Fragment> mList;
    public ViewPagerAdapter(FragmentManager fm, List<Fragment> list) {
        super(fm);
        this.mList = list;
    }
    /**
     * With this constructor the list stays null, so getCount reports 0 pages and getItem is not
     * asked for any.
     */
    public ViewPagerAdapter(FragmentManager fm) {
        super(fm);
    }
    @Override
    public Fragment getItem(int i) {
        return mList.get(i);
    }
    @Override
    public int getCount() {
        return (mList!=null?mList.size():0);
    }
}
