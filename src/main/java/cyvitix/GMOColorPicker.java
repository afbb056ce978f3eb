/*
 * Shows three 0–255 sliders above a button. Each slider move copies all three values into the
 * caller's text fields and recolours the button. Clicking the button runs one callback on
 * whichever parent opened the frame, then disposes it.
 */
package cyvitix;

import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/** GMOColorPicker is used to open a non-modal color picker. 
 The slider values are written into the three given text fields; clicking
 the button tells the parent (PickColors or TwoColorPicker) to read them.
 */
class GMOColorPicker extends JFrame implements ActionListener, ChangeListener{
int red = 128; int green = 128; int blue = 128;
JButton doneButton; JSlider redSlider; JSlider greenSlider;
JSlider blueSlider; Color myBlue = new Color(120,120,255);
JTextField rtf, gtf, btf; 
PickColors parent1 = null;
/**
 * Used only with a TwoColorPicker parent: true makes the button call getFirstColors, false makes
 * it call getSecondColors.
 */
TwoColorPicker  parent2 = null; boolean iffirst = false;
int nomWidth = 225;

/**
 * Each constructor sets exactly one of parent1 or parent2, so actionPerformed fires exactly one
 * callback.
 */
public GMOColorPicker(int xorg, int yorg, String title,
 PickColors parent, int r, int g, int b, JTextField rtf, JTextField gtf, JTextField btf){
	super(title); 
	parent1 = parent;
	setup( xorg, yorg, r,g,b, rtf,gtf,btf);
	}
public GMOColorPicker(int xorg, int yorg, String title, TwoColorPicker parent,
 boolean iffirst, int r, int g, int b, JTextField rtf, JTextField gtf, JTextField btf){
	super(title); parent2 = parent; this.iffirst = iffirst; 
	setup( xorg, yorg, r,g,b, rtf,gtf,btf);
	}

private void setup(int xorg, int yorg,int r, int g, int b,JTextField rtf, JTextField gtf, JTextField btf){
	this.rtf = rtf; this.gtf = gtf; this.btf = btf;
	
 	// These must lie in 0–255: repaintDoneButton builds a Color from them at once, and Color
 	// rejects any channel outside that range with IllegalArgumentException.
 	red = r; green = g; blue = b;
	getContentPane().setLayout( new GridLayout(4,1));
	JPanel reportPanel = new JPanel();
	reportPanel.setLayout( new GridLayout(0,1));
      	WidgetMaker  wmk= new WidgetMaker( this );
	doneButton = wmk.makeAJButton(
			"click to pick this color");
	repaintDoneButton();

	reportPanel.add( doneButton);

	redSlider = new JSlider( JSlider.HORIZONTAL, 0, 255, red);
	redSlider.setBackground(Color.red);
	redSlider.addChangeListener( this);
	greenSlider = new JSlider( JSlider.HORIZONTAL, 0, 255, green);
	greenSlider.setBackground(Color.green);
	greenSlider.addChangeListener( this);
	blueSlider = new JSlider( JSlider.HORIZONTAL, 0, 255, blue);
	blueSlider.setBackground( myBlue);
	blueSlider.addChangeListener( this);
	getContentPane().add( reportPanel);
	getContentPane().add( redSlider); 
	getContentPane().add( greenSlider);
	getContentPane().add( blueSlider);
	setSize(nomWidth,60); setLocation(xorg, yorg); setVisible(true);
	}

private void report(){
	rtf.setText(""+ red); gtf.setText( ""+ green); btf.setText( ""+ blue);
	repaintDoneButton();
	}

private void repaintDoneButton(){
	Color currentColor = new Color( red, green, blue);
	// The label is drawn in the inverse colour so it stays visible on any background; for example,
	// 200,50,128 gives text 55,205,127.
	Color complementColor = new Color( 255-red, 255-green, 255-blue);
	doneButton.setBackground( currentColor);
	doneButton.setForeground( complementColor);
	doneButton.setText( "click to pick this color");
	doneButton.updateUI();
	doneButton.repaint();
	}

static void talk( String stg){ System.out.println( stg);}

public void actionPerformed(ActionEvent event){
  String arg = event.getActionCommand();
  // The command compared here is the same text that repaintDoneButton writes on the button on
  // every repaint.
  if ( arg.equals("click to pick this color") ){
	if (parent1 != null)parent1.getAllColors();
	if (parent2 != null && iffirst)parent2.getFirstColors();
	if (parent2 != null && !iffirst)parent2.getSecondColors();
    	// The widget references are dropped only after the parent callback has run, because the
    	// parent reads the values from the text fields while the frame still exists.
    	doneButton = null; redSlider = null; greenSlider = null; blueSlider = null;
	dispose();
	return;
   }
  }

public void stateChanged( ChangeEvent e){ 
	// All three sliders are read whichever one moved, so the text fields always hold a matching
	// triple.
	red = redSlider.getValue(); green = greenSlider.getValue();
	blue = blueSlider.getValue(); report();
	}
}
