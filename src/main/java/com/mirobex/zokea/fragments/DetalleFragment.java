/*
 * Shows the detail screen of one stored product, with its title, image, list chip, priority toggle
 * and three child views (info, prices, alerts), plus actions to rename, delete, refresh, share,
 * buy and send the page to a linked browser. newInstance keeps the product and its position index
 * in fields and the id in the arguments; onCreate postpones the enter transition; loadProducto
 * reloads the product by id and calls initializeUI, which wires the toolbar, child fragments,
 * title, chip and priority button. initializeAnimations gives the title, image and chip transition
 * names and releases the postponed transition once the image load finishes. Layout depends on
 * utilsService.isTablet and isTablet10: the shared Toolbar hosts the menu unless isTablet, and a
 * ViewPager holds the three tabs unless isTablet10, in which case three side-by-side child
 * fragments replace it. Changes go through producto.save(), and when isTablet is true
 * MainActivity's product list is refreshed too.
 */
package com.mirobex.zokea.fragments;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.chip.Chip;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.varunest.sparkbutton.SparkButton;
import com.varunest.sparkbutton.SparkEventListener;
import com.mirobex.zokea.MainActivity;
import com.mirobex.zokea.R;
import com.mirobex.zokea.entities.Browser;
import com.mirobex.zokea.entities.Producto;
import com.mirobex.zokea.services.RemoteDatabaseService;
import com.mirobex.zokea.services.UtilsService;
import com.mirobex.zokea.services.tiendas.TiendaInterface;
import com.mirobex.zokea.services.tiendas.TiendasEnum;
import com.mirobex.zokea.services.tiendas.TiendasService;
import com.mirobex.zokea.utils.Analytics;
import com.mirobex.zokea.utils.Prefs_;

import java.util.Arrays;
import java.util.List;

public class DetalleFragment extends Fragment {

    private static final String TAG = "DetalleFragment";

    /**
     * idProducto must be non-null, because putLong unboxes it. The product and index are plain
     * fields rather than arguments. setRetainInstance(true) keeps this instance, and with it those
     * fields, when the activity is recreated.
     */
    public static DetalleFragment newInstance(final Long idProducto, final Integer index_producto, final Producto producto) {
        // DetalleFragment_ is built here and returned through the DetalleFragment type, so callers
        // get that subtype.
        DetalleFragment fragment = new DetalleFragment_();

        fragment.producto = producto;
        fragment.index_producto = index_producto;

        Bundle arguments = new Bundle();
        arguments.putLong("id_producto", idProducto);
        fragment.setArguments(arguments);
        fragment.setRetainInstance(true);

        return fragment;
    }

    @Override
    public void onPause() {

        super.onPause();

    }

    @Override
    public void onResume() {

        super.onResume();

        // Postponed again before the first showing only: initializeAnimations, which releases it
        // once the product image is in place, does not run again on a later resume.
        if (producto != null && !initilizedUI) {
            // Delay the transition until the product image has been loaded.
            postponeEnterTransition();
        }

    }

    /**
     * Replaces producto with the stored record for idProducto. It logs the view to analytics and
     * leaves a Crashlytics breadcrumb. If the record is gone, it pops this screen; otherwise it
     * builds the UI. Popping and animation setup go through runOnUISafe.
     */
    void loadProducto() {

        Log.d(TAG, "loadProducto:" + idProducto);
        // Opened by id (from a notification), initializeAnimations had no product yet.
        final boolean porId = producto == null;
        // A product handed to newInstance is overwritten here by the stored copy, so the screen
        // reflects the saved state.
        producto = Producto.findById(Producto.class, idProducto);
        analytics.logViewProduct(producto);
        // The breadcrumb holds the id and the product URL, or the text "null" when nothing was
        // found, e.g. "Cargado producto 42 > null".
        FirebaseCrashlytics.getInstance().log("Cargado producto " + idProducto + " > " + (producto == null ? "null" : producto.url));
        if (producto == null) {
            // Deleted since it was opened (e.g. from an older alert): the detail is left, as after borrar.
            utilsService.runOnUISafe(getActivity(), s -> {
                if (isAdded()) {
                    getFragmentManager().popBackStack();
                }
            });
            return;
        }

        initializeUI();
        // Only a screen opened without a product runs initializeAnimations from here, since porId
        // was captured before producto was reassigned.
        if (porId) {
            utilsService.runOnUISafe(getActivity(), s -> initializeAnimations());
        }

    }

