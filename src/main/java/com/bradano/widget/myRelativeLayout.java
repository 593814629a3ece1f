/*
 * A RelativeLayout that always lays itself out as a square whose side comes from the height it is
 * offered.
 */
package com.bradano.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class myRelativeLayout extends RelativeLayout {
    public myRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public myRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public myRelativeLayout(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getDefaultSize yields the spec's size, or 0 for UNSPECIFIED. For example, width 300
        // exactly and height at most 500 give 500, so both new specs become 500 EXACTLY.
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
        // 高度和宽度一样
        heightMeasureSpec= widthMeasureSpec = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
