/*
 * Each test gets a fresh server folder, and every run call starts a new server process in it.
 * Files the plug-in saves, such as birthdays.yml and cooldowns.yml, carry over from one run to the
 * next, while online players and ticks start again. Tests check the printed console text, where a
 * message to a player appears as a "[to Name]" line, and the saved YAML files.
 */
package me.lanvevex.birthdaycraft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;

import org.junit.Test;

/** The plug-in's jobs, typed at the stand-in server's console. */
public class BirthdaycraftTest {

	/**
	 * Today's month and day without leading zeros, such as "3 14", the argument form
	 * /birthdaycraft takes.
	 */
	private static final String TODAY = LocalDate.now().getMonthValue() + " " + LocalDate.now().getDayOfMonth();

	private final StandInServer server;

	public BirthdaycraftTest() throws Exception {
		// A new temporary folder for each test, so no test sees another's saved files.
		server = new StandInServer();
	}

	/**
	 * Each line is a plain substring; the whole output is the failure message, so a miss shows
	 * everything that was printed.
	 */
	private static void assertPrinted(String printed, String... lines) {
		for (String line : lines) {
			assertTrue(printed, printed.contains(line));
		}
	}

	/**
	 * split takes a regular expression, so line may use patterns like .* and must escape special
	 * characters. The -1 limit keeps trailing empty parts, so a match at the very end still
	 * counts: "a,b," split on "," gives 3 parts, 2 matches.
	 */
	private static int count(String printed, String line) {
		return printed.split(line, -1).length - 1;
	}

	@Test
	public void setsOwnBirthdayAndRefusesBadValues() throws Exception {
		assertPrinted(server.run("join Steve", "Steve /birthdaycraft x 14", "Steve /birthdaycraft 13 1",
				"Steve /birthdaycraft 3 32", "Steve /birthdaycraft 3 14", "Steve /birthdaycraft 4 1"),
				"valid number!", "valid month!", "valid day!",
				"[to Steve] [BirthdayCraft] You have successfully set your birthday to: 3/14!",
				"Your birthday is already set as: 3/14");
		// Only 3/14 is stored: the refused values and the later 4 1 leave the file as the first
		// valid command wrote it.
		assertEquals("Steve:\n  month: 3\n  day: 14\n", server.read("plugins/BirthdayCraft/birthdays.yml"));
	}

	@Test
	public void showsOwnBirthdayOrUsage() throws Exception {
		String printed = server.run("join Steve", "Steve /birthdaycraft", "Steve /birthdaycraft 3 14");
		// .* spans the "[to Steve] [BirthdayCraft] " prefix that starts the usage line, since .
		// does not cross the newline the pattern names.
		assertEquals(2, count(printed, "You have not set a birthday!\n.*Usage: /birthdaycraft <month> <day>"));
		// A second process reads the birthdays.yml the first one saved, so the birthday survives a
		// restart.
		assertPrinted(server.run("join Steve", "Steve /birthdaycraft"), "Your birthday is already set as: 3/14");
	}

	@Test
	public void loneArgumentGetsUsage() throws Exception {
		assertPrinted(server.run("join Steve", "Steve /birthdaycraft 3"),
				"You did not specify enough arguments!\n[to Steve] [BirthdayCraft] Usage: /birthdaycraft <month> <day>");
	}

	@Test
	public void consoleIsRefused() throws Exception {
		// A line without a player name and slash goes to the console as sender.
		assertPrinted(server.run("birthdaycraft"), "The console cannot have a birthday!");
	}

	@Test
	public void rewardsOnlyOnTheBirthdayAndOncePerCooldown() throws Exception {
		// One month ahead always falls in another month, so Alex is never due a reward today.
		LocalDate other = LocalDate.now().plusMonths(1);
		// Only rejoins after setting can reward; Steve's last quit and join must meet the cooldown
		// rather than give a second cake.
		String printed = server.run("join Steve", "join Alex", "Steve /birthdaycraft " + TODAY,
				"Alex /birthdaycraft " + other.getMonthValue() + " " + other.getDayOfMonth(), "quit Steve",
				"quit Alex", "join Steve", "join Alex", "inv Steve", "inv Alex", "quit Steve", "join Steve");
		assertPrinted(printed, "[Broadcast] [BirthdayCraft] Steve has received 1 cake in honor of his/her birthday!",
				"[to Steve] [BirthdayCraft] Happy birthday! You have recieved a birthday gift of 1 cake!",
				"Alex holds []", "You have already recieved this year's birthday reward!", "Steve holds [1 cake]");
		assertFalse(printed, printed.contains("Alex has received"));
	}

