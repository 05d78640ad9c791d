// Stand-in for the Bukkit API: whoever types a command; what it is sent is printed.
package org.bukkit.command;

public class CommandSender {
	private final String name;
	private final boolean op;

	public CommandSender(String name, boolean op) {
		this.name = name;
		this.op = op;
	}

	public void sendMessage(String message) {
		System.out.println(message);
	}

	public String getName() {
		return name;
	}

	public boolean isOp() {
		return op;
	}

	// Both of the plugin's permissions default to op in plugin.yml.
	public boolean hasPermission(String permission) {
		// The permission name is ignored; Bukkit resolves each permission separately.
		return isOp();
	}
}
