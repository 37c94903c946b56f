/*
 * Picks the package that should host Custom Tabs by asking the package manager which activities
 * open a web address and which of those packages also answer the Custom Tabs service action. It
 * then ranks the user's default handler first, Chrome second and the rest in query order.
 */
package com.mirobex.zokea.utils.customtabs;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.mirobex.zokea.utils.Constantes;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the browser to open Custom Tabs with.
 */
public class CustomTabsHelper {

    /**
     * The default browser when it supports Custom Tabs, else Chrome when present, else the first
     * browser that does; null when none does.
     */
    public static String getPackageNameToUse(Context context) {
        PackageManager pm = context.getPackageManager();
        // Any http address serves here, because the intent only asks which activities view web
        // pages, not which page.
        Intent activityIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com"));

        ResolveInfo defaultHandler = pm.resolveActivity(activityIntent, 0);
        // The default handler may be absent, and then the null package is never matched in the
        // ranking below.
        String defaultPackage = defaultHandler != null && defaultHandler.activityInfo != null
                ? defaultHandler.activityInfo.packageName : null;

        List<String> supporting = new ArrayList<>();
        // A browser counts only if its own package resolves the service action; one with a view
        // activity but no such service is left out.
        for (ResolveInfo info : pm.queryIntentActivities(activityIntent, 0)) {
            Intent serviceIntent = new Intent(Constantes.SERVICE_ACTION);
            serviceIntent.setPackage(info.activityInfo.packageName);
            if (pm.resolveService(serviceIntent, 0) != null) {
                supporting.add(info.activityInfo.packageName);
            }
        }

        if (supporting.isEmpty()) {
            return null;
        } else if (defaultPackage != null && supporting.contains(defaultPackage)) {
            return defaultPackage;
        } else if (supporting.contains(Constantes.CHROME_PACKAGE)) {
            return Constantes.CHROME_PACKAGE;
        }
        // The fallback is the first supporting package in the order queryIntentActivities
        // returned.
        return supporting.get(0);
    }
}
