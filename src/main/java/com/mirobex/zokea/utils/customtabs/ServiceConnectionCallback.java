/*
 * Receives connection state changes relayed by ServiceConnection.
 */
package com.mirobex.zokea.utils.customtabs;

import androidx.browser.customtabs.CustomTabsClient;

public interface ServiceConnectionCallback {

      void onServiceConnected(CustomTabsClient client);

      void onServiceDisconnected();
}
