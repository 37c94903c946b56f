/*
 * Describes the United States Amazon store. It fixes the country, service endpoint, host, display
 * names, logo and enum code, and answers which destination countries it ships to and at what cost.
 * Affiliate links for the home page and for product URLs both go through
 * UtilsService.getSkimlinks.
 */
package com.mirobex.zokea.services.tiendas.impl;

import android.content.Context;

import com.mirobex.zokea.R;
import com.mirobex.zokea.entities.Pais;
import com.mirobex.zokea.services.UtilsService;
import com.mirobex.zokea.services.tiendas.TiendaAmazonAbstract;
import com.mirobex.zokea.services.tiendas.TiendasEnum;

public class TiendaAmazonCOM extends TiendaAmazonAbstract {

    public static final String NAME = "Amazon USA";

    public TiendaAmazonCOM(Context context) {
        super(context);
    }

    @Override
    public String getAffiliateID() {
        return "AFFILIATE_ID_US";
    }

    @Override
    public Pais getPais() {
        return Pais.USA;
    }

    @Override
    public String getEndpoint() {
        return "webservices.amazon.com";
    }

    @Override
    public String getHost() {
        return "www.amazon.com";
    }

    /**
     * Returns null, where the other Amazon stores here return "eu-west-1".
     */
    @Override
    public String getRegion() {
        return null;
    }

    @Override
    public String getNombreES() {
        return NAME;
    }

    @Override
    public String getNombreEN() {
        return NAME;
    }

    /**
     * Accepts Spain, UK and USA, the same three countries that getGastosEnvio prices, so a true
     * here always has a non-null cost there. A null pais throws NullPointerException from equals.
     */
    @Override
    public boolean hasEnvio(Pais pais) {
        return pais.equals(Pais.ESPANA) || pais.equals(Pais.UK) || pais.equals(Pais.USA);
    }

    @Override
    public Double getGastosEnvio(Pais pais) {
        if(pais.equals(Pais.USA)) return 0.0;
        if(pais.equals(Pais.UK)) return 3.99;
        if(pais.equals(Pais.ESPANA)) return 3.99;
        return null;
    }

    @Override
    public int getResourceIdLogo() {
        return R.drawable.icon_amazoncom;
    }

    @Override
    public String getHomeURLAff() {
        return UtilsService.getSkimlinks("https://www.amazon.com");
    }

    @Override
    public String getURLAff(String url) {
        return UtilsService.getSkimlinks(url);
    }

    @Override
    public TiendasEnum getCodigo() {
        return TiendasEnum.AMAZON_USA;
    }
}
