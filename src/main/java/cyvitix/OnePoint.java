/*
 * Accumulates repeated brightness readings for one tube of a GainCurve. It keeps their sum,
 * extremes and count, the source file names, and the concentration given with the first reading.
 */
package cyvitix;

class OnePoint {
    /**
     * A negative intens means no reading has been taken yet; isValid and addMeasurement both test
     * for this.
     */
    int intens = -5;
    int intensMax = -6;
    int intensMin = 256;
    int nmeasurements = 0;
    int myTube = -7;
    String fileNames = null;
    GainCurve myCurve = null;
    double myConc;
    
    public OnePoint(int tube, GainCurve parentCurve){
	myTube = tube;
	myCurve = parentCurve;
    }

    public void addMeasurement( int bright, double conc, String fileName){
	if(intens < 0){
	    intens = bright;
	    intensMax = bright;
	    intensMin = bright;
	    // Only the first reading sets the concentration, and later readings keep it.
	    myConc = conc;
	    nmeasurements = 1;
	    fileNames = fileName;
	} else {
	    intens += bright;
	    if( bright > intensMax ) intensMax = bright;
	    if( bright < intensMin ) intensMin = bright;
	    nmeasurements++;
	    // File names pile up one per line.
	    fileNames = new StringBuffer( String.valueOf(fileNames) ).append("\n").
		append(fileName).toString();
	}
    }

    public String contents(){
	if( isValid() ){
	    return new StringBuffer("gain=").append(myCurve.myGain).
		append("  slit=").append(myCurve.mySlit).
		append(" tube=").append(myTube).
		append("  conc=").append(myConc).
		append(" Imin=").append( getMin() ).
		append("  I=").append( getReading() ).
		append(" Imax=").append( getMax() ).toString();
	} else {
	    return "No valid measurement";
	}
    }
    
    public boolean isValid(){
	if( intens < 0 ) return false;
	return true;
    }
    
    public double getConcentration(){
	return myConc;
    }

    public int getReading(){
	// A rounded mean using 0.499: a sum of 25 over 2 readings is 12.5, which gives 12.
	return (int) ( 0.499 + ((double) intens)/nmeasurements );
    }
    
    public int getMax(){
	return intensMax;
    }
    
    public int getMin(){
	return intensMin;
    }
}
