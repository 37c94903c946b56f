// Stand-in for the net.gotev.speech (Android Speech) library: a plain View of vertical bars that shows
// the recognizer is listening. Idle bars are short; while listening their height follows the sound
// level that Speech passes in.
package net.gotev.speech.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class SpeechProgressView extends View {

    private static final float MIN_RMS_DB = -2f;
    private static final float MAX_RMS_DB = 10f;

    private final float density;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    private int[] barMaxHeightsDp = {24, 24, 24, 24, 24};
    private boolean listening;
    private float level;

    public SpeechProgressView(Context context) {
        this(context, null);
    }

    public SpeechProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.colorAccent});
        paint.setColor(a.getColor(0, Color.DKGRAY));
        a.recycle();
    }

    /** One bar per entry, each growing up to the given height (dp) at full sound level. */
    public void setBarMaxHeightsInDp(int[] heights) {
        barMaxHeightsDp = heights.clone();
        requestLayout();
        invalidate();
    }

    /** Called by Speech when the recognizer starts listening. */
    public void onReadyForSpeech() {
        listening = true;
        level = 0f;
        invalidate();
    }

    /** Called by Speech with each new sound level (dB). */
    public void onRmsChanged(float rmsdB) {
        if (!listening) {
            return;
        }
        float l = (rmsdB - MIN_RMS_DB) / (MAX_RMS_DB - MIN_RMS_DB);
        level = Math.max(0f, Math.min(1f, l));
        invalidate();
    }

    /** Called by Speech when listening is over. */
    public void onEndOfSpeech() {
        listening = false;
        level = 0f;
        invalidate();
    }

    private float barWidth() {
        return 6 * density;
    }

    private float spacing() {
        return 5 * density;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int n = barMaxHeightsDp.length;
        int maxDp = 0;
        for (int h : barMaxHeightsDp) {
            maxDp = Math.max(maxDp, h);
        }
        int w = (int) Math.ceil(n * barWidth() + Math.max(0, n - 1) * spacing()) + getPaddingLeft() + getPaddingRight();
        int h = (int) Math.ceil(maxDp * density) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int n = barMaxHeightsDp.length;
        float bw = barWidth();
        float total = n * bw + Math.max(0, n - 1) * spacing();
        float left = (getWidth() - total) / 2f;
        float centerY = getHeight() / 2f;
        for (int i = 0; i < n; i++) {
            float max = barMaxHeightsDp[i] * density;
            float height = listening ? bw + (max - bw) * level : bw;
            float x = left + i * (bw + spacing());
            rect.set(x, centerY - height / 2f, x + bw, centerY + height / 2f);
            canvas.drawRoundRect(rect, bw / 2f, bw / 2f, paint);
        }
    }
}
