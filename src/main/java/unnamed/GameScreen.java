/*
 * Draws and drives the game's front-end screens: menus, a match setup with two pages, an options
 * list, a five-row name editor, three weapon-value editors, two scrolling text viewers, splash
 * images and level pickers. The static screenState selects the screen. render(Graphics) paints it
 * each frame. handleKey(int) moves cursors, edits the shared tables in GameState, and then either
 * switches screenState or calls world.startRound() and sets game.state to 11. Cursor fields are
 * cleared by reset(), which each return to a menu calls, and updateAnimation, run first in every
 * render, flips the blink flags that make the selected item flash.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Only game, world, the frame timer, the star field, the edit buffers, the page lines and
 * unlockAll belong to an instance. Every cursor and mode field is static, so all instances share
 * them and their values outlive a new construction except where the constructor or reset() sets
 * them again.
 */
public final class GameScreen {
    /**
     * Used to quit, go back, resume from pause, read frameTime for the star field and hand control
     * over by setting game.state.
     */
    private Game game;
    /**
     * Supplies random numbers, the editable slotNames, the frame and soft-key drawing, round
     * start, music and saving of settings.
     */
    private GameState world;
    /**
     * True while texts[53] is shown as an exit prompt on the title, main menu or sub-menu. While
     * it is true, a confirm press on the title or main menu sets game.quit.
     */
    private static boolean confirmingExit;
    /**
     * Main menu row. It runs 0 to 4, or 0 to 5 when GameState.logoImage exists, and row 5 is the
     * logo entry.
     */
    private static byte menuIndex;
    /**
     * Baseline y for prompt texts. It is set to 184 in the constructor, near the bottom of the
     * 204-pixel-high screen.
     */
    private static short promptY;
    /**
     * Sub-menu row, 0 to 2, wrapping at both ends.
     */
    private static byte subMenuIndex;
    /**
     * Options row, 0 to 2: the name editor, the weapon screens and the music switch.
     */
    private static int optionIndex;
    /**
     * Row of editBuffers selected in the name editor, 0 to 4, wrapping at both ends.
     */
    private static int selectedRow;
    /**
     * While true, up and down change the character under cursorColumn instead of moving between
     * rows.
     */
    private static boolean editing;
    /**
     * Character cell of the selected edit buffer, clamped to 0 to 7.
     */
    private static int cursorColumn;
    /**
     * On setup page 0 this is a row of transitionTable: 0 to 3 are team boxes, 8 to 11 colour
     * boxes and 12 to 15 unit counts, and it doubles as the slot index for team changes. On setup
     * page 1 it is the option row 0 to 4.
     */
    private static byte cursorIndex;
    /**
     * True while up and down on setup page 0 change the team of the slot under the cursor instead
     * of moving the cursor.
     */
    private static boolean choosingTeam;
    /**
     * Holds one bit per team id owned by some slot, so no two slots share a team. Bit 9, the empty
     * id, is never set, so the team search loops can always stop on 9.
     */
    private static int usedMask = 0;
    // next cursor index for up, down, left and right
    private static final byte[][] transitionTable;
    public long lastFrameTime;
    public static int screenState;
    private static boolean blinkOn;
    private static boolean blinkAlt;
    private static final int[] labelX;
    private static final int[] labelY;
    public String[] editBuffers;
    private int[][] stars;
    private int scrollTick;
    private static int[][] weaponRows;
    private static int fieldCursor;
    private static int pageIndex;
    private static int scrollOffset;
    private static int listOffset;
    private static int subLevel;
    private static int splashIndex;
    private static int splashTick;
    public String[] pageLines;
    public boolean unlockAll = false;

    static {
        byte[] byteSeq = {40, 78, 116};
        int[] intSeq = {40, 80, 120};
        short[] shortSeq = {80, 156};
        // Row k gives the next cursorIndex from state k for up, down, left and right. For example,
        // from team box 0, left gives transitionTable[0][2] = 8, the colour box of slot 0, and
        // right gives 12, its unit count. From 12, up gives 15, wrapping to the last row.
        transitionTable = new byte[][] {{3, 1, 8, 12}, {3, 2, 9, 13}, {1, 3, 10, 14}, {2, 1, 11, 15}, {20, 5, 1, 8}, {4, 6, 1, 9}, {5, 7, 2, 10}, {6, 17, 3, 11}, {11, 9, 12, 12}, {8, 10, 13, 1}, {9, 11, 14, 2}, {10, 8, 15, 3}, {15, 13, 8, 8}, {12, 14, 1, 9}, {13, 15, 2, 10}, {14, 12, 3, 11}, {3, 18, 17, 17}, {15, 21, 17, 17}, {3, 1, 21, 19}, {3, 1, 18, 20}, {17, 8, 19, 21}, {17, 12, 20, 18}};
        // Entry 0 places the label and entry 1 the name panel on the mission screen. Entry 2
        // places the description panel; drawing code adds 8 and 4 to these to place text inside
        // the panels.
        labelX = new int[] {10, 85, 9, 11, 88};
        labelY = new int[] {55, 51, 81, 167, 161};
    }

    /**
     * reset() runs before screenState is set, so its scan of GameState.slotIds reads the slot
     * table as it stands. editBuffers are only sized here and are filled by the options screen
     * before the name editor opens.
     */
    public GameScreen(Game game, GameState world) {
        this.game = game;
        this.world = world;
        reset();
        screenState = 0;
        blinkOn = true;
        editBuffers = new String[5];
        stars = new int[5][3];
        // Each star is an x, a y and a horizontal speed; drawBackground adds the speed to x.
        for(int i = 0; i < stars.length; ++i) {
            stars[i][0] = world.randomRange(0, 186);
            stars[i][1] = world.randomRange(0, 184);
            // A coin flip picks the sign, so a star drifts right at speed 1 or 2 or left at the
            // same speeds.
            if(world.randomRange(0, 1) == 1) {
                stars[i][2] = world.randomRange(1, 2);
            } else {
                stars[i][2] = -world.randomRange(1, 2);
            }
        }

        scrollTick = 0;
        // Eighteen rows of icon x, icon y and value, loaded from GameState.weaponScheme by
        // loadWeaponRows before a weapon screen is shown.
        weaponRows = new int[18][3];
        fieldCursor = 0;
        pageIndex = 0;
        scrollOffset = 0;
        subLevel = 0;
        listOffset = 0;
        splashIndex = 0;
        // 184 puts prompt text just above the bottom edge of the 204-pixel screen.
        promptY = 184;
    }

    /**
     * System.gc() only asks the virtual machine to collect; it may return without freeing
     * anything.
     */
    public final void collectGarbage() {
        System.gc();
    }

