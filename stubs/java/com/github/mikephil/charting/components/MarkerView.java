// Stand-in for the MPAndroidChart library (3.0.x API): a view inflated from a layout that LineChart draws above
// the tapped entry, after refreshContent has filled it in.
package com.github.mikephil.charting.components;

import android.content.Context;
import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;

public class MarkerView extends RelativeLayout {

    public MarkerView(Context context, int layoutResource) {
        super(context);
        LayoutInflater.from(context).inflate(layoutResource, this);
    }

    /** Called with the tapped entry before each draw; subclasses fill their views here. */
    public void refreshContent(Entry e, Highlight highlight) {
    }

    /**
     * Draws the marker centred above the point (posX, posY), kept inside a chart chartWidth
     * pixels wide.
     */
    public void drawMarker(Canvas canvas, float posX, float posY, int chartWidth) {
        measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
        float left = Math.max(0, Math.min(posX - getWidth() / 2f, chartWidth - getWidth()));
        float top = posY - getHeight();
        if (top < 0) {
            top = posY;
        }
        int count = canvas.save();
        canvas.translate(left, top);
        draw(canvas);
        canvas.restoreToCount(count);
    }
}
