package cyvitix;

/**
 * Fills one-pixel gaps in lines by looking up each pixel's eight-neighbour pattern in a 256-entry
 * action table.
 */
class HolePatcher
{
SegmenterNode nd=null;

/**
 * Neighbour j sets bit pows2[j], so NW is 0x80 and SE is 0x01. Example: W and E on gives 0x10|0x08
 * = 24, and changes[24]=3 fills the gap.
 */
static final int [] pows2={0x80, 0x40, 0x20, 0x10, 0x8, 0x4, 0x2, 0x1};

int rasColDim=-1; //this indicates if havent done the neighOffs array yet
int [] neighOffs=new int[8]; //8 pixel offsets from current pixel to its neighbors

/**
 * On means >127 and off means <=127. The distinct values tell original pixels (220, 7) from filled
 * ones (255) and erased ones (1).
 */
short initOff=7, erasedOff=1, filledOn=0xFF, initOn=220, deepOff=5;

short [ ] workras=null; //keep around as member since repeat adjacent calls use same size as last time
int workpix=-1;

//action for each pattern of the 8 neighbors:
//0 or 2 leave the pixel alone, 1 turns an on pixel off, 3 turns an off pixel on
static final int [] changes={
	//index: 	0	 1    2    3	   4	5	 6	  7
		2,	0,	 0,	 0,	 0,	 0,	 0,	 1,
	//	8	  9    10   11   12   13   14	   15
		0,	0,	 1,	 0,	 3,	 0,	 0,	 0,
	//	16	  17   18   19   20   21   22	   23
		0,	3,	 1,	 0,	 0,	 0,	 0,	 0,
	//	24	  25   26   27   28   29   30	   31
		3,	3,	 2,	 2,	 3,	 0,	 2,	 2,
	//	32	  33   34   35   36   37   38	   39
		0,	0,	 3,	 0,	 3,	 0,	 0,	 0,
	//	40	  41   42   43   44   45   46	   47
		0,	1,	 0,	 0,	 0,	 0,	 0,   2,
	//	48	  49   50   51   52   53   54	   55
		3,	0,	 0,	 0,	 0,	 0,	 0,	  0,
	//	56	  57   58   59   60   61   62	   63
		3,	0,	 2,	 0,	 3,	 0,	 0,	  0,
	//	64	  65   66   67   68   69   70	   71
		0,	3,	 3,	 3,	 3,	 0,	 3,	  0,
	//	72	  73   74   75   76   77   78	   79
		1,	0,	 2,	 2,	 0,	 0,	 2,	  0,
	//	80	  81   82   83   84   85   86	   87
		1,	0,	 2,	 2,	 0,	 0,	 2,	  0,
	//	88	  89   90   91   92   93   94	   95
		2,	2,	 2,	 2,	 2,	 0,	 2,   2,
	//	96	  97   98   99   100  101  102  103
		0,	0,	 3,	 0,	 0,	 0,	 3,	  0,
	//	104	  105  106  107  108  109  110	111
		0,	0,	 2,	 2,	 0,	 0,	 0,	  0,
	//	112	  113  114  115  116  117  118	119
		0,	0,	 2,	 0,	 0,	 0,	 0,	  0,
	//	120	  121	122  123  124  125  126	127
		2,	0,	 2,	 2,	 0,	 0,	 0,	  2,
	//	128	  129	130  131  132  133  134	135
		0,	3,	 3,	 0,	 0,	 0,	 0,	  0,
	//	136	  137	138  139  140  141  142	143
		3,	0,	 0,	 0,	 0,	 0,	 0,	  0,
	//	144	  145	146  147  148  149  150	151
		0,	0,	 0,	 0,	 1,	 0,	 0,	  2,
	//	152	  153	154  155  156  157  158	159
		3,	3,	 2,	 0,	 0,	 0,	 0,	  0,
	//	160	  161	162  163  164  165  166	167
		0,	0,	 0,	 0,	 0,	 0,	 0,	  0,
	//	168	  169	170  171  172  173  174	175
		0,	0,	 0,	 0,	 0,	 0,	 0,	  0,
	//	176	  177	178  179  180  181  182	183
		0,	0,	 0,	 0,	 0,	 0,	 0,	  0,
	//	184	  185	186  187  188  189  190	191
		0,	0,	 0,	 0,	 0,	 0,	 0,	  0,
	//	192	  193	194  195  196  197  198	199
		0,	0,	 3,	 3,	 0,	 0,	 0,	  0,
	//	200	  201	202  203  204  205  206	207
		0,	0,	 2,	 0,	 0,	 0,	 0,	  0,
	//	208	  209	210  211  212  213  214	215
		0,	0,	 2,	 0,	 0,	 0,	 2,	  0,
	//	216	  217	218  219  220  221  222	223
		2,	0,	 2,	 0,	 0,	 0,	 2,	  2,
	//	224	  225	226  227  228  229  230	231
		1,	0,	 0,	 0,	 0,	 0,	 0,	  0,
	//	232	  233	234  235  236  237  238	239
		0,	2,	 0,	 0,	 0,	 0,	 0,	  0,
	//	240	  241	242  243  244  245  246	247
		0,	0,	 0,	 0,	 2,	 0,	 0,	  0,
	//	248	  249	250  251  252  253  254	255
		2,	0,	 2,	 2,	 0,	 0,	 2,	  2,
	};

public int processOnce(int[] whichKind, short [ ] inras, int NCOLS, int NROWS, short [ ] outras)
	{
	int npix=NCOLS*NROWS;
	// Thresholds inras in place, so the caller's input array is overwritten.
	for(int i=0; i<npix; i++) //threshold the input to on/off levels
		{
		if(inras[i]>127) inras[i]=initOn; else inras[i]=initOff;
		}
	int pixelsChanged=applyEightPointPatternFilter(inras,outras,NCOLS,NROWS,whichKind);
	return pixelsChanged;
	}

//runs through all interior pixels, looks up the action for each neighbor pattern and applies it
public int applyEightPointPatternFilter(short[] fromras, short[] toras, int ncols, int nrows, int[] doWhat)
	{
	int numChanged=0;
	// The offsets depend only on the row width, so they are rebuilt only when ncols changes.
	if(rasColDim!=ncols) //load offsets in the order of the bits of the pattern index
		{
		talk(new StringBuffer("new GapFill raster size with ").append(ncols).append(" columns and ").append(nrows).append(" rows.").toString());
		rasColDim=ncols; //redone only when the raster width changes
		neighOffs[0]=-ncols-1; //northwesternmost pixel
		neighOffs[1]=-ncols;
		neighOffs[2]=-ncols+1;
		neighOffs[3]=-1; //west pixel
		neighOffs[4]=1; //east pixel
		neighOffs[5]=ncols-1; //southwest
		neighOffs[6]=ncols;
		neighOffs[7]=ncols+1; //southeasternmost pixel
		}

	// Border rows and columns are never written in toras and keep whatever toras already held.
	for ( int row=1; row<nrows-1; ++row)
		{
		for (int col=1; col<ncols-1; ++col)
			{
			int pixoff=row*ncols+col; //current pixel, surrounded by its 8 neigbors
			int patrn=0; //one bit for each neighbor that is on
			
			for(int j=0; j<8; j++)
				{ if(fromras[pixoff+neighOffs[j]]>127) patrn |= pows2[j]; } 

			int act;
			if( (act=doWhat[patrn])==2 || act==0) //look at codes for actions
				{
				toras[pixoff]=fromras[pixoff]; //leave pixel unchanged
				continue; 
				}
			if(act==1)
				{
				if(fromras[pixoff]>127) //only an on pixel can be turned off
					{ toras[pixoff]=erasedOff;
					++numChanged;
					}
				else toras[pixoff]=fromras[pixoff];
				continue;
				}
			if(act==3)
				{
				if(fromras[pixoff]>127) toras[pixoff]=fromras[pixoff];
				else
					{
					toras[pixoff]=filledOn;
					++numChanged;
					}
				continue;
				}
			}//end of for col loop
		}//end of for row loop
	return numChanged;
	}//end of applyEightPointPatternFilter()

/**
 * Passes alternate between workras and outras. An odd iter8 returns right after writing outras.
 * Otherwise the result ends in workras and is copied out. iter8=0 just copies inras. Always
 * returns true.
 */
public boolean doit(short [ ] inras, int NCOLS, int NROWS, int iter8, short [ ] outras)
	{
	int i;
	int npix=NCOLS*NROWS;
	boolean ngh[]=new boolean[14];
	if(workpix!=npix)
		{
		workras=new short[npix];
		workpix=npix;
		}
	// Working on a copy keeps processOnce's in-place thresholding off the caller's inras.
	for( i=0; i<npix; i++)
		{
		workras[i]=inras[i];
		outras[i]=inras[i];
		}
	if(iter8<0) iter8=256; //negative means use many iterations
	while(iter8>0)
		{
		processOnce(changes, workras    , NCOLS, NROWS, outras   );
		--iter8;
		if(iter8<=0) return true;
		processOnce(changes, outras, NCOLS, NROWS, workras);
		--iter8;
		}
	for(i=0; i<npix; i++)
		{
		outras[i]=workras[i];
		}
	return true;
	}

public void tellWhatYouDo()
	{
	SegmenterNode.talk("");
	SegmenterNode.talk("The gapFill filter has one parameters, iter8, which tells how many");
	SegmenterNode.talk("successive iterations to perform.");
	SegmenterNode.talk("It fills in pixels which appear to be holes in lines according to");
	SegmenterNode.talk("the following recipe: index the 8 neighbors of a typical pixel like this");
	SegmenterNode.talk("6\t7\t8      If the central pixel is off, then we turn it on (to 255)");
	SegmenterNode.talk("5\t\t1      if it has exactly any of these two neighbors 'on':");
	SegmenterNode.talk("4\t3\t2      1&5, 2&6, 3&7, 4&8, 1&4, 2&5, 3&6, 4&7, 5&8, 1&6, 2&7, 3&8");
	SegmenterNode.talk("We also turn on the central pixel if has exactly three neighbors on,");
	SegmenterNode.talk("EXCEPT the following three neighbors patterns:");
	SegmenterNode.talk("1&2&8, 1&2&3, 1&7&8, 2&3&4, 3&4&5, 4&5&6, 5&6&7, 6&7&8.");
	SegmenterNode.talk("");
	SegmenterNode.talk("A pixel with 0, 1, or more than three neighbors on is left alone.");
	}

static void talk(String stg)
	{
	System.out.println(stg);
	}

public HolePatcher(SegmenterNode nd) { this.nd=nd; }

} //end of class HolePatcher
