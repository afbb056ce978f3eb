/*
 * Thickens a black/white mask over several passes: each interior pixel below 127 that has enough
 * neighbors at or above 127 is set to a fill value. A reusable work buffer holds the previous
 * pass, so each pass reads only earlier results. Each pass is written to outras, and border pixels
 * always come from inras.
 */
package cyvitix;

class ThickenFltr {
 SegmenterNode nd = null;
 short [] work = null;
 int workrows = -1;
 int workcols = -1;
 public ThickenFltr (SegmenterNode nd) {this.nd = nd;}
 /**
  * Reallocates only when the size changes, so repeated calls on same-sized rasters reuse one
  * buffer.
  */
 private void makeWork (int incols, int inrows) {
  if (work == null || incols!=workcols || inrows != workrows) {
   workrows = inrows; workcols = incols;
   work = new short[inrows*incols];
  }
 }
public void tellWhatYouDo() {
  SegmenterNode.talk("");
  SegmenterNode.talk("This filter thickens a mask by turning on pixels, previously off, which have sufficiently many ");
  SegmenterNode.talk("neighbors in the on state.");
  SegmenterNode.talk("The ThickenFltr has a single input raster which we assume is a black/white raaster.");
  SegmenterNode.talk("It has three parameters, 'fill',  'Nnghb',  and  'iter8'.");
  SegmenterNode.talk("It performs iter8 successive iterations of the following process.");
  SegmenterNode.talk("Pixels with values > 127 are transferred unchanged to the output (i.e. 'on' pixels aren't changed).");
  SegmenterNode.talk("For 'off' pixels < 127, the output pixel remains zero if that pixel has fewer than Nnghb neighbors whose");
  SegmenterNode.talk("values are >= 127. Else (when there are at least Nnghb neighbors with 'on' values >= 127) the output");
  SegmenterNode.talk("pixel is set to 255 (i.e. turned on). ");
 }

//Turns on off pixels that have at least minNeigh on neighbors, iter8 times;
//border pixels are copied unchanged from inras
public boolean doit (short [] inras, int incols, int inrows, 
                     int fc, int minNeigh, int iter8, short [] outras) {
 int npix = incols * inrows;
 int row;
 int rcoff, j;
 // Row-major offsets of the 8 neighbors, valid only for interior pixels, which is why the loops
 // skip the border.
 int[] offsets = {-1-incols, -incols, -incols+1, -1, 1, incols-1, incols, incols+1};
 int i;
 short on = 255;
 short fillColor = (short) fc; //value given to pixels that get turned on
 short enough = 127;
 makeWork (incols, inrows);
 if (nd.diags)
   SegmenterNode.talk("ThickenFltr with minNeigh="+minNeigh+" and iter8 = "+iter8);
 for (i=0; i<npix; i++) work[i]=inras[i];
 // With iter8 at 0 or less no pass runs and outras is left untouched.
 while (iter8>0) {
  for (row=1; row < inrows-1; row++) {
   for (int col=1; col < incols-1; col++) {
    rcoff = row*incols + col;
    if (work[rcoff] < enough) { // count outer neighbors
     int neigh = 0;
     for (j=0; j<8; j++) {
      if (work[rcoff + offsets[j]] >= enough) neigh++;
      // Setting j past 8 ends the count early; with minNeigh 0 or less the first check already
      // succeeds and every off pixel is filled.
      if (neigh >= minNeigh) j=9; //stop once enough neighbors are on
     }
     if (neigh >= minNeigh)  outras[rcoff] = fillColor; //enough neigh? hi fill 
     else                    outras[rcoff] = work[rcoff]; //copy to mask
    }
    else                     outras[rcoff] = work[rcoff];//copy to mask
   }
  }
  for (i=0; i<incols; i++)  outras[i] = inras[i];
  for (i= npix-incols; i<npix; i++)  outras[i] = inras[i];
  // rcoff-1 is the last pixel of the previous row, so this loop restores both side columns.
  for (row=1; row<inrows; row++) {
   rcoff = row*incols;
   outras[rcoff] = inras[rcoff];
   outras[rcoff-1] = inras[rcoff-1];
  }      
  if (--iter8 > 0) {
   for (i=0; i<npix; i++)   work[i]=outras[i];
  }
 }
 return true;
}
}
