/*
 * Describes the UK Amazon store: country, service endpoint and host, region, one name used for
 * both languages, logo and enum code, plus its shipping table. Neither affiliate-link method is
 * overridden, so both come from TiendaAmazonAbstract.
 */
package com.mirobex.zokea.services.tiendas.impl;

import android.content.Context;

import com.mirobex.zokea.R;
import com.mirobex.zokea.entities.Pais;
import com.mirobex.zokea.services.tiendas.TiendaAmazonAbstract;
import com.mirobex.zokea.services.tiendas.TiendasEnum;

public class TiendaAmazonUK extends TiendaAmazonAbstract {

    public static final String NAME = "Amazon UK";

    public TiendaAmazonUK(Context context) {
        super(context);
    }

    @Override
    public String getAffiliateID() {
        return "AFFILIATE_ID_UK";
    }

    @Override
    public Pais getPais() {
        return Pais.UK;
    }

    @Override
    public String getEndpoint() {
        return "webservices.amazon.co.uk";
    }

    @Override
    public String getHost() {
        return "www.amazon.co.uk";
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
        return NAME;
    }

    /**
     * Accepts UK, USA and Spain, exactly the countries that getGastosEnvio prices.
     */
    @Override
    public boolean hasEnvio(Pais pais) {
        return pais.equals(Pais.UK) || pais.equals(Pais.USA) || pais.equals(Pais.ESPANA);
    }

    // Consultar costes de envío a UK
    @Override
    public Double getGastosEnvio(Pais pais) {
        // Domestic delivery is free at 0.0; Spain costs 4.50 and USA 3.08. A country outside these
        // three returns null, and a null pais throws from equals.
        if(pais.equals(Pais.UK)) return 0.0;
        if(pais.equals(Pais.ESPANA)) return 4.50;
        if(pais.equals(Pais.USA)) return 3.08;
        return null;
    }

    @Override
    public int getResourceIdLogo() {
        return R.drawable.icon_amazoncouk;
    }


    @Override
    public TiendasEnum getCodigo() {
        return TiendasEnum.AMAZON_UK;
    }

}
