package com.ixmetix.Citations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// Runs /cite through the stand-in server, which loads the plugin from plugin.yml; the working
// directory is target/, so the data folder is target/plugins/Citations/data.
public class CitationSystemTest {
	private final PrintStream stdout = System.out;
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private Server server;

	@Before
	public void start() throws Exception {
		File data = new File(CitationSystem.dataLoc);
		// The folder's files are removed first because File.delete only removes an empty
		// directory.
		File[] old = data.listFiles();
		if (old != null)
			for (File f : old)
				f.delete();
		data.delete();
		// Senders print their messages through System.out, so swapping it here is what lets type()
		// read the replies.
		System.setOut(new PrintStream(out, true, "UTF-8"));
		// The constructor also makes this server the one Bukkit.getServer returns, and it stores
		// player names so that lookups ignore case.
		server = new Server("Bob", "James", "Alex");
		// Loading runs onEnable, which the first test relies on having created the data folder.
		assertTrue(server.loadPlugin(getClass().getClassLoader()) instanceof CitationSystem);
	}

	@After
	public void stop() {
		System.setOut(stdout);
	}

	private String type(CommandSender sender, String line) throws Exception {
		// Clearing the buffer first makes the returned text hold only this one command's output.
		out.reset();
		server.dispatchCommand(sender, line);
		return out.toString("UTF-8");
	}

	private String console(String line) throws Exception {
		// The console is an op, so it passes every hasPermission check.
		return type(Server.CONSOLE, line);
	}

	@Test
	public void startMakesDataFolderAndBareCiteShowsBanner() throws Exception {
		assertTrue(new File(CitationSystem.dataLoc).isDirectory());
		// dispatchCommand strips a leading slash, so "/cite" and "cite" both reach the plugin with
		// no arguments.
		assertEquals("\u00A7bCitations - By PluginMaker\n", console("/cite"));
	}

	@Test
	public void helpOnlyToPermissionHolders() throws Exception {
		String help = console("cite what");
		assertTrue(help.contains("Commands:"));
		assertTrue(help.contains("/cite deletecitations <player>"));
		// Alex is not an op, and the empty string shows that the help is skipped without any
		// reply.
		assertEquals("", type(server.getPlayer("Alex"), "cite what"));
	}

	@Test
	public void issueAndCheckOnlinePlayerInAnyCase() throws Exception {
		// "bOB" resolves to Bob through the case-insensitive lookup; the replies use the stored
		// name, and the reason is made of the remaining words.
		String first = console("/cite issue bOB spam chat");
		assertTrue(first.contains("[Bob] \u00A7b[Citations] \u00A7fYou have received a citation: \u00A7fspam chat"));
		assertTrue(first.contains("Bob was issued a citation by CONSOLE for spam chat"));
		assertTrue(first.contains("Bob now has 1 citation.\n"));
		assertTrue(new File(CitationSystem.dataLoc + "Bob.digi").exists());
		assertTrue(console("/cite issue bob griefing").contains("Bob now has 2 citations."));
		String check = console("cite check BOB");
		assertTrue(check.contains("Bob has 2 citations."));
		assertTrue(check.contains("Reason: \u00A7bspam chat"));
		assertTrue(check.contains("Reason: \u00A7bgriefing"));
	}

	@Test
	public void errorReplies() throws Exception {
		assertTrue(console("cite issue Nobody spam").contains("Invalid/Offline Player."));
		assertTrue(console("cite check Nobody").contains("Invalid/Offline Player."));
		assertTrue(console("cite check Bob").contains("Bob has no citations."));
		String[] commands = { "issue", "check", "issueoffline", "checkoffline", "deletecitations" };
		for (String command : commands)
			assertTrue(console("cite " + command).contains("Syntax: /cite " + command + " <player>"));
		// A non-op issuing a citation gets no output at all.
		assertEquals("", type(server.getPlayer("Alex"), "cite issue Bob spam"));
	}

	@Test
	public void offlineCitationsByNameAsTyped() throws Exception {
		String issued = console("cite issueoffline Steve left mid-raid");
		assertTrue(issued.contains("Steve was issued a citation by CONSOLE for left mid-raid"));
		assertTrue(issued.contains("Steve now has 1 citation."));
		String check = console("cite checkoffline Steve");
		assertTrue(check.contains("Steve has 1 citations."));
		assertTrue(check.contains("Reason: \u00A7bleft mid-raid"));
		// Unlike online lookups, the offline name is not folded to one case, so "steve" finds
		// nothing.
		assertTrue(console("cite checkoffline steve").contains("steve has no citations."));
	}

	@Test
	public void nameOutsideDataFolderIsRefused() throws Exception {
		// "../x" would point outside the data folder; the next line checks that no file was
		// created there.
		assertEquals("\u00A7b[Citations] \u00A7cThe citation file could not be read or written.\n",
				console("cite issueoffline ../x spam"));
		assertFalse(new File(new File(CitationSystem.dataLoc).getParentFile(), "x.digi").exists());
	}

	@Test
	public void deleteNeedsAdminAndUsesPossessive() throws Exception {
		console("cite issueoffline James spam");
		console("cite issueoffline Bob spam");
		Player alex = server.getPlayer("Alex");
		// The "[Alex]" prefix comes from Player.sendMessage.
		assertEquals("[Alex] \u00A7b[Citations] \u00A7cYou do not have access to this command.\n",
				type(alex, "cite deletecitations Bob"));
		// A name ending in "s" takes a bare apostrophe, while others take "'s".
		assertTrue(console("cite deletecitations James").contains("James' citations have been deleted."));
		assertTrue(console("cite deletecitations Bob").contains("Bob's citations have been deleted."));
		assertFalse(new File(CitationSystem.dataLoc + "Bob.digi").exists());
		assertTrue(console("cite deletecitations Bob").contains("Bob has no citations."));
	}
}
