/*
 * Draws a square hue-ring and chroma/whiteness-triangle color chooser into an ARGB pixel buffer,
 * and turns mouse clicks on it into hue, chroma and whiteness values. The hit tests mouseInRingQ
 * and mouseInTriangleQ also act as coordinate converters: each sets HUE, or CHROMA and WHITENESS,
 * as a side effect. updatePicras relies on that to color every ring and triangle pixel, and
 * mouseReleased relies on it to take a pick. All geometry uses center-relative coordinates with y
 * pointing up. Each change goes through setNewHCW to the owning PainterColorPicker, which converts
 * between HCW and RGB, and a click outside the ring asks that picker to accept the color.
 */
package cyvitix;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.MemoryImageSource;

class PainterColorPickCanvas extends Canvas
	implements MouseListener
	{
	PainterColorPicker parent = null;
	int lastX = 0;
	int lastY = 0;
	int mouseStartX = 0;
	int xrel = 0;
	int yrel = 0;
	int mouseStartY = 0;
	/**
	 * Default side length; the constructor replaces it, and every value derived from it below,
	 * using the picker's nomWidth.
	 */
	int edgeLen  = 77 + 104;//181
	/**
	 * Row-major ARGB pixels, edgeLen*edgeLen of them, built lazily by updatePicras.
	 */
	int [] picras = null;
	int alpha = 0xFF000000;
	double hueAngle = 0.;
	/**
	 * Current selection, each in 0..1; whiteness runs from the bottom to the top of the triangle.
	 */
	double HUE = 1./2.;
	/**
	 * Hue the triangle was last painted for; -1 can never match, so the first paint always fills
	 * the triangle.
	 */
	double CurrentDrawnHue = -1.0;
	double CHROMA = 1.;
	double WHITENESS = 1.;
	double pi = 3.14159;
	int xcen = edgeLen/2;
	int ycen = edgeLen/2;
	/**
	 * With nomWidth 180 this gives center 90, outer radius 89, inner radius 74 and marker radius
	 * 81.
	 */
	int ringOuterRadius = edgeLen/2 - 1;
	int ringInnerRadius = ringOuterRadius - 15;
	int ringRadius = (ringOuterRadius + ringInnerRadius)/2;

	int ringOuterRadiusSq = ringOuterRadius*ringOuterRadius;
	int ringInnerRadiusSq = ringInnerRadius*ringInnerRadius;

	/**
	 * The triangle's apex sits on the +x axis just inside the ring, and its base is the vertical
	 * edge at pureGrayX from -pureGrayY to +pureGrayY, at 135 and 225 degrees on the inner circle
	 * (radius 74 gives -52 and 52).
	 */
	int hotTipX = ringInnerRadius-2;
	int pureGrayX = -(int)(.7071*ringInnerRadius);
	int pureGrayY =  (int)(.7071*ringInnerRadius);
	
	public PainterColorPickCanvas(PainterColorPicker parent, 
	   int r, int g, int b)
		{
		this.parent = parent;
		edgeLen  = parent.nomWidth;
		xcen = edgeLen/2;
		ycen = edgeLen/2;
		ringOuterRadius = edgeLen/2 - 1;
		ringInnerRadius = ringOuterRadius - 15;
		ringRadius = (ringOuterRadius + ringInnerRadius)/2;
	
		ringOuterRadiusSq = ringOuterRadius*ringOuterRadius;
		ringInnerRadiusSq = ringInnerRadius*ringInnerRadius;
	
		hotTipX = ringInnerRadius-2;
		pureGrayX = -(int)(.7071*ringInnerRadius);
		pureGrayY =  (int)(.7071*ringInnerRadius);
		lastX = 0;
		lastY = 0;
		// The initial color is converted to HCW, and setNewHCW pushes it back to the picker, which
		// also rewrites its text fields.
		double [] hcw = parent.hcwFromRGBvals(r,g,b);
		setSize(edgeLen, edgeLen);
		addMouseListener(this);
		setNewHCW(hcw[0],hcw[1],hcw[2]);
		}

	private void updatePicras()
		{
		// The ring and triangle loops call the hit tests, which overwrite HUE, CHROMA and
		// WHITENESS for every pixel, so the selection is saved here and restored after each loop.
		double saveHue = HUE;
		double saveChroma = CHROMA;
		double saveWhiteness = WHITENESS;
		int [] darkgray = {40,40,40};
		int [] lightgray = {100,100,100};
		int grayback = 10;
		int x, y;
		if (picras == null)	//first time
			{
			picras = new int[edgeLen*edgeLen];
			for (x = 0; x < edgeLen; x++)
				{
				for (y = 0; y < edgeLen; y++)
					{
					// Ring pixels take the hue of their angle at full chroma and whiteness; every
					// other pixel starts as a left-to-right gray ramp from 15 up to 15+179/3=74.
					if (mouseInRingQ(x-edgeLen/2, edgeLen/2-y))
						putpix(x,y, parent.RGBfromHCW(HUE,1.0,1.0));
					else
						putpix(x,y,15 + x / 3);
					}
				}
			}
		HUE = saveHue;
		// The triangle's colors depend only on hue, so it is repainted only when the hue changes.
		if (HUE != CurrentDrawnHue)
			{
			CurrentDrawnHue = HUE;
			for (x = 0; x < edgeLen; x++)
				{
				for (y = 0; y < edgeLen; y++)
					{
					if (mouseInTriangleQ(x-edgeLen/2, edgeLen/2-y))
						putpix(x,y, parent.RGBfromHCW(HUE,CHROMA,WHITENESS));
					}
				}
			}
		CHROMA = saveChroma;
		WHITENESS = saveWhiteness;
		int [] rgb = parent.RGBfromHCW(HUE,CHROMA,WHITENESS);
		int pack = alpha | rgb[0]<<16 | rgb[1]<<8 | rgb[2];
		int halfLen = edgeLen/2;
		// Fills the corners outside the outer ring with the current color as a swatch, mirroring
		// each quadrant offset into all four quadrants.
		for (x = 0; x < edgeLen/2; x++)
			{
			for (y = 0; y < edgeLen/2; y++)
				{
				if (outsideRing(x,y))
					{
					picras[(y + halfLen)*edgeLen + halfLen + x]= pack;
					picras[(halfLen - y)*edgeLen + halfLen + x]= pack;
					picras[(y + halfLen)*edgeLen + halfLen - x]= pack;
					picras[(halfLen - y)*edgeLen + halfLen - x]= pack;
					}
				}
			}
		}
	private void putpix(int x, int y, int [] rgb)
		{
		x = y*edgeLen + x;
		picras[x] = alpha | rgb[0]<<16 | rgb[1]<<8 | rgb[2];
		}
	private void putpix(int x, int y, int gray)
		{
		x = y*edgeLen + x;
		picras[x] = alpha | gray<<16 | gray<<8 | gray;
		}
	public void update(Graphics2D g)
		{
		paint(g);
		}
	private void setNewHCW(double h, double c, double w)
		{
		HUE = h;
		CHROMA = c;
		WHITENESS = w;
		parent.setNewColorFromHCW(HUE,CHROMA,WHITENESS);
		repaint();
		}
	public void paint (Graphics g)
		{
		paint2D((Graphics2D)g);
		}
	/**
	 * Paints directly, skipping the background clear done by the inherited Canvas update, since
	 * the whole buffer is redrawn anyway.
	 */
	public void update(Graphics g)
		{
		paint2D((Graphics2D)g);
		}
	public void update2D(Graphics2D g)
		{
		paint2D(g);
		}
	public void paint2D(Graphics2D g, boolean ifVirgin)
		{
		paint2D(g);
		}
	public void mouseClicked(MouseEvent event) {}
	/**
	 * Only the press position is kept, clamped into the canvas; mouseReleased acts on it, not on
	 * where the button is released.
	 */
	public void mousePressed (MouseEvent event)
		{
		mouseStartX = event.getX();
		mouseStartY = event.getY();
		if (mouseStartX >= edgeLen) mouseStartX = edgeLen - 1;
		if (mouseStartX < 0) mouseStartX = 0;
		if (mouseStartY >= edgeLen) mouseStartY = edgeLen - 1;
		if (mouseStartY < 0) mouseStartY = 0;
		}
	public void mouseEntered(MouseEvent event) {}
	public void mouseExited(MouseEvent event) {}
	/**
	 * The outside test runs first and the ring test before the triangle test. Each hit test has
	 * already stored the new values, so setNewHCW is passed the fields themselves.
	 */
	public void mouseReleased (MouseEvent event)
		{
		xrel = mouseStartX - edgeLen/2;
		yrel = edgeLen/2 - mouseStartY;	//Sign reversal for upwards sense
		if (outsideRing(xrel,yrel))
			{
			parent.pickCurrentColor();
			return;
			}
		if (mouseInRingQ(xrel,yrel))
			{
			setNewHCW(HUE,CHROMA,WHITENESS);
			repaint();
			return;
			}
		if (mouseInTriangleQ(xrel,yrel))
			{
			setNewHCW(HUE,CHROMA,WHITENESS);
			repaint();
			return;
			}
		}
	private boolean outsideRing(int xr, int yr)
		{
		if (xr*xr + yr*yr > ringOuterRadiusSq)
			return true;
		return false;
		}
	/**
	 * Returns whether the point lies in the annulus and, if so, sets HUE from its angle. Angles
	 * run counterclockwise from +x, but HUE = (360-deg)/360 - 0.25, so hue grows clockwise: top
	 * (90 deg) gives 0.5, right (0) gives 0.75, left (180) gives 0.25 and bottom gives 0 or 1.
	 */
	private boolean mouseInRingQ(int xr, int yr)
		{
		int radsq = xr*xr + yr*yr;
		if (radsq > ringOuterRadiusSq) return false;
		if (radsq < ringInnerRadiusSq) return false;
		double rad = Math.sqrt(radsq);
		// atan covers only -90..90 degrees, so the quadrant is restored by adding pi left of the
		// axis and 2pi below it on the right. A near-zero x is handled separately to avoid
		// dividing by zero.
		if (Math.abs(xr) > .0001)
			{
			hueAngle = Math.atan((double)yr/xr);
			if (xr > 0)
				{
				if (yr < 0) hueAngle += 2.*pi; // 3pi/2 to 2pi CC
				}
			else 
				{
				if (yr < 0)
					hueAngle += pi; // pi to 3pi/2 CC
				else
					hueAngle += pi; // pi/2 to pi CC
				}
			}
		else
			if (yr > 0) hueAngle = pi/2.; else hueAngle = -pi/2.; //vertical
		hueAngle = 180.0*hueAngle/pi; // conv. rads to degrees
		HUE = (360. - hueAngle)/360. - 0.25;
		if (HUE < 0.0) HUE += 1.0;
		if (HUE > 1.0) HUE = 1.0;
		return true;
		}
	/**
	 * Chroma is the fraction of the way from the base (0) to the apex (1); the allowed y span
	 * shrinks linearly to zero at the apex, and whiteness is the point's fraction up that span.
	 * For example, with base -52, apex 72 and x=10, ch=62/124=0.5 and the span is -26..26, so y=0
	 * gives whiteness 0.5.
	 */
	private boolean mouseInTriangleQ(int xr, int yr)
		{
		if (xr < pureGrayX) return false;
		if (xr > hotTipX) return false;
		double ch = (double)(xr - pureGrayX)/(hotTipX - pureGrayX);
		double ybot = pureGrayY*(-1. + ch), ytop = pureGrayY*(1. - ch);
		if (yr > ytop) return false;
		if (yr < ybot) return false;
		// At the apex the span is empty, so whiteness is left unchanged.
		if (ytop > ybot) WHITENESS = (yr - ybot)/(ytop - ybot);
		CHROMA = ch;
		return true;
		}
	/**
	 * Rebuilds the buffer, draws it, then marks the selection. The ring marker reverses
	 * mouseInRingQ's mapping (HUE 0.5 gives angle pi/2, straight up), and the triangle marker
	 * reverses mouseInTriangleQ's.
	 */
	public void paint2D (Graphics2D g)
		{
		updatePicras();
		Image rawImage = this.createImage(new MemoryImageSource(edgeLen,edgeLen,picras,0,edgeLen));
		g.drawImage(rawImage,0,0,edgeLen,edgeLen,parent);
		double huan = 2.*pi*(1. - HUE);
		huan += -pi/2.;
		int xr = (int)(.499 + Math.cos(huan)*ringRadius);
		int yr = (int)(.499 + Math.sin(huan)*ringRadius);

		g.setColor(Color.white);
		drawRelCircle(g,xr,yr,4);
		g.setColor(Color.black);
		drawRelCircle(g,xr,yr,6);
		
		xr = (int)(pureGrayX + CHROMA*(hotTipX - pureGrayX));
		double ybot = pureGrayY*(-1. + CHROMA), ytop = pureGrayY*(1. - CHROMA);
		yr = (int)(ybot + WHITENESS*(ytop - ybot));
		drawRelCircle(g,xr,yr,6);
		g.setColor(Color.white);
		drawRelCircle(g,xr,yr,4);
		}
	private void drawRelLine(Graphics g, int x1, int y1, int x2, int y2)
		{
		g.drawLine(x1+xcen,y1+ycen,x2+xcen,y2+ycen);
		}
	/**
	 * Converts center-relative, y-up coordinates to canvas pixels and draws a circle of diameter
	 * rad centered there.
	 */
	private void drawRelCircle(Graphics g, int xr, int yr, int rad)
		{
		xr += edgeLen/2;
		yr = edgeLen/2 - yr;
		g.drawOval(xr - rad/2,yr - rad/2,rad,rad);
		}
	static void talk(String stg)
		{
		System.out.println(stg);
		}
	}
