package de.seldenia.nick;

import java.util.List;
import java.util.Random;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class Interface {
	
	/**
	 * The nicknames that /nicknames manages and nickSetzen picks from, kept in config.yml under Names.
	 */
	public static List<String> Names = JavaPlugin.getPlugin(Nick.class).getConfig().getStringList("Names");
	
	/**
	 * Gives the player a random name from Names as custom and display name; the account name stays.
	 */
	public static void nickSetzen(Player p) {
		String name = Names.get(new Random().nextInt(Names.size()));
		p.setCustomName(name);
		p.setDisplayName(name);
	}
	
	public static void nickEntfernen(Player p) {
		p.setCustomName(null);
		p.setDisplayName(p.getName());
	}
	
	public static void nameHinzufuegen(String name) {
		Names.add(name);
		saveNames();
	}
	
	public static void nameEntfernen(String name) {
		Names.remove(name);
		saveNames();
	}
	
	private static void saveNames() {
		Nick plugin = JavaPlugin.getPlugin(Nick.class);
		plugin.getConfig().set("Names", Names);
		plugin.saveConfig();
	}
}
