package cyvitix;

/** FlattenFltr equilibrates the average brightness across the raster.
* It averages the brightness in a circle around a coarse mesh of pins,
* derives a boost factor for each pin, smooths those factors and
* interpolates them to every pixel.
*/

class FlattenFltr { SegmenterNode nd = null;
short[] work = null; int workrows = -1; int workcols = -1;
int offs[][]=null;
boolean ifInCirc[][]=null;
double avgPins[][]=null;
int avgPinsCols=0, avgPinsRows=0;
int npix = -1;
int twoRadius; int Radius = -1; int bigMesh = 32;

public FlattenFltr(SegmenterNode nd){ this.nd = nd; }

/** here we make a boost factor for each pin, then smooth the factors
 twice over their 3x3 neighbourhoods. avgBright is desired average brightness over the whole image. */
private void getAvgPins(double avgBright){
 int i,j,k,l; int x,y; double sum; int insum; double newPin[][]; double av;
 for(i=0; i< avgPinsRows; i++){
  // Pins sit every bigMesh pixels; the last pin row and column are clamped onto the raster edge.
  if( (y = i*bigMesh) >= workrows)y = workrows-1;
  for(j=0; j< avgPinsCols; j++){
   if( (x = j*bigMesh) >= workcols)x = workcols-1;
   // A circle with no positive pixel gets boost 1, leaving its pixels unchanged. Otherwise boost =
   // avgBright/av, e.g. 128/64 = 2.
   av = averageInCircle( x, y); if(av==0.)avgPins[i][j] = 1.;
	else avgPins[i][j] = avgBright/av;
   }
  }
 // Smoothed values go to newPin so each pass reads only the previous pass's pins.
 newPin = new double[avgPinsRows][avgPinsCols];
 for(int pass=0; pass< 2; pass++){
  for(i=0; i< avgPinsRows; i++){
    for(j=0; j< avgPinsCols; j++){
     sum = 0.; insum = 0;
     for(k=-1; k<2; k++){
      for(l=-1; l<2; l++){
       // Edge pins average fewer neighbours: 4 at a corner, 6 along an edge, 9 inside.
       if(i+k < 0 || i+k >= avgPinsRows)continue;
       if(j+l < 0 || j+l >= avgPinsCols)continue;
       sum += avgPins[i+k][j+l]; insum++;
      } }
     newPin[i][j] = sum/insum;
    } }
 for(i=0; i< avgPinsRows; i++)for(j=0; j< avgPinsCols; j++)
	avgPins[i][j] = newPin[i][j];
}}

/** bilinear interpolation of the pin boost factors at (col,row). */
private double getSplinedBoost( int col, int row){
 // Example with bigMesh 10 at row 13: i = 1, ytop = 3, ybot = 7, so the vertical blend is
 // (7*pin[1] + 3*pin[2])/10.
 int i = row/bigMesh; int j= col/bigMesh;
 int xleft = col-j*bigMesh; int xright = bigMesh-xleft;
 int ytop = row - i*bigMesh; int ybot = bigMesh-ytop;
 double leftAvg;
 // On the last pin row or column there is no next pin, so that pin is used alone. i and j never
 // pass the last pin, since avgPinsRows is 1+rows/bigMesh.
 if(i+1 >= avgPinsRows)leftAvg = avgPins[i][j];
    else leftAvg = (avgPins[i][j]*ybot+ avgPins[i+1][j]*ytop)/bigMesh;
 if ( j+1 >= avgPinsCols)return leftAvg;
 double rightAvg;
 if(i+1 >= avgPinsRows)rightAvg = avgPins[i][j+1];
    else rightAvg = (avgPins[i][j+1]*ybot+ avgPins[i+1][j+1]*ytop)/bigMesh;
 return (leftAvg*xright + rightAvg*xleft)/bigMesh;
 }


// (re)allocates the work arrays and the circle mask when size or radius change.
private void makeArrays(int incols, int inrows, int radius){

    // Nothing is rebuilt while size and radius match the previous call.
    if(npix >=0 && radius==Radius && work !=null && 
      incols==workcols && inrows==workrows
      && ifInCirc !=null)return;

  workrows = inrows; workcols = incols; npix = incols*inrows;
  work = new short[npix];
  Radius = radius; twoRadius = 2*radius;
  // bigMesh is radius/2 rounded down and must be positive, so radius must be at least 2. Example:
  // radius 20 gives bigMesh 10 and, for 640 columns, 65 pin columns.
  bigMesh = 2*radius/4;
  avgPinsCols = 1+incols/bigMesh; avgPinsRows = 1+inrows/bigMesh;
  avgPins = new double[avgPinsRows][avgPinsCols];
  ifInCirc = new boolean[twoRadius+1][twoRadius+1];
  offs = new int[twoRadius+1][twoRadius+1];

  twoRadius = 2*radius;
  int radsq = radius*radius;
  for(int i=0; i<=twoRadius; i++)for(int j=0; j<=twoRadius; j++){
   if( (i-radius)*(i-radius)+ (j-radius)*(j-radius) <=radsq){
	ifInCirc[i][j] = true;
	}
   else ifInCirc[i][j] = false;
   // Linear offset from the circle centre. Callers check row and column bounds first, because the
   // offset alone wraps across rows.
   offs[i][j] = (i-radius)*incols+ j-radius;
   }
}

