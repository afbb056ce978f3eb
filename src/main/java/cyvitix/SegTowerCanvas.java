/*
 * Draws one vertical column of nhigh picture stamps (SegPic objects) and turns mouse clicks on
 * them into status changes. Each stamp copies its pixels into the shared towerRas array at its row
 * offset. paint2D rebuilds an image from that array only when updateTowerRas reports a change,
 * then draws the border grid, text labels and coloured frames by status over it. Clicks work in
 * two steps through the grandparent (parent.parent): a first click on a stamp registers it, and a
 * second click on the same stamp in one of its corner zones promotes, demotes or dismisses it.
 * Status codes used here are negative for empty, 0 for new, 2 for contender and 3 for best-so-far.
 */
package cyvitix;

import java.awt.Canvas;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.ColorModel;
import java.awt.image.MemoryImageSource;

/*  noone should access one tower,  but the segtower */

class SegTowerCanvas extends Canvas implements MouseListener
{
 SegTower parent = null;
 int towerWidth = 100;
 int towerHeight = 133; /* includes 1 extra border */
 int border = 3;
 int nhigh = 3;
 int ID = -1; // my order among segtowers in parent
 int borderRed = 0; int borderGreen=180; int borderBlue=120;

 /**
  * Packed pixels for the whole tower in the default ARGB model, row-major with towerWidth pixels
  * per row; newTowerSize allocates a fresh array whenever the size changes.
  */
 int[] towerRas = null;
 SegPic[] thePics = new SegPic[nhigh]; /* the guys that are sitting in the segtower */

 /**
  * Origin handed to every stamp copy in updateTowerRas; changed only through newStampLocation.
  */
 int stampXorg = 0;
 int stampYorg = 0;
 int stampHeight = 100; /* devote  100 pixels of image to each stamp */
 /**
  * The default keeps a 4:3 width-to-height ratio, 133 for a height of 100; the constructor
  * overwrites both.
  */
 int stampWidth =(4*stampHeight)/3;

 static int verTextOffset = 8; //  1st line of vertical text is (name)
 static int charWidth = 6; // each text char is this many pixels wide

 int moustStopX = 0;
 int moustStopY = 0;
 int mouseStartX = 0;
 int mouseStartY = 0;

 Image towerImage = null;
 Image offScrImage = null;
//************************************************************************88
//************************************************************************88
public SegTowerCanvas(int ID, int stampWidth, int stampHeight, SegTower parent)
{
 // Stamp sizes must be set before newTowerSize, which derives the canvas size and raster length
 // from them; the stamps are then created and copied into the raster before the first paint.
 int i;
 this.parent = parent;

 this.stampXorg = stampXorg;
 this.stampYorg = stampYorg;
 this.stampWidth = stampWidth;
 this.stampHeight = stampHeight;
 newTowerSize();
 this.ID = ID;

  // set up stamps
  for(i=0; i<nhigh; i++)
    {
    thePics[i] = new SegPic(this);
    }


updateTowerRas();
// Towers sit side by side with a 4-pixel gap: ID 2 with towerWidth 106 is placed at x = 2*(4+106)
// = 220.
setLocation(ID*(4+towerWidth), 0);

setVisible(true);
addMouseListener(this);

repaint();
}

	/*
 * Brute Force removal of all the pictures with  0 <= status < survivingStatus
	*/
	public void dismissAllBut(int survivingStatus)
	{ 
    	int i;
		// Empties pics whose status is at least 0 and below both survivingStatus and 3, so the
		// best-so-far pic is never removed here; with survivingStatus 2, statuses 0 and 1 are
		// emptied and contenders are kept.
		for(i=0; i<3; i++)
		{
			if(
					(thePics[i].status >= 0) 
					&& (thePics[i].status < survivingStatus)
					&& (thePics[i].status < 3) ) thePics[i].empty();
					
		}
		
		
		
		repaint();
		
	}

	/**
	 * Derives the canvas size from the stamp size and allocates a new raster to match, which Java
	 * fills with zeros.
	 */
	private void newTowerSize()
	{ 

	  towerWidth = 2*border + stampWidth;
	  // Each row counts as three quarters of stampWidth tall, plus nhigh+1 borders; with border 3,
	  // stampWidth 100 and nhigh 3 this gives 4*3 + 900/4 = 237, and towerWidth is 106.
	  towerHeight = (nhigh+1)*border + ((3*stampWidth) *nhigh )/4;
	  setSize(towerWidth, towerHeight);
	  towerRas = new int[towerWidth*towerHeight]; 

	}

