/*
 * Keeps a 256-bin brightness histogram of the pixels that myBox's voxCycle visits and draws it
 * onto a supplied Graphics. makeNewHistogram fills hist and marks it changed, and
 * getNormalizedHistogram then smooths it through lowPassFilter. From the smoothed bins it derives
 * the scaled curve, the cumulative curve, the mean, the spread and the peak. These derived values
 * are cached and recomputed only when hist has changed or myBox.numLowPassIterations differs from
 * the count last applied, and the getters and draw all go through that check first.
 */
package cyvitix;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JFrame;

class OneHistogram extends JFrame{
    int width = 256;
    int height = 256;
    int thresh = 0;
    
    int[] hist = null;
    int[] normalHist = null;
    /**
     * Holds cumulative brightness scaled to 0..255 in entries 0..255, while entry 256 keeps the
     * unscaled total.
     */
    double[] normalTotalsHist = null;
    double maxTotal = 0;
    int Nbright = 1;
    double mean = 128.0;
    int median = 128;
    int Nblazing = 0;
    int captionX  = 2;
    int maxbright = 10;
    int ihistmax = 0;
    double stdDev  = 1.0;
    boolean hasHistogramChanged = true;
    int currentNumLowPasses  = 0;

    Color mycolor = Color.red;
    HistogramBox myBox = null;
    
    /**
     * Scratch buffer that lowPassFilter reuses between passes.
     */
    int[] temp = new int[256];

    public OneHistogram(HistogramBox myBox, int thresh, Color crayon, int captionX){
	super();
	this.thresh =thresh;
	this.captionX = captionX;
	this.myBox = myBox;
	
	mycolor = crayon;
	hist       = new int[256];
	normalHist = new int[256];
	normalTotalsHist = new double[257];
	int i;
	for(i=0; i<256; i++){
	    // Every bin starts at 1, so a histogram exists before the first makeNewHistogram.
	    hist[i] = 1;
	}
	hasHistogramChanged = true;
    }
    
    public boolean hasAnythingChanged(){
	if( hasHistogramChanged  || currentNumLowPasses != myBox.numLowPassIterations ){
	    return true;
	} else {
	    return false;
	}
    }
    
    public void sepuku(){
	hist = null;
	normalHist = null;
	normalTotalsHist = null;
	myBox = null;
    }
    
    public void finalize(){
	talk("                                                                           OneHistogram snuffs");
    }

    
    public void makeNewHistogram(byte[] ras){
	int[] xy = new int[2];
	int fullWidth = ShowPicJPanel.fullWidth;
	int i;
	for(i=0; i<256; i++){
	    hist[i] = 0;
	    
	}
	int npix = 0;
	myBox.resetVoxCycle();
	int pix;
	while( myBox.voxCycle(xy) ){
	    npix++;
	    // Bytes are signed, so negative values are shifted up: -1 becomes 255. xy[0] is the column
	    // and xy[1] the row.
	    if( (pix = (int)( ras[ xy[1]*fullWidth + xy[0] ])) <0 ) pix += 256;
	    hist[pix] ++;
	}
	hasHistogramChanged = true;
    }

    public double getMean(){
	if( hasAnythingChanged() ) getNormalizedHistogram();
	return mean;
    }
    
    public double getStdDev(){
	if( hasAnythingChanged() ) getNormalizedHistogram();
	return stdDev;
    }
    
    public int[] getRawHST(){
	return hist;
    }
    
    
    private double truncate(double xx){
	// Cuts toward zero to one decimal: 12.37 gives 12.3.
	int i = (int)(10.*xx);
	return (double) i/10;
    }
    
    public void draw(Graphics g, String fileName, String hstName){
	int i;
	int xn = 0;
	int x;
	int yn = 0;
	int y;
	int capy;
	int capdy = 15;
	if( hasAnythingChanged() ) getNormalizedHistogram();
	
	if( myBox.ifMonochrome ) g.setColor( Color.black );
	else g.setColor( mycolor );

	// Plot y is 255 minus the value, so taller bins sit higher on screen; x is the bin index.
	yn = 255-normalHist[0];
	for(i=1; i<256; i++){
	    x = xn;
	    y = yn;
	    xn= i;
	    yn= 255-normalHist[i];
	    g.drawLine( x, y, xn, yn );
	}
	int intavg;
	// print normalized cumulative sum....
	yn = (int) (255. - normalTotalsHist[0]);
	xn = 0;
	for(i=1; i<256; i++){
	    x = xn;
	    y = yn;
	    xn= i;
	    yn= (int) (255.-normalTotalsHist[i]);
	    g.drawLine( x, y, xn, yn );
	}
	    
	
	
	// Marks the mean, rounded to the nearest bin, with a short vertical tick below the curves.
	x = (int) (mean+0.499);
	g.drawLine(x, 260, x, 200);
	capy = 256+capdy;
	
	
	g.drawString( new StringBuffer("TBP = ").append((int) maxTotal).
		      toString(), captionX, capy );
	capy += capdy;
	g.drawString( new StringBuffer("area=").append(myBox.NPixInHistobox).
		      toString(), captionX, capy );
	capy += capdy;

	g.drawString( "avg Probe/Bright", captionX, capy );
	capy += capdy;
	// This is the total brightness divided by the bright-pixel count, shown with two decimals; the
	// integer intavg does the truncation.
	intavg = (int) (100.* (maxTotal/(double) Nbright));
	g.drawString( new StringBuffer("   pixel=").
		      append( ((double)intavg)*0.01 ).toString(),
		      captionX, capy );

	capy += capdy;
	g.drawString( new StringBuffer("peak at ").append(ihistmax).toString(),
		      captionX, capy );
	capy += capdy;
	g.drawString( new StringBuffer(String.valueOf(hist[ihistmax])).append(
	      " pix@peak").toString(), captionX, capy);
	
	capy += capdy;
	g.drawString( new StringBuffer("std dev=").append(stdDev).toString(),
		      captionX, capy );
	
	capy += capdy;
	// Share of the box's pixels counted above thresh, shown to one decimal.
	g.drawString( new StringBuffer(
		          String.valueOf(truncate(100.*Nbright/
					     ((double) myBox.NPixInHistobox))
					  )).append("% pix >").toString(),
		      captionX, capy);
	
	capy += capdy;
	g.drawString( new StringBuffer("   dim thresh=").append(thresh).toString(),
		      captionX, capy);
	capy += capdy;
	g.drawString( new StringBuffer( String.valueOf(Nblazing) ).
		      append(" pix > 250").toString(), captionX, capy);
	capy += capdy;
	g.drawString( new StringBuffer("file=").append(fileName).toString(),
		      captionX, capy );	
	if( hstName != null ){
	    capy += capdy;
	    g.drawString( new StringBuffer("hst = ").append(hstName).toString(),
			  2,capy);
	}
	capy += capdy;
	g.drawString( new StringBuffer("lowPassIter8= ").
		      append( currentNumLowPasses).toString(), captionX, capy);
	
	
    }
    static void talk(String stg){
        System.out.println(stg);
    }
    
