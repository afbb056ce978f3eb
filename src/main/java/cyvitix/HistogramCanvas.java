/*
 * Draws a histogram view on an AWT canvas and passes mouse input to its owning Histogram. Painting
 * goes through paint2D, which clears the area only when the parent's size changed or forceRepaint
 * was set, redraws the border and then lets the parent draw the histograms. A press records the
 * point and the release sends that pressed point, not the release point, to the parent, while
 * plain movement reports the pointer location.
 */
package cyvitix;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

//This makes the on-screen histogram 

class HistogramCanvas extends Canvas implements MouseListener, MouseMotionListener
{
Histogram parent=null;
Color newColor=Color.magenta;

int oldParentWidth=0; //used to force an erase/update when need to
int oldParentHeight=0;

int howTall=256; //in pixels, height of the histogram area patch

int howWide=256; //width of histogram

int mouseStartX=0;
int mouseStartY=0;

/**
 * Set true to make the next paint2D clear the whole area; paint2D resets it.
 */
boolean forceRepaint=false;

public HistogramCanvas (Histogram parent)
	{
	this.parent=parent;
	setBackground(Color.black);
	setSize(howWide,howTall); //default size, changed by rescale()
	setFont(parent.myFont);
	addMouseListener(this);
	addMouseMotionListener(this);
	}

public void sepuku() { parent=null; }

public void finalize()
	{
	talk ("                                                                           HistogramCanvas snuffs");
	}

public void rescale(int howT, int howW)
	{
	howTall=howT;
	howWide=howW;
	setSize(howWide,howTall);
	}

public void paint(Graphics g) { paint2D((Graphics2D) g); }

/**
 * Overriding update skips Canvas's default clear-to-background step, so erasing is left to
 * paint2D's own size check.
 */
public void update(Graphics g) 
	{
	talk("HistogramCanvas.update() called. Should never happen");
	paint2D((Graphics2D) g);
	}

public void update2D(Graphics2D g) { paint2D(g); }


public void paint2D(Graphics2D g)
	{
	if(parent.width!=oldParentWidth || parent.height!=oldParentHeight
			|| forceRepaint) //erase old stuff when the size changes or a repaint is forced
		{
		forceRepaint=false;
		oldParentWidth=parent.width;
		oldParentHeight=parent.height;

		if(!parent.ifMonochrome) g.setColor(Color.black);
		else g.setColor(Color.white);
		g.fillRect(0,0,parent.width,parent.height);
		}
	if(!parent.ifMonochrome) g.setColor(Color.yellow);
	else g.setColor(Color.black); //thin black frame around diagram
	// The frame is drawn at howWide-1 and howTall-1 so all four edges fall inside the canvas.
	g.drawLine(0,0,howWide-1,0);
	g.drawLine(howWide-1,0,howWide-1,howTall-1);
	g.drawLine(howWide-1,howTall-1,0,howTall-1);
	g.drawLine(0,howTall-1,0,0);
	parent.drawHistograms(g);
	}

static void talk (String stg)
	{
	System.out.println(stg);
	}
	
public void mouseClicked(MouseEvent event) { }

public void mousePressed(MouseEvent event)
	{
	mouseStartX=event.getX();
	mouseStartY=event.getY();
	}

public void mouseReleased(MouseEvent event)
	{
	parent.actOnMouseClick(mouseStartX,mouseStartY);
	}

public void mouseEntered(MouseEvent event) { }

public void mouseExited(MouseEvent event) { }

public void mouseMoved(MouseEvent event)
	{
	parent.tellLocation(event.getX(), event.getY());
	}

public void mouseDragged(MouseEvent event)
	{
	event.getX();
	event.getY();
	}

} //end of class HistogramCanvas
