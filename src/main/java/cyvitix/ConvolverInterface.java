package cyvitix;

/**
 * Forwards every request to LSCI and appends uniqueID, so the client can tell which thread is
 * calling.
 */
class ConvolverInterface
{
LightSuckerClientInterface LSCI;	//client that answers all requests

String	uniqueID="123";			//to identify whichever thread is using this

//----------------------start constructor and destructor
public ConvolverInterface(LightSuckerClientInterface LSCI, String uniqueID)
{
	this.LSCI = LSCI;
	// Takes its own String rather than keeping the caller's reference.
	this.uniqueID = new String(uniqueID);
}

/**
 * After this every forwarding method throws a NullPointerException.
 */
public void sepuku()
{	//pointer only, no memory to free
	LSCI = null;
}


//-------------------Now the implemented interface's specs

public synchronized void DSDreport(String stg)
// the caller's id is appended for the client
{
	LSCI.DSDreport(stg, uniqueID);
}

//tell the client when the game is over and to shut down
//this back-end thing
public synchronized boolean isGameOver()
{	return LSCI.isGameOver(uniqueID);
}

//get the client's list of section numbers assigned for deconvolution
public synchronized int[] getAssignedSectionsToDeconvolve()
{
	return (LSCI.getAssignedSectionsToDeconvolve(uniqueID));
}

//get the point spread function data from the client
public synchronized PSFdata getPSFData()
{
	return (LSCI.getPSFData(uniqueID));
}

//pass report1 text on to the client
public void report1(String stg)
{
	LSCI.report1(stg, uniqueID);
}

public synchronized int getNiceSleep()
{
	return (LSCI.getNiceSleep(uniqueID));
}

public synchronized int getSectsInStack()
{
	return (LSCI.getSectsInStack(uniqueID));
}

public synchronized double getNoGlow()
{	return LSCI.getNoGlow(uniqueID);
}

/**
 * Any positive answer means paused; zero or a negative answer means running.
 */
public synchronized boolean ifPaused()
{	if (LSCI.ifPaused(uniqueID) > 0)	return true;
	return false;
}

public synchronized int[] getSectionParams(int whichSection)
{
	return (LSCI.getSectionParams(whichSection, uniqueID));
}

public synchronized double getMainParameter()
{
	return (LSCI.getMainParameter(uniqueID));
}


//following as further specced in LightSuckerClientInterface.java

public synchronized float[] copyOrigSect(int whichSection, int npix)
{	float[] retn = new float[npix];
	LSCI.copyOrigSect(whichSection, retn, uniqueID);
	return retn;
}

public synchronized float[] copyLeaksum(int whichSection, int npix)
{
	float[] retn = new float[npix];
	LSCI.copyLeaksum(whichSection, retn, uniqueID);
	return retn;
}

public synchronized void recordLightLeakedFromSection(
					int	deconSectNum,		//section number just deconed
					float[]	leaksum,		//now normalized leakval array
					int	deconSectStatus)	//section status
{
talk(new StringBuffer("ConvolverInterface.recordLightLeakedFromSection(").append(deconSectNum).append(" from ").append(uniqueID).toString());
	LSCI.recordLightLeakedFromSection(deconSectNum, leaksum,
										deconSectStatus, uniqueID);
}

//debug

static synchronized void talk(String stg)
{
	System.out.println(stg);
}

} //end of ConvolverInterface class
