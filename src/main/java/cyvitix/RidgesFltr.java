package cyvitix;

class RidgesFltr {
	/* Routines related to spotting local maxima in an array of brightnesses.
	 * This object is owned by a "SegmenterNode".
	 *
	 * The keys to the kingdom are two parameters:
	 *     (a) The floating-point 'peakthresh' which must be greater than one.
	 *     (b) The floating-point 'peaktol' which must not be negative.
	 *
	 * These parameters specify the conditions for treating a local max
	 * as a retainable "peak":
	 * a retainable "peak" must exceed its neighboring valleys by a ratio of at least 
	 *      |peakthresh|.
	 *
	 * Special Rules for 'peaktol':
	 * -->if peaktol is negative, DON'T produce any peaks! 
	 * -->if peaktol ~=1.0
	 *      then send only the peak pixel. 
	 *      Else send the center of the zone near the peak (peaktol<.99), or the
	 *      whole broadened zone (peaktol>1.01).
	 *
	 **/
	 
	// -------------------------
	SegmenterNode nd = null;
	
	public RidgesFltr(SegmenterNode nd) {
		this.nd=nd;
	}
	
	/**
	 * Accepts pixthresh 0..254, peakthresh of at least 1.0001 and peaktol of 0 or more. Otherwise
	 * it prints the help and returns false without touching mask, though the values are already
	 * stored in the fields. red and mask must each hold NCOLS*NROWS entries.
	 */
	public boolean doit(short [] red, int NCOLS, int NROWS, int pixthresh, double peakthresh, double peaktol, short [] mask) {
	    // return TRUE, if the parameters make sense; else return FALSE;
	    final boolean ifverbose=true;
	    
	    this.pixthresh  = pixthresh;
	    this.peakthresh = peakthresh;
		this.peaktol = peaktol;
		if (nd.diags) 
			SegmenterNode.talk("RidgesFltr with pixthresh= "+pixthresh+", peakthresh= "+this.peakthresh+", peaktol= "+peaktol);	 
	    if (pixthresh < 0 || pixthresh >= 255) {
	    	SegmenterNode.talk("ridges(): Bad value of pixthresh = "+pixthresh); tellWhatYouDo(); return(false);
	    }
	    if (peakthresh<1.0001) {
			SegmenterNode.talk("ridges(): Bad value of peakthresh = "+peakthresh); 
			tellWhatYouDo(); return(false);
		}
		if (peaktol<0) {
			SegmenterNode.talk("ridges(): Bad value of peaktol = "+peaktol); 
			tellWhatYouDo(); return(false);
		}
	    walkridges(red,NCOLS,NROWS,mask);
	    return(true);
		
	} // end of 'doit'
	
	public void tellWhatYouDo() {
	// Emit a bit of a help message.
			SegmenterNode.talk("");
			SegmenterNode.talk("The RidgesFltr has a single grayscale input raster and three parameters,");
			SegmenterNode.talk("'pixthresh' is an integer-valued parameter. 'peakthresh' and'peaktol' are");
			SegmenterNode.talk("floating point parameters.");
			SegmenterNode.talk("This filter won't work on black/white input rasters; Use only grayscale inputs.");
			SegmenterNode.talk("The RidgesFltr finds peaks where the pixel value exceeds pixthresh, and where");
			SegmenterNode.talk("the ratio of the peak's height to each adjacent valley's height exceeds peakthresh.");
			SegmenterNode.talk("peakthresh must exceed 1. Values of peakthresh close to 1.0 pick out peaks that are");
			SegmenterNode.talk("only a little brighter than their surroundings. Larger values of peakthresh confine");
			SegmenterNode.talk("attention to brighter ridges and/or peaks.");
			SegmenterNode.talk("");
			SegmenterNode.talk("When peaktol is between .99 and 1.01, you get the exact single-pixel peak locations found.");
			SegmenterNode.talk("");
			SegmenterNode.talk("When peaktol<.99, the peak locations are the single-pixel wide centers of zones (adjacent ");
			SegmenterNode.talk("to the exact peak) wherein the pixel values exceed the peak value times peaktol. In this case,");
			SegmenterNode.talk("The smaller peaktol is, the wider is the zone whose centerline is this filter's output.");
			SegmenterNode.talk("");
			SegmenterNode.talk("When peaktol>1.01 then you get widened ridges showing all pixels near");
			SegmenterNode.talk("the true peak where the peaktol*pixel value exceeds the value at the peak.");
			SegmenterNode.talk("In this case, the larger peaktol is, the wider the rigdes are.");
	}
	
