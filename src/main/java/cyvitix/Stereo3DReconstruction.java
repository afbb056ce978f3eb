/*
 * Builds a Swing window of text fields and toggle buttons that gather settings for turning a
 * section stack into a 3D view: a flat overlay, a single stereo pair, or a rotating stereo movie
 * whose frames go through scaledPic2jpg under numbered .jpg names. actionPerformed dispatches on
 * button labels. Toggles flip a flag and adjustButtons relabels from the flags, so each relabeled
 * button names the current state. The make commands go through makeMovie, which pulls and clamps
 * parameters from the fields and, for pairs and movies, starts run on a new thread. run computes
 * per-frame margins with getMarginsOfStereoPairs, builds transparency lookup tables and renders
 * each frame through the panel's current stack into a StereoPairFrame. The GUI thread and the
 * render thread share these instance fields, and archiveParameters writes and reads them in one
 * fixed order.
 */
package cyvitix;

import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;

    /**
     * Implements Runnable so movieThread can execute run, and ActionListener and WindowListener so
     * button and window events reach this object; handlers and the render thread read and write
     * the same fields.
     */
    class Stereo3DReconstruction extends JFrame 
	implements Runnable, ActionListener, WindowListener{
    
    /**
     * Supplies curStack, curWidth and curHeight; adjustButtons, getOtherParameters and makeMovie
     * dereference it, so it must be non-null by the time the constructor calls adjustButtons.
     */
    ShowPicJPanel picJPanel = null; 
    /**
     * Initial window size in pixels, applied by setSize at the end of the constructor;
     * changeJPanelSize rescales from the current size, not from these.
     */
    int nomwidth = 275;
    int nomheight = 400; 
   
    /**
     * Start and stop section text; parsed as a double then truncated to int, so "12.7" gives 12,
     * and clamped to the stack in getOtherParameters.
     */
    JTextField fromSection; 
    JTextField toSection; 

    JTextField stereoSeparationField; 
    JTextField kevinBaconField; 
    JTextField numMovieFramesField;  // # frames in movie 
    JTextField angleBetweenMovieFramesField; 
    JTextField movieFrameScaleFactorField;  // scaling of each movie frame 
    JTextField progressReportField;  
    JTextField blendFractionField; // for maximum projection blending 

    JTextField redTranspFIeld; 
    JTextField greenTranspFIeld; 
    JTextField blueTranspFIeld; 

    JTextField depthCueCloseField; 
    JTextField depthCueFarField; 

    JTextField maskFracRField; 
    JTextField maskFracGField; 
    JTextField maskFracBField; 

    /**
     * Indexed [channel][segment]: channel 0 red, 1 green, 2 blue; segment 0 to 3. The constructor
     * replaces both arrays with fresh ones of the same shape.
     */
    JTextField[][] ChannelBoostFields = new JTextField[3][4];
    /**
     * Parsed values of ChannelBoostFields with the same indexing; only the column at
     * currentSegment is copied into redChannelBoost, greenChannelBoost and blueChannelBoost.
     */
    double[][] ChannelBoosts = new double[3][4];
    

    // defaults:
    int    stereoSeparation = 6;  // degrees 
    /**
     * makeMovie turns this into framehi = nmovieframes and frameOffset = -nmovieframes/2, so 30
     * gives 31 frames numbered 0 to 30 with swing steps -15 to +15.
     */
    int   nmovieframes = 30;  
    /**
     * Multiplied by sixDegreesFromKevinBacon and the swing step to give a frame's per-section
     * column shift; 1.25 with 0.05 gives 0.0625 columns per section per step.
     */
    double angleBetweenMovieFrames = 1.25; 
    double  movieFrameScaleFactor = 0.5; 
    /**
     * Per-channel fractions passed to overlaySections and makeStereoPairOverlay; read from the
     * mask fields without clamping.
     */
    double redNonMaskFrac = 0.15; 
    double greenNonMaskFrac = 0.15; 
    double blueNonMaskFrac = 0.15; 


    /**
     * Toggles ifMovieIsStereo when idle; makeMovie relabels it "cancel movie" for a movie, and run
     * restores the toggle label when it ends.
     */
    JButton stopButton; 
    JButton doRedButton; 
    JButton doGreenButton; 
    JButton doBlueButton; 
    /**
     * Its label names the current whichBlend mode; each click advances the mode 0 to 1 to 2 and
     * back to 0.
     */
    JButton  blenderButton ; // toggles whether ray trace, maxproj, both or blend
    JButton crossEyeButton; 
    JButton ifSaveReverseOrderFramesButton; 

    /**
     * Static so the static PutDataThroughFilterChain can relabel it; it holds the button of the
     * most recently constructed window.
     */
    static JButton useSegmentationFiltersToggleButton; 

    /**
     * One toggle per segment, labeled from doSegmentButtonsLabels when ifDoSegments is true and
     * from omitSegmentButtonsLabels otherwise; the current segment gets segmentIsCurrentColor.
     */
    JButton[] doSegmentsButtons = new JButton[4];

    /**
     * These labels double as action commands, so actionPerformed must match them exactly,
     * including the double space in the first entry.
     */
    String[] doSegmentButtonsLabels = {"do seg  1", 
				       "do seg 2", 
				       "do seg 3", 
				       "do seg4"}; // for toggling segments
    String[] omitSegmentButtonsLabels = {"omit seg  1", 
				       "omit seg 2", 
				       "omit seg 3", 
				       "omit seg4"}; // for toggling segments


    /**
     * Segments whose images run saves for each movie frame; only segment 0 is on at start.
     */
    boolean[] ifDoSegments = {true, false, false, false}; // for toggling segments
    /**
     * 0 blends ray trace and maximum projection, 1 is maximum projection only, 2 is ray trace
     * only; adjustButtons derives ifdoraytrace and ifdomaxproj from it and maps any other value to
     * 0.
     */
    int whichBlend = 0; 
    /**
     * Segment 0 to 3 whose boosts are active; run loops it over all four while saving frames and
     * restores it afterwards.
     */
    int currentSegment = 0; 

    /**
     * Section indices; from may exceed to, in which case the margin computation walks the sections
     * downward.
     */
    int from = 0; // first section to use
    int to = 20;  // last section to use
    /**
     * Set by makeMovie to the range of the last computed overlay.
     */
    int oldFrom = -1;
    int oldTo = -1; 
    /**
     * makeMovie reuses overlayRas only while this is true and the panel size still matches
     * curWidth and curHeight.
     */
    boolean overlayIsValid = false;    // false => need to recompute  
    int[] overlayRas = null;           // for overlays
    /**
     * Image size copied from picJPanel when an overlay or pair starts; getMarginsOfStereoPairs and
     * run size their rasters from these.
     */
    int curWidth = 0, curHeight = 0;

    double scaleFactor = 0.5;   // this applies to the static stereo pair 
                                // only; not the movie frames 
                                // (which have their own scale factor) 


    // which methods of 3D reconstruction are to be used: 
    boolean  ifdoraytrace = true ;
    boolean  ifdomaxproj = true ;
    boolean  ifdored    = true ;
    boolean ifdogreen = true;  
    boolean ifdoblue = true ; 

    /**
     * True saves each movie segment's frames a second time under numbers that play them in reverse
     * after the forward run.
     */
    boolean ifSaveReverseOrderFrames = true; 


    // the following params show up on the page: 
  int depthCueBrightnessOfFromSection = 255;  // max brightness 
  int depthCueBrightnessOfToSection   = 220; // don't totally dim the far section 
  /**
   * Built by makeTransparencyLUTS: each maps an 8-bit intensity 0..255 to a transparency falling
   * linearly from 255 to the channel's saturation value.
   */
  int[] redtransp = new int[256];
  int[] greentransp = new int[256];
  int[] bluetransp = new int[256];
  /**
   * makeTransparencyLUTS clamps all three to 0..254 and writes them back to their fields.
   */
  int redSatur8Transp = 230;   // transparency of 8-bit red channel at signal saturation
  int greenSatur8Transp = 230;   // transparency of 8-bit green channel at signal saturation
  int blueSatur8Transp = 230;   // transparency of 8-bit blue channel at signal saturation

  /**
   * Boosts of currentSegment, copied from ChannelBoosts by getBoosts and handed to each
   * StereoPairFrame.
   */
  double  redChannelBoost;
  double  greenChannelBoost;
  double  blueChannelBoost;
    


    double stereoSeparationPerSection;   // in whatever units sixDegreesFromKevinBacon is in
    /**
     * Frame run is building; spfPrevious holds the prior movie frame so it can be stopped and
     * disposed once the next one exists.
     */
    StereoPairFrame spf; 
    StereoPairFrame spfPrevious = null;  
    /**
     * Allocated in run at stereoWidth*curHeight when the matching method is enabled, then passed
     * to makeStereoPairOverlay.
     */
    int[] rayTraceRaster; 
    int[] maxProjectionRaster; 
    /**
     * Frame run is working on; makeMovie resets it to 0 and run increments it through framehi.
     */
    int frameNumber;  
    /**
     * frameOffset shifts frame indices so a movie swings symmetrically about the unrotated view;
     * both are 0 for a single pair.
     */
    int framehi=0, frameOffset=0;  // framehi = last frame number (nmframes for movie)
    String movieFileBaseName = "nullo";
    int stereoWidth; 
    /**
     * Per-frame column offsets of the left and right views inside the stereoWidth-wide raster,
     * filled by getMarginsOfStereoPairs; rightMargins already include the left view's width.
     */
    int[] leftMargins;  // indexed by frame number 
    int[] rightMargins; // indexed by frame number 

    /**
     * Loop condition of run: makeMovie sets it true for any pair or movie, 'cancel movie' clears
     * it so run stops before its next frame, and run clears it when done.
     */
    boolean movieInProgress = false;
    /**
     * False makes movie frames single views with zero separation; a one-off stereo pair ignores
     * it.
     */
    boolean ifMovieIsStereo = true;  
    /**
     * run negates the separation when this is false, swapping which view gets the positive shift.
     */
    boolean ifCrossEyes = true;  
    String frameTitle;

    /**
     * Kept so makeMovie can refuse a new pair while a cancelled movie's thread is still finishing
     * its frame.
     */
    Thread movieThread = null; 

    /**
     * Converts degrees to columns of shift per section: multiplied by the eye separation and by
     * the movie rotation step. 0.05 with 6 degrees gives 0.3 columns per section. Stored without
     * clamping, and zero makes every shift zero.
     */
    double sixDegreesFromKevinBacon = 0.05; 
    double blendFractionOfMaxProjection = 0.4; // weight of max projection when blending

    static int   addGap = 20;
    int doingWhichSegment = 0;
    Color segmentIsCurrentColor = new Color(255, 255, 128); 
    Color brownback = new Color(225, 150, 75);

    /**
     * Only relabels the toggle button; that label decides which branch actionPerformed takes on
     * the next click. Needs a constructed window, since the constructor assigns the button.
     */
    public static void PutDataThroughFilterChain(boolean ifso){
        if(ifso){
              useSegmentationFiltersToggleButton.setText
                  ("(toggle) 3D recons from segmentated data");
        }
        else{
              useSegmentationFiltersToggleButton.setText
                  ("(toggle) no segmentation in 3D recons");
        }

    }
    
    /**
     * Writes when ifWrite is true, otherwise reads. The read side consumes 41 numbers in exactly
     * the write order, so adding or moving a parameter means changing both halves together. Before
     * writing, the fields are parsed into the variables so the file matches what the window shows.
     */
    public void archiveParameters(ArchiveMarks disker, boolean ifWrite){
	double badval = 7777.777; 
	if(ifWrite){
       // use textfields to update the program's actual data
	    getBoosts();
	    // from and to are parsed here, before getOtherParameters clamps them to the stack.
	    from = (int) Double.valueOf(fromSection.getText()).doubleValue();
	    to =   (int) Double.valueOf(toSection.getText()).doubleValue();
	    getOtherParameters();
	    disker.writeNum(ifdoraytrace, "  ifdoraytrace");
	    disker.writeNum(ifdomaxproj, "  ifdomaxproj");
	    disker.writeNum(ifdored, "  ifdored");
	    disker.writeNum(ifdogreen, "  ifdogreen");
	    disker.writeNum(ifdoblue, "  ifdoblue");
	    disker.writeNum(ifSaveReverseOrderFrames, "  ifSaveReverseOrderFrames");

	    for(int i=0; i<4; i++)
		disker.writeNum(ifDoSegments[i], "  ifDoSegments["+i+"]");

	    disker.writeNum(whichBlend, "  whichBlen=");
	    disker.writeNum(currentSegment, " currentSegment ");
	    disker.writeNum(from, "  from");
	    disker.writeNum(to,   "  to");
	    disker.writeNum(stereoSeparation, "  stereoSeparation");
	    disker.writeNum(nmovieframes,   "  nmovieframes");
	    disker.writeNum(depthCueBrightnessOfFromSection, "  depthCueBrightnessOfFromSection");
	    disker.writeNum(depthCueBrightnessOfToSection, "  depthCueBrightnessOfToSection");
	    disker.writeNum(redSatur8Transp, "  redSatur8Transp");
	    disker.writeNum(greenSatur8Transp, "  greenSatur8Transp");
	    disker.writeNum(blueSatur8Transp, "  blueSatur8Transp");
	    disker.writeNum(redNonMaskFrac, "  redNonMaskFrac");
	    disker.writeNum(greenNonMaskFrac, "  greenNonMaskFrac");
	    disker.writeNum(blueNonMaskFrac, "  blueNonMaskFrac");

	    disker.writeNum(scaleFactor, "  scaleFactor");
	    disker.writeNum(angleBetweenMovieFrames, "  angleBetweenMovieFrames");
	    disker.writeNum(movieFrameScaleFactor, "  movieFrameScaleFactor");
	    disker.writeNum(sixDegreesFromKevinBacon, "  sixDegreesFromKevinBacon");
	    disker.writeNum(blendFractionOfMaxProjection, "  blendFractionOfMaxProjection");

	    for(int chan=0; chan<3; chan++)
		for(int i=0; i<4; i++)
		    disker.writeNum( ChannelBoosts[chan][i], "   ChannelBoosts["+chan+"]["+i+"]");
	}
	else{ // read from disk file 


	    // Flags are stored as numbers and read back as true when above 0.5.
	    ifdoraytrace = disker.getNextFileDouble(badval)>0.5;
	    ifdomaxproj =  disker.getNextFileDouble(badval)>0.5;
	    ifdored =  disker.getNextFileDouble(badval)>0.5;
	    ifdogreen =  disker.getNextFileDouble(badval)>0.5;
	    ifdoblue =  disker.getNextFileDouble(badval)>0.5;
	    ifSaveReverseOrderFrames =  disker.getNextFileDouble(badval)>0.5;
	    for(int i=0; i<4; i++)
		ifDoSegments[i] = disker.getNextFileDouble(badval)>0.5;
	   
	    whichBlend =(int)disker.getNextFileDouble(badval);
	    currentSegment =(int)disker.getNextFileDouble(badval);
	    from =(int)disker.getNextFileDouble(badval);
	    to =(int)disker.getNextFileDouble(badval);
	    stereoSeparation =(int)disker.getNextFileDouble(badval);
	    nmovieframes =(int)disker.getNextFileDouble(badval);
	    depthCueBrightnessOfFromSection =(int)disker.getNextFileDouble(badval);
	    depthCueBrightnessOfToSection =(int)disker.getNextFileDouble(badval);
	    redSatur8Transp =(int)disker.getNextFileDouble(badval);
	    greenSatur8Transp =(int)disker.getNextFileDouble(badval);
	    blueSatur8Transp =(int)disker.getNextFileDouble(badval);
	    redNonMaskFrac = disker.getNextFileDouble(badval);
	    greenNonMaskFrac = disker.getNextFileDouble(badval);
	    blueNonMaskFrac = disker.getNextFileDouble(badval);
	    scaleFactor = disker.getNextFileDouble(badval);
	    angleBetweenMovieFrames = disker.getNextFileDouble(badval); 
	    movieFrameScaleFactor = disker.getNextFileDouble(badval); 
	    sixDegreesFromKevinBacon = disker.getNextFileDouble(badval);
	    blendFractionOfMaxProjection = disker.getNextFileDouble(badval);
	    for(int chan=0; chan<3; chan++)
		for(int i=0; i<4; i++)
		    ChannelBoosts[chan][i]  =
			disker.getNextFileDouble(badval);      

	    // setBoosts must come first: setParameters calls getBoosts, which re-parses the fields and
	    // would otherwise overwrite the boosts just read.
	    setBoosts(); // put parameter values into GUI 
	    // The arguments are evaluated before the call, so the scale and blend read from disk
	    // survive the getBoosts inside setParameters re-reading the older field text;
	    // setParameters then writes them to their fields.
	    setParameters(movieFrameScaleFactor, blendFractionOfMaxProjection, 
			  ChannelBoosts[0][currentSegment], 
			  ChannelBoosts[1][currentSegment], 
			  ChannelBoosts[2][currentSegment]);
	    // Turns the loaded whichBlend into method flags and may force a channel off when its stack
	    // file is absent.
	    adjustButtons();
	    setOtherParameters();

	}
	
    }
    /**
     * Copies variables into their text fields, the inverse of getOtherParameters; boosts, blend
     * and scale go through setBoosts and setParameters instead.
     */
    private void setOtherParameters(){
           depthCueCloseField.setText(""+depthCueBrightnessOfFromSection);
           depthCueFarField.setText(""+depthCueBrightnessOfToSection);

	  redTranspFIeld.setText(""+redSatur8Transp);
	    greenTranspFIeld.setText(""+greenSatur8Transp);
	    blueTranspFIeld.setText(""+blueSatur8Transp);
	    maskFracRField.setText(""+redNonMaskFrac);
	    maskFracGField.setText(""+greenNonMaskFrac);
	    maskFracBField.setText(""+blueNonMaskFrac);

	    angleBetweenMovieFramesField.setText
		(dbleSixString(angleBetweenMovieFrames));
	    numMovieFramesField.setText(""+nmovieframes);
	    stereoSeparationField.setText(""+stereoSeparation);
	    kevinBaconField.setText(""+sixDegreesFromKevinBacon);

	    toSection.setText(""+to);
	    fromSection.setText(""+from);

    }
    /**
     * Parses the non-boost fields into variables, clamps depth cues to 0..255 and the section
     * range to the stack, and echoes corrected values back. A non-numeric field throws
     * NumberFormatException and leaves the later variables unchanged.
     */
    private void getOtherParameters(){
	depthCueBrightnessOfToSection = 
	    (int)(Double.valueOf(depthCueFarField.getText()).doubleValue()); 
	depthCueBrightnessOfFromSection = (int)Double.valueOf 
	    (depthCueCloseField.getText()).doubleValue(); 
      
	depthCueBrightnessOfToSection =inlimits(0, 255, 
						depthCueBrightnessOfToSection);
	depthCueBrightnessOfFromSection =
	    inlimits(0, 255, depthCueBrightnessOfFromSection);
	depthCueFarField.setText(""+depthCueBrightnessOfToSection);
	depthCueCloseField.setText(""+depthCueBrightnessOfFromSection);
	
	// Clamps whatever from and to already hold, so callers parse them first; with 12 stack frames,
	// 15 becomes 11 and -3 becomes 0.
	from = inlimits(0, picJPanel.curStack.NJFrames-1, from);
	to   = inlimits(0, picJPanel.curStack.NJFrames-1, to);

	stereoSeparation = (int) Double.valueOf
	    (stereoSeparationField.getText()).doubleValue();
	// Negative text is accepted and made positive; the direction of the stereo shift comes from
	// ifCrossEyes instead.
	stereoSeparation = Math.abs(stereoSeparation); 
	stereoSeparationField.setText(""+stereoSeparation); 


	sixDegreesFromKevinBacon = Double.valueOf(kevinBaconField.getText()); 
	kevinBaconField.setText(""+sixDegreesFromKevinBacon); 

	nmovieframes = (int) Double.valueOf(numMovieFramesField.getText()).doubleValue();

	angleBetweenMovieFrames = Double.valueOf(angleBetweenMovieFramesField.getText()); 
	redSatur8Transp  = (int)  Double.valueOf(redTranspFIeld.getText()).doubleValue(); 	     
	greenSatur8Transp=  (int)  Double.valueOf(greenTranspFIeld.getText()).doubleValue(); 	
	blueSatur8Transp=   (int)  Double.valueOf(blueTranspFIeld.getText()).doubleValue(); 
	redNonMaskFrac = Double.valueOf(maskFracRField.getText()); 
	greenNonMaskFrac = Double.valueOf(maskFracGField.getText()); 
	blueNonMaskFrac = Double.valueOf(maskFracBField.getText()); 

    }
    /**
     * Cycles 3 back to 0. getBoosts then re-parses all boost fields and makes the new segment's
     * column active, and adjustButtons moves the highlight color.
     */
    public void goToNextSegment(){
	   if(++currentSegment>3)currentSegment=0; 
	   getBoosts();
	   adjustButtons(); 
    }
    /**
     * With null, shows one of four hints at random: 4*Math.random() truncates to 0..3, and 0 lands
     * on the default hint.
     */
    public void progressReport(String stg){
	if(stg != null)progressReportField.setText(stg);
	else{
	    int i = (int) (4.0*Math.random());
	    switch(i){
	    case 1: progressReportField.setText
		  ("Max depth cueing brightness = 255; min=0");break;
	    case 2: progressReportField.setText
		  ("Max transparency = 255; min=0->complete opacity");break;
	    case 3: progressReportField.setText
		  (" rayTrace sects back2front if startSect>stopSect");break;
	    default: progressReportField.setText
		  ("Every colored button is a toggle. Try them");break;
	    }
	}
    }

    /**
     * Sets the flag directly and relabels, without the inversion the button click performs.
     */
    public void setCrossEyedStereo(boolean ifCrossEm){
	ifCrossEyes = ifCrossEm; 
	adjustButtons();
    }  

    /**
     * Compares the command string against the button labels set elsewhere in the class. Every
     * event first replaces the progress text with a hint.
     */
    public void actionPerformed(ActionEvent event){
	String arg = event.getActionCommand();
	progressReport(null); 
	// Checked before the movieInProgress gate so it is the one command that works during a movie;
	// run sees the cleared flag only at the top of its loop.
	if(arg.equals("cancel movie")){
	    movieInProgress = false; 
	    talk("Movie cancelled!");
	    talk("Movie making will cease after current frame is finished"); 
	    return; 
	}
	else if(movieInProgress){
	    talk("While movie making is in progress, "+
		 "only the 'cancel movie' button works");
	    progressReport("making movie. Only 'cancel movie' button works"); 
	   return; 
	}
	else if(arg.equals("(toggle) no segmentation in 3D recons")){
              // turn on filters and segmentationPanel
	      Stax.hub.segmentationJPanel.
		  PutDataThroughFilterChain(true);
	      Stax.hub.segmentationJPanel.setVisible(true);
              return;
	}
	else if(arg.equals("(toggle) 3D recons from segmentated data")){
               // turn off filters 
	      Stax.hub.segmentationJPanel.
		  PutDataThroughFilterChain(false);
	      return;
	}
	else if(arg.equals("read parameters from disk")){
              new ArchiveMarks().readWriteProjectionsPanelData
		  (false, this);
	      return;
	}
	else if(arg.equals("WRITE PARAMETERS TO DISK")){
              new ArchiveMarks().readWriteProjectionsPanelData
		  (true, this);
              return;
	}
	else if(arg.equals("next seg")){
	   goToNextSegment(); 
           return; 
	}
	else if(arg.equals("save reverse order movie frames")){
	    ifSaveReverseOrderFrames = false; 
	    ifSaveReverseOrderFramesButton.setText
		("Omit reverse-order movie frames"); 
	    return; 
	}
	else if(arg.equals("Omit reverse-order movie frames")){
	    ifSaveReverseOrderFrames = true; 
	    ifSaveReverseOrderFramesButton.setText
		("save reverse order movie frames");
	    return; 
	}
	else if(arg.equals("blend max projection with ray-traced projection")){
	     whichBlend = 1; 	    
	     adjustButtons();
            return;
	}
	else if(arg.equals("do maximum projection only")){
	     whichBlend = 2; // ray trace
	     adjustButtons();
           return;
	}
	else if(arg.equals("do ray-traced projection only")){
             whichBlend = 0; // blend both
	     adjustButtons();
               return;
	}
	else if(arg.equals("cross eyes")){
	     ifCrossEyes = false;
	     adjustButtons();
                return;
	}
	else if(arg.equals("diverge eyes")){
               ifCrossEyes = true;
	       adjustButtons();
	       return;
	}
	else if(arg.equals("include red channel")){
	    ifdored = false;
	    adjustButtons();
	    return;
	}
	else if(arg.equals("omit red channel")){
	    ifdored = true;
	    adjustButtons();
	    return;
	}
	else if(arg.equals("include green channel")){
	    ifdogreen = false;
	    adjustButtons();
	    return;
	}
	else if(arg.equals("omit green channel")){
	    ifdogreen = true;
	    adjustButtons();
	    return;
	}
	else if(arg.equals("include blue channel")){
	    ifdoblue = false;
	    adjustButtons();
	    return;
	}
	else if(arg.equals("omit blue channel")){
	    ifdoblue = true;
	    adjustButtons();
	    return;
	}
	else if(arg.equals("movie rotates stereo pairs")){
	    ifMovieIsStereo = false;
	    stopButton.setText("movie rotates single view");
               return;
	}
	else if(arg.equals("movie rotates single view")){
	    ifMovieIsStereo = true;
	    stopButton.setText("movie rotates stereo pairs");
               return;
	}
	else if(arg.equals("compute overlay") || 
		arg.equals("make single stereo pair") ||
		arg.equals("makeStereoPairMovie")){
	    makeMovie(arg); 
	}
	else{
	    // A 'do seg' label means the segment is on, so clicking it turns it off, and an 'omit seg'
	    // click turns it on. Text matching no label is ignored.
	    for(int i=0; i<4; i++){
		if(arg.equals(doSegmentButtonsLabels[i])){
		    ifDoSegments[i] = false;
		    adjustButtons();
		    return; 
		}
		if(arg.equals(omitSegmentButtonsLabels[i])){
		    ifDoSegments[i] = true;
		    adjustButtons();
		    return; 
		}
	    }
	    return; // unknown command 
	}
    }

    /**
     * Reads all twelve boost fields (channel by segment) and keeps the current segment's three as
     * the active boosts. Writing them back through setBoosts cuts each one to six characters, unless
     * that would drop an exponent or an integer digit. The
     * returned array holds red, green and blue boost, blend fraction and movie frame scale factor.
     * Non-numeric text makes Double.valueOf throw NumberFormatException.
     */
    public double[] getBoosts(){
	for(int chan=0; chan<3; chan++)
	    for(int i=0; i<4; i++)
		ChannelBoosts[chan][i] = Double.valueOf(ChannelBoostFields[chan][i].getText());
	// The active triple comes from the column at currentSegment, so currentSegment must be in
	// 0..3.
	redChannelBoost = ChannelBoosts[0][currentSegment]; 
	greenChannelBoost = ChannelBoosts[1][currentSegment]; 
	blueChannelBoost = ChannelBoosts[2][currentSegment]; 
	setBoosts(); 
	// Refreshes blend fraction and movie scale so entries 3 and 4 of the result reflect the
	// current fields.
	getScaleAndBlendFrac(); 

	double[] retn = new double[5]; 
	retn[0] = redChannelBoost; 
	retn[1] = greenChannelBoost; 
	retn[2] = blueChannelBoost; 
	retn[3] = blendFractionOfMaxProjection; 
	retn[4] = movieFrameScaleFactor; 
	return retn; 
    }
    /**
     * Pushes all twelve ChannelBoosts values into their fields; getBoosts, setParameters and
     * archiveParameters call it after changing the array.
     */
    private void setBoosts(){
	for(int chan=0; chan<3; chan++)
	    for(int i=0; i<4; i++)
		ChannelBoostFields[chan][i].setText 
		    (dbleSixString(ChannelBoosts[chan][i]));
    }
	
    /**
     * Overrides the current segment's three boosts and sets movie scale and blend fraction in both
     * variables and fields. getBoosts runs first so values typed into the other segments' fields
     * are kept rather than overwritten by setBoosts. The parameter scaleFactor sets
     * movieFrameScaleFactor and shadows the field of the same name.
     */
    public void setParameters(double scaleFactor, double blendFrac, 
			      double redboost, double greenboost, double blueboost){
	getBoosts(); 
	ChannelBoosts[0][currentSegment] =  redboost; 
	ChannelBoosts[1][currentSegment] =  greenboost; 
	ChannelBoosts[2][currentSegment] =  blueboost; 
	setBoosts(); 
	movieFrameScaleFactor = scaleFactor; 
	movieFrameScaleFactorField.setText(dbleSixString(movieFrameScaleFactor));
	blendFractionOfMaxProjection = blendFrac; 
	blendFractionField.setText(dbleSixString(blendFractionOfMaxProjection)); 
    }
    /**
     * Brings flags and labels into agreement: forces a channel off when the current stack lacks
     * its file, maps whichBlend to ifdoraytrace and ifdomaxproj, and relabels and recolors the
     * segment buttons. Labels double as commands for actionPerformed, so a changed string here
     * needs the matching change there.
     */
    private void adjustButtons(){
	if(picJPanel.curStack.redfile == null ){
	    ifdored = false; // if there's not a red stack, it's inexecutable
	    doRedButton.setText("    ");
	}
	else if(ifdored)
	    doRedButton.setText("include red channel");
	else
	    doRedButton.setText("omit red channel");
	if(picJPanel.curStack.greenfile == null ){
	    ifdogreen = false; // if there's not a green stack, it's inexecutable
	    doGreenButton.setText("    ");
	}
	else if(ifdogreen)
	    doGreenButton.setText("include green channel");
	else
	    doGreenButton.setText("omit green channel");
	if(picJPanel.curStack.bluefile == null){
	    ifdoblue = false; // if there's not a blue stack, it's inexecutable
	    doBlueButton.setText         ("    ");
	}
	else if(ifdoblue)
	    doBlueButton.setText         ("include blue channel");
	else
	    doBlueButton.setText         ("omit blue channel");

	if(ifCrossEyes)
	    crossEyeButton.setText       ("cross eyes");
	else
	    crossEyeButton.setText       ("diverge eyes");

	switch (whichBlend){
	case 1:  ifdoraytrace = false;   // max projection only
	         ifdomaxproj = true;
		       blenderButton.setText  
			   ("do maximum projection only"); break;
	case 2:  ifdoraytrace = true;   // ray trace only 
	         ifdomaxproj = false;
	         blenderButton.setText  
		     ("do ray-traced projection only"); break;
	// Any value other than 1 or 2, such as one read from disk, is normalized to 0.
	default: whichBlend = 0; 
	         ifdoraytrace = true; //blend both ray trace and maxproj
	         ifdomaxproj = true; //blend both ray trace and maxproj
		       blenderButton.setText  
			   ("blend max projection with ray-traced projection"); 
	}
	for(int i=0; i<4; i++){
	    if(ifDoSegments[i])
		doSegmentsButtons[i].setText(doSegmentButtonsLabels[i]);
	    else
		doSegmentsButtons[i].setText(omitSegmentButtonsLabels[i]);
	    if(currentSegment == i)
		doSegmentsButtons[i].setBackground(segmentIsCurrentColor);
	    else
		doSegmentsButtons[i].setBackground(brownback);
	}
    }
    /**
     * Cuts without rounding: 0.123456789 gives "0.1234" and 12345.678 gives "12345."; 1.0E-4 and
     * 123456.5 come back whole.
     */
    private static final String dbleSixString(double anum){
	String stg = ""+anum; 
	if(stg.length()<6 || stg.indexOf('E')>=0 || stg.indexOf('.')>=6)return stg; 
	return stg.substring(0,6); 
    }
    /**
     * Re-reads and clamps the saturation values, then fills the three 256-entry tables in integer
     * arithmetic: entry i is ((255-i)*255 + i*sat)/255. With sat 230, entry 0 is 255, entry 128 is
     * 61825/255 = 242 and entry 255 is 230. Also refreshes boosts via getBoosts.
     */
    private void makeTransparencyLUTS(){
	   // first, check to see whether I should update redSatur8Transp, etc:
	   getBoosts(); 
	 	    redSatur8Transp  = (int)  Double.valueOf(redTranspFIeld.getText()).doubleValue(); 	     
	greenSatur8Transp=  (int)  Double.valueOf(greenTranspFIeld.getText()).doubleValue(); 	
	blueSatur8Transp=   (int)  Double.valueOf(blueTranspFIeld.getText()).doubleValue(); 
	if(redSatur8Transp<0)redSatur8Transp=0; 
	if(redSatur8Transp>254)redSatur8Transp=254; 
	redTranspFIeld.setText(""+redSatur8Transp);
	   if(greenSatur8Transp<0)greenSatur8Transp=0; 
	   if(greenSatur8Transp>254)greenSatur8Transp=254; 
	   greenTranspFIeld.setText(""+greenSatur8Transp);   	   	    
	   if(blueSatur8Transp<0)blueSatur8Transp=0; 
	   if(blueSatur8Transp>254)blueSatur8Transp=254; 
	   blueTranspFIeld.setText(""+blueSatur8Transp);

	   for(int i=0; i<256; i++){
	       // Integer division truncates; the largest product, 255*255, stays well within int
	       // range.
	       redtransp[i] = ((255-i)*255 + i*redSatur8Transp)/255;
	       greentransp[i] = ((255-i)*255 + i*greenSatur8Transp)/255;
	       bluetransp[i] = ((255-i)*255 + i*blueSatur8Transp)/255;
	   }
    }


    /**
     * Renders frames 0 through framehi, one per loop pass, while movieInProgress stays true; a
     * single pair is the case framehi 0. Margins, rasters and lookup tables are set once up front,
     * and the byte channel stack is initialized before the loop and disposed after it.
     * currentSegment is restored at the end because the save loop reuses it as its counter.
     */
    public void run(){ // the movie-making thread 
	boolean ifMakePair = true;
	int currentSegmentHold = currentSegment; 
	// Only a movie can be a single view; a one-off pair always gets the separation.
	if((framehi>0) && !ifMovieIsStereo) ifMakePair = false;
	int stereoSep   = 0; 
	if(ifMakePair)  stereoSep = stereoSeparation;  
	int tellframe = -1; 
	if(!ifCrossEyes) stereoSep = -stereoSep;  
	// Sets stereoWidth and the per-frame margins, so the rasters below must be allocated after it;
	// with 0.05 and 6 degrees the shift is 0.3 columns per section.
	getMarginsOfStereoPairs(sixDegreesFromKevinBacon*stereoSep); // update stereoWidth and margins
	if(ifdoraytrace)rayTraceRaster = new int[stereoWidth*curHeight]; 
	if(ifdomaxproj)maxProjectionRaster = new int[stereoWidth*curHeight]; 
	makeTransparencyLUTS(); 

	// load the byte channel stack
	picJPanel.curStack.initializeByteChanStack(); 
	spfPrevious = null; 
	// Each pass passes a rotation of
	// sixDegreesFromKevinBacon*angleBetweenMovieFrames*(frameOffset+frameNumber) columns per
	// section; with 30 frames at the defaults that runs from -0.9375 to 0.9375.
	while(movieInProgress && (frameNumber<=framehi)){
	    // tellframe stays -1 for a single pair and is the frame index during a movie.
	    if(framehi>0)tellframe = frameNumber; // for telling segmentation panel what frame
	    // makes the main raster pair to be shown: 
	    picJPanel.curStack.makeStereoPairOverlay(rayTraceRaster, ifdoraytrace, 
					     maxProjectionRaster, ifdomaxproj,
					     stereoWidth, 
					     leftMargins[frameNumber], 
					     rightMargins[frameNumber], 
					     from, to, 
					     depthCueBrightnessOfFromSection, 
					     depthCueBrightnessOfToSection,
					     ifdored, ifdogreen, ifdoblue,
					     redtransp, 
					     greentransp,
					     bluetransp,
					     redNonMaskFrac,
				      greenNonMaskFrac,
				     blueNonMaskFrac,
					     (sixDegreesFromKevinBacon*stereoSep), 
					     (sixDegreesFromKevinBacon*angleBetweenMovieFrames*
					      (frameOffset+frameNumber)),
					     ifMakePair, tellframe, 
					     progressReportField);
	    frameTitle = "stereoPair";
	    frameTitle += (" from sect "+from+" to "+to+" with "+
			   stereoSep+" degree eye separation");
	    if(framehi>0)frameTitle += (" (movieFrame "+frameNumber+")");
	    // A disabled method overrides the blend weight: no maximum projection gives 0 and no ray
	    // trace gives 1.
	    double blendFrac = blendFractionOfMaxProjection; 
	    if(!ifdomaxproj) blendFrac = 0.0; 
	    if(!ifdoraytrace) blendFrac = 1.0; 
	    spf = new StereoPairFrame(this, frameTitle, rayTraceRaster, 
				      maxProjectionRaster, blendFrac, 
				      stereoWidth, curHeight,
				      scaleFactor, stereoSep, ifMakePair, 
				      redChannelBoost, greenChannelBoost, blueChannelBoost
); 

	    // Only the first movie frame asks for a base name, passing null. The returned name, minus
	    // a .jpg or .jpeg suffix, prefixes every later frame file, and a null result skips saving.
	    if((framehi>0)&&frameNumber==0){
		movieFileBaseName = spf.scaledPic2jpg(null); 
		movieFileBaseName = removeEnd(movieFileBaseName,".jpg");
		movieFileBaseName = removeEnd(movieFileBaseName,".jpeg");
	    }
	    // The previous frame stops painting as soon as the new one exists and is disposed after
	    // the pause below.
	    if(spfPrevious != null)spfPrevious.stopPainting();
	    if(framehi>0){
		spf.stopResponding(); // don't want movie responding to spf mouse events
		// save segments of this movie frame if such is desired:
	       

		for(currentSegment=0; currentSegment<4; currentSegment++){
		    if(ifDoSegments[currentSegment] && movieFileBaseName!=null){
			// Each segment gets its own block of file numbers. With framehi 30 and reverse frames
			// on, segment 1 starts at 62: frame 0 is saved as 62 and 123 and frame 30 as 92 and
			// 93, so 62 to 123 play forward then back. Without reverse frames each block is 31
			// long.
			int frameFileNumberBase = (ifSaveReverseOrderFrames ? 
						   2*(framehi+1)*currentSegment
						   :
						   (framehi+1)*currentSegment); 
			// each movie segment has unique frame # base
			       getBoosts(); 
			        spf.takeParamsFromParent(); 
			    spf.scaledPic2jpg(movieFileBaseName+
					      fourDigitNum(frameFileNumberBase+
							   frameNumber)
					      + ".jpg");
			    if(ifSaveReverseOrderFrames)
				spf.scaledPic2jpg(movieFileBaseName+
						  fourDigitNum(frameFileNumberBase+
							       2*framehi+1-
							       frameNumber)
						  + ".jpg");
			}
		}
		// Waits 200 ms before calling sepuku on the previous frame; an interrupt is only reported
		// and skips that call.
		try{
		    Thread.sleep(200); 
		    if(spfPrevious != null)spfPrevious.sepuku(); // kill the previous spf  
		}catch(InterruptedException e){
		    talk("run thread got exception: "+e);
		}
	    }
	    spfPrevious = spf; 
	    frameNumber++;
	}
	// Replaces the 'cancel movie' label that makeMovie set with the toggle state again.
	if(ifMovieIsStereo) stopButton.setText("movie rotates stereo pairs");
	else stopButton.setText("movie rotates single view");
	movieInProgress = false;
	picJPanel.curStack.disposeOfByteChanStack(); 
	rayTraceRaster = null; // allow garbage collection
	// The save loop left currentSegment at 4.
	currentSegment = currentSegmentHold; //put back to original value  
	// Re-enables the last frame, which stopResponding turned off for movie frames.
	spf.startResponding(); 
    }
    /**
     * Clamps i to [low, hi]; low is applied first, so if hi < low the result is hi.
     */
    private static final int inlimits(int low, int hi, int i){
	if(i<low)i=low; if(i>hi)i=hi;
	return i;
    }
    /**
     * For every movie frame, finds where each section's left and right image edges land in the
     * left and right views, sizes stereoWidth to the widest views over all frames, and centers
     * each frame's views in it. Section tces stays unshifted; other sections shift by swing plus
     * colShiftPerSection (left view) or minus it (right view), times their distance from tces.
     */
    private void getMarginsOfStereoPairs(double colShiftPerSection){
	int tces; // tces = the section that gets no column shift
	if(colShiftPerSection >= 0)
	    tces = from;
	else{ 
	    tces = to; 
	    colShiftPerSection = -colShiftPerSection;
	}
	// Walks from toward to in either direction, both ends included.
	int ifrinc = (to>=from ? 1 : -1); 
	int lwidth = 0, rwidth = 0;
	leftMargins = new int[framehi+1]; // updated 
	rightMargins = new int[framehi+1];// updated 
	int[] leftLeft = new int[framehi+1];
	int[] leftRight = new int[framehi+1]; 
	int[] rightLeft = new int[framehi+1]; 
	int[] rightRight = new int[framehi+1]; 
	stereoWidth = 2*curWidth;
	for(int mvyFrmNumber=0; mvyFrmNumber<=framehi; mvyFrmNumber++){
	    double swingOffset = (sixDegreesFromKevinBacon*angleBetweenMovieFrames*
	       (frameOffset+mvyFrmNumber));
	    int leftcolmin = 10000; 	
	    int leftcolmax = -10000; 
	    int rightcolmin = 10000; 	
	    int rightcolmax = -10000; 
		for(int ifr = from; ifr != to+ifrinc; ifr+=ifrinc){
		    // col takes only the values 0 and curWidth, the image's left and right edges.
		    for(int col=0; col<=curWidth; col+=curWidth){
			// start with the left edge: 
			int acol = col + (int)(0.49 + (swingOffset+colShiftPerSection)*(ifr-tces));
			if(acol<leftcolmin)leftcolmin=acol;
			if(acol>leftcolmax)leftcolmax=acol;
			// now do right edge: 
			acol = col + (int)(0.49+ (swingOffset-colShiftPerSection)*(ifr-tces));
			if(acol<rightcolmin)rightcolmin=acol;
			if(acol>rightcolmax)rightcolmax=acol;
		    }
		}
		leftLeft[mvyFrmNumber] = leftcolmin; 
		leftRight[mvyFrmNumber] = leftcolmax; 
		rightLeft[mvyFrmNumber] = rightcolmin; 
		rightRight[mvyFrmNumber] = rightcolmax; 
		// see if we have new record wide images 
		if(lwidth < (leftcolmax -  leftcolmin))
		    lwidth = (leftcolmax -  leftcolmin);
		if(rwidth < (rightcolmax -  rightcolmin))
		    rwidth = (rightcolmax -  rightcolmin);
	    }
	// With curWidth 100, sections 0 to 20, shift 0.3 and no swing, left edges span 0..106 and
	// right edges -5..100, so lwidth 106, rwidth 105 and stereoWidth 211.
	stereoWidth =  lwidth + rwidth; 
	talk("lwidth="+lwidth+" and rwidth="+rwidth+" and so stereoWidth="+stereoWidth);
	for(int mvyFrmNumber=0; mvyFrmNumber<=framehi; mvyFrmNumber++){
	    // Centers the frame's span in lwidth; if integer halving leaves its leftmost column below
	    // 0, the margin is pushed so it starts at 0. In the example the left margin is 0, and the
	    // right margin is (105-95)/2 = 5, then 111 after adding lwidth.
	    leftMargins[mvyFrmNumber] =  (lwidth-(leftRight[mvyFrmNumber]+leftLeft[mvyFrmNumber]))/2;
	    if(leftMargins[mvyFrmNumber]+leftLeft[mvyFrmNumber] < 0){
		talk("For frame number "+mvyFrmNumber+", had to adjust leftMargins from "
		     +leftMargins[mvyFrmNumber]);
		leftMargins[mvyFrmNumber] = -leftLeft[mvyFrmNumber]; 
		talk("                                                      to "
		     +leftMargins[mvyFrmNumber]);
	    }
	    rightMargins[mvyFrmNumber] =  (rwidth-(rightRight[mvyFrmNumber]+rightLeft[mvyFrmNumber]))/2;
	    if(rightMargins[mvyFrmNumber]+rightLeft[mvyFrmNumber] < 0){
		talk("For frame number "+mvyFrmNumber+", had to adjust rightMargins from "
		     +rightMargins[mvyFrmNumber]);
		rightMargins[mvyFrmNumber] = -rightLeft[mvyFrmNumber]; 
		talk("                                                      to "
		     +rightMargins[mvyFrmNumber]);
	    }
	    rightMargins[mvyFrmNumber] += lwidth; // put the two images
	} // back to back 

	// Now see if we can get closer by moving both left and right edges 
	// to the left (i.e., looking for the the rightmost extent of a section
	// relative to the leftmost extent) 
       
	int leastgap = stereoWidth; // the size of the widest object 
	// leastgap is the smallest distance over all frames between the right view's leftmost column
	// and the left view's rightmost column; subtracting it slides every right view left by the
	// same amount. In the example it is (111-5)-(0+106) = 0, so nothing moves.
	for(int mvyFrmNumber=0; mvyFrmNumber<=framehi; mvyFrmNumber++){
	    if(leastgap> (rightMargins[mvyFrmNumber]+rightLeft[mvyFrmNumber]) -
	       (leftMargins[mvyFrmNumber]+leftRight[mvyFrmNumber]))
		leastgap = (rightMargins[mvyFrmNumber]+rightLeft[mvyFrmNumber]) -
		    (leftMargins[mvyFrmNumber]+leftRight[mvyFrmNumber]);
	}
	talk("leastgap = "+leastgap +" when stereoWidth == "+stereoWidth+
	     " and lwidth=="+lwidth+" and rwidth=="+rwidth);
	stereoWidth -= leastgap;
	talk("Revision: lwidth="+lwidth+" and rwidth="+rwidth+" and so stereoWidth="+stereoWidth);
	for(int mvyFrmNumber=0; mvyFrmNumber<=framehi; mvyFrmNumber++){
	    rightMargins[mvyFrmNumber] -= leastgap;
	}
    }
    
    /**
     * The null checks matter during construction, where getBoosts runs before these two fields
     * exist.
     */
    private void getScaleAndBlendFrac(){
	// first, see whether the scaling factor has been changed
	if(blendFractionField !=null)
	blendFractionOfMaxProjection = 
	    Double.valueOf(blendFractionField.getText());
	if(movieFrameScaleFactorField !=null)
	movieFrameScaleFactor = Double.valueOf(movieFrameScaleFactorField.getText()); 
    }
    /**
     * Handles all three make commands: parses and clamps parameters, then either computes an
     * overlay on the calling thread or sets frame counters and starts run on movieThread.
     */
    private void makeMovie(String arg){
	boolean ifMakingStereoPair = 
	    (arg.equals("make single stereo pair") ||
	     arg.equals("makeStereoPairMovie")); 


	// Also checks the thread, because after 'cancel movie' the flag is false while the current
	// frame is still rendering.
	if(ifMakingStereoPair && (movieInProgress || (movieThread != null && movieThread.isAlive()))){ 
	    talk("Stereo movie already in progress. Use 'cancel movie' button to stop it");
	    return; 
	}
	
	    from = (int) Double.valueOf(fromSection.getText()).doubleValue();
	    to =   (int) Double.valueOf(toSection.getText()).doubleValue();
	getScaleAndBlendFrac();
	// A blend at or below 0 means ray trace only, and at or above 1 means maximum projection only;
	// whichBlend is switched to match and adjustButtons sets the method flags.
	if(blendFractionOfMaxProjection<=0.0){
	    blendFractionOfMaxProjection = 0.0;
	    blendFractionField.setText("0"); 
	    whichBlend = 2; // just ray trace 
	    adjustButtons(); 
	}
	if(blendFractionOfMaxProjection>=1.0){
	    blendFractionOfMaxProjection = 1.0; 
	    blendFractionField.setText("1"); 
	    whichBlend = 1; // just max projection 
	    adjustButtons(); 
	}
	getOtherParameters();
	// True only for the movie command here; the pair branch sets it true again below so run's loop
	// executes once for a single pair.
	movieInProgress = arg.equals("makeStereoPairMovie");
	//set current boxes to corrected values:
          fromSection.setText(""+from);
	    toSection.setText(""+to);

	if(ifMakingStereoPair)
	talk("making stereo pair 3D reconstruction from sections "+
		       from+" --> "+to);
	else
	talk("computing overlay of sections "+
		       from+" to "+to);
	// Reallocates overlayRas only when it is missing, marked invalid, or the panel size changed,
	// then shows the result in a StereoPairFrame with no second raster, zero blend and zero
	// separation.
	if(!ifMakingStereoPair){  // only make singlepair 
	    if(!overlayIsValid || overlayRas==null 
	       || curWidth!= picJPanel.curWidth 
	       || curHeight!= picJPanel.curHeight){
		curWidth = picJPanel.curWidth; 
		curHeight = picJPanel.curHeight; 
		overlayRas = new int[curWidth*curHeight]; 
		talk ("width="+curWidth+",  curHeight="+curHeight);
	    }
	    picJPanel.curStack.overlaySections(overlayRas, from, to, whichBlend,
					       redNonMaskFrac,
				               greenNonMaskFrac,
				              blueNonMaskFrac, 
					       progressReportField); 
	    oldFrom = from; 
	    oldTo = to; 
	    overlayIsValid = true; 
	    new StereoPairFrame(this, "Overlay (sects "+(from)+" to "+(to)+")", 
				overlayRas, null, 0.0, 
				curWidth, curHeight,
				scaleFactor,0, true,
				redChannelBoost, greenChannelBoost, blueChannelBoost
);
	}
	else if(ifMakingStereoPair){  // stereo pair or stereo movie pair 
	    // Takes the panel size and, for a movie, sets framehi to nmovieframes and frameOffset to
	    // -nmovieframes/2; with 30 that is frames 0 to 30 swinging -15 to +15 steps.
	    curWidth = picJPanel.curWidth; 
	    curHeight = picJPanel.curHeight; 
	    stereoSeparation = Math.abs(stereoSeparation); 
	    stereoSeparationField.setText(""+stereoSeparation); 

	    spfPrevious = null; 
	    stereoSeparationPerSection = sixDegreesFromKevinBacon*stereoSeparation; // for supplied width

	    frameNumber = 0;
	    
	    talk("stereo pair width = "+stereoWidth+",  stereo pair height="+curHeight); 
	    if(movieInProgress){
		frameOffset = -nmovieframes/2; 
		framehi = nmovieframes;		
		stopButton.setText("cancel movie");
		// This replaces scaleFactor for the rest of the session, so later single pairs and
		// overlays also use the movie scale.
		scaleFactor = movieFrameScaleFactor;
	    }
	    else{
		frameOffset = 0; 
		framehi = 0; 
	    }
	    // Set before the thread starts so run's loop condition holds on its first check.
	    movieInProgress = true;
	    movieThread = new Thread(this);
	    movieThread.start();
	}
    }
    /**
     * Zero-pads to four digits: 7 gives "0007" and 62 gives "0062"; 10000 and above come back
     * unpadded.
     */
    private static String fourDigitNum(int i){
	if(i<10)return "000"+i;
	if(i<100)return "00"+i;
	if(i<1000)return "0"+i;
	return ""+i; 
    }
    /**
     * Cuts stg at the first occurrence of tag past index 0, so "movie.jpg" becomes "movie"; a tag
     * at index 0 is left in place, and null in either argument returns stg unchanged.
     */
    private static String removeEnd(String stg, String tag){
	if((stg==null)||(tag==null))return stg; 
	int i; 
	while((i=stg.indexOf(tag))>0)stg=stg.substring(0,i); 
	return stg; 
    } 

    /**
     * Lays out one column of rows and fills labeled fields from the current defaults. Buttons
     * start with placeholder text that the closing adjustButtons call replaces, so
     * picJPanel.curStack must already be set.
     */
    public Stereo3DReconstruction(ShowPicJPanel picJPanel){
	super("Stereo3DReconstructions"); 
	this.picJPanel = picJPanel; 
	getContentPane().setLayout ( new GridLayout ( 0, 1) ) ;


WidgetMaker wmk = new WidgetMaker(this); 
	Color redback  = new  Color(255,100, 100); 	
	Color greenback  = new  Color(100,255, 100); 	
	Color blueback  = new  Color(100,100, 255);	
	Color yellowback  = new  Color(225,255, 120);	

	JPanel[] chanpans = new JPanel[3];
	ChannelBoostFields = new JTextField[3][4];
	ChannelBoosts = new double[3][4];
 
	JPanel chanButtonsPan = new JPanel();
	chanButtonsPan.setLayout(new GridLayout(1,5));
	chanButtonsPan.add(wmk.makeAJButton("next seg"));


	// Segment buttons start with the 'omit' wording; adjustButtons later relabels them from
	// ifDoSegments.
	for(int i=0; i<4; i++){
	    doSegmentsButtons[i] = 
		wmk.makeAJButton(omitSegmentButtonsLabels[i], brownback);
	    chanButtonsPan.add(doSegmentsButtons[i]); 	    
	}

	// Every boost starts at 1 in both the array and its field, shown as "1.0".
	for(int i=0; i<4; i++){
	    for(int chan=0; chan<3; chan++)
		ChannelBoosts[chan][i] = 1; // default
	    ChannelBoostFields[0][i] = wmk.makeAJTextField(dbleSixString(1), 6, redback); 
	    ChannelBoostFields[1][i] = wmk.makeAJTextField(dbleSixString(1), 6, greenback); 
	    ChannelBoostFields[2][i] = wmk.makeAJTextField(dbleSixString(1), 6, blueback); 
	}

	for(int chan=0; chan<3; chan++){
	    chanpans[chan] = new JPanel();
	    chanpans[chan].setLayout(new GridLayout(1,5));
	    switch(chan){ 
	    case 0:	chanpans[chan].add(wmk.makeAJLabel("redBoost")); break;
	    case 1:	chanpans[chan].add(wmk.makeAJLabel("greenBoost")); break;
	    case 2:	chanpans[chan].add(wmk.makeAJLabel("blueBoost")); break;
	    }
	    for(int i=0; i<4; i++){
		chanpans[chan].add(ChannelBoostFields[chan][i]);
	    }

	    // getBoosts here finds blendFractionField and movieFrameScaleFactorField still null, which
	    // getScaleAndBlendFrac skips.
	    currentSegment = 0;
	    getBoosts(); 
	}


JPanel panA = new JPanel(); 
     panA.setLayout ( new GridLayout ( 1, 4) ) ;
	panA.add(wmk.makeAJLabel("     "));
	panA.add(wmk.makeAJLabel("     "));
	panA.add(wmk.makeAJLabel("start section="));
	// Initial text 10 and 12 wins over the from and to defaults, since every make command
	// re-parses these fields.
	fromSection =    wmk.makeAJTextField("10", 4); panA.add(fromSection);
JPanel panB = new JPanel(); 
          panB.setLayout ( new GridLayout ( 1, 4) ) ;
	panB.add(wmk.makeAJLabel("      "));
	panB.add(wmk.makeAJLabel("      "));
	panB.add(wmk.makeAJLabel("stop section="));
	toSection =      wmk.makeAJTextField("12", 4); panB.add(toSection);
	
JPanel panBB = new JPanel(); 
        panBB.setLayout ( new GridLayout ( 1, 4) ) ;
	blendFractionField =    wmk.makeAJTextField(blendFractionOfMaxProjection+"", 8); 
	panBB.add(wmk.makeAJLabel("blendFraction=")); 
	panBB.add(blendFractionField); 
	panBB.add(wmk.makeAJLabel("for maximum")); 
	panBB.add(wmk.makeAJLabel("projection")); 
	
      
	
JPanel panTR = new JPanel(); 
        panTR.setLayout ( new GridLayout( 1, 2) ) ;
	panTR.add(wmk.makeAJLabel("red channel transparency=")); 
	redTranspFIeld =    wmk.makeAJTextField(redSatur8Transp+"", 4, redback); 
	panTR.add(redTranspFIeld);

JPanel panTG = new JPanel(); 
        panTG.setLayout ( new GridLayout( 1, 2) ) ;
	panTG.add(wmk.makeAJLabel("green channel transparency=")); 
	greenTranspFIeld =    wmk.makeAJTextField(greenSatur8Transp+"", 4, greenback); 

	panTG.add(greenTranspFIeld);

JPanel panTB = new JPanel(); 
          panTB.setLayout ( new GridLayout( 1, 2) ) ;
	panTB.add(wmk.makeAJLabel("blue channel transparency=")); 
	blueTranspFIeld =    wmk.makeAJTextField(blueSatur8Transp+"", 4, blueback); 
	panTB.add(blueTranspFIeld);

JPanel segFltrTogPan = new JPanel();
segFltrTogPan.setLayout(new GridLayout(1,1));
   // Assigns the static button, so the latest window owns it.
   useSegmentationFiltersToggleButton =  wmk.makeAJButton("(toggle) no segmentation in 3D recons");
segFltrTogPan.add(useSegmentationFiltersToggleButton);
	
JPanel panMaskFracR = new JPanel(); 
       panMaskFracR.setLayout ( new GridLayout( 1, 2) ) ;
	panMaskFracR.add(wmk.makeAJLabel("red nonMaskFrac")); 
	maskFracRField =    wmk.makeAJTextField(redNonMaskFrac+"", 4, redback); 
	panMaskFracR.add(maskFracRField);

JPanel panMaskFracG = new JPanel(); 
        panMaskFracG.setLayout ( new GridLayout( 1, 2) ) ;
	panMaskFracG.add(wmk.makeAJLabel("green nonMaskFrac")); 
	maskFracGField =    wmk.makeAJTextField(greenNonMaskFrac+"", 4, redback); 
	panMaskFracG.add(maskFracGField);

JPanel panMaskFracB = new JPanel(); 
        panMaskFracB.setLayout ( new GridLayout( 1, 2) ) ;
	panMaskFracB.add(wmk.makeAJLabel("blue nonMaskFrac")); 
	maskFracBField =    wmk.makeAJTextField(blueNonMaskFrac+"", 4, redback); 
	panMaskFracB.add(maskFracBField);

JPanel panDCF = new JPanel(); 
         panDCF.setLayout ( new GridLayout ( 1, 4) ) ;
	depthCueFarField =    wmk.makeAJTextField(depthCueBrightnessOfToSection+"", 4); 
	panDCF.add(depthCueFarField) ;
	panDCF.add(wmk.makeAJLabel("depth cueing")); 
	panDCF.add(wmk.makeAJLabel("brightness of")); 
	panDCF.add(wmk.makeAJLabel("stop section")); 
           
JPanel panDCC = new JPanel(); 

      panDCC.setLayout ( new GridLayout ( 1, 4) ) ;

	depthCueCloseField =    wmk.makeAJTextField
	    (depthCueBrightnessOfFromSection+"", 4); 
	panDCC.add(depthCueCloseField) ;
	panDCC.add(wmk.makeAJLabel("depth cueing")); 
	panDCC.add(wmk.makeAJLabel("brightness of")); 
	panDCC.add(wmk.makeAJLabel("start section")); 

JPanel panCCC = new JPanel(); 
        panCCC.setLayout ( new GridLayout(1,1) ) ;  
	// Blank placeholder labels on these buttons are replaced by adjustButtons at the end of the
	// constructor.
	blenderButton  =     wmk.makeAJButton ("                                                      ", brownback); 
	panCCC.add(blenderButton); 

JPanel panC = new JPanel(); 
            panC.setLayout ( new GridLayout ( 1, 2) ) ;
            crossEyeButton  =     wmk.makeAJButton ("       ", brownback); 
	                panC.add(crossEyeButton); 
                doRedButton  =     wmk.makeAJButton ("                     ", redback); 

	                panC.add(doRedButton); 
JPanel panD = new JPanel(); 
            panD.setLayout ( new GridLayout ( 1, 2) ) ; 
                  panD.add(wmk.makeAJButton("compute overlay")); 
                  doGreenButton  =     wmk.makeAJButton ("                     ", greenback); 
                  panD.add(doGreenButton); 
JPanel panCC = new JPanel(); 
          panCC.setLayout ( new GridLayout ( 1, 2) ) ;  
     // locate red, green, blue  buttons, which toggle colorchannels 
	         panCC.add(wmk.makeAJButton("make single stereo pair")); 
	         doBlueButton  =     wmk.makeAJButton ("                     ", blueback); 
	         panCC.add(doBlueButton); 

// the params which show up on the page:

JPanel panF = new JPanel(); 
            panF.setLayout ( new GridLayout ( 1, 2) ) ;
	    stereoSeparationField = wmk.makeAJTextField(stereoSeparation+"", 8);
                    panF.add(stereoSeparationField); 
                    panF.add(wmk.makeAJLabel("= Eye Separation Angle")); 
JPanel panFKB = new JPanel(); 
            panFKB.setLayout ( new GridLayout ( 1, 2) ) ;
	    kevinBaconField = wmk.makeAJTextField(sixDegreesFromKevinBacon+"", 8);
                    panFKB.add(kevinBaconField); 
                    panFKB.add(wmk.makeAJLabel("= DepthParam (larger seems deeper)")); 

JPanel  panG = new JPanel(); 
            panG.setLayout ( new GridLayout ( 1, 2) ) ;        
	     numMovieFramesField = wmk.makeAJTextField
		 (nmovieframes+"", 4); panG.add
		 (numMovieFramesField);
                     panG.add(wmk.makeAJLabel("= # movie frames")); 

JPanel  panH = new JPanel(); 
            panH.setLayout ( new GridLayout ( 1, 2) ) ;        
	     angleBetweenMovieFramesField = wmk.makeAJTextField
		 (angleBetweenMovieFrames+"", 4); panH.add
		     (angleBetweenMovieFramesField);
                     panH.add(wmk.makeAJLabel("=angleBetweenMovieFrames")); 

JPanel panI = new JPanel(); 
            panI.setLayout ( new GridLayout ( 1, 2) ) ;
	    movieFrameScaleFactorField = wmk.makeAJTextField
		(movieFrameScaleFactor+"", 4);
                    panI.add(movieFrameScaleFactorField); 
                    panI.add(wmk.makeAJLabel("=MovieFrameScaleFactor")); 

JPanel panJ = new JPanel(); 
            panJ.setLayout ( new GridLayout ( 1, 2) ) ;
                 panJ.add(wmk.makeAJButton("makeStereoPairMovie")); 
	         stopButton  =     wmk.makeAJButton 
		     ("movie rotates stereo pairs", brownback); 
	        panJ.add(stopButton); 


JPanel panZ = new JPanel(); 
          panZ.setLayout ( new GridLayout(1,1) ) ;  
	   // next, save reverse order frames? 
	         ifSaveReverseOrderFramesButton = wmk.makeAJButton
		     ("save reverse order movie frames", brownback); 
                   panZ.add(ifSaveReverseOrderFramesButton); 

JPanel panIO = new JPanel(); 
                panIO.setLayout ( new GridLayout(1,2) ) ;  
	         panIO.add(wmk.makeAJButton
		     ("read parameters from disk"));
                 panIO.add(wmk.makeAJButton
		     ("WRITE PARAMETERS TO DISK"));



// Rows appear top to bottom in this order because of the single-column GridLayout.
getContentPane().add(panA); 
getContentPane().add(panDCC);
getContentPane().add(panB); 
getContentPane().add(panDCF);
getContentPane().add(panBB); 
getContentPane().add(panMaskFracR);
getContentPane().add(panMaskFracG);
getContentPane().add(panMaskFracB);
getContentPane().add(segFltrTogPan);
getContentPane().add(panTR);
getContentPane().add(panTG);
getContentPane().add(panTB);
getContentPane().add(chanButtonsPan);
for(int p=0; p<3; p++)getContentPane().add(chanpans[p]);
getContentPane().add(panZ);
getContentPane().add(panCCC);
getContentPane().add(panC);
getContentPane().add(panD);
getContentPane().add(panCC);
getContentPane().add(panJ);
getContentPane().add(panF); 
getContentPane().add(panFKB);
getContentPane().add(panG); 
       getContentPane().add(panH); 
getContentPane().add(panI); 
// add a progress report textfield: 



	progressReportField =  wmk.makeAJTextField
	    ("                           ", 
	     30, yellowback); 
	getContentPane().add(progressReportField); 


getContentPane().add(panIO); 

setSize( nomwidth, nomheight); 
addWindowListener(this); 
// Must follow creation of every button it relabels.
adjustButtons(); 
progressReport(null);
} // end of constructor 


/**
 * The remaining listener callbacks are required by WindowListener and do nothing.
 */
public void windowActivated(WindowEvent event){}
public void windowDeactivated(WindowEvent event){} 
public void windowOpened(WindowEvent event){} 
public void windowIconified(WindowEvent event){}
public void windowDeiconified(WindowEvent event){}
/**
 * Hides rather than disposes, so fields and settings persist until the window is shown again.
 */
public void windowClosing(WindowEvent event){setVisible(false); } 
public void windowClosed(WindowEvent event){}

/**
 * Scales the current window size by ratio, adding 0.4999 before truncating: 275 times 1.5 is
 * 412.5, giving 412, while 400 times 1.5 gives 600.
 */
public void changeJPanelSize(double ratio){
    int pwidth =  getSize().width;
    int pheight =  getSize().height;
    pwidth = (int)(ratio*pwidth + 0.4999);
    pheight = (int)(ratio*pheight + 0.4999);
    setSize(pwidth, pheight);  
    show(); 
}

/**
 * Diagnostic output goes to standard output only; nothing shows in the window.
 */
static void talk(String stg){ 
    System.out.println(stg); 
}

}
