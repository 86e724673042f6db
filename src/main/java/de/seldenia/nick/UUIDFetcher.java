package de.seldenia.nick;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.mojang.authlib.properties.PropertyMap;
import com.mojang.util.UUIDTypeAdapter;

/**
 * Looks up the account id of a player name at Mojang's profile API, whose address is the system
 * property nick.api.
 */
public class UUIDFetcher {
	
	static final Gson gson = new GsonBuilder().registerTypeAdapter(UUID.class, new UUIDTypeAdapter())
			.registerTypeAdapter(PropertyMap.class, new PropertyMap.Serializer()).create();
	
	public static UUID getUUID(String name) throws IOException {
		JsonObject profile = read(System.getProperty("nick.api", "https://api.mojang.com") + "/users/profiles/minecraft/" + name, JsonObject.class);
		return UUIDTypeAdapter.fromString(profile.get("id").getAsString());
	}
	
	/**
	 * Reads the JSON answer of a GET; anything but 200 (Mojang answers 204 for an unknown account) throws.
	 */
	static <T> T read(String url, Class<T> type) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		if(con.getResponseCode() != HttpURLConnection.HTTP_OK) {
			throw new IOException(url + " answered " + con.getResponseCode());
		}
		try(Reader in = new InputStreamReader(con.getInputStream(), StandardCharsets.UTF_8)) {
			return gson.fromJson(in, type);
		}
	}
}
