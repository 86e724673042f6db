/*
 * A Bukkit plugin that gives players a nick and swaps their skin for one picked from a fixed list
 * of account names; a command, a named item or joining can start it. Each nick path runs the same
 * steps: Interface.nickSetzen, name formatting from config templates, adding the account name to
 * isnicked, a message, then changeSkin. Each un-nick path calls Interface.nickEntfernen, removes
 * the name and calls changeSkin with the player's own name. changeSkin fetches the profile off the
 * main thread, then on the main thread rewrites the texture property and respawns the player for
 * all clients, carrying values into a delayed task through the health, loc and food maps. The
 * enabled flag gates the handlers and most of the command.
 */
package de.seldenia.nick;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.v1_8_R3.EntityPlayer;
import net.minecraft.server.v1_8_R3.Packet;
import net.minecraft.server.v1_8_R3.PacketPlayOutEntityDestroy;
import net.minecraft.server.v1_8_R3.PacketPlayOutNamedEntitySpawn;
import net.minecraft.server.v1_8_R3.PacketPlayOutPlayerInfo;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.craftbukkit.v1_8_R3.entity.CraftPlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Acts as its own listener: onEnable registers this instance for the join, interact, quit and chat
 * handlers below.
 */
public class Nick extends JavaPlugin implements Listener {
	
	/**
	 * Account names of the players who are currently nicked. The chat handler reads it off the main
	 * thread, so it is a list that may be read while it is changed.
	 */
	CopyOnWriteArrayList<String> isnicked = new CopyOnWriteArrayList<>();
	/**
	 * Snapshots written by changeSkin and read back in its delayed task. Each call overwrites the
	 * entry for that player, and onQuit removes it.
	 */
	private HashMap<CraftPlayer, Double> health;
	/**
	 * Position one block above the player when changeSkin ran; the delayed task uses it both as
	 * the respawn target and for the teleport.
	 */
	private HashMap<CraftPlayer, Location> loc;
	/**
	 * Food level at the time of the change; it is put back at once, before the delayed respawn,
	 * unlike health and position.
	 */
	private HashMap<CraftPlayer, Integer> food;
	
	/**
	 * Account names whose skins are handed out to nicked players; each name is looked up through
	 * UUIDFetcher when it is picked.
	 */
	ArrayList<String> skins = new ArrayList<>();
	
	/**
	 * Toggled by /nick enable and /nick disable; while false the handlers skip their work, except
	 * onQuit's map cleanup, and onCommand accepts only re-enabling.
	 */
	boolean enabled = true;
	
	/**
	 * copyDefaults(true) followed by saveConfig writes keys from the default config that are
	 * missing into the saved file, so the getString calls below find their templates.
	 */
	public void loadCfg() {
		getConfig().options().copyDefaults(true);
		saveConfig();
	}
	
	public void onEnable() {
		loadCfg();
		getServer().getPluginManager().registerEvents(this, this);
		 
		// The snapshot maps are created here, so changeSkin can only work after onEnable has run.
		health = new HashMap<CraftPlayer, Double>();
		loc = new HashMap<CraftPlayer, Location>();
		food = new HashMap<CraftPlayer, Integer>();
		
		// 31 names end up in the list, so ran.nextInt(skins.size()) later picks an index from 0 to
		// 30.
		skins.add("SampleSkin01");
		
		skins.add("Steve");
		
		skins.add("SampleSkin02");
		skins.add("SampleSkin03");
		skins.add("SampleSkin04");
		skins.add("SampleSkin05");
		skins.add("SampleSkin06");
		skins.add("SampleSkin07");
		skins.add("SampleSkin08");
		skins.add("SampleSkin09");
		skins.add("SampleSkin10");
		skins.add("SampleSkin11");
		skins.add("SampleSkin12");
		skins.add("SampleSkin13");
		skins.add("SampleSkin14");
		skins.add("SampleSkin15");
		skins.add("SampleSkin16");
		skins.add("SampleSkin17");
		skins.add("SampleSkin18");
		skins.add("SampleSkin19");
		skins.add("SampleSkin20");
		skins.add("SampleSkin21");
		skins.add("SampleSkin22");
		skins.add("SampleSkin23");
		skins.add("SampleSkin24");
		skins.add("SampleSkin25");
		skins.add("SampleSkin26");
		skins.add("SampleSkin27");
		skins.add("SampleSkin28");
		skins.add("SampleSkin29");
		skins.add("SampleSkin30");
	}

