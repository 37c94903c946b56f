/*
 * Turns a URL into saved products inside a dialog. After the views are injected, process() asks
 * TiendasService for the store that accepts the URL. With none, a message dialog replaces this
 * one; otherwise processListado runs off the UI thread and either hands a wishlist URL from a
 * TiendaAmazonAbstract store to ImportarListaDeseosFragment, sends a single product to
 * ConfirmarFragment, or fills a selectable list through ProductoListadoAdapter. aniadir() combines
 * the adapter's selection with the chosen Lista and the priority button, saves the products not
 * yet stored, then reports to MainActivity or, in any other host, shows a panel to go to the app
 * or close the host.
 */
package com.mirobex.zokea.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.chip.Chip;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.squareup.picasso.Picasso;
import com.varunest.sparkbutton.SparkButton;
import com.varunest.sparkbutton.SparkEventListener;
import com.mirobex.zokea.AddFromBrowserActivity;
import com.mirobex.zokea.MainActivity;
import com.mirobex.zokea.MainActivity_;
import com.mirobex.zokea.R;
import com.mirobex.zokea.entities.Lista;
import com.mirobex.zokea.entities.Pais;
import com.mirobex.zokea.entities.Producto;
import com.mirobex.zokea.entities.ProductoVariante;
import com.mirobex.zokea.services.RemoteDatabaseService;
import com.mirobex.zokea.services.UtilsService;
import com.mirobex.zokea.services.tiendas.TiendaAmazonAbstract;
import com.mirobex.zokea.services.tiendas.TiendaInterface;
import com.mirobex.zokea.services.tiendas.TiendasService;
import com.mirobex.zokea.utils.Analytics;
import com.mirobex.zokea.utils.Constantes;
import com.mirobex.zokea.utils.Prefs_;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;
import org.androidannotations.api.BackgroundExecutor;

@EFragment(R.layout.fragment_procesando_url)
public class ProcesandoURLFragment extends DialogFragment {

    private static final String ARG_URL = "url";
    private static final String TAG = "ProcesandoURLFragment";
    /**
     * Holds the user's country code, which guardarProducto turns into the Pais used to create each
     * new product and its reduced remote copy.
     */
    @Pref
    Prefs_ prefs;
    @Bean
    TiendasService tiendasService;
    @Bean
    RemoteDatabaseService remoteDatabaseService;
    @Bean
    Analytics analytics;
    /**
     * One of three panels, with procesandoListView and confirmarSeguir; the progress panel is
     * hidden when either the product list or the confirmation panel is shown.
     */
    @ViewById(R.id.procesando_url)
    View procesandoView;
    @ViewById(R.id.procesando_url_listado)
    View procesandoListView;

    @ViewById(R.id.recycler_view)
    RecyclerView rv;
    /**
     * Created by updateList only when the URL yields more than one product; aniadir reads its
     * selection.
     */
    ProductoListadoAdapter adapter;
    @ViewById(R.id.tiendaLogo)
    ImageView tiendaLogo;
    @Bean
    UtilsService utilsService;
    @ViewById(R.id.confirmarseguir)
    View confirmarSeguir;

    @ViewById(R.id.prioritario)
    SparkButton prioritario;
    @ViewById(R.id.btnAniadirProductos)
    Button btnAniadir;
    @ViewById(R.id.btnCancelarCerrar)
    Button btnCancelar;
    @ViewById(R.id.lista_asociada)
    Chip chipLista;

    @FragmentArg(ARG_URL)
    String url;
    /**
     * List chosen in the association dialog and assigned to every product saved by aniadir; null
     * leaves each product's list untouched.
     */
    Lista lista = null;

    /**
     * Set only by newInstanceFromHome, directly on the instance rather than through the arguments
     * Bundle, so it lives as long as this instance (kept across configuration changes by
     * setRetainInstance). The other factories leave it null, which the no-store dialog treats like
     * false.
     */
    Boolean addFromHome;
    Boolean addFromInternalBrowser;

    public ProcesandoURLFragment() {

    }

