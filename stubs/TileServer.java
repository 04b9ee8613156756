/*
 * Stand-in for the map tile server, for development and tests on this machine: it is not the
 * real server. Run it with `java stubs/TileServer.java [port]` (default 8089). It answers
 * GET /tile?layer=<type>&z=<level>&x=<x>&y=<y>&key=<key> with a 256 x 256 PNG whose colour it
 * computes from the layer, level, x and y; 400 for a malformed request, 403 without a key.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

public class TileServer {
	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/tile", TileServer::answer);
		server.start();
		System.out.println("tile server stand-in on http://localhost:" + port + "/tile");
	}

	static void answer(HttpExchange ex) throws IOException {
		Map<String, String> q = new HashMap<>();
		String query = ex.getRequestURI().getRawQuery();
		for (String part : query == null ? new String[0] : query.split("&")) {
			String[] kv = part.split("=", 2);
			q.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
		}
		int[] base = Map.of("roadmap", new int[]{230, 225, 210}, "satellite", new int[]{40, 110, 50},
				"hybrid", new int[]{140, 100, 80}).get(q.getOrDefault("layer", ""));
		int z, x, y;
		try {
			z = Integer.parseInt(q.get("z"));
			x = Integer.parseInt(q.get("x"));
			y = Integer.parseInt(q.get("y"));
		} catch (NumberFormatException e) {
			base = null;
			z = x = y = 0;
		}
		if (base == null) {
			send(ex, 400, "malformed tile request".getBytes());
		} else if (q.getOrDefault("key", "").isEmpty()) {
			send(ex, 403, "no key".getBytes());
		} else {
			BufferedImage img = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = img.createGraphics();
			g.setColor(new Color((base[0] + 16 * z) & 0xFF, (base[1] + 29 * x) & 0xFF, (base[2] + 37 * y) & 0xFF));
			g.fillRect(0, 0, 256, 256);
			g.setColor(Color.DARK_GRAY);
			g.drawRect(0, 0, 255, 255);
			g.dispose();
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(img, "png", png);
			ex.getResponseHeaders().set("Content-Type", "image/png");
			send(ex, 200, png.toByteArray());
		}
	}

	static void send(HttpExchange ex, int code, byte[] body) throws IOException {
		ex.sendResponseHeaders(code, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}
}
