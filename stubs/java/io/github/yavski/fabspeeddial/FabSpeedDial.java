// Stand-in for the FabSpeedDial library (io.github.yavski.fabspeeddial): a floating action button that,
// on click, opens its menu's items above it as small labelled buttons and reports the chosen MenuItem
// to its MenuListener. The menu comes from the layout attribute app:fabMenu="@menu/..." (declared in
// res/values/attrs_standins.xml).
package io.github.yavski.fabspeeddial;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.internal.NavigationMenu;

public class FabSpeedDial extends LinearLayout {

    private static final String RES_AUTO = "http://schemas.android.com/apk/res-auto";

    public interface MenuListener {
        /** Called before the menu opens; false keeps it closed. */
        boolean onPrepareMenu(NavigationMenu navigationMenu);

        boolean onMenuItemSelected(MenuItem menuItem);

        void onMenuClosed();
    }

    private final float density;
    private final NavigationMenu menu;
    private final LinearLayout itemsLayout;
    private final FloatingActionButton fab;
    private MenuListener menuListener;
    private boolean menuOpen;

    public FabSpeedDial(Context context) {
        this(context, null);
    }

    public FabSpeedDial(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        setOrientation(VERTICAL);
        setGravity(Gravity.END);

        menu = new NavigationMenu(context);
        // Only fabMenu is read, and only when it is written on the tag in the res-auto namespace.
        // The library's other attributes, such as fabGravity, have no effect in this stub, so the
        // items always open above the button on the end side.
        int menuRes = attrs == null ? 0 : attrs.getAttributeResourceValue(RES_AUTO, "fabMenu", 0);
        if (menuRes != 0) {
            new MenuInflater(context).inflate(menuRes, menu);
        }

        itemsLayout = new LinearLayout(context);
        itemsLayout.setOrientation(VERTICAL);
        itemsLayout.setGravity(Gravity.END);
        itemsLayout.setVisibility(GONE);
        addView(itemsLayout, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        fab = new FloatingActionButton(context);
        // The main button's icon is fixed in this stub, while the library takes it from its
        // fabDrawable attribute.
        fab.setImageResource(android.R.drawable.ic_input_add);
        fab.setOnClickListener(v -> {
            if (menuOpen) {
                closeMenu();
            } else {
                openMenu();
            }
        });
        LayoutParams fabParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        fabParams.setMargins(dp(16), dp(8), dp(16), dp(16));
        addView(fab, fabParams);
    }

    public void setMenuListener(MenuListener menuListener) {
        this.menuListener = menuListener;
    }

    public boolean isMenuOpen() {
        return menuOpen;
    }

    public void closeMenu() {
        if (!menuOpen) {
            return;
        }
        menuOpen = false;
        itemsLayout.setVisibility(GONE);
        itemsLayout.removeAllViews();
        fab.animate().rotation(0f).setDuration(150);
        if (menuListener != null) {
            menuListener.onMenuClosed();
        }
    }

    /** Hides the button (animated). */
    public void hide() {
        fab.hide();
    }

    /** Shows the button again (animated). */
    public void show() {
        fab.show();
    }

    private void openMenu() {
        if (menuListener != null && !menuListener.onPrepareMenu(menu)) {
            return;
        }
        itemsLayout.removeAllViews();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.isVisible()) {
                itemsLayout.addView(createItemRow(item));
            }
        }
        itemsLayout.setVisibility(VISIBLE);
        menuOpen = true;
        fab.animate().rotation(45f).setDuration(150);
    }

    private View createItemRow(MenuItem item) {
        Context context = getContext();
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);

        TextView label = new TextView(context);
        label.setText(item.getTitle());
        label.setTextColor(Color.DKGRAY);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(dp(4));
        label.setBackground(background);
        label.setPadding(dp(8), dp(4), dp(8), dp(4));
        label.setElevation(dp(2));
        row.addView(label, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        FloatingActionButton mini = new FloatingActionButton(context);
        mini.setSize(FloatingActionButton.SIZE_MINI);
        mini.setImageDrawable(item.getIcon());
        LayoutParams miniParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        miniParams.setMargins(dp(16), dp(4), dp(24), dp(4));
        row.addView(mini, miniParams);

        View.OnClickListener select = v -> {
            closeMenu();
            if (menuListener != null) {
                menuListener.onMenuItemSelected(item);
            }
        };
        label.setOnClickListener(select);
        mini.setOnClickListener(select);
        return row;
    }

    private int dp(int value) {
        return Math.round(value * density);
    }
}
