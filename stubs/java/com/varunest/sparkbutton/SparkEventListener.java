// Stand-in for the SparkButton library (com.varunest.sparkbutton): what a SparkButton reports when the
// user toggles it.
package com.varunest.sparkbutton;

import android.widget.ImageView;

public interface SparkEventListener {

    /** The user toggled the button; buttonState is the new checked state. */
    void onEvent(ImageView button, boolean buttonState);

    /** The toggle's pulse animation has finished. */
    void onEventAnimationEnd(ImageView button, boolean buttonState);

    /** The toggle's pulse animation starts. */
    void onEventAnimationStart(ImageView button, boolean buttonState);
}
