// Stand-in for the Bukkit API: the colours the plugin uses, as Minecraft's colour codes.
package org.bukkit;

public enum ChatColor {
	/**
	 * Only three colours, unlike Bukkit's full set.
	 */
	AQUA('b'), RED('c'), WHITE('f');

	private final char code;

	ChatColor(char code) {
		this.code = code;
	}

	public String toString() {
		return "\u00A7" + code;
	}
}
