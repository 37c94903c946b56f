/*
 * Wires the tablet home screen onto HomeTabletFragment. It creates the preferences and the two
 * services the parent uses, binds the search views once the layout exists, and sends clicks and
 * the search menu action to the parent's handlers. View binding goes through a notifier: onCreate
 * registers this object as its listener, onCreateView keeps the root view, and onViewCreated fires
 * onViewChanged. onViewChanged looks each view up in that root and only then calls updateUI and
 * moverFilterSearch. onDestroyView clears every view field bound in onViewChanged, so the next
 * view creation binds them again from scratch.
 */
package com.mirobex.zokea.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatSpinner;

import com.mirobex.zokea.R;
import com.mirobex.zokea.services.UtilsService_;
import com.mirobex.zokea.services.tiendas.TiendasService_;
import com.mirobex.zokea.utils.Prefs_;

import java.util.HashMap;
import java.util.Map;

import net.gotev.speech.ui.SpeechProgressView;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class HomeTabletFragment_ extends HomeTabletFragment
    implements BeanHolder, HasViews, OnViewChangedListener
{

    /**
     * Per-instance notifier. onCreate makes it the current notifier for a moment, so the
     * registration in init_ lands here and not on another fragment's notifier.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Bean registry behind BeanHolder; getBean returns null for any class that was never put.
     */
    private final Map<Class<?>, Object> beans_ = new HashMap<>();
    /**
     * Root view kept from onCreateView. It is null before that call and after onDestroyView, and
     * while it is null every lookup through internalFindViewById returns null.
     */
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The swap must wrap init_, because registerOnViewChangedListener adds to whichever
        // notifier is current. The previous notifier is restored afterwards so outer code keeps
        // its own.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        // init_ runs before super.onCreate, so prefs and both services are already set when the
        // parent's onCreate runs.
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return (contentView_ == null)?null:((T) contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        // The parent may supply its own view. Only when it returns null is the tablet layout
        // inflated, and it is not attached here because the fragment manager adds it to the
        // container.
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_home_tablet, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the view fields lets the destroyed hierarchy be freed while the fragment
        // instance lives on; onViewChanged binds them again next time.
        contentView_ = null;
    btnTiendas = null;
    maxP = null;
    minP = null;
    searchView = null;
    searchFilter = null;
    searchDim = null;
    microphoneBtn = null;
    speechProgressView = null;
    progressContainer = null;
    buscadorSpinner = null;
    }

    private void init_(Bundle savedInstanceState) {
        this.prefs = new Prefs_(getActivity());
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        this.tiendasService = TiendasService_.getInstance_(getActivity());
        this.utilsService = UtilsService_.getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after onCreateView has stored contentView_, so the lookups in onViewChanged find
        // their views.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static HomeTabletFragment_.FragmentBuilder_ builder() {
        return new HomeTabletFragment_.FragmentBuilder_();
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getBean(java.lang.Class<T> beanClass) {
         return ((T) beans_.get(beanClass));
    }

    @Override
    public <T> void putBean(java.lang.Class<T> beanClass, T bean) {
         beans_.put(beanClass, bean);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // A lookup yields null when the layout lacks that id, which is why each click target is
        // null-checked before a listener is attached.
        btnTiendas = ((Button) hasViews.internalFindViewById(R.id.search_btn_tiendas));
        maxP = ((EditText) hasViews.internalFindViewById(R.id.search_maxp));
        minP = ((EditText) hasViews.internalFindViewById(R.id.search_minp));
        searchView = ((EditText) hasViews.internalFindViewById(R.id.search_text));
        searchFilter = hasViews.internalFindViewById(R.id.search_filter);
        searchDim = hasViews.internalFindViewById(R.id.search_dim);
        microphoneBtn = ((ImageView) hasViews.internalFindViewById(R.id.search_microphone));
        speechProgressView = ((SpeechProgressView) hasViews.internalFindViewById(R.id.progress));
        progressContainer = ((ViewGroup) hasViews.internalFindViewById(R.id.progressContainer));
        buscadorSpinner = ((AppCompatSpinner) hasViews.internalFindViewById(R.id.spinner_busqueda));
        // The search button is only a local because nothing but its listener needs it.
        View view_search_btn = hasViews.internalFindViewById(R.id.search_btn);
        if (btnTiendas!= null) {
            btnTiendas.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    HomeTabletFragment_.this.selectTiendas();
                }

            }
            );
        }
        if (view_search_btn!= null) {
            view_search_btn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    HomeTabletFragment_.this.search();
                }

            }
            );
        }
        if (searchDim!= null) {
            searchDim.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    HomeTabletFragment_.this.clickDim();
                }

            }
            );
        }
        if (microphoneBtn!= null) {
            microphoneBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    HomeTabletFragment_.this.microphone();
                }

            }
            );
        }
        // These two calls come last so that every field bound above is already set when they run.
        this.updateUI();
        this.moverFilterSearch();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Consumes the search action by returning true; any other item goes to the parent.
        if (item.getItemId() == R.id.action_search_zokea) {
            buscadorZokea();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<HomeTabletFragment_.FragmentBuilder_, HomeTabletFragment>
    {


        @Override
        public HomeTabletFragment build() {
            // Returns the wiring subclass rather than the plain parent and hands it the arguments
            // collected by the builder.
            HomeTabletFragment_ fragment_ = new HomeTabletFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
