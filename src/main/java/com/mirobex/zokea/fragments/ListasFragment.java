/*
 * Shows the saved shopping lists and lets the user create, delete, rename, star and open them.
 * loadData reads every Lista row, refreshes each row's count and then calls updateUI. updateUI
 * sets up the phone or tablet toolbar and builds a ListasAdapter over a SortedList, so starred
 * lists always come first and the rest follow by name. The adapter's rows call back into this
 * fragment's dialogs through a weak reference, and every change goes through the SortedList so the
 * affected row moves to its new place. updateNoData reads the adapter, so updateUI must have run
 * before it is called.
 */
package com.mirobex.zokea.fragments;

import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;
import androidx.recyclerview.widget.SortedListAdapterCallback;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.chip.Chip;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.varunest.sparkbutton.SparkButton;
import com.varunest.sparkbutton.SparkEventListener;
import com.mirobex.zokea.MainActivity;
import com.mirobex.zokea.R;
import com.mirobex.zokea.entities.Lista;
import com.mirobex.zokea.services.UtilsService;
import com.mirobex.zokea.utils.Analytics;
import com.mirobex.zokea.utils.MyRecyclerView;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;

/**
 * Base class only: newInstance returns a ListasFragment_, whose overrides find the views, inject
 * the services and move loadData and the UI calls onto their threads.
 */
public class ListasFragment extends Fragment {

    /**
     * Rows as returned by the query; setLista copies them into the adapter's own SortedList.
     */
    List<Lista> listas;
    MyRecyclerView rv;
    View noDataView;
    View noDataImage;
    Toolbar toolbar;
    View labelProductos;
    View separator;
    FloatingActionButton fab;
    View toolbarTablet;
    View toolbarLayout;
    TextView toolbarTabletTitle;
    View dataView;
    Analytics analytics;
    UtilsService utilsService;
    /**
     * Stays null when no argument was given; updateNoData treats null as false.
     */
    Boolean embedInHome;

    /**
     * Replaced by a new instance on each updateUI call.
     */
    private ListasAdapter adapter;


    /**
     * Same as newInstance(false): the fragment is shown as its own screen, not inside the home.
     */
    public static ListasFragment newInstance() {
        ListasFragment fragment = new ListasFragment_();
        Bundle b = new Bundle();
        b.putBoolean("embedInHome", false);
        fragment.setArguments(b);
        return fragment;
    }

    public static ListasFragment newInstance(boolean embedInHome) {
        ListasFragment fragment = new ListasFragment_();
        Bundle b = new Bundle();
        b.putBoolean("embedInHome", embedInHome);
        fragment.setArguments(b);
        return fragment;
    }

