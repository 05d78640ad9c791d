// Stand-in for the Bukkit API: an online player, not an op.
package org.bukkit.entity;

import org.bukkit.command.CommandSender;

public class Player extends CommandSender {
	public Player(String name) {
		super(name, false);
	}

	public void sendMessage(String message) {
		System.out.println("[" + getName() + "] " + message);
	}
}
