/*
 * Models a straight transect across an image: two endpoints in polyxcoords/polyycoords, plus a
 * band width and a blur length for sampling around it, all kept inside the half-open box
 * XMIN..XMAX by YMIN..YMAX. getUnitVec derives the direction, its perpendicular and the length
 * from the endpoints, and rescale rebuilds the endpoints from the midpoint, shortening the line
 * until both ends fit and putting the left end first; every editing method ends in rescale. A new
 * line is entered by setupToDefineNewTransect then two nextVertexOfTransect calls, and a drag by
 * primeToDragAVertex then repeated moveVertex(x, y). readFromDisk and writeToDisk must keep the
 * same field order.
 */
package cyvitix;

import java.awt.Color;
import java.awt.Graphics;

class TransectLine{
  /**
   * draggingVertexNumber is -1 when no endpoint is held, else 0 or 1; nverts counts endpoints
   * entered so far and is 2 for a finished line.
   */
  int 
    XMIN=0, XMAX=10, YMIN=0, YMAX=10,
      draggingVertexNumber=-1, nverts=2;
  Stats statsJPanel=null;
  ShowPicJPanel picJPanel=null;
  Color mycolor=Color.white;
  HistogramBox parent;
  /**
   * Default endpoints (2,5) and (8,5) come from the initial 10 by 10 box; the constructor keeps
   * them after widening XMAX and YMAX to the picture, so getUnitVec there gives unitVec (1,0) and
   * length 6.
   */
  int[] polyxcoords={(int)(0.2*XMAX), (int)(0.8*XMAX)},
        polyycoords={(YMAX+YMIN)/2, (YMAX+YMIN)/2};
  /**
   * unitVec points from endpoint 0 to endpoint 1 with length one; crossVec is it turned a quarter
   * turn, (-uy, ux).
   */
  double[] unitVec={1.0, 0.0}, crossVec={0.0, 1.0};
  double transectLength=1.0;
  double cenx, ceny;
  boolean ifMonochrome=false;
  /**
   * Scale draw uses to space the boxes every 5 micrometres; setParams replaces values under 4 with
   * 22.5.
   */
  double pixelsPerMicrometer=22.0;
  int    width=30;
  int    blur=4;
  /**
   * Derived from width and blur; setParams and readFromDisk recompute these three whenever width
   * or blur change, and blurCoords reads the two halves.
   */
  int    npixInBlur=blur*width;
  double hwidth=0.5*width;
  double hblur=0.5*blur;
  final static int 
    MOUSE_MOVES_OUTERBOX_CENTER= 23,
    MOUSE_MOVES_INNERBOX_CENTER= 26,
    MOUSE_CLICKS_DEFINE_POLYGON= 24, 
    MOUSE_DRAGS_POLYGON_VERTEX= 25,
    MOUSE_CLICKS_DEFINE_TRANSECT= 28, 
    MOUSE_DRAGS_TRANSECT_VERTEX= 29,
    MOUSE_MOVES_TRANSECT_CENTER= 27
    ;

 
  /**
   * Drops the references this object holds; afterwards any method that reads the coordinate arrays
   * or the panels throws NullPointerException.
   */
  public void sepuku(){
    picJPanel=null;
    statsJPanel=null;
    polyxcoords=null;
    polyycoords=null;
    unitVec=null;
    crossVec=null;
  }


//===============================================================
  public void finalize(){
    talk
      ("                                                                           TransectLine snuffs");
  }

//=================================================================
  public int readFromDisk(ArchiveMarks am){
    double badval=-7777.777;
    int  inum;
    int i;

    inum= (int)am.getNextFileDouble(badval, true);
          //      a numCoreSects line holds no transect record: hand the number back
    if(am.mostRecentLineRead.indexOf("= numCoreSects") > 0) return inum;

    XMIN=inum;
    XMAX=(int)am.getNextFileDouble(badval);
    YMIN=(int)am.getNextFileDouble(badval);
    YMAX=(int)am.getNextFileDouble(badval);

    // Limits from the file are capped to the current picture size, so limits saved with a larger
    // image cannot exceed this one.
    if(XMAX > picJPanel.fullWidth) XMAX=picJPanel.fullWidth;
    if(YMAX > picJPanel.fullHeight) YMAX=picJPanel.fullHeight;

    Color mycolor;

    mycolor=Color.white;
    // The centre is read as a double but cut to an integer, so 12.7 is stored as 12.0.
    cenx=(int)am.getNextFileDouble(badval);
    ceny=(int)am.getNextFileDouble(badval);
    transectLength=am.getNextFileDouble(badval);
    width=(int)am.getNextFileDouble(badval);
    blur=(int)am.getNextFileDouble(badval);
    npixInBlur=blur*width;
    hwidth=0.5*(double)width;
    hblur=0.5*(double)blur;
    pixelsPerMicrometer=am.getNextFileDouble(badval);
    // Fresh arrays are allocated on each read; the loops below fill nverts entries, so nverts must
    // be at most 2 here.
    polyxcoords=new int[2];
    polyycoords=new int[2];
    unitVec=new double[2];
    crossVec=new double[2];

    for(i=0; i < nverts; i++){ polyxcoords[i]=(int)am.getNextFileDouble(badval);
    }
    for(i=0; i < nverts; i++){ polyycoords[i]=(int)am.getNextFileDouble(badval);
    }
    for(i=0; i < 2; i++){ unitVec[i]=am.getNextFileDouble(badval);
    }
    for(i=0; i < 2 ; i++){ crossVec[i]=am.getNextFileDouble(badval);
    }

    // -1 marks that a full transect record was read rather than a numCoreSects count.
    return -1;
  }


//==============================================================
  public void writeToDisk(ArchiveMarks am, String stg){
    int i;

    // Same capping as readFromDisk before saving; the values are then written in exactly the order
    // readFromDisk reads them, with stg tagging the first and last lines of the record.
    if(XMAX > picJPanel.fullWidth) XMAX=picJPanel.fullWidth;
    if(YMAX > picJPanel.fullHeight) YMAX=picJPanel.fullHeight;
    am.writeNum(XMIN, "    XMIN  <---"+stg);
    am.writeNum(XMAX, "    XMIN");
    am.writeNum(YMIN, "    XMIN");
    am.writeNum(YMAX, "    XMIN");

    am.writeNum(cenx, "    cenx");
    am.writeNum(ceny, "    ceny");
    am.writeNum(transectLength, "    transectLength");
    am.writeNum(width, "    width");
    am.writeNum(blur, "    blur");
    am.writeNum(pixelsPerMicrometer, "    pixelsPerMicrometer");
    for(i=0; i < nverts; i++){ 
      am.writeNum(polyxcoords[i], "   polyxcoords[".concat(i+"").concat("]"));
    }
    for(i=0; i < nverts; i++){
      am.writeNum(polyycoords[i], "   polyycoords[".concat(i+"").concat("]"));
    }
    for(i=0; i < 2; i++){
      am.writeNum(unitVec[i], "   unitVec[".concat(i+"").concat("]  <---"
                  +stg));
    }
    for(i=0; i < 2 ; i++){
      am.writeNum(crossVec[i], "   crossVec[".concat(i+"").concat("]  <---"
                  +stg));
    }
  }

  
//==============================================================
  public void transferDataTo(TransectLine atran){
    // Copies geometry and settings into atran: the endpoint arrays get new copies, the panel
    // references are shared, and unitVec and crossVec are written element by element into atran's
    // own arrays, which must therefore exist.
    int j;
    if(XMAX > picJPanel.fullWidth) XMAX=picJPanel.fullWidth;
    if(YMAX > picJPanel.fullHeight) YMAX=picJPanel.fullHeight;
    atran.XMIN=XMIN;
    atran.XMAX=XMAX;
    atran.YMIN=YMIN;
    atran.YMAX=YMAX;

    atran.mycolor=mycolor;

    atran.picJPanel=picJPanel;
    atran.statsJPanel=statsJPanel;

    atran.polyxcoords=new int[2];
    atran.polyycoords=new int[2];

    atran.nverts=2;
    for(j=0; j < atran.nverts; j++){
      atran.polyxcoords[j]=polyxcoords[j];
      atran.polyycoords[j]=polyycoords[j];
    }

    atran.unitVec[0]=unitVec[0];
    atran.unitVec[1]=unitVec[1];
    atran.crossVec[0]=crossVec[0];
    atran.crossVec[1]=crossVec[1];
    atran.transectLength=transectLength;
    atran.nverts=2;
    atran.cenx=cenx;
    atran.ceny=ceny;
    atran.width=width;
    atran.blur=blur;
    atran.npixInBlur=npixInBlur;
    atran.pixelsPerMicrometer=pixelsPerMicrometer;
    atran.hwidth=hwidth;
    atran.hblur=hblur;
  }

//=======================================================================================
  public TransectLine(ShowPicJPanel picJPanel, Stats statsJPanel, HistogramBox parent){
    this.parent=parent;
    this.picJPanel=picJPanel;
    this.statsJPanel=statsJPanel;

    // The limits become the full picture size; getUnitVec then sets direction and length from the
    // default endpoints, which are not moved.
    XMAX=picJPanel.fullWidth;
    YMAX=picJPanel.fullHeight;

    getUnitVec();
  }

//=======================================================================================
  public void setParams(int width, int blur, double pixelsPerMicrometer){
    this.width=width;
    this.blur=blur;

    this.pixelsPerMicrometer=pixelsPerMicrometer;
    // Scales below 4 pixels per micrometre are reported and replaced by 22.5.
    if(pixelsPerMicrometer < 4.0){
      talk("*********TransectLine.setParams  warning!!! pixelsPerMicrometer= "
           .concat(pixelsPerMicrometer+""));
      this.pixelsPerMicrometer=22.5;
    }

    npixInBlur=blur*width;
    hwidth=0.5*(double)width;
    hblur=0.5*(double)blur;
  }
//=======================================================================================
  public void resetProfile(){}
//=======================================================================================

