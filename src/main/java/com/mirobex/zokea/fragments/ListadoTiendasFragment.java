/*
 * Shows a searchable list of stores for the country saved in preferences, usable as a dialog, as a
 * full screen or embedded in a home panel. The generated subclass fills the view fields and
 * services, then calls updateViews to set up the toolbars for the device type and attach the
 * adapter. Search text from a MaterialSearchView goes through onQueryTextChange into the adapter's
 * filter. The filter adds or removes items in a SortedList, checking each one against an
 * unfiltered copy of all stores. The adapter puts favourite stores first. Toggling a star saves
 * the change through the store, rereads the favourites set from preferences and moves the row.
 */
package com.mirobex.zokea.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;
import androidx.recyclerview.widget.SortedListAdapterCallback;

import com.google.android.material.snackbar.Snackbar;
import com.miguelcatalan.materialsearchview.MaterialSearchView;
import com.varunest.sparkbutton.SparkButton;
import com.varunest.sparkbutton.SparkEventListener;
import com.mirobex.zokea.MainActivity;
import com.mirobex.zokea.R;
import com.mirobex.zokea.entities.Pais;
import com.mirobex.zokea.services.UtilsService;
import com.mirobex.zokea.services.tiendas.TiendaInterface;
import com.mirobex.zokea.services.tiendas.TiendasService;
import com.mirobex.zokea.utils.MyRecyclerView;
import com.mirobex.zokea.utils.Prefs_;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

public class ListadoTiendasFragment extends DialogFragment implements SearchView.OnQueryTextListener {

    MyRecyclerView rvListadoTiendas;

    View toolbarLayout;

    View separator;

    View labelProductos;

    View toolbarTabletLayout;

    TextView toolbarTabletTitle;

    Toolbar toolbarTablet;

    Toolbar toolbar;

    ImageView toolbarLogo;

    Button btnCerrar;

    MaterialSearchView materialSearchView;

    MaterialSearchView materialSearchViewTablet;

    Prefs_ prefs;

    /**
     * Set from the EMBED_HOME argument by the generated subclass before this class's onCreate body
     * runs. When true, the toolbar, close button and star buttons are hidden and rows wrap their
     * width.
     */
    boolean embedInHome;

    UtilsService utilsService;

    TiendasService tiendasService;

    /**
     * The generated subclass reads this under its own constant EMBED_IN_HOME_ARG, which holds the
     * same string. If the two differ, embedInHome silently stays false.
     */
    static final String ARG_IS_EMBED_HOME = "EMBED_HOME";

    public static ListadoTiendasFragment newInstance() {
        // Creates the generated subclass, not this class, because only the subclass injects views,
        // services and arguments; a plain instance would keep those fields null. setRetainInstance
        // keeps the fragment object across configuration changes.
        ListadoTiendasFragment f = new ListadoTiendasFragment_();
        Bundle b = new Bundle();
        b.putBoolean(ARG_IS_EMBED_HOME, false);
        f.setArguments(b);
        f.setRetainInstance(true);
        return f;
    }