    // -------------------------------------------------------
	/**
	* Runs ridgeline along the horizontal, vertical and diagonal lines of the red raster,
	* marking the peaks found with 255 in the mask.
	* 'pixthresh' inhibits wide ridges at the base of any 'peak'.
	*/
	private void walkridges(short [] red, final int NCOLS, final
		int NROWS, short [] mask) {
		final int npix = NCOLS*NROWS;
		// reset! :
		int i,j,k;
		for (i=0; i<npix; i++) mask[i] = (byte)0; // zero the output raster
		// nn bounds the longest line walked, which is max(NCOLS,NROWS). For 100x190, sqrt(46100)
		// is 214.7, so nn is 215.
		final int nn=(int)(1.+Math.sqrt((double)(NCOLS*NCOLS)+(double)(NROWS*NROWS))); // size of diag.
		int [] linein   = new int [nn];
		int [] lineout  = new int [nn];
		// ridgeline reads these shared fields. One instance must not run two doit calls at the
		// same time.
		ext      = new int [nn];
		updown   = new int [nn];
		gval     = new int [nn];
		// walk through the grayscale raster along horizontal lines.
		for (i=0; i<NROWS; i++) {
			int offset=i*NCOLS; /* i<NROWS, j<NCOLS; j=0..NCOLS*/
			for (j=0; j<NCOLS; j++) {
				linein[j]  = (int)red[offset+j];
				lineout[j] = 0; 
			}
			ridgeline(linein, NCOLS, pixthresh, lineout);
			for (j=0; j<NCOLS; j++) {
				// This pass copies every value, zeros included, so it must run first. The later
				// passes only add 255s, which makes the mask the union of peaks found in all four
				// directions.
				mask[offset+j] = (short)lineout[j]; // copy result to output
			}
		}
		// walk through the grayscale raster along vertical lines.
		for (j=0; j<NCOLS; j++) {
			for (i=0; i<NROWS; i++) {
				linein[i]  = (int)red[i*NCOLS+j];
				lineout[i] = 0; 
			}
			ridgeline(linein, NROWS, pixthresh, lineout);
			for (i=0; i<NROWS; i++) {
				if (lineout[i] == 255) mask[i*NCOLS+j] = (short)lineout[i]; // copy result to output
			}
		}
	/* Now walk through the picture along lines that are from lower left, up and rightwards.
	 * j,i are the row and column of the pixel within the line itself. k is the row
	 * where the line begins; l is the number of pixels in that line.
	 */
		int l=0;
		for (k=4; k<NROWS; k++) {
			// A line starting in row k has min(k+1, NCOLS) pixels. Starting k at 4 and requiring
			// l>5 both leave out the short corner lines.
			j=k; i=0; l=0; for (;j>=0 && i<NCOLS; i++, j--) {
			  linein[l]  = (int)red[j*NCOLS+i]; // pixel value
			  lineout[l] = 0; // clear the output array
			  l++; // there are now one more pixels in this line...
			}
			if (l>5) { /* skip lines of 5 or fewer pixels */
				ridgeline(linein,l, pixthresh, lineout);
				j=k; i=0; l=0; for (;j>=0 && i<NCOLS; i++, j--) {
					if (lineout[l] == 255) mask[j*NCOLS+i] = (short)lineout[l]; // copy result to output
					l++; // count length of line
				}
			}
		}
	/* Now walk through the picture along lines that are from lower left, up and rightwards,
	 * starting on the bottom row.
	 * j,i are the row and column of the pixel within the line itself. k is the column
	 * where the line begins; l is the number of pixels in that line.
	 */
		for (k=0; k<NCOLS; k++) {
			// The line from column 0 of the bottom row is the one the previous loop walked from
			// row NROWS-1; walking it again only sets the same 255s.
			j=NROWS-1; i=k; l=0; for (;j>=0 && i<NCOLS; i++, j--) {
			  linein[l]  = (int)red[j*NCOLS+i]; // pixel value
			  lineout[l] = 0; // clear the output array
			  l++; // there are now one more pixels in this line...
			}
			if (l>5) { /* skip lines of 5 or fewer pixels */
				ridgeline(linein,l, pixthresh, lineout);
				j=NROWS-1; i=k; l=0; for (;j>=0 && i<NCOLS; i++, j--) {
					if (lineout[l] == 255) mask[j*NCOLS+i] = (short)lineout[l]; // copy result to output
					l++; // count length of line
				}
			}
		}
		/* Now walk through the picture along lines that go down and rightwards,
	 * starting in the left column.
	 * j,i are the row and column of the pixel within the line itself. k is the row
	 * where the line begins; l is the number of pixels in that line.
	 */
		for (k=0; k<NROWS-4; k++) {
			j=k; i=0; l=0; for (;j<NROWS && i<NCOLS; i++, j++) {
			  linein[l]  = (int)red[j*NCOLS+i]; // pixel value
			  lineout[l] = 0; // clear the output array
			  l++; // there are now one more pixels in this line...
			}
			if (l>5) { /* skip lines of 5 or fewer pixels */
				ridgeline(linein,l, pixthresh, lineout);
				j=k; i=0; l=0; for (;j<NROWS && i<NCOLS; i++, j++) {
					if (lineout[l] == 255) mask[j*NCOLS+i] = (short)lineout[l]; // copy result to output
					l++; // count length of line
				}
			}
		}
	/* Now walk through the picture along lines that go down and rightwards,
	 * starting on the top row.
	 * j,i are the row and column of the pixel within the line itself. k is the column
	 * where the line begins; l is the number of pixels in that line.
	 */
		for (k=0; k<NCOLS-4; k++) {
			j=0; i=k; l=0; for (;j<NROWS && i<NCOLS; i++, j++) {
			  linein[l]  = (int)red[j*NCOLS+i]; // pixel value
			  lineout[l] = 0; // clear the output array
			  l++; // there are now one more pixels in this line...
			}
			if (l>5) { /* skip lines of 5 or fewer pixels */
				ridgeline(linein,l, pixthresh, lineout);
				j=0; i=k; l=0; for (;j<NROWS && i<NCOLS; i++, j++) {
					if (lineout[l] == 255) mask[j*NCOLS+i] = (short)lineout[l]; // copy result to output
					l++; // count length of line
				}
			}
		}
	}


// -------------------------------------------------------
	/* Working arrays and parameters shared by 'ridgeline':
	 */
	int  ext[] ; /*      ext[nline] */
	int  updown[]; /*  updown[nline] */ /*  use: 1=up, -1=down */
	int  gval[] ; /*     gval  [nline] */
	double peaktol;
	double peakthresh;
	int pixthresh;
	
