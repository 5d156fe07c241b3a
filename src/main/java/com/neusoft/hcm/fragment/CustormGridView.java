/*
 * onMeasure keeps the given width but replaces the height spec with a huge AT_MOST limit, so
 * GridView measures every row instead of a scrollable window.
 */
package com.neusoft.hcm.fragment;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * 首页分组的应用网格：在滚动页面中展开显示全部行
 */
public class CustormGridView extends GridView {

    public CustormGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Integer.MAX_VALUE >> 2 is the largest value that fits the size bits of a MeasureSpec.
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
