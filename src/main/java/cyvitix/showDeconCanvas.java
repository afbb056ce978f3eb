package cyvitix;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.ColorModel;
import java.awt.image.MemoryImageSource;

/**
 *  contained by a showDeconJFrame, shows the newly-deconvolved section, along with a histogram of starting and final colors.
 */
class showDeconCanvas extends Canvas implements MouseListener, MouseMotionListener {

  showDeconJFrame parent = null;
  int mouseStartX, mouseStartY;
  int[] theIntPic = null;
  int[] histogram1 = new int[256];
  int[] histogram2 = new int[256];

  boolean ifPaintHistogram = false;
  double histogram1ScaleFac = .1, histogram2ScaleFac = .1;

  int width = 0, height = 0, npix;
  Image deconvolvedImage = null;

  public void paintHistograms(Graphics g) {
    int x, y, yleft;
    g.setColor(Color.red);
    y =(int)(histogram1ScaleFac*histogram1[0]);
    // Screen y grows downward, so the count is measured up from the bottom edge; values above the
    // top are clamped to row 0.
    y = height-y;
    if (y<0) {y = 0;}
    for (x=1; x<256; x++) {
      yleft = y;
      y =(int)(histogram1ScaleFac*histogram1[x]);
      y = height-y;
      if (y<0) {y = 0;}
      g.drawLine(x-1,yleft, x,y);
    }
    g.setColor(Color.green);
    y =(int)(histogram2ScaleFac*histogram2[0]);
    y = height-y;
    if (y<0) {y = 0;}
    for (x=1; x<256; x++) {
      yleft = y;
      y =(int)(histogram2ScaleFac*histogram2[x]);
      y = height-y;
      if (y<0) {y = 0;}
      g.drawLine(x-1,yleft, x,y);
    }
  }

  /** given histogram and scaled height of graph,
      find the maximum count in hgram above the darkest quarter of the pixels,
      and return the factor that scales that maximum to scaledPeakHeight */
  private double getHistogramScaleFac(int[] hgram, int scaledPeakHeight) {
    // skip the dark levels that together hold npix/4 pixels
    int dimcount, tooDim, i, len = hgram.length, maxval = 1;
    // Skips the darkest levels that together hold a quarter of the pixels, so a large dark
    // background does not set the vertical scale.
    dimcount = npix/4;
    for (tooDim=0; (dimcount>0 && tooDim<255); tooDim++) {
      dimcount = dimcount - hgram[tooDim];
    }
    // The search starts where the loop stopped. Example: npix 400 gives 100; with
    // counts 60 and 50 at levels 0 and 1 the loop stops at 2, and the search starts at 2.

    for (i=tooDim; i<len; i++) {

      if (hgram[i]>maxval) {maxval = hgram[i];}
    }
    // maxval starts at 1, so an empty tail returns scaledPeakHeight itself and never divides by
    // zero. Example: peak 2000 and height 450 give 400/2000 = 0.2.
    return (double)scaledPeakHeight/(double)maxval;
  }

  /**
   * Drops the pixel array, the image and the parent, then hides the canvas.
   */
  public void sepuku() {
    theIntPic = null;
    deconvolvedImage = null;
    parent = null;
    this.setVisible(false);
    return;
  }

  public showDeconCanvas(int ncols, int nrows, showDeconJFrame parent){
    super();
    height = nrows;
    width = ncols;
    this.parent = parent;
    // npix is fixed here, and every later newPic uses this size.
    npix = nrows * ncols;
    setBackground(Color.white);
    this.setVisible(true);
    addMouseListener(this);
    this.addMouseMotionListener(this);
  }

  /**
  *  fills theIntPic from the rasters, rebuilds both histograms and creates a new image;
  *  returns the number of saturated deconvolved pixels.
  */
  public int newPic(byte[] theDeconRaster, int deconSectionColor, byte[] origRas, int origSectColor) {
    int i, alpha = 0xff000000;
    int saturatedPixels = 0;
    // Allocated once with npix entries from the constructor; both rasters must hold at least npix
    // bytes.
    if (theIntPic==null) {
      theIntPic = new int[npix];
    }
    int pixo, pixd;  // original and deconvolved pixel
    for (i=0; i<256; i++) {histogram1[i] = 0;  histogram2[i] = 0; }

    for (i=0; i<npix; i++) {
      int red = 0;
      int green = 0;
      int blue = 0;
      // A negative origSectColor leaves the original out: histogram1 stays all zero and only the
      // deconvolved channel is drawn.
      if (origSectColor >=0) {
        pixo = origRas[i];
        // Java bytes are signed; adding 256 maps -128..-1 to 128..255, so the value can index the
        // 256-entry histogram.
        if (pixo<0) { pixo +=256;}
        histogram1[pixo]++;
        switch (origSectColor) {
            case 0:
            red = pixo;
            break;
            case 1:
            green = pixo;
            break;
            case 2:
            blue = pixo;
            break;
            case 3:
            red=blue=green=pixo;
            break;
        }//end switch
      }
      pixd = theDeconRaster[i];
      if (pixd<0) {pixd +=256;}
      histogram2[pixd]++;
      // Only a value of 255 counts as saturated.
      if (pixd==255) {saturatedPixels++;}
      // Runs after the original's switch, so the deconvolved value wins on any channel both set;
      // code 3 writes all three channels as grey.
      switch (deconSectionColor){
          case 0:
            red = pixd;
            break;
          case 1:
            green = pixd;
            break;
          case 2:
            blue = pixd;
            break;
          case 3:
            red=blue=green=pixd;
            break;
      }//end switch

      // The top byte is an opaque alpha, matching the default ARGB color model used below.
      theIntPic[i] = (alpha | (red << 16) | (green << 8) | blue);
    }

    this.setSize(width, height);
    histogram1ScaleFac = getHistogramScaleFac( histogram1, height-50);
    histogram2ScaleFac = getHistogramScaleFac( histogram2, height-50);
    // Both curves take the smaller factor, so they share one vertical scale and the taller curve
    // fits below the top.
    if (histogram1ScaleFac>histogram2ScaleFac) { histogram1ScaleFac = histogram2ScaleFac; }
    else { histogram2ScaleFac = histogram1ScaleFac; }
    // Rebuilt on every call so the new pixels are shown; paint2D only creates one when it is null.
    deconvolvedImage = createImage(new MemoryImageSource(width,
                                            height,
                                            ColorModel.getRGBdefault(),
                                            theIntPic,
                                            0, width));
    this.setVisible(true);
    this.repaint();
    return saturatedPixels;
 }