	/* Find ridge and valley points of array g[0..nline-1]
	 * Proceed as follows:
	 *   (a) find  the local extrema;
	 *   (b) retain only a subset of extrema, such that the alternation between maxima and minima is preserved
	 *   (c) retain only those maxima whose height is sufficiently above all local minima.
	 * The initial set of extrema alternate between maxima and minima.
	*/
	private void ridgeline(int g[], int nline, int graythresh, int [] peakline) {
		boolean FINDNEXTCUT = false;
		double peaktoldiff  = 1.; /* used if exact peak not found (if 'peaktol' !~= 1.)*/
		// Fixed-point scale: up*peak < pkthresh*valley tests peak/valley < peakthresh without
		// dividing. With peakthresh 2.0, pkthresh is 130050, and a peak of 150 over a valley of 80
		// gives 9,753,750 < 10,404,000, so its ratio of 1.875 fails. For pixel values up to 255
		// these products stay within int while peakthresh is below about 129.
		final int up        = 255*255; /* fixed point factor for multiply & divide avoidance */
		final int pkthresh  = (int)(up*peakthresh);

		final boolean ifexactpeaks =  (peaktol>=0.99 && peaktol<=1.01);
		final boolean ifwidepeaks  = !ifexactpeaks && peaktol> 1.01;
		// In exact mode peaktoldiff is 0. Otherwise it is the distance of peaktol from 1, e.g. 0.2
		// for both 0.8 and 1.2.
		peaktoldiff= ifexactpeaks?0.:Math.abs(1.-peaktol);
	
		int i,j;
		for (j=0; j<ext.length; j++) {
			ext[j] = 0; updown[j] = 0; gval[j]=0;
		}

		int next  = 0;
		// This skips a leading flat run to learn the first direction. On an entirely flat line i
		// ends at nline-1, no change is found and next stays 0, so no peaks are marked.
		for (i=1; (g[i]==g[i-1] && i<nline); i++) {}
		if (i>=nline) i=nline-1;
		int going = (g[i]>g[i-1])?1:-1;

		/* Pick out the local extrema, alternating between maxima and minima. */

		/* For every point in g-array after the 'i-1eth' element */
		for (; i<nline ; i++) {
			/* if next point is not the same as the previous point */
			final int delta;
			if ((delta=g[i]-g[i-1])!=0) {
				if (going>0 && delta<0) {
					/* last point ('i-1eth') was max. so mark it by storing 
					 * its position in ext 
					 * and its value in gval:
					 */
					ext[next]     = i-1;        /* mark last value as a max */
					gval[next]    = g[i-1];
					updown[next]  = 1;          /* mark where you went down... */
					going = -1;
					next++;
				} 
				if (going<0 && delta>0) { /* if going was down and now its up. */
					ext[next] = i-1;
					gval   [next] = g[i-1];
					updown [next] = -1;         /* mark where you started to go up */
					going = 1; 
					next++;
				}
			}
		} // end of walking along line, picking out local extrema.
		/* next is now how many extrema we have along the line */

		// now walk back along the extrema, pruning pairs of them away.
	
		int pi,vip,vim,pip,pim;
		int ncuts=1;
		int cut ;
		while (ncuts>0) {
			ncuts=0;
			FINDNEXTCUT = false;

			// i>1 keeps gval[i-2] at index 0 or above. The first pass starts at i==nline, left
			// there by the extrema loop; entries from next on are zero, so they are skipped as
			// non-maxima. A pass ends at the first cut, which restarts the outer loop, or at i==1
			// with no cut, which ends pruning.
			while (i>1 && !FINDNEXTCUT) { 

				if (updown[i]>0) { // it's a max
					pi  = gval[i]; 
					vip = gval[i+1]; /* 'v' values are to left [i-1] and right [i+1] of peak */
					vim = gval[i-1];

					/* first, prune a peak that is below graythresh together with
					 * its higher neighboring valley.
					 */
					if (pi < graythresh) {
						// The peak goes with whichever neighboring valley is higher: cut=i-1 drops
						// entries i-1 and i, and cut=i drops entries i and i+1.
						cut = vip<vim?i-1:i;
						ncuts++;
						// shift the stuff left between 'cut' and the next unexamined
						for (j=cut; j<=next-3; j++) {
							ext   [j] = ext   [j+2];
							gval  [j] = gval  [j+2];
							updown[j] = updown[j+2];
						}
						next-=2;
						// The scan resumes just right of the cut, but never beyond next-3, so the
						// reads of gval[i+1] and gval[i+2] stay among the recorded extrema.
						i=cut+2; if (i>next-3) i=next-3;
						FINDNEXTCUT=true;
					}
					if (!FINDNEXTCUT) {
						pip = gval[i+2]; /* local max on either side, 'p' and 'm' neighbors */
						pim = gval[i-2];
						// A failed ratio against the higher valley removes that valley together
						// with the lower of the two peaks it separates, merging them into the
						// higher one. Removing one max and one min as a pair keeps maxima and
						// minima alternating.
						if (vim>vip) {
							if (up * pi < pkthresh * vim) {
								if (pim<pi) cut = i-2; else cut=i-1; 
								ncuts++;
								// shift the stuff left between 'cut' and the next unexamined
								for (j=cut; j<=next-3; j++) {
									ext   [j] = ext   [j+2];
									gval  [j] = gval  [j+2];
									updown[j] = updown[j+2];
								}
								next-=2;
								i=cut+2; if (i>next-3) i=next-3;
								FINDNEXTCUT=true;
							}
						} else {
							if (!FINDNEXTCUT && up*pi < pkthresh * vip) {
								if (pip<pi) cut=i+1; else cut = i;
								ncuts++;
								// shift the stuff left between 'cut' and the next unexamined
								for (j=cut; j<=next-3; j++) {
									ext   [j] = ext   [j+2];
									gval  [j] = gval  [j+2];
									updown[j] = updown[j+2];
								}
								next-=2;
								i=cut+2; if (i>next-3) i=next-3;
								FINDNEXTCUT=true;
							}
						}
					} // !FINDNEXTCUT
				} // updown[i]>0
				if (!FINDNEXTCUT) i--;
			} // while (i>1)
		} // while(ncuts>0)

		// some special handling at the beginning and end of the line...
		/* Basically its a truncated peak that looks just like a peak at the beginning or end: */
		if (updown[0] > 0) { // beginning with a max
			pi = gval[0];
			if (up*pi >= pkthresh*gval[1] && pi>=graythresh) {
				if (ifwidepeaks) // report all points in neighborhood:
					paintwidepeak(g,ext[0],  ext[0],ext[1], (int)(1024.*peaktoldiff*pi), peakline, graythresh);
				else {
					// ext[0] is both the peak and its left bound, so the centre can only move
					// rightwards.
					final int ctrpeak=findtruepeak(g,ext[0],ext[0],ext[1],(int)(       peaktoldiff*pi), up, pkthresh);
					peakline[ctrpeak] = 255;
				}
			} // it actually looks like a local max!
		} // updown[0]>0
		
		
		if (next >= nline) next=nline;
		if (next>0 && updown[next-1] > 0) { // ends with a max
			pi = gval[next-1];
			if (next<2) next=2;
			if (up*pi >= pkthresh*gval[next-2] && pi>=graythresh) {
				if (ifwidepeaks) // report all points in neighborhood:
					paintwidepeak(g,ext[next-1],  ext[next-2],ext[next-1], (int)(1024.*peaktoldiff*pi), peakline, graythresh);
				else { // find the center point of the peak:
					final int ctrpeak=findtruepeak(g,ext[next-1],ext[next-2],ext[next-1],(int)(       peaktoldiff*pi), up, pkthresh);
					peakline[ctrpeak] = 255;
				}
			} // that local max looks pretty good
		} // last one is a max
	
		/* pick out the interior maxima */
		if (next>1 && ifwidepeaks) { // no peak-seeker logic; just stain all pixels near a peak:
			for (i=1; i<next-1; i++) {
				if (updown[i]>0) {
					pi=up*gval[i];
					// Interior peaks must beat both valleys strictly, unlike the >= used at the
					// ends.
					if (pi > pkthresh*gval[i-1] && pi>pkthresh*gval[i+1]) {
						paintwidepeak(g,ext[i],  ext[i-1],ext[i+1], (int)(1024.*peaktoldiff*gval[i]), peakline, graythresh);
					}
				}
			}
		} else if (next>1){ /* in this case we want to get a single point on
		    * each peak. The correct peak has height/adjacent valleys exceeding peakthresh;
		    * if peakthresh ~= 1, this means a peak taller than its neighbor.
		    */ 
		    for (i=1; i<next-1; i++) {
		   		if (updown[i]>0) {
		   			pi=up*gval[i];
		    		if (pi > pkthresh*gval[i-1] && pi>pkthresh*gval[i+1]) {
		    			final int ctrpeak=findtruepeak(g,ext[i],  ext[i-1],ext[i+1], (int)(       peaktoldiff*gval[i]), up, pkthresh);
		    			peakline[ctrpeak] = 255;
		    		}
		    	}
		    }
		}
	
	
		return;
	}

