/*
 * Draws a loading screen with a gradient background, the title image, and a bar and percentage
 * label that grow with the static elapsed counter. setDuration sets the total and zeroes elapsed,
 * tick advances elapsed by one up to that total, and drawProgress paints the current state.
 * duration must be nonzero before drawing, since drawProgress divides by it.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class ProgressBar 
{
	
	private Game game;
	private int duration; 
	/**
	 * Static, so all instances share one counter.
	 */
	public static int elapsed;
	
	
	public ProgressBar(Game game) 
	{
		this.game = game;
		new Random();
	}

	public final void setDuration(int duration) 
	{
		this.duration = duration;
		elapsed = 0;	
	}


	public final void tick() 
	{
		elapsed++;
		// Clamped so extra ticks keep the bar full rather than past full.
		if(elapsed > this.duration)
		{
			elapsed = this.duration;
		}
	}
	
	public final void drawProgress(Graphics g) 
	{
		int barWidth = 0;
		int h = 0;
		int fullWidth = 0;
		int y = 0;

		h = 8;
		fullWidth = 156 << 8;
		// 8.8 scaling: with duration 10, 39936 / 10 = 3993, and elapsed 5 gives 3993*5 >> 8 = 77
		// pixels of 156.
		barWidth = fullWidth / this.duration;
		barWidth = (barWidth * elapsed) >> 8;
		
		if(barWidth > 156)
		{
			barWidth = 156;
		}
		
		// Truncation can stop short of 156, so a finished run is forced to full width.
		if(elapsed >= this.duration)
		{
			barWidth = 156;
		}
		
		// Percentage uses the same 8.8 scaling and can read 99 at the end, e.g. duration 3 gives
		// 85*3 >> 8 = 99, so a finished run shows 100.
		int fullPercent = 100 << 8;
		int percentStep = fullPercent / this.duration;
		int percent = (percentStep * elapsed) >> 8;
		if(elapsed >= this.duration)
		{
			percent = 100;
		}
		String percentStr = "";
		
		
		percentStr+=percent;
		percentStr+="%";
		int percentWidth = GameState.font.measureText(percentStr);
		
		int[] col1 = {0xFD, 0x5C, 0x1E};
		int[] col2 = {0xE3, 0xB7, 0x65};  
		int[] col = null; 

		// 205 rows, at i - 1 from -1 to 203, shade from col1 at the top to col2 at the bottom.
		for(int i=0;i<=204;i++)
		{
			col = this.interpolateColor(col1, col2, 204, i);
			g.setColor(col[0], col[1], col[2]); 
			g.fillRect(0,  i-1, 176, 1);
		}	
		
		g.drawImage(
			GameState.titleImage , 88-(GameState.titleImage.getWidth() >> 1),
			20, 0);
		
		g.setColor(0xFFFFFF);
    
		System.gc();
		Runtime rt = Runtime.getRuntime();
		long freeMemory = rt.freeMemory();
		long freeMemEvery = 0;

		GameState.drawBox(g, 88 - (percentWidth>> 1) - 3, 184, (percentWidth) + 4 , h  + 1);

		g.setColor(0x000000);
		g.fillRect(8, 183 + 4, 160, h - 5);
		
		g.setColor(0xFFFFFF);
		GameState.drawBox(g, 8, 183 + 3, 160, h - 4);
		
		g.setColor(0x000000);
		g.fillRect(88 - (percentWidth>> 1) - 2,
		 				185 , (percentWidth) + 3 , h	);

		g.setColor(0xFFFFFF);
		g.fillRect(88 - (percentWidth>> 1),
		 				184 , (percentWidth) , h	);

		int[] barCol1 = {0xff, 0x64, 0x00};
		int[] barCol2 = {0xf6, 0xd7, 0x04};  
		int[] barCol = null;
		
		// One vertical line per filled column, starting at x = 10.
		for(int i = 0; i < barWidth; i++)
		{
		
			barCol = interpolateColor(barCol1, barCol2, 156, i);
			g.setColor(barCol[0], barCol[1], barCol[2]);
		
			/*full-height line behind the percentage label, a single pixel elsewhere*/
			if(i + 10 >= 88 - (percentWidth>> 1) && i + 10 < 88 + (percentWidth>> 1))
			{
				g.drawLine(10 + i, 183 + 2, 10 + i, 197 - 6);
			}
			else
			g.drawLine(10 + i,183 + 5,10 + i,183+5);

			if(percent > 40 && percent < 60)
			{
				GameState.font.drawText(g, percentStr, 88 - (percentWidth>> 1), 183 + 2); 				
			}
		} 
		
		
		// Drawn after the bar so the label sits on top of it.
		GameState.font.drawText(g, percentStr, 88 - (percentWidth>> 1), 183 + 2); 
	
		g.setColor(0x000000);
		// A black left edge and a white underline frame the label.
		g.drawLine(88 - (percentWidth >> 1) - 1, 183 + 2,88 - (percentWidth >> 1) - 1 ,197 - 6);
		
		g.setColor(0xFFFFFF);
		g.drawLine(88 - (percentWidth >> 1) - 1, 197 - 4,88  + (percentWidth >> 1) ,197 - 4);
	} 
	
	
	/**
	 * Per channel, adds ((delta << 8) / duration * elapsed) >> 8 to start. Red from 0xFD to 0xE3
	 * over 204 gives -6656 / 204 = -32, and at 204 that is -6528 >> 8 = -26, landing exactly on
	 * 0xE3.
	 */
	public final static int[] interpolateColor(int[] start, int[] end, int duration, int elapsed) 
	{
		int tempR = 0;
		int tempG = 0;
		int tempB = 0;
		
		int r = 0;
		int g = 0;
		int b = 0;
		
		int[] color = new int[3];
		
		for(int i = 0;i < 3;i++) 
		{
			// linear interpolation = V0+(t*(V1-V0)/duration).
			tempR = end[0]-start[0];
			r = ((tempR<<8)/duration);
			r = start[0]+((r*elapsed)>>8);
			
			// linear interpolation = V0+(t*(V1-V0)/duration).
			tempG = end[1]-start[1];
			g = ((tempG<<8)/duration);
			g = start[1]+((g*elapsed)>>8);

			// linear interpolation = V0+(t*(V1-V0)/duration).
			tempB = end[2]-start[2];
			b = ((tempB<<8)/duration);
			b = start[2]+((b*elapsed)>>8);
		}

		color[0] = r;
		color[1] = g;
		color[2] = b;
		
		return color;
	} 

}
