/*
 * A final subclass of AmazonItemLookupJSON that callers obtain only through the static
 * getInstance_ factories. Each constructor runs the superclass constructor, stores the context and
 * then calls init_, so the inherited prefs field is set before the instance is returned.
 * rootFragment_ is only stored.
 */
package com.mirobex.zokea.utils.amazon;

import android.content.Context;

import com.mirobex.zokea.utils.Prefs_;

public final class AmazonItemLookupJSON_
    extends AmazonItemLookupJSON
{

    private Context context_;
    private Object rootFragment_;

    private AmazonItemLookupJSON_(Context context) {
        super(context);
        context_ = context;
        init_();
    }

    private AmazonItemLookupJSON_(Context context, Object rootFragment) {
        super(context);
        context_ = context;
        rootFragment_ = rootFragment;
        init_();
    }

    public static AmazonItemLookupJSON_ getInstance_(Context context) {
        return new AmazonItemLookupJSON_(context);
    }

    public static AmazonItemLookupJSON_ getInstance_(Context context, Object rootFragment) {
        return new AmazonItemLookupJSON_(context, rootFragment);
    }

    /**
     * Replaces the inherited prefs with a new Prefs_ built from the current context_, so prefs
     * always follows the last context given.
     */
    private void init_() {
        prefs = new Prefs_(context_);
    }

    /**
     * Swaps the context and rebuilds prefs for it.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
