package cyvitix;

//*************************************************************
//			<p>
//	A kernel is two sets of points around a center:<p>
//	*	the interior points, within radius kpars[0]<p>
//	*	and the boundary points, outside radius kpars[0]+kpars[1]<p>
//	  <p>
//	The boundary sum is subtracted from the interior sum.<p>
//	 <p>
//				The convolution is xcen,ycen plus rotation angle.<p>
//	(The center of rotation is at the exact center of
//	the kernel.) <p>
//
//		This is the simple minded general concept. Individual kernels will be subclasses<p>
//	 whose constructors	 may initialize themselves without calling makeKernel().
//**************************************************************

public class KernelConvolver {
	
	/**
	 * The constructor sets both counts from the lengths of the offset arrays that makeKernel()
	 * built.
	 */
	public int  nInteriorPoints = 0;
	public int  nBoundaryPoints = 0;
	public short  interiorXYoffsets[][] = null;
	public short  boundaryOffsets[][] = null;
	public double  tiltangle;
	
	//**************************************************************
	//			the actual kernel pars. These do not include rotation and positions of the center.
	//**************************************************************
	public double kpars[] = null;
	
	//**************************************************************
	//			xy displacements IN integers to the middle of the kernel.
	//a copy of the original but rotated.
	//**************************************************************
	public short  rotatedInteriorXYoffsets[][] = null;
	public short  rotatedBoundaryOffsets[][] = null;
	public String nameOfKernel = null;

	//**************************************************************
	//			generic static image to be compared with
	//**************************************************************
	static short theShortRaster[] = null;
	/**
	 * These are static, so every kernel shares one raster. setShortRaster() must run before any
	 * convolution.
	 */
	static int nrows = 0, ncols = 0;

	/**
	*	Compute the rotated versions of the original xy displacements.
	*/
	public void rotateKernel(double angle) {

		//**************************************************************
		//			indicates (all by itself) an uninitialized kernel.
		//**************************************************************
		if(nInteriorPoints <= 0)  return;
		
		// Converts degrees to radians. tiltangle keeps the radian value.
		angle = angle*2.0*Math.PI/360.0;
		tiltangle = angle;
		double  cosang = Math.cos(angle);
		double  sinang = Math.sin(angle);
		int i;

		for(i = 0;i<nInteriorPoints;i++) {
			// ShowPicJPanel.roundOffset rounds the same way on both sides of 0. Example: 2.6 gives 3,
			// 2.4 gives 2, -1.3 gives -1.
			rotatedInteriorXYoffsets[i][0] = (short)ShowPicJPanel.roundOffset(cosang*interiorXYoffsets[i][0] - sinang*interiorXYoffsets[i][1]);
			rotatedInteriorXYoffsets[i][1] = (short)ShowPicJPanel.roundOffset(sinang*interiorXYoffsets[i][0] + cosang*interiorXYoffsets[i][1]);
		}
		for(i = 0;i<nBoundaryPoints;i++) {
			rotatedBoundaryOffsets[i][0] = (short)ShowPicJPanel.roundOffset(cosang*boundaryOffsets[i][0] - sinang*boundaryOffsets[i][1]);
			rotatedBoundaryOffsets[i][1] = (short)ShowPicJPanel.roundOffset(sinang*boundaryOffsets[i][0] + cosang*boundaryOffsets[i][1]);
		}
	}

	/** bounds and step, in degrees, for the angle loop*/
	public int      getAnglemin() {return(0);}  
	/**
	 * Min and max are both 0, so this class scores a single angle. Subclasses override these
	 * methods to spin.
	 */
	public int      getAnglemax() {return(0);}
        public double   getAngleStep() {return(3.0);}
	
	/**Do an full spin explorecen-convolution associated with this center and a specified exploreRadius
	*	Spin over the this kernel with the radius around the given center */
	public double[] fullSpinAndExploreCenterConvolution(int xcen, int ycen, double explorerad) {
		int xcenmin,xcenmax,ycenmin,ycenmax;
		int anglemin = getAnglemin();
		int anglemax = getAnglemax();
		double anglestep = getAngleStep();
		double exploreradsq = explorerad*explorerad;
		double aScore;
		
		//	Explore +- the given search rad
		xcenmin = (int)(xcen - explorerad - 0.49);
		// Example: xcen 10, explorerad 2.0 gives x 7..12. The circle test below then rejects 7 and
		// 12 on the centre row.
		xcenmax = (int)(xcen + explorerad + 0.49);
		ycenmin = (int)(ycen - explorerad - 0.49);
		ycenmax = (int)(ycen + explorerad + 0.49);
		// The hugely negative first score lets the first in-circle point replace it, and higher
		// scores win. The result is {score, x, y, angle}.
		double bestScoreXYoffsRot8[] = new double[]{-7.7777E29, xcen, ycen, anglemin};
		// angle is an int, and += truncates the sum, so getAngleStep() must return at least 1 or
		// the loop never advances.
		for(int angle = anglemin; angle <= anglemax; angle += anglestep)  {
			rotateKernel(angle);
			//  Search the full 2-D volume(area) of the searchball (which turns out to be rectangular)
			for(int xc = xcenmin;xc <= xcenmax;xc++) {
				for(int yc = ycenmin;yc <= ycenmax;yc++) {
					int delx = xc-xcen, dely = yc-ycen;
					//	But return results only within the circular searchball.
					if(delx*delx + dely*dely <= exploreradsq)  {
						if( (aScore =  convolveRotatedKernelTranslatedTo(xc,yc) ) > bestScoreXYoffsRot8[0])  {
							bestScoreXYoffsRot8[0] = aScore;
							bestScoreXYoffsRot8[1] = xc;
							bestScoreXYoffsRot8[2] = yc;
							bestScoreXYoffsRot8[3] = angle;
						}
					}
				}
			}
		}
		return(bestScoreXYoffsRot8);
	}
	