    /**
     * The index suffix gives each product's views distinct transition names, e.g. index 3 yields
     * "nombre3", "image3" and "lista3". The chip is optional in the layout, hence its null check.
     */
    void initializeAnimations() {

        // Transitions. Notice the suffix in the Transition Name!
        ViewCompat.setTransitionName(titulo, "nombre" + index_producto);
        ViewCompat.setTransitionName(imageView, "image" + index_producto);
        if (lista != null) {
            ViewCompat.setTransitionName(lista, "lista" + index_producto);
        }
        if (producto != null) {
            titulo.setText(producto.getNombreFinal());
            if (producto.imagenUrl == null) {
                // Picasso reports nothing for a missing image, so the transition is released here.
                startPostponedEnterTransition();
            }
            // noFade shows the image without Picasso's fade-in. Success and error both release the
            // transition, so a broken image URL cannot leave the screen waiting.
            Picasso.with(getActivity()).load(producto.imagenUrl).noFade().into(imageView, new com.squareup.picasso.Callback() {
                @Override
                public void onSuccess() {
                    startPostponedEnterTransition();
                }

                @Override
                public void onError() {
                    startPostponedEnterTransition();
                }
            });
        }

    }

    /**
     * Returns early when the fragment is no longer attached, because the steps below need
     * getActivity() and resources.
     */
    void initializeUI() {

        if (!isAdded()) {
            return;
        }

        Log.d(TAG, "initializeUI:" + producto);

        // Set before any layout work so onResume stops postponing the transition on later resumes.
        initilizedUI = true;

        // Without isTablet, MainActivity takes over the toolbar and the menu comes from
        // onCreateOptionsMenu; with it, the menu is inflated into this fragment's own toolbar and
        // wired item by item.
        if (!utilsService.isTablet(getActivity())) {

            // Toolbar inteligente
            ((MainActivity) getActivity()).updateToolbar(toolbar);

        } else {

            // Toolbar inteligente
            getActivity().getMenuInflater().inflate(R.menu.menu_detalle, toolbar.getMenu());
            toolbar.setOverflowIcon(getResources().getDrawable(R.drawable.ic_action_more_vert));
            // The menu_comprar item runs compartirNavegador (send to a linked browser), not
            // comprar. Each listener returns false, so the click is not marked as consumed.
            toolbar.getMenu().findItem(R.id.menu_comprar).setOnMenuItemClickListener(item -> {
                compartirNavegador();
                return false;
            });
            toolbar.getMenu().findItem(R.id.menu_listas).setOnMenuItemClickListener(item -> {
                listas();
                return false;
            });
            toolbar.getMenu().findItem(R.id.menu_borrar).setOnMenuItemClickListener(item -> {
                borrar();
                return false;
            });
            toolbar.getMenu().findItem(R.id.menu_update).setOnMenuItemClickListener(item -> {
                update();
                return false;
            });
            toolbar.getMenu().findItem(R.id.menu_item_share).setOnMenuItemClickListener(item -> {
                share();
                return false;
            });
            toolbar.getMenu().findItem(R.id.menu_item_edit).setOnMenuItemClickListener(item -> {
                edit();
                return false;
            });
            // With isTablet10 the three views sit in fixed containers instead of a pager; the info
            // fragment gets a null index here. updateTabletFragments later swaps these by
            // container id.
            if (utilsService.isTablet10(getActivity())) {
                FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                ft.add(R.id.fragment_info, DetalleInfoTabFragment.newInstance(producto, null), "fragment_info");
                ft.add(R.id.fragment_alerts, DetalleAlertasTabFragment.newInstance(producto), "fragment_alerts");
                ft.add(R.id.fragment_price, DetallePreciosTabFragment.newInstance(producto), "fragment_price");
                ft.commit();
            }

        }


        // Phones and smaller tablets get the tab strip and a ViewPager; setupViewPager itself also
        // refuses to run when isTablet10 is true.
        if (!utilsService.isTablet10(getActivity())) {

            // Tabs
            tabs.setTabTextColors(ColorStateList.valueOf(getResources().getColor(R.color.colorAccent)));
            setupViewPager(viewpager);
        }

        // Not every layout has a collapsing toolbar, hence the null check.
        if (collapsingToolbarLayout != null) {
            // Set the title
            collapsingToolbarLayout.setTitle(producto.getNombreFinal());
            // A transparent expanded title hides the collapsing title while expanded, leaving the
            // titulo view. When collapsed, it is white in dark mode and colorPrimary otherwise.
            collapsingToolbarLayout.setExpandedTitleColor(getResources().getColor(R.color.transparent));
            collapsingToolbarLayout.setCollapsedTitleTextColor(getResources().getColor(
                    utilsService.isDarkMode(getActivity()) ? R.color.white : R.color.colorPrimary));
        }

        titulo.setText(producto.getNombreFinal());

        updateLista();

        // The toggle starts from the stored flag, and the listener is attached only afterwards.
        prioritario.setChecked(producto.prioritario);
        prioritario.setEventListener(new SparkEventListener() {
            @Override
            public void onEvent(ImageView button, boolean buttonState) {
                // Both states write the flag and save at once; on tablets the list row is
                // refreshed so its marker matches.
                if (buttonState) {
                    // Button is active
                    producto.prioritario = true;
                    producto.save();
                    if (utilsService.isTablet(getActivity())) {
                        ((MainActivity) getActivity()).updateProductList(producto);
                    }
                } else {
                    // Button is inactive
                    producto.prioritario = false;
                    producto.save();
                    if (utilsService.isTablet(getActivity())) {
                        ((MainActivity) getActivity()).updateProductList(producto);
                    }
                }
            }

            @Override
            public void onEventAnimationEnd(ImageView button, boolean buttonState) {

            }

            @Override
            public void onEventAnimationStart(ImageView button, boolean buttonState) {

            }
        });

    }

