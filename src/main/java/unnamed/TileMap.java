/*
 * Builds, stores and draws a 384x256 pixel map made of a 12x8 grid of 32-pixel tiles and a bit
 * grid, occupancy, in which each bit stands for one 2x2 pixel cell. loadLevel picks a theme and
 * fills the tiles and the bit grid. Then one of advanceStage, advanceIntro or advanceReveal does
 * one step per call, stamping rocks and objects through tryPlace and placeBlock, and each finishes
 * by setting stage to 500. paintWorld draws sky, tiles and object sprites into the shared
 * off-screen buffer, while paint and paintVisible draw the background, clouds, ground bar and
 * visible tiles offset by the camera that setCamera clamps. tiles, occupancy, stage, groundY and
 * the camera are static, so all TileMap instances share them.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap
{
	//basic tile map module
	
	 private Game game;
	 /**
	  * Supplies random numbers, tile and theme images, sky colours and the off-screen buffer that
	  * painting and carving write into.
	  */
	 private GameState world;
	/**
	 * Objects placed by tryPlace, all with ids above 3; loadLevel replaces it with an empty
	 * Vector, and tryPlace tests new theme objects against the hit box of each entry.
	 */
	public Vector sprites;
	
	// offsets of the tile map buffer
	private static int cameraX, cameraY;
	
	
	//0 = open tile, < 0 = border tile, > 0 = tile sprite
	public static byte[][] tiles;
	
	//tile definition data buffer
	public byte[][] tileData;
	
	//randomly placed tiles to use in making display
	// interesting so each map looks slightly unique;
	private static final byte[] tileChoices = new byte[]{
		1,1,1,1,
		1,1,1,2,
		3,1,1,1,
		2,3,1,1,
		1,2,1,1,
		1,1,1,1,
		1,1,1,2,
		1,1,1,1,
		3,1,1,1,
		1,1,1,4};
	
	
	// preset block heights, two tables per GameState.missionIndex group
	private static final short[] themeOffsetsA = new short[]{
		82,88,53,47,93,50,56,91,77,63,94,46};
	
	/**
	 * Each table holds one y per map column and advanceReveal indexes it by stage; A, C and E give
	 * the first rock of a column and B, D and F the second, for mission groups 0-2, 3-5 and 6-8.
	 */
	private static final short[] themeOffsetsB = new short[]{
		180,144,122,110,170,116,128,166,138,158,140,108};
	
	private static final short[] themeOffsetsC = new short[]{
		66,73,51,82,75,76,48,83,68,81,63,95};
	
	private static final short[] themeOffsetsD = new short[]{
		148,130,150,148,134,152,128,150,120,146,142,158};
	
	private static final short[] themeOffsetsE = new short[]{
		46,57,60,60,94,78,94,81,65,79,85,67};
	
	private static final short[] themeOffsetsF = new short[]{
		124,130,152,136,172,140,156,146,146,126,154,134};
	
	
	// masks for placing blocks
	
	//id 1
	public static final int maskSmall[] = {
	267387840,
	1073496060,
	2147385342,
	-1,
	-1,
	2147385342,
	1073496060,
	62918640,
	};
	
	//id 2
	public static final int maskLarge[] = {
	516096,
	4193280,
	16776960,
	67108800,
	134217696,
	268435440,
	536870904,
	536870904,
	1073741820,
	1073741820,
	2147483646,
	2147483646,
	2147483646,
	-1,
	-1,
	-1,
	-1,
	-1,
	-1,
	2147483646,
	2147483646,
	2147483646,
	1073741820,
	1073741820,
	536870904,
	536870904,
	268435440,
	134217696,
	67108800,
	16776960,
	4193280,
	516096,
	};

	
	//id 3
	public byte[][] tileShape;
	
	
	//object sprite offset values
	public static short[] spriteOffsetX = new short[]{
		0,16,32,48,36,30,24,54,12,12,12,12,48,48,42,34,32,30};
	
	/**
	 * Indexed by object id, like hitWidth and hitHeight. Sprite subtracts these from the anchor to
	 * get its top-left corner. For rocks, tryPlace subtracts the X entry from both coordinates,
	 * which centres ids 1, 2 and 3 by 16, 32 and 48 pixels, half of their 32, 64 and 96 pixel
	 * shapes.
	 */
	public static short[] spriteOffsetY = new short[]{
		0,16,32,48,102,86,78,74,12,12,12,12,82,60,60,54,80,70};
	
	
	//object sprite hit boxes
	private static final int[] hitWidth = new int[]{
		0,0,0,0,96,96,88,104,24,24,24,24,88,96,80,72,80,88};
	
	/**
	 * Pixel sizes of the box tryPlace uses to keep theme objects apart; ids 0 to 3 have zero size.
	 */
	private static final int[] hitHeight = new int[]{
		0,0,0,0,92,112,88,88,24,24,24,24,96,72,80,64,88,80};
	
	
	//1 bit = map data element	
	
	//map width / 2 = row length
	//map height * 8 * 2 = col length
	public static int[][] occupancy = new int[0x80][0x06];
	
	public int level;
	/**
	 * When true, border tiles get their open cells repainted with sky by drawTileEdges; when
	 * false, paintVisible draws the object sprites itself.
	 */
	public boolean drawDetails;
	/**
	 * When true, tryPlace and paintWorld zero the camera while they run and placeBlock draws
	 * carved cells and objects into the buffer; when false, tryPlace also reclassifies nearby
	 * tiles after placing a theme object.
	 */
	public boolean interactive;
	
	// set when a level is loaded
	public boolean justPlaced;
	
	
	
	/**
	 * Step counter shared by the three advance methods; reset sets it to 0 and each generator sets
	 * it to 500 when done.
	 */
	public static int stage = 0;
	/**
	 * Terrain control points from buildArc and smoothPoints, used during advanceStage and set to
	 * null when it finishes or a new level loads.
	 */
	public Vector points;
	
	
	/**
	 * 0 or 1 selects the tileset and the object placeTheme drops; any other value falls back to
	 * the first tileset and places nothing.
	 */
	private int theme;
	
	//array of cloud positions
	private int clouds[][];
	
	
	/**
	 * Ground bar animation frame, 0 to 5, stepped by paint once frameTimer passes 80 in
	 * game.frameTime units.
	 */
	private byte frame;
	private int frameTimer;
	
	
	/**
	 * Zero means no ground raise is running; raiseGround stores the start time in milliseconds
	 * here.
	 */
	private long startTime;
	/**
	 * Map y of the ground bar; loadLevel sets it to 240 and raiseGround lifts it by up to 20.
	 */
	public static int groundY;
	
	/**
	 * groundY at the moment the current raise began, the start point of the interpolation.
	 */
	private static int groundYStart;
	
	 
	public TileMap(Game game, GameState world)
	{
		 this.game = game;
		 this.world = world;
		reset();
		clouds = new int[10][3];
		tiles = new byte[8][12];
		 
		// loadTileData writes into the tileData field, so an array with the file's dimensions must
		// exist before the call.
		tileData = new byte[48][48];
		loadTileData("/res/96x96.dat", 48, getClass());
		 
		// tileShape keeps its own reference to this 48x48 array, so the id 3 shape survives later
		// code that replaces tileData or sets it to null.
		tileShape = tileData;
	}
	 
	/**
	 * Puts the camera, stage counter, theme and animation back to their start and turns on details
	 * and interactive mode; tiles, occupancy and sprites are left for loadLevel to rebuild.
	 */
	public final void reset()
	{
		 
		cameraX = cameraY = 0;
		 
		stage = 0;
		theme = 0;
		frame = 0;
		frameTimer = 0;
		
		drawDetails = true;
		interactive = true;
		
		
	}
	
	/**
	 * Prepares a blank level: theme, sky indexes, sliced tileset, a random choice in every tile,
	 * every occupancy bit set, scattered clouds and an empty sprite list. It runs before the
	 * advance methods.
	 */
	public final void loadLevel(byte theme, int level)
	{
		Image tileset;
		
		justPlaced = true;
		
		this.theme = theme;
		// -1 asks for a random theme in the range 0 to 1.
		if(theme == -1)
			this.theme = world.randomRange(0, 1);
		
		 
		GameState.skyTopIndex = (byte)world.randomRange(0, 2);
		GameState.skyBottomIndex = (byte)world.randomRange(0, 2);
		
		
		switch(this.theme)
		{
			
			case 0:
				
				tileset = world.themeTiles0; 
				
				Battlefield.gravityVector = new Vector2(
						FixedMath.fromInt(0), FixedMath.parseFixed("198.1"));
				
				break;
					
			case 1:
				
				tileset = world.themeTiles1;
				
				Battlefield.gravityVector = new Vector2(
						FixedMath.fromInt(0), FixedMath.parseFixed("198.1"));
				
				
				break;
					
				
			 	default:
			 	
			 	tileset = world.themeTiles0; 
			 	
			 	Battlefield.gravityVector = new Vector2(
						FixedMath.fromInt(0), FixedMath.parseFixed("198.1"));
			 	
			 	break;
				
		}
		
		
		// tileImages is indexed by the absolute tile value, so every entry of tileChoices has to
		// be a valid index into it.
		world.tileImages = world.sliceImage(tileset, 0, 0, 
				GameState.tilesetWidth, GameState.tilesetHeight, 32, 32);
		
		
		//load the tile map
		
		//select random tiles to display
		for(int y=0, x=0, i = 0; i<96; i++)
		{
			// Walks the 8x12 grid row by row, x wrapping at 12 and y advancing, 96 cells in all.
			// Every tileChoices value is positive, so each cell starts as a tile sprite.
			tiles[y][x] = tileChoices[world.randomRange(0, tileChoices.length-1)];
			if(++x == 12)
			{
				x = 0;
				++y;
			}
		}
		
		//clear bitmap
		for(int y=0, x=0, i = 0; i<0x0300; i++)
		{
			// 0x300 = 768 = 128 rows x 6 ints, so this sets every bit to 1 before any block is
			// placed; placeBlock then clears bits where rocks land.
			occupancy[y][x] = -1;
			if(++x == (0x0c >> 1))
			{
				x = 0;
				++y;
			}
		}
		
		// Each cloud holds x, y and a horizontal speed of 1 or 2 pixels per paint call in either
		// direction.
		for(int i=0; i<clouds.length; i++)
		{
			//get a x position
			clouds[i][0] = world.randomRange(0, 384);
			
			// get a y position
			clouds[i][1] = world.randomRange(0, 0x10);
			
			if(world.randomRange(0, 1) == 1)
				clouds[i][2] = world.randomRange(1, 2);
			else
				clouds[i][2] = -world.randomRange(1, 2);
		}
		
		sprites = new Vector();
		 this.level = level;
		 
		 points = null;
		 
		 // default ground offset position
		 groundY = 240;
		 
		
	}
	
	// paint the entire tile map buffer
	public final void paintWorld()
	{
		
		// The camera is saved here and restored at the end; in interactive mode it is zeroed, so
		// the buffer is drawn in map coordinates.
		int savedCameraX = cameraX;
		int savedCameraY = cameraY;
		
		if(interactive)
		{
			cameraX = 0;
			cameraY = 0;
		}
		
		int i = 0;
		
		//draw sky gradient
		for(int y=255; y>0; y-=2)
		{
			
			// Bands run from y 255 upward in steps of 2, each 2 pixels tall, coloured by
			// interpolating between the chosen top and bottom sky colours over 256 steps.
			int color[] = ProgressBar.interpolateColor(world.skyTopColors[GameState.skyTopIndex], 
					world.skyBottomColors[GameState.skyBottomIndex], 256, y);
			
			
			world.bufferGraphics.setColor(color[0], color[1], color[2]);
			world.bufferGraphics.fillRect(0, y-2, 384, 2);
		}
		
		//draw the tile map
		 
		for(i=0; i<96; i++)
		if(tiles[i / 12][i % 12] != 0)
		{
			 
			// Negative values mark border tiles: the image index is the negated value, and
			// drawTileEdges then repaints their open cells with sky. Anchor 20 is Graphics.TOP |
			// LEFT.
			if(tiles[i / 12][i % 12] < 0)
			{
				
				world.bufferGraphics.drawImage(world.tileImages[-tiles[i / 12][i % 12]],
						(i % 12) * 32, (i / 12) * 32, 20);
				
				
				if(drawDetails)
					drawTileEdges(world.bufferGraphics, i / 12, i % 12);
					
			}else
			{
				
				world.bufferGraphics.drawImage(world.tileImages[tiles[i / 12][i % 12]],
						(i % 12) * 32, (i / 12) * 32, 20);
				
				 
			}
			 
		}
		
		// Sprites come last so theme objects and girders sit on top of the tiles.
		paintSprites(world.bufferGraphics);
		
		cameraX = savedCameraX;
		cameraY = savedCameraY;
		
	}
	
	
	// fill the open runs of a border tile with the sky gradient
	private void drawTileEdges(Graphics graphics, int tileRow, int tileColumn)
	{
		
		// Walks the tile's 16 bit rows; each occupancy int spans two tiles, so odd columns start
		// at bit 16. Runs of clear bits build up between columnStart and columnEnd at 2 pixels per
		// bit and are filled as one 2-pixel-tall band of the sky colour for that height. Example:
		// clear, clear, set gives one 4-pixel band, and the run restarts after the set bit.
		int columnStart = 0, columnEnd = 0;
		
		int[] color;
		
		int offset = 0;
		
		if(tileColumn % 2 == 1)
			offset = 16;
		
		for(int y = 0; y<(32 >> 1); y++)
		{
			columnStart = columnEnd = tileColumn * 32;
			
			for(int x=offset; x<(32 >> 1) + offset; x++)
			if((occupancy[tileRow * (0x20 >> 1) + y][tileColumn >> 1] & (1 << x))
			== (1 << x))
			{
				// A set bit ends the pending run, so the run is flushed before the cursor moves
				// past the set cell.
				if(columnStart - columnEnd != 0)
				{
					
					color = ProgressBar.interpolateColor(world.skyTopColors[GameState.skyTopIndex], 
					world.skyBottomColors[GameState.skyBottomIndex], 256, tileRow * 0x20 + (y << 1)-cameraY);
					graphics.setColor(color[0], color[1], color[2]);
					
					graphics.fillRect((columnStart - cameraX), (tileRow * 0x20 + (y << 1))-cameraY, (columnEnd - columnStart), 2);
				}
				
				columnEnd += 2;
				columnStart = columnEnd;
			}else
			{
				
				columnEnd += 2;
			}
			
			// Flushes a run that reaches the right edge of the tile.
			if(columnStart - columnEnd != 0)
			{
				
				color = ProgressBar.interpolateColor(world.skyTopColors[GameState.skyTopIndex], 
				world.skyBottomColors[GameState.skyBottomIndex], 256, tileRow * 0x20 + (y << 1)-cameraY);
				graphics.setColor(color[0], color[1], color[2]);
				
				graphics.fillRect((columnStart - cameraX), (tileRow * 0x20 + (y << 1))-cameraY, (columnEnd - columnStart), 2);
			}
			
			
		}
	}
	
	public final void paint(Graphics graphics)
	{
		// The background and everything after it are drawn in screen coordinates, offset by the
		// camera.
		graphics.drawImage(world.backgroundImage, -cameraX, -cameraY, 0);
		
		int x, y;
		
		if(GameState.cloudsEnabled)
		{
			for(int cloud=0; cloud<clouds.length; cloud++)
			 {
			 //draw clouds evenly distributed over the screen
			 
			 if(!Game.gamePaused)
			 clouds[cloud][0] += clouds[cloud][2];
			 
			 // Clouds wrap between -50 and 394, so one that leaves either side comes back in from
			 // the other.
			 if(clouds[cloud][0] > 384 + 10)
			 clouds[cloud][0] = -50;
			 
			 if(clouds[cloud][0] < -50)
			 clouds[cloud][0] = 384 +10;
			 
			 // Even-numbered clouds use frame 1 and odd ones frame 0.
			 byte cloudFrame = 0;
			 if(cloud%2 == 0)
			 cloudFrame = 1;
			 
			 // The view is 176 by 204 pixels; the ground bar below uses the same bounds.
			 int screenX = clouds[cloud][0]-cameraX;
			 int screenY = clouds[cloud][1]-cameraY;
			 
			 
			 //draw when located onscreen only
			 if(screenX >= -GameState.cloudSprite.cellWidth && screenX <= 176
			 && screenY >= -GameState.cloudSprite.cellHeight && screenY <= 204)
			 GameState.cloudSprite.drawFrame(graphics, cloudFrame,
			 screenX, screenY);
			 }
		}
		
		
		//check whether to move the current frame of animation
		
		
		if(!Game.gamePaused)
		{
			frameTimer +=  game.frameTime;
		}
		
		// Once frameTimer passes 80 the frame steps and the timer restarts at 0, dropping any
		// surplus; frames cycle 0 to 5.
		if(frameTimer > 80)
		{
			frameTimer = 0;
			frame++;
		}
	 
		
		if(frame > 5)
			frame = 0;
		
		
		//draw the elevated ground bar
		int currentFrame = frame; 
		
		// Twelve 32-pixel segments cover the 384-pixel map; each segment that is drawn takes the
		// next frame, so neighbours are one frame apart.
		for(int segment=0; segment<12; segment++)
		{
			
			
			x = (segment << 5)-cameraX;
			y = groundY - cameraY;
			
			
			//draw when located onscreen only
			if(x >= -GameState.cloudSprite.cellWidth && x <= 176
			&& y >= -GameState.cloudSprite.cellHeight && y <= 204)
			{
				GameState.groundSprite.drawFrame(graphics, currentFrame,
				x, y);
				
				if(++currentFrame > 5)
					currentFrame = 0;
			}
		}
		
		//draw a temporary ground bar
		if(cameraY + 204 > groundY + 16)
		{
			// Fills the screen below the bar. Example: cameraY = 116 and groundY = 240 give
			// fillHeight = 64, a band from screen y 140 to 204.
			int fillHeight = ((cameraY + 204) - groundY) - 16;
			graphics.setColor(8356065);
			
			graphics.fillRect(0,
			204 - fillHeight, 176, fillHeight);
		}
		
	} 
	
	
	// build the pattern
	private Vector buildArc(int startX, int endX,
	int height, int sides)
	{
		
		// Returns control points rising from startX to a peak and back, with y as a height capped
		// at height. Example for (64, 320, 224, 12): addX = 21 and addY = 224/6 + 8 = 45. The
		// first loop gives x 64, 85 ... 169 with y 0, 90, 180, 224, 224, 224; the second gives x
		// 295, 274, 253, 232, 211 with y 90, 180, 224, 224, 224. Index 6 is skipped, so 11 points
		// come back, the right half in falling x.
		int width = endX - startX;
		
		// sides must be at least 2, or the division by sides >> 1 divides by zero.
		int addX = width / sides, addY = height / (sides >> 1);
		
		addY += 8;
		
		Vector arc = new Vector();
		
		//before the peak
		for(int i=0; i<(sides >> 1); i++)
		{
			int x = startX + addX * i;
			int y;
			
			// The multiply binds before the shift, so y grows by 2 * addY per point until capped.
			if((y = addY * i << 1) > height)
				y = height;
			
			arc.addElement(new Vector2(
			x, y));
			 
		
		}
		
		//after the peak
		for(int i=sides - 1; i>( sides >> 1); i--)
		{
			int x = startX + addX * i;
			int y;
			
			if((y = addY * (sides - i) << 1) > height)
				y = height;
			 
			
			arc.addElement(new Vector2(
			x, y));
			
		}	
		 
		
		return arc;
		
	}
	
	
	// smooths the array of vectors
	private Vector smoothPoints(Vector corners)
	{
		
		
		Vector randomized = new Vector();
		Vector smoothed = new Vector();
		
		
		//randomize corner values
		for(int c = 0; c<corners.size(); c++)
		{
			Vector2 point = (Vector2)corners.elementAt(c);
			
			int max = point.y + (point.y >> 2),
			min = point.y - (point.y >> 1);
			
			// Each y is re-picked between y - y/2 and y + y/4; for example, y = 100 gives 50 to
			// 125. The Vector2 objects are changed in place, so corners sees the new values.
			point.y = world.randomRange(min, max);
			
			randomized.addElement(point);
			
		}
		
		
		//randomize edges
		for(int e = 0; e<randomized.size(); e++)
		{
			// At the ends, previous and next default to the point itself. Points change in place
			// and in order, so each point sees its left neighbour's y after smoothing. Example:
			// previous 100, next 140, point 90 gives difference 40 and y = 90 + ((40 - 90) >> 1) =
			// 65.
			Vector2 point = (Vector2)randomized.elementAt(e), previous = point, next = point;
			if(e - 1 >= 0)
				previous = (Vector2)randomized.elementAt(e - 1);
			
			if(e + 1 < randomized.size())
				next = (Vector2)randomized.elementAt(e + 1);
			
			//move halfway towards the difference of the two adjacent points
			
			int neighbourDifference = next.y - previous.y;
			
			point.y += ((neighbourDifference - point.y) >> 1);
			
			smoothed.addElement(point);
			
		}
		
		// Holds the same Vector2 objects in the original order, so the caller's list is changed
		// too.
		return smoothed;
	}
	
	/**
	 * Drops id 3 rocks for every second point from start up to end; if end is past the size of the
	 * points list it does nothing.
	 */
	private void dropBlocks(int start, int end)
	{
		if(start < 0)
			return;
		
		if(end > points.size())
			return;
		
		for(int i = start; i<end; i+= 2)
		{
			
			//place block at this point
			Vector2 point = (Vector2)points.elementAt(i);
			
			// Rocks go from y 208 upward in 32-pixel steps while y stays below 256 - point.y, each
			// shifted up to 32 pixels left or right at random. Example: height 224 gives y 208,
			// 176, 144, 112, 80 and 48.
			for(int y = 0xd0; y > 0x100 - point.y; y -= 0x20)
			if(world.randomRange(0, 2) == 1)
				tryPlace((short)(point.x + world.randomRange(0, 0x20)),
				(short)y, (byte)3, true);
			else
				tryPlace((short)(point.x - world.randomRange(0, 0x20)),
				(short)y, (byte)3, true);
				
		}
		
	}
	
	
	// gradually reveal the level in increments
	 public final int advanceStage()
	 {
		 // Each call does one generation step and returns the new stage. 0 builds the points and a
		 // base row, 1 puts a large rock at each point, 2 to 42 drop shape rocks, 43 classifies
		 // tiles and inverts occupancy, 44 swaps tile kinds, and 45 adds rocks near the middle.
		 // After that one stage per point drops small rocks, and the last steps add the two side
		 // spires and finish at 500.
		 int x = 0, y = 0;
		 Vector2 point;
		
		 if(stage == 0)
		 {
		 	 
			 // Stage 0 places seven id 3 rocks along y 208, at x 96 to 288.
			 points = buildArc(64, 320, 224, 12);
			 points = smoothPoints(points);
			 for(int i = 96; i<320; i += 32)
			 tryPlace((short)i, (short)208, (byte)3, true);
			 
			 return ++stage;
			 
			 
		 }else
		 if(stage == 1)
		 {
			 
			 for(int i=0; i<points.size(); i++)
			 {
			 point = (Vector2)points.elementAt(i);
			 // Heights below 32 are raised to 32, and the change stays in points for later stages;
			 // each rock sits at 256 minus the height.
			 if(point.y < 32) point.y = 32;
			 tryPlace((short)point.x, (short)(256 - point.y), (byte)2, true);
			 }
			 
			 return ++stage;
			 
		 }else
		 if(stage > 1 && stage < 43)
		 {
			 
			 // end equals stage, so each call handles only index stage - 2. With the 11 points
			 // buildArc gives, stages 2, 4 ... 10 cover indexes 0, 2 ... 8; from stage 12 on, end
			 // exceeds the size and nothing drops. The stage then climbs by 2 until the 44 it
			 // would reach is capped to 43.
			 dropBlocks(stage - 2, stage + 2 - 2);
			 stage += 2;
			 
			 if(stage > 43) stage = 43;
			 return stage;
		 }else
		 if(stage == 43)
		 {
			
			// Before the inversion a cleared bit means rock: tiles with no set bits become 0,
			// partly covered positive tiles become negative, and untouched tiles stay positive.
			for(int a=0; a<12; a+=2)
			for(int b=0; b<8; b+=2)
			clearAround((short)(a<<5), (short)(b<<5));
			
			
			//invert the map data
			for(int row = 0; row<(0x20 >> 1) * 8; row++)
			for(int col = 0; col<(0x0c >> 1); col++)
			for(int bit = 0; bit<32; bit++)
			{
				
				// Flips every bit, the same as occupancy[row][col] = ~occupancy[row][col], so rock
				// cells become set and open cells clear, which is the meaning isFree and the later
				// stages use.
				if((occupancy[row][col] & (1 << bit)) == (1 << bit))
					occupancy[row][col] &= ~(1 << bit);
				else
					occupancy[row][col] |= (1 << bit);
			}
			 
			 return ++stage;
			
		 }else
		 if(stage == 44)
		 {
			
			//create tiles out of border tiles
			for(int a=0; a<(96); a++)
			if(tiles[a / 0x0c][a % 0x0c] == 0)
			tiles[a / 0x0c][a % 0x0c] = (byte)-tileChoices[world.randomRange(0, tileChoices.length-1)];
			else if(tiles[a / 0x0c][a % 0x0c] > 0)
			tiles[a / 0x0c][a % 0x0c] = 0;
			
			 // Stage 44 turned 0 (fully rock) into a negative random border tile and positive
			 // (untouched) into 0 and left negatives alone, so from here each tile touching rock
			 // is negative and open tiles are 0.
			 return ++stage;
			
		 }else
		 if(stage == 45)
		 {
			 // The upper bound calls randomRange again on every pass, so the scan width can change
			 // while it runs.
			 for(int a = 192 - world.randomRange(48, 64); a < 192 + world.randomRange(48, 64); a += 8)
			 for(int b = 0; b<160; b += 8)
			 {
			 	// Scans down in 8 px steps, places one large rock at the first cell isFree
			 	// reports false, then moves to the next column.
			 	if(!isFree((short)a, (short)b))
			 	{
				 	tryPlace((short)a, (short)b, (byte)2, true);
				 	break;
			 	}
			 }
			 return ++stage;
		 }else
		 if(stage < 46 + points.size())
		 {
		 	 // drop blocks down at random heights from points
		 	for(int i=stage - 46; i<(stage - 46) + 1; i++)
			 {
			 // One point per call, at index stage - 46.
			 point = (Vector2)points.elementAt(i);
			 if(point.y < 32) point.y = 32;
			 
			 for(y=0; y<256; )
		 	 if(isFree((short)point.x, (short)y))
		 	 	y += 4;
		 	 else
		 	 {
		 	 	// The scan stops at the first cell isFree rejects; if every cell down to y 252 is
		 	 	// free, nothing is placed for this point.
		 	 	tryPlace((short)point.x, (short)y, (byte)1, true);
		 	 	// When randomRange(0, 3) returns 2, three more small rocks follow 4, 8 and 12
		 	 	// pixels lower, shifted by -2, +2 and 0 in x.
		 	 	if(world.randomRange(0, 3) == 2)
		 	 	{
		 	 		tryPlace((short)(point.x - 2), (short)(y + 4), (byte)1, true);
		 	 		tryPlace((short)(point.x + 2), (short)(y + 8), (byte)1, true);
		 	 		tryPlace((short)(point.x), (short)(y + 12), (byte)1, true);
		 	 	}
		 	 	break;
		 	 }
			 }
			 
			 return ++stage;
		 }else
		 if(stage == 47 + points.size())
		 {
		 	// place a random spire from the left off-screen
		        for(x=0, y=0; 
			x < 224; x += 32)
			for(int c = 32; c<352; )
			if(isFree((short)c, (short)x))
			 	c += 4;
			 	else
			 	{
			 		// Rows 0, 32 ... 192: the scan stops at the first cell isFree reports
			 		// false. Sometimes it builds a five-rock spire stepping 4 px right and
			 		// climbing randomly, no higher than row 0, then skips two more rows.
			 		if(world.randomRange(0, 3) == 2)
			 		{
			 			int dy = x;
			 			for(int d=0; d<5; d++)
			 			{
			 				dy = Math.max(0, dy - world.randomRange(0, 4));
						
						tryPlace((short)(c + d * 4), 
					(short)dy, (byte)2, true);
				
				}
			 			
			 			x += 64;
			 		}
			 		
			 		break;
			 	}
			        return ++stage;
		 }else
		 if(stage == 48 + points.size())
			 {
			 	// place a random spire from the right off-screen
			        for(x=0, y=0; 
				x < 224; x += 32)
				for(int c = 352; c>32; )
				if(isFree((short)c, (short)x))
			 		c -= 4;
			 		else
			 		{
			 			// Mirrors the left spire: the scan runs leftward from x 352 and the spire
			 			// steps 4 pixels left.
			 			if(world.randomRange(0, 3) == 2)
			 			{
			 				int dy = x;
			 				for(int d=0; d<5; d++)
			 				{
			 					dy = Math.max(0, dy - world.randomRange(0, 4));
						
							tryPlace((short)(c - d * 4), 
						(short)dy, (byte)2, true);
				
					}
			 			
			 				x += 64;
			 			}
			 		
			 			break;
			 		}
			        return ++stage;
		 	}else
		 if(stage == 49 + points.size())
		 {
		 	// Releases the control points; stage 500 marks the generator as finished.
		 	points = null;
		 	
		 	stage = 500;
		 	return stage;
		 	
		 }else return ++stage;
		 
	 }
	 
	 // gradually reveal the intro level one column per call
	 public final int advanceIntro()
	 {
		 
		 // Each column gets one large rock near baseHeight and one near 2 * baseHeight, each
		 // shifted by 0, +16 or -16.
		 short baseHeight = (short)world.randomRange(0x3e, 0x52);
		 int shift = 0x10;
		 int shiftChoices[] = new int[]{0, shift, -shift};
		 
		if(TileMap.stage < 12)
		{
			// The loop runs once, for column s = stage; x = 15 + 32s is odd, so tryPlace moves it
			// to 16 + 32s.
			for(int s=stage; s<stage + 1; s++)
			{
				
				short left = (short)(baseHeight + shiftChoices[world.randomRange(0, 2)]);
				short right = (short)((baseHeight << 1) + shiftChoices[world.randomRange(0, 2)]);
				
				tryPlace((short)(15 + s*0x20), left, (byte)2, true);
				tryPlace((short)(15 + s*0x20), right, (byte)2, true);
				
				// Writes the two heights to standard output.
				System.out.print(""+left+
				","+right+",");
			}
			
			stage++;
			 return stage;
		}else
		{
		
		// After column 11, clearAround reclassifies tiles across the map and paintWorld redraws
		// the buffer with the new rocks.
		for(int a=0; a<12; a+=2)
		for(int b=0; b<8; b+=2)
		clearAround((short)(a<<5), (short)(b<<5));
		 
		paintWorld();
		
		
		stage = 500;
		
		return stage;
		
		}

	 }
	 
	 
	 // gradually reveal the preset level one column per call
	 public final int advanceReveal()
	 {
		 // Same column-by-column flow as advanceIntro, but the heights come from the preset tables
		 // indexed by stage 0 to 11, so a mission group gets the same terrain each time.
		 if(TileMap.stage < 12)
		{
			for(int s=stage; s<stage + 1; s++)
			{
				
				
				// Missions 0-2, 3-5 and 6-8 use tables A/B, C/D and E/F; any other index uses A/B.
				switch(GameState.missionIndex)
				{
					 
					case 0: case 1: case 2:	
					tryPlace((short)(15 + s*0x20), themeOffsetsA[stage], (byte)2, true);
					tryPlace((short)(15 + s*0x20), themeOffsetsB[stage], (byte)2, true);
						
					break;
					
					case 3: case 4: case 5:	
					tryPlace((short)(15 + s*0x20), themeOffsetsC[stage], (byte)2, true);
					tryPlace((short)(15 + s*0x20), themeOffsetsD[stage], (byte)2, true);
						
					break;
					
					case 6: case 7: case 8:	
					tryPlace((short)(15 + s*0x20), themeOffsetsE[stage], (byte)2, true);
					tryPlace((short)(15 + s*0x20), themeOffsetsF[stage], (byte)2, true);
						
					break;
					
					
					default:
					tryPlace((short)(15 + s*0x20), themeOffsetsA[stage], (byte)2, true);
					tryPlace((short)(15 + s*0x20), themeOffsetsB[stage], (byte)2, true);
					
					break;
					
				}
				
			}
			
			TileMap.stage++;
			return TileMap.stage;
		}else
		{
		
		for(int a=0; a<12; a+=2)
		for(int b=0; b<8; b+=2)
		clearAround((short)(a<<5), (short)(b<<5));
		 
		paintWorld();
		
		
		TileMap.stage = 500;
		
		return TileMap.stage;
		
		}

	 }
	 
	 public final void placeTheme()
	 {
		// Theme 0 drops two id 4 objects and theme 1 two id 5 objects; tryPlace turns down a
		// second copy whose hit box touches the first.
		switch(theme)
		{
			
			case 0:
			placeRandomPiece((byte)4);
			placeRandomPiece((byte)4);
			
			break;
					
			case 1:
			placeRandomPiece((byte)5);
			placeRandomPiece((byte)5);
			
			break;
			
		}
		
	}
	
	/**
	 * Retries tryPlace without force until it succeeds or the try cap is reached; nothing is
	 * returned, so a failed placement goes unreported.
	 */
	private void placeRandomPiece(byte id)
	{
		boolean success = false;
			
			byte count = 0;
			while(!success)
			{
			
			count++;
			
				if(GameState.presetPositions)
				switch(GameState.missionIndex)
				{
					case 0: case 1: case 2:
					success = tryPlace((short)123, (short)137, id, false);
					break;
					
					case 3: case 4: case 5:
					
					success = tryPlace((short)269, (short)159, id, false);
					break;
					
					case 6: case 7: case 8:
					success = tryPlace((short)103, (short)170, id, false);
					break;
					
					
					default:
					break;
					
				}
				else
				{
					
					// Random anchors fall between x 64 and 320 and y 132 and 192.
					success = tryPlace((short)world.randomRange(64, 320), 
						(short)world.randomRange(132, 192), id, false);
					
				}
				
				// count is a byte; stopping after 101 tries keeps it below 127. With
				// presetPositions every try uses the same point, and an unlisted missionIndex never
				// succeeds, so both end at this cap.
				if(count > 100)
					success = true;
				
			}
		
	}
	
	public final void paintVisible(Graphics g)
	{
		
		// Picks the tiles under the 176x204 view with one extra tile on each side, then clamps to
		// the 12x8 grid. Example: camera (100, 116) gives columns 2 to 8 and rows 2 to 7.
		int firstColumn = ((cameraX >> 5) - 1);
		int firstRow = ((cameraY >> 5) - 1);
		int endColumn = (Math.abs(cameraX + 176) >> 5) + 1;
		int endRow = (Math.abs(cameraY + 204) >> 5) + 1;
		
		
		if(endColumn > 12) endColumn = 12;
		if(endRow > 8) endRow = 8;
		if(firstColumn < 0) firstColumn = 0;
		if(firstRow < 0) firstRow = 0;
		
		
		for(int tileRow = firstRow; tileRow<endRow; tileRow++)
		for(int tileColumn = firstColumn; tileColumn<endColumn; tileColumn++)
		if(tiles[tileRow][tileColumn] != 0)
		{
			 
			if(tiles[tileRow][tileColumn] < 0)
			{
				
				g.drawImage(world.tileImages[-tiles[tileRow][tileColumn]],
						(tileColumn * 32)-cameraX, (tileRow * 32)-cameraY, 20);
				
				
				if(drawDetails)
					drawTileEdges(g, tileRow, tileColumn);
					
			}else
			{
				
				g.drawImage(world.tileImages[tiles[tileRow][tileColumn]],
						(tileColumn * 32)-cameraX, (tileRow * 32)-cameraY, 20);
				
				 
			}
			 
		}
		
		if(!drawDetails)
		paintSprites(g);
	}
	
	public final void setCamera(int x, int y)
	{
		// Centres the 176-wide view on x and puts y 104 pixels below the view's top, then clamps
		// to the map: x from 0 to 208, y from 0 to 116. Example: (40, 300) gives camera (0, 116).
		cameraX = x-88;
		cameraY = y-104;
		
		if(cameraX < 0)
			cameraX = 0;
		
		if(cameraX > 384-176)
			cameraX = 384-176;
		
		if(cameraY < 0)
			cameraY = 0;
		
		if(cameraY > 256-140)
			cameraY = 256-140;
	}
	
	public final int getCameraX()
	{
		return cameraX;
	}
	
	public final int getCameraY()
	{
		return cameraY;
	}

	//width = number of columns per row
	public final void loadTileData(String filename, int width, Class host)
	{
		// Decodes a run-length file into tileData row by row, wrapping at width columns. A byte of
		// 0 or more is stored and remembered; a negative byte -n repeats the last stored value n
		// times. Example: bytes 1, -3, 0 with width 4 give the row 1, 1, 1, 1, then 0 on the next
		// row. The caller must size tileData so the decoded values fit.
		byte value = 0;
		int lastValue = 0;
		int x = 0, y = 0;
		
		
		try
		{
			InputStream stream = host.getResourceAsStream(filename);
			DataInputStream data = new DataInputStream(stream);
			
			while(true)
			{
				
				try
				{
					value = data.readByte();
				}catch	(EOFException e1)
				{
					// End of stream closes the input and ends decoding; other read errors are
					// caught and ignored by the outer catch, leaving the rest of tileData
					// unchanged.
					data.close();
					break;
					
				}
				
				 
				//positive = copy raw tile data
				//negative = repeat the previous value that many times
				
				if(value > -1)
				{
					
					lastValue = value;
					tileData[y][x] = value;
					
					x++;
					
				}else
				{
					
					// The repeat loop wraps rows itself, so the end-of-row check below sees x
					// already reset.
					for(int c=value; c<0; c++)
					{
						tileData[y][x] = (byte)lastValue;
						
						x++;
						if(x == width)
						{
							x = 0;
							y++;
						}
					}
				}
				
				//check end of row
				if(x == width)
				{
					x = 0;
					y++;
				}
				
			}
			
		}catch (IOException ex)
		{
		 
		}
		 
	}
	
	//clear guidelines around a tile sprite
	private void clearAround(short pixelX, short pixelY)
	{
		// Scans the 7x7 block of tiles centred on the pixel's tile; the callers pass points spaced
		// 64 pixels apart, which covers the whole grid.
		int centreColumn = pixelX / 32;
		int centreRow = pixelY / 32;
		
		int filled = 0, tileColumn = 0, tileRow = 0;
		
		// Scans the 7x7 tiles centred on the tile holding (pixelX, pixelY), skipping any off the 12x8 map.
		for(tileRow=centreRow-3; tileRow<centreRow+4; tileRow++)
		for(tileColumn=centreColumn-3; tileColumn<centreColumn+4; tileColumn++)
		{
			if(tileRow < 0 || tileColumn < 0 || tileRow >= 8 || tileColumn >= 12)
				continue;
			
			// Tiles already at 0 are left alone. Otherwise a tile with no set bits becomes 0, and
			// a positive tile that is neither empty nor fully set (256 bits) is negated into a
			// border tile; full tiles and existing border tiles keep their value.
			if(tiles[tileRow][tileColumn] == 0)
				continue;
			
			//count the pixels in this tile
			
			
			//check whether the tile is empty
			if((filled = countFilled(tileColumn, tileRow)) == 0)
				tiles[tileRow][tileColumn] = 0;
					
			else if(filled != (16 * 16)
			&& tiles[tileRow][tileColumn] > 0)
			tiles[tileRow][tileColumn] = (byte)-tiles[tileRow][tileColumn];
			
		}
		 
		
		
	}
	
	private int countFilled(int tileColumn, int tileRow)
	{
		
		int count = 0;
		int offset = 0;
		
		// Each occupancy int covers two tiles side by side, so odd columns read bits 16 to 31; the
		// tile's 16 bit rows start at tileRow * 16, and the count ranges from 0 to 256.
		if(tileColumn % 2 == 1)
			offset = 16;
		
		for(int rowInTile=0; rowInTile< 16; rowInTile++)
		for(int bit = offset; bit<16 + offset; bit++)
		if((occupancy[tileRow * 16 + rowInTile][tileColumn >> 1] & (1 << bit))
		== (1 << bit))
		count++;
		
		return count;
	}
	
	/**
	 * Places object id with its anchor at (x, y) and reports whether it did. Ids below 4 need a
	 * set anchor bit unless force is true, theme objects need support below and a clear hit box,
	 * and ids 8 to 11 need a clear anchor on the map. The camera is restored on every return.
	 */
	public final boolean tryPlace(short x, short y, byte id
	, boolean force)
	{
		boolean overlaps = false;
		int bit, col, row;
		Sprite other;
		
		
		int savedCameraX = cameraX;
		int savedCameraY = cameraY;
		
		
		if(interactive)
		{
			cameraX = 0;
			cameraY = 0;
		}
		
		
		// Positive odd coordinates round up to the next even pixel, since each cell is 2 pixels;
		// 15 becomes 16, for example.
		if(x % 2 == 1)
		 x++;
		
		if(y % 2 == 1)
		 y++;
		
		
		
		// position in bits
		row = y >> 1;
		// Each occupancy bit is a 2x2 pixel cell, 32 bits per int. Example: x = 100 gives bit
		// column 50, so col = 1 and bit = 18; y = 100 gives row 50.
		col = (x >> 1) / 32;
		bit = (x >> 1) - (32 * col);
		
		if(id < 4) //rocks
		{
			// Every call in this class passes force true for rocks.
			if((occupancy[row][col] & (1 << bit)) == (1 << bit) || force)
			{
				
				placeBlock((short)(x - spriteOffsetX[id]),
				(short)(y - spriteOffsetX[id]), id);
				
				
				cameraX = savedCameraX;
				cameraY = savedCameraY;
				
				
				return true;
			}
			
		}else
		if(id <= 7 || id >= 0x0c) //theme objects
		{
			// The support test reads row + 1, which must stay below 128.
			if(row + 1 >= 128) //no room for tile
			{
				cameraX = savedCameraX;
				cameraY = savedCameraY;
				
				return false;
			}
			
			// The four cells below, starting at bit, must be set. The second loop carries on from
			// where this one stopped and needs the next four clear.
			overlaps = true;
			 
			//check the row below for support
			for(int a=0; a<4; a++)
			{
				if(!((occupancy[row + 1][col] & (1 << bit))
				== (1 << bit)))
				{
				 overlaps = false;
				 break;
				}
				 
				if(++bit >= 32)
				{
					bit = 0;
					if(++col >= 12)
					{
						overlaps = false;
						break;
					}
				}
			}
			
			
			for(int a=0; a<4; a++)
			{
				if(((occupancy[row + 1][col] & (1 << bit))
				== (1 << bit)))
				{
				overlaps = false;
				break;
				}
				
				if(++bit >= 32)
				{
					bit = 0;
					if(++col >= 12)
					{
						overlaps = false;
						break;
					}
				}
			}
			
			
			// Any existing sprite whose box touches the new object's box turns the placement down;
			// boxes that only share an edge count as touching.
			if(overlaps)
			for(int a=0; a<sprites.size(); a++)
			{
				
				other = (Sprite)sprites.elementAt(a);
				
				if(other.id > 3)
				{
				
					int otherX = other.x + spriteOffsetX[other.id];
					int otherY = other.y + spriteOffsetY[other.id];
					
					if(x <= otherX + hitWidth[other.id]
					&& otherX <= x + hitWidth[id]
					&& y <= otherY + hitHeight[other.id]
					&& otherY <= y + hitHeight[id])
					overlaps = false;
					 
				}
				
			}
			
			if(overlaps)
			{
				// Sprite stores the corner after subtracting the id's offsets, and placeBlock
				// stamps from that corner.
				Sprite sprite = new Sprite(this, x, y, id);

				sprites.addElement(sprite);
				
				//modify bitmap
				placeBlock(sprite.x, sprite.y, sprite.id);
				
				
				if(justPlaced || !interactive)
				//clear guidelines around the platform
				clearAround(x, y);
				
				
				cameraX = savedCameraX;
				cameraY = savedCameraY;
				
				return true;
			}
			
		}else if(inBounds(col, row, bit) && (occupancy[row][col] & (1 << bit))
		!= (1 << bit))
		{
			// Ids 8 to 11 are placed only when the anchor cell is on the map and clear, with no
			// support or hit-box test.
			Sprite sprite = new Sprite(this, x, y, id);
			
			sprites.addElement(sprite);
			
			//modify bitmap
			placeBlock(sprite.x, sprite.y, sprite.id);
			
			cameraX = savedCameraX;
			cameraY = savedCameraY;
			
			return true;
		}
		
		// Reached when the anchor, support or hit-box test fails.
		cameraX = savedCameraX;
		cameraY = savedCameraY;
		
		return false;
		
	}
	
	/**
	 * Stamps id's shape into occupancy with its top-left at (x, y). For rocks, each shape cell
	 * clears its bit; once justPlaced is false and in interactive mode, a cell that was set is
	 * also painted over in the buffer with the sky colour for its height, so the carved cell shows
	 * sky. Theme objects and girders are stamped from files by loadAndStamp and drawn into the
	 * buffer when interactive.
	 */
	private void placeBlock(short x, short y, byte id)
	{
		
		int bit, col, row;
		
		row = y >> 1;
		col = (x >> 1) / 32;
		bit = (x >> 1) - (32 * col);
		
		int[] color;
		
		
		switch(id)
		{
		
			case 1 : //small rock
			
			// maskSmall packs two 16-cell rows per int: Java int shifts use only the low five
			// bits, so even rows read bits 0 to 15 and odd rows bits 16 to 31 of maskSmall[ya /
			// 2]. Example: ya = 3, xa = 5 shifts by 53, which acts as 21, bit 5 of the upper half
			// of maskSmall[1].
			for(int ya = 0; ya<(16); ya++)
			{
			for(int xa = 0; xa<(16); xa++)
			{
				// inBounds skips cells past int column 5 or row 127; bit and col advance together,
				// carrying into the next int when bit reaches 32.
				if(inBounds(col, row + ya, bit))
				if((maskSmall[ya / 2]
				& (1 << (xa + ya * 16))) == (1 << (xa + ya * 16)))
				{
					if(!justPlaced && interactive
					&& (occupancy[row + ya][col] & (1 << bit)) == (1 << bit))
					{
						color = ProgressBar.interpolateColor(world.skyTopColors[GameState.skyTopIndex], 
						world.skyBottomColors[GameState.skyBottomIndex], 256, y+(ya << 1));
						world.bufferGraphics.setColor(color[0], color[1], color[2]);
						world.bufferGraphics.fillRect(x +(xa<< 1), y +(ya<< 1), 2, 2);
						
					}
					
					occupancy[row + ya][col] &= ~(1 << bit);
					
				}
				
				if(++bit >= 32)
				{
					bit = 0;
					if(++col >= 12)
					break;
				}
			}
			
			// Back to the shape's left edge for the next row.
			col = (x >> 1) / 32;
			bit = (x >> 1) - (32 * col);
			}
			
			break;
			
			
			case 2 : //large rock
			
			
			// Large rock: 32 rows of maskLarge, one int per row with bit xa for column xa, 64x64
			// pixels.
			for(int ya = 0; ya<(32); ya++)
			{
			for(int xa = 0; xa<(32); xa++)
			{
				if(inBounds(col, row + ya, bit))
				if((maskLarge[ya] & (1 << xa)) == (1 << xa))
				{
					
					if(!justPlaced && interactive
					&& (occupancy[row + ya][col] & (1 << bit)) == (1 << bit))
					{
						
						color = ProgressBar.interpolateColor(world.skyTopColors[GameState.skyTopIndex], 
						world.skyBottomColors[GameState.skyBottomIndex], 256, y+(ya << 1));
						world.bufferGraphics.setColor(color[0], color[1], color[2]);
						world.bufferGraphics.fillRect(x +(xa<< 1), y +(ya<< 1), 2, 2);
						
					}
					
					occupancy[row + ya][col] &= ~(1 << bit);
					
				}
				
				if(++bit >= 32)
				{
					bit = 0;
					if(++col >= 12)
					break;
				}
			}
			
			col = (x >> 1) / 32;
			bit = (x >> 1) - (32 * col);
			}
			
			break;
			
			case 3 : //variable size rock
			
			
			// Id 3 uses the 48x48 shape loaded by the constructor, where value 1 marks a cell,
			// covering 96x96 pixels.
			for(int ya = 0; ya<(48); ya++)
			{
			for(int xa = 0; xa<(48); xa++)
			{
				if(inBounds(col, row + ya, bit))
				if(tileShape[ya][xa] == 1)
				{
					
					
					if(!justPlaced && interactive
					&& (occupancy[row + ya][col] & (1 << bit)) == (1 << bit))
					{
						
						color = ProgressBar.interpolateColor(world.skyTopColors[GameState.skyTopIndex], 
						world.skyBottomColors[GameState.skyBottomIndex], 256, y+(ya << 1));
						world.bufferGraphics.setColor(color[0], color[1], color[2]);
						world.bufferGraphics.fillRect(x +(xa<< 1), y +(ya<< 1), 2, 2);
						
					}
					
					occupancy[row + ya][col] &= ~(1 << bit);
					
					
				}
				
				if(++bit >= 32)
				{
					bit = 0;
					if(++col >= 12)
					break;
				}
			}
			
			col = (x >> 1) / 32;
			bit = (x >> 1) - (32 * col);
			}
			
			
			break;
			
			
			case 4: // theme object
			
			// 56 rows of 48 cells, 96 pixels wide and 112 tall; file value 1 clears a bit and 2
			// sets it.
			loadAndStamp("/res/theme1_obj1.dat", 56, 48, x, y);
			
			if(interactive)
				world.bufferGraphics.drawImage(world.themeObject1, x, y, 20);
			
			break;
		
			case 5: // theme object
			
			loadAndStamp("/res/theme2_obj1.dat", 46, 48, x, y);
			
			if(interactive)
				world.bufferGraphics.drawImage(world.themeObject2, x, y, 20);
			break;
			
			
			case 7: // theme object
			
			loadAndStamp("/res/theme4_obj1.dat", 44, 52, x, y);
			
			if(interactive)
				;
			
			break;
			
			
			case 8: // girder horizontal
			
			
			loadAndStamp("/res/theme_girderh.dat", 12, 12, x, y);
			
			if(interactive)
			{
				
				GameState.girderSprite.drawFrame(world.bufferGraphics, 0, x, y);
				
				world.bufferGraphics.setClip(0, 0, 384, 256);
				
			}
			break;
			
			case 9: // girder diagnol up
			
			
			loadAndStamp("/res/theme_girderd.dat", 12, 12, x, y);
			
			
			if(interactive)
			{
				
				GameState.girderSprite.drawFrame(world.bufferGraphics, 1, x, y);
				
				world.bufferGraphics.setClip(0, 0, 384, 256);
				
			}
			break;
			
			
			case 10: // girder vertical
			
			
			loadAndStamp("/res/theme_girderv.dat", 12, 12, x, y);
			
			
			if(interactive)
			{
				
				GameState.girderSprite.drawFrame(world.bufferGraphics, 2, x, y);
				
				world.bufferGraphics.setClip(0, 0, 384, 256);
				
			}
			break;
			
			
			case 11: // girder diagnol down
			
			
			loadAndStamp("/res/theme_girderd2.dat", 12, 12, x, y);
			
			
			if(interactive)
			{
				
				GameState.girderSprite.drawFrame(world.bufferGraphics, 3, x, y);

				world.bufferGraphics.setClip(0, 0, 384, 256);
				
			}
			break;
			
			
		}
		
		// tileData is dropped after every call; id 3 still works next time because it reads
		// tileShape, not tileData.
		tileData = null;
		
		System.gc();
	}
	
	 
	//holds tileData
	public final boolean checkClearance(short x, short y, byte id)
	{
		
		int bit, col, row;
		boolean clearance = true;
		
		row = y >> 1;
		col = (x >> 1) / 32;
		bit = (x >> 1) - (32 * col);
		// Starts from whether the anchor cell is on the map; ids other than 8 to 11 return only
		// that.
		clearance = inBounds(col, row, bit);
		
		switch(id)
		{
			
			case 8: // girder horizontal
			
			// Girders: any file cell with value 2 that lands on an already set bit makes clearance
			// false, and nothing sets it back to true.
			tileData = new byte[12][12];
			loadTileData("/res/theme_girderh.dat", 12, getClass());
			
			for(int a=0; a<12; a++)
			{
			for(int b=0; b<12; b++)
			{
				if(inBounds(col, row + a, bit))
				if(tileData[a][b] == 2)
				{
					if((occupancy[row + a][col] & (1 << bit)) == (1 << bit))
					 clearance = false;
					
				}
				
				if(++bit >= 32)
				{
					bit = 0;
					if(++col >= 12)
					break;
				}
			}
			
			col = (x >> 1) / 32;
			bit = (x >> 1) - (32 * col);
			}
			
			
			break;
			
			case 9: // girder diagnol up
			
			tileData = new byte[12][12];
			loadTileData("/res/theme_girderd.dat", 12, getClass());
			
			for(int a=0; a<12; a++)
			{
			for(int b=0; b<12; b++)
			{
				if(inBounds(col, row + a, bit))
				if(tileData[a][b] == 2)
				{
					if((occupancy[row + a][col] & (1 << bit)) == (1 << bit))
					 clearance = false;
					
				}
				
				if(++bit >= 32)
				{
					bit = 0;
					if(++col >= 12)
					break;
				}
			}
			
			col = (x >> 1) / 32;
			bit = (x >> 1) - (32 * col);
			}
			
			break;
			
			
			case 10: // girder vertical
			
			tileData = new byte[12][12];
			loadTileData("/res/theme_girderv.dat", 12, getClass());
			
			for(int a=0; a<12; a++)
			{
			for(int b=0; b<12; b++)
			{
				if(inBounds(col, row + a, bit))
				if(tileData[a][b] == 2)
				{
					if((occupancy[row + a][col] & (1 << bit)) == (1 << bit))
					 clearance = false;
					
				}
				
				if(++bit >= 32)
				{
					bit = 0;
					if(++col >= 12)
					break;
				}
			}
			
			col = (x >> 1) / 32;
			bit = (x >> 1) - (32 * col);
			}
			
			break;
			
			
			case 11: // girder diagnol down
			
			tileData = new byte[12][12];
			loadTileData("/res/theme_girderd2.dat", 12, getClass());
			
			for(int a=0; a<12; a++)
			{
			for(int b=0; b<12; b++)
			{
				if(inBounds(col, row + a, bit))
				if(tileData[a][b] == 2)
				{
					if((occupancy[row + a][col] & (1 << bit)) == (1 << bit))
					 clearance = false;
					
				}
				
				if(++bit >= 32)
				{
					bit = 0;
					if(++col >= 12)
					break;
				}
			}
			
			col = (x >> 1) / 32;
			bit = (x >> 1) - (32 * col);
			}
			
			break;
			
			
		}
		
		// tileData is released here as well, so callers cannot read it afterwards.
		tileData = null;
		
		System.gc();
		
	 return clearance;
	}
	 
	 
	
	private void loadAndStamp
	(String filename, int rows, int cols, short x, short y)
	{
		int bit, col, row;
		
		row = y >> 1;
		col = (x >> 1) / 32;
		bit = (x >> 1) - (32 * col);
		
		// A fresh rows x cols array takes the decoded file; cols is also the row width
		// loadTileData wraps at.
		tileData = new byte[rows][cols];
		loadTileData(filename, cols, getClass());
		
		for(int a=0; a<rows; a++)
		{
		for(int b=0; b<cols; b++)
		{
			// Value 1 clears the bit, 2 sets it, and any other value leaves the bit as it was.
			if(inBounds(col, row + a, bit))
			if(tileData[a][b] == 1)
			occupancy[row + a][col] &= ~(1 << bit);
			
			else if(tileData[a][b] == 2)
			 occupancy[row + a][col] |= (1 << bit);
			
			
			if(++bit >= 32)
			{
				bit = 0;
				if(++col >= 12)
				break;
			}
			
		}
		
		col = (x >> 1) / 32;
		bit = (x >> 1) - (32 * col);
		}
		
		
	}
	 
	
	public final boolean isFree
	(short x, short y)
	{
		// true when in bounds and the bit at this position is clear
		
		int bit, col, row;
		
		// position in bits
		row = y >> 1;
		col = (x >> 1) / 32;
		bit = (x >> 1) - (32 * col);
		boolean free = false;
		
		// Positions off the map report false, the same as an occupied cell.
		if(inBounds(col, row, bit))
		if((occupancy[row][col] & (1 << bit))
		!= (1 << bit))
		free = true;
		
		return free;
	}
	
	
	//object sprite collection
	//draw it at the specified coords, draw from optimal pos
	public final void paintSprites(Graphics graphics)
	{
		 
		
		for(int i=0; i<sprites.size(); i++)
		{
			Sprite sprite = (Sprite)sprites.elementAt(i);
			// Each sprite draws itself at its corner minus the camera.
			sprite.paint(graphics, (short)cameraX, (short)cameraY);
			}
		
		 
	}
	
	//true if located within the tile map dimensions
	public static final boolean inBounds
	(int col, int row, int bit)
	{
		// Valid cells are rows 0 to 127, int columns 0 to 5 and bits 0 to 31, matching the 128 x 6
		// occupancy array.
		if(!(row >= 0
		&& row < 0x80
		&& col >= 0 && col < (0x0c >> 1)
		&& bit >= 0 && bit < 32))
		
		return false;
		
		return true;
	}
	
	
	/**
	 * Called repeatedly. The first call records the start time, sets BattleScreen.cameraTarget to
	 * a new Actor built with 192 and groundY, and returns false. Later calls move groundY from its
	 * start toward 20 pixels higher over 2000 ms, and return true once that time has passed,
	 * resetting startTime to 0 for the next raise.
	 */
	public final boolean raiseGround()
	{
		
		if(startTime == 0)
		{
			startTime = System.currentTimeMillis();
			
			BattleScreen.cameraTarget = new Actor(game, world, 6, 192, groundY, 100, (byte)0);
			
			BattleScreen.cameraTarget.animation = null;
			
			groundYStart = groundY;
			
		}else
		{
			
			
			long now = System.currentTimeMillis();
			
			// Checked before interpolating, so groundY keeps the last value reached rather than
			// being set to the exact end point.
			if(startTime + 2000 - now <= 0)
			{
				startTime = 0;
				return true;
			}
			
			// raise the ground bar while the timer runs
			groundY = world.interpolate(System.currentTimeMillis(),
			startTime, 2000, groundYStart, groundYStart - 20);
			
			
		}
		
		return false;
	}
	
	
	 
	/**
	 * An object placed on the map, stored by its top-left corner.
	 */
	private static final class Sprite
	{
		//position offset value
		public short x, y;
		public byte id;
		
		private final TileMap owner;
		
		/**
		 * x and y arrive as the anchor, and the per-id offsets turn them into the corner. Example:
		 * id 4 at (120, 140) is stored at (84, 38).
		 */
		Sprite(TileMap owner, short x, short y, byte id)
		{
			this.owner = owner;
			this.x = (short)(x - spriteOffsetX[id]);
			this.y = (short)(y - spriteOffsetY[id]);
			this.id = id;
		}
		
		public final void paint
		(Graphics graphics, short cameraX, short cameraY)
		{
			
			int x = this.x - cameraX;
			int y = this.y - cameraY;
			
			// Only ids 4, 5 and 8 to 11 have images; any other id draws nothing.
			switch(id)
			{
				
				case 4:
				graphics.drawImage(getWorld
				(owner).themeObject1, x, y, 20);
					
				break;
						
				case 5:
				graphics.drawImage(getWorld
				(owner).themeObject2, x, y, 20);
					
				break;
				
				case 8:
				
				GameState.girderSprite.drawFrame(graphics, 0, x, y);
				break;
				
				case 9:
				
				GameState.girderSprite.drawFrame(graphics, 1, x, y);
				break;
				
				case 10:
				
				GameState.girderSprite.drawFrame(graphics, 2, x, y);
				break;
				
				case 11:
				
				GameState.girderSprite.drawFrame(graphics, 3, x, y);
				break;
					
			}
			
			
			
		}
		
	}
	
	
	/**
	 * Lets the static Sprite class reach its owner's GameState for the theme images.
	 */
	public static final GameState getWorld(TileMap map)
	{
		return map.world;
	}
	 
}
