/*
 * Retargets the parent store scraper to the UK by overriding the hooks the parent reads: locale,
 * currency, country, shipping, display names, affiliate link and price parsing. The parent's page
 * parsing, search and accepted-URL pattern build their URLs from getLocale, and its search turns
 * price text into numbers through parsePrice. Because of that they work unchanged for "en-gb".
 */
package com.mirobex.zokea.services.tiendas.impl;

import android.content.Context;
import android.text.TextUtils;

import com.mirobex.zokea.entities.Pais;
import com.mirobex.zokea.services.UtilsService;
import com.mirobex.zokea.services.tiendas.TiendasEnum;

import java.util.regex.Pattern;

public class TiendaMicrosoftEN extends TiendaMicrosoftES {

    private static Pattern regUrl= Pattern.compile("https:\\/\\/www\\.microsoft\\.com\\/en-gb(?:\\/store)\\/p\\/(?:[a-z0-9\\-]*)\\/([a-z0-9\\-]*)\\/(?:.*)");

    public static TiendaMicrosoftEN newInstance(Context context){

        TiendaMicrosoftEN tienda = new TiendaMicrosoftEN();
        tienda.context = context;
        return tienda;
    }

    /**
     * Search results in this store show prices in pounds, so the parent's euro-format parsing is
     * replaced.
     */
    @Override
    public Double parsePrice(String texto){
        Double precio;
        if (TextUtils.isEmpty(texto) || texto.toUpperCase().contains("Free".toUpperCase())) {
            precio = 0D;
        }
        else {
            // The pound sign and thousands commas are removed, so "£1,012.99" gives 1012.99. Empty
            // text, or text containing "free" in any case, gives 0.
            precio = Double.valueOf(texto.replace("£", "").replace(",", ""));
        }
        return precio;
    }

    @Override
    public TiendasEnum getCodigo() {
        return TiendasEnum.MICROSOFT_EN;
    }

    @Override
    public String getURLAff(String url) {
        // The affiliate link is built by UtilsService.getSkimlinks and not with the parent's
        // redirect template.
        return UtilsService.getSkimlinks(url);
    }

    @Override
    public Pais getPais() {
        return Pais.UK;
    }

    @Override
    public boolean hasEnvio(Pais destino) {
        // Shipping is reported only for the UK.
        return destino.equals(Pais.UK);
    }

    @Override
    public String getLocale() {
        return "en-gb";
    }

    @Override
    public String getMoneda() {
        return "GBP";
    }

    @Override
    public String getNombreEN() {
        return "Microsoft UK";
    }

    @Override
    public String getNombreES() {
        return "Microsoft UK";
    }
}
