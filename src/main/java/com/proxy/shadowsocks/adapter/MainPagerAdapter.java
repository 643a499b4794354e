/*
 * Shows a fixed list of prebuilt views in a ViewPager, adding a page's view to the container when
 * it is instantiated and removing it when destroyed. The page view itself is the key object, so
 * isViewFromObject is plain identity. Callers fill the public pages list; page 0 is titled "Faster
 * Servers" and every later page "Free".
 */
package com.proxy.shadowsocks.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MainPagerAdapter extends PagerAdapter {

    public List<View> pages = new ArrayList<>();

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return position == 0 ? "Faster Servers" : "Free";
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        container.addView(pages.get(position));
        return pages.get(position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView(pages.get(position));
    }


    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
