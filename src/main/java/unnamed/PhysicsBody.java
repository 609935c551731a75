/*
 * Moves one body through the tile map in small steps. Callers add forces with accumulate, then
 * call stepPhysics or stepMovement, which add totalForce / mass * dt to velocity, clamp speed and
 * position, and walk the path in sub-steps tested against the bit-packed TileMap.occupancy grid.
 * stepPhysics also drives an actor's landing damage, step-up over low walls, sliding friction and
 * phase changes. stepMovement only stops or rebounds the body and may ask the GameState for a
 * bounce sound. Both write their results into the actor's flags, and neither clears totalForce, so
 * reset must be called to drop it.
 */
package unnamed;

public final class PhysicsBody
{
	/**
	 * Game state used here only to play bounce sounds from stepMovement.
	 */
	private GameState world;

	/**
	 * Divisor for totalForce in both step methods, so it must be nonzero.
	 */
	public int mass;
	public Vector2 origin;
	public Vector2 velocity;
	/**
	 * Sum of forces since the last reset; both step methods read it but never clear it.
	 */
	public Vector2 totalForce;

	/**
	 * Each velocity component is clamped to [minSpeed, maxSpeed] before moving, which bounds the
	 * number of sub-steps per call.
	 */
	private static int maxSpeed = FixedMath.fromInt(400);
	private static int minSpeed = FixedMath.fromInt(-400);

	/**
	 * origin.x is clamped to [minPos, maxPos] but origin.y only from below; the clamp applies to
	 * the position from before this step's move.
	 */
	private static int maxPos = FixedMath.fromInt(584);
	private static int minPos = FixedMath.fromInt(-200);

	/**
	 * Copies the coordinates of start rather than keeping it, so later changes to start do not
	 * move the body; a null start places it at 0,0, and velocity and force begin at zero.
	 */
	public PhysicsBody(Game game, GameState world, Vector2 start, int mass)
	{
		origin = new Vector2();
		velocity = new Vector2();
		totalForce = new Vector2();

		this.world = world;
		this.mass = mass;

		if (start == null)
		{
			origin.x = 0;
			origin.y = 0;
		}
		else
		{
			origin.x = start.x;
			origin.y = start.y;
		}
	}

	/**
	 * Forces add up until reset; each step adds totalForce / mass * dt to velocity.
	 */
	public final void accumulate(Vector2 force)
	{
		this.totalForce.x = FixedMath.add(this.totalForce.x, force.x);
		this.totalForce.y = FixedMath.add(this.totalForce.y, force.y);
	}

	/**
	 * Without a call between steps, the old forces keep accelerating the body on every later step.
	 */
	public final void reset()
	{
		this.totalForce.x = 0;
		this.totalForce.y = 0;
	}

