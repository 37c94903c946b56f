/*
 * Subclass of AboutFragment that fills its dependencies and views. onCreate installs a private
 * OnViewChangedNotifier around init_, which creates prefs, obtains both services through
 * getInstance_ and registers this fragment as a listener, then puts the previous notifier back.
 * onCreateView inflates fragment_about unless the parent already produced a view, and
 * onViewCreated fires the notifier, whose onViewChanged callback looks up aboutContent and toolbar
 * and calls updateUI. onDestroyView clears the view references so the next view creation looks
 * them up again.
 */
package com.mirobex.zokea.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.widget.Toolbar;

import com.mirobex.zokea.R;
import com.mirobex.zokea.services.RemoteDatabaseService_;
import com.mirobex.zokea.services.UtilsService_;
import com.mirobex.zokea.utils.Prefs_;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class AboutFragment_
    extends AboutFragment
    implements BeanHolder, HasViews, OnViewChangedListener
{


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // registerOnViewChangedListener in init_ binds to whichever notifier is current, so the
        // swap has to wrap init_; restoring the previous one afterwards leaves other registrations
        // untouched.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    private View contentView_;

    @Override
    public <T extends View> T internalFindViewById(int id) {
        View view = contentView_;
        // Before onCreateView or after onDestroyView there is no content view, so lookups yield
        // null instead of throwing.
        if (view == null) {
            return null;
        }
        return (T) view.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates fragment_about only when the superclass returned no view; attachToRoot is false
        // because the fragment's container adds the view itself.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_about, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping these references stops the fragment from holding a destroyed view hierarchy
        // while it stays alive.
        contentView_ = null;
        aboutContent = null;
        toolbar = null;
    }

    private void init_(Bundle savedInstanceState) {
        prefs = new Prefs_(getActivity());
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        utilsService = UtilsService_.getInstance_(getActivity());
        remoteDatabaseService = RemoteDatabaseService_.getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static AboutFragment_.FragmentBuilder_ builder() {
        return new AboutFragment_.FragmentBuilder_();
    }

    /**
     * Created as a field initializer, so it already exists when onCreate swaps it in.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    private final Map<Class<?> , Object> beans_ = new HashMap<Class<?> , Object>();

    @SuppressWarnings("unchecked")
    @Override
    public <T>
    T getBean(Class <T> classIdentity) {
        // The cast is unchecked; a class that was never put yields null.
        return ((T) beans_.get(classIdentity));
    }

    @Override
    public <T>
    void putBean(Class <T> classIdentity, T bean) {
        beans_.put(classIdentity, bean);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Runs on each view creation, so updateUI always gets views from the current hierarchy.
        aboutContent = ((FrameLayout) hasViews.internalFindViewById(R.id.about_content));
        toolbar = ((Toolbar) hasViews.internalFindViewById(R.id.toolbar));
        updateUI();
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, AboutFragment>
    {


        @Override
        public AboutFragment build() {
            // The builder path also yields the subclass, carrying the args collected by
            // FragmentBuilder.
            AboutFragment_ fragment_ = new AboutFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