    /**
     * Runs updateAnimation first so the blink flags are current, clears the 176 by 204 screen,
     * then paints the case for screenState. The pause overlay is painted last so it covers the
     * screen.
     */
    public final void render(Graphics g) {
        updateAnimation();
        new String();

        try {
            g.setColor(92, 81, 186);
            // Full-screen fill. Most cases repaint it with their own colour; states with no case
            // keep just this fill.
            g.fillRect(0, 0, 176, 204);
            // While paused both blink flags are forced off, so no selection marker or flashing
            // cursor shows under the overlay.
            if(Game.gamePaused) {
                blinkOn = false;
                blinkAlt = false;
            }

            int i;
            String label;
            String text;
            switch(screenState) {
                case 0:
                    // Centres the title image on the screen centre (88, 102). Anchor 20 is
                    // Graphics.TOP | LEFT, so the offsets of half the image size do the centring.
                    g.drawImage(GameState.titleImage, 88 - GameState.titleImage.getWidth() / 2, 102 - GameState.titleImage.getHeight() / 2, 20);
                    g.setColor(16776960);
                    // The exit prompt is drawn centred on the prompt line only while
                    // confirmingExit is set.
                    if(confirmingExit) {
                        label = GameState.texts[53];
                        GameState.boldFont.drawText(g, label, 88 - GameState.boldFont.measureText(label) / 2, promptY);
                    }

                    // The frame and soft keys are drawn after the content so they sit on top of
                    // it.
                    world.drawScreenFrame(g);
                    world.drawSoftKeys(g);
                    break;
                case 1:
                    g.setColor(102, 91, 196);
                    g.fillRect(0, 0, 176, 204);
                    // Clearing blinkOn on every frame keeps the selection markers hidden for as
                    // long as the exit prompt is up, even though updateAnimation keeps flipping
                    // it.
                    if(confirmingExit) {
                        blinkOn = false;
                    }

                    drawBackground(g);
                    g.drawImage(GameState.titleImage, 4, 5, 20);

                    int item;
                    for(item = 0; item < 5; ++item) {
                        // The selected row gets the ">> <<" marks only in the blink-on phase, so
                        // it flashes at the 100 ms toggle rate.
                        if(menuIndex == item) {
                            if(blinkOn) {
                                label = ">> " + GameState.texts[7 + item] + " <<";
                            } else {
                                label = GameState.texts[7 + item];
                            }
                        } else {
                            label = GameState.texts[7 + item];
                        }

                        // Half the measured width subtracted from 88 centres the text. Rows are 20
                        // pixels apart from y 60, so row 2 lands at y 100.
                        GameState.boldFont.drawText(g, label, 88 - (GameState.boldFont.measureText(label) >> 1), 60 + 20 * item);
                    }

                    // The logo entry and its highlight are drawn only when logoImage exists, and
                    // they are hidden while the exit prompt is up.
                    if(!confirmingExit && GameState.logoImage != null) {
                        g.drawImage(GameState.logoImage, 88 - (GameState.logoImage.getWidth() >> 1), 160, 0);
                        if(menuIndex == 5 && blinkOn && GameState.logoHighlight != null) {
                            g.drawImage(GameState.logoHighlight, 88 - (GameState.logoHighlight.getWidth() >> 1), 156, 0);
                        }
                    }

                    g.setColor(16777215);
                    if(confirmingExit) {
                        label = GameState.texts[53];
                    } else {
                        label = "";
                    }

                    // With no prompt an empty string is drawn, so this call always runs.
                    GameState.boldFont.drawText(g, label, 88 - (GameState.boldFont.measureText(label) >> 1), promptY);
                    world.drawScreenFrame(g);
                    world.drawSoftKeys(g);
                    break;
                case 2:
                    g.setColor(102, 91, 196);
                    g.fillRect(0, 0, 176, 204);
                    if(confirmingExit) {
                        blinkOn = false;
                    }

                    drawBackground(g);
                    g.drawImage(GameState.titleImage, 4, 5, 20);

                    // The same flashing-marker layout as the main menu, using texts 54 to 56 for
                    // the three sub-menu rows.
                    for(i = 0; i < 3; ++i) {
                        if(subMenuIndex == i) {
                            if(blinkOn) {
                                label = ">> " + GameState.texts[54 + i] + " <<";
                            } else {
                                label = GameState.texts[54 + i];
                            }
                        } else {
                            label = GameState.texts[54 + i];
                        }

                        GameState.boldFont.drawText(g, label, 88 - (GameState.boldFont.measureText(label) >> 1), 60 + 20 * i);
                    }

                    g.setColor(16777215);
                    if(confirmingExit) {
                        label = GameState.texts[53];
                    } else {
                        label = "";
                    }

                    GameState.boldFont.drawText(g, label, 88 - (GameState.boldFont.measureText(label) >> 1), promptY);
                    world.drawScreenFrame(g);
                    world.drawSoftKeys(g);
                    break;
                case 4:
                    // While a team is being chosen blinkOn is forced on, so the highlight stays
                    // steady and the choice arrows stay visible.
                    if(choosingTeam) {
                        blinkOn = true;
                    }

                    g.setColor(102, 91, 196);
                    g.fillRect(0, 0, 176, 204);
                    drawBackground(g);
                    // Page header: texts[8] followed by the page number, 1 or 2.
                    label = GameState.texts[8] + " " + (subLevel + 1);
                    GameState.boldFont.drawText(g, label, 88 - (GameState.boldFont.measureText(label) >> 1), 0);
                    int slot;
                    int totalUnits;
                    if(subLevel == 0) {
                        label = GameState.texts[17];
                        GameState.boldFont.drawText(g, label, 10, 30);
                        label = GameState.texts[42];
                        GameState.boldFont.drawText(g, label, 78, 30);
                        // Sum of all four unit counts, shown against a cap of 9 that handleKey
                        // keeps.
                        totalUnits = GameState.slotCounts[0] + GameState.slotCounts[1] + GameState.slotCounts[2] + GameState.slotCounts[3];
                        label = totalUnits + "/9";
                        GameState.boldFont.drawText(g, label, 90, 42);
                        label = GameState.texts[41];
                        GameState.boldFont.drawText(g, label, 174 - GameState.boldFont.measureText(label), 30);

                        // Each slot row is 25 pixels lower than the one before. A row holds a name
                        // panel at x 10, a team tag at x 62, a count at x 90 and a colour swatch
                        // at x 157.
                        for(slot = 0; slot < 4; ++slot) {
                            drawPanel(g, 10, 70 + slot * 25, 50, 15);
                            if(cursorIndex == slot && blinkOn) {
                                g.setColor(16777215);
                                g.drawRect(10, 70 + slot * 25, 50, 15);
                                if(choosingTeam) {
                                    // In choosing mode, arrows above and below the name panel show
                                    // that up and down change the team.
                                    GameState.arrows.drawFrame(g, 0, 30, 63 + slot * 25);
                                    GameState.arrows.drawFrame(g, 1, 30, 87 + slot * 25);
                                }
                            }

                            drawPanel(g, 62, 70 + slot * 25, 10, 15);
                            // Ids 0 to 3 show "H" and ids 4 to 8 show 1 to 5; for example, id 6
                            // shows 3. Id 9, the empty slot, gets no tag.
                            switch(GameState.slotIds[slot]) {
                                case 0:
                                case 1:
                                case 2:
                                case 3:
                                    GameState.smallFont.drawText(g, "H", 65, 73 + slot * 25);
                                    break;
                                case 4:
                                case 5:
                                case 6:
                                case 7:
                                case 8:
                                    GameState.smallFont.drawText(g, "" + (GameState.slotIds[slot] - 3), 65, 73 + slot * 25);
                                    break;
                            }

                            // Filled slots show the name at slotNames[id * 5]; for example, id 2
                            // reads slotNames[10].
                            if(GameState.slotIds[slot] < 9) {
                                GameState.smallFont.drawText(g, world.slotNames[GameState.slotIds[slot] * 5], 13, 73 + slot * 25);
                            }

                            drawPanel(g, 157, 73 + slot * 25, 9, 9);
                            // The swatch colour comes from GameState.palette, indexed by the
                            // slot's colour number 0 to 3.
                            g.setColor(GameState.palette[GameState.slotColors[slot]]);
                            g.fillRect(158, 74 + slot * 25, 8, 8);
                            if(cursorIndex == slot + 8 && blinkOn) {
                                g.setColor(16777215);
                                g.drawRect(157, 73 + slot * 25, 9, 9);
                            }

                            // When the cursor is on this count it is drawn only in the blink-off
                            // phase, so the count flashes.
                            if(cursorIndex == slot + 12) {
                                if(!blinkOn) {
                                    GameState.boldFont.drawText(g, GameState.slotCounts[slot] + "/4", 90, 69 + slot * 25);
                                }
                            } else {
                                GameState.boldFont.drawText(g, GameState.slotCounts[slot] + "/4", 90, 69 + slot * 25);
                            }
                        }

                        // The prompt line explains the cursor's group: texts[40] for team boxes,
                        // texts[41] for colours and texts[42] for counts.
                        switch(cursorIndex) {
                            case 0:
                            case 1:
                            case 2:
                            case 3:
                                label = GameState.texts[40];
                                GameState.boldFont.drawText(g, label, 88 - (GameState.boldFont.measureText(label) >> 1), promptY);
                                break;
                            case 4:
                            case 5:
                            case 6:
                            case 7:
                            default:
                                break;
                            case 8:
                            case 9:
                            case 10:
                            case 11:
                                label = GameState.texts[41];
                                GameState.boldFont.drawText(g, label, 88 - (GameState.boldFont.measureText(label) >> 1), promptY);
                                break;
                            case 12:
                            case 13:
                            case 14:
                            case 15:
                                label = GameState.texts[42];
                                GameState.boldFont.drawText(g, label, 88 - (GameState.boldFont.measureText(label) >> 1), promptY);
                        }
                    } else {
                        // The ">>" marker sits beside the option row cursorIndex, on rows 20
                        // pixels apart starting at y 45.
                        if(blinkOn) {
                            GameState.boldFont.drawText(g, ">>", 2, 45 + cursorIndex * 20);
                        }

                        label = GameState.texts[19] + ":";
                        GameState.boldFont.drawText(g, label, 20, 45);
                        label = "" + world.turnLength();
                        // Values are right-aligned 10 pixels in from the right edge by subtracting
                        // their measured width from 176.
                        GameState.boldFont.drawText(g, label, 176 - GameState.boldFont.measureText(label) - 10, 45);
                        label = GameState.texts[20] + ":";
                        GameState.boldFont.drawText(g, label, 20, 65);
                        // matchSeconds() is shown in whole minutes; for example, 300 seconds shows
                        // 5.
                        label = "" + (world.matchSeconds() / 60);
                        GameState.boldFont.drawText(g, label, 176 - GameState.boldFont.measureText(label) - 10, 65);
                        label = GameState.texts[21] + ":";
                        GameState.boldFont.drawText(g, label, 20, 85);
                        // Energy is shown as 100 plus 50 per step, so energyIndex 0, 1 and 2 show
                        // 100, 150 and 200.
                        label = "" + (100 + GameState.energyIndex * 50);
                        GameState.boldFont.drawText(g, label, 176 - GameState.boldFont.measureText(label) - 10, 85);
                        label = GameState.texts[22] + ":";
                        GameState.boldFont.drawText(g, label, 20, 105);
                        // mapIndex is stored from 0 and shown from 1.
                        label = "" + (GameState.mapIndex + 1);
                        GameState.boldFont.drawText(g, label, 176 - GameState.boldFont.measureText(label) - 10, 105);
                        label = GameState.texts[45] + ":";
                        GameState.boldFont.drawText(g, label, 20, 125);
                        // The bonus row shows texts[43] when bonusWeaponsOn is set and texts[44]
                        // otherwise.
                        if(GameState.bonusWeaponsOn) {
                            label = GameState.texts[43];
                        } else {
                            label = GameState.texts[44];
                        }

                        GameState.boldFont.drawText(g, label, 176 - GameState.boldFont.measureText(label) - 10, 125);
                    }

                    // Soft keys appear only when the setup can start. canStart also corrects the
                    // slot counts as a side effect, so this call runs on every frame of the setup
                    // screen.
                    if(canStart()) {
                        if(subLevel == 0) {
                            world.drawSoftKeys(g);
                        } else {
                            world.drawSoftKeys(g);
                        }
                    }

                    if(subLevel == 0) {
                        world.drawScreenFrame(g);
                    } else {
                        world.drawScreenFrame(g);
                    }
                    break;
                case 5:
                    g.setColor(102, 91, 196);
                    g.fillRect(0, 0, 176, 204);
                    drawBackground(g);
                    label = GameState.texts[9];
                    GameState.boldFont.drawText(g, label, 88 - (GameState.boldFont.measureText(label) >> 1), 8);

                    // Rows 0 and 1 are plain labels. Row 2, texts[14], adds texts[15] when music
                    // is on or texts[16] when it is off.
                    for(item = 0; item < 3; ++item) {
                        if(item == 2) {
                            if(!GameState.musicOn) {
                                label = GameState.texts[12 + item] + " " + GameState.texts[16];
                                if(optionIndex == item && blinkOn) {
                                    label = ">> " + GameState.texts[12 + item] + " " + GameState.texts[16] + " <<";
                                }
                            } else {
                                label = GameState.texts[12 + item] + " " + GameState.texts[15];
                                if(optionIndex == item && blinkOn) {
                                    label = ">> " + GameState.texts[12 + item] + " " + GameState.texts[15] + " <<";
                                }
                            }
                        } else {
                            label = GameState.texts[12 + item];
                            if(optionIndex == item && blinkOn) {
                                label = ">> " + GameState.texts[12 + item] + " <<";
                            }
                        }

                        GameState.boldFont.drawText(g, label, 88 - (GameState.boldFont.measureText(label) >> 1), 60 + 20 * item);
                    }

                    g.setColor(16777215);
                    world.drawScreenFrame(g);
                    world.drawSoftKeys(g);
                    break;
                case 8:
                    // States 8 and 16 paint a black screen with only the frame on top.
                    g.setColor(0);
                    g.fillRect(0, 0, 176, 204);
                    world.drawScreenFrame(g);
                    break;
                case 9:
                case 12:
                case 19:
                default:
                    break;
                case 10:
                    g.setColor(102, 91, 196);
                    g.fillRect(0, 0, 176, 204);
                    drawBackground(g);
                    label = GameState.texts[12];
                    GameState.boldFont.drawText(g, label, 88 - (GameState.boldFont.measureText(label) >> 1), 8);
                    g.setColor(9211020);
                    g.drawRect(70, 48, 81, 11);
                    g.setColor(5910339);
                    g.fillRect(71, 49, 80, 10);
                    g.setColor(16776960);
                    label = GameState.texts[17];
                    GameState.boldFont.drawText(g, label, 5, 48);

                    int c;
                    // Row 0's eight characters are drawn one at a time in 10-pixel cells starting
                    // at x 73. This needs editBuffers[0] to hold at least eight characters, which
                    // the options screen pads it to.
                    for(c = 0; c < 8; ++c) {
                        text = "" + editBuffers[0].charAt(c);
                        GameState.smallFont.drawText(g, text, 71 + c * 10 + 2, 49);
                    }

                    if(selectedRow == 0 && blinkOn) {
                        g.setColor(16777215);
                        g.drawRect(70, 48, 81, 11);
                    }

                    // Rows 1 to 4 sit 28 pixels apart from y 80, each labelled texts[18] followed
                    // by its number.
                    for(slot = 0; slot < 4; ++slot) {
                        g.setColor(9211020);
                        g.drawRect(70, 80 + slot * 28, 81, 11);
                        g.setColor(5910339);
                        g.fillRect(71, 80 + slot * 28 + 1, 80, 10);
                        g.setColor(16776960);

                        for(c = 0; c < 8; ++c) {
                            text = "" + editBuffers[slot + 1].charAt(c);
                            GameState.smallFont.drawText(g, text, 71 + c * 10 + 2, 80 + slot * 28 + 1);
                        }

                        label = GameState.texts[18] + " " + (slot + 1);
                        GameState.boldFont.drawText(g, label, 5, 80 + slot * 28 + 1);
                        if(selectedRow == slot + 1 && blinkOn) {
                            g.setColor(16777215);
                            g.drawRect(70, 80 + slot * 28, 81, 11);
                        }
                    }

                    // The editing cursor alternates between white and yellow with blinkAlt.
                    if(editing) {
                        if(blinkAlt) {
                            g.setColor(16777215);
                        } else {
                            g.setColor(16776960);
                        }

                        // The cursor box sits under cursorColumn, with arrows 8 pixels above and
                        // 14 below. Row 0 uses the fixed y of 48 and the other rows use 80 + (row
                        // - 1) * 28.
                        if(selectedRow != 0) {
                            g.drawRect(70 + cursorColumn * 10, 80 + (selectedRow - 1) * 28, 10, 11);
                            GameState.arrows.drawFrame(g, 0, 70 + cursorColumn * 10, 80 + (selectedRow - 1) * 28 - 8);
                            GameState.arrows.drawFrame(g, 1, 70 + cursorColumn * 10, 80 + (selectedRow - 1) * 28 + 14);
                        } else {
                            g.drawRect(70 + cursorColumn * 10, 48, 10, 11);
                            GameState.arrows.drawFrame(g, 0, 70 + cursorColumn * 10, 40);
                            GameState.arrows.drawFrame(g, 1, 70 + cursorColumn * 10, 62);
                        }
                    }

                    world.drawSoftKeys(g);
                    break;
                case 11:
                    // The three weapon screens map to bar styles: screen 11 uses style 1, screen
                    // 14 style 0 and screen 15 style 2. The style also picks the header texts[23 +
                    // style].
                    drawWeaponScreen(g, (byte)1);
                    break;
                case 13:
                    g.setColor(102, 91, 196);
                    g.fillRect(0, 0, 176, 204);
                    world.drawScreenFrame(g);
                    break;
                case 14:
                    drawWeaponScreen(g, (byte)0);
                    break;
                case 15:
                    drawWeaponScreen(g, (byte)2);
                    break;
                case 16:
                    g.setColor(0);
                    g.fillRect(0, 0, 176, 204);
                    world.drawScreenFrame(g);
                    break;
                case 17:
                    g.setColor(102, 91, 196);
                    g.fillRect(0, 0, 176, 204);
                    drawBackground(g);

                    for(item = 0; item < 3; ++item) {
                        switch(item) {
                            case 0:
                                label = GameState.texts[10];
                                GameState.boldFont.drawText(g, label, 88 - (GameState.boldFont.measureText(label) >> 1), 8 + item * 15);
                                break;
                            case 1:
                                label = GameState.texts[1];
                                GameState.smallFont.drawText(g, label, 88 - (GameState.smallFont.measureText(label) >> 1), 8 + item * 15);
                                break;
                            case 2:
                                label = "" + GameState.texts[2] + " " + "V" + Game.version;
                                GameState.smallFont.drawText(g, label, 88 - (GameState.smallFont.measureText(label) >> 1), 8 + item * 15);
                        }
                    }

                    drawPanel(g, 10, 60, 156, 118);
                    // The up arrow shows whenever the list is scrolled down from the top.
                    if(listOffset != 0) {
                        GameState.arrows.drawFrame(g, 0, 155, 65);
                    }

                    int lastLine;
                    if((lastLine = listOffset + 14) > GameState.creditLines.length - 1) {
                        listOffset = Math.max(0, (lastLine = GameState.creditLines.length - 1) - 14);
                    }

                    // The down arrow shows only while real lines remain below the window.
                    if(lastLine < GameState.creditLines.length - 1) {
                        GameState.arrows.drawFrame(g, 1, 155, 168);
                    }

                    int drawnLines = 0;

                    // Lines are drawn from listOffset up to but not including lastLine, 8 pixels
                    // apart. handleKey lets listOffset grow without bound and relies on the clamp
                    // above.
                    for(int line = listOffset; line < lastLine; ++line) {
                        GameState.smallFont.drawText(g, GameState.creditLines[line], 14, 64 + drawnLines * 8);
                        ++drawnLines;
                    }

                    world.drawScreenFrame(g);
                    break;
                case 18:
                    g.setColor(92, 81, 186);
                    g.fillRect(0, 0, 176, 204);
                    drawBackground(g);
                    // The "< >" marks around the page title flash to show that left and right
                    // change the page.
                    if(blinkOn) {
                        label = "< " + GameState.texts[11] + " " + (pageIndex + 1) + " >";
                    } else {
                        label = GameState.texts[11] + " " + (pageIndex + 1);
                    }

                    GameState.boldFont.drawText(g, label, 88 - (GameState.boldFont.measureText(label) >> 1), 8);
                    drawPanel(g, 10, 30, 156, 148);
                    if(scrollOffset != 0) {
                        GameState.arrows.drawFrame(g, 0, 155, 35);
                    }

                    // Same 14-line window and clamp as the credit list, applied to pageLines and
                    // scrollOffset with 10-pixel line spacing.
                    if((lastLine = scrollOffset + 14) > pageLines.length - 1) {
                        scrollOffset = Math.max(0, (lastLine = pageLines.length - 1) - 14);
                    }

                    if(lastLine < pageLines.length - 1) {
                        GameState.arrows.drawFrame(g, 1, 155, 170);
                    }

                    drawnLines = 0;

                    for(int line = scrollOffset; line < lastLine; ++line) {
                        GameState.smallFont.drawText(g, pageLines[line], 14, 34 + drawnLines * 10);
                        ++drawnLines;
                    }

                    world.drawScreenFrame(g);
                    break;
                case 20:
                    // Each of the three splashes fills the screen with its own colour and draws
                    // frame 0 of its sprite centred on (88, 88).
                    switch(splashIndex) {
                        case 0:
                            g.setColor(16777215);
                            g.fillRect(0, 0, 176, 204);
                            GameState.splashA.drawFrame(g, 0, 88 - (GameState.splashA.cellWidth >> 1), 88 - (GameState.splashA.cellHeight >> 1));
                            break;
                        case 1:
                            g.setColor(7963813);
                            g.fillRect(0, 0, 176, 204);
                            GameState.splashB.drawFrame(g, 0, 88 - (GameState.splashB.cellWidth >> 1), 88 - (GameState.splashB.cellHeight >> 1));
                            break;
                        case 2:
                            g.setColor(3628466);
                            g.fillRect(0, 0, 176, 204);
                            GameState.splashC.drawFrame(g, 0, 88 - (GameState.splashC.cellWidth >> 1), 88 - (GameState.splashC.cellHeight >> 1));
                    }
                    break;
                case 21:
                    // When unlockAll is set, every bit of challengeMask becomes 1, so every level
                    // tests as unlocked below.
                    if(unlockAll) {
                        GameState.challengeMask = -1;
                    }

                    g.setColor(102, 91, 196);
                    g.fillRect(0, 0, 176, 204);
                    drawBackground(g);
                    label = GameState.texts[55];
                    GameState.boldFont.drawText(g, label, 88 - (GameState.boldFont.measureText(label) >> 1), 8);
                    text = "< " + GameState.texts[57] + " " + (GameState.levelIndex + 1) + " >";
                    GameState.boldFont.drawText(g, text, 88 - (GameState.boldFont.measureText(text) >> 1), 28);
                    // Level n is unlocked when bit n of challengeMask is set; for example,
                    // levelIndex 2 tests mask & 4. A locked level shows texts[58] and no soft
                    // keys, so it cannot be confirmed.
                    if((GameState.challengeMask & 1 << GameState.levelIndex) == 1 << GameState.levelIndex) {
                        for(slot = 0; slot < 4; ++slot) {
                            drawPanel(g, 28, 72 + 13 * slot, 80, 11);
                            drawPanel(g, 116, 72 + 13 * slot, 32, 11);
                        }

                        for(slot = 0; slot < 4; ++slot) {
                            // Only slots with a positive count are listed, each as a name and
                            // "count/4".
                            if(GameState.slotCounts[slot] > 0) {
                                text = world.slotNames[GameState.slotIds[slot] * 5];
                                GameState.smallFont.drawText(g, text, 32, 73 + 13 * slot);
                                text = "" + GameState.slotCounts[slot] + "/4";
                                GameState.smallFont.drawText(g, text, 120, 73 + 13 * slot);
                            }
                        }

                        world.drawSoftKeys(g);
                    } else {
                        text = GameState.texts[58];
                        GameState.boldFont.drawText(g, text, 88 - (GameState.boldFont.measureText(text) >> 1), 102);
                    }

                    world.drawScreenFrame(g);
                    break;
                case 22:
                    // When unlockAll is set, every bit of missionMask becomes 1, so every mission
                    // tests as unlocked below.
                    if(unlockAll) {
                        GameState.missionMask = -1;
                    }

                    g.setColor(102, 91, 196);
                    g.fillRect(0, 0, 176, 204);
                    drawBackground(g);
                    g.setColor(16777215);
                    label = GameState.texts[56];
                    GameState.boldFont.drawText(g, label, 88 - (GameState.boldFont.measureText(label) >> 1), 8);
                    text = "< " + GameState.texts[57] + " " + (GameState.missionIndex + 1) + " >";
                    GameState.boldFont.drawText(g, text, 88 - (GameState.boldFont.measureText(text) >> 1), 28);
                    // Mission n is unlocked when bit n of missionMask is set, the same test as for
                    // levels.
                    if((GameState.missionMask & 1 << GameState.missionIndex) == 1 << GameState.missionIndex) {
                        label = GameState.texts[17];
                        GameState.boldFont.drawText(g, label, labelX[0], labelY[0]);
                        drawPanel(g, labelX[1], labelY[1], 80, 21);
                        text = world.slotNames[0];
                        GameState.smallFont.drawText(g, text, labelX[1] + 8, labelY[1] + 4);
                        drawPanel(g, labelX[2], labelY[2], 159, 94);
                        g.setColor(16777215);
                        String description = GameState.texts[63 + GameState.missionIndex];
                        // The mission text texts[63 + missionIndex] is wrapped to 150 pixels so it
                        // fits the 159-pixel panel with a 4-pixel margin.
                        String[] descriptionLines = this.wrapText(GameState.smallFont, description, 150, 900, 2);

                        // The loop stops before the last entry because wrapText leaves that entry
                        // null.
                        for(int row = 0; row < descriptionLines.length - 1; ++row) {
                            GameState.smallFont.drawText(g, descriptionLines[row], labelX[2] + 4, labelY[2] + 4 + row * 9);
                        }

                        world.drawSoftKeys(g);
                    } else {
                        text = GameState.texts[58];
                        GameState.boldFont.drawText(g, text, 88 - (GameState.boldFont.measureText(text) >> 1), 102);
                    }

                    world.drawScreenFrame(g);
                    break;
                case 126:
                    // The splash image is shown only when Game.gameSelect equals this literal;
                    // otherwise only the soft keys are drawn.
                    if(Game.gameSelect.equals("gmgwo")) {
                        g.setColor(16777215);
                        g.fillRect(0, 0, 176, 204);
                        g.drawImage(GameState.splashImage, 88 - (GameState.splashImage.getWidth() >> 1), 102 - (GameState.splashImage.getHeight() >> 1), 0);
                    }

                    world.drawSoftKeys(g);
            }

            // The pause overlay is drawn after the screen content so it covers it completely.
            if(Game.gamePaused) {
                drawOverlay(g);
            }
        } catch (Exception ignored) {
            ;
        }

    }

