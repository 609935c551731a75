/*
 * Each test drives the shared game from the main menu and back with taps, and reads the static
 * GameScreen.screenState and GameState fields, or private static GameScreen fields through
 * screenInt. The screen numbers used are 1 for the main menu, 2 for Play, 4 for the custom match,
 * 5 for options, 10 for the name editor, 11, 14 and 15 for the weapon pages, 17 for credits, 18
 * for help, 21 for challenge, 22 for campaign and 126 for the information screen. Tests that
 * replace shared static values restore them in finally, so later tests see the originals.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/*
** The menu jobs, each from the main menu and back to it, with the keys a player presses.
*/
public class MenuTest
{
	Game game;

	@Before
	public void toMainMenu() throws Exception
	{
		game = GameDriver.start();
		GameDriver.toMainMenu();
	}

	// after a failed test: back to the main menu, so that the next test starts there
	@After
	public void backToMainMenu() throws Exception
	{
		// Makes at most six taps, and only while the menu is shown, reading screenState again each
		// time. For example, from weapon page 11 a SOFT2 reaches options (5), a SOFT1 reaches the
		// main menu, and then nothing more is tapped.
		for(int i = 0; i < 6 && game.state == 10; i++)
		{
			int s = GameScreen.screenState;
			// Pause and the editing pages leave with SOFT2, the information screen with SELECT,
			// and any other screen, or an open exit question, with SOFT1.
			if(Game.gamePaused || s == 10 || s == 11 || s == 14 || s == 15)
				GameDriver.tap("SOFT2");
			else if(s == 126)
				GameDriver.tap("SELECT");
			else if(s != 1 || StartupTest.exitAsked())
				GameDriver.tap("SOFT1");
		}
	}

	// a private field of the menu screen, for what the screen shows but keeps to itself
	static int screenInt(String name) throws Exception
	{
		java.lang.reflect.Field f = GameScreen.class.getDeclaredField(name);
		f.setAccessible(true);
		// f.get(null) reads a static field. The Number cast accepts any numeric field type.
		return ((Number)f.get(null)).intValue();
	}

	static void press(String key, int times) throws Exception
	{
		for(int i = 0; i < times; i++)
			GameDriver.tap(key);
	}

	@Test
	public void mainMenuWrapsOverTheLinkEntryOnlyWithItsLogo() throws Exception
	{
		// Three DOWNs from the first item reach the fourth item.
		press("DOWN", 3);
		GameDriver.tap("SELECT");
		assertEquals("fourth item: credits", 17, GameScreen.screenState);
		GameDriver.tap("SOFT1");
		assertEquals(1, GameScreen.screenState);
		// with the logo, up from the first item wraps to the link entry, then to help
		press("UP", 2);
		GameDriver.tap("SELECT");
		assertEquals("help", 18, GameScreen.screenState);
		GameDriver.tap("SOFT1");
		javax.microedition.lcdui.Image logo = GameState.logoImage;
		// With no logo the link entry drops out of the menu. The finally block restores the logo
		// even when an assertion fails, so later tests keep the link entry.
		GameState.logoImage = null;
		try
		{
			GameDriver.tap("UP");
			GameDriver.tap("SELECT");
			assertEquals("without the logo, up wraps to help", 18, GameScreen.screenState);
			GameDriver.tap("SOFT1");
		}
		finally
		{
			GameState.logoImage = logo;
		}
		assertEquals(1, GameScreen.screenState);
	}

	@Test
	public void playSubmenu() throws Exception
	{
		GameDriver.tap("SELECT");
		assertEquals(2, GameScreen.screenState);
		// The submenu has three items, so three DOWNs come back to quick game and one UP then
		// wraps to campaign.
		press("DOWN", 3);
		GameDriver.tap("UP");
		GameDriver.tap("SELECT");
		assertEquals("down 3 wraps to quick game, up to campaign", 22, GameScreen.screenState);
		GameDriver.tap("SOFT1");
		assertEquals(2, GameScreen.screenState);
		GameDriver.tap("DOWN");
		GameDriver.tap("SELECT");
		assertEquals("the cursor starts anew on quick game", 21, GameScreen.screenState);
		GameDriver.tap("SOFT1");
		GameDriver.tap("SOFT1");
		assertEquals(1, GameScreen.screenState);
		assertEquals("no match started", 10, game.state);
	}

