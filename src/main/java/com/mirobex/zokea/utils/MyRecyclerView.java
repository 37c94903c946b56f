/*
 * A RecyclerView subclass that adds no behaviour; its constructors chain down to the
 * three-argument one, which passes everything unchanged to RecyclerView.
 */
package com.mirobex.zokea.utils;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

public class MyRecyclerView extends RecyclerView {

    public MyRecyclerView(final Context context) {
        this(context, null);
    }

    public MyRecyclerView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MyRecyclerView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