	public final void stepPhysics(Actor unit, int dt)
	{
		int steps;
		int count;
		int x;
		int y;
		int index;
		int bitIndex;

		// Velocity is updated before the position moves, so this step already travels at the new
		// speed.
		this.velocity.x = FixedMath.add(this.velocity.x, FixedMath.multiply(FixedMath.divide(this.totalForce.x, this.mass), dt));
		this.velocity.y = FixedMath.add(this.velocity.y, FixedMath.multiply(FixedMath.divide(this.totalForce.y, this.mass), dt));

		if (this.velocity.x > maxSpeed) this.velocity.x = maxSpeed;
		if (this.velocity.y > maxSpeed) this.velocity.y = maxSpeed;
		if (this.velocity.x < minSpeed) this.velocity.x = minSpeed;
		if (this.velocity.y < minSpeed) this.velocity.y = minSpeed;

		if (this.origin.x > maxPos) this.origin.x = maxPos;
		if (this.origin.x < minPos) this.origin.x = minPos;
		if (this.origin.y < minPos) this.origin.y = minPos;

		// Sub-step count is the path length speed * dt, and the loop runs its integer part, each
		// pass moving by velocity * dt / steps; with speed 100 and dt 0.05, steps is 5 and five
		// passes each cover a fifth of the move. A path shorter than one unit runs no pass and
		// leaves origin unchanged.
		steps = FixedMath.multiply(this.velocity.magnitude(), dt);
		Vector2 nextOrigin = new Vector2();

		for(x = 0, y = 0, index = 0, count = FixedMath.toInt(steps); count > 0; count--)
		{
			nextOrigin.set(this.origin);
			{
				nextOrigin.x = FixedMath.add(nextOrigin.x, FixedMath.divide(FixedMath.multiply(this.velocity.x, dt), steps));
				nextOrigin.y = FixedMath.add(nextOrigin.y, FixedMath.divide(FixedMath.multiply(this.velocity.y, dt), steps));
			}

			/*the solid mask packs 32 columns into each int*/
			x = (FixedMath.toInt(nextOrigin.x) >> 1) / 32;
			y = (FixedMath.toInt(nextOrigin.y) >> 1);
			// Pixels are halved, then split into a word column and a bit: x pixel 100 gives 50,
			// word 1, bit 18. Rows 0..127 and words 0..5 give 192 mask columns.
			index = (FixedMath.toInt(nextOrigin.x) >> 1) - (x * 32);

			// Flag 0x80 marks a target outside the mask, and the occupancy lookups below are
			// skipped while it is set.
			if (y < 0 || y >= 128 || x < 0 || x >= 6 || index < 0 || index >= 32)
			{
			   unit.flags |= 0x80;
			}
			else
			{
				unit.flags &= ~0x80;
			}

			// Cleared on each pass, so 0x400000 only reports a wall that blocked the latest pass.
			if((unit.flags & 0x400000) == 0x400000)
			{
				unit.flags &= ~0x400000;
			}

			// Restart from origin so each axis is tested on its own: x first, then y from the
			// x-adjusted point.
			nextOrigin.set(this.origin);

			/*wall collision*/
			if(FixedMath.toInt(this.velocity.x) != 0)
			{
				// Only x moves here, so the tested cell lies beside the body on its current row.
				nextOrigin.x = FixedMath.add(nextOrigin.x, FixedMath.divide(FixedMath.multiply(this.velocity.x, dt), steps));
				x = (FixedMath.toInt(nextOrigin.x) >> 1) / 32;
				y = (FixedMath.toInt(nextOrigin.y) >> 1);
				bitIndex = (FixedMath.toInt(nextOrigin.x) >> 1) - (x * 32);

				// A wall hit needs the target in range and y above row 0; flag 4 records the
				// contact.
				if((unit.flags & 0x80) != 0x80 &&
					 y > 0 && ((TileMap.occupancy[y][x] & (1 << bitIndex)) == (1 << bitIndex)))
				{
					unit.flags |= 4;

					// Step-up: y > 3 keeps y - 3 a valid row. The first free row above decides the
					// lift: y-1 lifts 3 with no speed change, y-2 lifts 5 and y-3 lifts 7, both
					// reversing x speed by bounceFactor. If all three rows are solid, the body
					// keeps origin.x and flag 0x400000 is set.
					if (y > 3)
					{
						if((TileMap.occupancy[y - 1][x] & (1 << bitIndex)) != (1 << bitIndex))
						{
							/*walk over*/
							nextOrigin.y = FixedMath.subtract(nextOrigin.y, FixedMath.fromInt(3));
						}
						else if((TileMap.occupancy[y - 2][x] & (1 << bitIndex)) != (1 << bitIndex))
						{
							/*walk over*/
							this.velocity.x = -FixedMath.multiply(unit.bounceFactor, this.velocity.x);
							nextOrigin.y = FixedMath.subtract(nextOrigin.y, FixedMath.fromInt(5));
						}
						else if((TileMap.occupancy[y - 3][x] & (1 << bitIndex)) != (1 << bitIndex))
						{
							/*walk over*/
							this.velocity.x = -FixedMath.multiply(unit.bounceFactor, this.velocity.x);
							nextOrigin.y = FixedMath.subtract(nextOrigin.y, FixedMath.fromInt(7));
						}
						else
						{
							unit.flags |= 0x400000;
							this.velocity.x = -FixedMath.multiply(unit.bounceFactor, this.velocity.x);
							nextOrigin.x = this.origin.x;
						}
					}
					else
					{
						/*wall collision*/
						this.velocity.x = -FixedMath.multiply(unit.bounceFactor, this.velocity.x);
						// Near the top rows there is no room to climb, so the body only rebounds
						// and keeps its old x.
						nextOrigin.x = this.origin.x;
					}
				}
			}

			/*vertical collision*/
			if(FixedMath.toInt(this.velocity.y) < 0)
			{
				// Moving up: a solid cell rebounds y speed by bounceFactor and keeps the old y,
				// while open space clears flag 2.
				nextOrigin.y = FixedMath.add(nextOrigin.y, FixedMath.divide(FixedMath.multiply(this.velocity.y, dt), steps));
				x = (FixedMath.toInt(nextOrigin.x) >> 1) / 32;
				y = (FixedMath.toInt(nextOrigin.y) >> 1);
				bitIndex = (FixedMath.toInt(nextOrigin.x) >> 1) - (x * 32);

				if((unit.flags & 0x80) != 0x80)
				{
					if((TileMap.occupancy[y][x] & (1 << bitIndex)) == (1 << bitIndex))
					{
						this.velocity.y = -FixedMath.multiply(unit.bounceFactor, this.velocity.y);
						nextOrigin.y = this.origin.y;
					}
					else
					{
						unit.flags &= ~2;
					}
				}
			}
			else
			{
				// Moving down or at rest: a solid cell below is a landing, and an open one is a
				// fall.
				nextOrigin.y = FixedMath.add(nextOrigin.y, FixedMath.divide(FixedMath.multiply(this.velocity.y, dt), steps));
				x = (FixedMath.toInt(nextOrigin.x) >> 1) / 32;
				y = (FixedMath.toInt(nextOrigin.y) >> 1);
				bitIndex = (FixedMath.toInt(nextOrigin.x) >> 1) - (x * 32);

				if((unit.flags & 0x80) != 0x80)
				{
					if ((TileMap.occupancy[y][x] & (1 << bitIndex)) == (1 << bitIndex))
					{
						// A landing at 160 or faster costs speed / 16 of health, e.g. 240 costs
						// 15; near-zero x speed stops the unit in phase 8, otherwise it slides in
						// phase 9.
						if (FixedMath.toInt(this.velocity.y) >= 160)
						{
							// Flags 2 or 0x200000 waive both the landing damage and its phase
							// change.
							if ((unit.flags & 2) == 2 ||
								(unit.flags & 0x200000) == 0x200000)
							{
							}
							else
							{
								unit.healthChange -= (FixedMath.toInt(this.velocity.y) / 16);
								if(this.velocity.x < FixedMath.fromInt(10) &&
								   this.velocity.x > FixedMath.fromInt(-10))
								{
									this.velocity.y = FixedMath.fromInt(0);
									this.velocity.x = FixedMath.fromInt(0);
									unit.setPhase(8);
								}
								else
								{
									unit.flags |= 0x10000;
									unit.setPhase(9);
								}
							}
						}
						else if ((unit.flags & 0x200) == 0x200)
						{
							// Below damage speed, flag 0x200 still puts the actor into the sliding
							// phase 9.
							unit.flags |= 2;
							unit.flags |= 0x10000;
							unit.setPhase(9);
						}

						// Every landing sets flags 2 and 4, zeroes vertical speed and keeps the
						// old y, whichever branch ran above.
						unit.flags |= 2;
						unit.flags |= 4;

						this.velocity.y = FixedMath.fromInt(0);
						nextOrigin.y = this.origin.y;

						// While flag 0x10000 is set, x speed decays by GameState.friction each
						// pass and snaps to zero within 2 of it; reaching zero ends the slide in
						// phase 0. Without the flag, x speed stops at once.
						if((unit.flags & 0x10000) == 0x10000)
						{
							if (this.velocity.x > FixedMath.fromInt(0))
							{
								this.velocity.x = FixedMath.multiply(this.velocity.x, GameState.friction);

								if(this.velocity.x <= FixedMath.fromInt(2))
								{
									this.velocity.x = FixedMath.fromInt(0);
								}
							}

							if (this.velocity.x < FixedMath.fromInt(0))
							{
								this.velocity.x = FixedMath.multiply(this.velocity.x, GameState.friction);
								if(this.velocity.x >= -FixedMath.fromInt(2))
								{
									this.velocity.x = FixedMath.fromInt(0);
								}
							}

							if(this.velocity.x == FixedMath.fromInt(0))
							{
								unit.flags &= ~0x10000;
								unit.setPhase(0);
							}
						}
						else
						{
							this.velocity.x = 0;
						}
					}
					else
					{
						// Open space below with flag 0x200000 clear: flag 2 drops, and unless the
						// phase is 7 or 3, phase 1 loses its x speed and a fall faster than 80
						// enters phase 6, or phase 7 from 180 up.
						if((unit.flags & 0x200000) != 0x200000)
						{
							unit.flags &= ~2;

							if (unit.phase != 7 && unit.phase != 3)
							{
								if(unit.phase == 1)
								{
									this.velocity.x = 0;
								}

								if(FixedMath.toInt(this.velocity.y) > 80)
								{
									if(FixedMath.toInt(this.velocity.y) >= 180)
									{
										unit.setPhase(7);
									}
									else
									{
										if(unit.phase != 6)
										{
											unit.setPhase(6);
										}
									}
								}
							}
						}
					}
				}
			}

			// Commit the pass; the next pass starts from here.
			this.origin.set(nextOrigin);

			// A horizontal speed beyond 50 either way clears flag 2 after the pass, even right
			// after a landing set it.
			if ((FixedMath.toInt(this.velocity.x) > 50) ||
				(FixedMath.toInt(this.velocity.x) < -50))
			{
				unit.flags &= ~2;
			}
		}
	}

