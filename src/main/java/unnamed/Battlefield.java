package unnamed;

import javax.microedition.lcdui.Graphics;

/*
**
** Battlefield
** ***********
** A structure to house the units and to perform drawing, physics and collisions on them.
**
*/
public final class Battlefield
{
	//
	// reference to the main application
	//
	private Game game;
	/**
	 * Battlefield holds both references for its lifetime; the game supplies the battle screen and
	 * tick length, and the world the level and random numbers used by the collision helpers.
	 */
	private GameState world;

	//
	// unit lists
	//
	public ObjectList         units;
	/**
	 * Rebuilt from scratch on every paint, so collision checks only see units that existed at the
	 * last paint.
	 */
	public ObjectList         drawnUnits; // units visited during the last paint, in list order
	/**
	 * Equals drawnUnits.size after a complete paint; resolveCollisions bounds its inner loop by
	 * this count.
	 */
	private int             drawnCount;  // only units in this number will be considered for collision

	//
	// physics
	//
	public static Vector2   gravityVector;
	/**
	 * Shared by every unit through accumulate, so changing these static vectors affects all
	 * battlefields at once.
	 */
	public static Vector2   windVector = new Vector2(FixedMath.fromInt(0), FixedMath.fromInt(0));
	public static Vector2   thrustVector;

	/**
	 * Forty pixels in 20:12 fixed point (40 << 12 = 163840); used as a square pre-check and as the
	 * real radius around kind 12 units.
	 */
	public static final int hitRadius     = FixedMath.fromInt(40);

	/*
	** Ctor
	*/
	public Battlefield(Game game, GameState world)
	{
		this.game = game;
		this.world = world;

		// The constructor resets the static pull and thrust on each new battlefield. "198.1"
		// parses to 198 << 12 plus 410, pushing units along +y.
		gravityVector = new Vector2(FixedMath.fromInt(0), FixedMath.parseFixed("198.1"));
		thrustVector  = new Vector2(FixedMath.fromInt(0), FixedMath.fromInt(0));

		// Both lists start at the same capacity, so the sorted copy can take every unit without
		// growing at first.
		this.units       = new ObjectList(40, 10);
		this.drawnUnits = new ObjectList(40, 10);
	}

	/*
	** Add a unit to the unit list
	*/
	public final void addUnit(Actor unit)
	{
		this.units.add(unit);
	}

	/*
	** Get a reference to the last unit in the unit list
	*/
	public final Actor lastUnit()
	{
		// Assumes a non-empty list; with size 0 the index is -1.
		return (Actor)this.units.get(this.units.size - 1);
	}

