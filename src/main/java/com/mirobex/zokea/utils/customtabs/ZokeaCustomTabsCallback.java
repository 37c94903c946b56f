/*
 * Passes each Custom Tab navigation event to the base class and then logs it with its extras,
 * printing "null" when there are none.
 */
package com.mirobex.zokea.utils.customtabs;

import android.os.Bundle;
import android.util.Log;

import androidx.browser.customtabs.CustomTabsCallback;

public class ZokeaCustomTabsCallback extends CustomTabsCallback
{

        @Override
        public void onNavigationEvent(int navigationEvent, Bundle extras) {

            super.onNavigationEvent(navigationEvent, extras);

            Log.d("ZokeaCustomTabsCallback","Event: " + navigationEvent + ", extras: " + (extras!=null?extras.toString():"null"));



        }

}
