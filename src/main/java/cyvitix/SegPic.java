package cyvitix;

class SegPic {   
	
	SegTowerCanvas parent = null ;
	
	int[] wholePic ;
	int npaths = 1 ;
	int nsteps = 1 ;
	int wholeRows = -1 ; // sizes of the pic last accepted
	int wholeCols = -1 ;
	int npix = -1 ;
	
	int stampXorg = -1 ; // this rectangle is in the wholePic, when displayed on the canvas
	int stampYorg = -1 ; // it has its origin at these coords, is this wide, this high
	int stampWidth = -1 ;
	int stampHeight = -1 ;
	boolean isStampCurrent = false ; //-// used not just to indicate that the stamp is cropped correctly to rectangle
	                                 //-// wrapping the slider settings, but also just if the wholepic is set

	
	   static String[] names = {"empty", "new", "", "contender", "bestYet"};
	   int status = -1 ; // -1 -> nothing none empty 0-> "take a look" 1-> ordinary,  2->contender, 3-> winner
	   /**
	    * Fully opaque alpha, OR-ed into every pixel written.
	    */
	   int alpha = (255 << 24) ; 
	   
	   
	   
	   
	   int[][][] allNodePars ;
	   int numPaths = 1 ;
	   int numSteps = 8 ;
	   int nPixOn = 0 ;
	   int sectionNumber = 0 ;
	   
	   
	   
		
		public int[] getCopyOfWholePic()
		{
			if ( wholePic == null ) return null ;
			int npixes = wholePic.length ;
			int[] retn = new int[npixes] ;
			for ( int i=0; i<npixes; i++ )
			{
				retn[i] = wholePic[i] ;
			}
			return retn ;
		}
		
		
		public int getGlow( int x, int y )
		{
			if ( x < 0 )  {  return -1 ;  }
			if ( x >= wholeCols )  {  return -1 ;  }
			if ( y < 0 )  {  return -1 ;  }
			if ( y >= wholeRows )  {  return -1 ;  }
			int offset = y * wholeCols + x ;
			int pix = wholePic[offset] ;
			//-// all these have alpha 255 so we can just look at the bits directly
			int pred = (pix & 0x00ff0000) >> 16  ;
			int pgreen = (pix & 0x0000ff00) >> 8  ;
			int pblue = (pix & 0x000000ff)  ;
			pix = pred ;
			if ( pix < pgreen ) pix = pgreen ;
			if ( pix < pblue )  pix = pblue ;
			return pix ;
		}
		
		
		public int getNbhdGlow( int x, int y )
		{
			if ( x < 0 )  {  return -1 ;  }
			if ( x >= wholeCols )  {  return -1 ;  }
			if ( y < 0 )  {  return -1 ;  }
			if ( y >= wholeRows )  {  return -1 ;  }
			int pix = 0 ;
			int npx = 0 ;
			for ( int i = -2 ; i<3 ; i++ )
			{
				int yi ;
				if ( (yi=y+i) >= 0 )
				{
					if ( yi < wholeRows )
					{
						for ( int j = -2 ; j<3 ; j++ )
						{
							int xj ;
							if ( (xj=x+j) >= 0 )
							{
								if ( xj < wholeCols )
								{
									npx++ ;
									pix += getGlow( xj, yi ) ;
								}
							}
						}
					}
				}
			}
			// npx is at least 1 because the centre pixel passed the bounds checks. The window is
			// up to 5x5 and is clipped at edges, so at corner (0,0) of a large picture only 9
			// pixels are averaged.
			return pix / npx ;
		}
		
		
		
