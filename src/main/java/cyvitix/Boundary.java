/*
 * Holds one closed region drawn on a picture: a rectangle, an oval fitted to the vertices'
 * bounding box, or a free polygon. The vertices are kept in coordinate arrays whose last entry
 * repeats the first. Methods that change the shape (makeRect, squareUp, moveVertex, moveCenterTo,
 * rescale, nextVertexOfPolygon) edit those arrays, then usually call getBounds to rebuild
 * myPolygon and the cached centre and half-sizes, and notify the parent through bndChg.
 * isInBoundary reads those caches, so getBounds has to run after coordinates change. writeToDisk
 * and readFromDisk pass the fields through ArchiveMarks in one fixed order, and transferDataTo and
 * blendDataFrom copy or interpolate one boundary into another.
 */
package cyvitix;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Polygon;
import java.awt.Rectangle;

//==========================================================================
class Boundary
//==========================================================================
   {
    /**
     * Default extents; the constructor replaces XMAX and YMAX with the ShowPicJPanel full size and
     * XMIN and YMIN with the panel's own minimums.
     */
    int XMIN = 0, XMAX = 768, YMIN = 0, YMAX = 512;
    Color mycolor = Color.white;
    ShowPicJPanel picJPanel = null;
    Stats statsJPanel = null;
    HistogramBox parent;
    /**
     * Centre of the vertices' bounding box, recomputed by getBounds; until then these are half of
     * the default 768 by 512 frame.
     */
    int xcnt=384, ycnt=256;
    /**
     * Shape code as the code uses it: 1 rectangle, 2 oval drawn through vertices 0 and 2, 3
     * general polygon.
     */
    int boxShape = 1;
    /**
     * Closed vertex lists: nverts counts the repeated closing vertex, so a rectangle has 5 entries
     * for its 4 corners.
     */
    int polyxcoords[] = null, polyycoords[] = null;
    int RGBdims[] = new int[3];
    int nverts = 0;
    Polygon myPolygon = null;
    /**
     * Index of the vertex being dragged; -1 makes the next moveVertex(x,y) pick the vertex closest
     * to the pointer.
     */
    int draggingVertexNumber = -1;
    boolean ifOuterBoundary = false;
    double halfwidth=1.0, halfheight=1.0;
    /**
     * Product halfwidth squared times halfheight squared, the threshold for the ellipse test in
     * isInBoundary.
     */
    double halfwidthheightsq;
    boolean  ifMonochrome = false;
    //=======================================================================
    public void takeNewRGBdims( int rgbdims[] )
       {
        for(int i=0;i<3;i++) RGBdims[i] = rgbdims[i];
       }
    //=======================================================================
    public void swapBoxesAndDims( Boundary mate )
       {
        // The outer boundary's RGBdims go to the inner one, and the inner one's XMIN, XMAX and
        // YMIN go to the outer one.
        Boundary in, out;
        if(ifOuterBoundary) { in=mate;  out=this; }
        else                { out=mate; in=this;  }
        // When both flags match, inner and outer cannot be told apart, so the method prints a
        // message and changes neither boundary.
        if(in.ifOuterBoundary == out.ifOuterBoundary)
           { talk("OOPS inner/outer conflict cannot posibly occur.");
             return;
            }
        for(int i=0;i<3;i++) in.RGBdims[i] = out.RGBdims[i];
        out.XMAX = in.XMAX;
        out.XMIN = in.XMIN;
        out.YMIN = in.YMIN;
        //note YMAX not copied
       }
    //=======================================================================
    public void sepuku( )
       {
        // Drops only the vertex arrays; nverts and myPolygon are left as they were.
        polyxcoords=null; polyycoords=null;
       }
    //=======================================================================
    public void readFromDisk( ArchiveMarks marks )
       {
        double badval = -7777.777;
        // Reads in the same order writeToDisk writes: three extents (or the three RGB dims), YMAX,
        // xcnt, ycnt, boxShape, flag, half-sizes, their squared product, nverts, all x coords,
        // then all y coords.
        XMIN = (int)marks.getNextFileDouble(badval);
        XMAX = (int)marks.getNextFileDouble(badval);
        YMIN = (int)marks.getNextFileDouble(badval);
        YMAX = (int)marks.getNextFileDouble(badval);
        Color mycolor = Color.white;
        xcnt    = (int)marks.getNextFileDouble(badval);
        ycnt    = (int)marks.getNextFileDouble(badval);
        boxShape= (int)marks.getNextFileDouble(badval);
        int ibool = (int)marks.getNextFileDouble(badval);
        // Any nonzero value read counts as an outer boundary.
        ifOuterBoundary = ibool != 0;
        // For an outer boundary the first three numbers were written from RGBdims, so they are
        // copied back there as well as staying in XMIN, XMAX and YMIN.
        if(ifOuterBoundary)
           { RGBdims[0] = XMIN;
             RGBdims[1] = XMAX;
             RGBdims[2] = YMIN;
            }
        halfwidth = marks.getNextFileDouble(badval);
        halfheight= marks.getNextFileDouble(badval);
        halfwidthheightsq = marks.getNextFileDouble(badval);
        nverts = (int)marks.getNextFileDouble(badval);
        polyxcoords = new int[nverts];
        polyycoords = new int[nverts];
        int i;
        for(i=0; i<nverts; i++)
           { polyxcoords[i] = (int)marks.getNextFileDouble(badval); }
        for(i=0; i<nverts; i++)
           { polyycoords[i] = (int)marks.getNextFileDouble(badval); }
        // The polygon is rebuilt here, but the centre and half-sizes keep the values read from the
        // file because getBounds is not called.
        myPolygon = new Polygon(polyxcoords,polyycoords,nverts);
        draggingVertexNumber = -1;
        parent.bndChg("Boundary.readFromDisk ");
       }
    //=======================================================================
    public void writeToDisk( ArchiveMarks marks, String stg )
       {
        // An outer boundary saves its RGB dims in the slots an inner boundary uses for XMIN, XMAX
        // and YMIN.
        if(ifOuterBoundary)
           { marks.writeNum(RGBdims[0],"    Rdim  <---"+stg);
             marks.writeNum(RGBdims[1],"    Gdim");
             marks.writeNum(RGBdims[2],"    Bdim");
            }
        else
           { marks.writeNum(XMIN,"    XMIN  <---"+stg);
             marks.writeNum(XMAX,"    XMAX");
             marks.writeNum(YMIN,"    YMIN");
            }
        marks.writeNum(YMAX,"    YMAX");
        marks.writeNum(xcnt,"    xcnt");
        marks.writeNum(ycnt,"    ycnt");
        marks.writeNum(boxShape,"    boxShape");
        marks.writeNum(ifOuterBoundary,"    ifOuterBoundary");
        marks.writeNum(halfwidth,"    halfwidth");
        marks.writeNum(halfheight,"    halfheight");
        marks.writeNum(halfwidthheightsq,"    halfwidthheightsq");
        marks.writeNum(nverts,"    nverts");
        int i;
        for(i=0; i<nverts; i++)
          { marks.writeNum(polyxcoords[i],"   polyxcoords["+i+"]"); }
        for(i=0; i<nverts; i++)
          { marks.writeNum(polyycoords[i],"   polyycoords["+i+"]"); }
       }
    //=======================================================================
    public void writeCoreBoundaryToDisk( ArchiveMarks marks, String stg )
       {
        // Compact layout with "=" labels and the centre first; it differs from the order
        // readFromDisk expects.
        marks.writeNum( xcnt,"    =xcenter for"+stg);
        marks.writeNum( ycnt,"    =ycenter for"+stg);
        // A 5-vertex rectangle or oval is written as width and height; a general polygon or any
        // other count is written vertex by vertex.
        if(nverts!=5 || boxShape==3)
           { marks.writeNum( boxShape,"    =boxShape = general polygon for "+stg);
             marks.writeNum( nverts,"    =nverts");
             int i;
             for(i=0; i<nverts; i++)
                { marks.writeNum(polyxcoords[i],"   polyxcoords["+i+"]"); }
             for(i=0; i<nverts; i++)
                { marks.writeNum(polyycoords[i],"   polyycoords["+i+"]"); }
            }
          else
          { marks.writeNum( boxShape,"    =boxShape (1 ==> rectangle)");
             // Width is twice the cached half-width; for the default outer box from 256 to 512,
             // halfwidth is (1+256)/2 = 128 by integer division, so 256.0 is written.
             marks.writeNum( 2.0*halfwidth,"    =width");
             marks.writeNum( 2.0*halfheight,"   =height");
            }
       }
    //=======================================================================
    public void transferDataTo( Boundary target )
       {
        target.XMIN = XMIN;
        target.XMAX = XMAX;
        target.YMIN = YMIN;
        target.YMAX = YMAX;
        // Colour, panels and parent are shared references, while vertices and RGB dims are copied
        // value by value.
        target.mycolor = mycolor;
        target.picJPanel = picJPanel;
        target.statsJPanel = statsJPanel;
        target.parent = parent;
        target.boxShape = boxShape;
        // Arrays are reallocated only when the counts differ; otherwise the target's existing
        // arrays are overwritten in place.
        if(target.nverts != nverts)
           { target.nverts = nverts;
             target.polyxcoords = new int[nverts];
             target.polyycoords = new int[nverts];
            }
        int j;
        for(j=0; j<nverts; j++)
           { target.polyxcoords[j] = polyxcoords[j];
             target.polyycoords[j] = polyycoords[j];
            }
        for(j=0;j<3;j++) { target.RGBdims[j] = RGBdims[j]; }
        target.draggingVertexNumber = draggingVertexNumber;
        target.ifOuterBoundary = ifOuterBoundary;
        // Rebuilds the target's polygon and recomputes its centre and half-sizes from the copied
        // vertices rather than copying them.
        target.getBounds();
       }
    //=======================================================================
    public void blendDataFrom( double wt1, Boundary bnd1,
                               double wt2, Boundary bnd2  )
       {
        // Blending needs matching shape codes and vertex counts; otherwise the result is simply a
        // copy of bnd2.
        if(bnd1.boxShape != bnd2.boxShape
           || bnd1.nverts != bnd2.nverts)
           {  bnd2.transferDataTo(this);
              return;
            }
        //assume same shape; blend coords; if mixed inner/outer never mind
        XMIN = (int)(wt1*bnd1.XMIN + wt2*bnd2.XMIN + 0.49);
        // The weights are applied as given, with no normalising. For example, wt1=0.25 and
        // wt2=0.75 with XMAX 100 and 200 gives 25+150+0.49 = 175.49, truncated to 175; the +0.49
        // rounds non-negative sums to the nearest integer.
        XMAX = (int)(wt1*bnd1.XMAX + wt2*bnd2.XMAX + 0.49);
        YMIN = (int)(wt1*bnd1.YMIN + wt2*bnd2.YMIN + 0.49);
        YMAX = (int)(wt1*bnd1.YMAX + wt2*bnd2.YMAX + 0.49);
        mycolor = bnd1.mycolor;
        picJPanel = bnd1.picJPanel;
        statsJPanel = bnd1.statsJPanel;
        parent = bnd1.parent;
        // Resizes this boundary's arrays to bnd1's count, which equals bnd2's after the check
        // above.
        if(nverts != bnd1.nverts)
           { nverts = bnd1.nverts;
             polyxcoords = new int[nverts];
             polyycoords = new int[nverts];
            }
        int j;
        // Coordinates are interpolated per vertex with +0.499 so non-negative sums round to the
        // nearest integer.
        for(j=0; j<nverts; j++)
           { polyxcoords[j] = (int)(  wt1*bnd1.polyxcoords[j]
                                    + wt2*bnd2.polyxcoords[j] + 0.499);
             polyycoords[j] = (int)(  wt1*bnd1.polyycoords[j]
                                    + wt2*bnd2.polyycoords[j] + 0.499);
            }
        // RGB dims are truncated with no rounding offset: 0.5*3 + 0.5*4 = 3.5 becomes 3.
        for(j=0;j<3;j++)
          { RGBdims[j] = (int)(wt1*bnd1.RGBdims[j] + wt2*bnd2.RGBdims[j]); }
        myPolygon = new Polygon(polyxcoords,polyycoords,nverts);
        // Fields that cannot be interpolated are taken from bnd1.
        draggingVertexNumber = bnd1.draggingVertexNumber;
        { ifOuterBoundary = bnd1.ifOuterBoundary; }
        // Refreshes the centre and half-sizes from the blended vertices.
        getBounds();
       }
    //=======================================================================
    public Boundary( ShowPicJPanel pjp, Stats sjp, HistogramBox par,
                     boolean ifOuter )
    //=======================================================================
       {  parent = par;
          picJPanel = pjp; statsJPanel = sjp;
          // pjp must be non-null, since XMIN and YMIN are read from it.
          XMAX = ShowPicJPanel.fullWidth;
          YMAX = ShowPicJPanel.fullHeight;
          XMIN = pjp.XMIN;
          YMIN = pjp.YMIN;
          // makeRect calls parent.bndChg, so parent is assigned first. The inner default box
          // (334..434, 205..305) sits inside the outer one (256..512, 127..383). The centre and
          // half-sizes keep their field defaults until getBounds runs.
          if(ifOuter)
             { makeRect(256, 127, 512, 383, "Outer boundary constructor");
               ifOuterBoundary = true;
              }
            else
             {  makeRect(334, 205, 434, 305, "Inner boundary constructor");
                ifOuterBoundary = false;
             }
        }
    //=======================================================================
    public void reshapeBox( int shape )
    //=======================================================================
       { boxShape = shape;
         // Rectangles and ovals are snapped to the axis-aligned bounding box of their current
         // vertices; general polygons keep their vertices.
         if(boxShape==1 || boxShape==2) { squareUp(-1); }
         getBounds();
         parent.bndChg("Boundary.reshapeBox ");
         statsJPanel.computeArea(); 
       }
    //=======================================================================
    public void rescale( double enlargeRatio )
    //=======================================================================
       {
        // Scales each vertex's distance from the bounding-box centre. For example, with the centre
        // at (384,255), vertex (256,127) and ratio 1.5: the distance is about 181.02, scaled to
        // 271.5 along the unit direction (-0.7071,-0.7071), giving about -192 per axis, so the
        // vertex lands at (192,63).
        int cg[] = getCenterOfGravity();
        for(int i=0;i<nverts;i++)
           { double ex = polyxcoords[i]-cg[0];
             double ey = polyycoords[i]-cg[1];
             // The 0.001 keeps norm above zero when a vertex sits exactly at the centre, so the
             // division stays finite.
             double norm = Math.sqrt( (0.001 + ex*ex + ey*ey) );
             double scalar = enlargeRatio*norm;
             ex /= norm;
             ey /= norm;
             polyxcoords[i] = (int)( 0.499 + cg[0] + scalar*ex);
             polyycoords[i] = (int)( 0.499 + cg[1] + scalar*ey);
           }
         getBounds();
         // A ratio of 1.0 only refreshes the caches and sends no notification or area update.
         if(enlargeRatio != 1.0)
            { parent.bndChg("Boundary.rescale "+enlargeRatio);
              statsJPanel.computeArea(); 
             }
       }
    //=======================================================================
    private void makeRect( int xmin, int ymin, int xmax, int ymax, String stg )
    //=======================================================================
       {
         //goes clockwise from (xmin,ymin), then returns to start
         nverts=5;
         // Builds a closed 5-vertex box. It rebuilds myPolygon but not the cached centre and
         // half-sizes; reshapeBox calls getBounds afterwards.
         polyxcoords = new int[nverts];
         polyycoords = new int[nverts];
         polyxcoords[0] = xmin;
         polyxcoords[1] = xmax;
         polyxcoords[2] = xmax;
         polyxcoords[3] = xmin;
         polyxcoords[4] = xmin;
         polyycoords[0] = ymin;
         polyycoords[1] = ymin;
         polyycoords[2] = ymax;
         polyycoords[3] = ymax;
         polyycoords[4] = ymin;
         myPolygon = new Polygon(polyxcoords,polyycoords,nverts);
         parent.bndChg("Boundary.makeRect from( "+stg);
       }
    //=======================================================================
    private void squareUp( int vert )
    //=======================================================================
            //vert is the vertex being dragged (0,1,2,3)
       {
        if(vert < 0)
           { //squish to make rect based on {min,max}{x,y}
             // The new box runs from the bounding rectangle's x to x+width and from y to y+height.
             Rectangle bigRect = myPolygon.getBounds();
             makeRect(bigRect.x, bigRect.y, bigRect.x+bigRect.width,
                          bigRect.y+bigRect.height, " squareUP");
            }
        else
        switch(vert)
           { case 0:
                polyxcoords[4] = polyxcoords[vert];
                // After corner 0 moves, the closing vertex 4 copies it, vertex 3 takes its x and
                // vertex 1 takes its y, so the box stays axis-aligned.
                polyycoords[4] = polyycoords[vert];
                polyxcoords[3] = polyxcoords[vert];
                polyycoords[1] = polyycoords[vert];
                break;
             case 1:
                // Vertex 2 shares corner 1's x; vertices 0 and 4 share its y.
                polyxcoords[2] = polyxcoords[vert];
                polyycoords[0] = polyycoords[vert];
                polyycoords[4] = polyycoords[vert];
                break;
             case 2:
                // Vertex 1 shares corner 2's x and vertex 3 shares its y.
                polyxcoords[1] = polyxcoords[vert];
                polyycoords[3] = polyycoords[vert];
                break;
             case 3:
                // Vertices 0 and 4 share corner 3's x and vertex 2 shares its y.
                polyxcoords[4] = polyxcoords[vert];
                polyxcoords[0] = polyxcoords[vert];
                polyycoords[2] = polyycoords[vert];
                break;
            }
         parent.bndChg("Boundary.squareUp ");
       }
    //==============================================================
    public int[] getCenterOfGravity( )
    //==============================================================
       { int cg[] = new int[2];
         // Centre of the bounding box with integer halving: a width of 256 gives x + 128.
         Rectangle bigRect = myPolygon.getBounds();
         //cant use polygon center of grav coz maybe stretched?????
         cg[0] = bigRect.x + (1+bigRect.width)/2;
         cg[1] = bigRect.y + (1+bigRect.height)/2;
         return cg;
       }
    //==============================================================
    public void moveCenterTo( int x, int y )
    //==============================================================
       {
         // Shifts every vertex, including the closing one, by the same amount, so the shape and
         // its closure are kept.
         int cg[] = getCenterOfGravity();
         int dx = x-cg[0];
         int dy = y-cg[1];
         for(int i=0; i<nverts; i++)
            { polyxcoords[i] += dx;
              polyycoords[i] += dy;
            }
         getBounds();
         parent.bndChg("Boundary.moveCenterTo ");
       }
    //==============================================================
    public void draw( Graphics g, int xorg, int yorg )
    //==============================================================
       {
        int xto, xfrom, yto, yfrom;
        // Lines are drawn from each vertex to the next; the outline closes because the last vertex
        // equals the first.
        xto = polyxcoords[0]; yto = polyycoords[0];
        if(ifMonochrome) { g.setColor(Color.black);    }
        else             { g.setColor(mycolor);   }
        switch(boxShape)
           { case 1:
             case 3:  //polygon
        for(int i=1; i<nverts; i++)
           { xfrom=xto; yfrom=yto;
             xto = polyxcoords[i]; yto = polyycoords[i];
             g.drawLine(xorg+xfrom,yorg+yfrom,xorg+xto,yorg+yto);
            }
break;
             // The oval fills the box between vertex 0 and vertex 2, which are opposite corners in
             // makeRect's order.
             case 2:  g.drawOval( xorg+polyxcoords[0],yorg+polyycoords[0],
                                  polyxcoords[2]-polyxcoords[0],
                                  polyycoords[2]-polyycoords[0] );
break;
             }
       }
    //==============================================================
    public void setupToDefineNewPolygon( )
    //==============================================================
            {
             // Room for 100 points; nextVertexOfPolygon closes at 99, so its index stays inside
             // these arrays.
             polyxcoords = new int[100];
             polyycoords = new int[100];
             nverts = 0;
             myPolygon = null;
            }
    //==============================================================
    public int[] getBounds( )
    //==============================================================
       {
        int xybounds[] = new int[4];
        // Rebuilds the polygon from the first nverts entries. For the inner default box, the width
        // of 100 gives halfwidth 101/2 = 50 and xcnt 384; the height of 100 gives ycnt 255;
        // halfwidthheightsq is 50²·50² = 6,250,000.
        myPolygon = new Polygon(polyxcoords,polyycoords,nverts);
        Rectangle bx = myPolygon.getBounds();
        halfwidth = (1+bx.width)/2;
        halfheight = (1+bx.height)/2;
        xcnt = (int)(bx.x + halfwidth);
        ycnt = (int)(bx.y + halfheight);
        halfwidthheightsq = halfwidth*halfwidth*halfheight*halfheight;
        // Returns {xmin, ymin, xmax, ymax} of the bounding box.
        xybounds[0] = bx.x;
        xybounds[1] = bx.y;
        xybounds[2] = bx.x+bx.width;
        xybounds[3] = bx.y+bx.height;
        return xybounds;
       }
    //==============================================================
    public boolean  isInBoundary( int x, int y )
    //==============================================================
        {
        if(boxShape != 2)
           { return(  myPolygon.inside(x,y)  );}
        // The ellipse test is multiplied through by hw²hh² to avoid division. For example, with hw
        // = hh = 50 at (384,255), the point (420,255) gives 1800² = 3,240,000, which is below
        // 6,250,000, so it is inside; points exactly on the ellipse count as outside.
        double delx = halfheight*(x-xcnt);
        double dely = halfwidth*(y-ycnt);
        if( (delx*delx + dely*dely) >= halfwidthheightsq ) { return false; }
        else                                               { return true;  }
        }
    //==============================================================
    public boolean nextVertexOfPolygon( int x, int y )
    //==============================================================
       {  int dx,dy;
          // Expects setupToDefineNewPolygon to have run first. It appends the click and returns
          // true while more vertices are wanted, and false once the polygon is closed.
          polyxcoords[nverts]=x; polyycoords[nverts]=y;
          nverts++;
          // A single point cannot close a shape, so the first click is only stored.
          if(  nverts == 1  ) return true;
          dx = polyxcoords[0] - polyxcoords[nverts-1];
          dy = polyycoords[0] - polyycoords[nverts-1];
          // Closes when at least 3 points exist and the newest is within 4 pixels of the first,
          // when a rectangle has 5 clicks, or at 99 points. For example, a first click at
          // (100,100) and a fourth at (103,102) gives 9+4 = 13 ≤ 16, so it closes.
          if(  !(  ( nverts > 2 && (dx*dx + dy*dy) <= 16 )
                   || (boxShape==1 && nverts == 5 )
                   || nverts >= 99    ) )
                 { talk("click on next vertex...");  return true; }
           // The closing click is snapped onto the first vertex, so the list stays closed.
           polyxcoords[nverts-1] = polyxcoords[0];
           polyycoords[nverts-1] = polyycoords[0];
       getBounds();
         parent.bndChg("Boundary.nextVertexOfPolygon ");
     return false;
       } // next vertexOfPolygon
    //==============================================================
    static void talk(String stg) {System.out.println(stg);}
    //==============================================================
    public void moveVertex( int vertnumber, int x, int y )
    //==============================================================
       {  polyxcoords[vertnumber] = x;
          polyycoords[vertnumber] = y;
          // Vertex 0 and the last vertex are the same point, so moving either one moves both.
          if(vertnumber == nverts-1) { polyxcoords[0]=x; polyycoords[0]=y; }
          if(vertnumber == 0)        { polyxcoords[nverts-1]=x;
                                       polyycoords[nverts-1]=y; }
          switch(boxShape)
          { case 1:
            case 2:   squareUp(vertnumber);  break;
            case 3: break;            //general polygon
            }
       // The parent is notified before getBounds refreshes the cached centre and half-sizes.
       parent.bndChg("Boundary.moveVertex3 ");
       getBounds();
       } //moveVertex
    //==============================================================
    public void primeToDragAVertex( )
    //==============================================================
       { draggingVertexNumber = -1;
       }
    //==============================================================
    public void moveVertex( int x, int y )
    //==============================================================
       { if(draggingVertexNumber < 0)
         { draggingVertexNumber = closestVertex(x,y); }
         // The first call after priming locks onto the nearest vertex; later calls keep moving
         // that same vertex even when the pointer nears another.
         moveVertex( draggingVertexNumber, x, y );
       }
    //==============================================================
    private int distSquared( int x, int y, int xx, int yy )
    //==============================================================
       {  int dx = x-xx;
          int dy = y-yy;
          // Squared distance in int, enough for comparing distances without a square root.
          return(  dx*dx + dy*dy  );
       }
    //==============================================================
    private int closestVertex( int x, int y )
    //==============================================================
       {
          int ibest = 0;
          int dsq;
          int distsq = distSquared(polyxcoords[ibest],polyycoords[ibest],x,y);
          for(int i=1; i<nverts; i++)
            { dsq = distSquared(polyxcoords[i],polyycoords[i],x,y);
              // Strict < keeps the lower index on ties, so vertex 0 wins over its duplicate
              // closing vertex.
              if(dsq < distsq)
                 { ibest = i; distsq = dsq; }
             }
          return(ibest);
       }
    //==============================================================
   }
