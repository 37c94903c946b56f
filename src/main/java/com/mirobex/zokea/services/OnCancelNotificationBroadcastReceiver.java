/*
 * Runs when a notification that carries this receiver as its delete intent is dismissed. It reads
 * the url, title and content extras and passes them to markNotificationAsNotificada with null as
 * the last argument.
 */
package com.mirobex.zokea.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class OnCancelNotificationBroadcastReceiver extends BroadcastReceiver {

    RemoteDatabaseService remoteDatabaseService;

    @Override
    public void onReceive(Context context, Intent intent) {
        final String url = intent.getStringExtra("url");
        final String title = intent.getStringExtra("title");
        final String content=  intent.getStringExtra("content");
        remoteDatabaseService = RemoteDatabaseService_.getInstance_(context);
        remoteDatabaseService.markNotificationAsNotificada(url, title, content, null);
    }
}
