/*
 * Handles actions sent back from a Custom Tab and routes them by the integer extra stored under
 * KEY_ACTION_SOURCE. The action button opens AddFromBrowserActivity_ with the page URL in the
 * "url" extra. The toolbar shows the browser tutorial. The store action reopens MainActivity_ with
 * "change_daily_offer" set. A menu-item source, or a missing extra (read as -1), matches no branch
 * and does nothing.
 */
package com.mirobex.zokea.utils.customtabs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.mirobex.zokea.AddFromBrowserActivity_;
import com.mirobex.zokea.MainActivity;
import com.mirobex.zokea.MainActivity_;
import com.mirobex.zokea.services.UtilsService_;
import com.mirobex.zokea.utils.Constantes;

public class ActionBroadcastReceiver extends BroadcastReceiver
{

    /**
     * Extra key whose int value says which Custom Tab control sent the broadcast; it is compared
     * against the ACTION_ constants.
     */
    public static final String KEY_ACTION_SOURCE = "org.chromium.customtabs.ACTION_SOURCE";
    public static final int ACTION_ACTION_BUTTON = 1;
    public static final int ACTION_MENU_ITEM = 2;
    public static final int ACTION_TOOLBAR = 3;
    public static final int ACTION_ACTION_TIENDA = 4;
    private static final String TAG = "ActionBroadcastReceiver";
    MainActivity activity = null;

    public ActionBroadcastReceiver(){


    }

    public ActionBroadcastReceiver(MainActivity activ){
        super();
        activity = activ;
    }

    @Override
    public void onReceive(Context context, Intent intent){

        Log.d(TAG,"Recibido action en ActionBroadcastReceiver: "+intent.toString());

        String url = intent.getDataString();
        // -1 is returned when the extra is absent; it equals no constant, so no branch runs.
        int source = intent.getIntExtra(KEY_ACTION_SOURCE, -1);

        Log.d(TAG,"Source: " + source);

        if(source == ACTION_ACTION_BUTTON){

            Intent intentAniadir = new Intent(context, AddFromBrowserActivity_.class);
            // A receiver's context is not an Activity, and starting an activity from such a
            // context requires FLAG_ACTIVITY_NEW_TASK.
            intentAniadir.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intentAniadir.setAction(Intent.ACTION_SEND);
            intentAniadir.putExtra("url",url);
            context.startActivity(intentAniadir);
        }else if(source == ACTION_TOOLBAR) {
            // Shows the browser tutorial with no URL.
            UtilsService_.getInstance_(context).showTutorial(context, Constantes.TUTORIAL_NAVEGADOR, null);

        }else if(source == ACTION_ACTION_TIENDA) {
            Intent intentTienda = new Intent(context, MainActivity_.class);
            intentTienda.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intentTienda.setAction(Intent.ACTION_SEND);
            intentTienda.putExtra("change_daily_offer",true);
            context.startActivity(intentTienda);
        }

    }
}
