/*
 * Samples brightness along myBox's transect and plots it against a micrometre scale. For each of
 * npts steps, makeNewProfile averages a box of width by blur pixels located through blurCoords,
 * then marks the profile changed. draw refreshes the normalized copy, plots the raw profile and
 * prints captions. npts, width and blur are read only once, in the constructor.
 */
package cyvitix;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JFrame;

class OneProfile extends JFrame{
    int width = 20;
    int blur  = 10;
    int thresh = 0;
    
    int[] prof = null;
    int[] normalProf = null;
    int profmax = 1;
    int captionX  = 10;
    boolean hasProfileChanged = true;
    Color mycolor = Color.red;
    HistogramBox myBox = null;
    TransectLine myTransect;
    int npts = 256;

    public OneProfile(HistogramBox myBox, int thresh, Color crayon, int captionX){
	super();
	this.thresh =thresh;
	this.captionX = captionX;
	this.myBox = myBox;
	
	mycolor = crayon;
	myTransect = myBox.myTransect;
	// The length is truncated to whole pixels, and both arrays carry one spare entry.
	npts = (int) myTransect.transectLength;
	talk( new StringBuffer("making OneProfile for transect length ==").
	      append(npts).toString() );
	width = myTransect.width;
	blur  = myTransect.blur;
	prof       = new int[npts+1];
	normalProf = new int[npts+1];

	int i;
	for(i=0; i<npts; i++) prof[i] = 1;
	hasProfileChanged = true;
    }
    
    public int[] getRawProf(){
	return prof;
    }
    
    public void sepuku(){
	prof  = null;
	normalProf = null;
	myBox = null;
	myTransect = null;
    }

    public void finalize(){
	talk("                                                                           OneProfile snuffs");
    }
    
    public void makeNewProfile(byte[] ras){
	int[] xy = new int[2];
	ShowPicJPanel picJPanel = myBox.picJPanel;
	int fullWidth = ShowPicJPanel.fullWidth;
	int i, w, b;
	profmax = 1;
	for(i=0; i< npts; i++){
	    long collect = 0;
	    int npix = 0;
	    for(w=0; w<width; w++){
		for(b=0; b<blur; b++){
		    if( myTransect.blurCoords(i, b, w, xy) ){
			int pix;
			if( (pix = (int)( ras[ xy[1]*fullWidth + xy[0] ])) <0 ) pix += 256;
			// Pixels below thresh are left out of both the sum and the count; a step with none
			// left gives 0, since npix is raised to 1.
			if( pix >= thresh ){
			    collect += (long) pix;
			    npix ++;
			}
		    }
		}
	    }
	    if( npix <= 0 ) npix = 1;
	    // Integer division truncates: 7 pixels summing to 1000 give 142.
	    prof[i] = (int) (collect/npix);
	    myTransect.blurCoords(i, blur/2, width/2, xy);

	    // profmax starts at 1, so the normalization never divides by zero.
	    if( profmax <prof[i]) profmax = prof[i];
	}
	    
	hasProfileChanged = true;
    }
	    
	
	
    public void draw(Graphics g, int howTall, double scale, 
		     String fileName, String hstName){
	int i;
	int xn = 0;
	int x;
	int yn = 0;
	int y;
	int capy;
	int capdy = 15;
	scale = 255.;
	if( myBox.ifMonochrome ) g.setColor( Color.black );
	else g.setColor( Color.yellow );
	/*****  scale axis  *****/
	double tic = -5. * myTransect.pixelsPerMicrometer;
	// tic starts one interval before 0, so ticks fall at 0 and then every 5 micrometres: with 2
	// pixels per micrometre, at 0, 10 and 20.
	for(i=0; i<myTransect.transectLength; i++){
	    if( ((double)i)-tic >= 5. *myTransect.pixelsPerMicrometer){
		g.drawLine(i, howTall, i, howTall + 6);
		tic += 5. * myTransect.pixelsPerMicrometer;
	    }
	}
	xn = (int) myTransect.transectLength;
	
	
	if( hasProfileChanged  ) getNormalizedProfile();
	
	if( myBox.ifMonochrome ) g.setColor( Color.black );
	else g.setColor( mycolor );

	// The raw profile is plotted here, not normalProf, inverted so that brighter points sit
	// higher.
	yn = 255-prof[0];
	xn = 0;
	for(i=1; i<npts; i++){
	    x = xn;
	    y = yn;
	    xn= i;
	    yn= 255-prof[i];
	    g.drawLine( x, y, xn, yn );
	}
	
	
	capy = howTall+capdy;
	g.drawString( new StringBuffer("max bright=").append(profmax).
		      toString(), captionX, capy );

	capy += capdy;
	g.drawString( "Transect length = ", captionX, capy );

	capy += capdy;
	// Shows the length in micrometres, rounded with 0.499.
	g.drawString( new StringBuffer( String.valueOf((int)
				     myTransect.transectLength) ). 
		      append( " pixels = ").
		      append( (int) (0.499+
				myTransect.transectLength
				     /myTransect.pixelsPerMicrometer)
			    ).append(" um").toString(),
		      captionX, capy);
	capy += capdy;

	g.drawString( "Avgeraging box is ", captionX, capy );
	capy += capdy;
	g.drawString(  new StringBuffer(String.valueOf(myTransect.width)).
		        append(" pix wide by").append(myTransect.blur).
		                                toString(), captionX, capy);
	capy += capdy;
	g.drawString( "pix along transect", captionX, capy );
	capy += capdy;

	g.drawString( new StringBuffer("file=").append(fileName).toString(),
		      captionX, capy );	
	if( hstName != null ){
	    capy += capdy;
	    g.drawString( new StringBuffer("hst = ").append(hstName).toString(),
			  2,capy);
	}
    }
	
    static void talk(String stg){
        System.out.println(stg);
    }

    public int[] getNormalizedProfile(){
	if( hasProfileChanged == false ) return normalProf;
	int i;
	for(i=0; i<npts; i++){
	    // Integer scaling makes the brightest step 255: a value of 100 with profmax 200 gives 127.
	    normalProf[i] = ( 255*prof[i]/profmax );
	}
	hasProfileChanged = false;
	return normalProf;
    }
}