	@Test
	public void cooldownCountsDownEvery20TicksUntilGone() throws Exception {
		// Files written before the first run, so the server starts with Alex already holding a
		// cooldown of 1.
		server.write("plugins/BirthdayCraft/birthdays.yml", "Alex:\n  month: 1\n  day: 1\n");
		server.write("plugins/BirthdayCraft/cooldowns.yml", "cooldowns:\n  Alex: 1\n");
		server.run("join Alex", "join Steve", "Steve /birthdaycraft " + TODAY, "quit Steve", "join Steve", "quit Steve",
				"join Steve", "tick 40", "quit Steve");
		// After the 40 ticks Alex's entry of 1 is gone and only Steve's counted-down entry is
		// saved.
		assertEquals("cooldowns:\n  Steve: 86398\n", server.read("plugins/BirthdayCraft/cooldowns.yml"));
		// The join comes before the ticks, so the cooldown is still there. The 1728000 ticks are
		// 86400 runs of a 20-tick task, more than the 86398 left, so the next run rewards again.
		assertPrinted(server.run("join Steve", "tick 1728000", "quit Steve"), "already recieved");
		assertPrinted(server.run("join Steve"), "Happy birthday!");
	}

	@Test
	public void cooldownLastsAcrossRestarts() throws Exception {
		server.run("join Steve", "Steve /birthdaycraft " + TODAY, "quit Steve", "join Steve");
		// Each run is a separate process, so this refusal can only come from the saved
		// cooldowns.yml.
		assertPrinted(server.run("join Steve"), "You have already recieved this year's birthday reward!");
	}

	@Test
	public void updateAsksForLocalAutoUpdatesWhenOff() throws Exception {
		// Written before any run, so the plug-in starts with auto-update off.
		server.write("plugins/BirthdayCraft/config.yml", "auto-update: false\n");
		assertPrinted(server.run("join Alex op", "Alex /birthdaycraft update"),
				"Please enable local auto updates (config.yml) in order to download BirthdayCraft automatically!");
	}

	@Test
	public void checksAnotherPlayersBirthday() throws Exception {
		// "op" gives Alex the permissions whose default is op; Steve joins without them and is
		// refused.
		assertPrinted(server.run("join Steve", "Steve /birthdaycraft 3 14", "join Alex op",
				"Alex /birthdaycraft check Steve", "Alex /birthdaycraft check", "Alex /birthdaycraft check Bob",
				"Steve /birthdaycraft check Alex"), "[to Alex] [BirthdayCraft] Steve's birthday is: 3/14!",
				"You must specify a player name!", "The player Bob is not online!",
				"[to Steve] [BirthdayCraft] You do not have permission to use BirthdayCraft!");
	}

	@Test
	public void changesAnotherPlayersBirthday() throws Exception {
		// "change Steve 3" is one argument short, Bob is not online, x appears once as month and
		// once as day, which gives the two "valid number!" lines, and 13 and 32 are out of range.
		String printed = server.run("join Steve", "join Alex op", "Alex /birthdaycraft change Steve 3",
				"Alex /birthdaycraft change Bob 3 14", "Alex /birthdaycraft change Steve x 14",
				"Alex /birthdaycraft change Steve 3 x", "Alex /birthdaycraft change Steve 13 14",
				"Alex /birthdaycraft change Steve 3 32", "Steve /birthdaycraft change Alex 3 14",
				"Alex /birthdaycraft change Steve 3 14");
		assertPrinted(printed, "enough arguments!\n[to Alex] [BirthdayCraft] Usage: /birthdaycraft change",
				"The player Bob could not be found!", "valid month!", "valid day!",
				"[to Steve] [BirthdayCraft] You do not have permission to use BirthdayCraft!",
				"[to Alex] [BirthdayCraft] You have successfully changed Steve's birthday to: 3/14!");
		assertEquals(2, count(printed, "valid number!"));
		// Only the last, valid command changed the file.
		assertEquals("Steve:\n  month: 3\n  day: 14\n", server.read("plugins/BirthdayCraft/birthdays.yml"));
	}
}
