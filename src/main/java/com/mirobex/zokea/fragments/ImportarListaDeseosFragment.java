/*
 * Imports a store wishlist into the app. There are three ways in: the user types a wishlist
 * address, picks a store and types a 13-character list ID, or arrives with an address already set.
 * Each path builds a ListaDeseos with an id and host and calls loadWishlist. loadWishlist shows a
 * progress dialog and hides the error area, then loadProductosWishlist builds the address with the
 * chosen filter and asks the current tienda for its products. The result is either an empty-list
 * message or a confirmation dialog holding the products. The dialog and tienda fields are shared
 * across these steps, and a step that opens a new dialog first dismisses the old one.
 */
package com.mirobex.zokea.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mirobex.zokea.MainActivity;
import com.mirobex.zokea.R;
import com.mirobex.zokea.entities.ListaDeseos;
import com.mirobex.zokea.entities.Producto;
import com.mirobex.zokea.exceptions.ParserException;
import com.mirobex.zokea.services.UtilsService;
import com.mirobex.zokea.services.tiendas.TiendaAmazonAbstract;
import com.mirobex.zokea.services.tiendas.TiendasEnum;
import com.mirobex.zokea.services.tiendas.TiendasService;
import com.mirobex.zokea.utils.Constantes;
import com.mirobex.zokea.utils.Prefs_;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ImportarListaDeseosFragment
    extends Fragment
{
    /**
     * Set by the wiring subclass before onCreate. Used for the tablet check, dialog theme, address
     * validation, tutorial and browser.
     */
    UtilsService utilsService;
    TiendasService tiendasService;

    /**
     * Single tracked dialog: the store chooser, the ID input or the progress dialog. A new one is
     * opened only after the previous one is dismissed.
     */
    private MaterialDialog dialog;
    /**
     * Store that parses the list. It is set by newInstance, by the store chooser or by the zone in
     * a typed address, and loadProductosWishlist reads it.
     */
    public TiendaAmazonAbstract tienda = null;

    Prefs_ prefs;

    // Datos de configuración
    public String wishlistURL;

    // Componentes de la vista
    Toolbar toolbar;
    View toolbarTablet;
    TextView tabletTitle;

    View toolbarContainer;
    ImageView logoTienda;
    TextView mensajeError;
    Button button;
    Button buttonVerLista;

    TextInputLayout direccionWebLayout;
    EditText direccionWeb;
    /**
     * Last address read from the input by clickButton.
     */
    String webAddress;

    /**
     * Filter spinner; its selected position is passed to ListaDeseos.getLink to shape the request
     * address.
     */
    AppCompatSpinner filtro;

    ViewGroup errorContainer;



    /**
     * Returns the wiring subclass so that services and views get bound; the arguments bundle is
     * empty.
     */
    public static ImportarListaDeseosFragment newInstance() {

        ImportarListaDeseosFragment importarListaDeseosFragment = new ImportarListaDeseosFragment_();
        Bundle args = new Bundle();
        importarListaDeseosFragment.setArguments(args);
        return importarListaDeseosFragment;
    }

    /**
     * The address and store are set as plain fields and are not put in the arguments. updateUI
     * reads them once the view exists and starts a load if the address is not empty.
     */
    public static ImportarListaDeseosFragment newInstance(String wishlistURL, TiendaAmazonAbstract tienda) {

        ImportarListaDeseosFragment importarListaDeseosFragment = new ImportarListaDeseosFragment_();
        importarListaDeseosFragment.wishlistURL = wishlistURL;
        importarListaDeseosFragment.tienda = tienda;
        Bundle args = new Bundle();
        importarListaDeseosFragment.setArguments(args);
        return importarListaDeseosFragment;
    }

    void updateUI() {
        // Guards against calls that arrive while the fragment is not attached.
        if (!isAdded()) {
            return;
        }

        // On tablets the phone toolbar and its container are hidden and the tablet bar shows the
        // import title. Otherwise the hosting MainActivity sets up the toolbar.
        if (utilsService.isTablet(getActivity())) {
            toolbar.setVisibility(View.GONE);
            toolbarTablet.setVisibility(View.VISIBLE);
            tabletTitle.setText(R.string.importe_wishlist_dialog_title);
            toolbarContainer.setVisibility(View.GONE);
        } else {
            // Toolbar superior
            MainActivity activity = (MainActivity) getActivity();
            activity.updateToolbar(toolbar);
        }

        //
        // Inicializamos los filtros
        //
        ArrayAdapter adapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_style, getResources().getStringArray(R.array.filtroWishlist));
        // The filter options come from a string array, and the spinner starts on its first entry,
        // so a load started below uses filter position 0.
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        filtro.setAdapter(adapter);

        // The ID comes from the given store's extractWishlistID and the host follows the store
        // code. A code other than the three listed leaves host unset.
        if (!TextUtils.isEmpty(wishlistURL)) {
            //
            // Extraemos los datos de la URL que nos llegó
            //
            direccionWeb.setText(wishlistURL);

            ListaDeseos listaDeseos = new ListaDeseos();
            listaDeseos.id = tienda.extractWishlistID(wishlistURL);
            if (tienda.getCodigo().equals(TiendasEnum.AMAZON_ESPANA)) {
                listaDeseos.host = "www.amazon.es";
            } else if (tienda.getCodigo().equals(TiendasEnum.AMAZON_USA)) {
                listaDeseos.host = "www.amazon.com";
            } else if (tienda.getCodigo().equals(TiendasEnum.AMAZON_UK)) {
                listaDeseos.host = "www.amazon.co.uk";
            }
            loadWishlist(listaDeseos, true);
        }
    }

    void mostrarAyuda() {
        utilsService.showTutorial(this, Constantes.TUTORIAL_IMPORTAR_WISHLIST, null);
    }

    void crearURL() {

        // Closes a chooser or other dialog left from an earlier action before the new chooser
        // opens.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }

        dialog = new MaterialDialog.Builder(getActivity())
                .title(R.string.importe_wishlist_dialog_title)
                .content(R.string.importe_wishlist_crear_lista)
                .theme(utilsService.getDialogTheme(getActivity()))
                .items(TiendaAmazonAbstract.newInstance(getActivity(), TiendasEnum.AMAZON_ESPANA).getNombre(),
                        TiendaAmazonAbstract.newInstance(getActivity(), TiendasEnum.AMAZON_UK).getNombre(),
                        TiendaAmazonAbstract.newInstance(getActivity(), TiendasEnum.AMAZON_USA).getNombre())
                .itemsCallbackSingleChoice(-1, (dialog, view, which, text) -> {
                    // The index follows the order of the items above: 0 Spain, 1 UK, 2 USA. Any
                    // other index keeps the previous tienda.
                    switch (which) {
                        case 0:
                            tienda = TiendaAmazonAbstract.newInstance(getActivity(), TiendasEnum.AMAZON_ESPANA);
                            break;
                        case 1:
                            tienda = TiendaAmazonAbstract.newInstance(getActivity(), TiendasEnum.AMAZON_UK);
                            break;
                        case 2:
                            tienda = TiendaAmazonAbstract.newInstance(getActivity(), TiendasEnum.AMAZON_USA);
                            break;
                    }
                    // Here dialog is the chooser passed into the callback, not the field; the
                    // field is then reassigned to the ID input dialog.
                    dialog.dismiss();

                    this.dialog = new MaterialDialog.Builder(getActivity())
                            .title(R.string.import_wishlist_id_title)
                            .content(R.string.import_wishlist_id_content)
                            .theme(utilsService.getDialogTheme(getActivity()))
                            .input("ID de la lista", null, (dialog1, input) -> {
                                ListaDeseos listaDeseos = new ListaDeseos();
                                // The typed ID is upper-cased, and inputRange(13, 13) below limits
                                // it to exactly 13 characters, the same length clickButton's
                                // pattern captures.
                                listaDeseos.id = input.toString().toUpperCase();
                                if (tienda.getCodigo().equals(TiendasEnum.AMAZON_ESPANA)) {
                                    listaDeseos.host = "www.amazon.es";
                                } else if (tienda.getCodigo().equals(TiendasEnum.AMAZON_USA)) {
                                    listaDeseos.host = "www.amazon.com";
                                } else if (tienda.getCodigo().equals(TiendasEnum.AMAZON_UK)) {
                                    listaDeseos.host = "www.amazon.co.uk";
                                }
                                // The address field is filled with the link built from id and host
                                // before the load starts.
                                direccionWeb.setText(listaDeseos.getLink());
                                loadWishlist(listaDeseos,true);
                            })
                            .positiveText(R.string.aceptar)
                            .autoDismiss(true)
                            .inputRange(13, 13)
                            .show();

                    return true;
                })
                .autoDismiss(true)
                .alwaysCallSingleChoiceCallback()
                .build();
        dialog.show();
    }

    void clickButton() {
        // The address is checked twice: first as a general web address, then against the wishlist
        // pattern. Either failure sets an error on the input layout and stops.
        webAddress = direccionWeb.getText().toString();
        if (!utilsService.isWebAddressValid(webAddress)) {
            direccionWebLayout.setError(getString(R.string.pref_dialog_email_incorrecto_summary));
            return;
        }

        //
        // Comprobamos que la URL sea una lista de deseos de Amazon
        //
        Pattern p = Pattern.compile("^https:\\/\\/www\\.amazon\\.(es|com|co\\.uk)\\/hz\\/wishlist\\/ls\\/(.{13})(:?.*)?", Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(webAddress);
        if (!m.matches()) {
            direccionWebLayout.setError(getString(R.string.pref_dialog_email_incorrecto_summary));
            return;
        }
        ListaDeseos listaDeseos = new ListaDeseos();

        // The zone picks both the store and the host. Since matches() allows only the three zones,
        // one branch always runs and tienda is replaced.
        String zona = m .group(1);
        listaDeseos.id = m .group(2);
        if ("es".equalsIgnoreCase(zona)) {
            tienda = TiendaAmazonAbstract.newInstance(getActivity(), TiendasEnum.AMAZON_ESPANA);
            listaDeseos.host = "www.amazon.es";
        } else if ("com".equalsIgnoreCase(zona)) {
            tienda = TiendaAmazonAbstract.newInstance(getActivity(), TiendasEnum.AMAZON_USA);
            listaDeseos.host = "www.amazon.com";
        } else if ("co.uk".equalsIgnoreCase(zona)) {
            tienda = TiendaAmazonAbstract.newInstance(getActivity(), TiendasEnum.AMAZON_UK);
            listaDeseos.host = "www.amazon.co.uk";
        }

        // Clears the error state of an earlier attempt before the new load.
        direccionWebLayout.setError(null);
        errorContainer.setVisibility(View.GONE);
        mensajeError.setVisibility(View.GONE);
        buttonVerLista.setVisibility(View.GONE);
        loadWishlist(listaDeseos, true);
    }

    void loadWishlist(ListaDeseos deseos, boolean appear) {
        // Skips the load when the fragment is detached or has no activity.
        if (isAdded() && getActivity() != null) {
            // Breadcrumb in crash reports naming the list being loaded.
            FirebaseCrashlytics.getInstance().log("Cargando lista de deseos "+deseos.id+" - "+deseos.nombre);

            // appear=true replaces any open dialog with an indeterminate progress dialog showing
            // the list ID; every caller in this class passes true.
            if (appear) {
                if (dialog != null) {
                    dialog.dismiss();
                    dialog = null;
                }

                dialog = new MaterialDialog.Builder(getActivity())
                        .title(R.string.importe_wishlist_dialog_title)
                        .theme(utilsService.getDialogTheme(getActivity()))
                        .content(getString(R.string.importe_wishlist_dialog_lista_content, deseos.id))
                        .progress(true, 0)
                        .build();
                dialog.show();
            }

            // The error area is hidden again in case an earlier load left it showing.
            errorContainer.setVisibility(View.GONE);
            mensajeError.setVisibility(View.GONE);
            buttonVerLista.setVisibility(View.GONE);

            // Fetches the products next; the wiring subclass runs this step off the main thread.
            loadProductosWishlist(deseos);
        }
    }

    void loadProductosWishlist(ListaDeseos deseos) {
        try {
            // The filter position shapes the request address. tienda must already be set by one of
            // the entry paths.
            String url = deseos.getLink(filtro.getSelectedItemPosition());
            List<Producto> products = tienda.loadWishlist(url);

            // A null list and an empty list are both treated as an empty wishlist.
            if (products == null || products.isEmpty()) {
                showEmptyWishlist(deseos);
            } else {
                showPantallaConfirmarWishlist(products);
            }
        } catch (ParserException ex) {
            FirebaseCrashlytics.getInstance().log("Error cargando productos de la lista "+deseos.getLink()+" - "+deseos.id);

            FirebaseCrashlytics.getInstance().recordException(ex);
            showEmptyWishlist(deseos);
        }
    }

    void showEmptyWishlist(final ListaDeseos deseos) {
        if (isAdded() && getActivity() != null) {

            // Closes the progress dialog only if it is still showing, then reveals the error area
            // with a message naming the list ID.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
                dialog = null;
            }

            errorContainer.setVisibility(View.VISIBLE);
            mensajeError.setVisibility(View.VISIBLE);
            buttonVerLista.setVisibility(View.VISIBLE);

            mensajeError.setText(getString(R.string.import_wishlist_no_productos_lista, deseos.id));
            buttonVerLista.setText(R.string.import_wishlist_ver_listas_web);
            // Opens the list in the browser; this link is built without the filter position.
            buttonVerLista.setOnClickListener(view -> {
                utilsService.openBrowserURL(getActivity(), deseos.getLink());
            });
        }
    }

    void showPantallaConfirmarWishlist(List<Producto> productos) {
        if (isAdded() && getActivity() != null) {
            // The progress dialog is dismissed before the confirmation dialog fragment is shown
            // through MainActivity.
            if (dialog != null) {
                dialog.dismiss();
            }

            ((MainActivity) getActivity()).showDialogFragment(ConfirmarFragment.newInstance(productos));
        }
    }

}
