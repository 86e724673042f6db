// Stand-in for Mojang's profile API and session server, which can't be reached here. Run as
// `java stubs/MojangApi.java PORT`; it serves both on 127.0.0.1. Every name of 3 to 16 letters, digits
// or underscores is an account whose id is derived from the name; other names and ids it never
// handed out get 204, as Mojang answers for an unknown account. Skin URLs name images it doesn't serve.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class MojangApi {

	/** Account names by the ids handed out for them. */
	static final Map<String, String> names = new ConcurrentHashMap<>();

	public static void main(String[] args) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/users/profiles/minecraft/", ex -> {
			String name = lastPart(ex);
			String id = null;
			if (name.matches("\\w{3,16}")) {
				id = UUID.nameUUIDFromBytes(("Account:" + name).getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
				names.put(id, name);
			}
			answer(ex, id == null ? null : "{\"id\":\"" + id + "\",\"name\":\"" + name + "\"}");
		});
		server.createContext("/session/minecraft/profile/", ex -> {
			String id = lastPart(ex);
			String name = names.get(id);
			String textures = "{\"profileId\":\"" + id + "\",\"profileName\":\"" + name + "\",\"textures\":{\"SKIN\":{\"url\":\"http://"
					+ ex.getRequestHeaders().getFirst("Host") + "/skins/" + name + ".png\"}}}";
			answer(ex, name == null ? null : "{\"id\":\"" + id + "\",\"name\":\"" + name + "\",\"properties\":[{\"name\":\"textures\",\"value\":\""
					+ Base64.getEncoder().encodeToString(textures.getBytes(StandardCharsets.UTF_8)) + "\"}]}");
		});
		server.start();
	}

	static String lastPart(HttpExchange ex) {
		String path = ex.getRequestURI().getPath();
		return path.substring(path.lastIndexOf('/') + 1);
	}

	/** Sends the JSON text, or 204 with no body for null. */
	static void answer(HttpExchange ex, String json) throws IOException {
		if (json == null) {
			ex.sendResponseHeaders(204, -1);
		} else {
			byte[] body = json.getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "application/json");
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
		}
		ex.close();
	}
}
