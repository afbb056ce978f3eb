/*
 * A small control window drives a ShowPicJPanel through three rows of buttons, one row each for
 * the red, green and blue channels. actionPerformed picks its action from the button's label text.
 * For that reason the green labels end in a space and the blue labels start with one, so each row
 * stays distinct. The arrow and Z buttons shift that channel by one step. The mode button toggles
 * a per-channel flag, and all three flags are pushed to the panel. The last button in each row
 * either jumps to the section holding the current marker's leaf or makes the next mouse click move
 * that leaf. adoptNewMarker sets the marker and rewrites the labels so they keep matching the
 * strings actionPerformed compares against.
 */
package cyvitix;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;

class MoveMarksAndSections extends JFrame implements ActionListener, WindowListener {
    /**
     * Starting frame size in pixels; changeJPanelSize later scales the current size, not these
     * values.
     */
    int nomwidth = 240;
    int nomheight = 122;
    ShowPicJPanel picJPanel;

    String markMoves = "mark moves";
    String sectMoves = "sect moves";
    /**
     * Marker tags: the short form goes into button labels and the long form into console messages.
     * After adoptNewMarker(3, m) they are "m3" and "mark3", and the red go-to label reads "go to
     * m3".
     */
    String curMarkStg = "m0";
    String curMarkString = "mark0";
    String click2MoveStg = "clik2mv ";
    String click2Go = "go to ";

    /**
     * Per-channel mode flags, always sent together to the panel. A true flag pairs with the labels
     * "mark moves" and "clik2mv m<n>"; false pairs with "sect moves" and "go to m<n>".
     */
    boolean redJButtonsMoveMark = false;
    boolean greenJButtonsMoveMark = false;
    boolean blueJButtonsMoveMark = false;

    JButton rwhatMoves;
    JButton gwhatMoves;
    JButton bwhatMoves;
    JButton rwhatClickdoes;
    JButton gwhatClickdoes;
    JButton bwhatClickdoes;
    /**
     * Marker whose leaf locations the go-to buttons read; null until adoptNewMarker runs.
     */
    RGBMarker myMark = null;
    int imyMark = 0;

    /**
     * Task codes for picJPanel.primeMouseForTask; the click-to-move buttons send the leaf codes
     * 18, 19 and 20, one per channel.
     */
    static final int GOTO_SLICE_DLOG = 2;
    static final int MOUSE_PICKS_A_MARK = 10;
    static final int MOUSE_MOVES_SELECTED_MARK = 11;
    static final int MOUSE_REPORTS_LOCATION_COLORS = 12;
    static final int MOUSE_MOVES_RED_SELECTED_LEAF = 18;
    static final int MOUSE_MOVES_GREEN_SELECTED_LEAF = 19;
    static final int MOUSE_MOVES_BLUE_SELECTED_LEAF = 20;
    static final int MOUSE_PICKS_MEASURE_MARK_1 = 21;
    static final int MOUSE_PICKS_MEASURE_MARK_2 = 22;
    static final int PICK_NEAREST_CENT = 70;
    static final int MOVE_SELECTED_CENT = 71;
    static final int ADD_NEW_CENT = 72;

