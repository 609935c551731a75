package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/*
** The computer's turn in a custom match against computer team 4: after the player's turn runs
** out, the computer's side aims and fires (states 29-32) or walks (20/21), then hands the turn
** back to the player; a computer side that has the battle's first turn hands it on; the bearings
** it aims along.
*/
public class AiTurnTest
{
	@Test
	public void computerFiresOrWalksThenHandsTheTurnBack() throws Exception
	{
		MatchDriver.customMatch(4, 4, 0, 5);
		BattleScreen battle = MatchDriver.battle();
		assertEquals(2, GameState.sideCount);
		assertTrue("side 1 is the computer's", GameState.sides[1].computerControlled);
		MatchDriver.Trace trace = new MatchDriver.Trace();
		String acted = null;
		// Up to four rounds, because the computer can end a turn without firing or walking.
		for(int round = 0; round < 4 && acted == null; round++)
		{
			// the player's turn: a key starts it, then its clock runs out
			assertTrue("the player's turn", MatchDriver.waitSide(0, 16, 40000));
			GameDriver.press("0");
			// Cuts the player's clock to one second, so the computer's turn comes without waiting
			// out a whole turn.
			BattleScreen.turnSeconds = 1;
			assertTrue("the computer's turn starts", MatchDriver.waitSide(1, 17, 10000));
			trace.take();
			int turns = GameState.totalTurns;
			Actor unit = GameState.sides[1].currentUnit;
			// Positions are fixed point with 4096 = 1.0, so >> 12 gives whole pixels.
			int startX = unit.body.origin.x >> 12;
			Actor[] shot = new Actor[1];
			// the computer thinks (18), then acts; its shot is followed (31) and settles (32)
			long end = System.currentTimeMillis() + 40000;
			while((BattleScreen.currentSideIndex != 0 || battle.state != 16) && System.currentTimeMillis() < end)
			{
				// The unit itself is not taken as the shot, so shot[0] only ever holds the
				// projectile.
				if(battle.state == 31 && BattleScreen.lastShot != unit)
					shot[0] = BattleScreen.lastShot;
				Thread.sleep(2);
			}
			String states = trace.take();
			assertTrue("the turn comes back to the player: " + states, MatchDriver.waitSide(0, 16, 100));
			assertTrue("the computer's turn counted", GameState.totalTurns > turns);
			// The trace lists states as " state/side ", so " 18/1 " means side 1 was thinking.
			assertTrue("the computer decided: " + states, states.indexOf(" 18/1 ") >= 0);
			if(states.indexOf(" 30/1 ") >= 0)
			{
				assertTrue("a fired shot is followed: " + states, states.indexOf(" 31/1 ") >= 0);
				if(shot[0] != null)
				{
					// the shot flies from the unit and falls or strikes
					assertTrue("shot left the shooter", shot[0].kind != 0);
					assertTrue("shot is over", (shot[0].flags & 8) == 8);
				}
				acted = "fired";
			}
			else if(states.indexOf(" 20/1 ") >= 0 || states.indexOf(" 21/1 ") >= 0)
			{
				assertTrue("the unit walked", (unit.body.origin.x >> 12) != startX);
				acted = "walked";
			}
		}
		trace.finish();
		assertTrue("the computer fired or walked in one of four turns", acted != null);
		assertFalse("the player's side acts again", GameState.sides[BattleScreen.currentSideIndex].computerControlled);
	}

	@Test
	public void aComputerSideThatActsFirstHandsTheTurnOn() throws Exception
	{
		MatchDriver.customMatch(4, 4, 0, 7);
		// the battle's first turn goes to the computer's side, as loadBattle hands it over
		MatchDriver.hold();
		// firstTurn is private, so it is set through reflection while the battle is held.
		java.lang.reflect.Field first = BattleScreen.class.getDeclaredField("firstTurn");
		first.setAccessible(true);
		first.setBoolean(null, true);
		BattleScreen.currentSideIndex = 1;
		GameState.sides[1].hasPlayed = true;
		GameState.sides[1].selectNextUnit();
		MatchDriver.battle().state = 1;
		MatchDriver.release();
		assertTrue("the computer's turn", MatchDriver.waitSide(1, 17, 10000));
		assertTrue("then the player's", MatchDriver.waitSide(0, 16, 40000));
	}

	// the computer aims along bearingTo, in degrees with screen y growing down
	@Test
	public void straightBearingsAreUpLeftAndDown()
	{
		Vector2 from = new Vector2(FixedMath.fromInt(100), FixedMath.fromInt(100));
		// Screen y grows downward, so a target with a smaller y lies up: 90 degrees.
		assertEquals("up", 90, from.bearingTo(new Vector2(FixedMath.fromInt(100), FixedMath.fromInt(40))) >> 12);
		assertEquals("left", 180, from.bearingTo(new Vector2(FixedMath.fromInt(30), FixedMath.fromInt(100))) >> 12);
		assertEquals("down", 270, from.bearingTo(new Vector2(FixedMath.fromInt(100), FixedMath.fromInt(160))) >> 12);
	}
}
