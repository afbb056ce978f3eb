/*
 * Provides a lookup-table editor window that hosts an RGBLUTCanvas and hands every LUT read,
 * write, transfer and reload to it, so the canvas holds the red, green and blue tables. The frame
 * paints its background and child components and then asks the canvas to draw over them. The one
 * button only raises a flag. Loading a full table set needs red and green first and blue last,
 * because only the blue step repaints.
 */
package cyvitix;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JButton;
import javax.swing.JFrame;

 class CustomRGBLUT extends JFrame
   implements ActionListener,
   WindowListener {

   /**
    * Holds the three 256-entry tables that the accept methods write into and the getters read
    * from.
    */
   RGBLUTCanvas canvas;
   int width = 256,height=256;
   boolean ifWritePostscriptFile=false;


   public CustomRGBLUT()
     {  super("Look Up Table editor");
        setBackground(new Color(64,0,64));
        getContentPane().setLayout(new BorderLayout());
        // The frame is 16 pixels wider and 32 taller than the 256-square area, leaving room for
        // the button row and the frame borders.
        setSize(256+16, 256+32);
        canvas = new RGBLUTCanvas(this);
        getContentPane().add("Center",canvas);
        getContentPane().add("North",makeAJButton("postscript output"));
        addWindowListener(this);
     }

     /* Make a button with the text 'lab' and register this */
        /* frame as its action listener.                     */
        private JButton makeAJButton(String lab) {

                JButton bt=new JButton(lab);
                bt.addActionListener(this);
                return(bt);
        }

   public void actionPerformed(ActionEvent event) {
        String arg=event.getActionCommand();
        if (arg.equals("postscript output"))
        {
             ifWritePostscriptFile=true;
        }

   }

   static void talk(String stg)
     { System.out.println(stg);}


   public void windowActivated(WindowEvent event) { }
   public void windowDeactivated(WindowEvent event) { }
   public void windowOpened(WindowEvent event) { }
   public void windowIconified(WindowEvent event) { }
   public void windowDeiconified(WindowEvent event) { }
   public void windowClosing(WindowEvent event) {
        // Only closing acts: the frame is hidden and its native resources released; the other
        // window events are ignored.
        setVisible(false);  dispose();
   }
   public void windowClosed(WindowEvent event) { }


    public void paint(Graphics g)
           {  paint2D((Graphics2D) g);
           }

   /**
    * Update goes straight to paint2D, so it does the same work as paint.
    */
   public void update(Graphics g) {  paint2D((Graphics2D) g);}

   public void update2D(Graphics2D g)
   {
        paint2D(g);
   }


   public void paint2D(Graphics2D g)
   {
        // Size is reread on every paint so the background fill still covers the whole frame after
        // a resize.
        width=getSize().width;   height=getSize().height;
        g.setColor(new Color(64,0,64));
        g.fillRect(0,0,width,height);
        // Order matters: the fill goes first, the children paint over it, and the canvas draws
        // last on top.
        super.paint(g);
        canvas.paint2D(g,true);

   }

   public int[] getRedLUT()
   {
        return(canvas.getRedLUT());
   }

   public int[] getGreenLUT()
   {
        return(canvas.getGreenLUT());
   }

   public int[] getBlueLUT()
   {
        return(canvas.getBlueLUT());
   }

   /**
    * Copies exactly 256 entries, so LUT must hold at least 256 or this throws; values are copied,
    * not aliased. There is no repaint here, so a new red table shows only after a later repaint.
    */
   public void acceptNewRedLUT(int LUT[])
   { for (int i=0;i<256;i++)
        canvas.currentRedLUT[i]=LUT[i];
   }

    public void acceptNewGreenLUT(int LUT[])
   { for (int i=0;i<256;i++)
        canvas.currentGreenLUT[i]=LUT[i];
   }


    public void acceptNewBlueLUT(int LUT[])
   { for (int i=0;i<256;i++)
        canvas.currentBlueLUT[i]=LUT[i];
    /* this is the last step that is done in accepting a new LUT */
     repaint();
   }

   public void transferLUT(
                int src, // = 0 for red, 1 for green, 2 for blue
                int dst) // dst can be 0 for r lut,1 for g, 2 for b or 3 for ALL
   {
        // The codes follow the parameter comments: src picks one table, and a dst of 3 targets all
        // three.
        canvas.transferLUT(src,dst);
   }

   public void getNewLUT(
                int iwh) // iwh can be 0 for r lut,1 for g, 2 for b or 3 for ALL
   {
        canvas.getNewLUT(iwh);
   }

}
