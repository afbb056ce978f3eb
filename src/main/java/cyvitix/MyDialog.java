package cyvitix;

import java.awt.Dialog;
import java.awt.Event;

import javax.swing.JButton;
import javax.swing.JFrame;

// ============================ class MyDialog ============================

// simple select/cancel dialog that reports its outcome to a callback on a new thread.
public class MyDialog extends Dialog implements Runnable
{
    DialogCallback callbackClass;		// who is the master
    int dlogID;					// what am I
    boolean good;
    JButton selectJButton;
    JButton cancelJButton;

    MyDialog(JFrame parent, String title, boolean modal,
	     DialogCallback callback_class, int dlog_id) {
	super(parent, title, modal);
	callbackClass = callback_class;
	dlogID = dlog_id;
	good = false;
	show();
    }
    /**
     * The callback runs on a new thread, not inside action on the event thread that delivered the
     * click.
     */
    public void dlogDone() {
	Thread thread = new Thread(this);
	thread.start();
    }

    public void run() {
	callbackClass.dialogDone(this, dlogID, good);
    }

    /**
     * good is set before dlogDone starts the thread, so the callback always sees the final
     * outcome.
     */
    public synchronized boolean action(Event e, Object arg) {
	if (e.target == selectJButton) {
	    setVisible(false);
	    good = true;
	    dlogDone();
	    return true;
	}
	if (e.target == cancelJButton) {
	    setVisible(false);
	    good = false;
	    dlogDone();
	    return true;
	}
	return super.handleEvent(e);
    }
}
