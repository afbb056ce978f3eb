/*
 * Opens a non-modal dialog that asks for a frame number in a named stack, pre-filled with the
 * current frame, and shows itself as soon as it is built. OK hides it, parses the text into frame,
 * sets good to true and calls dlogDone. Cancel hides it, sets good to false and leaves frame at
 * its starting value. The caller reads the result through getJFrame.
 */
package cyvitix;

import java.awt.Event;
import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class GotoDialog extends MyDialog{

	JButton selectJButton, cancelJButton;
	JTextField itsText;
	int frame;

	GotoDialog(JFrame parent, DialogCallback callback_class, 
		int dlog_id, String stack_name, int cur_frame) {
		super(parent, "Goto frame",false,callback_class,dlog_id);
		frame = cur_frame;
		setSize(210,110);
		setLayout(new FlowLayout());

	// Add labels, buttons, etc.
		add(new JLabel("frame # "));
		itsText = new JTextField(String.valueOf(cur_frame),4);
		add(itsText);
		add(new JLabel("in stack " + stack_name));
		selectJButton = new JButton("OK");
		add(selectJButton);
		cancelJButton= new JButton("Cancel");
		add(cancelJButton);

		show();
	}

	/**
	 * Uses the old AWT action hook, picking the button by the event's target; anything else goes
	 * to handleEvent.
	 */
	public synchronized boolean action(Event e, Object arg) {
		if (e.target == selectJButton) {
			setVisible(false);
			good = true;
			// Integer parsing accepts only whole numbers such as "12", not "12.5". No range check
			// is made against the stack's frame count.
			frame = new Integer(itsText.getText());
			dlogDone();
			return true;
		} else if (e.target == cancelJButton) {
			setVisible(false);
			good = false;
			dlogDone();
			return true;
		} else
			return super.handleEvent(e);
	}

	int getJFrame(){
		return frame;
	}

}