	/**
	 * Gives players with nick.joinitem the nick item on join when Config.joinitem is true.
	 */
	@EventHandler
	public void onJoin(PlayerJoinEvent e) {
		Player p = e.getPlayer();
		if(enabled) {
			FileConfiguration cfg = getConfig();
			boolean joinitem = cfg.getBoolean("Config.joinitem");
			if(joinitem && p.hasPermission("nick.joinitem")){
				ItemStack stack = new ItemStack(Material.NAME_TAG);
				ItemMeta meta = stack.getItemMeta();
				String name = cfg.getString("Config.ItemName");
				meta.setDisplayName(ChatColor.translateAlternateColorCodes('&', name));
				stack.setItemMeta(meta);
				// Config.ItemSlot counts from 1 while inventory indexes count from 0, so a
				// configured slot of 1 puts the item at index 0, the first hotbar slot.
				int slot = cfg.getInt("Config.ItemSlot");
				p.getInventory().setItem(slot-1, stack);
			}
		}
	}
	
	/**
	 * Right-clicking with the nick item toggles the player's nick, following the same steps as
	 * /nick without arguments.
	 */
	@EventHandler
	public void onInteract(PlayerInteractEvent e) {
		if(enabled) {
			Player p = e.getPlayer();
			FileConfiguration cfg = getConfig();
			String item = cfg.getString("Config.ItemName");
			// The item is recognised only by its display name: the configured name is
			// color-translated and compared ignoring case, so any item renamed to the same text
			// also works.
			if(e.getAction() !=null && e.getItem() != null  && e.getMaterial() != null && ChatColor.translateAlternateColorCodes('&', item).equalsIgnoreCase(e.getItem().getItemMeta().getDisplayName())) {
				if(e.getAction() ==Action.RIGHT_CLICK_AIR || e.getAction() ==Action.RIGHT_CLICK_BLOCK) {
					// isnicked decides the direction of the toggle, so the list must be kept in
					// step with every nick and un-nick.
					if(!isnicked.contains(p.getName())) {
						Interface.nickSetzen(p);
						String tabcolor = cfg.getString("Config.tabAndChatColor");
						// [Name] is filled with the display name as it stands after
						// Interface.nickSetzen has run, and the result is used for both the player
						// list and the display name.
						tabcolor = tabcolor.replace("[Name]", p.getDisplayName());
						p.setPlayerListName(ChatColor.translateAlternateColorCodes('&', tabcolor));
						p.setDisplayName(ChatColor.translateAlternateColorCodes('&', tabcolor));
						
						isnicked.add(p.getName());
						
						String nickmsg = cfg.getString("Config.NickMSG");
						String prefix = cfg.getString("Config.prefix");
						nickmsg = nickmsg.replace("%PREFIX%", ChatColor.translateAlternateColorCodes('&', prefix));
						nickmsg = nickmsg.replace("[Nickname]", p.getCustomName());
						p.sendMessage(ChatColor.translateAlternateColorCodes('&', nickmsg));
						Random ran = new Random();
						// nextInt(1) returns only 0, so case 0 runs every time and a random skin
						// is always applied.
						int auswahl = ran.nextInt(1);
						switch(auswahl) {
						case 0:
							// For example, with 31 names a draw of 1 gives the account name
							// "Steve", whose profile changeSkin then fetches.
							int skinzahl = ran.nextInt(skins.size());
							String skinname = skins.get(skinzahl);
							changeSkin((CraftPlayer)p, skinname);
						}
						
					}else {
						String unnickmsg = cfg.getString("Config.UnnickMSG");
						String prefix = cfg.getString("Config.prefix");
						unnickmsg = unnickmsg.replace("%PREFIX%", ChatColor.translateAlternateColorCodes('&', prefix));
						p.sendMessage(ChatColor.translateAlternateColorCodes('&', unnickmsg));
						Interface.nickEntfernen(p);
						isnicked.remove(p.getName());
						// Restoring goes through the same fetch as nicking, using the player's own
						// account name to get his original textures back.
						changeSkin((CraftPlayer)p, p.getName());
						p.setPlayerListName(p.getName());
						p.setDisplayName(p.getName());
						
					}
				}
			}
		}
	}
	