	/*
	** Update all units in the list
	*/
	public final void updateUnits(int elapsed)
	{
		int      count;  // step counter
		int      steps;  // defines how many times to execute the following routine per loop for a fixed timestep solution
		Actor     unit;

		// physics work on fixed time steps so we normalise them once here
		steps = FixedMath.toInt(FixedMath.divide(elapsed, GameState.timeStep)) + 1;

		// split the delta time so an integral number of steps fits inside it
		if(steps != 0) elapsed = FixedMath.divide(elapsed, FixedMath.fromInt(steps));

		for(int i = 0; i < this.units.size; i++)
		{
			// Null slots are skipped, so the list may hold gaps without breaking the update.
			if((unit = (Actor)this.units.get(i)) != null)
			{
				// Flag 8 marks a unit for removal; flag 0x800 is set first so allIdle and the
				// collision filter treat it as finished.
				if((unit.flags & 8) == 8)
				{
					unit.flags |= 0x800;

					// the player changes to phase 5, every other unit is removed
					if(unit.kind == 0)
						unit.setPhase(5);
					else
					{
						// Removing shifts later units down by one, so the index steps back to
						// the unit that moved into this slot.
						this.units.removeAt(i--);
						System.gc();
					}
				}
				else
				{
					// process the unit as many times as set above
					for(count = 0; count < steps; count++)
					{
						// clear previous forces
						unit.body.reset();

						// flag 0x40 exempts a unit from gravity and flag 0x20 from the wind;
						// both forces apply unless those bits are set.
						if((unit.flags & 0x40) != 64)
						{
							unit.body.accumulate(Battlefield.gravityVector);
						}
						if((unit.flags & 0x20) != 32)
						{
							unit.body.accumulate(Battlefield.windVector);
						}

						// apply the jetpack thrust held in thrustVector
						if((unit.flags & 0x200000) == 2097152)
						{
							unit.body.accumulate(Battlefield.thrustVector);
						}

						// pull the unit towards the target marker
						if((unit.flags & 0x40000) == 262144)
						{
							// A new vector is made per step, so the pull never leaks into the
							// shared static force vectors.
							Vector2 pull = new Vector2();

							// The pull is four times the fixed point offset from the target marker.
							// A unit 10 px left of the marker gets x = (10 << 12) << 2.
							pull.x = FixedMath.subtract(FixedMath.fromInt(BattleScreen.markerX), unit.body.origin.x) << 2;
							pull.y = FixedMath.subtract(FixedMath.fromInt(BattleScreen.markerY), unit.body.origin.y) << 2;

							unit.body.accumulate(pull);
						}

						// Only kind 0 integrates freely. The listed kinds are kept inside edges by
						// stepMovement, and every other kind gets forces but never moves here.
						switch(unit.kind)
						{
							case 0:
							{
								// no horizontal movement in phases 4 and 5
								if(unit.phase == 5 || unit.phase == 4)
								{
									// Both velocity and acceleration are zeroed before
									// integrating, so earlier forces cannot carry the player
									// sideways.
									unit.body.velocity.x     = 0;
									unit.body.totalForce.x = 0;
								}

								// integrate physics
								unit.body.stepPhysics(unit, elapsed);

								// release the flying state
								unit.flags &= ~0x100000;

								break;
							}

							case 1:
							case 6:
							case 7:
							case 8:
							case 12:
							case 13:
							case 14:
							case 15:
							case 16:
							case 17:
							case 18:
							case 19:
							case 20:
							case 21:
							case 22:
							case 23:
							{
								// integrate physics and constrain to edges
								unit.body.stepMovement(unit, elapsed);

								break;
							}
						}
					}
				}
			}
		}
	}

	/*
	** Update and draw all units and collect them for the collision checks
	*/
	public final void paint(Graphics g, int screenX, int screenY)
	{
		Actor unit;

		try
		{
			// The sorted list and its count are reset together; resolveCollisions relies on them
			// agreeing.
			this.drawnUnits.clear();
			this.drawnCount = 0;

			// during a replay the state stays 1 until the unit with hits 48 is found
			if(GameState.replay)
				GameState.replayState = 1;

			// A replay sets replayState back to 0 only when some unit has hits == 48, so it stays
			// 1 for the whole paint if none is found.
			for(int i = 0; i < this.units.size; i++)
			{
				if((unit = (Actor)this.units.get(i)) != null)
				{
					if(GameState.replay)
					{
						if(unit.hits == 48)
							GameState.replayState = 0;
					}

					// these map to the top left corner
					unit.screenX = FixedMath.toInt(unit.body.origin.x) - unit.hotX - screenX;
					// Hot spot offsets turn the body position into the top left corner relative to
					// the view.
					unit.screenY = FixedMath.toInt(unit.body.origin.y) - unit.hotY - screenY;

					// update the unit
					unit.update(this);

					// draw only if on screen
					if(unit.animation != null)
					{
						// The visible area is 176 by 204 pixels. Units lying partly off the left
						// or top edge still draw, up to their bound size.
						if(unit.screenX >= -unit.animation.cellWidth && unit.screenX <= 176 && unit.screenY >= -unit.animation.cellHeight && unit.screenY <= 204)
							unit.paint(g, 176, 204);
						else
							if((unit.flags & 0x80) == 128) // this flag means always draw
								unit.paint(g, 176, 204);
					}
					else
					{
						// Without an animation, the unit's width and height set how far off screen
						// it may lie and still draw.
						if(unit.screenX >= -unit.width && unit.screenX <= 176 && unit.screenY >= -unit.height && unit.screenY <= 204)
							unit.paint(g, 176, 204);
					}

					// add the unit to sorted list
					this.drawnUnits.add(unit);
					// Every non-null unit is collected, whether drawn or not, so off-screen units
					// still collide.
					this.drawnCount    += 1;
				}
			}
		}
		catch(Exception ex)
		{
			// errors while drawing are ignored
		}
	}

