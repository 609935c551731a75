package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/*
** The sound as GameState's AudioPlayer holds it: the menu music, the Options music switch, the
** music stopped before a battle, and a blast's sound in the battle. Slot 0 is the music, slot 1
** the blast. Without a sound device (no ALSA card: Java's software synthesizer cannot open a
** line) MicroEmulator's MIDI player has no sequencer, plays nothing and only keeps its state,
** which goes the same way as with a device: STARTED when started, CLOSED when let go.
** The tests follow one another in name order, as a player goes.
*/
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SoundTest
{
	@Test
	public void a_musicSwitchStartsAndStopsThePlayer() throws Exception
	{
		Game game = GameDriver.start();
		GameDriver.toMainMenu();
		AudioPlayer audio = game.world.audio;
		// fails too if the music switch was left off
		assertTrue("the menu plays the music while musicOn", GameState.musicOn && waitStarted(audio, 0, 5000));
		Player music = audio.players[0];
		toMusicOption();

		GameDriver.press("SELECT");
		assertFalse(GameState.musicOn);
		assertEquals("music off closes the music's player", Player.CLOSED, music.getState());
		assertNull("and lets it go", audio.players[0]);
		// the menu runs on for a while and must not start the music again
		Thread.sleep(300);
		assertNull("the menu does not start it again while off", audio.players[0]);

		GameDriver.press("SELECT");
		assertTrue(GameState.musicOn);
		assertTrue("music on starts a player on the music", waitStarted(audio, 0, 3000));
		// music on starts a new player rather than the closed one
		assertTrue("a new one", audio.players[0] != music);
	}

	@Test
	public void b_battleStopsMusicAndPlaysBlast() throws Exception
	{
		Game game = GameDriver.start();
		AudioPlayer audio = game.world.audio;
		// relies on the first test: music on and Options still open
		Player music = audio.players[0];
		assertNotNull(music);
		GameDriver.press("SOFT1");
		assertEquals("Options left for the main menu", 1, GameScreen.screenState);
		quickMatch();
		// quickMatch has already stopped the music before the battle state comes
		assertEquals("startRound() stops the music", Player.CLOSED, music.getState());
		assertNull(audio.players[0]);

		boolean inBattle = GameDriver.waitState(13, 30000);
		assertTrue("the battle, not state " + game.state + ", screen " + GameScreen.screenState, inBattle);
		assertTrue("the shot's blast plays its sound", fireUntil(game, audio, 15000));
		assertNull("no music in the battle", audio.players[0]);
	}

	//
	// from the main menu: Options (third item), then its third item, the music switch
	//
	static void toMusicOption() throws Exception
	{
		GameDriver.press("DOWN");
		GameDriver.press("DOWN");
		GameDriver.press("SELECT");
		assertEquals("Options", 5, GameScreen.screenState);
		GameDriver.press("DOWN");
		GameDriver.press("DOWN");
	}

	//
	// from the main menu: Play, then its first item, the quick match
	//
	static void quickMatch() throws Exception
	{
		GameDriver.press("SELECT");
		assertEquals("Play", 2, GameScreen.screenState);
		GameDriver.press("SELECT");
	}

	//
	// plays the human turn as a player does: any key to begin, the aim lowered to the ground,
	// the default weapon charged and fired; true once the blast's player is STARTED (sound on)
	// or, with sound off, once a blast is there (BattleScreen.lastShot of kind 2 to 4)
	//
	static boolean fireUntil(Game game, AudioPlayer audio, long millis) throws Exception
	{
		BattleScreen battle = game.battleScreen;
		long end = System.currentTimeMillis() + millis;
		while(System.currentTimeMillis() < end)
		{
			// with music off no player starts, so the blast is found through lastShot instead
			if(GameState.musicOn ? isStarted(audio, 1) : isBlast(BattleScreen.lastShot))
				return true;
			if(battle.state == 16)
				GameDriver.press("SELECT");
			else if(battle.state == 2 && (GameState.sides[BattleScreen.currentSideIndex].currentUnit.flags & 2) == 2)
			{
				// holding DOWN lowers the aim, holding SELECT charges and fires
				GameDriver.hold("DOWN", 600);
				GameDriver.hold("SELECT", 300);
			}
			else
				Thread.sleep(20);
		}
		return false;
	}

	static boolean isBlast(Actor actor)
	{
		return actor != null && actor.kind >= 2 && actor.kind <= 4;
	}

	static boolean isStarted(AudioPlayer audio, int slot)
	{
		Player player = audio.players[slot];
		// an empty slot counts as not started
		return player != null && player.getState() == Player.STARTED;
	}

	static boolean waitStarted(AudioPlayer audio, int slot, long millis) throws Exception
	{
		long end = System.currentTimeMillis() + millis;
		while(!isStarted(audio, slot))
		{
			if(System.currentTimeMillis() > end)
				return false;
			Thread.sleep(20);
		}
		return true;
	}
}
