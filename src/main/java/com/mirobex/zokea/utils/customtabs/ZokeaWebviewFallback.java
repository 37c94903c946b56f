/*
 * Fallback used when no Custom Tabs provider exists: it opens a URI or a store in a
 * BrowserFragment shown as a dialog. Both methods cast the activity to MainActivity, so passing
 * any other activity throws ClassCastException.
 */
package com.mirobex.zokea.utils.customtabs;

import android.app.Activity;
import android.net.Uri;

import com.mirobex.zokea.MainActivity;
import com.mirobex.zokea.fragments.BrowserFragment;
import com.mirobex.zokea.services.tiendas.TiendaInterface;

public class ZokeaWebviewFallback implements CustomTabActivityHelper.CustomTabFallback
{

    @Override
    public void openUri(Activity activity, Uri uri)
    {


        BrowserFragment browserFragment = BrowserFragment.newInstance(uri.toString());
        ((MainActivity)activity).showDialogFragment(browserFragment);
    }

    @Override
    public void openTienda(Activity activity, TiendaInterface ti) {

        BrowserFragment browserFragment = BrowserFragment.newInstance(ti);

        ((MainActivity)activity).showDialogFragment(browserFragment);

    }
}