	public boolean onCommand(CommandSender sender, Command cmd,
			String label, String[] args) {
		// Every branch of the command treats the sender as a player, including the permission
		// checks, so any other sender is turned away.
		if(!(sender instanceof Player)) {
			sender.sendMessage("§cOnly players can use this command!");
			return true;
		}
		Player p = (Player) sender;
		if(enabled) {
			if(cmd.getName().equalsIgnoreCase("nick")) {
				// No arguments toggles the sender's own nick; one argument is treated as a target
				// player name and then also checked as enable or disable.
				if(args.length == 0){
				if(p.hasPermission("nick.cmd")) {
					if(!isnicked.contains(p.getName())) {
						Interface.nickSetzen(p);
						FileConfiguration cfg = getConfig();
						String tabcolor = cfg.getString("Config.tabAndChatColor");
						tabcolor = tabcolor.replace("[Name]", p.getDisplayName());
						p.setPlayerListName(ChatColor.translateAlternateColorCodes('&', tabcolor));
						p.setDisplayName(ChatColor.translateAlternateColorCodes('&', tabcolor));
						isnicked.add(p.getName());
						String nickmsg = cfg.getString("Config.NickMSG");
						String prefix = cfg.getString("Config.prefix");
						nickmsg = nickmsg.replace("%PREFIX%", ChatColor.translateAlternateColorCodes('&', prefix));
						nickmsg = nickmsg.replace("[Nickname]", p.getCustomName());
						p.sendMessage(ChatColor.translateAlternateColorCodes('&', nickmsg));
						Random ran = new Random();
						int auswahl = ran.nextInt(1);
						switch(auswahl) {
						case 0:
							int skinzahl = ran.nextInt(skins.size());
							String skinname = skins.get(skinzahl);
							changeSkin((CraftPlayer)p, skinname);	
							
						}
					}else {
						FileConfiguration cfg = getConfig();
						String unnickmsg = cfg.getString("Config.UnnickMSG");
						String prefix = cfg.getString("Config.prefix");
						unnickmsg = unnickmsg.replace("%PREFIX%", ChatColor.translateAlternateColorCodes('&', prefix));
						p.sendMessage(ChatColor.translateAlternateColorCodes('&', unnickmsg));
						Interface.nickEntfernen(p);
						isnicked.remove(p.getName());
						changeSkin((CraftPlayer)p, p.getName());
						p.setPlayerListName(p.getName());
						
					}
				}
			}else if(args.length == 1) {
				if(p.hasPermission("nick.cmd.others")) {
					// A name with no online player gives null and nothing happens, without a
					// message to the sender.
					Player tar = Bukkit.getPlayer(args[0]);
					if(tar != null) {
					if(!isnicked.contains(tar.getName())) {
						Interface.nickSetzen(tar);
						FileConfiguration cfg = getConfig();
						String tabcolor = cfg.getString("Config.tabAndChatColor");
						tabcolor = tabcolor.replace("[Name]", tar.getDisplayName());
						tar.setPlayerListName(ChatColor.translateAlternateColorCodes('&', tabcolor));
						tar.setDisplayName(ChatColor.translateAlternateColorCodes('&', tabcolor));
						isnicked.add(tar.getName());
						String nickmsg = cfg.getString("Config.NickMSG");
						String prefix = cfg.getString("Config.prefix");
						nickmsg = nickmsg.replace("%PREFIX%", ChatColor.translateAlternateColorCodes('&', prefix));
						nickmsg = nickmsg.replace("[Nickname]", tar.getCustomName());
						tar.sendMessage(ChatColor.translateAlternateColorCodes('&', nickmsg));
						// Here the prefix goes in untranslated, but the whole message is
						// color-translated once when it is sent, so its & codes still take effect.
						String haveSet = cfg.getString("Config.setOther");
						haveSet = haveSet.replace("%PREFIX%", prefix);
						haveSet = haveSet.replace("%TARGET%", tar.getName());
						p.sendMessage(ChatColor.translateAlternateColorCodes('&', haveSet));
						Random ran = new Random();
						int auswahl = ran.nextInt(1);
						switch(auswahl) {
						case 0:
							int skinzahl = ran.nextInt(skins.size());
							String skinname = skins.get(skinzahl);
							changeSkin((CraftPlayer)tar, skinname);	
							
						}
					}else {
						if(isnicked.contains(tar.getName())) {
							FileConfiguration cfg = getConfig();
							String unnickmsg = cfg.getString("Config.UnnickMSG");
							String prefix = cfg.getString("Config.prefix");
							unnickmsg = unnickmsg.replace("%PREFIX%", ChatColor.translateAlternateColorCodes('&', prefix));
							tar.sendMessage(ChatColor.translateAlternateColorCodes('&', unnickmsg));
							Interface.nickEntfernen(tar);
							isnicked.remove(tar.getName());
							String haveSet = cfg.getString("Config.unnickOther");
							haveSet = haveSet.replace("%PREFIX%", prefix);
							haveSet = haveSet.replace("%TARGET%", tar.getName());
							p.sendMessage(ChatColor.translateAlternateColorCodes('&', haveSet));
							changeSkin((CraftPlayer)tar, tar.getName());
							tar.setPlayerListName(tar.getName());
						}
					}
					}
					}
				// This check runs after the target-player branch with the same args[0], so /nick
				// disable first looks up an online player named "disable".
				if(args[0].equalsIgnoreCase("enable")) {
					if(p.hasPermission("nick.enable")) {
				enabled = true;
					}
				}else if(args[0].equalsIgnoreCase("disable")) {
					if(p.hasPermission("nick.disable")) {
				enabled = false;
				}
					}
				}
			}
			
			// Manages the name list kept in Interface.Names; only the two-argument form with
			// nicknames.command does anything besides showing usage.
			if(cmd.getName().equalsIgnoreCase("nicknames")) {
				if(args.length == 0) {
					p.sendMessage("§c/nicknames <add|remove> NAME");
				}else if(args.length == 2) {
					if(p.hasPermission("nicknames.command")) {
						if(args[0].equalsIgnoreCase("add")) {
							String name = args[1];
							// Checking Interface.Names first keeps duplicates out on add and lets
							// remove report a name that is not in the list.
							if(!Interface.Names.contains(name)) {
							Interface.nameHinzufuegen(name);
							p.sendMessage("§aYou added the Name: §b"+name);
							}else{
								p.sendMessage("§cThis Name is already in the Namelist ");
							}
						}else if(args[0].equalsIgnoreCase("remove")) {
							String name = args[1];
							if(Interface.Names.contains(name)) {
								Interface.nameEntfernen(name);
								p.sendMessage("§aYou removed the Word §b"+name);
							}else {
								p.sendMessage("§cThis Word is not in the List!");
							}
						}else {
							p.sendMessage("§c/nicknames <add|remove> NAME");
						}
					}
				}else {
					p.sendMessage("§c/nicknames <add|remove> NAME");
				}
			}
		}else {
			// Re-enabling has to remain possible while the plugin is disabled
			if(cmd.getName().equalsIgnoreCase("nick") && args.length == 1 && args[0].equalsIgnoreCase("enable") && p.hasPermission("nick.enable")) {
				enabled = true;
			}else {
				p.sendMessage("§cPlugin is not enabled! §a/nick enable");
			}
		}
		// The command is handled here; Bukkit would send its usage text if false were returned.
		return true;
	}
	