		public void changeStampSizes( int stampWidth, int stampHeight )
		{
			this.stampHeight = stampHeight ;
			this.stampWidth = stampWidth ;
			isStampCurrent = false ;
		}
		
		
		public void sepuku()
		{
			parent = null ;
			wholePic = null ;
			allNodePars = null ;
		}
		
		
		public String statusString()
		{
			// Index is status plus one, so status must stay in -1..3: -1 gives "empty", 0 "new", 1
			// an empty string, 2 "contender", 3 "bestYet".
			return names[status + 1] ;
		}
		
		
		public SegPic( SegTowerCanvas parent )
		{
			this.parent = parent ;
		}
		
		
		public boolean attentionPaid()
		{
			if ( status == 0 )
			{
				// Only a new picture becomes ordinary; the return says whether anything changed.
				status = 1 ;
				isStampCurrent = false ;
				parent.repaint() ;
				return true ;
			}
			return false ;
		}
		
		
		public void dismissPic()
		{
			if ( status == 3 ) 
	    	{
	    		return ; // the best pic is never dismissed
		    	}
			else
			{
				empty() ;
				parent.repaint() ;
			}
		}
		
		
		public void promoteToContender()
		{
			// A second call on a contender toggles it back to ordinary instead of promoting
			// further.
			if ( status == 2 ) // back up if dwn in contender mode
			{
				talk( "demoting contender to ordinary status" ) ;
				status = 1 ;
				isStampCurrent = false ;
				parent.repaint() ;
				return ;
			}
			// Any non-empty status becomes contender, including a best picture (3).
			if ( status >= 0 ) // do not promote any non-pic
			{
				status = 2 ;
				isStampCurrent = false ;
				parent.repaint() ;
			}
		}
		
		
		public void demoteContender()
		{
			if ( status == 2 ) // back up if dwn in contender mode
			{
				talk( "demoting contender to ordinary status" ) ;
				status = 1 ;
				isStampCurrent = false ;
				parent.repaint() ;
			}
		}
		
		
		public void revokeBestStatus()
		{
			if ( status == 3 ) // downgrade from best if down in best mode
			{
				status = 2 ; 
				isStampCurrent = false ;
			}
		}
		
		
		public void promoteToBestYet()
		{
			// Only the empty state -1 is refused here; a new picture (status 0) is also made best.
			if ( status >= 0 ) // do not promote an empty or new to best yet
			{
				status = 3 ;
				isStampCurrent = false ;
				// parent.parent.parent is the Segmenter (canvas, then tower, then Segmenter). It
				// rebuilds the chain from the node parameters saved with this picture.
				parent.parent.parent.rebuildWholeChain( numPaths, numSteps, allNodePars ) ;
				parent.repaint() ;
			}
		}
		
		
		private void saveAllNodePars( int np, int ns, int[][][] prs )
		{
			// Reallocate only when the shape changes; prs must hold at least np by ns by 12
			// values.
			if ( np != numPaths || ns != numSteps || allNodePars == null )
			{
				numPaths = np ;
				numSteps = ns ;
				allNodePars = new int[numPaths][numSteps][12] ;
			}
			for ( int i=0; i<np; i++ )  for ( int j=0; j<ns; j++ )  for ( int k=0; k<12; k++ )
			{
				allNodePars[i][j][k] = prs[i][j][k] ;
			}
		}
		
		
		
		public int colorDataThroughMask( SegmenterNode showNd, 
				 				 int redmark, int greenmark, int bluemark,
				 				 int reddim,  int greendim,  int bluedim )
		{
			
			nPixOn = 0 ;
			short onlev = 127 ;
			
			int inp2 = showNd.inPath2 ;
	    	int ins2 = showNd.inStep2 ;
	    	short[] indat = null ;
	    	short[] mask = showNd.shortRas ;
	    	//-// we get our data where the drop in, if there is one, and if not...
	    	if ( inp2 >= 0 &&  ins2 >= 0 )
	    	{
	    		// A second input, when both indices are non-negative, takes precedence over the
	    		// channel node.
	    		indat = showNd.parent.nodes[inp2][ins2].shortRas ;
	    	}
	    	else
	    	{
	        	//-// ... from the input channel node matching this dropdown
	    		switch ( showNd.whatAmI )
	    		{
	    		case 22 : indat = parent.parent.parent.nodes[0][1].shortRas ; break ;
	    		case 23 : indat = parent.parent.parent.nodes[0][2].shortRas ; break ;
	    		case 24 : indat = parent.parent.parent.nodes[0][3].shortRas ; break ;
	    		// Case 25 reads the same channel node as case 22.
	    		case 25 : indat = parent.parent.parent.nodes[0][1].shortRas ; break ;
	    		default : talk( "Catastrophic switch choice???" ) ; return 0 ;
	    		}
	    	}
			

			
			for ( int i=0; i<npix; i++ )
			{
				// Only the low 8 bits of the short are used, so raw lies in 0..255. With raw 200
				// and a mark of 255 the channel is 200; with a dim of 85 it is 66.
				int raw = indat[i] & 0x000000ff ;
				int red, green, blue ;
				if ( mask[i] < onlev )
				{
					red = raw * reddim / 255 ;
					green = raw * greendim / 255 ;
					blue = raw * bluedim / 255 ;
				}
				else
				{
					nPixOn++ ;
					red = raw * redmark / 255 ;
					green = raw * greenmark / 255 ;
					blue = raw * bluemark / 255 ;
				}
				wholePic[i] = alpha | (red << 16) | (green << 8) | blue  ;
			}
			return nPixOn ;
		}
		
		
		
