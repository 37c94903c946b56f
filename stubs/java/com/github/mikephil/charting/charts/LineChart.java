// Stand-in for the MPAndroidChart library (3.0.x API): a Canvas-drawn line chart. It draws the data sets it is
// given as lines over a grid, the Y axis limit lines with their labels, the axis labels through the formatters set
// on the axes, the description and legend, or the no-data text when there is no data. A tap highlights the nearest
// entry and shows the marker above it.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Extends View, whereas MPAndroidChart's charts are ViewGroups; only taps are handled here, with
 * no dragging, pinch zoom or scaling.
 */
public class LineChart extends View {

    /**
     * Label counts are fixed here; MPAndroidChart sets them per axis with setLabelCount.
     */
    private static final int LABEL_COUNT_X = 4;
    private static final int LABEL_COUNT_Y = 6;

    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Legend legend = new Legend();
    private final ViewPortHandler viewPortHandler = new ViewPortHandler();
    private Description description = new Description();
    private String noDataText = "No chart data available.";
    private LineData data;
    private MarkerView marker;
    private Highlight highlight;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    // Value ranges of the last drawing, used to map taps back to entries.
    private double xMin;
    private double xMax;
    private double yMin;
    private double yMax;

    public LineChart(Context context) {
        this(context, null);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
    }

    public void setNoDataText(String text) {
        this.noDataText = text;
    }

    public Legend getLegend() {
        return legend;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public void setDescription(Description description) {
        this.description = description;
    }

    public void setData(LineData data) {
        this.data = data;
        this.highlight = null;
    }

    public void setMarker(MarkerView marker) {
        this.marker = marker;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float pad = 8 * density;
        paint.setStyle(Paint.Style.FILL);
        paint.setPathEffect(null);
        if (data == null || data.getEntryCount() == 0) {
            paint.setColor(Color.rgb(247, 189, 81));
            paint.setTextSize(12 * density);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(noDataText, getWidth() / 2f, getHeight() / 2f, paint);
            return;
        }
        computeRanges();

        // Room for the labels around the content area.
        paint.setTextSize(10 * density);
        float textHeight = paint.getFontSpacing();
        float[] yValues = new float[LABEL_COUNT_Y];
        String[] yLeft = new String[LABEL_COUNT_Y];
        String[] yRight = new String[LABEL_COUNT_Y];
        float leftWidth = 0;
        float rightWidth = 0;
        // Labels fall at evenly split raw values: with data from 0 to 20 and no axis minimum, the
        // padded range is -2 to 22 and the labels are -2, 2.8, 7.6, 12.4, 17.2 and 22;
        // MPAndroidChart instead rounds the label interval to a readable step.
        for (int i = 0; i < LABEL_COUNT_Y; i++) {
            yValues[i] = (float) (yMin + (yMax - yMin) * i / (LABEL_COUNT_Y - 1));
            if (axisLeft.isEnabled()) {
                yLeft[i] = axisLeft.getFormattedLabel(yValues[i]);
                leftWidth = Math.max(leftWidth, paint.measureText(yLeft[i]) + pad);
            }
            if (axisRight.isEnabled()) {
                yRight[i] = axisRight.getFormattedLabel(yValues[i]);
                rightWidth = Math.max(rightWidth, paint.measureText(yRight[i]) + pad);
            }
        }
        boolean xTop = xAxis.getPosition() == XAxis.XAxisPosition.TOP;
        float xLabels = xAxis.isEnabled() ? textHeight + pad / 2 : 0;
        boolean footer = legend.isEnabled()
                || (description.getText() != null && !description.getText().isEmpty());
        RectF content = viewPortHandler.getContentRect();
        content.set(pad + leftWidth, pad + textHeight / 2 + (xTop ? xLabels : 0),
                getWidth() - pad - rightWidth,
                getHeight() - pad - textHeight / 2 - (xTop ? 0 : xLabels) - (footer ? textHeight + pad / 2 : 0));

        // Grid and Y labels.
        paint.setStrokeWidth(1);
        for (int i = 0; i < LABEL_COUNT_Y; i++) {
            float y = toPixelY(yValues[i]);
            paint.setColor(Color.rgb(220, 220, 220));
            canvas.drawLine(content.left, y, content.right, y, paint);
            paint.setColor(Color.DKGRAY);
            float baseline = y + textHeight / 3;
            if (yLeft[i] != null) {
                paint.setTextAlign(Paint.Align.RIGHT);
                canvas.drawText(yLeft[i], content.left - pad / 2, baseline, paint);
            }
            if (yRight[i] != null) {
                paint.setTextAlign(Paint.Align.LEFT);
                canvas.drawText(yRight[i], content.right + pad / 2, baseline, paint);
            }
        }

        // Grid and X labels.
        paint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < LABEL_COUNT_X; i++) {
            double value = xMin + (xMax - xMin) * i / (LABEL_COUNT_X - 1);
            float x = toPixelX(value);
            paint.setColor(Color.rgb(220, 220, 220));
            canvas.drawLine(x, content.top, x, content.bottom, paint);
            if (xAxis.isEnabled()) {
                String label = xAxis.getFormattedLabel((float) value);
                float half = paint.measureText(label) / 2;
                float cx = Math.max(half, Math.min(x, getWidth() - half));
                float baseline = xTop ? content.top - pad / 2 : content.bottom + pad / 2 + textHeight * 0.8f;
                paint.setColor(Color.DKGRAY);
                canvas.drawText(label, cx, baseline, paint);
            }
        }

        if (axisLeft.isDrawLimitLinesBehindDataEnabled()) {
            drawLimitLines(canvas);
        }
        drawData(canvas);
        if (!axisLeft.isDrawLimitLinesBehindDataEnabled()) {
            drawLimitLines(canvas);
        }
        drawFooter(canvas, pad, textHeight);
        drawHighlight(canvas);
    }

