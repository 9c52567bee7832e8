/*
 * Supplies ViewPager pages straight from a fragment list held by reference. Callers change that
 * same list and then call notifyDataSetChanged, and getItemPosition reports how each fragment
 * moved.
 */
package com.jalnevio.mvc.adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

/**
 * ViewPager的Fragment页面适配器，页面来自传入的列表
 * 列表增删后调用notifyDataSetChanged即可刷新页面
 */
public class BaseFragmentAdapter extends FragmentPagerAdapter {

    private final List<Fragment> mFragments;

    /**
     * @param behavior FragmentPagerAdapter.BEHAVIOR_SET_USER_VISIBLE_HINT(0)或BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT(1)
     */
    public BaseFragmentAdapter(@NonNull FragmentManager fm, int behavior, List<Fragment> fragments) {
        super(fm, behavior);
        mFragments = fragments;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        return mFragments.get(position);
    }

    @Override
    public int getCount() {
        return mFragments.size();
    }

    /**
     * 已从列表移除的页面返回POSITION_NONE，ViewPager会将其销毁
     */
    @Override
    public int getItemPosition(@NonNull Object object) {
        // indexOf compares with equals. A fragment still in the list reports its new index, so
        // after item 0 is removed the old item 1 reports position 0.
        int index = mFragments.indexOf(object);
        return index >= 0 ? index : POSITION_NONE;
    }
}