    public static ListadoTiendasFragment newInstance(boolean embedHome) {
        ListadoTiendasFragment f = new ListadoTiendasFragment_();
        Bundle b = new Bundle();
        b.putBoolean(ARG_IS_EMBED_HOME, embedHome);
        f.setArguments(b);
        f.setRetainInstance(true);
        return f;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // utilsService is already set here because the subclass runs init_ before calling
        // super.onCreate. Phones get the search item through the activity's options menu, while
        // tablets inflate the menu into their own toolbar in updateViews.
        if (!utilsService.isTablet(getActivity())) {
            setHasOptionsMenu(true);
        }

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // The no-title feature must be requested before the dialog's content is set, so it is done
        // right after the base dialog is built.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }


    /**
     * Runs from onViewChanged after the view fields are bound. Embedded mode hides the toolbar and
     * the close button. A tablet dialog swaps the phone toolbar for the tablet one and inflates
     * the search menu into it. A phone hands its toolbar to the activity.
     */
    void updateViews() {
        if (embedInHome) {
            toolbar.setVisibility(View.GONE);
            btnCerrar.setVisibility(View.GONE);
        } else {
            if (utilsService.isTablet(getActivity())) {
                toolbarLayout.setVisibility(View.GONE);
                labelProductos.setVisibility(View.GONE);
                separator.setVisibility(View.GONE);

                toolbarTabletTitle.setText("¿A qué tienda vamos?");
                toolbarTabletLayout.setVisibility(View.VISIBLE);
                toolbarTablet.setVisibility(View.VISIBLE);
                btnCerrar.setVisibility(View.VISIBLE);

                // Tablets never register an options menu (see onCreate), so the menu is inflated
                // straight into the tablet toolbar and wired by configureMenu.
                getActivity().getMenuInflater().inflate(R.menu.menu_listado_tiendas, toolbarTablet.getMenu());
                configureMenu(toolbarTablet.getMenu());

            } else {
                ((MainActivity) getActivity()).updateToolbar(toolbar);
                btnCerrar.setVisibility(View.GONE);
            }
        }

        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        rvListadoTiendas.setLayoutManager(llm);

        // The adapter copies this list and orders it with its own comparator, so the order
        // returned by the service does not decide the row order.
        ListadoTiendasAdapter adapter = new ListadoTiendasAdapter(this,
                tiendasService.getTiendasCountrySort(Pais.fromCodigo(prefs.pais().get())));
        rvListadoTiendas.setAdapter(adapter);
    }

    void cerrar() {
        dismiss();
    }

    /**
     * On tablets the tablet search view replaces the phone one before wiring, so every later call
     * uses the view that belongs to the current layout. If neither view is present, the menu item
     * is left without a search view.
     */
    public void configureMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.action_search);

        if (utilsService.isTablet(getActivity())) {
            materialSearchView = materialSearchViewTablet;
        }

