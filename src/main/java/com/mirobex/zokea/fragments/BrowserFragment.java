/*
 * Full-screen dialog hosting a WebView, opened either for a tienda or for a starting URL kept in
 * url_init. updateUI, which needs the views and services set first, looks up a tienda from
 * url_init when none was given, wires the toolbar, Back key handling and both web clients, and
 * loads the first page after 200 ms. Each page start or intercepted navigation stores the address
 * in url and recomputes the fab, which is active only when the tienda accepts that URL. clickFab
 * then passes url on to ProcesandoURLFragment, and Back steps through the WebView history through
 * a handler message.
 */
package com.mirobex.zokea.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.mirobex.zokea.MainActivity;
import com.mirobex.zokea.R;
import com.mirobex.zokea.services.UtilsService;
import com.mirobex.zokea.services.tiendas.TiendaInterface;
import com.mirobex.zokea.services.tiendas.TiendasService;
import com.mirobex.zokea.utils.Analytics;
import com.mirobex.zokea.utils.Prefs_;

import java.net.URL;

public class BrowserFragment extends DialogFragment {

    WebView webview;

    FloatingActionButton fab;

    Toolbar toolbar;

    TextView toolbarTitle;

    TextView toolbarSubtitle;

    ImageView toolbarImage;

    ProgressBar progressBar;

    Analytics analytics;

    UtilsService utilsService;

    TiendasService tiendasService;

    Prefs_ prefs;

    /**
     * Bundle key for the tienda overload of newInstance; the URL overload uses the literal key
     * "url_init".
     */
    private static final String ARG_TIENDA = "tienda";
    private static final String TAG = "MonitorPrecios-Browser";



    /**
     * When null at updateUI time, it is looked up from url_init and may stay null if no tienda
     * matches.
     */
    transient TiendaInterface tienda;

    transient String url_init;

    /**
     * Address of the latest page start or intercepted navigation; updateFab, clickFab and
     * openExternal all read it.
     */
    String url;

