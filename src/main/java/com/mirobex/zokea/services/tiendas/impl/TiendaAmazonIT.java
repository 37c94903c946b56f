/*
 * Describes the Italian Amazon store: its country, service endpoint and host, region, display
 * names, logo and enum code, and a flat shipping cost to the two countries it accepts. Neither
 * affiliate-link method is overridden, so both come from TiendaAmazonAbstract.
 */
package com.mirobex.zokea.services.tiendas.impl;

import android.content.Context;

import com.mirobex.zokea.R;
import com.mirobex.zokea.entities.Pais;
import com.mirobex.zokea.services.tiendas.TiendaAmazonAbstract;
import com.mirobex.zokea.services.tiendas.TiendasEnum;

public class TiendaAmazonIT extends TiendaAmazonAbstract {

    public static final String NAME = "Amazon Italia";

    public TiendaAmazonIT(Context context) {
        super(context);
    }

    @Override
    public String getAffiliateID() {
        return "AFFILIATE_ID_IT";
    }

    @Override
    public Pais getPais() {
        return Pais.ITALIA;
    }

    @Override
    public String getEndpoint() {
        return "webservices.amazon.it";
    }

    @Override
    public String getHost() {
        return "www.amazon.it";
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
        return "Amazon Italy";
    }

    /**
     * Accepts only Spain and UK, the same pair that getGastosEnvio prices; Italy itself returns
     * false.
     */
    @Override
    public boolean hasEnvio(Pais pais) {
        return pais.equals(Pais.ESPANA) || pais.equals(Pais.UK);
    }

    /**
     * Spain and UK both cost 6.3; every other country, Italy included, yields null rather than
     * zero.
     */
    @Override
    public Double getGastosEnvio(Pais pais) {
        if(pais.equals(Pais.ESPANA)) return 6.3;
        if(pais.equals(Pais.UK)) return 6.3;
        return null;
    }

    @Override
    public int getResourceIdLogo() {
        return R.drawable.icon_amazonit;
    }

    @Override
    public TiendasEnum getCodigo() {
        return TiendasEnum.AMAZON_ITALIA;
    }

}
