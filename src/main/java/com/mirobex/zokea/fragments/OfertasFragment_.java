/*
 * Subclass that carries out OfertasFragment's annotations. In onCreate it injects the service
 * beans and registers itself for view changes. onCreateView then inflates fragment_ofertas, and
 * onViewCreated triggers onViewChanged, which binds the view fields and calls updateUI. updateUI
 * and updateNoData are queued onto the main thread, and loadData runs on a background executor.
 * onDestroyView clears the view references.
 */
package com.mirobex.zokea.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.mirobex.zokea.R;
import com.mirobex.zokea.services.RemoteDatabaseService_;
import com.mirobex.zokea.services.UtilsService_;
import com.mirobex.zokea.services.tiendas.TiendasService_;
import com.mirobex.zokea.utils.Analytics_;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class OfertasFragment_
    extends OfertasFragment
    implements BeanHolder, HasViews, OnViewChangedListener
{

    private View contentView_;
    /**
     * Per-fragment notifier that delivers the view-created event to onViewChanged.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Bean store keyed by class, used through getBean and putBean.
     */
    private final Map<Class<?> , Object> beans_ = new HashMap<Class<?> , Object>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This fragment's notifier is made current only while init_ registers the listener. The
        // previous one is restored afterwards so other components keep theirs.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Beans are injected before the parent onCreate runs, so they exist for any later
        // callback.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null before the view is inflated and after onDestroyView.
        return ((contentView_ == null)?null:contentView_.<T> findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inherited onCreateView is consulted first; the fragment's layout is inflated only
        // when it returns null. attachToRoot is false because the fragment manager adds the view
        // to the container.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_ofertas, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the view references keeps them from outliving the destroyed view.
        contentView_ = null;
        rv = null;
        noDataView = null;
        toolbar = null;
        toolbarTablet = null;
        toolbarLayout = null;
        toolbarTabletTitle = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        remoteDatabaseService = RemoteDatabaseService_.getInstance_(getActivity());
        analytics = Analytics_.getInstance_(getActivity());
        tiendasService = TiendasService_.getInstance_(getActivity());
        utilsService = UtilsService_ .getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Binding waits until the view exists, because onViewChanged reads views through
        // internalFindViewById, which needs contentView_.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static OfertasFragment_.FragmentBuilder_ builder() {
        return new OfertasFragment_.FragmentBuilder_();
    }

    @SuppressWarnings("unchecked")
    @Override
    public<T> T getBean(Class<T> beanClass) {
        // Returns null for a class that was never stored.
        return ((T)beans_.get(beanClass));
    }

    @Override
    public<T> void putBean(Class<T> beanClass, T bean) {
        beans_.put(beanClass, bean);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        rv = ((RecyclerView) hasViews.internalFindViewById(R.id.rv));
        noDataView = ((View) hasViews.internalFindViewById(R.id.lista_nodata));
        toolbar = ((Toolbar) hasViews.internalFindViewById(R.id.toolbar));
        toolbarTablet = ((View) hasViews.internalFindViewById(R.id.toolbar_tablet));
        toolbarLayout = ((View) hasViews.internalFindViewById(R.id.toolbar_layout));
        toolbarTabletTitle = ((TextView) hasViews.internalFindViewById(R.id.toolbar_tablet_title));
        // updateUI is called only after every view field has been bound.
        OfertasFragment_.this.updateUI();
    }

    @Override
    void updateUI() {
        // Queues the annotated method on the main thread with no delay.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                OfertasFragment_.super.updateUI();
            }

        }, 0L);
    }

    @Override
    void updateNoData() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                OfertasFragment_.super.updateNoData();
            }

        }, 0L);
    }

    @Override
    void loadData() {
        // Moves loading off the calling thread. Any throwable is passed to the default
        // uncaught-exception handler instead of being silently lost inside the executor.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    OfertasFragment_.super.loadData();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<OfertasFragment_.FragmentBuilder_, OfertasFragment>
    {


        @Override
        public OfertasFragment build() {
            // Builds the subclass with the arguments gathered by the builder, as newInstance does.
            OfertasFragment_ fragment_ = new OfertasFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