    /**
     * isAdded guards against a load that finishes after the fragment has been detached, when
     * getActivity would be null.
     */
    void updateUI() {
        if (!isAdded()) {
            return;
        }
        // On tablets the phone toolbar is hidden and the tablet header shows the title; the
        // products label and separator are hidden too.
        if (utilsService.isTablet(getActivity())) {
            toolbarTablet.setVisibility(View.VISIBLE);
            toolbarLayout.setVisibility(View.GONE);
            toolbarTabletTitle.setText(R.string.listas_mis_listas);
            labelProductos.setVisibility(View.GONE);
            separator.setVisibility(View.GONE);
        } else {
            toolbarLayout.setVisibility(View.VISIBLE);
            toolbarTablet.setVisibility(View.GONE);
            ((MainActivity) getActivity()).updateToolbar(toolbar);
        }
        // A new layout manager and a new adapter are created on each call, so a reload rebuilds
        // the whole list from listas.
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        rv.setLayoutManager(llm);

        adapter = new ListasAdapter(this);
        adapter.setLista(listas);
        rv.setAdapter(adapter);
        updateNoData();

        rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // && binds tighter than ||, so any downward scroll (dy > 0) hides the button, and
                // an upward scroll hides it only while it is shown.
                if (dy > 0 || dy < 0 && fab.isShown()) {
                    fab.hide();
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // The button comes back as soon as scrolling stops, whatever the direction.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    fab.show();
                }
                super.onScrollStateChanged(recyclerView, newState);
            }
        });
    }

    void loadData() {
        // The SQL order roughly matches the adapter's comparator, but the SortedList re-sorts on
        // its own rules anyway.
        listas = Lista.listAll(Lista.class, "prioritaria DESC, nombre ASC");
        if (listas != null) {
            for (Lista l : listas) {
                // Refreshes l.count, which onBindViewHolder shows in the badge.
                l.updateCount();
            }
        }
        updateUI();
    }

    void updateNoData() {
        if (!isAdded()) {
            return;
        }
        // Reads the adapter's count, not listas, so rows added or removed later are counted too.
        if (adapter.getItemCount() == 0) {
            noDataView.setVisibility(View.VISIBLE);
            dataView.setVisibility(View.GONE);
        } else {
            noDataView.setVisibility(View.GONE);
            dataView.setVisibility(View.VISIBLE);
        }
        // When embedded in the home the image stays hidden even with no lists, while the rest of
        // the empty view is still shown.
        if (embedInHome != null && embedInHome) {
            noDataImage.setVisibility(View.GONE);
        }
    }

    public void crearLista() {
        // The callback receives the created list as an Object. add places it at its sorted slot,
        // and updateNoData then hides the empty view if this is the first list.
        Lista.crearLista(getActivity(), o -> {
            Lista lista = (Lista) o;
            analytics.logCreateLista(lista);
            adapter.add(lista);
            updateNoData();
        });
    }

    private void borrar(final Lista lista) {
        // The list is deleted from storage before it is taken out of the adapter. remove finds the
        // row by comparator and id, so it works even though the Lista object is unchanged.
        new MaterialDialog.Builder(getActivity()).theme(utilsService.getDialogTheme(getActivity())).title(R.string.listas_borrar_titulo).content(getString(R.string.detalle_borrar_content, lista.nombre)).positiveText(R.string.borrar).onPositive((dialog, action) -> {
            lista.borrar(getActivity());
            dialog.dismiss();
            adapter.remove(lista);
            updateNoData();
            Snackbar.make(getView(), R.string.listas_lista_eliminada, Snackbar.LENGTH_SHORT).show();
        }).negativeText(R.string.cancelar).onNegative((dialog, action) -> dialog.dismiss()).show();
    }

    private void renombrar(final Lista lista) {
        // false disallows empty input, so the dialog cannot return a blank name; the empty input
        // callback does nothing because the text is read in onPositive.
        new MaterialDialog.Builder(getActivity()).theme(utilsService.getDialogTheme(getActivity())).title(R.string.listas_cambiar_nombre_title).content(R.string.listas_cambiar_nombre_content)
                .inputType(InputType.TYPE_CLASS_TEXT).input(getString(R.string.listas_nuevo_nombre), lista.nombre, false, (dialog, input) -> {
        }).positiveText(R.string.aceptar).onPositive((dialog, action) -> {
            // The index is taken before the name changes: SortedList searches with the comparator,
            // and once nombre changes the item is out of order. updateItemAt then moves the row to
            // where the new name sorts.
            int p = adapter.indexOf(lista);
            lista.nombre = dialog.getInputEditText().getText().toString();
            lista.save();
            dialog.dismiss();
            adapter.updateItemAt(p, lista);
            Snackbar.make(getView(), R.string.listas_lista_actualizada, Snackbar.LENGTH_SHORT).show();
        }).negativeText(R.string.cancelar).onNegative((dialog, action) -> dialog.dismiss()).show();
    }

    /**
     * On tablets the home stays beside this screen; on phones it comes back in its place. Either way
     * MainActivity.updateListHome selects the list there.
     */
    private void verProductosLista(Lista lista) {
        ((MainActivity) getActivity()).updateListHome(lista.getId());
    }

    /**
     * Caches the row's child views so binding does not look them up again.
     */
    static class ListasViewHolder extends RecyclerView.ViewHolder {
        CardView cardView;
        TextView nombre;
        ImageView menu;
        SparkButton estrella;
        Chip badge;

        ListasViewHolder(View itemView) {
            super(itemView);
            nombre = itemView.findViewById(R.id.lista_item_nombre);
            estrella = itemView.findViewById(R.id.lista_item_destacado);
            menu = itemView.findViewById(R.id.lista_item_menu);
            badge = itemView.findViewById(R.id.lista_item_badge);
            cardView = itemView.findViewById(R.id.cv);
        }
    }

    /**
     * Keeps the rows in a SortedList whose callback sends insert, remove, move and change events
     * to this adapter. The fragment is held weakly, so the adapter does not keep a closed fragment
     * alive.
     */
    static class ListasAdapter extends RecyclerView.Adapter<ListasViewHolder> {


        List<Lista> listaOriginal;
        private SortedList<Lista> listasSort;
        WeakReference<ListasFragment> fWeak;

        ListasAdapter(ListasFragment f) {
            fWeak = new WeakReference<>(f);
        }

        @Override
        public int getItemCount() {
            // 0 before setLista has built the SortedList.
            return listasSort != null ? listasSort.size() : 0;
        }

        @NonNull
        @Override
        public ListasViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.lista_item, viewGroup, false);
            return new ListasViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ListasViewHolder listaViewHolder, int i) {
            ListasFragment f = fWeak.get();
            // If the fragment has been collected, the row is left unbound.
            if (f == null) {
                return;
            }
            Lista l = listasSort.get(i);
            listaViewHolder.nombre.setText(l.nombre);
            // setChecked only sets the state; the listener set below handles the user's taps.
            listaViewHolder.estrella.setChecked(l.prioritaria);
            listaViewHolder.estrella.setEventListener(new SparkEventListener() {
                @Override
                public void onEvent(ImageView button, boolean buttonState) {
                    if (buttonState) {
                        // As in renombrar, the position is read before prioritaria changes.
                        // updateItemAt then moves the row, for example a newly starred "Bebidas"
                        // rises above every unstarred list.
                        int pos = indexOf(l);
                        l.prioritaria = true;
                        l.save();
                        updateItemAt(pos, l);
                    } else {
                        int pos = indexOf(l);
                        l.prioritaria = false;
                        l.save();
                        updateItemAt(pos, l);

                    }
                }

                @Override
                public void onEventAnimationEnd(ImageView button, boolean buttonState) {

                }

                @Override
                public void onEventAnimationStart(ImageView button, boolean buttonState) {

                }
            });


            listaViewHolder.badge.setText(String.valueOf(l.count));
            // The light background is set only in light mode; in dark mode the chip keeps its
            // default color.
            if (!fWeak.get().utilsService.isDarkMode(fWeak.get().getActivity())) {
                listaViewHolder.badge.setChipBackgroundColorResource(R.color.colorPrimaryLight);
            }
            // Tapping the card and choosing "ver" in the menu both open the same list.
            listaViewHolder.cardView.setOnClickListener(view -> f.verProductosLista(l));
            listaViewHolder.menu.setOnClickListener(view -> {
                PopupMenu popupMenu = new PopupMenu(f.getActivity(), listaViewHolder.menu);
                popupMenu.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
                popupMenu.getMenuInflater().inflate(R.menu.menu_popup_listas, popupMenu.getMenu());
                popupMenu.setOnMenuItemClickListener(menuItem -> {
                    switch (menuItem.getItemId()) {
                        case R.id.popup_listas_borrar:
                            f.borrar(l);
                            break;
                        case R.id.popup_listas_renombrar:
                            f.renombrar(l);
                            break;
                        case R.id.popup_listas_ver:
                            f.verProductosLista(l);
                            break;
                    }
                    // Returns true for every item, so the menu treats the click as handled.
                    return true;
                });
                popupMenu.show();
            });
        }

        @Override
        public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
        }

        public Lista get(int pos) {
            return listasSort.get(pos);
        }

        public int add(Lista item) {
            return listasSort.add(item);
        }

        /**
         * Logs the whole list, then returns SortedList.indexOf, which is -1 when the item is not
         * found.
         */
        public int indexOf(Lista item) {
            for (int i = 0; i < listasSort.size(); i++) {
                Log.d("StickyLayoutManager", "Item [" + i + "] : " + listasSort.get(i).toString());
            }
            Log.d("StickyLayoutManager", "Index of [" + item.toString() + "] : " + listasSort.indexOf(item));
            return listasSort.indexOf(item);
        }

        public void updateItem(Lista item) {
            updateItemAt(indexOf(item), item);
        }

        public void updateItemAt(int index, Lista item) {
            listasSort.updateItemAt(index, item);
        }

        public void addAll(List<Lista> items) {
            // Batching merges the add notifications into as few adapter events as possible, which
            // are sent at endBatchedUpdates.
            listasSort.beginBatchedUpdates();
            for (Lista item : items) {
                listasSort.add(item);
            }
            listasSort.endBatchedUpdates();
        }

        public void addAll(Lista[] items) {
            addAll(Arrays.asList(items));
        }

        public boolean remove(Lista item) {
            return listasSort.remove(item);
        }

        public Lista removeItemAt(int index) {
            return listasSort.removeItemAt(index);
        }

        public void clear() {
            listasSort.beginBatchedUpdates();
            //remove items at end, to avoid unnecessary array shifting
            while (listasSort.size() > 0) {
                listasSort.removeItemAt(listasSort.size() - 1);
            }
            listasSort.endBatchedUpdates();
        }

        /**
         * Builds a new SortedList for each call and keeps the given list in listaOriginal. The
         * passed list is only iterated, never changed.
         */
        public void setLista(List<Lista> items) {
            listaOriginal = items;
            listasSort = new SortedList<>(Lista.class, new SortedListAdapterCallback<Lista>(this) {
                @Override
                public int compare(Lista o1, Lista o2) {
                    // Starred lists first, then by name ignoring case. For example, starred "Zoo"
                    // then unstarred "alimentos", then "Bebidas".
                    if (o1.prioritaria && !o2.prioritaria) {
                        return -1;
                    }
                    if (!o1.prioritaria && o2.prioritaria) {
                        return 1;
                    }
                    return o1.nombre.compareToIgnoreCase(o2.nombre);
                }

                @Override
                public boolean areContentsTheSame(Lista oldItem, Lista newItem) {
                    // Rows with the same id count as unchanged, so no change event is sent for
                    // them.
                    return oldItem.getId() == newItem.getId();
                }

                @Override
                public boolean areItemsTheSame(Lista item1, Lista item2) {
                    Log.d("StickyLayoutManager", "The same: " + item1.toString() + ":" + item1.getId() + ", " + item2.toString() + ":" + item2.getId());
                    // The id identifies a list. SortedList uses this check when several entries
                    // compare equal, for example two lists named "Casa".
                    return item1.getId() == item2.getId();
                }
            });
            // Fills the new SortedList in one batch.
            addAll(listaOriginal);
        }

    }

}