	/**
	 * Resizes the tower and forwards the new size to every stamp, also clearing each stamp's
	 * isStampCurrent flag.
	 */
	public void changeStampSizes(int newStampWidth, int newStampHeight)
	{
		stampHeight = newStampHeight;
     	stampWidth = newStampWidth;

     	newTowerSize();

	     // set up stamps
	     for(int i=0; i<nhigh; i++)
	     {
	     	thePics[i].changeStampSizes(newStampWidth, newStampHeight);
	     	thePics[i].isStampCurrent = false;
	     }
	}




/**
 * Tears down every stamp and drops the parent and array references; the canvas must not be used
 * afterwards, because any method that touches thePics would then throw NullPointerException.
 */
public void sepuku()
{ 
int i;
// dismantle all the stamps
for(i=0;i<nhigh;i++) { thePics[i].sepuku(); thePics[i] = null;} 
parent = null;
thePics = null;
setVisible(false);
}





/**
 * Only stores the origin; it takes effect at the next updateTowerRas call, which passes it to each
 * stamp.
 */
public void newStampLocation(int stampXorig, int stampYorig)
{
stampXorg = stampXorig;
stampYorg = stampYorig;
}




public void noOneIsBest()
{
int i;
for(i =0;i<nhigh;i++) thePics[i].revokeBestStatus();

repaint();
}




/* returns -1 if all are contenders */
public int firstNonContender()
{
// Status below 2 covers empty, new and status 1, so an empty slot also counts: statuses {2, -1, 3}
// return 1.
int i;
for(i=0; i<nhigh; i++)
    {
    if(thePics[i].status < 2) return i;
    }
return -1;
}


/* returns -1 if all are occupied  */
public int firstEmptyPic()
{
int i;
for(i=0; i<nhigh; i++)
    {
    if(thePics[i].status < 0) return i;
    }
return -1;
}





public void emptyPics()
{
int i;
for(i=0; i<nhigh; i++) thePics[i].empty();

repaint();
}

 

/**
 * Asks each stamp to copy itself into towerRas and reports whether any copy changed it. Row i
 * starts at y = border + i*(stampHeight+border), for example 3 + 2*78 = 159 for i = 2 with
 * stampHeight 75 and border 3. Every stamp is visited even after one reports a change.
 */
public boolean updateTowerRas()
{
boolean somethingChanged = false;
int i;

for(i=0; i<nhigh; i++)
    {
    if(thePics[i].copyStampToTowerRas(stampXorg, stampYorg, stampWidth,stampHeight, 
    		          towerWidth, border+i*(stampHeight+border),border, towerRas))
        {
        somethingChanged = true;
        }
    }
return somethingChanged;
}




/**
 * Overload taking Graphics2D; AWT itself calls update(Graphics) further down, which also paints
 * without the default background clear.
 */
public void update(Graphics2D g)
{ paint(g); }


 
 static void talk(String stg)
 { System.out.println(stg); }






public void mouseClicked(MouseEvent event)
{
}



public void mousePressed(MouseEvent event)
{
 // Only the release position in mouseReleased decides which stamp is hit.
 mouseStartX = event.getX(); mouseStartY = event.getY();
}



public void mouseEntered(MouseEvent event)
{
}


public void mouseExited(MouseEvent event)
{
}




/**
 * Clears best-so-far status through the grandparent before promoting, so the clear cannot wipe the
 * new pick, then hands the pic to the grandparent. A negative index or an empty slot is ignored.
 */
public void promoteBestYet(int lastPicClicked)
{
if((lastPicClicked >=0 ) && (thePics[lastPicClicked].status >= 0))
        {
	 parent.parent.noOneIsBest();
         thePics[lastPicClicked].promoteToBestYet();
	 parent.parent.setBestYet(thePics[lastPicClicked]);
         repaint();
        }
}





public void promoteContender(int lastPicClicked)
{
   if( (lastPicClicked >=0 ) && (thePics[lastPicClicked].status >= 0) ) 
        {
        thePics[lastPicClicked].promoteToContender();
        repaint();
        }
}





public void demoteContender(int lastPicClicked)
{
   if( (lastPicClicked >=0 ) && (thePics[lastPicClicked].status >= 0) ) 
        {
        thePics[lastPicClicked].demoteContender();
        repaint();
        }
}





/**
 * Refuses the best-so-far pic (status 3) with a console message, and repaints in either case.
 * Unlike the promote methods, it does not check for an empty slot.
 */
public void dismiss(int lastPicClicked)
{
   if(lastPicClicked >=0) 
        {
          if(thePics[lastPicClicked].status == 3)
          {
          talk("You cannot dismiss the bestYet picture");
          }
          else
          {
          thePics[lastPicClicked].dismissPic();
          }
        repaint();
        }
}



