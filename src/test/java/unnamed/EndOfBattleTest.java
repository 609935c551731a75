package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/*
** Battles that end: the last enemy dies or the player's units drown, the survivors bounce, and
** the end screen's keys replay the match or go back to the menu.
*/
public class EndOfBattleTest
{
	@Test
	public void plainMatchEndsThenReplaysThenGoesBackToTheMenu() throws Exception
	{
		MatchDriver.customMatch(1, 1, 0, 3);
		BattleScreen battle = MatchDriver.battle();
		Actor own = MatchDriver.unit(0, 0);
		Actor enemy = MatchDriver.unit(1, 0);
		// the computer's unit is dealt a fatal blow, shown when the player's turn ends
		MatchDriver.hold();
		// The queued loss equals the whole health, so it is fatal once it is applied.
		enemy.healthChange = -enemy.health;
		MatchDriver.release();
		GameDriver.press("0");
		// The turn is cut to 1 s so that the loss shows soon.
		BattleScreen.turnSeconds = 1;
		assertTrue("end screen", MatchDriver.waitBattle(11, 20000));
		// Phase 4 or 5 means the unit is dead, and phase 99 is the survivors' bounce.
		assertTrue("the enemy died", enemy.health <= 0 && (enemy.phase == 4 || enemy.phase == 5));
		assertEquals("no enemy left", 0, GameState.sides[1].unitCount);
		assertEquals(0, GameState.sides[1].aliveMask);
		assertEquals("won", 1, GameState.playerWon);
		assertEquals("the winner bounces", 99, own.phase);

		// right soft key: the same match again
		GameDriver.tap("SOFT2");
		MatchDriver.firstTurn();
		assertEquals("same sides", 2, GameState.sideCount);
		assertEquals(1, GameState.sides[0].units.size());
		assertEquals(1, GameState.sides[1].units.size());
		assertNotSame("new units", enemy, MatchDriver.unit(1, 0));
		// Starting energy is 100 plus 50 for each energy step.
		assertEquals("full health", 100 + 50 * GameState.energyIndex, MatchDriver.unit(1, 0).health);
		assertEquals("the player starts", 0, BattleScreen.currentSideIndex);

		// the player's unit drowns: the computer's unit is the one left
		enemy = MatchDriver.unit(1, 0);
		MatchDriver.drown(0);
		GameDriver.press("0");
		assertTrue("end screen", MatchDriver.waitBattle(11, 10000));
		assertEquals("no unit of the player left", 0, GameState.sides[0].unitCount);
		assertEquals("the computer's unit bounces", 99, enemy.phase);

		// left soft key: back to the menu page the match was set on
		GameDriver.tap("SOFT1");
		assertTrue("menu", GameDriver.waitState(10, 5000));
		assertEquals("custom match page", 4, GameScreen.screenState);
	}

	@Test
	public void challengeLostKeepsTheNextLevelLockedAndGoesBackToPlay() throws Exception
	{
		MatchDriver.challenge(0, 7);
		int unlocked = GameState.challengeMask;
		MatchDriver.drown(0);
		GameDriver.press("0");
		assertTrue("end screen", MatchDriver.waitBattle(11, 10000));
		assertEquals("lost", 0, GameState.playerWon);
		assertFalse("the computer's side survived", GameState.sides[1].unitCount == 0);
		Thread.sleep(200);
		assertEquals("nothing unlocked", unlocked, GameState.challengeMask);
		// only the right soft key leaves
		GameDriver.tap("SOFT1");
		// After a lost challenge the left soft key does nothing, so the battle (state 13) stays.
		assertEquals(13, MatchDriver.game.state);
		GameDriver.tap("SOFT2");
		assertTrue("menu", GameDriver.waitState(10, 5000));
		assertEquals("the Play menu", 2, GameScreen.screenState);
	}
}
