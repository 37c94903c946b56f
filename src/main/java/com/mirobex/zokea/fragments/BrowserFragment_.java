/*
 * Subclass of BrowserFragment that fills in its dependencies, fragment arguments and view fields
 * around the normal fragment lifecycle. In onCreate, init_ sets up preferences, services and the
 * menu, and registers this fragment with a view-change notifier. Once the view exists,
 * onViewCreated triggers onViewChanged, which looks up each view by id through
 * internalFindViewById, wires the floating button to clickFab and calls updateUI. onDestroyView
 * drops every view reference so the next view creation binds fresh ones. FragmentBuilder_ packs
 * the store and starting URL into the arguments that injectFragmentArguments_ later reads back.
 */
package com.mirobex.zokea.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.mirobex.zokea.R;
import com.mirobex.zokea.services.UtilsService_;
import com.mirobex.zokea.services.tiendas.TiendaInterface;
import com.mirobex.zokea.services.tiendas.TiendasService_;
import com.mirobex.zokea.utils.Analytics_;
import com.mirobex.zokea.utils.Prefs_;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class BrowserFragment_
  extends BrowserFragment
  implements BeanHolder, HasViews, OnViewChangedListener
{

  /**
   * Argument key under which the builder stores the TiendaInterface as a Serializable, and under
   * which injectFragmentArguments_ reads it back.
   */
  public final static String TIENDA_ARG = "tienda";

  public final static String URL_INIT_ARG = "url_init";

  private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

  private View contentView_;

  private final Map<Class<?>, Object> beans_ = new HashMap<Class<?>, Object>();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // registerOnViewChangedListener in init_ attaches to whichever notifier is current, so this
    // fragment's own notifier is swapped in first; the previous one is restored afterwards so
    // later registrations go back to it.
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
    // Runs before super.onCreate so prefs, services and arguments are already set when the
    // superclass's onCreate executes.
    init_(savedInstanceState);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
  }

  @Override
  public <T extends View> T internalFindViewById(int id) {
    // Before onCreateView or after onDestroyView there is no root view, so every lookup returns
    // null.
    if (contentView_ == null) {
      return null;
    }
    return contentView_.findViewById(id);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The superclass may build its own view; fragment_browser is inflated only when it returns
    // null.
    contentView_ = super.onCreateView(inflater, container, savedInstanceState);
    if (contentView_ == null) {
      contentView_ = inflater.inflate(R.layout.fragment_browser, container, false);
    }
    return contentView_;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    contentView_ = null;
    // The destroyed view hierarchy is no longer referenced here; onViewChanged binds these fields
    // again after the next onViewCreated.
    webview = null;
    fab = null;
    toolbar = null;
    toolbarTitle = null;
    toolbarSubtitle = null;
    toolbarImage = null;
    progressBar = null;
  }

  private void init_(Bundle savedInstanceState) {
    this.prefs = new Prefs_(getActivity());
    OnViewChangedNotifier.registerOnViewChangedListener(this);
    injectFragmentArguments_();
    this.analytics = Analytics_.getInstance_(getActivity());
    this.tiendasService = TiendasService_.getInstance_(getActivity());
    this.utilsService = UtilsService_.getInstance_(getActivity());
    // Without this, onCreateOptionsMenu and onOptionsItemSelected below are never called for this
    // fragment.
    setHasOptionsMenu(true);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Calls onViewChanged on the listeners registered during onCreate, which binds the view fields
    // from contentView_.
    onViewChangedNotifier_.notifyViewChanged(this);
  }

  public static FragmentBuilder_ builder() {
    return new FragmentBuilder_();
  }

  @Override
  public <T> T getBean(Class<T> key) {
    return ((T) beans_.get(key));
  }

  @Override
  public <T> void putBean(Class<T> key, T value) {
    beans_.put(key, value);
  }

  @Override
  public void onViewChanged(HasViews hasViews) {
    // An id that is not in the inflated layout leaves its field null.
    webview = ((WebView) hasViews.internalFindViewById(R.id.webview));
    fab = ((FloatingActionButton) hasViews.internalFindViewById(R.id.fab));
    toolbar = ((Toolbar) hasViews.internalFindViewById(R.id.toolbar));
    toolbarTitle = ((TextView) hasViews.internalFindViewById(R.id.toolbar_title));
    toolbarSubtitle = ((TextView) hasViews.internalFindViewById(R.id.toolbar_subtitle));
    toolbarImage = ((ImageView) hasViews.internalFindViewById(R.id.toolbar_image));
    progressBar = ((ProgressBar) hasViews.internalFindViewById(R.id.progressBar));
    // The click listener is attached only when the layout actually has the button.
    if (fab!= null) {
      fab.setOnClickListener(new View.OnClickListener() {


        @Override
        public void onClick(View view) {
          BrowserFragment_.this.clickFab();
        }

      }
      );
    }
    // Runs last, so updateUI sees every view field already bound.
    updateUI();
  }

  /**
   * With no bundle, or a missing key, tienda and url_init keep whatever value they already had.
   */
  private void injectFragmentArguments_() {
    Bundle args_ = getArguments();
    if (args_!= null) {
      if (args_.containsKey(TIENDA_ARG)) {
        tienda = ((TiendaInterface) args_.getSerializable(TIENDA_ARG));
      }
      if (args_.containsKey(URL_INIT_ARG)) {
        url_init = args_.getString(URL_INIT_ARG);
      }
    }
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.menu_browser, menu);
    super.onCreateOptionsMenu(menu,inflater);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Only menu_external is handled here; any other item goes to the superclass.
    if (item.getItemId() == R.id.menu_external) {
      openExternal();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  void updateFab() {
    // Posts the superclass's updateFab through the UI-thread executor with no delay and an empty
    // id, so the button is updated on the main thread whichever thread calls this.
    UiThreadExecutor.runTask("", new Runnable() {


      @Override
      public void run() {
        BrowserFragment_.super.updateFab();
      }

    }
    , 0L);
  }

  /**
   * Each setter writes one argument into the shared bundle, and build creates the fragment with
   * all of them at once.
   */
  public static class FragmentBuilder_
      extends FragmentBuilder<BrowserFragment_ .FragmentBuilder_, BrowserFragment >
  {


    @Override
    public BrowserFragment  build() {
      BrowserFragment_ fragment_ = new BrowserFragment_();
      fragment_.setArguments(args);
      return fragment_;
    }

    public BrowserFragment_ .FragmentBuilder_ tienda(TiendaInterface tienda) {
      args.putSerializable(TIENDA_ARG, tienda);
      return this;
    }

    public BrowserFragment_ .FragmentBuilder_ url_init(String urlInit) {
      args.putString(URL_INIT_ARG, urlInit);
      return this;
    }

  }

}
