/*
 * Shows current offers from several shops in a scrolling list, loading them once the fragment's
 * views exist. updateUI sets the toolbar for tablet or phone, attaches an OfertasAdapter, and then
 * either warns that there is no connection or starts loadData behind a progress dialog. loadData
 * reads the offers through remoteDatabaseService, hands them to the adapter and switches between
 * the list and the empty view. The adapter keeps the offers in a SortedList and reaches the
 * fragment's services only through a weak reference. Each offer row opens the shop's page in the
 * browser.
 */
package com.mirobex.zokea.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.snackbar.Snackbar;
import com.squareup.picasso.Picasso;
import com.mirobex.zokea.MainActivity;
import com.mirobex.zokea.R;
import com.mirobex.zokea.entities.Oferta;
import com.mirobex.zokea.services.RemoteDatabaseService;
import com.mirobex.zokea.services.UtilsService;
import com.mirobex.zokea.services.tiendas.TiendaInterface;
import com.mirobex.zokea.services.tiendas.TiendasEnum;
import com.mirobex.zokea.services.tiendas.TiendasService;
import com.mirobex.zokea.utils.Analytics;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;

@EFragment(R.layout.fragment_ofertas) 
public class OfertasFragment extends Fragment {

    /**
     * Each bean is injected in OfertasFragment_.init_ during onCreate, so all of them are set
     * before any view callback runs.
     */
    @Bean
    RemoteDatabaseService remoteDatabaseService;

    @Bean
    Analytics analytics;
    @Bean
    TiendasService tiendasService;
    @Bean
    UtilsService utilsService;

    /**
     * View fields are bound in OfertasFragment_.onViewChanged once the view exists, and are set
     * back to null in onDestroyView.
     */
    @ViewById(R.id.rv)
    RecyclerView rv;
    @ViewById(R.id.lista_nodata)
    View noDataView;

    /**
     * The last list received from readOfertas; a null result leaves it unchanged.
     */
    List<Oferta> ofertas;

    private OfertasAdapter adapter;

    @ViewById(R.id.toolbar)
    Toolbar toolbar;

    @ViewById(R.id.toolbar_tablet)
    View toolbarTablet;

    @ViewById(R.id.toolbar_layout)
    View toolbarLayout;

    @ViewById(R.id.toolbar_tablet_title)
    TextView toolbarTabletTitle;