    /**
     * Back navigation arrives as message 1, so goBack runs later on this handler's looper rather
     * than inside the key callback.
     */
    private Handler handler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            if(msg.what ==1){
                webViewGoBack();
            }
        }
    };



    /**
     * True only while the tienda accepts url; clickFab uses it to choose between opening the
     * analysis and showing a Snackbar.
     */
    boolean fabActivo;

    /**
     * Returns the BrowserFragment_ subclass; setRetainInstance(true) keeps this instance,
     * including tienda and url, across configuration changes.
     */
    public static BrowserFragment newInstance(TiendaInterface tienda){
        BrowserFragment browser = new BrowserFragment_();
        Bundle args = new Bundle();
        args.putSerializable(ARG_TIENDA, tienda);
        browser.setRetainInstance(true);
        browser.setArguments(args);
        return browser;
    }

    public static BrowserFragment newInstance(String url){
        BrowserFragment browser = new BrowserFragment_();
        Bundle args = new Bundle();
        args.putSerializable("url_init", url);
        browser.setRetainInstance(true);
        browser.setArguments(args);
        return browser;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestFeature has to run before the window gets its content, which is why it is called
        // right after the dialog is created.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Black_NoTitleBar_Fullscreen);

        return dialog;
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // safety check
        Dialog dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null) {
            // Repeated on every start so the dialog fills the screen; the transparent drawable
            // replaces the default dialog frame.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        }
    }

    void updateUI(){

        // Tints only the progress drawable with the accent colour, using SRC_IN so the shape is
        // kept.
        progressBar.getProgressDrawable().setColorFilter(getResources().getColor(R.color.colorAccent), PorterDuff.Mode.SRC_IN);

        if(this.tienda!=null) {
            analytics.logOpenBrowser(tienda);
            toolbarTitle.setText("");
            toolbarImage.setImageResource(tienda.getResourceIdLogo());
        }else{
            // Only url_init is known in this branch, so the logo appears only when a tienda
            // matches it, and analytics records the raw URL instead.
            tienda = tiendasService.getTiendaByURLNoProduct(url_init);
            if(tienda!=null ) {
                toolbarImage.setImageResource(tienda.getResourceIdLogo());
            }
            analytics.logOpenBrowser(url_init);
        }

        fabActivo = false;

        this.toolbar.inflateMenu(R.menu.menu_browser);

        // The listener ignores which item was tapped: every menu item opens the current page
        // externally.
        this.toolbar.setOnMenuItemClickListener((MenuItem m) -> {
            openExternal();
            return false;
        });

        this.toolbar.setNavigationIcon(R.drawable.ic_close);
        this.toolbar.setNavigationOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        WebSettings settings = webview.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(false);

        webview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webview.getSettings().setBuiltInZoomControls(false);


        webview.setOnKeyListener((v, keyCode, event) -> {
            // Consumes only the key release of Back and only while there is history; returning
            // false otherwise lets Back reach the dialog.
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && webview.canGoBack()) {
                handler.sendEmptyMessage(1);
                return true;
            }
            return false;
        });

        webview.setWebViewClient(new WebClient());
        webview.setWebChromeClient(new ChromeClient());
        CookieManager cookieManager = CookieManager.getInstance();
        // setAcceptThirdPartyCookies exists only from Lollipop on, so older devices keep the
        // WebView default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.setAcceptThirdPartyCookies(webview, true);
        }
        progressBar.setIndeterminate(false);
        // After 200 ms, url_init takes priority when set; otherwise the tienda's getHomeURLAff
        // page is loaded, which requires tienda to be non-null here.
        new Handler().postDelayed(() -> {
            if(url_init!=null){
                webview.loadUrl(url_init);
            }else {
                webview.loadUrl(tienda.getHomeURLAff());
            }
        }, 200);

        // Called before any page has started, so the fab state reflects whatever url holds at that
        // moment.
        updateFab();
    }

    private void webViewGoBack(){
        this.webview.goBack();
    }

    void clickFab(){
        try {
            // Closes this browser first, then shows ProcesandoURLFragment for the current url with
            // false as its second argument.
            if (fabActivo) {
                ProcesandoURLFragment p = ProcesandoURLFragment.newInstance(url, false);

                if (getDialog() != null) {
                    getDialog().dismiss();
                }

                if ( utilsService.isTablet(getActivity())) {
                    ((MainActivity) getActivity()).showDialogFragment(p);
                } else {
                    ((MainActivity) getActivity()).showDialogFragment(p);
                }

            } else {
                Snackbar.make(getView(), R.string.browser_no_analizar, Snackbar.LENGTH_LONG).show();
            }
        }catch (Exception e){
        }
    }

    void openExternal(){
        // With a tienda, the current url is passed through its getURLAff before it is handed to an
        // external viewer; without one, the raw url is used.
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse( tienda!=null ? tienda.getURLAff(url) : url ));
        startActivity(i);
    }

    void updateFab(){

        try {
            // For example, a url the tienda accepts turns the fab active in colorPrimary, and a
            // null url greys it; a malformed url makes new URL throw, so the catch logs it and
            // leaves the previous state.
            if (url != null && this.tienda != null && this.tienda.acceptURL(new URL(url))) {
                this.fabActivo = true;
                fab.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorPrimary)));
            } else {
                this.fabActivo = false;
                fab.setBackgroundTintList(ColorStateList.valueOf(Color.LTGRAY));
            }
        }catch (Exception e){
            Log.e(TAG,"Error actualizando fab: " + e.getMessage(),e);
        }
    }

    private boolean handleUri(String uri){
        Log.i("TAG", "Uri =" + uri);

        // Only records the address and refreshes the fab; returning false lets the WebView load it
        // itself.
        this.url = uri;
        updateFab();
        return false;
    }

    private class WebClient extends WebViewClient{

        WebClient(){
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // url follows every page start (the first load and redirects too), and the fab with it.
            BrowserFragment.this.url = url;
            updateFab();

            if(BrowserFragment.this != null && BrowserFragment.this.progressBar !=null) {
                BrowserFragment.this.progressBar.setVisibility(View.VISIBLE);
                BrowserFragment.this.progressBar.setProgress(0);

                if(utilsService.isDebug()) {
                    Snackbar.make(getView(),url,Snackbar.LENGTH_INDEFINITE).show();
                }
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // Skips the title and progress updates when the dialog is no longer visible, for
            // example after it was dismissed mid-load.
            if(BrowserFragment.this != null && BrowserFragment.this.isVisible()) {

                // Titles containing that marker string are not shown, so the subtitle keeps the
                // previous title.
                if(view.getTitle()!=null && !view.getTitle().contains("clk.tradedoubler")) {
                    toolbarSubtitle.setText(view.getTitle());
                }

                // The main title follows the page only when the browser was opened with url_init;
                // tienda sessions keep the empty title set in updateUI.
                if(url_init!=null && view.getTitle()!=null && !view.getTitle().contains("clk.tradedoubler")) {
                    toolbar.setTitle(view.getTitle());
                }

                if(BrowserFragment.this != null && BrowserFragment.this.progressBar !=null) {
                    BrowserFragment.this.progressBar.setVisibility(View.GONE);
                    //Y resetearemos el scroll para que se vea arriba (para evitar el titulo estropajado)
                    view.scrollTo(0, 0);
                }
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String uri) {
            // handleUri always returns false, so every navigation stays in this WebView after
            // being recorded.
            return handleUri(uri);
        }

    }


    private class ChromeClient extends WebChromeClient {

        ChromeClient(){
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // newProgress runs from 0 to 100 and feeds the bar directly; onPageStarted resets the
            // bar to 0 and onPageFinished hides it.
            if(BrowserFragment.this != null && BrowserFragment.this.progressBar !=null) {
                BrowserFragment.this.progressBar.setProgress(newProgress);
            }
        }



        @Override
        public void onPermissionRequest(final PermissionRequest request) {
            Log.d(TAG,"onPermissionRequest");

            // Grant the request from the UI thread to pages of known stores, deny it otherwise
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // The origin is matched as a whole string through getTiendaByURLNoProduct, so a
                // null origin or an unknown one is denied.
                Uri origin = request.getOrigin();
                if (origin != null && tiendasService.getTiendaByURLNoProduct(origin.toString()) != null) {
                    utilsService.runOnUISafe(getActivity(), o -> request.grant(request.getResources()));
                } else {
                    utilsService.runOnUISafe(getActivity(), o -> request.deny());
                }
            }
        }

    }
}