		public void acceptPic( SegmenterNode showNd, int[][][] allNodePars, 
				int numPaths, int numSteps )
		{
			int whCols = showNd.rasCols ;
			int whRows = showNd.rasRows ;
			short[] whPic = showNd.shortRas ;
			short onlev = 127 ;
			
			// A null parameter array keeps the previously saved parameters.
			if ( allNodePars != null ) saveAllNodePars( numPaths, numSteps, allNodePars ) ;
			
			sectionNumber = parent.parent.parent.curSect ;
	
			// With zero or negative sizes, status and the picture stay as they were, though
			// sectionNumber was already updated above.
			if ( whCols > 0 && whRows > 0 )
			{
				
				// wholePic is reused when the size is unchanged, so earlier contents are
				// overwritten in place; use getCopyOfWholePic to keep a snapshot.
				if ( whRows != wholeRows || wholeCols != whCols ) // resize only if incoming changed dims
				{
					wholeRows = whRows ;
					wholeCols = whCols ;
					talk( "SegPic makes new whole pic with "+wholeCols+" cols and "+wholeRows+" rows" ) ;
					npix = wholeCols * wholeRows ;
					wholePic = new int[npix] ;
				}
		    	
				nPixOn = 0 ;
				
				// MaskColorsData 1 tints with maskrgbs, 2 shows masked gray, 3 unmasked gray. Any
				// other positive value leaves wholePic as it was, yet status still becomes 0
				// below.
				if ( showNd.whatAmI >= 22 && showNd.whatAmI <= 24 && showNd.MaskColorsData > 0 ) // 22,23,24 are r,g,b
				{
					if ( showNd.MaskColorsData == 1 )
					{
						int[] mrgb = null ;
						if (showNd.whatAmI == 22) mrgb = parent.parent.parent.maskrgbs[0]  ;
						if (showNd.whatAmI == 23) mrgb = parent.parent.parent.maskrgbs[1]  ;
						if (showNd.whatAmI == 24) mrgb = parent.parent.parent.maskrgbs[2]  ;						
						// Entries 0..2 of each maskrgbs row tint pixels inside the mask; entries
						// 3..5 tint pixels outside it.
						nPixOn = colorDataThroughMask( showNd, 
								mrgb[0], mrgb[1], mrgb[2],  
								mrgb[3], mrgb[4], mrgb[5] ) ;
					}
					else if ( showNd.MaskColorsData == 2 ) //-// masked DATA
					{
						if (showNd.whatAmI == 22) nPixOn = showMaskedData( showNd, true ) ;  
						if (showNd.whatAmI == 23) nPixOn = showMaskedData( showNd, true ) ;  
						if (showNd.whatAmI == 24) nPixOn = showMaskedData( showNd, true ) ;  
					}
					else if ( showNd.MaskColorsData == 3 ) //-// unmasked DATA
					{
						if (showNd.whatAmI == 22) nPixOn = showMaskedData( showNd, false ) ;  
						if (showNd.whatAmI == 23) nPixOn = showMaskedData( showNd, false ) ;  
						if (showNd.whatAmI == 24) nPixOn = showMaskedData( showNd, false ) ;  
					}
				}
				else //-// not one of the r,g,b dropdowns with color splash masking on
				{
					for ( int i=0; i<npix; i++ )
					{
						short inshort = whPic[i] ;
						// Here a value of exactly 127 counts as off, while the mask tests
						// elsewhere count 127 as on.
						if ( inshort > onlev ) nPixOn++ ;
						// The same gray value fills red, green and blue, so it is expected to lie
						// in 0..255.
						wholePic[i] = alpha | (   ( inshort) << 16 )  		     |  ( ( inshort) << 8 ) | ( inshort)  ;
					}
				}
				
				status = 0 ;
				
				isStampCurrent = false ;
				
				parent.parent.showYourself() ; // pop up to top level
			}
			else
			{
				talk( "segPic.acceptPic() got negative nuber of rows or cols and returns without doing anything." ) ;
			}
		}
		
		
		