    public MoveMarksAndSections(ShowPicJPanel picJPanel) {
	super("move marks/sections");
	this.picJPanel = picJPanel;
	Color myBlue = new Color(150, 150, 255);
	getContentPane().setLayout(new BorderLayout());
	setSize(nomwidth, nomheight);
	setBackground(myBlue);

	WidgetMaker wmk = new WidgetMaker(this);

	JPanel buttonJPanel = new JPanel();    // stacks the red, green and blue panels
	buttonJPanel.setLayout(new GridLayout(0, 1));  // 1 column, as many rows as necessary

	JPanel redPan = new JPanel();
	// When the row count is nonzero, GridLayout derives the columns from the number of components.
	// So these eight buttons form 2 rows of 4, as in the blue panel, despite the different column
	// arguments. The top row is up, left, minus Z and the mode button; the bottom row is down,
	// right, plus Z and the click button.
	redPan.setLayout(new GridLayout(2, 6));
	redPan.setBackground(Color.red);
	rwhatClickdoes = wmk.makeAJButton(click2Go + curMarkStg, Color.red);
	rwhatMoves = wmk.makeAJButton(sectMoves, Color.red);
	redPan.add(wmk.makeAJButton("up", Color.red));
	redPan.add(wmk.makeAJButton("<--", Color.red));
	redPan.add(wmk.makeAJButton("--Z", Color.red));
	redPan.add(rwhatMoves);
	redPan.add(wmk.makeAJButton("down", Color.red));
	redPan.add(wmk.makeAJButton("-->", Color.red));
	redPan.add(wmk.makeAJButton("++Z", Color.red));
	redPan.add(rwhatClickdoes);

	JPanel greenPan = new JPanel();
	greenPan.setLayout(new GridLayout(2, 6));
	greenPan.setBackground(Color.green);
	// The visible words match the red row, but the trailing space sends these buttons to the green
	// branches of actionPerformed.
	gwhatMoves = wmk.makeAJButton(sectMoves + " ", Color.green);
	gwhatClickdoes = wmk.makeAJButton(click2Go + curMarkStg + " ", Color.green);
	greenPan.add(wmk.makeAJButton("up " , Color.green));
	greenPan.add(wmk.makeAJButton("<-- " , Color.green));
	greenPan.add(wmk.makeAJButton("--Z " , Color.green));
	greenPan.add(gwhatMoves);
	greenPan.add(wmk.makeAJButton("down " , Color.green));
	greenPan.add(wmk.makeAJButton("--> " , Color.green));
	greenPan.add(wmk.makeAJButton("++Z " , Color.green));
	greenPan.add(gwhatClickdoes);

	JPanel bluePan = new JPanel();
	bluePan.setLayout(new GridLayout(2,4));
	bluePan.setBackground(myBlue);
	bwhatMoves = wmk.makeAJButton(" " + sectMoves, myBlue);
	bwhatClickdoes = wmk.makeAJButton(" " + click2Go + curMarkStg, myBlue);
	bluePan.add(wmk.makeAJButton(" up",           myBlue));
	bluePan.add(wmk.makeAJButton(" <--",          myBlue));
	bluePan.add(wmk.makeAJButton(" --Z",          myBlue));
	bluePan.add(bwhatMoves);
	bluePan.add(wmk.makeAJButton(" down",            myBlue));
	bluePan.add(wmk.makeAJButton(" -->",             myBlue));
	bluePan.add(wmk.makeAJButton(" ++Z",             myBlue));
	bluePan.add(bwhatClickdoes);

	buttonJPanel.add(redPan);
	buttonJPanel.add(greenPan);
	buttonJPanel.add(bluePan);
	getContentPane().add("Center", buttonJPanel);

	// Closing only hides this frame; see windowClosing.
	addWindowListener(this);
    }

    /**
     * Scales the current size by ratio, adding 0.4999 before truncating, so an exact half rounds
     * down. For example, ratio 1.25 turns 240 by 122 into 300 by 152, because 152.5 + 0.4999
     * truncates to 152.
     */
    public void changeJPanelSize(double ratio) {
	int pwidth = getSize().width;
	int pheight = getSize().height;
	pwidth = (int) ((ratio * pwidth) + 0.4999);
	pheight = (int) ((ratio * pheight) + 0.4999);
	setSize(pwidth, pheight);
	show();
    }

    /**
     * Sets the panel's mouse task, brings the panel's parent window forward and gives the panel
     * focus so the next click lands there. Does nothing when no panel is attached.
     */
    private void primeMouseToMoveSectionsAndMarks(int whatTask) {
	if ( picJPanel != null ) {
	    picJPanel.primeMouseForTask(whatTask);
	    picJPanel.parent.show();
	    picJPanel.requestFocus();
	}
    }

    /**
     * Switches to marker iwh and relabels each row's mode and click buttons according to that
     * row's current flag. This keeps every label equal to the text actionPerformed builds from the
     * new curMarkStg; otherwise a label such as "go to m0" would stop matching once the tag
     * changed.
     */
    public void adoptNewMarker(int iwh, RGBMarker myMark) {
	this.myMark = myMark;
	curMarkStg = "m" + iwh; 
	curMarkString = "mark" + iwh;
	imyMark = iwh;
	if ( redJButtonsMoveMark ) {
	    rwhatMoves.setLabel(markMoves);
	    rwhatClickdoes.setText(click2MoveStg + curMarkStg);
	}
	else {
	    rwhatMoves.setText(sectMoves);
	    rwhatClickdoes.setText(click2Go + curMarkStg);
	}
	if ( greenJButtonsMoveMark ) {
	    gwhatMoves.setText(markMoves + " ");
	    gwhatClickdoes.setText(click2MoveStg + curMarkStg + " ");
	}
	else {
	    gwhatMoves.setText(sectMoves + " ");
	    gwhatClickdoes.setText(click2Go + curMarkStg + " ");
	}
	if ( blueJButtonsMoveMark ) {
	    bwhatMoves.setText(" " + markMoves);
	    bwhatClickdoes.setText(" " + click2MoveStg + curMarkStg);
	}
	else {
	    bwhatMoves.setText(" " + sectMoves);
	    bwhatClickdoes.setText(" " + click2Go + curMarkStg);
	}
    }

