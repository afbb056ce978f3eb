/*
 * Canvas for the Segmenter's node display. A mouse drag from press to release asks the parent to
 * link two nodes, and all drawing is handed to the parent through a GraphicsPs wrapper.
 */
package cyvitix;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

class SegmenterCanvas extends Canvas implements MouseListener
    {
     int moustStopX = 0;
     int moustStopY = 0;
     int mouseStartX = 0;
     int mouseStartY = 0;
     Segmenter parent = null;
     Color bblue = new Color(0,0,255); // blue color
     int width = 1000,height=180;
     int slater=128, slateg=140, slateb=160;

    public SegmenterCanvas(Segmenter parent)
      {
      this.parent = parent;

      moustStopX = 0;
      moustStopY = 0;
      setBackground(new Color(slater,slateg,slateb)); 
      addMouseListener(this);
      }
 
    public void  update(Graphics2D g)
      {
      paint(g);
      }
 
 
   public void mouseClicked(MouseEvent event)
     {
     }
 
 
   public void mousePressed(MouseEvent event)
     {
     mouseStartX = event.getX(); mouseStartY = event.getY();
     }
 
 
   public void mouseEntered(MouseEvent event)
     {
     }
 
 
   public void mouseExited(MouseEvent event)
     {
     }
 

  public void mouseReleased(MouseEvent event)
  {
 moustStopX = event.getX(); moustStopY = event.getY();
 // Repaints only when the parent reports that the drag made a link.
 if(parent.linkTwoNodesQ(mouseStartX, mouseStartY, moustStopX, moustStopY)) repaint();
    }


  
  public void paint(Graphics g)
  {
  paint2D((Graphics2D)g);
  }


  public void update(Graphics g)
  {
  paint2D((Graphics2D)g);
  }



public void update2D(Graphics2D g)
{
  paint2D(g);
}



 
/**
 * Draws nothing; it logs and schedules another repaint.
 */
public void paint2Dwww(Graphics2D g, boolean ifVirgin) 
  {

talk("virgin paint");
repaint();
}


 
 
public void paint2D(Graphics2D g) 
     {
   GraphicsPs gg;
   // The parent's PostScript flag is passed into GraphicsPs and cleared at once, so a single paint
   // acts on it.
   gg = new GraphicsPs(parent.width, parent.height, g, parent.ifWritePostscriptFile);     
   
   parent.ifWritePostscriptFile = false;


 gg.newColor(slater,slateg,slateb);
 parent.setFillHeight();
 // Resizes only when the parent's width or fill height has changed since the last paint.
 if((width != parent.width) || (height != parent.fillHeight) )
     {
      width = parent.width;   height =parent.fillHeight;
      setSize(width,height);
      }
   
  
  g.fillRect(0, 0, parent.width, parent.fillHeight);

  parent.drawNodes(gg); 

  parent.ifWritePostscriptFile = false;
  gg.finish();
    
  // Runs after finish, once the node drawing is complete.
  parent.displayParJPanels(); 
} 

 
static void talk(String stg)
{ System.out.println(stg); }


} /* end of segmenterCanvas */