    private void computeRanges() {
        xMin = Double.MAX_VALUE;
        xMax = -Double.MAX_VALUE;
        yMin = Double.MAX_VALUE;
        yMax = -Double.MAX_VALUE;
        for (LineDataSet set : data.getDataSets()) {
            for (Entry e : set.getEntries()) {
                xMin = Math.min(xMin, e.getX());
                xMax = Math.max(xMax, e.getX());
                yMin = Math.min(yMin, e.getY());
                yMax = Math.max(yMax, e.getY());
            }
        }
        // Limit lines count in the range so that they stay visible.
        for (LimitLine line : axisLeft.getLimitLines()) {
            yMin = Math.min(yMin, line.getLimit());
            yMax = Math.max(yMax, line.getLimit());
        }
        if (xMax <= xMin) {
            xMin -= 1;
            xMax += 1;
        }
        double span = yMax - yMin;
        if (span <= 0) {
            span = Math.abs(yMax) > 0 ? Math.abs(yMax) : 1;
        }
        yMax += span * 0.1;
        if (axisLeft.getAxisMinimum() != null) {
            yMin = axisLeft.getAxisMinimum();
        } else {
            yMin -= span * 0.1;
        }
        if (yMax <= yMin) {
            yMax = yMin + 1;
        }
    }

    private float toPixelX(double value) {
        RectF content = viewPortHandler.getContentRect();
        return (float) (content.left + (value - xMin) / (xMax - xMin) * content.width());
    }

    private float toPixelY(double value) {
        RectF content = viewPortHandler.getContentRect();
        return (float) (content.bottom - (value - yMin) / (yMax - yMin) * content.height());
    }

    private static List<Entry> sortedByX(List<Entry> entries) {
        List<Entry> sorted = new ArrayList<>(entries);
        Collections.sort(sorted, (a, b) -> Float.compare(a.getX(), b.getX()));
        return sorted;
    }

    private void drawData(Canvas canvas) {
        RectF content = viewPortHandler.getContentRect();
        int count = canvas.save();
        canvas.clipRect(content.left - 4 * density, content.top - 4 * density,
                content.right + 4 * density, content.bottom);
        List<LineDataSet> sets = data.getDataSets();
        for (int index = 0; index < sets.size(); index++) {
            LineDataSet set = sets.get(index);
            // Each set is drawn from an x-sorted copy, so unsorted entries still give a
            // left-to-right line; MPAndroidChart expects entries already sorted by x.
            List<Entry> entries = sortedByX(set.getEntries());
            Path path = new Path();
            for (int i = 0; i < entries.size(); i++) {
                float x = toPixelX(entries.get(i).getX());
                float y = toPixelY(entries.get(i).getY());
                if (i == 0) {
                    path.moveTo(x, y);
                } else {
                    path.lineTo(x, y);
                }
            }
            paint.setColor(set.getColor());
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(set.getLineWidth() * density);
            canvas.drawPath(path, paint);
            paint.setStyle(Paint.Style.FILL);
            for (Entry e : entries) {
                canvas.drawCircle(toPixelX(e.getX()), toPixelY(e.getY()), 3 * density, paint);
            }
            if (set.isDrawValuesEnabled()) {
                paint.setColor(set.getValueTextColor());
                paint.setTextSize(9 * density);
                paint.setTextAlign(Paint.Align.CENTER);
                for (Entry e : entries) {
                    String text = data.getValueFormatter() != null
                            ? data.getValueFormatter().getFormattedValue(e.getY(), e, index, viewPortHandler)
                            : String.format("%.1f", e.getY());
                    canvas.drawText(text, toPixelX(e.getX()), toPixelY(e.getY()) - 5 * density, paint);
                }
            }
        }
        canvas.restoreToCount(count);
    }