    public void windowActivated(WindowEvent event) {
    }

    public void windowDeactivated(WindowEvent event) {
    }

    public void windowOpened(WindowEvent event) {
    }

    public void windowIconified(WindowEvent event) {
    }

    public void windowDeiconified(WindowEvent event) {
    }

    /**
     * Hides rather than disposes, so the frame keeps its flags and labels and can be shown again.
     */
    public void windowClosing(WindowEvent event) {
	setVisible(false);
    }

    public void windowClosed(WindowEvent event) {
    }
	
    /**
     * Tests the action command against each label in turn. All labels differ, so at most one
     * branch runs. Labels changed inside a branch do not affect later tests, which all compare the
     * original command.
     */
    public void actionPerformed(ActionEvent event) {
	int rz, gz, bz;
	String arg = event.getActionCommand();

	/* switch on label of Button or JMenuItem */
	if (arg.equals("-->")) {
	    // Shift arguments are x, y and z steps; "up" passes -1 for y and "down" passes +1.
	    picJPanel.redShift(1, 0, 0);
	}
	if (arg.equals("<--")) {
	    picJPanel.redShift(-1, 0, 0);
	}
	if (arg.equals("up")) {
	    picJPanel.redShift(0, -1, 0);
	}
	if (arg.equals("down")) {
	    picJPanel.redShift(0, 1, 0);
	}
	if (arg.equals("++Z")) {
	    picJPanel.redShift(0, 0, 1);
	}
	if (arg.equals("--Z")) {
	    picJPanel.redShift(0, 0, -1);
	}
	if (arg.equals("--> ")) {
	    picJPanel.greenShift(1, 0, 0);
	}
	if (arg.equals("<-- ")) {
	    picJPanel.greenShift(-1, 0, 0);
	}
	if (arg.equals("up ")) {
	    picJPanel.greenShift(0, -1, 0);
	}
	if (arg.equals("down ")) {
	    picJPanel.greenShift(0, 1, 0);
	}
	if (arg.equals("++Z ")) {
	    picJPanel.greenShift(0, 0, 1);
	}
	if (arg.equals("--Z ")) {
	    picJPanel.greenShift(0, 0, -1);
	}
	if (arg.equals(" -->")) {
	    picJPanel.blueShift(1, 0, 0);
	}
	if (arg.equals(" <--")) {
	    picJPanel.blueShift(-1, 0, 0);
	}
	if (arg.equals(" up")) {
	    picJPanel.blueShift(0, -1, 0);
	}
	if (arg.equals(" down")) {
	    picJPanel.blueShift(0, 1, 0);
	}
	if (arg.equals(" ++Z")) {
	    picJPanel.blueShift(0, 0, 1);
	}
	if (arg.equals(" --Z")) {
	    picJPanel.blueShift(0, 0, -1);
	}

	// Mode toggle: "mark moves" clears the red flag and restores the section labels, while "sect
	// moves" below sets the flag. Either way all three flags go to the panel.
	if (arg.equals(markMoves)) {
	     redJButtonsMoveMark = false;
	     picJPanel.setMoveSectionsOrMarkFlags(redJButtonsMoveMark,
						  greenJButtonsMoveMark,
						  blueJButtonsMoveMark);
	     rwhatMoves.setText(sectMoves);
	     rwhatClickdoes.setText(click2Go + curMarkStg);
	}
	// Element 2 of the red leaf's location, cast to int, is taken as the section to show
	// (tellAbsLoc takes 0 for red, 1 for green, 2 for blue). myMark must have been set by
	// adoptNewMarker first.
	if (arg.equals(click2Go + curMarkStg)) {
	    rz = (int) myMark.tellAbsLoc(0)[2];
	    talk("Red leaf of " + curMarkString + " is in section " + rz);
	    picJPanel.curStack.showAJFrame(rz);
	}
	if (arg.equals(sectMoves)) { 
	     redJButtonsMoveMark = true;
	     picJPanel.setMoveSectionsOrMarkFlags(redJButtonsMoveMark,
  						    greenJButtonsMoveMark,
						    blueJButtonsMoveMark);
	     rwhatMoves.setText(markMoves);
	     rwhatClickdoes.setText(click2MoveStg + curMarkStg);
	}
	// This label appears only while the red flag is true. The branch sets the flag again and arms
	// the panel so its next mouse click moves the red leaf.
	if (arg.equals(click2MoveStg + curMarkStg)){
	     redJButtonsMoveMark = true;
	     picJPanel.setMoveSectionsOrMarkFlags(redJButtonsMoveMark,
						  greenJButtonsMoveMark,
						  blueJButtonsMoveMark);
	     talk("next mouse click moves red leaf of " + curMarkString);
	     picJPanel.primeMouseForTask(MOUSE_MOVES_RED_SELECTED_LEAF);
	}

	// The green branches mirror the red ones, using labels with a trailing space.
	if (arg.equals(markMoves + " ")) {
	     greenJButtonsMoveMark = false;
	     picJPanel.setMoveSectionsOrMarkFlags(redJButtonsMoveMark,
						  greenJButtonsMoveMark,
						  blueJButtonsMoveMark);
	     gwhatMoves.setText(sectMoves + " ");
	     gwhatClickdoes.setText(click2Go + curMarkStg + " "); 
	}
	if (arg.equals(click2Go + curMarkStg + " ")) {
	    gz = (int) myMark.tellAbsLoc(1)[2];
	    talk("Green leaf of " + curMarkString + " is in section " + gz);
	    picJPanel.curStack.showAJFrame(gz);
	}
	if (arg.equals(sectMoves + " ")) { 
	     greenJButtonsMoveMark = true;
	     picJPanel.setMoveSectionsOrMarkFlags(redJButtonsMoveMark,
						  greenJButtonsMoveMark,
						  blueJButtonsMoveMark);
	     gwhatMoves.setText(markMoves + " ");
	     gwhatClickdoes.setText(click2MoveStg + curMarkStg + " ");
	}
	if (arg.equals(click2MoveStg + curMarkStg + " ")){
	     greenJButtonsMoveMark = true;
	     picJPanel.setMoveSectionsOrMarkFlags(redJButtonsMoveMark,
						  greenJButtonsMoveMark,
						  blueJButtonsMoveMark);
	     talk("next mouse click moves green leaf of " + curMarkString);
	     picJPanel.primeMouseForTask(MOUSE_MOVES_GREEN_SELECTED_LEAF);
	}

	// The blue branches mirror the red ones, using labels with a leading space.
	if (arg.equals(" " + markMoves)) {
	     blueJButtonsMoveMark = false;
	     picJPanel.setMoveSectionsOrMarkFlags(redJButtonsMoveMark,
						  greenJButtonsMoveMark,
						  blueJButtonsMoveMark);
	     bwhatMoves.setText(" " + sectMoves);
	     bwhatClickdoes.setText(" " + click2Go + curMarkStg); 
	}
	if (arg.equals(" " + click2Go + curMarkStg)) {
	    bz = (int) myMark.tellAbsLoc(2)[2];
	    talk("Blue leaf of " + curMarkString + " is in section " + bz);
	    picJPanel.curStack.showAJFrame(bz);
	}
	if (arg.equals(" " + sectMoves)) { 
	     blueJButtonsMoveMark = true;
	     picJPanel.setMoveSectionsOrMarkFlags(redJButtonsMoveMark,
						  greenJButtonsMoveMark,
						  blueJButtonsMoveMark);
	     bwhatMoves.setText(" " + markMoves);
	     bwhatClickdoes.setText(" " + click2MoveStg + curMarkStg);
	}
	if (arg.equals(" " + click2MoveStg + curMarkStg)){
	     blueJButtonsMoveMark = true;
	     picJPanel.setMoveSectionsOrMarkFlags(redJButtonsMoveMark,
						  greenJButtonsMoveMark,
						  blueJButtonsMoveMark);
	     talk("next mouse click moves blue leaf of " + curMarkString);
	     picJPanel.primeMouseForTask(MOUSE_MOVES_BLUE_SELECTED_LEAF);
	}
     }

    /**
     * Same steps as primeMouseToMoveSectionsAndMarks: set the task, raise the parent window, focus
     * the panel, and skip everything when there is no panel.
     */
    private void primeMouseForMarkers(int whatTask) {
	if ( picJPanel != null ) {
	    picJPanel.primeMouseForTask(whatTask);
	    picJPanel.parent.show();
	    picJPanel.requestFocus();
	}
    }

    /**
     * Prints to standard output; carries the go-to section number and the click-to-move notices.
     */
    static void talk(String stg) {
	System.out.println(stg);
    }

}


/** end of class MoveMarksAndSections  */
