/*
 * Shows a product's current and best recorded prices with their shipping costs, plus a price
 * history view, and rebuilds all of it on every resume. updateUI fills the text views from the
 * producto argument and the country code stored in prefs. For the four listed store codes it shows
 * a chart image in a WebView. For any other store it configures the LineChart and calls getData,
 * which reads the price list off the main thread and hands it to updateChart on the UI thread. The
 * button opens a dialog with the full history for the product's id.
 */
package com.mirobex.zokea.fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.mirobex.zokea.R;
import com.mirobex.zokea.entities.Pais;
import com.mirobex.zokea.entities.Producto;
import com.mirobex.zokea.entities.ProductoPrecio;
import com.mirobex.zokea.services.UtilsService;
import com.mirobex.zokea.services.tiendas.TiendasEnum;
import com.mirobex.zokea.services.tiendas.TiendasService;
import com.mirobex.zokea.utils.Prefs_;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@EFragment(R.layout.fragment_detalle_precios_tab)
public class DetallePreciosTabFragment extends Fragment {
    protected final static String PRODUCTO_ARG="producto";

    /**
     * Read from the arguments during onCreate; every method below uses it without a null check, so
     * the fragment has to be created with a product.
     */
    @FragmentArg(PRODUCTO_ARG)
    protected Producto producto;

    @ViewById(R.id.detalle_precio_updatetime)
    TextView updatetime;
    @ViewById(R.id.detalle_precio_gastoenvio)
    TextView gastosenvio;
    @ViewById(R.id.detalle_precio_precio)
    TextView precio;

    @ViewById(R.id.detalle_info_precio_gastosenvio)
    TextView gastosenvioBest;
    @ViewById(R.id.detalle_info_precio_masbarato_fecha)
    TextView precioBestFecha;
    @ViewById(R.id.detalle_info_precio_masbarato)
    TextView precioBest;

    @ViewById
    LineChart chart;
    @ViewById
    WebView chartImageWebView;
    @ViewById
    ViewGroup cardChart;
    @ViewById
    ViewGroup cardChartImage2;

    @Bean
    UtilsService utilsService;
    @Bean
    TiendasService tiendasService;

    @Pref
    Prefs_ prefs;

    public DetallePreciosTabFragment() {
    }

    /**
     * Instantiates DetallePreciosTabFragment_ rather than this class, because that subclass binds
     * the views, services, prefs and argument; a plain instance would leave those fields null.
     */
    public static DetallePreciosTabFragment newInstance(Producto producto) {
        Bundle args = new Bundle();
        DetallePreciosTabFragment fragment = new DetallePreciosTabFragment_();
        args.putSerializable(PRODUCTO_ARG, producto);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Redraws on each return to the foreground, so the country chosen in prefs and the state of
     * producto are picked up again.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateUI();
    }