  public double[] getUnitVec(){
    // Coincident endpoints would give length zero and a division by zero, so endpoint 0 is moved
    // one pixel right until they differ.
    while(polyxcoords[0]==polyxcoords[1]
           && polyycoords[0]==polyycoords[1]) {polyxcoords[0]=polyxcoords[0]+1;
    }
    // Example: endpoints (3,4) and (6,8) give difference (3,4), length 5, unitVec (0.6,0.8) and
    // crossVec (-0.8,0.6).
    unitVec[0]=polyxcoords[1]-polyxcoords[0];
    unitVec[1]=polyycoords[1]-polyycoords[0];
    transectLength=unitVec[0]*unitVec[0]+unitVec[1]*unitVec[1];
    transectLength=Math.sqrt(transectLength);
    unitVec[0]=unitVec[0]/transectLength;
    unitVec[1]=unitVec[1]/transectLength;
    crossVec[0]=-unitVec[1];
    crossVec[1]=unitVec[0];
    return unitVec;
  }

//=======================================================================================
  public void rescale(double enlargeRatio){
    int nx0, nx1, ny0, ny1;
    getUnitVec();
    // The midpoint is rebuilt from endpoint 0 and the fresh direction and length, then clamped
    // into the box; enlargeRatio scales the length about that midpoint, so 2.0 turns a 6 pixel
    // line into a 12 pixel one.
    cenx=(double)polyxcoords[0]+0.5*transectLength*unitVec[0];
    ceny=(double)polyycoords[0]+0.5*transectLength*unitVec[1];
    cenx=Math.max(XMIN, Math.min(XMAX-1, cenx));
    ceny=Math.max(YMIN, Math.min(YMAX-1, ceny));
    transectLength=enlargeRatio*transectLength;

    // Each test stores its endpoint before checking it; || stops at the first failure, but the
    // pass that ends the loop evaluates all four, so nx0, nx1, ny0 and ny1 hold the final
    // in-bounds ends. A 12 pixel horizontal line centred at x 5 with XMAX 10 shrinks in 0.5 steps
    // to 9.5, with ends 0 and 9.
    while(outOfXBoundsQ(nx0=(int)(cenx - 0.5*transectLength*unitVec[0]))
          || outOfXBoundsQ(nx1=(int)(cenx + 0.5*transectLength*unitVec[0]))
          || outOfYBoundsQ(ny0=(int)(ceny - 0.5*transectLength*unitVec[1]))
          || outOfYBoundsQ(ny1=(int)(ceny + 0.5*transectLength*unitVec[1]))){
      transectLength-=0.5;
    }   // transect length shortens until fits in bounds

    //         keep the first endpoint on the left: swap ends if unitVec points left
    if(unitVec[0]<0){
      polyxcoords[1]=nx0;
      polyxcoords[0]=nx1;
      polyycoords[1]=ny0;
      polyycoords[0]=ny1;
      getUnitVec();
      // The ends trade places, so a held endpoint index is flipped to keep the drag on the same
      // physical end; recomputing unitVec above reverses it to match the new order.
      if(draggingVertexNumber>=0) draggingVertexNumber=1-draggingVertexNumber;
    }
    else{
      polyxcoords[0]=nx0;
      polyxcoords[1]=nx1;
      polyycoords[0]=ny0;
      polyycoords[1]=ny1;
    }


    // Shows the final, possibly shortened length in pixels on the stats panel, which must be set.
    statsJPanel.transectPixels.setText(""+transectLength);
  }


