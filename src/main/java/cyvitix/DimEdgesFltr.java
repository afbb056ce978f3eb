/*
 * Builds a neighbor-count brightness map of a raster over iter8 passes. Each interior pixel at or
 * above the threshold becomes bright[n], where n counts how many of its eight neighbors are at or
 * above the threshold, and every other interior pixel becomes zero. Each pass reads the private
 * work copy and writes outras, which becomes the input of the next pass, so edge pixels dim and
 * eventually drop out. Border pixels are taken from inras on every pass.
 */
package cyvitix;

class DimEdgesFltr
{
SegmenterNode nd=null;

/**
 * Scratch copy of the raster read in the current pass; it is kept between calls and reallocated by
 * makeWork only when the dimensions change.
 */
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

public DimEdgesFltr(SegmenterNode nd)
{ this.nd=nd; }

public void tellWhatYouDo()
{
SegmenterNode.talk("");
SegmenterNode.talk("The DimEdgesFltr has a single raster as input and two parameter, 'Thresh' & iter8'.");
SegmenterNode.talk("For each pixel, the output is zero if the input pixel is < Thresh.");
SegmenterNode.talk("When the input pixel >= Thresh, then the output brightness is proportional to the number");
SegmenterNode.talk("neighbors that pixel has with values exceeding Thresh, accoding to the following recipe:");
SegmenterNode.talk("#aboveThreshNeighbors->  0    1    2    3    4    5    6    7    8");
SegmenterNode.talk("output brightness->      0    32   64   96  128  160  192  224  255");
SegmenterNode.talk("");
SegmenterNode.talk("The DimEdgesFltr performs iter8 successive iterations of this process.");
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
int[] offsets={-1-incols,-incols,-incols+1,-1,1,incols-1,incols,incols+1};
// Indexed by neighbor count 0..8. With thresh 100, a pixel with three qualifying neighbors gets
// 96, which falls below thresh on the next pass and is then cleared.
short[] bright={0,32,64,96,128,160,192,224,255};
short on=(short)255;
short off=(short)0;
short thresh=(short)threshint;
if(nd.diags) SegmenterNode.talk("DimEdgesFltr with threshint="+threshint+" and iter8="+iter8);
makeWork(incols,inrows);

int row;
int col;
int rcoff;
int neigh;
int i;
// initialize work from inras;
for(i=0; i<npix; i++)
	{
	work[i]=inras[i];
	}

while (iter8>0)
	{
	// fill middle of outras
	for(row=1; row<inrows-1; row++)
		{
		for(col=1; col<incols-1; col++)
			{
			rcoff=row*incols+col;
			if (work[rcoff]>0) // nothing to do if dropout
				{
				neigh=0;
				for(int j=0; j<8; j++)
					{
					if(work[rcoff+offsets[j]]>=thresh) neigh++;
					}
				if (work[rcoff]>=thresh)
					{
					outras[rcoff]=bright[neigh];
					}
				else
					{
					outras[rcoff]=0;
					}
				}
			else outras[rcoff]=0;
			} // next col
		} // next row
	//fill boundaries of outras directly from inras...
	for(i=0; i<incols; i++)	
		{
		outras[i] =inras[i]>thresh? inras[i]:(short)0;
		}
	for(i=npix-incols; i<npix; i++)
		{
		outras[i] =inras[i]>thresh? inras[i]:(short)0;
		}
	for(row=1; row<inrows; row++)
		{
		rcoff=row*incols;
		outras[rcoff]=inras[rcoff]>thresh?inras[rcoff]:(short)0;
		outras[rcoff-1]=inras[rcoff-1]>thresh?inras[rcoff-1]:(short)0;
		}
	// Copies back only when another pass follows, so outras holds the final result when the loop
	// ends.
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