    /**
     * Setting addFromHome makes accepting the no-store message leave the host as it is instead of
     * resetting MainActivity or finishing the host.
     */
    public static ProcesandoURLFragment newInstanceFromHome(String url) {
        ProcesandoURLFragment fragment = new ProcesandoURLFragment_();
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);

        fragment.addFromHome = true;

        fragment.setArguments(args);

        fragment.setRetainInstance(true);
        return fragment;
    }

    /**
     * Unlike newInstanceFromHome, this factory and the next pass the flag only in the arguments,
     * under "fromIntent", and leave the addFromHome field null.
     */
    public static ProcesandoURLFragment newInstance(String url, boolean addFromHome) {
        ProcesandoURLFragment fragment = new ProcesandoURLFragment_();
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        args.putBoolean("fromIntent", addFromHome);

        fragment.setArguments(args);

        fragment.setRetainInstance(true);
        return fragment;
    }

    /**
     * Same as the two-argument factory, with the internal browser flag also stored in the
     * arguments.
     */
    public static ProcesandoURLFragment newInstance(String url, boolean addFromHome, boolean addFromInternalBrowser) {
        ProcesandoURLFragment fragment = new ProcesandoURLFragment_();
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        args.putBoolean("fromIntent", addFromHome);
        args.putBoolean("addFromInternalBrowser", addFromInternalBrowser);

        fragment.setArguments(args);

        fragment.setRetainInstance(true);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The dialog returned by super has no content view yet, which requestFeature needs, since
        // it throws once content has been set.
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    @Override
    public void onResume() {
        Window window = getDialog().getWindow();

        Point size = new Point();
        Display display = window.getWindowManager().getDefaultDisplay();
        display.getSize(size);

        int width = size.x;

        // The dialog takes 90% of the display width, truncated by the cast, e.g. 1081 px gives
        // 972.9 and so 972 px; its height wraps the content.
        window.setLayout((int) (width * 0.9), ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);

        super.onResume();

    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog d = getDialog();

        // The status bar colour, and the rule that neither back nor an outside touch closes the
        // dialog, are applied only on API 21 and above.
        if (d != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            d.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            d.getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
            d.setCanceledOnTouchOutside(false);
            d.setCancelable(false);
        }
    }

    @Click(R.id.btnCancelarCerrar)
    void cancelar() {
        dismiss();
        if (getActivity() instanceof AddFromBrowserActivity) {
            getActivity().finish();
        }
    }

    @Click(R.id.lista_asociada)
    void asociarListaClick() {

        associateListaShowDialog();
    }

    /**
     * Lists every saved Lista for picking. With none, it offers to create one and, once created,
     * calls itself again so the new list can be picked.
     */
    public void associateListaShowDialog() {

        List<Lista> listas = Lista.listAll(Lista.class);

        if (listas == null || listas.isEmpty()) {

            new MaterialDialog.Builder(getActivity())
                    .title(R.string.producto_asociar_lista_title)
                    .content(R.string.producto_asociar_lista_content)
                    .positiveText(R.string.producto_asociar_lista_positive)
                    .onPositive((dialog, which) -> Lista.crearLista(getActivity(), o -> associateListaShowDialog()))
                    .show();
        } else {

            // Picking an item stores it in lista and switches the chip to its name and the on
            // colour; the positive button creates another list and reopens this dialog so it
            // appears among the items.
            MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity())
                    .title(R.string.producto_asociar_lista_title)
                    .items(listas)
                    .itemsCallback((dialog, itemview, which, text) -> {
                        lista = listas.get(which);

                        chipLista.setText(lista.nombre);
                        chipLista.setChipBackgroundColorResource(R.color.chip_on);
                        dialog.dismiss();
                    })
                    .positiveColor(getActivity().getResources().getColor(R.color.colorPrimary))
                    .positiveText(R.string.producto_asociar_lista_positive)
                    .onPositive((dialog, which) -> Lista.crearLista(getActivity(), o -> associateListaShowDialog()));

            // The remove option appears only once a list is chosen; it resets lista to null and
            // restores the chip text and off colour, so aniadir then leaves product lists
            // untouched.
            if (lista != null) {
                builder
                        .negativeText(getActivity().getString(R.string.producto_asociar_quitar_lista, lista.nombre))
                        .onNegative((dialog1, which) -> {
                            lista = null;
                            chipLista.setText(R.string.sin_lista_asociada);
                            chipLista.setChipBackgroundColorResource(R.color.chip_off);
                        });
            }

            utilsService.runOnUISafe(getActivity(), o -> builder.show());
        }
    }

    /**
     * Does nothing when no product is selected; the adapter also disables the button in that case.
     */
    @Click(R.id.btnAniadirProductos)
    void aniadir() {

        Set<Producto> productos = adapter.getSelected();
        long productoId = -1;
        if (productos != null && productos.size() > 0) {

            for (Producto producto : productos) {

                if (lista != null) {
                    producto.lista = lista;
                }

                // Every selected product gets the button's current state, so an unchecked button
                // sets prioritario to false on all of them.
                producto.prioritario = prioritario.isChecked();

                Log.d(TAG, producto.toString());

                // guardarProducto is false for products that already exist, so productoId ends as
                // the id of the first newly created product in the set's HashMap order, not the
                // order shown, or -1 when every selected product was already saved.
                if (guardarProducto(producto) && productoId == -1) {
                    productoId = producto.getId();
                }
            }

            if (getActivity() instanceof MainActivity) {
                dismiss();

                if (productoId != -1) {
                    // Singular versus plural follows how many were selected, not how many were
                    // new: with three selected and one new, the plural message is shown with the
                    // id of that one.
                    if (productos.size() == 1) {
                        ((MainActivity) getActivity()).initializeFragmentProductAdded(getString(R.string.procesando_producto_aniadido_singular), productoId);
                    } else {
                        ((MainActivity) getActivity()).initializeFragmentProductAdded(getString(R.string.procesando_producto_aniadido_plural), productoId);
                    }
                }else {
                    ((MainActivity) getActivity()).initializeFragment(getString(R.string.procesando_no_producto_aniadido));
                }

            } else {


                confirmAddFromBrowserOrExit();
            }
        }
    }

    /**
     * Leaves the dialog open and swaps both processing panels for the confirmation panel, whose
     * buttons lead to irAZokea or seguirNavegador.
     */
    void confirmAddFromBrowserOrExit() {
        procesandoView.setVisibility(View.GONE);
        procesandoListView.setVisibility(View.GONE);
        confirmarSeguir.setVisibility(View.VISIBLE);

    }

    @Click(R.id.irAZokea)
    void irAZokea() {
        dismiss();
        Intent i = new Intent(getActivity(), MainActivity_.class);
        // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity in the task, removing the
        // activities above it, instead of stacking a new instance.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        getActivity().startActivity(i);
    }

    @Click(R.id.seguirNavegador)
    void seguirNavegador() {
        dismiss();
        getActivity().finish();
    }

    @AfterViews
    void initializeView() {

        RecyclerView.LayoutManager llm = new LinearLayoutManager(getActivity());
        rv.setLayoutManager(llm);

        // Only switching the button on gives feedback; aniadir reads the state later through
        // isChecked(), not from this listener.
        prioritario.setEventListener(new SparkEventListener() {
            @Override
            public void onEvent(ImageView button, boolean buttonState) {
                if (buttonState) {
                    // Button is active
                    Snackbar.make(getView(), "Los productos seleccionados serán prioritarios", Snackbar.LENGTH_SHORT).show();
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

    @AfterViews
    void process() {

        // Every path below needs the host for dialogs, casts or finishing, so nothing runs without
        // one.
        if (getActivity() == null) {
            return;
        }
        Log.d(TAG, "Procesando url : " + url);

        final TiendaInterface tienda = tiendasService.getTiendaByURL(url);

        if (tienda == null) {

            // Captured now because the show listener below dismisses this fragment, after which
            // getActivity() returns null; the button callbacks use this reference instead.
            final Activity activity = getActivity();

            // The message dialog replaces this one, which is dismissed as soon as it shows.
            // Accepting resets MainActivity or finishes any other host unless addFromHome is true;
            // the tutorial button finishes only hosts other than MainActivity.
            new MaterialDialog.Builder(getActivity())
                    .onNegative((dialog, which) -> {
                        if (dialog != null && dialog.getContext() != null) {
                            if (addFromHome == null || !addFromHome) {
                                if (activity != null) {
                                    if (activity instanceof MainActivity) {
                                        ((MainActivity) activity).initializeFragment();
                                    } else {
                                        activity.finish();
                                    }
                                }
                            }
                        }
                        dialog.dismiss();
                    })
                    .negativeText(R.string.aceptar)
                    .neutralText(R.string.ver_tutorial)
                    .onNeutral((dialog, which) -> {

                        utilsService.showTutorial(dialog.getContext(), Constantes.TUTORIAL_NAVEGADOR, null);
                        if (activity != null) {
                            if (!(activity instanceof MainActivity)) {
                                activity.finish();
                            }
                        }
                    })
                    .showListener(dialog -> {
                        dismiss();
                    })
                    .title(R.string.procesando_no_tienda_encontrada)
                    .show();
        } else {

            Log.d(TAG, url + " aceptada por " + tienda.getNombre());

            tiendaLogo.setImageResource(tienda.getResourceIdLogo());

            // processListado is @Background, so this call returns at once and the store is queried
            // on the background executor while the logo and progress panel stay visible.
            processListado(url, tienda);
        }
    }

    @Click(R.id.cancelarProceso)
    void cancelarProceso() {
        if (getActivity() != null && isAdded()) {
            // The id matches the one on processListado, and true interrupts a task that is already
            // running.
            BackgroundExecutor.cancelAll("processListado", true);
            // Once dismissed, a late result is dropped by the isAdded checks in processListado.
            // As on the other paths, MainActivity returns to its home and any other host is closed.
            dismiss();
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).initializeFragment(getString(R.string.procesando_analisis_cancelado));
            } else {
                getActivity().finish();
            }
        }
    }

    /**
     * Runs on the AndroidAnnotations BackgroundExecutor; the serial key makes calls run one after
     * another, and the id lets cancelarProceso cancel them.
     */
    @Background(id = "processListado", serial = "processListado")
    public void processListado(String url, TiendaInterface tienda) {

        // A store of this kind may read a wishlist id from the URL; a non-empty id skips product
        // fetching entirely and returns after handing the URL over.
        if (tienda != null && tienda instanceof TiendaAmazonAbstract) {

            final TiendaAmazonAbstract tiendaAmazon = (TiendaAmazonAbstract) tienda;

            String wishlistId = tiendaAmazon.extractWishlistID(url);

            if (!TextUtils.isEmpty(wishlistId)) {

                ImportarListaDeseosFragment fragment = ImportarListaDeseosFragment.newInstance(url, tiendaAmazon);

                if (getActivity() instanceof MainActivity) {
                    // In MainActivity the import fragment is shown on the UI thread and this
                    // dialog closed; other hosts start MainActivity with the URL and the store
                    // code as extras.
                    utilsService.runOnUISafe(getActivity(), o -> { ((MainActivity) getActivity()).showFragmentAnyDevice(fragment, null); dismiss(); });
                } else {

                    Intent i = new Intent(getActivity(), MainActivity_.class);
                    i.putExtra("url_wishlist", url);
                    i.putExtra("tienda", tienda.getCodigo().getCodigo());

                    startActivity(i);

                }

                return;
            }
        }


        List<Producto> productos = null;
        // Any exception from the store is logged to Crashlytics with the store name and URL,
        // reported on the UI thread, and ends processing after the dismiss.
        try {
            productos = tienda.getProductos(url);
        } catch (Exception e) {

            FirebaseCrashlytics.getInstance().log("Procesando listado para " + tienda.getNombre() + ", url: " + url);
            FirebaseCrashlytics.getInstance().recordException(e);

            utilsService.runOnUISafe(getActivity(), (obj) -> {

                // The fragment may have been cancelled or dismissed while the store was queried;
                // once detached it shows nothing.
                if (!isAdded()) {
                    return;
                }

                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).initializeFragment(getString(R.string.error_obteniendo_datos));
                } else {
                    // Outside MainActivity the exception message is shown, and accepting it opens
                    // MainActivity.
                    new MaterialDialog.Builder(getActivity())
                            .title(R.string.error_obteniendo_datos)
                            .content(e.getMessage())
                            .positiveText(R.string.aceptar)
                            .onPositive((dialog, which) -> {
                                if (getActivity() != null) {
                                    if (getActivity().getApplicationContext() != null) {
                                        startActivity(new Intent(getActivity().getApplicationContext(), MainActivity_.class));
                                    }
                                }
                            })
                            .show();
                }
            });

            dismiss();
            return;
        }

        if (productos != null && !productos.isEmpty()) {

            // A single product skips the list and goes straight to ConfirmarFragment through the
            // host; a host other than MainActivity is cast to AddFromBrowserActivity.
            if (productos.size() == 1) {

                final Producto producto = productos.get(0);

                utilsService.runOnUISafe(getActivity(),
                        (obj) -> {

                            if (!isAdded()) {
                                return;
                            }


                            dismiss();
                            ConfirmarFragment fragment = ConfirmarFragment.newInstance(producto);

                            if (getActivity() instanceof MainActivity) {
                                ((MainActivity) getActivity()).showDialogFragment(fragment);
                            } else {
                                ((AddFromBrowserActivity) getActivity()).showDialogFragment(fragment);

                            }

                        });

            } else {

                // Two or more products fill the selectable list.
                updateList(productos);
            }
        }
    }

    /**
     * Saves only products not stored locally: create builds it with the user's country,
     * updateProduct gets a callback that writes the reduced product to the remote database, and a
     * backup is requested. Returns true for a new product and false for one that already exists,
     * which aniadir uses to choose the id it reports.
     */
    private boolean guardarProducto(final Producto p) {
        if (!p.exists()) {
            p.create(Pais.fromCodigo(prefs.pais().get()));

            tiendasService.updateProduct(p, (object) -> {

                remoteDatabaseService.writeProducto(p.getProductoReducido(Pais.fromCodigo(prefs.pais().get())), null);
            }, null);

            utilsService.requestBackup(getActivity());
        } else {
            return false;
        }

        return true;
    }

    /**
     * Skipped once the fragment is detached. Each call builds a new adapter, so the selection and
     * the first-item default start over.
     */
    public void updateList(List<Producto> productos) {

        if (!isAdded()) {
            return;
        }

        procesandoView.setVisibility(View.GONE);
        procesandoListView.setVisibility(View.VISIBLE);

        // The adapter keeps this fragment to reach utilsService and btnAniadir while binding.
        adapter = new ProductoListadoAdapter(productos, this);

        if (rv != null) {
            rv.setAdapter(adapter);
        }
    }

    /**
     * Binds products into selectable cards and keeps the selection in hashSelected, which the
     * fragment reads through getSelected when adding. The add button's label and enabled state
     * follow the selection count after every bind and every tap.
     */
    static class ProductoListadoAdapter extends RecyclerView.Adapter<ProductoListadoViewHolder> {

        List<Producto> productos;
        ProcesandoURLFragment fragment;
        Activity activity;

        boolean hasSelectedFirst = false;

        /**
         * Used as a set: only true is stored and deselection removes the key, so size() is the
         * selected count. Lookups rely on Producto's equals and hashCode.
         */
        HashMap<Producto, Boolean> hashSelected = new HashMap<>();

        ProductoListadoAdapter(List<Producto> productos, ProcesandoURLFragment fragment) {
            this.productos = productos;
            this.fragment = fragment;
            activity = fragment.getActivity();
        }

        int countSelectedItems() {
            return hashSelected.size();
        }

        /**
         * Returns the map's live key set, not a copy, so later taps change what a caller sees.
         */
        Set<Producto> getSelected() {
            return hashSelected.keySet();
        }

        @Override
        public int getItemCount() {
            return productos.size();
        }

        @Override
        public ProductoListadoViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.producto_listado, viewGroup, false);
            return new ProductoListadoViewHolder(v);
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
        }

        @Override
        public void onBindViewHolder(final ProductoListadoViewHolder holder, int position) {
            final Producto p = productos.get(position);

            if (p.variantes == null || p.variantes.isEmpty()) {
                holder.productoVariantes.setVisibility(View.GONE);
            } else {
                // Each variant becomes a "name:value" line, e.g. two variants give
                // "Color:Rojo\nTalla:M\n" with a trailing line break; with no variants the text
                // view is hidden instead.
                StringBuffer variante = new StringBuffer();

                for (ProductoVariante pv : p.variantes) {
                    variante.append(pv.variante).append(":").append(pv.valor);
                    variante.append("\n");
                }

                holder.productoVariantes.setVisibility(View.VISIBLE);
                holder.productoVariantes.setText(variante.toString());

            }
            holder.productoNombre.setText(p.nombre);
            holder.productoPrecio.setText(fragment.utilsService.formatPrice(p));
            Picasso.with(activity)
                    .load(p.imagenUrl)
                    .into(holder.productoImagen);

            fragment.utilsService.applyCardBackgroundSelected(fragment.getActivity(), holder.cardView);

            // Recycled holders take the selection state of the bound product
            holder.selected = hashSelected.containsKey(p);

            // Only the first item is selected by default, and only once
            if (!hasSelectedFirst && position == 0) {

                // Because hasSelectedFirst stays true, a first item the user deselected is not
                // reselected when it is scrolled back into view.
                hasSelectedFirst = true;
                holder.selected = true;
                hashSelected.put(p, true);

            }

            // Zero selected disables the button with the plain uppercase label; otherwise the
            // label carries the count, e.g. confirmar_aniadir formatted with 2 for two products.
            if (countSelectedItems() == 0) {
                fragment.btnAniadir.setText(fragment.getString(R.string.aniadir).toUpperCase());
                fragment.btnAniadir.setEnabled(false);
            } else {
                fragment.btnAniadir.setText(fragment.getString(R.string.confirmar_aniadir, countSelectedItems()));
                fragment.btnAniadir.setEnabled(true);
            }

            holder.cardView.setSelected(holder.selected);

            // The listener captures this bind's product, and rebinding replaces it, so a tap
            // always toggles the product currently shown in the card.
            holder.cardView.setOnClickListener(view -> {

                holder.selected = !holder.selected;

                if (holder.selected) {
                    hashSelected.put(p, true);
                } else {
                    hashSelected.remove(p);
                }

                if (countSelectedItems() == 0) {
                    fragment.btnAniadir.setText(fragment.getString(R.string.aniadir).toUpperCase());
                    fragment.btnAniadir.setEnabled(false);
                } else {
                    fragment.btnAniadir.setText(fragment.getString(R.string.confirmar_aniadir, countSelectedItems()));
                    fragment.btnAniadir.setEnabled(true);
                }

                holder.cardView.setSelected(holder.selected);
            });
        }
    }

    /**
     * Looks up the card's views once per holder; selected mirrors whether the bound product is in
     * hashSelected and is reset on every bind.
     */
    static class ProductoListadoViewHolder extends RecyclerView.ViewHolder {

        ImageView productoImagen;
        TextView productoNombre;
        TextView productoPrecio;
        TextView productoVariantes;
        boolean selected;
        CardView cardView;

        public ProductoListadoViewHolder(View itemView) {
            super(itemView);
            productoNombre = (TextView) itemView.findViewById(R.id.producto_nombre);
            productoPrecio = (TextView) itemView.findViewById(R.id.producto_precio);
            productoVariantes = (TextView) itemView.findViewById(R.id.producto_variantes);
            productoImagen = (ImageView) itemView.findViewById(R.id.producto_imagen);
            cardView = (CardView) itemView.findViewById(R.id.cv);
        }
    }

}
