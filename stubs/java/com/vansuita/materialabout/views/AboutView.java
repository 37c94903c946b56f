// Stand-in for the MaterialAbout library (com.vansuita.materialabout): the view AboutBuilder.build() returns;
// it holds the about card the builder assembled.
package com.vansuita.materialabout.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AboutView extends FrameLayout {

    public AboutView(Context context) {
        super(context);
    }

    public AboutView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