	@Test
	public void challengeSelectionKeepsLockedLevelsLocked() throws Exception
	{
		GameDriver.tap("SELECT");
		GameDriver.tap("DOWN");
		GameDriver.tap("SELECT");
		assertEquals(21, GameScreen.screenState);
		// A fresh save opens only level 0, so the screen starts there.
		assertEquals("the highest open level", 0, GameState.levelIndex);
		assertEquals("its teams", 4, GameState.slotIds[1]);
		GameDriver.tap("LEFT");
		assertEquals("left wraps to level 12", 11, GameState.levelIndex);
		assertEquals("level 12's teams", 8, GameState.slotIds[1]);
		// SELECT and SOFT2 are both tried on the locked level. Neither one leaves the menu.
		GameDriver.tap("SELECT");
		GameDriver.tap("SOFT2");
		assertEquals("a locked level does not start", 10, game.state);
		assertEquals(21, GameScreen.screenState);
		GameDriver.tap("RIGHT");
		assertEquals(0, GameState.levelIndex);
		GameDriver.tap("SOFT1");
		assertEquals(2, GameScreen.screenState);
		GameDriver.tap("SOFT1");
		assertEquals(1, GameScreen.screenState);
	}

	@Test
	public void campaignSelectionKeepsLockedMissionsLocked() throws Exception
	{
		GameDriver.tap("SELECT");
		press("DOWN", 2);
		GameDriver.tap("SELECT");
		assertEquals(22, GameScreen.screenState);
		assertEquals(0, GameState.missionIndex);
		GameDriver.tap("RIGHT");
		assertEquals(1, GameState.missionIndex);
		assertEquals("mission 2's teams", 5, GameState.slotIds[2]);
		assertEquals(9, GameState.slotIds[3]);
		GameDriver.tap("SELECT");
		GameDriver.tap("SOFT2");
		assertEquals("a locked mission does not start", 10, game.state);
		// From mission 1, two LEFTs go to 0 and then wrap to 8.
		press("LEFT", 2);
		assertEquals("left wraps to mission 9", 8, GameState.missionIndex);
		GameDriver.tap("SOFT1");
		GameDriver.tap("SOFT1");
		assertEquals(1, GameScreen.screenState);
	}

	@Test
	public void customMatchTeamsPage() throws Exception
	{
		GameDriver.tap("DOWN");
		GameDriver.tap("SELECT");
		assertEquals(4, GameScreen.screenState);
		// the cursor starts on the second team; down goes to the third, which is empty
		assertEquals(4, GameState.slotIds[1]);
		assertEquals(9, GameState.slotIds[2]);
		// While a team is being chosen, DOWN steps through the free ids. Team 0 is the player's,
		// so the step from the empty id 9 gives 1. Three more DOWNs give 2, 3 and then 5, because
		// 4 is taken by slot 1.
		GameDriver.tap("DOWN");
		GameDriver.tap("SELECT");
		GameDriver.tap("DOWN");
		assertEquals("team 1 is the player's, so the next free one", 1, GameState.slotIds[2]);
		press("DOWN", 3);
		assertEquals("team 4 plays in the second slot, so it is skipped", 5, GameState.slotIds[2]);
		GameDriver.tap("UP");
		assertEquals(3, GameState.slotIds[2]);
		GameDriver.tap("SELECT");
		// right of the team: its unit count; a new team has one unit, the total stays at most 9
		GameDriver.tap("RIGHT");
		assertEquals(1, GameState.slotCounts[2]);
		GameDriver.tap("SELECT");
		// A second unit would make 4 + 4 + 2 = 10, which is above the limit of 9, so the count
		// wraps back to 1.
		assertEquals("4 + 4 + 1 units: full, so back to 1", 1, GameState.slotCounts[2]);
		// up to the second team's count: 4 + 4 + 1 is full, so 1; then 2
		GameDriver.tap("UP");
		GameDriver.tap("SELECT");
		assertEquals(1, GameState.slotCounts[1]);
		GameDriver.tap("SELECT");
		assertEquals(2, GameState.slotCounts[1]);
		// These two SELECTs take slot 1 from 2 to 4, so the total is 4 + 4 + 1 = 9 again.
		GameDriver.tap("SELECT");
		GameDriver.tap("SELECT");
		assertEquals(4, GameState.slotCounts[1]);
		// right of the count: the second team's colour, cycling over four
		GameDriver.tap("RIGHT");
		GameDriver.tap("SELECT");
		assertEquals(2, GameState.slotColors[1]);
		// With four colours, three more steps from 2 come round to 1.
		press("SELECT", 3);
		assertEquals(1, GameState.slotColors[1]);
		GameDriver.tap("SOFT2");
		// subLevel is 0 on the teams page and 1 on the options page.
		assertEquals("on to the options page", 1, screenInt("subLevel"));
		GameDriver.tap("SOFT1");
		assertEquals("back to the teams page", 0, screenInt("subLevel"));
		GameDriver.tap("SOFT1");
		assertEquals(1, GameScreen.screenState);
	}

