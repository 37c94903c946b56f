/*
 * Describes the Spanish Amazon store: its country, service endpoint and host, region, display
 * names, logo and enum code, and its shipping table for Spain, UK and USA. It overrides neither
 * affiliate-link method, so both come from TiendaAmazonAbstract.
 */
package com.mirobex.zokea.services.tiendas.impl;

import android.content.Context;

import com.mirobex.zokea.R;
import com.mirobex.zokea.entities.Pais;
import com.mirobex.zokea.services.tiendas.TiendaAmazonAbstract;
import com.mirobex.zokea.services.tiendas.TiendasEnum;

public class TiendaAmazonES extends TiendaAmazonAbstract {

    public static final String NAME = "Amazon España";

    public TiendaAmazonES(Context context) {
        super(context);
    }

    @Override
    public String getAffiliateID() {
        return "AFFILIATE_ID_ES";
    }

    @Override
    public Pais getPais() {
        return Pais.ESPANA;
    }

    @Override
    public String getEndpoint() {
        return "webservices.amazon.es";
    }

    @Override
    public String getHost() {
        return "www.amazon.es";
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
        return "Amazon Spain";
    }

    /**
     * These are the same three countries that getGastosEnvio prices, so a true here pairs with a
     * non-null cost there.
     */
    @Override
    public boolean hasEnvio(Pais pais) {
        return pais.equals(Pais.ESPANA) || pais.equals(Pais.UK) || pais.equals(Pais.USA);
    }

    /**
     * Delivery within Spain costs 0.0, to UK 4.99 and to USA 12.00; any other country gives null
     * rather than zero.
     */
    @Override
    public Double getGastosEnvio(Pais pais) {
        if(pais.equals(Pais.UK)) return 4.99;
        if(pais.equals(Pais.ESPANA)) return 0.0;
        if(pais.equals(Pais.USA)) return 12.00;
        return null;
    }

    @Override
    public int getResourceIdLogo() {
        return R.drawable.icon_amazones;
    }

    @Override
    public TiendasEnum getCodigo() {
        return TiendasEnum.AMAZON_ESPANA;
    }
}
