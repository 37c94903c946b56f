/*
 * Describes the French Amazon store: country, service endpoint and host, region, Spanish and
 * English names, logo and enum code, plus shipping availability and cost for each destination
 * country. Product affiliate links are built by UtilsService.getSkimlinks, while the home-page
 * link is inherited.
 */
package com.mirobex.zokea.services.tiendas.impl;

import android.content.Context;

import com.mirobex.zokea.R;
import com.mirobex.zokea.entities.Pais;
import com.mirobex.zokea.services.UtilsService;
import com.mirobex.zokea.services.tiendas.TiendaAmazonAbstract;
import com.mirobex.zokea.services.tiendas.TiendasEnum;

public class TiendaAmazonFR extends TiendaAmazonAbstract {

    public static final String NAME = "Amazon Francia";

    public TiendaAmazonFR(Context context) {
        super(context);
    }

    @Override
    public String getAffiliateID() {
        return "AFFILIATE_ID_FR";
    }

    @Override
    public Pais getPais() {
        return Pais.FRANCIA;
    }

    @Override
    public String getEndpoint() {
        return "webservices.amazon.fr";
    }

    @Override
    public String getHost() {
        return "www.amazon.fr";
    }

    @Override
    public String getRegion() {
        return "eu-west-1";
    }

    @Override
    public String getNombreES() {
        return NAME;
    }

    @Override
    public String getNombreEN() {
        return "Amazon France";
    }


    @Override
    public boolean hasEnvio(Pais pais) {
        // Only Spain and UK are accepted; France itself, as returned by getPais, is not, and it
        // gets a null cost from getGastosEnvio.
        return pais.equals(Pais.ESPANA) || pais.equals(Pais.UK);
    }

    /**
     * Both accepted destinations cost the same 6.398. The checks run in order and the first match
     * returns; any other country falls through to null.
     */
    @Override
    public Double getGastosEnvio(Pais pais) {
        if(pais.equals(Pais.ESPANA)) return 6.398;
        if(pais.equals(Pais.UK)) return 6.398;
        return null;
    }

    @Override
    public int getResourceIdLogo() {
        return R.drawable.icon_amazonfr;
    }

    @Override
    public String getURLAff(String url) {
        return UtilsService.getSkimlinks(url);
    }

    @Override
    public TiendasEnum getCodigo() {
        return TiendasEnum.AMAZON_FRANCIA;
    }
}