	/*
	** Return true when no unit with flag 0x8000 is still without flag 0x800
	*/
	public final boolean allIdle()
	{
		boolean idle;
		Actor    unit;

		idle = true;

		for(int i = 0; i < this.units.size; i++)
		{
			unit = (Actor)this.units.get(i);

			// A unit blocks idleness only when flag 0x8000 is set and flag 0x800 is clear. The
			// first such unit ends the scan with false.
			if((unit.flags & 0x8000) == 32768 && (unit.flags & 0x800) != 2048)
				idle = false;

			if(!idle)
				break;
		}

		return idle;
	}

	/*
	** Check the surrounding area for spawned units and return false if a unit is found
	*/
	public final boolean isClearArea(int x, int y, int type)
	{
		Vector2 place;
		int     offset;
		Actor    unit;

		// The spawn point is taken in integer pixels and converted to fixed point to match body
		// positions.
		place = new Vector2(FixedMath.fromInt(x), FixedMath.fromInt(y));

		offset = 0;

		for(int i = 0; i < this.units.size; i++)
		{
			unit = (Actor)this.units.get(i);

			// depending on what we are spawning, we set the area to check clear for
			switch(type)
			{
				case 0:
				{
					// Radii are 80 px for type 0, 30 px for type 21, and hitRadius + 10 = 50 px
					// for type 12. Other types keep offset 0, so they are always clear.
					offset = FixedMath.fromInt(80);
					break;
				}

				case 21:
				{
					offset = FixedMath.fromInt(30);
					break;
				}

				case 12:
				{
					offset = Battlefield.hitRadius + FixedMath.fromInt(10);
					break;
				}
			}

			// A strict comparison means a unit exactly at the radius does not block spawning.
			if(Vector2.distanceBetween(place, unit.body.origin) < offset)
				return false;
		}

		return true;
	}

	/*
	** Check the list of items for proximity and call the helper if units are near each other.
	*/
	public final void resolveCollisions()
	{
		Actor    first, second;
		int     xOff, yOff;
		boolean testPair;

		// Pairs need at least two collected units.
		if(this.drawnCount < 2)
			return;

		// Each unordered pair (i, j) with i < j is visited once, so the handlers must cover both
		// argument orders.
		for(int i = 0; i < this.drawnUnits.size - 1; i++)
		{
			first = (Actor)this.drawnUnits.get(i);

			if(first.kind == 0)
			{
				// remove the flying flag
				first.flags &= ~0x100000;
			}

			// The inner bound is drawnCount, not the list size, so the loop is limited to units
			// gathered by the last paint.
			for(int j = i + 1; j < this.drawnCount; j++)
			{
				second   = (Actor)this.drawnUnits.get(j);

				// a kind 12 unit near the player is marked; one outside the square range is skipped entirely
				if(first.kind == 0 && second.kind == 12)
				{
					xOff = first.body.origin.x - second.body.origin.x;
					yOff = first.body.origin.y - second.body.origin.y;

					// The cheap square test rejects far pairs before the sqrt in distanceBetween.
					// Rejection skips all other handling for that pair.
					if(xOff < -Battlefield.hitRadius || xOff > Battlefield.hitRadius || yOff < -Battlefield.hitRadius || yOff > Battlefield.hitRadius)
						continue;

					// only bother calculating the distance if near
					if(Vector2.distanceBetween(first.body.origin, second.body.origin) < Battlefield.hitRadius)
						second.flags |= 0x200;
				}

				testPair    = false;

				// decide by the collision groups of both units whether to test them
				switch(first.collisionGroup)
				{
					case 1:
					{
						switch(second.collisionGroup)
						{
							case 1:
							case 2:
							case 3:
							case 4:
							case 5:
								testPair = true;
								break;
						}
						break;
					}

					case 2:
					{
						switch(second.collisionGroup)
						{
							case 1:
							case 3:
							case 4:
								testPair = true;
								break;
						}
						break;
					}

					case 3:
					{
						switch(second.collisionGroup)
						{
							case 1:
							case 2:
							case 4:
							case 5:
								testPair = true;
								break;
						}
						break;
					}

					case 4:
					{
						switch(second.collisionGroup)
						{
							case 1:
							case 2:
							case 3:
							case 4:
							case 5:
								testPair = true;
								break;
						}
						break;
					}

					case 5:
					{
						switch(second.collisionGroup)
						{
							case 1:
							case 3:
							case 4:
								testPair = true;
								break;
						}
						break;
					}
					case 6:
					{
						switch(second.collisionGroup)
						{
							case 1:
							case 3:
							case 4:
								testPair = true;
								break;
						}
						break;
					}
				}

				// no collisions with dead items, if either one are dead
				if((first.flags & 8) == 8 || (second.flags & 8) == 8)
				{
					testPair = false;
				}

				// Units already marked finished with 0x800 are excluded just like removed ones.
				if((first.flags & 0x800) == 2048 || (second.flags & 0x800) == 2048)
				{
					testPair = false;
				}

				// a group 2 unit does not collide with a group 1 unit during its first five ticks
				if((first.collisionGroup == 2 && second.collisionGroup == 1) && testPair || (first.collisionGroup == 1 && second.collisionGroup == 2) && testPair)
				{
					if(first.collisionGroup == 2)
					{
						// The grace period is five game ticks after spawn, measured in wall-clock
						// milliseconds.
						if((System.currentTimeMillis() - first.spawnTime) < (this.game.frameTime * 5L))
							testPair = false;
					}
					else
					{
						if((System.currentTimeMillis() - second.spawnTime) < (this.game.frameTime * 5L))
							testPair = false;
					}
				}

				// if the pair passed the checks above, cross reference these for collisions
				if(testPair)
				{
					collideUnits(first, second);
				}
			}
		}
	}

