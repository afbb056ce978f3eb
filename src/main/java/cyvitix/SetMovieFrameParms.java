/*
 * Dialog that collects the first and last frame, the zoom factor and the JPEG quality for a frame
 * export. When "do it" is pressed, it writes these into a ShowPicJPanel and disposes itself. Until
 * then the window cannot be closed, and flash can be called again and again to swap the two prompt
 * fields and shift the window five pixels. ifdead stops that once the values are delivered.
 */
package cyvitix;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JTextField;

class SetMovieFrameParms extends JFrame implements  
                                   ActionListener, WindowListener
  {
  ShowPicJPanel picJPanel;
  int nomwidth = 150, nomheight=160;
  JTextField firstFrameText, lastFrameText, zoomText;
  JTextField flash1,flash2;
  JButton qualButton;
  /**
   * Quality code written to jpegQuality: 0 while the button reads perfect, 1 for excellent, 2 for
   * good.
   */
  int jqual = 0;
  int maxframes;
  boolean leftSet = true;
  boolean ifdead = false;

  public SetMovieFrameParms(ShowPicJPanel picJPanel, int maxframes) 
        {
        super("setup jpg frames"); 
        this.picJPanel = picJPanel;
        this.maxframes = maxframes;

   WidgetMaker wmk = new WidgetMaker(this);
   int rr = 40, gg = 255, bb = 90;
   int ww = 12;
   
  // Two-column grid, so components fill row by row in label and field pairs.
  getContentPane().setLayout(new GridLayout(0,2));
  setSize(nomwidth,nomheight);

   flash1 = wmk.makeAJTextField("please", ww,rr,gg,bb);  
   rr += 30; gg -= 30; bb += 21;
   flash2 = wmk.makeAJTextField("respond", ww,rr,gg,bb);  
   rr += 30; gg -= 30; bb += 21;

  firstFrameText = wmk.makeAJTextField("0", 4,rr,gg,bb);    
  rr += 30; gg -= 30; bb += 21;
  lastFrameText = wmk.makeAJTextField(""+maxframes, 4,rr,gg,bb);    
  rr += 30; gg -= 30; bb += 21;
  zoomText = wmk.makeAJTextField("1.00", 8,rr,gg,bb);  
  rr += 30; gg -= 30; bb += 21;
  qualButton = wmk.makeAJButton("perfect", rr,gg,bb);  

  getContentPane().add(flash1);
  getContentPane().add(flash2);
  getContentPane().add(wmk.makeAJLabel("firstFrame ->"));
  getContentPane().add(firstFrameText);

  getContentPane().add(wmk.makeAJLabel("lastFrame ->"));
  getContentPane().add(lastFrameText);

  getContentPane().add(wmk.makeAJLabel("zoomFactor ->"));
  getContentPane().add(zoomText);

  getContentPane().add(qualButton);
  getContentPane().add(wmk.makeAJLabel("  jpegs"));

  rr += 30; gg -= 30; bb += 21;
  getContentPane().add(wmk.makeAJButton("do it", rr,gg,bb));

 
  setVisible(true);
  setLocation(490, 350);
  addWindowListener(this);
  } 


  public void flash()
  {
  if(ifdead == true) return;
  setVisible(true);

  if(leftSet == true)
    {
    flash1.setText("respond");
    flash2.setText("please");
    setLocation(495,350);
    leftSet = false;
    }
  else
   {
    flash2.setText("respond");
    flash1.setText("please");
    setLocation(490,350);
    leftSet = true;
   }
  }


  
  public void  windowActivated(WindowEvent event) {}
  public void  windowDeactivated(WindowEvent event) {}
  public void  windowOpened(WindowEvent event) {}
  public void  windowIconified(WindowEvent event) {}
  public void  windowDeiconified(WindowEvent event) {}
  public void  windowClosing(WindowEvent event) 
  { 
  talk("You cannot close this window except by clicking the 'do it' button");
  setVisible(true);
  }

  public void  windowClosed(WindowEvent event) 
       { 
       }


   public void actionPerformed(ActionEvent event)
    {
   String arg = event.getActionCommand();
   int in1, in2;
   double zm = 1.0;
 

   if(arg.equals("do it")) 
       { 
        // Frame numbers are parsed as doubles and truncated; non-numeric text throws
        // NumberFormatException out of the handler. With maxframes 50, a first frame of -3 and a
        // last of 80 become 0 and 49; a last of 0 becomes 1; a first of 7 with a last of 4 becomes
        // 4.
        in1 = (int)Double.valueOf(firstFrameText.getText()).doubleValue();
        if(in1< 0) in1 = 0;
        in2 = (int)Double.valueOf(lastFrameText.getText()).doubleValue();
        if(in2 >= maxframes) in2 = maxframes-1;
        if(in2 <= 0) in2 = 1;
        if(in1 > in2) in1 = in2;
        picJPanel.movieJFrameNum = in1;
        picJPanel.movieStopJFrame = in2;

        // Zoom is held between 0.15 and 2.0; the frame values are already written if this parse
        // fails.
        zm = Double.valueOf(zoomText.getText());
        if(zm < 0.15) zm = 0.15;
        if(zm > 2.0) zm = 2.0;
        picJPanel.jpegZoomFac = zm;
        picJPanel.jpegQuality = jqual;
            // Set before hiding, so a later flash call returns without showing the window again.
            ifdead = true; // stop the flash()
         setVisible(false); 
         picJPanel = null;
         dispose();        
        return; 
       }

   if(arg.equals("perfect")) 
       {
         // Each press moves one step around perfect, excellent, good, perfect, setting the code
         // that matches the new label.
         jqual = 1;
        qualButton.setLabel("excellent");
        return; 
       }

   if(arg.equals("excellent"))  
        {
         jqual  = 2;
        qualButton.setText("good");
        return; 
        }


   if(arg.equals("good"))  
        {
         jqual  = 0;
        qualButton.setText("perfect");
        return; 
      }
  }


  /**
   * Prints only if the garbage collector finalizes the object, which the JVM does not guarantee.
   */
  public void finalize()
{
talk("                                                         SetMovieFrameParms() snuffs");
}



static void talk(String stg)
{ System.out.println(stg); }



  } /* end of SetMovieFrameParms */
