/*
 * Shows a window of colored, numbered boxes, one per section of a stack, thirty to a row under two
 * headline labels and a row of cyan digits 0 to 9 repeating. The constructor builds the grid with
 * every box in state 3. report then pushes new per-section states into the grid, and sepuku drops
 * the widgets and disposes the window. states and labels share one layout, in which section i sits
 * at row i / sectsPerLine, column i % sectsPerLine.
 */
package cyvitix;

import java.awt.Color;
import java.awt.GridLayout;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

class ShowDeconSectionStatus extends JFrame {

  /**
   * Last state shown in each box; each value indexes stateColors, so it must be 0 to 3.
   */
  int[][] states = null;
  JTextField[][] labels = null;
  int nlines = -1;
  int sectsPerLine = 30;
  JLabel headline1 = null;
  JLabel headline2 = null;
  int sectsInStack = 1;
  Color[] stateColors = {Color.blue, Color.red, Color.green, Color.black};
  int nomheight, nomwidth;



  public void sepuku() {
    int i,j;
    for (i=0; i < nlines; i++) {
      for (j=0; j < sectsPerLine; j++) {
	labels[i][j] = null;
      }
    }
    labels = null;
    states = null;
    headline1 = null;
    headline2 = null;

    this.dispose();
  }


  /**
   * Walks every section so that row and column stay in step, but reads ifDeconCalculationDone only
   * for sections in [startSection, stopSection) and redraws a box only when its state changed.
   */
  public void report(String headline,
		     int startSection,
		     int stopSection,
		     int[] ifDeconCalculationDone) {

    int i, j, ln;

    j = 0;
    ln = 0;
    String stg;
    stg = "";
    for (i=0; i < sectsInStack; i++) {
      if (i >= startSection && i < stopSection) {
	if (ifDeconCalculationDone[i] != states[ln][j]) {
	  states[ln][j] = ifDeconCalculationDone[i];
	  labels[ln][j].setText("" + states[ln][j]);
	  labels[ln][j].setBackground(stateColors[states[ln][j]]);
	}
      }
      j++;
      if (j >= sectsPerLine) {
	ln++;
	j = 0;
      }
    }

    headline2.setText(headline);

  } // endof report

  public void showHeadline(String stg) {
    headline1.setText(stg);
  }

  public ShowDeconSectionStatus(int sectsInStack) {
    super();

    WidgetMaker wmk;
    int i,j,ln;
    JPanel pan;

    wmk = new WidgetMaker(this);

    this.sectsInStack = sectsInStack;

    this.setTitle("deconvolution status of sections");

    talk("ShowDeconSectionStatus(): has sectsInStack == "+sectsInStack);

    // One row more than the full rows: 65 sections give 3 rows holding 30, 30 and 5; an exact
    // multiple such as 60 also gives 3, leaving the last row of states and labels unused.
    nlines = 1 + sectsInStack / sectsPerLine;
    states = new int[nlines][sectsPerLine];
    labels = new JTextField[nlines][sectsPerLine];

    this.getContentPane().setLayout(new GridLayout(0,1));

    headline1 = wmk.makeAJLabel("Stack has "+sectsInStack+" sections");
    headline2 = wmk.makeAJLabel("watch this space too");
    this.getContentPane().add(headline1);
    this.getContentPane().add(headline2);

    pan = new JPanel();
    pan.setLayout(new GridLayout(1,0));
    j = 0;
    for (i=0; i < sectsPerLine; i++) {
      pan.add(wmk.makeAJTextField(""+j,1,Color.cyan));
      j++;
      if (j > 9) { j = 0; }
    }
    this.getContentPane().add(pan);

    j = 0;
    ln = 0;

    pan = new JPanel();
    pan.setLayout(new GridLayout(1,0));

    for (i=0; i < sectsInStack ; i++) {
      states[ln][j] = 3;
      labels[ln][j] = wmk.makeAJTextField(""+ states[ln][j],1,stateColors[states[ln][j]]);
      pan.add(labels[ln][j]);
      j++;
      if (j >= sectsPerLine) {
	this.getContentPane().add(pan);
	talk("ShowDeconSectionStatus(): added panel for line "+ln+" of status boxes");
	pan = new JPanel();
	pan.setLayout(new GridLayout(1,0));
	j = 0;
	ln++;
      }
    }
    if (j > 0) {
      // pad the last line with blank boxes
      for (; j < sectsPerLine; j++) {
	pan.add(wmk.makeAJTextField(" ",1,Color.gray));
      }
      this.getContentPane().add(pan);
      talk("ShowDeconSectionStatus(): added panel for line "+ln+" of status boxes");
    }

    wmk = null;

    // For 65 sections this gives a height of 15*3+60 = 105 and a width of 12*31 = 372.
    nomheight = 15*nlines + 60;
    nomwidth = 12*(1 + sectsPerLine);
    this.setSize(nomwidth, nomheight);
    talk( " set window size to ("+nomwidth+", "+nomheight+")");

    this.setVisible(true);

  }  // endof constructor



  static void talk(String stg) {
    System.out.println(stg);
  }





}// endof ShowDeconSectionStatus
