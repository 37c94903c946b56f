/*
 * A LinearLayoutManager that turns off predictive item animations and otherwise keeps the parent's
 * behaviour.
 */
package com.mirobex.zokea.utils;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;

public class NpaLinearLayoutManager extends LinearLayoutManager {

    public NpaLinearLayoutManager(Context context) {
        super(context);

    }

    public NpaLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    public NpaLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Returning false makes RecyclerView skip the pre-layout pass used for predictive animations
     * and run simple item animations instead.
     */
    @Override
    public boolean supportsPredictiveItemAnimations() {
        return false;
    }
}
