/*
 * A Swing window that holds one PointSpreadCanvas and passes newSlate and z-height queries on to
 * it. The canvas calls resetSize while painting, which sizes the window and shows it. The window
 * starts hidden; sepuku tears down the canvas and then disposes the frame.
 */
package cyvitix;

import java.awt.BorderLayout;

import javax.swing.JFrame;

//             PointSpreadCanvasFrame
// ////////////////////////////////////////////////
class PointSpreadCanvasFrame extends 
                              JFrame{
//////////////////////////////////////////////////////
  writePointSpreadFile parent=null;
  int mywidth=128;
  int myheight=256;  
  PointSpreadCanvas canvas = null;

//        PointSpreadCanvasFrame  (constructor)
// ////////////////////////////////////////////////
  public PointSpreadCanvasFrame(writePointSpreadFile parent){
    super("PSF profiles");
    this.parent = parent;
    // The canvas keeps this frame so that its paint can call resetSize.
    canvas = new PointSpreadCanvas(this, parent);
    getContentPane().setLayout(new BorderLayout());
    getContentPane().add("Center",canvas);
    mywidth = canvas.canvaswidth+20;
    myheight = canvas.canvasheight;
    setSize(myheight,myheight);
    // Hidden until the canvas is painted or showYourself(true) is called.
    showYourself(false);
  }

//                   sepuku  
//  ////////////////////////////////////////////
  public void sepuku(){
      parent=null;
      // The canvas drops its references before this frame loses its handle on it.
      canvas.sepuku();
      canvas=null;
      dispose();
  } 
//        show/hide yourself  
// ////////////////////////////////////////////
  public void showYourself(boolean ifshow){
    // Both the frame and the canvas are toggled so that the canvas follows the window.
    this.setVisible(ifshow);
    canvas.setVisible(ifshow);
  }
//       getCurrentZheight  
// ////////////////////////////////////////////
  public double getCurrentZheight(){
      return canvas.getCurrentZheight();
  }  
//       resetSize  
// ////////////////////////////////////////////
  public void resetSize(int canvaswidth, int canvasheight){
      // Because PointSpreadCanvas.paint2D calls this on every paint, each repaint also makes the
      // frame visible.
      mywidth = canvaswidth;
      myheight = canvasheight;
      setSize(mywidth,myheight);
      showYourself(true);
  }
//       newSlate  
// ////////////////////////////////////////////
  public void newSlate(double radProfile[][], int nradpts, int numProfiles){
      canvas.newSlate(radProfile, nradpts, numProfiles);
  }

}
