/*
 * Starts one server for all tests in a freshly emptied target/server, plus a local HTTP process
 * for the profile and session endpoints on a second free port, and points the plugin at it through
 * nick.api and nick.sessionserver. A daemon thread copies every server output line into log, and
 * console() writes a command and then blocks in until() for an expected answer, so every step
 * waits for evidence instead of sleeping. All tests share the one server and its config.yml, so
 * each test joins with its own player names, and the tests that change config.yml or the enable
 * state put it back.
 */
package de.seldenia.nick;

import static de.seldenia.nick.TestClient.until;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Runs the built plugin in the Spigot 1.8.8 server as run-server.sh does, with the stand-in for Mojang's
 * profile services, and plays each job with real client connections.
 */
class NickIT {

	static final Path dir = Paths.get("target/server");
	/**
	 * The profileName that a nicked player's textures may carry; an unnicked player carries their
	 * own name instead, as in Anton:Anton.
	 */
	static final String skinAccount = "(SampleSkin\\d\\d|Steve)";
	/**
	 * Unbounded and filled by the reader thread; until() removes the lines it reads, so a line
	 * consumed while waiting for one answer can't be matched by a later wait.
	 */
	static final BlockingQueue<String> log = new LinkedBlockingQueue<>();
	/**
	 * signal() pauses and resumes api; server gets its console through the writer below.
	 */
	static Process api, server;
	static Writer console;
	static int port;

