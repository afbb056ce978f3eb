/*
 * Builds an output mask from a raster: pixels of red above 127 are grouped into SwarmOfPoints
 * objects chained through nextSwarm. Each swarm is then handled in one of three ways: it is
 * painted into outras as a disc, painted as a parabola, or moved across as it is. ras is a zeroed
 * scratch raster handed to every swarm and to the parabola painter, so both stages share it.
 * Counts of each outcome, and of voxels kept or removed, are sent through the owning
 * SegmenterNode's talk method.
 */
package cyvitix;

class NiceTubes {

    /**
     * Receives every progress and result message; it must be set before doit or tellWhatYouDo
     * runs, since both call talk on it directly.
     */
    SegmenterNode nd = null;

    public  NiceTubes(SegmenterNode nd){
        this.nd = nd;
    }

    public void tellWhatYouDo(){

        nd.talk("The niceTubes filter filter does this...");

    }
    /**
     * Scans red for pixels above 127 and gathers each connected swarm, then turns small swarms
     * into round spots, fitting ones into parabolic segments, and keeps the rest as they are. It
     * always returns true; red is read from a copy and left as it was.
     */
    public boolean doit(short red[], int NCOLS, int NROWS, int spotthresh,
                        double linetol, double maxtubewidth,
                        short outras[] ){
        SwarmOfPoints firstSwarm = null;
        SwarmOfPoints lastSwarm = null;
        int      nswarms = 0;
        int      nspots  = 0;
        int      nparabs = 0;
	    long     nvoxon  = 0;
        long     nvoxoffed = 0;
        boolean ifinit = false;
        SwarmOfPoints aswarm = null;
        int      i, col, row, npix;
        boolean status = false;
        // red and outras must each hold at least NCOLS*NROWS entries; outras is cleared here, so
        // anything it held before is lost.
        npix        = NCOLS*NROWS;
        red = red.clone(); // work on a copy, so the caller's raster is never written
        short[] ras = new short[npix] ;
        for( i=0; i < npix; i++ ){
            ras[i] = 0;
            outras[i] = 0;
        }
        int blaze = 6;

        col = 0;
        // Scans row by row; col goes back to 0 after each row, so every row starts at its left
        // edge, and a swarm is started at each pixel that passes israspixelon.
        for( row = 0; row < NROWS; row++ ){
            for( ; col < NCOLS; col++ ){
                if( israspixelon( row, col, red, NCOLS, NROWS) ){
                    aswarm =
                            ( new SwarmOfPoints( red, NCOLS, NROWS,
                                    col, row, ras));
                    aswarm.collectConnectedSwarm();
                    // Swarms form a singly linked list in the order their start pixels were met.
                    if( firstSwarm == null ){
                        firstSwarm = aswarm;
                        lastSwarm  = aswarm;
                    } else {
                        lastSwarm.nextSwarm = aswarm;
                        lastSwarm = aswarm; /*tack new swarm at end*/
                    }
                }
            } col = 0;
        }
        Parabola3d parabola = new Parabola3d();

        aswarm = firstSwarm;
        int payloadSize = 0;
        double radius;
        // Each branch moves the loop on to the swarm that dissolve or migrateAndDissolve returns,
        // and the loop ends when that is null.
        while( aswarm != null ){
            // need to process and find "spots"
            blaze = aswarm.getLocations();
            // blaze holds whatever getLocations returns and is used only for this test; at or
            // below spotthresh the swarm becomes a disc.
            if( blaze <=  spotthresh ){
                nspots++;
		        // This is the radius of a disc with the swarm's area, capped at two thirds of its
		        // diameter: 50 points give sqrt(50/3.14159) ≈ 3.99, and a diameter of 5 lowers
		        // that to 3.33.
		        radius = Math.sqrt( ((double ) (aswarm.numPoints))/3.14159 );
                if( radius > .66666666 * aswarm.diameter ){
                    radius = .66666666 * aswarm.diameter;
                }
                // locations[0][2] and locations[1][2] serve as the disc's x and y centre.
                payloadSize = paintspotonoutmask( aswarm.locations[0][2],
                        aswarm.locations[1][2],
                        radius, outras, NCOLS, NROWS);
                nvoxon += payloadSize;
                // nvoxoffed goes negative when the disc paints more pixels than the swarm had, and
                // tellResults then reports the difference as voxels added.
                nvoxoffed += (aswarm.numPoints - payloadSize);
                aswarm = aswarm.dissolve();
            } else if( parabola.parabolaQ( aswarm, spotthresh, linetol ) ){
                // The width is clamped before painting, so no tube is drawn wider than
                // maxtubewidth.
                if( parabola.width > maxtubewidth ){
                    parabola.width = maxtubewidth;
                }
                payloadSize = parabola.paintOnOutRas(outras, NCOLS, NROWS, ras);
                nparabs++;
                nvoxon += payloadSize;
                nvoxoffed += (aswarm.numPoints - payloadSize);
                aswarm = aswarm.dissolve();
            } else {
                // Unconverted swarms count all their points as on and remove nothing.
                nvoxon    += aswarm.numPoints; // non trivial surface
                nswarms++;
                aswarm = aswarm.migrateAndDissolve(ras, outras);
            }
        }
        tellResults( nswarms, nspots, nparabs, nvoxon, nvoxoffed);
        status = true;
        return status;
    }