	/*
	** Helper method for collisions
	** Tests the bounding boxes and routes to the handler for the two collision groups.
	*/
	public final void collideUnits(Actor first, Actor second)
	{
		// calculate the top left collision point
		int firstLeft = FixedMath.toInt(first.body.origin.x) - first.anchorX, firstTop = FixedMath.toInt(first.body.origin.y) - first.anchorY;
		// The anchor offset gives the top left of each collision box in integer pixels.
		int secondLeft = FixedMath.toInt(second.body.origin.x) - second.anchorX, secondTop = FixedMath.toInt(second.body.origin.y) - second.anchorY;

		// no intersections
		if(firstLeft + first.width  < secondLeft ) return;
		// Boxes that merely touch at an edge still count as overlapping, because only strict gaps
		// return.
		if(secondLeft + second.width < firstLeft ) return;
		if(firstTop  + first.height < secondTop  ) return;
		if(secondTop  + second.height < firstTop ) return;

		// The handler argument order puts the group 1 unit (or the listed group) first, whichever
		// of the two came first in the list.
		switch(first.collisionGroup)
		{
			case 0 : // group 0 never collides
			{
				break;
			}

			case 1 :
			{
				switch(second.collisionGroup)
				{
					case 1:
					{
						applyBoost(first, second);
						break;
					}

					case 2:
					{
						if(first.label != second.label)
							applyCounterEffect(first, second);
						break;
					}

					case 3:
					{
						applyResourceGain(first, second);
						break;
					}

					case 4:
					{
						markAvoid(first, second);
						break;
					}

					case 5:
					{
						// Group 5 units only hit while on frame 1.
						if(second.frame == 1)
							applyRangedHit(first, second);
						break;
					}
				}
				break;
			}

			case 2:
			{
				switch(second.collisionGroup)
				{
					case 1:
					{
						if(first.label != second.label)
							applyCounterEffect(second, first);
						break;
					}

					case 3:
					{
						markCollided(first, second);
						break;
					}

					case 4:
					{
						applyAttackEffect(first, second);
						break;
					}
				}
				break;
			}

			case 3:
			{
				switch(second.collisionGroup)
				{
					case 1:
					{
						applyResourceGain(second, first);
						break;
					}

					case 2:
					{
						markCollided(second, first);
						break;
					}

					case 5:
					{
						if(second.frame == 1)
							spawnEffect(first, second);
						break;
					}
				}
				break;
			}

			case 4:
			{
				switch(second.collisionGroup)
				{
					case 1:
					{
						markAvoid(second, first);
						break;
					}

					case 2:
					{
						applyAttackEffect(second, first);
						break;
					}

					case 5:
					{
						if(second.frame == 1)
							applyChase(first, second);
						break;
					}
				}
				break;
			}

			case 5:
			{
				if(first.frame == 1)
				{
					switch(second.collisionGroup)
					{
						case 1:
						{
							applyRangedHit(second, first);
							break;
						}

						case 2:
						{
							break;
						}

						case 3:
						{
							spawnEffect(second, first);
							break;
						}

						case 4:
						{
							applyChase(second, first);
							break;
						}
					}
				}
				break;
			}
		}
	}