	/**
	 * Replaces the texture property of cp's profile with that of the named account, then makes
	 * every client drop the player and see him again so the new skin is loaded. If the fetch fails
	 * the player gets a message and nothing changes. The main-thread part stores the snapshots,
	 * sends the destroy and list-remove packets, and schedules the respawn task four ticks later.
	 */
	public void changeSkin(CraftPlayer cp, String nameFromPlayer) {
		
		  // The lookups wait on the network, so they run off the main thread; what follows them runs
		  // on it again.
		  Bukkit.getScheduler().runTaskAsynchronously(this, () -> {
		  GameProfile skingp = cp.getProfile();
		  
		  try {
			  // Any lookup or fetch failure ends the change here, before the player is touched, so
			  // health, position and packets stay as they were.
			  skingp = GameProfileBuilder.fetch(UUIDFetcher.getUUID(nameFromPlayer));
		  }catch(Exception e) {
			  cp.sendMessage("§cCant load Skin!");
			  e.printStackTrace();
			  return;
		  }
		  
		  // The textures are taken from the fetched profile on the async thread and passed into
		  // the main-thread task, so cp's own profile is only changed on the main thread.
		  Collection<Property> props = skingp.getProperties().get("textures");
		  Bukkit.getScheduler().runTask(this, () -> {
		  // A player who has left in the meantime keeps his profile; he is gone from every client.
		  if(!cp.isOnline()) return;
		  
		  // Profile properties form a multimap, so the old textures are removed first; without
		  // that, both the old and the new textures entry would stay on the profile.
		  cp.getProfile().getProperties().removeAll("textures");
		  cp.getProfile().getProperties().putAll("textures", props); 
		  
		  // The stored location is raised by one block, so the player reappears one block above
		  // where he stood.
		  loc.put(cp, cp.getLocation().add(0, 1, 0));
	        health.put(cp, cp.getHealth());
	        food.put(cp, cp.getFoodLevel());
	        
	        
	        // sendPacket goes to every online player, cp included, so his entity and list entry
	        // are removed from all clients before the respawn.
	        PacketPlayOutEntityDestroy destroy = new PacketPlayOutEntityDestroy(new int[] { cp.getEntityId() });
	        sendPacket(destroy);

	        PacketPlayOutPlayerInfo tabremove = new PacketPlayOutPlayerInfo(PacketPlayOutPlayerInfo.EnumPlayerInfoAction.REMOVE_PLAYER,new EntityPlayer[] { cp.getHandle() });
	        sendPacket(tabremove);
	        
	        // Respawn the player in place so that clients load the new skin, then restore health and
	        // position. He does not die for it, so he keeps his inventory and experience.
	        cp.setFoodLevel(food.get(cp));
	        
	        // The respawn waits four ticks after the remove packets, and it returns early if the
	        // player has left by then.
	        new BukkitRunnable() {

				@Override
				public void run() {
					if(!cp.isOnline()) return;
					cp.getHandle().server.getPlayerList().moveToWorld(cp.getHandle(), cp.getHandle().dimension, true, loc.get(cp), true);
					cp.setHealth(health.get(cp));
					cp.teleport(loc.get(cp));
					
					PacketPlayOutPlayerInfo tabadd = new PacketPlayOutPlayerInfo(PacketPlayOutPlayerInfo.EnumPlayerInfoAction.ADD_PLAYER,new EntityPlayer[] { cp.getHandle() });
					sendPacket(tabadd);
					
					PacketPlayOutNamedEntitySpawn spawn = new PacketPlayOutNamedEntitySpawn(cp.getHandle());
					// The spawn packet goes to every online player except cp, compared by name;
					// the list-add packet above goes to all of them.
					for(Player all : Bukkit.getOnlinePlayers()){
						if(!all.getName().equals(cp.getName())){
						((CraftPlayer)all).getHandle().playerConnection.sendPacket(spawn);
						}
					}
					
					
				}
	        	
	        }.runTaskLater(this, 4L);

		  });
		  });
	}
	/**
	 * Broadcasts one packet object to each online player's connection.
	 */
	public void sendPacket(Packet<?> packet) {
		for (Player all : Bukkit.getOnlinePlayers()) ((CraftPlayer) all).getHandle().playerConnection.sendPacket(packet);
	}
	
