// Stand-in store server: takes the place of the stores, Amazon's API, the maker's servers and the
// image hosts the app calls. HTTP on 127.0.0.1:80 and HTTPS on 127.0.0.1:443 (self-signed key
// store target/stand-in-server.p12, made by scripts/stand-in-cert.sh for every name in
// stubs/hosts); it answers by the Host header, from the catalogue stubs/catalogue.json.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StoreServer {

    private static final String KEY_STORE = "target/stand-in-server.p12";
    private static final char[] PASSWORD = "stand-in".toCharArray();

    /** Giveaway entries received (user|giveaway). */
    private static final Set<String> ENTRIES = new HashSet<>();

    private StoreServer() {
    }

    public static void start() {
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
            http.createContext("/", StoreServer::handle);
            http.setExecutor(Executors.newCachedThreadPool(StoreServer::daemon));
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            https.createContext("/", StoreServer::handle);
            https.setExecutor(Executors.newCachedThreadPool(StoreServer::daemon));
            http.start();
            https.start();
        } catch (BindException e) {
            // Already running in this JVM (started from another test sandbox).
        } catch (Exception e) {
            throw new IllegalStateException("Stand-in store server did not start: " + e, e);
        }
    }

    private static Thread daemon(Runnable r) {
        Thread t = new Thread(r, "stand-in-store-server");
        t.setDaemon(true);
        return t;
    }

    private static SSLContext sslContext() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEY_STORE)) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String host = exchange.getRequestHeaders().getFirst("Host");
            // The site to imitate is chosen by the Host header alone, with the port stripped and
            // the name lowercased; a missing header gives an empty host, which ends in the 404
            // page.
            host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
            URI uri = exchange.getRequestURI();
            byte[] body = read(exchange.getRequestBody());
            answer(exchange, host, uri.getRawPath(), uri.getRawQuery(), new String(body, StandardCharsets.UTF_8));
        } catch (Exception e) {
            send(exchange, 500, "text/plain", ("Stand-in store server error: " + e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private static void answer(HttpExchange exchange, String host, String path, String query, String body) throws Exception {
        // The catalogue file is read again on every request, so an edit shows at the next call; a
        // catalogue that can't be read turns the answer into a 500.
        Catalogue catalogue = Catalogue.read();
        String lower = path.toLowerCase(Locale.ROOT);
        // Any image address, and every path on the chart host, gets a generated one-colour PNG
        // sent as image/png, even for .jpg or .gif, instead of a real picture.
        if (lower.endsWith(".png") || lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".gif")
                || host.equals("charts.camelcamelcamel.com")) {
            send(exchange, 200, "image/png", png(host + path));
            return;
        }
        String amazon = AmazonStandIn.storeOf(host);
        if (amazon != null && host.startsWith("webservices.")) {
            // The API host answers only POST requests under /paapi5/; anything else gets 404 with
            // an empty JSON object.
            if (!"POST".equals(exchange.getRequestMethod()) || !path.startsWith("/paapi5/")) {
                send(exchange, 404, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
                return;
            }
            Object[] result = AmazonStandIn.api(catalogue, amazon, path.substring("/paapi5/".length()), body,
                    exchange.getRequestHeaders().getFirst("X-Amz-Access-Key"), exchange.getRequestHeaders().getFirst("X-Amz-Signature"));
            send(exchange, (Integer) result[0], "application/json; charset=UTF-8", ((String) result[1]).getBytes(StandardCharsets.UTF_8));
            return;
        }
        switch (host) {
            case "www.remote-content.example":
                relay(exchange, catalogue, query);
                return;
            case "www.sorteos.example":
                giveaway(exchange, path, query);
                return;
            case "www.company.example":
                company(exchange, path, query);
                return;
            // The tracking hosts only answer a 302 to the target held in one query parameter, with
            // no tracking step of their own; a missing parameter gives 404.
            case "www.awin1.com":
                redirect(exchange, param(query, "p"));
                return;
            case "clk.tradedoubler.com":
            case "track.effiliation.com":
            case "go.skimresources.com":
                redirect(exchange, param(query, "url"));
                return;
            case "rover.ebay.com":
                redirect(exchange, param(query, "mpre"));
                return;
            default:
                break;
        }
        String page = storePage(catalogue, host, path, query);
        if (page != null) {
            html(exchange, 200, page);
        } else {
            html(exchange, 404, "<!DOCTYPE html><html><body><h1>404</h1><p>No page " + StorePages.esc(host + path) + " (stand-in)</p></body></html>");
        }
    }

    /** The page of a store's host and path, or null. */
    private static String storePage(Catalogue catalogue, String host, String path, String query) {
        String amazon = AmazonStandIn.storeOf(host);
        if (amazon != null) {
            return AmazonStandIn.page(catalogue, amazon, host, path, query);
        }
        String store = StorePages.storeOf(host);
        return store == null ? null : StorePages.page(catalogue, store, host, path, query);
    }

    /** FNAC's relay: answers the page of the url parameter (given raw or encoded). */
    private static void relay(HttpExchange exchange, Catalogue catalogue, String query) throws Exception {
        String raw = query == null || !query.contains("url=") ? null : query.substring(query.indexOf("url=") + 4);
        if (raw != null && raw.contains("%")) {
            raw = URLDecoder.decode(raw, "UTF-8");
        }
        String page = null;
        if (raw != null && raw.startsWith("http")) {
            URI target = new URI(raw);
            page = storePage(catalogue, target.getHost().toLowerCase(Locale.ROOT), target.getRawPath(), target.getRawQuery());
        }
        if (page == null) {
            html(exchange, 404, "<!DOCTYPE html><html><body>No content for " + StorePages.esc(String.valueOf(raw)) + "</body></html>");
        } else {
            html(exchange, 200, page);
        }
    }

    /**
     * The giveaway server: json3.php/sorteo_zokea?usr&pwd(MD5)&device&sorteo[&opinion] records an
     * entry and answers {"ok":"true"}; a repeated or invalid entry gets {"error":"true","texto":..}.
     * Any other path is the giveaway's page.
     */
    private static void giveaway(HttpExchange exchange, String path, String query) throws Exception {
        if (!path.equals("/json3.php/sorteo_zokea")) {
            html(exchange, 200, "<!DOCTYPE html><html><body><h1>Sorteo (stand-in)</h1></body></html>");
            return;
        }
        String usr = param(query, "usr");
        String pwd = param(query, "pwd");
        String sorteo = param(query, "sorteo");
        JSONObject json = new JSONObject();
        // Only giveaway 46 is accepted, with a well-formed email, a 32-digit lowercase hex pwd and
        // a device; entries live in memory only, so they are lost when the JVM ends, and repeats
        // are caught whatever the case of usr.
        if (usr == null || !usr.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") || pwd == null || !pwd.matches("[0-9a-f]{32}")
                || param(query, "device") == null || !"46".equals(sorteo)) {
            json.put("error", "true").put("texto", "Datos de participación no válidos");
        } else {
            boolean first;
            synchronized (ENTRIES) {
                first = ENTRIES.add(usr.toLowerCase(Locale.ROOT) + "|" + sorteo);
            }
            if (first) {
                json.put("ok", "true");
            } else {
                json.put("error", "true").put("texto", "Ya participa en este sorteo con " + usr);
            }
        }
        send(exchange, 200, "application/json; charset=UTF-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The maker's server: json3.php/amazon_credentials gives the PA-API keys; json3.php/zokea_sign
     * gives {"url": the signed request address} for query, host and tag.
     */
    private static void company(HttpExchange exchange, String path, String query) throws Exception {
        JSONObject json = new JSONObject();
        if (path.equals("/json3.php/amazon_credentials")) {
            // The keys are handed out with no login or check of the caller.
            json.put("key", AmazonStandIn.ACCESS_KEY).put("secret", AmazonStandIn.SECRET_KEY);
        } else if (path.equals("/json3.php/zokea_sign") && param(query, "host") != null) {
            String signedQuery = (param(query, "query") == null ? "" : param(query, "query")) + "&AssociateTag=" + param(query, "tag");
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(AmazonStandIn.SECRET_KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            // The query is signed exactly as given, with AssociateTag appended and its parameters
            // left in their given order.
            String toSign = "GET\n" + param(query, "host") + "\n/onca/xml\n" + signedQuery;
            String signature = java.util.Base64.getEncoder().encodeToString(mac.doFinal(toSign.getBytes(StandardCharsets.UTF_8)));
            json.put("url", "https://" + param(query, "host") + "/onca/xml?" + signedQuery + "&Signature=" + encode(signature));
        } else {
            send(exchange, 404, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, "application/json; charset=UTF-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void redirect(HttpExchange exchange, String target) throws IOException {
        if (target == null) {
            html(exchange, 404, "<!DOCTYPE html><html><body>No target</body></html>");
            return;
        }
        exchange.getResponseHeaders().set("Location", target);
        send(exchange, 302, "text/plain", new byte[0]);
    }

    /** A query parameter's decoded value, or null. */
    static String param(String query, String name) {
        if (query == null) {
            return null;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            if (key.equals(name)) {
                try {
                    return eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                    return pair.substring(eq + 1);
                }
            }
        }
        return null;
    }

    static String tld(String amazonStore) {
        switch (amazonStore) {
            case "AMAZONUK": return "co.uk";
            case "AMAZONUSA": return "com";
            default: return amazonStore.substring("AMAZON".length()).toLowerCase(Locale.ROOT);
        }
    }

    private static String encode(String text) throws UnsupportedEncodingException {
        return java.net.URLEncoder.encode(text, "UTF-8");
    }

    private static void html(HttpExchange exchange, int status, String page) throws IOException {
        send(exchange, status, "text/html; charset=UTF-8", page.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int n;
        while ((n = in.read(chunk)) != -1) {
            buffer.write(chunk, 0, n);
        }
        return buffer.toByteArray();
    }

    /** A small one-colour PNG (16x16), its colour taken from the address. */
    static byte[] png(String address) throws Exception {
        // The colour is the first three MD5 bytes of host plus path, so the same address always
        // gets the same colour.
        byte[] rgb = MessageDigest.getInstance("MD5").digest(address.getBytes(StandardCharsets.UTF_8));
        int size = 16;
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < size; y++) {
            raw.write(0);
            for (int x = 0; x < size; x++) {
                raw.write(rgb, 0, 3);
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        byte[] buf = new byte[4096];
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        while (!deflater.finished()) {
            idat.write(buf, 0, deflater.deflate(buf));
        }
        deflater.end();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(png, "IHDR", ByteBuffer.allocate(13).putInt(size).putInt(size).put((byte) 8).put((byte) 2).put((byte) 0).put((byte) 0).put((byte) 0).array());
        chunk(png, "IDAT", idat.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(name);
        out.write(data);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
