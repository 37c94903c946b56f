/*
 * Extends ListasFragment with its view binding, argument reading, service lookup and threading.
 * onCreate registers this fragment as a view listener, reads the embedInHome argument and fetches
 * the Analytics and UtilsService instances. onViewCreated then triggers onViewChanged, which binds
 * every view field, wires the add button and starts loadData. loadData runs on a background
 * thread, and the updateUI and updateNoData it triggers are posted back to the UI thread.
 */
package com.mirobex.zokea.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mirobex.zokea.R;
import com.mirobex.zokea.services.UtilsService_;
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

public final class ListasFragment_
    extends ListasFragment
    implements BeanHolder, HasViews, OnViewChangedListener
{

    /**
     * newInstance writes the same key with putBoolean; the builder writes it with putSerializable.
     */
    public static final String EMBED_IN_HOME_ARG = "embedInHome";
    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private final Map<Class<?>, Object> beans_ = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The notifier is swapped in so that the registration in init_ goes to this fragment's
        // notifier; the previous one is restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Null before onCreateView and after onDestroyView, so lookups outside the view's lifetime
        // return null.
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class returns no view, so fragment_listas is inflated.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_listas, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView_ = null;
        // Dropping the view fields lets the destroyed view tree be freed; onViewChanged binds them
        // again for the next view.
        rv = null;
        noDataView = null;
        noDataImage = null;
        toolbar = null;
        labelProductos = null;
        separator = null;
        fab = null;
        toolbarTablet = null;
        toolbarLayout = null;
        toolbarTabletTitle = null;
        dataView = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectFragmentArguments_();
        // Both services come from their getInstance_ factories, so they exist before any view
        // callback uses them.
        analytics = Analytics_.getInstance_(getActivity());
        utilsService = UtilsService_.getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs onViewChanged now that the view returned by onCreateView is in place.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public <T> T getBean(Class<T> key) {
        // Plain map lookup; returns null for a class that was never put.
        return (T) beans_.get(key);
    }

    @Override
    public <T> void putBean(Class<T> key, T value) {
        beans_.put(key, value);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        rv = hasViews.internalFindViewById(R.id.rv);
        noDataView = hasViews.internalFindViewById(R.id.home_nodata);
        noDataImage = hasViews.internalFindViewById(R.id.home_nodata_image);
        toolbar = hasViews.internalFindViewById(R.id.toolbar);
        labelProductos = hasViews.internalFindViewById(R.id.label_productos);
        separator = hasViews.internalFindViewById(R.id.separator);
        fab = hasViews.internalFindViewById(R.id.fab);
        toolbarTablet = hasViews.internalFindViewById(R.id.toolbar_tablet);
        toolbarLayout = hasViews.internalFindViewById(R.id.toolbar_layout);
        toolbarTabletTitle = hasViews.internalFindViewById(R.id.toolbar_tablet_title);
        dataView = hasViews.internalFindViewById(R.id.listas_data_layout);
        // The button is wired only if the layout contains it.
        if (fab!= null) {
            fab.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    ListasFragment_.this.crearLista();
                }

            }
            );
        }
        // Runs after every field is bound, because updateUI and updateNoData use these views.
        loadData();
    }

    private void injectFragmentArguments_() {
        Bundle args = getArguments();
        if (args!= null) {
            if (args.containsKey(EMBED_IN_HOME_ARG)) {
                // The cast works for both ways the argument is stored, since putBoolean and
                // putSerializable both keep a Boolean.
                embedInHome = ((Boolean) args.getSerializable(EMBED_IN_HOME_ARG));
            }
        }
    }

    @Override
    void updateUI() {
        // Posted with no delay so that the call from the background thread in loadData touches
        // views only on the UI thread.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ListasFragment_.super.updateUI();
            }

        }
        , 0L);
    }

    @Override
    void updateNoData() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ListasFragment_.super.updateNoData();
            }

        }
        , 0L);
    }

    @Override
    void loadData() {
        // The database query and count updates run off the UI thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    ListasFragment_.super.loadData();
                } catch (Throwable e) {
                    // Passes the error to the default handler, so a failed load is not silently
                    // lost.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, ListasFragment>
    {


        @Override
        public ListasFragment build() {
            // The builder collects arguments in its bundle, and the fragment is created with them
            // as they are.
            ListasFragment_ fragment_ = new ListasFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

        public FragmentBuilder_ embedInHome(Boolean embedInHome) {
            args.putSerializable(EMBED_IN_HOME_ARG, embedInHome);
            return this;
        }

    }

}
