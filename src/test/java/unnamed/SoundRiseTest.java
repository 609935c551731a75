package unnamed;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.Test;

/*
** Weapon 21 lifts the unit; while it rises Actor asks GameState six times a frame for a rising
** sound (playRise, variants 1 and 2). One rising sound plays through: the AudioPlayer keeps
** one player for it instead of letting it go for the other variant on the next frame.
*/
public class SoundRiseTest
{
	@Test
	public void riseSoundPlaysThrough() throws Exception
	{
		Game game = GameDriver.start();
		GameDriver.toMainMenu();
		AudioPlayer audio = game.world.audio;
		SoundTest.quickMatch();
		boolean inBattle = GameDriver.waitState(13, 30000);
		assertTrue("the battle, not state " + game.state + ", screen " + GameScreen.screenState, inBattle);
		BattleScreen battle = game.battleScreen;
		// a unit under an overhang hardly rises and asks for no sound: the next turn's unit
		// tries again (weapon 21 has three shots)
		Player rise = null;
		for(int turn = 0; turn < 3 && rise == null; turn++)
		{
			long end = System.currentTimeMillis() + 20000;
			// waits for state 2 on the player's side with the unit standing, which can take a
			// computer turn or more
			while(!(battle.state == 2 && BattleScreen.currentSideIndex == 0 && standing()) && System.currentTimeMillis() < end)
			{
				// state 16 waits for any key to begin the player's turn
				if(battle.state == 16 && BattleScreen.currentSideIndex == 0)
					GameDriver.press("SELECT");
				Thread.sleep(20);
			}
			chooseWeapon(battle, 21);
			assertTrue("weapon 21 chosen", GameState.sides[0].activeWeapon == 21);
			GameDriver.press("SELECT");
			end = System.currentTimeMillis() + 3000;
			while(rise == null && System.currentTimeMillis() < end)
			{
				// slots 3 and 4 are where a rising sound is looked for
				for(int slot = 3; slot <= 4; slot++)
					if(SoundTest.isStarted(audio, slot))
						rise = audio.players[slot];
				Thread.sleep(10);
			}
		}
		assertTrue("a rising sound plays", rise != null);
		// for 15 * 20 = 300 ms the same player must stay started in slot 3 or 4
		for(int i = 0; i < 15; i++)
		{
			Thread.sleep(20);
			assertTrue("the same player plays on", rise.getState() == Player.STARTED
				&& (audio.players[3] == rise || audio.players[4] == rise));
		}
	}

	static boolean standing()
	{
		return (GameState.sides[BattleScreen.currentSideIndex].currentUnit.flags & 2) == 2;
	}

	//
	// the weapon menu (left soft key), its cursor moved to the weapon row by row, then across
	//
	static void chooseWeapon(BattleScreen battle, int weapon) throws Exception
	{
		GameDriver.press("SOFT1");
		long end = System.currentTimeMillis() + 2000;
		while(battle.state != 3 && System.currentTimeMillis() < end)
			Thread.sleep(10);
		Field f = BattleScreen.class.getDeclaredField("weaponSelection");
		f.setAccessible(true);
		// the menu has seven weapons a row: weapon 21 is row 3, column 0; 20 presses bound each
		// loop
		for(int n = 0; n < 20 && ((Number)f.get(null)).intValue() / 7 != weapon / 7; n++)
			GameDriver.press(((Number)f.get(null)).intValue() / 7 < weapon / 7 ? "DOWN" : "UP");
		for(int n = 0; n < 20 && ((Number)f.get(null)).intValue() != weapon; n++)
			GameDriver.press(((Number)f.get(null)).intValue() < weapon ? "RIGHT" : "LEFT");
		GameDriver.press("SELECT");
	}
}
