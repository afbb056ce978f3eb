/*
 * A window of text fields holding red, green and blue brightness boost factors at four section
 * positions. getBoosts re-reads the fields, sorts the positions if they are out of order, then
 * interpolates linearly per channel for the requested section. It clamps to the end factors
 * outside the range and shows the result in readout fields. The returned boosts array is shared
 * and overwritten on each call.
 */
package cyvitix;

import java.awt.GridLayout;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JFrame;
import javax.swing.JTextField;

class StackGradient extends JFrame implements WindowListener{

    int nomwidth = 490, nomheight = 110;

    /**
     * Indexed [channel][breakpoint]; theBoosts uses the same layout.
     */
    JTextField[][] boostFacsText = new JTextField[3][4];
    JTextField[] boostSectText = new JTextField[4];
    JTextField  nowAtSectText;
    JTextField[] chanBoostsText = new JTextField[3];

    int[] boostSect = new int[4];
    double[][] theBoosts = new double[3][4];
    double [] boosts = new double[3];
    public StackGradient() {
	super("Stack Brightness four-segment Gradient");
	// Four rows of six: a status field, a label and four section fields, then per channel a
	// readout, a label and four factors.
	getContentPane().setLayout(new GridLayout(4, 6));
	setSize(nomwidth, nomheight);  // size of window

	WidgetMaker wmk = new WidgetMaker(this);
	nowAtSectText = wmk.makeAJTextField("", 12);
	getContentPane().add(nowAtSectText);
	getContentPane().add(wmk.makeAJLabel("    at section->"));

        int sect, chan;
	for(sect=0;sect<4;sect++){
	    // Defaults are sections 0, 10, 20, 30 with every factor 1.0.
	    boostSect[sect] = sect*10;
	    boostSectText[sect] = wmk.makeAJTextField(new StringBuffer().append(boostSect[sect]).toString(), 12);
	    getContentPane().add(boostSectText[sect]);
	}

	for(chan=0;chan<3;chan++){
	    chanBoostsText[chan] = wmk.makeAJTextField("", 12);
	    getContentPane().add(chanBoostsText[chan]);
	    if(chan==0){
		getContentPane().add(wmk.makeAJLabel("  redChanBoost->"));
	    } else if(chan==1){
		getContentPane().add(wmk.makeAJLabel("greenChanBoost->"));
	    } else if(chan==2){
		getContentPane().add(wmk.makeAJLabel(" blueChanBoost->"));
	    }

	    for(sect=0;sect<4;sect++){
		theBoosts[chan][sect] = 1.0;
		boostFacsText[chan][sect] = wmk.makeAJTextField(
              new StringBuffer().append(theBoosts[chan][sect]).toString(), 12);
		getContentPane().add(boostFacsText[chan][sect]);
	    }
	}

	addWindowListener(this);
	wmk = null;
    }


      /**
       * Example: sections 0,10,20,30 with red factors 1,1,2,2 at section 15 gives s1=1, s2=2, frac
       * 0.5 and red 1.5.
       */
      public double[] getBoosts(int sectionNum) {
	  readTextFields(); // get updated values

	  int s1=-1, s2=-1;
	  double frac;

	  if(sectionNum<=boostSect[0]) {
	      for(int chan=0;chan<3;chan++) { boosts[chan] = theBoosts[chan][0];}
	      tellBoosts(sectionNum);
	      return boosts;
	  } else if(sectionNum>=boostSect[3]) {
  	      for(int chan=0;chan<3;chan++) { boosts[chan] = theBoosts[chan][3];}
	      tellBoosts(sectionNum);
	      return boosts;
	  }
	  // s1 is the highest breakpoint at or below the section, s2 the lowest at or above it.
	  for(int i=0;i<4;i++) { if (boostSect[i]<=sectionNum)   s1 = i;  }
	  for(int i=3;i>=0;i--){ if (boostSect[i]>=sectionNum)   s2 = i;  }

	  // On an exact breakpoint s1 equals s2, the span is 0 and frac stays 0, which avoids a divide
	  // by zero.
	  frac = (boostSect[s2]-boostSect[s1]);   if(frac>0.0){frac = (sectionNum-boostSect[s1])/frac;}

  	      for(int chan=0;chan<3;chan++) {
		  boosts[chan] = theBoosts[chan][s1] + frac*(theBoosts[chan][s2]-theBoosts[chan][s1]);
	      }
	  tellBoosts(sectionNum);
	  return boosts;
      }

