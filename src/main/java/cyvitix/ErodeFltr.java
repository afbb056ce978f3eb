/*
 * Erodes a binarized raster. inras is first mapped to 255 where it is at or above the threshold
 * and to 0 elsewhere. Each of iter8 passes then switches off every interior on pixel that has any
 * off neighbor among its eight. Passes read the private work buffer and write outras, and outras
 * is copied back into work between passes. Border pixels are carried over unchanged from work.
 */
package cyvitix;

class ErodeFltr
{
SegmenterNode nd=null;

short[] work=null;
int workrows=-1;
int workcols=-1;
private void makeWork(
int incols,
int inrows
)
{
if((work==null) ||(incols!=workcols) ||(inrows!=workrows))
	{
	workrows=inrows;
	workcols=incols;
	work=new short[inrows*incols];
	}
}

public ErodeFltr(SegmenterNode nd)
{ this.nd=nd; }

public void tellWhatYouDo()
{
SegmenterNode.talk("");
SegmenterNode.talk("The ErodeFltr has a single input raster and two parameters, 'cutoff' and 'iter8'.");
SegmenterNode.talk("It performs iter8 successive iterations of the following process which eats away");
SegmenterNode.talk("pixels having at least one empty neighbor. First, and only on the first iteration,");
SegmenterNode.talk("every input pixel < cutoff is set to zero while every input pixel >= cutoff is set");
SegmenterNode.talk("to 255. Then, in each iteration, any 'on' pixel having an 'off' neighbor is turned");
SegmenterNode.talk("off.");
SegmenterNode.talk("This means, for example, any isolated 'round' spot with a radius < iter8 will be erased.");
SegmenterNode.talk("Any meandering stripe with a width < 2*iter8 will be erased. ");
}

public boolean doit
(
short []inras,
int incols,     			// actual # of columns
int inrows, 			// actual # of rows
int threshint,			// pixels < threshint in "inras" are cleared
int iter8,
short[] outras 			// receives the output
)
{
int npix=incols*inrows;
boolean ifTurnedOff=false;
int nturnedoff=0;
int[] offsets={-1-incols,-incols,-incols+1,-1,1,incols-1,incols,incols+1};
short on=(short)255;
short off=(short)0;
short thresh=(short)threshint;
if(nd.diags) SegmenterNode.talk("ErodeFltr with threshint="+threshint+" and iter8="+iter8);
makeWork(incols,inrows);
int npass;
int row;
int col;
int rcoff;
int i;
// initialize work from inras;
for(i=0; i<npix; i++)
	{
	if (inras[i] >= thresh) work[i]=on;
	else work[i]=off;
	}
// A negative count is treated as its magnitude; with zero, no pass runs and outras is left
// unwritten.
if(iter8<0) iter8=-iter8;
npass=iter8;
while (iter8>0)
	{
	// fill middle of outras
	for(row=1; row<inrows-1; row++)
		{
		for(col=1; col<incols-1; col++)
			{
			rcoff=row*incols+col;
			if (work[rcoff]>0) // nothing to do if  on dropout
				{
				int j;
				ifTurnedOff=false;
				// Stops at the first off neighbor, so nturnedoff counts each pixel at most once
				// per pass. For a 3x3 block of 255 surrounded by zeros, pass one clears the eight
				// outer pixels and pass two clears the center.
				for(j=0; (j<8) && !ifTurnedOff; j++)
					{
					if(work[rcoff+offsets[j]]==0)
						{
						outras[rcoff]=off;
						ifTurnedOff=true;
						nturnedoff++;
						}
					}
				if(!ifTurnedOff) outras[rcoff]=work[rcoff];
				}
			else outras[rcoff]=off;
			} // next col
		} // next row
	//fill boundaries of outras directly from work...
	for(i=0; i<incols; i++)	
		{
		outras[i] =work[i];
		}
	for(i=npix-incols; i<npix; i++)
		{
		outras[i] =work[i];
		}
	for(row=1; row<inrows; row++)
		{
		rcoff=row*incols;
		outras[rcoff]=work[rcoff];
		outras[rcoff-1]=work[rcoff-1];
		}
	// Work only needs refreshing when another pass will read it.
	if((--iter8)>0) 
		{
		for(i=0; i<npix; i++)
			{
			work[i]=outras[i];
			}
		}
	} // end while iter8>0
return true;
}

}
