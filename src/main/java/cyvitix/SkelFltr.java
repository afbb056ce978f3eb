/*
 * Thins bright regions of a raster toward lines one pixel wide. doit thresholds the input into
 * outras, then repeats erodeOnce on outras, and each pass turns off interior on pixels whose
 * 8-neighbor code is marked in blacktable. blacktable is built once, on the first doit, from seven
 * 3x3 basis patterns under the eight symmetries of the square. makeBlackTable and doit both
 * rewrite skeloffs, so the table must be built before doit sets the raster offsets. work is a
 * scratch raster kept between calls and reallocated when the size changes.
 */
package cyvitix;

class SkelFltr {

  SegmenterNode nd = null;
  /**
   * erodeOnce and thikn write changes here so that their decisions read an unchanged ras.
   */
  short[] work = null;
  int workrows = -1;
  int workcols = -1;

  // doit() sets skeloffs to the 8-neighbor offsets
  // { -1-ncols,-ncols,1-ncols,-1,1,ncols-1,ncols,ncols+1}
  int[] skeloffs = {-4,-3,-2,-1, 1, 2,3,4};
  /**
   * Bit weight for neighbor j, so neighbor j sets bit j of the pattern code.
   */
  int[] twoto = {1,2,4,8,16,32,64,128};

  /**
   * Indexed by a neighbor code; true means a central on pixel with that code is turned off.
   */
  boolean[] blacktable = new boolean[256];
  /**
   * Cleared by the first doit, so blacktable is built only once per filter.
   */
  boolean ifVirgin = true;


  public SkelFltr(SegmenterNode nd) { 
    this.nd = nd; 
  }


  /**
   * Keeps the old array when the size matches, so calls on rasters of the same size reuse it.
   */
  private void makeWork(int incols, int inrows) {
    if (work == null
	|| incols != workcols
	|| inrows != workrows ) {
      workrows = inrows;
      workcols = incols;
      work = new short[inrows*incols];
    }
  }



  public void tellWhatYouDo() {

    SegmenterNode.talk("");
    SegmenterNode.talk("The SkelFltr filter has a single input raster and two parameters, 'minPix' and 'iter8'"); 
    SegmenterNode.talk("It performs iter8 successive iterations of the following procedure");
    SegmenterNode.talk("It erases pixels which are on but have certain patterns of on neighbors which");
    SegmenterNode.talk("mark those pixels as being on the outer edge. The patterns causing a central 'on'");
    SegmenterNode.talk("pixel to be turned off are the following ones, plus all their rotations by 90, 180,");
    SegmenterNode.talk("and 270 degrees. Plus their mirror flips and those rotations of the flips");
    SegmenterNode.talk("                     The basis patterns are");
    SegmenterNode.talk("          111  111   111   110  010  100  110");
    SegmenterNode.talk("          0X0  1X0   0X1   1X0  0X0  0X0  0X0");
    SegmenterNode.talk("          000  000   001   000  000  000  000");

    SegmenterNode.talk("These patterns lead to a filter which eats away at edges but will not break");
    SegmenterNode.talk("through a continuous smooth line of pixels");

    SegmenterNode.talk("This filter quits whenever one iteration through it changes fewer than .0125% of the pixels.");
    SegmenterNode.talk("Thus, to get this filter to skeletonize until it stops changing many pixels, set iter8 to");
    SegmenterNode.talk("some high value.");
 

  }

  /**
   * Always returns true. inras and outras must each hold incols*inrows values.
   */
  public boolean doit(short[] inras, int incols, int inrows,
		      int thresh, int iter8, short[] outras) {

    int npix = incols*inrows;
    int i;
    int howmanychanged = 0;
    String stg = "SkelFltr turned off (";

    // A non-positive iteration count still runs one pass.
    if (iter8 <= 0) { iter8 = 1; }

    if (ifVirgin) { 
      ifVirgin = false;
      makeBlackTable(incols);
    }

    // Reset on every call because makeBlackTable leaves pattern offsets here; for 100 columns they
    // become -101, -100, -99, -1, 1, 99, 100, 101.
    skeloffs[0] = -1-incols;
    skeloffs[1] = skeloffs[0]+1;
    skeloffs[2] = skeloffs[1]+1;
    skeloffs[3] = -1;
    skeloffs[4] = 1;
    skeloffs[5] = incols-1;
    skeloffs[6] = skeloffs[5]+1;
    skeloffs[7] = skeloffs[6]+1;

    makeWork(incols, inrows);
    skelthreshold(inras, outras,  thresh, incols, inrows);
    while (iter8 > 0) {
      i = erodeOnce(outras, incols, inrows);
      howmanychanged += i;
      stg += ""+i+" + ";
      // With a 512x512 raster, 262144/8000 = 32 by integer division, so a pass turning off 31
      // pixels ends the loop. Below 8000 pixels the limit is 0, and every requested pass runs.
      if (i < npix/8000) {
	iter8 = 0;
      }
      else { iter8--; }
    }
    SegmenterNode.talk(stg + ") = "+howmanychanged+" pixels.");
    return true;
  }