    void edit() {

        // The name dialog is prefilled with the current final name. Confirming stores the text as
        // nombreEditado, and the neutral button resets it; both update the title immediately, then
        // save and notify.
        new MaterialDialog.Builder(getActivity())
                .theme(utilsService.getDialogTheme(getActivity()))
                .title(R.string.detalle_editar_nombre_title)
                .content(R.string.detalle_editar_nombre_content)
                .inputType(InputType.TYPE_CLASS_TEXT)
                .input(getString(R.string.detalle_editar_nombre_nuevo), producto.getNombreFinal(), (dialog, input) -> {

                    producto.nombreEditado = input.toString();
                    titulo.setText(producto.getNombreFinal());

                    utilsService.runOnUISafe(getActivity(), s -> {

                        producto.save();
                        Snackbar.make(getView(), R.string.nombre_actualizado, Snackbar.LENGTH_SHORT).show();
                        if (utilsService.isTablet(getActivity())) {
                            ((MainActivity) getActivity()).updateProductList(producto);
                        }

                    });

                })
                .negativeText(R.string.cancelar)
                .neutralText(R.string.restaurar_nombre)
                .onNegative((dialog, which) -> dialog.dismiss())
                .onNeutral((dialog, which) -> {

                    // Restoring sets nombreEditado to an empty string, then follows the same save
                    // path as a confirmed edit.
                    producto.nombreEditado = "";
                    titulo.setText(producto.getNombreFinal());

                    utilsService.runOnUISafe(getActivity(), s -> {

                        producto.save();
                        Snackbar.make(getView(), R.string.nombre_actualizado, Snackbar.LENGTH_SHORT).show();
                        if (utilsService.isTablet(getActivity())) {
                            ((MainActivity) getActivity()).updateProductList(producto);
                        }

                    });


                }).show();

    }