	/**
	 * Uses the same integration, clamps and sub-step count as stepPhysics, but both axes are
	 * tested against the one cell at the diagonal target. A solid target cell can therefore stop
	 * or rebound x and y in the same pass.
	 */
	public final void stepMovement(Actor unit, int dt)
	{
		int steps;
		int count;
		int x;
		int y;
		int index;

		this.velocity.x = FixedMath.add(this.velocity.x, FixedMath.multiply(FixedMath.divide(this.totalForce.x, this.mass), dt));
		this.velocity.y = FixedMath.add(this.velocity.y, FixedMath.multiply(FixedMath.divide(this.totalForce.y, this.mass), dt));

		if (this.velocity.x > maxSpeed) this.velocity.x = maxSpeed;
		if (this.velocity.y > maxSpeed) this.velocity.y = maxSpeed;
		if (this.velocity.x < minSpeed) this.velocity.x = minSpeed;
		if (this.velocity.y < minSpeed) this.velocity.y = minSpeed;

		if (this.origin.x > maxPos) this.origin.x = maxPos;
		if (this.origin.x < minPos) this.origin.x = minPos;
		if (this.origin.y < minPos) this.origin.y = minPos;

		steps = FixedMath.multiply(this.velocity.magnitude(), dt);
		Vector2 nextOrigin = new Vector2();

		for(x = 0, y = 0, index = 0, count = FixedMath.toInt(steps); count > 0; count--)
		{
			nextOrigin.set(this.origin);
			{
				nextOrigin.x = FixedMath.add(nextOrigin.x, FixedMath.divide(FixedMath.multiply(this.velocity.x, dt), steps));
				nextOrigin.y = FixedMath.add(nextOrigin.y, FixedMath.divide(FixedMath.multiply(this.velocity.y, dt), steps));
			}

			/*the solid mask packs 32 columns into each int*/
			x = (FixedMath.toInt(nextOrigin.x) >> 1) / 32;
			y = (FixedMath.toInt(nextOrigin.y) >> 1);
			index = (FixedMath.toInt(nextOrigin.x) >> 1) - (x * 32);

			// The x, y and index computed here are reused by both collision tests below.
			if (y < 0 || y >= 128 || x < 0 || x >= 6 || index < 0 || index >= 32)
			{
			   unit.flags |= 0x80;
			}
			else
			{
				unit.flags &= ~0x80;
			}

			/*wall collision*/
			if(FixedMath.toInt(this.velocity.x) != 0)
			{
				if((unit.flags & 0x80) != 0x80)
				{
					if((TileMap.occupancy[y][x] & (1 << index)) == (1 << index))
					{
						unit.flags |= 4;
						// The old x is kept for every kind; only the speed change differs.
						nextOrigin.x = this.origin.x;

						// Units of collision group 6 or kind 12, 18 or 30 rebound by bounceFactor and may
						// play the bounce sound; all others just stop on that axis.
						if (unit.collisionGroup != 6 && unit.kind != 12 && unit.kind != 18 && unit.kind != 30)
						{
							this.velocity.x = FixedMath.fromInt(0);
						}
						/*bouncing back*/
						else
						{
							this.velocity.x = -FixedMath.multiply(unit.bounceFactor, this.velocity.x);
							if(!GameState.silentBounces)
							{
								playBounceSound(this.world, unit.kind, this.velocity.y);
							}
						}
					}
				}
			}

			/*vertical collision*/
			if(FixedMath.toInt(this.velocity.y) < 0)
			{
				// Moving up into a solid cell: stop or rebound as in the wall case, then keep the
				// old y.
				if((unit.flags & 0x80) != 0x80 &&
				   (TileMap.occupancy[y][x] & (1 << index)) == (1 << index))
				{
					unit.flags |= 4;

					if (unit.collisionGroup != 6 && unit.kind != 12 && unit.kind != 18 && unit.kind != 30)
					{
						this.velocity.y = FixedMath.fromInt(0);
					}
					else /*bouncing back*/
					{
						this.velocity.y = -FixedMath.multiply(unit.bounceFactor, this.velocity.y);
						if(!GameState.silentBounces)
						{
							playBounceSound(this.world, unit.kind, this.velocity.y);
						}
					}
					nextOrigin.y = this.origin.y;
				}
			}
			else
			{
				// Moving down or at rest: non-bouncing bodies land, which sets flag 2.
				if((unit.flags & 0x80) != 0x80 &&
				   (TileMap.occupancy[y][x] & (1 << index)) == (1 << index))
				{
					unit.flags |= 4;

					if (unit.collisionGroup != 6 && unit.kind != 12 && unit.kind != 18 && unit.kind != 30)
					{
						unit.flags |= 2;

						this.velocity.y = FixedMath.fromInt(0);
					}
					else /*bouncing back*/
					{
						this.velocity.y = -FixedMath.multiply(unit.bounceFactor, this.velocity.y);

						// A rebound weaker than 5 either way ends the bouncing: both speeds become
						// zero and flag 2 is set, with no sound.
						if(this.velocity.y < FixedMath.fromInt(5) &&
						   this.velocity.y > FixedMath.fromInt(-5))
						{
							this.velocity.y = FixedMath.fromInt(0);
							this.velocity.x = FixedMath.fromInt(0);
							unit.flags |= 2;
						}
						else
						{
							if(!GameState.silentBounces)
							{
								playBounceSound(this.world, unit.kind, this.velocity.y);
							}
						}
					}

					nextOrigin.y = this.origin.y;
				}
			}

			// Commit the pass, whether or not an axis was held back.
			this.origin.set(nextOrigin);
		}
	}

	/**
	 * Kinds 14, 15, 16 and 18 play the bounce sound (playBounce) once effectCount() exceeds 4; a
	 * zero vertical speed never triggers it.
	 */
	private void playBounceSound(GameState world, int kind, int velY)
	{
		if(velY != 0)
		{
			if(kind == 18)
			{
				if(world.effectCount() > 4)
				{
					world.playBounce();
				}
			}
			else if(kind == 15)
			{
				if(world.effectCount() > 4)
				{
					world.playBounce();
				}
			}
			else if (kind == 14 || kind == 16)
			{
				if(world.effectCount() > 4)
				{
					world.playBounce();
				}
			}
		}
	}
}