	// -------------------------
	private int findtruepeak(int g[], int i, int imin, int imax, int tol, final int up, int pkthresh) {
		boolean UPSWEEP = false;
		// tol is 0 in exact mode, or when the tolerance truncates to zero: peaktol 0.98 on a peak
		// of 40 gives 0.8, so the extremum index itself is returned.
		if (tol==0) return(i);
		int avg=i;
		int navg=1;
	
		int j=i; while (j>imin && !UPSWEEP) {
		j--;
		if (up*g[j] < pkthresh*g[imin]) UPSWEEP = true;
		else {
			int diff;
			if ((diff=g[i]-g[j])<0) diff=-diff;
			if (diff>tol) UPSWEEP = true;
		}
		if ( UPSWEEP==false) { avg+=j; navg++; }
		}
		// now the other way
		j=i; while (j<imax) {
		j++;
		if (up*g[j] < pkthresh*g[imax]) {
			i = avg/navg;
			return(i);
		} else {
			int diff;
			if ((diff=g[i]-g[j])<0) diff=-diff;
			if (diff>tol) {
				i = avg/navg;
				return(i);
			}
		}
		avg+=j; navg++;
		}
		i = avg/navg;
		return(i);
	}

	// -------------------------
	private void paintwidepeak(int g[], int i, int imin, int imax, int tol, int [] peakline, int graythresh) {
		boolean UPSWEEP = false;
		peakline[i]=255;
		int avg=i;
		int navg=1;
	
		int j=i; while (j>imin && !UPSWEEP) {
		j--;
		{
			int diff;
			if ((diff=1024*(g[i]-g[j]))>tol) UPSWEEP = true;
			else {
			  if (g[j]>graythresh) peakline[j]=255;
			}
		}
		}
		// now the other way
		j=i; while (j<imax) {
		j++;
		{
			int diff;
			if ((diff=1024*(g[i]-g[j]))>tol)   return;
			else {
			  if (g[j]>graythresh) peakline[j]=255;
			}
		}
		}
		return;
	}

}