    /**
     * Sends this product's page to a browser linked to the account. A progress dialog is shown,
     * the linked browsers are read remotely, each browser's name is fetched, and only after every
     * name reply arrives is a picker shown. Picking one sends the page at once.
     */
    void compartirNavegador() {

        utilsService.runOnUISafe(getActivity(), s -> progress = ProgressDialog.show(getActivity(),
                getString(R.string.page_send_desktop_title), getString(R.string.page_send_desktop_content), true));
        remoteDatabaseService.readLinkBrowsers(result -> {

            // A null or empty result means no browser is linked, so the user is offered the sync
            // screen instead.
            if (result == null || (result instanceof List && ((List) result).isEmpty())) {

                utilsService.runOnUISafe(getActivity(), s -> {
                    progress.dismiss();
                    new MaterialDialog.Builder(getActivity())
                            .theme(utilsService.getDialogTheme(getActivity()))
                            .title(R.string.page_send_no_linked)
                            .content(R.string.page_send_no_linked_content)
                            .positiveText(R.string.page_send_no_linked_link)
                            .onPositive((dialog, which) -> {
                                SyncFragment syncFragment = SyncFragment.newInstance();
                                ((MainActivity) getActivity()).showFragmentAnyDevice(syncFragment, null);
                            })
                            .negativeText(R.string.cancelar)
                            .onNegative((dialog, which) -> dialog.dismiss())
                            .show();
                });

            } else {

                // Counts the outstanding name lookups. Each reply decrements it, and the reply
                // that brings it to zero opens the picker, e.g. with 3 browsers the counter goes
                // 3, 2, 1, 0 whatever order the replies come in.
                iCountNavegadores = ((List) result).size();
                for (Browser browser : (List<Browser>) result) {
                    remoteDatabaseService.readBrowserName(browser.id, name -> {
                        // Keeps the browser's existing name unless the lookup returns a String.
                        if (name != null && name instanceof String) {
                            browser.name = (String) name;
                        }
                        iCountNavegadores--;
                        if (iCountNavegadores == 0) {
                            utilsService.runOnUISafe(getActivity(), s -> {
                                progress.dismiss();
                                new MaterialDialog.Builder(getActivity())
                                        .theme(utilsService.getDialogTheme(getActivity()))
                                        .items((List) result)
                                        .alwaysCallSingleChoiceCallback()
                                        .title(R.string.page_send_title)
                                        .content(R.string.page_send_content)
                                        .itemsCallbackSingleChoice(-1,(dialog, view, which, text) -> {

                                            // The page is sent with the store's affiliate URL,
                                            // built from the product's store code, together with
                                            // the final name, store name and image URL.
                                            TiendaInterface tienda = tiendasService.getTienda(TiendasEnum.fromCodigo(producto.tienda));
                                            String urlFinal = tienda.getURLAff(producto.url);

                                            remoteDatabaseService.sendPageToBrowser(((List<Browser>) result).get(which).id, producto.getNombreFinal(), urlFinal, tienda.getNombre(), producto.imagenUrl, sent -> {
                                                Snackbar.make(getView(), R.string.page_send_ok, Snackbar.LENGTH_LONG).show();
                                                dialog.dismiss();
                                            });

                                            return false;
                                        })
                                        .negativeText(R.string.cancelar)
                                        .onNegative((dialog, which) -> dialog.dismiss())
                                        .show();
                            });
                        }
                    });
                }

            }

        });

    }

