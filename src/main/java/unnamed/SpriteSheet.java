/*
 * Draws parts of one image in two modes. The five-argument constructor and setGrid cut it into
 * equal cells, and drawFrame clips to one cell and shifts the image under the clip. setGlyphWidths
 * instead lays out variable-width glyphs for text, which drawText and measureText use through
 * charToGlyph. The three-argument constructor only loads the image, so setGrid or setGlyphWidths
 * must follow before drawing frames.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class SpriteSheet
{
	public Sprite sprite;
	private Game game;
	private Image image;
	private byte[][] glyphTable;
	private boolean uniformGrid;
	public int cellWidth;
	public int cellHeight;
	public int columns;
	public int rows;
	public int letterSpacing;
	
	public SpriteSheet() {}
	
	public SpriteSheet(final Game game, final GameState world, final String path, final int columns, final int rows) {
		this.game = game;		
		try {
			this.image = Image.createImage(path);
		}
		catch (Exception _ex) {}
		this.uniformGrid = true;
		this.cellWidth = this.image.getWidth() / columns;
		this.cellHeight = this.image.getHeight() / rows;
		this.columns = columns;
		this.rows = rows;
		try {
			this.sprite = new Sprite(this.image, this.cellWidth, this.cellHeight);
			// The reference pixel is set to the cell centre.
			this.sprite.defineReferencePixel(this.cellWidth >> 1, this.cellHeight >> 1);
		}
		catch (Exception _ex) {}
	}
	
	public final void drawSprite(Graphics g, int frame, int x, int y, byte mirror) {
		if (mirror == 0) {
			this.sprite.setTransform(Sprite.TRANS_NONE);
		}
		else {
			this.sprite.setTransform(Sprite.TRANS_MIRROR);
		}
		this.sprite.setPosition(x, y);
		// Only indices below columns, which is the first row, change the frame; a larger index
		// keeps the previous frame.
		if (frame < this.columns) {
			this.sprite.setFrame(frame);
		}
		this.sprite.paint(g);
	}	
	
	public SpriteSheet(final Game game, final GameState world, final String path) {
		this.game = game;
		try {
			this.image = Image.createImage(path);
		}
		catch (Exception _ex) {}
		this.uniformGrid = false;
	}

	// Each glyph entry stores x, y and width, offset by -128 to fit in a byte.
	public final void setGlyphWidths(byte[] glyphWidths, int letterHeight) {
		// Example with widths {5,6} and an image 8 wide: glyph 0 gets x 0 and y 0, then penX
		// becomes 5; glyph 1 first gets x 5, but penX becomes 11 > 8, so it wraps to x 0 and y
		// letterHeight, with penX 6. The -128 offset lets values 0 to 255 fit in a signed byte.
		this.glyphTable = new byte[glyphWidths.length][3];
		int penX = 0;
		int penY = 0;
		this.cellHeight = letterHeight;
		for (int i = 0; i < glyphWidths.length; ++i) {
			this.glyphTable[i][0] = (byte)(penX - 128);
			this.glyphTable[i][1] = (byte)(penY - 128);
			this.glyphTable[i][2] = (byte)(glyphWidths[i] - 128);
			if ((penX += glyphWidths[i]) > this.image.getWidth()) {
				penY += letterHeight;
				this.glyphTable[i][1] = (byte)(penY - 128);
				this.glyphTable[i][0] = -128;
				penX = 0 + glyphWidths[i];
			}
		}
		this.uniformGrid = false;
	}
	
	public final void setGrid(int columns, int rows) {
		this.cellWidth = this.image.getWidth() / columns;
		this.cellHeight = this.image.getHeight() / rows;
		this.columns = columns;
		this.rows = rows;
		this.uniformGrid = true;
	}

	public final void drawFrame(Graphics g, int frame, int x, int y) {
		if (this.uniformGrid) {
			// Example with 3 columns: frame 7 is row 2, column 1, so the image is drawn shifted by
			// one cell width and two cell heights.
			int row = frame / this.columns;
			int column = frame - row * this.columns;
			int offsetY = row * this.cellHeight;
			int offsetX = column * this.cellWidth;
			g.setClip(x, y, this.cellWidth, this.cellHeight);
			// Anchor 20 is Graphics.TOP | Graphics.LEFT.
			g.drawImage(this.image, x - offsetX, y - offsetY, 20);
		}
		else {
			int offsetX = this.glyphTable[frame][0] + 128;
			int offsetY = this.glyphTable[frame][1] + 128;
			g.setClip(x, y, this.glyphTable[frame][2] + 128, this.cellHeight);
			g.drawImage(this.image, x - offsetX, y - offsetY, 20);
		}
		// Restores a fixed 176 by 204 clip from the origin, not the clip in force before the call.
		g.setClip(0, 0, 176, 204);
	}

	public final void drawImage(Graphics g, int x, int y) {
		g.drawImage(this.image, x, y, 20);
	}

	public final void drawText(Graphics g, String s, int x, int y) {
		int length = s.length();
		int unused = 0;
		int offset = 0;
		for (int i = 0; i < length; ++i) {
			s.charAt(i);
			int glyph = this.charToGlyph(s.charAt(i));
			try {
				this.drawFrame(g, glyph, x + offset, y);
				// The pen advances by the glyph's width plus letterSpacing.
				offset += this.glyphTable[glyph][2] + 128 + this.letterSpacing;
			}
			catch (Exception _ex) {
				// A character with no table entry is not advanced over; its glyph index is drawn
				// in white at 10,10 instead.
				g.setColor(16777215);
				g.drawString(new StringBuffer().append("").append(glyph).toString(), 10, 10, 0);
			}
		}
	}

	// Maps a character code to its index in the glyph table.
	private int charToGlyph(char c) {
		int code;
		// Examples: code 65 gives 33, code 192 gives 91, and code 200 gives 201 - 101 = 100; codes
		// 168 and 184 map to 97 and 130.
		if ((code = c) >= 192) {
			if (code > 197) {
				++code;
			}
			if (code > 230) {
				++code;
			}
			code -= 101;
		}
		else if (code == 168) {
			code = 97;
		}
		else if (code == 184) {
			code = 130;
		}
		else {
			code -= 32;
		}
		return code;
	}

	public final int measureText(String s) {
		int length = s.length();
		int unused = 0;
		int width = 0;
		for (int i = 0; i < length; ++i) {
			final int glyph = this.charToGlyph(s.charAt(i));
			try {
				// Characters without a table entry add nothing to the width.
				width += this.glyphTable[glyph][2] + 128 + this.letterSpacing;
			}
			catch (Exception _ex) {}
		}
		return width;
	}	
	
}