    /**
     * Takes (row, col) in that order, and anything outside the raster counts as off; on means
     * strictly above 127, so 127 itself is off.
     */
    private boolean israspixelon(int y, int x, short[] ras, int NCOLS, int NROWS){
        if( x < 0 || x >= NCOLS ){   /*NOTE ras bounds same as glob*/
            return  false;
        } else if( y < 0 || y >= NROWS ){
            return  false;
        } else {
            if(ras[y*NCOLS + x] > 127){
            return true;
            } else {
            return false;
            }
        }
    }


    private int paintspotonoutmask( int xctr, int yctr, double radius,
                                    short[] outras, int NCOLS, int NROWS ){

        // Rounding with 0.499 sends exact halves down: 3.33 gives 3 and 2.5 gives 2, and the
        // radius is never below 1.
        int rad = (int) (radius + 0.499);
        int npainted = 0;
        if( rad < 1 ){ rad = 1; }
       
        int radsq = rad*rad;
        int delx, dely;
       
        // The bounding square is clipped to the raster, so a disc near an edge is cut off rather
        // than written out of range.
        int xlo       = xctr - rad;
        int xhi       = xctr + rad;
        int ylo       = yctr - rad;
        int yhi       = yctr + rad;

        if( xlo <    0 ){  xlo = 0; }
        if( xhi >=NCOLS ){ xhi = NCOLS-1; }
        if( ylo <    0 ){  ylo = 0; }
        if( yhi >=NROWS ){ yhi = NROWS-1; }

        int i, j;
        for( i = ylo; i <= yhi; i++ ) {
            for( j = xlo; j <= xhi; j++ ) {
                delx = j - xctr;
                dely = i - yctr;
                // Pixels within rad of the centre are painted, which for rad 3 is 29 pixels; the
                // count also includes pixels that were already 255.
                if( delx*delx + dely*dely <= radsq ) {
                    npainted++;
                    outras[ i*NCOLS+j ] = (short) 255;
                }//if
            }//for j
        }//for i
        return npainted;

    }


    /**
     * Only logs; the sign of nvoxoffed decides whether it reports removed or added voxels.
     */
    private void tellResults(int nswarms, int nspots, int nparabs, long nvoxon, long nvoxoffed ){
        nd.talk("niceTubes(): "+nswarms+" large swarms found that could not be converted....");
        nd.talk("niceTubes(): "+nspots+" small swarms turned to round spots.");
        nd.talk("niceTubes(): "+nparabs+" swarms turned to parabolic segments.");
        nd.talk("niceTubes(): "+nvoxon+" voxels on in output mask");
	if( nvoxoffed > 0 ) {
	    nd.talk("niceTubes(): "+nvoxoffed+" voxels in input mask were eliminated");
	} else {
	    nd.talk("niceTubes(): "+ (-nvoxoffed)+" voxels added to those on in input mask");
	}

    }
} /*end main class*/
