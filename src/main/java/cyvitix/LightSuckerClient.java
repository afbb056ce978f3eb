package cyvitix;

/**
 * Each instance runs on its own thread, started by the constructor. It takes assignments until
 * none remain, then polls for the next one every 2 seconds.
 */
class LightSuckerClient implements Runnable
//
// An instance of LightSuckerClient is like an adding machine.

// When operating it is given a few deconSections for collecting light
// and examines every leakingSection near them.  The light leaked
// from each of the leakingSections into the deconSections is accumulated
// in the leaksum array of each deconSection.  When the leakingSections are
// exhausted, the collected light is handed back to the Deconvolver.

{
	double noglow=1.0;
LeakedLight 	leakingSection=null;
LeakedLight deconSection[]=null;
int numSectionsToDeconvolve=-1;
ConvolverInterface		ConFace;
PSFdata				PSFD;
int nicesleep;
double mainParameter;
int leaksectnum;
int nSectsUp;
int nSectsDown;
String taskList="[]";
int deconSectNum[];
int rgbchan=0;
int npix;
int numDeconvolutionIterations;
int raswidth;
int rasheight;

boolean sectionNeeded[];
int sectsInStack;

Thread unleakThread=null;
String uniqueID="123";

// gatherLightOriginal() and gatherLightImproved() are earlier versions of
// the light collection done by gatherLight(), which is the one run() uses.


public LightSuckerClient(LightSuckerClientInterface LSCI, String uniqueID)
{
	this.uniqueID=uniqueID;
	ConFace= new ConvolverInterface(LSCI, uniqueID);
	PSFD=ConFace.getPSFData();

	// start() comes last, so that ConFace and PSFD are set before run() reads them.
	start();
}
public void sepuku()
{
	// The thread is stopped before the sections are released, so no gatherLight pass runs on
	// sections that are being torn down.
	stop();
	if(leakingSection!=null)leakingSection.sepuku();
	leakingSection=null;

	if(deconSection!=null)
	{
	for(int i=0; i<numSectionsToDeconvolve;i++)
		{
		if(deconSection[i]!=null)deconSection[i].sepuku();
		deconSection[i]=null;
		}
	}
	deconSection=null;
	ConFace.sepuku();
	ConFace=null;
}
	public void start()
	{
	// A Thread can be started only once. A second start() without stop() in between reaches
	// Thread.start on a thread that has already been started.
	if(unleakThread==null) unleakThread= new Thread(this);
	unleakThread.start();
	}
	public void stop()
	{
	if(unleakThread!=null) unleakThread.stop();
	unleakThread=null;
	}
	
private boolean getNextAssignment()
//---------------------------------
{
	if(ConFace.isGameOver())sepuku();
	int task[]=ConFace.getAssignedSectionsToDeconvolve();
	if(task==null) return false;
	// task[0] is the section count, and task[1] through task[count] are the section numbers.
	numSectionsToDeconvolve=task[0];
	deconSectNum= new int[numSectionsToDeconvolve];
	deconSection= new LeakedLight[numSectionsToDeconvolve];
	nSectsUp= PSFD.nSectsUp;
	nSectsDown= PSFD.nSectsDown;
	
	String stg=" gets assignment to deconvolve "+numSectionsToDeconvolve+" sections ";
	for(taskList="[";;)
		{
		for(int i=0; i<numSectionsToDeconvolve;i++)
			{
			deconSectNum[i]=task[1+i];
			taskList+=" "+task[1+i];
			// Only origSect is fetched. leaksum is zeroed next so that light gathered from every
			// leaking section accumulates from zero.
			deconSection[i]= fetchASection(deconSectNum[i], true /*get origSect too*/,false);
			deconSection[i].zeroLeaksum();
			}
			taskList+="]";
			break;
		}
		ConFace.report1(uniqueID+"-> "+stg);
		ConFace.DSDreport(stg+taskList);
		
//=================================================================
// mark every section whose light can leak into one of the assigned sections
//=================================================================
	sectsInStack=ConFace.getSectsInStack();
sectionNeeded= new boolean[sectsInStack];
int leakSectLow, leakSectHi;
for (int i=0;i< sectsInStack;i++)sectionNeeded[i]=false;
for(int i=0; i<numSectionsToDeconvolve;i++)
{
		// The leaking range runs from nSectsUp-1 sections above to nSectsDown-1 below, clamped to
		// the stack. For example, with section 5, nSectsUp 3 and nSectsDown 2, sections 3 through
		// 6 are marked. This matches the iz limits used in gatherLight.
		leakSectLow=1+deconSectNum[i]-nSectsUp;
		if(leakSectLow<0)leakSectLow=0;
		leakSectHi=deconSectNum[i]+nSectsDown-1;
		if(leakSectHi>=sectsInStack)leakSectHi=sectsInStack-1;
		for(int j=leakSectLow;j<=leakSectHi;j++)
			{
			sectionNeeded[j]=true;
			}

}
return true;
}
private int nextLeakingSection(){
// Returns the lowest marked section and clears its mark, so each section leaks only once per
// assignment. It returns -1 when none is left.
for (int i=0;i< sectsInStack;i++)if(sectionNeeded[i]) {sectionNeeded[i]=false; return i;}
return -1;
}
public void gatherLightOriginal()
//--------------------------------
{
        int dlx[]= null, dly[]= null; double gl[]= null;
		int numpoints; int iz;
		double lightRemoved=0.0;
		leakingSection= fetchASection(leaksectnum, true, false);
		for(int k=0; k < numSectionsToDeconvolve; k++)
		{
			// iz is negative when the leaking section lies above the decon section, and then the
			// up tables are indexed by its magnitude. For example, leaking section 3 into section
			// 5 gives iz=-2, which uses delxZup[2].
			iz= leaksectnum-deconSectNum[k];
			float sumlight[]=deconSection[k].leaksum;

			if(iz<0)
				{
				iz=-iz;
				if(iz < nSectsUp) 
					{
					numpoints=PSFD.numPtsInUpSects[iz];
					dlx =PSFD.delxZup[iz];
					dly =PSFD.delyZup[iz];
					gl  =PSFD.glowZup[iz];
					}
				else numpoints=0;
				}
			else	// iz >= 0
				{
				if(iz < nSectsDown) 
					{
					numpoints= PSFD.numPtsInDownSects[iz];
					dlx =PSFD.delxZdown[iz];
					dly =PSFD.delyZdown[iz];
					gl  =PSFD.glowZdown[iz];
					}
				else numpoints=0;
				}
		// Sections beyond the PSF reach contribute nothing and skip the sleep.
		if(numpoints>0)
			{
			int col, row, i,i1, x,y;
			ConFace.DSDreport("computing light that leaked from sect "+leaksectnum+" into sect "+deconSectNum[k]+", taskList="+taskList);
			
			double theglow;
			noglow= ConFace.getNoGlow();
if(iz!=0)
{
			for(row=0;row < rasheight;row++)
			for(col=0;col < raswidth; col++)
				if((theglow= (double)leakingSection.origSect[row*raswidth+col])>noglow)
					{
					theglow/= (100000.0*PSFD.numXYZpoints);// correct for cube of psf normalization
					for(i=0;i<numpoints;i++)
					if( (x= col+dlx[i])>=0 && x < raswidth && 
 					    (y= row+dly[i])>=0 && y < rasheight )
						{
						i1= y*raswidth+x;
						sumlight[i1]+= gl[i]*theglow;
						}
					}
}
else
{//in the leaking section itself, skip points in the leaking pixel's own row or column
			for(row=0;row < rasheight;row++)
			for(col=0;col < raswidth; col++)
				if((theglow= (double)leakingSection.origSect[row*raswidth+col])>noglow)
					{
						theglow/= (100000.0*PSFD.numXYZpoints);// correct for cube of psf normalization
					for(i=0;i<numpoints;i++)
					if( (x= col+dlx[i])>=0 && x < raswidth && 
							(y= row+dly[i])>=0 && y < rasheight &&
							x!=col && y!=row)
						{
						i1= y*raswidth+x;
						sumlight[i1]+= gl[i]*theglow;
						}
					}
}
try{
	Thread.sleep(nicesleep);
	}
			catch(InterruptedException e){}
			}
		}

		leakingSection.sepuku(); leakingSection=null;

}
public void gatherLightImproved ()
	{
/*====================================
  Accumulates the leaked light into an array which is a little bit taller
  and wider than the image (origSect), so the inner loop needs no bounds
  checks, and then copies from that array to the leakSum, picking the
  subset that is inside the original.
//==================================*/
			
        int dlx[]= null, dly[]= null;  double lightRemoved=0.0; double eentz=1.0/(100000.0 * PSFD.numXYZpoints);
		double gl[]= null;
		int numpoints, iz;
		
int overrows= rasheight+ PSFD.sectionPicDimension;//padded by the size of the PSF
int overcols= raswidth+ PSFD.sectionPicDimension;
int overnpix;
	overnpix=overrows*overcols;
	float sumlight[]= new float[overnpix];

int overoffset = -overcols* PSFD.miny - PSFD.minx;//position of the raster origin inside the padded array
//==================================/
		boolean ifFirstPass=true;
		leakingSection= fetchASection(leaksectnum, true, false);
		for(int k=0; k < numSectionsToDeconvolve; k++)
		{
			iz= leaksectnum-deconSectNum[k];
			int i;
			for(i=0; i < overnpix; i++)sumlight[i]=0.0f;
			nicesleep= ConFace.getNiceSleep();
//================================
			if(iz<0)
				{
				iz=-iz;
				if(iz < nSectsUp) 
					{
					numpoints=PSFD.numPtsInUpSects[iz];
					dlx =PSFD.delxZup[iz];
					dly =PSFD.delyZup[iz];
					gl  =PSFD.glowZup[iz];
					}
				else numpoints=0;
				}
			else	// iz >= 0
				{
				if(iz < nSectsDown) 
					{
					numpoints= PSFD.numPtsInDownSects[iz];
					dlx =PSFD.delxZdown[iz];
					dly =PSFD.delyZdown[iz];
					gl  =PSFD.glowZdown[iz];
					}
				else numpoints=0;
				}
//================================
			if(numpoints>0)
				{
				ConFace.DSDreport("computing light that leaked from sect "+leaksectnum+" into sect "+deconSectNum[k]+", taskList="+taskList);
	int row, i1,x,y;
	int col;	
	int rowoff, overoff;
	
	double theglow;
			noglow= ConFace.getNoGlow();
if(iz!=0)
{
			for(row=0;row < rasheight;row++)
			{
			rowoff=row*raswidth;
			for(col=0;col < raswidth; col++)
				if((theglow= (double)leakingSection.origSect[rowoff+col])>noglow)
					{
					theglow=eentz*theglow;//includes adjustment for cube of psf normalization power

					for(i=0;i<numpoints;i++)
						{			
						i1= overoffset+ (row+dly[i])*overcols + col + dlx[i];
						sumlight[i1]+= gl[i]*theglow;//double variable is converted back to single-float for insertion
						}
					}
				}
			}
else
{//in the leaking section itself, skip points in the leaking pixel's own row or column
			for(row=0;row < rasheight;row++)
			{
			rowoff= row*raswidth;
			for(col=0;col < raswidth; col++)
				if((theglow= (double)leakingSection.origSect[rowoff+col])>noglow)
					{
					theglow=eentz*theglow;//includes adjustment for cube of psf normalization power
					for(i=0;i<numpoints;i++)
						{
						 if((x= col+dlx[i])!=col && (y= row+dly[i])!=row )
						{
						i1= overoffset+ y*overcols + x;
						sumlight[i1]+= gl[i]*theglow;
						}
					}
				}
			}
}

//================================		
// Transfer region of interest only to leakSum array.
float collector[]=deconSection[k].leaksum;
for(row=0; row< rasheight; row++){
		rowoff=row*raswidth;
		overoff= overoffset+ row*overcols;
		for(col=0; col < raswidth; col++){
				i= rowoff+col;
				collector[i]+= sumlight[overoff+col];
				}
		}
//================================/
try{
	Thread.sleep(nicesleep);
	}
			catch(InterruptedException e){}
}


		}//k

		leakingSection.sepuku(); leakingSection=null;

	}//gatherLightImproved
public void gatherLight ()
	{
/*====================================
  Accumulates the leaked light into an array which is a little bit taller
  and wider than the image (origSect), so the inner loop needs no bounds
  checks, and then copies from that array to the leakSum, picking the
  subset that is inside the original.
//==================================*/
			
        int dlx[]= null, dly[]= null;  double lightRemoved=0.0; double eentz=1.0/(100000.0 * PSFD.numXYZpoints);
		double gl[]= null;
		int numpoints, iz;
		
// The padded size comes from raswidth and rasheight as set by the most recent fetchASection. This
// is read before the leaking section is fetched, so all sections must share one raster size.
int overrows= rasheight+ PSFD.sectionPicDimension;//padded by the size of the PSF
int overcols= raswidth+ PSFD.sectionPicDimension;
int overnpix=overrows*overcols;
	float sumlight[]= new float[overnpix];

// overoffset places raster pixel (0,0) so that the most negative PSF offsets land at index 0. For
// example, with miny=-2, minx=-3 and overcols=20, overoffset is 43, and pixel (0,0) with dly=-2
// and dlx=-3 maps to 43-40-3=0.
int overoffset = -overcols* PSFD.miny - PSFD.minx;//position of the raster origin inside the padded array
//==================================/
		boolean ifFirstPass=true;
		leakingSection= fetchASection(leaksectnum, true, false);
		for(int k=0; k < numSectionsToDeconvolve; k++)
		{
			iz= leaksectnum-deconSectNum[k];
			int i;
			// The one padded array is reused for every deconSection, so it must be cleared for
			// each k.
			for(i=0; i < overnpix; i++)sumlight[i]=0.0f;
			// nicesleep and noglow are reread on each pass, so changes made while running take
			// effect at the next section.
			nicesleep= ConFace.getNiceSleep();
//================================
			if(iz<0)
				{
				iz=-iz;
				if(iz < nSectsUp) 
					{
					numpoints=PSFD.numPtsInUpSects[iz];
					dlx =PSFD.delxZup[iz];
					dly =PSFD.delyZup[iz];
					gl  =PSFD.glowZup[iz];
					}
				else numpoints=0;
				}
			else	// iz >= 0
				{
				if(iz < nSectsDown) 
					{
					numpoints= PSFD.numPtsInDownSects[iz];
					dlx =PSFD.delxZdown[iz];
					dly =PSFD.delyZdown[iz];
					gl  =PSFD.glowZdown[iz];
					}
				else numpoints=0;
				}
//================================
			if(numpoints>0)
				{
				ConFace.DSDreport("computing light that leaked from sect "+leaksectnum+" into sect "+deconSectNum[k]+", taskList="+taskList);
	int row, i1;
	int col;	
	int rowoff, overoff;
	
	double theglow;
			noglow= ConFace.getNoGlow();
//light is also put into the section's own pixel location
			for(row=0;row < rasheight;row++)
			{
			rowoff=row*raswidth;
			for(col=0;col < raswidth; col++)
				if((theglow= (double)leakingSection.origSect[rowoff+col])>noglow)
					{
					theglow=eentz*theglow;//includes adjustment for cube of psf normalization power

					for(i=0;i<numpoints;i++)
						{			
						// No bounds check is made here. This relies on every dly lying at or above
						// miny and every dlx at or above minx, with the PSF span fitting within
						// sectionPicDimension.
						i1= overoffset+ (row+dly[i])*overcols + col + dlx[i];
						sumlight[i1]+= gl[i]*theglow;//double variable is converted back to single-float for insertion
						}
					}
				}

//================================		
// Transfer region of interest only to leakSum array.
float collector[]=deconSection[k].leaksum;
for(row=0; row< rasheight; row++){
		rowoff=row*raswidth;
		overoff= overoffset+ row*overcols;
		for(col=0; col < raswidth; col++){
				i= rowoff+col;
				// The row stride differs between the two arrays: raswidth here and overcols in the
				// padded array. Light that fell in the padding, outside the raster, is dropped.
				collector[i]+= sumlight[overoff+col];
				}
		}
//================================/
try{
	Thread.sleep(nicesleep);
	}
			catch(InterruptedException e){}
}


		}//k

		// The leaking section is released after all decon sections have used it, so its origSect
		// is fetched once per leaking section.
		leakingSection.sepuku(); leakingSection=null;

	}//gatherLight




public void run()
//----------------
	{
    while(true)
    {
		while(getNextAssignment())
		{
			ConFace.DSDreport("got assignment to operate on "+numSectionsToDeconvolve+" sections");
			
			while ((leaksectnum=nextLeakingSection()) >= 0)
			{
				// The pause is checked before each leaking section, so a pause takes effect
				// between gatherLight passes, never inside one.
				while(ConFace.ifPaused())
					{
					ConFace.DSDreport(uniqueID+" paused tasklist="+taskList);
					talk(uniqueID+"paused tasklist="+taskList);
					try{Thread.sleep(2000);}catch(InterruptedException e){}
					}
			gatherLight();	//fill the appropriate LeakedLight objects with sections of light
				try{
					Thread.sleep(nicesleep);
					}
					catch(InterruptedException e){}
			}//loop over the leaking sections

			// Results are held back until the pause ends.
			while(ConFace.ifPaused())
					{
					talk(uniqueID+"sleeping through pause mode");
					try{Thread.sleep(2000);}catch(InterruptedException e){}
					}

			
			ConFace.DSDreport("returning leaksum arrays for sections "+taskList);
			talk(uniqueID+"returning leaksum arrays for sections "+taskList);
		
			for(int k=0; k<numSectionsToDeconvolve;k++)
			{
				// Status 2 is set before handing back, and the Deconvolver receives it along with
				// the leaksum.
				deconSection[k].status = 2;
				talk(uniqueID+"--->returnLeaksumToDeconvolver("+k+")");
				returnLeaksumToDeconvolver(k);
				// The section is released only after its leaksum has been handed back.
				deconSection[k].sepuku();
				deconSection[k]=null;
			}
			deconSection=null;
			// -1 marks that no assignment is held.
			numSectionsToDeconvolve=-1;
try{
	Thread.sleep(nicesleep);
	}
			catch(InterruptedException e){}
			talk(uniqueID+"--->termination of one pass through endless loop");
		}//getNextAssignment

		ConFace.DSDreport("awaiting next task");

	try{
	Thread.sleep(2000);
	}catch(InterruptedException e){}
			talk(uniqueID+"-->  awaiting next task");
	}

 	}

 private LeakedLight fetchASection(int whichSection, boolean ifGetOrigSection, boolean ifGetLeaksum)
//-----------------------------------------------------------------------------------------------
{

		int parms[]= ConFace.getSectionParams(whichSection);
		// parms holds width, height, rgb channel, iteration count, echoed section number and
		// status, in that order. These fields are overwritten on every fetch.
		raswidth= parms[0]; rasheight= parms[1]; rgbchan= parms[2];
		// A mismatch is only reported, and the returned section keeps the requested number.
		if(whichSection!=parms[4])talk("************* terrible mistake occured. whichSection="+whichSection+" != (parms[4] = "+parms[4]+")");
		npix= rasheight*raswidth;
		mainParameter= ConFace.getMainParameter();
		LeakedLight retn= new LeakedLight(raswidth,rasheight,whichSection,rgbchan, mainParameter);
		retn.numDeconvolutionIterations= parms[3];
		if(ifGetOrigSection)retn.origSect= ConFace.copyOrigSect(whichSection,npix);
		if(ifGetLeaksum)
			{
			retn.leaksum= ConFace.copyLeaksum(whichSection,npix);
			// status is taken from parms only when the leaksum is fetched as well.
			retn.status=parms[5];
			}
return retn;
}

private void returnLeaksumToDeconvolver( int k)
//---------------------------------------------
{
	ConFace.recordLightLeakedFromSection(deconSectNum[k], deconSection[k].leaksum, deconSection[k].status);
}
static void talk(String stg)
{
System.out.println(stg);
}
}