	@Test
	public void customMatchRefusesOneTeamOrOneColour() throws Exception
	{
		GameDriver.tap("DOWN");
		GameDriver.tap("SELECT");
		// the second team takes the first one's colour
		GameDriver.tap("LEFT");
		press("SELECT", 3);
		assertEquals(GameState.slotColors[0], GameState.slotColors[1]);
		GameDriver.tap("SOFT2");
		assertEquals("one colour: refused", 0, screenInt("subLevel"));
		GameDriver.tap("SELECT");
		// The refused start stays on the teams page with the cursor still on the colour, so this
		// SELECT moves it on.
		assertEquals(1, GameState.slotColors[1]);
		// right of the colour, the second team: removed (9 = none), one team is left
		GameDriver.tap("RIGHT");
		GameDriver.tap("SELECT");
		press("DOWN", 5);
		assertEquals(9, GameState.slotIds[1]);
		GameDriver.tap("SELECT");
		GameDriver.tap("SOFT2");
		assertEquals("one team: refused", 0, screenInt("subLevel"));
		assertEquals(10, game.state);
		GameDriver.tap("SOFT1");
		assertEquals(1, GameScreen.screenState);
	}

	@Test
	public void customMatchOptionsPage() throws Exception
	{
		GameDriver.tap("DOWN");
		GameDriver.tap("SELECT");
		GameDriver.tap("SOFT2");
		assertEquals(1, screenInt("subLevel"));
		// The starting values are saved first, because earlier tests may have changed them and
		// every expected value is counted from them.
		int turn = GameState.turnTimeIndex;
		int time = GameState.matchTimeIndex;
		int energy = GameState.energyIndex;
		boolean bonus = GameState.bonusWeaponsOn;
		GameDriver.tap("SELECT");
		assertEquals("turn time", (turn + 1) % 6, GameState.turnTimeIndex);
		GameDriver.tap("DOWN");
		press("SELECT", 6);
		assertEquals("game time goes round its six values", time, GameState.matchTimeIndex);
		GameDriver.tap("SELECT");
		assertEquals((time + 1) % 6, GameState.matchTimeIndex);
		// For example, index 2 gives (2 + 1) * 5 * 60 = 900 s.
		assertEquals("minutes", ((time + 1) % 6 + 1) * 5 * 60, game.world.matchSeconds());
		GameDriver.tap("DOWN");
		GameDriver.tap("SELECT");
		assertEquals("energy", (energy + 1) % 3, GameState.energyIndex);
		GameDriver.tap("DOWN");
		assertEquals("a custom match starts on landscape 1", 0, GameState.mapIndex);
		// In this test the landscape option has two values: 0, then 1, then back to 0.
		GameDriver.tap("SELECT");
		assertEquals("landscape 2", 1, GameState.mapIndex);
		GameDriver.tap("SELECT");
		assertEquals(0, GameState.mapIndex);
		GameDriver.tap("DOWN");
		GameDriver.tap("SELECT");
		assertEquals("the yes/no option", !bonus, GameState.bonusWeaponsOn);
		// down from the last row wraps to the first
		GameDriver.tap("DOWN");
		GameDriver.tap("SELECT");
		assertEquals((turn + 2) % 6, GameState.turnTimeIndex);
		GameDriver.tap("SOFT1");
		GameDriver.tap("SOFT1");
		assertEquals(1, GameScreen.screenState);
		assertEquals("no match started", 10, game.state);
	}

