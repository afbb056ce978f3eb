/*
 * Scales the brightness of a z-stack section by a depth-dependent factor and clamps each result to
 * 0..255. doit first checks the raster size against the node's rasCols and rasRows, then stores
 * the section count in numSects, which booster reads, so booster must only run after doit has set
 * it. An XY section gets one factor from its section number; in an XZ or ZY section each row is a
 * depth, so each row gets its own factor.
 */
package cyvitix;

class ZGradFltr
{
	SegmenterNode nd = null;
	double alpha = 0.0, beta=0.0, numSects = 1.0, botBoost=255.0;
	
	public ZGradFltr(SegmenterNode nd)
		{this.nd = nd;}
		
	public void tellWhatYouDo ()
		{
		nd.talk("");
		nd.talk( "The ZGradFltr adjusts brightnesses through a z-series of sections using a");
		nd.talk( "linear boost/cut function of depth, z, into the stack. The value of this");
		nd.talk( "quadratic function is pinned down at 33 depths in the stack: at the top and");
		nd.talk( "and bottom of the stack, and at some specified interior depth.");
		nd.talk( "ZGradFltr has a single input raster (which should be one of the biorad stacks).");
		nd.talk( "It has four parameters:");
		nd.talk( "botBoost = the boost factor at section zero;");
		nd.talk( "topBoost = the boost factor at the last section.");
		nd.talk( "midDepth = the section number of that interior section at which the boost factor is...");
		nd.talk( "midBoost = the boost factor at section number midDepth.");
		nd.talk( "");
		nd.talk( "Use boost factors less than 1.0 to attenuate brightness, and boost factors");
		nd.talk( "greater than 1.0 to increase brightness. This filter is intended to compensate");
		nd.talk( "for loss of brightness due to bleaching and to light scattering at deeper sections.");		
		}
		
	/**
	 * Piecewise linear: topBoost at section 0, rising to midBoost at midDepth, then moving toward
	 * botBoost at section nsects-1. For example, topBoost 1, midBoost 2 and midDepth 4 give 1.5 at
	 * section 2; with botBoost 3 and nsects 9, section 6 gives 2 + 2*1/4 = 2.5.
	 */
	private double booster(double botBoost, double topBoost, int midDepth, 
				double midBoost, int nsects, int sectNumber)	
			{
			if(sectNumber <= midDepth)	// we are in the first half of the stack
				{
				if(midDepth > 0) 			// so that we do not end up dividing by zero below
					return  topBoost + sectNumber*(midBoost - topBoost)/midDepth;
				// With a midDepth of 0 or less, the mean of topBoost and midBoost is used instead
				// of dividing by midDepth.
				return (topBoost+ midBoost)/2.0;
				}
			if(midDepth < numSects) 		// we are in the second half of the stack
				{	
				return	midBoost + (sectNumber - midDepth)*(botBoost - midBoost)/(nsects-1-midDepth);
				}
			// Reached only when midDepth is not below numSects.
			return  0.5*(botBoost+ midBoost);
			}	// booster
	
	public boolean doit(short[]inras, int incols, int inrows,  
				double botBoost, double topBoost, int midDepth, double midBoost, // the boost function
								int nsects, int sectnumber, boolean ifXYsect, short[] outras)
		{
		 if(nd.diags) SegmenterNode.talk("ZGradFltr ");
		 // A size mismatch leaves outras untouched and returns false.
		 if ((incols!=nd.rasCols)||(inrows!=nd.rasRows)) return false;
		 int npix = incols*inrows;
		 short maxglow = (short)255;					// max luminance
		 numSects = (double) (nsects-1); 
		 if(numSects < 1.0) numSects = 1.0;
		
		 double boostFac = booster(botBoost, topBoost, midDepth, midBoost, nsects,sectnumber);
		 if(ifXYsect)
		 	{SegmenterNode.talk("boost all pixels by "+boostFac+", with botBoost="+botBoost+" and topBoost="+topBoost+
		 			" at sect "+sectnumber+" of "+nsects+"-section stack");
			 short boostPix;
			 for (int i=0; i<npix; i++)
			 	{if( (boostPix = (short)(boostFac*inras[i])) > maxglow) boostPix = maxglow;
			 	outras[i] = (boostPix < (short)(0))?(short)(0):boostPix;
			 	}
		 	return true;
		 	}
		 // if we get here, we are doing an XZ or ZY section: perform a different boost factor at each depth	 	
		 short boostPix;
		 for (int i=0; i<inrows; i++)
		 	{ boostFac = booster(botBoost, topBoost, midDepth, midBoost, nsects,i);
		      int rowoff = i*incols;
		 	  for (int j=0; j<incols; j++) 
		 	  	{if( (boostPix = (short)(boostFac*inras[rowoff+j])) > maxglow) boostPix = maxglow;
			 	 outras[rowoff+j] = (boostPix < (short)(0))?(short)(0):boostPix;
			 	}
		 	 }
		
			
		 return true;	 	
		}	// doit		
				
		
		
}
