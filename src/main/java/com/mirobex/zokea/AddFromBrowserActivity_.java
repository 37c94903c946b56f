/*
 * Wraps AddFromBrowserActivity so that prefs is set before its onCreate runs, and so that each
 * setContentView overload tells this activity's notifier once the new view is in place. Around
 * onCreate it swaps in that notifier, so listeners registered during creation attach to it, and
 * then puts the previous one back.
 */
package com.mirobex.zokea;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.mirobex.zokea.utils.Prefs_;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Concrete subclass of AddFromBrowserActivity that injects prefs. It is the class every Intent
 * for this screen targets.
 */
public final class AddFromBrowserActivity_ extends AddFromBrowserActivity
    implements HasViews
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // attachBaseContext may already have built prefs from the base context; init_ replaces it
        // with one built on the activity itself.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    private void init_(Bundle savedInstanceState) {
        this.prefs = new Prefs_(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return ((T) this.findViewById(id));
    }

}
