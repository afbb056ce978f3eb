/*
 * Keeps a doubly linked list of spherical holes, headed by rootHole, in a Swing window whose
 * buttons add, select, move, resize, delete, hide or show holes. Loops start from rootHole.next,
 * so the root itself is never drawn, saved or blotted. Commands that need a location prime the
 * picture panel with a task code, and the panel later calls processMouseClick with the clicked
 * point and that code. actOnIncomingMouseLocs gates those calls: each button command clears it,
 * and only the three click-priming commands set it again. Holes are drawn over the picture and
 * saved to or restored from an archive. When a channel's toggle is on, holes overwrite that
 * channel's raster data, so edits invalidate that channel's cached rasters before redrawing.
 */
package cyvitix;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;

class BlackHoles
  extends JFrame implements ActionListener,WindowListener {
     ShowPicJPanel picJPanel;
     int  nomwidth=170;
     int  nomheight=282;
     /**
      * Task codes handed to the picture panel by primeMouseForHoles and returned as doWhat to
      * processMouseClick, which switches on them.
      */
     static final int   PICK_NEAREST_HOLE = 73;
     static final int   MOVE_SELECTED_HOLE = 74;
     static final int   ADD_NEW_HOLE = 75;
     /**
      * Set by primeMouseForHoles and cleared at the start of actionPerformed, so only a click that
      * follows a priming button is acted on.
      */
     boolean actOnIncomingMouseLocs = false;
     double zCoordOfDrawnSection=0.0;
     int zero[] = new int[3];
     SphericalHole rootHole = null;
     /**
      * Holds rootHole when no real hole is chosen, which is why GoTo checks isListRoot before
      * using its location.
      */
     SphericalHole selectedHole = null;
     JTextField pixPeruMText=null;
     /**
      * Passed to every blotOutData call and stored in both archive formats; edits to pixPeruMText
      * take effect only through the "set pix/uM" command.
      */
     double pixPeruM = 12.0;
     JButton redBlot,greenBlot,blueBlot;
     boolean ifBLotRedChan=false;
     boolean ifBLotGreenChan=false;
     boolean ifBLotBlueChan=false;
     byte blotBlack = (byte) 0;
     
     /**
      * BSC.ifRGB picks the channel (0 red, 1 green, any other value blue), and the method returns
      * untouched if that channel's toggle is off. Otherwise each real hole blots the raster with
      * pixPeruM and blotBlack.
      */
     public void blotOutHoles(BioradStackConfig BSC,
                              byte ras[],int ncols,
                              int nrows,int nsect) {
       SphericalHole ahole;
       boolean ifTheRightColor=false;
       switch (BSC.ifRGB) {
       case 0:   if (ifBLotRedChan)   ifTheRightColor=true;break;
       case 1:   if (ifBLotGreenChan) ifTheRightColor=true;break;
       default:  if (ifBLotBlueChan)  ifTheRightColor=true;break;
       }
       if (!ifTheRightColor) return;
       ahole = rootHole;
       // Advancing before acting skips the root node, and an empty list does nothing.
       while(!ahole.isLast()) {
         ahole = ahole.next;
         ahole.blotOutData(BSC,ras,ncols,nrows,nsect,
                           pixPeruM,blotBlack);    
       }
     }
     /**
      * Lays out one column of widgets; the button texts are the same strings that actionPerformed
      * compares against, so a changed label no longer reaches its command.
      */
     public BlackHoles (ShowPicJPanel picJPanel) {
       super ("Black Hole Locator");
       this.picJPanel = picJPanel;
       WidgetMaker  wmk = new WidgetMaker (this);
       // The root is created before anything reads selectedHole, so selectedHole is never null.
       rootHole = new SphericalHole(this);
       selectedHole = rootHole;
       getContentPane().setLayout (new GridLayout(0,1));
       setSize(nomwidth,nomheight);
       this.setBackground(Color.yellow);
       getContentPane().add(wmk.makeAJButton("add new hole at next click",255,255,0));
       getContentPane().add(wmk.makeAJButton("shrink selected hole",245,245,8));
       getContentPane().add(wmk.makeAJButton("enlarge selected hole",235,235,16));
       getContentPane().add(wmk.makeAJButton("GoTo selected hole",225,225,24));
       getContentPane().add(wmk.makeAJButton("select next hole",215,215,32));
       getContentPane().add(wmk.makeAJButton("select previous hole",205,205,40));
       getContentPane().add(wmk.makeAJButton("Select first hole",180,195,60));
       getContentPane().add(wmk.makeAJButton("next click picks nearest hole",160,185,80));
       getContentPane().add(wmk.makeAJButton("next click moves selected hole",140,175,100));
       getContentPane().add(wmk.makeAJButton("show all holes",120,165,120));
       getContentPane().add(wmk.makeAJButton("hide all holes",90,160,140));
       getContentPane().add(wmk.makeAJButton("redraw",70,180,170));
       getContentPane().add(wmk.makeAJButton("DELETE SELECTED HOLE",50,190,180));

       Color bright = Color.yellow;
       JPanel pan = new JPanel();
       pan.setBackground (bright);
       pan.setLayout (new GridLayout(1,2));
       pan.add(wmk.makeAJButton("set pix/uM",bright));
       pixPeruMText = wmk.makeAJTextField (""+pixPeruM,6,bright);
       pan.add(pixPeruMText);
       getContentPane().add(pan);
       getContentPane().add(wmk.makeAJLabel(
         "toggles tell if holes blot out data",bright));
       pan = new JPanel();
       pan.setBackground (Color.gray);
       pan.setLayout (new GridLayout(1,3));
       redBlot   = wmk.makeAJButton("RedChan",Color.gray);
       greenBlot = wmk.makeAJButton("GreenChan",Color.gray);
       blueBlot  = wmk.makeAJButton("BlueChan",Color.gray);
       pan.add(redBlot);
       pan.add(greenBlot);
       pan.add(blueBlot);
       getContentPane().add(pan);
       getContentPane().add(wmk.makeAJLabel(
       "toggles are active when colored...",bright));
       this.addWindowListener(this);
     }
     public void windowActivated(WindowEvent evt) {}
     public void windowDeactivated(WindowEvent evt) {}
     public void windowOpened(WindowEvent evt) {}
     public void windowIconified(WindowEvent evt) {}
     public void windowDeiconified(WindowEvent evt) {}
     /**
      * Closing only hides the frame, so the hole list survives and the window can be shown again.
      */
     public void windowClosing(WindowEvent evt) {
       this.setVisible(false);
     }
     public void windowClosed(WindowEvent evt) {}
     public void writeHoleListToDisk(ArchiveMarks disker) {
       SphericalHole cm;
       int[] xyz;
       xyz = new int[3];
       cm = rootHole;
       while(!cm.isLast()) {
         cm = cm.next;
         xyz = cm.tellAbsLocation();
         xyz[1] = 511-xyz[1];
         xyz[2] = 2*xyz[2];
         int radius = cm.tellRadius();
         String stg = "@sphere 1 "+xyz[0]+" "+xyz[1]+" "+xyz[2]+" "+radius;
         disker.writeAString(stg);
       }
       String stg = "@pixPeruM "+pixPeruM;
       disker.writeAString(stg);
     }
     /**
      * The write and read branches must use the same order: pixPeruM first, then radius, x, y and
      * z for each hole. Reading discards the current holes and rebuilds the list from groups of
      * four numbers until one value signals the end.
      */
     public  void archiveHoles(ArchiveMarks disker,boolean ifWrite) {
       int ihole=0;
       int[] xyz = new int[3];
       // Fallback passed to getNextFileDouble and compared after truncation to int, so any read
       // value that truncates to 77777 ends the load.
       double badval = 77777.7;
       
       if (ifWrite) {
         SphericalHole cm = rootHole;
         disker.writeNum(pixPeruM,
           " = pixels per micron in z-direction");
         while(!cm.isLast()) {
           cm = cm.next;
           ihole++;
           xyz = cm.tellAbsLocation();
           int radius = cm.tellRadius();
           disker.writeNum(radius,
                " = radius of hole "+ihole);
           disker.writeNum(xyz[0],
                " = x-coord of hole "+ihole);
           disker.writeNum(xyz[1],
                " = y-coord of hole "+ihole);
           disker.writeNum(xyz[2],
                " = z-coord of hole "+ihole);
         }
       } else {
         talk("eliminating current holes...");
         deleteAllholes();
         pixPeruM = disker.getNextFileDouble(badval);
         talk("Recovered pixPeruM = "+pixPeruM);
         pixPeruMText.setText(""+pixPeruM);
         ihole=0;
         boolean ifgood=true;
         SphericalHole cm = rootHole;
         ifgood = true;
         while (ifgood) {
           int radius = (int)disker.getNextFileDouble(badval);
           // A radius of -7777 also ends the list; the radius is printed even when it ends the
           // loop.
           if (radius==(int)badval||radius==-7777) ifgood=false;
           talk("got radius == "+radius);
           // Once ifgood is false, no further reads are made, so an incomplete final group is
           // dropped and no hole is created from it.
           if (ifgood) { 
             xyz[0] = (int) disker.getNextFileDouble(badval);
             if (xyz[0]==(int)badval) ifgood=false;
           }
           if (ifgood) {
             xyz[1] = (int)disker.getNextFileDouble(badval);
             if (xyz[1]==(int)badval) ifgood=false;
           }
           if (ifgood) {
             xyz[2] = (int)disker.getNextFileDouble(badval);
             if (xyz[2]==(int)badval) ifgood=false;
           }
           if (ifgood) {
             // Each hole is inserted after the previous one and cm follows the new tail, so the
             // list keeps file order.
             selectedHole = 
               cm.insertNewSphericalHole(xyz,radius,this);
             cm = selectedHole;
             cm.appear();
             cm.tellStats();
             ihole++;
           }
         }
         talk("Recovered "+ihole+" holes");
         selectedHole = rootHole;
         showAllHoles();
       }
     }
     /**
      * Sets white once, lets each real hole draw itself, then highlights selectedHole last so the
      * highlight lands on top; this runs even when selectedHole is the root.
      */
     public  void drawHoles(Graphics g,int xorg,int yorg) {
       SphericalHole cm = rootHole;
       g.setColor(Color.white);
       while(!cm.isLast()) {
         cm = cm.next;
         cm.draw(g,xorg,yorg);
       }
       selectedHole.highlight(g,xorg,yorg);
     }
     public  void deleteAllholes() {
       SphericalHole cm = rootHole;
       while(!cm.isLast()) {cm=cm.next;}
       // Walks back from the tail, each excise result becoming cm, until a root node is reached; a
       // fresh root then replaces rootHole.
       while (!cm.isListRoot()){cm=cm.excise();}
       rootHole = new SphericalHole(this);
     }
     public  void hideAllHoles() {
       SphericalHole cm=rootHole; 
       while (!cm.isLast()) {
         cm=cm.next;
         cm.disappear();
       }
     }
     public   void showAllHoles() {
       SphericalHole cm=rootHole; 
       while (!cm.isLast()){
         cm=cm.next;
         cm.appear();
       }
     }
     /**
      * After setting the flag, passes the task code and this frame to the panel, brings the
      * panel's parent forward and focuses the panel so the next click lands there. With no panel,
      * the flag is still set but nothing calls back.
      */
     private  void primeMouseForHoles(int whatTask) { //expects user to
       // tell us which circle to locate
       // via next mouse click on the picture panel
       actOnIncomingMouseLocs = true;
       if (picJPanel!=null) {
         picJPanel.primeMouseForTask(whatTask,this);
         picJPanel.parent.show();
         picJPanel.requestFocus();
       }
     }
     /**
      * Linear scan over the real holes keeping the smallest distanceTo. It returns rootHole when
      * the list is empty or every distance is at least 777777.
      */
     public   SphericalHole nearestHoleTo (int[] xyz) {
       SphericalHole cm = rootHole;
       double dist = 777777.0;
       SphericalHole ClosestSphericalHole = cm;
       while (!cm.isLast()) {
         cm = cm.next;
         double dst = cm.distanceTo(xyz);
         if (dst < dist) {
           dist = dst;
           ClosestSphericalHole = cm;
         }
       }
       return ClosestSphericalHole;
     }
     public   void processMouseClick
                (double[] mouseLoc,int doWhat) {
       // Adds 0.499 and truncates: 12.6 becomes 13, 12.5 becomes 12, and -0.6 becomes 0 because
       // int casts truncate toward zero.
       int xyz[] = {(int)(mouseLoc[0]+0.499),
                    (int)(mouseLoc[1]+0.499),
                    (int)(mouseLoc[2]+0.499)};
       // This method does not clear the flag itself.
       if (actOnIncomingMouseLocs) { // true only immediately after
         // the user clicks on one of the picJPanel buttons and then
         // clicks on a point on the already drawn section where the
         // latest button click plans to act on that point's coords
         switch (doWhat) {
           case PICK_NEAREST_HOLE:  
             selectedHole = nearestHoleTo(xyz);
             selectedHole.appear();
             reDraw();
           break;
           case MOVE_SELECTED_HOLE:
             selectedHole.moveTo(xyz);
             // Moving, adding or deleting a hole changes which voxels are blotted, so cached
             // rasters of the enabled channels are dropped before redrawing.
             invalidateRasterCaches();
             reDraw();
           break;
           case ADD_NEW_HOLE:
             // The new hole goes right after the current selection with radius 30 and becomes the
             // selection.
             selectedHole = 
              selectedHole.insertNewSphericalHole(xyz,30,this);
             selectedHole.appear();
             invalidateRasterCaches();
             reDraw();
           break;
         }
       } else {
         talk("No action taken by hole Locator because mouse news arrived too late");
       }
     }
     /**
      * Tests the command against every label in turn. Clearing the flag first cancels any pending
      * click request whenever another button is pressed.
      */
     public void actionPerformed (ActionEvent event) {
       String arg = event.getActionCommand();
       actOnIncomingMouseLocs = false;
       if (arg.equals("GoTo selected hole")) {
         if (selectedHole.isListRoot()) talk(
         "there is no hole to go to yet");
         else {
           selectedHole.appear();
           // Sends the panel to the section given by the hole's z coordinate.
           picJPanel.gotosection(selectedHole.tellAbsLocation()[2]);
         }
       }
       if (arg.equals("Select first hole")) {
         // With no real holes, the selection stays on the root.
         if (rootHole.isLast()) {
           selectedHole = rootHole;
           talk("there are no holes yet");
         } else {
           selectedHole = rootHole.next;
         }
         selectedHole.appear();
         selectedHole.tellStats();
         reDraw();
       }
       if (arg.equals("shrink selected hole")) {
         selectedHole.shrink();
         invalidateRasterCaches();
         reDraw();
       }
       if (arg.equals("enlarge selected hole")) {
         selectedHole.grow();
         invalidateRasterCaches();
         reDraw();
       }
       if (arg.equals("select next hole")) {
         // With an empty list, the root also reports isLast, so the selection stays where it is.
         if (selectedHole.isLast()) {
           talk("you are at the last hole");
         } else {
           selectedHole = selectedHole.next;
         }
         selectedHole.appear();
         selectedHole.tellStats();
         reDraw();
       }
       if (arg.equals("select previous hole")) {
         if (selectedHole.isFirst()) {
           talk("there is no previous hole");
         } else {
           selectedHole = selectedHole.prior;
         }
         selectedHole.appear();
         selectedHole.tellStats();
         reDraw();
       }
       if (arg.equals("DELETE SELECTED HOLE")) {
         selectedHole = selectedHole.excise();
         selectedHole.appear();
         invalidateRasterCaches();
         reDraw();
       }
       if (arg.equals("redraw")) {
         reDraw();
       }
       if (arg.equals("add new hole at next click")) {
         talk("add new hole at next mouse click");
         primeMouseForHoles(ADD_NEW_HOLE);
       }
       if (arg.equals("next click picks nearest hole")) {
         talk("next mouse picks nearest hole");
         primeMouseForHoles(PICK_NEAREST_HOLE);
       }
       if (arg.equals("next click moves selected hole")) {
         talk("next mouse relocates selected hole");
         primeMouseForHoles(MOVE_SELECTED_HOLE);
       }
       if (arg.equals("hide all holes")) {
         hideAllHoles();
         reDraw();
       }
       if (arg.equals("show all holes")) {
         showAllHoles();
         reDraw();
       }
       if (arg.equals("set pix/uM")) {
         // Unparsable text makes Double.valueOf throw before pixPeruM is assigned, leaving the old
         // value in place. Only enabled channels are invalidated, since only they are blotted.
         pixPeruM = Double.valueOf(pixPeruMText.getText()).doubleValue();
         talk("ratio of pixel width to section depth reset to "+pixPeruM);
         if (ifBLotRedChan)   invalidateRasterCaches(0);
         if (ifBLotGreenChan) invalidateRasterCaches(1);
         if (ifBLotBlueChan)  invalidateRasterCaches(2);
         reDraw();
       }
       // Each channel toggle flips its flag and button colour, then always invalidates that
       // channel because its blotting was just switched on or off.
       if (arg.equals("RedChan")) {
         ifBLotRedChan = !ifBLotRedChan;
         if (ifBLotRedChan) redBlot.setBackground(Color.red);
         else redBlot.setBackground(Color.gray);
         invalidateRasterCaches(0);
         reDraw();
       }
       if (arg.equals("GreenChan")) {
         ifBLotGreenChan = !ifBLotGreenChan;
         if (ifBLotGreenChan) greenBlot.setBackground(Color.green);
         else greenBlot.setBackground(Color.gray);
         invalidateRasterCaches(1);
         reDraw();
       }
       if (arg.equals("BlueChan")) {
         ifBLotBlueChan = !ifBLotBlueChan;
         if (ifBLotBlueChan) blueBlot.setBackground(Color.blue);
         else blueBlot.setBackground(Color.gray);
         invalidateRasterCaches(2);
         reDraw();
       }
     }
     /**
      * Channel indexes are 0 red, 1 green, 2 blue, matching the ifRGB switch in blotOutHoles.
      */
     private void invalidateRasterCaches(int ifRGB) {
       picJPanel.invalidateRasterCaches(ifRGB);
       picJPanel.forceNewDrawing();
     }
     private void invalidateRasterCaches() {
       if (ifBLotRedChan) 
          invalidateRasterCaches(0);
       if (ifBLotGreenChan) 
          invalidateRasterCaches(1);
       if (ifBLotBlueChan) 
          invalidateRasterCaches(2);
     }
     private void reDraw() {
       picJPanel.reDraw();
     }
     /**
      * Scales both frame dimensions with rounding; a ratio of 1.5 turns the initial 170x282 into
      * 255x423.
      */
     public void changeJPanelSize (double ratio) {
       int pwidth = getSize().width;
       int pheight = getSize().height; 
       pwidth = (int)(ratio*pwidth + 0.4999);
       pheight= (int)(ratio*pheight+ 0.4999);
       setSize(pwidth,pheight);
       show();
     }
     /**
      * Status messages go to standard output only.
      */
     static void talk (String stg) {
       System.out.println(stg);
     }
}//end BlackHoles