	/*
	** Helper method for collisions: units of kinds 1, 13, 20 and 23 change to phase 1.
	*/
	private void applyAttackEffect(Actor unit, Actor other)
	{
		switch(unit.kind)
		{
			case 1:
			case 13:
			case 20:
			case 23:
				// Only these four kinds react; any other kind is left unchanged.
				unit.setPhase(1);
				break;
		}
	}

	/*
	** Helper method for collisions when the first unit is not protected by flag 0x200
	*/
	private void applyCounterEffect(Actor unit, Actor other)
	{
		// if unit cannot be hurt then bail
		if((unit.flags & 0x200) == 512)
			return;

		switch(other.kind)
		{
			case 1:
			case 13:
			case 20:
			case 23:
				other.setPhase(1);
				break;

			case 18:
				other.setPhase(2);
				return;
		}
	}

	/*
	** Helper method for collisions: marks both units and spawns a child at the first one.
	*/
	private void markCollided(Actor unit, Actor other)
	{
		unit.flags |= 8;
		other.flags |= 8;
		// The child spawns at the first unit's integer position after both are marked for removal.
		unit.spawnBlast(FixedMath.toInt(unit.body.origin.x), FixedMath.toInt(unit.body.origin.y), (byte)0x02);
	}

	/*
	** Helper method for collisions: a unit in phase 15 pushes the other one.
	*/
	private void applyBoost(Actor unit, Actor other)
	{
		// The phase 15 unit pushes the other one. Flag 0x200 keeps a push to once per target,
		// until something clears the flag.
		if(unit.phase == 15)
		{
			// if we have already hit them, ignore
			if((other.flags & 0x200) == 512)
				return;
			else
				other.flags |= 0x200;

			// hurt and push the unit
			other.healthChange -= 30;
			// Strength is 100.0 in fixed point (409600 = 100 << 12) when unit pushes, and half
			// that in the reverse case.
			applyImpulse(other, unit, 409600);
		}
		else
		{
			if(other.phase == 15)
			{
				// if we have already hit them, ignore
				if((unit.flags & 0x200) == 512)
					return;
				else
					unit.flags |= 0x200;

				// hurt and push the unit
				unit.healthChange -= 30;
				applyImpulse(unit, other, 204800);
			}
		}
	}

	/*
	** Helper method for collisions when the player touches a collectable item.
	*/
	private void applyResourceGain(Actor unit, Actor other) // collect this item
	{
		// only the player collects items
		if(unit.kind == 0)
		{
			switch(other.kind)
			{
				case 6:
				case 7:
				{
					if(GameState.replay)
					{
						// In replay the pickup happens only for an unlocked player, and the item
						// stays in play otherwise.
						if(!GameState.sides[unit.sideIndex].locked)
						{
							other.flags |= 8;

							this.game.battleScreen.showMessage("?", (byte)3);

							// update the hud with this change
					        world.refreshHud();

							// Counts are capped at 99 and a negative count is never raised.
							if(GameState.sides[unit.sideIndex].weaponCounts[other.hits] >= 0 && GameState.sides[unit.sideIndex].weaponCounts[other.hits] < 99)
								GameState.sides[unit.sideIndex].weaponCounts[other.hits] += 1;
						}
					}
					else
					{
                        other.flags |= 8;

					    if(GameState.sides[unit.sideIndex].weaponCounts[other.hits] >= 0 && GameState.sides[unit.sideIndex].weaponCounts[other.hits] < 99)
							GameState.sides[unit.sideIndex].weaponCounts[other.hits] += 1;

	     			    this.game.battleScreen.showMessage(new StringBuffer().append(" 1 x ").append(GameState.weaponNames[other.hits]).append(" ").toString(), (byte)3);
					}

					break;
				}

				case 8:
				{
					other.flags |= 8;
	                unit.health  += 25;
	                // Score is capped at 200 before the label is redrawn.
	                if(unit.health > 200) unit.health = 200;
	                unit.drawLabel();
					break;
				}
			}
		}
	}

