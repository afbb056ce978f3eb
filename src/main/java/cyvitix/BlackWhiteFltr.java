/*
 * Thresholds a short raster into a black-and-white raster for its SegmenterNode, which sets the
 * accepted size through rasCols and rasRows and enables a log line through diags.
 */
package cyvitix;

class BlackWhiteFltr  {
  SegmenterNode nd=null;
  public BlackWhiteFltr (SegmenterNode nd) {
    this.nd = nd;
  }
  public   void   tellWhatYouDo () {
                  SegmenterNode.talk("");
                  SegmenterNode.talk("The BlkWht filter has a single input raster.");
                  SegmenterNode.talk("It has one parameter, 'thresh'. At each pixel, its output is zero");
                  SegmenterNode.talk("if the input pixel value is less than thresh and its output is 255");
                  SegmenterNode.talk("if the input pixel value is >= thresh");
  }
  /**
   * Returns false and writes nothing if the size differs from the node's raster. Otherwise each
   * pixel at or above thr becomes 255 and each pixel below it becomes 0; with thr 100, a value of
   * 99 becomes 0 and a value of 100 becomes 255.
   */
  public boolean  doit (short[] inras,int incols,int inrows,
                        int thr,short [] outras) {
    if (incols!=nd.rasCols||inrows!=nd.rasRows) return false;
    int npix  = nd.rasRows*nd.rasCols;
    short on = (short)255,offpix=(short)0;
    short thresh = (short) thr;
    if (nd.diags) SegmenterNode.talk("BlkWhtFltr with threshold="+thresh);
    for (int i=0; i<npix; i++) {
      if (inras[i] >= thresh) outras[i] = on;
      else                    outras[i] = offpix;
    }
    return true;
  }
}
