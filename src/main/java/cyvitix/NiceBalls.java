package cyvitix;

class NiceBalls {
    /** the SegmenterNode to which this class instance belongs. */
    SegmenterNode nd = null;

    public NiceBalls(SegmenterNode nd) {
	this.nd = nd;
    }

    public void tellWhatYouDo() {
	SegmenterNode.talk("The NiceBalls filter filter has one black/white input raster which it first partitions into disjoint patches of pixels that are on contiguously. It has two parameters, maxrad & passingScore. Every patch of contiguously on pixels that lie within a circle of radius <= maxrad is replaced by a circular ball of on pixels whose rim is set to black. The filter works its way up from small trial balls to balls of radius maxrad, using the smallest possible ball each contiguous patch of on pixels for which the per-pixel score exceeds passingScore. The pixels that cannot be replaced by balls are left alone.");
    }

    static void talk(String stg) {
	System.out.println(stg); 
    }

    /**
     * red, outras and the scratch raster are all indexed row*NCOLS+col over NCOLS*NROWS pixels.
     * outras is cleared first; red is read from a copy and left as it was. Always returns true.
     */
    public boolean doit(short[] red, int NCOLS, int NROWS,
			int maxrad, double passingScore, 
			short[] grayscale, int grayrows, int graycols, short[] outras) {
	talk("NiceBalls.doit(maxrad=" + maxrad + ",  passingScore=" + passingScore);
	int nswarms, nspots, row, col, npix;
	SwarmOfPoints firstSwarm = null;
	SwarmOfPoints lastSwarm = null;
	SwarmOfPoints aswarm;
	boolean ifinit = false;
	Ball3D ball = null;
	int spotpoints;
	double ballscore[];
	long nvoxon, nvoxoffed;
	short[] ras;
	int i;

	nswarms = 0;
	nspots = 0;  nvoxon = 0; nvoxoffed = 0;
	npix = NCOLS*NROWS;
	red = red.clone();	// work on a copy, so the caller's raster is never written
	ras = new short[npix];
	for(i = 0; i < npix; i++) {
	    ras[i] = 0;		// scratch raster used to collect pts
	    outras[i] = 0;	// raster we write balls into
	}

	/** collect swarms of points that are on contiguously. */
	col = 0;
	// col is reset after each row instead of in the inner loop's header; each row still scans from
	// column 0.
	for(row = 0; row < NROWS; row++) {
	    for(; col < NCOLS; col++) {
		if(israspixelon(row, col, red, NCOLS, NROWS)) {
		    aswarm = new SwarmOfPoints(red, NCOLS, NROWS, col, row, ras);
		    aswarm.collectConnectedSwarm();
		    if(firstSwarm == null) {
			firstSwarm = aswarm;
			lastSwarm = aswarm;
		    }
		    else {
			lastSwarm.nextSwarm = aswarm;
			lastSwarm = aswarm;
		    }
		}
	    }
	    col = 0;
	}

	/** dissolve swarms into balls. */
	ball = new Ball3D();
	aswarm = firstSwarm;
	// These starting values are only a placeholder; the condition below reassigns ballscore before
	// it is used.
	ballscore = new double[] {0.0,100.0,100.0, 0.0,  3.0,4.0, 1.0,2.0};
	KernelConvolver.setShortRaster(graycols, grayrows, grayscale);
	while (aswarm != null) {
	    // Only swarms with getLocations() <= 2*maxrad are tried as balls (maxrad 5 allows up to
	    // 10). Larger swarms skip ballQ because of the short-circuit. A null score sends the swarm
	    // to the else branch unchanged.
	    if((aswarm.getLocations() <= 2*maxrad) &&
	       ((ballscore = ball.ballQ(aswarm, maxrad, passingScore, false)) != null)) {
		spotpoints = ball.paintOnOutRas(outras, NCOLS, NROWS, ballscore);
		nspots++;	
		nvoxon += spotpoints;
		// Goes negative when the painted ball covers more pixels than the swarm had. tellResults
		// then reports the negated total as pixels added.
		nvoxoffed += aswarm.numPoints - spotpoints;
		aswarm = aswarm.dissolve();
	    }
	    else {
		nvoxon += aswarm.numPoints;	// paint in this connected swarm of voxels
		nswarms++;	// count the larger blobs
		aswarm = aswarm.migrateAndDissolve(ras, outras);
	    }
	}
	
	tellResults(nswarms, nspots, nvoxon, nvoxoffed);
	return(true);
    }

    /**
     * Coordinates outside the raster count as off. A pixel counts as on only when its value is
     * above 127.
     */
    private boolean israspixelon(int y, int x, short[] ras, int NCOLS, int NROWS) {
	if(x < 0 || x >= NCOLS) return(false);
	if(y < 0 || y >= NROWS) return(false);
	if(ras[y*NCOLS + x] > 127) return(true);
	return(false);
    }

    private void tellResults(int nswarms, int nspots, long nvoxon, long nvoxoffed) {
	SegmenterNode.talk("NiceBalls(): " + nswarms + " large swarms found that could not be converted....");  
	SegmenterNode.talk("NiceBalls(): " + nspots + " swarms turned to round spots.");  
	SegmenterNode.talk("NiceBalls(): " + nvoxon + " voxels on in output mask");  
	if(nvoxoffed > 0) 
	    SegmenterNode.talk("NiceBalls(): " + nvoxoffed + " voxels in input mask were eliminated");  
	else
	    SegmenterNode.talk("NiceBalls(): " + (-nvoxoffed) + " voxels added to those on in input mask");  
    }


}