	@Test
	public void nameEditor() throws Exception
	{
		press("DOWN", 2);
		GameDriver.tap("SELECT");
		assertEquals(5, GameScreen.screenState);
		// The first item of the options screen opens the name editor, and editBuffers[1] holds the
		// first unit's name.
		GameDriver.tap("SELECT");
		assertEquals(10, GameScreen.screenState);
		String unit = GameState.slotNames[1];
		assertEquals("padded to 8", 8, game.menuScreen.editBuffers[1].length());
		// the first unit's name, last column: space, digits, then the font's letters 192-223
		GameDriver.tap("DOWN");
		GameDriver.tap("SELECT");
		// Nine RIGHTs end on column 7, the last, as the charAt(7) checks show.
		press("RIGHT", 9);
		GameDriver.tap("UP");
		assertEquals('0', game.menuScreen.editBuffers[1].charAt(7));
		// In the character cycle, DOWN from '0' gives a space and DOWN from the space wraps to
		// 223. Two UPs then come back through the space to '0'.
		GameDriver.tap("DOWN");
		assertEquals(' ', game.menuScreen.editBuffers[1].charAt(7));
		GameDriver.tap("DOWN");
		assertEquals(223, game.menuScreen.editBuffers[1].charAt(7));
		GameDriver.tap("UP");
		GameDriver.tap("UP");
		assertEquals('0', game.menuScreen.editBuffers[1].charAt(7));
		GameDriver.tap("SELECT");
		// the right soft key keeps the names and goes back to the options
		GameDriver.tap("SOFT2");
		assertEquals(5, GameScreen.screenState);
		String expected = unit;
		// The stored name is the old one padded to seven characters, followed by the new '0'.
		while(expected.length() < 7)
			expected += " ";
		assertEquals(expected + "0", GameState.slotNames[1]);
		GameDriver.tap("SOFT1");
		assertEquals(1, GameScreen.screenState);
	}

	@Test
	public void nameEditorSavesAShortenedNameWithoutTrailingSpaces() throws Exception
	{
		press("DOWN", 2);
		GameDriver.tap("SELECT");
		GameDriver.tap("SELECT");
		assertEquals(10, GameScreen.screenState);
		String unit = GameState.slotNames[1];
		// the first unit's name, under the longer team name, cut to its first letter
		GameDriver.tap("DOWN");
		GameDriver.tap("SELECT");
		for(int col = 1; col < 8; col++)
		{
			GameDriver.tap("RIGHT");
			// DOWN steps each column's character until it is a space, so only the first letter is
			// left.
			while(game.menuScreen.editBuffers[1].charAt(col) != ' ')
				GameDriver.tap("DOWN");
		}
		GameDriver.tap("SELECT");
		GameDriver.tap("SOFT2");
		assertEquals(5, GameScreen.screenState);
		assertEquals(unit.substring(0, 1), GameState.slotNames[1]);
		GameDriver.tap("SOFT1");
	}

	// the weapon-scheme page keeps values from lo to hi: one more, wrapping
	static int next(int v, int lo, int hi)
	{
		// For example, next(9, -1, 9) is -1 and next(3, 0, 5) is 4.
		return v < hi ? v + 1 : lo;
	}

	@Test
	public void weaponSchemePages() throws Exception
	{
		press("DOWN", 2);
		GameDriver.tap("SELECT");
		GameDriver.tap("DOWN");
		GameDriver.tap("SELECT");
		assertEquals("ammo page", 11, GameScreen.screenState);
		// rows 1 and 2 are weapons 0 and 21 (weaponScheme rows 13 and 12), row 3 weapon 2 (row 2)
		int ammo = next(GameState.weaponScheme[13][0], -1, 9);
		int crates = next(next(GameState.weaponScheme[12][2], 0, 5), 0, 5);
		int delay = GameState.weaponScheme[2][1] > 0 ? GameState.weaponScheme[2][1] - 1 : 9;
		GameDriver.tap("DOWN");
		GameDriver.tap("RIGHT");
		// up to the page's header: right turns the page and keeps what was set
		GameDriver.tap("UP");
		// Turning the page from the header keeps the ammo value just set.
		GameDriver.tap("RIGHT");
		assertEquals("crate page", 14, GameScreen.screenState);
		assertEquals(ammo, GameState.weaponScheme[13][0]);
		press("DOWN", 2);
		press("RIGHT", 2);
		press("UP", 2);
		GameDriver.tap("RIGHT");
		assertEquals("delay page", 15, GameScreen.screenState);
		assertEquals(crates, GameState.weaponScheme[12][2]);
		press("DOWN", 3);
		GameDriver.tap("LEFT");
		// SOFT2 saves the scheme and goes back to the options.
		GameDriver.tap("SOFT2");
		assertEquals("saved, back to the options", 5, GameScreen.screenState);
		assertEquals(delay, GameState.weaponScheme[2][1]);
		// the header's left goes the other way round: ammo, delay, crates
		GameDriver.tap("DOWN");
		GameDriver.tap("SELECT");
		// The reopened pages start on ammo (11). LEFT from the header then goes 11, 15, 14 and
		// back to 11.
		GameDriver.tap("LEFT");
		assertEquals(15, GameScreen.screenState);
		GameDriver.tap("LEFT");
		assertEquals(14, GameScreen.screenState);
		GameDriver.tap("LEFT");
		assertEquals(11, GameScreen.screenState);
		GameDriver.tap("SOFT2");
		GameDriver.tap("SOFT1");
		assertEquals(1, GameScreen.screenState);
		// Only the header moved on the second visit, so the saved ammo value is unchanged.
		assertEquals("nothing else changed", ammo, GameState.weaponScheme[13][0]);
	}

