/*
 * Identifies each store by a code string. That string, not the constant name, is what the stores
 * keep in the favourite preferences and in Producto.tienda. fromCodigo scans every constant
 * comparing codes without regard to case, and returns null when none matches, including for a null
 * argument.
 */
package com.mirobex.zokea.services.tiendas;

public enum  TiendasEnum {

	//Amazon
	AMAZON_ESPANA("AMAZONES"), AMAZON_ALEMANIA("AMAZONDE"), AMAZON_FRANCIA("AMAZONFR"), AMAZON_ITALIA("AMAZONIT"),
	AMAZON_UK("AMAZONUK"),AMAZON_MX("AMAZONMX"),AMAZON_USA("AMAZONUSA"),

	FNAC("FNAC"),
	MEDIAMARKT("MEDIAMARKT"),
	ELCORTEINGLES("ELCORTEINGLES"),
	PCCOMPONENTES("PCCOMPONENTES"),
	EBAY("EBAY"),
	BASE("BASE"),
	ZAVVI("ZAVVI"),
	ELECTROCOSTO("ELECTROCOSTO"),
	EBAYUS("EBAYUS"),
	EBAYUK("EBAYUK"),
	ZAVVIUK("ZAVVIUK"),
	MICROSOFT_ES("MICROSOFT_ES"),
	MICROSOFT_EN("MICROSOFT_EN"),
	MICROSOFT_US("MICROSOFT_US"),
	PLAYASIA("PLAYASIA");



	private TiendasEnum(String aCodigo) {
		codigo=aCodigo;
	}

	private String codigo;

	public String getCodigo() {
		return codigo;
	}

	public static TiendasEnum fromCodigo(final String 	aCode) {
		TiendasEnum retorno=null;
		for (TiendasEnum tienda : values()) {
			if(tienda.codigo.equalsIgnoreCase(aCode)) {
				retorno = tienda;
				break;
			}
		}
		return retorno;
	}

}
