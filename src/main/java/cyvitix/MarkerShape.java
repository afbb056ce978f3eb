/*
 * Edits the leaf shapes and sizes of one RGBMarker, myMark, which adoptNewMarker must set before
 * any button or chooser is used, because every handler path dereferences it. Each control writes
 * into myMark or its leaves and then asks picJPanel to redraw. The three choosers hold the same
 * shape names, told apart only by spacing: red plain, green with a trailing space, blue with a
 * leading space. They offer only the first five shapes, so "void" can be applied by code but not
 * picked. The ignoreStateChangeItems flag, shared by itemStateChanged and the set...Choice
 * methods, keeps chooser updates made during item handling from re-entering it.
 */
package cyvitix;

import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JPanel;

/** A frame for choosing the shapes and sizes of the red, green and blue
 * leaves of an RGBMarker.
 */
class MarkerShape extends JFrame implements ActionListener, ItemListener, WindowListener{ 

	ShowPicJPanel picJPanel=null;

	int nomwidth = 290;
	int nomheight = 135;

	/**
	 * Each shape index is a position in shape and the value stored in MarkerLeaf.myShape, where 5
	 * means void.
	 */
	int redshape=0;
	int greenshape=0;
	int blueshape=0;
	String [] shape= {"rectangle",
						"diamond",
						"cross",
						"X",
						"oval",
						"void"} ;
	/**
	 * Equals the six entries of shape; itemStateChanged loops over all of them.
	 */
	int Nshapes=6;
	int i;

	int redchan=0; int greenchan=1; int bluechan=2;

	JComboBox redChoices;
	JComboBox greenChoices;
	JComboBox blueChoices;

	RGBMarker myMark=null;
	boolean ignoreStateChangeItems=false;

  /** Builds the shape choosers and the size and aspect buttons.
   */

	public MarkerShape( ShowPicJPanel picJPanel){
		super( "Marker Shapes");
		this.picJPanel=picJPanel;
  		getContentPane().setLayout(new GridLayout(2,1)); //top, bottom
		
		setSize( nomwidth, nomheight);

  		WidgetMaker wmk = new WidgetMaker(this);
  		// Top compartment is red/green/blue shape choosers:
  		JPanel shapePan = new JPanel();
  		shapePan.setLayout(new GridLayout(0,3));
  		redChoices = wmk.makeAJComboBox( 
  				new String[] {shape[0],shape[1],shape[2],shape[3],shape[4]});
  		greenChoices = wmk.makeAJComboBox(
  				new String[] {shape[0]+" ",shape[1]+" ",shape[2]+" ",shape[3]+" ",shape[4]+" "});
  		blueChoices = wmk.makeAJComboBox(
  				new String[] {" "+shape[0]," "+shape[1]," "+shape[2]," "+shape[3]," "+shape[4]});
  		// Button labels double as action commands, so the three "others same as" labels differ
  		// only in where a space sits, which ties each to its colour row in actionPerformed.
  		shapePan.add(wmk.makeAJButton("others same as", wmk.lightred));
  		shapePan.add(wmk.makeAJButton("red leaf shape", wmk.lightred));
  		shapePan.add(redChoices);
  		shapePan.add(wmk.makeAJButton("others same as ", wmk.lightgreen));
  		shapePan.add(wmk.makeAJButton("green leaf shape", wmk.lightgreen));
  		shapePan.add(greenChoices);
  		shapePan.add(wmk.makeAJButton(" others same as", wmk.lightblue));
  		shapePan.add(wmk.makeAJButton("blue leaf shape", wmk.lightblue));
  		shapePan.add(blueChoices);
  		
  		// 4 buttons for growth
  		JPanel growPan = new JPanel();
  		growPan.setLayout(new GridLayout(0,4));
  		Color ablue=new Color(100,255,210);
  		growPan.add(wmk.makeAJButton("grow", ablue));
  		growPan.add(wmk.makeAJButton("shrink", ablue));
  		growPan.add(wmk.makeAJButton("Huge growth", ablue));
  		growPan.add(wmk.makeAJButton("huge shrink", ablue));

  		// 4 buttons for shape aspect changes
  		JPanel aspectPan = new JPanel();
  		aspectPan.setLayout(new GridLayout(0,4));
  		aspectPan.add( wmk.makeAJButton( "Taller", ablue));
  		aspectPan.add( wmk.makeAJButton( "shorter", ablue));
  		aspectPan.add( wmk.makeAJButton( "Wider", ablue));
  		aspectPan.add( wmk.makeAJButton( "narrower", ablue));

  		// the last button gives all the other markers these leaf shapes
  		JPanel botPan = new JPanel();
  		botPan.setLayout(new GridLayout(0,1));
  		botPan.add( growPan);
  		botPan.add( aspectPan);
  		botPan.add( wmk.makeAJButton( "same shapes for all other markers", Color.yellow));

  		getContentPane().add(shapePan);
  		getContentPane().add(botPan);

  		addWindowListener(this);
	}//constr MarkerShape()

	/** Makes myMark the marker being edited and shows its leaf shapes
	 * in the choosers.
	 */
	public void adoptNewMarker( int index, RGBMarker myMark) {
		this.myMark=myMark;
		setRedChoice( myMark.leaf[0].myShape);
		setGreenChoice( myMark.leaf[1].myShape);
		setBlueChoice( myMark.leaf[2].myShape);
	}

