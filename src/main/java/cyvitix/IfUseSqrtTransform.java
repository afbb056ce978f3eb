/*
 * Shows a small window with one toggle button that switches 16-bit image display between a
 * square-root transform and the high 8 bits, passing each new choice to the ShowPicJPanel. The
 * button's label names the mode currently in use.
 */
package cyvitix;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JButton;
import javax.swing.JFrame;

class IfUseSqrtTransform extends JFrame implements ActionListener, WindowListener
{
ShowPicJPanel picJPanel;
int nomwidth=300, nomheight=40;

boolean ifUseSqrtTransformFor16BitData=false; //only for 16-bit data; otherwise the high byte is used

JButton useSqrtButton;


public IfUseSqrtTransform (ShowPicJPanel picJPanel)
	{
	super ("Use Sqrt Transform?");
	this.picJPanel=picJPanel;
	WidgetMaker wmk = new WidgetMaker(this);
	getContentPane().setLayout(new GridLayout());
	setSize(nomwidth, nomheight);

	useSqrtButton=wmk.makeAJButton("Using high 8 bits of 16-bit data");
	getContentPane().add(useSqrtButton);
	addWindowListener(this);
	setLocation(200, 500);
	setVisible(true);
	}

public void windowActivated(WindowEvent event) { }

public void windowDeactivated(WindowEvent event) { }

public void windowOpened(WindowEvent event) { }

public void windowIconified(WindowEvent event) { }

public void windowDeiconified(WindowEvent event) { }

public void windowClosing(WindowEvent event) 
	{
	// Closing only hides the window; the frame and its setting are kept.
	setVisible(false);
	}

public void windowClosed(WindowEvent event) { }

public void actionPerformed(ActionEvent event)
	{
	String arg=event.getActionCommand();
	// arg is read before the label changes, so the second test cannot undo the first; the panel is
	// told the current setting on each action event.
	if (arg.equals("Using high 8 bits of 16-bit data"))
		{ ifUseSqrtTransformFor16BitData=true; useSqrtButton.setText("Using sqrt transform on 16-bit data"); }
	if (arg.equals("Using sqrt transform on 16-bit data"))
		{ ifUseSqrtTransformFor16BitData=false; useSqrtButton.setText("Using high 8 bits of 16-bit data"); }

	picJPanel.useSqrtTransform(ifUseSqrtTransformFor16BitData);
	}

public void changeJPanelSize (double ratio)
	{
	int pwidth=getSize().width;
	int pheight=getSize().height;
	// Sizes are rounded to the nearest pixel: 300 by 40 with ratio 1.5 becomes 450 by 60.
	pwidth=(int)(ratio*pwidth+0.4999);
	pheight=(int)(ratio*pheight+0.4999);
	setSize(pwidth,pheight);
	show();
	}

static void talk(String stg) { System.out.println(stg); }

} //end of class IfUseSqrtTransform
