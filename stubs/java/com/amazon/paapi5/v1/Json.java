// Stand-in for Amazon's PA-API 5 SDK: small helpers that read and write PA-API's JSON for the model classes.
package com.amazon.paapi5.v1;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

final class Json {

    private Json() {
    }

    /** The field's text, or null when it is absent or JSON null. */
    static String str(JSONObject o, String key) {
        return o.isNull(key) ? null : o.optString(key);
    }

    static Boolean bool(JSONObject o, String key) {
        return o.isNull(key) ? null : o.optBoolean(key);
    }

    static BigDecimal decimal(JSONObject o, String key) {
        return o.isNull(key) ? null : new BigDecimal(String.valueOf(o.opt(key)));
    }

    /** Each object of the array read by read; null when the array is absent. */
    static <T> List<T> list(JSONArray a, Function<JSONObject, T> read) {
        if (a == null) {
            return null;
        }
        List<T> out = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) {
            out.add(read.apply(a.optJSONObject(i)));
        }
        return out;
    }

    /** The values' texts (enums give their PA-API names) as a JSON array; null when values is null. */
    static JSONArray texts(List<?> values) {
        if (values == null) {
            return null;
        }
        JSONArray a = new JSONArray();
        for (Object v : values) {
            a.put(v == null ? null : v.toString());
        }
        return a;
    }
}
