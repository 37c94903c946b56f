/*
 * Opens links in a Custom Tab and manages the optional connection to the Custom Tabs service. The
 * static openCustomTab overloads pin the intent to the package from CustomTabsHelper, or hand off
 * to a CustomTabFallback when none is found. The store overload first shows the browser tutorial
 * until the tutorialNavegador preference is set. On the instance side, bindCustomTabsService
 * registers a ServiceConnection that calls back into onServiceConnected and onServiceDisconnected.
 * Those callbacks fill or clear mClient, and getSession lazily builds a session from mClient for
 * use by mayLaunchUrl.
 */
package com.mirobex.zokea.utils.customtabs;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

import androidx.browser.customtabs.CustomTabsCallback;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;

import com.mirobex.zokea.services.UtilsService_;
import com.mirobex.zokea.services.tiendas.TiendaInterface;
import com.mirobex.zokea.utils.Constantes;
import com.mirobex.zokea.utils.Prefs_;

import java.util.List;

public class CustomTabActivityHelper implements ServiceConnectionCallback
{
	/**
	 * Created lazily by getSession; cleared on disconnect and unbind so a stale session is never
	 * reused.
	 */
	private CustomTabsSession mCustomTabsSession;
	private CustomTabsClient mClient;
	private CustomTabsCallback customTabsCallback;
	private CustomTabsServiceConnection mConnection;
	private ConnectionCallback mConnectionCallback;
	
	public interface ConnectionCallback {
		public void onCustomTabsConnected();
		public void onCustomTabsDisconnected();
	}
	
	public static void openCustomTab(Activity activity,
									 CustomTabsIntent customTabsIntent,
									 Uri uri,
									 CustomTabFallback fallback) {
		// With no package found, the fallback opens the URI; if the fallback is also null, nothing
		// opens.
		String packageName = CustomTabsHelper.getPackageNameToUse(activity);

        if (packageName == null) {
            if (fallback != null) {
                fallback.openUri(activity, uri);
            }
        } else {

            Prefs_ prefs =  new Prefs_(activity);



                // setPackage forces launchUrl into the chosen provider rather than letting the
                // system pick a browser.
                customTabsIntent.intent.setPackage(packageName);
                customTabsIntent.launchUrl(activity, uri);

        }
	}
	
	public static void openCustomTab(Activity activity,
									 CustomTabsIntent customTabsIntent,
									 TiendaInterface ti,
									 CustomTabFallback fallback) {

		String packageName = CustomTabsHelper.getPackageNameToUse(activity);

		if (packageName == null) {
			if (fallback != null) {
				fallback.openTienda(activity, ti);
			}
		} else {

            Prefs_ prefs =  new Prefs_(activity);

            // Until the preference is true, the tab is not launched; the tutorial is shown instead
            // and passed the store's getHomeURLAff URL.
            if (!prefs.tutorialNavegador().get()){

                UtilsService_.getInstance_(activity).showTutorial(activity,Constantes.TUTORIAL_NAVEGADOR,ti.getHomeURLAff());
            }else{

                customTabsIntent.intent.setPackage(packageName);
                customTabsIntent.launchUrl(activity, Uri.parse(ti.getHomeURLAff()));

            }
        }

	}
	
	/**
	 * Safe to call repeatedly. Nulling mConnection lets bindCustomTabsService bind again later.
	 */
	public void unbindCustomTabsService(Activity activity) {
		if (mConnection == null) return;
		activity.unbindService(mConnection);
		mClient = null;
		mCustomTabsSession = null;
		mConnection = null;
	}
	
	/**
	 * Returns null while disconnected. Otherwise it reuses the cached session, created once with
	 * the current customTabsCallback.
	 */
	public CustomTabsSession getSession() {
		if (mClient == null) {
			mCustomTabsSession = null;
		} else if (mCustomTabsSession == null) {
			mCustomTabsSession = mClient.newSession(customTabsCallback);
		}
		return mCustomTabsSession;
	}
	
	public void setConnectionCallback(ConnectionCallback connectionCallback) {
		this.mConnectionCallback = connectionCallback;
	}
	
	public void bindCustomTabsService(Activity activity) {
		// Binds at most once while a connection is registered (after a disconnect it connects
		// again by itself). It does nothing if no provider package is found.
		if (mConnection != null) return;
		
		String packageName = CustomTabsHelper.getPackageNameToUse(activity);
		
		if (packageName == null) return;

		mConnection = new ServiceConnection(this);
        CustomTabsClient.bindCustomTabsService(activity, packageName, mConnection);
	}
	
	/**
	 * Returns false without a connected client or when no session could be made.
	 */
	public boolean mayLaunchUrl(Uri uri, Bundle extras, List<Bundle> otherLikelyBundles) {
		if (mClient == null) return false;

		CustomTabsSession session = getSession();
		if (session == null) return false;
		
		return session.mayLaunchUrl(uri, extras, otherLikelyBundles);
	}
	
	public static interface CustomTabFallback {
		public void openUri(Activity activity, Uri uri);

		public void openTienda(Activity activity, TiendaInterface ti);


	}

	@Override
	public void onServiceConnected(CustomTabsClient client) {
		// warmup takes a flags argument, and 0 is the only value it accepts.
		mClient = client;
		mClient.warmup(0L);
		if (mConnectionCallback != null) mConnectionCallback.onCustomTabsConnected();
	}

	@Override
	public void onServiceDisconnected() {
		// Clearing both fields makes getSession and mayLaunchUrl report no session until the
		// service connects again.
		mClient = null;
		mCustomTabsSession = null;
		if (mConnectionCallback != null) mConnectionCallback.onCustomTabsDisconnected();
	}

	/**
	 * Must be set before getSession first runs, since an existing session keeps the callback it
	 * was built with.
	 */
	public void setCustomTabsCallback(CustomTabsCallback customTabsCallback) {
		this.customTabsCallback = customTabsCallback;
	}
}
