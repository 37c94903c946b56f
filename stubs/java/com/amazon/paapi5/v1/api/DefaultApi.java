// Stand-in for Amazon's PA-API 5 SDK: posts SearchItems, GetItems and GetVariations as JSON to the client's host and reads the answers.
package com.amazon.paapi5.v1.api;

/*
 * What the stand-in store server must answer.
 *
 * Request: POST https://<ApiClient host>/paapi5/{searchitems|getitems|getvariations}
 *   (host: webservices.amazon.es / .co.uk / .de / .com / .it / .fr), Content-Type: application/json,
 *   UTF-8 body. When both keys are set: X-Amz-Access-Key: <access key> and
 *   X-Amz-Signature: <lower-case hex HMAC-SHA256 of the body bytes, keyed by the secret key>.
 *   searchitems:   {"PartnerTag":"..","PartnerType":"Associates","Keywords":"..","SearchIndex":"All","Resources":[..]}
 *   getitems:      {"PartnerTag":"..","PartnerType":"Associates","ItemIds":["B00ABCDEFG",..],"Resources":[..]}
 *                  (1 to 10 ids; an id may be JSON null)
 *   getvariations: {"PartnerTag":"..","PartnerType":"Associates","ASIN":"B00ABCDEFG","Resources":[..]}
 *   Resources holds PA-API names such as "ItemInfo.Title", "Images.Primary.Large", "Offers.Listings.Price",
 *   "Offers.Listings.Availability.Type", "Offers.Listings.DeliveryInfo.IsPrimeEligible", "ParentASIN".
 *
 * Answer (status 200, a JSON object; absent fields read as null):
 *   searchitems:   {"SearchResult":{"Items":[ITEM,..]}}
 *   getitems:      {"ItemsResult":{"Items":[ITEM,..]}}      (the app keys items by ASIN; unknown ids are left out)
 *   getvariations: {"VariationsResult":{"Items":[ITEM,..]}} (no VariationsResult: the product has no variations)
 *   any of them may also carry "Errors":[{"Code":"..","Message":".."}] (only logged by the app).
 *   ITEM = {"ASIN":"B00ABCDEFG","ParentASIN":"B00PARENT0","DetailPageURL":"https://www.amazon.es/dp/B00ABCDEFG?tag=x",
 *           "ItemInfo":{"Title":{"DisplayValue":"Name"}},
 *           "Images":{"Primary":{"Large":{"URL":".."},"Medium":{"URL":".."},"Small":{"URL":".."}}},
 *           "Offers":{"Listings":[{"Price":{"Amount":12.99,"Currency":"EUR"},
 *                                  "Availability":{"Message":"En stock.","Type":"Now"},
 *                                  "DeliveryInfo":{"IsPrimeEligible":true},
 *                                  "MerchantInfo":{"Name":"Amazon"}}]},
 *           "VariationAttributes":[{"Name":"color_name","Value":"Rojo"}]}
 *   The app reads only the first listing; Availability.Type "Now" or "Preorderable" means available.
 *   Keep "Offers" out rather than send an empty "Listings" (which fails the item), and always give
 *   IsPrimeEligible when DeliveryInfo is present (a missing one fails the item). ParentASIN equal to
 *   ASIN, or absent, means the item is its own parent.
 * Errors: a status >= 400 with any body becomes ApiException(code = status, responseBody = body).
 */

import com.amazon.paapi5.v1.ApiClient;
import com.amazon.paapi5.v1.ApiException;
import com.amazon.paapi5.v1.GetItemsRequest;
import com.amazon.paapi5.v1.GetItemsResponse;
import com.amazon.paapi5.v1.GetVariationsRequest;
import com.amazon.paapi5.v1.GetVariationsResponse;
import com.amazon.paapi5.v1.SearchItemsRequest;
import com.amazon.paapi5.v1.SearchItemsResponse;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class DefaultApi {

    private final ApiClient client;

    public DefaultApi(ApiClient client) {
        this.client = client;
    }

    public SearchItemsResponse searchItems(SearchItemsRequest request) throws ApiException {
        try {
            return SearchItemsResponse.fromJson(post("searchitems", request.toJson()));
        } catch (JSONException e) {
            throw new ApiException(e);
        }
    }

    public GetItemsResponse getItems(GetItemsRequest request) throws ApiException {
        try {
            return GetItemsResponse.fromJson(post("getitems", request.toJson()));
        } catch (JSONException e) {
            throw new ApiException(e);
        }
    }

    public GetVariationsResponse getVariations(GetVariationsRequest request) throws ApiException {
        try {
            return GetVariationsResponse.fromJson(post("getvariations", request.toJson()));
        } catch (JSONException e) {
            throw new ApiException(e);
        }
    }

    private JSONObject post(String operation, JSONObject request) throws ApiException {
        byte[] body = request.toString().getBytes(StandardCharsets.UTF_8);
        HttpURLConnection conn = null;
        try {
            URL url = new URL("https://" + client.getHost() + "/paapi5/" + operation);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            if (client.getAccessKey() != null && client.getSecretKey() != null) {
                conn.setRequestProperty("X-Amz-Access-Key", client.getAccessKey());
                conn.setRequestProperty("X-Amz-Signature", sign(body));
            }
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body);
            }
            int status = conn.getResponseCode();
            if (status >= 400) {
                String error = read(conn.getErrorStream());
                throw new ApiException(status, "HTTP " + status + " " + conn.getResponseMessage()
                        + " from PA-API " + operation, error);
            }
            String answer = read(conn.getInputStream());
            try {
                return new JSONObject(answer);
            } catch (JSONException e) {
                throw new ApiException(status, "Unreadable PA-API answer: " + e.getMessage(), answer);
            }
        } catch (IOException e) {
            throw new ApiException(e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private String sign(byte[] body) throws ApiException {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(client.getSecretKey().getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(body)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new ApiException(e);
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return null;
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int n;
            while ((n = stream.read(chunk)) != -1) {
                buf.write(chunk, 0, n);
            }
            return new String(buf.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
