/*
 * Builds a small window with one column of buttons that forward alignment requests to a shared
 * ShowPicJPanel. The constructor lays out a label and twelve buttons through WidgetMaker.
 * actionPerformed maps each button's command string to one call on the panel: alignMarker with a
 * number, alignAllMarkers, or unalign. Closing the window only hides it, so the same frame and its
 * panel reference can be shown again. changeJPanelSize rescales the frame from its current size.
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

class AlignMarks extends JFrame implements ActionListener, WindowListener{
  /**
   * Panel that receives every alignment call; it is set once in the constructor and never replaced
   * here.
   */
  ShowPicJPanel picJPanel;
  /**
   * Starting frame size in pixels; changeJPanelSize scales from the current size, not from these
   * values.
   */
  int nomwidth = 135;
  int nomheight = 115;
  //_________________________________________________________________________
  //    _______________________________________
  public AlignMarks (ShowPicJPanel picJPanel) {
    super ("Align");
    getContentPane().setLayout(new BorderLayout());
    WidgetMaker wmk = new WidgetMaker(this);
    // Starting RGB shade for the mark buttons; each later button shifts by +10 red, -10 green and
    // -5 blue, so mark 0 gets (135,255,150), mark 1 gets (145,245,145) and mark 9 gets
    // (225,165,105), all within 0..255.
    int rr = 135;
    int gg = 255;
    int bb = 150;
    this.picJPanel = picJPanel;
    setSize(nomwidth, nomheight);
    JPanel alignPan = new JPanel();
    // Zero rows with one column lets the grid grow by one row per added component, which stacks
    // the label and buttons vertically.
    alignPan.setLayout(new GridLayout(0,1));
    alignPan.add(wmk.makeAJLabel("align", new Color(0,120,120)));
    alignPan.add(wmk.makeAJButton("mark 0",rr,gg,bb));
    rr = rr+10; gg = gg-10; bb = bb-5;
    alignPan.add(wmk.makeAJButton("mark 1",rr,gg,bb));
    rr = rr+10; gg = gg-10; bb = bb-5;
    alignPan.add(wmk.makeAJButton("mark 2",rr,gg,bb));
    rr = rr+10; gg = gg-10; bb = bb-5;
    alignPan.add(wmk.makeAJButton("mark 3",rr,gg,bb));
    rr = rr+10; gg = gg-10; bb = bb-5;
    alignPan.add(wmk.makeAJButton("mark 4",rr,gg,bb));
    rr = rr+10; gg = gg-10; bb = bb-5;
    alignPan.add(wmk.makeAJButton("mark 5",rr,gg,bb));
    rr = rr+10; gg = gg-10; bb = bb-5;
    alignPan.add(wmk.makeAJButton("mark 6",rr,gg,bb));
    rr = rr+10; gg = gg-10; bb = bb-5;
    alignPan.add(wmk.makeAJButton("mark 7",rr,gg,bb));
    rr = rr+10; gg = gg-10; bb = bb-5;
    alignPan.add(wmk.makeAJButton("mark 8", rr,gg,bb));
    rr = rr+10; gg = gg-10; bb = bb-5;
    alignPan.add(wmk.makeAJButton("mark 9", rr,gg,bb));
    // These two buttons use the overload without colour arguments.
    alignPan.add(wmk.makeAJButton("all marks"));
    alignPan.add(wmk.makeAJButton("unalign"));
    getContentPane().add("Center", alignPan);
    // Registers this frame so that windowClosing can hide it.
    addWindowListener(this);
  }
  //_________________________________________________________________________
  public void windowActivated(WindowEvent event){}
  public void windowDeactivated(WindowEvent event){}
  public void windowOpened(WindowEvent event){}
  public void windowIconified(WindowEvent event){}
  public void windowDeiconified(WindowEvent event){}
  /**
   * Hides the frame instead of disposing of it, so it stays ready to be shown again.
   */
  public void windowClosing(WindowEvent event) {setVisible(false);}
  public void windowClosed(WindowEvent event) {}
  //_________________________________________________________________________
  public void actionPerformed(ActionEvent event){
    // Every test runs in turn without else; the command strings are distinct, so at most one
    // branch fires, and an unknown command does nothing.
    String arg = event.getActionCommand();
    if (arg.equals("mark 0")) picJPanel.alignMarker(10);
    if (arg.equals("mark 1")) picJPanel.alignMarker(1);
    if (arg.equals("mark 2")) picJPanel.alignMarker(2);
    if (arg.equals("mark 3")) picJPanel.alignMarker(3);
    if (arg.equals("mark 4")) picJPanel.alignMarker(4);
    if (arg.equals("mark 5")) picJPanel.alignMarker(5);
    if (arg.equals("mark 6")) picJPanel.alignMarker(6);
    if (arg.equals("mark 7")) picJPanel.alignMarker(7);
    if (arg.equals("mark 8")) picJPanel.alignMarker(8);
    if (arg.equals("mark 9")) picJPanel.alignMarker(9);
    if (arg.equals("all marks")) picJPanel.alignAllMarkers();
    if (arg.equals("unalign")) picJPanel.unalign();
  }
  //   ____________________________________________________________________
    public void changeJPanelSize (double ratio) {
    int pwidth = getSize().width;
    int pheight = getSize().height;
    // Adding 0.4999 before truncation rounds to the nearest pixel, except that exact halves round
    // down: a ratio of 1.5 turns 135 by 115 into 202 by 172.
    pwidth = (int)(ratio*pwidth + 0.4999);
    pheight = (int)(ratio*pheight +0.4999);
    setSize(pwidth, pheight);
    // show makes the frame visible after the resize.
    show();
  }
  //   ____________________________________________________________________
   static void talk (String stg) {
      // Writes the message to standard output.
      System.out.println(stg);
   }
  //   ____________________________________________________________________
}
