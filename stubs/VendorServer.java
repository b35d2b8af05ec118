// Stand-in for the lock vendor's key server (Config.SERVER), for runs and the README's example on
// this machine; it is not that server. The request data is RSA-encrypted to the vendor's public key,
// whose private half nobody here has, so it reads none of the fields: it checks that "version" is
// there and that "data" is base64 of whole 253-byte blocks, and keeps the keys it issues in memory.
// Run with the JDK alone: java stubs/VendorServer.java [port]   (port 8058 when none is given)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Acts on nothing in the encrypted data: "create" adds the next numbered key, and both get actions
 * and both cancel actions always work on the newest key still held, whatever the request asks for.
 * After a cancel, the key issued before it becomes the one returned, and every key is lost when
 * the process stops.
 */
public class VendorServer {
    private static final int BLOCK = 253;
    private static final String PREFIX = "/Mobile/Qrcode/";
    // Issued key numbers, in order, with the second each was issued; a cancelled one is removed.
    private static final List<String> keys = new ArrayList<>();
    private static final Map<String, Long> issuedAt = new HashMap<>();
    private static int issued;
    private static String base;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8058;
        base = "http://127.0.0.1:" + port;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", VendorServer::handle);
        server.start();
        System.out.println("vendor server stand-in at " + base);
    }

    private static synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        if (method.equals("GET") && (path.equals("/logo.png") || path.equals("/commercial.png"))) {
            send(exchange, "image/png", png(path.equals("/logo.png") ? new Color(0x2E5E8C) : new Color(0xC0504D)));
            System.out.println(method + " " + path + " -> png");
            return;
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String json = method.equals("POST") && path.startsWith(PREFIX)
                ? answer(path.substring(PREFIX.length()), form(body))
                : result(404, "no such path", "null");
        send(exchange, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
        System.out.println(method + " " + path + " -> " + json);
    }

    private static String answer(String action, Map<String, String> form) {
        String problem = check(form);
        if (problem != null) {
            return result(400, problem, "null");
        }
        String newest = keys.isEmpty() ? null : keys.get(keys.size() - 1);
        switch (action) {
            case "create":
                issued++;
                keys.add(String.format("K%04d", issued));
                issuedAt.put(keys.get(keys.size() - 1), System.currentTimeMillis() / 1000);
                return result(200, "ok", "\"" + keys.get(keys.size() - 1) + "\"");
            case "getByRoom":
            case "getById":
                if (newest == null) {
                    return result(404, "no key", "null");
                }
                return result(200, "ok", "{\"data\":\"" + newest + "@" + issuedAt.get(newest) + "\",\"address\":\"Stand-in room, key "
                        + newest + "\",\"logo\":\"" + base + "/logo.png\",\"commercial\":\"" + base + "/commercial.png\"}");
            case "cancelByRoom":
            case "cancelById":
                if (newest == null) {
                    return result(404, "no key", "null");
                }
                keys.remove(newest);
                return result(200, "ok", "null");
            default:
                return result(404, "no such path", "null");
        }
    }

    // What can be read of a request: the version, and the size of the encrypted data.
    private static String check(Map<String, String> form) {
        if (form.get("version") == null || form.get("version").isEmpty()) {
            return "version missing";
        }
        if (form.get("data") == null) {
            return "data missing";
        }
        try {
            int length = Base64.getMimeDecoder().decode(form.get("data")).length;
            return length > 0 && length % BLOCK == 0 ? null : "data is " + length + " bytes, not whole " + BLOCK + "-byte blocks";
        } catch (IllegalArgumentException e) {
            return "data is not base64";
        }
    }

    private static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static String result(int status, String info, String data) {
        return "{\"status\":" + status + ",\"info\":\"" + info + "\",\"data\":" + data + "}";
    }

    private static byte[] png(Color color) throws IOException {
        BufferedImage image = new BufferedImage(60, 60, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 60; y++) {
            for (int x = 0; x < 60; x++) {
                image.setRGB(x, y, color.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
