/*
 * A plain stand-in for the two Google servers that the emotion API talks to, for runs on a machine
 * that cannot reach them. It is not Google's code and does no face recognition.
 *
 * Run with the JDK alone, from the directory the service starts in: java stubs/VisionStandIn.java [port]
 *
 * - On start it writes service-account-key.json into the current directory: a throwaway RSA key and a
 *   token_uri that points at this stand-in.
 * - POST /token, the sign-in service, answers a bearer token.
 * - POST /v1/images:annotate answers 401 without that token. Otherwise, for each image: one that the
 *   JDK cannot decode gets Vision's error "Bad image data."; one whose bytes hold pairs such as
 *   joy=VERY_LIKELY (a PNG text chunk or a JPEG comment) gets one face with those likelihoods and
 *   VERY_UNLIKELY for the others; one without such a pair gets no face.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class VisionStandIn {

	private static final String[] FEATURES = { "anger", "blurred", "joy", "sorrow", "surprise" };
	private static final Pattern CONTENT = Pattern.compile("\"content\"\\s*:\\s*\"([^\"]*)\"");
	private static final Pattern PAIR = Pattern
			.compile("(anger|blurred|joy|sorrow|surprise)=(UNKNOWN|VERY_UNLIKELY|UNLIKELY|POSSIBLE|LIKELY|VERY_LIKELY)");
	private static final String TOKEN = UUID.randomUUID().toString();

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
		writeKey(port);
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/token", exchange -> {
			exchange.getRequestBody().readAllBytes();
			send(exchange, 200, "{\"access_token\": \"" + TOKEN + "\", \"token_type\": \"Bearer\", \"expires_in\": 3600}");
		});
		server.createContext("/v1/images:annotate", VisionStandIn::annotate);
		server.start();
		System.out.println("Vision stand-in on http://localhost:" + port + "/");
	}

	private static void writeKey(int port) throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		String pem = "-----BEGIN PRIVATE KEY-----\n"
				+ Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII))
						.encodeToString(generator.generateKeyPair().getPrivate().getEncoded())
				+ "\n-----END PRIVATE KEY-----\n";
		Files.writeString(Path.of("service-account-key.json"), "{\n"
				+ "  \"type\": \"service_account\",\n"
				+ "  \"project_id\": \"stand-in\",\n"
				+ "  \"private_key_id\": \"stand-in\",\n"
				+ "  \"private_key\": \"" + pem.replace("\n", "\\n") + "\",\n"
				+ "  \"client_email\": \"stand-in@localhost\",\n"
				+ "  \"client_id\": \"0\",\n"
				+ "  \"token_uri\": \"http://localhost:" + port + "/token\"\n"
				+ "}\n");
	}

	private static void annotate(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		if (!("Bearer " + TOKEN).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
			send(exchange, 401, "{\"error\": {\"code\": 401, \"message\": \"Request is missing valid authentication"
					+ " credentials.\", \"status\": \"UNAUTHENTICATED\"}}");
			return;
		}
		List<String> responses = new ArrayList<>();
		Matcher content = CONTENT.matcher(body);
		while (content.find()) {
			responses.add(annotateImage(Base64.getUrlDecoder().decode(content.group(1))));
		}
		send(exchange, 200, "{\"responses\": [" + String.join(", ", responses) + "]}");
	}

	private static String annotateImage(byte[] image) throws IOException {
		if (ImageIO.read(new ByteArrayInputStream(image)) == null) {
			return "{\"error\": {\"code\": 3, \"message\": \"Bad image data.\"}}";
		}
		Map<String, String> likelihoods = new LinkedHashMap<>();
		Matcher pair = PAIR.matcher(new String(image, StandardCharsets.ISO_8859_1));
		while (pair.find()) {
			likelihoods.put(pair.group(1), pair.group(2));
		}
		if (likelihoods.isEmpty()) {
			return "{}";
		}
		List<String> fields = new ArrayList<>();
		for (String feature : FEATURES) {
			fields.add("\"" + feature + "Likelihood\": \"" + likelihoods.getOrDefault(feature, "VERY_UNLIKELY") + "\"");
		}
		return "{\"faceAnnotations\": [{" + String.join(", ", fields) + "}]}";
	}

	private static void send(HttpExchange exchange, int status, String json) throws IOException {
		byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
