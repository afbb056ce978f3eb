package cyvitix;

/** FillThread uses EightPtFilter to fill/erase pixels which appear to make
* continuous lines. iter8 tells how many successive iterations to perform.
<P>
If you set iter8 negative, this class's rimmer method runs instead.
*/
class FillThread { SegmenterNode nd = null; short[] workras = null;
int workpix = -1; EightPtFilter epf = null;
static final short initOff = 0;	//initial off value
static final short  erasedOff = 0;
static final short  filledOn = 255;
static final short  initOn = 255;
/** changes is the table of 2**8 eight-neighbour patterns handed
       to EightPtFilter; zero leaves the pattern alone. */
static final int changes[] = {
     2, 0, 0, 0, 0, 0, 0, 1, 0, 0, 1, 1, 3, 0, 2, 1,		//15
     0, 3, 1, 2, 0, 0, 1, 1, 3, 3, 2, 2, 3, 0, 2, 2,		//31
     0, 0, 3, 0, 3, 0, 0, 0, 0, 1, 2, 1, 0, 0, 1, 2,		//47
     3, 3, 0, 0, 0, 0, 0, 0, 3, 0, 2, 0, 3, 0, 0, 1,		//63
     0, 3, 3, 3, 3, 3, 3, 0, 1, 2, 2, 2, 0, 0, 2, 0,		//79
     1, 0, 2, 2, 2, 0, 2, 0, 2, 2, 2, 3, 2, 3, 3, 3,		//95
     0, 0, 3, 0, 0, 0, 3, 0, 1, 1, 2, 2, 0, 0, 0, 1,		//111
     2, 0, 2, 3, 1, 0, 0, 0, 2, 0, 3, 3, 0, 0, 3, 3,		//127
     0, 3, 3, 0, 0, 0, 0, 0, 3, 0, 0, 0, 3, 0, 0, 0,		//143
     0, 0, 2, 1, 1, 0, 1, 2, 3, 3, 2, 0, 0, 0, 0, 1,		//159
     0, 0, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,		//175
     0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 0, 0, 0, 0, 0,		//191
     0, 0, 3, 3, 0, 0, 0, 0, 2, 1, 2, 0, 0, 0, 3, 0,		//207
     1, 0, 2, 0, 1, 0, 2, 1, 2, 0, 3, 3, 0, 0, 3, 3,		//223
     1, 0, 0, 0, 0, 0, 0, 0, 1, 2, 0, 1, 0, 0, 0, 0,		//239
     1, 0, 0, 0, 2, 0, 1, 0, 2, 1, 3, 3, 1, 0, 3, 2		//255
     };

 public FillThread(SegmenterNode nd){
  this.nd = nd;
  epf = new EightPtFilter();
  }

 public void tellWhatYouDo(){
       SegmenterNode.talk("");
       SegmenterNode.talk("The FillThread filter has one parameter, iter8, "+
        "which tells how many");
       SegmenterNode.talk("successive iterations to perform.");
       SegmenterNode.talk(
          "It fill/erases pixels which appear to make " +
          "continuous lines.");
        epf.typePats(changes);
      SegmenterNode.talk("When you enter iter8== -1, this filter runs in "+
        "from the edges of the");
      SegmenterNode.talk("filter and turns on all pixels until it hits an 'on' "+
       "pixel in its input. The intent is");
      SegmenterNode.talk("to include in a mask all pixels outside an unbroken rim...");
       }


/** Used when iter8 is negative: copies inras to outras, then runs in from
* every edge of each row and column, turning on pixels until it reaches
* an input pixel that is on (>= 128).
*/
 private boolean rimmer(short[] inras, int NCOLS,int NROWS,
		 int iter8, short[] outras){
	int row; int col; 
	int rowoff;
 	// Every pixel starts as a copy of the input; the passes below only ever turn pixels on.
 	for(row=0; row< NCOLS*NROWS; row++)
	    { outras[row] = inras[row]; }

		for(row=0; row< NROWS; row++){
		    rowoff = row*NCOLS;
		    col = 0;  
		    // A row whose end pixel is already on gets no fill from that side.
		    if ( inras[rowoff+col] < 128){
		    innerleft:
			for( ; col<NCOLS; col++){
			    if ( inras[rowoff+col] >= 128)break innerleft;
			    outras[rowoff+col] = filledOn;
			    }
		    }

		    col = NCOLS-1;  
		    if ( inras[rowoff+col] < 128){
		    innerright:
			for( ; col >=0; col--){
			    if ( inras[rowoff+col] >= 128)break innerright;
			    outras[rowoff+col] = filledOn;
			    }
		    }

		    }

	// Stop tests read inras, not outras, so pixels turned on by the row passes never stop the
	// column passes.
	for(col=0; col< NCOLS; col++){
	    row = 0; 
	    if ( inras[row*NCOLS+col] < 128){
	    innertop:
		for( ; row<NROWS; row++){
		    if ( inras[row*NCOLS+col] >= 128)break innertop;
		    outras[row*NCOLS+col] = filledOn;
		    }
	    }
	    row = NROWS-1; 
	    if ( inras[row*NCOLS+col] < 128){
	    innerbot:
		for( ; row >= 0; row--){
		    if ( inras[row*NCOLS+col] >= 128)break innerbot;
		    outras[row*NCOLS+col] = filledOn;
		    }
	    }
	    }
 return true;
 }

/** Thresholds the input at 127 into a work raster, then applies the
      eight point pattern filter back and forth between the work raster
      and outras until iter8 passes are done or a pass changes nothing.
      @param inras pixels with (inras[i]>127) are ON
 * @param iter8 how many successive iterations; a negative value runs rimmer instead.
 * @return always true*/
public boolean doit(short[] inras, int NCOLS, 
			int NROWS, int iter8, short[] outras){
  int i; int numChanges = 0;
  int npix = NCOLS*NROWS;
	if(iter8<0)return rimmer( inras,  NCOLS, NROWS, iter8,  outras);
	// The work raster is reused across calls and reallocated only when the pixel count changes.
	if (workpix != npix || workras == null){
		workras = new short[npix];
		workpix = npix; }
	// Input above 127 becomes filledOn (255); everything else becomes initOff (0).
	for(i=0; i< npix; i++)outras[i] = workras[i] = ((inras[i]>127)? filledOn: initOff);
	if(iter8 < 0)iter8 = 256;
	    // numChanges starts at 10 only so the first pass runs. Each loop does two passes, workras
	    // to outras and back, and iter8 drops twice per loop.
	    for(numChanges = 10;iter8>0 && numChanges>0;iter8--){
		numChanges = epf.applyEightPointPatternFilter( workras, outras,
			NCOLS,  NROWS, changes);
		// After an odd-numbered pass the result is already in outras, so return here. Example:
		// iter8 = 3 runs passes 1 and 2, then pass 3 brings iter8 to 0 and returns.
		if (--iter8 <=0 || numChanges <=0) return true;
		numChanges = epf.applyEightPointPatternFilter( outras, workras,
			NCOLS,  NROWS, changes);
		}
	// Reached after an even-numbered pass, or when iter8 was 0, with the result in workras.
	// Example: iter8 = 2 runs two passes and copies; iter8 = 0 copies the thresholded input
	// unfiltered.
	for(i=0; i< npix; i++)outras[i]=workras[i];
	return true;
}

 static void talk(String stg){
	System.out.println(stg);
	}
}