	private void setRedChoice( int shapeIdx){
		redshape=shapeIdx;
		// The chooser is moved only outside itemStateChanged and only when the index exists in it,
		// yet the leaf is always updated; for example index 5 with five items leaves the chooser
		// as is but makes the red leaf void.
		if ( !ignoreStateChangeItems && redshape < redChoices.getItemCount())
			redChoices.setSelectedIndex( redshape);
		myMark.leaf[0].myShape=redshape;
	}
	private void setGreenChoice( int shapeIdx){
		greenshape=shapeIdx;
		if ( !ignoreStateChangeItems && greenshape < greenChoices.getItemCount())
			greenChoices.setSelectedIndex( greenshape);
		myMark.leaf[1].myShape=greenshape;
	}
	private void setBlueChoice( int shapeIdx){
		blueshape=shapeIdx;
		if ( !ignoreStateChangeItems && shapeIdx < blueChoices.getItemCount())
			blueChoices.setSelectedIndex( shapeIdx);
		myMark.leaf[2].myShape=blueshape;
	}
	
	public void actionPerformed(ActionEvent event) {
		String arg = event.getActionCommand();

		// the "others same as" buttons make all others the same as one chosen shape
		if (arg.equals( "others same as")){
			// The red row's button copies red's shape to the green and blue leaves; the matching
			// branches for the green and blue rows follow further down.
			setBlueChoice( redshape);
			setGreenChoice( redshape);
			picJPanel.reDraw();
		}
		if (arg.equals( "grow")){
			myMark.grow();
			picJPanel.reDraw();
		}
		if (arg.equals( "shrink")){
			myMark.shrink();
			picJPanel.reDraw();
		}
		if (arg.equals( "Huge growth")){
			myMark.grow( 10);
			picJPanel.reDraw();
		}
		if (arg.equals( "huge shrink")){
			myMark.shrink( 10);
			picJPanel.reDraw();
		}

		if (arg.equals( "Taller")){
			myMark.boostHeight();
			picJPanel.reDraw();
		}
		if (arg.equals( "shorter")){
			myMark.cutHeight();
			picJPanel.reDraw();
		}
		if (arg.equals( "Wider")){
			myMark.boostWidth();
			picJPanel.reDraw();
		}
		if (arg.equals( "narrower")){
			myMark.cutWidth();
			picJPanel.reDraw();
		}
		
		if (arg.equals( "others same as ")){
			setRedChoice( greenshape);
			setBlueChoice( greenshape);
			picJPanel.reDraw();
		}
		if (arg.equals( " others same as")){
			setRedChoice( blueshape);
			setGreenChoice( blueshape); 
			picJPanel.reDraw();
		}
		if (arg.equals( "same shapes for all other markers")){
			picJPanel.allMarkersAdoptTheseLeafShapes( redshape, greenshape, blueshape);
			picJPanel.reDraw();
		}
	}//actionPerformed()

	/** The red, green and blue choosers are told apart by the spaces
	 * around their shape names.
	 */
	public void itemStateChanged( ItemEvent event) {
		// While the flag is set, item events are dropped and the set...Choice calls below skip
		// setSelectedIndex, so the chooser that raised this event is not re-selected from inside
		// its own handler.
		if (ignoreStateChangeItems) return;
		ignoreStateChangeItems=true;
		String arg = (String)((JComboBox)event.getSource()).getSelectedItem();
		// An item can match at most one of the three tests per index because the spacing differs;
		// for example " cross" matches only the blue test at i=2 and makes the blue leaf a cross.
		for (int i=0; i<Nshapes; i++){
			if (arg.equals( shape[i])) {
				setRedChoice( i);
				picJPanel.reDraw();
			}
			if (arg.equals( shape[i]+" ")) {
				greenshape=i;
				setGreenChoice( i);
				picJPanel.reDraw();
			}
			if (arg.equals( " "+shape[i])) {
				blueshape=i;
				setBlueChoice( i);
				picJPanel.reDraw();
			}
		}
		// The flag stays set through a 100 ms pause of the calling thread before it is cleared; an
		// interrupt just ends the pause early.
		try {Thread.sleep( 100);} catch ( InterruptedException e){} 		
		ignoreStateChangeItems=false;
	}//itemStateChanged()

	public void windowActivated( WindowEvent evt){}
	public void windowDeactivated( WindowEvent evt){}  
	public void windowOpened( WindowEvent evt){} 
	public void windowIconified( WindowEvent evt){}
	public void windowDeiconified( WindowEvent evt){} 
	/**
	 * Hiding rather than disposing keeps the frame, its choosers and myMark for later reuse.
	 */
	public void windowClosing( WindowEvent evt){
		setVisible(false);
	}  
	public void windowClosed( WindowEvent evt){}//windowListeners  

	/** Re-scale ONLY the frame itself by ratio.
	 */
	public void changeJPanelSize( double ratio) {
		int pwidth, pheight;
		pwidth = getSize().width;
		pheight = getSize().height;
		// Adding 0.4999 rounds to nearest except at exact halves, which round down; for example
		// height 135 with ratio 1.1 gives 148.5 and becomes 148.
		pwidth = (int)( ratio*pwidth + 0.4999);
		pheight = (int)( ratio*pheight + 0.4999);
		setSize(pwidth,pheight);
		show();
	}//changeJPanelSize()

	static void talk( String msg) { System.out.println(msg);}
}//MarkerShape() CLASS
