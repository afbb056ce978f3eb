/*
 * Shows a small window of ten lettered buttons, each paired with an editable text field holding a
 * frame number. Pressing a button reads its field, clamps the number to the current stack's frame
 * count, writes the clamped value back, and asks the picture panel to go to that frame. The
 * constructor seeds the fields with evenly spaced frames from 0 to maxframes - 1 and tints each
 * button and field pair with a colour that shifts step by step. archiveHotSpots saves the ten
 * fields through an ArchiveMarks object in the order A to J, or reads them back in that same
 * order. Closing the window only hides it.
 */
package cyvitix;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;

class GoToHotSpots extends JFrame implements ActionListener, WindowListener {

	ShowPicJPanel picJPanel;
	/**
	 * Starting window size in pixels; changeJPanelSize later scales the current size, not these
	 * values.
	 */
	int nomwidth = 75;
	int nomheight = 170;
	JTextField sectA, sectB, sectC, sectD, sectE, sectF, sectG, sectH, sectI, sectJ;

	public GoToHotSpots(ShowPicJPanel picJPanel, int maxframes) {
		super("GoTo Section");
		this.picJPanel = picJPanel;
		double inc = maxframes / 9.0;
		double aspot = 0;
		WidgetMaker wmk = new WidgetMaker(this);
		// Each pair's colour starts at (130,255,130) and shifts by +10 red, -10 green and +7 blue
		// per step, so pair J ends at (220,165,193), still within 0 to 255.
		int rr = 130, gg = 255, bb = 130;
		getContentPane().setLayout(new BorderLayout());
		setSize(nomwidth, nomheight);
		JPanel goPan = new JPanel();
		String stg = new StringBuffer().append((int) aspot).toString();
		aspot = aspot + inc;
		sectA = wmk.makeAJTextField(stg, 4, rr, gg, bb);
		rr += 10;
		gg -= 10;
		bb += 7;
		stg = new StringBuffer().append((int) aspot).toString();
		aspot = aspot + inc;
		sectB = wmk.makeAJTextField(stg, 4, rr, gg, bb);
		rr += 10;
		gg -= 10;
		bb += 7;
		stg = new StringBuffer().append((int) aspot).toString();
		aspot = aspot + inc;
		sectC = wmk.makeAJTextField(stg, 4, rr, gg, bb);
		rr += 10;
		gg -= 10;
		bb += 7;
		stg = new StringBuffer().append((int) aspot).toString();
		aspot = aspot + inc;
		sectD = wmk.makeAJTextField(stg, 4, rr, gg, bb);
		rr += 10;
		gg -= 10;
		bb += 7;
		stg = new StringBuffer().append((int) aspot).toString();
		aspot = aspot + inc;
		sectE = wmk.makeAJTextField(stg, 4, rr, gg, bb);
		rr += 10;
		gg -= 10;
		bb += 7;
		stg = new StringBuffer().append((int) aspot).toString();
		aspot = aspot + inc;
		sectF = wmk.makeAJTextField(stg, 4, rr, gg, bb);
		rr += 10;
		gg -= 10;
		bb += 7;
		stg = new StringBuffer().append((int) aspot).toString();
		aspot = aspot + inc;
		sectG = wmk.makeAJTextField(stg, 4, rr, gg, bb);
		rr += 10;
		gg -= 10;
		bb += 7;
		stg = new StringBuffer().append((int) aspot).toString();
		aspot = aspot + inc;
		sectH = wmk.makeAJTextField(stg, 4, rr, gg, bb);
		rr += 10;
		gg -= 10;
		bb += 7;
		stg = new StringBuffer().append((int) aspot).toString();
		aspot = aspot + inc;
		sectI = wmk.makeAJTextField(stg, 4, rr, gg, bb);
		rr += 10;
		gg -= 10;
		bb += 7;
		// J is not taken from aspot, since 9 * inc would equal maxframes, one past the last frame;
		// it is set to the last index directly.
		stg = new StringBuffer().append(maxframes - 1).toString();
		sectJ = wmk.makeAJTextField(stg, 4, rr, gg, bb);

		// Zero rows means any number of rows in two columns, so each row holds a button followed
		// by its field.
		goPan.setLayout(new GridLayout(0, 2));
		// The colour sequence restarts so that each button matches the tint of the field beside
		// it.
		rr = 130;
		gg = 255;
		bb = 130;
		goPan.add(wmk.makeAJButton("A", rr, gg, bb));
		goPan.add(sectA);
		rr += 10;
		gg -= 10;
		bb += 7;
		goPan.add(wmk.makeAJButton("B", rr, gg, bb));
		goPan.add(sectB);
		rr += 10;
		gg -= 10;
		bb += 7;
		goPan.add(wmk.makeAJButton("C", rr, gg, bb));
		goPan.add(sectC);
		rr += 10;
		gg -= 10;
		bb += 7;
		goPan.add(wmk.makeAJButton("D", rr, gg, bb));
		goPan.add(sectD);
		rr += 10;
		gg -= 10;
		bb += 7;
		goPan.add(wmk.makeAJButton("E", rr, gg, bb));
		goPan.add(sectE);
		rr += 10;
		gg -= 10;
		bb += 7;
		goPan.add(wmk.makeAJButton("F", rr, gg, bb));
		goPan.add(sectF);
		rr += 10;
		gg -= 10;
		bb += 7;
		goPan.add(wmk.makeAJButton("G", rr, gg, bb));
		goPan.add(sectG);
		rr += 10;
		gg -= 10;
		bb += 7;
		goPan.add(wmk.makeAJButton("H", rr, gg, bb));
		goPan.add(sectH);
		rr += 10;
		gg -= 10;
		bb += 7;
		goPan.add(wmk.makeAJButton("I", rr, gg, bb));
		goPan.add(sectI);
		rr += 10;
		gg -= 10;
		bb += 7;
		goPan.add(wmk.makeAJButton("J", rr, gg, bb));
		goPan.add(sectJ);
		getContentPane().add("Center", goPan);
		// Registers this frame so that windowClosing hides the window instead of leaving it open.
		addWindowListener(this);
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

	/**
	 * getSpot clamps the field and rewrites its text before the panel is told where to go, so the
	 * field and the frame shown agree.
	 */
	public void jumpTo(JTextField sect) {
		int jmp = getSpot(sect);
		picJPanel.gotosection(jmp);
	}

	public int getSpot(JTextField sect) {
		// Parsing as a double accepts "12.7" and truncates it to 12. Text that is not a number
		// is read as 0. The clamped result is written back to the field.
		int jmp;
		try {
			jmp = (int) (Double.valueOf(sect.getText()).doubleValue());
		} catch (NumberFormatException e) {
			jmp = 0;
		}
		// For example, with NJFrames 50, the text "-3" becomes 0 and "75" becomes 49.
		if (jmp < 0)
			jmp = 0;
		// The bound is the frame count of the panel's current stack, not the maxframes given to
		// the constructor.
		if (jmp >= picJPanel.curStack.NJFrames)
			jmp = picJPanel.curStack.NJFrames - 1;
		sect.setText(new StringBuffer().append(jmp).toString());
		return jmp;
	}

	/**
	 * Applies the same clamping as getSpot to a number already in hand; used when loading saved
	 * spots.
	 */
	public void setSpot(JTextField sect, int jmp) {
		if (jmp < 0)
			jmp = 0;
		if (jmp >= picJPanel.curStack.NJFrames)
			jmp = picJPanel.curStack.NJFrames - 1;
		sect.setText(new StringBuffer().append(jmp).toString());
	}

	/**
	 * Action commands are the button labels "A" to "J". Each test is independent, and at most one
	 * can match.
	 */
	public void actionPerformed(ActionEvent event) {
		String arg = event.getActionCommand();
		if (arg.equals("A"))
			jumpTo(sectA);
		if (arg.equals("B"))
			jumpTo(sectB);
		if (arg.equals("C"))
			jumpTo(sectC);
		if (arg.equals("D"))
			jumpTo(sectD);
		if (arg.equals("E"))
			jumpTo(sectE);
		if (arg.equals("F"))
			jumpTo(sectF);
		if (arg.equals("G"))
			jumpTo(sectG);
		if (arg.equals("H"))
			jumpTo(sectH);
		if (arg.equals("I"))
			jumpTo(sectI);
		if (arg.equals("J"))
			jumpTo(sectJ);
	}

	/**
	 * When writing, each field goes through getSpot first, so a clamped value is saved and also
	 * shown. When reading, each number is truncated to an int and clamped by setSpot. Both
	 * branches walk A to J in the same order, and the file has no labels to match on, so the two
	 * orders must stay aligned.
	 */
	public void archiveHotSpots(ArchiveMarks disker, boolean ifWrite) {
		double spot, badval = 77777.7;
		int ispot;
		if (ifWrite) {
			spot = getSpot(sectA);
			disker.writeNum(spot, " = section A hot spot");
			spot = getSpot(sectB);
			disker.writeNum(spot, " = section B hot spot");
			spot = getSpot(sectC);
			disker.writeNum(spot, " = section C hot spot");
			spot = getSpot(sectD);
			disker.writeNum(spot, " = section D hot spot");
			spot = getSpot(sectE);
			disker.writeNum(spot, " = section E hot spot");
			spot = getSpot(sectF);
			disker.writeNum(spot, " = section F hot spot");
			spot = getSpot(sectG);
			disker.writeNum(spot, " = section G hot spot");
			spot = getSpot(sectH);
			disker.writeNum(spot, " = section H hot spot");
			spot = getSpot(sectI);
			disker.writeNum(spot, " = section I hot spot");
			spot = getSpot(sectJ);
			disker.writeNum(spot, " = sectionJ  hot spot");
		} else {
			ispot = (int) disker.getNextFileDouble(badval);
			setSpot(sectA, ispot);
			ispot = (int) disker.getNextFileDouble(badval);
			setSpot(sectB, ispot);
			ispot = (int) disker.getNextFileDouble(badval);
			setSpot(sectC, ispot);
			ispot = (int) disker.getNextFileDouble(badval);
			setSpot(sectD, ispot);
			ispot = (int) disker.getNextFileDouble(badval);
			setSpot(sectE, ispot);
			ispot = (int) disker.getNextFileDouble(badval);
			setSpot(sectF, ispot);
			ispot = (int) disker.getNextFileDouble(badval);
			setSpot(sectG, ispot);
			ispot = (int) disker.getNextFileDouble(badval);
			setSpot(sectH, ispot);
			ispot = (int) disker.getNextFileDouble(badval);
			setSpot(sectI, ispot);
			ispot = (int) disker.getNextFileDouble(badval);
			setSpot(sectJ, ispot);
		}
	}

//	change JPanel dimensions
	public void changeJPanelSize(double ratio) {
		int pwidth = getSize().width;
		int pheight = getSize().height;
		// Adding 0.4999 before truncating rounds to the nearest pixel, with exact halves rounding
		// down. For example, ratio 1.5 on width 75 gives 112.5 + 0.4999, which becomes 112.
		pwidth = (int) (ratio * pwidth + 0.4999);
		pheight = (int) (ratio * pheight + 0.4999);
		setSize(pwidth, pheight);
		show();
	}

	/**
	 * Writes the message to standard output.
	 */
	static void talk(String stg) {
		System.out.println(stg);
	}

}
