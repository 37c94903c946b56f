/*
 * Tab that shows a product's summary. It shows the name, the last check time, the price with the
 * shipping cost for the country in preferences, the store name and logo, and availability text and
 * icon. For Amazon Spain it also shows the seller and Prime, and it lists the variants and shows
 * an error block when parsing failed. Views, preferences and services are filled in by the
 * DetalleInfoTabFragment_ subclass, which is what newInstance creates. That subclass calls
 * updateUI each time the views are bound.
 */
package com.mirobex.zokea.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;

import com.mirobex.zokea.R;
import com.mirobex.zokea.entities.Pais;
import com.mirobex.zokea.entities.Producto;
import com.mirobex.zokea.entities.ProductoVariante;
import com.mirobex.zokea.services.UtilsService;
import com.mirobex.zokea.services.tiendas.TiendaInterface;
import com.mirobex.zokea.services.tiendas.TiendasEnum;
import com.mirobex.zokea.services.tiendas.TiendasService;
import com.mirobex.zokea.utils.Analytics;
import com.mirobex.zokea.utils.Prefs_;

import java.util.List;

public class DetalleInfoTabFragment extends Fragment {
    /**
     * Set from the "producto" argument by the subclass during onCreate.
     */
    Producto producto;
    /**
     * Suffix for the transition names; newInstance sets it directly on the field rather than in
     * the arguments bundle.
     */
    Integer indexProducto;

    Prefs_ prefs;

    TextView titulo;
    TextView updatetime;
    TextView gastosenvio;
    TextView tiendaText;
    TextView precio;
    TextView disponibilidad;
    ImageView tiendaLogo;
    ImageView primeImg;
    ImageView disponibilidadIcon;

    ViewGroup vendidoPorCard;
    ViewGroup premiumCard;
    ViewGroup variantesCard;

    TextView vendidoPor;
    TextView variantesText;
    TextView primeText;

    View errorBlock;
    TextView errorText;

    UtilsService utilsService;
    TiendasService tiendasService;
    Analytics analytics;

    public static DetalleInfoTabFragment newInstance(Producto producto, Integer index) {
        // Creates the subclass so that the injection and view binding in DetalleInfoTabFragment_
        // take place.
        DetalleInfoTabFragment frag = new DetalleInfoTabFragment_();
        frag.indexProducto = index;
        Bundle args = new Bundle();
        args.putSerializable("producto", producto);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    void updateUI(){
        // Skips the update when the fragment is detached or no product was passed, leaving the
        // views as inflated.
        if(!isAdded() || producto == null){
            return;
        }

        // Transition names get the index as a suffix so that they differ per item; index 2 gives
        // "precio2", "tienda2" and "prime2".
        if(indexProducto != null){
            ViewCompat.setTransitionName(precio, "precio" + indexProducto);
            ViewCompat.setTransitionName(tiendaLogo, "tienda" + indexProducto);
            ViewCompat.setTransitionName(primeImg, "prime" + indexProducto);
        }

        titulo.setText(producto.nombre);

        updatetime.setText(getString(R.string.fecha_actualizado,
                utilsService.formatDateDDMMYYYY(producto.lastTimeChecked),
                utilsService.formatTimeHHMM(producto.lastTimeChecked)));

        // A price counts only when it is non-null and strictly greater than zero; null, 0 or a
        // negative value shows the not-available text and hides the shipping line.
        if (producto.price != null && Double.compare(producto.price, 0d) > 0) {
            precio.setText(utilsService.formatPrice(producto));
            // The shipping cost is looked up for the country code stored in preferences; a null or
            // zero cost shows the no-shipping-cost text instead of an amount.
            if(producto.getGastosEnvio(Pais.fromCodigo(prefs.pais().get())) != null &&
                    producto.getGastosEnvio(Pais.fromCodigo(prefs.pais().get())) > 0){
                gastosenvio.setText(getString(R.string.gastos_envio, utilsService.formatPrice(
                        producto.getGastosEnvio(Pais.fromCodigo(prefs.pais().get())),
                        producto.moneda)));
            }else{
                gastosenvio.setText(R.string.sin_gastos_envio);
            }
        } else {
            precio.setText(R.string.no_disponible);
            gastosenvio.setVisibility(View.GONE);
        }

        // The store is resolved from the product's store code and gives both the display name and
        // the logo resource.
        TiendaInterface tienda = tiendasService.getTienda(TiendasEnum.fromCodigo(producto.tienda));
        tiendaText.setText(tienda.getNombre());
        tiendaLogo.setImageResource(tienda.getResourceIdLogo());

        // When the language preference is "es" (in any letter case), the stored availability text
        // is shown as is; any other language gets the translated text.
        if(prefs.idioma().get().equalsIgnoreCase("es")){
            disponibilidad.setText(producto.disponibilidad);
        }else{
            disponibilidad.setText(UtilsService.traducirDisponibilidad(producto.disponibilidad));
        }

        if(producto.disponible){
            disponibilidadIcon.setImageResource(R.drawable.icon_checked);
        }else{
            disponibilidadIcon.setImageResource(R.drawable.icon_cancel);
            // Besides the cancel icon, an unavailable product also has its price greyed out.
            precio.setTextColor(Color.LTGRAY);
        }

        //Si el producto es de Amazon actualizar estos datos
        if(tienda.is(TiendasEnum.AMAZON_ESPANA) &&
                producto.vendidoPor != null && !producto.vendidoPor.isEmpty()){
            // The seller card appears only for an Amazon Spain product that has a non-empty
            // seller.
            vendidoPorCard.setVisibility(View.VISIBLE);
            vendidoPor.setText(producto.vendidoPor);
            // Prime is shown as yes with its image, or as no with the image removed from layout.
            if(producto.premium){
                primeText.setText(R.string.si);
                primeImg.setVisibility(View.VISIBLE);
            }else{
                primeText.setText(R.string.no);
                primeImg.setVisibility(View.GONE);
            }
        }else{
            // Both the seller and premium cards are hidden for other stores or when no seller is
            // known.
            vendidoPorCard.setVisibility(View.GONE);
            premiumCard.setVisibility(View.GONE);
        }

        //Actualizar variantes si el producto tiene
        List<ProductoVariante> variantes = producto.getVariantes();
        if(variantes != null && !variantes.isEmpty()){
            variantesCard.setVisibility(View.VISIBLE);
            // Each variant becomes its own line, "variante: valor"; a variant "Talla" with value
            // "M" adds "Talla: M" followed by a newline.
            StringBuilder sb = new StringBuilder();
            for(ProductoVariante pv : variantes){
                sb.append(pv.variante);
                sb.append(": ");
                sb.append(pv.valor);
                sb.append("\n");
            }
            variantesText.setText(sb.toString());
        }else{
            variantesCard.setVisibility(View.GONE);
        }

        //Actualizar mensaje de error
        errorBlock.setVisibility(producto.errorParseo ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
