/*
 * A RelativeLayout measured at a fixed shape: the height it is offered, and a width of twice that
 * height plus 6 pixels.
 */
package com.bradano.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class myRelativeLayout2 extends RelativeLayout {
    public myRelativeLayout2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public myRelativeLayout2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public myRelativeLayout2(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
        // 宽度约为高度的两倍加6
        heightMeasureSpec= widthMeasureSpec = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
        // With an offered height of 100, the children are measured against 206 wide by 100 high,
        // both EXACTLY. The width offered by the parent plays no part in the result.
        super.onMeasure(MeasureSpec.makeMeasureSpec(getMeasuredHeight()*2+6, MeasureSpec.EXACTLY), heightMeasureSpec);

    }
}
