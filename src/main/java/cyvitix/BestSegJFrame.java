/*
 * Shows the best segmentation image in a BestSegCanvas, with a row of read-only-looking text
 * fields above it that report the pixel under the mouse. The canvas calls pixelReport as the mouse
 * moves and calls parent.newStampLocation when the stamp box is moved. newBestPic and
 * changeStampSizes come in from the Segmenter and are passed on to the canvas. sepuku releases the
 * canvas and the parent, then disposes the frame. Closing from the title bar does nothing, because
 * windowClosing keeps the frame shown.
 */
package cyvitix;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
* BestSegJFrame - for displaying the bestPic image of segmentation and allowing stamp box relocation
*                 and feedback of point image characteristics.
*/
class BestSegJFrame extends JFrame implements ChangeListener,WindowListener  {




BestSegCanvas canvas=null;
/**
 * The canvas reaches the Segmenter through this field, both for newStampLocation and for curStack,
 * so it must be set before the canvas is built.
 */
Segmenter parent;
int mouseStartX;
int mouseStartY;
int sectionNumber;

JTextField Xtext;
JTextField Ytext;
JTextField Ztext;
JTextField BrightText;
JTextField AvgGlowText;

/**
 * These hold the image size, not the frame size. For a 512x512 image the frame is set to 512x532,
 * but these stay 512 and 512.
 */
int myWidth=10, myHeight=10;

public void windowActivated(WindowEvent event){ }
public void windowDeactivated(WindowEvent event){}
public void windowOpened(WindowEvent event) {}
public void windowIconified(WindowEvent event) {}
public void windowDeiconified(WindowEvent event) {}

/**
 * With DO_NOTHING_ON_CLOSE the frame is not closed, and setVisible(true) keeps it on screen.
 */
public void windowClosing(WindowEvent event)  {
    	talk("Exit via 'Quit' option in 'file' menu"); 
	this.setVisible(true);
}



public void stateChanged(ChangeEvent e){
    talk(new StringBuffer("window state changed: ").append(e).toString());
}

public void windowClosed(WindowEvent event)  {}


/**
 * The canvas releases its own picture and image data first, then this frame drops its references
 * and frees its window.
 */
public void sepuku() {
	if( canvas!=null) canvas.sepuku();
	canvas = null;
	parent = null;
	this.setVisible(false);
	this.dispose();
	}


/**
 * The canvas passes the glow of a single point and the glow of its neighbourhood. The section
 * label is refreshed from the current sectionNumber on each call.
 */
public void pixelReport(int x, int y, int bri, int avg) {
	Xtext.setText(" X = "+x);
	Ytext.setText(" Y = "+y);
	Ztext.setText("section "+ sectionNumber);
	BrightText.setText("pointGlow="+bri);
	AvgGlowText.setText("averageGlow="+avg);
    }

public boolean confirmSize(int theWidth, int theHeight) {
// JFrame includes window border in height and width
	if( (myWidth==theWidth) && (myHeight==theHeight) ) return true;
	else return false;
    }



public BestSegJFrame(int stampWidth, int stampHeight, int stampXorig, int stampYorig, SegPic bestPic, Segmenter parent) {
	super(new StringBuffer("bestYet segmentation (").append(bestPic.wholeCols ).append("x").append(bestPic.wholeRows ).
	  append("). Mouse click relocates stamp window.").toString());
	this.parent = parent;
	setBackground(Color.white);
	setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);  // windowClosing keeps the window

	getContentPane().setLayout( new BorderLayout());

	// The canvas constructor calls newBestPic, which reads parent.parent.parent.curStack through
	// this frame, so this.parent must already be assigned.
	canvas = new BestSegCanvas(stampWidth, stampHeight, stampXorig, stampYorig, bestPic, this);

	// JFrame includes window border in height and width
	setSize(  (bestPic.wholeCols) , (bestPic.wholeRows + 20) );
	myWidth = bestPic.wholeCols ;
	myHeight = bestPic.wholeRows  ;

	sectionNumber = bestPic.sectionNumber;

	// pixel report fields in North
	WidgetMaker wmk = new WidgetMaker(this);

	Xtext = wmk.makeAJTextField("0",12,Color.yellow);
	Ytext = wmk.makeAJTextField("0",12,Color.yellow);
	Ztext = wmk.makeAJTextField("0",12,Color.yellow);
	AvgGlowText = wmk.makeAJTextField("0",12,Color.yellow);
	BrightText = wmk.makeAJTextField("0",12,Color.yellow);

	Ztext.setText("section "+sectionNumber);

	JPanel pixReport = new  JPanel();
	pixReport.setLayout( new GridLayout(1,0) );
	// The fields appear left to right as section, X, Y, point glow and average glow.
	pixReport.add(Ztext); pixReport.add(Xtext); pixReport.add(Ytext); pixReport.add(BrightText);pixReport.add(AvgGlowText);

	getContentPane().add("Center", canvas );
	getContentPane().add("North", pixReport); 

	setVisible(true);
	addWindowListener(this);
	repaint();
    }


public void changeStampSizes(final int newStampWidth, final int newStampHeight) {
	if(canvas != null)
		canvas.changeStampSizes(newStampWidth, newStampHeight);
	}


 static void talk(String stg) {
	System.out.println(stg);
    }

/**
 * The section label changes before the canvas rebuilds its image from the new picture.
 */
public void newBestPic(SegPic theBestPic) {
	setVisible(true);
	sectionNumber = theBestPic.sectionNumber;
	Ztext.setText("section "+sectionNumber);
	canvas.newBestPic(theBestPic);
    }


public void paint(java.awt.Graphics g) {super.paint(g);}
/**
 * update goes straight to paint, so the frame is not cleared first.
 */
public void update(java.awt.Graphics g){paint(g);}
public void update2D(Graphics2D g){paint2D(g);}
public void paint2D(Graphics2D g) { canvas.paint2D(g); }


}; // end class   BestSegJFrame