  /**
   * Stamp id is hit when the release point lies within half a stamp of its centre in both
   * directions; for example, with stampHeight 75 and border 3, stamp 1 is centred at y = 3 + 78 +
   * 37 = 118. A first click on a stamp only registers it with the grandparent. On a repeated
   * click, 33-pixel zones around the stamp's four corners act as buttons.
   */
  public void mouseReleased(MouseEvent event)
  {
 int xc, yc, id;

   moustStopX = event.getX(); moustStopY = event.getY();

 for(id=0; id <nhigh; id++)
   {
   xc = (towerWidth/2) ;
   yc = border + id*(stampHeight+border) + stampHeight/2 ;

  // Corner zones are tested top-right, top-left, bottom-right, then bottom-left, so the earlier
  // zone wins where two overlap, which happens on stamps 66 pixels or less across. Because the
  // point is already inside the stamp, each zone is clipped to the stamp.
  if(  (Math.abs(moustStopY-yc) <= stampHeight/2)  &&  (Math.abs(moustStopX-xc) <= stampWidth/2) )
        {
        // now we know the stamp, id, has been clicked on
          if(parent.parent.lastClickedPicClickedAgainQ(ID,id)) /* i.e. this click is not a 1st for the pic */
              {
              // top row of buttons, right column: promote
              if((Math.abs(moustStopY-(yc-stampHeight/2)) <= 33)
                      && (Math.abs(moustStopX-(xc+stampWidth/2)) <= 33))
                 { 
                    // Only new or status-1 pics become contenders; the zone still returns when the
                    // pic is not eligible, and the registration is then left in place.
                    if((thePics[id].status >= 0) 
                            && (thePics[id].status < 2)) 
                      {

                       promoteContender(id); talk("Promote to contender");
                       parent.parent.unRegisterLastClickedPic('z');
                       };
                    return; 
                 }

              // top row of buttons, left column
              if((Math.abs(moustStopY-(yc-stampHeight/2)) <= 33)
                      && (Math.abs(moustStopX-(xc-stampWidth/2)) <= 33))
                 {
                 // Any non-empty pic other than the current best can become best-so-far.
                 if((thePics[id].status >= 0) 
                        && (thePics[id].status < 3))
                       { promoteBestYet(id) ; 
                         parent.parent.unRegisterLastClickedPic('x');
                       };
                  return; 
                 }

              // bottom row of buttons, right column
              if((Math.abs(moustStopY-(yc+stampHeight/2)) <= 33)
                      && (Math.abs(moustStopX-(xc+stampWidth/2)) <= 33))
                     {
                     // The zone acts whatever the status; dismiss itself refuses the best-so-far
                     // pic.
                     dismiss(id) ; 
                    parent.parent.unRegisterLastClickedPic('y');
                     return; 
                     }

              // bottom row of buttons, left column
              if((Math.abs(moustStopY-(yc+stampHeight/2)) <= 33)
                      && (Math.abs(moustStopX-(xc-stampWidth/2)) <= 33))
                     {
                    // Only contenders are demoted, but the last-click registration is cleared
                    // either way.
                    if(thePics[id].status == 2)
                         {
                         demoteContender(id); 
                         } 
                    parent.parent.unRegisterLastClickedPic('y');
                     return; 
                     }
              }

          // Reached on a first click, or on a repeated click outside every corner zone; this click
          // becomes the registered one, and attentionPaid decides whether a repaint is needed.
          parent.parent.registerLastClickedPic(ID,id);
          if(thePics[id].attentionPaid()) repaint();
          return;
        } /* end of test inside the stamp */
 } /* end of loop for stamps */
 
 
  } // end of mouse click release



  /**
   * Writes each row's status in green at verTextOffset below the row top; occupied rows also get
   * the nPixOn count after the status, and the section number at x = stampWidth - 46.
   */
  private void drawStatusJLabels(GraphicsPs gg)
  {
  int i;

  for(i=0; i<nhigh; i++) 
      {
        gg.newColor(0, 255,0); 
        if(thePics[i].status >= 0) 
        {
        gg.drawString(thePics[i].statusString()+"  "+thePics[i].nPixOn, 4, border+i*(stampHeight+border) +verTextOffset);            
        gg.drawString("sect "+thePics[i].sectionNumber,stampWidth-46, border+i*(stampHeight+border) +verTextOffset);            
        }      
        else
        {           
        gg.drawString(thePics[i].statusString(), 4, border+i*(stampHeight+border) +verTextOffset);    
        }   
        
      }
  }