	/**Simple message passer for the convolver object.*/
	static void talk(String stg) {System.out.println(stg);}

	/**Convolve the raster with the rotated kernel referred
	*	to the given xcen and ycen in the imagearray.<p>
	*	Returns (interior sum - boundary sum)/interior sum, or -77777.0
	*	for an uninitialized kernel.
	*/
	public double  convolveRotatedKernelTranslatedTo(int xcen, int ycen)
	{
		int  i, ix, iy;
		long interiorscore = 0, boundaryscore = 0;
		
		// This sentinel is lower than any ratio the search compares, so it loses the maximum
		// search.
		if(nInteriorPoints <= 0 || nBoundaryPoints <= 0)  return(-77777.0);
		
		// Sum the interior points that fall inside the raster
		for(i = 0; i<nInteriorPoints; i++)  {
			if((ix = xcen+rotatedInteriorXYoffsets[i][0])>=0 && ix<ncols
			   &&	(iy = ycen+rotatedInteriorXYoffsets[i][1])>=0 && iy<nrows) {
				// Offsets that land outside the raster are skipped, so near the edges each sum
				// covers fewer points.
				interiorscore +=  theShortRaster[iy*ncols + ix];
			}
		}
		// Sum the boundary points that fall inside the raster
		for(i = 0; i<nBoundaryPoints; i++)  {
			if((ix = xcen+rotatedBoundaryOffsets[i][0])>=0 && ix<ncols
			   &&	(iy = ycen+rotatedBoundaryOffsets[i][1])>=0 && iy<nrows) {
				boundaryscore +=  theShortRaster[iy*ncols + ix];
			}
		}
		// Example: interior 1000, boundary 800 gives 0.2. An interior sum of 0 gives -Infinity, or
		// NaN when the boundary sum is also 0.
		return((double)(interiorscore - boundaryscore)/(double)interiorscore);
	}
	
	/**static-init the entire convolver class from an image*/
	public static void setShortRaster(int nc, int nr, short image[])  {
		ncols = nc;
		nrows = nr;
		// Keeps a reference to the caller's array, so later changes to that array show up in the
		// scores.
		theShortRaster = image;
	}
	
	// Subclass and override, with its pars, to create its own unique kernel.
	// This module is a generic skeleton
	public void makeKernel()  {
		// Accumulate overbright point #s
		nInteriorPoints = 0;
		// Underbright #s
		nBoundaryPoints = 0;
		double rad1 = kpars[0];
		// Example: kpars {3,2} gives half width 5, an 11x11 square, with interior rsq <= 9 and
		// boundary rsq > 25.
		int squareSideHalfWidth = (int)(0.49 + kpars [0] + kpars [1]);
		double radsq = kpars[0] * kpars[0];
		double rimradsq = kpars[0] + kpars[1];
		rimradsq *= rimradsq;
		//
		// Do twice so we can get size on the 1st pass.
		interiorXYoffsets = new short[1][1];
		boundaryOffsets = new short[1][1];
		// Pass 0 only counts points and pass 1 fills them in. The counts are reset between passes,
		// so pass 1 indexes from 0 and ends on the same totals.
		for(int j = 0; j < 2; ++j)  {
			for(int x = -squareSideHalfWidth; x <= squareSideHalfWidth; x++)  {
				for(int y = -squareSideHalfWidth; y <= squareSideHalfWidth; y++) {
					double rsq;
					
					// Points in the ring between the two radii belong to neither set. Boundary
					// points are only the square's corners beyond the outer radius.
					if( (rsq = (x*x + y*y) ) <= rimradsq) {  // within the circular perimeter
						// Only points within the inner radius are interior
						if(rsq <= radsq) {
							if(j > 0)  {
								interiorXYoffsets[nInteriorPoints][0] = (short)x;
								interiorXYoffsets[nInteriorPoints][1] = (short)y;
							}
							++nInteriorPoints;
						}
					}
					else  {
						if(j > 0)  {
							boundaryOffsets[nBoundaryPoints][0] = (short)x;
							boundaryOffsets[nBoundaryPoints][1] = (short)y;
						}
						++nBoundaryPoints;
					}
				}
			}
			//	After the counting pass, allocate the arrays
			if(j == 0)  {
				interiorXYoffsets = new short[nInteriorPoints][2];
				boundaryOffsets = new short[nBoundaryPoints][2];
				nInteriorPoints = nBoundaryPoints = 0;
			}
		}
	}  // makeKernel()

	/**Create the kernel and its associated rotations*/
	public KernelConvolver(double[] kernelPars) {
		// Copies the parameters. makeKernel() reads kpars[0] and kpars[1], so at least two are
		// needed.
		int npars = kernelPars.length;
		kpars = new double[npars];
		for(int i = 0;i<npars;i++) {
			kpars[i] = kernelPars[i];
		}
		// An override called here runs before the subclass's own field initializers and
		// constructor body.
		makeKernel();
		
		nInteriorPoints = interiorXYoffsets.length;  // core, interior
		nBoundaryPoints = boundaryOffsets.length;  //   border, exterior
		rotatedInteriorXYoffsets = new short[nInteriorPoints][2];
		rotatedBoundaryOffsets = new short[nBoundaryPoints][2];	
	}
}