	/**
	 * Clears the player's snapshot entries whether or not the plugin is enabled, so the maps do
	 * not keep the player after he leaves.
	 */
	@EventHandler
	public void onQuit(PlayerQuitEvent e) {
		Player p = e.getPlayer();
		health.remove(p);
		loc.remove(p);
		food.remove(p);
		// Nick state is not kept between sessions; a nicked player is un-nicked on leaving. His
		// profile goes with him, so changeSkin leaves it alone.
		if(enabled) {
		if(isnicked.contains(p.getName())) {
			Interface.nickEntfernen(p);
			isnicked.remove(p.getName());
			changeSkin((CraftPlayer)p, p.getName());
		}
		}}
	
	/**
	 * Nicked players' chat is replaced by a broadcast built from Config.Chat; other players' chat
	 * passes through unchanged.
	 */
	@EventHandler
	public void onChat(AsyncPlayerChatEvent e) {
		Player p = e.getPlayer();
		if(enabled) {
			if(isnicked.contains(p.getName())) {
				FileConfiguration cfg = getConfig();
				// %MSG% is inserted before the color translation, so & codes typed by a nicked
				// player are turned into colors as well.
				String chat = cfg.getString("Config.Chat");
				chat = chat.replace("%NAME%", p.getDisplayName());
				chat = chat.replace("%MSG%", e.getMessage());
				// Cancelling stops the normal chat line, so the broadcast below is the only copy
				// each player receives.
				e.setCancelled(true);
				for(Player all : Bukkit.getOnlinePlayers()) {
					all.sendMessage(ChatColor.translateAlternateColorCodes('&', chat));
				}
	}}}
	
