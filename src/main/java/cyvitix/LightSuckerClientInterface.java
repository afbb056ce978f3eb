package cyvitix;

import java.util.Date;

/**
 * Every forwarding method relays to the parent Deconvolver. After sepuku, parent is null, and each
 * of these calls throws NullPointerException.
 */
class LightSuckerClientInterface
//===============================
{
Deconvolver parent;
boolean ifdead=false;
int beat=2000;
public LightSuckerClientInterface(Deconvolver parent)
{
this.parent=parent;
ifdead=false;
talk("LightSuckerClientInterface Constructor makes another one...");
}
public void sepuku()
{
parent=null;
ifdead=true;
}

private long timeNow()
		{
		long milliSecondsElapsedSince = (new Date ()).getTime();		
		// Date.getTime gives milliseconds since the epoch, so this returns whole seconds.
		return milliSecondsElapsedSince/1000;
		}
	private void report2(String stg)
	{
			parent.statusReport(stg);
			parent.report2(stg);
	}
	/**
	 * The synchronized methods lock this object, so clients sharing one interface reach the parent
	 * one call at a time.
	 */
	public synchronized void DSDreport(String stg, String uniqueID)
	{
		parent.DSDreport(stg, uniqueID);
	}
	public synchronized void report1(String stg, String uniqueID)
	{
		report2(uniqueID+"->");
		parent.report1(stg);
	}

public synchronized void recordLightLeakedFromSection(int deconSectNum, float leaksum[], int deconSectStatus, String uniqueID)
{
//---------------------------------------------------------
	report2(uniqueID+"->recordLightLeakedFromSection("+deconSectNum+")");
	parent.logtalk(uniqueID+"->recordLightLeakedFromSection("+deconSectNum+")");
	parent.recordLightLeakedFromSection(deconSectNum, leaksum, deconSectStatus );
}
public synchronized int[] getAssignedSectionsToDeconvolve(String uniqueID)
{
	report2(uniqueID+"->getListOfSectionsToDeconvolve()");
	int [] answer= parent.getListOfSectionsToDeconvolve();
	if(answer==null)
		parent.logtalk("LightSuckerClientInterface.getAssignedSectionsToDeconvolve() from "+uniqueID+" returns null");
	else
		parent.logtalk("LightSuckerClientInterface.getAssignedSectionsToDeconvolve() from "+uniqueID+" returns list of "+answer[0]+" sections.");
	return answer;
}


// Not synchronized: a new client asks for this while the Deconvolver, which the other clients
// wait on from inside this object's lock, is held by the caller.
public PSFdata getPSFData(String uniqueID)
{
report2(uniqueID+"->");
return parent.DPSF.copyData();
}

public synchronized boolean isGameOver(String uniqueID)
{
	return parent.isGameOver();
}

public synchronized int getNiceSleep(String uniqueID)
{
	// This is one more than the parent's value, so a parent value of 0 gives a 1 ms sleep.
	return 1+parent.nicesleep;
}

public synchronized int getSectsInStack(String uniqueID)
{// a fixed parameter 
	report2(uniqueID+"->getSectsInStack()");
	return parent.sectsInStack;
}
public synchronized double getNoGlow(String uniqueID)
{
	return parent.getNoGlow();
}
/**
 * The flag is returned as 1 or 0 rather than as a boolean.
 */
public synchronized int ifPaused(String uniqueID)
{
	if(parent.ifPaused)return 1;
	return 0;
}
public synchronized int[] getSectionParams(int whichSection, String uniqueID)
{// returns the parameters of the section, width & height first
	report2(uniqueID+"->getSectionParams("+whichSection+")");
	return parent.getSectionParams(whichSection);
}
public double getMainParameter(String uniqueID)
{
	report2(uniqueID+"->getMainParameter()");
	return parent.mainParameter;
}
public synchronized void copyOrigSect(int whichSection, float aray[], String uniqueID)
{
	report2(uniqueID+"->copyOrigSect("+whichSection+")");
	parent.copyOrigSect(whichSection, aray);
}
public synchronized void copyLeaksum(int whichSection, float aray[], String uniqueID)
{
	report2(uniqueID+"->copyLeaksum("+whichSection+")");
	parent.copyLeaksum(whichSection, aray);
}

/**
 * Element i goes to slot i+1, filled from the end. For example, {1.5f, 2f} becomes [2, bits(1.5f),
 * bits(2f)], and an empty array becomes [0].
 */
private synchronized int[] floatArrayToIntArray(float flo[])
//----------------------------------------------------------
// Each float in an array of floats is converted to an int by *float*ToIntBits()
// an int is prefixed to the array telling the number of elements in the array
// or the number of floats that originated the returned array of int.
{
int len=flo.length;
int retn[]= new int[len+1];
retn[0]=len;
while(len>0)
	{
	retn[len]=Float.floatToIntBits(flo[len-1]);
	len--;}
return retn;
}
private synchronized float[] floatArrayFromIntArray(int inaray[])
//---------------------------------------------------------
// converts an int-array which came from an earlier *float*ToIntBits()
// prefix first element on the array with an int that specifies the
// number of elements in the array
{
	// The prefix is not checked against inaray.length, so the array must hold at least inaray[0]+1
	// elements.
	int len=inaray[0];
	float retn[]= new float[len];
	for(int i=0; i <len; i++)
	retn[i]=Float.intBitsToFloat(inaray[1+i]);
	return retn;
}
private synchronized int[] oneDoubleToIntBits(double dbl)
//--------------------------------------------------------
{
	int retn[]= new int[2];
	retn[0]= 1;
	// The double is narrowed to float, so a round trip keeps only float precision.
	retn[1]=Float.floatToIntBits((float)dbl);
	return retn;
}
private synchronized double oneDoubleFromIntArray(int[] inaray)
//----------------------------------------------------
{
	// Only element 1 is read, and the count in element 0 is ignored.
	return Float.intBitsToFloat(inaray[1]);
}
private synchronized int[] intArrayToIntArray(int nums[])
//---------------------------------------------------------
// The ints are copied to a new array, and an int is prefixed to it
// telling the number of elements that were copied.
{
int len=nums.length;
int retn[]= new int[len+1];
retn[0]=len;
while(len>0)
	{
	retn[len]=nums[len-1];
	len--;}
return retn;
}
private synchronized int[] intArrayFromIntArray(int inaray[])
//---------------------------------------------------------
// removes the prefix element and copies the rest of the elements to a new int-array.
{
	int len=inaray[0];
	int retn[]= new int[len];
	for(int i=0; i <len; i++)
	retn[i]=inaray[1+i];
	return retn;
}
static synchronized void talk(String stg){
System.out.println(stg);
}

}
