/*
 * A Swing button panel that keeps a linked list of centrosome marks (CrossMark) hung off a root
 * node, and lets the user select, resize, move, add, delete, show, hide, save and reload them.
 * Each list walk starts at rootCross and steps to next before touching a node, so the root itself
 * is never drawn, written or measured. Click-driven buttons record a task code and prime the
 * picture panel. The panel later calls processMouseClick with the location, which acts only if no
 * other button was pressed in between. Every button press funnels through actionPerformed, and
 * most end with a redraw of the picture panel.
 */
package cyvitix;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JFrame;

class Centrosomes extends JFrame implements ActionListener, WindowListener {
    ShowPicJPanel picJPanel;
    /**
     * Starting frame size in pixels; changeJPanelSize scales the current size, not these values.
     */
    int nomwidth = 175;
    int nomheight = 238;

    // task codes telling processMouseClick what to do with the next mouse click
    static final int PICK_NEAREST_CENT = 70;
    static final int MOVE_SELECTED_CENT = 71;
    static final int ADD_NEW_CENT = 72;

    /**
     * Set true when a mouse task is primed and cleared by every button press, so a click that
     * arrives after another button is ignored.
     */
    boolean actOnIncomingMouseLocs = false;
    int zero[] = new int[3];
    /**
     * Head node of the list; an empty list is one whose root isLast.
     */
    CrossMark rootCross = null;
    /**
     * Target of the button actions; it equals rootCross when nothing is selected, e.g. after a
     * reload or on an empty list.
     */
    CrossMark selectedCross = null;

    public Centrosomes(ShowPicJPanel picJPanel) {
	super("Centrosome Locator");
	this.picJPanel = picJPanel;
	// Each later button shifts the colour by +10 red, -5 green and -10 blue, so the fourteenth
	// button ends at (230, 135, 125), still inside 0..255.
	int rr = 100;
	int gg = 200;
	int bb = 255;
	WidgetMaker wmk = new WidgetMaker(this);
	rootCross = new CrossMark(this);
	selectedCross = rootCross;
	// Zero rows with one column gives a single column that grows one row per button added.
	getContentPane().setLayout(new GridLayout(0, 1));
	setSize(nomwidth, nomheight);
	getContentPane().add(wmk.makeAJButton("add new centrosome at next click", rr, gg, bb));
	rr += 10; gg -= 5; bb -= 10;
	getContentPane().add(wmk.makeAJButton("shrink selected centrosome", rr, gg, bb));
	rr += 10; gg -= 5; bb -= 10;
	getContentPane().add(wmk.makeAJButton("enlarge selected centrosome", rr, gg, bb));
	rr += 10; gg -= 5; bb -= 10;
	getContentPane().add(wmk.makeAJButton("GoTo selected centrosome", rr, gg, bb));
	rr += 10; gg -= 5; bb -= 10;
	getContentPane().add(wmk.makeAJButton("select next centrosome", rr, gg, bb));
	rr += 10; gg -= 5; bb -= 10;
	getContentPane().add(wmk.makeAJButton("select previous centrosome", rr, gg, bb));
	rr += 10; gg -= 5; bb -= 10;
	getContentPane().add(wmk.makeAJButton("Select first centrosome", rr, gg, bb));
	rr += 10; gg -= 5; bb -= 10;
	getContentPane().add(wmk.makeAJButton("next click picks nearest cent", rr, gg, bb));
	rr += 10; gg -= 5; bb -= 10;
	getContentPane().add(wmk.makeAJButton("next click moves selected cent", rr, gg, bb));
	rr += 10; gg -= 5; bb -= 10;
	getContentPane().add(wmk.makeAJButton("show all centrosomes", rr, gg, bb));
	rr += 10; gg -= 5; bb -= 10;
	getContentPane().add(wmk.makeAJButton("hide all centrosomes", rr, gg, bb));
	rr += 10; gg -= 5; bb -= 10;
	getContentPane().add(wmk.makeAJButton("print shifts/centrosome data file", rr, gg, bb));
	rr += 10; gg -= 5; bb -= 10;
	getContentPane().add(wmk.makeAJButton("redraw", rr, gg, bb));
	rr += 10; gg -= 5; bb -= 10;
	getContentPane().add(wmk.makeAJButton("DELETE SELECTED CENTROSOME", rr, gg, bb));
	addWindowListener(this);
    }