    private void drawLimitLines(Canvas canvas) {
        RectF content = viewPortHandler.getContentRect();
        // A line outside the axis range (below a fixed minimum) is clipped away, not drawn over the labels.
        int count = canvas.save();
        canvas.clipRect(content);
        // Only the left axis's limit lines are drawn; any set on the right axis never show here,
        // unlike MPAndroidChart, which renders both.
        for (LimitLine line : axisLeft.getLimitLines()) {
            float y = toPixelY(line.getLimit());
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(line.getLineColor());
            paint.setStrokeWidth(line.getLineWidth() * density);
            canvas.drawLine(content.left, y, content.right, y, paint);
            if (line.getLabel() != null && !line.getLabel().isEmpty()) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(line.getTextColor());
                paint.setTextSize(line.getTextSize() * density);
                paint.setTextAlign(Paint.Align.RIGHT);
                canvas.drawText(line.getLabel(), content.right - 4 * density,
                        y - line.getLineWidth() * density - 2 * density, paint);
            }
        }
        canvas.restoreToCount(count);
        paint.setStyle(Paint.Style.FILL);
    }

    private void drawFooter(Canvas canvas, float pad, float textHeight) {
        float baseline = getHeight() - pad;
        paint.setStyle(Paint.Style.FILL);
        if (legend.isEnabled()) {
            paint.setTextSize(10 * density);
            paint.setTextAlign(Paint.Align.LEFT);
            float x = pad;
            for (LineDataSet set : data.getDataSets()) {
                paint.setColor(set.getColor());
                float box = 8 * density;
                canvas.drawRect(x, baseline - box, x + box, baseline, paint);
                x += box + 4 * density;
                paint.setColor(Color.DKGRAY);
                String label = set.getLabel() == null ? "" : set.getLabel();
                canvas.drawText(label, x, baseline, paint);
                x += paint.measureText(label) + pad;
            }
        }
        if (description.getText() != null && !description.getText().isEmpty()) {
            paint.setTextSize(8 * density);
            paint.setTextAlign(Paint.Align.RIGHT);
            paint.setColor(description.getTextColor());
            canvas.drawText(description.getText(), getWidth() - pad, baseline, paint);
        }
    }

    private void drawHighlight(Canvas canvas) {
        if (highlight == null || highlight.getDataSetIndex() >= data.getDataSets().size()) {
            return;
        }
        Entry entry = null;
        for (Entry e : data.getDataSets().get(highlight.getDataSetIndex()).getEntries()) {
            if (e.getX() == highlight.getX() && e.getY() == highlight.getY()) {
                entry = e;
            }
        }
        if (entry == null) {
            return;
        }
        RectF content = viewPortHandler.getContentRect();
        float x = toPixelX(entry.getX());
        float y = toPixelY(entry.getY());
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(density);
        paint.setColor(Color.rgb(255, 187, 115));
        // Only the vertical highlight line is drawn; MPAndroidChart's line data sets also draw a
        // horizontal one by default.
        canvas.drawLine(x, content.top, x, content.bottom, paint);
        paint.setStyle(Paint.Style.FILL);
        if (marker != null) {
            marker.refreshContent(entry, highlight);
            marker.drawMarker(canvas, x, y, getWidth());
        }
    }

    /** A tap highlights the entry nearest to it; a tap on the highlighted entry clears it. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (data == null || data.getEntryCount() == 0) {
            return super.onTouchEvent(event);
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            Highlight nearest = null;
            float best = Float.MAX_VALUE;
            List<LineDataSet> sets = data.getDataSets();
            // Picks the entry with the smallest pixel distance over all sets, with no distance
            // limit, so any tap selects some entry; MPAndroidChart ignores taps farther than its
            // maximum highlight distance.
            for (int index = 0; index < sets.size(); index++) {
                for (Entry e : sets.get(index).getEntries()) {
                    float dx = toPixelX(e.getX()) - event.getX();
                    float dy = toPixelY(e.getY()) - event.getY();
                    float distance = dx * dx + dy * dy;
                    if (distance < best) {
                        best = distance;
                        nearest = new Highlight(e.getX(), e.getY(), index);
                    }
                }
            }
            if (highlight != null && nearest != null && highlight.getX() == nearest.getX()
                    && highlight.getY() == nearest.getY() && highlight.getDataSetIndex() == nearest.getDataSetIndex()) {
                highlight = null;
            } else {
                highlight = nearest;
            }
            invalidate();
            performClick();
        }
        return true;
    }
}
