// Stand-in for the Bukkit API: the base class of a plugin that the stand-in Server loads.
package org.bukkit.plugin.java;

import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;

public abstract class JavaPlugin {
	public void onEnable() {
	}

	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
		return false;
	}

	public Server getServer() {
		return Bukkit.getServer();
	}

	public Logger getLogger() {
		// Plain class-named logger, unlike Bukkit's PluginLogger.
		return Logger.getLogger(getClass().getName());
	}
}