	@BeforeAll
	static void start() throws Exception {
		// Reverse path order lists each file before its directory, so every directory is empty by
		// the time it is deleted, and nothing from a previous run's config.yml carries over.
		if (Files.exists(dir)) try (Stream<Path> old = Files.walk(dir)) {
			old.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		}
		Files.createDirectories(dir.resolve("plugins"));
		// Files.copy throws if the target exists, which the cleanup above prevents.
		Files.copy(Paths.get("target/Nick.jar"), dir.resolve("plugins/Nick.jar"));
		port = freePort();
		int apiPort = freePort();
		// online-mode=false lets TestClient's offline login in without encryption.
		Files.write(dir.resolve("server.properties"), List.of("online-mode=false", "server-ip=127.0.0.1", "server-port=" + port,
				"use-native-transport=false", "level-type=FLAT", "allow-nether=false"));
		String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
		// Launches the single-file source directly with the java launcher; inheritIO shows its
		// output with the test output.
		api = new ProcessBuilder(java, "stubs/MojangApi.java", "" + apiPort).inheritIO().start();
		// The Spigot jar is found as the code source of Bukkit on the test classpath.
		String spigot = Paths.get(Bukkit.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
		// Both system properties send the plugin's name lookups and profile fetches to the local
		// port; --nojline makes the console read plain lines from stdin.
		server = new ProcessBuilder(java, "-Dcom.mojang.eula.agree=true", "-Dnick.api=http://127.0.0.1:" + apiPort,
				"-Dnick.sessionserver=http://127.0.0.1:" + apiPort, "-cp", spigot, "org.bukkit.craftbukkit.Main", "--nojline", "nogui")
				.directory(dir.toFile()).redirectErrorStream(true).start();
		console = new OutputStreamWriter(server.getOutputStream());
		Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(server.getInputStream())).lines().forEach(line -> {
			System.out.println(line);
			log.add(line);
		}));
		// Daemon, so the endless read can't keep the test JVM alive.
		reader.setDaemon(true);
		reader.start();
		// "Done (" is the startup line; commands sent before it would race the loading plugin.
		until(log, line -> line.contains("Done ("));
	}

	@AfterAll
	static void stop() throws Exception {
		// Waits for the save message, then for the process to exit, before the API process is
		// ended.
		console("stop", "Saving worlds");
		server.waitFor();
		api.destroy();
	}

	/**
	 * Returns every log line read up to and including the one containing answer.
	 */
	static List<String> console(String command, String answer) throws Exception {
		console.write(command + "\n");
		console.flush();
		return until(log, line -> line.contains(answer));
	}

	/** Pauses or resumes the stand-in for the profile services. */
	static void signal(String name) throws Exception {
		// STOP freezes the process so profile requests hang without failing; CONT lets them
		// complete.
		new ProcessBuilder("kill", "-" + name, "" + api.pid()).start().waitFor();
	}

	static TestClient join(String name, boolean op) throws Exception {
		// Ops before connecting and waits for "Opped NAME", so the player holds the permission
		// from the first command.
		if (op) console("op " + name, "Opped " + name);
		return new TestClient(port, name);
	}

	static int freePort() throws IOException {
		// Port 0 lets the system pick a free port, which is read back after closing.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	static String nickname(TestClient c) throws Exception {
		List<String> seen = until(c.chat, line -> line.startsWith("[Nick] You are now nicked as "));
		// Example: "[Nick] You are now nicked as Zauberer" yields "Zauberer"; earlier lines are
		// consumed.
		return seen.get(seen.size() - 1).substring("[Nick] You are now nicked as ".length());
	}

	static String config() throws IOException {
		return new String(Files.readAllBytes(dir.resolve("plugins/Nick/config.yml")));
	}

	@Test
	void nickTakesANameAndSkinAndNickAgainGivesThemBack() throws Exception {
		try (TestClient anton = join("Anton", true); TestClient berta = join("Berta", false); TestClient bo = join("Bo", true)) {
			// While the profile services keep the skin waiting, the server goes on.
			signal("STOP");
			try {
				anton.chat("/nick");
				// The nickname must be one of the entries in the Names list of config.yml.
				assertTrue(config().contains("- " + nickname(anton) + "\n"));
				console("list", "players online");
			} finally {
				// Resumes even if an assertion fails, or every later skin fetch would hang.
				signal("CONT");
			}
			// Berta, as an onlooker, receives Anton's new skin only after the profile process runs
			// again.
			until(berta.skins, s -> s.matches("Anton:" + skinAccount));
			anton.chat("/nick");
			until(anton.chat, "[Nick] You are no longer nicked"::equals);
			// Unnicked, Anton carries his own account's skin again.
			until(berta.skins, "Anton:Anton"::equals);
			// The profile API knows no two-letter name, so Bo's own skin can't be loaded back.
			bo.chat("/nick");
			until(bo.skins, s -> s.matches("Bo:" + skinAccount));
			bo.chat("/nick");
			until(bo.chat, "Cant load Skin!"::equals);
		}
	}

	@Test
	void nickAnotherPlayer() throws Exception {
		try (TestClient carl = join("Carl", true); TestClient dora = join("Dora", false)) {
			// Carl, an op, nicks Dora by name; Dora isn't op and still gets her own message.
			carl.chat("/nick Dora");
			until(carl.chat, "[Nick] You nicked Dora"::equals);
			nickname(dora);
			until(dora.skins, s -> s.matches("Dora:" + skinAccount));
			carl.chat("/nick Dora");
			until(carl.chat, "[Nick] You unnicked Dora"::equals);
			until(dora.chat, "[Nick] You are no longer nicked"::equals);
		}
	}

	@Test
	void withoutPermissionOrFromTheConsoleNothingHappens() throws Exception {
		// From the console, /nick is refused with this reply.
		console("nick", "Only players can use this command!");
		try (TestClient emil = join("Emil", false)) {
			// Waiting for the join line keeps Emil's commands after his join is complete.
			until(emil.chat, "Emil joined the game"::equals);
			emil.chat("/nick");
			emil.chat("/nicknames add Emilio");
			emil.chat("/nicknames");
			// The result is exactly the usage line, so neither /nick nor /nicknames add sent Emil
			// any chat line before it.
			assertEquals(List.of("/nicknames <add|remove> NAME"), until(emil.chat, "/nicknames <add|remove> NAME"::equals));
			assertFalse(config().contains("Emilio"));
		}
	}

	@Test
	void disableGatesEverythingButEnable() throws Exception {
		try (TestClient fritz = join("Fritz", true)) {
			fritz.chat("/nick disable");
			fritz.chat("/nicknames");
			// While disabled, /nicknames answers only this line.
			until(fritz.chat, "Plugin is not enabled! /nick enable"::equals);
			fritz.chat("/nick enable");
			fritz.chat("/nick");
			nickname(fritz);
			until(fritz.skins, s -> s.matches("Fritz:" + skinAccount));
		}
	}

	@Test
	void nicknamesAddAndRemove() throws Exception {
		try (TestClient greta = join("Greta", true)) {
			greta.chat("/nicknames add Zauberer");
			until(greta.chat, "You added the Name: Zauberer"::equals);
			assertTrue(config().contains("- Zauberer\n"));
			greta.chat("/nicknames add Zauberer");
			// The reply ends in a space, and equals needs it.
			until(greta.chat, "This Name is already in the Namelist "::equals);
			greta.chat("/nicknames remove Zauberer");
			until(greta.chat, "You removed the Word Zauberer"::equals);
			assertFalse(config().contains("- Zauberer\n"));
			greta.chat("/nicknames remove Zauberer");
			until(greta.chat, "This Word is not in the List!"::equals);
			greta.chat("/nicknames");
			until(greta.chat, "/nicknames <add|remove> NAME"::equals);
		}
	}

	@Test
	void joinItemNicksAndUnnicksOnRightClick() throws Exception {
		try (TestClient hans = join("Hans", true)) {
			// ItemSlot 9 is hotbar slot 8, inventory slot 44.
			until(hans.slots, s -> s.startsWith("44:") && s.contains("\u00a75Nick"));
			// An item without a name of its own is passed over.
			console("give Hans stone", "Given [Stone]");
			hans.rightClick(0);
			hans.rightClick(8);
			nickname(hans);
			until(hans.skins, s -> s.matches("Hans:" + skinAccount));
			// The change of skin leaves him his items, the join item too.
			hans.rightClick(8);
			until(hans.chat, "[Nick] You are no longer nicked"::equals);
			// Every log line since the previous console wait is checked, so a listener exception
			// thrown during the clicks would show up here.
			assertTrue(console("list", "players online").stream().noneMatch(line -> line.contains("Could not pass event")));
		}
	}

	@Test
	void joinNick() throws Exception {
		// Depends on the exact text "joinNick: false" being in the saved config.yml.
		Files.write(dir.resolve("plugins/Nick/config.yml"), config().replace("joinNick: false", "joinNick: true").getBytes());
		console("reload", "Reload complete");
		try (TestClient ida = join("Ida", true)) {
			nickname(ida);
			until(ida.skins, s -> s.matches("Ida:" + skinAccount));
		} finally {
			Files.write(dir.resolve("plugins/Nick/config.yml"), config().replace("joinNick: true", "joinNick: false").getBytes());
			console("reload", "Reload complete");
		}
	}

	@Test
	void quitUnnicksWithoutADeathOrATrace() throws Exception {
		try (TestClient jana = join("Jana", true)) {
			// Not in the resource block, because Karl is closed by hand partway through.
			TestClient karl = join("Karl", true);
			karl.chat("/nick");
			until(jana.skins, s -> s.matches("Karl:" + skinAccount));
			karl.close();
			// List.contains checks for a line equal to "Karl died" among those up to his leave
			// message.
			assertFalse(until(jana.chat, "Karl left the game."::equals).contains("Karl died"));
			// Jana's new skin comes after anything sent for Karl after he left.
			jana.chat("/nick");
			// No skin entry for Karl may come before Jana's own new one.
			assertTrue(until(jana.skins, s -> s.matches("Jana:" + skinAccount)).stream().noneMatch(s -> s.startsWith("Karl:")));
			// Karl joins without a new op; the op from his first join still holds, so /nick works.
			try (TestClient back = join("Karl", false)) {
				back.chat("/nick");
				nickname(back);
			}
		}
	}

	@Test
	void nickedChatIsFormatted() throws Exception {
		try (TestClient lea = join("Lea", true); TestClient max = join("Max", false)) {
			lea.chat("/nick");
			String nick = nickname(lea);
			until(lea.skins, s -> s.matches("Lea:" + skinAccount));
			lea.chat("hello");
			// While nicked, chat reaches Max as "nickname: message".
			until(max.chat, (nick + ": hello")::equals);
			lea.chat("/nick");
			until(lea.skins, "Lea:Lea"::equals);
			lea.chat("hi");
			// Unnicked, chat comes in the server's plain "<name> message" form.
			until(max.chat, "<Lea> hi"::equals);
		}
	}
}