    /**
     * Checks the four slot colours as a ring, comparing pairs 0-3, 0-1, 1-2 and 2-3. If any pair
     * matches it does nothing; otherwise it swaps slots 2 and 3. For example, colours 0,1,0,1 have
     * no equal neighbours, so the swap makes them 0,1,1,0.
     */
    private void swapIfNeeded() {
        if(GameState.slotColors[0] == GameState.slotColors[3]) {
            return;
        } else if(GameState.slotColors[0] == GameState.slotColors[1]) {
            return;
        } else if(GameState.slotColors[1] == GameState.slotColors[2]) {
            return;
        } else if(GameState.slotColors[2] == GameState.slotColors[3]) {
            return;
        } else {
            swapLastTwo();
        }
    }

    /**
     * Swaps id, colour and unit count together, so each slot keeps its own settings and only its
     * position changes.
     */
    private void swapLastTwo() {
        int tmpId = GameState.slotIds[3];
        int tmpColor = GameState.slotColors[3];
        int tmpCount = GameState.slotCounts[3];
        GameState.slotIds[3] = GameState.slotIds[2];
        GameState.slotColors[3] = GameState.slotColors[2];
        GameState.slotCounts[3] = GameState.slotCounts[2];
        GameState.slotIds[2] = tmpId;
        GameState.slotColors[2] = tmpColor;
        GameState.slotCounts[2] = tmpCount;
    }