	@Test
	public void musicSwitch() throws Exception
	{
		press("DOWN", 2);
		GameDriver.tap("SELECT");
		// UP from the first row wraps to the last one, the music switch.
		press("UP", 1);
		boolean on = GameState.musicOn;
		GameDriver.tap("SELECT");
		assertEquals(!on, GameState.musicOn);
		GameDriver.tap("SELECT");
		assertEquals(on, GameState.musicOn);
		GameDriver.tap("SELECT");
		GameDriver.tap("SOFT1");
		assertEquals(1, GameScreen.screenState);
		// SOFT1 leaves the options with the toggled value kept. The second visit below toggles it
		// back for later tests.
		assertEquals(!on, GameState.musicOn);
		press("DOWN", 2);
		GameDriver.tap("SELECT");
		press("UP", 1);
		GameDriver.tap("SELECT");
		GameDriver.tap("SOFT1");
		assertEquals(on, GameState.musicOn);
	}

	@Test
	public void credits() throws Exception
	{
		press("DOWN", 3);
		GameDriver.tap("SELECT");
		assertEquals(17, GameScreen.screenState);
		assertEquals("the version of the JAD", "1.0.0", Game.version);
		assertEquals("the credits' first line", "GAME DESIGN", GameState.creditLines[0]);
		GameDriver.tap("DOWN");
		GameDriver.tap("DOWN");
		// Each DOWN scrolls the credits by one line.
		assertEquals(2, screenInt("listOffset"));
		GameDriver.tap("UP");
		// Three UPs from offset 2 stop at 0.
		press("UP", 2);
		assertEquals("not above the first line", 0, screenInt("listOffset"));
		GameDriver.tap("SOFT1");
		assertEquals(1, GameScreen.screenState);
	}

	@Test
	public void helpPages() throws Exception
	{
		press("DOWN", 4);
		GameDriver.tap("SELECT");
		assertEquals(18, GameScreen.screenState);
		String first = game.menuScreen.pageLines[0];
		GameDriver.tap("RIGHT");
		assertEquals(1, screenInt("pageIndex"));
		assertFalse(first.equals(game.menuScreen.pageLines[0]));
		GameDriver.tap("DOWN");
		assertEquals(1, screenInt("scrollOffset"));
		// From page 1, two LEFTs reach page 0 and then wrap to page 3. A new page also sets
		// scrollOffset back to 0.
		press("LEFT", 2);
		assertEquals("left wraps to page 4", 3, screenInt("pageIndex"));
		assertEquals("a new page starts at its top", 0, screenInt("scrollOffset"));
		// RIGHT from page 3 wraps to page 0, whose lines match the first ones read.
		GameDriver.tap("RIGHT");
		assertEquals(0, screenInt("pageIndex"));
		assertEquals(first, game.menuScreen.pageLines[0]);
		GameDriver.tap("RIGHT");
		GameDriver.tap("SOFT1");
		assertEquals(1, GameScreen.screenState);
		press("DOWN", 4);
		GameDriver.tap("SELECT");
		// Reopening help shows page 0, though help was left on page 1.
		assertEquals("help opens on page 1 again", 0, screenInt("pageIndex"));
		GameDriver.tap("SOFT1");
	}

