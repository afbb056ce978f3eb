package cyvitix;

/** FocusFltr.java measures the spread of pixel brightness in a disk
   around each pixel to find areas where brightness is fluctuating
   rapidly, as it does where a micrograph is in sharp focus. 
*/

class FocusFltr{ SegmenterNode nd = null;
int[] coloffsets = null; int[] rowoffsets = null;
float[] foci = null; int nfoci =0; int nrows = -1, ncols = -1,indisk = -1;
int diskRadius = -1;


public FocusFltr(SegmenterNode nd){ this.nd = nd; }

/** measure the spread of image values in a disk of radius at row,col:
* the square root of (the summed squared deviations divided by the pixel count).
*/
private double histogramWidth(int row, int col, short[] inras){
 int r,c; int insum = 0; double avg; double brisum = 0.; double bri;
 double brisqsum =0.; 
 for(int i=0; i<indisk; i++){
   // Disk positions off the raster are skipped, so edge pixels use a partial disk. Offset (0,0) is
   // always in the disk, so insum is at least 1 when rad >= 0.
   if ((r=row+this.rowoffsets[i]) < 0 || r >= nrows)continue;
   if ( (c=col+this.coloffsets[i] ) < 0 || c >= ncols)continue;
   bri = ( (double) inras[ r*ncols+c]);
   brisum += bri; brisqsum += bri*bri;
   insum++;
   }
 avg = brisum/insum;
 // Expands to the sum of (bri-avg)^2 over the disk.
 bri =  (brisqsum - 2*avg*brisum + insum*avg*avg);
 return Math.sqrt(bri/insum);
 }

public void tellWhatYouDo(){
       SegmenterNode.talk("");
       SegmenterNode.talk(
	"The Focus filter has one parameters, (int)rad = " +
	"radius of the disk surrounding each pixel.");
       SegmenterNode.talk(
          "The standard deviation of the histogram of brightness values within this disk");
       SegmenterNode.talk(
        "measures how sharp the focus is at that pixel. The output at each pixel is the value of");
       SegmenterNode.talk(
          "that std dev, normalized to 255. The intent is that you threshold the output of this filter");
       SegmenterNode.talk(
          "to make a mask delineating pixels that are in sharpest focus. " );
       }

public boolean doit(short[] inras, int incols, 
			int inrows,  int rad, short[] outras){
int npix = inrows*incols;
int numAboveThreshold=0; int nsharpest=0;
 int i; int r,c; int radsq = rad*rad;
double histWidth; int inWidthOGram = 256; double sum = 0., maxWidth = -1.;


if(nd.diags)SegmenterNode.talk("FocusFltr with rad = "+ rad);
// prepare a list of pixels within the specified distance from a pivot of 0,0.
if( rad != diskRadius || incols != ncols || inrows != nrows 
	 || coloffsets==null){
	// (2rad+1)^2 bounds the number of disk points; e.g. rad 2 gives 25 slots, of which 13 are
	// used.
	coloffsets = new int[2+(2*rad+1)*(2*rad+1)];
	rowoffsets = new int[2+(2*rad+1)*(2*rad+1)];
	foci = new float[inrows*incols]; nfoci = inrows*incols;
	indisk = 0; nrows = inrows; ncols = incols; diskRadius = rad;
	for(r=(-rad); r <=rad; r++)for(c=(-rad); c <=rad; c++){
		if( r*r+c*c <= radsq ){ 
		   coloffsets[indisk] = c; rowoffsets[indisk] = r;
		   indisk++;
		   }
		}
	}

	for( r=0; r<inrows; r++)for( c=0; c<incols; c++){
		histWidth = histogramWidth(r,c, inras);
		if (histWidth > maxWidth)maxWidth = histWidth;
		foci[ r*incols+c] = (float)histWidth;
		}
	SegmenterNode.talk("maxWidth = "+ maxWidth);
	// Scaled so that the widest spread maps to 255.
	for( i=0; i<npix; i++){ histWidth = 255.*foci[i]/maxWidth;
		 outras[i] = (short) (0.49+ histWidth); sum += histWidth;
		 }
	SegmenterNode.talk("average brightscale = "+ sum/npix);
   return true;
}

}