    //=================================================================

  private boolean outOfXBoundsQ(int x){
    // Bounds are half-open: XMIN is inside, XMAX is not; outOfYBoundsQ uses the same rule for YMIN
    // and YMAX.
    if(x < XMIN) return true;
    else{
      if(x >= XMAX) return true;
      else return false;
    }
  }


    //=================================================================

  private boolean outOfYBoundsQ(int y){
    if(y < YMIN) return true;
    else{
      if(y >= YMAX) return true;
      else return false;
    }
  }
    //=================================================================

  public void moveCenterTo(int x, int y){
    // Direction and length are kept; only the midpoint moves, held inside the bounds.
    cenx=Math.max(XMIN, Math.min(XMAX-1, x));
    ceny=Math.max(YMIN, Math.min(YMAX-1, y));
    // Endpoints are placed half the current length either side of the clamped centre along
    // unitVec; rescale then recentres from them and shortens the line if an end falls outside.
    polyxcoords[0]=(int)(cenx - 0.5*transectLength*unitVec[0]);
    polyxcoords[1]=(int)(cenx + 0.5*transectLength*unitVec[0]);
    polyycoords[0]=(int)(ceny - 0.5*transectLength*unitVec[1]);
    polyycoords[1]=(int)(ceny + 0.5*transectLength*unitVec[1]);

      rescale(1.);    //      truncates to stay inside bounds
  }

//=======================================================================================
  public void draw(Graphics g, int xorg, int yorg){
    int i;
    double xc, yc, xfrom, yfrom, xto, yto, tic=0.;
    // Local half-sizes are recomputed from width and blur instead of using the fields, so drawing
    // follows width and blur even if the derived fields lag behind.
    double hwidth=0.5*(double)width;
    double hblur=0.5*(double)blur;

    if(ifMonochrome) g.setColor(Color.black);
    else g.setColor(mycolor);

//                                             Draw the axis line
    g.drawLine(xorg+polyxcoords[0], yorg+polyycoords[0],
               xorg+polyxcoords[1], yorg+polyycoords[1]);
    // The axis is drawn from the stored endpoints first; unitVec, crossVec and the length are then
    // refreshed for the boxes.
    getUnitVec();

//                                             Draw the rectangles
    for(i=0; i <= transectLength; i++){
      if(i >= tic){
        tic=tic+(5 * pixelsPerMicrometer);
        xc=xorg+polyxcoords[0]+(i * unitVec[0]);
        yc=yorg+polyycoords[0]+(i * unitVec[1]);
        // Each box is blur long along the line and width across, centred on the axis point (xc,
        // yc); the four lines walk its corners starting half a width along crossVec and half a
        // blur back, so width 30 and blur 4 give a 4 by 30 pixel outline.
        xfrom=xc + hwidth*crossVec[0] - hblur*unitVec[0];
        yfrom=yc + hwidth*crossVec[1] - hblur*unitVec[1];

        xto=xfrom + 2. * hblur * unitVec[0];
        yto=yfrom + 2. * hblur * unitVec[1];
        g.drawLine((int)xfrom,(int)yfrom, (int)xto,(int)yto);

        xfrom=xto - 2. * hwidth * crossVec[0];
        yfrom=yto - 2. * hwidth * crossVec[1];
        g.drawLine((int)xfrom,(int)yfrom, (int)xto,(int)yto);

        xto=xfrom - 2. * hblur * unitVec[0];
        yto=yfrom - 2. * hblur * unitVec[1];
        g.drawLine((int)xfrom,(int)yfrom, (int)xto,(int)yto);

        xfrom=xto + 2. * hwidth * crossVec[0];
        yfrom=yto + 2. * hwidth * crossVec[1];
        g.drawLine((int)xfrom,(int)yfrom, (int)xto,(int)yto);
      }
    }
  }    //                                                      "draw"


//===============================================================
  public void setupToDefineNewTransect(){
    // The next two nextVertexOfTransect calls set the two endpoints; the second ends the definition.
    nverts = 0;
  }

//===============================================================
  public boolean nextVertexOfTransect(int x, int y){
    // nverts must be 0 or 1 on entry, since the arrays have two slots; the return value tells the
    // caller whether another point is wanted.
    polyxcoords[nverts]=x;
    polyycoords[nverts]=y;
    nverts++;
    if(nverts == 1){
      talk("first transect endpoint defined");  //...remember it
      return true;
    }
    else{
      if(nverts > 1){
        rescale(1.);          //  enforce transect length bounds
        return false;         //  the second endpoint ends the definition
      }
    }
    return true;
  }

//===============================================================
  static void talk(String stg){
    System.out.println(stg);
  }

//===============================================================
  public void moveVertex(int vertnumber, int x, int y){
    // An endpoint may be set outside the box; rescale then pulls it back, recentres the line and
    // may swap the ends.
    polyxcoords[vertnumber]=x;
    polyycoords[vertnumber]=y;
          //                                      bounds check, fix unitVec
    rescale(1.0);
  }

//===============================================================

