package com.mirobex.zokea;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.mirobex.zokea.services.RemoteDatabaseService_;
import com.mirobex.zokea.services.UtilsService_;
import com.mirobex.zokea.services.tiendas.TiendasService_;
import com.mirobex.zokea.utils.Analytics_;
import com.mirobex.zokea.utils.Prefs_;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Concrete subclass of MainActivity that injects prefs and services, sets the content view and
 * binds the drawer views. Every Intent in the app targets this class.
 */
public final class MainActivity_ extends MainActivity
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Services are injected before MainActivity.onCreate, which uses prefs and utilsService.
        // The content view is set after it, so updateViews runs once the onCreate body is done.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        setContentView(R.layout.activity_main);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        this.prefs = new Prefs_(this);
        this.remoteDatabaseService = RemoteDatabaseService_.getInstance_(this);
        this.utilsService = UtilsService_.getInstance_(this);
        this.analytics = Analytics_.getInstance_(this);
        // MainActivity declares tiendasService without @Bean, yet the daily offers paths use it.
        this.tiendasService = TiendasService_.getInstance_(this);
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

    @Override
    public void onViewChanged(HasViews hasViews) {
        this.navigationView = ((NavigationView) hasViews.internalFindViewById(R.id.navigation_view));
        this.drawer = ((DrawerLayout) hasViews.internalFindViewById(R.id.drawer_layout));
        // Runs last, with both drawer views bound.
        updateViews();
    }

}
