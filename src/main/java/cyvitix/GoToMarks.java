/*
 * Runs a control window for the picture panel's marks, with buttons to show or hide all marks,
 * report distances between marks, make the next mouse click select the nearest mark or move the
 * selected one, and jump to marks 1 to 10. actionPerformed dispatches by comparing each action
 * command with the label strings kept in fields, so a button's label and its string must change
 * together; adoptNewMarker does this for the move button. Mouse tasks go to the panel through
 * primeMouseForTask with one of two task codes. The panel's parent window is then shown and the
 * panel takes focus, so the next click lands there.
 */
package cyvitix;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;

class GoToMarks extends JFrame implements ActionListener, WindowListener {

	ShowPicJPanel picJPanel;
	int nomwidth = 160;
	int nomheight = 174;
	JButton click2PickMarker, click2MoveMarker, goToMarker, showHideMarks;
	/**
	 * These strings are both the button labels and the action commands that actionPerformed
	 * matches against.
	 */
	String showMarks = "show all marks", hideMarks = "hide all marks",
			pickStg = "next click selects mark", gotomark = "goto mark ", moveStg = "next click moves ";
	/**
	 * Field initializers run in textual order, so wmk must come before gobut, which uses it; the
	 * constructor drops it once every button exists.
	 */
	WidgetMaker wmk = new WidgetMaker(this);
	/**
	 * Indices 1 to 10 line up with mark numbers, and the constructor's loop places only those in
	 * the window.
	 */
	JButton[] gobut = { wmk.makeAJButton(new StringBuffer(gotomark).append("00").toString()),
			wmk.makeAJButton("1", 255, 255, 128), wmk.makeAJButton("2", 240, 255, 128),
			wmk.makeAJButton("3", 225, 255, 128), wmk.makeAJButton("4", 210, 255, 128),
			wmk.makeAJButton("5", 195, 255, 128), wmk.makeAJButton("6", 180, 255, 128),
			wmk.makeAJButton("7", 165, 255, 128), wmk.makeAJButton("8", 150, 255, 128),
			wmk.makeAJButton("9", 135, 255, 128), wmk.makeAJButton("10", 120, 255, 128) };
	RGBMarker myMark = null;
	int imyMark = 0;
	/**
	 * Task codes handed to picJPanel.primeMouseForTask to say what the next mouse click should do.
	 */
	static final int MOUSE_PICKS_A_MARK = 10;
	static final int MOUSE_MOVES_SELECTED_MARK = 11;

	public GoToMarks(ShowPicJPanel picJPanel) {
		super("goTo");
		this.picJPanel = picJPanel;
		getContentPane().setLayout(new BorderLayout());
		setSize(nomwidth, nomheight);
		int rr = 100, gg = 200, bb = 255;
		click2PickMarker = wmk.makeAJButton(pickStg);
		click2MoveMarker = wmk.makeAJButton(moveStg);
		showHideMarks = wmk.makeAJButton(showMarks);

		JPanel markerJPanel = new JPanel();
		markerJPanel.setLayout(new GridLayout(0, 1));
		markerJPanel.add(click2PickMarker);
		markerJPanel.add(click2MoveMarker);
		markerJPanel.add(showHideMarks);
		markerJPanel.add(wmk.makeAJButton("tell distance between marks"));

		JPanel goPan = new JPanel();
		goPan.setLayout(new GridLayout(0, 2));
		for (int i = 1; i < 11; i++) {
			// Replaces the labels "1" to "10" with "goto mark 1" to "goto mark 10", which is the
			// form that actionPerformed rebuilds and compares.
			gobut[i].setLabel(new StringBuffer(gotomark).append(i).toString());
			goPan.add(gobut[i]);
		}
		getContentPane().add("North", markerJPanel);
		getContentPane().add("Center", goPan);
		addWindowListener(this);
		wmk = null;
	}

	/**
	 * Reassigns moveStg along with the label, so the next press of the renamed button still
	 * matches in actionPerformed. iwh becomes part of the label.
	 */
	public void adoptNewMarker(int iwh, RGBMarker myMark) {
		this.myMark = myMark;
		moveStg = new StringBuffer("next click moves mark ").append(iwh).toString();
		click2MoveMarker.setText(moveStg);
		imyMark = iwh; // which one this Marker is for
	}

	public void windowActivated(WindowEvent e) {
	}

	public void windowDeactivated(WindowEvent e) {
	}

	public void windowOpened(WindowEvent e) {
	}

	public void windowIconified(WindowEvent e) {
	}

	public void windowDeiconified(WindowEvent e) {
	}

	public void windowClosing(WindowEvent e) {
		setVisible(false);
	}

	public void windowClosed(WindowEvent e) {
	}

	public void actionPerformed(ActionEvent event) {
		String arg = event.getActionCommand();
		// The same button toggles: its label swaps between the show and hide strings, so the next
		// press takes the other branch.
		if (arg.equals(showMarks)) {
			showHideMarks.setText(hideMarks);
			picJPanel.showHideMarks(true);
		}
		if (arg.equals(hideMarks)) {
			showHideMarks.setText(showMarks);
			picJPanel.showHideMarks(false);
		}
		if (arg.equals("tell distance between marks")) {
			picJPanel.measureMarks(-1);
			picJPanel.parent.show();
			picJPanel.requestFocus();
		}
		if (arg.equals(pickStg)) {
			talk("Next mouse click selects closest mark to mouse location");
			primeMouseForMarkers(MOUSE_PICKS_A_MARK);
		}
		if (arg.equals(moveStg)) {
			talk(new StringBuffer("Next mouse click moves ").append(picJPanel.curMarkString)
					.append(" to mouse location").toString());
			primeMouseForMarkers(MOUSE_MOVES_SELECTED_MARK);
		}
		// Rebuilds each "goto mark i" string to find which jump button was pressed, then passes
		// that mark number to the panel.
		for (int i = 1; i < 11; i++)
			if (arg.equals(new StringBuffer(gotomark).append(i).toString()))
				picJPanel.goToMarker(i);
	}

	private void primeMouseForMarkers(int whatTask) {
		if (picJPanel != null) {
			picJPanel.primeMouseForTask(whatTask);
			picJPanel.parent.show();
			picJPanel.requestFocus();
		}
	}

//	change JPanel dimensions
	public void changeJPanelSize(double ratio) {
		int pwidth = getSize().width;
		int pheight = getSize().height;
		pwidth = (int) (ratio * pwidth + 0.4999);
		pheight = (int) (ratio * pheight + 0.4999);
		setSize(pwidth, pheight);
		show();

	}

	static void talk(String stg) {
		System.out.println(stg);
	}

}