	@Test
	public void shortCreditsAndHelpPagesAreShownFromTheirTop() throws Exception
	{
		// texts[77] feeds the credits, and texts[73] the help page reached with one RIGHT. Both
		// are shared static texts, so they are put back in finally.
		String credits = GameState.texts[77];
		String page = GameState.texts[73];
		try
		{
			// texts shorter than the 14 lines the screens show
			GameState.texts[77] = "GAME DESIGN|SOMEONE";
			press("DOWN", 3);
			GameDriver.tap("SELECT");
			assertEquals(17, GameScreen.screenState);
			// The pause lets the screen run a few frames before its offset is read.
			Thread.sleep(150);
			assertEquals(0, screenInt("listOffset"));
			GameDriver.tap("SOFT1");
			GameState.texts[73] = "A SHORT PAGE";
			press("DOWN", 4);
			GameDriver.tap("SELECT");
			GameDriver.tap("RIGHT");
			assertEquals(18, GameScreen.screenState);
			Thread.sleep(150);
			assertEquals(0, screenInt("scrollOffset"));
			GameDriver.tap("SOFT1");
		}
		finally
		{
			GameState.texts[77] = credits;
			GameState.texts[73] = page;
		}
	}

	// wrapped lines of the small font, each no wider than the width the menu wraps them to
	static void assertFit(String[] lines, int width)
	{
		// Null entries are skipped. Each other line must measure no more than the given width in
		// the small font.
		for(int i = 0; i < lines.length; i++)
			if(lines[i] != null)
				assertTrue(lines[i], GameState.smallFont.measureText(lines[i]) <= width);
	}

	@Test
	public void creditsAndHelpLinesStayInsideTheirWidth() throws Exception
	{
		press("DOWN", 3);
		GameDriver.tap("SELECT");
		assertEquals(17, GameScreen.screenState);
		assertFit(GameState.creditLines, 135);
		GameDriver.tap("SOFT1");
		press("DOWN", 4);
		GameDriver.tap("SELECT");
		assertEquals(18, GameScreen.screenState);
		// The four RIGHTs visit each help page once and end on page 0.
		for(int page = 0; page < 4; page++)
		{
			assertFit(game.menuScreen.pageLines, 135);
			GameDriver.tap("RIGHT");
		}
		GameDriver.tap("SOFT1");
	}

	@Test
	public void exitQuestionCanBeTakenBack() throws Exception
	{
		GameDriver.tap("SOFT1");
		assertTrue(StartupTest.exitAsked());
		// The DOWN comes while the exit question is open, and SOFT1 then takes the question back.
		GameDriver.tap("DOWN");
		GameDriver.tap("SOFT1");
		assertFalse(StartupTest.exitAsked());
		// The cursor is still on Play, so SELECT opens screen 2.
		GameDriver.tap("SELECT");
		assertEquals("the arrows did not move while asking", 2, GameScreen.screenState);
		GameDriver.tap("SOFT1");
		assertFalse(game.quit);
	}

	@Test
	public void pauseOverlayWhenThePhoneHidesTheGame() throws Exception
	{
		long paused = game.world.totalPausedTime;
		long clockBase = GameState.startTime;
		GameDriver.hideGame();
		assertTrue("paused", Game.gamePaused);
		GameDriver.showGame();
		// After showGame the pause overlay stays until a key is pressed, and the next assertions
		// check that SELECT and SOFT1 do nothing there.
		assertTrue("the overlay stays until a key", Game.gamePaused);
		GameDriver.tap("SELECT");
		GameDriver.tap("SOFT1");
		assertEquals("other keys do nothing", 1, GameScreen.screenState);
		assertFalse(StartupTest.exitAsked());
		// SOFT2 ends the pause. The loop then waits up to 3 s for gamePaused to clear.
		GameDriver.tap("SOFT2");
		long end = System.currentTimeMillis() + 3000;
		while(Game.gamePaused && System.currentTimeMillis() < end)
			Thread.sleep(20);
		assertFalse("right soft key resumes", Game.gamePaused);
		assertTrue("the pause is counted", game.world.totalPausedTime > paused);
		// startTime moves forward by exactly the paused time, so the actors' clocks leave out the
		// pause.
		assertEquals("the actors' clocks skip the pause", game.world.totalPausedTime - paused, GameState.startTime - clockBase);
		Thread.sleep(700);
		GameDriver.tap("SELECT");
		assertEquals("the menu works again", 2, GameScreen.screenState);
		GameDriver.tap("SOFT1");
	}
}
