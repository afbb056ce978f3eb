/*
 * A small control window whose nine buttons act on the ShowPicJPanel passed in. Six buttons pass a
 * one-step (dx, dy, dz) offset to allShift, and three call noShift with channel index 0, 1 or 2.
 * Closing the window only hides it, so the same frame can be shown again.
 */
package cyvitix;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JFrame;
import javax.swing.JPanel;

class SlideWholeStack extends JFrame implements ActionListener, WindowListener{
      ShowPicJPanel picJPanel = null;
      int nomwidth = 190, nomheight = 80;
      public SlideWholeStack (ShowPicJPanel picJPanel) {
	  super ("Slide Whole stack");
	  this.picJPanel = picJPanel;
	  getContentPane().setLayout(new BorderLayout());
	  setSize(nomwidth,  nomheight);  // size of window
	  setBackground(Color.lightGray);  // color of window
	  WidgetMaker wmk = new WidgetMaker(this);
	  JPanel slidePan = new JPanel();
	  // Zero rows with three columns lets the grid add rows as needed, so the nine buttons fill a
	  // 3x3 grid in the order added.
	  slidePan.setLayout(new GridLayout(0, 3));
	  slidePan.add(wmk.makeAJButton("up"));
	  slidePan.add(wmk.makeAJButton("<--"));
	  slidePan.add(wmk.makeAJButton("++Z"));
	  slidePan.add(wmk.makeAJButton("down"));
	  slidePan.add(wmk.makeAJButton("-->"));
	  slidePan.add(wmk.makeAJButton("--Z"));
	  slidePan.add(wmk.makeAJButton("reds = 0", wmk.lightred));
	  slidePan.add(wmk.makeAJButton("greens=0", wmk.lightgreen));
	  slidePan.add(wmk.makeAJButton("blues =0", wmk.lightblue));
	  getContentPane().add("Center", slidePan);
	  this.addWindowListener(this);
 }

      public void windowActivated (WindowEvent h) {}
      public void windowDeactivated (WindowEvent h) {}
      public void windowOpened (WindowEvent h) {}
      public void windowIconified (WindowEvent h) {}
      public void windowDeiconified (WindowEvent h) {}
      public void windowClosing (WindowEvent h) {this.setVisible(false);}
      public void windowClosed (WindowEvent h) {}


      /**
       * Commands are matched against the exact button texts used above, including their uneven
       * spacing, so a label change must be made in both places.
       */
      public void actionPerformed(ActionEvent h) {
	  String arg = h.getActionCommand();
	  if (arg.equals("-->")) {picJPanel.allShift(1, 0, 0);}
	  if (arg.equals("<--")) {picJPanel.allShift(-1, 0, 0);}
	  // Up is -1 in y because screen y grows downward.
	  if (arg.equals("up")) {picJPanel.allShift(0, -1, 0);}
	  if (arg.equals("down")) {picJPanel.allShift(0, 1, 0);}
	  if (arg.equals("++Z")) {picJPanel.allShift(0, 0, 1);}
	  if (arg.equals("--Z")) {picJPanel.allShift(0, 0, -1);}
	  if (arg.equals("reds = 0")) {picJPanel.noShift(0);}
	  if (arg.equals("greens=0")) {picJPanel.noShift(1);}
	  if (arg.equals("blues =0")) {picJPanel.noShift(2);}
      }

      /**
       * Adding 0.4999 rounds to nearest with halves going down, e.g. ratio 1.25 on width 190 gives
       * 237.5 + 0.4999, truncated to 237.
       */
      public void changeJPanelSize(double ratio) {
	  int pwidth = this.getSize().width;
	  int pheight = this.getSize().height;
	  pwidth = (int)(ratio * pwidth + 0.4999);
	  pheight = (int)(ratio * pheight + 0.4999);
	  setSize(pwidth, pheight);
	  this.show();
      }

      static void talk(String stg) {System.out.println(stg);}



}
