package cyvitix;

class AndOrAvgFltr {
  // This filter combines pixels on the basis of two input channels.
  // It always has two input channels.
  // The outpixels are zero where either input pixel is subthreshold in an 'and' Filter
  // and are the maximum of input channel pixels where both are suprathreshold.
  // In an 'or' filter the output pixel is zero only if both input pixels are subthreshold,
  //           otherwise it is the maximum of the two input pixels.
  // In an 'averaging' filter the output pixel value is the average of the two
  //     input pixels weighted by Athresh and Bthresh. That is, if Athresh and Bthresh are both 1000 
  //     then the output pixel value is   (pic1_pixel + pic2_pixel)/2
  // In a 'gate' filter the input pic2 is reinterpreted as a 'mask' for the
  //   input channel pic1: the output is the pic1 pixel where pic2 exceeds Bthresh
  //   and pic1 exceeds Athresh, and zero elsewhere.
  SegmenterNode nd = null;
  //___________________________________________________
  public AndOrAvgFltr (SegmenterNode nd){
    this.nd = nd;
  }
  //___________________________________________________
  public void tellWhatYouDo(){
    SegmenterNode.talk("");
    SegmenterNode.talk("The AndOrAvg filter has three parameters, Select, Athresh and Bthresh.");
    SegmenterNode.talk("It always has two input rasters, pic1 and pic2.");
    SegmenterNode.talk("If either pic1 or pic2 is null, then the output is zero for all pixels.");
    SegmenterNode.talk("");
    SegmenterNode.talk("When Select==1, this is an 'AND' Filter whose output at each pixel");
    SegmenterNode.talk("is zero unless the pic1 pixel exceeds Athresh AND the pic2 pixel");
    SegmenterNode.talk("exceeds Bthresh, in which case its output  is the maximum of the ");
    SegmenterNode.talk("pic1 and pic2 pixels.");
    SegmenterNode.talk("");
    SegmenterNode.talk("When Select==2, this is an 'OR' Filter whose output at each pixel");
    SegmenterNode.talk("is nonzero if either the pic1 pixel exceeds Athresh OR the pic2 pixel");
    SegmenterNode.talk("exceeds Bthresh, in which case its output is the maximum of the ");
    SegmenterNode.talk("pic1 pic2 pixels that exceeded their thresholds. If both pic1 and");
    SegmenterNode.talk("pic2 pixels are subthreshold then the output pixel is zero");
    SegmenterNode.talk("");
    SegmenterNode.talk("When Select==3, this is a weighted 'AVERAGING' Filter whose output at each pixel");
    SegmenterNode.talk("is this arithmetic avarage:");
    SegmenterNode.talk(" (Athresh*pic1_pixel + Bthresh*pic2_pixel)/(Athresh + Bthresh)");
    SegmenterNode.talk("");
    SegmenterNode.talk("When Select==4, this is a GATING Filter whose output at each pixel is zero");
    SegmenterNode.talk("if the pic 2 pixel is <= Bthresh. If the pic 2 pixel > Bthresh, then the output");
    SegmenterNode.talk("is equal to the pic 1 pixel when that exceeds Athresh, or zero if it doesn't");
    SegmenterNode.talk("");
  }
  //___________________________________________________
	public boolean doit (short[]inras, int incols, int inrows,
	          int selector, int Athresh,          
	          short[]inras2, int incols2, int inrows2,
	          int Bthresh,          
	          short[]outras) {
    // A selector of 0 or below is treated as AND. Any value above 4 returns false and leaves
    // outras untouched.
    if (selector <= 1) {
      return doitAnd (inras, incols, inrows,
	          Athresh,          
	          inras2, incols2, inrows2,
	          Bthresh,          
	          outras);
    } else if (selector == 2){
      return doitOr (inras, incols, inrows, Athresh,
        inras2, incols2, inrows2, Bthresh, outras);
    } else if (selector == 3){
      return doitAvg (inras, incols, inrows, Athresh,
        inras2, incols2, inrows2, Bthresh, outras);
    } else if (selector == 4){
      return doitGate (inras, incols, inrows, Athresh,
        inras2, incols2, inrows2, Bthresh, outras);
    } else {
      return false;
    }
  }
  //___________________________________________________
  private boolean doitGate (short[]inras, int incols, int inrows,
    int Athresh, short[]inras2, int incols2, int inrows2,
    int Bthresh, short[]outras) {
    // All rasters are indexed as inrows*incols pixels. The second raster's dimensions are not
    // used, so it must be at least that long.
    int npix = inrows * incols;
   if (nd.diags) SegmenterNode.talk("ThreshGate with Athresh=" + 
      Athresh + " and Bthresh=" + Bthresh);
    // A null second raster fills the output with zero and returns false.
    if (inras2 == null) {
      SegmenterNode.talk("Thresh_And_Filter gets second input channel as null. Thus output is black");
      for (int i=0; i<npix; i++)
        outras[i] = 0;
      return false;
    }
    for (int i=0; i<npix; i++)
    if (inras2[i] <=  Bthresh || inras[i] <= Athresh){
      outras[i] = 0;
    }else{
      outras[i] = inras[i];
    }
    return true;
  }
  //___________________________________________________
  private boolean doitAvg (short[]inras, int incols, int inrows,
    int Athresh, short[]inras2, int incols2, int inrows2,
    int Bthresh, short[]outras) {
    int npix = inrows * incols;
   if (nd.diags) SegmenterNode.talk("ThreshAvg with Athresh=" + 
      Athresh + " and Bthresh=" + Bthresh);
    if (inras2 == null) {
      SegmenterNode.talk("Thresh_And_Filter gets second input channel as null. Thus output is black");
      for (int i=0; i<npix; i++)
        outras[i] = 0;
      return false;
    }
    // The thresholds act as weights here. Athresh = Bthresh = 1000 with pixels 200 and 400 gives
    // (200000 + 400000) / 2000 = 300.
    int denom = Athresh + Bthresh;
    // A non-positive sum is forced to 1 to avoid division by zero. With both weights 0, every
    // output pixel is 0.
    if (denom <= 0) denom = 1;
    for (int i=0; i<npix; i++) {
      // Integer division truncates toward zero, and the result is narrowed to short.
      outras[i] = (short) ((Athresh*inras[i] + Bthresh*inras2[i])/denom);
    }
    return true;
    }
  //___________________________________________________
	private boolean doitAnd (short[]inras, int incols, int inrows,
	          int Athresh,          
	          short[]inras2, int incols2, int inrows2,
	          int Bthresh,          
	          short[]outras) {
    int npix = inrows * incols;
    if (nd.diags) SegmenterNode.talk("ThreshFltr with Athresh=" + 
      Athresh + " and Bthresh=" + Bthresh);
    if (inras2 == null) {
      SegmenterNode.talk("Thresh_And_Filter gets second input channel as null. Thus output is black");
      for (int i=0; i<npix; i++)
        outras[i] = 0;
      return false;
    }
    short p1, p2;
    for (int i=0; i<npix; i++) {
      p2 = inras2[i];
      p1 = inras[i];
      // Both comparisons are >=, so a pixel equal to its threshold passes.
      if ((p1 >= Athresh) && (p2 >= Bthresh)) {
       outras[i] = (p1 < p2) ? p2 : p1; 
     } else {
      outras[i] = 0;
     }
    }   
    return true;
  }
  //___________________________________________________
  public boolean doitOr (short[]inras, int incols, int inrows,
	          int Athresh, short[]inras2, int incols2, int inrows2,
	          int Bthresh, short[]outras) {
    int npix = inrows*incols;
    short p1, p2;
    if (nd.diags) SegmenterNode.talk("ThreshFltr with Athresh=" + 
      Athresh + " and Bthresh=" + Bthresh);
    if (inras2 == null) {
      // With one raster null, the other is passed through where it is strictly above its own
      // threshold. The method still returns false.
      SegmenterNode.talk("Thresh_Or_Filter gets second input channel as null????");
      for (int i=0; i<npix; i++)
        outras[i] = (inras[i] > Athresh) ? inras[i] : 0;
      return false;
    }
    if (inras == null) {
      SegmenterNode.talk("Thresh_Or_Filter gets first input channel as null???");
      for (int i=0; i<npix; i++)
        outras[i] = (inras2[i] > Bthresh) ? inras2[i] : 0;
      return false;
   }
   
    for (int i=0; i<npix; i++) {
      p2 = inras2[i];
      p1 = inras[i];
      // A pixel equal to its threshold counts as passing. When only one input passes, the output
      // is still the larger of the two raw pixels.
      if ((p1 < Athresh) && (p2 < Bthresh)) {
        outras[i] = 0;
      } else {
        outras[i] = (p1 < p2) ? p2 : p1; 
      }
    }  
    return true;
  }
} // end AndOrAvgFltr
