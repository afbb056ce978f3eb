/*
 * Combines two same-size rasters pixel by pixel, keeping the larger value wherever at least one
 * reaches its threshold; when one raster is null it thresholds the other alone.
 */
package cyvitix;

class ThreshFltr {
 SegmenterNode nd = null;
 public ThreshFltr (SegmenterNode nd) {this.nd = nd;}

public void tellWhatYouDo () {
  SegmenterNode.talk("");
  SegmenterNode.talk("The ChopOr filter has two parameters, Athresh and Bthresh.");
  SegmenterNode.talk("It has two input rasters, pic1 and pic2. At each pixel, its output");
  SegmenterNode.talk("is nonzero if either the pic1 pixel exceeds Athresh OR the pic2 pixel");
  SegmenterNode.talk("exceeds Bthresh, in which case its output is the maximum of the ");
  SegmenterNode.talk("pic1 pic2 pixels that exceeded their thresholds.");
  SegmenterNode.talk("If both pic1 or pic2 are null, or if both pic1 and pic2 pixels are ");
  SegmenterNode.talk("subthreshold then the output pixel is zero");
 }

 public boolean doit (short [] inras, int incols, int inrows, int Athresh,
                      short [] inras2, int incols2, int inrows2, int Bthresh, 
                      short [] outras) {
  int npix = inrows * incols;
  if (nd.diags)
    SegmenterNode.talk("ThreshFltr with Athresh="+Athresh+" and Bthresh="+Bthresh);
  if (inras2 == null) {
   SegmenterNode.talk("Thresh_Or_Filter gets second input channel as null????");
   // In this single-raster path a pixel must strictly exceed Athresh to be kept.
   for (int i=0; i<npix; i++) outras[i] = (inras[i] > Athresh) ? inras[i] : (short) 0;
   return false;
  }
  if (inras == null) {
   SegmenterNode.talk("Thresh_Or_Filter gets first input channel as null???");
   for (int i=0; i<npix; i++) outras[i] = (inras2[i] > Bthresh) ? inras2[i] : (short) 0;
   return false;
  }

  for (int i=0; i<npix; i++) {
   short p2 = inras2[i];
   short p1 = inras[i];
   // A pixel is zeroed only when both are below threshold; otherwise the larger value is kept even
   // if it failed its own test, e.g. p1=120 with Athresh 100 and p2=150 with Bthresh 200 gives
   // 150.
   if (p1 < Athresh  &&  p2 < Bthresh) outras[i] = (short) 0;
   else outras[i] = (p1 < p2) ? p2 : p1;
  }
  return true;
 }
}
