package cyvitix;

/**
* Ball3D - methods for best fitting a projected sphere to a glowing 2D binary
* image by convolution with ellipsoidal kernels.
*/
class Ball3D {

/**
 * Center of the projected ball in whole-image pixels. disttocenter and disttoball measure from
 * this point.
 */
int ix; //  xctr of projected ball X and Y in whole image coords
int iy; //  yctr of projected ball X and Y in whole image coords
int iz; //  zctr of ball in z project stamp coords
int radius; // current best estimate of absolute ball radius in whole-image pixels
/**
 * Set on each ballQ call. A swarm whose extent exceeds 2*maxrad is rejected before any search.
 */
int maxrad; // limit on swarm extent: 2*maxrad

double rimErrorFrac;

double xctr;
double yctr;
double rad1;

boolean iftalk = false;


public double disttocenter(int xin, int yin) {
// distance from ball center in 2D.
int x,y;
double result;

	x = xin - ix;
	y = yin - iy;

	result = Math.sqrt(x*x + y*y);
	return result;
	}

/**
 * Distance outside the ball's edge; any point within radius of the center gives 0.
 */
public double disttoball(int xin, int yin) {
// distance from the point to the ball boundary, 0 inside the ball.
double result;

	if( (result = disttocenter(xin,yin) - radius ) < 0) // distance to ball boundary.
		return 0;
	return result;
	}


/**
 * Joins the two arrays, aray first. For lengths 3 and 2 the result has 5 entries with bray at
 * indices 3..4. Returns null if either input is null.
 */
public double[] catarrays(final double[] aray,final double[] bray){
	if( (aray == null) || (bray == null) )return null;
	double[] retaray = new double[aray.length+bray.length];
	for(int i=0 ; i < aray.length; ++i){retaray[i] = aray[i]; }
	for(int i=0 ; i < bray.length; ++i){retaray[i+aray.length] = bray[i];}
	return retaray;
	}


/**
 * Returns the best-scoring convolution result joined with that kernel's kpars. Indices 0..3 are
 * score, xcen, ycen and angle. Returns null if the swarm is too large or no trial reaches
 * goodEnoughScore.
 */
public double[] ballQ(
	SwarmOfPoints swarm,  // the stats object for the whole swarm
	int maxrad, // swarm extent beyond 2*maxrad is rejected
	double goodEnoughScore, // value of convolution score good enough to return
	boolean ifCirclesOnly // true if searching over circles only - else returns ellipsoid
	) {

int npts;
double cgx, cgy;
double minRadIfSphere, r1, r2, r2lim;

	this.maxrad = maxrad;
	if( swarm.getLocations() > 2*maxrad)
		return null;

	npts = swarm.numPoints;

	cgx = swarm.locations[0][2];
	cgy = swarm.locations[1][2];

	// Radius of a disc whose area equals npts, e.g. npts=314 gives 10.
	minRadIfSphere = Math.sqrt(npts/Math.PI);
	// Circles sweep from 2 below that radius, ellipses from half of it. Neither starting radius
	// goes below 2.
	r1 = (ifCirclesOnly)? (minRadIfSphere-2) : (minRadIfSphere/2.0);

	if(r1 < 2)r1 = 2;

	double[] aConvolvedResult = null;
	double[] kpars = null;
	double[] returnArray = null;

	EllipsoidConvolutionKernel trialKernel; // ellipsoid kernel for convolution
	double explorerad;

	if( ifCirclesOnly ) {

	  // Stops at the first radius whose best score reaches goodEnoughScore, so not every radius up
	  // to minRadIfSphere+2 is tried.
	  while( (r1 < minRadIfSphere+2) && ( (returnArray == null) || (returnArray[0] < goodEnoughScore) ) ) {
		if( (explorerad = r1/2.0) < 2.0)
			explorerad = 2.0;

		// The (int) casts truncate, so r1=5.0 and r1=5.9 would give the same kernel.
		trialKernel = EllipsoidConvolutionKernel.getEllipsoidalKernel((int)r1,(int)r1);
		aConvolvedResult = trialKernel.fullSpinAndExploreCenterConvolution(
			(int)(cgx+0.49), (int)(cgy+0.49), explorerad
			);
		// The strict > keeps the earlier, smaller kernel when scores tie.
		if( (returnArray == null) || (aConvolvedResult[0] > returnArray[0] ) )
			returnArray = catarrays(aConvolvedResult, trialKernel.kpars);
		r1 += 1.0;
	    }

	} else {  // regular ellipse trial - just swept from smallest possible ball radius up.

	  while( (r1 < minRadIfSphere+2) && ( (returnArray == null) || (returnArray[0] < goodEnoughScore) ) ) {
		// y-radius limit: ellipse area pi*r1*r2 about npts+1, plus a margin of 2
		r2lim = 2.0 + (npts+1)/(Math.PI*r1);
		// r2 starts at r1, so each ellipse has r2 >= r1. When r2lim <= r1 this r1 is skipped.
		r2 = r1;

		while( r2 < r2lim) {
			if( (explorerad = r1/2.0) < 2.0)explorerad = 2.0;
			// The explore radius follows the larger axis: half of it, at least 2.
			if( r2/2.0 > explorerad ) {explorerad = r2/2.0;}

			
			trialKernel = EllipsoidConvolutionKernel.getEllipsoidalKernel((int)r1,(int)r2);

			aConvolvedResult = trialKernel.fullSpinAndExploreCenterConvolution(
		      		(int)(cgx+0.49), (int)(cgy+0.49), explorerad
			   );
			if( (returnArray == null) || (aConvolvedResult[0] > returnArray[0] ) )
			returnArray = catarrays(aConvolvedResult, trialKernel.kpars );

			r2 += 1.0;
		} // end explore y-radius to swarm size.

		r1 += 1.0;
	    } // end while r1 < npts...

	} // end if circles else ellipse search

	// A result below the threshold is dropped even though it was the best found.
	if( (returnArray==null) || (returnArray[0] < goodEnoughScore) ) {
		if( returnArray != null)
		talk("----------failed bestConvolutionResult = "+returnArray[0]+" < "+goodEnoughScore );
		return null;
	}

	talk(new StringBuffer("Ball3D.ballQ(goodEnoughScore=").append(goodEnoughScore).
		append(") returns with bestConvolutionResult: score=").append(returnArray[0]).append(", xcen=").append(returnArray[1]).
		append(", ycen=").append(returnArray[2]).append(", angle=").append(returnArray[3]).
		toString());
	return returnArray;
    }


/**
* keep x,y indicies inside stamp matrix.
*/
private int inbounds(int xy, int NRC) {
int i;
	if( (i=xy) < 0) i=0;
	if( i >= NRC) i = NRC-1;
	return i;
    }

/**
 * Reads the array as [score, xcen, ycen, angle, r1, r2]. outras is row-major, indexed x+y*NCOLS.
 */
public int paintOnOutRas(short[] outras, int NCOLS, int NROWS,  double[] arrayDefiningEllipsoid) {
// Color interior pixels of the ellipsoid white and its boundary black; returns the count painted.

int ipt,xpt,ypt,non;

talk(new StringBuffer("paintOnOutRas() : score=").append(arrayDefiningEllipsoid[0]).append(", xcen=")
	.append(arrayDefiningEllipsoid[1]).append(", ycen=").append(arrayDefiningEllipsoid[2]).append(", angle=")
	.append(arrayDefiningEllipsoid[3]).append(", r1=").append(arrayDefiningEllipsoid[4]).append(", r2=")
	.append(arrayDefiningEllipsoid[5]).toString()
	);

// get the kernel with major and minor axes being r1 and r2 target...
EllipsoidConvolutionKernel theKernel = EllipsoidConvolutionKernel.getEllipsoidalKernel( 
	(int) arrayDefiningEllipsoid[4], (int) arrayDefiningEllipsoid[5] );

// Must run before the rotated offset tables are read below.
theKernel.rotateKernel( arrayDefiningEllipsoid[3] );

non = 0;
for(ipt = 0; ipt < theKernel.nInteriorPoints; ipt++) {
	// The (int) cast truncates toward zero, so -0.5 becomes 0 and passes the bounds check.
	xpt = (int)( arrayDefiningEllipsoid[1] + theKernel.rotatedInteriorXYoffsets[ipt][0]);
	if( ( xpt < 0 ) || ( xpt >= NCOLS ) )continue;
	ypt = (int)( arrayDefiningEllipsoid[2] + theKernel.rotatedInteriorXYoffsets[ipt][1]);
	if( ( ypt < 0 ) || ( ypt >= NROWS ) )continue;
	outras[xpt+ypt*NCOLS] = (short) 255; non++;
    }

// Boundary points are painted after interior points, so any shared pixel ends up black.
for(ipt = 0; ipt < theKernel.nBoundaryPoints; ipt++) {
	xpt = (int)( arrayDefiningEllipsoid[1] + theKernel.rotatedBoundaryOffsets[ipt][0]);
	if( ( xpt < 0 ) || ( xpt >= NCOLS ) )continue;
	ypt = (int)( arrayDefiningEllipsoid[2] + theKernel.rotatedBoundaryOffsets[ipt][1]);
	if( ( ypt < 0 ) || ( ypt >= NROWS ) )continue;
	outras[xpt+ypt*NCOLS] = (short) 0; non++;
    }


// Counts every write, so a pixel hit twice is counted twice.
return non;
}

 static void talk(String stg) {
	System.out.println(stg);
    }

};//end class Ball3D