	/**
	 * Nicks players with nick.joinnick as they join when Config.joinNick is true, using the same
	 * steps as the command, but without checking isnicked first.
	 */
	@EventHandler
	public void onJoinNick(PlayerJoinEvent e) {
		Player p = e.getPlayer();
		if(enabled) {
		FileConfiguration cfg = getConfig();
		boolean join = cfg.getBoolean("Config.joinNick");
		if(p.hasPermission("nick.joinnick") && join) {
						Interface.nickSetzen(p);
						String tabcolor = cfg.getString("Config.tabAndChatColor");
						tabcolor = tabcolor.replace("[Name]", p.getDisplayName());
						p.setPlayerListName(ChatColor.translateAlternateColorCodes('&', tabcolor));
						p.setDisplayName(ChatColor.translateAlternateColorCodes('&', tabcolor));
						isnicked.add(p.getName());
						String nickmsg = cfg.getString("Config.NickMSG");
						String prefix = cfg.getString("Config.prefix");
						nickmsg = nickmsg.replace("%PREFIX%", ChatColor.translateAlternateColorCodes('&', prefix));
						nickmsg = nickmsg.replace("[Nickname]", p.getCustomName());
						p.sendMessage(ChatColor.translateAlternateColorCodes('&', nickmsg));
						Random ran = new Random();
						int auswahl = ran.nextInt(1);
						switch(auswahl) {
						case 0:
							// With 31 names, nextInt(31) picks an index from 0 to 30, and the skin
							// is fetched asynchronously while the join goes on.
							int skinzahl = ran.nextInt(skins.size());
							String skinname = skins.get(skinzahl);
							changeSkin((CraftPlayer)p, skinname);
						}}
					
		}
		
}}
