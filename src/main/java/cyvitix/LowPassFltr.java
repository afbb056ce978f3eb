package cyvitix;

/** LowPassFltr presmooths an input raster for its SegmenterNode by
 * replacing each pixel val with a weighted average of nearest neighbor vals.
 * The smoothing is specified by 2 parameters, iter8 and weight.
 */

class LowPassFltr{

  SegmenterNode nd = null;

  public LowPassFltr( SegmenterNode nd) {
    this.nd = nd; }
  
  /** This tells the user what the filter does and how its parameters work.
   */
  public void tellWhatYouDo() {
    SegmenterNode.talk("                   ");
	SegmenterNode.talk("The LowPassFltr has a single input raster and two parameters");
    SegmenterNode.talk("called 'iter8' and 'weight'. It performs iter8 successive iterations of");
    SegmenterNode.talk("a standard LaPlace-operator spatial averaging filter.");
    SegmenterNode.talk("In each of the iter8 passes, each pixel is replaced by ");
    SegmenterNode.talk("((255*itsVal + weight*(sum of pixel values in 8 nearest neighbors))/denom");
    SegmenterNode.talk("  where denom = 255 + 8*weight");
    SegmenterNode.talk("To make the neighbors have smaller influence, reduce weight toward 0");
    SegmenterNode.talk("To make the sum of all neighbors have the same weight as the central");
    SegmenterNode.talk("                 pixel, set weight=255/8 = 32");
    SegmenterNode.talk("To make EACH neighbor count as much as the central pixel, set weight=255.");
  }//tellWhatYouDo()

  /** This does the work for the node.
   *
   * @param inras  the input raster
   * @param incols  the number of columns in both inras and outras
   * @param inrows  the number of rows in both inras and outras
   * @param weight  the weight given to each of the 8 neighbors (the central pixel has 255)
   * @param npass  inras is passed through the filter kernel this many times
   * @param outras  the output images are returned to the caller in here
   *
   * @return  TRUE iff all went ok
   */
  public boolean doit( short[] inras, int incols, int inrows, int weight,
      int npass, short[] outras) {    
    // Edge rows and columns are skipped because the neighbour offsets reach one pixel in every
    // direction and would leave the raster there.
    int miny = 1;    int mxy = inrows - 1;
    int minx = 1;    int mxx = incols - 1;
    int rowcoloff = 0;
    // These are the row-major index steps to the 8 neighbours. For example, incols=100 gives
    // -101,-100,-99,-1,1,99,100,101.
    int[] offsets =
        { -1 - incols, -incols, -incols + 1,     -1, 1,     incols - 1, incols,
             incols + 1};
    int sidemass=0;
    int k=0;
    // With 255 odd, denom is never zero for any int weight. For example, weight=32 gives
    // 255+256=511.
    int denom = 255 + 8 * weight; // the kernel weights add up to denom

    int npix=incols*inrows;
    short[] workin = new short[npix];
    // outras must hold at least incols*inrows entries.
    for( int i=0; i<npix; i++)
      outras[i]=inras[i];
    // When npass is 0, no filtering pass runs.
    for( int pass = 0; pass < npass; pass++) { //repeat npass times !
        // copy the last result into workin as the input of this pass
        for( int i=0; i<npix; i++) workin[i]=outras[i];
        // filter all pixels except those on the edges
        for( int j = miny; j < mxy; j++) {
          for( int i = minx; i < mxx; i++) {
            rowcoloff = j * incols + i;
            sidemass = 0;
            for( k=0; k<8; k++)
              sidemass += workin[rowcoloff + offsets[k]];
            // A flat region stays flat. For example, with weight 32 and all values 100,
            // (25500+32*800)/511 = 100. Integer division truncates toward zero.
            outras[rowcoloff] = (short) ( (255 * workin[rowcoloff] + weight * sidemass) / denom);
          }
        }
      }
    // This always reports success.
    return true;
  }//doit()

  
}//LowPassFltr() CLASS
