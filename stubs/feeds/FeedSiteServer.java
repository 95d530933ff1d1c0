package feeds;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.imageio.ImageIO;

/**
 * Stand-in for the feed sites that the shipped modules subscribe to: a plain HTTP server on this
 * machine. It serves the sample RSS 2.0, Atom and RDF files of stubs/feeds/site/ (with an ETag, and
 * 304 to a matching If-None-Match), a short generated WAV tone for any /media/NAME.wav (the
 * podcasts' enclosures) and a small generated PNG for any /images/NAME.png. The feed URLs in
 * src/main/assets/metadata.json point at http://localhost:PORT/.
 */
public final class FeedSiteServer {
	public static final int PORT = 8765;
	public static final String BASE_URL = "http://localhost:" + PORT + "/";
	private static final Path SITE = Paths.get("stubs", "feeds", "site");
	private static HttpServer server;

	private FeedSiteServer() {
	}

	/** Starts serving; when another process (a parallel test run) already serves the port, uses that one. */
	public static synchronized void start() throws IOException {
		if (server != null) return;
		try {
			server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
		} catch (BindException ex) {
			System.out.println("Feed sites: port " + PORT + " is already served");
			return;
		}
		server.createContext("/", FeedSiteServer::handle);
		server.start();
	}

	public static synchronized void stop() {
		if (server == null) return;
		server.stop(0);
		server = null;
	}

	public static void main(String[] args) throws IOException {
		start();
		System.out.println("Feed sites at " + BASE_URL);
	}

	private static void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Path file = SITE.resolve(path.substring(path.lastIndexOf('/') + 1));
		byte[] body;
		String type;
		if (path.startsWith("/media/") && path.endsWith(".wav")) {
			body = tone();
			type = "audio/wav";
		} else if (path.startsWith("/images/") && path.endsWith(".png")) {
			body = image(path.hashCode());
			type = "image/png";
		} else if (path.endsWith(".xml") && Files.isRegularFile(file)) {
			body = Files.readAllBytes(file);
			type = "application/xml";
		} else {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		String eTag = "\"" + Integer.toHexString(Arrays.hashCode(body)) + "\"";
		exchange.getResponseHeaders().set("ETag", eTag);
		if (eTag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
			exchange.sendResponseHeaders(304, -1);
			exchange.close();
			return;
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** One second of a 440 Hz tone: 8 kHz, 8-bit mono PCM in a WAV file. */
	static byte[] tone() {
		int rate = 8000;
		ByteBuffer wav = ByteBuffer.allocate(44 + rate).order(ByteOrder.LITTLE_ENDIAN);
		wav.put("RIFF".getBytes()).putInt(36 + rate).put("WAVE".getBytes());
		wav.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
				.putInt(rate).putInt(rate).putShort((short) 1).putShort((short) 8);
		wav.put("data".getBytes()).putInt(rate);
		for (int i = 0; i < rate; i++) {
			wav.put((byte) (128 + 100 * Math.sin(2 * Math.PI * 440 * i / rate)));
		}
		return wav.array();
	}

	/** A 96x64 PNG of one colour (picked from the seed). */
	static byte[] image(int seed) throws IOException {
		BufferedImage img = new BufferedImage(96, 64, BufferedImage.TYPE_INT_RGB);
		int rgb = Color.HSBtoRGB((seed & 0xff) / 255f, 0.5f, 0.8f);
		for (int x = 0; x < 96; x++) {
			for (int y = 0; y < 64; y++) img.setRGB(x, y, rgb);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}
}
