package cyvitix;

class EightPtFilter
{
static final int []pows2={128,64,32,16,8,4,2,1};
int rasColDim=-1;		// if this changes, re-set the neighOffs[]
int[] neighOffs=new int[8];
static final short initOff=0;
static final short erasedOff=0;
static final short filledOn=255;
static final short initOn=255;

/**
* applies a filter to turn a target pixel on or off depending on a
* pattern built from its 8 immediate neighbors, and a given directive
* in doWhat to erase and/or fill.
*<xmp>
*
* --------------------------------
*      Each neighbor brighter than 127 contributes its value to the
*      pattern, arranged around the central pixel (*) like this:
*
*      128  64  32
*       16   *   8
*        4   2   1
*
*      Only interior pixels are processed; the outer border of toras
*      is not written.
*
* --------------------------------
*
*</xmp>
*
* @param   fromras     a short[] of brightness values
* @param   toras      a short[] to hold the output
* @param   ncols        the # of raster columns
* @param   nrows   	 the # of raster rows 
* @param   doWhat     the directive for each of the 256 patterns
* @return  the number of pixels changed
*/
public int applyEightPointPatternFilter(
short[] fromras,
short[] toras,
int ncols,
int nrows,
int[] doWhat
)
{
int col;
int row;
int pixoff;	// row-column pixel offset
int patrn;		// the filter pattern

int act;
int j;
int numChanged=0;

if(rasColDim!=ncols)
	{
	talk("new GapFill raster size with "+ncols+" columns and "+nrows+" rows.");
	rasColDim=ncols;
	
	// neighbor offsets in the order of pows2: top row, middle row, bottom row

	neighOffs[0]=-ncols-1;
	neighOffs[1]=-ncols;
	neighOffs[2]=-ncols+1;
	neighOffs[3]=-1;
	neighOffs[4]=1;
	neighOffs[5]=ncols-1;
	neighOffs[6]=ncols;
	neighOffs[7]=ncols+1;
	}

// fill toras in the middle
for(row=1; row<nrows-1; row++)
	{
	for(col=1; col<ncols-1; col++)
		{
		pixoff=row*ncols+col;
		patrn=0;
		for(j=0; j<8; j++)
			{
			if (fromras[pixoff+neighOffs[j]] >127) 
				{
				patrn|=pows2[j];
				}
			}
		
//The doWhat vocabulary is...
//		0 or 2	copy the pixel unchanged
//		1		erase the central pixel if it is on
//		3		fill the central pixel if it is off
//
		// so, having obtained the directive for the incoming pattern
		if(((act=doWhat[patrn])==2) || (act==0))
			{
			toras[pixoff]=fromras[pixoff];
			}
		else if(act==1)
			{
			if(fromras[pixoff] >127) 
				{
				toras[pixoff]=erasedOff;
				numChanged++;
				}
			else toras[pixoff]=fromras[pixoff];
			}
		else if(act==3)
			{
			if(fromras[pixoff] >127) 
				{
				toras[pixoff]=fromras[pixoff];
				}
			else 
				{
				toras[pixoff]=filledOn;
				numChanged++;
				}
			}			
		} // next col
	} // next row
return numChanged;
}

public boolean[] getStatesFromInt(int ipt, boolean isCenterCellOn)
{
int k=128;
boolean[] onoff=new boolean[9];
	for(int i=0; i<9; i++)
		{
		if (i==4)
			{
			onoff[i]=isCenterCellOn;
			}
		else
			{
			onoff[i]=(ipt&k) !=0;
			k/=2;
			}
		}
return onoff;
}	

public void typePats(int[] thePats)
{
int fillpatrow=0;
int fillpatcol=0;
int erasepatrow=0;
int erasepatcol=0;

int i;
int j;

int[][] fillpats=new int[12][25];
int[][] erasepats=new int[12][25];

for(int index=0; index<256; index++)
	{
	i=thePats[index];
	if(i==1) // all patterns for which we erase the central pixel
		{
		erasepats[erasepatrow][erasepatcol]=index;
		erasepatcol++;
		if(erasepatcol>24)
			{
			erasepatcol=0;
			erasepatrow++;
			}
		}
	if(i==3) // all patterns for which we fill the central pixel
		{
		fillpats[fillpatrow][fillpatcol]=index;
		fillpatcol++;
		if(fillpatcol>24)
			{
			fillpatcol=0;
			fillpatrow++;
			}
		}
	} // next index

if((fillpatrow>0) || (fillpatcol>0))
	{
	talk("Patterns for which central pixel is filled...");
	for(i=0; i<=fillpatrow; i++)
		{
		if(i==fillpatrow) j=fillpatcol;
		else j=25;
		drawpats(fillpats[i],j,"#");
		}
	}
	
if((erasepatrow>0) || (erasepatcol>0))
	{
	talk("Patterns for which central pixel is erased...");
	for(i=0; i<=erasepatrow; i++)
		{
		if(i==erasepatrow) j=erasepatcol;
		else j=25;
		drawpats(erasepats[i],j,"-");
		}
	}
}

private void drawpats(int[] pats, int ncols, String centr)
{
boolean[] states;
String top="";
String mid="";
String bot="";
for(int i=0; i<ncols; i++)
	{
	states=getStatesFromInt(pats[i],false);
	top=top+(states[0]? "*":"'");
	top=top+(states[1]? "*":"'");
	top=top+(states[2]? "*":"'")+"  ";
	mid=mid+(states[3]? "*":"'");
	mid=mid+centr;
	mid=mid+(states[5]? "*":"'")+"  ";
	bot=bot+(states[6]? "*":"'");
	bot=bot+(states[7]? "*":"'");
	bot=bot+(states[8]? "*":"'")+"  ";
	}
talk(top);
talk(mid);
talk(bot);
talk("  ");
}

/**
* one way in which we communicate with the outside world
*
* @param stg   an argument string to be printed at the terminal
* accompanied by a line terminator
*
*/
static void talk(String stg)
{
System.out.println(stg);
}
}
