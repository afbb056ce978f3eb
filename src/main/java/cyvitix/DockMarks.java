/*
 * Small floating window with a single column of ten colored buttons that forward marker numbers to
 * the given ShowPicJPanel through dockMarker. The constructor lays out the buttons and registers
 * the frame as its own window listener. actionPerformed maps each button's action command to a
 * marker number, and changeJPanelSize rescales the window.
 */
package cyvitix;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JFrame;
import javax.swing.JPanel;

class DockMarks extends JFrame implements ActionListener, WindowListener 
{ 
ShowPicJPanel picJPanel; 

 
int nomwidth=82,nomheight=178;

public DockMarks( 
ShowPicJPanel picJPanel 
) 
{
super("Dock"); 
getContentPane().setLayout(new BorderLayout());
this.picJPanel=picJPanel;
WidgetMaker wmk=new WidgetMaker(this);
// Starting button color; each following button shifts by -10, +10 and +5, so mark 9 ends at 165,
// 240, 145.
int rr=255, gg=150, bb=100;
setSize(nomwidth,nomheight);
JPanel dockPan=new JPanel();
// Zero rows means a single column with as many rows as components are added.
dockPan.setLayout(new GridLayout(0,1));
dockPan.add(wmk.makeAJLabel("Dock",Color.black));
dockPan.add(wmk.makeAJButton("mark 0",rr,gg,bb));
rr-=10; gg+=10; bb+=5;
dockPan.add(wmk.makeAJButton("mark 1",rr,gg,bb));
rr-=10; gg+=10; bb+=5;
dockPan.add(wmk.makeAJButton("mark 2",rr,gg,bb));
rr-=10; gg+=10; bb+=5;
dockPan.add(wmk.makeAJButton("mark 3",rr,gg,bb));
rr-=10; gg+=10; bb+=5;
dockPan.add(wmk.makeAJButton("mark 4",rr,gg,bb));
rr-=10; gg+=10; bb+=5;
dockPan.add(wmk.makeAJButton("mark 5",rr,gg,bb));
rr-=10; gg+=10; bb+=5;
dockPan.add(wmk.makeAJButton("mark 6",rr,gg,bb));
rr-=10; gg+=10; bb+=5;
dockPan.add(wmk.makeAJButton("mark 7",rr,gg,bb));
rr-=10; gg+=10; bb+=5;
dockPan.add(wmk.makeAJButton("mark 8",rr,gg,bb));
rr-=10; gg+=10; bb+=5;
dockPan.add(wmk.makeAJButton("mark 9",rr,gg,bb));
getContentPane().add("Center", dockPan); 
addWindowListener(this); 
} 

public void windowActivated(WindowEvent event) {} 
public void windowDeactivated(WindowEvent event) {} 
public void windowOpened(WindowEvent event) {} 
public void windowIconified(WindowEvent event) {} 
public void windowDeiconified(WindowEvent event) {} 
/**
 * Hides the frame rather than disposing of it, so it can be shown again with its buttons intact.
 */
public void windowClosing(WindowEvent event) { setVisible(false); }
public void windowClosed(WindowEvent event) {}

public void actionPerformed(ActionEvent event) { 
String arg=event.getActionCommand(); 
// The mark 0 button sends 10, not 0; marks 1 to 9 send their own digit.
if(arg.equals("mark 0")) picJPanel.dockMarker(10); 
if(arg.equals("mark 1")) picJPanel.dockMarker(1);
if(arg.equals("mark 2")) picJPanel.dockMarker(2);
if(arg.equals("mark 3")) picJPanel.dockMarker(3);
if(arg.equals("mark 4")) picJPanel.dockMarker(4);
if(arg.equals("mark 5")) picJPanel.dockMarker(5);
if(arg.equals("mark 6")) picJPanel.dockMarker(6);
if(arg.equals("mark 7")) picJPanel.dockMarker(7);
if(arg.equals("mark 8")) picJPanel.dockMarker(8);
if(arg.equals("mark 9")) picJPanel.dockMarker(9);
}
 
public void changeJPanelSize(double ratio)
{
int pwidth=getSize().width;
int pheight=getSize().height;
// Adding 0.4999 rounds to nearest, except that exact halves round down: ratio 1.25 on width 82
// gives 102.5, which is stored as 102.
pwidth=(int)(ratio*pwidth+0.4999);
pheight=(int)(ratio*pheight+0.4999);
setSize(pwidth,pheight);
show();
}

/**
* one way in which we communicate with the outside world
*
* @param stg   an argument string to be printed at the terminal
* accompanied by a line terminator
*
*/
static void talk(String stg)
{
System.out.println(stg);
}


}