    /**
     * Logs the purchase intent to analytics, then opens the store's affiliate URL for the product
     * in a browser.
     */
    void comprar() {

        TiendaInterface tienda = tiendasService.getTienda(TiendasEnum.fromCodigo(producto.tienda));

        analytics.logBuyProduct(producto);
        String url = tienda.getURLAff(producto.url);
        utilsService.openBrowserURL(getActivity(), url);

    }

    /**
     * Rebuilds the child views from the current producto: container replacement with isTablet10, a
     * new pager adapter otherwise.
     */
    void updateListado() {

        if (utilsService.isTablet10(getActivity())) {

            // Tablet
            updateTabletFragments();

        } else {

            // Reset fragments
            setupViewPager(viewpager);

        }

    }

    /**
     * Does nothing unless isTablet10. Otherwise it replaces the fragments in the three containers
     * with new instances built from the current producto.
     */
    void updateTabletFragments() {

        if (utilsService.isTablet10(getActivity())) {

            // Replace fragments
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            ft.replace(R.id.fragment_info, DetalleInfoTabFragment.newInstance(producto, null), "fragment_info");
            ft.replace(R.id.fragment_alerts, DetalleAlertasTabFragment.newInstance(producto), "fragment_alerts");
            ft.replace(R.id.fragment_price, DetallePreciosTabFragment.newInstance(producto), "fragment_price");
            ft.commit();


        }

    }

