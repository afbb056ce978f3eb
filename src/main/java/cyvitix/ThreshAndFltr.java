/*
 * Combines two same-size rasters pixel by pixel, keeping the larger value only where both reach
 * their thresholds.
 */
package cyvitix;

class ThreshAndFltr {
 SegmenterNode nd = null;
 public ThreshAndFltr (SegmenterNode nd) {this.nd = nd;}

public void tellWhatYouDo () {
  SegmenterNode.talk("");
  SegmenterNode.talk("The ThreshAnd filter has two parameters, Athresh and Bthresh.");
  SegmenterNode.talk("It has two input rasters, pic1 and pic2. At each pixel, its output");
  SegmenterNode.talk("is zero unless the pic1 pixel exceeds Athresh AND the pic2 pixel");
  SegmenterNode.talk("exceeds Bthresh, in which case its output is the maximum of the ");
  SegmenterNode.talk("pic1 and pic2 pixels.");
  SegmenterNode.talk("If either pic1 or pic2 is null, then the output is zero for all pixels.");
 }

 public boolean doit (short [] inras, int incols, int inrows, int Athresh,
                      short [] inras2, int incols2, int inrows2, int Bthresh, 
                      short [] outras) {
  int npix = inrows * incols;
  if (nd.diags)
    SegmenterNode.talk("ThreshFltr with Athresh="+Athresh+" and Bthresh="+Bthresh);
  // Only the second raster is checked for null; a null second raster blackens the output and
  // returns false.
  if (inras2 == null) {
   SegmenterNode.talk("Thresh_And_Filter gets second input channel as null. Thus output is black");
   for (int i=0; i<npix; i++) outras[i] = (short) 0;
   return false;
  }

  for (int i=0; i<npix; i++) {
   short p2 = inras2[i];
   short p1 = inras[i];
   // Both tests use >=, so a pixel equal to its threshold passes; e.g. p1=40, p2=90 with
   // thresholds 40 and 50 gives 90.
   if (p1 >= Athresh  &&  p2 >= Bthresh) {
    outras[i] = (p1 < p2) ? p2 : p1;
   }
   else outras[i] = (short) 0;
  }
  return true;
 }
}