        if (materialSearchView != null) {
            materialSearchView.setMenuItem(item);
            materialSearchView.setHint(getString(R.string.listado_tiendas_busqueda_hint));
            materialSearchView.setHintTextColor(getResources().getColor(R.color.colorPrimaryLight));
            // Forwards the library's callbacks to this fragment's SearchView.OnQueryTextListener
            // methods, so filtering is handled in one place.
            materialSearchView.setOnQueryTextListener(new MaterialSearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    return ListadoTiendasFragment.this.onQueryTextSubmit(query);
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    return ListadoTiendasFragment.this.onQueryTextChange(newText);
                }
            });

            materialSearchView.setOnSearchViewListener(new MaterialSearchView.SearchViewListener() {
                @Override
                public void onSearchViewShown() {

                }

                @Override
                public void onSearchViewClosed() {

                }
            });
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_listado_tiendas, menu);
        configureMenu(menu);
    }


    /**
     * Each keystroke refilters against the full store list, not the rows currently shown, so
     * deleting characters brings stores back. Scrolling to position 0 keeps the top matches in
     * view. Returning false leaves the search view's default handling in place.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        ((ListadoTiendasAdapter) rvListadoTiendas.getAdapter()).filter(newText);
        rvListadoTiendas.scrollToPosition(0);
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    /**
     * Keeps two lists: tiendasOriginal, a fixed copy of all stores, and tiendas, the visible
     * sorted subset. Through SortedListAdapterCallback, tiendas notifies this adapter of its own
     * changes. favs is a snapshot of favourite codes from preferences; the comparator reads it, so
     * it must be reread after every favourite change.
     */
    static class ListadoTiendasAdapter extends RecyclerView.Adapter<TiendaViewHolder> {
        List<TiendaInterface> tiendasOriginal;
        SortedList<TiendaInterface> tiendas;

        Set<String> favs;

        /**
         * Highest position that setAnimation has animated so far; it starts at -1 so position 0 is
         * animated.
         */
        private int lastPosition = -1;
        ListadoTiendasFragment fragment;


        ListadoTiendasAdapter(ListadoTiendasFragment f, List<TiendaInterface> ts) {
            fragment = f;
            tiendasOriginal = new ArrayList<>(ts);

            Prefs_ prefs = new Prefs_(f.getActivity());
            favs = prefs.tiendasFav().get();

            // Favourites first, then by name
            tiendas = new SortedList<>(TiendaInterface.class, new SortedListAdapterCallback<TiendaInterface>(this) {
                @Override
                public int compare(TiendaInterface tienda, TiendaInterface otra) {
                    // Favourites sort before non-favourites, and ties within a group break on the
                    // upper-cased name. Example: favourite "Zeta" against non-favourite "Alfa"
                    // returns -1, so Zeta comes first. Two non-favourites "beta" and "Alfa"
                    // compare "BETA" with "ALFA", so Alfa comes first.
                    if (favs.contains(tienda.getCodigo().getCodigo()) && !favs.contains(otra.getCodigo().getCodigo())) {
                        return -1;
                    } else if (favs.contains(otra.getCodigo().getCodigo()) && !favs.contains(tienda.getCodigo().getCodigo())) {
                        return 1;
                    }

                    return tienda.getNombre().toUpperCase().compareTo(otra.getNombre().toUpperCase());
                }

                @Override
                public boolean areContentsTheSame(TiendaInterface oldItem, TiendaInterface newItem) {
                    return oldItem.getNombre().equals(newItem.getNombre());
                }

                @Override
                public boolean areItemsTheSame(TiendaInterface item1, TiendaInterface item2) {
                    // Row identity is the store code, while areContentsTheSame compares only
                    // names. indexOf and updateItemAt therefore match rows by code, and a name
                    // change counts as a content change.
                    return item1.getCodigo().equals(item2.getCodigo());
                }
            });

            // Adding in one batch sends the adapter a single combined notification instead of one
            // per store.
            addAll(ts);
        }

        /**
         * Matches every original store against the term, case-insensitively, as a substring of its
         * name. A matching store that is not shown is added back at its sorted position, and a
         * non-matching store that is shown is removed. Stores already in the right state are left
         * alone. Example: the term "lf" keeps "Alfa" and drops "Beta". An empty term matches every
         * name and restores the full list.
         */
        void filter(String term) {
            for (TiendaInterface t : tiendasOriginal) {
                if (t.getNombre().toUpperCase().contains(term.toUpperCase())) {
                    if (tiendas.indexOf(t) != -1) {
                        continue;
                    }

                    add(t);
                } else {
                    if (tiendas.indexOf(t) != -1) {
                        tiendas.remove(t);
                    }
                }
            }

        }

        @Override
        public int getItemCount() {
            // Guards the case where the list is not yet built, reporting zero rows.
            return tiendas != null ? tiendas.size() : 0;
        }

        @Override
        public TiendaViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.tienda_item_listado, viewGroup, false);
            return new TiendaViewHolder(v);
        }

        @Override
        public void onBindViewHolder(final TiendaViewHolder holder, int position) {
            // Binding reads from the sorted visible list, so positions follow the filter and the
            // favourite order, not tiendasOriginal.
            final TiendaInterface tienda = tiendas.get(position);
            holder.tiendaNombre.setText(tienda.getNombre());
            holder.tiendaImagen.setImageResource(tienda.getResourceIdLogo());
            holder.tiendaPais.setImageResource(tienda.getPais().getResourceFlag());

            boolean isFavorite = tienda.isFavorite(fragment.getActivity());

            holder.tiendaFav.setChecked(isFavorite);

            // A fresh listener is attached on every bind, so the captured tienda always matches
            // the row this recycled holder now shows.
            holder.tiendaFav.setEventListener(new SparkEventListener() {
                @Override
                public void onEvent(ImageView button, boolean buttonState) {
                    if (buttonState) {
                        // The index is taken before the preference changes, then favs is reread so
                        // the comparator sees the new favourite. recalculatePositionOfItemAt then
                        // moves the row into the favourites group, and the list scrolls to the
                        // row's new index.
                        int index = tiendas.indexOf(tienda);

                        Prefs_ prefs = new Prefs_(fragment.getActivity());
                        tienda.addFavorite(fragment.getActivity());

                        favs = prefs.tiendasFav().get();
                        updateItemAt(index, tienda);

                        Snackbar.make(fragment.getView(), R.string.tiendas_aniadido_fav, Snackbar.LENGTH_SHORT).show();
                        notifyItemChanged(index);
                        tiendas.recalculatePositionOfItemAt(index);

                        int newPosition = tiendas.indexOf(tienda);
                        fragment.rvListadoTiendas.smoothScrollToPosition(newPosition);
                    } else {
                        // Same sequence in reverse: once favs is reread without this store, the
                        // row moves out of the favourites group back among the names.
                        int index = tiendas.indexOf(tienda);

                        Prefs_ prefs = new Prefs_(fragment.getActivity());
                        tienda.removeFavorite(fragment.getActivity());

                        favs = prefs.tiendasFav().get();
                        updateItemAt(index, tienda);

                        Snackbar.make(fragment.getView(), R.string.tiendas_eliminado_fav, Snackbar.LENGTH_SHORT).show();
                        notifyItemChanged(index);
                        tiendas.recalculatePositionOfItemAt(index);
                        fragment.rvListadoTiendas.smoothScrollToPosition(tiendas.indexOf(tienda));
                    }
                }

                @Override
                public void onEventAnimationEnd(ImageView button, boolean buttonState) {

                }

                @Override
                public void onEventAnimationStart(ImageView button, boolean buttonState) {

                }
            });

            // embedInHome is fixed for the fragment, so every holder bound by this adapter gets
            // the same width and star visibility.
            if (fragment.embedInHome) {
                holder.rootView.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                holder.tiendaFav.setVisibility(View.GONE);
            }

            // On tablets the dialog is dismissed before the store opens in the internal browser.
            holder.cardView.setOnClickListener((view) -> {
                if (fragment.utilsService.isTablet(fragment.getActivity())) {
                    fragment.dismiss();
                }

                fragment.utilsService.openInternalBrowser(fragment.getActivity(), tienda);
            });
        }

        /**
         * Slides a row in only when its position is beyond every row animated so far, so scrolling
         * back up does not replay the animation.
         */
        private void setAnimation(View viewToAnimate, int position) {

            if (position > lastPosition) {
                Animation animation = AnimationUtils.loadAnimation(fragment.getActivity(), android.R.anim.slide_in_left);
                viewToAnimate.startAnimation(animation);
                lastPosition = position;
            }
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);


        }

        @Override
        public void onViewDetachedFromWindow(TiendaViewHolder holder) {
            super.onViewDetachedFromWindow(holder);
            // Stops any running animation on the row, so a recycled view does not carry it into
            // its next bind.
            holder.clearAnimation();
        }


        public TiendaInterface get(int pos) {
            return tiendas.get(pos);
        }

        public int add(TiendaInterface item) {
            return tiendas.add(item);
        }

        public int indexOf(TiendaInterface item) {
            return tiendas.indexOf(item);
        }

        void updateItem(TiendaInterface item) {
            int index = indexOf(item);
            tiendas.updateItemAt(index, item);
        }

        void updateItemAt(int index, TiendaInterface item) {
            tiendas.updateItemAt(index, item);
        }

        void addAll(List<TiendaInterface> items) {
            tiendas.beginBatchedUpdates();
            for (TiendaInterface item : items) {
                tiendas.add(item);
            }
            tiendas.endBatchedUpdates();
        }

        public void addAll(TiendaInterface[] items) {
            addAll(Arrays.asList(items));
        }

        public boolean remove(TiendaInterface item) {
            return tiendas.remove(item);
        }

        public TiendaInterface removeItemAt(int index) {
            return tiendas.removeItemAt(index);
        }

        public void clear() {
            tiendas.beginBatchedUpdates();
            //remove items at end, to avoid unnecessary array shifting
            while (tiendas.size() > 0) {
                tiendas.removeItemAt(tiendas.size() - 1);
            }
            tiendas.endBatchedUpdates();
        }
    }

    static class TiendaViewHolder extends RecyclerView.ViewHolder {
        TextView tiendaNombre;
        ImageView tiendaImagen;
        ImageView tiendaPais;
        SparkButton tiendaFav;
        CardView cardView;
        View rootView;

        TiendaViewHolder(View itemView) {
            super(itemView);

            tiendaNombre = itemView.findViewById(R.id.tienda_nombre);
            tiendaImagen = itemView.findViewById(R.id.tienda_logo);
            tiendaPais = itemView.findViewById(R.id.tienda_pais);
            tiendaFav = itemView.findViewById(R.id.tienda_star);
            cardView = itemView.findViewById(R.id.cv);
            rootView = itemView.findViewById(R.id.rootView);
        }

        void clearAnimation() {
            rootView.clearAnimation();
        }
    }
}