 /**
  * Shows three truncated decimals, padding zeros by hand, e.g. 1.05 gives fracpart 50 and the text
  * 1.050.
  */
 private void tellBoosts(int sectNum) {
     nowAtSectText.setText( new StringBuffer("at sect ").append(sectNum).toString());

     String boostg;

     for(int chan=0;chan<3;chan++) {
	 int intpart = (int) boosts[chan];
	 int fracpart = (int) (1000.0*( boosts[chan] - intpart));
	 if(fracpart>=100) { boostg = new StringBuffer().append(intpart).append(".").append(fracpart).toString();
		       } else if(fracpart>=10) {       boostg = new StringBuffer().append(intpart).append(".0").append(fracpart).toString();
		       } else {
		     boostg = new StringBuffer().append(intpart).append(".00").append(fracpart).toString();      
	 }
	 // Channel 0 takes the default branch as the red readout.
	 switch(chan) {
	 case 1: 
	     chanBoostsText[chan].setText( new StringBuffer("Gboost=").append(boostg)
					      .toString()); break;
	 case 2: 
	     chanBoostsText[chan].setText( new StringBuffer("Bboost=").append(boostg)
					      .toString()); break;
	 default:
	     chanBoostsText[chan].setText( new StringBuffer("Rboost=").append(boostg)
					      .toString());
	 }
     }     
 }

      private void  readTextFields() {

 	for(int sect=0;sect<4;sect++){
	    // Double.valueOf throws NumberFormatException on non-numeric field text.
	    boostSect[sect] = (int) (Double.valueOf(boostSectText[sect].getText()).doubleValue());
	    for(int chan=0;chan<3;chan++){
		theBoosts[chan][sect] = Double.valueOf(boostFacsText[chan][sect].getText())
		    .doubleValue();
	    }
	}

	// do we need to re-order the sections??
	if(!((boostSect[0]<=boostSect[1])&&(boostSect[1]<=boostSect[2])
	   &&(boostSect[2]<=boostSect[3]))){
	    int sect,k;
	    double bst;
	    // A selection sort over the four positions that swaps each factor column too, so each
	    // factor stays with its section; the fields are then rewritten.
	    for(int i=0;i<3;i++){
		k=i; sect=boostSect[i];
		for(int j=i+1;j<4;j++){ if(sect>boostSect[j]) {k=j; sect=boostSect[j];}}
		if(k!=i){
		    boostSect[k] = boostSect[i];  boostSect[i] = sect;   // set new section position
                    for(int chan=0;chan<3;chan++){                       // swap the boosts as well
			bst  = theBoosts[chan][k];
			theBoosts[chan][k] = theBoosts[chan][i];
			theBoosts[chan][i] = bst;
		    }
		}
	    }
            for(sect=0;sect<4;sect++){      // reset them in the textfields
  	        boostSectText[sect].setText(new StringBuffer().append(boostSect[sect]).toString());
	        for(int chan=0;chan<3;chan++){
		    boostFacsText[chan][sect].setText( new StringBuffer().append(theBoosts[chan][sect]).toString());
	        }
	    }
	}

      } // readTextFields


    public void windowActivated (WindowEvent h) {}
      public void windowDeactivated (WindowEvent h) {}
      public void windowOpened (WindowEvent h) {}
      public void windowIconified (WindowEvent h) {}
      public void windowDeiconified (WindowEvent h) {}
      public void windowClosing (WindowEvent h) {this.setVisible(false);}
      public void windowClosed (WindowEvent h) {}


      /**
       * Scales the window the same way as the slide window, rounding each side to nearest.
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
