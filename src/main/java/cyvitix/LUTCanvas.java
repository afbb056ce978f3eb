/*
 * Plots a 256-entry lookup table as a curve on a 256-pixel square, and also draws up to three
 * earlier tables in their own colors. acceptNextLUT moves each table one slot older and copies in
 * the new one. Painting redraws the grid and the curves only while justFinished is set, or when
 * the parent ShowLUT's width or height has changed since the last draw.
 */
package cyvitix;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;

class LUTCanvas extends Canvas {
	int currentLUT[];
	int oldLUT1[],oldLUT2[],oldLUT3[];
	ShowLUT parent = null;
	BioradStackConfig myMaster = null;
	boolean justFinished = true;
	int oldParentWidth = 0;
	int oldParentHeight = 0;
	Color currentcolor = Color.white, priorcolor = Color.cyan, previouspriorcolor = Color.magenta, oldestcolor = Color.blue;
	String message = null;
	
	public void printCurrentLUT() {
		talk("in ---> out (change)");
		for(int i =0;i<256;i++) {
			talk("" + i + "  ---> " + currentLUT[i] +"  ("+(currentLUT[i]-i)+")" );
		}
	}
	
	public LUTCanvas(ShowLUT parent, int theLUT[], String stg, Color col1, Color col2, Color col3, Color col4)  {
		this.parent = parent;
		currentLUT = new int[256];
		// The caller's array is copied, so later changes to it do not alter the plot. theLUT must
		// hold at least 256 entries.
		for(int i = 0;i<256;i++)  currentLUT[i] = theLUT[i];
		currentcolor = col1;  priorcolor = col2; previouspriorcolor = col3; oldestcolor = col4;
		message = stg;
		setBackground(new Color(64,0,64));
		setSize(256,256);
		
		justFinished = true;
	}
	
	public void acceptNextLUT(int theLUT[], String stg) {
		message = stg;
		// The oldest table is dropped and the current array becomes oldLUT1.
		oldLUT3 = oldLUT2; oldLUT2 = oldLUT1;  oldLUT1 = currentLUT;
		currentLUT = new int[256];
		for(int i = 0;i<256;i++)  currentLUT[i] = theLUT[i];
	}
	
	public void paint(Graphics g)  {paint2D((Graphics2D) g);}
	
	public void update(Graphics g)
	{ talk("LUTCanvas.update() called. Should never happen");  paint2D((Graphics2D) g);}
	
	public void update2D(Graphics2D g) { paint2D(g); }
	
	public void paint2D(Graphics2D g, boolean ifVirgin) {justFinished = ifVirgin;  repaint();}
	
	public void paint2D(Graphics2D g)  {
		int kk = 255;
		
		//	Only rarely should this happen....
		if(justFinished || parent.width != oldParentWidth || parent.height != oldParentHeight) {
			oldParentWidth = parent.width;
			oldParentHeight = parent.height;
			g.setColor(Color.darkGray);  g.fillRect(0,0,kk,kk);
			g.setColor(Color.gray);  g.drawLine(0,kk,kk,0);
			
			// Grid lines are drawn every 32 pixels: 255, 223, and so on down to 31.
			int grid = 255;  while (grid>=0)  {
				g.drawLine(grid,0,grid,kk);
				g.drawLine(0,grid,kk,grid);
				grid -= 32;
			}
			if(oldLUT3 != null)  {g.setColor(oldestcolor); drawLUT(g, oldLUT3, kk);  g.drawString("3-rd previous LUT", 10, 75); }
			if(oldLUT2 != null)  {g.setColor(previouspriorcolor);	 drawLUT(g, oldLUT2, kk);  g.drawString("2-nd previous LUT", 10, 60); }
			if(oldLUT1 != null)  {g.setColor(priorcolor);   drawLUT(g, oldLUT1, kk);  g.drawString("previous LUT", 10, 45);	}
			g.setColor(currentcolor);  drawLUT(g, currentLUT, kk);  g.drawString("current LUT transforms raw data", 10, 30);
			g.drawString(message, 10, 15);
		}
	}
	
	private void drawLUT(Graphics g, int LUT[], int kk) {
		int xn,yn,x,y, i;
		// The y axis is flipped so that output 0 sits at the bottom. For example, entry i with
		// value v is plotted at (i, 255-v).
		xn = 0; yn = kk-LUT[0];
		for(i = 0; i<=kk ;i++)  {
			x = xn;  y = yn;  xn = i; yn = kk-LUT[i];
			g.drawLine(x,y,xn,yn);
		}
	}
	
	static void talk(String stg) {System.out.println(stg);}
	
}
