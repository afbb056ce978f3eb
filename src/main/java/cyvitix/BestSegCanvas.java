package cyvitix;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.ColorModel;
import java.awt.image.MemoryImageSource;

/**
* BestSegCanvas - draw the latest best segmentation image and allow relocation of the analysis stampBox
*/
class BestSegCanvas extends Canvas implements MouseListener, MouseMotionListener {

BestSegJFrame parent = null;
int mouseStartX;
int mouseStartY;
int stampXorg = -1;
int stampYorg = -1;
SegPic bestPic = null;

int width =0;
int height = 0;


int stampWidth = 0;
int stampHeight = 0;
int stampXorig = 0;
int stampYorig = 0;

/**
 * Starting at -1 makes the first mouse exit always report, since the stamp origin is never
 * negative after construction.
 */
int oldStampXorig = -1, oldStampYorig = -1; // for deferring action on stamp loc until moused out

Image bestImage=null;
int [] grayRawDat = null;

public void sepuku() {
	bestPic = null;
	grayRawDat = null;
	bestImage = null;
	parent = null;
	this.setVisible(false);
	}

public BestSegCanvas(int stampWidth, int stampHeight, int stampXorig, int stampYorig, SegPic bestPic, BestSegJFrame parent) {
	super();

	this.stampWidth = stampWidth;
	this.stampHeight = stampHeight;
	this.stampXorig = stampXorig;
	this.stampYorig = stampYorig;
	// Width and height must be set before relocateStampBox, which clamps against them.
	this.height = bestPic.wholeRows;
	this.width = bestPic.wholeCols;
	// Must be set before newBestPic, which reads through parent.
	this.parent = parent;

	// relocateStampBox takes a center, so passing origin plus half size keeps the given origin
	// unless clamped.
	relocateStampBox(stampXorig+stampWidth/2, stampYorig+stampHeight/2 );

	setBackground(Color.white);
	this.setVisible(true);

	addMouseListener(this);
	addMouseMotionListener(this);

	newBestPic(bestPic);
	}


/**
 * Keeps the box center fixed. Origin 100 width 40 has center 120; a new width of 60 moves the
 * origin to 90.
 */
public void changeStampSizes(final int newStampWidth, final int newStampHeight) {

	int stampX = stampXorig + stampWidth/2;
	int stampY = stampYorig + stampHeight/2;
	stampHeight =  newStampHeight;
	stampWidth = newStampWidth;

	relocateStampBox(stampX, stampY);
	}

public void relocateStampBox(int x,int y) {

	// center the box on x,y and keep it inside the image...
	x -= stampWidth/2;
	y -= stampHeight/2;

	stampXorig = x; if(x<0) stampXorig = 0;
	// The upper clamp runs after the lower one, so the largest origin is width-stampWidth-1, e.g.
	// 447 for 512 and 64.
	if(stampXorig >= width-stampWidth)stampXorig = width-stampWidth-1;
	stampYorig = y; if(y<0) stampYorig = 0;
	if(stampYorig >= height-stampHeight)stampYorig = height-stampHeight-1;

	repaint();
    }

// The following is a recycled ~constructor when resizing or already have bestpic image
public void newBestPic(SegPic theBestPic) {
	// wholePic is read as width*height ARGB ints with scanline length width, starting at index 0.
	bestPic = theBestPic;
	if( bestPic == null) return;

	int[] curIm = parent.parent.parent.curStack.curIm;
	
	// Resizes only when image dimensions change or on the first picture. The image itself is
	// rebuilt on every call.
	if( (height != bestPic.wholeRows) || (width != bestPic.wholeCols) || (grayRawDat == null)) {
	// allocate or reallocate
		width = bestPic.wholeCols;
		height = bestPic.wholeRows;
		setSize(width, height);
	    }

	// build the image from the pixel array.
	bestImage = createImage(new java.awt.image.MemoryImageSource(
		  width,height,ColorModel.getRGBdefault(),bestPic.wholePic,0,width));
	setVisible(true);
	repaint();
    }




public void paint(java.awt.Graphics g) {paint2D((Graphics2D) g);}
/**
 * Overriding update skips AWT's default background clear before painting.
 */
public void update(java.awt.Graphics g){paint2D((Graphics2D) g);}
public void update2D(Graphics2D g){paint2D(g);}
public void paint2D(Graphics2D g) {
	if(bestPic == null) return;

	if( bestImage == null) {
		// build the image from the pixel array.
		bestImage = createImage(new java.awt.image.MemoryImageSource(
		  width,height,ColorModel.getRGBdefault(),bestPic.wholePic,0,width));
	    }

	try { g.drawImage(bestImage,0,0,width,height,this); }
	catch (Exception e){System.out.println(new StringBuffer("Error painting bestPic panel: ").append(e.toString()).toString());}
	// Drawn after the image so the box stays on top.
	drawTheStampBox(g);
    }


 static void talk(String stg) {
	System.out.println(stg);
    }



public void drawTheStampBox(Graphics g) {

	 g.setColor(Color.cyan); // draw a border
	 // drawRect covers stampWidth+1 by stampHeight+1 pixels.
	 g.drawRect(stampXorig, stampYorig,stampWidth, stampHeight );
    }


public void mouseMoved(final MouseEvent event){
int x,y,bri,avg;
	x = event.getX();
	y = event.getY();

	bri = bestPic.getGlow(x,y);
	avg = bestPic.getNbhdGlow(x,y);
	parent.pixelReport(x,y, bri, avg);
    }


public void mouseDragged(final MouseEvent event){
    }

public void mousePressed(final MouseEvent event){  }

public void mouseReleased(final MouseEvent event) {
    }


public void mouseClicked(final MouseEvent event) {
// signals change of stamp pos
int x,y;
	x = event.getX();
	y = event.getY();

	relocateStampBox(x,y);
    }

public void mouseEntered(final MouseEvent event) { }

public void mouseExited(final MouseEvent event) {

	// Reports a moved stamp once, when the pointer leaves, rather than on every click.
	if( (stampXorig != oldStampXorig) || (stampYorig != oldStampYorig) ) {
	// IF the stampBox was relocated, defer calling
	// newStampLocation() until the pointer leaves the window.
		oldStampXorig = stampXorig;
		oldStampYorig = stampYorig;

		parent.parent.newStampLocation(stampXorig, stampYorig);
	    }
}



}; // end class BestSegCanvas
