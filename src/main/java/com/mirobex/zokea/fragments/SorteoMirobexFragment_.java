/*
 * Binds the form to its layout and supplies threading for SorteoMirobexFragment. onCreate creates
 * the preferences and service singletons, and onCreateView inflates the layout. After the view
 * exists, onViewChanged looks up each view, attaches the four button handlers and calls updateUI.
 * reloadUI is redirected to the UI thread and sendToMirobex to a background executor. A
 * class-keyed bean map is kept for BeanHolder.
 */
package com.mirobex.zokea.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputLayout;
import com.mirobex.zokea.R;
import com.mirobex.zokea.services.RemoteDatabaseService_;
import com.mirobex.zokea.services.UtilsService_;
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

public final class SorteoMirobexFragment_ extends SorteoMirobexFragment
        implements BeanHolder, HasViews, OnViewChangedListener {

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private final Map<Class<?>, Object> beans_ = new HashMap<>();
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swaps in this instance's notifier so the registration inside init_ targets it, then
        // restores the previous one so other components are unaffected.
        final OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @SuppressWarnings({
            "unchecked",
            "TypeParameterUnusedInFormals"
    })
    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null before onCreateView or after onDestroyView, so lookups made then yield null
        // views.
        return (contentView_ == null) ? null : (T) contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Uses the parent's view when it supplies one; otherwise inflates the raffle layout
        // without attaching it, as a fragment must.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_sorteo_mirobex, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops every view reference so the destroyed view tree is not held; onViewChanged assigns
        // them again when a new view is created.
        contentView_ = null;
        toolbarTablet = null;
        toolbar = null;
        toolbar_tablet = null;
        tabletTitle = null;
        toolbarLayout = null;
        toolbarTabletTitle = null;
        sorteoEmail = null;
        sorteoPwdLayout = null;
        sorteoPwd = null;
        sorteoEmailLayout = null;
        texto = null;
        conOpinionGPlay = null;
        userGPlayLayout = null;
        userGPlay = null;
    }

    private void init_(Bundle savedInstanceState) {
        prefs = new Prefs_(getActivity());
        // Registers with the notifier swapped in by onCreate, so onViewCreated's notifyViewChanged
        // reaches onViewChanged.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        utilsService = UtilsService_.getInstance_(getActivity());
        remoteDatabaseService = RemoteDatabaseService_.getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Triggers onViewChanged, so views are bound and updateUI runs once for each view the
        // fragment creates.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getBean(Class<T> classToInject) {
        // Returns null for any class never stored through putBean.
        return (T) beans_.get(classToInject);
    }

    @Override
    public <T> void putBean(Class<T> beanClass, T bean) {
        beans_.put(beanClass, bean);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        toolbarTablet = hasViews.internalFindViewById(R.id.toolbar_tablet);
        toolbar = (Toolbar) hasViews.internalFindViewById(R.id.toolbar);
        tabletTitle = (TextView) hasViews.internalFindViewById(R.id.toolbar_tablet_title);
        toolbarLayout = hasViews.internalFindViewById(R.id.toolbar_layout);
        sorteoEmail = (EditText) hasViews.internalFindViewById(R.id.sorteo_email);
        sorteoPwdLayout = (TextInputLayout) hasViews.internalFindViewById(R.id.sorteo_pwd_layout);
        sorteoPwd = (EditText) hasViews.internalFindViewById(R.id.sorteo_pwd);
        sorteoEmailLayout = (TextInputLayout) hasViews.internalFindViewById(R.id.sorteo_email_layout);
        texto = (TextView) hasViews.internalFindViewById(R.id.sorteo_promo_text);
        conOpinionGPlay = (SwitchCompat) hasViews.internalFindViewById(R.id.sorteo_opiniongplay);
        userGPlayLayout = (TextInputLayout) hasViews.internalFindViewById(R.id.sorteo_usergplay_layout);
        userGPlay = (EditText) hasViews.internalFindViewById(R.id.sorteo_usergplay);
        // These buttons are not kept as fields; each gets a click listener only if the layout
        // contains it.
        View view_btn_mirobex = hasViews.internalFindViewById(R.id.sorteo_btn_mirobex);
        View view_btn_versorteo = hasViews.internalFindViewById(R.id.sorteo_btn_versorteo);
        View view_btn_extension = hasViews.internalFindViewById(R.id.sorteo_btn_extension);
        View view_btn_enviar = hasViews.internalFindViewById(R.id.sorteo_btn_enviar);

        if (view_btn_mirobex != null) {
            view_btn_mirobex.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SorteoMirobexFragment_.this.clickMirobex();
                }
            });
        }

        if (view_btn_versorteo != null) {
            view_btn_versorteo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SorteoMirobexFragment_.this.clickVerSorteo();
                }
            });
        }

        if (view_btn_extension != null) {
            view_btn_extension.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SorteoMirobexFragment_.this.mostrarAyuda();
                }
            });
        }

        if (view_btn_enviar != null) {
            view_btn_enviar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SorteoMirobexFragment_.this.enviar();
                }
            });
        }

        // Fills the duplicate fields the parent also declares, so either name refers to the same
        // view.
        this.toolbar_tablet = this.toolbarTablet;
        this.toolbarTabletTitle = this.tabletTitle;
        // Called last because updateUI reads the views and the switch bound above.
        updateUI();
    }

    @Override
    void reloadUI() {

        // The browser lookup callback may arrive on a worker thread, so the parent's reloadUI is
        // posted to the main thread with no delay.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                SorteoMirobexFragment_.super.reloadUI();
            }
        }, 0L);
    }

    @Override
    public void sendToMirobex() {

        // Runs the parent's blocking request on the background executor, so callers such as enviar
        // and the warning dialog return at once.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    SorteoMirobexFragment_.super.sendToMirobex();
                } catch (Throwable e) {
                    // Any Throwable is handed to the default uncaught exception handler, so it is
                    // treated like an uncaught error on that thread.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * Builds the fragment with its arguments, always as this subclass so the overrides above
     * apply.
     */
    public static class FragmentBuilder_ extends FragmentBuilder<FragmentBuilder_, SorteoMirobexFragment> {

        @Override
        public SorteoMirobexFragment build() {
            SorteoMirobexFragment_ fragment_ = new SorteoMirobexFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }
    }
}
