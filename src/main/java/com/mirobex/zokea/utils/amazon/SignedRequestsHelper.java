/*
 * Gets a signed request URL from a remote signing endpoint instead of signing locally. Parameters
 * come in as a map, or as a raw query string parsed by createParameterMap. They are sorted by key,
 * joined by canonicalize into a percent-encoded query, and sent with the fixed host and tag. The
 * "url" field of the JSON reply is returned. Instances come only from getInstance, which sets host
 * and tag once.
 */
package com.mirobex.zokea.utils.amazon;

import com.mirobex.zokea.exceptions.ParserException;
import com.mirobex.zokea.services.UtilsService;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SignedRequestsHelper {
	private String host = null;
	private String tag = null;



	private SignedRequestsHelper() {
	}

	public static SignedRequestsHelper getInstance(String host, String tag) {
		SignedRequestsHelper helper = new SignedRequestsHelper();
		helper.host = host;
		helper.tag = tag;
		return helper;
	}



	public String sign(Map<String,String> params) throws ParserException {
		// A TreeMap orders keys by natural String order, so equal parameter sets give the same
		// query text: {b=2, a=1} becomes "a=1&b=2".
		SortedMap<String,String> map = new TreeMap<String,String>(params);
		String queryToSign = canonicalize(map);

		String url = MessageFormat.format("https://www.company.example/json3.php/zokea_sign?query={0}&host={1}&tag={2}",
				UtilsService.encodeURL(queryToSign),
				host,
				tag);

		String result = UtilsService.requestURLSync(url);

		// A reply that is not valid JSON, or valid JSON without "url", ends in ParserException in
		// both cases.
		try {
			JSONObject json = new JSONObject(result);
			if (json.has("url")){
				return json.getString("url");
			}else{
				throw new ParserException("No obtenida url de la llamada "+url + " -> " + result);
			}

		}catch (JSONException jsonEx){
			throw new ParserException(jsonEx);
		}

	}

	public String sign(String queryString) throws ParserException {
		Map<String, String> map = createParameterMap(queryString);
		return sign(map);
	}



	/**
	 * An empty map yields an empty string; otherwise each key and value is encoded and the pairs
	 * are joined with "&" and no trailing separator.
	 */
	private String canonicalize(SortedMap<String, String> sortedParamMap) {
		if (sortedParamMap.isEmpty()) {
			return "";
		}

		StringBuffer buffer = new StringBuffer();
		Iterator<Map.Entry<String, String>> iter = sortedParamMap.entrySet().iterator();

		while (iter.hasNext()) {
			Map.Entry<String, String> kvpair = iter.next();
			buffer.append(percentEncodeRfc3986(kvpair.getKey()));
			buffer.append("=");
			buffer.append(percentEncodeRfc3986(kvpair.getValue()));
			if (iter.hasNext()) {
				buffer.append("&");
			}
		}
		return buffer.toString();
	}
	/**
	 * Rewrites encodeURL output so that any "+" becomes "%20", "*" becomes "%2A" and "%7E" turns
	 * back into "~", matching RFC 3986.
	 */
	private String percentEncodeRfc3986(String s) {
		return UtilsService.encodeURL(s)
				.replace("+", "%20")
				.replace("*", "%2A")
				.replace("%7E", "~");
	}

	/**
	 * Splits each pair only at its first "=", so "a=1=2" maps a to "1=2", and "b" alone maps b to
	 * "". Empty pieces from "&&" are skipped. A later duplicate key overwrites the earlier one.
	 */
	private Map<String, String> createParameterMap(String url_query) {
		Map<String, String> pairs = new HashMap<String, String>();
		String[] key_val;

		for (String pair : url_query.split("&")) {
			if (pair.length() < 1) {
				continue;
			}

			key_val = pair.split("=", 2);
			for (int i = 0; i < key_val.length; ++i) {
				try {
					// If decoding fails, the raw undecoded text is kept rather than dropping the
					// pair.
					key_val[i] = URLDecoder.decode(key_val[i], "UTF-8");
				} catch (UnsupportedEncodingException | IllegalArgumentException e) {
				}
			}
			switch (key_val.length) {
				case 1:
					if (pair.charAt(0) == '=') {
						pairs.put("", key_val[0]);
					} else {
						pairs.put(key_val[0], "");
					}
					break;
				case 2:
					pairs.put(key_val[0], key_val[1]);
					break;
			}
		}
		return pairs;
	}

}