  /**
   * Bit j is set when the neighbor at offset + skeloffs[j] is above 127, with bits ordered
   * top-left, top, top-right, left, right, bottom-left, bottom, bottom-right. A full top row alone
   * gives 1+2+4 = 7. The center is not part of the code.
   */
  private int neighborPatternCode(int offset, short[] ras) {
    int j;
    int code = 0;
    for (j=0; j<8; j++) {
      if (ras[offset+skeloffs[j]] > 127) { code = code + twoto[j]; }
    }
    return code;
  }

  private void makeBlackTable(int incols) {

    int[][] permutes;
    int howmany = 0;
    short[][] basisPatterns;
    short[] pattern;

    // Each pattern is a 3x3 square stored row by row with the center at index 4, matching the
    // drawings that tellWhatYouDo prints.
    basisPatterns = new short[7][];
    pattern = new short[9];
    pattern[0] = 255;
    pattern[1] = 255;
    pattern[2] = 255;
    pattern[4] = 255;
    basisPatterns[0] = pattern;
    pattern = new short[9];
    pattern[0] = 255;
    pattern[1] = 255;
    pattern[2] = 255;
    pattern[3] = 255;
    pattern[4] = 255;
    basisPatterns[1] = pattern;
    pattern = new short[9];
    pattern[0] = 255;
    pattern[1] = 255;
    pattern[2] = 255;
    pattern[4] = 255;
    pattern[5] = 255;
    pattern[8] = 255;
    basisPatterns[2] = pattern;
    pattern = new short[9];
    pattern[0] = 255;
    pattern[1] = 255;
    pattern[3] = 255;
    pattern[4] = 255;
    basisPatterns[3] = pattern;
    pattern = new short[9];
    pattern[1] = 255;
    pattern[4] = 255;
    basisPatterns[4] = pattern;
    pattern = new short[9];
    pattern[0] = 255;
    pattern[4] = 255;
    basisPatterns[5] = pattern;
    pattern = new short[9];
    pattern[0] = 255;
    pattern[1] = 255;
    pattern[4] = 255;
    basisPatterns[6] = pattern;

    int i, j;
    int nBasisPats = 7;

    // Eight index maps: the identity, two flips, three rotations and the two diagonal transposes.
    // rot8 takes retn[i] = square[perm[i]], and entries left unset are 0, which is the right
    // source cell in each map.
    permutes = new int[8][];
    int[] permute;

    permute = new int[9];  
    permute[1] = 1;
    permute[2] = 2;
    permute[3] = 3;
    permute[4] = 4;
    permute[5] = 5;
    permute[6] = 6;
    permute[7] = 7;
    permute[8] = 8;
    permutes[0] = permute;

    permute = new int[9];
    permute[0] = 6;
    permute[1] = 7;
    permute[2] = 8;
    permute[3] = 3;
    permute[4] = 4;
    permute[5] = 5;
    permute[7] = 1;
    permute[8] = 2;
    permutes[1] = permute;

    permute = new int[9];
    permute[0] = 2;
    permute[1] = 5;
    permute[2] = 8;
    permute[3] = 1;
    permute[4] = 4;
    permute[5] = 7;
    permute[7] = 3;
    permute[8] = 6;
    permutes[2] = permute;

    permute = new int[9];
    permute[0] = 8;
    permute[1] = 7;
    permute[2] = 6;
    permute[3] = 5;
    permute[4] = 4;
    permute[5] = 3;
    permute[6] = 2;
    permute[7] = 1;
    permutes[3] = permute;

    permute = new int[9];
    permute[0] = 6;
    permute[1] = 3;
    permute[3] = 7;
    permute[4] = 4;
    permute[5] = 1;
    permute[6] = 8;
    permute[7] = 5;
    permute[8] = 2;
    permutes[4] = permute;
    

    permute = new int[9];
    permute[1] = 3;
    permute[2] = 6;
    permute[3] = 1;
    permute[4] = 4;
    permute[5] = 7;
    permute[6] = 2;
    permute[7] = 5;
    permute[8] = 8;
    permutes[5] = permute;

    permute = new int[9];
    permute[3] = 5;
    permute[4] = 4;
    permute[5] = 3;
    permute[0] = 2;
    permute[1] = 1;
    permute[6] = 8;
    permute[7] = 7;
    permute[8] = 6;
    permutes[6] = permute;

    permute = new int[9];
    permute[0] = 8;
    permute[1] = 5;
    permute[2] = 2;
    permute[3] = 7;
    permute[4] = 4;
    permute[5] = 1;
    permute[6] = 6;
    permute[7] = 3;
    permutes[7] = permute;
   
    // neighbor offsets within a 3x3 pattern whose center is index 4
    skeloffs[0] = -4;
    skeloffs[1] = -3;
    skeloffs[2] = -2;
    skeloffs[3] = -1;
    skeloffs[4] = 1;
    skeloffs[5] = 2;
    skeloffs[6] = 3;
    skeloffs[7] = 4;
    for (i=0; i < 256; i++) { blacktable[i] = false; }
    // Symmetric basis patterns give the same code under several maps, so howmany counts only codes
    // newly marked.
    for (i=0; i < nBasisPats; i++) {
      for (j=0; j<8; j++) {
	int code = neighborPatternCode(4, rot8(basisPatterns[i],permutes[j]));
	if (blacktable[code] == false) {
	  blacktable[code] = true; howmany++;
	}
      }
    }
    SegmenterNode.talk("SkelFltr turns off central pixel in "+howmany+
		       " out of 256 possible neighbor patterns");
  }