    /**
     * Instantiates the OfertasFragment_ subclass, not this class, so that bean injection, view
     * binding and the thread switching of the annotated methods take effect. The arguments bundle
     * is empty.
     */
    public static OfertasFragment newInstance() {
        OfertasFragment fragment = new OfertasFragment_();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Runs after the views are bound, and the isAdded guard skips it if the fragment has already
     * been detached by the time it runs.
     */
    @AfterViews
    void updateUI() {
        if (!isAdded())
            return;

        // On a tablet the separate tablet toolbar gets a fixed title; on a phone the standard
        // toolbar is handed to MainActivity instead.
        if (utilsService.isTablet(getActivity())) {
            toolbarTablet.setVisibility(View.VISIBLE);
            toolbarLayout.setVisibility(View.GONE);
            toolbarTabletTitle.setText("Ofertas");
        } else {
            toolbarLayout.setVisibility(View.VISIBLE);
            toolbarTablet.setVisibility(View.GONE);
            ((MainActivity) getActivity()).updateToolbar(toolbar);
        }

        final LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        rv.setLayoutManager(llm);

        adapter = new OfertasAdapter(this);
        rv.setAdapter(adapter);
        // When offline nothing is loaded and no dialog is shown. The indefinite snackbar's action
        // asks MainActivity to set up the fragment again, which is the only retry path here.
        if (!utilsService.dataConnectionAvailable(getActivity())) {
            // Sin conexión a Internet
            Snackbar snackbar = Snackbar.make(this.getView(), "Sin conexi\u00f3n a internet. No se pueden obtener las ofertas.", Snackbar.LENGTH_INDEFINITE);
            snackbar.setAction("ACEPTAR", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MainActivity) getActivity()).initializeFragment();
                }
            });
            snackbar.show();
        } else {
            loadData();
            // The dialog is kept in a field so that the load callback can dismiss it.
            // progress(true, 0) gives an indeterminate spinner.
            dialog = new MaterialDialog.Builder(getActivity())
                    .title("Obteniendo promociones")
                    .content("Estamos accediendo a las promociones actuales en las distintas tiendas")
                    .progress(true, 0)
                    .show();
        }

    }

    /**
     * Runs on a background executor through OfertasFragment_; readOfertas reports its result
     * through the callback rather than a return value.
     */
    @Background
    void loadData() {
        remoteDatabaseService.readOfertas(new UtilsService.Callback() {
            @Override
            public void callback(Object param) {
                if (param==null)
                    return;
                // The raw callback parameter is cast to a list of offers without checking its
                // element type.
                ofertas = (List<Oferta>) param;

                utilsService.runOnUISafe(getActivity(), new UtilsService.Callback() {
                            @Override
                            public void callback(Object param) {
                                // The fragment may have been detached while the offers were
                                // loading, so nothing is touched then.
                                if (!isAdded())
                                    return;

                                if (dialog != null && dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                                // Each call builds a fresh sorted list from the received offers
                                // before the empty check below reads the new count.
                                adapter.setLista(ofertas);
                                updateNoData();
                            }
                        }
                );
            }
        });
    }

    /**
     * Shows exactly one of the empty view and the list, depending on whether the adapter holds any
     * offers.
     */
    @UiThread
    void updateNoData() {
        if (!isAdded())
            return;

        if (adapter.getItemCount() == 0) {
            noDataView.setVisibility(View.VISIBLE);
            rv.setVisibility(View.GONE);
        } else {
            noDataView.setVisibility(View.GONE);
            rv.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Presents offers sorted by end date. The weak reference lets rows reach the fragment's
     * services without the adapter keeping a destroyed fragment alive.
     */
    static class OfertasAdapter extends RecyclerView.Adapter<OfertasViewHolder> {

        WeakReference<OfertasFragment> fWeak;

        /**
         * The unsorted list last passed to setLista.
         */
        List<Oferta> listaOriginal;

        OfertasAdapter(OfertasFragment fragment) {
            this.fWeak = new WeakReference<>(fragment);
        }

        private SortedList<Oferta> lista;

        /**
         * Replaces any previous sorted list with a new one and fills it from newLista in one
         * batch.
         */
        public void setLista(List<Oferta> newLista) {
            this.listaOriginal = newLista;
            this.lista = new SortedList<Oferta>(Oferta.class, new SortedList.Callback<Oferta>() {
                @Override
                public int compare(Oferta lhs, Oferta rhs) {
                    // Offers with an end date come first, earliest first; offers without one
                    // follow, ordered by title ignoring case. For example, a dated offer always
                    // precedes an undated one. Two offers with the same non-null date compare as
                    // 0, because the title is only consulted when both dates are null.
                    if (lhs.fechaHasta != null && rhs.fechaHasta != null) {
                        return lhs.fechaHasta.compareTo(rhs.fechaHasta);
                    } else if (lhs.fechaHasta != null && rhs.fechaHasta == null) {
                        return -1;
                    } else if (lhs.fechaHasta == null && rhs.fechaHasta != null) {
                        return 1;
                    } else {
                        return lhs.titulo.compareToIgnoreCase(rhs.titulo);
                    }
                }

                @Override
                public void onInserted(final int position, final int count) {
                    // Every notification is posted to the activity's UI thread, because
                    // RecyclerView must be told of changes there. The notification is dropped if
                    // the fragment has been collected or has no activity.
                    Fragment fragment = fWeak.get();
                    if (fragment != null && fragment.getActivity() != null) {
                        fragment.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                notifyItemRangeInserted(position, count);
                            }
                        });
                    }
                }

                @Override
                public void onRemoved(final int position, final int count) {
                    Fragment fragment = fWeak.get();
                    if (fragment != null && fragment.getActivity() != null) {
                        fragment.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                notifyItemRangeRemoved(position, count);
                            }
                        });
                    }
                }

                @Override
                public void onMoved(final int fromPosition, final int toPosition) {
                    Fragment fragment = fWeak.get();
                    if (fragment != null && fragment.getActivity() != null) {
                        fragment.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                notifyItemMoved(fromPosition, toPosition);
                            }
                        });
                    }
                }

                @Override
                public void onChanged(final int position, final int count) {
                    Fragment fragment = fWeak.get();
                    if (fragment != null && fragment.getActivity() != null) {
                        fragment.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                notifyItemRangeChanged(position, count);
                            }
                        });
                    }
                }

                @Override
                public boolean areContentsTheSame(Oferta oldItem, Oferta newItem) {
                    // Identity and content are both defined by an exact title match. As a result,
                    // an added offer that compares as 0 with an existing one and has the same
                    // title replaces it instead of adding a new row.
                    return oldItem.titulo.equals(newItem.titulo);
                }

                @Override
                public boolean areItemsTheSame(Oferta item1, Oferta item2) {
                    return areContentsTheSame(item1, item2);
                }
            });

            addAll(listaOriginal);
        }

        @Override
        public int getItemCount() {
            // Reports zero until setLista has created the sorted list.
            return lista != null ? lista.size() : 0;
        }

        @Override
        public OfertasViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.oferta_item, parent, false);
            return new OfertasViewHolder(v);
        }

        @Override
        public void onBindViewHolder(OfertasViewHolder holder, int position) {
            final OfertasFragment fragment = fWeak.get();
            // If the fragment is gone, the row is left unbound.
            if (fragment == null)
                return;

            final Oferta oferta = lista.get(position);
            holder.titulo.setText(oferta.titulo);
            holder.descripcion.setText(oferta.descripcion);
            // Picasso loads the offer image asynchronously into the row's image view.
            Picasso.with(fragment.getActivity()).load(oferta.urlImage).into(holder.imagen);

            // The offer's shop code is mapped to a TiendasEnum, and the service returns the shop
            // that supplies the logo and the link.
            final TiendaInterface tienda = fragment.tiendasService.getTienda(TiendasEnum.fromCodigo(oferta.tienda));

            holder.tienda.setImageResource(tienda.getResourceIdLogo());

            holder.btnNavegador.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both buttons open the same address, which is the shop's getURLAff applied to
                    // the offer's url.
                    fragment.utilsService.openBrowserURL(fragment.getActivity(), tienda.getURLAff(oferta.url));
                }
            });
            holder.btnVer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fragment.utilsService.openBrowserURL(fragment.getActivity(), tienda.getURLAff(oferta.url));
                }
            });

        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
        }

        public Oferta get(int position) {
            return lista.get(position);
        }

        public int add(Oferta item) {
            return lista.add(item);
        }

        public int indexOf(Oferta item) {
            return lista.indexOf(item);
        }

        /**
         * Looks up the item's position by its comparison order and then replaces the item at that
         * position.
         */
        public void updateItem(Oferta item) {
            int index = this.indexOf(item);
            lista.updateItemAt(index, item);
        }

        public void updateItemAt(int index, Oferta item) {
            lista.updateItemAt(index, item);
        }

        /**
         * Batching collects the individual insertions and dispatches them as combined
         * notifications when endBatchedUpdates runs. An empty list produces no notification.
         */
        public void addAll(List<Oferta> items) {
            lista.beginBatchedUpdates();
            for (Oferta item : items) {
                lista.add(item);
            }
            lista.endBatchedUpdates();
        }

        public void addAll(Oferta[] items) {
            addAll(Arrays.asList(items));
        }

        public boolean remove(Oferta item) {
            return lista.remove(item);
        }

        public Oferta removeItemAt(int index) {
            return lista.removeItemAt(index);
        }

        /**
         * Batched so that the removals reach the adapter as a merged notification rather than one
         * per item.
         */
        public void clear() {
            lista.beginBatchedUpdates();
            //remove items at end, to avoid unnecessary array shifting
            while (lista.size() > 0) {
                lista.removeItemAt(lista.size() - 1);
            }
            lista.endBatchedUpdates();
        }


    }

    /**
     * Caches the row's child views once per inflated oferta_item layout, so binding does not look
     * them up again.
     */
    static class OfertasViewHolder extends RecyclerView.ViewHolder {
        CardView cardView;
        TextView titulo;
        ImageView tienda;
        TextView descripcion;
        ImageView imagen;
        Button btnNavegador;
        Button btnVer;

        public OfertasViewHolder(View v) {
            super(v);
            titulo = (TextView) v.findViewById(R.id.oferta_titular);
            tienda = (ImageView) v.findViewById(R.id.oferta_tienda);
            descripcion = (TextView) v.findViewById(R.id.oferta_descripcion);
            imagen = (ImageView) v.findViewById(R.id.oferta_imagen);
            btnNavegador = (Button) v.findViewById(R.id.oferta_navegador);
            btnVer = (Button) v.findViewById(R.id.oferta_ver);
            cardView = (CardView) v.findViewById(R.id.cv);
        }

    }

    /**
     * Progress dialog shown while offers load; it stays null until updateUI runs with a
     * connection.
     */
    private MaterialDialog dialog;

}