    /**
     * Needs the views already bound (after onViewCreated) and producto set; both hold from
     * onResume onward.
     */
    void updateUI() {
        updatetime.setText(getString(R.string.fecha_actualizado, utilsService.formatDateDDMMYYYY(producto.lastTimeChecked), utilsService.formatTimeHHMM(producto.lastTimeChecked)));


        // Only a strictly positive price counts as available; zero or a negative value shows the
        // not-available text and hides the shipping line.
        if (Double.compare(producto.price, 0.0) > 0) {
            precio.setText(utilsService.formatPrice(producto));

            // Shipping depends on the country code from prefs; a null or zero cost shows the
            // no-shipping text, while for example 3.5 is formatted in producto.moneda inside the
            // gastos_envio string.
            if (producto.getGastosEnvio(Pais.fromCodigo(prefs.pais().get()))!=null && producto.getGastosEnvio(Pais.fromCodigo(prefs.pais().get())) > 0) {
                gastosenvio.setText(getString(R.string.gastos_envio, utilsService.formatPrice(producto.getGastosEnvio(Pais.fromCodigo(prefs.pais().get())), producto.moneda)));
            } else {
                gastosenvio.setText(R.string.sin_gastos_envio);
            }
        } else {
            precio.setText(R.string.no_disponible);
            gastosenvio.setVisibility(View.GONE);
        }

        // An unavailable product keeps its price text but drawn in light grey.
        if (!producto.disponible) {
            precio.setTextColor(Color.LTGRAY);
        }

        // The best-price date is shown whether or not a best price exists.
        precioBestFecha.setText(getString(R.string.fecha_mejor_precio, utilsService.formatDateDDMMYYYY(producto.fechaBestPrice), utilsService.formatTimeHHMM(producto.fechaBestPrice)));

        // The best price and its shipping are formatted in monedaBest, the currency stored with
        // that price, not in producto.moneda.
        if (Double.compare(producto.priceBest, 0.0) > 0) {
            precioBest.setText(utilsService.formatPrice(producto.priceBest, producto.monedaBest));

            if (producto.gastosEnvioBest != null && producto.gastosEnvioBest > 0) {
                gastosenvioBest.setText(getString(R.string.gastos_envio, utilsService.formatPrice(producto.gastosEnvioBest, producto.monedaBest)));
            } else {
                gastosenvioBest.setText(R.string.sin_gastos_envio);
            }
        } else {
            precioBest.setText(R.string.no_disponible);
            gastosenvioBest.setVisibility(View.GONE);
            precioBest.setTextColor(Color.LTGRAY);
        }


        // Store codes are compared ignoring case; for these four the line chart card is hidden and
        // no price list is loaded, the history comes instead as an image from a URL built by
        // utilsService.
        if (producto.tienda.equalsIgnoreCase(TiendasEnum.AMAZON_ESPANA.getCodigo()) ||
                producto.tienda.equalsIgnoreCase(TiendasEnum.AMAZON_MX.getCodigo()) ||
                producto.tienda.equalsIgnoreCase(TiendasEnum.AMAZON_UK.getCodigo()) ||
                producto.tienda.equalsIgnoreCase(TiendasEnum.AMAZON_USA.getCodigo())) {
            cardChart.setVisibility(View.GONE);
            cardChartImage2.setVisibility(View.VISIBLE);

            String imageUrl = utilsService.getUrlImageChartCamelCamel(producto, getActivity());

            loadUrlInWebView(chartImageWebView, imageUrl);

        } else {
            cardChartImage2.setVisibility(View.GONE);
            cardChart.setVisibility(View.VISIBLE);
            chart.setNoDataText(getString(R.string.detalle_precios_sin_datos));
            chart.getLegend().setEnabled(false);
            // X values are epoch milliseconds (see updateChart), so the float is cast back to long
            // and formatted as a date.
            chart.getXAxis().setValueFormatter((value, axis) -> {

                Date date = new Date();
                date.setTime((long) value);

                return utilsService.formatDateDDMMYYYY(date);
            });
            chart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);

            // Y axis labels use the product's current currency.
            chart.getAxisLeft().setValueFormatter((value, axis) -> utilsService.formatPrice(Double.valueOf(value), producto.moneda));
            chart.getAxisRight().setEnabled(false);

            Description desc = new Description();
            desc.setTextColor(getResources().getColor(R.color.colorAccent));
            desc.setText(getString(R.string.detalle_precios_historico));
            chart.setDescription(desc);
            // Returns at once; the chart is filled later when updateChart runs on the UI thread.
            getData();
        }
    }

    /**
     * Wraps the URL in a minimal HTML page whose img is centred and capped at the view width, so
     * the WebView only fetches the image; transparent background and no scrollbars let it blend
     * into the card.
     */
    private void loadUrlInWebView(WebView view, String url) {
        String image = "<center><img src=\"" + url + "\" style=\"display: inline;height: auto;max-width: 100%;\" /></center>";
        String td = "<html><head><style>img{display: inline;height: auto;max-width: 100%;}</style></head><body>" + image + "</body></html>";

        view.loadDataWithBaseURL(null, td, "text/html", "UTF-8", null);
        view.setBackgroundColor(Color.TRANSPARENT);
        view.setVerticalScrollBarEnabled(false);
        view.setHorizontalScrollBarEnabled(false);
        WebSettings webSettings = view.getSettings();
        webSettings.setJavaScriptEnabled(true);
        view.setWebChromeClient(new WebChromeClient());
        view.setWebViewClient(new MyWebViewClient());
    }

    /**
     * Runs on a background thread through the subclass override; its only work is reading the
     * price list and passing it on.
     */
    @Background
    void getData() {
        updateChart(producto.getPrecios());
    }

    /**
     * Posted to the UI thread by the subclass; the isAdded check stops work when the fragment was
     * detached while the list loaded, since getString and getResources need an attached fragment.
     */
    @UiThread
    void updateChart(List<ProductoPrecio> precios) {
        if (!isAdded()) {
            return;
        }

        List<Entry> entries = new ArrayList<>();
        if (precios == null || precios.isEmpty()) {
            return;
        }

        // Keeps only records with a positive price; a record of 19.99 at time t becomes Entry(t,
        // 19.99f), while a null or 0 record is skipped.
        for (ProductoPrecio p : precios) {
            if (p.precio != null && Double.compare(p.precio, 0.0) > 0) {
                Log.d("DetallePrecios", p.toString());
                entries.add(new Entry(p.fecha.getTime(), p.precio.floatValue()));
            }
        }

        // With no usable points the chart keeps the no-data text set in updateUI.
        if (entries.isEmpty()) {
            return;
        }

        // añadimos el último precio
        if (producto.price != null && producto.lastTimeChecked != null) {
            // The current price is added as the last point at lastTimeChecked, but only when at
            // least one history point exists.
            entries.add(new Entry(producto.lastTimeChecked.getTime(), producto.price.floatValue()));
        }

        LineDataSet dataSet = new LineDataSet(entries, getString(R.string.precios));
        dataSet.setColor(getResources().getColor(R.color.colorPrimary));
        dataSet.setLineWidth(3f);
        dataSet.setValueTextColor(getResources().getColor(R.color.colorSecondaryText));
        dataSet.setDrawValues(false);

        LineData lineData = new LineData(dataSet);
        lineData.setValueFormatter((value, entry, dataSetIndex, viewPortHandler) -> utilsService.formatPrice(Double.valueOf(value), producto.moneda));
        // The axis starts 5 below the best price, never below zero: a best price of 12.0 gives 7,
        // one of 3.0 gives 0.
        chart.getAxisLeft().setAxisMinimum(Math.max(producto.priceBest.floatValue() - 5, 0f));
        LimitLine ll = new LimitLine(producto.priceBest.floatValue(), getString(R.string.detalle_precios_mejor_precio));
        ll.setLineColor(getResources().getColor(R.color.colorAccent));
        ll.setLineWidth(1f);
        ll.setTextColor(getResources().getColor(R.color.colorSecondaryText));
        ll.setTextSize(10f);

        chart.getAxisLeft().setDrawLimitLinesBehindData(true);
        // Each resume draws the chart again, so the lines of the last one are taken off first.
        chart.getAxisLeft().getLimitLines().clear();
        chart.getAxisLeft().addLimitLine(ll);
        // A second line marks the alert price, only when price alerting is on for this product.
        if (producto.alertaPorPrecio) {
            LimitLine ll2 = new LimitLine(producto.alertaPrecio.floatValue(), getString(R.string.detalle_precios_alerta_precio));
            ll2.setLineColor(getResources().getColor(R.color.colorPrimaryLight));
            ll2.setLineWidth(1f);
            ll2.setTextColor(getResources().getColor(R.color.colorSecondaryText));
            ll2.setTextSize(10f);
            chart.getAxisLeft().addLimitLine(ll2);
        }

        // Data is set after the limit lines are configured; invalidate then redraws with both.
        chart.setData(lineData);

        // add a custom MarkerView (extend MarkerView) and specify the layout
        // to use for it
        MarkerView mv = new CustomMarkerView(this.getActivity(), R.layout.marker_chart);
        // The marker shows the price of whichever point the user touches.
        chart.setMarker(mv);
        chart.invalidate();
    }

    @Click(R.id.detalle_info_precio_btn)
    void verHistorico() {
        // The dialog gets only the product's id; the child fragment manager ties it to this
        // fragment's lifecycle.
        DialogFragment dialog = DetalleHistoricoPreciosFragment.newInstance(producto.getId());
        dialog.show(getChildFragmentManager(), "dialog");
    }

    /**
     * Popup for a highlighted point; the text is the entry's y value formatted in producto.moneda.
     */
    private class CustomMarkerView extends MarkerView {

        /**
         * Field initializers run after super(context, layoutResource) has inflated the layout, so
         * this lookup finds the view.
         */
        private TextView tvContent = findViewById(R.id.tvContent);

        // constructor to set the layout
        public CustomMarkerView(Context context, int layoutResource) {
            super(context, layoutResource);
        }

        @Override
        public void refreshContent(Entry e, Highlight highlight) {

            tvContent.setText(utilsService.formatPrice(Double.valueOf(e.getY()), producto.moneda));
        }

    }

    /**
     * A load error is only logged with its code; nothing else is shown to the user.
     */
    private class MyWebViewClient extends WebViewClient {

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Log.e("TAG", "error code " + errorCode);
        }
    }
}
