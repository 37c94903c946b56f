/*
 * Describes the German Amazon store: country, service endpoint and host, region, Spanish and
 * English names, logo and enum code, plus which countries it ships to and the cost to each.
 * Product affiliate links go through UtilsService.getSkimlinks, while the home-page link uses the
 * inherited implementation.
 */
package com.mirobex.zokea.services.tiendas.impl;

import android.content.Context;

import com.mirobex.zokea.R;
import com.mirobex.zokea.entities.Pais;
import com.mirobex.zokea.services.UtilsService;
import com.mirobex.zokea.services.tiendas.TiendaAmazonAbstract;
import com.mirobex.zokea.services.tiendas.TiendasEnum;

public class TiendaAmazonDE extends TiendaAmazonAbstract  {

    public static final String NAME = "Amazon Alemania";

    public TiendaAmazonDE(Context context) {
        super(context);
    }

    @Override
    public String getAffiliateID() {
        return "AFFILIATE_ID_DE";
    }

    @Override
    public Pais getPais() {
        return Pais.ALEMANIA;
    }

    @Override
    public String getEndpoint() {
        return "webservices.amazon.de";
    }

    @Override
    public String getHost() {
        return "www.amazon.de";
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
        return "Amazon Germany";
    }

    // Consultar costes de envío a Alemania

    @Override
    public boolean hasEnvio(Pais pais) {
        // Only Spain and UK are accepted, matching the two countries that getGastosEnvio prices;
        // Germany itself, as returned by getPais, gets false.
        return pais.equals(Pais.ESPANA) || pais.equals(Pais.UK);
    }

    /**
     * Returns 2.99 for UK and 4.99 for Spain, and null for any other country, Germany included.
     */
    @Override
    public Double getGastosEnvio(Pais pais) {
        if(pais.equals(Pais.UK)) return 2.99;
        if(pais.equals(Pais.ESPANA)) return 4.99;
        return null;
    }

    @Override
    public int getResourceIdLogo() {
        return R.drawable.icon_amazonde;
    }

    @Override
    public String getURLAff(String url) {
        return UtilsService.getSkimlinks(url);
    }

    @Override
    public TiendasEnum getCodigo() {
        return TiendasEnum.AMAZON_ALEMANIA;
    }
}
