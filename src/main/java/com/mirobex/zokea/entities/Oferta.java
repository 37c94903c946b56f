/*
 * Represents a store offer built from a map, sent between components as a Parcelable and ordered
 * by creation time. Equality uses the url and title ignoring case, and hashCode follows the same
 * rule. writeToParcel and the Parcel constructor must keep exactly the same order: five strings,
 * then three Timestamps.
 */
package com.mirobex.zokea.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.Timestamp;

import java.util.Locale;
import java.util.Map;

public class Oferta implements Parcelable, Comparable {
    public String tienda;
    public String url;
    public String titulo;
    public String descripcion;
    public String urlImage;

    public Timestamp fechaDesde;
    public Timestamp fechaHasta;
    public Timestamp fechaAlta;

    public Oferta() {

    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Oferta) {
            Oferta oferta = (Oferta) obj;
            // Both url and title must match, ignoring case; store, description and dates are not
            // compared.
            if (oferta.url.equalsIgnoreCase(this.url) && oferta.titulo.equalsIgnoreCase(this.titulo)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Built from the fields equals compares, lower-cased as equals ignores case. String
        // concatenation turns null fields into "null" rather than throwing.
        return (url + titulo).toLowerCase(Locale.ROOT).hashCode();
    }

    /**
     * Reads "tienda", "titulo", "descripcion", "urlImage" and "url" as strings. The "desde",
     * "hasta" and "alta" dates are cast to Timestamp only when present, so missing ones stay null.
     */
    public static Oferta getOfertaFromHash(Map<String, Object> hash) {
        Oferta oferta = new Oferta();
        oferta.tienda = (String) hash.get("tienda");
        oferta.titulo = (String) hash.get("titulo");
        oferta.descripcion = (String) hash.get("descripcion");
        oferta.urlImage = (String) hash.get("urlImage");
        oferta.url = (String) hash.get("url");
        if (hash.get("desde") != null) {
            oferta.fechaDesde = (Timestamp) hash.get("desde");
        }
        if (hash.get("hasta") != null) {
            oferta.fechaHasta = (Timestamp) hash.get("hasta");
        }
        if (hash.get("alta") != null) {
            oferta.fechaAlta = (Timestamp) hash.get("alta");
        }

        return oferta;
    }

    @Override
    public int compareTo(Object o) {
        // Any object that is not an Oferta compares as equal (0).
        if (!(o instanceof Oferta)) {
            return 0;
        }
        Oferta cualOtraOferta = (Oferta) o;
        // Orders by creation time when both offers have one; otherwise it falls back to title
        // order, so the key used depends on the pair being compared.
        if (this.fechaAlta != null && cualOtraOferta.fechaAlta != null) {
            return fechaAlta.compareTo(cualOtraOferta.fechaAlta);
        }
        return titulo.compareTo(cualOtraOferta.titulo);
    }

    /**
     * Reads the fields in the same order writeToParcel writes them; changing one order without the
     * other scrambles every field that follows.
     */
    public Oferta(Parcel in) {
        tienda = in.readString();
        url = in.readString();
        titulo = in.readString();
        descripcion = in.readString();
        urlImage = in.readString();
        // Timestamp is Parcelable; a null written by writeParcelable reads back as null.
        fechaDesde = in.readParcelable(getClass().getClassLoader());
        fechaHasta = in.readParcelable(getClass().getClassLoader());
        fechaAlta = in.readParcelable(getClass().getClassLoader());

    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public Oferta createFromParcel(Parcel in) {
            return new Oferta(in);
        }

        @Override
        public Oferta[] newArray(int size) {
            return new Oferta[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are included in the parcel contents.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(tienda);
        dest.writeString(url);
        dest.writeString(titulo);
        dest.writeString(descripcion);
        dest.writeString(urlImage);
        dest.writeParcelable(fechaDesde, 0);
        dest.writeParcelable(fechaHasta, 0);
        dest.writeParcelable(fechaAlta, 0);
    }
}