    public double[] getnormalTotalHist(){
	getNormalizedHistogram();
	return normalTotalsHist;
    }
    public int[] lowPassFilter(int[] hst){
	currentNumLowPasses = myBox.numLowPassIterations;
	int[] retn = new int[256];
	// Passes alternate between temp and retn so that the last one always writes retn; any count
	// other than 1 to 4 returns an unsmoothed copy. currentNumLowPasses is set first, which clears
	// the low-pass condition in hasAnythingChanged.
	switch( currentNumLowPasses ){
	case 0:
	    int i;
	    for( i=0; i<256; i++ )
		retn[i] = hst[i];
	    break;
	    
	case 1:
	    oneLowPass( hst, retn);
	    break;
	    
	case 2:
	    oneLowPass( hst, temp);
	    oneLowPass( temp, retn);
	    break;
	    
	case 3:
	    oneLowPass(hst,retn);
	    oneLowPass(retn, temp);
	    oneLowPass( temp, retn);
	    break;
	    
	case 4:
	    oneLowPass(hst,temp);
	    oneLowPass(temp,retn);
	    oneLowPass(retn,temp);
	    oneLowPass( temp,retn);
	    break;
	
	default:
	    for( i=0; i<256; i++ )
		retn[i] = hst[i];
	    
	}
	return retn;
    }

    private void oneLowPass(int[] hin, int[] hout){
	// A three-tap moving mean rounded with 0.499, where each end bin counts itself twice; middle
	// bins of 3, 6 and 9 give 18/3 = 6.
	hout[0] = (int) ( 0.499 + (2.*hin[0] + hin[1])/3. );
	hout[255] = (int) ( 0.499 + (2.*hin[255] + hin[254])/3. );
	int i;
	for( i=1; i<255; i++ ){
	    hout[i] = (int) ( 0.499 + (hin[i-1] + hin[i] + hin[i+1])/3. );
	}
    }
	

    public int[] getNormalizedHistogram(){
	if( hasAnythingChanged() == false ) return normalHist;
	int i, histi;
	int j;
	Nbright = 0;
	int sum = 0;
	maxbright = 0;
	Nblazing = 0;
	ihistmax = 0;
	int[] lphist = lowPassFilter( hist );
	// The mean, the bright count and the peak use only bins strictly above thresh, so the peak
	// index is also above thresh.
	for(i=thresh; i< 256; i++){
	    histi = lphist[i];
	    if( i > thresh  ){
		sum += histi * i;
		Nbright += histi;
		if( histi > maxbright ){
		    maxbright = histi;
		    ihistmax = i;  // always > thresh
		}
	    }
	}
	// Nbright is kept at least 1, so the mean division never sees zero.
	if( Nbright <= 0 ) Nbright = 1;
	mean = ((double) sum)/Nbright;
	
	stdDev = 0.;
	Nblazing = 0;
	normalTotalsHist[0] = 0.;
	maxTotal = 0.;
	double dev;
	// Bins from thresh upward, including the thresh bin itself, feed the scaled curve, the running
	// total, the count above 250 and the squared deviations; bins below thresh are zeroed.
	for(i=0; i< 256; i++){
	    if( i < thresh ){
		normalHist[i] = 0;
		normalTotalsHist[i] = 0.;
	    } else {
		normalHist[i] = (int) ( 0.499 +255.*((double) lphist[i])/maxbright );
		normalTotalsHist[i] = maxTotal + lphist[i]*i;
		maxTotal = normalTotalsHist[i];
		if( i> 250 ) Nblazing += lphist[i];
		dev = i-mean;
		stdDev += lphist[i]*dev*dev;
	    }
	}
	for(i=0; i< 256; i++){
	    normalTotalsHist[i] = 255. * normalTotalsHist[i] /  maxTotal;
	}
	normalTotalsHist[256] = maxTotal;
	// Mean and spread are cut to one decimal. With no smoothing, thresh 0 and two counts each at
	// bins 10 and 20, the mean is 15 and the squared deviations sum to 100; 100/3 gives 5.77 under
	// the root, shown as 5.7.
	j = (int) (10.*mean);
	mean = ((double) j)/10.;
	
	stdDev = Math.sqrt( stdDev/(Nbright-1.0) );
	j = (int) (10.*stdDev);
	stdDev = ((double) j)/10.;

	hasHistogramChanged = false;
	return normalHist;
    }


}
