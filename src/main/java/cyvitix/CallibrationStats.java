/*
 * Builds calibration gain curves (glow intensity against dye concentration for each slit and gain)
 * and plots them with a clickable menu. overlayAnotherCurveSet fills the gncv table one curve set
 * at a time. It either reads back a RAWDAT text file or walks S##/T## directories of PIC images,
 * measuring each image through recordIntensity, findMaxBarAvg, barAvg and pixat. draw paints the
 * menu, axes, tube markers, curves and any fitted curve, and on every paint it rebuilds the menu
 * text, menu y positions and tube label x positions that actOnMouseClick hit-tests. Clicks
 * therefore act only on what the last draw laid out. Clicking a curve name while no curve is
 * selected fits a quadratic through getGainCurveFit and gauss, and the next draw overlays that
 * fit.
 */
package cyvitix;

import java.awt.Color;
import java.awt.FileDialog;
import java.awt.Graphics;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

import javax.swing.JFrame;

class CallibrationStats extends JFrame {


/**
 * Threshold used by gauss to reject a zero row norm or a near-zero pivot.
 */
static double TINY = 1.e-20;

int tube= 0;	// current tube being measured
int slit = 0;		// current slit being measured

/**
 * Default gain; the RAWDAT reader and the directory walk overwrite it with each parsed gain.
 */
int gain = 70;
/**
 * Instance field reused as a loop index by the constructor and actOnMouseClick; recordIntensity,
 * draw and the loaders declare their own local of the same name instead.
 */
int gainIndex;

/**
 * Count of measurements added; both load paths increment it, and it is reset to 0 only before
 * reading a RAWDAT file.
 */
int npics = 0;


/**
 * The constructor copies width and blur into the box's shared transect.
 */
int width = 120;	// width of the transect, in pixels
int blur = 1;	// how much to blur the profile
int thresh = 0;
int [] prof = null;
int [] normalProf = null;
int profmax = 1;
int captionX = 10;

/**
 * Set true after a curve set loads; while false, draw stops after the axes and tube markers.
 */
boolean ifCallibrationStatsValid = false;

/**
 * First dimension of gncv and the length of the per-set arrays prefix, curveSetDirName and
 * curveSetColor.
 */
static int maxNumCurveSets = 10;
/**
 * One marker per curve set, passed to each GainCurve; actOnMouseClick treats a menu entry whose
 * text starts with a set's marker as belonging to that set.
 */
static String [] prefix = {"!","@","#","$","%","^","&","*",")","+"};
/**
 * Filled with the chosen directory when a set is added, and shown in the legend by draw.
 */
static String [] curveSetDirName = {"","","","","","","","","",""};
/**
 * Static, so it is shared by every instance; each new measurement sets its set's entry to the
 * brightest color of the curve just updated.
 */
static Color[] curveSetColor = new Color[maxNumCurveSets];
/**
 * Indexed [curve set][slit 0..15][gain-60, 0..40]; an entry stays null until a measurement for
 * that slit and gain arrives.
 */
GainCurve[][][] gncv;		// glow intensities over gains and slits
/**
 * Also the index of the set being filled; it is incremented only after a load succeeds.
 */
int curveSet = 0;			// number of curve sets loaded so far

/**
 * Higher tube numbers hold lower concentrations, so leftTube gives minConc and rightTube gives
 * maxConc in setPlotScales.
 */
int leftTube = 25, rightTube = 1;	// restrict absissa to leftTube...rightTube

GainCurve gainCurveToFit = null;	// the curve the user just clicked on
double[] gainCurveFitCoeffs = null;		// coeffs for the quadratic eqn
/**
 * Upper concentration cutoff for points used in the fit; draw marks it with a white vertical line
 * and menu items 5..8 scale it.
 */
double concentrationMappedTo255 = 0.07;

double[] tubeNum;					// tube number
double[] tubeIntens;				// avg intensity of that tube

boolean hasProfileChanged = true;

Color mycolor = Color.red;
HistogramBox myBox    = null;
OneProfile   myProf = null;
Histogram parent = null;
RandomAccessFile theDataFile = null;	// I will write/read intensity data here

TransectLine myTransect;

boolean ifRed = false;				// true iff this is the red channel
/**
 * The constructor sets this to 525 before sizing the profile arrays.
 */
int npts = 256;

/**
 * Plot baseline in pixels; a reading r is drawn at y = grafMax - 2*r, so a reading of 255 lands at
 * y = 1.
 */
static int grafMax = 511;

/**
 * Index of the last clicked menu item; for per-set on/off items it is reduced to the offset from
 * firstClickForSetOnOff.
 */
int drawWhat = 0;
int [] menuy;				// 'y' for histogram box menu items
boolean[] menuItemIsOn; // which part of histogram profile we draw
/**
 * Menu text rebuilt by draw on every paint: nine fixed controls at indices 0..8, then one entry
 * per valid curve, then an "on" and "off" pair per curve set.
 */
String[] clickJMenuItem;
int numClickJMenuItems = 0;
boolean ifLogScale = true;
/**
 * Left x of each tube label, indexed directly by tube number 0..25; draw sets it to -777 for tubes
 * not drawn.
 */
int[] clilckTx;
/**
 * Y positions of the high-concentration and low-concentration tube label rows, set by draw and
 * used as click targets.
 */
int clickLowTy = 0, clickHiTy = 0;

/**
 * Static plot width in pixels; draw overwrites it with its argument, and setPlotScales derives the
 * scales and menu columns from it.
 */
static int howWide = 1000;
/**
 * Left edges of the four menu columns plus a fifth right bound, 50 pixels apart to the right of
 * the plot.
 */
static int [] menuCol = {howWide+35,howWide+85,howWide+135,howWide+185,howWide+235};
/**
 * Start-up range; setPlotScales replaces both with the concentrations of the chosen end tubes.
 */
static double minConc = 2.4e-4, maxConc = 1.0;
/**
 * Pixels per natural-log unit, so minConc maps to x = 0 and maxConc to x = howWide; with 1000
 * pixels and a ratio of about 4167, ln is about 8.33, giving about 120 pixels per e-fold.
 */
static double logScale = howWide / (Math.log(maxConc/minConc));
/**
 * Pixels per unit concentration for the linear axis, about 1000.24 with the start-up range.
 */
static double linScale = howWide / (maxConc - minConc);

/**
 * Vertical spacing of menu rows; each stored menuy is 4 pixels above the text baseline so clicks
 * centre on the glyphs.
 */
static int menuGap = 12;
static int maxNumJMenuRows = 44;				// max num *rows* of menu items wide
static int maxNumClickJMenuItems = 4 * maxNumJMenuRows;	// 4 cols of buttons
int firstClickForSetOnOff = 0;		// used ot turn on / off any set of curves


/**
 * Drops every reference this object holds and tells the transect to do the same; menuCol and
 * curveSetColor are static, so clearing them affects every instance of this class.
 */
public void sepuku() {
	menuCol = null;
	tubeNum = null;
	normalProf = null;
	prof = null;
	curveSetColor = null;
	gainCurveFitCoeffs = null;
	gainCurveToFit = null;
	tubeIntens = null;
	gncv = null;
	myBox = null;
	myProf = null;
	parent = null;
	theDataFile = null;
	menuy = null;
	menuItemIsOn = null;
	clickJMenuItem = null;
	clilckTx = null;
	if ( myTransect != null ) { myTransect.sepuku(); }
	myTransect = null;
	return;
}


/**
 * Concentration per tube number, with index 0 set to 0.0 and never reached by the tube loops
 * (1..25); every second tube halves, e.g. tube 3 is 0.5 and tube 5 is 0.25.
 */
static double[] redDyeConcentration = {0.0,1.000,.71428,0.5,.3529,0.25,.17647,0.125,.090909,
						0.0625,.043478,0.03125,.022222,.015540,.010989,.0079365,
						.00552486,.00390625,.0027701,.0019569,.00138696,.0009794,
						.0006892,.00048760,.000344708,.000243842};
/**
 * Same values as the red table; the channel chosen by overlayAnotherCurveSet picks which array is
 * used.
 */
static double[] greenDyeConcentration = {0.0,1.000,.71428,0.5,.3529,0.25,.17647,0.125,.090909,
						0.0625,.043478,0.03125,.022222,.015540,.010989,.0079365,
						.00552486,.00390625,.0027701,.0019569,.00138696,.0009794,
						.0006892,.00048760,.000344708,.000243842};
/**
 * Replaced by overlayAnotherCurveSet according to the channel named in the picked path.
 */
double[] dyeConcentration = redDyeConcentration;


// constructor
public CallibrationStats( Histogram incomingParent, HistogramBox incomingBox, OneProfile incomingProf ) {

	// myBox must be non-null and already carry a transect, since its width and blur are set at
	// once.
	myProf = incomingProf;
	myBox = incomingBox;
	parent = incomingParent;
	myTransect = myBox.myTransect;
	npts = 525;
	myTransect.width = width;
	myTransect.blur  = blur;

	// npts+1 entries, so indices 0..525 are valid.
	prof = new int[npts+1];
	normalProf = new int[npts+1];

	int i;
	for ( i=0; i<npts; i++ ) {
		prof[npts] = 1;
	}
	hasProfileChanged = true;
	drawWhat = 0;

	// Entries start null and are created lazily by recordIntensity or the RAWDAT reader.
	gncv = new GainCurve[maxNumCurveSets][16][41];	// color sets, 16 slits, gains 60..100

	// 176 slots, so four columns of 44 rows fit.
	menuy = new int[maxNumClickJMenuItems];
	clickJMenuItem = new String[maxNumClickJMenuItems];
	menuItemIsOn = new boolean[maxNumClickJMenuItems];
	// 26 slots so tube numbers 1..25 index it directly.
	clilckTx = new int[26];
	// Every item starts switched on, so new curves are drawn until a click turns them off.
	for (i=0; i < maxNumClickJMenuItems; i++ ) { menuItemIsOn[i] = true; }
	numClickJMenuItems = 0;

	int cs;
	for ( cs = 0; cs < maxNumCurveSets; cs++ ) {
		for ( slit = 0; slit < 16; slit++ ) {
			for ( gainIndex = 0; gainIndex < 41; gainIndex++ )   {
				gncv[cs][slit][gainIndex] = null;
			}
		}
	}

	return;
}




/**
 * Measures one PIC image and returns its brightest-bar intensity (0 on any failure). It appends a
 * text line to theDataFile when that file is open, and adds the point to the gain curve for this
 * set, slit and gain.
 */
private int recordIntensity( int g, int s, int t, double c, String bioradFileName ) {

	int intens = 0;
	BioradFile thepic = null;
	double dialGain = 0.10 * g;
	byte[] picras = null;
	// Gains outside 60..100 clamp to the table ends: 55 goes to index 0 and 110 to index 40.
	int gainIndex = g - 60;
	if ( gainIndex > 40 ) { gainIndex = 40; }
	if ( gainIndex < 0  ) { gainIndex =  0; }

	// A non-positive concentration returns 0 without reading any file; tube 0's table entry is
	// 0.0.
	if ( c <= 0.0 ) {
		talk("Bad file name =<" + bioradFileName );
		return 0;
	}

	// If construction fails, thepic stays null and the next call throws; the broad catch below
	// turns that into a return of 0.
	try {
		thepic = new BioradFile( bioradFileName );
	} catch ( java.io.IOException e ) {
		talk("Creation of single-frame BioradFile <" + bioradFileName +
		            "> failed... IOException= " + e );
	}
	try {
		picras = thepic.readBioradRaster( 0 );
	} catch ( Exception e ) {
		talk( "read <" + bioradFileName + "> failed..." +
				"Runtime exception = " + e );
		return 0;
	}
	if ( ! thepic.isValid() )  {
		talk( "read <" + bioradFileName + "> failed..." +
				"picras = " + picras + " thepic.isValid() = " + thepic.isValid() );
		return 0;
	}
	intens = findMaxBarAvg( picras );
	// The field order written here (tube, slit, gain, intensity, concentration, then " from " and
	// the path) is exactly what parseRawDatLine reads back.
	String stg = t + "  " + s + "  " + g +
         "  " + intens + "  " + c + " from " + bioradFileName;
	if ( theDataFile != null ) {
		writeAString( stg, theDataFile );
	}
	// Created on first use; later measurements at the same slit and gain go into the same curve.
	if ( gncv[curveSet][s][gainIndex] == null ) {
		gncv[curveSet][s][gainIndex] = new GainCurve( s, gainIndex, curveSet, prefix[curveSet], ifRed );
	}
	gncv[curveSet][s][gainIndex].addMeasurement( t, c, intens, bioradFileName );
	// The set's legend color follows the curve most recently updated.
	curveSetColor[curveSet] = gncv[curveSet][s][gainIndex].myBrightestColor();

	npics++;
	return intens;
}




// among equal averages, the bar closer to the middle of the field of view wins
private int findMaxBarAvg( byte[] ras ) {

	// The first pass scores a horizontal bar of half length 8 centred on the middle column, for
	// every tenth row starting at row 1.
	int halflength = 8;
	int xmid = parent.statsJPanel.picJPanel.fullWidth/2;
	int xcen = xmid, delxb = 0, ycen = 1;
	int xbest = xcen, ybest = 0, bestavg = -1;
	double delxcen, delangb = 0.0;
	double ang, angbest = 0.0;
	ang = 0.0;
	angbest = 0.0;
	for ( ycen = 1; ycen < parent.statsJPanel.picJPanel.fullHeight; ycen += 10 ) {
		int avg = barAvg( xcen, ycen, halflength, ang, ras );
		// Because xcen is fixed in this pass, the tie branch never finds a nearer column, so the
		// first row reaching the maximum is kept.
		if ( avg >= bestavg ) {
			if ( avg > bestavg ) {						// take strictly greater avg
				bestavg = avg;
				xbest = xcen;
				ybest = ycen;
				if ( (delxb = xbest - xmid) < 0 ) { delxb = -delxb; }
			} else { // same avg .. take one nearer midpoint
				if ( (delxcen = xcen - xmid) < 0 ) { delxcen = -delxcen; }
				if ( delxcen < delxb ) {
					bestavg = avg;
					xbest = xcen;
					ybest = ycen;
					if ( (delxb = xbest - xmid) < 0 ) { delxb = -delxb; }
				}
			}
		}
	}
	if ( ((delxb = xbest - xmid) < 0 ) ) { delxb = -delxb; }
	talk( "  " );
	talk( "max avg = " + bestavg + " after first pass along midline" +
	      " at ycen=" + ybest + ", xcen=" + xbest + ", anbest=" + angbest );


	// refine along |y-ybest| < 30  and  |x-xbest| <= 250
	int ymin = ybest - 30;
	int ymax = ybest + 30;
	if ( ymin < 1 )   { ymin = 1; }
	if ( ymax > 511 ) { ymax = 511; }
	int xlo = xbest - 250, xhi = xbest + 250;
	halflength = 16;
	// bestavg is rescored at the new bar length before each pass so comparisons within the pass
	// are like for like.
	bestavg = barAvg( xbest, ybest, halflength, angbest, ras );
	for ( ycen = ymin; ycen < ymax; ycen += 2 ) {
	for ( xcen = xlo; xcen <= xhi; xcen += 20 ) {
		int avg = barAvg( xcen, ycen, halflength, ang, ras );
		if ( avg >= bestavg ) {
			if ( avg > bestavg ) {						// take strictly greater avg
				bestavg = avg; xbest = xcen; ybest = ycen;
				if ( (delxb = xbest - xmid) < 0 ) { delxb = -delxb; }
			} else { // same avg .. take one nearer midpoint
				if ( (delxcen = xcen - xmid) < 0 ) { delxcen = -delxcen; }
				if ( delxcen < delxb ) {
					bestavg = avg; xbest = xcen; ybest = ycen;
					if ( (delxb = xbest - xmid) < 0 ) { delxb = -delxb; }
				}
			}
		}
	} }
	if ( ((delxb = xbest - xmid) < 0 ) ) { delxb = -delxb; }
	talk( "max avg = " + bestavg + " after second "
				+ " refinement at ycen=" + ybest + ", xcen="
				+ xbest + ", anbest=" + angbest );

	// third pass
	int ylo = ybest - 6;
	if ( ylo < 0 ) { ylo = 0; }
	int yhi = ybest + 6;
	if ( yhi > 511 ) { yhi = 511; }
	xlo = xbest - 20;
	xhi = xbest + 20;
	halflength = 30;
	bestavg = barAvg( xbest, ybest, halflength, angbest, ras );
	for ( xcen = xlo; xcen <= xhi; xcen += 2 ) {
	for ( ycen = ylo; ycen <= yhi; ycen += 2 ) {
	for ( ang = -10.0; ang < 10.0; ang += 2.0 ) {
		int avg = barAvg( xcen, ycen, halflength, ang, ras );
		if ( avg >= bestavg ) {
			if ( avg > bestavg ) {						// take strictly greater avg
				bestavg = avg; xbest = xcen; ybest = ycen; angbest = ang;
				if ( (delxb = xbest - xmid) < 0 ) { delxb = -delxb; }
			} else { // same avg .. take one nearer midpoint
				if ( (delxcen = xcen - xmid) < 0 ) { delxcen = -delxcen; }
				if ( delxcen < delxb ) {
					bestavg = avg; xbest = xcen; ybest = ycen; angbest = ang;
				if ( (delxb = xbest - xmid) < 0 ) { delxb = -delxb; }
			    }
			}
		}
	} } }
	if ( ((delxb = xbest - xmid) < 0 ) ) { delxb = -delxb; }
	talk( "max avg = " + bestavg + " after third "
		 + " refinement at ycen=" + ybest + ", xcen="
		 + xbest + ", anbest=" + angbest );

	// fourth pass
	ylo = ybest - 4;
	if ( ylo < 0 ) { ylo = 0; }
	yhi = ybest + 4;
	if ( yhi > 511 ) { yhi = 511; }
	xlo = xbest - 8;
	xhi = xbest + 8;
	double anglo = angbest - 6.0, anghi = angbest + 6.0;
	halflength = 40;
	bestavg = barAvg( xbest, ybest, halflength, angbest, ras );
	for ( xcen = xlo; xcen <= xhi; xcen++ ) {
	for ( ycen = ylo; ycen <= yhi; ycen++ ) {
	for ( ang = anglo; ang < anghi; ang += 2.0 ) {
		int avg = barAvg( xcen, ycen, halflength, ang, ras );
		if ( avg >= bestavg ) {
			if ( avg > bestavg ) {						// take strictly greater avg
				bestavg = avg; xbest = xcen; ybest = ycen; angbest = ang;
				if ( (delxb = xbest - xmid) < 0 ) { delxb = -delxb; }
			} else { // same avg .. take one nearer midpoint
				if ( (delxcen = xcen - xmid) < 0 ) { delxcen = -delxcen; }
				if ( delxcen < delxb ) {
					bestavg = avg; xbest = xcen; ybest = ycen; angbest = ang;
					if ( (delxb = xbest - xmid) < 0 ) { delxb = -delxb; }
				}
			}
		}
	} } }
	talk( "max avg = " + bestavg + " after long-bar refinement"
				+ " at ycen=" + ybest + ", xcen="
				+ xbest + ", anbest=" + angbest );

	// next refine angle if we are close ot the correct angle
	anglo = angbest - 12.0; anghi = angbest + 12.0;
	halflength = 50;
	bestavg = barAvg( xbest, ybest, halflength, angbest, ras );
	delangb = angbest; if ( angbest < 0.0 ) { delangb = -delangb; }
	for ( ang = anglo; ang < anghi; ang += 1.0 ) {
		int avg = barAvg( xbest, ybest, halflength, ang, ras );
		if ( avg >= bestavg ) {
			if ( avg > bestavg ) {						// take strictly greater avg
				bestavg = avg; angbest = ang;
				delangb = angbest; if ( angbest < 0.0 ) { delangb = -delangb; }
			} else { // same avg .. take one closer to correct angle
				double delang = ang;	if ( ang < 0.0 ) { delang = -delang; }
				if ( delang < delangb ) {
					bestavg = avg;
					angbest = ang;
					delangb = angbest; if ( angbest < 0.0 ) { delangb = -delangb; }
				}
			}
		}
	}
	talk( "max avg = " + bestavg + " after after angular refinement"
				+ " at ycen=" + ybest + ", xcen="
				+ xbest + ", anbest=" + angbest );

	// An integer mean of unsigned pixel values, so 0..255.
	return bestavg;
}




// average brightness along a bar of the given half length and angle (degrees)
private int barAvg( int xcen, int ycen, int halflength, double ang, byte[] ras ) {

	// Samples the bar every half pixel from -halflength to +halflength. Consecutive samples that
	// truncate to the same pixel are skipped; along a straight line the coordinates change
	// monotonically, so each pixel counts once. For example, half length 8 at angle 0 around x =
	// 100 visits pixels 92..108, which is 17 pixels.
	double x, y, cosang, sinang, s, ds;
	int ixold, iyold;
	int ix,iy;
	cosang = Math.cos( (ang)*Math.PI/180.0 );
	sinang = Math.sin( (ang)*Math.PI/180.0 );
	s = -halflength;
	ds = 0.50;
	x = xcen + cosang*s;
	y = ycen + sinang*s;
	ixold = (int)x;
	iyold = (int)y;
	int avg = pixat( ixold, iyold, ras );
	int npix = 1;
	while ( (s+=ds) <= halflength ) {
		x = xcen + cosang*s;
		y = ycen + sinang*s;
		ix = (int)x;
		iy = (int)y;
		if ( ix == ixold && iy == iyold )  { continue; }
		avg += pixat( ix, iy, ras );
		npix++;
		ixold = ix;
		iyold = iy;
	}
	// Integer division truncates the mean.
	return (avg / npix);
}




private int pixat( int col, int row, byte[] ras ) {
	// Row-major index; a negative index reads as 0.
	int at = row*parent.statsJPanel.picJPanel.fullWidth + col;
	if ( at < 0 ) { return 0; }
	int pix = (int)ras[at];
	// Java bytes are signed, so a stored 255 reads as -1 and is mapped back to 255.
	if ( pix < 0 ) { pix += 256; }               // convert from bio-rad way to Java way
	return pix;
}








/**
 * Asks for a channel directory, then processes it and its sibling channel. For each slit directory
 * S00..S15 and SRENAME it deletes tube directories T01..T25 that have no entries and counts .PIC
 * files in the rest. It then deletes the slit directory if it ended up empty.
 */
public void purgeEmptyDirectories() {

	int nfiles,id;
	int ndeleted = 0, npics = 0;
	boolean ifMadeDiscardDir = false;

	talk( "Pick a file in the RED or GREEN channel sub directory whose empty subdirectories" );
	talk( "you want to purge" );
	String chanDirName;
	if ( ( chanDirName = getDir( "Pick a file in the directory you want to purge of empty directories" )) == null ) {
		return;
	}

	talk( "The channel directory is " + chanDirName );
	for ( int rorg = 0; rorg < 2; rorg++ ) {
		// The second round swaps a trailing /RED/ for /GREEN/ or the reverse; if the path ends
		// with neither, nothing changes and the method returns after the first channel.
		if ( rorg == 1 ) {
			// Now I assume that I found a non-null chanDirName, but it points to the other channel
			String tubeDirName = chanDirName;
			if ( chanDirName.endsWith( "/RED/" ) )   { tubeDirName = chanDirName.substring( 0, chanDirName.indexOf("/RED/")   ) + "/GREEN/"; }
			if ( chanDirName.endsWith( "/GREEN/" ) ) { tubeDirName = chanDirName.substring( 0, chanDirName.indexOf("/GREEN/") ) + "/RED/";   }
			if ( chanDirName.compareTo( tubeDirName ) == 0 ) { return; }
			chanDirName = tubeDirName;
			talk( "Now purge " + chanDirName );
		}

		// Slit 16 stands for the SRENAME directory rather than S16.
		for ( slit = 0; slit < 17; slit++ ) {
			String tubeDirName, slitDirName;
			if ( slit == 16 ) {
				slitDirName = chanDirName + "SRENAME/";
			} else {
				if ( slit < 10 ) {
					slitDirName = chanDirName + "S0" + slit + "/";
				} else {
					slitDirName = chanDirName + "S" + slit + "/";
				}
			}
			File slitDir = new File( slitDirName );
			if ( ( slitDir == null) || ( ! slitDir.exists() ) || ( ! slitDir.isDirectory() ) ) { continue; }
			for ( tube = 1; tube < 26; tube++ ) {
				if ( tube < 10 ) {
					tubeDirName = slitDirName + "T0" + tube + "/";
				} else {
					tubeDirName = slitDirName + "T" + tube + "/";
				}
				File tubeDir = new File( tubeDirName );
				if ( ( ! tubeDir.exists() ) || ( ! tubeDir.isDirectory() ) ) { continue; }
				if ( (nfiles=tubeDir.list().length) != 0 ) {
					String [] files = tubeDir.list();
					for ( id = 0; id < nfiles; id++ ) {
						if ( files[id].endsWith( ".PIC" ) ) { npics++; }
					}
				} else {
					tubeDir.delete();
					ndeleted++;
				}
			}
			// Checked after the tube deletions, so a slit directory whose only contents were empty
			// tube directories is also removed.
			if ( slitDir != null && slitDir.list().length == 0 ) {
				slitDir.delete();
			}
		}
		talk( "Deleted " + ndeleted + " empty subdirectyories from " + chanDirName );
		talk( chanDirName + " contains " + npics + " PIC Files" );
		// Counters restart so each channel's totals are reported separately.
		ndeleted = 0;
		npics = 0;
	}
	talk( "Purge complete..." );
	talk("");

	return;
}





/**
 * Adds one curve set from the picked channel directory. RAWDAT is read if present; otherwise PIC
 * files are measured and RAWDAT and GAINCURV are written. Returns false at the 10-set limit, on a
 * cancelled dialog, on a path with no red or green marker, on a bad header, if RAWDAT cannot be
 * opened, or when a later set has no RAWDAT.
 */
public boolean overlayAnotherCurveSet() {
	byte[] theBytes = null;
	OnePoint aPoint = null;

	int id;
	boolean ifDrawOldGainCurvFile = false;

	if ( curveSet >= maxNumCurveSets ) {
		talk( "Cannot overlay any more curve sets. 10 is the limit..." );
		return false;
	}

	talk("Pick a file in the channel directory you want to scan" );
	talk("If this directory contains a file called 'RAWDAT', we draw the gain curves it contains." );
	talk("Else, we compute the gain curves from all the PIC files in this directory." );
	talk("That takes a long time..." );

	String instring, chanDirName;
	if ( ( chanDirName = getDir( "Pick a file in the directory you want to scan" )) == null ) {
		return false;
	}
	talk("The channel directory is " + chanDirName );
	File chanDir = new File( chanDirName );
	// Only a plain file named exactly RAWDAT selects the read-back path.
	String [] files = chanDir.list();
	int nfiles = files.length;
	talk("there are "+nfiles+" entries in this directory, including these files:");
	for ( id = 0; id < nfiles; id++ ) {
		String entireFileName = chanDirName+files[id];
		File aFile = new File( entireFileName );
		if ( ( aFile != null)  && (aFile.isFile()) ) {
			talk( "<" + entireFileName + ">" );
			if ( files[id].compareTo("RAWDAT") == 0 ) {
				talk( "the 'RAWDAT' file exists, so take gain curves from it." );
				ifDrawOldGainCurvFile = true;
			}
		}
	}

	// Next see whether this channel directory is green or red
	boolean ifInValidGreenOrRedDirectory = false;
	// Each marker must appear after the first character of the path; if both channel names appear,
	// red wins because it is checked second.
	if ( (chanDirName.indexOf( "/GREEN/" ) > 0 ) || (chanDirName.indexOf("/green/") > 0 ) ) {
		ifRed = false;
		ifInValidGreenOrRedDirectory = true;
		talk("Using the green channel dye tubes" );
		dyeConcentration = greenDyeConcentration;
	}
	if ( (chanDirName.indexOf( "/RED/" ) > 0 ) || (chanDirName.indexOf("/red/") > 0 ) )  {
		ifRed = true;
		ifInValidGreenOrRedDirectory = true;
		talk("Using the red channel dye tubes" );
		dyeConcentration = redDyeConcentration;
	}
	if ( ! ifInValidGreenOrRedDirectory  )  {
		talk("You are not in a subdirectory called red or RED or green or GREEN.");
		ifCallibrationStatsValid = false;
		return false;
	}

	if ( ifDrawOldGainCurvFile )  {
		talk("drawing gain curves taken from file RAWDAT" );
		String entireFileName = chanDirName+"RAWDAT";
		// Opened read-write from position 0; readOneLine reads from there.
		theDataFile = openReadWriteFile( entireFileName );

		instring = readOneLine( theDataFile );
		// Must match byte for byte the header written by the measuring branch below.
		if ( instring.compareTo( "T  Sl gain brightness  dyeConc  <FILENAME.PIC>" ) != 0 )  {
			talk( "The RAWDAT file exists but has the wrong first line. No action." );
			talk("<"+instring+"> = actual first line" );
			talk( "first line should have been: "+ "T  Sl gain brightness  dyeConc  <FILENAME.PIC>" );
			ifCallibrationStatsValid = false;
			closeOutputFile( theDataFile );
			return false;
		}

		String fileName = "not empty";
		int [] gsti = new int[4];
		npics = 0;
		// Reading stops at end of file, at an over-long line, or at the first line parseRawDatLine
		// rejects. This includes the 777 trailer lines the writer appends and any blank line.
		while ( (fileName != null) && ((instring=readOneLine(theDataFile)) != null)
				&& (instring.compareTo("overflow line") != 0) )  {

			if ( (fileName = parseRawDatLine( instring , gsti )) != null ) {
				gain = gsti[0];
				slit = gsti[1];
				tube = gsti[2];
				int bright = gsti[3];
				// The concentration is not read from the line; it is taken again from the
				// channel's table by tube number.
				double conc = dyeConcentration[tube];
				talk("Got: g=" + gain + ", s=" + slit + ", t=" + tube + ", intens=" + bright +
				        " from " + fileName );

				// Gains are expected in 60..100 here; as in recordIntensity, the index is clamped
				// to 0..40.
				int gainIndex = gain - 60;
				if ( gainIndex > 40 ) { gainIndex = 40; }
				if ( gainIndex < 0  ) { gainIndex =  0; }
				if ( gncv[curveSet][slit][gainIndex] == null ) {
					gncv[curveSet][slit][gainIndex] = new GainCurve( slit, gainIndex, curveSet, prefix[curveSet], ifRed );
				}
				gncv[curveSet][slit][gainIndex].addMeasurement( tube, conc, bright, fileName );
				curveSetColor[curveSet] = gncv[curveSet][slit][gainIndex].myBrightestColor();

				npics++;

			}
		}
		// Marked valid even if no line parsed.
		ifCallibrationStatsValid = true;
		talk( "There were " + npics + " .PIC files "  +
				"in the directory <" + chanDirName + ">" );
		closeOutputFile( theDataFile );
		curveSet++;
	}

	// After a RAWDAT load curveSet is at least 1, so this refuses only a directory without RAWDAT
	// when an earlier set exists. Only the first set can be measured from images.
	if ( !ifDrawOldGainCurvFile && curveSet > 0 ) {
		talk("You cannot overlay another date's gain curves before you extract the intensity information");
		talk("from the PIC files..");
		return false;
	}

	// if we don't have a 'RAWDAT' file here, we have to make one
	if ( !ifDrawOldGainCurvFile && curveSet == 0 ) {
		String entireFileName = chanDirName+"RAWDAT";
		theDataFile = openReadWriteFile( entireFileName );

		if ( theDataFile == null ) {
			talk( "cannot open <" + entireFileName + "> to write the data in. Bye");
			ifCallibrationStatsValid = false;
			return false;
		}

		writeAString( "T  Sl gain brightness  dyeConc  <FILENAME.PIC>", theDataFile );

		// Scans S00..S15 and T01..T25 only; SRENAME is not measured.
		for ( slit = 0; slit < 16; slit++ ) {
			String tubeDirName, slitDirName;
			if ( slit < 10 ) {
				slitDirName = chanDirName + "S0" + slit + "/";
			} else {
				slitDirName = chanDirName + "S" + slit + "/";
			}
			File slitDir = new File( slitDirName );
			if ( slitDir.exists() &&  slitDir.isDirectory() ) {
				for ( tube = 1; tube < 26; tube++ ) {
					if ( tube < 10 ) {
						tubeDirName = slitDirName + "T0" + tube + "/";
					} else {
						tubeDirName = slitDirName + "T" + tube + "/";
					}
					File tubeDir = new File( tubeDirName );
					if ( tubeDir.exists() && tubeDir.isDirectory() ) {
						double conc = dyeConcentration[tube];
						files = tubeDir.list();
						nfiles = files.length;
						for ( id = 0; id < nfiles; id++ ) {
							entireFileName = tubeDirName+files[id];
							File aFile = new File( entireFileName );
							if ( ( aFile != null)  && (aFile.isFile()) ) {
								// Only names parseGainFileName accepts (a positive gain such as
								// G70.PIC) are measured; other files are reported and skipped.
								if ( (gain = parseGainFileName( files[id] )) > 0 ) {
									talk( "Intensity = " + recordIntensity( gain, slit, tube, conc, entireFileName )
											+ " for tube=" + tube + ", slit=" + slit
											+ ", and gain=" + gain + ", conc="+conc );
								} else {
									talk( "stray file <"+entireFileName+"> ignored" );
								}
							}
						}
					}
				}
			}
		}

		// Trailer lines starting with 777, which parseRawDatLine turns into null so a later
		// read-back stops there.
		writeAString( "777                                        ", theDataFile );
		writeAString( "777                                        ", theDataFile );
		writeAString( "777                                        ", theDataFile );
		writeAString( "777                                        ", theDataFile );
		writeAString( "777                                        ", theDataFile );
		writeAString( "777                                        ", theDataFile );

		closeOutputFile( theDataFile );

		talk("Create the GAINCURV file");
		entireFileName = chanDirName+"GAINCURV";
		theDataFile = openReadWriteFile( entireFileName );
		try { theDataFile.setLength( 0 ); } catch ( IOException e ) { } // an older, longer file leaves no tail
		writeAString( "Gain Curve File for <" + chanDirName + ">", theDataFile );
		// Writes one line per point of every curve whose setupFirstConcentration succeeds, walking
		// slits and then gains in index order.
		for ( slit = 0; slit < 16; slit++ ) {
			for ( int gainIndex = 0; gainIndex < 41; gainIndex++ )   {
				if ( gncv[curveSet][slit][gainIndex] != null ) {
					if ( gncv[curveSet][slit][gainIndex].setupFirstConcentration() ) {
						talk("Got valid gain curve for gain==" + (gainIndex+60) + ", slit=" + slit );
						while ( ( aPoint = gncv[curveSet][slit][gainIndex].nextConcentration() ) != null ) {
							writeAString( aPoint.contents(), theDataFile );
						}
					}

				}
			}
		}
		writeAString( "                                           ", theDataFile );
		writeAString( "                                           ", theDataFile );
		writeAString( "                                           ", theDataFile );
		writeAString( "                                           ", theDataFile );
		writeAString( "                                           ", theDataFile );
		writeAString( "                                           ", theDataFile );
		closeOutputFile( theDataFile );

		talk( "There were " + npics + " .PIC files "  +
				"in the directory <" + chanDirName + ">" );
		curveSet++;
		ifCallibrationStatsValid = true;
	}

	// Recomputes the axis scales from the current tube range and the channel's concentration
	// table.
	setPlotScales();
	ifLogScale = true;
	talk( "There are now "+curveSet+" curve sets" );

	// curveSet was just incremented, so curveSet-1 is the set loaded by this call.
	curveSetDirName[curveSet-1] = chanDirName;

	return true;
}




/**
 * Returns the path after " from " and fills gsti as {gain, slit, tube, brightness}, the reverse of
 * the line's field order; the concentration column is not parsed. For example, "12  3  70  184
 * 0.03125 from /d/G70.PIC" gives {70, 3, 12, 184} and returns "/d/G70.PIC".
 */
private String parseRawDatLine( String instring , int[] gsti  ) {
	//parse instring into T  Sl gain brightness  dyeConc  <FILENAME>
	//            8   10   5    6      7         a136.PIC
	//            1   3    0                    728
	//            7   3    1     8493  00e-5 from /usr/netscap/...a136.PIC

	talk( "parseRawDatLine instring = <" + instring + ">" );
	int nextDigit = 0, number, at = 0;
	// Lines shorter than 20 characters are rejected.
	if ( instring.length() <20) { return null; }

	// first skip all spaces etc to get to first digit
	for ( at = 0;  ( at<128 ) && ( (nextDigit = digitQ(instring.charAt(at)))==-32); at++ ) ;
	// More than 10 leading separators rejects the line.
	if ( at > 10 ) { return null; }  // too many leading blanks
	number = nextDigit;
	for ( at++; (at < instring.length()) && ( (nextDigit = digitQ(instring.charAt(at)) )>=0); at++ )  {
		number = 10*number + nextDigit;
	}
	// A leading 777 is the trailer sentinel and ends parsing with null.
	if ( number == 777 ) { return null; }
	gsti[2] = number;

	// skip over spaces etc to get to second digit
	for ( ; (at < instring.length()) && ( (nextDigit = digitQ(instring.charAt(at)))==-32); at++ )  ;
	number = nextDigit;
	for ( at++; (at < instring.length()) && ( (nextDigit = digitQ(instring.charAt(at)) )>=0); at++ )  {
		number = 10*number + nextDigit;
	}
	gsti[1] = number;

	// skip over spaces etc to get to third digit
	for ( ; (at < instring.length()) && ( (nextDigit = digitQ(instring.charAt(at)))==-32); at++ )  ;
	number = nextDigit;
	for ( at++; (at < instring.length()) && ( (nextDigit = digitQ(instring.charAt(at)) )>=0); at++ )  {
		number = 10*number + nextDigit;
	}
	gsti[0] = number;

	// skip over spaces etc to get to fourth digit
	for ( ; (at < instring.length()) && ( (nextDigit = digitQ(instring.charAt(at)))==-32); at++ )  ;
	number = nextDigit;
	for ( at++; (at < instring.length()) && ( (nextDigit = digitQ(instring.charAt(at)) )>=0); at++ )  {
		number = 10*number + nextDigit;
	}
	gsti[3] = number;

	if ( (at = instring.indexOf( " from ")) > 0 ) {
		at+=6;
		return instring.substring(at);
	}
	return null;
}



/**
 * Returns the digit value, -32 for the separators space, comma and tab, and -1 otherwise; the
 * parsers skip on -32 and end a number on any negative value.
 */
private int digitQ( char c ) {
	if ( c == '0' ) return    0;
	if ( c == '1' ) return    1;
	if ( c == '2' ) return    2;
	if ( c == '3' ) return    3;
	if ( c == '4' ) return    4;
	if ( c == '5' ) return    5;
	if ( c == '6' ) return    6;
	if ( c == '7' ) return    7;
	if ( c == '8' ) return    8;
	if ( c == '9' ) return    9;
	if ( c == ' ' ) return -32;
	if ( c == ',' ) return -32;
	if ( c == '\t' ) return -32;
	return -1;
}


private int parseGainFileName( String fname ) {
	// looks for names like G70.PIC: 'G' or 'g' followed by the gain digits;
	// a name starting with G10 means gain 100

	int first, second;
	// Worked cases: "G70.PIC" gives 70, "G8.PIC" gives 80 because the second character is not a
	// digit, "G10.PIC" gives 100, and a name not starting with G or g gives -1.
	if ( fname.charAt(0) != 'G' && fname.charAt(0) != 'g'   ) { return -1; }
	if ( ( first = digitQ(fname.charAt(1))) < 0 ) { return -1; }
	if ( ( second = digitQ(fname.charAt(2))) < 0 ) { return 10*first; }
	if ( (second += 10*first) == 10) { return 100; }
	return second;
}



/**
 * Fits concentration as a quadratic in glow, conc ≈ c0 + c1·glow + c2·glow², by least squares. The
 * points are the origin plus every point of gainCurveToFit whose concentration lies in
 * 0..concentrationMappedTo255. It stores and returns the coefficients, or returns null when no
 * curve is selected or the solve fails.
 */
public double[] getGainCurveFit() {
	// Slot 0 holds the origin and up to 25 more hold qualifying tube points; only the first nglows
	// entries are used.
	double tbcon[] = new double[26];	// origin plus tubes 1..25
	double tbglo[] = new double[26];
	int i, nglows = 0;
	OnePoint aPoint = null;
	if ( (gainCurveToFit == null) ||  ( ! gainCurveToFit.setupFirstConcentration() ) ) {
		return null;
	}

	talk("getGainCurveFit: leftTube="+leftTube+"  rightTube="+rightTube);

	for ( i = 0; i < tbcon.length; i++ ) { tbcon[i] = -1.0; tbglo[i] = -1.0; }


	// add a point at 0,0
	tbcon[nglows] = 0.0;
	tbglo[nglows] = 0.0;
	nglows++;

	while ( ( aPoint = gainCurveToFit.nextConcentration() ) != null ) {
		double conc = aPoint.getConcentration();
		if ( ( conc >= 0.0)  && ( conc <= concentrationMappedTo255 ) ) {
			tbcon[nglows] = conc;
			tbglo[nglows] = aPoint.getReading();
			nglows++;
		}
	}

	//fit tbcon = b0 tbglo^0 + b1 tbglo^1 + b2 tbglo^2 ...
	double a[][] = new double[3][3];
	double b[] = new double[3];
	for ( int k = 0; k < 3; k++ ) {
		b[k] = 0.0;
		for ( int j = 0; j < nglows; j++ ) {
			b[k] += tbcon[j] * phi(k , tbglo[j] );
		}
		for ( i = 0; i <= k; i ++ ) {
			double sum = 0.0;
			for ( int j = 0; j < nglows; j++ ) {
				sum += phi(k , tbglo[j] )*phi( i , tbglo[j] );
			}
			a[k][i] = sum;
			a[i][k] = sum;
		}
	}
	// gauss overwrites a and b; null comes back when it finds a zero row or a pivot at or below
	// TINY.
	if ( (gainCurveFitCoeffs = gauss(3,a,b)) == null ) {
		talk("Singular matrix. Cannot fit a quadratic to that gain curve ");
	} else {
		talk("The quadratic fit to the inverse gain curve has coefficients: "
			+ gainCurveFitCoeffs[0] + ", "
			+ gainCurveFitCoeffs[1] + ", "
			+ gainCurveFitCoeffs[2] );
	}

	talk("There are nglows="+nglows+" data points to fit,  and they are");
	talk("npt\t\t glow\t\t conc\t\tcurveFitValue");
	for ( i = 0; i < nglows; i++ ) {
		talk(i+"\t\t "+tbglo[i]+"\t\t"+tbcon[i]+"\t\t"+quadFitConc(tbglo[i]));
	}

	return gainCurveFitCoeffs;
}


/**
 * Horner form of the fitted quadratic; coefficients (0, 0, 1e-6) and glow 150 give 0.0225. Returns
 * 0 when there is no fit.
 */
public double quadFitConc( double glo ) {
	if (gainCurveFitCoeffs == null) { return 0.0; }
	return gainCurveFitCoeffs[0]
	     +glo*(gainCurveFitCoeffs[1] + glo*gainCurveFitCoeffs[2]);
}


/**
 * Monomial basis x^n, with n = 0 returned as 1 directly.
 */
private double phi( int n, double x ) {
	if (n == 0) { return 1.0; }
	return Math.pow( x , n );
}


/**
 * Largest absolute value among the first n entries; n must be at least 1.
 */
private double unifnorm( double vec[], int n ) {
	int i = 0;
	double dum = Math.abs(vec[i]);
	for ( i = 1; i < n; i++ ) {
		if ( Math.abs(vec[i]) > dum ) { dum = Math.abs(vec[i]); }
	}
	return dum;
}




/**
 * Gaussian elimination with scaled partial pivoting. Row swaps are recorded in the permutation
 * nrow instead of moving rows, and the multipliers overwrite the eliminated entries of a. Both a
 * and b are modified in place. Returns the solution, or null for a zero row or a pivot too small.
 */
public double[] gauss(int n, double[][] a, double[] b) {
	int i, j, k, ipiv;
	double piv, pivrat;
	int[] nrow = new int[n];
	double[] rownorms = new double[n];
	// 0..n-1 comments are for 1..n algoithm and pascal code

	boolean iftalk = false;

	for ( i=0; i < n; i++ ) {        // for i:= 1 to n do;
		nrow[i] = i;                 // for i:= 1 to n do
		if ( (rownorms[i] = unifnorm( a[i], n )) <= TINY ) {
			talk("       row "+i+" is zero. Bye");
			return null;
		}
		if ( iftalk ) {
			talk("       row norm for row "+i+" = "+rownorms[i]);
		}
	}
	for ( i = 0; i < n-1; i++ ) {           // for i:= 1 to n-1 do;
		// Each candidate pivot is scaled by its row's largest entry; the >= below lets a later row
		// with an equal ratio win.
		pivrat = Math.abs( a[nrow[i]][i] / rownorms[nrow[i]] );            // not in algol69
		for ( ipiv = i,j = i+1; j < n; j++ ) {                 // for i:= 1 to n-1 do
			if (  (  piv = Math.abs(a[nrow[j]][i])/rownorms[nrow[j]]  ) >= pivrat ) {
				ipiv = j;
				pivrat = piv;
			}
		}
		if ( Math.abs(a[nrow[ipiv]][i]) <= TINY ) {          // for i:= 1 to n-1 do
			talk( "       gauss: singular matrix: pivot element "+i+" is too small");
			return null;
		}
		if (nrow[ipiv] != (j=nrow[i])) { nrow[i]=nrow[ipiv]; nrow[ipiv] = j; }
		if ( iftalk ) { talk("       "+i+"-th pivot row is row "+nrow[ipiv]);	 }
		for ( j = i+1; j < n; j++ ) {          // for j:= i+1 to n
			// The negated multiplier is kept in the eliminated slot, and b and the remaining
			// columns of the row are updated with it.
			piv = -a[nrow[j]][i]/a[nrow[i]][i];
			a[nrow[j]][i] = -piv;
			b[nrow[j]] += piv*b[nrow[i]];
			for ( k = i+1; k < n; k++ ) {           // for k:= i+1 to n
				a[nrow[j]][k] += piv*a[nrow[i]][k];
			}
		}
		// Checked after every step; after the last elimination this is the true final pivot.
		if ( Math.abs( a[nrow[n-1]][n-1] ) < TINY ) {       // if abs(a[n,n]) <= tiny then
			talk( "       gauss: singular matrix: pivot element "+(n-1)+" is too small");
			return null;
		}
	}
	double[] x = new double[n];
	// The loop starts at n-1 again, recomputing the same x[n-1] with an empty inner sum.
	x[i=(n-1)] = b[nrow[i]]/a[nrow[i]][i];        // x[i=n]:=b[nrow[i]/a[nrow[i,i]];  algol 69 only
	for ( ; i >= 0; i-- ) {
		piv = b[nrow[i]];
		for ( j = i+1; j < n; j++ ) {               // for j:= i+1 to n do
			piv -= (a[nrow[i]][j]*x[j]);
		}
		x[i] = piv/a[nrow[i]][i];
	}
	return x;
}








/**
 * Handles clicks only in colour mode. Clicks in the menu columns above the tube rows select a menu
 * item; clicks on or below the high tube row change the tube range. Each branch requests a
 * repaint, and a forced full one when visibility or scales changed.
 */
public void actOnMouseClick( int x, int y ) {

	int i, cs, mcol;
	int csonoff;		// curve set to turn on or off
	boolean onOrOff = false, needsCompleteRepainting = false;

	if ( ! parent.ifMonochrome ) {
		if ( x < menuCol[4] && x >= menuCol[0] && y< clickHiTy - 5 ) {
			// chick on a menu item
			for ( i = 0; i < numClickJMenuItems; i++ ) {
				// Item i sits in column i/44, matching the layout draw uses.
				mcol = i / maxNumJMenuRows;
				int dely = menuy[i] - y;
				if ( dely < 0  )  { dely = -dely; }

				// if this is the menu item and I just clicked on it
				if ( dely < 5 && ( x >= menuCol[mcol]  && x <= menuCol[mcol+1]  ) ) {
					drawWhat = i;

					// Per-set items come in on/off pairs: offset/2 is the set and an even offset
					// means on. With firstClickForSetOnOff 30, clicking item 33 gives offset 3, so
					// set 1 is switched off.
					if ( drawWhat >= firstClickForSetOnOff ) {
						// maybe the user wants us to turn on / off all curves of a set
						drawWhat -= firstClickForSetOnOff;
						csonoff = drawWhat/2;
						if ( drawWhat - 2*csonoff == 0 )  { onOrOff = true; }

						// find all occurrences of curve set 'csonoff' and
						// set whether they are on or off
						for ( int j = 4; j < firstClickForSetOnOff; j++ ) {
							if ( clickJMenuItem[j].indexOf(prefix[csonoff]) == 0 ) {
								menuItemIsOn[j] = onOrOff;
								needsCompleteRepainting = true;
							}
						}
					} else {

						switch ( drawWhat ) {
							case 0:
								// Items 4 and up are all switched on; no forced full repaint is
								// requested here.
								for ( int j = 4; j < numClickJMenuItems; j++ ) {
									menuItemIsOn[j] = true;
								}
								break;
							case 1:
								for ( int j = 4; j < numClickJMenuItems; j++ ) {
									menuItemIsOn[j] = false;
								}
								needsCompleteRepainting = true;
								break;
							case 2:
								// Toggles item 2's flag and uses the new value as the log/linear
								// choice.
								if ( menuItemIsOn[2] = ! menuItemIsOn[2]  )  {
									ifLogScale = true;
								} else {
									ifLogScale = false;
								}
								needsCompleteRepainting = true;
								setPlotScales();
								break;
							case 3:
								// Restores the full tube range T1..T25.
								leftTube = 25;
								rightTube = 1;
								setPlotScales();
								needsCompleteRepainting = true;
								break;
							case 4:
								// Clears the selection so the next click on a curve name picks the
								// curve to fit.
								gainCurveToFit = null;
								gainCurveFitCoeffs = null ;
								talk("Next time you click on the name of any gain curve, that");
								talk("selects the single gain curve to fit... ");
								break;
							case 5:
								// Items 5 and 6 raise the cutoff by 2% and 15%, capped at 1.0;
								// items 7 and 8 lower it by 1% and 11% with no floor. Existing fit
								// coefficients are not recomputed by these items.
								concentrationMappedTo255 *= 1.02;
								talk("concentrationMappedTo255 changed to "+concentrationMappedTo255);
								if ( concentrationMappedTo255 > 1.0 ) { concentrationMappedTo255 = 1.0; }
								talk("concentrationMappedTo255 changed to "+concentrationMappedTo255);
								needsCompleteRepainting = true;
								break;
							case 6:
								concentrationMappedTo255 *= 1.15;
								talk("concentrationMappedTo255 changed to "+concentrationMappedTo255);
								if ( concentrationMappedTo255 > 1.0 ) { concentrationMappedTo255 = 1.0; }
								talk("concentrationMappedTo255 changed to "+concentrationMappedTo255);
								needsCompleteRepainting = true;
								break;
							case 7:
								concentrationMappedTo255 *= 0.99;
								talk("concentrationMappedTo255 changed to "+concentrationMappedTo255);
								needsCompleteRepainting = true;
								break;
							case 8:
								concentrationMappedTo255 *= 0.89;
								talk("concentrationMappedTo255 changed to "+concentrationMappedTo255);
								needsCompleteRepainting = true;
								break;
							default:
								// Any other item toggles one curve's visibility and, while no
								// curve is selected, also selects and fits the curve whose
								// clickJMenuId matches. Because the selection starts out null, the
								// first curve clicked is fitted even without click2fit.
								menuItemIsOn[drawWhat] = ! menuItemIsOn[drawWhat];
								boolean newFit = false;
								if ( gainCurveToFit == null ) {
									talk( "gainCurveToFit --> " + clickJMenuItem[drawWhat] );
									for ( cs = 0; cs < curveSet; cs++ ) {
										for ( slit = 0; slit < 16; slit++ ) {
											for ( gainIndex = 0; gainIndex < 41; gainIndex++ )   {
												if ( (gncv[cs][slit][gainIndex] != null )
														&& ( drawWhat == gncv[cs][slit][gainIndex].clickJMenuId ) ) {
													gainCurveToFit = gncv[cs][slit][gainIndex];
													getGainCurveFit();
													newFit = true;
												}
											}
										}
									}
								}
								if ( ! menuItemIsOn[drawWhat] || newFit )  {
									needsCompleteRepainting = true;
								}
						} // sitch on clickJMenuItems[i]'s index i
					}
					if ( needsCompleteRepainting )  {
						parent.canvas.forceRepaint = true;
					}
					parent.canvas.repaint();
					return;
				}
			}
		}
		if ( y >= (clickHiTy - 5) )  {
			// click on a tube to reset the gain range...
			for ( i = rightTube; i <= leftTube; i++ ) {
				if ( x >= clilckTx[i] && x < clilckTx[i] + 20) {
					if ( y<= clickHiTy + 3 && y>= clickHiTy - 3 && i < leftTube)  {
						// On the high row, clicking the current rightTube widens the range by one
						// tube toward tube 1; clicking another tube makes it the new rightTube. i
						// < leftTube keeps rightTube below leftTube, so minConc stays below
						// maxConc.
						if ( i == rightTube &&  rightTube > 1 )  { rightTube--; }
						else { rightTube = i; }
						setPlotScales();
						needsCompleteRepainting = true;
					}
					if ( y<= clickLowTy + 3 && y>= clickLowTy - 3 && i > rightTube) {
						// On the low row, clicking the current leftTube widens toward tube 25;
						// clicking another tube above rightTube makes it the new leftTube.
						if ( i == leftTube && leftTube < 25 )  { leftTube++; }
						else { leftTube = i; }
						setPlotScales();
						needsCompleteRepainting = true;
					}
				}
			}
			if ( needsCompleteRepainting ) {
				parent.canvas.forceRepaint = true;
			}
			parent.canvas.repaint();
			return;
		}
	}
}



/**
 * With the default tubes 25 and 1, the range is 0.000243842..1.0; ln of the ratio is about 8.32,
 * so 1000 pixels gives about 120.2 pixels per e-fold. Menu columns follow the width last set by
 * draw only after this runs.
 */
private void setPlotScales() {
	minConc = dyeConcentration[leftTube];
	maxConc = dyeConcentration[rightTube];
	logScale = howWide/(Math.log(maxConc/minConc));
	linScale = howWide/(maxConc-minConc);
	menuCol[0] = howWide+35;
	menuCol[1] = howWide+85;
	menuCol[2] = howWide+135;
	menuCol[3] = howWide+185;
	menuCol[4] = howWide+235;
}




/**
 * Paints in a fixed order: menu, grid, concentration axis, tube markers and cutoff line, then
 * (only when data are valid) the legend, curves and fitted curve. Rebuilding the menu each time
 * also reassigns every valid curve's clickJMenuId.
 */
public void draw( Graphics g, int howWide, int howTall ) {

	int  iy1, iy2, mcol, ix1 = 0, cs;
	int hilo, hilolim;
	double cdec, c;
	boolean alternate;

	// howWide is static, so this changes the width for every instance.
	this.howWide = howWide;

	if ( ! parent.ifMonochrome ) {
		g.setColor( Color.cyan );
		iy1 = menuGap;
		numClickJMenuItems = 0;
		mcol = 0;
		ix1 = menuCol[mcol];

		clickJMenuItem[numClickJMenuItems] = "All on";
		menuy[numClickJMenuItems] = iy1-4;
		g.drawString( clickJMenuItem[numClickJMenuItems], ix1, iy1 );
		numClickJMenuItems++;
		iy1 += menuGap;
		clickJMenuItem[numClickJMenuItems] = "All off";
		menuy[numClickJMenuItems] = iy1-4;
		g.drawString( clickJMenuItem[numClickJMenuItems], ix1, iy1 );
		numClickJMenuItems++;
		iy1 += menuGap;

		// The label shows the current mode, "log" while flag 2 is on.
		if ( menuItemIsOn[2] ) {
			clickJMenuItem[numClickJMenuItems] ="log";
		} else {
			clickJMenuItem[numClickJMenuItems] ="linear";
		}
		menuy[numClickJMenuItems] = iy1-4;
		g.drawString( clickJMenuItem[numClickJMenuItems], ix1, iy1 );
		numClickJMenuItems++;
		iy1 += menuGap;

		clickJMenuItem[numClickJMenuItems] = "T1 - T25";
		menuy[numClickJMenuItems] = iy1-4;
		g.drawString( clickJMenuItem[numClickJMenuItems], ix1, iy1 );
		numClickJMenuItems++;
		iy1 += menuGap;

		clickJMenuItem[numClickJMenuItems] = "click2fit";
		menuy[numClickJMenuItems] = iy1-4;
		g.drawString( clickJMenuItem[numClickJMenuItems], ix1, iy1 );
		numClickJMenuItems++;
		iy1 += menuGap;

		clickJMenuItem[numClickJMenuItems] = "^ conc ~ 255";
		menuy[numClickJMenuItems] = iy1-4;
		g.drawString( clickJMenuItem[numClickJMenuItems], ix1, iy1 );
		numClickJMenuItems++;
		iy1 += menuGap;

		clickJMenuItem[numClickJMenuItems] = "^^conc ~ 255";
		menuy[numClickJMenuItems] = iy1-4;
		g.drawString( clickJMenuItem[numClickJMenuItems], ix1, iy1 );
		numClickJMenuItems++;
		iy1 += menuGap;

		clickJMenuItem[numClickJMenuItems] = "v conc ~ 255";
		menuy[numClickJMenuItems] = iy1-4;
		g.drawString( clickJMenuItem[numClickJMenuItems], ix1, iy1 );
		numClickJMenuItems++;
		iy1 += menuGap;

		clickJMenuItem[numClickJMenuItems] = "VVconc ~ 255";
		menuy[numClickJMenuItems] = iy1-4;
		g.drawString( clickJMenuItem[numClickJMenuItems], ix1, iy1 );
		numClickJMenuItems++;
		iy1 += menuGap;

		Color curveOffColor = new Color( 120, 120, 120 );
		for ( cs = 0; cs < curveSet; cs++ ) {
			for ( slit = 0; slit < 16; slit++ ) {
				for ( int gainIndex = 0; gainIndex < 41; gainIndex++ )   {
					if ( (gncv[cs][slit][gainIndex] != null )
							&& (gncv[cs][slit][gainIndex].isValid()) )  {
						gncv[cs][slit][gainIndex].clickJMenuId = numClickJMenuItems;
						clickJMenuItem[numClickJMenuItems] = gncv[cs][slit][gainIndex].myName;
						menuy[numClickJMenuItems] = iy1-4;
						// On/off flags are kept by menu position, not by curve, so a flag belongs
						// to whichever curve occupies that slot in this paint.
						if ( menuItemIsOn[numClickJMenuItems] ) {
							g.setColor( gncv[cs][slit][gainIndex].myColor );
						} else {
							g.setColor( curveOffColor );
						}
						//print a menu item
						ix1 = menuCol[mcol];
						g.drawString( clickJMenuItem[numClickJMenuItems], ix1, iy1 );
						// The count is capped at 176; every 44 items the next column starts at the
						// top, with at most four columns.
						if ( numClickJMenuItems<maxNumClickJMenuItems ) numClickJMenuItems++;
						if ( numClickJMenuItems >= (mcol+1)*maxNumJMenuRows ) {
							if ( mcol < 3 ) mcol++;
							iy1 = menuGap;
						} else {
							iy1 += menuGap;
						}
					}
				}
			}
		}
		// Marks where the per-set on/off pairs begin, which actOnMouseClick uses to decode them.
		firstClickForSetOnOff = numClickJMenuItems ;
		cs = 0;
		g.setColor( Color.cyan );
		alternate = true;
		// Two entries per set, "on" then "off", so the set index advances after each "off".
		while ( cs < curveSet && numClickJMenuItems < maxNumClickJMenuItems ) {
			if ( alternate ) {
				clickJMenuItem[numClickJMenuItems] = "all "+prefix[cs]+" on";
				alternate = false;
			} else {
				clickJMenuItem[numClickJMenuItems] = "all "+prefix[cs]+" off";
				alternate = true;
				cs++;
			}
			g.drawString( clickJMenuItem[numClickJMenuItems], ix1, iy1 );
			menuy[numClickJMenuItems] = iy1-4;
			numClickJMenuItems++;
			if ( numClickJMenuItems >= (mcol+1)*maxNumJMenuRows ) {
				if ( mcol < 3 ) mcol++;
				ix1 = menuCol[mcol];
				iy1 = menuGap;
			} else {
				iy1 += menuGap;
			}
		}



		g.setColor( Color.gray );
	} else {
		g.setColor( Color.black );
		numClickJMenuItems = 0;
	}



	// plot the y axis line
	for ( iy1 =  50; iy1 < howTall; iy1 += 50 )  {
		g.drawLine( 0,        grafMax-iy1, howWide, grafMax-iy1 );
		g.drawString( (iy1/2)+"", howWide+5, grafMax-iy1+5  );
	}


	if ( ! parent.ifMonochrome ) {
		g.setColor( Color.yellow );
	}
	// Top line at y = grafMax-510, where a reading of 255 falls.
	g.drawLine( 0, grafMax-510              , howWide, grafMax-510               );

	// plot the x axis
	for ( cdec = 1.0; cdec > 0.0002; cdec /= 10 )  {
		if ( ! parent.ifMonochrome ) {
			g.setColor( Color.yellow );
		}

		iy1 = grafMax;  
		iy2 = iy1+10;

		if ( cdec >= minConc && cdec <= maxConc ) {
			g.drawString( cdec + "",scaledConcentration(cdec,howWide) - 8, iy1-2 );
		}
		for ( int i = 10; i > 1; i-- )  {
			c = .1*i*cdec;
			if ( c < minConc || c > maxConc )  { continue; }
			ix1 = scaledConcentration(c,howWide);
			g.drawLine( ix1,iy1, ix1,iy2 );
		}
	}

	// plot the backing tubes second
	int i;
	// Marks every tube as not drawn before the visible ones record their label x.
	for ( i=0; i<26; i++ ) { clilckTx[i] = -777; }
	iy2 = grafMax+20;
	if ( dyeConcentration != null ) {
		iy1 = grafMax -15;
		hilolim = 2;
		if ( parent.ifMonochrome ) { hilolim = 1; }
		// Colour mode draws two marker rows 25 pixels apart, the channel colour for the high row
		// and gray for the low row; monochrome draws only the first row. With grafMax 511,
		// clickHiTy becomes 536 and clickLowTy 561.
		for ( hilo = 0; hilo < hilolim; hilo++ ) {
			if ( ! parent.ifMonochrome ) {
				if ( hilo == 0 ) {  
					if ( ifRed )  {
						g.setColor( Color.red );
					} else {
						g.setColor( Color.green );
					}
				} 
			}
			if ( hilo == 1 )  {
				g.setColor( Color.gray );
			}
			iy1 += 25;
			iy2 = iy1+10;
			if ( hilo == 0 ) {
				clickHiTy = iy2+5;
				if ( ! parent.ifMonochrome ) {
					g.drawString("click tube to reset high concentration",howWide+20,iy2+10);
				}
			} else {
				clickLowTy = iy2+5;
				g.drawString("click tube to reset low concentration",howWide+20,iy2+10);
			}

			for ( i=rightTube; i<=leftTube; i++ ) {
				ix1 = scaledConcentration(dyeConcentration[i],howWide);
				g.drawLine( ix1,iy1, ix1,iy2 );
				if ( i < 10 ) {
					g.drawString("T0"+i,ix1-7, iy2+10 );
				} else {
					g.drawString("T"+i,ix1-7, iy2+10 );
				}
				clilckTx[i] = ix1 - 7;
			}
		}
		if ( ! parent.ifMonochrome ) {
			g.setColor( Color.white );
			// The cutoff used by the fit is shown as a white line across the plot height.
			ix1 = scaledConcentration(concentrationMappedTo255,howWide);
			g.drawLine( ix1,0, ix1,iy2 );
		}
	}

	if ( ! ifCallibrationStatsValid ) {
		return;
	}

	// list each curve set's directory in its color, in two columns
	iy2 += 10;
	ix1 = 20;
	int starty = iy2;
	for ( cs = 0; cs < curveSet; cs++ ) {
		iy2 += 12;
		if ( ! parent.ifMonochrome ) {
			g.setColor( curveSetColor[cs] );
		}
		g.drawString( prefix[cs] + "---> "+curveSetDirName[cs], ix1, iy2 );
		if ( cs == 4 ) {
			ix1 = (30+ howWide/2);
			iy2 = starty;
		}
	}




	// show all relevant gain curves
	for ( cs = 0; cs < curveSet; cs++ ) {
		for ( slit = 0; slit < 16; slit++ ) {
			for ( int gainIndex = 0; gainIndex < 41; gainIndex++ )   {
				if ( (gncv[cs][slit][gainIndex] != null ) &&
					 (gncv[cs][slit][gainIndex].setupFirstConcentration()) )
				{
					int ix2 = -1, ixlast1 = 0;
					int iylast1 = 0;
					boolean didDraw = false;

					OnePoint aPoint;
					// A curve's points are walked only while its menu item is on. The first point
					// at or above minConc only positions the pen and draws its min–max spread,
					// points above maxConc are skipped, and other points are joined to the
					// previous position. A reading of 100 is drawn at y = 311.
					while (( (aPoint = gncv[cs][slit][gainIndex].nextConcentration()) != null ) && 
							menuItemIsOn[ gncv[cs][slit][gainIndex].clickJMenuId ] ) {
						if ( ( ix2 < 0 ) && ( aPoint.getConcentration() >= minConc) ) {
							ix2 = scaledConcentration(aPoint.getConcentration(),howWide);
							iy2 = aPoint.getReading();
							if ( ! parent.ifMonochrome ) {
								g.setColor( gncv[cs][slit][gainIndex].myColor );
							}
							if ( aPoint.getMax() > aPoint.getMin() ) {
								g.drawLine( ix2, grafMax-2*aPoint.getMin(), ix2, grafMax-2*aPoint.getMax() );
							}
						} else if ( aPoint.getConcentration() > maxConc ) {
							;
						} else {
							ixlast1 = ix2;
							iylast1 = iy2;
							didDraw = true;
							ix2 = scaledConcentration(aPoint.getConcentration(),howWide);
							iy2 = aPoint.getReading();
							g.drawLine( ixlast1,grafMax-2*iylast1,ix2,grafMax-2*iy2 );
							if ( aPoint.getMax() > aPoint.getMin() ) {
								g.drawLine( ix2, grafMax-2*aPoint.getMin(), ix2, grafMax-2*aPoint.getMax() );
							}
						}
					} // next point on a single gain curve

					if ( didDraw &&
							(gncv[cs][slit][gainIndex] != null) &&
							(menuItemIsOn[ gncv[cs][slit][gainIndex].clickJMenuId ]) ) {
						// The curve's name is written at its last drawn point.
						g.drawString( gncv[cs][slit][gainIndex].myName, ix2, grafMax-2*iy2 );
					}

				} // if this gain curve exists
			} // for each possible gain
		} // for each slit
	} // for each conc set

	if ( gainCurveFitCoeffs != null ) {
		int ix2 = -1, ixlast1 = 0;
		int iylast1 = 0;

		if ( ! parent.ifMonochrome ) {
			g.setColor( Color.white );
		}
		// Samples glow 0..255 in steps of 5, converts each to concentration with quadFitConc, and
		// plots it with glow on the vertical axis, using the same start, skip and join rules as
		// the data curves.
		for ( double glo = 0; glo < 256; glo += 5.0 ) {
			double conc = quadFitConc( glo );
			if ( ( ix2 < 0 ) && ( conc >= minConc) ) {
				ix2 = scaledConcentration(conc,howWide);
				iy2 = (int)glo;
			} else if ( conc > maxConc ) {
				;
			} else {
				ixlast1 = ix2;
				iylast1 = iy2;
				boolean didDraw = true;
				ix2 = scaledConcentration(conc,howWide);
				iy2 = (int)glo;
				g.drawLine( ixlast1,grafMax-2*iylast1,ix2,grafMax-2*iy2 );
			}
		} // next point on the fitted curve
	}

}



// maps a concentration onto the plot's x axis, log or linear
private int scaledConcentration( double conc, int howWide ) {

	// Rounds by adding 0.499 before truncating. In log mode with the default range and 1000
	// pixels, tube 13's 0.01554 gives ln(63.7) ≈ 4.155, times 120.2 ≈ 499.4, so x = 499.
	if ( ifLogScale ) {
		return (int)( 0.499 + logScale*Math.log(conc/minConc) );
	}
	return (int)( 0.499 + linScale*(conc-minConc) );
}






/**
 * Shows a modal load dialog and returns the directory of the picked file, or null when the user
 * cancels. Callers append file names directly to the result.
 */
private String getDir( String prompt ) {

	FileDialog getAFile = new FileDialog( this, prompt, FileDialog.LOAD );
	getAFile.show();
	return( getAFile.getDirectory() );
}










/**
 * Mode "rw" creates a missing file and leaves an existing one's contents in place; returns null on
 * failure, otherwise a file positioned at 0.
 */
private RandomAccessFile openReadWriteFile( String filename ) {
	RandomAccessFile inoutfile;

	if ( filename == null ) { talk("bad file name");  return null; }

	try {
		inoutfile = new RandomAccessFile( filename , "rw" );
	} catch ( FileNotFoundException e ) {
		talk( "openReadWriteFile(" + filename + ") failed -- file not found" );
		return null;
	} catch ( IOException e ) {
		talk( "openReadWriteFile(" + filename + ") failed IOexception" + e );
		return null;
	}
	try {
		inoutfile.seek ( 0 );
	} catch ( java.io.IOException ioex ) { }
	return inoutfile;
}






/**
 * Read-only counterpart of openReadWriteFile, with the same null-on-failure contract.
 */
private RandomAccessFile openReadFile( String filename ) {
	RandomAccessFile inoutfile;

	if ( filename == null ) { talk( "bad file name" ); return null; }

	try {
		inoutfile = new RandomAccessFile( filename , "r" );
	} catch ( FileNotFoundException e ) {
		talk( "openReadWriteFile(" + filename + ") failed -- file not found" );
		return null;
	} catch ( IOException e )  {
		talk( "openReadWriteFile(" + filename + ") failed IOexception" + e );
		return null;
	}
	try {
		inoutfile.seek ( 0 );
	} catch ( java.io.IOException ioex ) { }
	return inoutfile;
}





/**
 * Reads the whole file into one array and rewinds it; returns null for an empty file or on error.
 */
private byte[] readTheFile( RandomAccessFile inoutfile ) {
	byte theBytes[];
	int nbytes = 0;

	try {
		nbytes = (int)inoutfile.length();
	} catch( IOException e ) {
		talk( "Got bad length() IOException: "+e );
		return null;
	}
	if ( nbytes == 0 )  { return null; }
	theBytes = new byte[nbytes];

	try {
		inoutfile.read( theBytes );
	} catch( IOException e ) {
		talk( "Got RandomAccessFile IOException: "+e );
		return null;
	}
	try {
		inoutfile.seek ( 0L );
	} catch ( IOException e ) {
		talk( "bad seek to beginning of e in readTheFile()" );
	}
	return theBytes;
}





/**
 * Writes the low byte of each character followed by a newline; a write failure is only logged.
 */
private void writeAString( String stg, RandomAccessFile inout ) {

	byte[] buf = new byte[stg.length()+1];
	stg.getBytes( 0, stg.length(), buf, 0 );
	buf[stg.length()] = '\n';
	try {
		inout.write( buf );
	} catch ( IOException ioex ) {
		talk("write to file failed: "+ioex);
	}
}




/**
 * Reads one byte at a time until LF, CR or end of file. An empty line returns null, so a blank
 * line or the LF of a CR LF pair reads as null. A line reaching 256 bytes returns the marker
 * string "overflow line", which the RAWDAT loop treats as the end.
 */
private String readOneLine( RandomAccessFile inout ) {
	byte[] buf = new byte[257];
	byte [] inbyte = new byte[1];

	int i = 0;
	int igot = 0;
	while ( true ) {
		if ( i >= 256 ) {
			talk("readOneLine hit line with more than 256 characters, namely this line:" );
			talk( new String( buf, 0, 0, i ) );
			return "overflow line";
		}
		try {
			igot = inout.read( inbyte );
		} catch ( IOException iex ) {
			talk("IOException was: "+iex);
			return null;
		}
		if ( igot != 1 || inbyte[0] == ( byte)10 
				|| inbyte[0] == ( byte)10 
				|| inbyte[0] == ( byte)13 )  { break; }
		buf[i++] = inbyte[0];
	}
	if ( i > 0 ) {
		return new String( buf, 0, 0, i );
	}
	return null;
}




/**
 * Logs rather than propagates a failed close.
 */
private void closeOutputFile( RandomAccessFile inoutf ) {
	try {
		inoutf.close();
	} catch ( java.io.IOException ioex ) {
		talk( "closeOutputFile("+inoutf+") failed ???" );
	}
}




/**
 * All progress and error messages go to standard output.
 */
private void talk( String stg ) {
	System.out.println( stg );
	return;
}




} // end CallibrationStats class
