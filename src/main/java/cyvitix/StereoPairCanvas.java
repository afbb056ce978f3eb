/*
 * Keeps private copies of a ray-traced raster and a maximum-projection raster, blends them into
 * one opaque ARGB raster, and resamples that into a scaled, recoloured stereo picture drawn on an
 * AWT canvas. The constructor copies the inputs, blends, then calls rescaleImage, which re-blends
 * only when blendFrac changed and resamples when the blend or the scale factor changed; the result
 * is kept as scaledPic and wrapped in theImage, which paint draws. Channel boosts are read from
 * the owning StereoPairFrame and colour tables from the stack reached through its parent, so both
 * must exist before any rescale. After sepuku sets dontPaint, forceRescaleImage, flipEyes, paint
 * and the JPEG writers return early.
 */
package cyvitix;

import java.awt.Canvas;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.ColorModel;
import java.awt.image.MemoryImageSource;
import java.io.IOException;

  class StereoPairCanvas extends Canvas
  {
    /**
     * Owning frame: supplies the channel boosts, the route to the colour tables and the repaint
     * target; cleared by sepuku.
     */
    StereoPairFrame parent = null;
    /**
     * Private copies of the two source rasters, npix packed RGB ints each; a source passed as null
     * stays null.
     */
    int[]  rayTraceRaster = null, maxProjectionRaster = null;
    /**
     * Raster that rescaleImage samples; when only one source exists it is that same array, not a
     * copy.
     */
    int[] blendedRaster = null;
    /**
     * oldBlendFrac starts at -1, outside the clamped 0..1 range, so a first call with blendFrac in
     * that range finds it changed and blends.
     */
    double blendFrac=0.35, oldBlendFrac=-1.0;
    int blendedRasterWidth=0, blendedRasterHeight=0, npix=0;
    /**
     * Scaled output, row-major with scaledPicWidth ints per row; flipEyes treats its left and
     * right halves as the two eye images.
     */
    int[] scaledPic=null;
    int scaledPicWidth=0, scaledPicHeight=0;
    /**
     * The -1 start makes the first rescaleImage resample; forceRescaleImage puts it back to -1 to
     * force another.
     */
    double scaleFactor = 0.5, oldScaleFactor = -1;
    Image theImage=null;
    /**
     * ifSwapEyes writes the two halves exchanged; neverBlendAgain is set once blendedRaster
     * aliases a lone source, after which blendProjections does nothing.
     */
    boolean scaledPicReady = false, ifSwapEyes=false, dontPaint=false, neverBlendAgain=false;
    /**
     * Channel masks for unpacking packed RGB; alpha is ORed into every written pixel so output is
     * fully opaque.
     */
    static final int redmask=0x00ff0000, greenmask=0x0000ff00, bluemask=0x000000ff, alpha=0xff000000;
    static final double brightenFactor=1.1;



    /**
     * dontPaint is set first so guarded methods stop before they reach the arrays and parent being
     * cleared below.
     */
    public void sepuku() {
      dontPaint = true;
      rayTraceRaster = null;
      maxProjectionRaster = null;
      blendedRaster = null;
      scaledPic = null;
      parent = null;
      setVisible(false);
    }

      /**  Blends the max. projection and the ray raster together, doing nothing if unnecessary
       */

    private boolean blendProjections() {

      // False tells rescaleImage that no new blend was made.
      if (neverBlendAgain) return false;

      // With only one source there is nothing to mix; returning true still lets the first
      // rescaleImage resample.
      if (rayTraceRaster==null) {
        blendedRaster = maxProjectionRaster;
        neverBlendAgain=true;
        return true;
      }
      else if (maxProjectionRaster==null) {
        blendedRaster = rayTraceRaster;
        neverBlendAgain=true;
        return true;
      }

        // see if we need to do any work at all...

      if (blendFrac != oldBlendFrac) {

          // check and adjust the blend fraction

        if (blendFrac<0.0) blendFrac=0.0;
        if (blendFrac>1.0) blendFrac=1.0;
        // The clamped value is stored, so a later call with the same clamped value skips the work.
        oldBlendFrac = blendFrac;
        // Weight of the ray-trace pixel; the max projection gets blendFrac.
        final double dualBLendFrac = 1.0 - blendFrac;

          // prepare the buffer for the blended scaled output

        if (blendedRaster==null) blendedRaster = new int[npix];

          // blend the projections together...

        for (int i=0; i<npix; i++) {
          // Each channel is mixed separately, e.g. blendFrac 0.35, max red 200, ray red 100 gives
          // 200*0.35 + 100*0.65 = 135, truncated to int.
          int maxpxl, raypxl,
            red   = (int) ( (maxpxl=(maxProjectionRaster[i] & redmask) >> 16)
                    * blendFrac
                  +
                    (raypxl=(rayTraceRaster[i] & redmask) >> 16)
                    * dualBLendFrac ),
            green = (int) ( (maxpxl=(maxProjectionRaster[i] & greenmask) >>  8)
                    * blendFrac
                  +
                    (raypxl=(rayTraceRaster[i] & greenmask) >>  8)
                    * dualBLendFrac ),
            blue  = (int) ( (maxpxl= maxProjectionRaster[i] & bluemask)
                    * blendFrac
                  +
                    (raypxl= rayTraceRaster[i] & bluemask)
                    * dualBLendFrac );

          blendedRaster[i] = alpha | (red<<16) | (green<<8) | blue;
        }

        return true;
      }

      // blendFrac unchanged since the last blend, so blendedRaster is already current.
      return false;
    }

      /**  Constructor copies in the pixels */

    public StereoPairCanvas(StereoPairFrame parent,
                            int  origWidth,
                            int  origHeight,
                            int[] rayTraceRas,
                            int[] maxProjectionRas,
                            double blendFrac,
                            double scaleFac,
                            int stereoSeparation) {

      this.parent = parent;
      this.blendFrac = blendFrac;
      // Only the sign of the separation matters here: negative means the two eye halves are
      // written swapped.
      ifSwapEyes = (stereoSeparation<0);

        // copy the original pixmap(s)...

      blendedRasterWidth = origWidth;
      blendedRasterHeight = origHeight;
      // Both source arrays must hold at least width*height entries; copying them means later
      // changes to the caller's arrays do not reach this canvas.
      npix = blendedRasterWidth*blendedRasterHeight;

      if (rayTraceRas != null) {
        rayTraceRaster = new int[npix];
        for (int i=0; i<npix; i++)
          rayTraceRaster[i] = rayTraceRas[i];
      }

      if (maxProjectionRas != null) {
        maxProjectionRaster = new int[npix];
        for (int i=0; i<npix; i++)
          maxProjectionRaster[i] = maxProjectionRas[i];
      }

        // do stuff...

      blendProjections();
      // rescaleImage resamples here because oldScaleFactor is still -1, even though
      // blendProjections, already run, now returns false.
      scaleFactor = scaleFac;
      rescaleImage();
      setVisible(true);
    }

      /** Forces a rescale even when the scale factor has not changed
        */
    public void forceRescaleImage() {
      if (dontPaint) return;
      // Lets a changed boost or colour table take effect at an unchanged scale.
      oldScaleFactor = -1.0;
      rescaleImage();
    }

      /** flip left and right eyes */

    public void flipEyes() {
      if (dontPaint) return;
      // Each row's first ihalf pixels are exchanged with the next ihalf, e.g. width 8 swaps column
      // 0 with 4 and 3 with 7; an odd width leaves the last column in place. Only the rendered
      // pixels move, no resampling.
      int  ihalf = scaledPicWidth/2,
           rowoff=0, il, ir, ipix,
       rightmarg = scaledPicWidth-1;
      for (int row=0; row<scaledPicHeight; row++) {
        for (int i=0; i<ihalf; i++) {
          ipix = scaledPic[il=rowoff+i];
          scaledPic[il] = scaledPic[ir=il+ihalf];
          scaledPic[ir] = ipix;
        }
        rowoff += scaledPicWidth;
      }

      // dontPaint is checked again so a canvas shut down meanwhile skips rebuilding the image and
      // calling its cleared parent.
      if (dontPaint) return;
      theImage = createImage(
        new MemoryImageSource(scaledPicWidth,
                              scaledPicHeight,
                              ColorModel.getRGBdefault(),
                              scaledPic,
                              0,
                              scaledPicWidth)
      );
      if (dontPaint) return;
      scaledPicReady=true;
      parent.repaint();
    }

    /**
     * Resamples blendedRaster by scaleFactor with bilinear interpolation, applies the frame's
     * channel boosts and the stack's tri-colour tables, and publishes the image. blendProjections
     * is evaluated first, so a changed blendFrac is merged before sampling and also forces the
     * resample.
     */
    public void rescaleImage() {

        // make sure we bother to do anything at all...

      if (blendProjections() || oldScaleFactor != scaleFactor) {
        oldScaleFactor = scaleFactor;

          // get the color loookup tables that were computed by the recoloring operator

        int[][][]  A =  parent.parent.picJPanel.curStack.getTriColorLUTS();

          // allocate buffer with the right size for rescaled image

        scaledPicWidth = (int) (0.49+scaleFactor*blendedRasterWidth);
        // Sizes round via +0.49: scale 0.5 on width 300 gives 150.49 to 150, on 301 gives 150.99
        // to 150.
        scaledPicHeight = (int) (0.49+scaleFactor* blendedRasterHeight);
        talk("Rescaling to factor "+scaleFactor+" which gives a width of "+scaledPicWidth+" and a height of "+scaledPicHeight);
        scaledPic = new int[scaledPicWidth*scaledPicHeight];

        int  ixo, ixop, iyo, iyoOffset,
            iyop, iyopOffset, col, row, coladd;
        double xorig, yorig, dx, dy, dxm, dym;

        int halfScaledWidth=scaledPicWidth/2;
        for (col=0; col<scaledPicWidth; col++) {
          // Swapping shifts each destination column by half the width: with width 200, column 30
          // lands at 130 and column 130 at 30.
          if (ifSwapEyes) {
            if (col >= halfScaledWidth)
               coladd=-halfScaledWidth;
            else
               coladd=halfScaledWidth;
          }
          else
          {
            coladd=0;
          }

          for (row=0; row<scaledPicHeight; row++) {

             // compute coordinates of source image pixels

            xorig=col/scaleFactor;
            // Destination pixels map back to fractional source coordinates, e.g. scale 2 maps
            // column 3 to 1.5, so ixo is 1 and dx 0.5.
            yorig=row/scaleFactor;
            ixo = (int) xorig;
            // At the last column the right neighbour is clamped to the pixel itself, keeping the
            // read inside the row.
            if ((ixop=ixo+1) > blendedRasterWidth-1)  ixop = ixo;
            iyo = (int) yorig;
            iyoOffset = iyo*blendedRasterWidth;
            // Same clamp at the bottom row so iyopOffset stays inside the raster.
            if ((iyop=iyo+1) > blendedRasterHeight-1) iyop = iyo;
            iyopOffset = iyop*blendedRasterWidth;

               // take care of bilinear interpolation

            dx = xorig-ixo;
            dy = yorig-iyo;
            dxm = 1-dx;
            dym = 1-dy;

            // The four neighbours are read once and each channel is unpacked from them below.
            int	pixoo=blendedRaster[iyoOffset+ixo];
            int	pixop=blendedRaster[iyoOffset+ixop];
            int	pixpo=blendedRaster[iyopOffset+ixo];
            int	pixpp=blendedRaster[iyopOffset+ixop];

            int
            pxoo=pixoo&redmask,
              pxop=pixop&redmask,
              pxpo=pixpo&redmask,
              pxpp=pixpp&redmask;

              // interpolate red
            int redchan=(int) ( dym*(dxm*pxoo+dx*pxop)+dy*(dxm*pxpo+dx*pxpp) ) >> 16;
              // boost red

            redchan=(int)(parent.redChannelBoost * redchan);

            // A boost can push a channel past 255, e.g. 230 * 1.2 = 276; the clamp keeps it at
            // most 255 before it indexes the tables.
            if (redchan > 255) redchan=255;

            // Masked green values are still shifted by 8 bits; the interpolated sum is shifted
            // down afterwards, as for red.
            pxoo=pixoo&greenmask; pxop=pixop&greenmask;
              pxpo=pixpo&greenmask; pxpp=pixpp&greenmask;
              // interpolate green

            int greenchan=(int) ( dym*(dxm*pxoo+dx*pxop)+dy*(dxm*pxpo+dx*pxpp) ) >> 8;
              // boost green

            greenchan=(int)(parent.greenChannelBoost *  greenchan);

            // Same upper clamp for boosted green.
            if (greenchan > 255)  greenchan=255;

            pxoo=pixoo&bluemask; pxop=pixop&bluemask;
              pxpo=pixpo&bluemask; pxpp=pixpp&bluemask;
              // interpolate blue

            int bluechan=(int) (dym*(dxm*pxoo+dx*pxop)+dy*(dxm*pxpo+dx*pxpp));
              // boost blue

            bluechan=(int) ( parent.blueChannelBoost * bluechan );

            // A is indexed [input channel][output channel][level]: each output channel takes the
            // largest of the three inputs' entries, e.g. output red is max(A[0][0][r], A[1][0][g],
            // A[2][0][b]).
            if (bluechan > 255)  bluechan=255;

              // recolor bilinearly interpolated pixel using triColor LUT's

            pxpp = alpha |

        (max3(A[0][0][redchan], A[1][0][greenchan], A[2][0][bluechan])<<16) |

              (max3(A[0][1][redchan], A[1][1][greenchan], A[2][1][bluechan])<<8) |

              (max3(A[0][2][redchan], A[1][2][greenchan], A[2][2][bluechan]));

              // paste new pixel into place

            scaledPic[row*scaledPicWidth+col+coladd] = pxpp;
          }
        }

        // The default RGB colour model reads scaledPic as 0xAARRGGBB, which is why alpha is set on
        // every pixel.
        theImage = createImage(
          new MemoryImageSource(scaledPicWidth,
                                scaledPicHeight,
                                ColorModel.getRGBdefault(),
                                scaledPic,
                                0,
                                scaledPicWidth)
        );
        // paint draws only once this flag is set.
        scaledPicReady=true;
        parent.repaint();
      }
      else talk("no need. Current scale factor is already == "+scaleFactor);
    }

    /**
     * Returns the largest of the three values.
     */
    private int max3(int one, int two, int three) {
      if (one<two) one=two;
      if (one<three) return three;
      return one;
    }

    /**
     * With a null filename the String returned by the GMORasFuncs overload without a file name is
     * passed back; otherwise the file is written and its name returned. Height is passed before
     * width in both calls.
     */
    public String writeJpeg(int[] anIm, int itswidth, int itsheight, String filename) {
      if (dontPaint) return null;
      GMORasFuncs grf = new GMORasFuncs();
      try {
        if (filename==null) return grf.writeJpeg(itsheight, itswidth, anIm, 1);
        else {
          grf.writeJpeg(filename, itsheight, itswidth, anIm, 1);
          return filename;
        }
      }
      catch (IOException e) {
        // On an IOException a message is printed and the method falls through to return null.
        talk("Oops, writeJpeg(...) failed ");
      }
      return null;
    }

    public String scaledPic2jpg(String filename) {
      if (dontPaint) return null;
      return writeJpeg(scaledPic, scaledPicWidth, scaledPicHeight, filename);
    }

    /**
     * Copies only the left half of each row, e.g. width 300 keeps columns 0 to 149, and writes
     * that as the JPEG.
     */
    public String scaledLeftPic2jpg(String filename) {
      if (dontPaint) return null;
      int	x,y,y0, scaledHalfPicWidth=scaledPicWidth/2,
          halfPic[] = new int[scaledHalfPicWidth*scaledPicHeight];
      // y0 is the start of row y in halfPic and advances by the half width per row.
      for (y0=(y=0)*scaledHalfPicWidth; y<scaledPicHeight; y++, y0+=scaledHalfPicWidth) {
        for (x=0; x<scaledHalfPicWidth; x++) {
          halfPic[y0+x] = scaledPic[y*scaledPicWidth+x];
        }
      }
      return writeJpeg(halfPic, scaledHalfPicWidth, scaledPicHeight, filename);
    }

    public void paint(Graphics g) {
      if (dontPaint) return;

      if (scaledPicReady) {
        try {
          // The frame is passed as the image observer.
          g.drawImage(theImage, 0, 0, scaledPicWidth, scaledPicHeight, parent);
        }
        catch (Exception e) {
          System.out.println("Error painting theImage panel: "+e.toString()+", parent = "+parent);
        }
      }

      if (dontPaint) return;
      // After drawing, the canvas is sized to the scaled picture.
      setSize(scaledPicWidth, scaledPicHeight);
      setVisible(true);
      // Copies the scale factor in use back to the frame's owner.
      parent.parent.scaleFactor=scaleFactor;
    }

    /**
     * Prints a diagnostic line to standard output.
     */
    static void talk(String stg)  {
      System.out.println(stg);
    }
}
