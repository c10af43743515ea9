/*
 * A ViewPager with no added behaviour. Its two constructors let code and layout inflation create
 * it; inflation passes the AttributeSet.
 */
package com.vt.software.converter2d3dfree.util;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * The viewer's pager, named by the layout image_detail_pager.
 */
public class CustomViewPager extends ViewPager {
    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