		public byte[] getMaskedDataForOneChannel( SegmenterNode showNd, double nonMaskFrac  )
		{
			
			short onlev = 127  ;
			short[] indat = null ;
	    	short[] mask = showNd.shortRas ;
	    	// Scale 0..1 maps to 0..255; e.g. 0.5 gives 127, so a masked-off input of 200 becomes
	    	// 127*200/255 = 99.
	    	short nonMaskFac = (short) ((int)(nonMaskFrac * 255)) ;
	    	if ( mask == null ) return null ;
	    	//-// (because only r,g, and b get masked)
	    	switch ( showNd.whatAmI )
			{
			case 22 : 
			{
				indat = parent.parent.parent.nodes[0][1].shortRas ; 
				System.out.println( "SegPic.getMaskedDataForOneChannel( red )" ) ;
				break ;
			}
			case 23 : 
			{
				indat = parent.parent.parent.nodes[0][2].shortRas ;
				System.out.println( "SegPic.getMaskedDataForOneChannel(    green )" ) ;
				break ;
			}
			case 24 : 
			{
				indat = parent.parent.parent.nodes[0][3].shortRas ;
				System.out.println( "SegPic.getMaskedDataForOneChannel(         blue )" ) ;
				break ;
			}
			default : { return null ; }
			}
	    	if ( indat == null ) return null ;
			
			// Overwrites the field npix with the full panel size, and the other fill loops also
			// use npix as their pixel count, so a later fill walks this many pixels until
			// acceptPic resizes again.
			npix = ShowPicJPanel.fullHeight * ShowPicJPanel.fullWidth ;
			byte[] retn = new byte[npix] ;
			
			for ( int i=0; i<npix; i++ )
			{
				// The cast keeps only the low 8 bits, so values above 127 become negative bytes.
				retn[i] = (byte) indat[i] ; // unmasked incoming data goes out
				// replace by dimmed incoming data if appropriate
				if ( mask[i] < onlev )
				retn[i] = (byte) ( (nonMaskFac*indat[i])/255 ) ;
			}

			return retn ;
		}
		
		
		
		
		
