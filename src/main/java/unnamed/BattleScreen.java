/*
 * Runs one battle as a state machine held in the byte field state. loadBattle is called repeatedly
 * until it returns true; after that, paintFrame is called once a frame. Each frame advances the
 * turn clock, steps the current state, draws the scene and heads-up display, and ends with tick
 * for the 100 ms timers. keyPressed reacts to single presses and stores the key in currentKey,
 * which processHeldKey then treats as the held key. updateAi steps a computer side through states
 * 19 to 33 after decideMove has picked its action. Nearly all turn state is static and is shared
 * with the sides in GameState, the scene in Battlefield and the map in TileMap, so two instances
 * would share one turn state.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class BattleScreen {
	
	/**
	 * Supplies frameTime in milliseconds for the clocks and the fuse timers, and receives the
	 * state and menu changes when the battle ends or is quit.
	 */
	private Game game;
	/**
	 * Holds the level, labels, random numbers and progress saving that every drawing and placement
	 * step goes through.
	 */
	private GameState world;
	/**
	 * Wall-clock time of the last 100 ms tick. tick compares the time against it, so the timers
	 * advance at most once per call, however long the frame was.
	 */
	public long lastTickTime;
	/**
	 * Milliseconds gathered from game.frameTime while the camera follows a shot or the code waits
	 * after one (states 7, 8, 31 and 32). Going over 3000 ends that wait. It is reset to 0 when a
	 * weapon is triggered in state 5 or aimed in AI state 29.
	 */
	public int elapsed;
	
	private static Font fontBold;
	private static Font fontPlain;
	
	/**
	 * Aim elevation in degrees, kept from -90 to 90 and changed in steps of 6. getAimAngle turns
	 * it into a full-circle heading that depends on which way the unit faces.
	 */
	public static int angle;
	/**
	 * Counts 100 ms ticks and wraps to 0 at 10, so it cycles once a second.
	 */
	private static int tickCounter;
	/**
	 * The last key passed to keyPressed, which processHeldKey and scrollCamera read as the held
	 * key. -99 stands for no key; stopWalking and loadBattle set it.
	 */
	private static int currentKey;
	/**
	 * Index into the packed GameState.sides array, not into the four setup slots, because
	 * loadBattle skips empty slots when it fills sides.
	 */
	public static int currentSideIndex;   
	public static Actor cameraTarget;	   // The sprite that the camera follows
	public static Actor lastShot;   // The most recently fired projectile

	/**
	 * Camera position in whole map pixels. In follow mode it comes from cameraTarget's fixed-point
	 * origin; in free mode scrollCamera moves it within 0 to 768 across and 0 to 512 down.
	 */
	private static int scrollX;
	private static int scrollY;
	
	/**
	 * The camera position from the previous frame. Only follow mode updates it, and it is put back
	 * when the target's origin rounds to 0,0.
	 */
	public static int lastScrollX;
	public static int lastScrollY;
	
	/**
	 * Cursor in the 7 by 7 weapon grid, from 0 to 48. The grid index is also the weapon number
	 * stored in activeWeapon.
	 */
	private static byte weaponSelection;
	/**
	 * When true, updateScrolling uses scrollX and scrollY directly instead of following
	 * cameraTarget, and drawInfoBar shows the free camera icon.
	 */
	public static boolean freeCamera;
	/**
	 * Blocks scrollCamera and the free-look key. Weapon 26 sets it while dropping, and the
	 * computer's second shot sets it too; nextTurn clears it.
	 */
	public static boolean cameraLocked;
	
	/**
	 * When true, both draw paths skip painting the level. loadBattle clears it.
	 */
	private static boolean hideBackground;
	/**
	 * Makes state 1 start the side that loadBattle chose, instead of calling nextTurn. reset sets
	 * it, and state 1 clears it after the first turn starts.
	 */
	private static boolean firstTurn;
	/**
	 * While settling is true, tick adds 1 to settleTimer every 100 ms and clears settling at 30,
	 * which is about 3 s. States 1, 8, 15 and 32 wait for settling to end before they move on.
	 */
	public static int settleTimer;
	public static boolean settling;
	/**
	 * Shots taken in the current turn. Weapon 26 gets a second shot while this is below 2.
	 * nextTurn resets it to 0.
	 */
	private static byte shotsFired;
	/**
	 * Fixed-point time step passed to scene.updateUnits and to both the walk and flight
	 * simulations.
	 */
	public int timeStep;
	
	/**
	 * Seconds left in the current turn, shown at the bottom left for human sides. nextTurn and
	 * loadBattle refill it from world.turnLength.
	 */
	public static byte turnSeconds;
	/**
	 * Set when turnSeconds reaches 0. drawInfoBar then moves to state 15 each time it runs, until
	 * nextTurn clears the flag.
	 */
	private static boolean timesUp;
	/**
	 * A second star press while backJumping is set turns a straight jump into a backflip. tick
	 * clears the flag on the seventh tick, after about 0.7 s.
	 */
	private static boolean backJumping;
	private static byte backJumpTimer;
	/**
	 * The first pound press only arms a jump. If tick reaches its third tick with the jump still
	 * armed, it makes a forward jump; a second press before that makes a high jump instead.
	 */
	private static boolean jumpPending;
	private static byte jumpTimer;
	/**
	 * Shot strength from 0 to 400, raised by 20 each time processHeldKey runs while the fire key
	 * is held. drawPowerGauge sets it back to 0 in any state other than 6.
	 */
	private static int power;
	/**
	 * Frame of the turnAnimation strip, from 0 to 3, drawn in states 17 and 18. tick advances it
	 * once per tick in state 17.
	 */
	private static int introFrame;
	/**
	 * Set at the start of a human turn. While it is set, state 16 shows "--" instead of the timer,
	 * and the first key press moves to state 2.
	 */
	private static boolean waitingForKey;
	private static String message;
	/**
	 * Counts down in tenths of a second, one per tick, and clears message when it reaches 0.
	 */
	private static byte messageTimer;
	public static boolean airstrikeFromRight;
	/**
	 * Map position in whole pixels of the target marker. It is drawn centred on that point while
	 * showMarker is true.
	 */
	public static int markerX;
	public static int markerY;
	public static boolean showMarker;
	public Battlefield scene;
	/**
	 * The screen state. 1 starts a turn, 2 aims, 3 shows the weapon menu, 4 is free look, 5 and 6
	 * trigger and use a weapon, 7 follows a shot, 8 and 9 come after a shot, 10 and 11 end the
	 * battle, 14 moves a target cursor, 15 shows damage and passes the turn, and 16 waits for a
	 * key. 17 to 33 are the computer's states.
	 */
	public byte state;
	/**
	 * 0 while the battle goes on. 1 when checkForEnd or nextTurn finds no living side;
	 * drawEndingState then adds text 62. 2 when one alliance or one side is left, or a campaign
	 * loss rule applies.
	 */
	private byte endResult;
	/**
	 * 0 while no damage number is showing. Otherwise it is the wall-clock start of the 2 s display
	 * that processDamage runs for the current unit.
	 */
	private long damageStartTime;
	/**
	 * Fuse in milliseconds for weapons 14, 15 and 17, from 1000 to 5000. cycleFuse changes it, and
	 * each new turn sets it back to 3000.
	 */
	private static int fuseTime;
	/**
	 * The largest alliance health total seen by loadBattle, used as the full length of every
	 * health bar. Only reset clears it, and loadBattle only raises it.
	 */
	private static int maxTeamHealth;
	/**
	 * Milliseconds of frame time since weapon 26 last dropped something. A drop happens once it
	 * passes 1000.
	 */
	private static int dropTimer;
	/**
	 * Wall-clock start of the current camera shake, which lasts shakeDuration ms. A duration of 0
	 * means no shake.
	 */
	private static long shakeStartTime;
	private static int shakeDuration;
	/**
	 * Match clock in seconds. It counts down with the turn clock, and at 0 state 15 starts sudden
	 * death.
	 */
	public static int gameSeconds;
	public static boolean suddenDeath;
	/**
	 * One row per alliance that had health at load, holding {total health, alliance}.
	 * updateTeamHealth keeps the totals current, and drawInfoBar sorts them into bars.
	 */
	public int[][] teamHealth;
	/**
	 * Milliseconds of turn time gathered toward the next whole second.
	 */
	private static int secondTimer;
	
	public BattleScreen(Game game, GameState world) {
		this.game = game;
		this.world = world;
		// Starts the match clock at 30 minutes. loadBattle later replaces this with getGameTime
		// for the chosen length.
		gameSeconds = 1800;
		reset();
		lastTickTime = System.currentTimeMillis();
	}
	
	public final void loadFonts() {
		
		// Load the fonts
		fontBold = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
		fontPlain = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	}
	
	// Clear the game
	public final void reset() {
		// Sets TileMap.stage to 0 so the next loadBattle starts from the first load step, and sets
		// firstTurn so the first turn starts without nextTurn.
		fuseTime = 3000;
		maxTeamHealth = 0;
		secondTimer = 0;
		currentSideIndex = 0;
		firstTurn = true;
		damageStartTime = 0L;
		elapsed = 0;
		dropTimer = 0;
		TileMap.stage = 0;
	}
	
	// Drawn while the game is paused
	private void paintPauseMenu(Graphics g) {
		if (!world.level.interactive) {
			clearScreen(g);
		}
		updateScrolling();
		if (!hideBackground) {
			if (world.level.interactive) {
				world.level.paint(g);
			} else {
				world.level.paintVisible(g);
			}
		}
		// Cover the battlefield with the shading tiles
		for (int x = 0; x < 176; x += 14) {
			for (int y = 0; y < 204; y += 14) {
				GameState.tileSprite.drawFrame(g, 0, x, y);
			}
		}
		// keyPressed sets Game.confirmingQuit on the first press of key 21 while paused, so the
		// second label set only shows after that press.
		if (!Game.confirmingQuit) {
			world.drawLabel(g, 88, 102, GameState.texts[50], 0xffffff, true);
			// Draw the back text
			String sBack = GameState.texts[51];
			// Right-aligns the label with a 5 px margin. A 40 px wide label starts at 176 - 40 - 5
			// = 131.
			world.drawLabel(g, 176 - GameState.font.measureText(sBack) - 5, 190, sBack, 0xffffff, false);
			// Draw the ok text
			world.drawLabel(g, 4, 190, GameState.texts[6], 0xffffff, false);
			return;
		}
		world.drawLabel(g, 88, 102, GameState.texts[52], 0xffffff, true);
		// Draw the back text
		String sBack = GameState.texts[4];
		world.drawLabel(g, 176 - GameState.font.measureText(sBack) - 5, 190, sBack, 0xffffff, false);
		// Draw the ok text
		world.drawLabel(g, 2, 190, GameState.texts[5], 0xffffff, false);
	}
	
	// The master paint method (state)
	public final void paintFrame(Graphics g) {
		// Unless the game is paused, each frame runs the turn clock, then the current state's
		// step, then the power gauge. An exception is printed and dropped so that one bad frame
		// does not stop the loop, and tick still runs afterwards.
		try {
			if (!Game.gamePaused) {
				// Count down the turn clock while the player acts
				switch (state) {
				case 2:
				case 5:
				case 8:
				case 9:
				case 14:
					secondTimer = (int) (secondTimer + game.frameTime);
					// secondTimer is in milliseconds. Each time it goes over 1000, one second
					// comes off both turnSeconds and gameSeconds.
					if (secondTimer > 1000) {
						turnSeconds--;
						secondTimer -= 1000;
						
						// Compensate for a long frame
						if (secondTimer > 1000) {
							// A frame longer than about 2 s drops the leftover time and undoes
							// both decrements: turnSeconds is raised here, and gameSeconds is
							// raised to cancel the decrement below. For example, 2500 ms becomes
							// 1500, then 0, with no second counted.
							secondTimer = 0;
							turnSeconds++;
							gameSeconds++;
						}
						
						// End the turn once the clock has run out
						if (turnSeconds <= 0) {
							// The clock is kept at 0, and timesUp makes drawInfoBar move to state
							// 15 on this same frame.
							turnSeconds = 0;
							timesUp = true;
							// Reset weapon if using airstrike or teleport
							switch (GameState.sides[currentSideIndex].activeWeapon) {
							case 2:
							case 43:
							case 45:
								GameState.sides[currentSideIndex].activeWeapon = GameState.defaultWeapon;
								break;
							default:
								break;
							}
						}
						gameSeconds--;
					}
					break;
				default:
					break;
				}
				switch (state) {
				case 1: // Wait until the sprites are no longer moving, then start the turn
					// A turn starts only when every unit is idle and no settle is running. If
					// something is still moving, the branch below starts a 3 s settle, and the
					// check is made again once it ends.
					if (scene.allIdle() && !settling) {
						// On the battle's first pass, the side loadBattle picked starts at once.
						// After that nextTurn picks the side, and it can also set state 10 when
						// the battle is over.
						if (firstTurn) {
							if (GameState.sides[currentSideIndex].computerControlled) {
								startAiTurn();
								firstTurn = false;
							} else {
								waitingForKey = true;
								state = 16;
								firstTurn = false;
							}
						} else {
							nextTurn();
						}
						showMessage(GameState.sides[currentSideIndex].teamName, (byte) 3);
						// The side keeps its active weapon as the selection only while it has a
						// positive count. A zero or negative count, which the menu shows as 99,
						// falls back to the default weapon.
						if (GameState.sides[currentSideIndex].weaponCounts[GameState.sides[currentSideIndex].activeWeapon] > 0) {
							weaponSelection = GameState.sides[currentSideIndex].activeWeapon;
						} else {
							weaponSelection = GameState.defaultWeapon;
						}
						angle = 0;
						// The camera and lastShot both start on the new current unit, so a shot
						// timeout that falls back to lastShot still has an actor to show.
						cameraTarget = lastShot = GameState.sides[currentSideIndex].currentUnit;
						fuseTime = 3000;
					} else if (!settling) {
						settleTimer = 0;
						settling = true;
					}
					drawActiveState(g);
					drawInfoBar(g, false);
					break;
				case 2:
					drawActiveState(g);
					// The crosshair is drawn only while the unit is in phase 0. drawCrosshair also
					// skips the weapons that have no aim.
					if (GameState.sides[currentSideIndex].currentUnit.phase == 0) {
						drawCrosshair(g);
					}
					drawInfoBar(g, true);
					break;
				case 3:
					drawActiveState(g);
					drawWeaponMenu(g);
					break;
				case 4:
					drawActiveState(g);
					drawInfoBar(g, true);
					break;
				case 5:
					drawActiveState(g);
					drawInfoBar(g, true);
					break;
				case 6:
					drawActiveState(g);
					drawInfoBar(g, true);
					break;
				case 7:
					drawActiveState(g);
					elapsed = (int) (elapsed + game.frameTime);
					
					// Give up following the projectile after 3 secs
					if (elapsed > 3000) {
						// After 3 s without the shot reaching flag 8, following stops. The camera
						// goes back to lastShot, and this frame returns before drawing the info
						// bar.
						stopWalking(0);
						state = 8;
						cameraTarget = lastShot;
						break;
					}
					// The followed actor gaining flag bit 8 ends following at once and starts a 3
					// s settle before state 8 acts.
					if ((cameraTarget.flags & 8) == 8) {
						state = 8;
						settleTimer = 0;
						settling = true;
					}
					drawInfoBar(g, true);
					break;
				case 8:
					drawActiveState(g);
					if (!settling) {
						// After the settle, pending damage on the current unit goes straight to
						// state 15. Otherwise the active weapon decides when the turn's action is
						// finished and one use of it is spent.
						if (hasPendingDamage()) {
							state = 15;
						} else {
							switch (GameState.sides[currentSideIndex].activeWeapon) {
							case 0:
								break;
							case 7:
							case 9:
							case 15:
							case 17:
							case 18:
							case 21:
							case 39:
								// These weapons wait out 3 s of frame time after the shot before
								// spending a use, so the unit can still move during that time, as
								// keyPressed and processHeldKey allow in states 7 and 8.
								elapsed = (int) (elapsed + game.frameTime);
								if (elapsed > 3000) {
									stopWalking(0);
									GameState.sides[currentSideIndex].useWeapon();
									state = 15;
								}
								break;
							case 26:
								// Weapon 26 fires twice. Before the second shot, processDamage
								// must report no damage left; while it is still showing a damage
								// number it returns false and the state stays 8.
								if (shotsFired < 2) {
									if (processDamage(g)) {
										state = 9;
										cameraTarget = GameState.sides[currentSideIndex].currentUnit;
									}
									break;
								}
								GameState.sides[currentSideIndex].useWeapon();
								state = 15;
								break;
							case 40:
								elapsed = (int) (elapsed + game.frameTime);
								if (elapsed > 3000) {
									stopWalking(0);
									GameState.sides[currentSideIndex].useWeapon();
									state = 15;
								}
								break;
							default:
								stopWalking(0);
								GameState.sides[currentSideIndex].useWeapon();
								state = 15;
								break;
							}
						}
						
						// Reset weapon if using airstrike or teleport
						switch (GameState.sides[currentSideIndex].activeWeapon) {
						case 2:
						case 43:
						case 45:
							GameState.sides[currentSideIndex].activeWeapon = GameState.defaultWeapon;
							break;
						default:
							break;
						}
						
						// checkForEnd also takes dead units off their sides. If the current unit
						// was one of them, it sets state 15 and returns false, so the turn ends
						// without a battle result.
						if (checkForEnd()) {
							state = 10;
						}
					}
					drawInfoBar(g, true);
					break;
				case 9:
					drawActiveState(g);
					if (GameState.sides[currentSideIndex].currentUnit.phase == 0) {
						drawCrosshair(g);
					}
					drawInfoBar(g, true);
					break;
				case 10:
					// endResult is applied once and the state moves to 11. A result of 0 leaves
					// the state at 10.
					switch (endResult) {
					case 1:
						state = 11;
						break;
					case 2:
						// For result 2, each living unit is visited. In free play any survivor
						// sets playerWon; in challenge or campaign play only side 0's survivors
						// do, and a campaign also needs objectiveMet. The camera ends on the last
						// survivor found.
						for (int i = 0; i < GameState.sideCount; i++) {
							for (int j = 0; j < GameState.sides[i].units.size(); j++) {
								if ((GameState.sides[i].aliveMask & 1 << j) == 1 << j) {
									if (!GameState.challengeMode && !GameState.campaignMode) {
										GameState.playerWon = 1;
									} else if (i == 0) {
										GameState.playerWon = 1;
										if (GameState.campaignMode && GameState.objectiveMet == 0) {
											GameState.playerWon = 0;
										}
									}
									Actor actor;
									cameraTarget = actor = (Actor) GameState.sides[i].units.elementAt(j);
									
									// Play the victory animation
									if (GameState.sides[i].computerControlled || GameState.playerWon == 1) {
										actor.setPhase(99);
										actor.flags |= 1;
									}
									// The current side becomes the survivor's side, so that the
									// ending is drawn around its unit.
									if (currentSideIndex != i) {
										currentSideIndex = i;
										GameState.sides[i].currentUnit = (Actor) GameState.sides[i].units.elementAt(j);
									}
								}
							}
						}
						state = 11;
						break;
					case 3:
						state = 11;
						break;
					default:
						break;
					}
					drawActiveState(g);
					freeCamera = true;
					break;
				case 11:
					drawActiveState(g);
					drawEndingState(g);
					break;
				case 14:
					drawActiveState(g);
					
					// Update the cursor position manually
					cameraTarget.screenX = FixedMath.toInt(cameraTarget.body.origin.x) - cameraTarget.hotX - world.level.getCameraX();
					cameraTarget.screenY = FixedMath.toInt(cameraTarget.body.origin.y) - cameraTarget.hotY - world.level.getCameraY();
					cameraTarget.update(null);
					cameraTarget.paint(g, 176, 204);
					drawInfoBar(g, true);
					break;
				case 15:
					drawActiveState(g);
					drawInfoBar(g, false);
					// While units still move, the camera can be scrolled and a settle is kept
					// running. Once all are idle, processDamage shows pending health changes one
					// unit at a time, and returns true only when none are left.
					if (scene.allIdle()) {
						if (processDamage(g)) {
							if (!suddenDeath) {
								// When the match clock runs out, sudden death is entered exactly
								// once. The health loss is queued in healthChange, and the state
								// stays 15 so processDamage shows it before the next turn.
								if (gameSeconds <= 0) {
									
									// Sudden death: every unit drops to 1 health
									suddenDeath = true;
									for (int i = 0; i < GameState.sideCount; i++) {
										for (int j = 0; j < GameState.sides[i].units.size(); j++) {
											Actor actor;
											if ((GameState.sides[i].aliveMask & 1 << j) == 1 << j
													&& (actor = (Actor) GameState.sides[i].units.elementAt(j)).health > 1) {
												// Queues the loss that leaves exactly 1 health. A
												// unit at 75 gets a healthChange of -74. Units
												// already at 1 or below are left as they are.
												actor.healthChange = -(actor.health - 1);
											}
										}
									}
									showMessage(GameState.texts[47], (byte) 5);
									break;
								}
								showMarker = false;
								state = 1;
								break;
							}
							// In sudden death the turn passes only once world.level.raiseGround
							// returns true. Until then the state stays 15 and this check runs
							// again every frame.
							if (world.level.raiseGround()) {
								showMarker = false;
								state = 1;
							}
						}
						break;
					}
					scrollCamera();
					if (!settling) {
						settleTimer = 0;
						settling = true;
					}
					break;
				case 16:
					drawActiveState(g);
					drawInfoBar(g, true);
					break;
				case 17:
					drawActiveState(g);
					drawInfoBar(g, false);
					g.setClip(cameraTarget.screenX + 10, cameraTarget.screenY - 16, 24, 25);
					// Clips a 24 by 25 box beside the unit and moves the strip image left by 24 px
					// per frame, so only frame introFrame shows. On frame 3, beginAiMove moves to
					// state 18.
					g.drawImage(GameState.turnAnimation, cameraTarget.screenX + 10 - introFrame * 24, cameraTarget.screenY - 16, 0);
					g.setClip(0, 0, 176, 176);
					if (introFrame == 3) {
						beginAiMove(); 
					}
					break;
				case 18:
					drawActiveState(g);
					g.setClip(cameraTarget.screenX + 10, cameraTarget.screenY - 16, 24, 25);
					g.drawImage(GameState.turnAnimation, cameraTarget.screenX + 10 - introFrame * 24, cameraTarget.screenY - 16, 0);
					g.setClip(0, 0, 176, 176);
					// decideMove sets the next state on this same frame, so state 18 lasts a
					// single frame.
					decideMove(); 
					break;
				case 19:
				case 20:
				case 21:
				case 22:
				case 23:
				case 24:
				case 25:
				case 26:
				case 27:
				case 28:
				case 29:
				case 30:
					// The computer's aiming and firing states draw like the player's aiming state.
					// updateAi and processHeldKey do their work.
					drawActiveState(g);
					if (GameState.sides[currentSideIndex].currentUnit.phase == 0) {
						drawCrosshair(g);
					}
					drawInfoBar(g, true);
					break;
				case 31:
					drawActiveState(g);
					// The computer's version of state 7. The same 3 s limit applies and flag bit 8
					// is watched the same way, but it moves to state 32.
					elapsed = (int) (elapsed + game.frameTime);
					
					// Give up following the projectile after 3 secs
					if (elapsed > 3000) {
						stopWalking(0);
						state = 32;
						cameraTarget = lastShot;
						break;
					}
					if ((cameraTarget.flags & 8) == 8) {
						state = 32;
						settleTimer = 0;
						settling = true;
					}
					drawInfoBar(g, true);
					break;
				case 32:
					// Unlike state 8, running out the 3 s here only stops the walk and points the
					// camera at the shooter, and it does so every frame after that. Ending the
					// wait still depends on settling.
					elapsed = (int) (elapsed + game.frameTime);
					if (elapsed > 3000) {
						stopWalking(0);
						cameraTarget = GameState.sides[currentSideIndex].currentUnit;
					}
					drawActiveState(g); 
					if (!settling) {
						if (hasPendingDamage()) {
							state = 15;
						} else {
							switch (GameState.sides[currentSideIndex].activeWeapon) {
							case 26:
								// A second shot of weapon 26 goes to state 33, where updateAi
								// restarts the computer's turn; checkAimResult then sees
								// shotsFired at 1.
								if (shotsFired < 2) {
									state = 33;
									break;
								}
								GameState.sides[currentSideIndex].useWeapon();
								state = 15;
								break;
							default:
								GameState.sides[currentSideIndex].useWeapon();
								state = 15;
								break;
							}
						}
						
						// Reset weapon if using airstrike or teleport
						switch (GameState.sides[currentSideIndex].activeWeapon) {
						case 2:
						case 43:
						case 45:
							GameState.sides[currentSideIndex].activeWeapon = GameState.defaultWeapon;
							break;
						default:
							break;
						}
						
						if (checkForEnd()) {
							state = 10;
						}
					}
					drawInfoBar(g, true);
					break;
				case 33:
					drawActiveState(g);
					if (GameState.sides[currentSideIndex].currentUnit.phase == 0) {
						drawCrosshair(g);
					}
					drawInfoBar(g, true);
					break;
				case 34:
					drawActiveState(g);
					drawInfoBar(g, true);
					break;
				default:
					break;
				}
				// Runs every unpaused frame, so power also drops back to 0 in every state other
				// than 6.
				drawPowerGauge(g);
			} else {
				paintPauseMenu(g);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		tick();
	}
	
	// Draws the shot power while the fire key is held
	private void drawPowerGauge(Graphics g) {
		// Draws the charge as dots along the aim line, one dot for every 8 points of power. A dot
		// at power i is i/5 px out and i/20 px wide. With power 400, the outermost dot is about 80
		// px out and 19 px wide.
		if (state == 6) {
			int[] startColour = {170, 0, 0};
			int[] endColour = {232, 191, 90};
			// Turns degrees into fixed-point radians. Dividing by 360 and doubling gives the
			// fraction of pi, so 90 becomes 0.5 and is then multiplied by pi.
			int radians = FixedMath.multiply(FixedMath.fromInt(getAimAngle()) / 360 * 2, GameState.pi);
			int originX = FixedMath.fromInt(GameState.sides[currentSideIndex].currentUnit.screenX + 10);
			int originY = FixedMath.fromInt(GameState.sides[currentSideIndex].currentUnit.screenY + 16);
			for (int i = power - 1; i > 0; i -= 8) {
				// Shades from the start colour at 0 to the end colour at 400, the highest power
				// chargeShot allows.
				int[] colour = ProgressBar.interpolateColor(startColour, endColour, 400, i);
				g.setColor(colour[0], colour[1], colour[2]);
				int distance = FixedMath.divide(FixedMath.fromInt(i), FixedMath.fromInt(5));
				int dx = FixedMath.multiply(distance, FixedMath.cosine(radians));
				// Sine is negated because screen y grows downward, so positive aim angles point
				// up.
				int dy = FixedMath.multiply(distance, -FixedMath.sine(radians));
				g.fillArc(FixedMath.toInt(dx + originX) - i / 40, FixedMath.toInt(dy + originY) - i / 40, i / 20, i / 20, 0, 360);
			}
			return;
		}
		power = 0;
	}
	
	private void clearScreen(Graphics g) {
		// Fills the full 176 by 204 screen. The draw paths call this only when the level is not
		// interactive.
		g.setColor(0x384261);
		g.fillRect(0, 0, 176, 204);
	}
	
	public final void showMessage(String text, byte seconds) {
		message = text;
		// tick takes one from messageTimer per 100 ms, so 3 seconds gives 30 ticks. The byte cast
		// keeps it in range only up to 12 seconds.
		messageTimer = (byte) (seconds * 10);
	}
	
	private void drawInfoBar(Graphics g, boolean showTimer) {
		if (freeCamera) {
			g.drawImage(GameState.freeCameraIcon, 2, 163, 20);
		}
		if (message != null) {
			world.drawLabel(g, 88, 4, message, 0xffffff, true);
		}
		// Computer sides show no turn timer. A human side shows "--" until its first key press
		// starts the clock.
		if (showTimer && !GameState.sides[currentSideIndex].computerControlled) {
			if (waitingForKey) {
				world.drawLabel(g, 3, 191, "--", 0xffffff, false);
			} else {
				world.drawLabel(g, 3, 191, "" + turnSeconds, 0xffffff, false);
			}
		}
		drawWindBar(g, 124, 190, 40, 10);
		
		// Sort the surviving teams by their health
		int teams = 0;
		for (int i = 0; i < teamHealth.length; i++) {
			if (teamHealth[i][0] > 0) {
				teams++;
			}
		}
		int[][] sorted = new int[teams][2];
		int[][] remaining = new int[teams][2];
		int count = 0;
		for (int i = 0; i < teamHealth.length; i++) {
			if (teamHealth[i][0] > 0) {
				remaining[count][0] = teamHealth[i][0];
				remaining[count][1] = teamHealth[i][1];
				count++;
			}
		}
		int[] swap = new int[2];
		// Each pass swaps a larger total toward index 0 of sorted. For totals 50 and 80 the result
		// is 80, 50.
		for (int i = 0; i < remaining.length; i++) {
			for (int j = 0; j < remaining.length; j++) {
				if (remaining[i][0] > sorted[j][0]) {
					swap[0] = sorted[j][0];
					swap[1] = sorted[j][1];
					sorted[j][0] = remaining[i][0];
					sorted[j][1] = remaining[i][1];
					remaining[i][0] = swap[0];
					remaining[i][1] = swap[1];
					j = 0;
				}
			}
		}
		int row = 1;
		// Draws from the last index upward, 12 px per row from the bottom, so index 0, which holds
		// the largest total, is the highest bar.
		for (int i = sorted.length - 1; i >= 0; i--) {
			drawHealthBar(g, 63, 204 - 12 * row, 50, GameState.palette[sorted[i][1]], sorted[i][0], maxTeamHealth);
			row++;
		}
		// This is how an expired turn clock ends the turn: every frame that draws this bar moves
		// to state 15 until nextTurn clears timesUp.
		if (timesUp) {
			state = 15;
		}
	}
	
	private void drawWindBar(Graphics g, int x, int y, int width, int height) {
		g.setColor(0xffffff);
		GameState.drawBox(g, x, y, width, height);
		g.setColor(0);
		g.fillRect(x + 1, y + 1, width - 1, height - 1);
		g.setColor(0x0fa3ff);
		// nextTurn sets wind in whole units from -300 to 300, which toInt recovers here.
		int wind = FixedMath.toInt(Battlefield.windVector.x);
		// Scales wind to the bar width in 8-bit fixed point: (40 << 8) / 300 is 34, and 34 * 300
		// >> 8 is 39. Half of that, 19 px, is drawn on one side of the centre line.
		int barWidth = (width << 8) / 300 * wind >> 8;
		// For negative wind the product is negative, so it is negated and the half-bar is drawn to
		// the left of centre.
		if (wind < 0) {
			barWidth = -barWidth;
			g.fillRect(x + (width >> 1) - (barWidth >> 1), y + 1, barWidth >> 1, height - 1);
		}
		if (wind > 0) {
			g.fillRect(x + (width >> 1), y + 1, barWidth >> 1, height - 1);
		}
		g.setColor(0xffffff);
		g.drawLine(x + (width >> 1), y + 1, x + (width >> 1), y + height - 1);
	}
	
	private void drawHealthBar(Graphics g, int x, int y, int width, int colour, int value, int maxValue) {
		// Scales value to width in 16-bit fixed point. With width 50, value 150 and maxValue 300:
		// (50 << 16) / 300 is 10922, times 150, shifted right by 16, gives 24 px.
		int filled = (width << 16) / maxValue * value >> 16;
		g.setColor(colour);
		g.fillRect(x + 2, y + 2, filled + 2, 7);
		g.setColor(0xffffff);
		GameState.drawBox(g, x, y, width + 4, 10);
		g.setColor(0);
		GameState.drawBox(g, x + 1, y + 1, width + 2, 8);
	}
	
	private boolean hasPendingDamage() {
		// Only the current unit's queued health change counts here. Other units' damage is shown
		// later by processDamage in state 15.
		if (GameState.sides[currentSideIndex].currentUnit.healthChange != 0) {
			return true;
		}
		return false;
	}
	
	// Removes dead units and checks whether the battle is over
	private boolean checkForEnd() {
		// In the listed campaign missions with objectiveType 1, side 0 must hold a positive count
		// of item 48, or the battle ends at once with result 2. Every other mission counts as
		// having its objective met.
		if (GameState.campaignMode) {
			switch (GameState.missionIndex) {
			case 1:
			case 3:
			case 5:
			case 6:
			case 8:
			case 10:
				if (GameState.objectiveType == 1) {
					if (GameState.sides[0].weaponCounts[48] > 0) {
						GameState.objectiveMet = 1;
						break;
					}
					endResult = 2;
					return true;
				}
				break;
			default:
				GameState.objectiveMet = 1;
				break;
			}
		}
		// A campaign also ends when side 0 has no health or no units left.
		if (GameState.campaignMode && (GameState.sides[0].totalHealth <= 0 || GameState.sides[0].unitCount < 1)) {
			endResult = 2;
			return true;
		}
		int livingSides = 0;
		boolean sameTeam = true;
		int team = -1;
		for (int i = 0; i < GameState.sideCount; i++) {
			int removed = 0;
			for (int j = 0; j < GameState.sides[i].units.size(); j++) {
				Actor actor;
				// A unit leaves its side once, when it has flag 0x800, flag 8 or no health. Flag
				// 0x1000 marks it as taken off, so later calls skip it and unitCount is not
				// lowered twice.
				if ((((actor = (Actor) GameState.sides[i].units.elementAt(j)).flags & 0x800) == 0x800 || (actor.flags & 8) == 8 || actor.health <= 0)
						&& (actor.flags & 0x1000) != 0x1000) {
					actor.flags |= 0x1000;
					GameState.sides[i].disableUnit(j);
					removed++;
					// When the current unit itself is taken off, the method stops here with state
					// 15. Sides after this one are checked on a later call.
					if (currentSideIndex == i && GameState.sides[currentSideIndex].currentIndex == j) {
						GameState.sides[i].unitCount -= removed;
						state = 15;
						return false;
					}
				}
			}
			GameState.sides[i].unitCount -= removed;
		}
		for (int i = 0; i < GameState.sideCount; i++) {
			int j = 0;
			// Counts sides, not units: the loop stops at the side's first unit that still has its
			// aliveMask bit. team holds the alliance of the first living side.
			while (j < GameState.sides[i].units.size()) {
				if ((GameState.sides[i].aliveMask & 1 << j) != 1 << j) {
					j++;
					continue;
				}
				livingSides++;
				if (team == -1) {
					team = GameState.sides[i].alliance;
				}
				if (GameState.sides[i].alliance != team) {
					sameTeam = false;
				}
				break;
			}
		}
		// The battle is over when every living side belongs to one alliance. For example, two
		// living sides both in alliance 2 give result 2.
		if (sameTeam && livingSides != 0) {
			endResult = 2;
			return true;
		}
		if (livingSides == 1) {
			endResult = 2;
			return true;
		}
		// No side has a living unit, so the battle ends with result 1.
		if (livingSides == 0) {
			endResult = 1;
			return true;
		}
		return false;
	}
	
	public final void drawActiveState(Graphics g) {
		// Shared by nearly every state: it places the camera, paints the level, moves and collides
		// the units, paints them, and draws the marker centred on its map point.
		if (!world.level.interactive) {
			clearScreen(g);
		}
		updateScrolling();
		int cameraX = world.level.getCameraX();
		int cameraY = world.level.getCameraY();
		if (!hideBackground) {
			if (world.level.interactive) {
				world.level.paint(g);
			} else {
				world.level.paintVisible(g);
			}
		}
		// Units move only while this is called, so paused frames and the ending states 10 and 11
		// change nothing else.
		scene.updateUnits(timeStep);
		scene.resolveCollisions();
		scene.paint(g, world.level.getCameraX(), world.level.getCameraY());
		if (showMarker) {
			GameState.markerSprite.drawFrame(g, 0, markerX - (GameState.markerSprite.cellWidth >> 1) - cameraX,
					markerY - (GameState.markerSprite.cellHeight >> 1) - cameraY);
		}
		// In the player's action states, damage on the current unit or the end of the battle moves
		// to state 8 with a 3 s settle. In the computer's states the same moves to state 32.
		switch (state) {
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 9:
		case 14:
			// checkForEnd runs every frame here and takes dead units off. If it removed the
			// current unit it has already set state 15, returns false, and the state is kept.
			if (!hasPendingDamage() && !checkForEnd()) {
				break;
			}
			state = 8;
			settleTimer = 0;
			settling = true;
			break;
		case 19:
		case 20:
		case 21:
		case 22:
		case 23:
		case 24:
		case 25:
		case 26:
		case 27:
		case 28:
		case 29:
		case 30:
		case 31:
		case 33:
			if (!hasPendingDamage() && !checkForEnd()) {
				break;
			}
			state = 32;
			settleTimer = 0;
			settling = true;
			break;
		default:
			break;
		}
		g.setFont(fontPlain);
		g.setColor(255, 255, 255);
		Runtime.getRuntime().freeMemory();
		g.setFont(fontBold);
	}
	
	private void updateScrolling() {
		// With no target yet, the camera stays where it is.
		if (cameraTarget == null) {
			return;
		}
		if (freeCamera) {
			world.level.setCamera(scrollX, scrollY);
		} else {
			lastScrollX = scrollX;
			lastScrollY = scrollY;
			// Origins are fixed point with 12 fractional bits, so shifting right by 12 gives whole
			// pixels. For example, 409600 becomes 100.
			scrollX = cameraTarget.body.origin.x >> 12;
			scrollY = cameraTarget.body.origin.y >> 12;
			// An origin that rounds to 0,0 keeps last frame's camera instead of jumping to the
			// corner.
			if (scrollX == 0 && scrollY == 0) {
				scrollX = lastScrollX;
				scrollY = lastScrollY;
			}
		}
		
		// Shake the camera for the requested time
		if (shakeDuration != 0) {
			// Until shakeDuration ms have passed since shake, each frame moves the camera 2 to 8
			// px either way on both axes. After that the duration is set back to 0.
			if (System.currentTimeMillis() - shakeStartTime < shakeDuration) {
				if (world.randomRange(0, 1) == 1) {
					scrollX += world.randomRange(2, 8);
				} else {
					scrollX -= world.randomRange(2, 8);
				}
				if (world.randomRange(0, 1) == 1) {
					scrollY += world.randomRange(2, 8);
				} else {
					scrollY -= world.randomRange(2, 8);
				}
			} else {
				shakeDuration = 0;
			}
		}
		world.level.setCamera(scrollX, scrollY);
	}
	
	private void drawEndingState(Graphics g) {
		// Free play offers two keys, which keyPressed handles in state 11. Challenge and campaign
		// show a win or loss text, and only key 22 leaves.
		if (!GameState.campaignMode && !GameState.challengeMode) {
			world.drawLabel(g, 0, 184, GameState.texts[49], 0xffffff, true);
			world.drawLabel(g, 2, 192, GameState.texts[5], 0xffffff, false);
			String sBack = GameState.texts[4];
			world.drawLabel(g, 176 - GameState.font.measureText(sBack) - 5, 192, sBack, 0xffffff, false);
		} else {
			if (GameState.playerWon == 1) {
				world.drawLabel(g, 0, 184, GameState.texts[59], 0xffffff, true);
				
				// Record the completed level
				if (GameState.challengeMode) {
					// Stores level completion as bit levelIndex + 1, since + binds before <<, so
					// levelIndex 2 sets the value 8. The bit is checked first, so saveProgress
					// runs only on the first frame of the ending.
					if ((GameState.challengeMask & 1 << GameState.levelIndex + 1) != 1 << GameState.levelIndex + 1) {
						GameState.challengeMask |= 1 << GameState.levelIndex + 1;
						try {
							world.saveProgress();
						} catch (Exception e) {}
					}
				} else if (GameState.campaignMode
						&& (GameState.missionMask & 1 << GameState.missionIndex + 1) != 1 << GameState.missionIndex + 1) {
					GameState.missionMask |= 1 << GameState.missionIndex + 1;
					try {
						world.saveProgress();
					} catch (Exception e) {}
				}
			} else {
				world.drawLabel(g, 0, 184, GameState.texts[60], 0xffffff, true);
			}
			world.drawLabel(g, 176 - GameState.font.measureText(GameState.texts[61]) - 5, 192, GameState.texts[61], 0xffffff, false);
		}
		// Result 1, where no side was left alive, adds one more line.
		if (endResult == 1) {
			world.drawLabel(g, 0, 164, GameState.texts[62], 0xffffff, true);
		}
	}
	
	private void drawWeaponMenu(Graphics g) {
		// Weapon 28 has its count set to 0 every frame unless bonus weapons are on, so the grid
		// blacks it out.
		if (!GameState.bonusWeapons) {
			GameState.sides[currentSideIndex].weaponCounts[28] = 0;
		}
		airstrikeFromRight = false;
		g.drawImage(GameState.weaponPanel, 33, 43, 0);
		g.setColor(0);
		for (int i = 0; i < 49; i++) {
			if (GameState.sides[currentSideIndex].weaponCounts[i] == 0) {
				// i - 7 * (i / 7) is the column and i / 7 the row, with cells 15 px apart from
				// 36,46. Weapon 23 is column 2, row 3, drawn at 66,91.
				g.fillRect(36 + (i - 7 * (i / 7)) * 15, 46 + i / 7 * 15, 14, 14);
			} else {
				// Shade the weapons that are not unlocked yet
				if (!GameState.challengeMode && !GameState.campaignMode
						&& GameState.totalTurns / GameState.sideCount < GameState.weaponScheme[GameState.itemIndex(i)][1]) {
					GameState.tileSprite.drawFrame(g, 0, 36 + (i - 7 * (i / 7)) * 15, 46 + i / 7 * 15);
				}
				if (i == 0 && GameState.jetpackUsed) {
					GameState.tileSprite.drawFrame(g, 0, 36 + (i - 7 * (i / 7)) * 15, 46 + i / 7 * 15);
				}
			}
		}
		// Picks yellow or white by whether the millisecond clock is odd or even, so the selection
		// box flickers from frame to frame.
		if (System.currentTimeMillis() % 2L == 1L) {
			g.setColor(0xffff00);
		} else {
			g.setColor(0xffffff);
		}
		g.drawRect(35 + (weaponSelection - 7 * (weaponSelection / 7)) * 15, 45 + weaponSelection / 7 * 15, 15, 15);
		if (GameState.sides[currentSideIndex].weaponCounts[weaponSelection] != 0) {
			String name = GameState.weaponNames[weaponSelection];
			int nameWidth = GameState.smallFont.measureText(name);
			GameState.font.drawText(g, name, 143 - nameWidth - 2, 155);
			// A negative count is shown as 99.
			if (GameState.sides[currentSideIndex].weaponCounts[weaponSelection] < 0) {
				GameState.font.drawText(g, "99", 35, 155);
			} else {
				GameState.font.drawText(g, "" + GameState.sides[currentSideIndex].weaponCounts[weaponSelection], 35, 155);
			}
		}
		if (gameSeconds > 0) {
			// Shows the match clock as m:ss. 605 seconds shows as 10:05.
			byte minutes = (byte) (gameSeconds / 60);
			byte seconds = (byte) (gameSeconds - minutes * 60);
			String time;
			if (seconds < 10) {
				time = "" + minutes + ":0" + seconds;
			} else {
				time = "" + minutes + ":" + seconds;
			}
			world.drawLabel(g, 1, 3, time, 0xffffff, false);
		}
	}
	
	// Loads the battle step by step, returns true once it is ready
	public final boolean loadBattle() {
		// The load step is TileMap.stage; step 0 creates the scene and starts the map. Each call
		// does one step, so callers repeat until true to keep frames coming during loading.
		if (TileMap.stage == 0) {
			// Step 0 also clears the alert and builds a new Battlefield before loading the map.
			// Campaign missions 0 to 8 pick map 0 or 1 and always load with mode 1; free and
			// challenge play use mode 1 only with bonus weapons.
			cameraLocked = false;
			GameState.alertActive = false;
			scene = new Battlefield(game, this.world);
			if (GameState.campaignMode) {
				GameState.bonusWeapons = false;
				switch (GameState.missionIndex) {
				case 0:
				case 1:
				case 2:
					GameState.mapIndex = 0;
					break;
				case 3:
				case 4:
				case 5:
					GameState.mapIndex = 1;
					break;
				case 6:
				case 7:
				case 8:
					GameState.mapIndex = 0;
					break;
				default:
					break;
				}
				this.world.level.loadLevel((byte) GameState.mapIndex, 1);
			} else if (GameState.bonusWeapons) {
				this.world.level.loadLevel((byte) GameState.mapIndex, 1);
			} else {
				this.world.level.loadLevel((byte) GameState.mapIndex, 0);
			}
		}
		// Map steps 0 to 88 each return false; the battle is only set up once stage passes 88.
		if (TileMap.stage < 89) {
			if (GameState.campaignMode) {
				this.world.level.advanceReveal();
			} else if (this.world.level.level == 0) {
				this.world.level.advanceStage();
			} else if (this.world.level.level == 1) {
				this.world.level.advanceIntro();
			}
			return false;
		}
		// This block runs on every call once stage is past 88, so callers must stop calling after
		// the first true, or the sides and counters are rebuilt.
		if (TileMap.stage > 88) {
			this.world.level.placeTheme();
			this.world.level.justPlaced = false;
			if (this.world.level.interactive) {
				this.world.level.paintWorld();
			}
			
			// Create the sides that take part
			GameState.sideCount = 0;
			for (int i = 0; i < 4; i++) {
				// A side type of 9 or more marks an empty slot; sides are packed into
				// GameState.sides in order, so side indices may differ from slot indices.
				if (GameState.slotIds[i] < 9) {
					// Each side is built from its slot's type, colour and unit count.
					GameState.sides[GameState.sideCount] = new TeamSpawner(game, this.world, this.world.level,
							GameState.slotIds[i], GameState.slotColors[i], GameState.slotCounts[i]);
					GameState.sideCount++;
				}
			}
			// Challenge and campaign setup run after the sides exist, since they work on
			// GameState.sides.
			if (GameState.challengeMode) {
				this.world.setupChallengeLevel();
				this.world.spawnChallengeUnits();
			}
			if (GameState.campaignMode) {
				this.world.setupCampaignLevel();
				this.world.spawnCampaignUnits();
			}
			// side counts the filled slots, as sides[] is packed in slot order.
			if (GameState.slotColors[0] == GameState.slotColors[1]) {
				// When slots 0 and 1 share a colour, every created side starts with hasPlayed
				// cleared. side advances only for filled slots, so it matches the packed index.
				for (int i = 0, side = 0; i < 4; i++) {
					if (GameState.slotIds[i] < 9) {
						GameState.sides[side++].hasPlayed = false;
					}
				}
			}
			for (int i = 0; i < GameState.sideCount; i++) {
				// nextTurn relies on this cached flag to decide whether a side that has played may
				// still be picked.
				GameState.sides[i].aloneInAlliance = GameState.sides[i].isAloneInAlliance();
			}
			
			// Add the units to the scene and total up the team health
			int[] teamTotals = new int[4];
			// Every unit gets its side and index, and its health goes into its side's total and
			// into its alliance's total. Two sides in alliance 1 with 300 and 200 give
			// teamTotals[1] = 500. Alliances must be 0 to 3.
			for (int i = 0; i < GameState.sideCount; i++) {
				int total = 0;
				for (int j = 0; j < GameState.sides[i].units.size(); j++) {
					Actor actor = (Actor) GameState.sides[i].units.elementAt(j);
					scene.addUnit(actor);
					actor.unitIndex = j;
					actor.sideIndex = i;
					total += actor.health;
				}
				GameState.sides[i].totalHealth = total;
				teamTotals[GameState.sides[i].alliance] += total;
			}
			int teams = 0;
			// Counts alliances with health and raises maxTeamHealth to the largest total.
			for (int i = 0; i < 4; i++) {
				int total;
				if ((total = teamTotals[i]) != 0) {
					teams++;
				}
				if (total > maxTeamHealth) {
					maxTeamHealth = total;
				}
			}
			teamHealth = new int[teams][2];
			int row = 0;
			// Fills one {total, alliance} row per non-empty alliance, in alliance order.
			for (int i = 0; i < 4; i++) {
				if (teamTotals[i] != 0) {
					teamHealth[row][0] = teamTotals[i];
					teamHealth[row][1] = i;
					row++;
				}
			}
			// Free and challenge play scatter four items of kind 12 and four of kind 21 on the
			// map. spawnMapItems gives kind 21 far more clear space above.
			if (!GameState.campaignMode) {
				spawnMapItems(4, 12);
			}
			if (!GameState.campaignMode) {
				spawnMapItems(4, 21);
			}
			Actor levelActor;
			if (GameState.campaignMode && (levelActor = this.world.createLevelActor()) != null) {
				scene.addUnit(levelActor);
			}
			tickCounter = 0;
			lastTickTime = System.currentTimeMillis();
			scrollX = 0;
			scrollY = 0;
			freeCamera = false;
			hideBackground = false;
			angle = 0;
			weaponSelection = GameState.defaultWeapon;
			endResult = 0;
			settleTimer = 0;
			settling = false;
			turnSeconds = this.world.turnLength();
			timesUp = false;
			airstrikeFromRight = false;
			shotsFired = 0;
			secondTimer = 0;
			// -99 means no key, so no key held during loading carries over into the battle.
			currentKey = -99;
			GameState.totalTurns = 0;
			gameSeconds = getGameTime();
			suddenDeath = false;
			GameState.jetpackUsed = false;
			Battlefield.windVector.x = FixedMath.fromInt(0);
			// On a fresh battle firstTurn is set and side 0 starts. If loadBattle runs again
			// without reset, such as a rematch after the first turn, the starting side moves on by
			// one.
			if (!firstTurn && ++currentSideIndex >= GameState.sideCount) {
				currentSideIndex = 0;
			}
			GameState.sides[currentSideIndex].hasPlayed = true;
			GameState.sides[currentSideIndex].selectNextUnit();
			for (int i = 0; i < GameState.sideCount; i++) {
				GameState.teamSideCounts[GameState.sides[i].alliance]++;
			}
			System.gc();
			timeStep = FixedMath.fromInt(0);
			state = 1;
			// The camera starts on the unit that selectNextUnit just made current.
			cameraTarget = (Actor) GameState.sides[currentSideIndex].units.elementAt(GameState.sides[currentSideIndex].currentIndex);
			GameState.battleTimer = 0L;
		}
		return true;
	}
	
	// Total game time in seconds
	public final int getGameTime() {
		// Index 0 to 5 gives 5 to 30 minutes in steps of 5, and any other index gives 30. Index 2
		// returns 900 seconds.
		int minutes = 30;
		switch (GameState.matchTimeIndex) {
		case 0:
			minutes = 5;
			break;
		case 1:
			minutes = 10;
			break;
		case 2:
			minutes = 15;
			break;
		case 3:
			minutes = 20;
			break;
		case 4:
			minutes = 25;
			break;
		case 5:
			minutes = 30;
			break;
		default:
			break;
		}
		return minutes * 60;
	}
	
	private void cycleFuse() {
		// Steps through 3000, 4000, 5000, 1000, 2000 and back to 3000, and shows the new fuse in
		// whole seconds.
		fuseTime += 1000;
		if (fuseTime > 5000) {
			fuseTime = 1000;
		}
		showMessage("" + fuseTime / 1000 + " " + GameState.texts[48], (byte) 3);
	}
	
	public final void keyPressed(int key) {
		// Key 7 cycles labelMode from 0 to 3 and key 9 flips hudToggle in any unpaused state. The
		// state then handles the key. currentKey is set last, so processHeldKey sees this key as
		// held from the next call.
		if (!Game.gamePaused) {
			if (key == Canvas.KEY_NUM7) {
				GameState.labelMode++;
				if (GameState.labelMode > 3) {
					GameState.labelMode = 0;
				}
			}
			if (key == Canvas.KEY_NUM9) {
				GameState.hudToggle = !GameState.hudToggle;
			}
			if (key == 22) {
				// Key 22 pauses in every state except the ending screen.
				switch (state) {
				case 11:
					break;
				default:
					game.pauseGame();
					break;
				}
			}
			switch (state) {
			case 2:
				// Key 21 opens the weapon menu and hides the marker, but only while the unit has
				// flag bit 2.
				if (key == 21 && (GameState.sides[currentSideIndex].currentUnit.flags & 2) == 2) {
					showMarker = false;
					state = 3;
				}
				if (key == Canvas.KEY_NUM1 && !cameraLocked && (GameState.sides[currentSideIndex].currentUnit.flags & 2) == 2) {
					state = 4;
					freeCamera = true;
				}
				if (key == Canvas.KEY_NUM3) {
					// Only weapons 14, 15 and 17 take a fuse, matching the shots that
					// processHeldKey gives fuseTime.
					switch (GameState.sides[currentSideIndex].activeWeapon) {
					case 14:
					case 15:
					case 17:
						cycleFuse();
						break;
					default:
						break;
					}
				}
				// Firing needs flag bit 2 and a non-zero count, and negative counts pass. Weapon 0
				// can be started only once per turn through jetpackUsed, which nextTurn clears.
				if ((key == 20 || key == Canvas.KEY_NUM5) && (GameState.sides[currentSideIndex].currentUnit.flags & 2) == 2
						&& GameState.sides[currentSideIndex].weaponCounts[GameState.sides[currentSideIndex].activeWeapon] != 0) {
					if (GameState.sides[currentSideIndex].activeWeapon == 0 && !GameState.jetpackUsed) {
						GameState.jetpackUsed = true;
						state = 5;
						freeCamera = false;
					} else if (GameState.sides[currentSideIndex].activeWeapon != 0) {
						state = 5;
						freeCamera = false;
					}
				}
				// Jump, a second press makes a high jump
				if (key == Canvas.KEY_POUND && !GameState.sides[currentSideIndex].computerControlled && (GameState.sides[currentSideIndex].currentUnit.flags & 2) == 2) {
					// A second press before tick fires the armed forward jump makes a high jump
					// instead: phase 2, speed 90 and angle 70 or 110 depending on facing flag 1.
					if (jumpPending) {
						jumpPending = false;
						GameState.sides[currentSideIndex].currentUnit.flags &= ~2;
						GameState.sides[currentSideIndex].currentUnit.setPhase(2);
						if ((GameState.sides[currentSideIndex].currentUnit.flags & 1) == 1) {
							GameState.sides[currentSideIndex].currentUnit.aimAt(FixedMath.fromInt(90), FixedMath.fromInt(70));
						} else {
							GameState.sides[currentSideIndex].currentUnit.aimAt(FixedMath.fromInt(90), FixedMath.fromInt(110));
						}
					} else {
						jumpPending = true;
						jumpTimer = 0;
					}
				}
				// Jump straight up, a second press makes a backflip
				if (key == Canvas.KEY_STAR && !GameState.sides[currentSideIndex].computerControlled) {
					// The first press jumps straight up at speed 120 and angle 90, and opens the
					// backflip window. A second press after the unit has lost flag bit 2 uses
					// phase 14 with speed 100.
					if ((GameState.sides[currentSideIndex].currentUnit.flags & 2) == 2) {
						GameState.sides[currentSideIndex].currentUnit.flags &= ~2;
						GameState.sides[currentSideIndex].currentUnit.aimAt(FixedMath.fromInt(120), FixedMath.fromInt(90));
						GameState.sides[currentSideIndex].currentUnit.setPhase(2);
						backJumping = true;
						backJumpTimer = 0;
						break;
					}
					if (backJumping) {
						backJumping = false;
						if ((GameState.sides[currentSideIndex].currentUnit.flags & 1) == 1) {
							GameState.sides[currentSideIndex].currentUnit.aimAt(FixedMath.fromInt(100), FixedMath.fromInt(70));
						} else {
							GameState.sides[currentSideIndex].currentUnit.aimAt(FixedMath.fromInt(100), FixedMath.fromInt(110));
						}
						GameState.sides[currentSideIndex].currentUnit.setPhase(14);
					}
				}
				break;
			case 3: // Weapon menu
				// Up and down move by one row and wrap over 49 cells: 3 - 7 becomes 45, and 46 + 7
				// becomes 4. Left and right move by one cell and wrap between 0 and 48.
				if (key == Canvas.KEY_NUM2 || key == 1) {
					weaponSelection -= 7;
					if (weaponSelection < 0) {
						weaponSelection += 49;
					}
				}
				if (key == Canvas.KEY_NUM8 || key == 6) {
					weaponSelection += 7;
					if (weaponSelection > 48) {
						weaponSelection -= 49;
					}
				}
				if ((key == Canvas.KEY_NUM4 || key == 2) && --weaponSelection < 0) {
					weaponSelection = 48;
				}
				if ((key == Canvas.KEY_NUM6 || key == 5) && ++weaponSelection > 48) {
					weaponSelection = 0;
				}
				// Only keys 21, 5 and 20 confirm. Any other key leaves the menu open.
				if (key != 21 && key != Canvas.KEY_NUM5 && key != 20) {
					break;
				}
				// A rejected pick, one that is still locked in free play or a jetpack already used
				// this turn, breaks out with the menu still open. A pick with a count of 0 is
				// ignored, and the menu closes with the previous active weapon.
				if (GameState.sides[currentSideIndex].weaponCounts[weaponSelection] != 0) {
					if (!GameState.challengeMode && !GameState.campaignMode) {
						if (GameState.totalTurns / GameState.sideCount < GameState.weaponScheme[GameState.itemIndex(weaponSelection)][1]
								|| weaponSelection == 0 && GameState.jetpackUsed) {
							break;
						}
						GameState.sides[currentSideIndex].activeWeapon = weaponSelection;
					} else {
						if (weaponSelection == 0 && GameState.jetpackUsed) {
							break;
						}
						GameState.sides[currentSideIndex].activeWeapon = weaponSelection;
					}
				}
				// Weapons that need a target cursor
				switch (GameState.sides[currentSideIndex].activeWeapon) {
				// The cursor is a new actor at the unit's pixel position, kind 10 for these
				// weapons and kind 5 for 43 and 45. It is never added to the scene; state 14 draws
				// it by hand and processHeldKey moves it.
				case 2:
				case 9:
				case 28:
					state = 14;
					cameraTarget = new Actor(game, world, 10, FixedMath.toInt(GameState.sides[currentSideIndex].currentUnit.body.origin.x),
							FixedMath.toInt(GameState.sides[currentSideIndex].currentUnit.body.origin.y), 0, (byte) 0);
					break;
				case 43:
				case 45:
					state = 14;
					cameraTarget = new Actor(game, world, 5, FixedMath.toInt(GameState.sides[currentSideIndex].currentUnit.body.origin.x),
							FixedMath.toInt(GameState.sides[currentSideIndex].currentUnit.body.origin.y), 0, (byte) 0);
					break;
				default:
					state = 2;
					break;
				}
				break;
			case 4:
				// Key 1 leaves free look and goes back to state 9 if a shot was already fired this
				// turn, or to aiming otherwise.
				if (key == Canvas.KEY_NUM1) {
					if (shotsFired > 0) {
						state = 9;
					} else {
						state = 2;
					}
					freeCamera = false;
				}
				break;
			case 7:
				// While the listed weapons' shots fly, the unit can still jump. This uses the same
				// rules as in state 2, but first puts the camera back on the unit.
				if (!hasPendingDamage() && !checkForEnd()) {
					switch (GameState.sides[currentSideIndex].activeWeapon) {
					case 7:
					case 9:
					case 14:
					case 15:
					case 17:
					case 18:
					case 39:
					case 40:
						if (key == Canvas.KEY_POUND && (GameState.sides[currentSideIndex].currentUnit.flags & 2) == 2) {
							cameraTarget = GameState.sides[currentSideIndex].currentUnit;
							if (jumpPending) {
								jumpPending = false;
								GameState.sides[currentSideIndex].currentUnit.flags &= ~2;
								GameState.sides[currentSideIndex].currentUnit.setPhase(2);
								if ((GameState.sides[currentSideIndex].currentUnit.flags & 1) == 1) {
									GameState.sides[currentSideIndex].currentUnit.aimAt(FixedMath.fromInt(90), FixedMath.fromInt(70));
								} else {
									GameState.sides[currentSideIndex].currentUnit.aimAt(FixedMath.fromInt(90), FixedMath.fromInt(110));
								}
							} else {
								jumpPending = true;
								jumpTimer = 0;
							}
						}
						if (key == Canvas.KEY_STAR) {
							if ((GameState.sides[currentSideIndex].currentUnit.flags & 2) == 2) {
								cameraTarget = GameState.sides[currentSideIndex].currentUnit;
								GameState.sides[currentSideIndex].currentUnit.flags &= ~2;
								GameState.sides[currentSideIndex].currentUnit.aimAt(FixedMath.fromInt(120), FixedMath.fromInt(90));
								GameState.sides[currentSideIndex].currentUnit.setPhase(2);
								backJumping = true;
								backJumpTimer = 0;
								break;
							}
							if (backJumping) {
								backJumping = false;
								if ((GameState.sides[currentSideIndex].currentUnit.flags & 1) == 1) {
									GameState.sides[currentSideIndex].currentUnit.aimAt(FixedMath.fromInt(100), FixedMath.fromInt(70));
								} else {
									GameState.sides[currentSideIndex].currentUnit.aimAt(FixedMath.fromInt(100), FixedMath.fromInt(110));
								}
								GameState.sides[currentSideIndex].currentUnit.setPhase(14);
							}
						}
						break;
					default:
						break;
					}
				}
				break;
			case 8:
				if (!hasPendingDamage() && !checkForEnd()) {
					switch (GameState.sides[currentSideIndex].activeWeapon) {
					case 0:
						// Any key other than 20 or 5 is ignored while fuel is 0 or more and at
						// least 2 s are left. Fire, empty fuel or a low clock ends the flight with
						// phase 6 and a return to aiming.
						if (key != 20 && key != Canvas.KEY_NUM5 && cameraTarget.jetpackFuel >= 0 && turnSeconds >= 2) {
							break;
						}
						cameraTarget.setPhase(6);
						state = 2;
						break;
					case 7:
					case 9:
					case 14:
					case 15:
					case 17:
					case 18:
					case 26:
					case 39:
					case 40:
					case 43:
					case 45:
						if (key == Canvas.KEY_POUND && (GameState.sides[currentSideIndex].currentUnit.flags & 2) == 2) {
							cameraTarget = GameState.sides[currentSideIndex].currentUnit;
							if (jumpPending) {
								jumpPending = false;
								GameState.sides[currentSideIndex].currentUnit.flags &= ~2;
								GameState.sides[currentSideIndex].currentUnit.setPhase(2);
								if ((GameState.sides[currentSideIndex].currentUnit.flags & 1) == 1) {
									GameState.sides[currentSideIndex].currentUnit.aimAt(FixedMath.fromInt(90), FixedMath.fromInt(70));
								} else {
									GameState.sides[currentSideIndex].currentUnit.aimAt(FixedMath.fromInt(90), FixedMath.fromInt(110));
								}
							} else {
								jumpPending = true;
								jumpTimer = 0;
							}
						}
						if (key == Canvas.KEY_STAR) {
							if ((GameState.sides[currentSideIndex].currentUnit.flags & 2) == 2) {
								cameraTarget = GameState.sides[currentSideIndex].currentUnit;
								GameState.sides[currentSideIndex].currentUnit.flags &= ~2;
								GameState.sides[currentSideIndex].currentUnit.aimAt(FixedMath.fromInt(120), FixedMath.fromInt(90));
								GameState.sides[currentSideIndex].currentUnit.setPhase(2);
								backJumping = true;
								backJumpTimer = 0;
								break;
							}
							if (backJumping) {
								backJumping = false;
								if ((GameState.sides[currentSideIndex].currentUnit.flags & 1) == 1) {
									GameState.sides[currentSideIndex].currentUnit.aimAt(FixedMath.fromInt(100), FixedMath.fromInt(70));
								} else {
									GameState.sides[currentSideIndex].currentUnit.aimAt(FixedMath.fromInt(100), FixedMath.fromInt(110));
								}
								GameState.sides[currentSideIndex].currentUnit.setPhase(14);
							}
						}
						break;
					default:
						break;
					}
				}
				break;
			case 9:
				// Between two shots of one turn the player can look around, fire again or jump.
				// Every key except 1 moves the camera back to the unit.
				if (key == Canvas.KEY_NUM1 && !cameraLocked && (GameState.sides[currentSideIndex].currentUnit.flags & 2) == 2) {
					state = 4;
					freeCamera = true;
				}
				if (key == 20 || key == Canvas.KEY_NUM5) {
					cameraTarget = GameState.sides[currentSideIndex].currentUnit;
					if ((GameState.sides[currentSideIndex].currentUnit.flags & 2) == 2) {
						state = 5;
						freeCamera = false;
					}
				}
				if (key == Canvas.KEY_POUND) {
					cameraTarget = GameState.sides[currentSideIndex].currentUnit;
					if ((GameState.sides[currentSideIndex].currentUnit.flags & 2) == 2) {
						if (jumpPending) {
							jumpPending = false;
							GameState.sides[currentSideIndex].currentUnit.flags &= ~2;
							GameState.sides[currentSideIndex].currentUnit.setPhase(2);
							if ((GameState.sides[currentSideIndex].currentUnit.flags & 1) == 1) {
								GameState.sides[currentSideIndex].currentUnit.aimAt(FixedMath.fromInt(90), FixedMath.fromInt(70));
							} else {
								GameState.sides[currentSideIndex].currentUnit.aimAt(FixedMath.fromInt(90), FixedMath.fromInt(110));
							}
						} else {
							jumpPending = true;
							jumpTimer = 0;
						}
					}
				}
				if (key == Canvas.KEY_STAR) {
					cameraTarget = GameState.sides[currentSideIndex].currentUnit;
					if ((GameState.sides[currentSideIndex].currentUnit.flags & 2) == 2) {
						GameState.sides[currentSideIndex].currentUnit.flags &= ~2;
						GameState.sides[currentSideIndex].currentUnit.aimAt(FixedMath.fromInt(120), FixedMath.fromInt(90));
						GameState.sides[currentSideIndex].currentUnit.setPhase(2);
						backJumping = true;
						backJumpTimer = 0;
						break;
					}
					if (backJumping) {
						backJumping = false;
						if ((GameState.sides[currentSideIndex].currentUnit.flags & 1) == 1) {
							GameState.sides[currentSideIndex].currentUnit.aimAt(FixedMath.fromInt(100), FixedMath.fromInt(70));
						} else {
							GameState.sides[currentSideIndex].currentUnit.aimAt(FixedMath.fromInt(100), FixedMath.fromInt(110));
						}
						GameState.sides[currentSideIndex].currentUnit.setPhase(14);
					}
				}
				break;
			case 11:
				// In free play key 21 sets game.state 14 and key 22 reloads from load step 0.
				// Challenge and campaign leave only by key 22, with the menu reset to screen state
				// 2.
				if (!GameState.campaignMode && !GameState.challengeMode) {
					if (key == 21) {
						// Game.state values; 14 appears to lead to the menu and 11 to a new load,
						// since TileMap.stage is reset for it.
						game.state = 14;
					}
					if (key == 22) {
						TileMap.stage = 0;
						game.state = 11;
					}
					break;
				}
				if (key == 22) {
					game.state = 14;
					game.menuScreen.reset();
					GameScreen.screenState = 2;
				}
				break;
			case 14: // Moving a target cursor
				switch (GameState.sides[currentSideIndex].activeWeapon) {
				case 2:
					{
						if (key != 20 && key != Canvas.KEY_NUM5) {
							break;
						}
						// The spot under the cursor must be free in the level. The unit then plays
						// phase 11 toward the stored target, and processHeldKey waits in state 6
						// for phase 13.
						if (world.level.isFree((short) FixedMath.toInt(cameraTarget.body.origin.x), (short) FixedMath.toInt(cameraTarget.body.origin.y))) {
							Actor effect = new Actor(game, world, 9, FixedMath.toInt(GameState.sides[currentSideIndex].currentUnit.body.origin.x),
									FixedMath.toInt(GameState.sides[currentSideIndex].currentUnit.body.origin.y), 0, (byte) 0);
							scene.addUnit(effect);
							GameState.sides[currentSideIndex].currentUnit.setPhase(11);
							GameState.sides[currentSideIndex].currentUnit.targetX = cameraTarget.body.origin.x;
							GameState.sides[currentSideIndex].currentUnit.targetY = cameraTarget.body.origin.y;
							state = 5;
						}
						break;
					}
				case 9:
					if (key != 20 && key != Canvas.KEY_NUM5) {
						break;
					}
					// Stores the target in whole pixels and goes back to aiming. The marker stays
					// drawn until the turn ends in state 15.
					markerX = FixedMath.toInt(cameraTarget.body.origin.x);
					markerY = FixedMath.toInt(cameraTarget.body.origin.y);
					showMarker = true;
					cameraTarget = GameState.sides[currentSideIndex].currentUnit;
					state = 2;
					break;
				case 28:
					// Star and pound choose the entry side and show it with cursor frame 0 or 1.
					if (key == Canvas.KEY_STAR) {
						cameraTarget.frame = 0;
						airstrikeFromRight = false;
					}
					if (key == Canvas.KEY_POUND) {
						cameraTarget.frame = 1;
						airstrikeFromRight = true;
					}
					if (key != 20 && key != Canvas.KEY_NUM5) {
						break;
					}
					markerX = FixedMath.toInt(cameraTarget.body.origin.x);
					markerY = FixedMath.toInt(cameraTarget.body.origin.y);
					// The target is kept at least 40 px below the top of the map. Confirming goes
					// straight to state 6, where processHeldKey launches the plane.
					if (markerY < 40) {
						markerY = 40;
					}
					showMarker = true;
					cameraTarget = GameState.sides[currentSideIndex].currentUnit;
					state = 6;
					break;
				case 43:
				case 45:
					{
						// Rotate the girder
						if (key == Canvas.KEY_STAR) {
							// Frames 0 to 3 turn the piece and wrap in both directions.
							cameraTarget.frame--;
							if (cameraTarget.frame < 0) {
								cameraTarget.frame = 3;
							}
						}
						if (key == Canvas.KEY_POUND) {
							cameraTarget.frame++;
							if (cameraTarget.frame > 3) {
								cameraTarget.frame = 0;
							}
						}
						if (key != 20 && key != Canvas.KEY_NUM5) {
							break;
						}
						boolean canPlace = true;
						// Placement needs the cursor within 100 px of the unit and a clear area
						// for shape frame + 8, so frame 2 checks shape 10. On success
						// processHeldKey moves state 5 on to a settle in state 8.
						if (FixedMath.toInt(Vector2.distanceBetween(GameState.sides[currentSideIndex].currentUnit.body.origin, cameraTarget.body.origin)) > 100) {
							canPlace = false;
						}
						if (canPlace) {
							canPlace = world.level.checkClearance((short) FixedMath.toInt(cameraTarget.body.origin.x), (short) FixedMath.toInt(cameraTarget.body.origin.y),
									(byte) (cameraTarget.frame + 8));
						}
						if (canPlace) {
							world.level.tryPlace((short) FixedMath.toInt(cameraTarget.body.origin.x), (short) FixedMath.toInt(cameraTarget.body.origin.y),
									(byte) (cameraTarget.frame + 8), true);
							Actor effect = new Actor(game, world, 9, FixedMath.toInt(cameraTarget.body.origin.x), FixedMath.toInt(cameraTarget.body.origin.y), 0, (byte) 0);
							scene.addUnit(effect);
							state = 5;
						}
						break;
					}
				default:
					break;
				}
				// Key 21 goes back to the weapon menu, unless confirming just moved to state 5.
				if (key == 21 && state != 5) {
					state = 3;
				}
				break;
			default:
				break;
			}
		} else {
			// The first press of key 21 arms the quit question, and the second sets game.state 13.
			// Key 22 quits to the menu when the question is armed, and resumes otherwise.
			if (key == 21) {
				if (Game.confirmingQuit) {
					game.state = 13;
					Game.confirmingQuit = false;
				} else {
					Game.confirmingQuit = true;
				}
			}
			if (key == 22) {
				if (Game.confirmingQuit) {
					game.resumeGame();
					game.state = 14;
					game.menuScreen.reset();
					GameScreen.screenState = 1;
				} else {
					game.state = 13;
					game.resumeGame();
				}
			}
		}
		currentKey = key;
	}
	
	public final void shake(int duration) {
		shakeDuration = duration;
		shakeStartTime = System.currentTimeMillis();
	}
	
	public final void stopWalking(int value) {
		// Clears the held key, so processHeldKey stops acting on it. A unit in walking phase 1 is
		// put back to phase 0 with no sideways speed; other phases are left alone.
		currentKey = -99;
		switch (GameState.sides[currentSideIndex].currentUnit.phase) {
		case 1:
			GameState.sides[currentSideIndex].currentUnit.setPhase(0);
			GameState.sides[currentSideIndex].currentUnit.body.velocity.x = FixedMath.fromInt(0);
			break;
		default:
			break;
		}
	}
	
	// Handles the key that is held down
	public final void processHeldKey() {
		// A human turn's first key only starts the clock. The key stays in currentKey, so it takes
		// effect as a held key from the next call on.
		if (waitingForKey && state == 16 && currentKey != -99) {
			waitingForKey = false;
			state = 2;
			return;
		}
		switch (state) {
		case 0:
			return;
		case 1:
			return;
		case 2:
			// Each call raises or lowers the aim by 6 degrees and keeps it within -90 to 90, so a
			// full sweep takes 30 calls.
			if (currentKey == Canvas.KEY_NUM2 || currentKey == 1) {
				angle += 6;
				if (angle > 90) {
					angle = 90;
				}
			}
			if (currentKey == Canvas.KEY_NUM8 || currentKey == 6) {
				angle -= 6;
				if (angle < -90) {
					angle = -90;
				}
			}
			// Left sets facing flag 1 and right clears it, and both start walking phase 1, only
			// while the unit has flag bit 2. Walking goes on for as long as the key stays in
			// currentKey.
			if ((currentKey == Canvas.KEY_NUM4 || currentKey == 2) && (GameState.sides[currentSideIndex].currentUnit.flags & 2) == 2) {
				GameState.sides[currentSideIndex].currentUnit.flags |= 1;
				GameState.sides[currentSideIndex].currentUnit.setPhase(1);
				cameraTarget = GameState.sides[currentSideIndex].currentUnit;
			}
			if (currentKey != Canvas.KEY_NUM6 && currentKey != 5 || (GameState.sides[currentSideIndex].currentUnit.flags & 2) != 2) {
				break;
			}
			GameState.sides[currentSideIndex].currentUnit.flags &= ~1;
			GameState.sides[currentSideIndex].currentUnit.setPhase(1);
			cameraTarget = GameState.sides[currentSideIndex].currentUnit;
			return;
		case 3:
			return;
		case 4:
			scrollCamera();
			return;
		case 5:
			// Weapons used in state 6 move there. Pieces of type 43 and 45 are already placed, so
			// they count as a shot and go to state 8 with a settle. Other weapons stay in state 5.
			switch (GameState.sides[currentSideIndex].activeWeapon) {
			case 0:
				state = 6;
				break;
			case 2:
			case 7:
			case 9:
			case 14:
			case 15:
			case 17:
			case 18:
			case 21:
			case 26:
			case 39:
				state = 6;
				break;
			case 40:
				state = 6;
				break;
			case 43:
			case 45:
				state = 8;
				settleTimer = 0;
				settling = true;
				shotsFired++;
				break;
			default:
				break;
			}
			elapsed = 0;
			return;
		case 6: // Using the selected weapon
			switch (GameState.sides[currentSideIndex].activeWeapon) {
			// Starts flight with 60 fuel. The count goes down only when it is positive, so a
			// negative count never changes.
			case 0:
				GameState.sides[currentSideIndex].currentUnit.setPhase(16);
				GameState.sides[currentSideIndex].currentUnit.jetpackFuel = 60;
				GameState.sides[currentSideIndex].currentUnit.frame = 22;
				if (GameState.sides[currentSideIndex].weaponCounts[GameState.sides[currentSideIndex].activeWeapon] > 0) {
					GameState.sides[currentSideIndex].weaponCounts[GameState.sides[currentSideIndex].activeWeapon]--;
				}
				state = 8;
				break;
			case 2:
				// Waits for the unit to reach phase 13, which the action started in state 14 leads
				// to, then counts the shot and settles.
				if (GameState.sides[currentSideIndex].currentUnit.phase == 13) {
					state = 8;
					settleTimer = 0;
					settling = true;
					shotsFired++;
				}
				break;
			case 7:
				// Charging weapons map to actor kinds: 7 fires kind 13, 9 kind 20, 14 kind 14, 15
				// kind 16, 17 kind 18 and 18 kind 15.
				chargeShot(13);
				break;
			case 9:
				chargeShot(20);
				break;
			case 14:
				chargeShot(14);
				// The thrown actor gets the chosen fuse only once it exists. chargeShot changes
				// cameraTarget to the shot once it is fired, so the kind check tells that apart
				// from still charging.
				if (cameraTarget.kind == 14) {
					cameraTarget.lifeMillis = fuseTime;
				}
				break;
			case 15:
				chargeShot(16);
				if (cameraTarget.kind == 16) {
					cameraTarget.lifeMillis = fuseTime;
				}
				break;
			case 17:
				chargeShot(18);
				if (cameraTarget.kind == 18) {
					cameraTarget.lifeMillis = fuseTime;
				}
				break;
			case 18:
				chargeShot(15);
				break;
			case 21:
				// Acts through the unit's phase 15 with no projectile, so the state skips
				// following and goes to 8.
				GameState.sides[currentSideIndex].currentUnit.setPhase(15);
				state = 8;
				break;
			case 26:
				// Drops a kind 1 actor 12 px above the unit and 10 px along the aim, at speed 200,
				// each time dropTimer passes 1000 ms. Each drop goes to state 7, so the second
				// drop comes only after the first has been followed and its damage shown.
				cameraLocked = true;
				dropTimer = (int) (dropTimer + game.frameTime);
				if (dropTimer > 1000) {
					dropTimer = 0;
					Actor bomb = new Actor(game, world, 1, FixedMath.toInt(GameState.sides[currentSideIndex].currentUnit.body.origin.x),
							FixedMath.toInt(GameState.sides[currentSideIndex].currentUnit.body.origin.y) - 12, 0, (byte) 0);
					bomb.label = GameState.sides[currentSideIndex].currentUnit.label;
					offsetAlongAim(bomb, 10);
					bomb.aimAt(FixedMath.fromInt(200), FixedMath.fromInt(getAimAngle()));
					scene.addUnit(bomb);
					cameraTarget = lastShot = scene.lastUnit();
					state = 7;
					shotsFired++;
				}
				break;
			case 28:
				{
					// The airstrike flies in from the chosen side
					Actor plane;
					if (!airstrikeFromRight) {
						// The plane starts off the map, 200 px to the left or at x 584, at height
						// 30, and flies across at 300 px per second. The side flag is then
						// cleared, so the next use starts from the left unless star or pound
						// changes it.
						plane = new Actor(game, world, 22, -200, 30, 0, (byte) 0);
						plane.body.velocity.x = FixedMath.fromInt(300);
					} else {
						plane = new Actor(game, world, 22, 584, 30, 0, (byte) 0);
						plane.body.velocity.x = FixedMath.fromInt(-300);
					}
					airstrikeFromRight = false;
					scene.addUnit(plane);
					cameraTarget = lastShot = scene.lastUnit();
					state = 7;
					shotsFired++;
					break;
				}
			case 39:
				{
					// Places a kind 19 actor 10 px along the aim without calling aimAt, then
					// follows it in state 7.
					Actor shot = new Actor(game, world, 19, FixedMath.toInt(GameState.sides[currentSideIndex].currentUnit.body.origin.x),
							FixedMath.toInt(GameState.sides[currentSideIndex].currentUnit.body.origin.y) - 12, 0, (byte) 0);
					offsetAlongAim(shot, 10);
					scene.addUnit(shot);
					cameraTarget = lastShot = scene.lastUnit();
					state = 7;
					shotsFired++;
					break;
				}
			case 40:
				{
					Actor shot = new Actor(game, world, 12, FixedMath.toInt(GameState.sides[currentSideIndex].currentUnit.body.origin.x),
							FixedMath.toInt(GameState.sides[currentSideIndex].currentUnit.body.origin.y) - 12, 0, (byte) 0);
					offsetAlongAim(shot, 10);
					scene.addUnit(shot);
					cameraTarget = lastShot = scene.lastUnit();
					// Unlike weapon 39, this goes straight to state 8 without following the shot.
					state = 8;
					shotsFired++;
					break;
				}
			default:
				break;
			}
			return;
		case 7:
			// While the shot flies, the listed weapons still let the unit walk with the held key,
			// as in state 2.
			if (!hasPendingDamage() && !checkForEnd()) {
				switch (GameState.sides[currentSideIndex].activeWeapon) {
				case 7:
				case 9:
				case 14:
				case 15:
				case 17:
				case 18:
				case 26:
				case 39:
					if ((currentKey == Canvas.KEY_NUM4 || currentKey == 2) && (GameState.sides[currentSideIndex].currentUnit.flags & 2) == 2) {
						cameraTarget = GameState.sides[currentSideIndex].currentUnit;
						GameState.sides[currentSideIndex].currentUnit.flags |= 1;
						GameState.sides[currentSideIndex].currentUnit.setPhase(1);
					}
					if (currentKey != Canvas.KEY_NUM6 && currentKey != 5 || (GameState.sides[currentSideIndex].currentUnit.flags & 2) != 2) {
						break;
					}
					cameraTarget = GameState.sides[currentSideIndex].currentUnit;
					GameState.sides[currentSideIndex].currentUnit.flags &= ~1;
					GameState.sides[currentSideIndex].currentUnit.setPhase(1);
					return;
				default:
					return;
				}
			}
			break;
		case 8:
			if (!hasPendingDamage() && !checkForEnd()) {
				switch (GameState.sides[currentSideIndex].activeWeapon) {
				case 0:
					// Jetpack flight
					Battlefield.thrustVector.x = 0;
					Battlefield.thrustVector.y = 0;
					cameraTarget = GameState.sides[currentSideIndex].currentUnit;
					cameraTarget.setPhase(16);
					if (currentKey == Canvas.KEY_NUM2 || currentKey == 1) {
						Battlefield.thrustVector.y = -FixedMath.fromInt(350);
						cameraTarget.jetpackFuel--;
					}
					if (currentKey == Canvas.KEY_NUM4 || currentKey == 2) {
						Battlefield.thrustVector.x = -FixedMath.fromInt(300);
						cameraTarget.flags |= 1;
						cameraTarget.frame = 22;
						cameraTarget.jetpackFuel--;
					}
					if (currentKey == Canvas.KEY_NUM6 || currentKey == 5) {
						Battlefield.thrustVector.x = FixedMath.fromInt(300);
						cameraTarget.flags &= ~1;
						cameraTarget.frame = 22;
						cameraTarget.jetpackFuel--;
					}
					if (cameraTarget.jetpackFuel >= 0 && turnSeconds >= 2) {
						break;
					}
					cameraTarget.setPhase(6);
					state = 2;
					return;
				case 7:
				case 9:
				case 14:
				case 15:
				case 17:
				case 18:
				case 26:
				case 39:
				case 40:
				case 43:
				case 45:
					if ((currentKey == Canvas.KEY_NUM4 || currentKey == 2) && (GameState.sides[currentSideIndex].currentUnit.flags & 2) == 2) {
						cameraTarget = GameState.sides[currentSideIndex].currentUnit;
						GameState.sides[currentSideIndex].currentUnit.flags |= 1;
						GameState.sides[currentSideIndex].currentUnit.setPhase(1);
					}
					if (currentKey != Canvas.KEY_NUM6 && currentKey != 5 || (GameState.sides[currentSideIndex].currentUnit.flags & 2) != 2) {
						break;
					}
					cameraTarget = GameState.sides[currentSideIndex].currentUnit;
					GameState.sides[currentSideIndex].currentUnit.flags &= ~1;
					GameState.sides[currentSideIndex].currentUnit.setPhase(1);
					return;
				default:
					return;
				}
			}
			break;
		case 9:
			// Between shots the unit can aim and walk as in state 2. Each of these keys also
			// brings the camera back to the unit.
			if (currentKey == Canvas.KEY_NUM2 || currentKey == 1) {
				cameraTarget = GameState.sides[currentSideIndex].currentUnit;
				angle += 6;
				if (angle > 90) {
					angle = 90;
				}
			}
			if (currentKey == Canvas.KEY_NUM8 || currentKey == 6) {
				cameraTarget = GameState.sides[currentSideIndex].currentUnit;
				angle -= 6;
				if (angle < -90) {
					angle = -90;
				}
			}
			if (currentKey == Canvas.KEY_NUM4 || currentKey == 2) {
				cameraTarget = GameState.sides[currentSideIndex].currentUnit;
				if ((GameState.sides[currentSideIndex].currentUnit.flags & 2) == 2) {
					GameState.sides[currentSideIndex].currentUnit.flags |= 1;
					GameState.sides[currentSideIndex].currentUnit.setPhase(1);
				}
			}
			if (currentKey != Canvas.KEY_NUM6 && currentKey != 5) {
				break;
			}
			cameraTarget = GameState.sides[currentSideIndex].currentUnit;
			if ((GameState.sides[currentSideIndex].currentUnit.flags & 2) == 2) {
				GameState.sides[currentSideIndex].currentUnit.flags &= ~1;
				GameState.sides[currentSideIndex].currentUnit.setPhase(1);
				return;
			}
			break;
		case 10:
			return;
		case 11:
			return;
		case 12:
			return;
		case 13:
			return;
		case 14:
			{
				// Move the target cursor, girders move slower
				int step = 8;
				// The cursor moves 8 px per call, but only 2 px for pieces 43 and 45. It stays
				// within 0 to 768 across and 0 to 512 down.
				if (GameState.sides[currentSideIndex].activeWeapon == 43 || GameState.sides[currentSideIndex].activeWeapon == 45) {
					step = 2;
				}
				if (currentKey == Canvas.KEY_NUM2 || currentKey == 1) {
					cameraTarget.body.origin.y = FixedMath.subtract(cameraTarget.body.origin.y, FixedMath.fromInt(step));
					if (FixedMath.toInt(cameraTarget.body.origin.y) < 0) {
						cameraTarget.body.origin.y = FixedMath.fromInt(0);
					}
				}
				if (currentKey == Canvas.KEY_NUM8 || currentKey == 6) {
					cameraTarget.body.origin.y = FixedMath.add(cameraTarget.body.origin.y, FixedMath.fromInt(step));
					if (FixedMath.toInt(cameraTarget.body.origin.y) > 512) {
						cameraTarget.body.origin.y = FixedMath.fromInt(512);
					}
				}
				if (currentKey == Canvas.KEY_NUM4 || currentKey == 2) {
					cameraTarget.body.origin.x = FixedMath.subtract(cameraTarget.body.origin.x, FixedMath.fromInt(step));
					if (FixedMath.toInt(cameraTarget.body.origin.x) < 0) {
						cameraTarget.body.origin.x = FixedMath.fromInt(0);
					}
				}
				if (currentKey != Canvas.KEY_NUM6 && currentKey != 5) {
					break;
				}
				cameraTarget.body.origin.x = FixedMath.add(cameraTarget.body.origin.x, FixedMath.fromInt(step));
				if (FixedMath.toInt(cameraTarget.body.origin.x) > 768) {
					cameraTarget.body.origin.x = FixedMath.fromInt(768);
				}
				break;
			}
		default:
			break;
		}
	}
	
	private void scrollCamera() {
		// Each held direction moves the camera 8 px and turns on free camera, within 0 to 768
		// across and 0 to 512 down. A locked camera ignores the keys.
		if (!cameraLocked) {
			if (currentKey == Canvas.KEY_NUM2 || currentKey == 1) {
				scrollY -= 8;
				if (scrollY < 0) {
					scrollY = 0;
				}
				freeCamera = true;
			}
			if (currentKey == Canvas.KEY_NUM8 || currentKey == 6) {
				scrollY += 8;
				if (scrollY > 512) {
					scrollY = 512;
				}
				freeCamera = true;
			}
			if (currentKey == Canvas.KEY_NUM4 || currentKey == 2) {
				scrollX -= 8;
				if (scrollX < 0) {
					scrollX = 0;
				}
				freeCamera = true;
			}
			if (currentKey == Canvas.KEY_NUM6 || currentKey == 5) {
				scrollX += 8;
				if (scrollX > 768) {
					scrollX = 768;
				}
				freeCamera = true;
			}
		}
	}
	
	// Runs every 100 ms
	private void tick() {
		// Runs at most once per call, so with frames slower than 100 ms ticks are lost, not caught
		// up. At 250 ms frames, a 30-tick settle takes about 7.5 s.
		if (System.currentTimeMillis() - lastTickTime >= 100L) {
			lastTickTime = System.currentTimeMillis();
			if (!Game.gamePaused) {
				if (message != null && --messageTimer <= 0) {
					message = null;
					messageTimer = 0;
				}
				// The turn animation moves one frame per tick only in state 17, and stops at frame
				// 3.
				if (state == 17 && ++introFrame > 3) {
					introFrame = 3;
				}
				if (backJumping && backJumpTimer++ >= 6) {
					backJumping = false;
				}
				
				// A single press of the jump key makes a forward jump
				if (jumpPending && jumpTimer++ >= 2) {
					GameState.sides[currentSideIndex].currentUnit.flags &= ~2;
					GameState.sides[currentSideIndex].currentUnit.setPhase(2);
					if ((GameState.sides[currentSideIndex].currentUnit.flags & 1) == 1) {
						GameState.sides[currentSideIndex].currentUnit.aimAt(FixedMath.fromInt(120), FixedMath.fromInt(130));
					} else {
						GameState.sides[currentSideIndex].currentUnit.aimAt(FixedMath.fromInt(120), FixedMath.fromInt(50));
					}
					jumpPending = false;
				}
				if (++tickCounter >= 10) {
					tickCounter = 0;
				}
				if (settling) {
					// Settling lasts 30 ticks, about 3 s, then clears itself.
					if (++settleTimer >= 30) {
						settleTimer = 0;
						settling = false;
					}
					// At about 1 s into settling with everything idle, a crate may drop. It is
					// skipped while weapon 26 is the active weapon.
					if (settleTimer == 10 && scene.allIdle() && GameState.sides[currentSideIndex].activeWeapon != 26) {
						dropCrate();
					}
				}
			}
		}
	}
	
	// Sometimes drops a crate onto a free spot of the map
	private void dropCrate() {
		// Crates drop only in free play, and only when the roll of 0 to 1 gives 0.
		if (!GameState.campaignMode && !GameState.challengeMode) {
			if (world.randomRange(0, 1) != 0) {
				return;
			}
			// Item pools for the two crate kinds. pickWeightedItem picks from them by weaponScheme
			// weight.
			byte[] weapons = {14, 7, 9, 26, 15, 17, 18, 28, 39, 40, 21};
			byte[] tools = {43, 2, 0};
			boolean found = false;
			int x = 0;
			int y = 0;
			int attempts = 0;
			// Makes up to 100 tries at even coordinates, and gives up without a crate if none
			// fits.
			while (!found && attempts < 100) {
				attempts++;
				x = world.randomRange(80, 304);
				y = world.randomRange(20, 236);
				if (x % 2 == 1) {
					x++;
				}
				if (y % 2 == 1) {
					y++;
				}
				// The occupancy map is at half resolution, packed 32 columns to an int. x 100
				// gives column 50, which is word 1, bit 18.
				int row = y >> 1;
				int rowAbove = y - 20 >> 1;
				int word = (x >> 1) / 32;
				int bit = (x >> 1) - 32 * word;
				// The spot and the cell 20 px above it must both be empty and inside the map, and
				// the spot must be more than 4 px above groundY.
				if (TileMap.inBounds(word, row, bit) && (TileMap.occupancy[row][word] & 1 << bit) != 1 << bit && TileMap.inBounds(word, rowAbove, bit)
						&& (TileMap.occupancy[rowAbove][word] & 1 << bit) != 1 << bit && y < TileMap.groundY - 4) {
					found = true;
				}
			}
			if (found) {
				byte roll;
				Actor crate;
				Actor effect;
				// A roll below 2 makes a kind 7 crate from the tool pool, a roll below 9 a kind 6
				// crate from the weapon pool, and anything higher a kind 8 crate with no item. A
				// failed pick, or item 28 without bonus weapons, means no crate.
				if ((roll = (byte) world.randomRange(0, 9)) < 2) {
					byte item;
					if ((item = pickWeightedItem(tools)) < 0) {
						return;
					}
					crate = new Actor(game, world, 7, x, y, 0, item);
					effect = new Actor(game, world, 9, x, y, 0, (byte) 0);
				} else if (roll < 9) {
					byte item;
					if ((item = pickWeightedItem(weapons)) < 0) {
						return;
					}
					if (!GameState.bonusWeapons && item == 28) {
						return;
					}
					crate = new Actor(game, world, 6, x, y, 0, item);
					effect = new Actor(game, world, 9, x, y, 0, (byte) 0);
				} else {
					crate = new Actor(game, world, 8, x, y, 0, (byte) 0);
					effect = new Actor(game, world, 9, x, y, 0, (byte) 0);
				}
				scene.addUnit(crate);
				scene.addUnit(effect);
				// The camera jumps to the new crate so it can be seen falling.
				cameraTarget = crate;
			}
			return;
		}
	}
	
	private byte pickWeightedItem(byte[] items) {
		// Sums the weights of the items from weaponScheme column 2. With no weight at all it
		// returns -1, and callers treat that as no crate.
		int totalWeight = 0;
		for (int i = 0; i < items.length; i++) {
			totalWeight += GameState.weaponScheme[GameState.itemIndex(items[i])][2];
		}
		if (totalWeight == 0) {
			return -1;
		}
		// Gives each item a range of weight × (1000 / total), open at both ends. Weights 2, 1 and
		// 1 give 250 per unit and the ranges 0 to 500, 500 to 750 and 750 to 1000. A roll on a
		// boundary or past the last range picks nothing and returns -1.
		int scale = 1000 / totalWeight;
		int lower = 0;
		byte picked = -1;
		int roll = world.randomRange(0, 1000);
		for (int i = 0; i < items.length; i++) {
			if (roll > lower && roll < lower + GameState.weaponScheme[GameState.itemIndex(items[i])][2] * scale) {
				picked = items[i];
				break;
			}
			lower += GameState.weaponScheme[GameState.itemIndex(items[i])][2] * scale;
		}
		return picked;
	}
	
	// Hands the turn to the next side
	private void nextTurn() {
		int livingSides = 0;
		boolean found = false;
		int next = currentSideIndex;
		boolean wrapped = false;
		freeCamera = false;
		cameraLocked = false;
		// Applies the same campaign rule as checkForEnd. Without item 48 in the listed missions,
		// the battle ends before any side is picked.
		if (GameState.campaignMode) {
			switch (GameState.missionIndex) {
			case 1:
			case 3:
			case 5:
			case 6:
			case 8:
			case 10:
				if (GameState.objectiveType == 1) {
					if (GameState.sides[0].weaponCounts[48] > 0) {
						GameState.objectiveMet = 1;
						break;
					}
					state = 10;
					endResult = 2;
					return;
				}
				break;
			default:
				GameState.objectiveMet = 1;
				break;
			}
		}
		// Clears the current side's per-turn flags, counts the turn and puts the side back on the
		// default weapon.
		GameState.sides[currentSideIndex].moved = false;
		GameState.jetpackUsed = false;
		GameState.totalTurns++;
		GameState.sides[currentSideIndex].activeWeapon = GameState.defaultWeapon;
		
		// New wind for the next turn
		Battlefield.windVector.x = FixedMath.fromInt(world.randomRange(0, 300));
		if (world.randomRange(0, 1) == 0) {
			Battlefield.windVector.x = -Battlefield.windVector.x;
		}
		shotsFired = 0;
		turnSeconds = world.turnLength();
		timesUp = false;
		// A unit still walking is stopped, so the old unit does not keep going into the new turn.
		if (GameState.sides[currentSideIndex].currentUnit.phase == 1) {
			GameState.sides[currentSideIndex].currentUnit.setPhase(0);
			GameState.sides[currentSideIndex].currentUnit.body.velocity.x = FixedMath.fromInt(0);
		}
		freeCamera = false;
		cameraLocked = false;
		// The same one-time removal of dead units as in checkForEnd, but here every side is
		// processed with no early return.
		for (int i = 0; i < GameState.sideCount; i++) {
			int removed = 0;
			for (int j = 0; j < GameState.sides[i].units.size(); j++) {
				Actor actor;
				if ((((actor = (Actor) GameState.sides[i].units.elementAt(j)).flags & 0x800) == 0x800 || (actor.flags & 8) == 8 || actor.health <= 0)
						&& (actor.flags & 0x1000) != 0x1000) {
					actor.flags |= 0x1000;
					GameState.sides[i].disableUnit(j);
					removed++;
				}
			}
			GameState.sides[i].unitCount -= removed;
		}
		for (int i = 0; i < GameState.sideCount; i++) {
			GameState.sides[i].aloneInAlliance = GameState.sides[i].isAloneInAlliance();
		}
		for (int i = 0; i < GameState.sideCount; i++) {
			for (int j = 0; j < GameState.sides[i].units.size(); j++) {
				if ((GameState.sides[i].aliveMask & 1 << j) == 1 << j) {
					livingSides++;
					break;
				}
			}
		}
		// In a campaign, losing all of side 0's units ends the battle.
		if (GameState.campaignMode && GameState.sides[0].unitCount < 1) {
			state = 10;
			endResult = 2;
			return;
		}
		if (livingSides == 1) {
			state = 10;
			endResult = 2;
			return;
		}
		if (livingSides == 0) {
			state = 10;
			endResult = 1;
			return;
		}
		// Moves round the sides in order. Once every side has played, all hasPlayed flags are
		// cleared. Coming back to the current side clears them too, and a second return ends the
		// battle with result 2.
		while (!found) {
			next++;
			if (next == GameState.sideCount) {
				next = 0;
			}
			int played = 0;
			for (int i = 0; i < GameState.sideCount; i++) {
				if (GameState.sides[i].hasPlayed) {
					played++;
				}
			}
			if (played == GameState.sideCount) {
				for (int i = 0; i < GameState.sideCount; i++) {
					GameState.sides[i].hasPlayed = false;
				}
			}
			if (next == currentSideIndex) {
				if (wrapped) {
					state = 10;
					endResult = 2;
					return;
				}
				wrapped = true;
				for (int i = 0; i < GameState.sideCount; i++) {
					GameState.sides[i].hasPlayed = false;
				}
			}
			// A side is skipped when it has played and is not alone in its alliance, has no units,
			// or shares the current side's alliance. With sides A and C in alliance 0 and B in
			// alliance 1, after A the turn goes to B.
			if (GameState.sides[next].hasPlayed && !GameState.sides[next].aloneInAlliance || GameState.sides[next].unitCount <= 0
					|| GameState.sides[next].alliance == GameState.sides[currentSideIndex].alliance) {
				continue;
			}
			currentSideIndex = next;
			GameState.sides[currentSideIndex].hasPlayed = true;
			GameState.sides[currentSideIndex].selectNextUnit();
			// A computer side starts with the animation in state 17. A human side waits in state
			// 16 for a key.
			if (GameState.sides[currentSideIndex].computerControlled) {
				startAiTurn();
			} else {
				waitingForKey = true;
				state = 16;
			}
			found = true;
		}
		// Totals are worked out again for every side after the new side is chosen.
		for (int i = 0; i < GameState.sideCount; i++) {
			GameState.sides[i].recalcTotalHealth();
		}
	}
	
	private void drawCrosshair(Graphics g) {
		// The listed weapons draw no crosshair.
		switch (GameState.sides[currentSideIndex].activeWeapon) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 20:
		case 21:
		case 22:
		case 23:
		case 25:
		case 27:
		case 28:
		case 29:
		case 30:
		case 31:
		case 32:
		case 33:
		case 34:
		case 35:
		case 36:
		case 37:
		case 38:
		case 39:
		case 40:
		case 41:
		case 42:
		case 43:
		case 45:
		case 47:
			return;
		default:
			{
				// Places the crosshair 40 px out along the aim, with the same angle handling as
				// drawPowerGauge, 4 px in from the unit's corner.
				int radians = FixedMath.multiply(FixedMath.fromInt(getAimAngle()) / 360 * 2, GameState.pi);
				int distance = FixedMath.fromInt(40);
				int dx = FixedMath.multiply(distance, FixedMath.cosine(radians));
				int dy = FixedMath.multiply(distance, -FixedMath.sine(radians));
				g.drawImage(world.crosshair, GameState.sides[currentSideIndex].currentUnit.screenX + 4 + FixedMath.toInt(dx),
						GameState.sides[currentSideIndex].currentUnit.screenY + 4 + FixedMath.toInt(dy), 20);
				return;
			}
		}
	}
	
	// Moves the actor forward along the aiming direction
	private void offsetAlongAim(Actor actor, int distance) {
		// Pushes the actor along the aim. A distance of 10 at heading 90 gives dx 0 and dy -10,
		// which moves it 10 px up.
		int radians = FixedMath.multiply(FixedMath.fromInt(getAimAngle()) / 360 * 2, GameState.pi);
		int length = FixedMath.fromInt(distance);
		int dx = FixedMath.multiply(length, FixedMath.cosine(radians));
		int dy = FixedMath.multiply(length, -FixedMath.sine(radians));
		actor.body.origin.x = FixedMath.add(actor.body.origin.x, dx);
		actor.body.origin.y = FixedMath.add(actor.body.origin.y, dy);
	}
	
	// The aim angle in degrees (0-359), mirrored when facing left
	private int getAimAngle() {
		int aim;
		// An elevation of -30 becomes 330. When facing flag 1 is set, the heading is mirrored: 45
		// becomes 135, and 330 becomes 180 + 30 = 210.
		if (angle < 0) {
			aim = 360 + angle;
		} else {
			aim = angle;
		}
		if ((GameState.sides[currentSideIndex].currentUnit.flags & 1) == 1) {
			if (aim < 180) {
				aim = 180 - aim;
			} else {
				aim = 180 + (360 - aim);
			}
		}
		return aim;
	}
	
	// Converts a direction in degrees to an aim angle between -90 and 90
	private int toAimAngle(int degrees) {
		// Does the reverse of getAimAngle's mirroring: 135 gives 45, 210 gives -30 and 300 gives
		// -60. 360 and above count as 0, and a negative input matches no branch and also returns
		// 0.
		int result = 0;
		if (degrees >= 360) {
			degrees = 0;
		}
		if (degrees >= 0 && degrees <= 90) {
			result = degrees;
		}
		if (degrees > 90 && degrees <= 180) {
			result = Math.abs(degrees - 180);
		}
		if (degrees > 180 && degrees <= 270) {
			result = -(degrees - 180);
		}
		if (degrees > 270 && degrees <= 359) {
			result = degrees - 360;
		}
		return result;
	}
	
	// Builds up power while the fire key is held and fires on release
	private void chargeShot(int kind) {
		// Runs on each processHeldKey call in state 6. A held fire key, 20 or 5, adds 20 power, so
		// 20 calls reach 400 and fire at full power. Any other key in currentKey fires at the
		// power reached so far.
		if (currentKey != 20 && currentKey != Canvas.KEY_NUM5) {
			Actor shot = new Actor(game, world, kind, FixedMath.toInt(GameState.sides[currentSideIndex].currentUnit.body.origin.x),
					FixedMath.toInt(GameState.sides[currentSideIndex].currentUnit.body.origin.y) - 12, 0, (byte) 0);
			lastShot = shot;
			cameraTarget = shot;
			// Kinds 13 and 20 also start 15 px along the aim, or 40 px at full power. Every shot
			// starts 12 px above the unit.
			if (kind == 13 || kind == 20) {
				offsetAlongAim(shot, 15);
			}
			shot.aimAt(FixedMath.fromInt(power), FixedMath.fromInt(getAimAngle()));
			scene.addUnit(shot);
			state = 7;
			shotsFired++;
		} else {
			power += 20;
			if (power >= 400) {
				power = 400;
				Actor shot = new Actor(game, world, kind, FixedMath.toInt(GameState.sides[currentSideIndex].currentUnit.body.origin.x),
						FixedMath.toInt(GameState.sides[currentSideIndex].currentUnit.body.origin.y) - 12, 0, (byte) 0);
				lastShot = shot;
				cameraTarget = shot;
				if (kind == 13 || kind == 20) {
					offsetAlongAim(shot, 40);
				}
				shot.aimAt(FixedMath.fromInt(power), FixedMath.fromInt(getAimAngle()));
				scene.addUnit(shot);
				state = 7;
				shotsFired++;
				return;
			}
		}
	}
	
	// Shows the pending damage of one unit at a time, returns true when none is left
	private boolean processDamage(Graphics g) {
		for (int i = 0; i < GameState.sideCount; i++) {
			for (int j = 0; j < GameState.sides[i].units.size(); j++) {
				Actor actor;
				// Only units still marked in aliveMask that have an animation are shown, one at a
				// time in side and unit order.
				if ((GameState.sides[i].aliveMask & 1 << j) == 1 << j && (actor = (Actor) GameState.sides[i].units.elementAt(j)).animation != null
						&& actor.healthChange != 0) {
					cameraTarget = actor;
					freeCamera = false;
					// On the first frame for a unit, the display starts, the team bar is updated,
					// and the change is added with health kept at 0 or more. drawLabel then runs,
					// and healthChange is subtracted again until the display ends.
					if (damageStartTime == 0L) {
						damageStartTime = System.currentTimeMillis();
						updateTeamHealth(actor, i);
						actor.health += actor.healthChange;
						if (actor.health < 0) {
							actor.health = 0;
						}
						actor.drawLabel();
						actor.health -= actor.healthChange;
					} else if (System.currentTimeMillis() - damageStartTime <= 2000L) {
						// Let the damage number float upwards
						String text = "" + -actor.healthChange;
						int textWidth = GameState.smallFont.measureText(text);
						// The number rises from 13 px to 60 px above the unit over the 2 s.
						int y = GameState.interpolate(System.currentTimeMillis(), damageStartTime, 2000, actor.screenY - 13, actor.screenY - 60);
						world.drawLabel(g, actor.screenX + (actor.animation.cellWidth >> 1) - (textWidth >> 1) - 4, y, text, 0xffffff, false);
					} else {
						// After 2 s the change is applied for good. A unit at 0 or less gets phase
						// 4. Clearing both values lets the next unit start on the following frame.
						actor.health += actor.healthChange;
						if (actor.health <= 0) {
							actor.setPhase(4);
						}
						actor.healthChange = 0;
						damageStartTime = 0L;
					}
					// Returns false on every frame that shows damage, so callers wait until a call
					// finds no change left.
					return false;
				}
			}
		}
		return true;
	}
	
	public final void updateTeamHealth(Actor actor, int side) {
		for (int i = 0; i < teamHealth.length; i++) {
			if (teamHealth[i][1] == GameState.sides[side].alliance) {
				// A loss never takes more than the unit had. Health 30 with a change of -50 takes
				// 30 off the alliance bar, while health 80 with -20 takes 20. Gains are added in
				// full.
				if (actor.health + actor.healthChange <= 0) {
					teamHealth[i][0] -= actor.health;
				} else {
					teamHealth[i][0] += actor.healthChange;
				}
			}
		}
	}
	
	// Places items on free ground with enough room above
	private void spawnMapItems(int count, int kind) {
		for (int n = 0; n < count; n++) {
			boolean placed = false;
			int attempts = 0;
			// Makes up to 100 tries for each item. An item that finds no spot is skipped, so fewer
			// than count may appear.
			while (!placed && attempts < 100) {
				attempts++;
				int x = world.randomRange(20, 364);
				int y = world.randomRange(20, 236);
				if (x % 2 == 1) {
					x++;
				}
				if (y % 2 == 1) {
					y++;
				}
				int row = y >> 1;
				int word = (x >> 1) / 32;
				int bit = (x >> 1) - 32 * word;
				// The spot must be an empty cell with a filled cell directly below, so the item
				// rests on ground.
				if (TileMap.inBounds(word, row, bit) && (TileMap.occupancy[row][word] & 1 << bit) != 1 << bit
						&& (TileMap.occupancy[row + 1][word] & 1 << bit) == 1 << bit) {
					// The cells above must be empty too: 3 cells for most kinds and 31 for kind
					// 21, which is 62 px. Running past the top row fails the spot.
					int clearance = 4;
					if (kind == 21) {
						clearance = 32;
					}
					boolean clear = true;
					for (int k = 1; k < clearance; k++) {
						if (row - k >= 0) {
							if ((TileMap.occupancy[row - k][word] & 1 << bit) == 1 << bit) {
								clear = false;
							}
						} else {
							clear = false;
						}
					}
					if (clear && scene.isClearArea(x, y, kind)) {
						Actor item = new Actor(game, world, kind, x, y, 0, (byte) 0);
						scene.addUnit(item);
						placed = true;
					}
				}
			}
		}
	}
	
	// Animation when the computer's turn starts
	private void startAiTurn() {
		// The alert flag is raised only when alerts are turned on. stopAlert lowers it once
		// decideMove has chosen.
		if (GameState.alertEnabled) {
			GameState.alertActive = true;
		}
		state = 17;
		introFrame = 0;
	}
	
	private void beginAiMove() {
		state = 18;
	}
	
	private void stopAlert() {
		// The alert is left on while paused.
		if (GameState.alertEnabled && !Game.gamePaused) {
			GameState.alertActive = false;
		}
	}
	
	// The computer decides whether to shoot, walk or pass
	private void decideMove() {
		// A target leads to a shot in state 29 when checkAimResult finds one. Otherwise the unit
		// walks, at most once per turn through the moved flag, and otherwise the turn ends in
		// state 15.
		if (isEnemyNearby()) {
			if (checkAimResult()) {
				state = 29;
				stopAlert();
			} else if (!GameState.sides[currentSideIndex].moved) {
				GameState.sides[currentSideIndex].moved = true;
				Actor unit = (Actor) GameState.sides[currentSideIndex].units.elementAt(GameState.sides[currentSideIndex].currentIndex);
				int dir;
				// Both branches set dir to the opposite of lastDirection and store it, so
				// whichever side the target is on, each walk goes the other way from the last.
				if (GameState.sides[currentSideIndex].trackedUnit.body.origin.x >> 12 < unit.body.origin.x >> 12) {
					if (GameState.sides[currentSideIndex].lastDirection == 1) {
						dir = 0;
						GameState.sides[currentSideIndex].lastDirection = 0;
					} else {
						dir = 1;
						GameState.sides[currentSideIndex].lastDirection = 1;
					}
				} else if (GameState.sides[currentSideIndex].lastDirection == 0) {
					dir = 1;
					GameState.sides[currentSideIndex].lastDirection = 1;
				} else {
					dir = 0;
					GameState.sides[currentSideIndex].lastDirection = 0;
				}
				// A walk that would move the unit goes to state 20 for direction 1 or state 21 for
				// direction 0. The same walk is simulated a second time before giving up and
				// ending the turn.
				if (simulateWalk(unit, (byte) dir) == 1) {
					if (dir == 1) {
						state = 20;
						stopAlert();
					} else {
						state = 21;
						stopAlert();
					}
				} else if (simulateWalk(unit, (byte) dir) == 1) {
					if (dir == 1) {
						state = 20;
						stopAlert();
					} else {
						state = 21;
						stopAlert();
					}
				} else {
					state = 15;
					stopAlert();
				}
			} else {
				state = 15;
				stopAlert();
			}
		} else {
			state = 15;
		}
		stopAlert();
	}
	
	// Finds the closest enemy unit further away than 40 pixels
	private boolean isEnemyNearby() {
		// Keeps the nearest enemy that is more than 40 px and less than 1000 px away in
		// targetDistance and trackedUnit. One found within 100 px ends the search at once.
		GameState.sides[currentSideIndex].targetDistance = 1000;
		boolean foundEnemy = false;
		int enemyDistance = 1000;
		Actor unit = (Actor) GameState.sides[currentSideIndex].units.elementAt(GameState.sides[currentSideIndex].currentIndex);
		// In free play every unit of another alliance not marked 0x1000 counts. In challenge and
		// campaign only side 0's units are targets.
		if (!GameState.campaignMode && !GameState.challengeMode) {
			for (int i = 0; i < GameState.sideCount; i++) {
				if (GameState.sides[i].alliance != GameState.sides[currentSideIndex].alliance) {
					for (int j = 0; j < GameState.sides[i].units.size(); j++) {
						Actor target;
						if (((target = (Actor) GameState.sides[i].units.elementAt(j)).flags & 0x1000) != 0x1000
								&& (enemyDistance = Math.abs(FixedMath.toInt(Vector2.distanceBetween(unit.body.origin, target.body.origin)))) < GameState.sides[currentSideIndex].targetDistance
								&& enemyDistance > 40) {
							GameState.sides[currentSideIndex].targetDistance = enemyDistance;
							foundEnemy = true;
							GameState.sides[currentSideIndex].trackedUnit = target;
							if (enemyDistance <= 100) {
								break;
							}
						}
					}
				}
				if (GameState.sides[currentSideIndex].targetDistance <= 100) {
					return foundEnemy;
				}
			}
			return foundEnemy;
		}
		for (int j = 0; j < GameState.sides[0].units.size(); j++) {
			Actor target;
			int distance;
			if (((target = (Actor) GameState.sides[0].units.elementAt(j)).flags & 0x1000) != 0x1000
					&& (distance = Math.abs(FixedMath.toInt(Vector2.distanceBetween(unit.body.origin, target.body.origin)))) < GameState.sides[currentSideIndex].targetDistance
					&& distance > 40) {
				GameState.sides[currentSideIndex].targetDistance = distance;
				foundEnemy = true;
				GameState.sides[currentSideIndex].trackedUnit = target;
				if (distance <= 100) {
					break;
				}
			}
		}
		return foundEnemy;
	}
	
	// Returns 1 if a walk in the given direction moves the unit
	private byte simulateWalk(Actor unit, byte direction) {
		// The probe takes its x and y from the unit in whole pixels; where its walk ends is found by
		// simulateWalkTo.
		Actor probe = new Actor(game, world, world.probeNames[0], 0, unit.body.origin.x >> 12, unit.body.origin.y >> 12,
				100 + 50 * GameState.energyIndex, (byte) 0);
		// Direction 1 sets facing flag 1 on both the unit and the probe before the walk, and the
		// unit keeps that facing even when the walk fails.
		probe.label = unit.label;
		if (direction == 1) {
			unit.flags |= 1;
			probe.flags |= 1;
			probe.setPhase(1);
			GameState.sides[currentSideIndex].walkTargetX = simulateWalkTo(probe, timeStep);
		} else {
			unit.flags &= ~1;
			probe.flags &= ~1;
			probe.setPhase(1);
			GameState.sides[currentSideIndex].walkTargetX = simulateWalkTo(probe, timeStep);
		}
		// Returns 1 when the probe stopped at a different whole-pixel x than the unit. walkTargetX
		// keeps the fixed-point stop for updateAi.
		if (GameState.sides[currentSideIndex].walkTargetX >> 12 != unit.body.origin.x >> 12) {
			return 1;
		}
		return 0;
	}
	
	// Walks the probe until it stops and returns where it ended
	public final int simulateWalkTo(Actor probe, int step) {
		// Each pass sets a speed of 30 px/s in the facing direction and splits the step into equal
		// parts no longer than GameState.walkStep. A step of 1.0 with walkStep 0.25 gives 5 parts
		// of 0.2.
		int stepTime = step;
		int lastX = probe.body.origin.x;
		int stuckCount = 0;
		while ((probe.flags & 0x800) != 0x800) {
			int dt = stepTime;
			if ((probe.flags & 1) == 1) {
				probe.body.velocity.x = -FixedMath.fromInt(30);
			} else {
				probe.body.velocity.x = FixedMath.fromInt(30);
			}
			// Every stop rule puts the probe back at its last position and sets flag 8. The next
			// pass sees that flag, marks the probe done with 0x800 and returns its x.
			if ((probe.flags & 8) == 8) {
				probe.flags |= 0x800;
				return probe.body.origin.x;
			}
			if ((probe.flags & 0x80) != 0x80) {
				int substeps;
				if ((substeps = FixedMath.toInt(FixedMath.divide(dt, GameState.walkStep)) + 1) != 0) {
					dt = FixedMath.divide(dt, FixedMath.fromInt(substeps));
				}
				for (int i = 0; i < substeps; i++) {
					probe.body.reset();
					if ((probe.flags & 0x40) != 0x40) {
						probe.body.accumulate(Battlefield.gravityVector);
					}
					// stuckCount adds 1 for each part in which x did not change from the part
					// before, and is never reset. After 20 such parts the probe stops.
					if (probe.body.origin.x == lastX) {
						stuckCount++;
					}
					lastX = probe.body.origin.x;
					int lastY = probe.body.origin.y;
					probe.body.stepPhysics(probe, dt);
					if ((probe.flags & 0x80) == 0x80) {
						probe.body.origin.x = lastX;
						probe.body.origin.y = lastY;
						probe.flags |= 8;
						break;
					}
					// Stop before a long fall
					if (FixedMath.toInt(probe.body.velocity.y) > 80) {
						probe.body.origin.x = lastX;
						probe.body.origin.y = lastY;
						probe.flags |= 8;
						break;
					}
					if (FixedMath.toInt(probe.body.origin.x) == FixedMath.toInt(lastX) && FixedMath.toInt(probe.body.origin.y) == FixedMath.toInt(lastY)
							&& (probe.flags & 0x400000) == 0x400000) {
						probe.body.origin.x = lastX;
						probe.body.origin.y = lastY;
						probe.flags |= 8;
						break;
					}
					if ((probe.flags & 0x400000) == 0x400000) {
						probe.body.origin.x = lastX;
						probe.body.origin.y = lastY;
						probe.flags |= 8;
						break;
					}
					if (stuckCount >= 20) {
						probe.body.origin.x = lastX;
						probe.body.origin.y = lastY;
						probe.flags |= 8;
						break;
					}
				}
			}
		}
		return 0;
	}
	
	// Tries the computer's weapons and keeps the best shot at the target
	private boolean checkAimResult() {
		boolean foundSolution = false;
		int bestScore = -1;
		int bestDistance = 1000;
		Actor shooter = (Actor) GameState.sides[currentSideIndex].units.elementAt(GameState.sides[currentSideIndex].currentIndex);
		int shotPower = 0;
		int[] candidates = {7, 21, 26, 14};
		// One probe actor is reused for every trial. probe.reset sets its kind and its start 12 px
		// above the shooter, matching where fireAiWeapon places the real shot.
		Actor probe = new Actor(game, world, 0, 0);
		// The second shot of a weapon 26 turn aims straight at a point 10 px below the target,
		// since 40960 is 10 in fixed point, at speed 200. Only a landing more than 40 px from the
		// shooter updates the aim, but a solution is reported either way.
		if (shotsFired == 1) {
			cameraLocked = true;
			probe.reset(1, shooter.body.origin.x >> 12, (shooter.body.origin.y >> 12) - 12);
			Vector2 aimPoint = new Vector2(GameState.sides[currentSideIndex].trackedUnit.body.origin.x,
					GameState.sides[currentSideIndex].trackedUnit.body.origin.y + 40960);
			int bearing = probe.body.origin.bearingTo(aimPoint) >> 12;
			probe.aimAt(200 << 12, bearing << 12);
			simulateHitTime(probe, timeStep);
			if (FixedMath.abs(Vector2.distanceBetween(probe.body.origin, shooter.body.origin) >> 12) > 40) {
				GameState.sides[currentSideIndex].aimAngle = bearing;
				GameState.sides[currentSideIndex].aimPower = 200;
				GameState.sides[currentSideIndex].shotTime = 0;
				GameState.sides[currentSideIndex].activeWeapon = 26;
				foundSolution = true;
				if (bearing > 90 && bearing <= 270) {
					shooter.flags |= 1;
				} else {
					shooter.flags &= ~1;
				}
			} else {
				foundSolution = true;
			}
		} else {
			// Candidates are tried in the order 7, 21, 26, 14, with scores 25, 100, 31 and 30.
			// Each is skipped once a higher score is held, and a later one must also land closer
			// than the best miss so far.
			for (byte i = 0; i < 4; i++) {
				switch (candidates[i]) {
				case 7:
					{
						// Sweeps 8 angles in steps of 10: 0 to 70 when facing right, or 180 down
						// to 110 when facing left. Each angle tries powers from 400 down to 50 in
						// steps of 50.
						if (bestScore > 25 || GameState.sides[currentSideIndex].targetDistance <= 40) {
							break;
						}
						int aim;
						if (shooter.body.origin.x <= GameState.sides[currentSideIndex].trackedUnit.body.origin.x) {
							shooter.flags &= ~1;
							aim = -10;
						} else {
							shooter.flags |= 1;
							aim = 190;
						}
						probe.reset(13, shooter.body.origin.x >> 12, (shooter.body.origin.y >> 12) - 12);
						for (int attempt = 0; attempt < 8; attempt++) {
							if ((shooter.flags & 1) == 1) {
								aim -= 10;
							} else {
								aim += 10;
							}
							for (shotPower = 400; shotPower > 0; shotPower -= 50) {
								probe.aimAt(shotPower << 12, aim << 12);
								probe.body.origin.x = shooter.body.origin.x;
								// 49152 is 12 px in fixed point. Clearing flags 4, 8, 0x80 and
								// 0x800 lets simulateHitTime fly the reused probe again.
								probe.body.origin.y = shooter.body.origin.y - 49152;
								probe.flags &= ~4;
								probe.flags &= ~8;
								probe.flags &= ~0x80;
								probe.flags &= ~0x800;
								simulateHitTime(probe, timeStep);
								int missDistance;
								// A shot counts when it lands under 100 px from the target and
								// more than 100 px from the shooter. A miss of 32 px or less ends
								// both loops, by pushing attempt past its limit and breaking the
								// power loop.
								if ((missDistance = FixedMath.abs(Vector2.distanceBetween(probe.body.origin, GameState.sides[currentSideIndex].trackedUnit.body.origin) >> 12)) < bestDistance
										&& missDistance < 100
										&& FixedMath.abs(Vector2.distanceBetween(probe.body.origin, shooter.body.origin) >> 12) > 100 && 25 >= bestScore) {
									bestScore = 25;
									bestDistance = missDistance;
									GameState.sides[currentSideIndex].aimAngle = aim;
									GameState.sides[currentSideIndex].aimPower = shotPower;
									GameState.sides[currentSideIndex].shotTime = 3000;
									GameState.sides[currentSideIndex].activeWeapon = (byte) candidates[i];
									foundSolution = true;
									if (aim > 90 && aim <= 270) {
										shooter.flags |= 1;
									} else {
										shooter.flags &= ~1;
									}
									if (bestDistance <= 32) {
										shotPower = 350;
										attempt = 32;
										break;
									}
								}
							}
						}
						break;
					}
				case 14:
					{
						// Sweeps 4 angles in steps of 20: 0 to 60 facing right, or 180 down to 120
						// facing left. Each uses the same power steps as weapon 7.
						if (bestScore > 30 || GameState.sides[currentSideIndex].targetDistance <= 40) {
							break;
						}
						int aim;
						if (shooter.body.origin.x <= GameState.sides[currentSideIndex].trackedUnit.body.origin.x) {
							shooter.flags &= ~1;
							aim = -20;
						} else {
							shooter.flags |= 1;
							aim = 200;
						}
						probe.reset(14, shooter.body.origin.x >> 12, (shooter.body.origin.y >> 12) - 12);
						for (int attempt = 0; attempt < 4; attempt++) {
							if ((shooter.flags & 1) == 1) {
								aim -= 20;
							} else {
								aim += 20;
							}
							for (shotPower = 400; shotPower > 0; shotPower -= 50) {
								probe.aimAt(shotPower << 12, aim << 12);
								probe.body.origin.x = shooter.body.origin.x;
								probe.body.origin.y = shooter.body.origin.y - 49152;
								probe.flags &= ~4;
								probe.flags &= ~8;
								probe.flags &= ~0x80;
								probe.flags &= ~0x800;
								int flightTime = simulateHitTime(probe, timeStep);
								int missDistance;
								// Needs a miss of 40 px or less and a landing more than 80 px from
								// the shooter. The fuse is the simulated flight time, kept within
								// 100 to 5000 ms.
								if ((missDistance = FixedMath.abs(Vector2.distanceBetween(probe.body.origin, GameState.sides[currentSideIndex].trackedUnit.body.origin) >> 12)) < bestDistance
										&& missDistance <= 40
										&& FixedMath.abs(Vector2.distanceBetween(probe.body.origin, shooter.body.origin) >> 12) > 80 && 30 >= bestScore) {
									bestScore = 30;
									bestDistance = missDistance;
									GameState.sides[currentSideIndex].aimAngle = aim;
									GameState.sides[currentSideIndex].aimPower = shotPower;
									GameState.sides[currentSideIndex].shotTime = flightTime;
									if (GameState.sides[currentSideIndex].shotTime < 100) {
										GameState.sides[currentSideIndex].shotTime = 100;
									}
									if (GameState.sides[currentSideIndex].shotTime > 5000) {
										GameState.sides[currentSideIndex].shotTime = 5000;
									}
									// Picks one of the fused weapons at random, and turns 16 into
									// 15.
									GameState.sides[currentSideIndex].activeWeapon = (byte) world.randomRange(14, 18);
									if (GameState.sides[currentSideIndex].activeWeapon == 16) {
										GameState.sides[currentSideIndex].activeWeapon = 15;
									}
									foundSolution = true;
									if (bestDistance <= 32) {
										shotPower = 350;
										attempt = 16;
										break;
									}
								}
							}
						}
						break;
					}
				case 21:
					// Chosen only with the target within 12 px. It faces the target and scores 100
					// with angle 0.
					if (bestScore > 100 || GameState.sides[currentSideIndex].targetDistance > 12) {
						break;
					}
					if (shooter.body.origin.x <= GameState.sides[currentSideIndex].trackedUnit.body.origin.x) {
						shooter.flags &= ~1;
					} else {
						shooter.flags |= 1;
					}
					bestScore = 100;
					GameState.sides[currentSideIndex].aimAngle = 0;
					GameState.sides[currentSideIndex].aimPower = shotPower;
					GameState.sides[currentSideIndex].shotTime = 3000;
					GameState.sides[currentSideIndex].activeWeapon = (byte) candidates[i];
					foundSolution = true;
					break;
				case 26:
					{
						// Aims straight at the target at speed 200. It is kept when the landing is
						// more than 40 px from the shooter and closer than the best so far. A
						// bearing above 90 and up to 270 makes the shooter face left.
						if (bestScore > 31) {
							break;
						}
						probe.reset(1, shooter.body.origin.x >> 12, (shooter.body.origin.y >> 12) - 12);
						Vector2 aimPoint = new Vector2(GameState.sides[currentSideIndex].trackedUnit.body.origin.x,
								GameState.sides[currentSideIndex].trackedUnit.body.origin.y);
						int bearing = probe.body.origin.bearingTo(aimPoint) >> 12;
						shotPower = 200;
						probe.aimAt(200 << 12, bearing << 12);
						simulateHitTime(probe, timeStep);
						int missDistance;
						if ((missDistance = FixedMath.abs(Vector2.distanceBetween(probe.body.origin, GameState.sides[currentSideIndex].trackedUnit.body.origin) >> 12)) < bestDistance
								&& FixedMath.abs(Vector2.distanceBetween(probe.body.origin, shooter.body.origin) >> 12) > 40 && 31 >= bestScore) {
							bestScore = 31;
							bestDistance = missDistance;
							GameState.sides[currentSideIndex].aimAngle = bearing;
							GameState.sides[currentSideIndex].aimPower = 200;
							GameState.sides[currentSideIndex].shotTime = 0;
							GameState.sides[currentSideIndex].activeWeapon = (byte) candidates[i];
							foundSolution = true;
							if (bearing > 90 && bearing <= 270) {
								shooter.flags |= 1;
								break;
							}
							shooter.flags &= ~1;
						}
						break;
					}
				default:
					break;
				}
			}
		}
		// A weapon 7 choice with aimPower 0 counts as no solution.
		if (GameState.sides[currentSideIndex].activeWeapon == 7 && GameState.sides[currentSideIndex].aimPower == 0) {
			foundSolution = false;
		}
		return foundSolution;
	}
	
	private int getAiWalkDirection() {
		return 0;
	}
	
	private void restartAiTurn() {
		startAiTurn();
	}
	
	// Runs the computer's turn
	public final void updateAi() {
		switch (state) {
		case 19:
			return;
		case 20: // Walking left
			// Flag 0x400000 stops the walk at once. Otherwise the unit steps left in phase 1 while
			// it has flag bit 2 and is more than 8 px right of walkTargetX. Either way it ends
			// snapped to walkTargetX + 8 px with no speed, and the turn goes to state 15.
			if ((GameState.sides[currentSideIndex].currentUnit.flags & 0x400000) == 0x400000) {
				GameState.sides[currentSideIndex].currentUnit.setPhase(0);
				GameState.sides[currentSideIndex].currentUnit.body.origin.x = FixedMath.add(GameState.sides[currentSideIndex].walkTargetX, FixedMath.fromInt(8));
				GameState.sides[currentSideIndex].currentUnit.body.velocity.x = FixedMath.fromInt(0);
				GameState.sides[currentSideIndex].currentUnit.body.velocity.y = FixedMath.fromInt(0);
				state = 15;
				return;
			}
			if (GameState.sides[currentSideIndex].currentUnit.body.origin.x > FixedMath.add(GameState.sides[currentSideIndex].walkTargetX, FixedMath.fromInt(8))) {
				if ((GameState.sides[currentSideIndex].currentUnit.flags & 2) == 2) {
					GameState.sides[currentSideIndex].currentUnit.flags |= 1;
					GameState.sides[currentSideIndex].currentUnit.setPhase(1);
					return;
				}
				break;
			}
			GameState.sides[currentSideIndex].currentUnit.setPhase(0);
			GameState.sides[currentSideIndex].currentUnit.body.origin.x = FixedMath.add(GameState.sides[currentSideIndex].walkTargetX, FixedMath.fromInt(8));
			GameState.sides[currentSideIndex].currentUnit.body.velocity.x = FixedMath.fromInt(0);
			GameState.sides[currentSideIndex].currentUnit.body.velocity.y = FixedMath.fromInt(0);
			state = 15;
			return;
		case 21: // Walking right
			// Mirror of the left walk: the unit steps right until it is within 8 px of
			// walkTargetX, and ends snapped to walkTargetX - 8 px.
			if ((GameState.sides[currentSideIndex].currentUnit.flags & 0x400000) == 0x400000) {
				GameState.sides[currentSideIndex].currentUnit.setPhase(0);
				GameState.sides[currentSideIndex].currentUnit.body.origin.x = FixedMath.subtract(GameState.sides[currentSideIndex].walkTargetX, FixedMath.fromInt(8));
				GameState.sides[currentSideIndex].currentUnit.body.velocity.x = FixedMath.fromInt(0);
				GameState.sides[currentSideIndex].currentUnit.body.velocity.y = FixedMath.fromInt(0);
				state = 15;
				return;
			}
			if (GameState.sides[currentSideIndex].currentUnit.body.origin.x < FixedMath.subtract(GameState.sides[currentSideIndex].walkTargetX, FixedMath.fromInt(8))) {
				if ((GameState.sides[currentSideIndex].currentUnit.flags & 2) == 2) {
					GameState.sides[currentSideIndex].currentUnit.flags &= ~1;
					GameState.sides[currentSideIndex].currentUnit.setPhase(1);
					return;
				}
				break;
			}
			GameState.sides[currentSideIndex].currentUnit.setPhase(0);
			GameState.sides[currentSideIndex].currentUnit.body.origin.x = FixedMath.subtract(GameState.sides[currentSideIndex].walkTargetX, FixedMath.fromInt(8));
			GameState.sides[currentSideIndex].currentUnit.body.velocity.x = FixedMath.fromInt(0);
			GameState.sides[currentSideIndex].currentUnit.body.velocity.y = FixedMath.fromInt(0);
			state = 15;
			return;
		case 22:
		case 23:
		case 24:
		case 25:
			return;
		case 26:
			// States 26 and 27 turn the computer's aim by 6 degrees per call, kept within -90 to
			// 90.
			angle += 6;
			if (angle > 90) {
				angle = 90;
				return;
			}
			break;
		case 27:
			angle -= 6;
			if (angle < -90) {
				angle = -90;
				return;
			}
			break;
		case 28:
			return;
		case 29: // Take aim
			// Turns the stored heading into an elevation. The listed weapons go on to fire in
			// state 30 on the next call, and any other weapon stays in state 29.
			angle = toAimAngle(GameState.sides[currentSideIndex].aimAngle);
			switch (GameState.sides[currentSideIndex].activeWeapon) {
			case 2:
			case 7:
			case 14:
			case 15:
			case 17:
			case 18:
			case 19:
			case 21:
			case 26:
			case 38:
			case 39:
			case 40:
				state = 30;
				break;
			default:
				break;
			}
			elapsed = 0;
			return;
		case 30: // Fire
			// Weapon numbers map to shot kinds: 7 fires kind 13, 14 kind 14, 15 kind 16, 17 and 19
			// kind 18, 18 kind 15 and 26 kind 1. Each follows the shot in state 31.
			switch (GameState.sides[currentSideIndex].activeWeapon) {
			case 2:
				// Waits for the unit to reach phase 13, then counts the shot and settles in state
				// 32.
				if (GameState.sides[currentSideIndex].currentUnit.phase == 13) {
					state = 32;
					settleTimer = 0;
					settling = true;
					shotsFired++;
				}
				break;
			case 7:
				fireAiWeapon(13);
				break;
			case 14:
				fireAiWeapon(14);
				break;
			case 15:
				fireAiWeapon(16);
				break;
			case 17:
			case 19:
				fireAiWeapon(18);
				break;
			case 18:
				fireAiWeapon(15);
				break;
			case 21:
				performMeleeAttack(21);
				break;
			case 26:
				fireAiWeapon(1);
				break;
			case 38:
				{
					Actor shot;
					// Places the shot 12 px toward the target's side, 12 px above the unit, with
					// no aimAt call.
					if (GameState.sides[currentSideIndex].currentUnit.body.origin.x <= GameState.sides[currentSideIndex].trackedUnit.body.origin.x) {
						shot = new Actor(game, world, 19, FixedMath.toInt(GameState.sides[currentSideIndex].currentUnit.body.origin.x) + 12,
								FixedMath.toInt(GameState.sides[currentSideIndex].currentUnit.body.origin.y) - 12, 0, (byte) 0);
					} else {
						shot = new Actor(game, world, 19, FixedMath.toInt(GameState.sides[currentSideIndex].currentUnit.body.origin.x) - 12,
								FixedMath.toInt(GameState.sides[currentSideIndex].currentUnit.body.origin.y) - 12, 0, (byte) 0);
					}
					scene.addUnit(shot);
					cameraTarget = lastShot = scene.lastUnit();
					state = 31;
					shotsFired++;
					break;
				}
			case 39:
				{
					Actor shot;
					if (GameState.sides[currentSideIndex].currentUnit.body.origin.x <= GameState.sides[currentSideIndex].trackedUnit.body.origin.x) {
						shot = new Actor(game, world, 19, FixedMath.toInt(GameState.sides[currentSideIndex].currentUnit.body.origin.x) + 12,
								FixedMath.toInt(GameState.sides[currentSideIndex].currentUnit.body.origin.y) - 12, 0, (byte) 0);
					} else {
						shot = new Actor(game, world, 19, FixedMath.toInt(GameState.sides[currentSideIndex].currentUnit.body.origin.x) - 12,
								FixedMath.toInt(GameState.sides[currentSideIndex].currentUnit.body.origin.y) - 12, 0, (byte) 0);
					}
					scene.addUnit(shot);
					cameraTarget = lastShot = scene.lastUnit();
					state = 31;
					shotsFired++;
					break;
				}
			case 40:
				{
					Actor shot;
					if (GameState.sides[currentSideIndex].currentUnit.body.origin.x <= GameState.sides[currentSideIndex].trackedUnit.body.origin.x) {
						shot = new Actor(game, world, 12, FixedMath.toInt(GameState.sides[currentSideIndex].currentUnit.body.origin.x) + 12,
								FixedMath.toInt(GameState.sides[currentSideIndex].currentUnit.body.origin.y) - 12, 0, (byte) 0);
					} else {
						shot = new Actor(game, world, 12, FixedMath.toInt(GameState.sides[currentSideIndex].currentUnit.body.origin.x) - 12,
								FixedMath.toInt(GameState.sides[currentSideIndex].currentUnit.body.origin.y) - 12, 0, (byte) 0);
					}
					scene.addUnit(shot);
					cameraTarget = lastShot = scene.lastUnit();
					state = 31;
					shotsFired++;
					break;
				}
			default:
				break;
			}
			return;
		case 31:
			// During and after a shot, the unit may walk in the direction getAiWalkDirection
			// gives: -1 for left, 1 for right, and only with flag bit 2.
			if (!hasPendingDamage() && !checkForEnd()) {
				switch (GameState.sides[currentSideIndex].activeWeapon) {
				case 7:
				case 14:
				case 15:
				case 17:
				case 18:
				case 19:
				case 26:
				case 38:
				case 39:
				case 40:
					{
						int direction;
						if ((direction = getAiWalkDirection()) == -1 && (GameState.sides[currentSideIndex].currentUnit.flags & 2) == 2) {
							cameraTarget = GameState.sides[currentSideIndex].currentUnit;
							GameState.sides[currentSideIndex].currentUnit.flags |= 1;
							GameState.sides[currentSideIndex].currentUnit.setPhase(1);
						}
						if (direction == 1 && (GameState.sides[currentSideIndex].currentUnit.flags & 2) == 2) {
							cameraTarget = GameState.sides[currentSideIndex].currentUnit;
							GameState.sides[currentSideIndex].currentUnit.flags &= ~1;
							GameState.sides[currentSideIndex].currentUnit.setPhase(1);
						}
						break;
					}
				default:
					break;
				}
				return;
			}
			break;
		case 32:
			if (!hasPendingDamage() && !checkForEnd()) {
				switch (GameState.sides[currentSideIndex].activeWeapon) {
				case 7:
				case 14:
				case 15:
				case 17:
				case 18:
				case 19:
				case 26:
				case 38:
				case 39:
				case 40:
					{
						int direction;
						if ((direction = getAiWalkDirection()) == -1 && (GameState.sides[currentSideIndex].currentUnit.flags & 2) == 2) {
							cameraTarget = GameState.sides[currentSideIndex].currentUnit;
							GameState.sides[currentSideIndex].currentUnit.flags |= 1;
							GameState.sides[currentSideIndex].currentUnit.setPhase(1);
						}
						if (direction == 1 && (GameState.sides[currentSideIndex].currentUnit.flags & 2) == 2) {
							cameraTarget = GameState.sides[currentSideIndex].currentUnit;
							GameState.sides[currentSideIndex].currentUnit.flags &= ~1;
							GameState.sides[currentSideIndex].currentUnit.setPhase(1);
						}
						break;
					}
				default:
					break;
				}
				return;
			}
			break;
		case 33:
			// Plays the turn animation again. decideMove then runs checkAimResult with shotsFired
			// at 1 for weapon 26's second shot.
			restartAiTurn();
			break;
		default:
			break;
		}
	}
	
	// Flies the missile until it lands and returns the flight time in milliseconds
	public final int simulateHitTime(Actor missile, int step) {
		int steps = 0;
		// A null missile counts as a 3 s flight.
		if (missile == null) {
			return 3000;
		}
		int stepTime = step;
		int maxStep = GameState.flightStep;
		// Each pass splits the step into parts no longer than GameState.flightStep, and applies
		// gravity unless flag 0x40 is set and wind unless flag 0x20 is set. The flight ends on the
		// pass after flag 8 appears.
		while ((missile.flags & 0x800) != 0x800) {
			int dt = stepTime;
			if ((missile.flags & 8) == 8) {
				missile.flags |= 0x800;
				// steps * stepTime gives seconds in fixed point, turned into milliseconds. For
				// example, 1.6 s gives about 1600.
				return FixedMath.multiply(stepTime, steps << 12) * 1000 >> 12;
			}
			if ((missile.flags & 0x80) != 0x80) {
				int substeps;
				if ((substeps = (FixedMath.divide(dt, maxStep) >> 12) + 1) != 0) {
					dt = FixedMath.divide(dt, substeps << 12);
				}
				for (int i = 0; i < substeps; i++) {
					missile.body.reset();
					if ((missile.flags & 0x40) != 0x40) {
						missile.body.accumulate(Battlefield.gravityVector);
					}
					if ((missile.flags & 0x20) != 0x20) {
						missile.body.accumulate(Battlefield.windVector);
					}
					// Kinds 1, 12, 13 and 19 stop on flag 0x80 or 4, and kinds 14 and 16 only on
					// 0x80. Any other kind never stops and reaches the 200-pass limit.
					switch (missile.kind) {
					case 1:
					case 12:
					case 13:
					case 19:
						missile.body.stepMovement(missile, dt);
						if ((missile.flags & 0x80) != 0x80 && (missile.flags & 4) != 4) {
							break;
						}
						missile.flags |= 8;
						break;
					case 14:
					case 16:
						missile.body.stepMovement(missile, dt);
						if ((missile.flags & 0x80) == 0x80) {
							missile.flags |= 8;
						}
						break;
					default:
						break;
					}
				}
				// After 200 counted passes the flight is cut off and reported as 3000 ms.
				if (++steps > 200) {
					return 3000;
				}
			}
		}
		return 3000;
	}
	
	private void performMeleeAttack(int kind) {
		// The attack runs through the unit's phase 15 and is followed in state 31 like a shot.
		GameState.sides[currentSideIndex].currentUnit.setPhase(15);
		state = 31;
		shotsFired++;
	}
	
	// Fires the computer's chosen weapon with its aim
	private void fireAiWeapon(int kind) {
		// Starts the shot 12 px above the unit in whole pixels, with the shooter's label. It uses
		// the power, heading and fuse that checkAimResult stored, turned into fixed point by
		// shifting left 12.
		Actor shot = new Actor(game, world, kind, GameState.sides[currentSideIndex].currentUnit.body.origin.x >> 12,
				(GameState.sides[currentSideIndex].currentUnit.body.origin.y >> 12) - 12, 0, (byte) 0);
		shot.label = GameState.sides[currentSideIndex].currentUnit.label;
		lastShot = shot;
		cameraTarget = shot;
		shot.aimAt(GameState.sides[currentSideIndex].aimPower << 12, GameState.sides[currentSideIndex].aimAngle << 12);
		shot.lifeMillis = GameState.sides[currentSideIndex].shotTime;
		scene.addUnit(shot);
		state = 31;
		shotsFired++;
	}
}