 public void tellWhatYouDo(){
       SegmenterNode.talk("");
       SegmenterNode.talk(
	"The FlattenFltr filter has a single input raster and " +
	"three parameters, 'tooDim', 'radius', and 'AvgBrt'.");
       SegmenterNode.talk(
          "It equilibrates the average brightness (to the value AvgBrt) " +
          "across the whole raster. It sets");
       SegmenterNode.talk(
          "pixels dimmer than tooDim to zero. " +
	"It computes the original brightness in a circular region surrounding");
       SegmenterNode.talk(
        "each pixel and multiplies the brightness of that pixel by the " +
        "factor needed to bring the neighborhood");
       SegmenterNode.talk("average brightness to AvgBrt.");
       SegmenterNode.talk(
         "Use a value of 'radius' that spans several features in the "+
          "micrograph. Use this filter only for");
       SegmenterNode.talk("grayscale images.");
       }

/** take average brightness of the positive pixels in the circle of radius 'Radius' around
* point (x,y). Returns zero if the circle has no positive pixel.  */
private double averageInCircle( int x, int y){
 int yir, pixin; int i; int j, xjr, offxy = y*workcols+x; int sum, pix;
 sum = 0; pixin=0;
 for(i=0; i<=twoRadius; i++){
   if( (yir=(y+i-Radius)) < 0 || yir >= workrows)continue;
   for( j=0; j<=twoRadius; j++){
    if( (xjr=(  x+j-Radius)) < 0 || xjr >= workcols)continue;
    if(!ifInCirc[i][j])continue;
    // Only positive pixels count, so pixels cut by thresh do not drag the average down.
    if ( (pix=work[offxy+offs[i][j]]) <= 0) continue;
     pixin++; sum += pix;
    }
   }
 if ( pixin > 0 )return ((double)sum)/pixin;
 return 0.;
 }


/** @param thresh cut everything below thresh; then compute equilibrium
* boosters and multiply all pixels by these.
* @param radius is the neighborhood radius to use for averaging
* @param avgBrt = new average brightness of the image
*/
public boolean doit(short[] inras, int incols, int inrows, 
	int thresh, int radius, int avgBrt, short[] outras){

	makeArrays( incols, inrows, radius);
	for( int i=0; i<npix; i++)
	    {work[i] = (inras[i]>=thresh? inras[i]: 0);}

	// here get the boost factor in the neighborhood of each pin
	getAvgPins(avgBrt);
	for( int row=0; row < inrows; row++){
	    for(int col=0; col < incols; col++){
		int offset = row*incols+col;
		// Adding 0.49 rounds the product. Pixels below thresh stay 0 whatever their boost, and
		// results over 255 are clipped.
		short pix = (short) (0.49 + work[offset]*getSplinedBoost(col,row));
		outras[offset] = ((pix > 255)? (short) 255 : pix);
		}
	}

 return true;
 }

}
