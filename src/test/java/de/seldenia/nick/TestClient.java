/*
 * Logs in with a handshake and login start, then reads login packets until Join Game, taking on
 * the compression threshold if Set Compression arrives. After that, a daemon thread decodes each
 * packet, answers keep-alives and sorts chat, player-inventory slots and skins into three queues,
 * which tests drain with until(). The test thread and the reader thread both write, since
 * keep-alive replies go out from the reader, so all writes go through the synchronized send().
 * threshold is set only before the reader starts.
 */
package de.seldenia.nick;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.zip.InflaterInputStream;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * A minimal Minecraft 1.8.8 (protocol 47) client for the tests: offline login, compression and keep-alive;
 * it collects chat lines, inventory slots and the skins in player-list "add player" entries.
 */
class TestClient implements Closeable {

	/**
	 * Writes a packet's fields after its id.
	 */
	interface Body {
		void write(DataOutputStream out) throws IOException;
	}

	/** Chat lines as plain text. */
	final BlockingQueue<String> chat = new LinkedBlockingQueue<>();
	/** "slot:item data as text" for each Set Slot of the player's inventory. */
	final BlockingQueue<String> slots = new LinkedBlockingQueue<>();
	/** "player:profileName of the textures" for each "add player" that carries a skin. */
	final BlockingQueue<String> skins = new LinkedBlockingQueue<>();
	private final Socket socket;
	private final DataOutputStream out;
	/**
	 * -1 means no compression; otherwise every frame gets a data-length field.
	 */
	private int threshold = -1;

	TestClient(int port, String name) throws IOException {
		socket = new Socket("127.0.0.1", port);
		out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
		DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
		// Handshake: protocol 47, host, port, and next state 2 for login.
		send(0x00, b -> { writeVarInt(b, 47); writeString(b, "127.0.0.1"); b.writeShort(port); writeVarInt(b, 2); });
		send(0x00, b -> writeString(b, name));
		while (true) {
			DataInputStream p = read(in);
			int id = readVarInt(p);
			if (id == 0x01) break; // Join Game: from here on the server reads play packets
			// 0x00 during login is a disconnect carrying the reason.
			if (id == 0x00) throw new IOException("login refused: " + readString(p));
			// Set Compression; read() and send() apply it from the next packet on.
			if (id == 0x03) threshold = readVarInt(p);
		}
		// Ends on the IOException that close() causes.
		Thread reader = new Thread(() -> {
			try {
				while (true) handle(read(in));
			} catch (IOException closed) {
			}
		});
		reader.setDaemon(true);
		reader.start();
	}

	void chat(String message) throws IOException {
		send(0x01, b -> writeString(b, message));
	}

	/** Holds the hotbar slot and uses its item in the air. */
	void rightClick(int hotbarSlot) throws IOException {
		send(0x09, b -> b.writeShort(hotbarSlot));
		// Block placement with position -1 and face -1 (255) marks a use in the air; short -1 is
		// an empty held item, and three zero bytes are the cursor.
		send(0x08, b -> { b.writeLong(-1); b.writeByte(-1); b.writeShort(-1); b.write(new byte[3]); });
	}

	/** What came up to the first line that matches, that line last; fails after 30 s without one. */
	static List<String> until(BlockingQueue<String> queue, Predicate<String> match) throws InterruptedException {
		List<String> seen = new ArrayList<>();
		// The 30 s restarts with each line that arrives. Example: queue gets "a", "b", then a
		// matching "c", so the result is [a, b, c], all removed.
		for (String line; (line = queue.poll(30, TimeUnit.SECONDS)) != null;) {
			seen.add(line);
			if (match.test(line)) return seen;
		}
		throw new AssertionError("nothing matched after " + seen);
	}

	@Override
	public void close() throws IOException {
		socket.close();
	}

