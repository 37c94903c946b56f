/*
 * Shows the browsers linked to the app in a date-sorted list and, when none are linked, opens a QR
 * camera to link a new one. updateUI sets up the toolbar and a loading dialog, installs a fresh
 * BrowserAdapter and asks remoteDatabaseService for the linked browsers on a new thread. That
 * read's callback fills the adapter and calls reloadUI, which picks between the list and the
 * scanner. A scanned code wrapped in ZOKEA# and #ZOKEA markers is stripped and checked against the
 * remote pairing state; if it is unpaired, it is synced before MainActivity is handed the linking
 * fragment. Each row's unlink button leads to desvincular.
 */
package com.mirobex.zokea.fragments;

import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;
import androidx.recyclerview.widget.SortedListAdapterCallback;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.snackbar.Snackbar;
import com.notbytes.barcode_reader.BarcodeReaderFragment;
import com.mirobex.zokea.MainActivity;
import com.mirobex.zokea.R;
import com.mirobex.zokea.entities.Browser;
import com.mirobex.zokea.services.RemoteDatabaseService;
import com.mirobex.zokea.services.UtilsService;
import com.mirobex.zokea.utils.Constantes;
import com.mirobex.zokea.utils.MyRecyclerView;
import com.mirobex.zokea.utils.Prefs_;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;

public class SyncFragment extends Fragment implements BarcodeReaderFragment.BarcodeReaderListener {
    private final static String TAG = "SyncFragment-Browser";

    /**
     * Builds a SyncFragment_ rather than this class, so the subclass's view binding, service
     * lookup and thread dispatch for reloadUI and desvincular apply; the fragment carries an empty
     * argument bundle.
     */
    public static SyncFragment newInstance() {
        SyncFragment fragment = new SyncFragment_();
        Bundle args = new Bundle();

        // Conserva la instancia al recrear la actividad
        fragment.setRetainInstance(true);

        fragment.setArguments(args);

        return fragment;
    }

    Prefs_ prefs;

    Toolbar toolbar;

    TextView toolbarTitle;

    TextView textBarcode;

    ViewGroup layoutCamera;

    TextView devicesTitle;

    MaterialButton addButton;

    View toolbarTablet;
    TextView toolbarTabletTitle;

    TextView text;

    Button testButton;

    BarcodeReaderFragment barcodeReader;

    UtilsService utilsService;

    RemoteDatabaseService remoteDatabaseService;

    /**
     * Created and shown by updateUI and dismissed by reloadUI, so reloadUI must not run before
     * updateUI has set it.
     */
    private MaterialDialog loadingDialog;

    MyRecyclerView rv;

    private BrowserAdapter adapter;

    /**
     * Holds the last scanned or test code with its markers stripped; the asynchronous pairing
     * callbacks read this field when they run, not a copy taken at scan time.
     */
    private String qrCode;

    /**
     * Holds the name text, unlink button and card of one device_item row.
     */
    static class BrowserViewHolder extends RecyclerView.ViewHolder {
        TextView nombre;
        Button button;
        CardView cardView;

        BrowserViewHolder(View itemView) {
            super(itemView);
            nombre = itemView.findViewById(R.id.device_nombre);
            button = itemView.findViewById(R.id.device_unlink_button);
            cardView = itemView.findViewById(R.id.cv);
        }
    }

    /**
     * Adapter over a SortedList ordered by date; the fragment is held through a WeakReference, so
     * the adapter alone does not keep it reachable.
     */
    static class BrowserAdapter extends RecyclerView.Adapter<BrowserViewHolder> {

        WeakReference<SyncFragment> fWeak;

        BrowserAdapter(SyncFragment f) {
            fWeak = new WeakReference<>(f);
        }

        /**
         * The list last passed to setLista; its items are copied into listasSort, which is what
         * the rows show.
         */
        List<Browser> listaOriginal;
        private SortedList<Browser> listasSort;

        /**
         * Replaces the sorted list with a new one wired to this adapter and inserts every item in
         * one batch. Two browsers count as the same item when their ids match, so SortedList
         * treats a duplicate id with an equal date as a replacement, giving one row.
         */
        public void setLista(List<Browser> lista) {
            listaOriginal = lista;
            listasSort = new SortedList<>(Browser.class, new SortedListAdapterCallback<Browser>(this) {
                @Override
                public int compare(Browser o1, Browser o2) {
                    return o1.date.compareTo(o2.date);
                }

                @Override
                public boolean areContentsTheSame(Browser oldItem, Browser newItem) {
                    return oldItem.id.equals(newItem.id);
                }

                @Override
                public boolean areItemsTheSame(Browser item1, Browser item2) {
                    return item1.id.equals(item2.id);
                }
            });
            addAll(listaOriginal);
        }

        @Override
        public int getItemCount() {
            // Returns 0 until setLista has run, because the adapter is attached to the
            // RecyclerView before the remote list arrives.
            return listasSort != null ? listasSort.size() : 0;
        }

