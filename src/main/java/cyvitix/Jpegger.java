package cyvitix;

import java.awt.Canvas;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.FileImageOutputStream;

/** Writes jpgs to files from a java program.
*/

public class Jpegger extends Canvas {

	/**Wrap an int RGB raster in a BufferedImage.
	*/
	public static 	BufferedImage
	BufferedImageFromIntRaster(int curIm[], int width, int height) {
		int npix;

		npix = width*height;
		BufferedImage src =  new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		// Scansize is width, so curIm is row-major and must hold width*height ints. The top byte
		// is not used by TYPE_INT_RGB.
		src.setRGB(0, 0, width, height, curIm, 0, width);
		src.coerceData(false);

		return(src);
	}

	/**Write an int RGB raster as a jpg.
	*/
	public static void jpegFromIntRaster(int	w, int h, int	curIm[], String fileName) {
		BufferedImage bufImage  = BufferedImageFromIntRaster(curIm, w, h);
		jpegFromBufferedImage(3, bufImage, fileName);  // 3 writes the full image
	}

	/**Write a raster of r,g,b byte triples as a jpg.
	*/
	public static void jpegFromRGBByteRaster(int w, int h, byte rgbbytes[], String fileName) {
		int	i, rgb, npix;
		int curIm[];

		int joff = 0;
		npix = w*h;
		curIm = new int[npix];
		
		for(i = 0;i<npix;i++) {
			// Each pixel takes three bytes in r,g,b order, so rgbbytes needs 3*w*h bytes. The &
			// 0xff stops bytes above 127 from sign-extending. Example: 0x12,0x34,0x56 gives
			// 0x123456.
			rgb = rgbbytes[joff++] & 0xff;  curIm[i]  = rgb<<16;
			rgb = rgbbytes[joff++] & 0xff;  curIm[i] |= rgb<<8;
			rgb = rgbbytes[joff++] & 0xff;  curIm[i] |= rgb;
}
		BufferedImage bufImage  = BufferedImageFromIntRaster(curIm, w, h);
		jpegFromBufferedImage(3, bufImage, fileName);  // 3 writes the full image
	}

	/**Write all or half of a BufferedImage as a jpg at full quality.
	*/
	public static void jpegFromBufferedImage(int whichHalf, BufferedImage bImg, String fileName) {
		int xOutWidth;
		int xorg;
		FileImageOutputStream fios = null;

		try	{
			File outFile = new File(fileName);
			fios = new FileImageOutputStream(outFile);

			int origWidth = bImg.getWidth();
			int origHeight = bImg.getHeight();

			//*************************************************************
			//This will take (part of) the image in bImg and clip it off to
			//an image in altBI, chosen by param whichHalf:
			// "3" = write the full image, "2" = the right half,
			// anything else writes the left half.
			//*************************************************************
			xorg = whichHalf == 2 ? origWidth/2 : 0;
			// Example: width 101 gives full = x 0..100, right half = x 50..99, left half = x
			// 0..49. Halving an odd width drops the last column.
			xOutWidth = whichHalf == 3 ? origWidth : origWidth/2;
			BufferedImage altBI = new BufferedImage(xOutWidth, origHeight, BufferedImage.TYPE_INT_RGB);
			Graphics g = altBI.getGraphics();
			// Source and destination rectangles have the same size, so this copies pixels and does
			// not scale.
			g.drawImage( bImg,0,0,xOutWidth,origHeight,xorg,0,xorg+xOutWidth,origHeight, null);

			// Use the first JPG writer with explicit compression at the highest quality.
			Iterator iter = ImageIO.getImageWritersByFormatName("JPG");
			// With no JPG writer installed, no image data is written.
			if(iter.hasNext())	{
				ImageWriter writer = (ImageWriter)iter.next();
				ImageWriteParam iwp = writer.getDefaultWriteParam();
				iwp.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
				// Quality 1 is the top of the 0..1 range, giving the least compression.
				iwp.setCompressionQuality(1);

				//*************************************************************
				//	Write the jpg data to the file
				//*************************************************************
				writer.setOutput(fios);
				IIOImage image = new IIOImage(altBI, null, null);
				writer.write(null, image, iwp);

				//*************************************************************
				//	All Done!!!  Clean the house
				//*************************************************************
				fios.close();   fios=null;
				writer.dispose(); writer=null;
				g.dispose(); g=null;
				iwp = null;  altBI = null;
			}
		} catch (Exception e)  {
	 		e.printStackTrace();
	 		System.out.println("Jpegger.jpegFromBufferedImage() failed for filename= " + fileName);
	 	} finally {
	 		if (fios != null) {
	 			try { fios.close(); } catch (Exception e) { e.printStackTrace(); }
	 		}
	 	}
	}
}