		public int showMaskedData( SegmenterNode showNd, boolean ifUseMask )
		{
			
			nPixOn = 0 ;
			short onlev = 127 ;
			
			int inp2 = showNd.inPath2 ;
	    	int ins2 = showNd.inStep2 ;
	    	short[] indat = null ;
	    	short[] mask = showNd.shortRas ;
	    	//-// we get our data where the drop in, if there is one, and if not...
	    	if ( inp2 >= 0 &&  ins2 >= 0 )
	    	{
	    		indat = showNd.parent.nodes[inp2][ins2].shortRas ;
	    	}
	    	else
	    	{
	        	//-// ... from the input channel node matching this dropdown
	    		switch ( showNd.whatAmI )
	    		{
	    		case 22 : indat = parent.parent.parent.nodes[0][1].shortRas ; break ;
	    		case 23 : indat = parent.parent.parent.nodes[0][2].shortRas ; break ;
	    		case 24 : indat = parent.parent.parent.nodes[0][3].shortRas ; break ;
	    		case 25 : indat = parent.parent.parent.nodes[0][1].shortRas ; break ;
	    		default : talk( "Catastrophic switch choice???" ) ; return 0 ;
	    		}
	    	}
			

			
			
			if ( ifUseMask )
			{
				for ( int i=0; i<npix; i++ )
				{
					int raw = indat[i] & 0x000000ff ;
					if ( mask[i] < onlev )
					{
						raw = 0 ;
					}
					else
					{
						nPixOn++ ;
					}
					wholePic[i] = alpha | (raw << 16) | (raw << 8) | raw  ;
				}
			}
			else
			{
				for ( int i=0; i<npix; i++ )
				{
					int raw = indat[i] & 0x000000ff ;
					if ( raw > onlev ) nPixOn++ ;
					wholePic[i] = alpha | (raw << 16) | (raw << 8) | raw  ;
				}
			}
			
			return nPixOn ;
		}
		
		
		public void empty()
		{
			status = -1 ;
			isStampCurrent = false ;
		}
		
		
		
		
		static void talk( String stg )
		{
			System.out.println( stg ) ;
		}
		
		
		public boolean copyStampToTowerRas( int stampXorg, int stampYorg,
				int stampWidth, int stampHeight,
				int towerWidth, int towerRow, int towerBorder, 
				int[] towerRas )
		{
			if ( towerRas == null    ) return false ;
			if ( wholePic == null ) return false ;
			
			//-// copy the requested stamp from the wholePic into the tower raster
			
			if ( this.stampXorg == stampXorg && this.stampYorg == stampYorg &&
					this.stampWidth == stampWidth && this.stampHeight == stampHeight &&
					 isStampCurrent )
			{
				// False tells the caller the tower raster was not changed.
				return false ; // no need to update if it is all the same still
				// for this image that we have on board
			}
			
			
			
			//-// record these sizes to "remember" them next time
			this.stampXorg = stampXorg ;
			this.stampYorg = stampYorg ;
			this.stampWidth = stampWidth ;
			this.stampHeight = stampHeight ;
			
			// Border color at one third strength, e.g. a border red of 150 gives 50.
			int emptyColor = alpha | ((parent.borderRed/3) << 16) | ((parent.borderGreen/3) << 8) | (parent.borderBlue/3) ; 
			//-// show dim tint, if still empty slot
			if (status == -1) 
	    	{
	    		for ( int row=0 ; row<stampHeight ; row++ )
	    		{

	    			// The tower raster is row-major with width towerWidth; the stamp starts at
	    			// column towerBorder.
	    			int towerRowOff = towerWidth * (towerRow+row) + towerBorder ;
	    			
	    			for ( int col=0 ; col<stampWidth ; col++ )
	    			{
	    				towerRas[towerRowOff] = emptyColor ;
	    				towerRowOff++ ;
	    			}
	    		}
	    	}
			else
			{
    		for ( int row=0 ; row<stampHeight ; row++ )
    		{
 
    			//-// If some of the requested stamp lies outside the big picture, 
    			//-// fill in boundary color "dim RGB" for these boundary points
    			int bigYOff = row + stampYorg ;
    			boolean ifInBounds = true ;
    			// Only the bottom and right edges are checked, so the stamp origin must be
    			// non-negative.
    			if ( bigYOff >= wholeRows ) ifInBounds = false ;
    			// Computed even for rows past the bottom, but only read when the row is in bounds.
    			int stampRowOff = stampXorg + wholeCols*(bigYOff) ;

    			
    			int towerRowOff = towerWidth * (towerRow+row) + towerBorder ;
    			for ( int col=0 ; col<stampWidth ; col++ )
    			{
    				towerRas[towerRowOff] 
    				      = ( ifInBounds && col+stampXorg < wholeCols ) 
    				         ? wholePic[stampRowOff]
    				         : emptyColor ;
    				towerRowOff++ ;
    				stampRowOff++ ;
    			}
    		}
			}
    		
    		// Every status change clears this flag so the next call redraws.
    		isStampCurrent = true ;
    		return true ;
		}
}
