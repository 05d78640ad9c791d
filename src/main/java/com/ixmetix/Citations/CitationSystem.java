/*
 * A Bukkit plugin that keeps staff-issued citations per player, storing each player's citations as
 * one serialized String in a file under the data folder, with the entries joined by "///".
 * onCommand routes the first /cite argument to a handler. Each handler checks permissions, reads
 * the player's file through load and splits it to list entries, or appends a formatted entry and
 * writes the whole string back through save. The online handlers resolve the name through
 * Bukkit.getPlayer and use the player's reported name, while the offline ones use the typed name
 * as it stands, so on a case-sensitive filesystem the case of the name picks the file. Handler
 * failures are caught and reported to the sender.
 */
package com.ixmetix.Citations;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class CitationSystem extends JavaPlugin {

	/**
	 * This is a relative path, so it resolves against the server process's working directory, not
	 * the plugin's own data folder.
	 */
	static final String dataLoc = "plugins" + File.separator + "Citations"
			+ File.separator + "data" + File.separator;

	public void onEnable() {
		// Creates the folder and any missing parents up front, so the first save can open a new
		// file without the directory being absent.
		new File(dataLoc).mkdirs();
	}

	/**
	 * Builds data/<name>.digi and refuses any name whose canonical path leaves the data folder.
	 * For example, "../x" resolves to plugins/Citations/x.digi, which is outside data, so it
	 * throws.
	 */
	private static File dataFile(String name) throws IOException {
		File base = new File(dataLoc).getCanonicalFile();
		File f = new File(dataLoc + name + ".digi");
		// Path.startsWith compares whole path elements, so a sibling folder such as "data2" does
		// not count as being inside "data".
		if (!f.getCanonicalFile().toPath().startsWith(base.toPath()))
			throw new IOException("Invalid player name: " + name);
		return f;
	}

	public static void save(Object obj, String file) throws IOException {
		// Overwrites the whole file with the given object. A failure is thrown to the caller, which
		// then reports it instead of a citation that was not stored.
		try (FileOutputStream out = new FileOutputStream(dataFile(file));
				ObjectOutputStream oos = new ObjectOutputStream(out)) {
			oos.writeObject(obj);
			oos.flush();
		}
	}

	/**
	 * Throws on any failure, including a missing file or a bad stream, and closes the file either
	 * way. Callers check existence first and cast the result to String.
	 */
	public static Object load(String file) throws IOException, ClassNotFoundException {
		try (FileInputStream in = new FileInputStream(dataFile(file));
				ObjectInputStream ois = new ObjectInputStream(in)) {
			return ois.readObject();
		}
	}

	// HELPER METHODS
	private String Err(String msg) {
		return ChatColor.AQUA + "[Citations] " + ChatColor.RED + msg;
	}

	private String Notice(String msg) {
		return ChatColor.AQUA + "[Citations] " + ChatColor.WHITE + msg;
	}

	public void checkCitations(CommandSender sender, Command cmd, String[] args) {
		try {
			if (sender.hasPermission("citations.use") || sender.isOp()) {
				if (args.length < 2) {
					sender.sendMessage(Err("Syntax: /cite check <player>"));
					return;
				} else {
					Player player = Bukkit.getPlayer(args[1]);
					// instanceof is false for null, so this rejects a name that getPlayer could
					// not resolve to a player.
					if (player instanceof Player) {
					} else {
						sender.sendMessage(Err("Invalid/Offline Player."));
						return;
					}
					String playerName = player.getName();
					String citations = "";
					// The existence test builds the path directly, while load goes through
					// dataFile, which still rejects names that escape the folder.
					if (new File(dataLoc + playerName + ".digi").exists())
						citations = (String) load(playerName);
					if (citations.length() > 0) {
						// split drops trailing empty strings, so the stored "A///B///" yields two
						// entries, not three.
						String[] cites = citations.split("///");
						sender.sendMessage(Notice(playerName + " has "
								+ cites.length + " citations."));
						for (String x : cites) {
							sender.sendMessage(x);
						}
					} else
						sender.sendMessage(Notice(playerName
								+ " has no citations."));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			sender.sendMessage(Err("The citation file could not be read or written."));
		}
	}

	public void issueCitation(CommandSender sender, Command cmd, String[] args) {
		try {
			if (sender.hasPermission("citations.use") || sender.isOp()) {
				if (args.length < 3) {
					sender.sendMessage(Err("Syntax: /cite issue <player> <reason>"));
					return;
				} else {
					Player player = Bukkit.getPlayer(args[1]);
					if (player instanceof Player) {
					} else {
						sender.sendMessage(Err("Invalid/Offline Player."));
						return;
					}
					String playerName = player.getName();
					String citations = "";
					// This reads the existing text first because save replaces the file rather
					// than appending to it.
					if (new File(dataLoc + playerName + ".digi").exists())
						citations = (String) load(playerName);
					String reason = "";
					// The words after the player name are rejoined with spaces. Each word,
					// including the last, gets a trailing space, so "spam chat" becomes "spam chat
					// ".
					for (int i = 2; i < args.length; i++) {
						reason += args[i] + " ";
					}
					String citation = createCitationString(sender.getName(),
							new Date().toString(), reason);
					// Every entry ends with the separator, so the stored string always ends in
					// "///" and the split below counts entries exactly.
					citations += citation + "///";
					// The save comes before any messages, so a write failure jumps to the catch
					// and no one is told about a citation that was never stored.
					save(citations, playerName);
					player.sendMessage(Notice("You have received a citation: "
							+ ChatColor.WHITE + reason));
					player.sendMessage(Notice("Too many citations can lead to a "
							+ ChatColor.RED + "PERMANENT BAN"));
					getServer().broadcastMessage(
							Notice(playerName
									+ " was issued a citation by "
									+ sender.getName() + " for " + reason));
					String[] cites = citations.split("///");
					// This picks the singular wording for a count of one, such as after the first
					// citation in a new file.
					if (cites.length == 1) {
						getServer().broadcastMessage(
								Notice(playerName + " now has "
										+ cites.length + " citation."));
					} else {
						getServer().broadcastMessage(
								Notice(playerName + " now has "
										+ cites.length + " citations."));
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			sender.sendMessage(Err("The citation file could not be read or written."));
		}
	}

	public void issueOfflineCitation(CommandSender sender, Command cmd,
			String[] args) {
		try {
			if (sender.hasPermission("citations.use") || sender.isOp()) {
				if (args.length < 3) {
					sender.sendMessage(Err("Syntax: /cite issueoffline <player> <reason>"));
					return;
				} else {
					// The typed name is used without looking it up, so this works for players who
					// are not online. dataFile still rejects names that would leave the data
					// folder.
					String playerName = args[1];
					String citations = "";
					if (dataFile(playerName).exists())
						citations = (String) load(playerName);
					String reason = "";
					for (int i = 2; i < args.length; i++) {
						reason += args[i] + " ";
					}
					String citation = createCitationString(sender.getName(),
							new Date().toString(), reason);
					citations += citation + "///";
					// No player object exists here, so only the server-wide broadcast announces
					// the citation.
					save(citations, playerName);
					getServer().broadcastMessage(
							Notice(playerName
									+ " was issued a citation by "
									+ sender.getName() + " for " + reason));
					String[] cites = citations.split("///");
					if (cites.length == 1) {
						getServer().broadcastMessage(
								Notice(playerName + " now has "
										+ cites.length + " citation."));
					} else {
						getServer().broadcastMessage(
								Notice(playerName + " now has "
										+ cites.length + " citations."));
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			sender.sendMessage(Err("The citation file could not be read or written."));
		}
	}

	public void checkOfflineCitations(CommandSender sender, Command cmd,
			String[] args) {
		try {
			if (sender.hasPermission("citations.use") || sender.isOp()) {
				if (args.length < 2) {
					sender.sendMessage(Err("Syntax: /cite checkoffline <player>"));
					return;
				} else {
					String playerName = args[1];
					String citations = "";
					if (dataFile(playerName).exists())
						citations = (String) load(playerName);
					// A file that is missing leaves citations empty, so it reports "no citations"
					// rather than an error.
					if (citations.length() > 0) {
						String[] cites = citations.split("///");
						sender.sendMessage(Notice(playerName + " has "
								+ cites.length + " citations."));
						for (String x : cites) {
							sender.sendMessage(x);
						}
					} else
						sender.sendMessage(Notice(playerName
								+ " has no citations."));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			sender.sendMessage(Err("The citation file could not be read or written."));
		}
	}

	public void deleteCitations(CommandSender sender, Command cmd, String[] args) {
		try {
			// Deleting needs the admin permission or op. Unlike the other handlers, a denied
			// sender gets a message.
			if (sender.hasPermission("citations.admin") || sender.isOp()) {
				if (args.length < 2) {
					sender.sendMessage(Err("Syntax: /cite deletecitations <player>"));
					return;
				} else {
					String playerName = args[1];
					File f = dataFile(playerName);
					if (f.exists()) {
						// File.delete reports failure only by returning false. Throwing turns that
						// into the shared error reply in the catch.
						if (!f.delete())
							throw new IOException("Could not delete " + f);
						// This chooses the possessive form: "Chris" gives "Chris' citations",
						// "Alex" gives "Alex's citations".
						if (playerName.endsWith("s") || playerName.endsWith("S"))
							sender.sendMessage(Notice(playerName
									+ "' citations have been deleted."));
						else
							sender.sendMessage(Notice(playerName
									+ "'s citations have been deleted."));
						this.getLogger().info(
								sender.getName() + " has deleted the citations of "
										+ playerName);
					} else
						sender.sendMessage(Notice(playerName
								+ " has no citations."));
				}
			} else {
				sender.sendMessage(Err("You do not have access to this command."));
			}
		} catch (Exception e) {
			e.printStackTrace();
			sender.sendMessage(Err("The citation file could not be read or written."));
		}
	}

	/**
	 * Subcommands match without regard to case. An unknown subcommand shows help, and no arguments
	 * shows only the banner.
	 */
	public boolean onCommand(CommandSender sender, Command cmd,
			String commandLabel, String[] args) {
		try {
			if (cmd.getName().equalsIgnoreCase("cite")) {
				if (args.length > 0) {
					if (args[0].equalsIgnoreCase("check")) {
						checkCitations(sender, cmd, args);
					} else if (args[0].equalsIgnoreCase("issue")) {
						issueCitation(sender, cmd, args);
					} else if (args[0].equalsIgnoreCase("issueoffline")) {
						issueOfflineCitation(sender, cmd, args);
					} else if (args[0].equalsIgnoreCase("checkoffline")) {
						checkOfflineCitations(sender, cmd, args);
					} else if (args[0].equalsIgnoreCase("deletecitations")) {
						deleteCitations(sender, cmd, args);
					} else
						showHelp(sender);
				} else
					sender.sendMessage(ChatColor.AQUA + "Citations - By PluginMaker");
			}
			// This returns true for any command name, since the handlers catch their own
			// exceptions. false is reached only when something here throws, and Bukkit then prints
			// the command's usage.
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Builds one stored entry with white labels and aqua values. The date comes from
	 * Date.toString, so it is in the server's default time zone.
	 */
	public String createCitationString(String staff, String date, String reason) {
		return ChatColor.WHITE + "Staff: " + ChatColor.AQUA + staff
				+ ChatColor.WHITE + " Date: " + ChatColor.AQUA + date
				+ ChatColor.WHITE + " Reason: " + ChatColor.AQUA + reason;
	}

	public void showHelp(CommandSender sender) {
		// Senders with none of these permissions get no reply at all.
		if (sender.hasPermission("citations.use") || sender.isOp() || sender.hasPermission("citations.admin")) {
			sender.sendMessage(ChatColor.AQUA + "Citations - By PluginMaker");
			sender.sendMessage(Notice("Commands:"));
			sender.sendMessage(Notice("/cite check <player>"));
			sender.sendMessage(Notice("/cite checkoffline <player>"));
			sender.sendMessage(Notice("/cite issue <player> <reason>"));
			sender.sendMessage(Notice("/cite issueoffline <player> <reason>"));
			sender.sendMessage(Notice("/cite deletecitations <player>"));
		}
	}
}