  public void primeToDragAVertex(){
    // With no held endpoint, the next moveVertex(x, y) picks the endpoint nearest the mouse and
    // keeps it for the rest of the drag.
    draggingVertexNumber=-1;
  }

//===============================================================

  public void moveVertex(int x, int y){
    // Only the first call of a drag searches; later calls reuse the index, which rescale flips if
    // the ends are swapped.
    if(draggingVertexNumber<0) draggingVertexNumber=closestVertex(x,y);
    moveVertex(draggingVertexNumber, x, y);
  }


//===============================================================

  private int distSq(int x, int y, int xx, int yy){
    // Squared distance is enough to compare which endpoint is closer without a square root.
    int dx=x-xx;
    int dy=y-yy;
    return dx*dx + dy*dy;
  }

//=================================================================

  public boolean blurCoords(int i, int b, int w, int[] xy){
    // Maps a sample to a pixel: i steps along the line from endpoint 0, b steps through the blur
    // window starting half a blur back, and w steps across starting half a width on the -crossVec
    // side. With width 30, blur 4 and a horizontal line from (10,50), i 20, b 0, w 0 give along
    // 18, off -15 and pixel (28,35).
    double along=(double)i-hblur+b;
    double off=w-hwidth;    //                   middle is zero

    // Adding 0.499 before truncating rounds non-negative coordinates to the nearest integer, with
    // exact halves going down.
    xy[0]=(int)(0.499+polyxcoords[0]+along*unitVec[0]+off*crossVec[0]);
    xy[1]=(int)(0.499+polyycoords[0]+along*unitVec[1]+off*crossVec[1]);
    // xy is filled even when the point is outside; false only reports that it lies off the box.
    if(outOfXBoundsQ(xy[0]) || outOfYBoundsQ(xy[1])) return false;
    else return true;
  }

  
//===============================================================

  private int closestVertex(int x, int y){
    int ibest=0;
    // Starts from endpoint 0 and takes a later one only if strictly closer, so ties go to endpoint
    // 0; only the first nverts endpoints are compared.
    int dsq, distsq=distSq(polyxcoords[ibest],polyycoords[ibest], x, y);
    for(int i=1; i <  nverts; i++){
      dsq=distSq(polyxcoords[i],polyycoords[i], x, y);
      if(dsq<distsq){
        ibest=i;
        distsq=dsq;
      }
    }
    return ibest;
  }
}