    /**
     * Shares plain text through a chooser: the final name as subject and a formatted message with
     * the app name and the store's affiliate URL.
     */
    void share() {

        TiendaInterface tienda = tiendasService.getTienda(TiendasEnum.fromCodigo(producto.tienda));

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, producto.getNombreFinal());
        sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.detalle_share_text, getString(R.string.app_name), tienda.getURLAff(producto.url)));

        startActivity(Intent.createChooser(sendIntent, getString(R.string.detalle_share_title)));

    }

    /**
     * Asks for confirmation first. On confirm it deletes the stored product, leaves the screen and
     * reports the deletion; on tablets the row is also removed from the list.
     */
    void borrar() {

        new MaterialDialog.Builder(getActivity())
                .theme(utilsService.getDialogTheme(getActivity()))
                .title(R.string.detalle_borrar_title)
                .content(getString(R.string.detalle_borrar_content, producto.getNombreFinal()))
                .positiveText(R.string.borrar)
                .onPositive((dialog, which) -> {

                    producto.delete();
                    getFragmentManager().popBackStack();
                    // The snackbar is anchored to the activity's drawer rather than this
                    // fragment's view, which the pop is removing.
                    Snackbar.make(((MainActivity) getActivity()).drawer,
                            R.string.detalle_borrado, Snackbar.LENGTH_LONG).show();
                    if (utilsService.isTablet(getActivity())) {
                        ((MainActivity) getActivity()).updateProductListRemoved(producto);
                    }

                })
                .negativeText(R.string.cancelar)
                .onNegative((dialog, which) -> dialog.dismiss())
                .show();

    }

    /**
     * associateLista lets the user pick a list and returns the updated product, which replaces the
     * field. The chip is refreshed, analytics is logged when a list is set, and a snackbar reports
     * association or removal.
     */
    void listas() {

        producto.associateLista(getActivity(), result -> {

            producto = (Producto) result;
            updateLista();
            if (producto.lista != null) {
                // Analytics
                analytics.logAssociateLista(producto, producto.lista);
                Snackbar.make(getView(), getString(R.string.detalle_info_asociado_lista, producto.lista.nombre), Snackbar.LENGTH_SHORT).show();
            } else {
                Snackbar.make(getView(), getString(R.string.detalle_info_eliminado_lista), Snackbar.LENGTH_SHORT).show();
            }
            if (utilsService.isTablet(getActivity())) {
                ((MainActivity) getActivity()).updateProductList(producto);
            }

        });

    }

    /**
     * Same flow as listas; the only difference is that the removal message is passed as a resource
     * id.
     */
    void asociarLista() {

        producto.associateLista(getActivity(), result -> {

            producto = (Producto) result;
            updateLista();
            if (producto.lista != null) {
                // Analytics
                analytics.logAssociateLista(producto, producto.lista);
                Snackbar.make(getView(), getString(R.string.detalle_info_asociado_lista, producto.lista.nombre), Snackbar.LENGTH_SHORT).show();
            } else {
                Snackbar.make(getView(), R.string.detalle_info_eliminado_lista, Snackbar.LENGTH_SHORT).show();
            }
            if (utilsService.isTablet(getActivity())) {
                ((MainActivity) getActivity()).updateProductList(producto);
            }

        });

    }

    /**
     * Refreshes the product from its store. With no data connection it shows a snackbar that stays
     * until the user accepts, and it does not try.
     */
    void update() {

        if (!utilsService.dataConnectionAvailable(getActivity())) {

            Snackbar snack = Snackbar.make(getView(), R.string.no_data_no_update, Snackbar.LENGTH_INDEFINITE);
            snack.setAction(getString(R.string.aceptar).toUpperCase(), view -> snack.dismiss());
            snack.show();

            return;

        }

        // Indeterminate progress with outside touches ignored, so it stays up until a success or
        // error callback dismisses it.
        MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                .theme(utilsService.getDialogTheme(getActivity()))
                .title(R.string.detalle_actualizando)
                .content(R.string.detalle_actualizando_espere)
                .progressIndeterminateStyle(true)
                .canceledOnTouchOutside(false)
                .progress(true, 0)
                .show();

        // In debug builds the price-drop alert flag is set and the price raised by one before
        // refreshing, e.g. 19.99 becomes 20.99.
        if (utilsService.isDebug()) {
            producto.alertaBajadaPrecio = true;
            producto.price += 1;
        }

        // Both callbacks move to the UI thread and stop if the fragment was detached while the
        // request was pending. Success refreshes the tablet list and containers, or rebuilds the
        // pager.
        tiendasService.updateProduct(producto, result -> utilsService.runOnUISafe(getActivity(), s -> {

            if (!isAdded()) {
                return;
            }

            dialog.dismiss();
            if (utilsService.isTablet10(getActivity())) {
                ((MainActivity) getActivity()).updateProductList(producto); // Tablet
                updateTabletFragments();
            } else {
                setupViewPager(viewpager); // Movil
            }

        }), (s, e) -> utilsService.runOnUISafe(getActivity(), o -> {

            if (!isAdded()) {
                return;
            }

            dialog.dismiss();

            // updateTabletFragments checks isTablet10 itself, so on phones this only dismisses the
            // dialog and shows the error.
            updateTabletFragments();

            utilsService.showError(this, e.getMessage());

        }));

    }

    /**
     * Each call installs a new adapter on the child fragment manager and rebinds the tab strip to
     * the pager.
     */
    private void setupViewPager(ViewPager viewPager) {

        // ViewPager con Fragments
        if (utilsService.isTablet10(getActivity())) {
            return; // Esta es para moviles!!!!
        }

        adapter = new ViewPagerAdapter(getChildFragmentManager(), index_producto);
        viewPager.setAdapter(adapter);
        tabs.setupWithViewPager(viewpager);

    }

    /**
     * Three fixed tabs in the order info, prices, alerts. Each child is built from the enclosing
     * fragment's producto at the time getItem first asks for that position.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {

        private final List<String> mFragmentTitleList;

        private Integer indexProducto;
        /**
         * Caches children by position so repeated getItem calls for one position return the same
         * instance while this adapter lives.
         */
        private final SparseArray<Fragment> fragments = new SparseArray<>();

        ViewPagerAdapter(FragmentManager manager, Integer indexProducto) {
            super(manager);
            this.indexProducto = indexProducto;
            // Title order must match the positions handled in getItem, as getCount and
            // getPageTitle both read this list.
            mFragmentTitleList = Arrays.asList(
                    getString(R.string.detalle_tab_ficha),
                    getString(R.string.precios),
                    getString(R.string.detalle_tab_alertas));
        }

        @Override
        public int getCount() {
            return mFragmentTitleList.size();
        }

        @Override
        public Fragment getItem(int position) {

            Fragment fragment;

            // See if we already have this fragment
            fragment = fragments.get(position);

            if (fragment == null) {

                // Only the info tab receives the product index; positions past 2 are never
                // requested, because getCount is 3.
                if (position == 0) {
                    // Tab ficha
                    fragment = DetalleInfoTabFragment.newInstance(producto, indexProducto);
                } else if (position == 1) {
                    // Tab precios
                    fragment = DetallePreciosTabFragment.newInstance(producto);
                } else if (position == 2) {
                    // Tab alertas
                    fragment = DetalleAlertasTabFragment.newInstance(producto);
                }

                fragments.append(position, fragment);

            }

            return fragment;

        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }

    }

    // Ciclo de vida

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The enter transition waits from creation on. initializeAnimations releases it after
        // Picasso reports success or error, so a failed image load still lets the transition run;
        // a product with no image releases it at once.
        postponeEnterTransition();

    }

    /**
     * The options menu is enabled only without isTablet, where the activity's toolbar shows it;
     * tablets get their menu in initializeUI.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        // Actualizar menu
        if (!utilsService.isTablet(getActivity())) {
            setHasOptionsMenu(true);
        }

        return rootView;

    }

    /**
     * Called only when setHasOptionsMenu was enabled in onCreateView, so tablets never reach it.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.menu_detalle, menu);

    }

    // Vista

    Producto producto;
    /**
     * Id looked up in loadProducto; the stored record it names replaces producto.
     */
    Long idProducto;

    /**
     * Opened at the start of compartirNavegador and dismissed from its remote callbacks.
     */
    ProgressDialog progress;

    ImageView imageView;
    ImageView imageblurView;

    SparkButton prioritario;
    /**
     * May be absent from the layout; updateLista and initializeAnimations check it for null.
     */
    Chip lista;

    Toolbar toolbar;

    CollapsingToolbarLayout collapsingToolbarLayout;
    TextView titulo;

    TabLayout tabs;
    ViewPager viewpager;

    ViewPagerAdapter adapter;

    private Target target;
    public boolean openWeb = false;

    RemoteDatabaseService remoteDatabaseService;
    TiendasService tiendasService;
    UtilsService utilsService;
    Prefs_ prefs;
    Analytics analytics;

    /**
     * Suffix for transition names, also passed to the pager's info tab.
     */
    Integer index_producto;
    boolean executeResume = false;
    /**
     * Read by onResume so the enter transition is postponed only before the UI is first built.
     */
    boolean initilizedUI = false;
    /**
     * Browser name lookups still pending in compartirNavegador; the reply that brings it to zero
     * shows the picker.
     */
    int iCountNavegadores = 0;

    /**
     * Shows the chip in both cases: the list name on chip_on, or the no-list text on chip_off. It
     * skips everything when detached or when the layout has no chip.
     */
    public void updateLista() {

        if (!isAdded()) {
            return;
        }

        if (lista != null) {

            if (producto.lista != null) {

                lista.setVisibility(View.VISIBLE);
                lista.setText(producto.lista.nombre);
                lista.setChipBackgroundColorResource(R.color.chip_on);

            } else {

                lista.setVisibility(View.VISIBLE);
                lista.setText(R.string.sin_lista_asociada);
                lista.setChipBackgroundColorResource(R.color.chip_off);

            }

        }

    }

}
