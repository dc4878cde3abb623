/*
 * Stand-in for the cover lookup service that CoverLookup asks (a Last.fm-like track.getInfo at
 * http://music-api.example/api/): a small HTTP server on 127.0.0.1 (ephemeral port). Any GET under
 * /api/ answers an XML document <lfm status="ok"><track>…<album><image size="…">URL</image>…
 * whose image URLs point back at this server; GET /images/<n>.png serves a small generated PNG
 * (a solid colour picked from the query, so different tracks get different covers).
 * Point the app at it with CoverLookup.coverUrl = server.url().
 */
package com.elvaza.StellioLite.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class CoverServer {

    private HttpServer server;
    public int port;

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/api/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String query = exchange.getRequestURI().getRawQuery();
                int colour = (query == null ? 0 : query.hashCode()) & 0xffffff;
                String image = "http://127.0.0.1:" + port + "/images/" + colour + ".png";
                // Unlike Last.fm's track.getInfo, which answers status "failed" for an unknown
                // track, every query here gets status "ok" with just small and large album images,
                // both the same URL.
                String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<lfm status=\"ok\"><track><album>"
                        + "<image size=\"small\">" + image + "</image>"
                        + "<image size=\"large\">" + image + "</image>"
                        + "</album></track></lfm>";
                Http.send(exchange, "text/xml; charset=utf-8", xml.getBytes("UTF-8"));
            }
        });
        server.createContext("/images/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String name = exchange.getRequestURI().getPath().substring("/images/".length());
                int colour;
                try {
                    colour = Integer.parseInt(name.replace(".png", ""));
                } catch (NumberFormatException e) {
                    Http.notFound(exchange);
                    return;
                }
                Http.send(exchange, "image/png", png(64, 64, colour));
            }
        });
        server.start();
        port = server.getAddress().getPort();
    }

    public void stop() {
        if (server != null)
            server.stop(0);
        server = null;
    }

    /**
     * The value for CoverLookup.coverUrl.
     */
    public String url() {
        return "http://127.0.0.1:" + port + "/api/?";
    }

    /**
     * A w x h PNG of one RGB colour.
     */
    static byte[] png(int w, int h, int rgb) throws IOException {
        byte[] raw = new byte[h * (1 + w * 3)];
        for (int y = 0, i = 0; y < h; y++) {
            raw[i++] = 0;
            for (int x = 0; x < w; x++) {
                raw[i++] = (byte) (rgb >> 16);
                raw[i++] = (byte) (rgb >> 8);
                raw[i++] = (byte) rgb;
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        while (!deflater.finished())
            zipped.write(buffer, 0, deflater.deflate(buffer));
        deflater.end();

        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream ihdr = new DataOutputStream(header);
        ihdr.writeInt(w);
        ihdr.writeInt(h);
        ihdr.write(new byte[]{8, 2, 0, 0, 0});

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", header.toByteArray());
        chunk(out, "IDAT", zipped.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return bytes.toByteArray();
    }

    private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        byte[] name = type.getBytes("US-ASCII");
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        out.writeInt(data.length);
        out.write(name);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }
}
