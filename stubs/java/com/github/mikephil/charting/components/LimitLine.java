// Stand-in for the MPAndroidChart library (3.0.x API): a labelled horizontal line at a fixed value.
package com.github.mikephil.charting.components;

import android.graphics.Color;

public class LimitLine {

    private final float limit;
    private final String label;
    private int lineColor = Color.rgb(237, 91, 91);
    private float lineWidth = 2f;
    private int textColor = Color.BLACK;
    private float textSize = 9f;

    public LimitLine(float limit, String label) {
        this.limit = limit;
        this.label = label;
    }

    public void setLineColor(int color) {
        this.lineColor = color;
    }

    /** Width in dp. */
    public void setLineWidth(float width) {
        // Keeps the width as given, unlike MPAndroidChart, which clamps it to 0.2–12 dp and stores
        // it in pixels.
        this.lineWidth = width;
    }

    public void setTextColor(int color) {
        this.textColor = color;
    }

    /** Size in dp. */
    public void setTextSize(float size) {
        this.textSize = size;
    }

    public float getLimit() {
        return limit;
    }

    public String getLabel() {
        return label;
    }

    public int getLineColor() {
        return lineColor;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public int getTextColor() {
        return textColor;
    }

    public float getTextSize() {
        return textSize;
    }
}