	private void handle(DataInputStream p) throws IOException {
		int id = readVarInt(p);
		if (id == 0x00) {
			int keepAlive = readVarInt(p);
			// Echoes the keep-alive id; without this, the server drops the client.
			send(0x00, b -> writeVarInt(b, keepAlive));
		} else if (id == 0x02) {
			chat.add(text(new JsonParser().parse(readString(p))));
		} else if (id == 0x2F && p.readByte() == 0) {
			slots.add(p.readShort() + ":" + new String(p.readAllBytes(), StandardCharsets.UTF_8));
		} else if (id == 0x38 && readVarInt(p) == 0) {
			for (int count = readVarInt(p); count > 0; count--) {
				p.readLong();
				p.readLong();
				String player = readString(p);
				for (int props = readVarInt(p); props > 0; props--) {
					String prop = readString(p), value = readString(p);
					// Skips the signature when the property is signed.
					if (p.readBoolean()) readString(p);
					if (prop.equals("textures")) {
						// The textures value is Base64 of a JSON object whose profileName is
						// recorded.
						JsonElement textures = new JsonParser().parse(new String(Base64.getDecoder().decode(value), StandardCharsets.UTF_8));
						skins.add(player + ":" + textures.getAsJsonObject().get("profileName").getAsString());
					}
				}
				// Gamemode and ping, then an optional display name, so the next entry starts at
				// the right byte.
				readVarInt(p);
				readVarInt(p);
				if (p.readBoolean()) readString(p);
			}
		}
	}

	/**
	 * Flattens a chat component: {"text":"a","extra":["b",{"text":"c"}]} gives "abc".
	 */
	private static String text(JsonElement e) {
		if (e.isJsonPrimitive()) return e.getAsString();
		StringBuilder text = new StringBuilder();
		if (e.isJsonObject()) {
			JsonObject o = e.getAsJsonObject();
			if (o.has("text")) text.append(o.get("text").getAsString());
			e = o.has("extra") ? o.get("extra") : e;
		}
		if (e.isJsonArray()) for (JsonElement part : e.getAsJsonArray()) text.append(text(part));
		return text.toString();
	}

	/** Sends uncompressed: nothing the tests send reaches the threshold of 256 bytes. */
	private synchronized void send(int id, Body body) throws IOException {
		ByteArrayOutputStream packet = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(packet);
		// With compression on, data length 0 marks the packet as sent uncompressed.
		if (threshold >= 0) writeVarInt(data, 0);
		writeVarInt(data, id);
		body.write(data);
		// The frame starts with its total length, which includes the data-length field.
		writeVarInt(out, packet.size());
		packet.writeTo(out);
		out.flush();
	}

	private DataInputStream read(DataInputStream in) throws IOException {
		byte[] frame = new byte[readVarInt(in)];
		in.readFully(frame);
		DataInputStream p = new DataInputStream(new ByteArrayInputStream(frame));
		if (threshold < 0) return p;
		// A data length of 0 means the bytes follow as they are; any other value means the rest is
		// zlib-compressed.
		return readVarInt(p) == 0 ? p : new DataInputStream(new InflaterInputStream(p));
	}

	private static int readVarInt(DataInputStream in) throws IOException {
		int value = 0;
		for (int shift = 0;; shift += 7) {
			byte b = in.readByte();
			value |= (b & 0x7F) << shift;
			// A clear high bit ends the number. Example: 0xAC 0x02 gives 0x2C + (2 << 7) = 300.
			if (b >= 0) return value;
		}
	}

	private static void writeVarInt(DataOutputStream out, int value) throws IOException {
		// Seven bits per byte, with the high bit set while more follow; >>> lets -1 end after five
		// bytes (0xFF four times, then 0x0F).
		for (; (value & ~0x7F) != 0; value >>>= 7) out.writeByte(value & 0x7F | 0x80);
		out.writeByte(value);
	}

	private static String readString(DataInputStream in) throws IOException {
		// The prefix counts UTF-8 bytes, not characters.
		byte[] bytes = new byte[readVarInt(in)];
		in.readFully(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}

	private static void writeString(DataOutputStream out, String s) throws IOException {
		byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
		writeVarInt(out, bytes.length);
		out.write(bytes);
	}
}
