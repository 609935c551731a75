package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/*
** The Options music switch is the game's only sound switch: while it is off a battle's events
** (here a blast) start no player.
*/
public class SoundOffTest
{
	@Test
	public void musicOffSilencesTheBattle() throws Exception
	{
		Game game = GameDriver.start();
		GameDriver.toMainMenu();
		AudioPlayer audio = game.world.audio;
		// the switch is on at the start, so one SELECT turns it off
		SoundTest.toMusicOption();
		GameDriver.press("SELECT");
		assertFalse(GameState.musicOn);
		GameDriver.press("SOFT1");
		SoundTest.quickMatch();
		boolean inBattle = GameDriver.waitState(13, 30000);
		assertTrue("the battle, not state " + game.state + ", screen " + GameScreen.screenState, inBattle);
		assertTrue("a blast", SoundTest.fireUntil(game, audio, 15000));
		// time for a late player to start before every slot is checked
		Thread.sleep(200);
		for(int i = 0; i < audio.players.length; i++)
			assertNull("no player in slot " + i, audio.players[i]);
	}
}