    /**
     * While paused, only key 22 acts, and it resumes the game. Otherwise the case for screenState
     * handles the key. Each move test accepts either the digit key or 1, 2, 5 or 6, the values
     * MIDP gives Canvas.UP, LEFT, RIGHT and DOWN. Key 21 backs out and keys 20, 22 and 5 confirm,
     * depending on the screen.
     */
    public final void handleKey(int key) {
        if(!Game.gamePaused) {
            switch(screenState) {
                case 0:
                    // A confirm press quits while the exit prompt is up; otherwise it opens the
                    // main menu.
                    if(key == Canvas.KEY_NUM5 || key == 20 || key == 22) {
                        if(confirmingExit) {
                            game.quit = true;
                        } else {
                            screenState = 1;
                            // GameState is reset and the three splash sprites are released, so
                            // they can be collected once the splash sequence is over.
                            GameState.reset();
                            GameState.splashA = null;
                            GameState.splashB = null;
                            GameState.splashC = null;
                        }
                    }

                    // Key 21 toggles the exit prompt on and off.
                    if(key == 21) {
                        if(confirmingExit) {
                            confirmingExit = false;
                        } else {
                            confirmingExit = true;
                        }
                    }
                    break;
                case 1:
                    if(!confirmingExit) {
                        if(GameState.logoImage != null) {
                            // With the logo present there are six rows, so up from 0 wraps to 5
                            // and down from 5 wraps to 0.
                            if(key == Canvas.KEY_NUM2 || key == 1) {
                                --menuIndex;
                                if(menuIndex < 0) {
                                    menuIndex = 5;
                                }
                            }

                            if(key == Canvas.KEY_NUM8 || key == 6) {
                                ++menuIndex;
                                if(menuIndex > 5) {
                                    menuIndex = 0;
                                }
                            }
                        } else {
                            // Without the logo there are five rows, wrapping between 0 and 4.
                            if(key == Canvas.KEY_NUM2 || key == 1) {
                                --menuIndex;
                                if(menuIndex < 0) {
                                    menuIndex = 4;
                                }
                            }

                            if(key == Canvas.KEY_NUM8 || key == 6) {
                                ++menuIndex;
                                if(menuIndex > 4) {
                                    menuIndex = 0;
                                }
                            }
                        }
                    }

                    // Key 21 toggles the prompt here, before the confirm test, and it is not a
                    // confirm key, so one press never both opens the prompt and acts on it.
                    if(key == 21) {
                        if(confirmingExit) {
                            confirmingExit = false;
                        } else {
                            confirmingExit = true;
                        }
                    }

                    // Only keys 5, 20 and 22 get past this test to act on the selected row.
                    if(key != Canvas.KEY_NUM5 && key != 20 && key != 22) {
                        break;
                    }

                    if(!confirmingExit) {
                        switch(menuIndex) {
                            case 0:
                                // The level and mission indices move to the highest unlocked
                                // entries before the sub-menu or setup screen opens.
                                resetSelection();
                                screenState = 2;
                                break;
                            case 1:
                                resetSelection();
                                // The setup starts on map 0 with the cursor on team box 1.
                                GameState.mapIndex = 0;
                                cursorIndex = 1;
                                screenState = 4;
                                break;
                            case 2:
                                screenState = 5;
                                break;
                            case 3:
                                // The credit text texts[77] is wrapped to 135 pixels each time the
                                // list opens.
                                GameState.creditLines = wrapText(GameState.smallFont, GameState.texts[77], 135, 900, 2);
                                screenState = 17;
                                break;
                            case 4:
                                String pageText;
                                // Help page 0 joins texts[72] and texts[76]; pages 1 to 3 use
                                // texts[73] to texts[75]. The same rule is used when paging in
                                // state 18.
                                if(pageIndex == 0) {
                                    pageText = "" + GameState.texts[72] + GameState.texts[76];
                                } else {
                                    pageText = GameState.texts[72 + pageIndex];
                                }

                                pageLines = wrapText(GameState.smallFont, pageText, 135, 900, 2);
                                screenState = 18;
                                break;
                            case 5:
                                // When Game.gameLinkBrowser is "FALSE", the logo row opens the
                                // splash screen 126 instead of a link.
                                if(Game.gameLinkBrowser.equals("FALSE")) {
                                    screenState = 126;
                                } else {
                                    try {
                                        // languageIndex 0 to 4 picks the URL field, and any other
                                        // index falls back to gameUrlEn. platformRequest is the
                                        // MIDP call that hands a URL to the platform.
                                        switch(GameState.languageIndex) {
                                            case 0:
                                                game.midlet.platformRequest(Game.gameUrlEn);
                                                break;
                                            case 1:
                                                game.midlet.platformRequest(Game.gameUrlFr);
                                                break;
                                            case 2:
                                                game.midlet.platformRequest(Game.gameUrlIt);
                                                break;
                                            case 3:
                                                game.midlet.platformRequest(Game.gameUrlDe);
                                                break;
                                            case 4:
                                                game.midlet.platformRequest(Game.gameUrlEs);
                                                break;
                                            default:
                                                game.midlet.platformRequest(Game.gameUrlEn);
                                        }

                                        // game.goBack() runs whether the request succeeds or
                                        // throws, so the menu is left either way.
                                        game.goBack();
                                    } catch (Exception requestError) {
                                        game.goBack();
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                    } else {
                        // A confirm press while the prompt is up quits instead of choosing a row.
                        game.quit = true;
                    }
                    break;
                case 2:
                    // The three sub-menu rows wrap between 0 and 2.
                    if(key == Canvas.KEY_NUM2 || key == 1) {
                        --subMenuIndex;
                        if(subMenuIndex < 0) {
                            subMenuIndex = 2;
                        }
                    }

                    if(key == Canvas.KEY_NUM8 || key == 6) {
                        ++subMenuIndex;
                        if(subMenuIndex > 2) {
                            subMenuIndex = 0;
                        }
                    }

                    // Key 21 returns to the main menu and clears the cursors.
                    if(key == 21) {
                        screenState = 1;
                        reset();
                    }

                    if(key != 22 && key != 20 && key != Canvas.KEY_NUM5) {
                        break;
                    }

                    switch(subMenuIndex) {
                        case 0:
                            // Row 0 is a quick match: the map index is -1, bonus weapons are on or
                            // off by coin flip, and two fixed slots are set before the round
                            // starts.
                            GameState.mapIndex = -1;
                            if(world.randomRange(0, 1) == 1) {
                                GameState.bonusWeaponsOn = true;
                            } else {
                                GameState.bonusWeaponsOn = false;
                            }

                            world.resetSelection();
                            GameState.campaignMode = false;
                            GameState.challengeMode = false;
                            // Slot 0 gets id 0 and slot 1 gets id 8, each with 4 units.
                            GameState.slotIds[0] = 0;
                            GameState.slotCounts[0] = 4;
                            GameState.slotIds[1] = 8;
                            GameState.slotCounts[1] = 4;
                            // game.state is set to 11 only after startRound() has set up the
                            // round.
                            world.startRound();
                            game.state = 11;
                            break;
                        case 1:
                            world.resetSelection();
                            reset();
                            // Rows 1 and 2 fill the slots for the current level or mission before
                            // the picker opens, so the first frame already lists them.
                            world.selectChallengeSlots();
                            screenState = 21;
                            break;
                        case 2:
                            world.resetSelection();
                            reset();
                            world.selectMissionSlots();
                            screenState = 22;
                    }
                    break;
                case 3:
                case 6:
                case 7:
                case 9:
                case 12:
                case 13:
                case 16:
                case 19:
                default:
                    break;
                case 4:
                    // Page 0 (subLevel 0) edits the slots and page 1 edits the match options.
                    if(subLevel == 0) {
                        if(!choosingTeam) {
                            if(key == Canvas.KEY_NUM2 || key == 1) {
                                // Outside choosing mode, the arrow keys follow transitionTable
                                // from the current state.
                                cursorIndex = transitionTable[cursorIndex][0];
                            }

                            if(key == Canvas.KEY_NUM8 || key == 6) {
                                cursorIndex = transitionTable[cursorIndex][1];
                            }

                            if(key == Canvas.KEY_NUM4 || key == 2) {
                                cursorIndex = transitionTable[cursorIndex][2];
                            }

                            if(key == Canvas.KEY_NUM6 || key == 5) {
                                cursorIndex = transitionTable[cursorIndex][3];
                            }
                        } else {
                            // In choosing mode, up and down change the team of slot cursorIndex.
                            // This is blocked when cursorIndex is 0, so slot 0's team is never
                            // changed here.
                            if((key == Canvas.KEY_NUM2 || key == 1) && cursorIndex != 0) {
                                previousTeam();
                            }

                            if((key == Canvas.KEY_NUM8 || key == 6) && cursorIndex != 0) {
                                nextTeam();
                            }
                        }

                        // The confirm press depends on the cursor: team boxes and any state not
                        // listed toggle choosing mode, colour boxes cycle the colour and count
                        // boxes change the unit count.
                        if(key == Canvas.KEY_NUM5 || key == 20) {
                            switch(cursorIndex) {
                                case 0:
                                case 1:
                                case 2:
                                case 3:
                                case 4:
                                case 5:
                                case 6:
                                case 7:
                                default:
                                    choosingTeam = !choosingTeam;
                                    break;
                                case 8:
                                case 9:
                                case 10:
                                case 11:
                                    // The colour number cycles 0, 1, 2, 3 and back to 0.
                                    ++GameState.slotColors[cursorIndex - 8];
                                    if(GameState.slotColors[cursorIndex - 8] >= 4) {
                                        GameState.slotColors[cursorIndex - 8] = 0;
                                    }
                                    break;
                                case 12:
                                case 13:
                                case 14:
                                case 15:
                                    // While the total is under 9, the count rises and wraps from 4
                                    // back to 1. For example, counts 2,3,1,0 (total 6) with the
                                    // cursor on slot 0 give 3.
                                    if(GameState.slotCounts[0] + GameState.slotCounts[1] + GameState.slotCounts[2] + GameState.slotCounts[3] < 9) {
                                        ++GameState.slotCounts[cursorIndex - 12];
                                        if(GameState.slotCounts[cursorIndex - 12] >= 5) {
                                            GameState.slotCounts[cursorIndex - 12] = 1;
                                        }
                                    } else if(GameState.slotCounts[cursorIndex - 12] >= 2) {
                                        GameState.slotCounts[cursorIndex - 12] = 1;
                                    }
                                    break;
                            }
                        }
                    } else {
                        // The five option rows wrap. The sum is cast back to byte because
                        // cursorIndex is a byte.
                        if(key == Canvas.KEY_NUM2 || key == 1) {
                            --cursorIndex;
                            if(cursorIndex < 0) {
                                cursorIndex = (byte)(cursorIndex + 5);
                            }
                        }

                        if(key == Canvas.KEY_NUM8 || key == 6) {
                            ++cursorIndex;
                            if(cursorIndex > 4) {
                                cursorIndex = (byte)(cursorIndex - 5);
                            }
                        }

                        // Confirm cycles the chosen option: turn time through 0 to 5, match time
                        // through 0 to 5, energy through 0 to 2 and the map through 0 and 1, or
                        // flips bonus weapons.
                        if(key == Canvas.KEY_NUM5 || key == 20) {
                            switch(cursorIndex) {
                                case 0:
                                    ++GameState.turnTimeIndex;
                                    if(GameState.turnTimeIndex >= 6) {
                                        GameState.turnTimeIndex = 0;
                                    }
                                    break;
                                case 1:
                                    ++GameState.matchTimeIndex;
                                    if(GameState.matchTimeIndex >= 6) {
                                        GameState.matchTimeIndex = 0;
                                    }
                                    break;
                                case 2:
                                    ++GameState.energyIndex;
                                    if(GameState.energyIndex >= 3) {
                                        GameState.energyIndex = 0;
                                    }
                                    break;
                                case 3:
                                    ++GameState.mapIndex;
                                    if(GameState.mapIndex >= 2) {
                                        GameState.mapIndex = 0;
                                    }
                                    break;
                                case 4:
                                    GameState.bonusWeaponsOn = !GameState.bonusWeaponsOn;
                            }
                        }
                    }

                    // Key 22 acts only when canStart() passes. On page 0 it moves to page 1 with
                    // the cursor at the top; on page 1 it starts the match.
                    if(key == 22 && canStart()) {
                        if(subLevel == 0) {
                            ++subLevel;
                            cursorIndex = 0;
                            choosingTeam = false;
                        } else {
                            // Before the round starts the slot order may be changed by
                            // swapIfNeeded, and TileMap.stage and both mode flags are cleared. The
                            // setup cursors are then put back to their starting values for the
                            // next visit.
                            swapIfNeeded();
                            TileMap.stage = 0;
                            GameState.campaignMode = false;
                            GameState.challengeMode = false;
                            world.startRound();
                            game.state = 11;
                            subLevel = 0;
                            cursorIndex = 1;
                        }
                    }

                    // Key 21 leaves to the main menu from page 0, or goes back to page 0 from page
                    // 1.
                    if(key == 21) {
                        if(subLevel == 0) {
                            choosingTeam = false;
                            screenState = 1;
                            reset();
                        } else {
                            --subLevel;
                            cursorIndex = 0;
                            choosingTeam = false;
                        }
                    }
                    break;
                case 5:
                    // The three option rows wrap between 0 and 2.
                    if(key == Canvas.KEY_NUM2 || key == 1) {
                        --optionIndex;
                        if(optionIndex < 0) {
                            optionIndex = 2;
                        }
                    }

                    if(key == Canvas.KEY_NUM8 || key == 6) {
                        ++optionIndex;
                        if(optionIndex > 2) {
                            optionIndex = 0;
                        }
                    }

                    // Leaving the options screen saves the settings.
                    if(key == 21) {
                        screenState = 1;
                        reset();
                        saveSettings();
                    }

                    if(key != 22 && key != 20 && key != Canvas.KEY_NUM5) {
                        break;
                    }

                    if(optionIndex == 0) {
                        // pad every name to eight characters for editing
                        for(int row = 0; row < 5; ++row) {
                            this.editBuffers[row] = "";

                            // Eight spaces are appended first, then the name's characters
                            // overwrite the front. For example, a three-letter name becomes those
                            // three letters and five spaces. This relies on each name having no
                            // more than eight characters.
                            for(int pad = 0; pad < 8; ++pad) {
                                StringBuffer buffer = new StringBuffer();
                                String[] buffers = this.editBuffers;
                                buffers[row] = buffer.append(buffers[row]).append(" ").toString();
                            }

                            char[] chars = this.editBuffers[row].toCharArray();

                            for(int col = 0; col < world.slotNames[row].length(); ++col) {
                                chars[col] = world.slotNames[row].charAt(col);
                            }

                            this.editBuffers[row] = new String(chars);
                        }
                    }

                    if(optionIndex == 0) {
                        screenState = 10;
                    }

                    // The weapon editor opens on screen 11 with column 0 loaded and the cursor on
                    // the header row.
                    if(optionIndex == 1) {
                        screenState = 11;
                        loadWeaponRows((byte)0);
                        fieldCursor = 0;
                    }

                    if(optionIndex == 2) {
                        // Turning music off first calls world.startRound(). Turning it on plays
                        // music only when the game is not paused and world.soundCount() is above
                        // 4.
                        if(GameState.musicOn) {
                            world.startRound();
                            GameState.musicOn = false;
                        } else {
                            GameState.musicOn = true;
                            if(!Game.gamePaused && world.soundCount() > 4) {
                                world.playMusic();
                            }
                        }
                    }
                    break;
                case 8:
                    // In state 8, key 21 goes back to the sub-menu.
                    if(key == 21) {
                        screenState = 2;
                        reset();
                    }
                    break;
                case 10:
                    if(!editing) {
                        // When not editing, up and down move between the five name rows and wrap.
                        if(key == Canvas.KEY_NUM2 || key == 1) {
                            --selectedRow;
                            if(selectedRow < 0) {
                                selectedRow = 4;
                            }
                        }

                        if(key == Canvas.KEY_NUM8 || key == 6) {
                            ++selectedRow;
                            if(selectedRow > 4) {
                                selectedRow = 0;
                            }
                        }
                    } else {
                        char[] chars;
                        char next;
                        // cycle through space, digits and letters
                        if(key == Canvas.KEY_NUM2 || key == 1) {
                            // Stepping up runs space, then digits 0 to 9, then codes 192 to 223,
                            // and back to space. For example, '9' (code 57) plus 1 gives 58, which
                            // jumps to 192, and 223 plus 1 wraps to 32.
                            if((next = (char)(this.editBuffers[selectedRow].charAt(cursorColumn) + 1)) > 223) {
                                next = 32;
                            }

                            if(next == 33) {
                                next = 48;
                            }

                            if(next == 58) {
                                next = 192;
                            }

                            (chars = this.editBuffers[selectedRow].toCharArray())[cursorColumn] = next;
                            this.editBuffers[selectedRow] = new String(chars);
                        }

                        if(key == Canvas.KEY_NUM8 || key == 6) {
                            // Stepping down walks the same cycle in reverse: 32 minus 1 wraps to
                            // 223, 192 minus 1 jumps to 57 and 48 minus 1 jumps to 32.
                            if((next = (char)(this.editBuffers[selectedRow].charAt(cursorColumn) - 1)) == 31) {
                                next = 223;
                            }

                            if(next == 191) {
                                next = 57;
                            }

                            if(next == 47) {
                                next = 32;
                            }

                            (chars = this.editBuffers[selectedRow].toCharArray())[cursorColumn] = next;
                            this.editBuffers[selectedRow] = new String(chars);
                        }

                        // Left and right move the character cursor and stop at cells 0 and 7
                        // without wrapping.
                        if(key == Canvas.KEY_NUM4 || key == 2) {
                            --cursorColumn;
                            if(cursorColumn < 0) {
                                cursorColumn = 0;
                            }
                        }

                        if(key == Canvas.KEY_NUM6 || key == 5) {
                            ++cursorColumn;
                            if(cursorColumn > 7) {
                                cursorColumn = 7;
                            }
                        }
                    }

                    // Key 22 writes every row back to slotNames with trailing spaces removed,
                    // leaves editing, returns to options and saves.
                    if(key == 22) {
                        for(int row = 0; row < 5; ++row) {
                            int lastChar = 0;
                            // The scan finds the last non-space cell from 7 down to 1. Cell 0 is
                            // always kept, so "AB" followed by six spaces becomes "AB", and an
                            // all-space row becomes a single space.
                            for(int col = 7; col > 0; --col) {
                                if(this.editBuffers[row].charAt(col) != 32) {
                                    lastChar = col;
                                    break;
                                }
                            }

                            world.slotNames[row] = this.editBuffers[row].substring(0, lastChar + 1);
                        }

                        editing = false;
                        screenState = 5;
                        saveSettings();
                        reset();
                    }

                    // Confirm toggles editing, and entering edit mode puts the character cursor
                    // back on cell 0.
                    if(key == 20 || key == Canvas.KEY_NUM5) {
                        if(!editing) {
                            cursorColumn = 0;
                            editing = true;
                        } else {
                            editing = false;
                        }
                    }
                    break;
                case 11:
                    // The cursor covers the header (0) and the twelve editable rows (1 to 12),
                    // wrapping at both ends.
                    if(key == Canvas.KEY_NUM2 || key == 1) {
                        --fieldCursor;
                        if(fieldCursor < 0) {
                            fieldCursor = 12;
                        }
                    }

                    if(key == Canvas.KEY_NUM8 || key == 6) {
                        ++fieldCursor;
                        if(fieldCursor > 12) {
                            fieldCursor = 0;
                        }
                    }

                    // On a value row, left lowers the value in the range -1 to 9 and wraps from -1
                    // to 9. On the header it stores the rows into column 0 and changes screen.
                    if(key == Canvas.KEY_NUM4 || key == 2) {
                        if(fieldCursor != 0) {
                            --weaponRows[fieldCursor - 1][2];
                            if(weaponRows[fieldCursor - 1][2] < -1) {
                                weaponRows[fieldCursor - 1][2] = 9;
                            }
                        } else {
                            screenState = 15;
                            // Rows are stored back through the same mapping loadWeaponRows used to
                            // read them: row 1 goes to scheme row 12, row 0 to scheme row 13, and
                            // rows 2 to 11 to the same index.
                            GameState.weaponScheme[12][0] = (byte)weaponRows[1][2];
                            GameState.weaponScheme[13][0] = (byte)weaponRows[0][2];

                            for(int i = 2; i < 12; ++i) {
                                GameState.weaponScheme[i][0] = (byte)weaponRows[i][2];
                            }

                            // Left from screen 11 goes to screen 15, which shows column 1.
                            loadWeaponRows((byte)2);
                        }
                    }

                    // On a value row, right raises the value and wraps from 9 to -1. On the header
                    // it stores column 0 and goes to screen 14, which shows column 2.
                    if(key == Canvas.KEY_NUM6 || key == 5) {
                        if(fieldCursor != 0) {
                            ++weaponRows[fieldCursor - 1][2];
                            if(weaponRows[fieldCursor - 1][2] > 9) {
                                weaponRows[fieldCursor - 1][2] = -1;
                            }
                        } else {
                            screenState = 14;
                            GameState.weaponScheme[12][0] = (byte)weaponRows[1][2];
                            GameState.weaponScheme[13][0] = (byte)weaponRows[0][2];

                            for(int i = 2; i < 12; ++i) {
                                GameState.weaponScheme[i][0] = (byte)weaponRows[i][2];
                            }

                            loadWeaponRows((byte)1);
                        }
                    }

                    // Key 22 stores the edited values, returns to the options screen and saves.
                    if(key == 22) {
                        GameState.weaponScheme[12][0] = (byte)weaponRows[1][2];
                        GameState.weaponScheme[13][0] = (byte)weaponRows[0][2];

                        for(int i = 2; i < 12; ++i) {
                            GameState.weaponScheme[i][0] = (byte)weaponRows[i][2];
                        }

                        returnToMenu();
                        saveSettings();
                    }
                    break;
                case 14:
                    if(key == Canvas.KEY_NUM2 || key == 1) {
                        --fieldCursor;
                        if(fieldCursor < 0) {
                            fieldCursor = 12;
                        }
                    }

                    if(key == Canvas.KEY_NUM8 || key == 6) {
                        ++fieldCursor;
                        if(fieldCursor > 12) {
                            fieldCursor = 0;
                        }
                    }

                    // On screen 14 the values run 0 to 5 and wrap; the header goes left to 11 and
                    // right to 15 after storing column 2.
                    if(key == Canvas.KEY_NUM4 || key == 2) {
                        if(fieldCursor != 0) {
                            --weaponRows[fieldCursor - 1][2];
                            if(weaponRows[fieldCursor - 1][2] < 0) {
                                weaponRows[fieldCursor - 1][2] = 5;
                            }
                        } else {
                            screenState = 11;
                            GameState.weaponScheme[12][2] = (byte)weaponRows[1][2];
                            GameState.weaponScheme[13][2] = (byte)weaponRows[0][2];

                            for(int i = 2; i < 12; ++i) {
                                GameState.weaponScheme[i][2] = (byte)weaponRows[i][2];
                            }

                            loadWeaponRows((byte)0);
                        }
                    }

                    if(key == Canvas.KEY_NUM6 || key == 5) {
                        if(fieldCursor != 0) {
                            ++weaponRows[fieldCursor - 1][2];
                            if(weaponRows[fieldCursor - 1][2] > 5) {
                                weaponRows[fieldCursor - 1][2] = 0;
                            }
                        } else {
                            screenState = 15;
                            GameState.weaponScheme[12][2] = (byte)weaponRows[1][2];
                            GameState.weaponScheme[13][2] = (byte)weaponRows[0][2];

                            for(int i = 2; i < 12; ++i) {
                                GameState.weaponScheme[i][2] = (byte)weaponRows[i][2];
                            }

                            loadWeaponRows((byte)2);
                        }
                    }

                    // Key 22 stores column 2, returns to options and saves.
                    if(key == 22) {
                        GameState.weaponScheme[12][2] = (byte)weaponRows[1][2];
                        GameState.weaponScheme[13][2] = (byte)weaponRows[0][2];

                        for(int i = 2; i < 12; ++i) {
                            GameState.weaponScheme[i][2] = (byte)weaponRows[i][2];
                        }

                        returnToMenu();
                        saveSettings();
                    }
                    break;
                case 15:
                    if(key == Canvas.KEY_NUM2 || key == 1) {
                        --fieldCursor;
                        if(fieldCursor < 0) {
                            fieldCursor = 12;
                        }
                    }

                    if(key == Canvas.KEY_NUM8 || key == 6) {
                        ++fieldCursor;
                        if(fieldCursor > 12) {
                            fieldCursor = 0;
                        }
                    }

                    // On screen 15 the values run 0 to 9 and wrap; the header goes left to 14 and
                    // right to 11 after storing column 1. Right on the headers therefore cycles
                    // 11, 14, 15 and back to 11.
                    if(key == Canvas.KEY_NUM4 || key == 2) {
                        if(fieldCursor != 0) {
                            --weaponRows[fieldCursor - 1][2];
                            if(weaponRows[fieldCursor - 1][2] < 0) {
                                weaponRows[fieldCursor - 1][2] = 9;
                            }
                        } else {
                            screenState = 14;
                            GameState.weaponScheme[12][1] = (byte)weaponRows[1][2];
                            GameState.weaponScheme[13][1] = (byte)weaponRows[0][2];

                            for(int i = 2; i < 12; ++i) {
                                GameState.weaponScheme[i][1] = (byte)weaponRows[i][2];
                            }

                            loadWeaponRows((byte)1);
                        }
                    }

                    if(key == Canvas.KEY_NUM6 || key == 5) {
                        if(fieldCursor != 0) {
                            ++weaponRows[fieldCursor - 1][2];
                            if(weaponRows[fieldCursor - 1][2] > 9) {
                                weaponRows[fieldCursor - 1][2] = 0;
                            }
                        } else {
                            screenState = 11;
                            GameState.weaponScheme[12][1] = (byte)weaponRows[1][2];
                            GameState.weaponScheme[13][1] = (byte)weaponRows[0][2];

                            for(int i = 2; i < 12; ++i) {
                                GameState.weaponScheme[i][1] = (byte)weaponRows[i][2];
                            }

                            loadWeaponRows((byte)0);
                        }
                    }

                    // Key 22 stores column 1, returns to options and saves.
                    if(key == 22) {
                        GameState.weaponScheme[12][1] = (byte)weaponRows[1][2];
                        GameState.weaponScheme[13][1] = (byte)weaponRows[0][2];

                        for(int i = 2; i < 12; ++i) {
                            GameState.weaponScheme[i][1] = (byte)weaponRows[i][2];
                        }

                        returnToMenu();
                        saveSettings();
                    }
                    break;
                case 17:
                    // Up stops at the top. Down raises listOffset without a limit, and render
                    // pulls it back to the last full window.
                    if(key == Canvas.KEY_NUM2 || key == 1) {
                        --listOffset;
                        if(listOffset < 0) {
                            listOffset = 0;
                        }
                    }

                    if(key == Canvas.KEY_NUM8 || key == 6) {
                        ++listOffset;
                    }

                    // Key 21 leaves with the list scrolled back to the top.
                    if(key == 21) {
                        listOffset = 0;
                        screenState = 1;
                        reset();
                    }
                    break;
                case 18:
                    // Scrolling works as in the credit list: up stops at 0, and render clamps the
                    // bottom.
                    if(key == Canvas.KEY_NUM2 || key == 1) {
                        --scrollOffset;
                        if(scrollOffset < 0) {
                            scrollOffset = 0;
                        }
                    }

                    if(key == Canvas.KEY_NUM8 || key == 6) {
                        ++scrollOffset;
                    }

                    String pageText;
                    // Left and right change the page through 0 to 3 with wrapping, reset the
                    // scroll and wrap the new page's text again.
                    if(key == Canvas.KEY_NUM4 || key == 2) {
                        scrollOffset = 0;
                        --pageIndex;
                        if(pageIndex < 0) {
                            pageIndex = 3;
                        }

                        if(pageIndex == 0) {
                            pageText = "" + GameState.texts[72] + GameState.texts[76];
                        } else {
                            pageText = GameState.texts[72 + pageIndex];
                        }

                        pageLines = wrapText(GameState.smallFont, pageText, 135, 900, 2);
                    }

                    if(key == Canvas.KEY_NUM6 || key == 5) {
                        scrollOffset = 0;
                        ++pageIndex;
                        if(pageIndex > 3) {
                            pageIndex = 0;
                        }

                        if(pageIndex == 0) {
                            pageText = "" + GameState.texts[72] + GameState.texts[76];
                        } else {
                            pageText = GameState.texts[72 + pageIndex];
                        }

                        pageLines = wrapText(GameState.smallFont, pageText, 135, 900, 2);
                    }

                    // Key 21 leaves the help pages and resets them to page 0 at the top.
                    if(key == 21) {
                        pageIndex = 0;
                        scrollOffset = 0;
                        screenState = 1;
                        reset();
                    }
                    break;
                case 20:
                    // Any key skips to the next splash and restarts its timer. After the third
                    // splash the index is stepped back to 2 so it stays in range, and the title
                    // screen opens.
                    ++splashIndex;
                    splashTick = 0;
                    if(splashIndex > 2) {
                        --splashIndex;
                        screenState = 0;
                    }
                    break;
                case 21:
                    // Left and right change the level through 0 to 11 with wrapping, then clear
                    // and refill the slots for the new level.
                    if(key == Canvas.KEY_NUM4 || key == 2) {
                        --GameState.levelIndex;
                        if(GameState.levelIndex < 0) {
                            GameState.levelIndex = 11;
                        }

                        world.resetSelection();
                        world.selectChallengeSlots();
                    }

                    if(key == Canvas.KEY_NUM6 || key == 5) {
                        ++GameState.levelIndex;
                        if(GameState.levelIndex > 11) {
                            GameState.levelIndex = 0;
                        }

                        world.resetSelection();
                        world.selectChallengeSlots();
                    }

                    // Key 21 returns to the sub-menu.
                    if(key == 21) {
                        screenState = 2;
                        reset();
                    }

                    // Confirm starts the level only when its bit is set in challengeMask, and the
                    // slots are filled again just before startRound().
                    if((key == 22 || key == 20 || key == Canvas.KEY_NUM5) && (GameState.challengeMask & 1 << GameState.levelIndex) == 1 << GameState.levelIndex) {
                        GameState.campaignMode = false;
                        GameState.challengeMode = true;
                        world.resetSelection();
                        world.selectChallengeSlots();
                        world.startRound();
                        game.state = 11;
                    }
                    break;
                case 22:
                    // Left and right change the mission through 0 to 8 with wrapping, then refill
                    // the slots.
                    if(key == Canvas.KEY_NUM4 || key == 2) {
                        --GameState.missionIndex;
                        if(GameState.missionIndex < 0) {
                            GameState.missionIndex = 8;
                        }

                        world.resetSelection();
                        world.selectMissionSlots();
                    }

                    if(key == Canvas.KEY_NUM6 || key == 5) {
                        ++GameState.missionIndex;
                        if(GameState.missionIndex > 8) {
                            GameState.missionIndex = 0;
                        }

                        world.resetSelection();
                        world.selectMissionSlots();
                    }

                    if(key == 21) {
                        screenState = 2;
                        reset();
                    }

                    // Confirm starts the mission only when its bit is set in missionMask, with
                    // campaignMode on and challengeMode off.
                    if((key == 22 || key == 20 || key == Canvas.KEY_NUM5) && (GameState.missionMask & 1 << GameState.missionIndex) == 1 << GameState.missionIndex) {
                        GameState.campaignMode = true;
                        GameState.challengeMode = false;
                        world.resetSelection();
                        world.selectMissionSlots();
                        world.startRound();
                        game.state = 11;
                    }
                    break;
                case 126:
                    // Confirm leaves the splash screen 126 for the main menu.
                    if(key == Canvas.KEY_NUM5 || key == 20 || key == 22) {
                        screenState = 1;
                        reset();
                    }
            }

        } else {
            // While paused every key except 22 is ignored.
            if(key == 22) {
                game.resumeGame();
            }

        }
    }

    /**
     * Returns from a weapon or name screen to the options screen with cursors cleared.
     */
    private void returnToMenu() {
        screenState = 5;
        reset();
    }

    // moves the slot to the next id that no other slot uses; 9 means empty
    private void nextTeam() {
        // When the counts already total 9, an empty slot (id 9) cannot take a team. A filled slot
        // is given at least one unit by canStart, which would push the total past the cap.
        if(GameState.slotCounts[0] + GameState.slotCounts[1] + GameState.slotCounts[2] + GameState.slotCounts[3] == 9 && GameState.slotIds[cursorIndex] == 9) {
            return;
        }

        int found = 0;
        int previous = GameState.slotIds[cursorIndex];
        while(found == 0) {
            // Ids are tried in rising order from the current one, wrapping from 9 to 0. The loop
            // always ends because id 9's bit is never set.
            if(++GameState.slotIds[cursorIndex] > 9) {
                GameState.slotIds[cursorIndex] = 0;
            }

            // The first id whose bit is clear is taken. The old id's bit is released, and the new
            // bit is set unless the new id is 9. For example, slots holding 0 and 4 give mask bits
            // 0 and 4, and stepping the slot at 4 lands on 5, leaving bits 0 and 5.
            if((usedMask & 1 << GameState.slotIds[cursorIndex]) != 1 << GameState.slotIds[cursorIndex]) {
                usedMask &= ~(1 << previous);
                if(GameState.slotIds[cursorIndex] != 9) {
                    usedMask |= 1 << GameState.slotIds[cursorIndex];
                }

                found = 1;
            }
        }

    }

    // moves the slot to the previous id that no other slot uses; 9 means empty
    private void previousTeam() {
        // The same cap guard as nextTeam, so an empty slot cannot be filled once 9 units are
        // placed.
        if(GameState.slotCounts[0] + GameState.slotCounts[1] + GameState.slotCounts[2] + GameState.slotCounts[3] == 9 && GameState.slotIds[cursorIndex] == 9) {
            return;
        }

        int found = 0;
        int previous = GameState.slotIds[cursorIndex];
        while(found == 0) {
            // The same search as nextTeam in falling order, wrapping from 0 to 9, with the same
            // mask update.
            if(--GameState.slotIds[cursorIndex] < 0) {
                GameState.slotIds[cursorIndex] = 9;
            }

            if((usedMask & 1 << GameState.slotIds[cursorIndex]) != 1 << GameState.slotIds[cursorIndex]) {
                usedMask &= ~(1 << previous);
                if(GameState.slotIds[cursorIndex] != 9) {
                    usedMask |= 1 << GameState.slotIds[cursorIndex];
                }

                found = 1;
            }
        }

    }

    // at least two filled slots, two colours and one human team (id below 4)
    private boolean canStart() {
        boolean solvable = true;
        int filledSlots = 0;
        int colorChanges = 0;
        int humanSlots = 0;
        int lastColor = -1;

        // Besides testing, this pass fixes the counts: each filled slot is raised to at least 1
        // unit, and each empty slot (id 9) is set to 0.
        for(int slot = 0; slot < 4; ++slot) {
            if(GameState.slotIds[slot] < 9) {
                if(GameState.slotCounts[slot] < 1) {
                    GameState.slotCounts[slot] = 1;
                }
            } else {
                GameState.slotCounts[slot] = 0;
            }

            if(GameState.slotIds[slot] < 9) {
                ++filledSlots;
                // colorChanges counts changes between consecutive filled slots, with the first one
                // counting against -1. For example, filled colours 2,2,3 give 2, and filled
                // colours 1,1 give 1, which fails.
                if(GameState.slotColors[slot] != lastColor) {
                    ++colorChanges;
                    lastColor = GameState.slotColors[slot];
                }
            }
        }

        for(int slot = 0; slot < 4; ++slot) {
            // Ids 0 to 3 count as human teams, the ones render marks with "H".
            if(GameState.slotIds[slot] < 4) {
                ++humanSlots;
            }
        }

        if(filledSlots < 2) {
            solvable = false;
        }

        if(colorChanges < 2) {
            solvable = false;
        }

        if(humanSlots == 0) {
            solvable = false;
        }

        return solvable;
    }

    // '|' forces a line break; lines wrap at the last space once they get too wide
    private String[] wrapText(SpriteSheet font, String text, int maxWidth, int maxHeight, int lineGap) {
        // The line buffer holds the lines that fit maxHeight at the font's height plus gap, with
        // 20 more as margin. For example, a cell height of 7 with gap 2 and height 900 gives 100 +
        // 20 = 120 lines.
        int maxLines = maxHeight / (font.cellHeight + lineGap);
        maxLines += 20;
        String[] lines = new String[maxLines];
        int lineStart = 0;
        int lineCount = 0;
        int lastSpace = 0;
        String current = "";

        for(int i = 0; i < text.length(); ++i) {
            char c;
            if((c = text.charAt(i)) == ' ') {
                // lastSpace remembers the latest space, so an overlong line can be cut there.
                lastSpace = i;
            }

            if(c == '|') {
                lines[lineCount] = current;
                lineStart = i + 1;
                current = "";
                lastSpace = lineStart;
                // If more lines are needed than the buffer holds, a one-entry array holding an
                // empty string is returned.
                if(++lineCount > maxLines) {
                    return new String[] {""};
                }
            } else {
                // Width is estimated at 5 pixels per character instead of being measured, so with
                // maxWidth 135 a line breaks once it passes 27 characters.
                if((current = current + c).length() * 5 > maxWidth) {
                    // The line ends just before the last space. Scanning resumes right after that
                    // space, because i is set one short of lineStart and the loop's ++i then lands
                    // on lineStart.
                    lines[lineCount] = text.substring(lineStart, lastSpace);
                    i = (lineStart = lastSpace + 1) - 1;
                    current = "";
                    lastSpace = lineStart;
                    if(++lineCount > maxLines) {
                        return new String[] {""};
                    }
                }
            }
        }

        // Whatever follows the last break becomes the final line.
        lines[lineCount] = text.substring(lineStart, text.length());
        ++lineCount;
        // The result has one more entry than there are lines, and that last entry is null. Callers
        // stop their loops before it.
        String[] wrapped = new String[lineCount + 1];

        for(int i = 0; i < lineCount + 1; ++i) {
            wrapped[i] = lines[i];
        }

        return wrapped;
    }

    /**
     * Draws a grey outer border and a black inner border, then fills the inside from (x + 2, y +
     * 2) with the panel colour.
     */
    private void drawPanel(Graphics g, int x, int y, int w, int h) {
        g.setColor(9211020);
        g.drawRect(x, y, w, h);
        g.setColor(0);
        g.drawRect(x + 1, y + 1, w - 2, h - 2);
        g.setColor(5910339);
        g.fillRect(x + 2, y + 2, w - 3, h - 3);
    }

    private void drawBackground(Graphics g) {
        // Frame time accumulates until it reaches 100, then the counter resets to 0. Stars move
        // only on the frame where the counter is 0, so movement steps about once per 100 units of
        // frame time.
        scrollTick = (int)(scrollTick + game.frameTime);
        if(scrollTick >= 100) {
            scrollTick = 0;
        }

        for(int i = 0; i < stars.length; ++i) {
            if(scrollTick == 0 && !Game.gamePaused) {
                stars[i][0] += stars[i][2];
                // A star that leaves on one side reappears just beyond the other side at a new
                // random height. The right edge is x 186, and the left bound is -50 so wide
                // sprites clear the screen.
                if(stars[i][0] > 186) {
                    stars[i][0] = -50;
                    stars[i][1] = world.randomRange(0, 184);
                }

                if(stars[i][0] < -50) {
                    stars[i][0] = 186;
                    stars[i][1] = world.randomRange(0, 184);
                }
            }

            int frame = 0;
            // Even-numbered stars use frame 1 and odd-numbered stars frame 0 of the star sprite.
            if(i % 2 == 0) {
                frame = 1;
            }

            GameState.starSprite.drawFrame(g, frame, stars[i][0], stars[i][1]);
        }

    }

    /**
     * Style 0 gives a 44-pixel bar of 5 small pips. Styles 1 and 2 give 9 pips, 40 pixels with
     * narrow pips or 49 pixels with wide pips. An unknown style leaves the width and pip count at
     * 0, so no pips are drawn.
     */
    private void drawStatBar(Graphics g, int x, int y, byte level, byte style, boolean selected) {
        int color = 0;
        int barWidth = 0;
        int pipCount = 0;
        SpriteSheet pips = GameState.narrowPips;
        switch(style) {
            case 0:
                barWidth = 44;
                pipCount = 5;
                pips = GameState.smallPips;
                color = 5025348;
                break;
            case 1:
                barWidth = 40;
                pipCount = 9;
                pips = GameState.narrowPips;
                color = 2391732;
                break;
            case 2:
                barWidth = 49;
                pipCount = 9;
                pips = GameState.widePips;
                color = 2391732;
                break;
            default:
                break;
        }

        g.setColor(color);
        g.fillRect(x + 1, y, barWidth - 2, 13);

        for(int i = 0; i < pipCount; ++i) {
            // A level of -1 replaces the pips with a plain bar and the off icon.
            if(level == -1) {
                g.setColor(36, 126, 180);
                g.fillRect(x + 1, y, barWidth - 2, 13);
                GameState.offIcon.drawImage(g, x + 11, y + 2);
                if(selected) {
                    GameState.sideArrows.drawFrame(g, 1, x + barWidth + 2, y + 2);
                    GameState.sideArrows.drawFrame(g, 0, x - 28, y + 2);
                }
            } else {
                // The first `level` pips use frame 1 and the rest frame 0, each offset by the pip
                // cell width. For example, style 0 at level 3 lights pips 0 to 2 and leaves 3 and
                // 4 dark.
                if(i < level) {
                    pips.drawFrame(g, 1, x + i * pips.cellWidth + 2, y);
                } else {
                    pips.drawFrame(g, 0, x + i * pips.cellWidth + 2, y);
                }

                // The selected row gets side arrows 2 pixels right of the bar and 28 pixels left
                // of it.
                if(selected) {
                    GameState.sideArrows.drawFrame(g, 1, x + barWidth + 2, y + 2);
                    GameState.sideArrows.drawFrame(g, 0, x - 28, y + 2);
                }
            }
        }

        // The selected bar's border flashes between yellow and grey; other bars keep a grey
        // border.
        if(selected) {
            if(blinkOn) {
                g.setColor(16776960);
            } else {
                g.setColor(140, 140, 140);
            }
        } else {
            g.setColor(140, 140, 140);
        }

        g.drawRect(x, y, barWidth - 1, 13);
    }

    /**
     * Maps the requested setting to a scheme column: 0 reads column 0, 1 reads column 2 and 2
     * reads column 1. The handleKey cases store edited values into the same columns.
     */
    private void loadWeaponRows(byte setting) {
        int column = 0;
        switch(setting) {
            case 0:
                column = 0;
                break;
            case 1:
                column = 2;
                break;
            case 2:
                column = 1;
                break;
            default:
                break;
        }

        // each row: icon x, icon y, value
        weaponRows[0][0] = 2;
        weaponRows[0][1] = 2;
        // Row 0 reads scheme row 13 and row 1 reads scheme row 12. Rows 2 to 11 read the scheme
        // row with their own index.
        weaponRows[0][2] = GameState.weaponScheme[13][column];
        weaponRows[1][0] = 2;
        weaponRows[1][1] = 47;
        weaponRows[1][2] = GameState.weaponScheme[12][column];
        weaponRows[2][0] = 32;
        weaponRows[2][1] = 2;
        weaponRows[2][2] = GameState.weaponScheme[2][column];
        weaponRows[3][0] = 32;
        weaponRows[3][1] = 17;
        weaponRows[3][2] = GameState.weaponScheme[3][column];
        weaponRows[4][0] = 77;
        weaponRows[4][1] = 47;
        weaponRows[4][2] = GameState.weaponScheme[4][column];
        weaponRows[5][0] = 17;
        weaponRows[5][1] = 92;
        weaponRows[5][2] = GameState.weaponScheme[5][column];
        weaponRows[6][0] = 17;
        weaponRows[6][1] = 32;
        weaponRows[6][2] = GameState.weaponScheme[6][column];
        weaponRows[7][0] = 47;
        weaponRows[7][1] = 32;
        weaponRows[7][2] = GameState.weaponScheme[7][column];
        weaponRows[8][0] = 62;
        weaponRows[8][1] = 32;
        weaponRows[8][2] = GameState.weaponScheme[8][column];
        weaponRows[9][0] = 2;
        weaponRows[9][1] = 62;
        weaponRows[9][2] = GameState.weaponScheme[9][column];
        weaponRows[10][0] = 62;
        weaponRows[10][1] = 77;
        weaponRows[10][2] = GameState.weaponScheme[10][column];
        weaponRows[11][0] = 77;
        weaponRows[11][1] = 77;
        weaponRows[11][2] = GameState.weaponScheme[11][column];
        // A value of -2 marks rows 12 to 17 as unused, so drawWeaponScreen skips them.
        weaponRows[12][2] = -2;
        weaponRows[13][2] = -2;
        weaponRows[14][2] = -2;
        weaponRows[15][2] = -2;
        weaponRows[16][2] = -2;
        weaponRows[17][2] = -2;
    }

    private void drawWeaponScreen(Graphics g, byte style) {
        // blinkOn is flipped on every frame this screen draws, as well as by updateAnimation's
        // timer.
        blinkOn = !blinkOn;
        g.setColor(102, 91, 196);
        g.fillRect(0, 0, 176, 204);
        drawBackground(g);
        String title = GameState.texts[13];
        GameState.boldFont.drawText(g, title, 88 - (GameState.boldFont.measureText(title) >> 1), 8);
        String header;
        // On the header row the title alternates between one and two spaces inside its arrows, so
        // the arrows appear to pulse; on other rows it stays at two spaces.
        if(fieldCursor == 0) {
            if(blinkOn) {
                header = "< " + GameState.texts[23 + style] + " >";
            } else {
                header = "<  " + GameState.texts[23 + style] + "  >";
            }
        } else {
            header = "<  " + GameState.texts[23 + style] + "  >";
        }

        GameState.boldFont.drawText(g, header, 88 - (GameState.boldFont.measureText(header) >> 1), 28);

        // Rows 0 to 7 form the left column, 17 pixels apart from y 48, with the cursor on row r
        // when fieldCursor is r + 1.
        for(int i = 0; i < 8; ++i) {
            if(weaponRows[i][2] != -2) {
                // The icon is cut from iconSheet by clipping a 16 by 16 window and shifting the
                // sheet by the row's icon position. For example, row 2 with icon (32, 2) clips at
                // (20, 82) and draws the sheet at (-12, 80). The clip is then restored to the full
                // screen.
                g.setClip(20, 48 + i * 17, 16, 16);
                g.drawImage(GameState.iconSheet, 20 - weaponRows[i][0], 48 + i * 17 - weaponRows[i][1], 0);
                g.setClip(0, 0, 176, 204);
                if(fieldCursor == i + 1) {
                    drawStatBar(g, 40, 48 + i * 17 + 1, (byte)weaponRows[i][2], style, true);
                } else {
                    drawStatBar(g, 40, 48 + i * 17 + 1, (byte)weaponRows[i][2], style, false);
                }
            }
        }

        // Rows 8 to 16 form the right column at x 100. Only rows 8 to 11 hold values; the rest are
        // -2.
        for(int i = 8; i < 17; ++i) {
            if(weaponRows[i][2] != -2) {
                g.setClip(100, 48 + (i - 8) * 17, 16, 16);
                g.drawImage(GameState.iconSheet, 100 - weaponRows[i][0], 48 + (i - 8) * 17 - weaponRows[i][1], 0);
                g.setClip(0, 0, 176, 204);
                if(fieldCursor == i + 1) {
                    drawStatBar(g, 120, 48 + (i - 8) * 17 + 1, (byte)weaponRows[i][2], style, true);
                } else {
                    drawStatBar(g, 120, 48 + (i - 8) * 17 + 1, (byte)weaponRows[i][2], style, false);
                }
            }
        }

        world.drawSoftKeys(g);
    }

    /**
     * About every 100 ms both blink flags flip.
     */
    private void updateAnimation() {
        if(System.currentTimeMillis() - lastFrameTime >= 100L) {
            lastFrameTime = System.currentTimeMillis();
            blinkOn = !blinkOn;
            blinkAlt = !blinkAlt;
            // On the splash screen, each splash lasts 11 timer steps, so at least about 1.1
            // seconds. After the third splash the index returns to 0 and the title screen opens.
            if(screenState == 20 && !Game.gamePaused) {
                ++splashTick;
                if(splashTick > 10) {
                    splashTick = 0;
                    ++splashIndex;
                    if(splashIndex > 2) {
                        splashIndex = 0;
                        screenState = 0;
                    }
                }
            }
        }

    }

    private void drawOverlay(Graphics g) {
        // Covers the whole screen with 14-pixel tiles, 13 columns by 15 rows, before the pause
        // texts.
        for(int tileX = 0; tileX < 176; tileX += 14) {
            for(int tileY = 0; tileY < 204; tileY += 14) {
                GameState.tileSprite.drawFrame(g, 0, tileX, tileY);
            }
        }

        // texts[50] is drawn at the screen centre and texts[51] right-aligned 5 pixels from the
        // right edge near the bottom.
        world.drawLabel(g, 88, 102, GameState.texts[50], 16777215, true);
        String text = GameState.texts[51];
        world.drawLabel(g, 176 - GameState.smallFont.measureText(text) - 5, 190, text, 16777215, false);
    }

    /**
     * Any exception from world.saveSettings() is dropped, so the menu flow continues whether or
     * not the save succeeds.
     */
    private void saveSettings() {
        try {
            world.saveSettings();
        } catch (Exception ignored) {
        }

    }

    /**
     * Clears every menu cursor and edit mode, resets the level and mission selection, and rebuilds
     * usedMask from the current slots. It also restarts the blink timer.
     */
    public final void reset() {
        menuIndex = 0;
        optionIndex = 0;
        selectedRow = 0;
        editing = false;
        cursorColumn = 0;
        cursorIndex = 0;
        choosingTeam = false;
        usedMask = 0;
        subMenuIndex = 0;
        resetSelection();
        // every filled slot's team is taken
        for(int slot = 0; slot < 4; ++slot) {
            if(GameState.slotIds[slot] < 9) {
                // Only ids below 9 are marked, so the empty id 9 stays free for the team search.
                usedMask |= 1 << GameState.slotIds[slot];
            }
        }
        // Restarting the timer means the next blink flip comes a full 100 ms after the screen
        // change.
        lastFrameTime = System.currentTimeMillis();
    }

    // selects the highest unlocked level and the highest completed bonus stage
    private void resetSelection() {
        world.resetSelection();
        GameState.missionIndex = 0;
        // Bit 0 is forced on in both masks, so mission 0 and level 0 are always available.
        GameState.missionMask |= 1;
        GameState.levelIndex = 0;
        GameState.challengeMask |= 1;

        // The scan leaves each index on the highest set bit: bits 0 to 11 for levels and 0 to 8
        // for missions. For example, challengeMask 0b1011 gives levelIndex 3.
        for(int i = 0; i < 12; ++i) {
            if((GameState.challengeMask & 1 << i) == 1 << i) {
                GameState.levelIndex = i;
            }

            if(i < 9 && (GameState.missionMask & 1 << i) == 1 << i) {
                GameState.missionIndex = i;
            }
        }

        // Also clears the shared selection column, line and timer in GameState.
        GameState.selectedColumn = 0;
        GameState.selectedLine = 0;
        GameState.selectionTimer = 0;
    }
}
