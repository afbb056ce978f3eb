/*
 * A sphere with an integer centre and a pixel radius, used to blank out image data and kept in a
 * doubly linked list. The list starts with a root node made by the one-argument constructor, which
 * is not a hole. Insertion and excision keep prior and next linked both ways. blotOutData fills
 * the disk where the sphere cuts a section, while draw and highlight paint only visible, non-root
 * nodes.
 */
package cyvitix;

import java.awt.Graphics;

class SphericalHole {

    /**
     * x and y are pixels; z is a section number, converted to height through the stack config.
     */
    int[] absloc = new int[3];
    int radius = 8;
    BlackHoles parent;
    boolean isVisible = false;

    SphericalHole prior = null, next = null;
    boolean ifLinkedListRoot = false;

    public SphericalHole(int[] xyz, int rad,  BlackHoles parent) {
	this.parent = parent;
	radius = rad;
	absloc[0] = xyz[0]; absloc[1] = xyz[1]; absloc[2] = xyz[2];
    }
    public SphericalHole(BlackHoles parent) { // make root of the linked list
	this.parent = parent;
	radius = 2;
	absloc[0] = 0; absloc[1] = 0; absloc[2] = 0;
	prior=null; next=null; ifLinkedListRoot = true;
    }
    public void moveTo(int [] xyz) {
        absloc[0] = xyz[0]; absloc[1] = xyz[1]; absloc[2] = xyz[2];
    }

    /**
     * The z gap to the centre is turned into pixels, and the disk radius is sqrt(r^2 - dz^2). For
     * radius 8 and dz 6: rhosq 28, rho 5, rsq 28, so pixels with dx^2+dy^2 < 28 get blotColor.
     * Returns false when the sphere misses the section. ras is indexed as row-major ncols by
     * nrows.
     */
    public boolean blotOutData(BioradStackConfig BSC, byte[] ras, int ncols, int nrows, int sectNum, double pixPeruM,  byte blotColor) {
	double delz = (BSC.getZHeightFromSectNum(sectNum)
		       - BSC.getZHeightFromSectNum(absloc[2])) * pixPeruM;  // Z diff, pixels rel to hole center
	double rhosq = radius * radius - delz * delz;
	if (rhosq <= 0.0) return false; // not intersecting section
	int rsq = (int)(rhosq + 0.4999);
	int rho = (int)(Math.sqrt(rhosq) + 0.4999);
	int absx = absloc[0], absy = absloc[1];
	// Clamping keeps the scan box inside the raster even when the centre lies off the image.
	int xlo = absx - rho; if (xlo < 0) xlo = 0; if (xlo>=ncols) xlo=ncols-1;
	int xhi = absx + rho; if (xhi < 0) xhi = 0; if (xhi>=ncols) xhi=ncols-1;
	int ylo = absy - rho; if (ylo < 0) ylo = 0; if (ylo>=nrows) ylo=nrows-1;
	int yhi = absy + rho; if (yhi < 0) yhi = 0; if (yhi>=nrows) yhi=nrows-1;
        int y,x, offset, dx,dy;
        for (y=ylo; y<=yhi; y++) {
            offset = y*ncols;
            for (x=xlo; x<=xhi; x++) {
		dx = (x-absx); dy = (y-absy);
		if((dx*dx + dy*dy)<rsq) {
		    ras[offset + x] = blotColor;}
	    }
	}
	return true; // slice is intersecting
    }
    public double distanceTo(int[] xyz) {
	double dd, dist;
	dd = (xyz[0]-absloc[0]); dist = dd*dd;
	dd = (xyz[1]-absloc[1]); dist += dd*dd;
	dd = (xyz[2]-absloc[2]); dist += dd*dd;
	return Math.sqrt(dist);
    }
    public void grow() {radius++;  talk(new StringBuffer("radius grows to ").append(radius).toString());}
    public void shrink() {radius--; if(radius<1)radius = 1;   talk(new StringBuffer("radius shrinks to ").append(radius).toString());}
    public boolean isListRoot() {return ifLinkedListRoot;}
    /**
     * Reads prior, which must be set, as insertion does for every non-root node.
     */
    public boolean isFirst() {if(ifLinkedListRoot||prior.isListRoot()){return true; } else {return false;}}
    public boolean isLast() {if(next==null) {return true;} else{return false;}}
    /**
     * Unlinks this node and returns the node to select next: prior if this was the last node,
     * otherwise the node that followed. The root is never removed.
     */
    public SphericalHole excise() {
	if(isListRoot())return this;
        if(!isLast()){
	    prior.next = next;
	    next.prior = prior;
	} else {
	    prior.next = null;
	}
	next = null;
	if(prior.isLast()) {return  prior;} else{ return prior.next;}

    }

    /**
     * Splices a new hole directly after this node, repairing the back link of any follower.
     */
    public SphericalHole insertNewSphericalHole(int[] xyz, int rad,  BlackHoles parent) {
	SphericalHole newhole =  new SphericalHole(xyz, rad, parent);
	newhole.next = next; if(!isLast()) next.prior = newhole;
	newhole.prior = this;
	next = newhole;
	talk("New hole added...");
	newhole.tellStats();
	return newhole;
    }

    /**
     * Stepping never lands on the root; at either end it returns this.
     */
    public SphericalHole previousCross() {
	if(prior.ifLinkedListRoot) return this;  else return prior;
    }
    public SphericalHole nextCross() {
	if(next==null) return this;  else return next;
    }

    public void setRadius(int newrad) {
	radius = newrad;
    }

    public int tellRadius() {
	return radius;
    }

    public int[] tellAbsLocation() {
	int[] xyz = new int[3];
	xyz[0] = absloc[0]; xyz[1] = absloc[1]; xyz[2] = absloc[2];
	return xyz;
    }

    public void tellStats () {
	if(isListRoot()) {talk("I'm not a hole; i'm the list root");}
	else {
	    talk(new StringBuffer("hole of radius ").append(radius).append(" is at (")
	    .append(absloc[0]).append(",  ")
	    .append(absloc[1]).append(",  ")
	    .append(absloc[2]).append(")").toString());
	}
    }

    public void draw(Graphics g, int xorg, int yorg) {
	if(ifLinkedListRoot) return;
	if(!isVisible)  return;
        // drawOval takes the top-left corner, hence the radius offset below.
        int dia = (int)(2.0*radius); if(dia<1)dia=1;
	int x = absloc[0] - radius + xorg, y = absloc[1] - radius + yorg;
	g.drawOval(x,y, dia, dia);
    }

    public void appear() {isVisible = true;}
    public void disappear() {isVisible = false;}
    public void highlight(Graphics g, int xorg, int yorg) {  // draw a cross on active black hole
	if(ifLinkedListRoot) return;
	if(!isVisible) return;
	// The cross arms reach 10 pixels each way from the centre.
	int x = absloc[0]+xorg, y = absloc[1]+yorg;
	g.drawLine(x-10,y, x+10,y);
	g.drawLine(x,y+10, x,y-10);
    }
    static void talk(String stg) {System.out.println(stg);}

}