    // these event handlers must be here (even if they do nothing!)
    // to implement WindowListener interface
    public void windowActivated(WindowEvent event){}
    public void windowDeactivated(WindowEvent event){}
    public void windowOpened(WindowEvent event){}
    public void windowIconified(WindowEvent event){}
    public void windowDeiconified(WindowEvent event){}
    /**
     * Hiding rather than disposing keeps the frame and its list alive, so it can be shown again.
     */
    public void windowClosing(WindowEvent event) {
	setVisible(false);
    }
    public void windowClosed(WindowEvent event){}
    // end of WindowListener interface handlers 


    public void writeCentrosomeListToDisk(ArchiveMarks disker) {
	int xyz[] = new int[3];
	CrossMark cm = rootCross;
	while (!cm.isLast()) {
	    cm = cm.next;
	    xyz = cm.tellAbsLocation();
	    // The Y axis is flipped against 511, so y = 100 is written as 411.
	    xyz[1] = 511 - xyz[1]; // reverse Y direction
	    int radius = cm.tellRadius();
	    String stg = "@sphere 1 "+xyz[0]+" "+xyz[1]+" "+xyz[2]+" "+radius;
	    disker.writeAString(stg);
	}
    }

    /**
     * When ifWrite is true, writes radius, x, y and z for each centrosome, numbered from 1.
     * Otherwise it clears the list and reads groups of four values until a stop value appears.
     */
    public void archiveCents(ArchiveMarks disker, boolean ifWrite) {
	int icent = 0;
	int xyz[] = new int[3];
	// Passed as the default to getNextFileDouble; a read is treated as failed when its int
	// truncation equals 77777.
	double badval = 77777.7;
	if (ifWrite) {
	    CrossMark cm = rootCross;
	    while (!cm.isLast()) {
		cm = cm.next;
		icent ++;
		xyz = cm.tellAbsLocation();
		int radius = cm.tellRadius();
		disker.writeNum((double)radius, " = radius of centrosome "+icent);
		disker.writeNum((double)xyz[0], " = x-coord of centrosome "+icent);
		disker.writeNum((double)xyz[1], " = y-coord of centrosome "+icent);
		disker.writeNum((double)xyz[2], " = z-coord of centrosome "+icent);
	    }
	} else {
	    talk("eliminating current centrosomes...");
	    deleteAllCentrosomes();
	    icent = 0;
	    boolean ifgood = true;
	    // cm starts at the fresh root made by deleteAllCentrosomes, and each insert follows the
	    // previous one, so file order is kept.
	    CrossMark cm = rootCross;
	    ifgood = true;
	    while (ifgood) {
		int radius = (int) disker.getNextFileDouble(badval);
		// A radius of -7777 also ends reading; a group cut short after its radius is dropped
		// rather than inserted.
		if ((radius==(int)badval) || (radius==-7777))
		    ifgood = false;
		talk("got radius == "+radius);
		if (ifgood) {
		    xyz[0] = (int) disker.getNextFileDouble(badval);
		    if (xyz[0]==(int)badval)
			ifgood = false;
		}
		if (ifgood) {
		    xyz[1] = (int) disker.getNextFileDouble(badval);
		    if (xyz[1]==(int)badval)
			ifgood = false;
		}
		if (ifgood) {
		    xyz[2] = (int) disker.getNextFileDouble(badval);
		    if (xyz[2]==(int)badval)
			ifgood = false;
		}
		if (ifgood) {
		    selectedCross = cm.insertNewCrossMark(xyz, radius, this);
		    cm = selectedCross;
		    cm.appear();
		    cm.tellStats();
		    icent++;
		}
	    }
	    talk("Recovered "+icent+" centrosomes");
	    // After a load nothing is selected; the marks are then made visible.
	    selectedCross = rootCross;
	    showAllCents();
	}
    }
    /**
     * Draws every mark in green, then draws the selected one on top in magenta; with an empty list
     * the root gets the highlight call.
     */
    public void drawCents(Graphics g, int xorg, int yorg) {
	CrossMark cm = rootCross;
	g.setColor(Color.green);
	while (!cm.isLast()) {
	    cm = cm.next;
	    cm.draw(g, xorg, yorg);
	}
	g.setColor(Color.magenta);
	selectedCross.highlight(g, xorg, yorg);
    }
    /**
     * Walks to the tail, then repeatedly follows what excise returns until it reaches the root,
     * and finally replaces the root with a new one.
     */
    public void deleteAllCentrosomes() {
	CrossMark cm = rootCross;
	while (!cm.isLast())
	    cm = cm.next;
	while (!cm.isListRoot())
	    cm = cm.excise();
	rootCross = new CrossMark(this);
    }
    public void hideAllCents() {
	CrossMark cm = rootCross;
	while (!cm.isLast()) {
	    cm = cm.next;
	    cm.disappear();
	}
    }
    public void showAllCents() {
	CrossMark cm = rootCross;
	while (!cm.isLast()) {
	    cm = cm.next;
	    cm.appear();
	}
    }
    /**
     * Hands the task code and this object to the panel, then brings the panel's parent forward and
     * focuses the panel so the next click lands there. With a null panel only the flag is set.
     */
    private void primeMouseForCentrosomes(int whatTask) { 
	actOnIncomingMouseLocs = true;
	if (picJPanel != null) {
	    picJPanel.primeMouseForTask(whatTask, this);
	    picJPanel.parent.show();
	    picJPanel.requestFocus();
	}
    }
    /**
     * Linear scan from a start distance of 777777.0. It returns rootCross when the list is empty
     * or every mark lies at least that far away.
     */
    public CrossMark nearestCentTo(int xyz[]) {
	CrossMark cm = rootCross;
	double dist = 777777.0;
	CrossMark ClosestCrossMark = cm;
	while (!cm.isLast()) {
	    cm = cm.next;
	    double dst = cm.distanceTo(xyz);
	    if (dst<dist) {
		dist = dst;
		ClosestCrossMark = cm;
	    }
	}
	return ClosestCrossMark;
    }
    public void processMouseClick(double mouseLoc[], int doWhat) {
	talk("mouse loc came back as ("+mouseLoc[0]+", "+mouseLoc[1]+", "+mouseLoc[2]+")");
	// Adding .499 before truncation rounds up only past .501, e.g. 3.5 gives 3 and 3.502 gives 4.
	int xyz[] = {(int) (mouseLoc[0]+.499), (int) (mouseLoc[1]+.499), 
		     (int) (mouseLoc[2]+.499)};
	if (actOnIncomingMouseLocs) { // user has not yet issued another directive
	    switch(doWhat) {
	    case PICK_NEAREST_CENT:
		selectedCross = nearestCentTo(xyz);
		selectedCross.appear();
		reDraw();
		break;
	    case MOVE_SELECTED_CENT:
		selectedCross.moveTo(xyz);
		reDraw();
		break;
	    case ADD_NEW_CENT:
		// The new mark gets radius 10, goes right after the current selection and becomes the
		// selection.
		selectedCross = selectedCross.insertNewCrossMark(xyz, 10, this);
		selectedCross.appear();
		reDraw();
		break;
	    }
	} else { // expired because the user has pressed another button since
	    talk("No action taken by Centrosome Locator because mouse news arrived too late");
	}
    }
    /**
     * Each command string is matched against the button labels set in the constructor, so a
     * renamed label needs the same change here. Clearing the flag first expires any click still
     * pending.
     */
    public void actionPerformed(ActionEvent event) {
	String arg = event.getActionCommand();
	actOnIncomingMouseLocs = false; 
	if (arg.equals("GoTo selected centrosome")) {
	    if (selectedCross.isListRoot() )
		talk("there is no centrosome to go to yet");
	    else {
		selectedCross.appear();
		// Jumps the picture panel to the section given by the mark's z coordinate.
		picJPanel.gotosection(selectedCross.tellAbsLocation()[2]);
	    }
	}
	if (arg.equals("Select first centrosome")) {
	    if (rootCross.isLast()) {
		selectedCross = rootCross;
		talk("there are no centrosomes yet");
	    } else
		selectedCross = rootCross.next;
	    selectedCross.appear();
	    selectedCross.tellStats();
	    reDraw();
	}
	if (arg.equals("shrink selected centrosome")) {
	    selectedCross.shrink();
	    reDraw();
	}
	if (arg.equals("enlarge selected centrosome")) {
	    selectedCross.grow();
	    reDraw();
	}
	if (arg.equals("select next centrosome")) {
	    // At the tail the selection stays put, but it is still shown and reported.
	    if (selectedCross.isLast())
		talk("you are at the last centrosome");
	    else
		selectedCross = selectedCross.next;
	    selectedCross.appear();
	    selectedCross.tellStats();
	    reDraw();
	}
	if (arg.equals("select previous centrosome")) {
	    if (selectedCross.isFirst()) 
		talk("there is no previous centrosome");
	    else
		selectedCross = selectedCross.prior;
	    selectedCross.appear();
	    selectedCross.tellStats();
	    reDraw();
	}
	if (arg.equals("DELETE SELECTED CENTROSOME")) {
	    // The selection moves to whatever node excise returns.
	    selectedCross = selectedCross.excise();
	    selectedCross.appear();
	    reDraw();
	}
	if (arg.equals("redraw")) {
	    reDraw();
	}
	if (arg.equals("add new centrosome at next click")) {
	    talk("add new centrosome at next mouse click");
	    primeMouseForCentrosomes(ADD_NEW_CENT); 
	}
	if (arg.equals("next click picks nearest cent")) {
	    talk("next mouse picks nearest centrosome");
	    primeMouseForCentrosomes(PICK_NEAREST_CENT); 
	}
	if (arg.equals("next click moves selected cent")) {
	    talk("next mouse relocates selected centrosome");
	    primeMouseForCentrosomes(MOVE_SELECTED_CENT); 
	}
	if (arg.equals("print shifts/centrosome data file")) {
	    ArchiveMarks disker = new ArchiveMarks();
	    // Passes this object along with the current stack's X, Y and Z shift arrays to the writer.
	    disker.writeCentrosomeList(this, picJPanel.curStack.Xshifts,
				       picJPanel.curStack.Yshifts, picJPanel.curStack.Zshifts);
	    disker = null;
	    talk("print file with shifts/centrosome data");
	}
	if (arg.equals("hide all centrosomes")) {
	    hideAllCents();
	    reDraw();
	}
	if (arg.equals("show all centrosomes")) {
	    showAllCents();
	    reDraw();
	}
    }
    private void reDraw() {
	picJPanel.reDraw();
    }
    /**
     * Scales the frame size and rounds it, e.g. a width of 175 at ratio 1.5 gives 262.5 + .4999,
     * which truncates to 262.
     */
    public void changeJPanelSize(double ratio) {
	int pwidth = getSize().width;
	int pheight = getSize().height;
	pwidth = (int) (ratio*pwidth+.4999);
	pheight = (int) (ratio*pheight+.4999);
	setSize(pwidth, pheight);
	show();
    }
    /**
     * Status messages go to standard output.
     */
    static void talk(String stg) {
	System.out.println(stg);
    }
}