	/*
	** Helper method for collisions: a kind 12 unit gets flag 0x200.
	*/
	private void markAvoid(Actor unit, Actor other)
	{
		// if unit cannot be hurt then bail
		if((other.flags & 0x200) == 512)
			return;

		switch(other.kind)
		{
			case 12:
			{
				other.flags |= 0x200;
				break;
			}
		}
	}

	/*
	** Helper method for collisions: damages the first unit, pushes it off the second and focuses the camera on it.
	*/
	private void applyRangedHit(Actor unit, Actor other)
	{
		int  damage;

		// if the unit cannot be hurt then bail
		if((unit.flags & 0x200) == 512)
			return;

		// calculate damage based on distance and the width of the other unit
		damage = Vector2.distanceBetween(unit.body.origin, other.body.origin);

		damage = FixedMath.multiply(damage, GameState.blastFalloff);
		damage = (FixedMath.fromInt(1) - FixedMath.divide(damage, FixedMath.fromInt(other.width >> 1)));
		damage = FixedMath.toInt(FixedMath.multiply(FixedMath.fromInt(other.blastDamage), damage));

		// a hit always costs some health
		if(damage >= 0) damage = -this.world.randomRange(4, 15);
		unit.healthChange += damage;

		// Flag 0x200 is set before the impulse, so repeated overlaps do not hit again.
		unit.flags |= 0x200;

		switch(other.kind)
		{
			// Push strengths are 10, 22 and 40 in fixed point for kinds 2, 3 and 4.
			case 2: applyImpulse(unit, other, 40960); break;
			case 3: applyImpulse(unit, other, 90112); break;
			case 4: applyImpulse(unit, other, 163840); break;
		}

		BattleScreen.cameraTarget = unit;
	}

	/*
	** Helper method for collisions: removes the unit and spawns an effect and a kind 3 unit at its place.
	*/
	private void spawnEffect(Actor unit, Actor other)
	{
		// The source unit is marked for removal; the new kind 3 unit appears only after this pass
		// through the list.
		unit.flags |= 8;

		// spawn the effect
		world.level.tryPlace((short)(FixedMath.toInt(unit.body.origin.x)), (short)(FixedMath.toInt(unit.body.origin.y)), (byte)2, true);

		// spawn a unit at this point
		addUnit(new Actor(this.game, this.world, 3, FixedMath.toInt(unit.body.origin.x), FixedMath.toInt(unit.body.origin.y), 1, (byte)0));
	}

	/*
	** Helper method for collisions: a kind 12 unit is pushed away, a kind 21 unit changes to phase 1.
	*/
	private void applyChase(Actor unit, Actor other)
	{
		switch(unit.kind)
		{
			case 12:
			{
				switch(other.kind)
				{
					case 2: applyImpulse(unit, other, 40960); break;
					case 3: applyImpulse(unit, other, 90112); break;
					case 4: applyImpulse(unit, other, 163840); break;
				}
				break;
			}

			case 21:
			{
				unit.setPhase(1);
				break;
			}
		}
	}

	/*
	** Helper method for collisions: pushes the victim away from the mover.
	*/
	private void applyImpulse(Actor victim, Actor mover, int strength)
	{
		int push, distance, impact;

		push = 0;

		// the closer the units are, the bigger the impact
		distance = Vector2.distanceBetween(victim.body.origin, mover.body.origin);
		// Distance is clamped to at least 10 px (40960 = 10 << 12). This keeps divide away from
		// zero and limits the push when units overlap.
		if(distance < 40960) distance = 40960;

		// Impact scales with mover width over distance. A 20 px mover at 10 px gives 2.0.
		impact = FixedMath.divide(FixedMath.fromInt(mover.width), distance);

		push = FixedMath.multiply(impact, FixedMath.divide(victim.body.origin.x - mover.body.origin.x, distance));
		victim.body.velocity.x += FixedMath.multiply(strength, push);

		// The y direction is taken from 10 px above the victim, which tilts the push.
		push = FixedMath.multiply(impact, FixedMath.divide(victim.body.origin.y - FixedMath.fromInt(10) - mover.body.origin.y, distance));
		victim.body.velocity.y += FixedMath.multiply(strength, push);
	}
}
