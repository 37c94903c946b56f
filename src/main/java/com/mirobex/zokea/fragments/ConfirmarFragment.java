/*
 * Dialog that lists products for confirmation before saving them, letting the user deselect items,
 * attach them to a list and mark them as priority. The newInstance factories pack the products
 * into the arguments as an array, and updateUI fills the list with every product selected at the
 * start. Pressing add goes from anadir to procesarProductos, which hands each selected product to
 * guardarProducto on a two-thread pool and waits for the pool before calling finalizarProceso. The
 * worker threads share lista, productoFirst, added and the progress dialog. What happens after
 * saving depends on the host: AddFromBrowserActivity gets a follow-up choice, and MainActivity
 * gets a result screen.
 */
package com.mirobex.zokea.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Point;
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
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.collection.ArraySet;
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
import com.mirobex.zokea.services.RemoteDatabaseService;
import com.mirobex.zokea.services.UtilsService;
import com.mirobex.zokea.services.tiendas.TiendaInterface;
import com.mirobex.zokea.services.tiendas.TiendasEnum;
import com.mirobex.zokea.services.tiendas.TiendasService;
import com.mirobex.zokea.utils.Prefs_;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class ConfirmarFragment
        extends DialogFragment {

  private static final String TAG = "ConfirmarFragment";

  /**
   * Arguments key for the Producto[] every factory stores.
   */
  private static final String PARAM_PRODUCTOS = "productos";

  /**
   * Arguments key for a new list's name, present only when nuevaLista was true.
   */
  private static final String PARAM_NOMBRE_LISTA = "nombre_lista";

  Producto[] productos;

  RecyclerView rv;

  private ProductoListadoAdapter adapter;

  TextView labelProductos;

  boolean fromSearch = false;

  Button btnAnidir;

  Chip chipLista;

  SparkButton prioritario;

  /**
   * List picked in associateListaShowDialog; while null, saved products keep their own lista
   * value.
   */
  Lista lista = null;

  /**
   * First product that any worker thread picks up, used by finalizarProceso for the confirmation
   * text and id.
   */
  Producto productoFirst = null;

  /**
   * Number of products actually created, not duplicates; incremented under a lock on this
   * fragment.
   */
  int added = 0;

  /**
   * Progress dialog created in anadir, advanced once per processed product and dismissed in
   * finalizarProceso.
   */
  MaterialDialog dialog = null;

  View confirmarListado;

  View confirmarSeguir;

  String nombreLista;

  Prefs_ prefs;

  TiendasService tiendasService;

  RemoteDatabaseService remoteDatabaseService;

  UtilsService utilsService;

  public ConfirmarFragment() {

  }

  // Nuevo fragment con un producto
  public static ConfirmarFragment newInstance(Producto producto) {
    ConfirmarFragment fragment = new ConfirmarFragment_();
    Bundle args = new Bundle();
    // A single product is wrapped in a one-element array, so every factory stores the same type
    // under PARAM_PRODUCTOS.
    Producto[] productos = { producto };
    args.putSerializable(PARAM_PRODUCTOS, productos);
    fragment.setArguments(args);
    return fragment;
  }

  // Nuevo fragment con varios productos
  public static ConfirmarFragment newInstance(List<Producto> productos) {
    ConfirmarFragment fragment = new ConfirmarFragment_();
    Bundle args = new Bundle();
    args.putSerializable(PARAM_PRODUCTOS, productos.toArray(new Producto[0]));
    fragment.setArguments(args);
    return fragment;
  }

  // Nuevo fragment con varios productos y, si es una lista nueva, su nombre
  public static ConfirmarFragment newInstance(List<Producto> productos, boolean nuevaLista, String nombreLista) {
    ConfirmarFragment fragment = new ConfirmarFragment_();
    Bundle args = new Bundle();
    args.putSerializable(PARAM_PRODUCTOS, productos.toArray(new Producto[0]));
    if (nuevaLista) {
      args.putString(PARAM_NOMBRE_LISTA, nombreLista);
    }
    fragment.setArguments(args);
    return fragment;
  }


  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    Dialog dialog = super.onCreateDialog(savedInstanceState);
    // request a window without the title
    dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    dialog.setCanceledOnTouchOutside(false);
    // Neither back nor an outside touch closes the dialog; only cancelar, irAZokea,
    // seguirNavegador or finalizarProceso dismiss it.
    dialog.setCancelable(false);
    return dialog;
  }

  @Override
  public void onResume() {
    // Store access variables for window and blank point
    Window window = getDialog().getWindow();
    Point size = new Point();
    // Store dimensions of the screen in `size`
    Display display = window.getWindowManager().getDefaultDisplay();
    display.getSize(size);
    // Set the width of the dialog proportional to 90% of the screen width
    window.setLayout((int) (size.x * 0.90), WindowManager.LayoutParams.WRAP_CONTENT);
    window.setGravity(Gravity.CENTER);
    // Call super onResume after sizing
    super.onResume();
  }

  void updateUI() {
    // A null or empty array leaves the list, button and labels untouched.
    if (productos != null && productos.length > 0) {
      adapter = new ProductoListadoAdapter(productos, this);

      LinearLayoutManager llm = new LinearLayoutManager(getActivity());
      rv.setLayoutManager(llm);
      rv.setAdapter(adapter);
      // The adapter starts with everything selected, so the count equals the array length; with 3
      // products the button shows 3 and the plural text is used.
      btnAnidir.setText(getString(R.string.confirmar_aniadir, productos.length));
      if (productos.length > 1) {
        labelProductos.setText(getString(R.string.confirmar_texto_confirmacion_multiple,
                productos.length));
      } else {
        labelProductos.setText(R.string.confirmar_texto_confirmacion_simple);
      }

      prioritario.setEventListener(new SparkEventListener() {
        @Override
        public void onEvent(ImageView button, boolean buttonState) {
          // The toast appears only when priority is switched on; the checked state itself is read
          // later by each save task.
          if (buttonState) {
            Toast.makeText(getActivity(), "Los productos seleccionados serán prioritarios",
                    Toast.LENGTH_SHORT).show();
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
  }

  void asociarListaClick() {
    associateListaShowDialog();
  }

  public void associateListaShowDialog() {
    final List<Lista> listas = Lista.listAll(Lista.class);
    // With no lists, the only option is to create one; the creation callback reopens this method,
    // which then shows the picker.
    if (listas == null || listas.isEmpty()) {
      new MaterialDialog.Builder(getActivity())
              .title(R.string.producto_asociar_lista_title)
              .content(R.string.producto_asociar_lista_content)
              .positiveText(R.string.producto_asociar_lista_positive)
              .onPositive((dialog, which) -> Lista.crearLista(getActivity(), ignore -> associateListaShowDialog()))
              .show();
    } else {
      MaterialDialog.Builder dialog = new MaterialDialog.Builder(getActivity())
              .title(R.string.producto_asociar_lista_title)
              .items(listas)
              .theme(utilsService.getDialogTheme(getActivity()))
              .itemsCallback((dialog1, v, which, text) -> {
                // which indexes listas directly because the items were given to the dialog in that
                // order.
                lista = listas.get(which);
                chipLista.setText(lista.nombre);
                chipLista.setChipBackgroundColorResource(R.color.chip_on);
                dialog1.dismiss();
              })
              .positiveColor(getActivity().getResources().getColor(R.color.colorPrimary))
              .positiveText(R.string.producto_asociar_lista_positive)
              .onPositive((dialog12, which) -> Lista.crearLista(getActivity(), ignore -> associateListaShowDialog()));
      // The remove option appears only when a list is already chosen, and choosing it resets the
      // chip to its empty state.
      if(lista != null) {
        dialog.negativeText(getActivity().getString(R.string.producto_asociar_quitar_lista, lista.nombre))
                .onNegative((dialog13, which) -> {
                  lista = null;
                  chipLista.setText(R.string.sin_lista_asociada);
                  chipLista.setChipBackgroundColorResource(R.color.chip_off);
                });
      }
      utilsService.runOnUISafe(getActivity(), (ignore -> dialog.show()));
    }
  }

  void cancelar() {
    // Inside AddFromBrowserActivity, cancelling closes the whole activity; elsewhere it only
    // closes this dialog.
    if (getActivity() instanceof AddFromBrowserActivity) {
      getActivity().finish();
    } else {
      dismiss();
    }
  }

  void confirmAddFromBrowserOrExit() {
    // Replaces the product list with the follow-up choice between irAZokea and seguirNavegador.
    confirmarListado.setVisibility(View.GONE);
    confirmarSeguir.setVisibility(View.VISIBLE);
  }

  void irAZokea() {
    dismiss();
    Intent intent = new Intent(getActivity(), MainActivity_.class);
    // Together these flags bring an existing MainActivity in the back stack to the front and clear
    // the activities above it, rather than stacking a new one.
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    getActivity().startActivity(intent);
  }

  void seguirNavegador() {
    dismiss();
    getActivity().finish();
  }

  void anadir() {
    Set<Producto> seleccionados = adapter.getSelected();
    // With nothing selected, the button is disabled and a warning is shown; nothing is saved.
    if (seleccionados.isEmpty()) {
      btnAnidir.setEnabled(false);
      new MaterialDialog.Builder(getActivity())
              .title(R.string.confirmar_aniadir_dialog_title)
              .content(R.string.confirmar_aniadir_dialog_content)
              .positiveText(R.string.aceptar)
              .onPositive((dialog, which) -> dialog.dismiss())
              .show();
    } else {
      // Botón anidir
      btnAnidir.setEnabled(true);

      // The progress maximum is the selection size and each guardarProducto adds one, so the bar
      // is full once every product has been handled.
      dialog = new MaterialDialog.Builder(getActivity())
              .content(R.string.confirmar_anadiendo_productos)
              .progress(false, seleccionados.size())
              .show();

      procesarProductos(seleccionados);
    }
  }

  void procesarProductos(Set<Producto> productosParaGuardar) {
    // Each product becomes one task, with at most two running at a time.
    ExecutorService executor = Executors.newFixedThreadPool(2);
    // Reset so a second run does not carry over the previous first product or count.
    productoFirst = null;
    added = 0;
    for (Producto producto : productosParaGuardar) {
      executor.execute(() -> {
        if (productoFirst == null) {
          productoFirst = producto;
        }

        // The chosen list overrides the product's list only when one was picked.
        if (lista != null) {
          producto.lista = lista;
        }

        producto.prioritario = prioritario.isChecked();

        Log.d(TAG, "Guardando " + producto.nombre);
        guardarProducto(producto);
      });
    }

    // Stops new tasks from being accepted while queued ones still run.
    executor.shutdown();
    try {
      Log.d(TAG, "Esperando finalización de los hilos");
      // Waits at most one minute for the save tasks, then cancels the remaining ones
      if (!executor.awaitTermination(1, TimeUnit.MINUTES)) {
        Log.w(TAG, "Finalización no correcta de hilos");
        executor.shutdownNow();
      } else {
        Log.d(TAG, "Hilos finalizados");
      }
    } catch (InterruptedException e) {
      FirebaseCrashlytics.getInstance().recordException(e);
      Log.e(TAG, "Error esperando finalización de los hilos", e);
    }

    finalizarProceso(productosParaGuardar);
  }

  void guardarProducto(Producto producto) {

    TiendaInterface tda = tiendasService.getTienda(producto);
    boolean existe = producto.exists();
    if (!existe) {
      Log.d(TAG, "Creando " + producto.nombre + " en " + tda.getNombre());
      producto.create(Pais.fromCodigo(prefs.pais().get()));
      // Two worker threads can create products at once, so the counter is updated under a lock.
      synchronized (this) {
        added = added + 1;
      }
    } else {
      Log.d(TAG, "Producto " + producto.nombre + " ya existe en " + producto.tienda);
      // The product name is cut to its first 20 characters; a 25-character name shows only 20.
      Snackbar.make(getView(), getString(
              R.string.confirmar_producto_duplicado,
              producto.nombre.length() > 20 ? TextUtils.substring(producto.nombre, 0, 20) : producto.nombre,
              tda.getNombre()), Snackbar.LENGTH_LONG)
              .show();
    }

    // Duplicates advance the bar too, so progress counts products handled, not products created.
    utilsService.runOnUISafe(getActivity(), (ignore -> dialog.incrementProgress(1)));

    // Only newly created products are refreshed through the store service, and the callback then
    // writes their reduced form, for the saved country, to the remote database.
    if (!existe) {
      tiendasService.updateProduct(producto, ignore -> {
        remoteDatabaseService.writeProducto(
                producto.getProductoReducido(Pais.fromCodigo(prefs.pais().get())),
                null);
      }, null);
    }
  }

  void finalizarProceso(Set<Producto> productosParaGuardar) {
    // Skips all UI work if the fragment was detached while the tasks ran.
    if (isAdded() && getActivity() != null) {
      dialog.dismiss();
      if (getActivity() instanceof AddFromBrowserActivity) {
        confirmAddFromBrowserOrExit();
      } else {
        dismiss();
        // A success message is shown only when something was created and the first product has an
        // id. With 3 selected and 2 created, the plural text shows 2; with one selected, the
        // singular text shows its name. Otherwise MainActivity just reloads its fragment.
        if (added > 0 && productoFirst != null && productoFirst.getId() != null) {
          ((MainActivity) getActivity()).initializeFragmentProductAdded(
                  productosParaGuardar.size() > 1 ?
                          getString(R.string.confirmar_confirmacion_plural, added) :
                          getString(R.string.confirmar_confirmacion_singular, productoFirst.nombre),
                  productoFirst.getId());
        } else {
          ((MainActivity) getActivity()).initializeFragment();
        }
      }
    }
  }

  /**
   * Caches the views of one producto_listado row so binding does not look them up again.
   */
  static class ProductoListadoViewHolder extends RecyclerView.ViewHolder {

    TextView productoNombre;

    TextView productoVariantes;

    ImageView productoImagen;

    ImageView productoTienda;

    TextView productoPrecio;

    CardView cardView;


    ProductoListadoViewHolder(View itemView) {
      super(itemView);
      productoNombre = (TextView) itemView.findViewById(R.id.producto_nombre);
      productoPrecio = (TextView) itemView.findViewById(R.id.producto_precio);
      productoVariantes = (TextView) itemView.findViewById(R.id.producto_variantes);
      productoImagen = (ImageView) itemView.findViewById(R.id.producto_imagen);
      productoTienda = (ImageView) itemView.findViewById(R.id.producto_tienda);
      cardView = (CardView) itemView.findViewById(R.id.cv);
    }

  }

  /**
   * Holds the selection set that anadir reads through getSelected, and updates the fragment's add
   * button whenever a card is toggled.
   */
  static class ProductoListadoAdapter extends RecyclerView.Adapter<ProductoListadoViewHolder> {

    List<Producto> productos;

    ConfirmarFragment confirmarFragment;

    Activity activity;

    Set<Producto> productosSelected;

    ProductoListadoAdapter(Producto[] productos, ConfirmarFragment fragment) {
      this.productos = Arrays.asList(productos);
      // Every product starts selected; the set is sized to the product count.
      this.productosSelected = new ArraySet<>(this.productos.size());
      this.productosSelected.addAll(this.productos);
      this.confirmarFragment = fragment;
      this.activity = fragment.getActivity();
    }

    int countSelectedItems() {
      return getSelected().size();
    }

    Set<Producto> getSelected() {
      return productosSelected;
    }

    @Override
    public int getItemCount() {
      return productos.size();
    }

    @Override
    public ProductoListadoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.producto_listado, parent, false);
      return new ProductoListadoViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ProductoListadoViewHolder holder, int i) {
      final Producto p = productos.get(i);
      holder.productoVariantes.setVisibility(View.GONE);
      holder.productoNombre.setText(p.nombre);
      holder.productoPrecio.setText(confirmarFragment.utilsService.formatPrice(p));
      Picasso.with(activity).load(p.imagenUrl).into(holder.productoImagen);
      confirmarFragment.utilsService.applyCardBackgroundSelected(confirmarFragment.getActivity(), holder.cardView);
      // The card's selected state mirrors membership in the set, so a recycled row shows the right
      // state.
      holder.cardView.setSelected(productosSelected.contains(p));
      // The store logo comes from the product's store code.
      TiendaInterface tienda = confirmarFragment.tiendasService.getTienda(TiendasEnum.fromCodigo(p.tienda));
      holder.productoTienda.setVisibility(View.VISIBLE);
      holder.productoTienda.setImageResource(tienda.getResourceIdLogo());

      holder.cardView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {

          // A tap toggles the product in or out of the selection.
          if (productosSelected.contains(p)) {
            productosSelected.remove(p);
          } else {
            productosSelected.add(p);
          }
          // With zero selected, the button shows the plain add text and is disabled; otherwise it
          // shows the count, so deselecting one of 3 shows 2.
          if (countSelectedItems() == 0) {
            confirmarFragment.btnAnidir.setText(confirmarFragment
                    .getString(R.string.aniadir).toUpperCase());
            confirmarFragment.btnAnidir.setEnabled(false);
          } else {
            confirmarFragment.btnAnidir.setText(confirmarFragment
                    .getString(R.string.confirmar_aniadir, countSelectedItems()));
            confirmarFragment.btnAnidir.setEnabled(true);
          }
          holder.cardView.setSelected(productosSelected.contains(p));
        }
      });
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
      super.onAttachedToRecyclerView(recyclerView);
    }

  }

}
