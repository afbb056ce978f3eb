/*
 * Lets the user draw a new 256-entry lookup table for red, green or blue by clicking points from
 * left to right on a 256x256 plot. The three current tables start as identity maps. getNewLUT
 * starts an edit by copying the chosen table into newLUT. Each mouse release extends newLUT in a
 * straight line from the last point to the press point. Near the right edge the rest is filled
 * flat and the result is copied into the chosen table. Painting through GraphicsPs redraws the
 * grid and curves when needed, then overlays the unfinished curve.
 */
package cyvitix;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

//                                     ///////////////////
class RGBLUTCanvas extends
                              Canvas
                                    implements MouseListener{
/////////////////////////////////////////
  int[] currentRedLUT, currentGreenLUT, currentBlueLUT;
  /**
   * Scratch table being built; entries 0..lastX are the new curve.
   */
  int newLUT[];

  /**
   * Last fixed point of the curve; lastX 255 means the edit is complete and further clicks change
   * nothing.
   */
  int lastX=0;
  int lastY=0;

  int mouseStartX=0;
  int mouseStartY=0;

  CustomRGBLUT parent=null;
  
  /**
   * Set when the next paint must redraw the grid and all curves.
   */
  boolean justFinished = true;
  
  /**
   * 0 red, 1 green, 2 blue; chooses which table a finished curve replaces.
   */
  int editColor = 0;
  
  /**
   * Colour of the unfinished curve, set to 128 on the edited channel by getNewLUT.
   */
  int newRed = 255;
  int newGreen = 0;
  int newBlue = 255;
  
  /**
   * Size at the last full redraw, used to detect a resized parent.
   */
  int oldParentWidth = 0;
  int oldParentHeight = 0;

  Color bblue = new Color(0,0,255);
  
//             RGBLUTCanvas
// /////////////////////////////////////
  public RGBLUTCanvas(CustomRGBLUT parent){
    int i;
    this.parent = parent;
    currentRedLUT= new int[256];
    currentGreenLUT= new int[256];
    currentBlueLUT= new int[256];
    newLUT = new int[256];
    // Identity maps: input i gives output i.
    for(i=0;i<256;i++){
      currentRedLUT[i] = i;
      currentGreenLUT[i] = i;
      currentBlueLUT[i] = i;
      newLUT[i] = 0;
    }
    lastX=0;
    lastY=0;
    setBackground(new Color(64,0,64));
    setSize(256,256);
    justFinished = true;
    addMouseListener(this);
  }
//              getRedLUT
// ///////////////////////////////////////////
  public int [] getRedLUT(){
      // Returns a copy, so callers cannot change the table in use.
      int [] theLUT = new int[256];
      for(int i=0; i<256; i++) theLUT[i] = currentRedLUT[i];
      return theLUT;
  }
//              getGreenLUT
// ///////////////////////////////////////////
  public int [] getGreenLUT(){
      int [] theLUT = new int[256];
      for(int i=0; i<256; i++) theLUT[i] = currentGreenLUT[i];
      return theLUT;
  }
//              getBlueLUT
// ///////////////////////////////////////////
  public int [] getBlueLUT(){
      int [] theLUT = new int[256];
      for(int i=0; i<256; i++) theLUT[i] = currentBlueLUT[i];
      return theLUT;
  }

//              transferLUT
// ///////////////////////////////////////////
  public void transferLUT(int src, int dst){
      // Codes outside 0..2 fall back to red; equal codes copy a table onto itself.
      int[] from=currentRedLUT;
      int[] to=currentRedLUT;
      
      switch(src){
          case 0: from = currentRedLUT;
                  break;
          case 1: from = currentGreenLUT;
                  break;
          case 2: from = currentBlueLUT;
                  break;
      }
      
      switch(dst){
          case 0: to = currentRedLUT;
                  break;
          case 1: to = currentGreenLUT;
                  break;
          case 2: to = currentBlueLUT;
                  break;
      }
      
      copyLUT(from, to); 
      justFinished=true;
      this.repaint();
  } 
//                getNewLUT  
// ////////////////////////////////////////////
  public void getNewLUT(int iwh)  {
      editColor = iwh;
      // The curve restarts at (0,0), so the first click overwrites the copied entries from 0 up to
      // that click.
      lastX=0; 
      lastY=0;
      justFinished = true;
      talk("click away...");
      switch(editColor){
          case 0: copyLUT(currentRedLUT,newLUT);
                    newRed = 128;
                    newGreen = 0;
                    newBlue = 0;
                    break;
          case 1: copyLUT(currentGreenLUT,newLUT);
                    newRed = 0;
                    newGreen = 128;
                    newBlue = 0;
                    break;
          case 2: copyLUT(currentBlueLUT,newLUT);
                    newRed = 0;
                    newGreen = 0;
                    newBlue = 128;
                    break;
          default: ;
      }
      repaint();
  }
//                drawLUT  
// ////////////////////////////////////////////
  private void drawLUT(GraphicsPs gg, int[] LUT, int kk){
//      no scale for constructing LUT
      int xn=0;
      // Output 255 is plotted at the top; the first segment has zero length at entry 0.
      int yn=255 - LUT[0];
      for(int i=0; i<=kk; i++){
          int x = xn;
          int y = yn;
          xn = i;
          yn = 255 - LUT[i];
          gg.drawLine(x,y,xn,yn);
      }
  }
//      copyLUT
// ////////////////////////////
  private void copyLUT(int[]L,int[]M){
    int i;
    for(i=0;i<256;i++){
      M[i] = L[i];
    }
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
    int x,y,i;
    x = mouseStartX;
    y = 255 - mouseStartY;
    // Clicks at or left of the last point are ignored, which also keeps x-lastX above zero for the
    // division.
    if(x>lastX){
        for(i=lastX;i<=x;i++){
            // Integer interpolation; from (0,0) to (100,200), entry 50 gets 50*200/100 = 100.
            newLUT[i]=lastY+(i-lastX)*(y-lastY)/(x-lastX);
        }
        lastY=y;
        lastX=x;
        // A click at x 252 or more ends the curve, e.g. x=253, y=240 sets entries 254 and 255 to
        // 240.
        if(255-lastX<=3){
            for(i=lastX+1;i<256;i++){
                newLUT[i]=lastY;
            }
            switch(editColor){
                case 0:copyLUT(newLUT,currentRedLUT);
                        break;
                case 1:copyLUT(newLUT,currentGreenLUT);
                        break;
                case 2:copyLUT(newLUT,currentBlueLUT);
                        break;
            }
            // Stops the overlay in paint2D and ignores clicks until getNewLUT is called again.
            lastX = 255;
            justFinished = true;
            talk("OK the LUT is complete...");
        }
    }
    
    repaint();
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
  public void paint2D(Graphics2D g, boolean ifVirgin){
      // The graphics argument is not used; only the redraw flag is set before a repaint is
      // scheduled.
      justFinished = ifVirgin;
      talk("virgin paint");
      repaint();
  }    
//               paint2D
// ////////////////////////////////////////////
  public void paint2D(Graphics2D g){
      // Built on every paint with the parent's size and PostScript flag, so a PostScript request
      // takes effect on the next paint.
      GraphicsPs gg = new GraphicsPs( parent.width,  parent.height, g, parent.ifWritePostscriptFile);
      if(justFinished|| parent.width!=oldParentWidth|| parent.height!=oldParentHeight
                    || parent.ifWritePostscriptFile){
        // Clearing the flag here limits the PostScript output to one full redraw.
        parent.ifWritePostscriptFile=false;
        oldParentWidth =  parent.width;
        oldParentHeight =  parent.height;
         g.setColor(Color.darkGray);
         g.fillRect(  0, 0, 255, 255);
         gg.newColor(128,128,128);
         gg.drawLine(0,255,255,0);
         // Grid lines every 32 from 255 down to 31, drawn over the grey identity diagonal.
         for(int grid=255; grid>=0; grid-=32){
             gg.drawLine(grid,0,grid,255);
             gg.drawLine(0,grid,255, grid);
         }
         gg.newColor(0,0,255);
         // Drawn blue, red, then green, so green lies on top where curves overlap.
         drawLUT(gg,currentBlueLUT,255);
         gg.newColor(255,0,0);
         drawLUT(gg,currentRedLUT,255);
         gg.newColor(0,255,0);
         drawLUT(gg,currentGreenLUT,255);
         justFinished = false;
         talk("redraw everything");         
      }
      parent.ifWritePostscriptFile=false;
      // The unfinished curve is drawn on top on every paint while an edit is open.
      if(lastX<255){
        gg.newColor(newRed,newGreen,newBlue);
        drawLUT(gg, newLUT, lastX);
      }
      // Called once per paint, after all drawing.
      gg.finish();
  }


//           talk
// //////////////////////////////////////////////////////////
            static void talk(String stg){
              System.out.println(stg);
            }
  
}
