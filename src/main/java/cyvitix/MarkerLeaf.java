package cyvitix;

import java.awt.Color;
import java.awt.Graphics;

/** This class holds the variables of one leaf (one color channel) of a 3D
 * RGBMarker and draws it in its BioradCanvas.
 */
public class MarkerLeaf {
  
  BioradCanvas curStack = null;
  RGBMarker parent = null;
  Color glow=null;
  /**
   * These are offsets from the parent's cg. tellOffsets returns this same array, so a caller's
   * edits move the leaf.
   */
  double[] myOffset = {0,0,0};
  int chan=0;
  double wide=10; double high=10;
  
  /**
   * The codes match MarkerShape's list: 0 rectangle, 1 diamond, 2 cross, 3 X, 4 oval, 5 void.
   */
  int myShape=0; //rectangle, diamond, cross, etc
  
  boolean ifVisible=false; //permits automatically showing just those leaves
  					// that are being used for movement calculations.
  boolean ifSelected=false;
  /** Create a leaf of a 3D marker in the set of parallel 2D frames managed by
   * one BioradCanvas.
   */
  public MarkerLeaf( RGBMarker parent) {this.parent=parent;}

  /** inactive leaves have myShape=5 .
   */
  public boolean isVoid() {
        if (myShape==5) return true;
        return false;
	}

  /** A leaf is active if its parent RGBMarker is active and the leaf is not void.
   * Public Methods that deal with marker positions should work on active markers only.
   * Use this as a screener.
   */
  public boolean isActive() {
    if (parent.isActive()
        && !this.isVoid())
          return true;
    return false;
	} //isActive()

  public void setProps( Color glow, int chan){
    this.glow=glow; this.chan=chan;
	}

  /** select() is NOT the same as isActive() !
   * 
   * @param ifsel
   */
  public void select(boolean ifsel) { ifSelected=ifsel;} 
  /** Use moveRel to move a single leaf.
   *  Moving an RGBMarker as a whole is done by all of its leaves simultaneously.
   * 
   */
  public void moveRel(double dx, double dy, double dz) {
     myOffset[0] += dx;     myOffset[1] +=dy;     myOffset[2] +=dz;
     stayInBox();
  }//moveRel()

  /** As the name indicates, this is a convenience thingy for using a mouse
   * to move a single stationary leaf.
   */
	public void moveOffsetsToHitMouseLoc(int x, int y) {
        // The mouse z is taken as the frame currently shown.
        double[] mouseat={x,y,BioradCanvas.curJFrame};

        // The point is converted in place, from screen to stack coordinates.
        curStack.unScaleCoords(mouseat);

        double[] myloc = this.tellAbsLoc(); 
        if (myloc == null) return;
        // Shifting each offset by the gap puts the leaf exactly at the mouse before clamping.
        myOffset[0] += mouseat[0] -myloc[0]; 
        myOffset[1] += mouseat[1] -myloc[1]; 
        myOffset[2] += mouseat[2] -myloc[2]; 
        stayInBox();
	}//moveOffsetsToHitMouseLoc()
  
  /** Return a double[3] vector of this leaf's position in the stack,
   * or null if something needed for it is missing.
   * @return
   */
  public double[] tellAbsLoc() {
    if (parent==null) {talk("MarkerLeaf finds parent==null"); return null;}
    if (parent.cg==null){talk("MarkerLeaf finds parent.cg==null"); return null;}
    if (curStack==null){talk("MarkerLeaf finds curStack==null"); return null;}
    if (curStack.Xshifts==null){talk("MarkerLeaf finds curStack.Xshifts==null"); return null;}
    if (curStack.Yshifts==null){talk("MarkerLeaf finds curStack.Yshifts==null"); return null;}
    if (curStack.Zshifts==null){talk("MarkerLeaf finds curStack.Zshifts==null"); return null;}
    if (myOffset==null){talk("MarkerLeaf finds myOffset==null"); return null;}
    // For example, cg=(50,40,3), Xshifts[chan]=2 and myOffset[0]=1 give x=49.
    double[] xyz={parent.cg[0]-curStack.Xshifts[chan]+myOffset[0],
                  parent.cg[1]-curStack.Yshifts[chan]+myOffset[1],
                  parent.cg[2]+curStack.Zshifts[chan]+myOffset[2]};
    return xyz;
	}//tellAbsLoc()
  
  
  /** Tell this leaf's offsets from its parent marker.
   * 
   * @return  the double[3] offsets of this leaf
   */
  public double[] tellOffsets() {
  	return myOffset;
	}
  /** ensure that the leaf lies inside the bounding box (which may be the
   * maximum possible bounding box of the 2d pictures).
   */
  public void stayInBox(){
             // The position is read once, so each correction is measured from the unclamped point.
             // This keeps the leaf inside [0,fullWidth-1], [0,fullHeight-1] and [0,NJFrames-1].
             double[] xyz = this.tellAbsLoc();
             if (xyz==null)return;
             for (int i=0; i<3; i++){
              if (xyz[i] < 0) myOffset[i] += -xyz[i];
             }
             if (xyz[0] > curStack.parent.fullWidth-1)
                myOffset[0] += curStack.parent.fullWidth-1 - xyz[0];
             if (xyz[1] > curStack.parent.fullHeight-1)
                myOffset[1] += curStack.parent.fullHeight-1 - xyz[1];
             if (xyz[2] >= curStack.NJFrames-1)
                myOffset[2] += curStack.NJFrames-1 - xyz[2];
	}//stayInBox()