    /**
     * Frames the first status-3 row in red. The x loop steps by stampWidth+border, which for
     * towerWidth = stampWidth + 2*border hits x = 0 and x = stampWidth+border, the left and right
     * borders. The y loop covers the borders above and below the row.
     */
    public void highlightBestYetStamp(GraphicsPs gg)
  {
  int i, x, xb, yb, ytop;

  for(i=0; i<nhigh; i++) 
       if(thePics[i].status == 3)
         {  
           gg.newColor(255, 0,0);

           ytop = i*(stampHeight + border);
 
           for (x = 0; x < towerWidth; x+=stampWidth + border)
                 for (xb = 0; xb < border; xb++)
                        gg.drawLine(x+xb,ytop,x+ xb,ytop+border+stampHeight);
		 
          for (yb = 0; yb < border; yb++)
                    {
                    gg.drawLine(0,yb+ytop,towerWidth,yb+ytop);
                    gg.drawLine(0,yb+ytop+border+stampHeight,towerWidth,yb+ytop+border+stampHeight);
                    }
           return;
          }
  }




  /**
   * Same frame as the best-so-far highlight, in green, for every contender row.
   */
  public void highlightContenders(GraphicsPs gg)
  {
   int i, x,xb, yb, ytop;

    for(i=0; i<nhigh; i++) 
         if(thePics[i].status == 2)
           {  
             gg.newColor(0, 255,0);

             ytop = i*(stampHeight + border); 
 
             for (x = 0; x < towerWidth; x+=stampWidth + border)
                   for (xb = 0; xb < border; xb++)  
                           gg.drawLine(x+xb,ytop,x+ xb,ytop+border+stampHeight);
            
            for (yb = 0; yb < border; yb++)
                      {
                      gg.drawLine(0,yb+ytop,towerWidth,yb+ytop);
                      gg.drawLine(0,yb+ytop+border+stampHeight,towerWidth,yb+ytop+border+stampHeight);
                      }
             }
  }




  /**
   * Same frame in light blue for every new (status 0) row.
   */
  public void highlightNewPics(GraphicsPs gg)
  {
   int i, x,xb, yb, ytop;

    for(i=0; i<nhigh; i++) 
         if(thePics[i].status == 0)
           {  
             gg.newColor(100, 100,255);

             ytop = i*(stampHeight + border); 
 
             for (x = 0; x < towerWidth; x+=stampWidth + border)
                   for (xb = 0; xb < border; xb++)  
                           gg.drawLine(x+xb,ytop,x+ xb,ytop+border+stampHeight);
            
            for (yb = 0; yb < border; yb++)
                      {
                      gg.drawLine(0,yb+ytop,towerWidth,yb+ytop);
                      gg.drawLine(0,yb+ytop+border+stampHeight,towerWidth,yb+ytop+border+stampHeight);
                      }
             }
  }


  
  public void paint(Graphics g)
  {
  paint2D((Graphics2D)g);
  }



  /**
   * Routing update straight to paint2D skips AWT's default background clear before painting.
   */
  public void update(Graphics g)
  {
  paint2D((Graphics2D)g);
  }




public void update2D(Graphics2D  g)
{
  paint2D(g);
}



 
/**
 * towerImage is rebuilt only when some stamp changed the raster, so repaints without a change
 * reuse the last image; while it is still null, only the overlays are drawn.
 */
public void paint2D(Graphics2D g)
{
 int x, xb, y, yb;
 
 GraphicsPs gg;
 gg = new GraphicsPs(towerWidth, towerHeight, g, false);


 
 setSize(towerWidth, towerHeight);
  
 if(updateTowerRas())
    {
     towerImage = createImage(new MemoryImageSource(towerWidth, towerHeight,
                                 ColorModel.getRGBdefault(),
                                 towerRas, 0, towerWidth));
    }

 try 
   {
    if(towerImage != null) gg.drawImage(towerImage, 0, 0, towerWidth, towerHeight, this);
   }
 catch(Exception e)
   {
   System.out.println("Error painting tower panel: "+e.toString());
   }

 // place the borders 
 gg.newColor(borderRed, borderGreen,borderBlue);
 // Grid lines step by one stamp plus one border, matching the row offsets used in updateTowerRas.
 for (x = 0; x < towerWidth; x+=stampWidth + border)
       for (xb = 0; xb < border; xb++)  gg.drawLine(x+xb,0,x+ xb,towerHeight);

 for (y = 0; y < towerHeight; y+=stampHeight + border)
      for (yb = 0; yb < border; yb++)   gg.drawLine(0,y+yb,towerWidth,y+yb);
		    


// Neighbouring rows share a border line, and the frame drawn later shows there, so the red
// best-so-far frame is drawn last.
drawStatusJLabels(gg);
highlightNewPics(gg);
highlightContenders(gg);
highlightBestYetStamp(gg);
setVisible(true);
}





} /* end of SegTowerCanvas */
