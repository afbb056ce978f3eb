/*
 * Draws, on an AWT canvas, two radial intensity profiles taken a chosen number of sections away
 * from the bead section. The profile above the bead goes right of a midline and the profile below
 * it goes left. newSlate loads the profile array and reads spacing, bead size and section limits
 * from the writePointSpreadFile owner. mousePressed stores a clamped press point, and
 * mouseReleased turns it into whichZabs and repaints. Every paint also resizes the enclosing
 * PointSpreadCanvasFrame and reports the current z to the owner.
 */
package cyvitix;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

//                                     ///////////////////
class PointSpreadCanvas extends
                              Canvas
                                    implements MouseListener{
/////////////////////////////////////////

  int lastX=0;
  int lastY=0;

  /**
   * Press point clamped to 0..255 on each axis; mouseReleased acts on this point, not on the
   * release point.
   */
  int mouseStartX=0;
  int mouseStartY=0;

  writePointSpreadFile grandParent=null;
  PointSpreadCanvasFrame parent=null;

  /**
   * Recomputed by newSlate as leftBarWidth + 2*nradpts.
   */
  int canvaswidth=512;
  int canvasheight=256;
  /**
   * Window width used for the background fill, never below 200 after newSlate.
   */
  int parentwidth;

  /**
   * Indexed [section - minDownSect][radial step]; negative entries are not drawn.
   */
  double radProfile[][] = null;
  int nradpts = 0;
  int numProfiles = 1;
  
  int leftBarWidth = 10;
  
  


  /**
   * Selected |delta z| in section steps, kept within 0..absDeliz by mouseReleased; it is -1 until
   * newSlate sets it to 0, and paint2D skips the profiles while it is negative.
   */
  int whichZabs = -1;
  int beadProfNum = 0;
  
  int maxUpSect = 0;  // highest section number Z
  int minDownSect = -1;  // lowest section number Z
  /**
   * Farthest section distance from the bead on either side; it scales the left bar so that row 250
   * means 0 and row 5 means absDeliz.
   */
  int absDeliz = 1;
  
  /**
   * x column between the two profiles; radial step i is drawn at midline+1+i and midline-1-i.
   */
  int midline = 0;
  
  /**
   * Squared bead radius, compared with r*r + z*z to colour points inside the bead.
   */
  double beadRadSq = 1.0;
  double dxy = 1.0;
  double dz = 1.0;
  
//                    sepuku
//  /////////////////////////////////////
  public void sepuku(){       
      grandParent = null;
      parent = null;
      radProfile = null;
  }
  public double getCurrentZheight(){
      // Section steps times spacing, e.g. 3 * 0.2 = 0.6; before newSlate it returns -dz.
      return whichZabs * dz;
  }
  
//               paint
// ////////////////////////////////////////////
  public void paint(Graphics g){
    paint2D((Graphics2D) g);
  }
//               update
// ////////////////////////////////////////////
  public void update(Graphics g){
    paint2D((Graphics2D) g);
  }
//               update2D
// ////////////////////////////////////////////
  public void update2D(Graphics2D g){
    paint2D(g);
  }
//               paint2D
// ////////////////////////////////////////////
  public void paint2D( Graphics2D g){
    int ht,i;
    // resetSize also shows the frame, so every paint makes the window visible.
    parent.resetSize(parentwidth, canvasheight+20);
    // Screen row of the threshold, counted down from row 255; e.g. a threshold of 100.3 gives
    // (int)100.79 = 100 and row 155.
    int dim = 255 - (int)(0.49+grandParent.getDimThresh());
    boolean ifbright=true;
    Color brightColor = Color.yellow;
    Color dimColor = Color.green;
    Color inBeadColor = Color.cyan;
    int xx,yy;
    double rad, zsqFromBead = 1.0;
    g.setColor(new Color(100,0,80));
    g.fillRect(0,0,parentwidth,canvasheight+20);
  int instructionsIndent = canvaswidth+5;
    g.setColor(Color.magenta);
    yy = 12;
    g.drawString("POINT SPREAD PROFILES",instructionsIndent,yy);
    yy += 30;
    g.setColor(Color.white);
    g.drawString("Click in blue vertical",instructionsIndent,yy);
    yy += 15;
    g.drawString("bar to pick |delta z|.",instructionsIndent,yy);
    yy += 20;
    g.drawString(  "Click in cyan rectangles",instructionsIndent,yy);
    yy += 15;
    g.drawString( "to increment/decrement",instructionsIndent,yy);
    yy += 15;
    g.drawString( "|delta z|.",instructionsIndent,yy);
    yy += 20;
    g.drawString(  "Enter dimThreshold values",instructionsIndent,yy);
    yy += 15;
    g.drawString( "in main window to change",instructionsIndent,yy);
    yy += 15;
    g.drawString( "magenta cutoff level.",instructionsIndent,yy);
    yy += 20;
    g.drawString(  "Right profile is above",instructionsIndent,yy);
    yy += 15;
    g.drawString( "bead and left profile is",instructionsIndent,yy);
    yy += 15;
    g.drawString("below bead center.",instructionsIndent,yy);
    yy += 20;
    g.drawString("Blue ticks mark 1 micron",instructionsIndent,yy);
    yy += 15;
    g.drawString("displacements from bead.",instructionsIndent,yy);


    // The cyan strips at rows 0..5 and from 250 down match the increment and decrement zones
    // tested in mouseReleased.
    g.setColor(Color.darkGray);
    g.fillRect(0,0,canvaswidth,255);
    g.setColor(Color.blue);
    g.fillRect(0,0,leftBarWidth,255);
    g.setColor(Color.cyan);
    g.fillRect(0,0,leftBarWidth,5);
    g.fillRect(0,250,leftBarWidth,255);
    g.setColor(Color.magenta);
    g.drawLine(leftBarWidth,dim,canvaswidth,dim);
    // Marker row, inverse of the click mapping; absDeliz=10, whichZabs=4 gives 250 - 980/10 = 152.
    ht = 250 - 245*whichZabs/absDeliz;  
    g.setColor(Color.white);
    g.drawLine(0,ht,leftBarWidth,ht);

   grandParent.reportProfile(whichZabs*grandParent.dz);
   // Holds the signed z distance for the label first, then is squared for the in-bead test.
   zsqFromBead = dz*whichZabs;
   g.setColor(Color.white);
   g.drawString("|delta z| = "+grandParent.trunc(zsqFromBead),instructionsIndent,27);
   zsqFromBead *= zsqFromBead;
    if(whichZabs>=0){

        // Section above the bead, then turned into a row index; beadProfNum=12, minDownSect=2,
        // whichZabs=3 gives section 15 and row 13.
        int ns = beadProfNum+whichZabs;
        if(ns<=maxUpSect){
          ns -= minDownSect;
          g.setColor(brightColor);
          for(i=0;i<nradpts;i++){
            xx=i+midline+1;
            if(radProfile[ns][i]>=0){
                // Value v becomes a bar from row 255 up to row 255-v, rounded.
                ht =(int) (255.499-radProfile[ns][i]);
                g.setColor(dimColor);
                g.drawLine(xx,255,xx,ht);
                // Smaller row means brighter than the threshold; the part above the magenta line
                // is redrawn cyan inside the bead sphere and yellow outside it.
                if(ht<dim){
                    g.setColor(dimColor);
                    g.drawLine(xx,255,xx,dim);
                    rad = i*dxy;
                    if((rad*rad + zsqFromBead) <= beadRadSq){
                        g.setColor(inBeadColor);
                    }
                    else{
                        g.setColor(brightColor); // as long as its brighter than midcolor, but should be above threshold
                    }
                    g.drawLine(xx,dim-1,xx,ht);
                    ifbright=true;
                } 
            }// "if(radProfile[ns][i]>=0){"   (i.e. radProfile!=-1)           
          }
        }// if (ns<=maxUpSect)
        // Section below the bead; with whichZabs 0 both sides show the bead section, mirrored.
        ns=beadProfNum-whichZabs;
        if(ns>=minDownSect){
          ns -= minDownSect;
          g.setColor(brightColor);
          ifbright=true;
          for(i=0;i<nradpts;i++){
            xx=midline-i-1;
            if(radProfile[ns][i]>=0){
                ht =(int) (255.499-radProfile[ns][i]);
                g.setColor(dimColor);
                g.drawLine(xx,255,xx,ht);
                if(ht<dim){
                    g.setColor(dimColor);
                    g.drawLine(xx,255,xx,dim);
                    rad = i*dxy;
                    if((rad*rad + zsqFromBead) <= beadRadSq)
                        g.setColor(inBeadColor);
                    else
                        g.setColor(brightColor); // as long as its brighter than midcolor, but should be above threshold
                    g.drawLine(xx,dim-1,xx,ht);
                } 
            }// "if(radProfile[ns][i]>=0){"   (i.e. radProfile!=-1)           
          }
        }// if (ns>=minDownSect)
        
    
    }// if whichZabs>=0
    // rim counts whole units of grandParent.dxy, which the on-screen text calls microns; with
    // dxy=0.1 the ticks fall at pixel offsets 0, 10, 20 and so on until they pass nradpts.
    int rim =  0;
    int imicron = (int) (0.49+rim/grandParent.dxy);
    g.setColor(Color.blue);
    while(imicron<nradpts){
        g.drawLine(midline+1+imicron,210,midline+1+imicron,218);
        g.drawLine(midline-1-imicron,210,midline-1-imicron,218);
        ++rim;
        imicron = (int) (0.49+rim/grandParent.dxy);
    }
  }
//             PointSpreadCanvas
// /////////////////////////////////////
  public PointSpreadCanvas(PointSpreadCanvasFrame parent,
                                writePointSpreadFile grandParent){
    // Starts at 512x256 and listens to its own mouse events; newSlate sets the real size.
    this.parent = parent;
    this.grandParent = grandParent;
    lastX=0;
    lastY=0;
    setBackground(new Color(64,0,64));
    setSize(canvaswidth,canvasheight);
    addMouseListener(this);
  }
//             newSlate    ////////////////////////////////////////////////// 

  public void newSlate(double radProfile[][], int nradpts, int numProfiles){
      // Keeps the caller's array reference, so later changes to that array show on the next paint.
      this.radProfile = radProfile;
      this.nradpts = nradpts;
      this.numProfiles = numProfiles;
      
      // nradpts=100 gives canvaswidth 210 and parentwidth 260.
      canvaswidth = leftBarWidth + 2*nradpts;
      parentwidth = canvaswidth+50;
      if(parentwidth<200)parentwidth = 200;

      beadRadSq = grandParent.beadDiameter/2.0;
      beadRadSq *= beadRadSq;
      
      dxy = grandParent.dxy;
      dz = grandParent.dz;
      beadProfNum = grandParent.zcen;
      maxUpSect = grandParent.highSectNum;  // highest section number Z
      minDownSect = grandParent.lowSectNum;  // lowest section number Z
      // zcen=12, low=2, high=30 gives max(10, 18) = 18; paint2D and mouseReleased divide by this
      // value.
      absDeliz = (beadProfNum - minDownSect) ;// assuming lowest Z is below the bead Z!!!
      if(absDeliz<maxUpSect-beadProfNum)absDeliz=maxUpSect-beadProfNum;
      talk("minDownSect="+minDownSect+", maxUpSect="+maxUpSect+", absDeliz="+absDeliz);
      midline = leftBarWidth + nradpts;
      parent.resetSize(parentwidth, canvasheight+20);
      setSize(canvaswidth,canvasheight);
      // Each new data set starts at the bead section.
      whichZabs=0;
      this.setVisible(true);
  }
//               update
// ////////////////////////////////////////////
  public void update(Graphics2D g){
    // Overload taking Graphics2D; AWT repaints go through update(Graphics) above.
    paint(g);
  }
//              mouseClicked
// ///////////////////////////////////////////
  public void mouseClicked(MouseEvent event){
  }
//              mousePressed
// //////////////////////////////////////////
  public void mousePressed(MouseEvent event){
      mouseStartX=event.getX();
      mouseStartY=event.getY();
      if(mouseStartX>255)mouseStartX=255;
      if(mouseStartX<0)mouseStartX=0;
      if(mouseStartY>255)mouseStartY=255;
      if(mouseStartY<0)mouseStartY=0;
  }
//              mouseEntered
// ////////////////////////////////////////////////
  public void mouseEntered(MouseEvent event){
  }
//              mouseExited
// ////////////////////////////////////////////////
  public void mouseExited(MouseEvent event){
  }
//             mouseReleased
// ////////////////////////////////////////////////
  public void mouseReleased(MouseEvent event){
    int x,y;
    x = mouseStartX;
    y = mouseStartY;
    // Only presses within 20 pixels of the left edge change the selection; others just repaint.
    if(x>2*leftBarWidth){
        repaint();
        return;
    }
    // The bottom strip steps down and the top strip steps up, clamped to 0..absDeliz.
    if(y>250){
        --whichZabs;
        if(whichZabs<0)whichZabs=0;
    }
    else if(y<=5){
        ++whichZabs;
        if(whichZabs>absDeliz)whichZabs = absDeliz;
    }
    else whichZabs = (250 - y)*absDeliz/245;  
    repaint();
  }
//  talk    //////////////////////////////////////////////////////////////////
    static void talk(String stg){System.out.println(stg);}
}