  private short[] rot8(short[] square, int[] perm) {
    short[] retn = new short[9];
    int i;
    for (i=0; i<9; i++) { retn[i] = square[perm[i]]; }
    return retn;
  }


 /**
  * Codes come from ras, which stays unchanged during the pass while removals go into work, so a
  * pixel turned off early in the scan does not affect later decisions. Skipping the outer rows and
  * columns keeps every neighbor index inside the raster and leaves border pixels unchanged.
  */
 private int erodeOnce(short[] ras, int NCOLS, int NROWS) {

   int npix = NCOLS*NROWS;
   int numTurnedOff = 0;
   int i;
   for (i=0;i < npix; i++) { work[i] = ras[i]; }

   for (int row=  1; row < NROWS-1; row++) {
      int offset = row*NCOLS;

      for (int col=1; col < NCOLS-1; col++) {
	// offset starts at the row's first pixel, so incrementing before use reaches column 1 first.
	offset++;
	if (work[offset] > 127) {
	  int code = neighborPatternCode(offset, ras);
	  if (blacktable[code] == true) { 
	    work[offset] = 0;
	    numTurnedOff++;
	  }
	}
      }
   }
   for (i=0;i < npix; i++) { ras[i] = work[i]; }
   return numTurnedOff;
 }
 
 private void skelthreshold(short[] in, short[] out, int thresh,   int NCOLS, int NROWS) {
   int npix = NCOLS*NROWS;
   int i;
   short on = 255;

   for (i=0;i < npix; i++) { 
     // The test is strict: a value equal to thresh becomes 0.
     out[i] = (in[i] > thresh) ? on : 0;
   }
 }

  /**
   * Sets each zero interior pixel that has any positive 8-neighbor to fill, reading ras and
   * writing work as erodeOnce does; setting k to 9 ends the neighbor search at the first hit. It
   * needs skeloffs to hold raster offsets, as doit sets them.
   */
  private int thikn(short [] ras,
		    short fill, int NCOLS, int NROWS) {
    
   int i, npix = NCOLS*NROWS;

   short val;
   for (i=0;i < npix; i++) { work[i] = ras[i]; }

   int nfilled = 0;
   for (i=1; i < NROWS-1; i++) {
      int offset = i*NCOLS;
      for (int j=1; j < NCOLS-1; j++) { offset++;
      if (ras[offset] == 0) { val = fill;
				int k = 0;
				while (k<8) { if (ras[skeloffs[k]+offset] > 0)
				{ work[offset] = val; nfilled++; k=9; }
				k++;
				}
				}
      }
   }
   for (i=0;i < npix; i++) { ras[i] = work[i]; }
   return nfilled;
 } // endof thikn()


  
} // endof SkelFltr
