/*
 * Extends NoLoggedFragment with its preference setup and view binding. onCreate builds the Prefs_
 * object and registers this fragment as a view listener. onCreateView inflates fragment_nologged.
 * onViewCreated then triggers onViewChanged, which binds the toolbar, wires the button to
 * btnSinIdentificarmeClicked and calls updateViews.
 */
package com.mirobex.zokea.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mirobex.zokea.R;
import com.mirobex.zokea.utils.Prefs_;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class NoLoggedFragment_
    extends NoLoggedFragment
    implements BeanHolder, HasViews, OnViewChangedListener
{

    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private final Map<Class<?>, Object> beans_ = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swapping in this fragment's notifier makes the registration in init_ go to it; the
        // previous notifier is restored after super.onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Null outside the view's lifetime, between onDestroyView and the next onCreateView.
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        // The base platform fragment returns no view, so fragment_nologged is inflated.
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_nologged, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView_ = null;
        // Released with the view; onViewChanged looks it up again for the next view.
        toolbar = null;
    }

    private void init_(Bundle savedInstanceState) {
        // prefs is created before super.onCreate, so it exists before any view callback can reach
        // btnSinIdentificarmeClicked.
        prefs = new Prefs_(getActivity());
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public <T> T getBean(Class<T> key) {
        return (T) beans_.get(key);
    }

    @Override
    public <T> void putBean(Class<T> key, T value) {
        beans_.put(key, value);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        toolbar = hasViews.internalFindViewById(R.id.toolbar);
        // The button is looked up only to attach the listener and is not stored.
        View buttonView = hasViews.internalFindViewById(R.id.btnSinIdentificarme);
        if (buttonView!= null) {
            buttonView.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    NoLoggedFragment_.this.btnSinIdentificarmeClicked(view);
                }

            }
            );
        }
        // Called after the toolbar is bound, so MainActivity receives the view of this layout.
        updateViews();
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, NoLoggedFragment>
    {


        @Override
        public NoLoggedFragment build() {
            // Unlike newInstance, the builder does not set retain-instance.
            NoLoggedFragment_ fragment_ = new NoLoggedFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
