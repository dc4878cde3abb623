/*
 * What the stand-in servers of this folder (AdServer, CoverServer, VkServer) share: sending an
 * answer over the JDK HttpServer, and reading a stream or a data file that lies beside them.
 */
package com.elvaza.StellioLite.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

final class Http {

    private Http() {
    }

    /** Answers 200 with the body of the given Content-Type. */
    static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /** Answers 404 with no body. */
    static void notFound(HttpExchange exchange) throws IOException {
        exchange.sendResponseHeaders(404, -1);
        exchange.close();
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** A UTF-8 data file beside the servers: from the class path, else from the source folder. */
    static String data(String name) throws IOException {
        InputStream in = Http.class.getResourceAsStream(name);
        if (in == null) in = new FileInputStream("stubs/server/com/elvaza/StellioLite/stubs/" + name);
        try {
            return new String(readAll(in), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }
}