        @Override
        public BrowserViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.device_item, viewGroup, false);
            return new BrowserViewHolder(v);
        }

        @Override
        public void onBindViewHolder(BrowserViewHolder deviceViewHolder, int i) {

            SyncFragment syncF = fWeak.get();

            if (syncF == null)
                return;

            Browser b = listasSort.get(i);
            deviceViewHolder.nombre.setText(b.id);

            syncF.remoteDatabaseService.readBrowserName(b.id, value -> {
                b.name = (String) value;
                deviceViewHolder.nombre.setText(b.name);
            });

            deviceViewHolder.button.setOnClickListener(v -> {
                // Posición actual, puede haber cambiado tras otras eliminaciones
                int position = deviceViewHolder.getAdapterPosition();
                // NO_POSITION means the row is no longer in the adapter, for example removed
                // before the click was handled, so nothing is unlinked.
                if (position != RecyclerView.NO_POSITION)
                    syncF.desvincular(b.id, position);
            });
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
        }

        public Browser get(int position) {
            return listasSort.get(position);
        }

        public int add(Browser browser) {
            return listasSort.add(browser);
        }

        /**
         * Logs every stored item and the lookup result, then returns the SortedList index, which
         * is -1 when the item is not found; updateItem passes this result straight to
         * updateItemAt.
         */
        public int indexOf(Browser browser) {

            for (int j = 0; j < listasSort.size(); j++) {
                Browser item = listasSort.get(j);
                Log.d(TAG, "Item [" + j + "] : " + item.toString());
            }
            Log.d(TAG, "Index of [" + browser.toString() + "] : " + listasSort.indexOf(browser));

            return listasSort.indexOf(browser);
        }

        public void updateItem(Browser item) {
            updateItemAt(indexOf(item), item);
        }

        public void updateItemAt(int index, Browser item) {
            listasSort.updateItemAt(index, item);
        }

        /**
         * Batched so the adapter receives merged insert notifications at endBatchedUpdates rather
         * than one per item.
         */
        public void addAll(List<Browser> browsers) {
            listasSort.beginBatchedUpdates();
            for (Browser browser : browsers) {
                listasSort.add(browser);
            }
            listasSort.endBatchedUpdates();
        }

        public void addAll(Browser[] browsers) {
            addAll(Arrays.asList(browsers));
        }

        public boolean remove(Browser browser) {
            return listasSort.remove(browser);
        }

        public Browser removeItemAt(int index) {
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
    }

    /**
     * Needs the view fields bound and the fragment attached, and returns without doing anything
     * otherwise. Each call makes a new adapter and dialog, so earlier rows disappear until the
     * remote list arrives.
     */
    void updateUI() {

        if (!isAdded())
            return;

        // Tablets show the separate tablet toolbar with a fixed title; phones show the regular
        // toolbar and hand it to MainActivity.
        if (utilsService.isTablet(getActivity())) {
            toolbarTablet.setVisibility(View.VISIBLE);
            toolbar.setVisibility(View.GONE);
            toolbarTabletTitle.setText(R.string.listas_mis_listas);
        } else {
            toolbar.setVisibility(View.VISIBLE);
            toolbarTablet.setVisibility(View.GONE);
            ((MainActivity) getActivity()).updateToolbar(toolbar);
        }

        loadingDialog = new MaterialDialog.Builder(getActivity())
                .progressIndeterminateStyle(true)
                .progress(true, 100, false)
                .title("Obteniendo navegadores vinculados...")
                .build();
        loadingDialog.show();

        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        rv.setLayoutManager(llm);
        adapter = new BrowserAdapter(this);
        rv.setAdapter(adapter);

        // The read runs on a new thread, and both outcomes end in reloadUI, which SyncFragment_
        // posts to the UI thread. A result that is not a List leaves the adapter empty, so
        // reloadUI then opens the scanner unless running on an emulator.
        new Thread(() -> remoteDatabaseService.readLinkBrowsers(value -> {
            if (value instanceof List<?>) {
                adapter.setLista((List<Browser>) value);
            } else {
                reloadUI();
                return;
            }

            reloadUI();
        })).start();
    }

    /**
     * Chooses the screen from the adapter's row count. With no rows on a real device, addButton
     * opens the QR scanner; otherwise the list title and add button show and the camera layout
     * hides. On an emulator the list branch is taken even with zero rows, and debug emulator
     * builds also reveal the test button.
     */
    public void reloadUI() {

        loadingDialog.dismiss();

        if (utilsService.isDebug() && UtilsService.isEmulator())
            testButton.setVisibility(View.VISIBLE);

        if (adapter.getItemCount() == 0 &&
                !UtilsService.isEmulator()) {
            // Aún no hay dípositivos vinculados
            devicesTitle.setVisibility(View.GONE);
            addButton();
        } else {
            // Ya hay dispositivos vinculados
            devicesTitle.setVisibility(View.VISIBLE);
            layoutCamera.setVisibility(View.GONE);
            addButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Also the add button's click handler. Sets the HTML-formatted instructions and hides the add
     * button. It then registers this fragment on the child barcode fragment so scans reach
     * onScanned, and shows the camera layout.
     */
    void addButton() {

        // Cambia el texto
        String text = getString(R.string.fragment_sync_info);
        textBarcode.setText(Html.fromHtml(text));

        addButton.setVisibility(View.GONE);

        // Instancia el reconocedor de QR
        barcodeReader = (BarcodeReaderFragment) getChildFragmentManager().findFragmentById(R.id.barcode_fragment);
        barcodeReader.setListener(this);

        layoutCamera.setVisibility(View.VISIBLE);
    }

    /**
     * Runs the pairing path of onScanned with a fixed code and no camera: the markers are stripped
     * the same way, but scanning is neither paused nor resumed.
     */
    public void test() {

        qrCode = "ZOKEA#TEST_BROWSER_ID#ZOKEA";

        qrCode = qrCode.replace("ZOKEA#", "");
        qrCode = qrCode.replace("#ZOKEA", "");

        remoteDatabaseService.checkIsPaired(qrCode, value -> {
            if (value instanceof Boolean) {
                if (!((Boolean) value).booleanValue()) {
                    // Vincula la APP con el navegador
                    remoteDatabaseService.syncDevice(qrCode, null);

                    ((MainActivity) getActivity()).initializeFragment(getString(R.string.fragment_sync_linking));
                } else {
                    // Ya estaba vinculado
                    Snackbar.make(getView(), "Ya está vinculado a ese navegador", Snackbar.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    public void onScanned(final com.google.android.gms.vision.barcode.Barcode barcode) {
        Log.e(TAG, "onScanned: " + barcode.displayValue);
        barcodeReader.playBeep();

        qrCode = barcode.displayValue;
        // A valid code starts with ZOKEA# and ends with #ZOKEA. replace removes every occurrence
        // of each marker, not only the ends; for example ZOKEA#abc#ZOKEA becomes abc.
        if (qrCode.startsWith("ZOKEA#") && qrCode.endsWith("#ZOKEA")) {
            qrCode = qrCode.replace("ZOKEA#", "");
            qrCode = qrCode.replace("#ZOKEA", "");

            // Scanning pauses while the pairing check is pending so further frames don't start
            // another check. It resumes when the browser is already paired or the result is not a
            // Boolean. It stays paused once syncDevice and initializeFragment have been called.
            barcodeReader.pauseScanning();
            remoteDatabaseService.checkIsPaired(qrCode, value -> {
                if (value instanceof Boolean) {
                    if (!((Boolean) value).booleanValue()) {
                        // Vincula la APP con el navegador
                        remoteDatabaseService.syncDevice(qrCode, null);

                        ((MainActivity) getActivity()).initializeFragment(getString(R.string.fragment_sync_linking));
                    } else {
                        // Ya estaba vinculado
                        Snackbar.make(getView(), "Ya está vinculado a ese navegador", Snackbar.LENGTH_LONG).show();
                        barcodeReader.resumeScanning();
                    }
                } else {
                    barcodeReader.resumeScanning();
                }
            });
        } else {
            // An unrecognised code only shows a message, and scanning goes on without a pause.
            Snackbar.make(getView(), R.string.fragment_sync_qr_invalid, Snackbar.LENGTH_LONG).show();
        }
    }

    @Override
    public void onScannedMultiple(List<com.google.android.gms.vision.barcode.Barcode> list) {

        Log.e(TAG, "onScannedMultiple: " + list.size());

        // Each value is followed by a comma and space, so two codes a and b show as "a, b, " after
        // the prefix text.
        String codes = "";
        for (com.google.android.gms.vision.barcode.Barcode barcode : list) {
            codes += barcode.displayValue + ", ";
        }

        Snackbar.make(getView(), getString(R.string.fragment_sync_get_code) + codes, Snackbar.LENGTH_SHORT).show();
    }

    @Override
    public void onBitmapScanned(SparseArray<com.google.android.gms.vision.barcode.Barcode> sparseArray) {
    }

    @Override
    public void onScanError(String errorMessage) {
        Log.e(TAG, "onScanError: " + errorMessage);
    }

    @Override
    public void onCameraPermissionDenied() {
        Toast.makeText(getActivity(), "Camera permission denied!", Toast.LENGTH_LONG).show();
    }

    /**
     * Removes the browser's row once the remote call reports back, whatever value it returns. The
     * row is found again by its id, as rows may have moved since the tap at position.
     * SyncFragment_ calls this off the UI thread.
     */
    public void desvincular(String browserId, int position) {
        remoteDatabaseService.removeBrowser(browserId, value -> {
            // Searches by id from the first row and removes only the first match; if no row has
            // that id, nothing is removed.
            for (int i = 0; i < adapter.getItemCount(); i++) {
                if (adapter.get(i).id.equals(browserId)) {
                    adapter.removeItemAt(i);
                    break;
                }
            }

            // Shown even when no row matched the id.
            Snackbar.make(getView(), R.string.fragment_sync_unlink_ok, Snackbar.LENGTH_SHORT).show();
        });
    }

    /**
     * Bound to the sync_button view in SyncFragment_; opens the desktop tutorial.
     */
    public void mostrarAyuda() {
        utilsService.showTutorial(getActivity(), Constantes.TUTORIAL_DESKTOP, null);
    }
}
