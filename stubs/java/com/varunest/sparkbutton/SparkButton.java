// Stand-in for the SparkButton library (com.varunest.sparkbutton): a star toggle button. A FrameLayout
// holding an ImageView that shows the active or inactive image, keeps its checked state, toggles on
// click and tells its SparkEventListener (then pulses the image).
// Layout attributes (declared in res/values/attrs_standins.xml): app:sparkbutton_activeImage and
// app:sparkbutton_inActiveImage (drawables; default: the platform's big star on/off).
package com.varunest.sparkbutton;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class SparkButton extends FrameLayout {

    private static final String RES_AUTO = "http://schemas.android.com/apk/res-auto";

    private final ImageView imageView;
    private final int activeImage;
    private final int inactiveImage;
    private boolean checked;
    private SparkEventListener listener;

    public SparkButton(Context context) {
        this(context, null);
    }

    public SparkButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        int active = 0;
        int inactive = 0;
        if (attrs != null) {
            active = attrs.getAttributeResourceValue(RES_AUTO, "sparkbutton_activeImage", 0);
            inactive = attrs.getAttributeResourceValue(RES_AUTO, "sparkbutton_inActiveImage", 0);
        }
        activeImage = active != 0 ? active : android.R.drawable.btn_star_big_on;
        inactiveImage = inactive != 0 ? inactive : android.R.drawable.btn_star_big_off;

        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        showState();

        setClickable(true);
        setOnClickListener(v -> toggle());
    }

    public void setEventListener(SparkEventListener listener) {
        this.listener = listener;
    }

    public boolean isChecked() {
        return checked;
    }

    /** Sets the state without telling the listener. */
    public void setChecked(boolean checked) {
        this.checked = checked;
        showState();
    }

    private void showState() {
        imageView.setImageResource(checked ? activeImage : inactiveImage);
    }

    private void toggle() {
        setChecked(!checked);
        final boolean state = checked;
        if (listener != null) {
            listener.onEvent(imageView, state);
        }
        imageView.animate().cancel();
        imageView.setScaleX(1f);
        imageView.setScaleY(1f);
        imageView.animate().scaleX(1.25f).scaleY(1.25f).setDuration(120)
                .withStartAction(() -> {
                    if (listener != null) {
                        listener.onEventAnimationStart(imageView, state);
                    }
                })
                .withEndAction(() -> imageView.animate().scaleX(1f).scaleY(1f).setDuration(120)
                        .withEndAction(() -> {
                            if (listener != null) {
                                listener.onEventAnimationEnd(imageView, state);
                            }
                        }));
    }
}
