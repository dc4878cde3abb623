/*
 * Stand-in for the offer/ad server behind StellioAdApi.adUrl ("music-api.example/api/ad.php").
 * A plain JDK HttpServer on 127.0.0.1 (ephemeral port) that answers the app's POST form requests:
 * without "p" the offers JSON from ad-data.json (beside this file; "{base}" becomes the server's
 * address), p=mail "ok" for a valid address (else "error"), p=clicks / p=views recorded (banner
 * ids) and answered "ok". It also serves a banner image at /banner.png. Tests read what was
 * recorded through clicks(), views() and mails().
 */
package com.elvaza.StellioLite.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class AdServer {

	private final HttpServer server;
	private final List<String> clicks = Collections.synchronizedList(new ArrayList<String>());
	private final List<String> views = Collections.synchronizedList(new ArrayList<String>());
	private final List<String> mails = Collections.synchronizedList(new ArrayList<String>());

	private AdServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				try {
					answer(exchange);
				} finally {
					exchange.close();
				}
			}
		});
	}

	public static AdServer start() throws IOException {
		AdServer adServer = new AdServer();
		adServer.server.start();
		return adServer;
	}

	public void stop() {
		server.stop(0);
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** The address to put into StellioAdApi.adUrl. */
	public String adUrl() {
		return baseUrl() + "/api/ad.php";
	}

	public List<String> clicks() {
		return new ArrayList<String>(clicks);
	}

	public List<String> views() {
		return new ArrayList<String>(views);
	}

	/** Addresses accepted by p=mail. */
	public List<String> mails() {
		return new ArrayList<String>(mails);
	}

	private void answer(HttpExchange exchange) throws IOException {
		if (exchange.getRequestURI().getPath().endsWith("/banner.png")) {
			Http.send(exchange, "image/png", banner());
			return;
		}
		Map<String, String> form = parseForm(new String(Http.readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
		String p = form.get("p");
		String body;
		if (p == null) {
			body = Http.data("ad-data.json").replace("{base}", baseUrl());
			Http.send(exchange, "application/json", body.getBytes(StandardCharsets.UTF_8));
			return;
		} else if (p.equals("mail")) {
			String mail = form.get("userMail");
			if (mail != null && mail.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
				mails.add(mail);
				body = "ok";
			} else {
				body = "error";
			}
		} else if (p.equals("clicks")) {
			clicks.add(form.get("bannerID"));
			body = "ok";
		} else if (p.equals("views")) {
			views.add(form.get("bannerID"));
			body = "ok";
		} else {
			body = "error";
		}
		Http.send(exchange, "text/plain", body.getBytes(StandardCharsets.UTF_8));
	}

	private static Map<String, String> parseForm(String body) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return form;
	}

	private static byte[] banner() throws IOException {
		BufferedImage image = new BufferedImage(200, 80, BufferedImage.TYPE_INT_RGB);
		Graphics g = image.getGraphics();
		g.setColor(new Color(0x3070C0));
		g.fillRect(0, 0, 200, 80);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}
}
