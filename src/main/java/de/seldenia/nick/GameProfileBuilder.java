package de.seldenia.nick;

import java.io.IOException;
import java.util.UUID;

import com.mojang.authlib.GameProfile;
import com.mojang.util.UUIDTypeAdapter;

/**
 * Fetches an account's profile, with its skin in the "textures" property, from Mojang's session
 * server, whose address is the system property nick.sessionserver.
 */
public class GameProfileBuilder {
	
	public static GameProfile fetch(UUID uuid) throws IOException {
		return UUIDFetcher.read(System.getProperty("nick.sessionserver", "https://sessionserver.mojang.com")
				+ "/session/minecraft/profile/" + UUIDTypeAdapter.fromUUID(uuid) + "?unsigned=false", GameProfile.class);
	}
}
