/*
 * Lists the supported countries, each tied to a two-letter code. getResourceFlag maps a constant's
 * code to a flag drawable, and fromCodigo turns a code string back into a constant, ignoring case.
 */
package com.mirobex.zokea.entities;

import com.mirobex.zokea.R;

public enum Pais {
    ESPANA("ES"),
    ALEMANIA("DE"),
    FRANCIA("FR"),
    ITALIA("IT"),
    UK("EN"),
    MX("MX"),
    USA("US"),
    CHINA("CN");

    private String codigo;

    Pais(String codigo) {
        this.codigo = codigo;
    }

    public String getCodigo() {
        return codigo;
    }

    /**
     * Compares this constant's code with each constant's in turn; every constant has a branch, so
     * none of them reaches the final 0.
     */
    public int getResourceFlag() {
        if (codigo.equals(ESPANA.codigo)) {
            return R.drawable.flag_espana;
        } else if (codigo.equals(ALEMANIA.codigo)) {
            return R.drawable.flag_alemania;
        } else if (codigo.equals(FRANCIA.codigo)) {
            return R.drawable.flag_francia;
        } else if (codigo.equals(ITALIA.codigo)) {
            return R.drawable.flag_italia;
        } else if (codigo.equals(UK.codigo)) {
            return R.drawable.flag_uk;
        } else if (codigo.equals(MX.codigo)) {
            return R.drawable.flag_uk;
        } else if (codigo.equals(USA.codigo)) {
            return R.drawable.flag_usa;
        } else if (codigo.equals(CHINA.codigo)) {
            return R.drawable.flag_china;
        }

        return 0;//No hay icono
    }

    /**
     * US is checked first, and EN and GB both give UK; any other code is matched against each
     * constant ignoring case. Unknown or null input gives null: "gb" gives UK, "PT" gives null.
     */
    public static Pais fromCodigo(String pais) {
        if ("US".equalsIgnoreCase(pais)) {
            return USA;
        }
        if ("EN".equalsIgnoreCase(pais) || "GB".equalsIgnoreCase(pais)) {
            return UK;
        }
        for (Pais p : Pais.values()) {
            if (p.codigo.equalsIgnoreCase(pais)) {
                return p;
            }
        }
        return null;
    }
}
