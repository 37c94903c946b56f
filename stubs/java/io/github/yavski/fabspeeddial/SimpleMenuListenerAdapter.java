// Stand-in for the FabSpeedDial library (io.github.yavski.fabspeeddial): a FabSpeedDial.MenuListener
// with do-nothing defaults, so callers override only what they need.
package io.github.yavski.fabspeeddial;

import android.view.MenuItem;

import com.google.android.material.internal.NavigationMenu;

public class SimpleMenuListenerAdapter implements FabSpeedDial.MenuListener {

    /** Returns true: the menu opens. */
    @Override
    public boolean onPrepareMenu(NavigationMenu navigationMenu) {
        return true;
    }

    @Override
    public boolean onMenuItemSelected(MenuItem menuItem) {
        return false;
    }

    @Override
    public void onMenuClosed() {
    }
}
