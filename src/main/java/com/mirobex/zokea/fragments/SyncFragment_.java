/*
 * Supplies SyncFragment's dependencies, views and threading. init_ creates the preferences,
 * registers this fragment on its own view-change notifier and looks up the service instances, all
 * before the parent onCreate. Once the view exists, the notifier calls onViewChanged, which binds
 * the view fields and click listeners and then starts updateUI; onDestroyView clears those fields
 * again. reloadUI is moved to the UI thread and desvincular to a background executor.
 */
package com.mirobex.zokea.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.button.MaterialButton;
import com.mirobex.zokea.R;
import com.mirobex.zokea.services.RemoteDatabaseService_;
import com.mirobex.zokea.services.UtilsService_;
import com.mirobex.zokea.utils.MyRecyclerView;
import com.mirobex.zokea.utils.Prefs_;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SyncFragment_
    extends SyncFragment
    implements BeanHolder, HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private final Map<Class<?> , Object> beans_ = new HashMap<>();
    private View contentView_;

    public SyncFragment_() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The notifier is swapped in only around init_, so the registerOnViewChangedListener call
        // there lands on this fragment's notifier; the previous notifier is restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public <T extends View> T internalFindViewById(int id) {
        // Returns null before onCreateView or after onDestroyView, so any view looked up then is
        // null.
        return (contentView_ == null)? null:((T) contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent does not override onCreateView and this fragment is built with the
        // no-argument constructor, so Fragment's default returns null and fragment_sync is
        // inflated here.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_sync, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears every bound view so the fragment object, which newInstance retains across
        // activity recreation, does not hold views from a destroyed layout; onViewChanged binds
        // them again for the next view.
        contentView_ = null;
        toolbar = null;
        toolbarTitle = null;
        textBarcode = null;
        layoutCamera = null;
        devicesTitle = null;
        addButton = null;
        toolbarTablet = null;
        toolbarTabletTitle = null;
        text = null;
        testButton = null;
        rv = null;
    }

    private void init_(Bundle savedInstanceState) {
        prefs = new Prefs_(getActivity());
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        utilsService = UtilsService_.getInstance_(getActivity());
        remoteDatabaseService = RemoteDatabaseService_.getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static SyncFragment_.FragmentBuilder_ builder() {
        return new SyncFragment_.FragmentBuilder_();
    }

    /**
     * Beans are kept one per class: putBean with the same class replaces the earlier bean, and
     * getBean returns null for a class never stored.
     */
    public<T >T getBean(Class<T> clazz) {
        return((T) beans_.get(clazz));
    }

    public<T >void putBean(Class<T> clazz, T bean) {
        beans_.put(clazz, bean);
    }

    /**
     * Binds the views by id and attaches the add, test and help click handlers to the views that
     * exist. Only then does it call updateUI, which uses those bound views.
     */
    public void onViewChanged(HasViews hasViews) {
        toolbar = ((Toolbar) hasViews.internalFindViewById(R.id.toolbar));
        toolbarTitle = ((TextView) hasViews.internalFindViewById(R.id.toolbar_title));
        textBarcode = ((TextView) hasViews.internalFindViewById(R.id.text_qr_1));
        layoutCamera = ((ViewGroup) hasViews.internalFindViewById(R.id.qr_layout_camera));
        devicesTitle = ((TextView) hasViews.internalFindViewById(R.id.qr_devices_title));
        addButton = ((MaterialButton) hasViews.internalFindViewById(R.id.sync_add_button));
        toolbarTablet = ((View) hasViews.internalFindViewById(R.id.toolbar_tablet));
        toolbarTabletTitle = ((TextView) hasViews.internalFindViewById(R.id.toolbar_tablet_title));
        testButton = ((Button) hasViews.internalFindViewById(R.id.qr_test));
        rv = ((MyRecyclerView) hasViews.internalFindViewById(R.id.qr_devices));
        View view_sync_button = hasViews.internalFindViewById(R.id.sync_button);
        if (addButton!= null) {
            addButton.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    addButton();
                }

            });
        }
        if (testButton!= null) {
            testButton.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    test();
                }

            });
        }
        if (view_sync_button!= null) {
            view_sync_button.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    mostrarAyuda();
                }

            });
        }
        // text is made an alias of the barcode text view, not a separate view.
        text = textBarcode;
        updateUI();
    }

    public void reloadUI() {
        // Posted to the main thread with no delay because updateUI's remote read calls reloadUI
        // from a background thread, while reloadUI touches views and the dialog.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                SyncFragment_.super.reloadUI();
            }

        }
        , 0L);
    }

    public void desvincular(final String browserId, final int position) {
        // Any Throwable from the parent unlink is passed to the default uncaught-exception handler
        // rather than ending inside the task.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    SyncFragment_.super.desvincular(browserId, position);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<SyncFragment_.FragmentBuilder_, SyncFragment>
    {


        @Override
        public SyncFragment build() {
            // Unlike newInstance, build does not call setRetainInstance, so a fragment made here
            // keeps the default of not being retained.
            SyncFragment_ fragment_ = new SyncFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
