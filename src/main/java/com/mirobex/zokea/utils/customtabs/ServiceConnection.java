/*
 * Forwards Custom Tabs service connect and disconnect events to a ServiceConnectionCallback. The
 * callback is held through a WeakReference, so this connection does not keep it alive. Once the
 * callback has been garbage-collected, both events are silently dropped.
 */
package com.mirobex.zokea.utils.customtabs;

import android.content.ComponentName;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsServiceConnection;

import java.lang.ref.WeakReference;

public class ServiceConnection extends CustomTabsServiceConnection
{

    private WeakReference<ServiceConnectionCallback> mConnectionCallback;

        public ServiceConnection(ServiceConnectionCallback connectionCallback) {
            mConnectionCallback = new WeakReference<ServiceConnectionCallback>(connectionCallback);
        }

    @Override
    public void onCustomTabsServiceConnected(ComponentName componentName, CustomTabsClient customTabsClient) {

        // get() returns null after collection, hence the null check before forwarding.
        ServiceConnectionCallback conn = mConnectionCallback.get();

        if (conn != null){
            conn.onServiceConnected(customTabsClient);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {

        ServiceConnectionCallback conn = mConnectionCallback.get();

        if (conn != null){
            conn.onServiceDisconnected();
        }

    }
}