  /**
   * Move myOffset to the origin, 0,0,0.
   *
   */
  public void nullOffsets() {
            for (int i=0; i<3; i++)
              myOffset[i]=0;
	}
  
  static void talk(String msg){System.out.println(msg);}
  
  
  	    /**
		   * mode=0 draws the leaf only if it is visible and near zsect
		   * mode=1 draws the leaf only if it is near zsect
		   * other modes always draw it
	   * @param zsect  z axis position
	   */

  public void draw( Graphics g, int mode, int zsect, int xorg, int yorg){
     if (mode==0 && !ifVisible) return;
     // A singleChan of zero or more means only that channel's leaves are drawn.
     if (curStack.singleChan>=0 && curStack.singleChan != chan)return;
     double[] xyz=this.tellAbsLoc();
     if (xyz==null)return;
     // Adding 0.4999 rounds halves down. For example, 2.5 becomes 2 and 2.6 becomes 3.
     int x=(int)(xyz[0]+0.4999);
     int y=(int)(xyz[1]+0.4999);
     int z= (int)(xyz[2]+0.499);
     switch (mode){
       case 0:
       case 1:
         // The distance uses truncated z, not rounded z. Cases 0 and 1 fall through to default on
         // purpose: a leaf close enough in z is then drawn.
         int delz=(int)xyz[2] - zsect; if (delz<0) delz = -delz;
         if (delz > curStack.tooZfar2Draw) return;
       default:
         int width=(int)(wide + 0.4999);
         int height=(int)(high + 0.4999);
         g.setColor( glow);
         drawMarker ( g, x+xorg, y+yorg,width,height, false);
         // The highlight is drawn as a second outline over the normal shape.
         if (ifSelected)
        	 drawMarker ( g, x+xorg, y+yorg,width,height, true);
         if (parent.parent.ifDrawZNumbers){
           // The labels are pushed per channel, red above, green right and blue below, so the
           // three leaves' numbers do not overlap.
           width+=10;  height+=10;
           switch (chan) {
           case 0: y-=height; break;
           case 1: x+=4+width; break;
           case 2: y+=height; break;
           default:   
           }
           // label the leaf with its z distance from the marker's center
           width=(int)(xyz[2] - parent.cg[2]);
           g.drawString(width+"",x-4+xorg,y+4+yorg);
         }
     }//switch(mode)  
  }//draw()

  private void centralDot( Graphics g, int x, int y) {
    g.drawLine( x-1, y, x+1, y);
    g.drawLine( x, y-1, x, y+1);
  }//centralDot()
/**
 * width and height are half-extents, so a rectangle spans 2*width by 2*height.
 */
private void drawMarker ( Graphics g, int x, int y, int width, int height, boolean ifHighLight) {
   if (ifHighLight) {
  switch (myShape) {
    case 0: //rectangle
      // Rectangle, diamond and oval highlights are enlarged by 2 so they ring the normal outline.
      width+=2; height+=2;
      g.drawLine( x-width, y-height, x+width, y-height);
      g.drawLine( x+width, y-height, x+width, y+height);
      g.drawLine( x+width, y+height, x-width, y+height);
      g.drawLine( x-width, y+height, x-width, y-height);
      break;
    case 1: //diamond
      width+=2; height+=2;
      g.drawLine( x-width, y, x, y-height); 
      g.drawLine( x, y-height, x+width, y);
      g.drawLine( x+width, y, x, y+height);
      g.drawLine( x, y+height, x-width, y);
      break;    
    case 2: //cross
      // The highlight for a cross is a diamond around it, and the highlight for an X is a
      // rectangle.
      g.drawLine( x-width, y, x, y-height);
      g.drawLine( x, y-height, x+width, y);
      g.drawLine( x+width, y, x, y+height);
      g.drawLine( x, y+height, x-width, y);
      break;
    case 3:
      g.drawLine( x-width, y-height, x+width, y-height);
      g.drawLine( x+width, y-height, x+width, y+height);
      g.drawLine( x+width, y+height, x-width, y+height);
      g.drawLine( x-width, y+height, x-width, y-height);
      break;
    case 4: 
      width+=2; height+=2;
      g.drawOval(x-width, y-height, 2*width, 2*height);
      break;
    case 5: //VOID
      break;
  }//switch(myShape)
   } else {
     switch (myShape) {
       case 0: //rectangle
         g.drawLine( x-width, y-height, x+width, y-height);
         g.drawLine( x+width, y-height, x+width, y+height);
         g.drawLine( x+width, y+height, x-width, y+height);
         g.drawLine( x-width, y+height, x-width, y-height);
         centralDot(g,x,y);
         break;
       case 1: //diamond
         g.drawLine( x-width, y, x, y-height); 
         g.drawLine( x, y-height, x+width, y);
         g.drawLine( x+width, y, x, y+height);
         g.drawLine( x, y+height, x-width, y);
         centralDot(g,x,y);
         break;    
       case 2: //cross
         g.drawLine( x, y-height, x, y+height);
         g.drawLine( x-width, y, x+width, y);
         break;
       case 3:
         g.drawLine( x-width, y-height, x+width, y+height);
         g.drawLine( x-width, y+height, x+width, y-height);
         break;
       case 4: 
         g.drawOval(x-width, y-height, 2*width, 2*height);
         centralDot(g,x,y);
         break;
       case 5: //VOID
         break;
     }//switch(myShape)
  }//if highlighted
}//drawMarker()
}
