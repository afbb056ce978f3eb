/*
 * Builds one top-level window for a stamp tower: the constructor creates a SegTowerCanvas and
 * sizes the frame to that canvas, then places the window by its ID and shows it. Most public
 * methods simply pass the call on to that canvas.
 */
package cyvitix;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.JFrame;

class SegTower extends JFrame {

	SegTowerCanvas canvas ;
		
	Segmenter parent = null ;
	
	int ID = -1 ;
	
	
	public SegTower( int ID, int stampWidth, int stampHeight, Segmenter parent )
	{
		
		this.parent = parent ;
		
		this.ID = ID ;
		
		setBackground( new Color( 80, 80, 1) ) ;
		
		getContentPane().setLayout( new BorderLayout() ) ;
		
		canvas = new SegTowerCanvas( ID, stampWidth, stampHeight, this ) ;
		
		getContentPane().add( "Center", canvas ) ;
		// The frame size is read from the canvas, so the canvas must exist before this call.
		setSize( canvas.towerWidth, canvas.towerHeight ) ;
		
		
		int itsX, itsY ;
		
		itsX = ID * ( canvas.towerWidth + 12 ) ;
		itsY =  0 ;
		boolean shifted = false ;
		
		// wrap towers that would run off a 1024-wide screen onto a lower row
		while ( true )
		{
			// Example with towerWidth 300 and ID 4: itsX = 4*312 = 1248, which is above 874, so it
			// becomes 224 with itsY 250. Each later wrap also lands at itsY 250.
			if ( itsX <=  1024 - (canvas.towerWidth/2) )
			{
				if ( shifted ) itsY = 250 ;
				break ;
			}
			itsX -= 1024 ;
			shifted = true ;
		} ;
		
		setLocation( itsX, itsY ) ;
		
		setVisible(true) ;
		
		setTitle( "stamp tower "+ID ) ;
		
		canvas.repaint() ;
		
	}



	public void showYourself()
	{
		setVisible(true) ;
		repaint() ;
		canvas.repaint() ;
	}



	public void changeStampSizes( int stampWidth, int stampHeight ) 
	{
		canvas.changeStampSizes( stampWidth, stampHeight ) ;
		// The frame is resized only after the canvas has taken the new stamp sizes, so it picks up
		// the new tower dimensions.
		setSize( canvas.towerWidth, canvas.towerHeight ) ;
	}
	
	
	public void sepuku()
	{
		canvas.sepuku() ;
		setVisible( false ) ;
		dispose() ;
	}
	
	
	public void dismissAllBut( int survivingStatus )
	{
		canvas.dismissAllBut( survivingStatus ) ;
	}
	
	
	public void newStampLocation( int stampXorig, int stampYorig )
	{
		canvas.newStampLocation( stampXorig, stampYorig ) ;
	}
	
	
	
		public void emptyPics()
		{
			canvas.emptyPics() ;
		}
	
	
		public void noOneIsBest()
		{
			canvas.noOneIsBest() ;
		}
	
	
	
		public int firstNonContender()
		{
			return canvas.firstNonContender() ;
		}
	
	
		public int firstEmptyPic()
		{
			return canvas.firstEmptyPic() ;
		}
	
	
		public boolean updateTowerRas()
		{
			return canvas.updateTowerRas() ;
		}
	
	
	

	static void talk( String stg )
	{
		System.out.println( stg ) ;
	}

}
