/*
 * Holds the measurements for one gain and slit setting as 26 OnePoint slots indexed by tube, plus
 * a colour for drawing it. addMeasurement fills the slots and tracks the highest and lowest tube
 * indexes used. setupFirstConcentration and then repeated nextConcentration calls walk the valid
 * slots from the highest index downward. The colour comes from the curveSet entry of the static
 * reds, greens and blues tables, dimmed by the gain.
 */
package cyvitix;

import java.awt.Color;

class GainCurve{

    /**
     * One slot per tube, indexes 0 to 25; addMeasurement needs tube in that range.
     */
    OnePoint	                        point[]                 =                   new OnePoint[26];
	/**
	 * Highest tube index measured so far; -1 until the first measurement.
	 */
	int			                        dimmestTube             =                   -1;
	/**
	 * Lowest tube index measured; 7777 exceeds any valid index until the first measurement.
	 */
	int			                        brightestTube           =                   7777;
	/**
	 * Placeholder until the constructor sets it to gainIndex+60.
	 */
	int			                        myGain                  =                   -2;
	int			                        mySlit                  =                   -3;
	int			                        myCurveSet              =                   0;
	/**
	 * Walk position for nextConcentration; its start value of -4 makes that method return null
	 * until setupFirstConcentration runs.
	 */
	int			                        tubeCounter             =                   -4;

	String		                        myName                  =                   "?";
	boolean		                        ifRed                   =                   false;;
	Color		                        myColor;
    Color                               myBrightColor;
	int			                        myRed=255;
	int			                        myGreen=255;
	int			                        myBlue=255;
	boolean			                    ifValid                 =                   false;
    int                                 clickJMenuId            =                   0;

    /**
     * curveSet picks a column of the colour tables, so it must lie in 0..9.
     */
    public	                            GainCurve                           (int slit,
                                                                                int gainIndex,
                                                                                int curveSet,
                                                                                String prefix,
                                                                                boolean ifRed){

		double			    f;

	talk(		    "GainCurveConstructor("+slit+ ", "+gainIndex+ ", "+curveSet+ ", "+prefix+ ", "+ifRed+" )"		    );

		myGain              =gainIndex+60;
        myCurveSet          =curveSet;
        mySlit              =slit;
		// The colour scales with gain: gainIndex 20 gives f 0.8 and red 204 from 255. Color
		// rejects channels above 255, so with a 255 channel gainIndex must not exceed 40.
		f		=0.01*(gainIndex+60);
		myRed		=(int)(f*reds[myCurveSet]);
		myGreen		=(int)(f*greens[myCurveSet]);
		myBlue		=(int)(f*blues[myCurveSet]);
		myColor		=new Color(myRed,myGreen,myBlue);
        myBrightColor
                    =new Color(reds[myCurveSet],greens[myCurveSet],blues[myCurveSet]);
		// create array of OnePoint objects
        for(int tube =                   0;
                tube <                   26;
                tube++){

            // Each slot receives its tube index and this curve.
            point[tube]                 =                   new OnePoint                       (
                                                                                                tube,
                                                                                                this
                                                                                                );

		}
        this.ifRed                      =                   ifRed;
        // Prefix A, gainIndex 20 and slit 3 give AG80S3.
        myName                          =prefix
                                            +"G"+(60+gainIndex)+"S"+slit;
            talk(
                "GainCurveConstructor, myname = "+myName);

    }
    public                      Color                   myBrightestColor    (                   ){

        return                                              myBrightColor;

    }
	private			            void			        talk                (String stg         ){

        System.out.   println   (
                                stg                     );

    }
    public                      void                    addMeasurement      (int tube,
                                                                              double conc,
                                                                              int intens,
                                                                              String fileName){

		// Non-positive intensities are only reported; they are still stored.
		if(                             intens          <=                  0){
			talk(
                                        "GainCurve.addMeasurement got intens="+intens
                                                        +" for tube "+tube+" and conc="+conc
                                                        );

		}
		point[          tube            ].addMeasurement
                                                        (
                                                        intens,
                                                        conc,
                                                        fileName
                                                        );
		// Running extremes over all tubes added; dimmestTube is where the walk starts.
		if(                             tube            >                   dimmestTube){
			dimmestTube                 =                   tube;

		}
		if(                             tube            <                   brightestTube){
			brightestTube               =                   tube;

		}
		ifValid                         =                   true;

    }
	public			            boolean		            isValid             (                   ){

		return		                                        ifValid;

    }
    /**
     * Must precede nextConcentration; it returns false, leaving the walk unstarted, if nothing was
     * added.
     */
    public                      boolean           		setupFirstConcentration(){

		if(                                                 !isValid            ()                   ){
					                return                  false;

		}
		tubeCounter                     =                   dimmestTube;
		return                          true;

	}
	/**
	 * Returns the slot at the counter, or null if that slot is invalid, then moves the counter
	 * down past invalid slots. With valid tubes 5, 3 and 1, calls return 5, 3 and 1, then null
	 * once the counter falls to 0 or below.
	 */
	public                      OnePoint                nextConcentration(){

	    OnePoint				gp;

		if(                             !isValid()||tubeCounter<=           0){
			return                      null;

        }
		if(                             point[tubeCounter].isValid()){
			gp                          =                   point[tubeCounter];

		}
		else{
			gp                          =                   null;

		}
		tubeCounter--;
		while(                          tubeCounter         >=                  0
				                                &&
			  !point[        tubeCounter] .   isValid()){
			tubeCounter--;

		}
		return                          gp;

	}

    /**
     * The three tables are read with the same curveSet index, so they must keep the same length
     * and order.
     */
    static  final   int []      reds=          //Red,     Yellow,  Green, Cyan,  Magenta,Blue, White, Orange,Lt Grn,Pink
                                        {255,     255,     0,     0,     255,   60,    255,   255,   128,  255};
    static  final   int []      greens=        //Red,     Yellow,  Green, Cyan,  Magenta,Blue, White, Orange,Lt Grn,Pink
                                        {0,       255,     255,   255,   0,     80,    255,   128,   255,  128};
    static  final   int []      blues=         //Red,     Yellow,  Green, Cyan,  Magenta,Blue, White, Orange,Lt Grn,Pink
                                        {0,       0,       0,     255,   255,   255,   255,   0,     128,  128};

}
/* End of GainCurve class definition                                                         */
