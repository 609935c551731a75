/*
 * Models one battlefield object and advances and draws it each tick. Kind 0 is a named unit with a
 * side, health and labels. Other kinds are timed or contact-triggered explosives, blast rings,
 * crates, terrain effects, and a carrier that releases kind 23 actors near a marker. The
 * constructors choose box, anchor, sprite sheet, collision group, flag bits, blast damage and
 * lifetime by kind, then place a PhysicsBody at the start point in fixed point. update runs a
 * state machine keyed by kind and then phase, driven by flag bits, time since spawnTime and body
 * velocity; exploding states call spawnBlast, which cuts terrain and adds a new blast Actor to the
 * battle scene. paint draws the chosen frame at screenX and screenY, with overlays and labels,
 * while several steps also write static BattleScreen camera fields.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Actor {
  /**
   * Supplies frameTime for the animation timers and battleScreen for timeStep, team health, screen
   * shake and the scene that spawned actors join.
   */
  private Game game;
  /**
   * Shared world state: effect count and sounds, random numbers, the level camera and terrain, and
   * text label drawing.
   */
  private GameState world;

  /**
   * Slot of this unit within its side; paintPip draws the weapon overlay only when it equals the
   * current side's currentIndex. Non-unit kinds use -1.
   */
  public int unitIndex;
  /**
   * Side of the actor, compared with BattleScreen.currentSideIndex and passed to updateTeamHealth.
   * In phase 2 a unit with a side of 4 or more gets zero velocity and goes idle instead of
   * running.
   */
  public int sideIndex;
  /**
   * Selects both the constructor setup and the update branch. Kinds 2, 3 and 4 are also the blast
   * kinds that spawnBlast creates; a kind with no case in update does nothing there.
   */
  public int kind;
  /**
   * Set per kind at construction and by reset. update changes it to 3 when a kind 6 to 8 actor
   * reaches its phase 1, and kind 18 uses 2 to mark its child copies.
   */
  public int collisionGroup;

  /**
   * Point inside the box that the body origin refers to, usually the bottom centre or the centre
   * computed from the sheet's cell size.
   */
  public int anchorX;
  public int anchorY;
  public int width;
  public int height;

  /**
   * Text drawn into labelImage by drawLabel; the image width is fixed from it at construction, so
   * a longer label set later would be clipped.
   */
  public String label;

  /**
   * Index into GameState.palette for the name and health box colour.
   */
  private int colorIndex;

  /**
   * Rendered by drawLabel; set to 0 when the actor drops below the ground line.
   */
  public int health;

  /**
   * Fixed-point speed handed to PhysicsBody at construction. Kind 22 and kinds with no constructor
   * case leave it at 0.
   */
  public int speed;

  /**
   * Holds origin and velocity in fixed point; update reads both and several states write velocity
   * or origin directly.
   */
  public PhysicsBody body;

  /**
   * Fixed-point position copied into body.origin while a unit sits at frameIndex 2 of phase 12;
   * not assigned in this class.
   */
  public int targetX;
  public int targetY;
  /**
   * Screen position that paint and paintPip draw at. It is not computed in this class, so it must
   * be set before paint runs.
   */
  public int screenX;
  public int screenY;
  /**
   * Usually equal to the anchor; the blast kinds 1 to 4 give it separate fixed values.
   */
  public int hotX;
  public int hotY;

  /**
   * State within the current kind's machine. setPhase refuses every change once it is 99, so phase
   * 99 lasts until something assigns phase directly.
   */
  public int phase;

  /**
   * Bit set read by update and paint. Bit 1 mirrors the sprite and 2 ends most unit movement
   * phases. 4 triggers many explosives, and 8 is set once the actor is spent or has exploded. 0x80
   * turns on off-screen markers, and 0x400 and 0x800 are the dying and dead states. 0x2000 hides
   * the overlay and labels, and 0x4000 allows the overlay. 0x8000 is cleared at the start of each
   * normal update and set again by active states. 0x20000 shows the countdown and 0x200000 the
   * jetpack fuel.
   */
  public int flags;

  /**
   * Sheet drawn by paint; null means nothing is drawn for the actor, including its overlay and
   * labels.
   */
  public SpriteSheet animation;

  /**
   * Copied from flag bit 1 at the start of every paint; the unit death phase also clears it.
   */
  public byte mirrored;

  /**
   * Cell index passed to the sheet. In most unit phases it is looked up from a GameState frame
   * table at frameIndex.
   */
  public byte frame;

  /**
   * Highest valid frameIndex for the current unit phase's frame table, set just before each wrap
   * test.
   */
  private byte frameLimit;

  /**
   * Position within the current frame table; setPhase resets it to 0 whenever the phase actually
   * changes.
   */
  public byte frameIndex;

  /**
   * Counter whose use depends on kind: kind 12 counts blink toggles up to 8 and kind 22 counts
   * released drops up to 5, both starting from the constructor's value.
   */
  public byte hits;

  /**
   * Bounce constant from GameState, chosen per kind; not read in this class.
   */
  public int bounceFactor;

  /**
   * Milliseconds after GameState.startTime at which the actor was built. Timers take elapsed time
   * as now minus startTime minus spawnTime and compare it with lifeMillis.
   */
  public long spawnTime;

  /**
   * Timer length in milliseconds; 0 keeps paint from drawing a countdown. Kind 20 rewrites it as
   * it changes phase.
   */
  public int lifeMillis;

  /**
   * Milliseconds summed from game.frameTime. Most animations step frameIndex once it passes 80 and
   * then reset it, while kind 12 blinking waits for 240.
   */
  private int animTicks;

  /**
   * Used by unit phase 15 as the interval of more than 20 ms between bursts of rise sounds.
   */
  public int cooldown;

  /**
   * Accumulates speed-scaled time in unit phase 3 and in advanceFrame. One frame step happens each
   * time it passes 80, so faster horizontal motion animates faster.
   */
  public int moveAccum;

  /**
   * Overlay cell chosen from the aim angle by paintPip and recomputed on every call.
   */
  public byte pipIndex;

  /**
   * Health delta handed to updateTeamHealth; it is cleared again right after and in the dying
   * phases.
   */
  public int healthChange;

  /**
   * Negative health change handed to the blast actor that spawnBlast creates; per-kind values run
   * from -15 to -90.
   */
  public int blastDamage;

  /**
   * Toggled by unit phase 9 depending on horizontal speed; starts true for units.
   */
  public boolean flipFlag;

  /**
   * Pre-rendered name box, sized once in the unit constructor and redrawn by drawLabel.
   */
  private Image labelImage;
  private Graphics labelGraphics;

  /**
   * Pre-rendered health box redrawn by drawLabel and drawn just above screenY by paint.
   */
  private Image healthImage;
  private Graphics healthGraphics;

  /**
   * Shown above the unit instead of its label images while phase 16 keeps bit 0x200000 set.
   */
  public int jetpackFuel;

  /**
   * Builds a kind 0 unit with a name, a palette colour index and its health. The label and health
   * images are allocated here once and redrawn by drawLabel, so changing health later needs a
   * drawLabel call to show.
   */
  public Actor(Game game, GameState world, String unitName, int color, int startX, int startY, int health, byte hits) {
    this.game = game;
    this.world = world;

    // Units use collision group 1 and start idle in phase 0.
    this.kind = 0;
    this.collisionGroup = 1;

    this.animation = GameState.unitSprite;
    this.width = this.animation.cellWidth;
    this.height = this.animation.cellHeight;
    // Bottom-centre anchor: a cell 20 wide and 24 high gives anchor 10, 23, so the origin marks
    // the bottom-centre pixel of the cell.
    this.hotX = this.anchorX = this.width >> 1;
    this.hotY = this.anchorY = this.height - 1;

    this.flags = 0;
    // Only the unit constructor sets 0x4000, which paintPip needs before it draws an overlay.
    this.flags |= 0x20;
    this.flags |= 0x4000;

    this.phase = 0;
    this.frame = 0;
    this.moveAccum = 0;

    this.lifeMillis = 0;

    this.healthChange = 0;

    this.jetpackFuel = 0;

    // Speed 1.0 in fixed point, passed to PhysicsBody below.
    this.speed = FixedMath.fromInt(1);

    this.bounceFactor = GameState.BOUNCE_LOW;

    this.flipFlag = true;

    this.label = unitName;

    this.colorIndex = color;

    // Stored relative to GameState.startTime so that every timer reads the same clock.
    this.spawnTime = System.currentTimeMillis() - GameState.startTime;

    Vector2 origin = new Vector2(FixedMath.fromInt(startX), FixedMath.fromInt(startY));
    // The body takes the start point converted to fixed point.
    this.body = new PhysicsBody(game, world, origin, this.speed);

    // Width is text width plus 3 and height 13, matching the outer border drawLabel draws from 0
    // to text width + 2 across and from 0 to 12 down.
    this.labelImage = Image.createImage(GameState.font.measureText(unitName) + 3, 13);
    this.labelGraphics = this.labelImage.getGraphics();
    // Fixed 18 by 11 box. Health text wider than about 16 pixels is clipped, not widened.
    this.healthImage = Image.createImage(18, 11);
    this.healthGraphics = this.healthImage.getGraphics();

    this.health = health;
    this.hits = hits;

    // Must run after health and hits are set, because drawLabel renders the health into healthImage.
    this.drawLabel();
  }

  /**
   * Builds an actor of the given kind with no unit slot or side. The switch fills box, sprite,
   * collision group, speed and damage; a kind with no case keeps a zero box, a null sprite and
   * speed 0. The body is created last, after kinds 5 and 10 may have rounded the start point.
   */
  public Actor(Game game, GameState world, int kind, int startX, int startY, int health, byte hits) {
    this.game = game;
    this.world = world;
    this.spawnTime = System.currentTimeMillis() - GameState.startTime;
    this.lifeMillis = 0;

    // Negative index means no unit slot and no side. paintPip only draws when sideIndex matches the
    // active unit.
    this.unitIndex = -1;
    this.sideIndex = -1;
    this.kind = kind;
    this.flags = 0;
    this.phase = 0;
    this.frame = 0;
    this.moveAccum = 0;

    this.health = health;
    this.hits = hits;

    this.cooldown = 0;
    this.healthChange = 0;
    switch(this.kind) {
      case 1: {
        this.collisionGroup = 2;

        this.anchorX = 2;
        this.anchorY = 2;
        this.width = 4;
        this.height = 4;

        this.flags |= 0x20;
        this.flags |= 0x40;

        this.animation = null;

        // For this kind the hot point, 8, 8, differs from the 2, 2 anchor.
        this.hotX = 8;
        this.hotY = 8;

        this.speed = FixedMath.fromInt(1);

        this.blastDamage = -25;

        break;
      }
      case 2: {
        this.collisionGroup = 5;

        this.anchorX = 24;
        this.anchorY = 24;
        this.width = 48;
        this.height = 48;

        this.flags |= 0x20;
        this.flags |= 0x40;

        this.animation = null;

        this.hotX = 15;
        this.hotY = 15 + 13;

        this.speed = FixedMath.fromInt(1);

        // Each blast ring takes over the camera: it becomes cameraTarget and lastShot, free camera
        // is switched off and settling starts.
        BattleScreen.cameraTarget = this;
        BattleScreen.lastShot = this;
        BattleScreen.freeCamera = false;
        BattleScreen.settling = true;
        // The blast sound plays only when the world reports more than 4 effects.
        if(this.world.effectCount() > 4) {
          this.world.playBlast();
        }

        break;
      }
      case 3:
      {
        this.collisionGroup = 5;

        this.anchorX = 50;
        this.anchorY = 50;
        this.width = 100;
        this.height = 100;

        this.flags |= 0x20;
        this.flags |= 0x40;

        this.animation = null;

        this.hotX = 32;
        this.hotY = 32 + 24;

        this.speed = FixedMath.fromInt(1);

        BattleScreen.cameraTarget = this;
        BattleScreen.lastShot = this;
        BattleScreen.freeCamera = false;
        BattleScreen.settling = true;
        if(this.world.effectCount() > 4) {
          this.world.playBlast();
        }

        break;
      }
      case 4: {
        this.collisionGroup = 5;

        this.anchorX = 60;
        this.anchorY = 60;
        this.width = 120;
        this.height = 120;

        this.flags |= 0x20;
        this.flags |= 0x40;

        this.animation = null;

        this.hotX = 32;
        this.hotY = 32 + 24;

        this.speed = FixedMath.fromInt(1);

        BattleScreen.cameraTarget = this;
        BattleScreen.lastShot = this;
        BattleScreen.freeCamera = false;
        BattleScreen.settling = true;
        if(this.world.effectCount() > 4) {
          this.world.playBlast();
        }

        break;
      }
      case 5: {
        // Group 0 is used by kinds 5 to 10 and 22; kinds 6 to 8 switch to group 3 in their update
        // phase 1.
        this.collisionGroup = 0;

        this.flags |= 0x20;
        this.flags |= 0x40;

        this.animation = GameState.groundSprite;

        this.width = this.animation.cellWidth;
        this.height = this.animation.cellHeight;
        this.hotX = this.anchorX = this.width >> 1;
        this.hotY = this.anchorY = this.height >> 1;

        this.speed = FixedMath.fromInt(1);

        // Odd coordinates are rounded up to even here, the same rounding spawnBlast uses for tile
        // positions. The terrain grid works on 2-pixel cells.
        if(startX % 2 == 1) startX++;
        if(startY % 2 == 1) startY++;
        break;
      }
      case 6: {
        this.collisionGroup = 0;

        this.width = 15;
        this.height = 14;
        this.hotX = this.anchorX = this.width >> 1;
        this.hotY = this.anchorY = this.height - 1;

        this.flags |= 0x20;
        this.flags |= 0x40;

        this.animation = null;

        this.speed = FixedMath.fromInt(1);

        break;
      }
      case 7: {
        this.collisionGroup = 0;

        this.width = 15;
        this.height = 10;
        this.hotX = this.anchorX = this.width >> 1;
        this.hotY = this.anchorY = this.height - 1;

        this.flags |= 0x20;
        this.flags |= 0x40;

        this.animation = null;

        this.speed = FixedMath.fromInt(1);

        break;
      }
      case 8: {
        this.collisionGroup = 0;

        this.width = 16;
        this.height = 16;
        this.hotX = this.anchorX = this.width >> 1;
        this.hotY = this.anchorY = this.height - 1;

        this.flags |= 0x20;
        this.flags |= 0x40;

        this.animation = null;

        this.speed = FixedMath.fromInt(1);

        break;
      }
      case 9: {
        this.collisionGroup = 0;

        this.flags |= 0x20;
        this.flags |= 0x40;

        this.animation = GameState.dirtSprite;

        this.width = this.animation.cellWidth;
        this.height = this.animation.cellHeight;
        this.hotX = this.anchorX = this.width >> 1;
        this.hotY = this.anchorY = this.height >> 1;

        this.speed = FixedMath.fromInt(1);

        break;
      }
      case 10: {
        this.collisionGroup = 0;

        this.flags |= 0x20;
        this.flags |= 0x40;

        this.animation = GameState.rockSprite;

        this.width = this.animation.cellWidth;
        this.height = this.animation.cellHeight;
        this.hotX = this.anchorX = this.width >> 1;
        this.hotY = this.anchorY = this.height >> 1;

        this.speed = FixedMath.fromInt(1);

        if(startX % 2 == 1) startX++;
        if(startY % 2 == 1) startY++;
        break;
      }
      case 12: {
        this.collisionGroup = 4;

        this.flags |= 0x20;

        this.animation = GameState.bombSprite;

        this.width = this.animation.cellWidth;
        // Height is one less than the cell and hotY equals that height, so the anchor lies on the
        // cell's last row: a 10-high cell gives height 9 and anchorY 9.
        this.height = this.animation.cellHeight - 1;
        this.hotX = this.anchorX = this.width >> 1;
        this.hotY = this.anchorY = this.height;

        this.speed = FixedMath.fromInt(1);

        this.bounceFactor = GameState.BOUNCE_LOW;
        // lifeMillis stays at the 0 set at the start of this constructor, so paint's countdown
        // test fails for this kind even though 0x20000 is set.
        this.flags |= 0x20000;
        this.blastDamage = -35;

        break;
      }
      case 13: {
        this.collisionGroup = 2;

        // No 0x20 bit is set for this kind, unlike the kinds around it.
        this.animation = GameState.smokeSprite;
        this.width = this.animation.cellWidth;
        this.height = this.animation.cellHeight;
        this.hotX = this.anchorX = this.width >> 1;
        this.hotY = this.anchorY = this.height >> 1;

        this.speed = FixedMath.fromInt(1);

        this.blastDamage = -45;

        break;
      }
      case 14: {
        this.collisionGroup = 6;

        this.flags |= 0x20;

        this.animation = GameState.sparkSprite;
        this.width = this.animation.cellWidth;
        this.height = this.animation.cellHeight;
        this.hotX = this.anchorX = this.width >> 1;
        this.hotY = this.anchorY = this.height >> 1;

        this.speed = FixedMath.fromInt(1);

        // Kinds 14 to 16 and 18 expire by the spawnTime plus lifeMillis test in update.
        this.bounceFactor = GameState.BOUNCE_HALF;
        this.lifeMillis = 3000;
        this.flags |= 0x20000;

        this.blastDamage = -45;

        break;
      }
      case 15: {
        this.collisionGroup = 6;

        this.flags |= 0x20;

        this.animation = GameState.dustSprite;
        this.width = this.animation.cellWidth;
        this.height = this.animation.cellHeight;
        this.hotX = this.anchorX = this.width >> 1;
        this.hotY = this.anchorY = this.height >> 1;

        this.speed = FixedMath.fromInt(1);

        this.bounceFactor = GameState.BOUNCE_MEDIUM;
        this.lifeMillis = 3000;
        this.flags |= 0x20000;

        this.blastDamage = -90;

        break;
      }
      case 16: {
        this.collisionGroup = 6;

        this.flags |= 0x20;

        this.animation = GameState.flameSprite;
        this.width = this.animation.cellWidth;
        this.height = this.animation.cellHeight;
        this.hotX = this.anchorX = this.width >> 1;
        this.hotY = this.anchorY = this.height >> 1;

        this.speed = FixedMath.fromInt(1);

        this.bounceFactor = GameState.BOUNCE_LOW;
        // Case 16 in update compares against lifeMillis, so the flame detonates after 3000 ms.
        this.lifeMillis = 3000;
        this.flags |= 0x20000;

        this.blastDamage = -15;

        break;
      }
      case 17: {
        this.collisionGroup = 2;

        this.flags |= 0x20;

        this.animation = GameState.arrowSprite;
        this.width = this.animation.cellWidth;
        this.height = this.animation.cellHeight;
        this.hotX = this.anchorX = this.width >> 1;
        this.hotY = this.anchorY = this.height >> 1;

        this.speed = FixedMath.fromInt(1);

        this.blastDamage = -15;

        break;
      }
      case 18: {
        this.collisionGroup = 6;

        this.flags |= 0x20;

        this.animation = GameState.crateSprite;
        this.width = this.animation.cellWidth;
        this.height = this.animation.cellHeight;
        this.hotX = this.anchorX = this.width >> 1;
        this.hotY = this.anchorY = this.height >> 1;

        this.speed = FixedMath.fromInt(1);

        this.bounceFactor = GameState.BOUNCE_HIGH;
        this.lifeMillis = 5000;
        this.flags |= 0x20000;

        this.blastDamage = -60;

        break;
      }
      case 19: {
        this.collisionGroup = 4;

        this.flags |= 0x20;

        this.animation = GameState.chainSprite;
        this.width = this.animation.cellWidth;
        this.height = this.animation.cellHeight;
        this.hotX = this.anchorX = this.width >> 1;
        this.hotY = this.anchorY = this.height;

        this.speed = FixedMath.fromInt(1);

        this.lifeMillis = 5000;
        this.flags |= 0x20000;

        this.blastDamage = -70;

        break;
      }
      case 20: {
        this.collisionGroup = 2;

        this.flags |= 0x20;

        this.animation = GameState.bubbleSprite;
        this.width = this.animation.cellWidth;
        this.height = this.animation.cellHeight;
        this.hotX = this.anchorX = this.width >> 1;
        this.hotY = this.anchorY = this.height >> 1;

        this.speed = FixedMath.fromInt(1);

        // After 500 ms kind 20 moves from phase 0 to phase 2, which resets lifeMillis to 10000.
        this.lifeMillis = 500;

        this.blastDamage = -45;

        break;
      }
      case 21: {
        this.collisionGroup = 4;

        this.flags |= 0x20;

        this.animation = GameState.coinSprite;
        this.width = this.animation.cellWidth;
        this.height = this.animation.cellHeight;
        this.hotX = this.anchorX = this.width >> 1;
        this.hotY = this.anchorY = this.height;

        this.speed = FixedMath.fromInt(1);

        this.blastDamage = -35;

        break;
      }
      case 22: {
        this.collisionGroup = 0;

        this.flags |= 0x20;
        this.flags |= 0x40;

        // No speed is assigned for this kind, so PhysicsBody receives 0.
        this.animation = GameState.planeSprite;
        this.width = this.animation.cellWidth;
        this.height = this.animation.cellHeight;
        this.hotX = this.anchorX = this.width >> 1;
        this.hotY = this.anchorY = this.height >> 1;

        break;
      }
      case 23: {
        this.collisionGroup = 2;

        this.flags |= 0x20;

        this.animation = GameState.ballSprite;
        this.width = this.animation.cellWidth;
        this.height = this.animation.cellHeight;
        this.hotX = this.anchorX = this.width >> 1;
        this.hotY = this.anchorY = this.height >> 1;

        this.speed = FixedMath.fromInt(1);

        this.blastDamage = -40;

        break;
      }
      default:
        break;
    }
    // Built after the switch so that the even-rounded startX and startY of kinds 5 and 10 are the
    // values stored.
    Vector2 origin = new Vector2(FixedMath.fromInt(startX), FixedMath.fromInt(startY));
    this.body = new PhysicsBody(game, this.world, origin, this.speed);
  }

  /**
   * Builds a kind 0 actor with only kind, speed and body set; sprite, box, label and the game and
   * world fields are left unset.
   */
  public Actor(Game game, GameState world, int startX, int startY) {
    this.kind = 0;

    // Written as a shift by 12 rather than FixedMath.fromInt, so this constructor and reset rely
    // on that format matching the one FixedMath uses.
    this.speed = 1 << 12;
    Vector2 origin = new Vector2(startX << 12, startY << 12);

    this.body = new PhysicsBody(game, world, null, this.speed);
  }

  /**
   * Reuses the actor for a new kind. Only flags, collisionGroup and origin are rewritten: phase,
   * frame, animation and box keep their old values. It also relies on body.origin being non-null.
   */
  public final void reset(int kind, int startX, int startY) {
    this.kind = kind;
    this.flags = 0;

    // Shifted straight into fixed point; speed and velocity are kept as they were.
    this.body.origin.x = startX << 12;
    this.body.origin.y = startY << 12;

    // Only kinds 1, 13, 14 and 19 set a collision group. Any other kind keeps the group it had,
    // with every flag bit cleared.
    switch(kind) {
      case 1: {
        this.collisionGroup = 2;

        this.flags |= 0x20;
        this.flags |= 0x40;

        return;
      }
      case 13: {
        this.collisionGroup = 2;

        return;
      }
      case 14: {
        this.collisionGroup = 6;

        this.flags |= 0x20;

        this.bounceFactor = GameState.BOUNCE_HALF;
        return;
      }
      case 19: {
        this.collisionGroup = 4;

        this.flags |= 0x20;
        break;
      }
      default:
        break;
    }
  }

  /**
   * Redraws both label images from label, colorIndex and health; call it after any of them change.
   * It needs the images the unit constructor creates.
   */
  public final void drawLabel() {
    // Build Rectangle
    String unitName = this.label;
    // Traced for text 30 pixels wide in a 33-wide image: nameWidth is 28, the black rectangle
    // spans x 1 to 31, the coloured fill spans x 2 to 30 and y 2 to 10, and the outer border spans
    // x 0 to 32, the image's last column.
    int nameWidth = GameState.font.measureText(unitName) - 2;
    this.labelGraphics.setColor(0x00);
    this.labelGraphics.drawRect(1, 1, nameWidth + 2,         10);
    this.labelGraphics.setColor(GameState.palette[this.colorIndex]);
    this.labelGraphics.fillRect(2, 2, nameWidth + 1,         9);
    // Drawn in the palette colour still set for the fill, not in black.
    this.labelGraphics.drawRect(0, 0, nameWidth + 1 + 2 + 1, 12);
    GameState.font.drawText(this.labelGraphics, unitName, 2, 2);

    // Health box
    String unitHealth = "" + this.health;
    int healthWidth = GameState.font.measureText(unitHealth);
    this.healthGraphics.setColor(0x00);
    // Clears the inside of the box to black first, so a shorter number leaves no old digits behind
    // the new coloured backing.
    this.healthGraphics.fillRect(1, 1, this.healthImage.getWidth() - 1,     9);
    this.healthGraphics.setColor(GameState.palette[this.colorIndex]);
    // Centres the health. In an 18-pixel box, text 6 pixels wide starts at x 9 - 3 = 6.
    this.healthGraphics.fillRect((this.healthImage.getWidth() >> 1) - (healthWidth >> 1), 2, healthWidth, 7);
    GameState.font.drawText(this.healthGraphics, unitHealth, (this.healthImage.getWidth() >> 1) - (healthWidth >> 1), 2);
    // Outer border in the palette colour, covering the whole 18 by 11 image: x 0 to 17 and y 0 to
    // 10.
    this.healthGraphics.drawRect(0, 0, this.healthImage.getWidth() - 1,     10);
  }

  /**
   * Draws the actor in this order: the disc for blast kinds, off-screen markers, sprite and weapon
   * overlay, then the name and health images for units or a countdown for timed kinds.
   */
  public final void paint(Graphics g, int screenWidth, int screenHeight) {
    // Mirror Drawing
    if((this.flags & 1) == 1)
      this.mirrored = 1;
    else
      this.mirrored = 0;

    // Blast kinds draw a white disc first; their animation is null, so nothing else is drawn for
    // them.
    if(this.kind == 2 || this.kind == 3 || this.kind == 4) {
      paintEffect(g);
    }

    // Off-screen markers for bit 0x80: a short white tick at the screen edge at screenY plus a
    // number. Past the right edge, screenX over 176, the number is the integer x minus 384, placed
    // 18 pixels left of x 176.
    if((this.flags & 0x80) == 0x80 && this.animation != null) {
      if(this.screenX > 176) {
        g.setColor(0xffffff);
        String pointCoord = "" +  ((FixedMath.toInt(this.body.origin.x) - 384));
        g.drawLine(171, this.screenY, 176, this.screenY);
        world.drawLabel(g, 176 - 18, this.screenY - 6, pointCoord, 0xffffff, false);
      }
      // Left of the screen the number is the negated x, so an actor at x -40 shows 40.
      if(this.screenX < 0) {
        g.setColor(0xffffff);
        g.drawLine(0, this.screenY, 5, this.screenY);
        String pointCoord = "" + (-FixedMath.toInt(this.body.origin.x));
        world.drawLabel(g, 5, this.screenY - 6, pointCoord, 0xffffff, false);
      }
    }

    if(this.animation != null) {

      // Sheets without a sprite take mirrored cells from one row further on, adding columns to the
      // frame field itself rather than to a copy. Sheets with a sprite mirror through the mirrored
      // argument instead.
      if(this.mirrored != 0) {
        if(this.animation.sprite == null) {
          this.frame += this.animation.columns;
        }
      }

      if(this.animation.sprite != null) {
        this.animation.drawSprite(g, this.frame, this.screenX, this.screenY, this.mirrored);
      }
      else {
        this.animation.drawFrame(g, this.frame, this.screenX, this.screenY);
      }

      // Draw Field Pip //
      if(this.kind == 0) {
        // The overlay appears only in phases 0 and 11 to 13, and not while 0x2000 is set.
        switch(this.phase) {
          case 0:
          case 11:
          case 12:
          case 13: {
            if((this.flags & 0x2000) != 0x2000) {
              paintPip(g);
            }
            break;
          }
          default:
            break;
        }
      }
      // Restores a full-screen clip before the labels are drawn.
      g.setClip(0, 0, screenWidth, screenHeight);
    }

    // Draw Label //
    if(this.kind == 0
      && (this.flags & 0x400) != 0x400
      && (this.flags & 0x800) != 0x800) {
      // The label is hidden while bits 0x400 or 0x800 are set; those are the dying states set in
      // phase 4 and phase 5 of update. labelMode 0 shows both the name and the health, 1 shows only
      // the health, and 2 shows only the name.
      if((this.flags & 0x2000) != 0x2000 && this.animation != null) {
        if((this.flags & 0x200000) != 0x200000) {
          int nameWidth = 0;
          if(GameState.labelMode == 0 || GameState.labelMode == 2) {
            nameWidth = this.labelImage.getWidth();
            // Both images are centred on screenX + 10. The name sits 26 pixels above screenY and
            // the health box 11 above, so the 13-high name image ends before the health box
            // starts.
            g.drawImage(this.labelImage, this.screenX + 10 - (nameWidth >> 1), this.screenY - 10 - 16, 0x0);
          }
          if(GameState.labelMode == 0 || GameState.labelMode == 1) {
            int healthWidth = this.healthImage.getWidth();
            g.drawImage(this.healthImage, this.screenX + 10 - (healthWidth >> 1), this.screenY - 10 - 1, 0x0);
          }
          return;
        }
        // While bit 0x200000 is set (phase 16), the jetpack fuel is shown instead of the label images.
        world.drawLabel(g, this.screenX - 5, this.screenY - 10 - 3, "" + this.jetpackFuel, 0xffffff, false);
        return;
      }
    }
    else if((this.lifeMillis != 0) && this.animation != null && (this.flags & 0x20000) == 0x20000) {
      // Remaining seconds before the timed actor expires
      String secondsLeft = "" + ((this.lifeMillis + 1 - (System.currentTimeMillis() - GameState.startTime - this.spawnTime)) / 1000L);
      // Integer division truncates: with lifeMillis 3000 and 1200 ms elapsed the text is (3000 + 1
      // - 1200) / 1000 = 1 while 1.8 s remain.
      int textWidth = GameState.font.measureText(secondsLeft);
      // Centred over the sprite cell, then moved 4 pixels left.
      world.drawLabel(g, this.screenX + (this.animation.cellWidth >> 1) - (textWidth >> 1) - 4, this.screenY - 10 - 3, secondsLeft, 0xffffff, false);
    }
  }

  /**
   * Draws the current weapon's overlay cell next to the unit. It draws only when 0x4000 is set and
   * this unit's side and slot are the current ones.
   */
  private void paintPip(Graphics g) {
    // Draw Weapon Offset
    if((this.flags & 0x4000) != 0x4000)
      return;

    SpriteSheet overlay = null;
    this.pipIndex = 0;
    // The check reads GameState.sides at currentSideIndex, so currentSideIndex has to be a valid side index
    // whenever a kind 0 actor paints.
    if(this.sideIndex == BattleScreen.currentSideIndex && this.unitIndex == GameState.sides[BattleScreen.currentSideIndex].currentIndex) {
      // Each test overwrites the one before, so the last passing threshold wins. Angle 30 passes
      // -90, -54, -18 and 18 but not 54, giving index 1; angles below -90 leave index 0.
      if(BattleScreen.angle >= -90) this.pipIndex = 4;
      if(BattleScreen.angle > -54) this.pipIndex = 3;
      if(BattleScreen.angle > -18) this.pipIndex = 2;
      if(BattleScreen.angle > 18) this.pipIndex = 1;
      if(BattleScreen.angle > 54) this.pipIndex = 0;
      int offsetX = 0;
      int offsetY = 0;
      // The active weapon number picks the overlay sheet and a pixel offset from screenX and
      // screenY; numbers without a case draw nothing.
      switch(GameState.sides[BattleScreen.currentSideIndex].activeWeapon) {
        case 7:
        case 9: {
          overlay = GameState.pipeSprite;
          offsetY += 3;
          offsetX -= 2;
          if(this.mirrored != 0) {
            offsetX += 6;
          }
          break;
        }
        case 14: {
          offsetY += 7;
          overlay = GameState.sparkSprite;
          if(this.mirrored != 0) {
            offsetX += 3;
            // Mirrored overlays read their cells in reverse: with 5 columns, index 1 becomes 4.
            this.pipIndex = (byte)(overlay.columns - this.pipIndex);
          }
          break;
        }
        case 15: {
          offsetY += 7;
          overlay = GameState.flameSprite;
          if(this.mirrored != 0) {
            offsetX += 3;
            this.pipIndex = (byte)(overlay.columns - this.pipIndex);
          }
          break;
        }
        case 17: {
          offsetY += 7;
          overlay = GameState.crateSprite;
          if(this.mirrored != 0) {
            offsetX += 3;
            this.pipIndex = (byte)(overlay.columns - this.pipIndex);
          }
          break;
        }
        case 18: {
          offsetY += 7;
          overlay = GameState.dustSprite;
          if(this.mirrored != 0) {
            offsetX += 5;
            this.pipIndex = (byte)(overlay.columns - this.pipIndex);
          }
          break;
        }
        case 26: {
          overlay = GameState.ropeSprite;
          offsetY += 3;
          offsetX -= 1;
          if(this.mirrored != 0) {
            offsetX += 3;
          }
          break;
        }
        case 39: {
          offsetY += 7;
          offsetX += 3;
          overlay = GameState.chainSprite;
          // This weapon and the next always show cell 0, whatever the angle.
          this.pipIndex = 0;
          if(this.mirrored != 0) {
            offsetX += 5;
          }
          break;
        }
        case 40: {
          overlay = GameState.bombSprite;
          offsetY += 9;
          this.pipIndex = 0;
          if(this.mirrored != 0) {
            offsetX += 4;
          }
          break;
        }
        default:
          break;
      }
      if(overlay == null)
        return;

      if(overlay.sprite != null) {
        overlay.drawSprite(g, this.pipIndex, this.screenX + offsetX, this.screenY + offsetY, this.mirrored);
      }
      else {
        overlay.drawFrame(g, this.pipIndex, this.screenX + offsetX, this.screenY + offsetY);
      }
    }
  }

  /**
   * Changes phase and restarts the frame table, with three guards. Phase 99 never changes here,
   * and units flagged 0x400 or 0x800 are frozen. Requesting the current phase keeps frameIndex, so
   * a phase can be requested every tick without restarting its animation. Code that must get past
   * these guards assigns phase directly.
   */
  public final void setPhase(int destPhase) {
    if(this.phase == 99)
      return;
    if((this.flags & 0x400) == 0x400 || (this.flags & 0x800) == 0x800)
      return;
    if(this.phase != destPhase) {
      this.frameIndex = 0;
      this.phase = destPhase;
    }
  }

  /**
   * Advances the actor one tick. It first handles a drop below the ground line, then clears 0x8000
   * and runs the kind's phase. px and py are the origin in whole pixels, read before any state
   * moves the body.
   */
  public final void update(Battlefield battlefield) {
    int px = FixedMath.toInt(this.body.origin.x);
    int py = FixedMath.toInt(this.body.origin.y);
    // Fell below the ground line
    if(py >= TileMap.groundY + 5 && this.kind != 11
     && (this.flags & 0x800) != 0x800
     && this.kind != 5 && this.kind != 10) {
      this.flags |= 8;
      this.flags |= 0x20;
      this.flags |= 0x40;
      this.flags &= ~0x1000;
      if(this.kind == 0) {
        // healthChange must hold minus the health while updateTeamHealth runs; it is set back to 0
        // right after.
        this.healthChange = -this.health;
        this.game.battleScreen.updateTeamHealth(this, this.sideIndex);
        this.setPhase(5);
      }
      this.healthChange = 0;
      this.health = 0;
      this.animation = null;
      return;
    }
    this.flags &= ~0x8000;

    switch(this.kind) {
      case 0: {
        // A set 0x200 bit moves a unit into phase 3 unless it is dying, dead or has 0x10000 set.
        if((this.flags & 0x200) == 0x200 && (this.flags & 0x400) != 0x400
          && (this.flags & 0x800) != 0x800 && (this.flags & 0x10000) != 0x10000) {
          this.setPhase(3);
        }
        // Cleared every tick, so the fuel readout shows only while phase 16 sets the bit again
        // below.
        this.flags &= ~0x200000;
        switch(this.phase) {
          case 0: {
            // Idle has a single frame, so frameIndex is held at 0.
            this.frameLimit = 0;
            if(this.frameIndex > this.frameLimit)
              this.frameIndex = 0;
            this.frame = GameState.idleFrames[this.frameIndex];
            break;
          }
          case 1: {
            // Horizontal velocity 120 toward the facing side, leftward when bit 1 is set, with six
            // walk frames stepped every 80 ms.
            this.flags |= 0x8000;
            if((this.flags & 1) == 1)
              this.body.velocity.x = -FixedMath.fromInt(120);
            else
              this.body.velocity.x = FixedMath.fromInt(120);
            this.animTicks += game.frameTime;
            if(this.animTicks > 80) {
              this.animTicks = 0;
              this.frameIndex++;
            }
            this.frameLimit = 5;
            if(this.frameIndex > this.frameLimit)
              this.frameIndex = 0;
            this.frame = GameState.walkFrames[this.frameIndex];
            break;
          }
          case 2: {
            // A unit with a side of 4 or more gets zero velocity from aimAt(0, 0), has bit 2
            // forced and returns to idle.
            if(this.sideIndex >= 4) {
              this.aimAt(FixedMath.fromInt(0), FixedMath.fromInt(0));
              this.flags |= 2;
              this.setPhase(0);
              break;
            }
            this.flags |= 0x8000;
            this.animTicks += game.frameTime;
            if(this.animTicks > 80) {
              this.animTicks = 0;
              this.frameIndex++;
            }
            this.frameLimit = 2;
            if(this.frameIndex > this.frameLimit)
              this.frameIndex = 0;
            this.frame = GameState.runFrames[this.frameIndex];
            if((this.flags & 2) == 2)
              this.setPhase(0);
            break;
          }
          case 3: {
            // Reached from the 0x200 test above; it clears 0x10000 so a later jump starts clean.
            this.animTicks += game.frameTime;
            if(this.animTicks > 80) {
              this.animTicks = 0;
              this.frameIndex++;
            }

            this.flags &= ~0x10000;
            this.flags |= 0x8000;
            // While bit 2 is clear the unit faces its horizontal motion and steps climbFrames by
            // distance. stepRate is |vx| scaled by 600 * 1024, and moveAccum gains timeStep times
            // that rate, so a faster unit reaches 80 sooner.
            if((this.flags & 2) != 2) {
              if(FixedMath.toInt(this.body.velocity.x) <= 0)
                this.flags |= 1;
              else
                this.flags &= ~1;

              int stepRate = FixedMath.divide(FixedMath.abs(this.body.velocity.x), 600 * 1024);
              this.moveAccum += FixedMath.toInt(FixedMath.multiply(FixedMath.fromInt(game.battleScreen.timeStep), stepRate));
              if(this.moveAccum > 80) {
                this.frameIndex++;
                this.moveAccum = 0;
              }
              if(this.frameIndex > 7) {
                this.frameIndex = 0;
              }
              this.frame = GameState.climbFrames[this.frameIndex];
            }
            else {
              this.frameLimit = 0;
              if(this.frameIndex > this.frameLimit)
                this.frameIndex = 0;
              this.frame = GameState.idleFrames[this.frameIndex];
            }
            // Comes to rest only when both velocity components round to 0 and bit 2 is set. A unit
            // with health 0 or less goes to the death phase instead of idle.
            if(FixedMath.toInt(this.body.velocity.x) == 0 && FixedMath.toInt(this.body.velocity.y) == 0 && (this.flags & 2) == 2) {
              this.flags &= ~0x200;
              if(this.health <= 0) {
                this.flags |= 8;
                this.setPhase(4);
                break;
              }
              this.setPhase(0);
            }
            break;
          }
          case 4: {
            this.healthChange = 0;
            this.animTicks += game.frameTime;
            if(this.animTicks > 80) {
              this.animTicks = 0;
              this.frameIndex++;
            }

            this.flags |= 0x8000;
            // Switches to the explosion sheet and recomputes box and bottom-centre anchor from its
            // cells; the 0x400 bit then freezes setPhase.
            this.animation = GameState.explodeSprite;
            this.flags &= ~1;
            this.mirrored = 0;

            this.width = this.animation.cellWidth;
            this.height = this.animation.cellHeight;
            this.hotX = this.anchorX = this.width >> 1;
            this.hotY = this.anchorY = this.height - 1;
            this.flags |= 0x400;

            this.frameLimit = 13;
            // The crater is made once, on the tick frameIndex reaches 8. frameIndex is capped at
            // 13 afterwards, which keeps the dieFrames lookup in range.
            if(this.frameIndex == 8 && this.animTicks == 0) {
              // The crater goes 5 pixels above the origin (-15 + 10), using blast kind 2.
              this.spawnBlast(FixedMath.toInt(this.body.origin.x), FixedMath.toInt(this.body.origin.y) - 15 + 10, (byte)2);
            }
            if(this.frameIndex > this.frameLimit) {
              // Assigned directly because setPhase refuses any change once 0x400 is set;
              // frameIndex is held at 13, the last dieFrames index read here.
              this.phase = 5;
              this.frameIndex = 13;
            }
            this.frame = GameState.dieFrames[this.frameIndex];
            break;
          }
          case 5: {
            this.healthChange = 0;
            this.flags &= ~0x8000;
            // 0x800 marks the unit dead: setPhase ignores it and paint hides its label. The body
            // stays drawn unless it lies below the ground line.
            this.flags |= 0x800;
            this.flags &= ~0x40;
            this.frame = GameState.dieFrames[13];
            if(py >= TileMap.groundY + 5) {
              this.animation = null;
            }
            break;
          }
          case 6: {
            this.animTicks += game.frameTime;
            if(this.animTicks > 80) {
              this.animTicks = 0;
              this.frameIndex++;
            }
            this.flags |= 0x8000;
            // The same three run frames as phase 2, without the side check.
            this.frameLimit = 2;
            if(this.frameIndex > this.frameLimit)
              this.frameIndex = 0;
            this.frame = GameState.runFrames[this.frameIndex];
            if((this.flags & 2) == 2)
              this.setPhase(0);
            break;
          }
          case 7: {
            this.animTicks += game.frameTime;
            if(this.animTicks > 80) {
              this.animTicks = 0;
              this.frameIndex++;
            }
            this.flags |= 0x8000;
            this.frameLimit = 7;
            if(this.frameIndex > this.frameLimit)
              this.frameIndex = 0;
            this.frame = GameState.climbFrames[this.frameIndex];
            // Once bit 2 is set the unit moves to phase 8, which picks the next phase from the
            // last frame shown.
            if((this.flags & 2) == 2)
              this.setPhase(8);
            break;
          }
          case 8: {
            this.flags |= 0x8000;
            // A climbFrames value below 7 leads to phase 9, anything else to phase 10.
            if(this.frame < 7) {
              this.setPhase(9);
              break;
            }
            this.setPhase(10);
            break;
          }
          case 9: {
            this.animTicks += game.frameTime;
            if(this.animTicks > 80) {
              this.animTicks = 0;
              this.frameIndex++;
            }
            this.flags |= 0x8000;
            // 0x10000 blocks the 0x200 test at the top of the kind 0 branch; phase 3 clears it
            // again.
            this.flags |= 0x10000;
            this.frameLimit = 3;
            if(FixedMath.toInt(this.body.velocity.x) <= 0)
              this.flags |= 1;
            else
              this.flags &= ~1;
            if(this.frameIndex > this.frameLimit)
              this.frameIndex = 0;
            this.frame = GameState.jumpFrames[this.frameIndex];
            // While bit 2 is clear and downward speed is 10 or more, nothing else happens.
            // Otherwise flipFlag toggles: when true it turns false only if |vx| exceeds 10, and
            // when false it always turns back to true.
            if((this.flags & 2) != 2 && FixedMath.toInt(this.body.velocity.y) >= 10)
              break;
            if(this.flipFlag) {
              if(FixedMath.toInt(this.body.velocity.x) >= -10 && FixedMath.toInt(this.body.velocity.x) <= 10)
                break;
              this.flipFlag = false;
              break;
            }
            this.flipFlag = true;
            break;
          }
          case 10: {
            this.animTicks += game.frameTime;
            if(this.animTicks > 80) {
              this.animTicks = 0;
              this.frameIndex++;
            }
            this.flags |= 0x8000;

            this.frameLimit = 7;
            // Plays the eight fall frames once, then returns to idle.
            if(this.frameIndex > this.frameLimit) {
              this.frameIndex = 0;
              this.setPhase(0);
            }
            this.frame = GameState.fallFrames[this.frameIndex];
            break;
          }
          case 11: {
            this.flags |= 0x8000;
            this.frameLimit = 3;
            this.animTicks += game.frameTime;
            if(this.animTicks > 80) {
              this.animTicks = 0;
              this.frameIndex++;
            }
            // After four frames the unit vanishes: animation becomes null and 0x40 is set.
            if(this.frameIndex > this.frameLimit) {
              this.setPhase(12);
              this.animation = null;
              this.flags |= 0x40;
            }
            this.frame = 0;
            break;
          }
          case 12: {
            this.flags |= 0x8000;
            this.frameLimit = 8;
            this.animTicks += game.frameTime;
            if(this.animTicks > 80) {
              this.animTicks = 0;
              this.frameIndex++;
            }
            // The move to the target repeats on every tick while frameIndex is 2, about 80 ms,
            // while the unit is hidden.
            if(this.frameIndex == 2) {
              this.body.origin.x = this.targetX;
              this.body.origin.y = this.targetY;
            }
            // At the end a kind 9 effect is spawned at the new position and 0x4000 is cleared, so
            // paintPip draws no overlay afterwards; no later step sets the bit again.
            if(this.frameIndex > this.frameLimit) {
              this.setPhase(13);
              this.flags &= ~0x4000;
              Actor child = new Actor(this.game, this.world, 9, FixedMath.toInt(this.body.origin.x), FixedMath.toInt(this.body.origin.y), 0, (byte)0);
              // battlefield may be null, in which case the child is built but not added.
              if(battlefield != null) {
                battlefield.addUnit(child);
              }
            }
            this.frame = 0;
            break;
          }
          case 13: {
            this.flags |= 0x8000;
            this.frameLimit = 5;
            this.animTicks += game.frameTime;
            if(this.animTicks > 80) {
              this.animTicks = 0;
              this.frameIndex++;
            }
            // The sprite returns at frameIndex 3, and idle resumes after frame 5.
            if(this.frameIndex == 3) {
              this.animation = GameState.unitSprite;
              this.flags &= ~0x40;
            }
            if(this.frameIndex > this.frameLimit) {
              this.setPhase(0);
            }
            this.frame = 0;
            break;
          }
          case 14: {
            this.animTicks += game.frameTime;
            if(this.animTicks > 80) {
              this.animTicks = 0;
              this.frameIndex++;
            }
            this.flags |= 0x8000;

            // Negative vy uses hurtFrames; otherwise runFrames.
            if(FixedMath.toInt(this.body.velocity.y) >= 0) {
              this.frameLimit = 2;
              if(this.frameIndex > this.frameLimit)
                this.frameIndex = 0;
              this.frame = GameState.runFrames[this.frameIndex];
            }
            else {
              this.frameLimit = 7;
              if(this.frameIndex > this.frameLimit)
                this.frameIndex = 0;
              this.frame = GameState.hurtFrames[this.frameIndex];
            }
            if((this.flags & 2) == 2)
              this.setPhase(0);
            break;
          }
          case 15: {
            this.flags |= 0x8000;
            this.animTicks += game.frameTime;
            if(this.animTicks > 80) {
              this.animTicks = 0;
              this.frameIndex++;
            }
            // Frames 0 and 1 show cell 20. At frameIndex 2, vy is set to -140 on each tick of that
            // frame. After that, cell 21 shows until bit 2 is set.
            if(this.frameIndex < 2) {
              this.frame = 20;
              break;
            }
            if(this.frameIndex == 2) {
              this.body.velocity.y = FixedMath.fromInt(-140);
              break;
            }
            this.frame = 21;
            // While vy is negative, a burst of six rise sounds plays each time cooldown passes 20
            // ms.
            if(this.body.velocity.y < 0) {
              this.cooldown += game.frameTime;
              if(this.cooldown > 20) {
                this.cooldown = 0;
                this.world.playRise(0, 1);
                this.world.playRise(0, 2);
                this.world.playRise(0, 1);
                this.world.playRise(0, 2);
                this.world.playRise(0, 1);
                this.world.playRise(0, 2);
              }
            }
            if((this.flags & 2) == 2)
              this.setPhase(0);
            break;
          }
          case 16: {
            this.flags |= 0x8000;
            // Sets 0x200000 so paint shows jetpackFuel; the bit is cleared again at the top of
            // every kind 0 update.
            this.flags |= 0x200000;
            break;
          }
          case 99: {
            this.animTicks += game.frameTime;
            if(this.animTicks > 80) {
              this.animTicks = 0;
              this.frameIndex++;
            }
            // When bit 2 is set, the unit is launched again by aimAt(60, 90), giving about zero x
            // velocity and a negative y. frameIndex then holds at spin frame 2.
            if((this.flags & 2) == 2) {
              this.flags &= ~2;
              this.frameIndex = 0;
              this.aimAt(FixedMath.fromInt(60), FixedMath.fromInt(90));
            }
            this.frameLimit = 2;
            if(this.frameIndex > this.frameLimit)
              this.frameIndex = 2;
            this.frame = GameState.spinFrames[this.frameIndex];
            break;
          }
          default:
            break;
        }
        return;
      }
      case 1: {
        switch(this.phase) {
          case 0: {
            this.flags |= 0x8000;
            // Waits for contact bit 4 or bit 0x80 before exploding.
            if((this.flags & 4) == 4 || (this.flags & 0x80) == 0x80) {
              this.phase = 1;
            }
            break;
          }
          case 1: {
            this.flags |= 0x8000;
            this.flags |= 8;

            if(px < 0) px = 0;
            // Clamps the blast point into the map, at most 765 in x and not below 0. This keeps
            // spawnBlast's chunk index from going negative or past the last chunk.
            if(px > 255 + 255 + 255) px = 255 + 255 + 255;
            if(py < 0) py = 0;

            // The blast comes one tick after the trigger; phase 2 then waits for 0x800.
            this.spawnBlast(px, py, (byte)2);

            this.phase = 2;
            break;
          }
          case 2: {
            this.flags |= 0x8000;
            if((this.flags & 0x800) == 0x800) {
              this.phase = 3;
            }
            break;
          }
          default:
            break;
        }
        return;
      }
      case 2:
      case 3:
      case 4: {
        switch(this.phase) {
          case 0: {
            this.flags |= 0x8000;
            // Advances one frame per update, not per elapsed time. 0x200 is set from the third
            // frame, and after frame 5 the ring sets 8 and stops. paintEffect shows the disc only
            // for frames 0 to 3.
            if(this.frame >= 2) this.flags |= 0x200;
            this.frame++;
            if(this.frame > 5) {
              this.flags |= 8;
              this.phase = 1;
            }
            break;
          }
          default:
            break;
        }
        return;
      }
      // Kinds 5 and 10 have no behaviour in update.
      case 5:
        return;
      case 6:
      case 7:
      case 8: {
        switch(this.phase) {
          case 0: {
            this.flags |= 0x8000;
            this.animTicks += game.frameTime;
            if(this.animTicks > 80) {
              this.animTicks = 0;
              this.frameIndex++;
            }
            this.frameLimit = 3;
            // Kinds 6 to 8 spend four frames with no sheet, then take the weapon, tool or energy
            // crate sheet by kind.
            if(this.frameIndex > this.frameLimit) {
              this.setPhase(1);
              if(this.kind == 6)
                this.animation = GameState.weaponCrateSprite;
              else if(this.kind == 7)
                this.animation = GameState.toolCrateSprite;
              else
                this.animation = GameState.energyCrateSprite;
            }
            this.frame = 0;
            break;
          }
          case 1: {
            this.flags |= 0x8000;
            this.frame = 0;
            // Group 3 and 0x40 cleared; once bit 2 is set, the tick ends with 0x8000 clear.
            this.collisionGroup = 3;
            this.flags &= ~0x40;
            if((this.flags & 2) == 2) {
              this.flags &= ~0x8000;
            }
            break;
          }
          // No step in this class sets phase 2 for these kinds; when set elsewhere, it cuts a kind
          // 4 blast where the actor stands.
          case 2: {
            this.flags |= 8;
            this.spawnBlast(px, py, (byte)4);
            this.setPhase(3);
            break;
          }
          default:
            break;
        }
        return;
      }
      case 9: {
        switch(this.phase) {
          case 0: {
            this.animTicks += game.frameTime;
            if(this.animTicks > 80) {
              this.animTicks = 0;
              this.frameIndex++;
            }

            this.frameLimit = 5;
            // Six spawnFrames, then the effect sets bit 8 and drops its sheet.
            if(this.frameIndex > this.frameLimit) {
              this.setPhase(1);
              this.flags |= 8;
              this.animation = null;
            }
            this.frame = GameState.spawnFrames[this.frameIndex];
            break;
          }
          default:
            break;
        }
        return;
      }
      case 10:
        return;
      case 12: {
        switch(this.phase) {
          case 0: {
            // Frames roll with horizontal speed and are wrapped into 0 to 7 here, because
            // advanceFrame(false) does not wrap.
            if(this.body.velocity.x == 0) {
              this.flags &= ~0x8000;
            }
            else {
              this.flags |= 0x8000;
              this.advanceFrame(false);
              if(this.frame > 7) this.frame = 0;
              if(this.frame < 0) this.frame = 7;
            }
            // Once 0x200 is set the actor blinks: every 240 ms the frame moves between the first
            // eight cells and the next eight. Starting from hits 0, the blast comes after 8
            // blinks, about 1.9 s; hits must start below 8 for that count to end.
            if((this.flags & 0x200) == 0x200) {
              this.flags |= 0x8000;
              this.animTicks += game.frameTime;
              if(this.animTicks > 240) {
                this.animTicks = 0;
                if(this.frame > 7)
                  this.frame -= 8;
                else
                  this.frame += 8;
                if(++this.hits == 8)
                  this.setPhase(2);
              }
            }
            break;
          }
          case 2: {
            this.flags |= 0x8000;
            this.flags |= 8;
            this.spawnBlast(px, py, (byte)3);
            // Phase 6 has no case here, so the actor does nothing more after its blast.
            this.setPhase(6);
            break;
          }
          default:
            break;
        }
        return;
      }
      case 13: {
        switch(this.phase) {
          case 0: {
            this.flags |= 0x8000;
            if((this.flags & 4) == 4) {
              this.phase = 1;
              break;
            }
            // computeAngle returns degrees; shifting by 12 and dividing by 184320, which is 45 <<
            // 12, leaves the 45-degree sector. For example, 100 degrees gives sector 2.
            this.setDirectionFrame(FixedMath.divide(this.computeAngle() << 12, 184320) >> 12);
            break;
          }
          case 1: {
            this.flags |= 0x8000;
            this.flags |= 8;
            this.spawnBlast(px, py, (byte)3);
            this.phase = 2;
            break;
          }
          case 2: {
            this.flags |= 0x8000;
            if((this.flags & 0x800) == 0x800) {
              this.phase = 3;
            }
            break;
          }
          default:
            break;
        }
        return;
      }
      case 14: {
        switch(this.phase) {
          case 0: {
            this.advanceFrame(true);
            // Rolls with its speed until lifeMillis has passed since spawn, then makes a kind 3
            // blast and waits for 0x800.
            if(System.currentTimeMillis() - GameState.startTime - this.spawnTime >= this.lifeMillis) {
              this.phase = 2;
            }
            break;
          }
          case 2: {
            this.flags |= 0x8000;
            this.flags |= 8;
            this.spawnBlast(px, py, (byte)3);
            this.phase = 3;
            break;
          }
          case 3: {
            this.flags |= 0x8000;
            if((this.flags & 0x800) == 0x800) {
              this.phase = 4;
            }
            break;
          }
          default:
            break;
        }
        return;
      }
      case 15: {
        switch(this.phase) {
          case 0: {
            this.flags |= 0x8000;
            this.advanceFrame(true);
            // At the time limit the countdown is hidden and the roll goes on 1800 ms longer, so
            // with 3000 ms the kind 4 blast comes 4800 ms after spawn.
            if(System.currentTimeMillis() - GameState.startTime - this.spawnTime >= this.lifeMillis) {
              this.phase = 2;
              this.flags &= ~0x20000;
            }
            break;
          }
          case 2: {
            this.flags |= 0x8000;
            this.advanceFrame(true);
            if(System.currentTimeMillis() - GameState.startTime - this.spawnTime >= 1800 + this.lifeMillis) {
              this.flags |= 8;
              this.spawnBlast(px, py, (byte)4);
              this.phase = 3;
            }
            break;
          }
          case 3: {
            this.flags |= 0x8000;
            if((this.flags & 0x800) == 0x800) {
              this.phase = 4;
            }
            break;
          }
          default:
            break;
        }
        return;
      }
      case 16: {
        switch(this.phase) {
          case 0: {
            this.advanceFrame(true);
            if(System.currentTimeMillis() - GameState.startTime - this.spawnTime >= this.lifeMillis) {
              this.phase = 2;
            }
            break;
          }
          case 2: {
            this.flags |= 0x8000;
            this.flags |= 8;
            // Rounded here as well so the children start at the same even point plus 2 as the
            // blast.
            if(px % 2 == 1) px++;
            if(py % 2 == 1) py++;
            this.spawnBlast(px, py, (byte)2);
            // Scatters five kind 17 children. Java's % keeps the dividend's sign, so x speed falls
            // in -99..99 on one branch and -49..49 on the other, and y speed falls in -199..-1.
            for(int i = 0; i < 5; i++) {
              Actor child = new Actor(this.game, this.world, 17, px + 2, py, 1, (byte)0);
              if(this.world.random.nextInt() % 2 == 0)
                child.body.velocity.x = FixedMath.fromInt(this.world.random.nextInt() % 100);
              else
                child.body.velocity.x = FixedMath.fromInt(-this.world.random.nextInt() % 50);
              child.body.velocity.y = FixedMath.fromInt(-100 - this.world.random.nextInt() % 100);
              if(battlefield != null) {
                battlefield.addUnit(child);
              }
            }
            this.phase = 3;
            break;
          }
          case 3: {
            this.flags |= 0x8000;
            if((this.flags & 0x800) == 0x800) {
              this.phase = 4;
            }
            break;
          }
          default:
            break;
        }
        return;
      }
      case 17: {
        switch(this.phase) {
          case 0: {
            this.flags |= 0x8000;
            // Waits for contact, then makes a kind 2 blast.
            if((this.flags & 4) == 4) {
              this.phase = 2;
            }
            break;
          }
          case 2: {
            this.flags |= 0x8000;
            this.flags |= 8;
            this.spawnBlast(px, py, (byte)2);
            this.phase = 3;
            break;
          }
          case 3: {
            this.flags |= 0x8000;
            if((this.flags & 0x800) == 0x800) {
              this.phase = 4;
            }
            break;
          }
          default:
            break;
        }
        return;
      }
      case 18: {
        switch(this.phase) {
          case 0: {
            this.advanceFrame(true);
            // collisionGroup == 2 marks a child copy. Copies ignore the timer and only burst on
            // contact (bit 4). Copies also skip the second split, so bursting stops after one generation.
            if(this.collisionGroup != 2 && System.currentTimeMillis() - GameState.startTime - this.spawnTime >= this.lifeMillis) {
              this.phase = 2;
            }
            if((this.flags & 4) == 4 && this.collisionGroup == 2) {
              this.phase = 2;
            }
            break;
          }
          case 2: {
            this.flags |= 0x8000;
            this.flags |= 8;
            if(this.collisionGroup != 2) {
              // Burst into smaller copies
              for(int i = 0; i < 5; i++) {
                Actor child = new Actor(this.game, this.world, 18, px + 2, py, 1, (byte)0);
                if(this.world.random.nextInt() % 2 == 0)
                  child.body.velocity.x = FixedMath.fromInt(this.world.random.nextInt() % 100);
                else
                  child.body.velocity.x = FixedMath.fromInt(-this.world.random.nextInt() % 50);
                // By the same sign rule y speed here falls in -399..-1; the copies get lifeMillis
                // 0, so they show no countdown.
                child.body.velocity.y = FixedMath.fromInt(-200 - this.world.random.nextInt() % 200);
                child.collisionGroup = 2;
                child.lifeMillis = 0;
                if(battlefield != null) {
                  battlefield.addUnit(child);
                }
              }
            }
            this.spawnBlast(px, py, (byte)3);
            this.phase = 3;
            break;
          }
          case 3: {
            this.flags |= 0x8000;
            if((this.flags & 0x800) == 0x800) {
              this.phase = 4;
            }
            break;
          }
          default:
            break;
        }
        return;
      }
      case 19: {
        switch(this.phase) {
          case 0: {
            this.flags |= 0x8000;
            // Frames alternate between 1 and 2 every 80 ms until the 5000 ms run out.
            if(this.collisionGroup != 2 && System.currentTimeMillis() - GameState.startTime - this.spawnTime >= this.lifeMillis) {
              this.phase = 2;
            }
            this.animTicks += game.frameTime;
            if(this.animTicks > 80) {
              this.animTicks = 0;
              if(this.frame == 1)
                this.frame = 2;
              else
                this.frame = 1;
            }
            break;
          }
          case 2: {
            this.flags |= 0x8000;
            this.flags |= 8;
            this.spawnBlast(px, py, (byte)3);
            this.phase = 3;
            break;
          }
          case 3: {
            this.flags |= 0x8000;
            if((this.flags & 0x800) == 0x800) {
              this.phase = 4;
            }
            break;
          }
          default:
            break;
        }
        return;
      }
      case 20: {
        switch(this.phase) {
          case 0: {
            // While in phase 0 it cycles through every cell of its sheet; contact or the end of
            // lifeMillis moves it to phase 2.
            this.flags &= ~0x40;
            this.flags |= 0x8000;
            this.flags &= ~0x40000;
            if((this.flags & 4) == 4) {
              this.phase = 2;
              break;
            }
            this.frame++;
            if(this.frame == this.animation.columns * this.animation.rows) {
              this.frame = 0;
            }
            if(System.currentTimeMillis() - GameState.startTime - this.spawnTime >= this.lifeMillis) {
              this.phase = 2;
              this.lifeMillis = 10000;
            }
            break;
          }
          case 1: {
            this.flags |= 0x8000;
            this.flags |= 8;
            this.spawnBlast(px, py, (byte)3);
            this.phase = 3;
            break;
          }
          // Times here count from spawn, not from entering the phase. With the defaults it enters
          // at 500 ms, shows the countdown after 7000 ms, and at 10000 ms returns to phase 0 with
          // lifeMillis 1000000, so phase 0's timer cannot fire for 1000 s. Contact here leads to
          // phase 1 and a kind 3 blast.
          case 2: {
            this.flags |= 0x8000;
            this.flags |= 0x40;
            this.flags |= 0x40000;
            this.setDirectionFrame(FixedMath.divide(this.computeAngle() << 12, 184320) >> 12);
            if(System.currentTimeMillis() - GameState.startTime - this.spawnTime > 7000L) {
              this.flags |= 0x20000;
            }
            if(System.currentTimeMillis() - GameState.startTime - this.spawnTime >= this.lifeMillis) {
              this.phase = 0;
              this.lifeMillis = 1000000;
              this.flags &= ~0x20000;
            }
            if((this.flags & 4) == 4) {
              this.phase = 1;
            }
            break;
          }
          case 3: {
            this.flags |= 0x8000;
            if((this.flags & 0x800) == 0x800) {
              this.phase = 4;
            }
            break;
          }
          default:
            break;
        }
        return;
      }
      case 21: {
        switch(this.phase) {
          case 0: {
            if((this.flags & 0x200) == 0x200) {
              this.setPhase(1);
            }
            break;
          }
          case 1: {
            this.flags |= 8;
            this.spawnBlast(px, py, (byte)4);
            this.setPhase(2);
            break;
          }
          default:
            break;
        }
        return;
      }
      case 22: {
        switch(this.phase) {
          case 0: {
            this.flags |= 0x8000;
            if((this.flags & 4) == 4) {
              this.phase = 1;
            }
            // Moving right, the carrier is spent past x 584; moving left it is mirrored and is
            // spent below x -200.
            if(this.body.velocity.x > 0) {
              this.frame = 0;
              if(this.body.origin.x > FixedMath.fromInt(584)) {
                this.flags |= 8;
                this.setPhase(2);
              }
              // Release a drop early enough for it to land on the target
              int launchSpeed = FixedMath.fromInt(100);
              // Time to fall from the plane to markerY, from y = g t² / 2, so t² = 2Δy / g.
              // Horizontal drift is 100 × t plus a 100-pixel margin. For example, a drift of 300
              // with markerX 400 releases once the plane passes x 100.
              int timeSquared = FixedMath.divide(FixedMath.multiply(FixedMath.fromInt(2), FixedMath.fromInt(BattleScreen.markerY) - this.body.origin.y), Battlefield.gravityVector.y);
              int drift = FixedMath.toInt(FixedMath.multiply(launchSpeed, FixedMath.sqrt(timeSquared)));
              drift += 100;
              int releaseX = BattleScreen.markerX - drift;
              this.animTicks += game.frameTime;
              // At most one drop per 80 ms and five in total, each a kind 23 actor at y 10 with
              // the carrier's launch speed; the third drop (hits 2) becomes the camera target.
              if(this.animTicks > 80 && this.hits < 5 && FixedMath.toInt(this.body.origin.x) > releaseX) {
                this.animTicks = 0;
                Actor child = new Actor(this.game, this.world, 23, FixedMath.toInt(this.body.origin.x), 10, 1, (byte)0);
                child.body.velocity.x = launchSpeed;
                if(this.hits == 2) {
                  BattleScreen.cameraTarget = child;
                }
                // Drops are added to the battle screen's scene, not to the battlefield argument.
                this.game.battleScreen.scene.addUnit(child);
                this.hits++;
              }
              break;
            }
            this.flags |= 1;
            this.frame = 0;
            if(this.body.origin.x < FixedMath.fromInt(-200)) {
              this.flags |= 8;
              this.setPhase(2);
            }
            int launchSpeed = FixedMath.fromInt(-100);
            int timeSquared = FixedMath.divide(FixedMath.multiply(FixedMath.fromInt(2), FixedMath.fromInt(BattleScreen.markerY) - this.body.origin.y), Battlefield.gravityVector.y);
            int drift = FixedMath.toInt(FixedMath.multiply(launchSpeed, FixedMath.sqrt(timeSquared)));
            // Leftward the drift is negative and the margin subtracted, so releaseX lies right of
            // the marker: a drift of -200 becomes -300, and markerX 400 gives releaseX 700,
            // reached from the right.
            drift -= 100;
            int releaseX = BattleScreen.markerX - drift;
            this.animTicks += game.frameTime;
            if(this.animTicks > 80 && this.hits < 5 && FixedMath.toInt(this.body.origin.x) < releaseX) {
              this.animTicks = 0;
              Actor child = new Actor(this.game, this.world, 23, FixedMath.toInt(this.body.origin.x), 10, 1, (byte)0);
              child.body.velocity.x = launchSpeed;
              if(this.hits == 2) {
                BattleScreen.cameraTarget = child;
              }
              this.game.battleScreen.scene.addUnit(child);
              this.hits++;
            }
            break;
          }
          case 1: {
            this.flags |= 8;
            this.spawnBlast(px, py, (byte)4);
            this.setPhase(2);
            break;
          }
          default:
            break;
        }
        return;
      }
      case 23: {
        switch(this.phase) {
          case 0: {
            this.flags |= 0x8000;
            // Faces its x motion and explodes one tick after contact, with a kind 2 blast.
            if(this.body.velocity.x > 0) {
              this.frame = 0;
            }
            else {
              this.flags |= 1;
              this.frame = 0;
            }
            if((this.flags & 4) == 4) {
              this.phase = 1;
            }
            return;
          }
          case 1: {
            this.flags |= 0x8000;
            this.flags |= 8;
            this.spawnBlast(px, py, (byte)2);
            this.phase = 2;
            return;
          }
          case 2: {
            this.flags |= 0x8000;
            if((this.flags & 0x800) == 0x800) {
              this.phase = 3;
            }
            return;
          }
          default:
            return;
        }
      }
      default:
        break;
    }
  }

  /**
   * Returns the velocity direction through angleBetween. When vy is 0 or below, it is the angle to
   * the +x axis; when vy is above 0, it is the angle to the -x axis plus 180. The four tests use
   * whole-pixel velocity and cover every sign combination, so exactly one of them runs.
   */
  private int computeAngle() {
    int degreeAngle = 0;
    int axisAngle = 0;
    Vector2 referenceAxis = new Vector2();

    // [0][+x][+y] //
    if(FixedMath.toInt(this.body.velocity.x) >= 0 && FixedMath.toInt(this.body.velocity.y) <= 0) {
      referenceAxis = new Vector2(FixedMath.fromInt(1), FixedMath.fromInt(0));
      axisAngle = this.body.velocity.angleBetween(referenceAxis);
      degreeAngle = axisAngle;
    }

    // [1][-x][+y] //
    if(FixedMath.toInt(this.body.velocity.x) < 0 && FixedMath.toInt(this.body.velocity.y) <= 0) {
      referenceAxis = new Vector2(FixedMath.fromInt(1), FixedMath.fromInt(0));
      axisAngle = this.body.velocity.angleBetween(referenceAxis);
      degreeAngle = axisAngle;
    }

    // [2][-x][-y] //
    if(FixedMath.toInt(this.body.velocity.x) < 0 && FixedMath.toInt(this.body.velocity.y) > 0) {
      referenceAxis = new Vector2(FixedMath.fromInt(-1), FixedMath.fromInt(0));
      axisAngle = this.body.velocity.angleBetween(referenceAxis) + 180;
      degreeAngle = axisAngle;
    }

    // [3][+x][-y] //
    if(FixedMath.toInt(this.body.velocity.x) >= 0 && FixedMath.toInt(this.body.velocity.y) > 0) {
      referenceAxis = new Vector2(FixedMath.fromInt(-1), FixedMath.fromInt(0));
      axisAngle = this.body.velocity.angleBetween(referenceAxis) + 180;
      degreeAngle = axisAngle;
    }

    return degreeAngle;
  }

  public final void aimAt(int magnitude, int degreeAngle) {
    // degreeAngle is fixed point, so dividing by 360 keeps the fraction of a turn; times 2 pi
    // gives radians. The 90 used by phase 99 yields pi / 2.
    int radians = (degreeAngle/360) * 2;
    radians = FixedMath.multiply(radians, GameState.pi);
    // y takes the negated sine, so 90 gives a negative y velocity, the same sign phase 15 uses for
    // its launch.
    this.body.velocity.x = FixedMath.multiply(magnitude, FixedMath.cosine(radians));
    this.body.velocity.y = FixedMath.multiply(magnitude, -FixedMath.sine(radians));
  }

  /**
   * Draws a white disc for blast kinds while frame is below 4, with diameters 25, 50 and 85 for
   * kinds 2, 3 and 4. The position comes from the body origin minus the level camera, not from
   * screenX.
   */
  private void paintEffect(Graphics g) {
    if(this.frame < 4) {
      switch(this.kind) {
        case 2:
        {
          int px = FixedMath.toInt(this.body.origin.x) - this.world.level.getCameraX();
          int py = FixedMath.toInt(this.body.origin.y) - this.world.level.getCameraY();
          g.setColor(0xffffff);
          // A 25-pixel box starting 12 left of and above the point centres the disc on the origin.
          g.fillArc(px - 12, py - 12, 25, 25, 0, 360);
          return;
        }
        case 3:
        {
          int px = FixedMath.toInt(this.body.origin.x) - this.world.level.getCameraX();
          int py = FixedMath.toInt(this.body.origin.y) - this.world.level.getCameraY();
          g.setColor(0xffffff);
          g.fillArc(px - 25, py - 25, 50, 50, 0, 360);
          return;
        }
        case 4:
        {
          int px = FixedMath.toInt(this.body.origin.x) - this.world.level.getCameraX();
          int py = FixedMath.toInt(this.body.origin.y) - this.world.level.getCameraY();
          g.setColor(0xffffff);
          g.fillArc(px - 42, py - 42, 85, 85, 0, 360);
          break;
        }
        default:
          break;
      }
    }
  }

  /**
   * Steps frame by speed. stepRate is |vx| scaled by 400 * 1024 * 2, a larger divisor than unit
   * phase 3's 600 * 1024, so the same speed turns frames more slowly. The frame counts down when
   * vx is negative and up otherwise.
   */
  private void advanceFrame(boolean bounds) {
    this.flags |= 0x8000;
    int stepRate = FixedMath.divide(FixedMath.abs(this.body.velocity.x), 400 * 1024 * 2);
    this.moveAccum += FixedMath.toInt(FixedMath.multiply(FixedMath.fromInt(game.battleScreen.timeStep), stepRate));
    if(this.moveAccum > 80) {

      if(this.body.velocity.x < 0)
        this.frame--;
      else
        this.frame++;
      this.moveAccum = 0;
    }
    if(bounds) {
      // With bounds the frame wraps over all rows times columns cells: for 2 rows of 4, 8 becomes
      // 0 and -1 becomes 7. Without bounds the caller must wrap.
      if(this.frame >= (this.animation.rows * this.animation.columns))
        this.frame = 0;
      if(this.frame < 0)
        this.frame = (byte)((this.animation.rows * this.animation.columns) - 1);
    }
  }

  /**
   * Rounds the point up to even, then maps it to a terrain cell: row py/2, chunk (px/2)/32, column
   * within chunk. For example px 130 gives chunk 2, column 1. Nothing is spawned where inBounds
   * is false.
   */
  public final void spawnBlast(int px, int py, byte blastKind) {
    if(px % 2 == 1) px++;
    if(py % 2 == 1) py++;
    int row = py >> 1;
    int chunk = (px >> 1) / 32;
    if(TileMap.inBounds(chunk, row, (px >> 1) - (32 * chunk))) {
      // Terrain is cut first, with blastKind minus 1 as the tryPlace index; the blast actor then
      // starts 2 pixels right of the rounded point. Blast kinds 2, 3 and 4 get 48, 100 and 120
      // pixel boxes in the constructor.
      this.world.level.tryPlace((short)px, (short)py, (byte)(blastKind - 1), true);
      Actor blast = new Actor(this.game, this.world, blastKind, px + 2, py, 1, (byte)0);

      // The blast carries this actor's damage, overriding any value set by its own kind.
      blast.blastDamage = this.blastDamage;
      // With no scene the terrain is still cut and the screen still shaken, but the blast actor is
      // never added.
      if(this.game.battleScreen.scene != null) {
        this.game.battleScreen.scene.addUnit(blast);
      }

      // Every blast kind except 2 also shakes the screen for 200.
      if(blastKind != 2)
        this.game.battleScreen.shake(200);
    }
  }

  // Picks the frame and mirroring for a direction index
  private void setDirectionFrame(int direction) {
    // Clears mirroring first, so only directions 3, 4 and 5 end mirrored; a direction outside 0 to
    // 7 leaves frame unchanged and unmirrored.
    this.flags &= ~1;
    switch(direction) {
      case 0: {
        // Eight sectors share five cells. Sectors 0 to 2 draw cells 0, 1 and 2, and sectors 3 and
        // 4 reuse cells 1 and 0 mirrored. Sectors 5 and 7 both use cell 3, mirrored only for 5,
        // and sector 6 uses cell 4.
        this.frame = 0;
        return;
      }
      case 1: {
        this.frame = 1;
        return;
      }
      case 2: {
        this.frame = 2;
        return;
      }
      case 3: {
        this.frame = 1;
        this.flags |= 1;
        return;
      }
      case 4: {
        this.frame = 0;
        this.flags |= 1;
        return;
      }
      case 5: {
        this.frame = 3;
        this.flags |= 1;
        return;
      }
      case 6: {
        this.frame = 4;
        return;
      }
      case 7: {
        this.frame = 3;
        break;
      }
      default:
        break;
    }
  }
}
