package cyvitix;

public class EllipsoidConvolutionKernel extends KernelConvolver
{
static int MAXKERNELRAD=50;
static EllipsoidConvolutionKernel [][] allEllipsiodalKernels=new EllipsoidConvolutionKernel [1+MAXKERNELRAD][1+MAXKERNELRAD];
double rad1;
double rad2;

public void sepuku() { allEllipsiodalKernels=null;}

public static EllipsoidConvolutionKernel getEllipsoidalKernel(int r1, int r2)
{
// oversized kernels are built fresh and not cached
if((r1>=MAXKERNELRAD) || (r2>=MAXKERNELRAD))
	{
	talk("getEllipsoidalKernel() called with one radius > "+MAXKERNELRAD);
	double []kpars={r1,r2,1.6};
	return new EllipsoidConvolutionKernel(kpars);
	}
if((r1<1) || (r2<1))
	{
	talk("Ellipsoidal kernel must have both radii > 0");
	return null;
	}
if(r1>r2) {int rr=r2; r2=r1; r1=rr;}
if (allEllipsiodalKernels[r1][r2] == null)
	{
	double []kpars={r1,r2,1.6};
	allEllipsiodalKernels [r1][r2]=new EllipsoidConvolutionKernel(kpars);
	}
return allEllipsiodalKernels [r1][r2];
}

public EllipsoidConvolutionKernel(double []kernelPars) { super(kernelPars); }

public int getAnglemin() { if (rad1==rad2) return 0; else return -90;}
public int getAnglemax() { if (rad1==rad2) return 0; else return 90;}
public double getAngleStep() { return 30;}
/**
*the definition of an ellipsoidal kernel requires two radii and 
*a rim width. An offset x,y belongs either to the interior of the
*ellipse or to the boundary (rim) around that ellipse.
*
*/
public void makeKernel()
{
double rad1WithRim=kpars[0]+kpars[2];
double rad2WithRim=kpars[1]+kpars[2];
interiorXYoffsets=new short[1][1];
boundaryOffsets=new short[1][1];
nInteriorPoints=0; // # on the interior of the ellipse
nBoundaryPoints=0; // # on the rim alone
tiltangle=0.0;
rad1=kpars[0];
rad2=kpars[1];
double xyrfac=rad1*rad2*rad1*rad2;
double xyrimfac=rad1WithRim*rad2WithRim*rad1WithRim*rad2WithRim;
/**
* the first pass counts the points, the second pass stores them
*/
double xr,yr;
talk("getEllipsoidalKernel.makeKernel() called for r1="+kpars[0]+" and r2 = "+kpars[1]);
	for (int j=0; j<2; j++)
		{
		for(int x=-(int)(1.5*rad1WithRim); x<=(1.5*rad1WithRim); x++) 
			{
			for(int y=-(int)(rad2WithRim); y<=rad2WithRim; y++)
				{
				xr=x*rad2WithRim; yr=y*rad1WithRim;
				if((xr*xr+yr*yr)<=xyrimfac)
					{
					xr=x*rad2; yr=y*rad1;
					if((xr*xr+yr*yr)<=xyrfac)
						{
						if (j>0)
							{
							interiorXYoffsets[nInteriorPoints][0]=(short)x;
							interiorXYoffsets[nInteriorPoints][1]=(short)y;
							}
						nInteriorPoints++;
						}
					else
						{
						if (j>0)
							{
							boundaryOffsets[nBoundaryPoints][0]=(short)x;
							boundaryOffsets[nBoundaryPoints][1]=(short)y;
							}
						nBoundaryPoints++;
						}
					} // end if((xr*xr+yr*yr)<=xyrimfac)
				} // end for 
			}
		if (j==0)
			{
			// discovered array sizes on the first pass...
			// allocate the real array sizes 
			interiorXYoffsets=new short[nInteriorPoints][2];
			boundaryOffsets=new short[nBoundaryPoints][2];
			talk("EllipsoidConvolutionKernel.makeKernel() makes offsets arrays with "+nInteriorPoints+" and "+
				nBoundaryPoints+" points");
			nInteriorPoints=0;
			nBoundaryPoints=0;
			}
		}
	
}
static void talk(String stg)	{System.out.println(stg);	} 
}
