// Stand-in for a Minecraft server: online players, a console, and a host that loads one plugin jar,
// registers the commands its plugin.yml declares and runs the lines typed at its console.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class Server {
	public static final CommandSender CONSOLE = new CommandSender("CONSOLE", true);
	private final Map<String, Player> players = new HashMap<String, Player>();
	private final Map<String, JavaPlugin> commands = new HashMap<String, JavaPlugin>();

	public Server(String... playerNames) {
		for (String name : playerNames)
			players.put(name.toLowerCase(), new Player(name));
		Bukkit.server = this;
	}

	public Player getPlayer(String name) {
		// Exact name in any case only; Bukkit also falls back to a prefix match among online
		// players.
		return players.get(name.toLowerCase());
	}

	public void broadcastMessage(String message) {
		System.out.println(message);
	}

	// Reads "main:" and the names under "commands:" from the loader's plugin.yml.
	public JavaPlugin loadPlugin(ClassLoader loader) throws Exception {
		String main = null;
		List<String> names = new ArrayList<String>();
		BufferedReader in = new BufferedReader(new InputStreamReader(
				loader.getResourceAsStream("plugin.yml"), "UTF-8"));
		boolean inCommands = false;
		for (String line; (line = in.readLine()) != null;) {
			if (line.trim().isEmpty())
				continue;
			if (!line.startsWith(" ")) {
				inCommands = line.startsWith("commands:");
				if (line.startsWith("main:"))
					main = line.substring(5).trim();
			} else if (inCommands && line.matches("  \\S+:.*"))
				names.add(line.trim().split(":")[0].toLowerCase());
		}
		in.close();
		JavaPlugin plugin = (JavaPlugin) Class.forName(main, true, loader)
				.getDeclaredConstructor().newInstance();
		for (String name : names)
			commands.put(name, plugin);
		plugin.onEnable();
		return plugin;
	}

	public void dispatchCommand(CommandSender sender, String line) {
		String[] words = line.trim().replaceFirst("^/", "").split("\\s+");
		String name = words[0].toLowerCase();
		JavaPlugin plugin = commands.get(name);
		if (plugin == null)
			sender.sendMessage("Unknown command.");
		else
			plugin.onCommand(sender, new Command(name), words[0],
					Arrays.copyOfRange(words, 1, words.length));
	}

	// args[0]: the plugin jar; the rest: the online players' names. A line "Name: cite ..." is typed by
	// that online player, any other line at the console.
	public static void main(String[] args) throws Exception {
		Server server = new Server(Arrays.copyOfRange(args, 1, args.length));
		server.loadPlugin(new URLClassLoader(new URL[] { new File(args[0]).toURI().toURL() },
				Server.class.getClassLoader()));
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;) {
			int colon = line.indexOf(':');
			Player player = colon < 0 ? null : server.getPlayer(line.substring(0, colon).trim());
			if (player != null)
				server.dispatchCommand(player, line.substring(colon + 1));
			else if (!line.trim().isEmpty())
				server.dispatchCommand(CONSOLE, line);
		}
	}
}