  public void paint(Graphics g) {
    paint2D((Graphics2D) g);
    return;
  }

  /**
   * Paints directly, skipping the default clear of the background before painting.
   */
  public void update(Graphics g){
    paint2D((Graphics2D) g);
  }

  public void update2D(Graphics2D g) { paint2D(g); }

  public void paint2D(Graphics2D g) {
    // Nothing is drawn until the first newPic.
    if (theIntPic==null) {
      return;
    }
    if (deconvolvedImage==null) {
      deconvolvedImage = createImage(
        new MemoryImageSource(width,
                                              height,
                                              ColorModel.getRGBdefault(),
                                              theIntPic,
                                              0, width));
    }

    try {
      g.drawImage( deconvolvedImage, 0,0, width, height, this);
    } catch (Exception e) { System.out.println("Error painting bestPic panel: "+e.toString()); }
    if (ifPaintHistogram) {paintHistograms(g);}
    return;
  }

  static void talk(String stg) {
    System.out.println(stg);
  }

  public void update(Graphics2D g){
    paint(g);
  }

  /** returns red, green, blue and the brightest of the three at pixel (x,y);
  * all zero outside the picture
  */
  private int[] getGlow(int x, int y) {
    int[] glo = new int[4];
    int pix;
    // Outside the picture all four values stay zero.
    if ( (x<0) || (x>=width)||(y<0) ||(y>=height)) { return glo; }
    int offset = y*width + x;
    pix = theIntPic[ offset ] ;
    glo[0] = (pix & 0xff0000) >> 16;
    glo[1] = (pix & 0xff00) >> 8;
    glo[2] = (pix & 0xff);
    glo[3] = glo[0];
    if (glo[3]< glo[1]) { glo[3] = glo[1]; }
    if (glo[3]< glo[2]) { glo[3] = glo[2]; }
    return glo;
  }

  /// averaged over a 5x5 square of pixels.
  private int[] getNbhdGlow(int x, int y) {
    int[] nbhdGlow = new int[4];
    if ( (x<0) || (x>=width)||(y<0) ||(y>=height)) { return nbhdGlow; }
    int npx = 0, k, j, i;
    int xj, yi;
    for (i=-2; i<3; i++) {
      yi = y + i;
      // Rows and columns past the edge are skipped, so a corner pixel averages 9 pixels and an
      // interior one 25.
      if ((yi<0) || (yi>=height)) {continue;}
      for (j=-2; j<3; j++) {
        xj = x + j;
        if ((xj<0) || (xj>=width)) {continue;}
        int[] glo = getGlow(xj, yi);
        npx++;
        for (k=0; k<4; k++ ) { nbhdGlow[k] += glo[k]; }
      }
    }
    // npx is at least 1 because the centre lies inside; integer division truncates, so 100/9 gives
    // 11.
    for (k=0; k<4; k++) { nbhdGlow[k] = nbhdGlow[k]/npx; }
    return nbhdGlow;
  }

  /** from MouseMotionListener interface */
  public void mouseMoved(MouseEvent event) {
    int x = event.getX();
    int y = event.getY();

    int[] bri = getGlow(x, y);
    int[] avg = getNbhdGlow(x, y);
    parent.pixelReport( x, y, bri, avg);
  }

  /** from MouseMotionListener interface */
  public void mouseDragged(MouseEvent event) {
    int x = event.getX();
    int y = event.getY();
    return;
  }

  /** MouseListener interface*/
  public void mousePressed(MouseEvent event) {
  }

  /** MouseListener interface*/
  public void mouseReleased(MouseEvent event) {
    event.getX();
    event.getY();
  }

  /** MouseListener interface*/
  public void mouseClicked(MouseEvent event) {
    event.getX();
    event.getY();
  }

  public void mouseEntered(MouseEvent event) {
  }

  public void mouseExited(MouseEvent event) {
  }


}//end class
