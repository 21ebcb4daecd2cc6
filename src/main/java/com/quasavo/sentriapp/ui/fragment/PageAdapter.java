/*
 * Supplies the fragments for a three-page pager and remembers which fragment each page currently
 * uses. The constructor fills a concurrent map keyed by the Const page constants. getItem reads
 * from that map. instantiateItem overwrites an entry, keyed by position, with whatever fragment
 * the FragmentPagerAdapter superclass returns. getFragment lets callers reach that same instance.
 * Page titles are read lazily from a string-array resource and cached on first use.
 */
package com.quasavo.sentriapp.ui.fragment;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.quasavo.lib.util.SLog;
import com.quasavo.sentriapp.R;
import com.quasavo.sentriapp.util.Const;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Backs a three-page pager. Each page's fragment is created once, in the constructor; a page the
 * fragment manager restored takes its place when the pager shows it.
 */
public class PageAdapter extends FragmentPagerAdapter {

    private static final String TAG = PageAdapter.class.getSimpleName();
    private Context mContext = null;

    private final int mPageCount = 3;
    private CharSequence[] mPageTitlesArray = null;
    /**
     * Holds the fragment for each page. It is written on construction and on every instantiateItem
     * call, and read by getItem and getFragment.
     */
    private ConcurrentHashMap<Integer, Fragment> mRefFragmentMap = new ConcurrentHashMap<Integer, Fragment>();


    public PageAdapter(FragmentManager fm, Context context) {
        super(fm);
        mContext = context;
        initPages();
    }

    private void initPages() {
        // put pages to fragment list
        mRefFragmentMap.put( Const.PAGE_MONITOR,  new MonitorFragment());
        mRefFragmentMap.put( Const.PAGE_ALERT,  new AlertFragment());
        mRefFragmentMap.put( Const.PAGE_DEVICES,  new DevicesFragment());
    }

    @Override
    public Fragment getItem(int page) {
        SLog.i(TAG, "getItem , page: " + page);
        Fragment fragment = null;

        switch (page) {
            case Const.PAGE_MONITOR:
                fragment = mRefFragmentMap.get(Const.PAGE_MONITOR);
                break;
            case Const.PAGE_ALERT:
                fragment = mRefFragmentMap.get(Const.PAGE_ALERT);
                break;
            case Const.PAGE_DEVICES:
                fragment = mRefFragmentMap.get(Const.PAGE_DEVICES);
                break;
            // A page that is not one of the three constants gets a null fragment.
            default:
                break;
        }

		return fragment;

    }

    @Override
    public CharSequence getPageTitle(int page ) {
        SLog.i(PageAdapter.class.getSimpleName(), "getPageTitle , page:" + page);
        CharSequence titile = null;

        // try to load page titles here.
        if (mPageTitlesArray == null  && mContext != null) {
            mPageTitlesArray = mContext.getResources().getTextArray(R.array.page_titles);
        }

        if(mPageTitlesArray != null) {
            // The page number is used directly as an array index, so it must lie within the
            // page_titles array. Otherwise Java throws ArrayIndexOutOfBoundsException.
            titile = mPageTitlesArray[page];
        }

        return titile;
    }

    @Override
    public int getCount() {
        return mPageCount;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The superclass can hand back a fragment that the fragment manager already holds, without
        // calling getItem. Storing the result keeps getFragment pointing at the instance actually
        // shown.
        Object item = super.instantiateItem(container, position);
        if (item instanceof Fragment) {
            mRefFragmentMap.put(position, (Fragment) item);
        }
        return item;
    }

    public Fragment getFragment(int position) {
        Fragment f = null;
        if (mRefFragmentMap != null) {
            f = mRefFragmentMap.get(position);
        } else {
            SLog.e(TAG, "mRefFragmentMap is NULL !!");
        }
        return f;
    }
}
