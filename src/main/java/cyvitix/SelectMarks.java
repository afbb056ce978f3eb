/*
 * Small window of ten buttons that sets the active marker on a ShowPicJPanel. Each button's action
 * command is matched by text and forwarded to selectMarker. Closing the window only hides it, so
 * the same instance can be shown again.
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

class SelectMarks extends JFrame implements  
                                   ActionListener, WindowListener
  {
  ShowPicJPanel picJPanel;
  int nomwidth = 75, nomheight=172;

  public SelectMarks(ShowPicJPanel picJPanel) 
        {
        super("Select"); 
        this.picJPanel = picJPanel;

        getContentPane().setLayout(new BorderLayout());
        setSize(nomwidth,nomheight);

   WidgetMaker wmk = new WidgetMaker(this);
   int rr = 150, gg = 255, bb = 145;
   
  JPanel selPan = new JPanel();
    	selPan.setLayout(new GridLayout(0,1));

    	selPan.add(wmk.makeAJLabel("select", Color.black));
    	// Each later button shifts red by -8, green by -10 and blue by +10, so mark 0 is
    	// (150,255,145) and mark 9 is (78,165,235).
    	selPan.add(wmk.makeAJButton("mark 0", rr,gg,bb));   rr -= 8; gg -= 10; bb += 10;

    	selPan.add(wmk.makeAJButton("mark 1", rr,gg,bb));   rr -= 8; gg -= 10; bb += 10;
    	selPan.add(wmk.makeAJButton("mark 2", rr,gg,bb));   rr -= 8; gg -= 10; bb += 10;
    	selPan.add(wmk.makeAJButton("mark 3", rr,gg,bb));   rr -= 8; gg -= 10; bb += 10;
    	selPan.add(wmk.makeAJButton("mark 4", rr,gg,bb));   rr -= 8; gg -= 10; bb += 10;
   	    selPan.add(wmk.makeAJButton("mark 5", rr,gg,bb));   rr -= 8; gg -= 10; bb += 10;
    	selPan.add(wmk.makeAJButton("mark 6", rr,gg,bb));   rr -= 8; gg -= 10; bb += 10;
    	selPan.add(wmk.makeAJButton("mark 7", rr,gg,bb));   rr -= 8; gg -= 10; bb += 10;
     	selPan.add(wmk.makeAJButton("mark 8", rr,gg,bb));   rr -= 8; gg -= 10; bb += 10;
     	selPan.add(wmk.makeAJButton("mark 9", rr,gg,bb));

        getContentPane().add("Center", selPan);
 

        addWindowListener(this);
        } 


  
  public void  windowActivated(WindowEvent event) {}
  public void  windowDeactivated(WindowEvent event) {}
  public void  windowOpened(WindowEvent event) {}
  public void  windowIconified(WindowEvent event) {}
  public void  windowDeiconified(WindowEvent event) {}
  public void  windowClosing(WindowEvent event) 
  { 
         setVisible(false);
  }
  public void  windowClosed(WindowEvent event) 
       { 
       }


   public void actionPerformed(ActionEvent event)
    {
   String arg = event.getActionCommand();
   // mark 0 selects marker 10, not 0; marks 1 to 9 select their own digit, and any other command
   // does nothing.
   if(arg.equals("mark 0")) { picJPanel.selectMarker(10); }
   if(arg.equals("mark 1")) { picJPanel.selectMarker(1); }
   if(arg.equals("mark 2")) { picJPanel.selectMarker(2); }
   if(arg.equals("mark 3")) { picJPanel.selectMarker(3); }
   if(arg.equals("mark 4")) { picJPanel.selectMarker(4); }
   if(arg.equals("mark 5")) { picJPanel.selectMarker(5); }
   if(arg.equals("mark 6")) { picJPanel.selectMarker(6); }
   if(arg.equals("mark 7")) { picJPanel.selectMarker(7); }
   if(arg.equals("mark 8")) { picJPanel.selectMarker(8); }
   if(arg.equals("mark 9")) { picJPanel.selectMarker(9); }

  }


   public void changeJPanelSize(double ratio)
      {
       int pwidth  = getSize().width;
       int pheight = getSize().height;
       // Adding 0.4999 rounds to the nearest pixel, but an exact half rounds down: ratio 1.5 on
       // width 75 gives 112.5 + 0.4999 = 112.9999, which truncates to 112.
       pwidth = (int)( ratio*pwidth + 0.4999 ); pheight = (int)( ratio*pheight + 0.4999 );
       setSize(pwidth,pheight); 
       show();
      }

 static void talk(String stg)
 { System.out.println(stg); }

  } /* end of SelectMarks */
