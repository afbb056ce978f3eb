/*
 * Main frame of a three-channel Z-series image viewer. It asks for red, green and blue files,
 * builds the central ShowPicJPanel, and builds a set of auxiliary panels that all share that
 * picture panel. Menu commands are routed to them by matching the command text. Three sliders
 * drive the view: the top one picks a section and the side ones scroll; stateChanged only records
 * their changes and mouseReleased applies them. A thread started at the end of the constructor
 * polls a names file every two seconds and reloads the stacks when the three listed names differ
 * from the last opened ones.
 */
package cyvitix;

import valraLix.Info;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FileDialog;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.IOException;
import java.io.RandomAccessFile;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class  ZseriesMainWindow extends JFrame implements Runnable, MouseListener,
	ActionListener, ChangeListener, WindowListener  {
                
  /**
   * Last screen position of a file-open dialog, shared by every instance so that each new dialog
   * opens where the previous one was left.
   */
  static	int fileGetXLoc = 0, fileGetYLoc = 0;
  ShowPicJPanel itsJPanel;
  String aFileNameThatWorked = null;
  int sectionType=0;
  boolean ifWebStacks = false;
  JMenu fileJMenu, showJMenu, viewJMenu;
  String red_filename = new String("");
  String green_filename = new String("");
  String blue_filename = new String("");
  int buttonJPanelHeight = 20;
  int edgeLoss = 1;
  JSlider stackSlider, xscrollSlider, yscrollSlider;
  /**
   * stackSliderSlidTo is -1 until the slider first reports a value, and any negative value makes
   * the next change or mouse release reset the slider.
   */
  int stackSliderMax = 10, stackSliderValue = -1, stackSliderSlidTo = -1;
  /**
   * Set by stateChanged and cleared by mouseReleased, so a drag is applied once on release rather
   * than on every intermediate value.
   */
  boolean setSliderTrigger = false, setScrollTrigger = false;
  PickColors getArtColors;
  ColorSeparator separator;
  GoToMarks goJPanel;
  AlignMarks alignJPanel;
  SelectMarks selectJPanel;
  DockMarks dockJPanel;
  Stereo3DReconstruction reconstruction3DPanel;
  SlideWholeStack slideJPanel;
  GoToHotSpots hotJumpJPanel;
  Stats histogramJPanel;
  Centrosomes centsJPanel;
  BlackHoles holesJPanel;
  MarkerShape shapeJPanel;
  Segmenter segmentationJPanel;
  SectionNavigator navigatorJPanel;
  MoveMarksAndSections moveJPanel;
  ShowLUT exhibitRedChanLUT, exhibitGreenChanLUT, exhibitBlueChanLUT;
  writePointSpreadFile writePSF;
  DeconvolverPSF DPSF;
  Deconvolver decon;
  IfUseSqrtTransform iusqt;
  /**
   * Null whenever click-intensity accumulation is off; the stop command closes it and sets it back
   * to null.
   */
  RandomAccessFile mouseCllickIntensityStats = null;
  RandomAccessFile triadNames;
  String triadRedName, triadGreenName, triadBlueName;
  /**
   * The thread runs run() on this frame and keeps polling while UseTriadFileNames stays true.
   */
  Thread TriadNamesThread = null;
  boolean UseTriadFileNames = true;
  int xDrawOrg = 0, yDrawOrg = 0;
  /**
   * Scroll percentages (0..100) that setDrawOrg applies; they only change in mouseReleased, copied
   * from xsc and ysc.
   */
  int xscrolled = 50, yscrolled = 50;
  int xsc = 50, ysc = 50;//these are used only when toggled from mouse activity
  int winwidth = 512, winheight = 512;
  double windowScaleFac = 1.0;
  /**
   * Fixed table of 32 slots, where null marks a free slot; setHotPic fills and clears it.
   */
  StereoPairFrame stereoHotPics[] = new StereoPairFrame[32];
  
  /**
   * With ifAuto true, apic goes into the lowest free slot unless an equal entry is already
   * present; if all 32 slots are taken it is silently dropped. With ifAuto false, every entry
   * equal to apic is cleared, and none need be present.
   */
  public void setHotPic(StereoPairFrame apic, boolean ifAuto) {
  	int firstHole = -1;
  	int nhots = stereoHotPics.length;
  	if( ifAuto) {
  		for(int i=0; i<nhots; i++) {
  			if(stereoHotPics[i] == null) {
  				// Only the first hole is remembered, but the scan must still run to the end to
  				// rule out a duplicate further on.
  				if( firstHole < 0) {
  					firstHole = i;
  				}
  			}
  			else if(stereoHotPics[i].equals( apic)) {//dont set if already there
  				return;
  			}
  		}
  		//apic is not in the list yet; put it in the first hole, if any
  		if( firstHole >= 0) {
  			stereoHotPics[firstHole] = apic;//if it did not fit do nothing
  		}
  	}
  	else {	//clear any matchs
  		for(int i=0; i<nhots; i++) {
  			if(stereoHotPics[i] != null) {
  				if( stereoHotPics[i].equals( apic)) {
  					stereoHotPics[i] = null;
  				}	
  			}
  		}
  	}

  }

  /**
   * Works out the drawing offset of the image inside a component of the given size. While no movie
   * plays, it first refreshes the scale factor from the navigator and the scaled window size.
   */
  public void setDrawOrg( int curWidth, int curHeight) {
		if(! itsJPanel.moviePlaying) {
			double oldScaleFac = windowScaleFac;
			windowScaleFac = navigatorJPanel.getScaleFac();
			winwidth = (int) (windowScaleFac * ShowPicJPanel.fullWidth);
			winheight = (int) (windowScaleFac * ShowPicJPanel.fullHeight);
			// The frame is resized only when the scale actually changed, so repeated calls at the
			// same scale leave a user-resized frame alone.
			if( oldScaleFac != windowScaleFac) {
		  		setSize( winwidth + edgeLoss,
						 winheight +  2*buttonJPanelHeight);
			}
			recruitRemora();
		}
		// If the component is no wider than the image there is nothing to scroll and the origin
		// stays at 0.
		if( curWidth <= winwidth) {
			xDrawOrg = 0;
		}
  		else {
  			// Negative offset proportional to the slider percentage, with 0.499 added before
  			// truncation. For example curWidth 700, winwidth 512 and xscrolled 50 give
  			// 0.499+0.5*188 = 94.499, so xDrawOrg = -94.
  			xDrawOrg = - (int) (0.499 + 0.01*xscrolled*(curWidth - winwidth));
  		}
		if( curHeight <= winheight) {
			yDrawOrg = 0;
		}
  		else {
  			// Uses 100 - yscrolled because a vertical JSlider has its minimum at the bottom:
  			// yscrolled 100 (top) gives offset 0, while yscrolled 0 with a 100-pixel excess gives
  			// 0.499+100 = 100.499, so the offset is -100.
  			yDrawOrg = - (int) (0.499 + 0.01*(100 - yscrolled)*
								(curHeight - winheight));
  		}
  }

  public void recruitRemora() {

	// Places the navigator so its top-left corner touches this frame's right edge (x + width, same
	// y).
	navigatorJPanel.remora( getLocation().x + size().width, getLocation().y);
  }
  
  /**
   * Shows stg in the navigator's title, cut to start at the first "vefFire" if present. A null
   * argument shows the text "null string", and a string without the marker is shown whole.
   */
  public void exhibitFileName( String stg) {
  	if( stg == null) {
  		stg = "null string";
  	}
  	int i = stg.indexOf("vefFire");
  	if( i < 0) {
  		i = 0;
  	}
  	navigatorJPanel.setTitle(stg.substring(i));
  }
  
  /**
   * Polling loop: every two seconds it opens the names file, reads three lines, and reloads all
   * three stacks only when all three lines were read and at least one differs from the panel's
   * last opened name.
   */
  public void run() {
	int gotThreeGoodNames = 0;
	boolean namesStillMatch = false;

	while(UseTriadFileNames) {
		try {
			Thread.currentThread().sleep(2000);
		}
		catch(InterruptedException e) {
		talk("oops");
		}
		try {
			// Path is the panel's whereIsVefFire0 prefix joined directly with the file name, with
			// no separator added here.
			triadNames = new RandomAccessFile( itsJPanel.whereIsVefFire0+
								"staxTriadNames", "r");
		}
		catch( IOException e) {
		talk("cannot open "+ itsJPanel.whereIsVefFire0 +"staxTriadNames."+
				" Got exception="+e);
		}
		if( triadNames != null) {
			// Counters are reset on each pass so a file read earlier cannot count toward this
			// pass.
			gotThreeGoodNames = 0;
			namesStillMatch = true;
			triadRedName = readOneLine();
			if( triadRedName != null) {
				gotThreeGoodNames++;
				if( ! triadRedName.equals (itsJPanel.lastOpenedRedName)) {
					namesStillMatch = false;
				talk("Open new red channel file called <"+triadRedName+">");
				}
			}
			triadGreenName = readOneLine();
			if( triadGreenName != null) {
				gotThreeGoodNames++;
				if( ! triadGreenName.equals (itsJPanel.lastOpenedGreenName)) {
				talk("Open new green channel file called <"+triadGreenName+">");
					namesStillMatch = false;
				}
			}
			triadBlueName = readOneLine();
			if( triadBlueName != null) {
				gotThreeGoodNames++;
				if( ! triadBlueName.equals (itsJPanel.lastOpenedBlueName)) {
					namesStillMatch = false;
				talk("Open new blue channel file called <"+triadBlueName+">");
				}
			}
			// The file is closed on every pass, so it is reopened fresh each time and edits made
			// between polls are seen.
			try {
				triadNames.close();
			}
			catch( IOException e) {
				talk("double oops");
			}
			if( gotThreeGoodNames == 3 && ! namesStillMatch) {
		talk("Found new file names in /tmp/staxTriadNames and will now open them");
				itsJPanel.getNewStacks ( triadRedName,
				triadGreenName, triadBlueName,
				null, 0, aFileNameThatWorked);
			// A second two-second pause after loading, before the slider is synced to the new
			// stack.
			try {
				Thread.currentThread().sleep(2000);
			}
			catch(InterruptedException e) {
			talk("oops");
			}
			updateStackSliderPosition();
			}
		}
	}
  }

	/**
	 * Reads one line from triadNames one byte at a time. It returns null on end of file, on an
	 * IOException or when triadNames is null. An empty line gives "", and 128 bytes without a line
	 * end give "overflow line". A final line not followed by \n or \r also yields null, because
	 * end of file is checked before the buffer is used.
	 */
	private String readOneLine() {
	byte[] buf = new byte[129];
	byte[] inbyte = new byte[1];
	int i=0, igot=0;
	while(true) {
		if( i >= 128) {
			return "overflow line";
		}
		igot = 0;
		if( triadNames != null) {
			try {
				igot = triadNames.read( inbyte);
			}
			catch(IOException iex) {
			talk("IOException was: "+iex);
				return null;
			}
		}
		if( igot != 1) {
			return null;
		}
		if( (inbyte[0] != '\n') && (inbyte[0] != '\r') &&
				(inbyte[0] != '\r')) {
			buf[i++] = inbyte[0];
		}
		else break;
	}
	if( i > 0) {
		// Deprecated String(byte[], hibyte, offset, count) constructor: with hibyte 0 each byte
		// becomes one char, so "abc\n" gives "abc".
		return new String( buf, 0, 0, i);
	}
	else {
		return "";
	}
	}

  public void blotOutHoles(BioradStackConfig BSC, 
					byte[] ras, int ncols, int nrows, int nsect) {
	// Guarded because holesJPanel is only assigned partway through the constructor.
	if( holesJPanel != null) {
		holesJPanel.blotOutHoles(BSC, ras, ncols, nrows, nsect);
	}
  }
  
  /**
   * Moves the section slider to the stack's current section and tells the navigator. It does
   * nothing while a movie plays, so playback is not fought over.
   */
  public void updateStackSliderPosition() {
  	   if( itsJPanel.moviePlaying) {
		return;
	   }
	   stackSliderValue = itsJPanel.curStack.curJFrame;
	   navigatorJPanel.zSubjunctive( stackSliderValue);
	   // A stack of a different length (for example after a reload) first rescales the slider
	   // maximum.
	   if( stackSlider.getMaximum() != itsJPanel.curStack.howManySections()){
	   		resetStackSlider();
	   }
	   // setValue fires stateChanged, which arms setSliderTrigger; the next mouse release only
	   // jumps if the recorded value differs from the current section.
	   stackSlider.setValue( stackSliderValue);
	
 }
 
 /**
  * Sets the slider maximum to the section count and stackSliderValue to its midpoint (for example
  * 25 sections give 12). The slider's own position is not moved here.
  */
 public void resetStackSlider() {
	   stackSliderMax = itsJPanel.curStack.howManySections();
	   stackSlider.setMaximum(stackSliderMax);
	   stackSliderValue = stackSliderMax/2;
 }
 
 /**
  * Shared by all three sliders: it reads every slider each time, whichever one fired.
  */
 public void stateChanged(ChangeEvent e) {
	stackSliderSlidTo = stackSlider.getValue();
	xsc = xscrollSlider.getValue();
	ysc = yscrollSlider.getValue();
	
	// Non-short-circuit | so both conditions are evaluated. A negative value or a maximum that no
	// longer matches the stack resets the slider instead of arming a jump.
	if( (stackSliderSlidTo<0) | 
				(stackSlider.getMaximum() != 
				 itsJPanel.curStack.howManySections())) {
		resetStackSlider();
	talk("Reset the stackSlider to new Maximum ="+itsJPanel.curStack.howManySections());
	}
	else {
		setSliderTrigger = true;//defer dragging until mouse up
		// The navigator gets a preview of the target section while dragging; the real section
		// change waits for mouse release.
		navigatorJPanel.zSubjunctive( stackSliderSlidTo);
	}
	if( (xsc != xscrolled) || (ysc != yscrolled)) {
		setScrollTrigger = true;//defer scrolling until mouse up
	}
  }
  public void mouseClicked(MouseEvent event){}
  public void mouseEntered(MouseEvent event){}
  public void mouseExited(MouseEvent event){}
  public void mousePressed(MouseEvent event){}
  /**
   * Applies whatever stateChanged recorded. The section jump and the scroll each happen at most
   * once per release, and each trigger is cleared afterwards so a later release does not repeat
   * it.
   */
  public void mouseReleased(MouseEvent event){
// If no valid slider value was ever recorded, the midpoint from resetStackSlider is used as the
// target.
if( stackSliderSlidTo < 0) {
	talk("mouse released and must reseet stackSlider");
  	resetStackSlider();
  	stackSliderSlidTo = stackSliderValue;
}
  	if( setSliderTrigger) {
  		// Skips gotosection when the target already is the current section, for example after a
  		// programmatic setValue.
  		if( (stackSliderSlidTo != itsJPanel.curStack.curJFrame)) {
  			itsJPanel.gotosection( stackSliderSlidTo);
  		}
		setSliderTrigger = false;
   	}
   	if( setScrollTrigger) {//because only do it upon mouse up
   		xscrolled = xsc;
   		yscrolled = ysc;
   		itsJPanel.reallyReDraw();
		setScrollTrigger = false;
   	}
  }

/**
 * Builds menus first, then asks for the three channel files before creating ShowPicJPanel, since
 * that panel is constructed from those names. The auxiliary panels come after it because each
 * takes the picture panel.
 */
public ZseriesMainWindow() {
    super("Sections from biorad Z-series");
    getContentPane().setLayout(new BorderLayout());

	Color uniformPanelColor = new Color(100, 100, 255);
	setBackground(new Color(210, 220, 240));

    WidgetMaker wmk = new WidgetMaker(this);
    // Identity table 0..255, used as the starting LUT for each channel display.
    int[] temp = new int[256];
    for(int i=0; i<256; i++) temp[i] = i;
    
	JMenuBar mb = new JMenuBar();
	
	fileJMenu = new JMenu("File");
	fileJMenu.add(wmk.makeAJMenuItem("Interlace"));
	fileJMenu.add(wmk.makeAJMenuItem("load new triad of files..."));
	fileJMenu.add(wmk.makeAJMenuItem("load new merged single-section file"));
	fileJMenu.add(wmk.makeAJMenuItem("save color tiff image in a file..."));
	fileJMenu.add(wmk.makeAJMenuItem("save image in a Jpeg file..."));
	fileJMenu.add(wmk.makeAJMenuItem(
		"write images in stack as jpg movie files to local disk"));
	fileJMenu.add(wmk.makeAJMenuItem(
		"write images in stack as movie file to web server"));
	fileJMenu.add(wmk.makeAJMenuItem("Write marks/alignment info to disk"));
	fileJMenu.add(wmk.makeAJMenuItem(
			"Recover marks/alignment info from a disk file"));
	fileJMenu.add(wmk.makeAJMenuItem(
		"Write e3-format shift/centrosome list to a disk file"));
	fileJMenu.add(wmk.makeAJMenuItem(
		"write, from a stack, a single section biorad.pic to disk"));
	fileJMenu.add(wmk.makeAJMenuItem(
		"start to accumulate mouseClickIntensity vs sect# into a file"));
	fileJMenu.add(wmk.makeAJMenuItem(
		"stop accumulating mouseClickIntensity vs sect# into file"));
	fileJMenu.add(wmk.makeAJMenuItem(
"load XY sections from triad of net servers"));
	fileJMenu.add(wmk.makeAJMenuItem(
"load XZ sections from triad of net servers"));
	fileJMenu.add(wmk.makeAJMenuItem(
"load ZY sections from triad of net servers"));
	fileJMenu.add(wmk.makeAJMenuItem(
"Stop everything"));
	fileJMenu.add(wmk.makeAJMenuItem("Quit"));
	mb.add(fileJMenu);
	
	showJMenu = new JMenu("Show");
	showJMenu.add(wmk.makeAJMenuItem("Section navigator Panel"));
	showJMenu.add(wmk.makeAJMenuItem("Pick Colors Panel"));
	showJMenu.add(wmk.makeAJMenuItem("stereo 3D reconstruction panel"));
	showJMenu.add(wmk.makeAJMenuItem("Color Separator Panel"));
	showJMenu.add(wmk.makeAJMenuItem("histogram panel"));
	showJMenu.add(wmk.makeAJMenuItem("Panel for moving markers and/or sections"));
	showJMenu.add(wmk.makeAJMenuItem("Select marker Panel"));
	showJMenu.add(wmk.makeAJMenuItem("GoTo marks Panel"));
	showJMenu.add(wmk.makeAJMenuItem("Align marks Panel"));
	showJMenu.add(wmk.makeAJMenuItem("Dock marker Panel"));
	showJMenu.add(wmk.makeAJMenuItem("global slider Panel"));
	showJMenu.add(wmk.makeAJMenuItem("hot spots Panel"));
	showJMenu.add(wmk.makeAJMenuItem("Centrosomes Panel"));
	showJMenu.add(wmk.makeAJMenuItem("Black Holes Panel"));
	showJMenu.add(wmk.makeAJMenuItem("Marker Shape Panel"));
	showJMenu.add(wmk.makeAJMenuItem("R/G/B LUT's transforming raw input data"));
	showJMenu.add(wmk.makeAJMenuItem("data segmentation panel"));
	showJMenu.add(wmk.makeAJMenuItem("measure/retrieve point spread functions"));
	showJMenu.add(wmk.makeAJMenuItem("deconvolver"));
	// Every item made by WidgetMaker for this frame is routed to actionPerformed by its text, so
	// labels here must match the strings tested there exactly.
	showJMenu.addActionListener(this);
	mb.add(showJMenu);
	
	viewJMenu = new JMenu("view");
	viewJMenu.add(wmk.makeAJMenuItem("show all auxiliary Panels"));
	viewJMenu.add(wmk.makeAJMenuItem("enlarge all auxiliary Panels"));
	viewJMenu.add(wmk.makeAJMenuItem("shrink all auxiliary Panels"));
	viewJMenu.add(wmk.makeAJMenuItem("Hide all auxiliary Panels"));
	viewJMenu.addActionListener(this);
	mb.add(viewJMenu);
	
	// Creating Info also supplies the static infoMenu added to the bar next.
	Info panels = new Info( true, true, false);
	mb.add( Info.infoMenu);
	setJMenuBar(mb);

// The dialogs are modal, so construction waits here until each file is picked.
red_filename = getExistingFileName( this,
		"Pick the red file (Instructions panel explains)");
green_filename = getExistingFileName( this,
		"Pick the green file (Instructions panel explains)");
blue_filename = getExistingFileName( this,
		"Pick the blue file (Instructions panel explains)");

// The integer after the title is the channel index (0 red, 1 green, 2 blue), matching the order
// used in setNewGainCurveFit.
exhibitBlueChanLUT = new ShowLUT( temp, "Blue channel's LUT", 2,
				   new Color(0, 100, 255), new Color(0, 83, 212),
				   new Color(0, 66, 170), new Color(0, 50, 127)); 
exhibitGreenChanLUT = new ShowLUT( temp, "Green channel's LUT", 1,
				   new Color(0, 255, 0), new Color(0, 212, 0),
				   new Color(0, 170, 0), new Color(0, 127, 0)); 
exhibitRedChanLUT = new ShowLUT( temp, "Red channel's LUT", 0,
				   new Color(255, 0, 0), new Color(212, 0, 0),
				   new Color(170, 0, 0), new Color(127, 0, 0)); 

navigatorJPanel = new SectionNavigator(); 
itsJPanel = new ShowPicJPanel( red_filename, green_filename, blue_filename, this);
// Links the navigator back to the picture panel so each can reach the other.
navigatorJPanel.picJPanel = itsJPanel;

getContentPane().add("Center", itsJPanel);
addWindowListener(this);
// Closing the window is routed to windowClosing, which keeps the window shown; leaving is through
// Quit.
setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);  // windowClosing keeps the window

reconstruction3DPanel = new Stereo3DReconstruction(itsJPanel);
getArtColors = new PickColors( itsJPanel);
goJPanel = new GoToMarks( itsJPanel);
alignJPanel = new AlignMarks( itsJPanel);
selectJPanel = new SelectMarks( itsJPanel);
dockJPanel = new DockMarks( itsJPanel);
slideJPanel = new SlideWholeStack( itsJPanel);
// The hot spot panel is sized from the section count of the stack loaded above.
hotJumpJPanel = new GoToHotSpots( itsJPanel,itsJPanel.curStack.NJFrames);
histogramJPanel = new Stats(itsJPanel);
centsJPanel = new Centrosomes(itsJPanel);
holesJPanel = new BlackHoles(itsJPanel);
shapeJPanel = new MarkerShape(itsJPanel);
segmentationJPanel = new Segmenter(itsJPanel);
moveJPanel = new MoveMarksAndSections(itsJPanel);
// Needs both the colour picker and the current stack, so it is built after them.
separator = new ColorSeparator( itsJPanel, getArtColors,
																itsJPanel.curStack);

itsJPanel.setImageSize(1);

itsJPanel.setVisible(true);
itsJPanel.selectMarker( 1);
exhibitRedChanLUT.makeGainCurveCorrectionLUT();
exhibitGreenChanLUT.makeGainCurveCorrectionLUT();
exhibitBlueChanLUT.makeGainCurveCorrectionLUT();

int ytopleft = 10;
getArtColors.setVisible(true);
getArtColors.setLocation( 10, ytopleft);
ytopleft += getArtColors.nomheight + 15;
reconstruction3DPanel.setVisible(true);
reconstruction3DPanel.setLocation( 10, ytopleft);
ytopleft += reconstruction3DPanel.nomheight + 15;
histogramJPanel.setVisible(true);
histogramJPanel.setLocation(10,ytopleft);
ytopleft += reconstruction3DPanel.nomheight + 5;
navigatorJPanel.setVisible(true);

// Starts with maximum 10 and value 0; updateStackSliderPosition at the end of the constructor
// corrects both for the loaded stack.
stackSlider = new JSlider( JSlider.HORIZONTAL, 0, stackSliderMax, 0);
stackSlider.addChangeListener( this);
stackSlider.setMajorTickSpacing( 10);
stackSlider.setPaintTicks( true);
// Mouse listeners on the sliders are what make mouseReleased apply the deferred changes.
stackSlider.addMouseListener( this);
xscrollSlider = new JSlider( JSlider.HORIZONTAL, 0, 100, 50);
yscrollSlider = new JSlider( JSlider.VERTICAL, 0, 100, 50);
xscrollSlider.addChangeListener( this);
yscrollSlider.addChangeListener( this);
xscrollSlider.addMouseListener( this);
yscrollSlider.addMouseListener( this);
getContentPane().add("North", stackSlider);
getContentPane().add("South", xscrollSlider);
getContentPane().add("East", yscrollSlider);

				
// Sizes the frame to the full image before showing it.
resize();

setVisible(true);
// Places the frame to the right of the histogram panel, which sits at x 10, and then docks the
// navigator against its right edge.
setLocation( histogramJPanel.nomwidth +30, 40);
recruitRemora();

// Hands the panel its links to these helpers only after they exist; until then the panel's fields
// hold whatever it set itself.
itsJPanel.holesJPanel = holesJPanel;
itsJPanel.centsJPanel = centsJPanel;
itsJPanel.statsJPanel = histogramJPanel;	

// The polling thread is started only after every panel exists, since its loop reads itsJPanel and
// may reload stacks.
TriadNamesThread = new Thread( this);
TriadNamesThread.start();

updateStackSliderPosition();
}
                                                                
    /**
     * Frame size is the full image plus edgeLoss in width and two button heights in height; for a
     * 512x512 image that is 513x552.
     */
    public void resize() {
	if( itsJPanel != null) {
		setSize(ShowPicJPanel.fullWidth + edgeLoss,
						 ShowPicJPanel.fullHeight + 2*buttonJPanelHeight);
	}
    }

    /**
     * The mode is offered to all three channels; each call runs, with no early exit. It returns
     * true when at least one channel reports back the same mode.
     */
    public boolean assertRawDataTransformationMode(int mode) {
	boolean ifAtLeastOneChanCanDoIt = false;	// this's returned value
	if(exhibitRedChanLUT.assertRawDataTransformationMode( mode) == mode)
					ifAtLeastOneChanCanDoIt = true;
	if(exhibitGreenChanLUT.assertRawDataTransformationMode(mode) == mode)
					ifAtLeastOneChanCanDoIt = true;
	if(exhibitBlueChanLUT.assertRawDataTransformationMode(mode) == mode)
					ifAtLeastOneChanCanDoIt = true;
	return ifAtLeastOneChanCanDoIt;
    }

    /**
     * Repaints the three LUT displays in red, green, blue order.
     */
    public void repaintExhibitRGBChanLUTS() {
//these only request a repaint; the actual update is done by the AWT thread
    	exhibitRedChanLUT.repaint();
    	exhibitGreenChanLUT.repaint();
    	exhibitBlueChanLUT.repaint();
    }

    /**
     * ifRGB selects the channel: 0 red, 1 green, 2 blue; any other value is ignored.
     */
    public void setNewGainCurveFit(int ifRGB, 
    	double concentrationMappedTo255, double gainCurveFitCoeffs[],
					boolean ifPurgeCache) {
	switch(ifRGB) {
	case 0: exhibitRedChanLUT.setNewGainCurveFit(
	    concentrationMappedTo255, gainCurveFitCoeffs, ifPurgeCache);
		break;
	case 1: exhibitGreenChanLUT.setNewGainCurveFit(
	    concentrationMappedTo255, gainCurveFitCoeffs, ifPurgeCache);
		break;
	case 2: exhibitBlueChanLUT.setNewGainCurveFit(
	    concentrationMappedTo255, gainCurveFitCoeffs, ifPurgeCache);
		break;
	}
    }

    public void reDraw() {
    	itsJPanel.reDraw();
    }

    public void windowActivated( WindowEvent event) {
    }
    public void windowDeactivated( WindowEvent event) {
    }
    public void windowOpened( WindowEvent event) {
    }
    public void windowIconified( WindowEvent event) {
    }
    public void windowDeiconified( WindowEvent event) {
    }
    /**
     * Keeps the frame visible and points the user to the Quit menu item instead.
     */
    public void windowClosing( WindowEvent event) {
    talk("Exit via 'Quit' option in 'file' menu");
    this.setVisible( true);
    }
    public void windowClosed( WindowEvent event) {
    talk("Exit via 'Quit' option in 'file' menu");
    this.setVisible( true);
    }

    /**
     * Without the colour picker each channel gets a boost of 1.0, so a section shows unchanged.
     */
    public double[] getBoosts(int sectionNum) {
	if(getArtColors != null) {
		return getArtColors.getBoosts(sectionNum);
	}
	else { // default values of boosts
		double boosts[] = new double[3];
		boosts[0] = 1.0;
		boosts[1] = 1.0;
		boosts[2] = 1.0;
		return boosts;
	}
    }
    
    public int[] getRedsColors() {
	if(getArtColors != null) {
		return getArtColors.getRedsColors();
	}
	else { // default values of red color
		// Java zero-fills new arrays, so the default is {255, 0, 0}: pure red. The green and blue
		// versions below work the same way.
		int[] colors = new int[3];
		colors[0] = 255;
		return colors;
	}
    }
    /**
     * Without the colour picker the identity ramp is returned, so values pass through unchanged.
     */
    public int[] getRedsCustLUT() {
	if(getArtColors != null) {
		return getArtColors.getRedLUT();
	}
	return ramp();
    }

    public int[] getGreensColors() {
	if(getArtColors != null) {
		return getArtColors.getGreensColors();
	}
	else { // default values of green color
		int[] colors = new int[3];
		colors[1] = 255;
		return colors;
	}
    }
    public int[] getGreensCustLUT() {
	if(getArtColors != null) {
		return getArtColors.getGreenLUT();
	}
	return ramp();
    }

    public int[] getBluesColors() {
	if(getArtColors != null) {
		return getArtColors.getBluesColors();
	}
	else { // default values of blue color
		int[] colors = new int[3];
		colors[2] = 255;
		return colors;
	}
    }
    public int[] getBluesCustLUT() {
	if(getArtColors != null) {
		return getArtColors.getBlueLUT();
	}
	return ramp();
    }

    /**
     * Returns a new array each call, with lut[i] = i for 0..255, so callers may change it freely.
     */
    private int[] ramp() {
	int[] lut = new int[256];
	for(int i=0; i<256; i++) {
		lut[i] = i;
	}
	return lut;
    }

    /**
     * Dispatches on the exact menu label. The first five tests are separate if statements; the
     * else-if chain only starts at "load new triad of files...", so a command matching one of the
     * early tests is still compared against the rest.
     */
    public void actionPerformed(ActionEvent event) {
	String arg = event.getActionCommand();
	if(arg.equals("Stop everything")) {
	itsJPanel.stopEverything();
	}
	if(arg.equals("load XY sections from triad of net servers")) {
	// The second argument selects the section orientation: 0 XY, 1 XZ, 2 ZY, matching the three
	// menu labels.
	itsJPanel.getNewStacks(navigatorJPanel, 0, aFileNameThatWorked);
	updateStackSliderPosition();
	}
	if(arg.equals("load XZ sections from triad of net servers")) {
	itsJPanel.getNewStacks(navigatorJPanel, 1, aFileNameThatWorked);
	updateStackSliderPosition();
	}
	if(arg.equals("load ZY sections from triad of net servers")) {
	itsJPanel.getNewStacks(navigatorJPanel, 2, aFileNameThatWorked);
	updateStackSliderPosition();
	}
	if(arg.equals("load new merged single-section file")) {
red_filename = getExistingFileName( this, "Pick the merged file");
	// A merged file supplies all three channels, so the same name is passed for green and blue.
	green_filename = new String( red_filename);
	blue_filename = new String( red_filename);
	itsJPanel.getNewStacks ( red_filename,
			green_filename, blue_filename, 
			null, 0, aFileNameThatWorked);
	updateStackSliderPosition();
	// Shift handling differs by path: merged loads call MergedPicShifts, while triad loads call
	// noShifts.
	itsJPanel.MergedPicShifts();
	}
	if(arg.equals("load new triad of files...")) {
red_filename = getExistingFileName( this, "Pick the red file");
		green_filename = getExistingFileName( this, "Pick the green file");
		blue_filename = getExistingFileName( this, "Pick the blue file");
		itsJPanel.getNewStacks ( red_filename,
			green_filename, blue_filename, 
			null, 0, aFileNameThatWorked);
				updateStackSliderPosition();
		itsJPanel.noShifts();
	}
	else if ( arg.equals("start to accumulate mouseClickIntensity vs sect# into a file")) {
		// Only warns about a file that is already open; opening continues anyway.
		if( mouseCllickIntensityStats != null) {
		talk("Close previously activated mouseClickIntensity stats file before starting a new one.");
		}
		mouseCllickIntensityStats = openWritingFile( this, 
				"Pick file to hold mouseClickIntensity stats");
		talk("Until you close it, each mouse click puts intensity data into "+mouseCllickIntensityStats);
		itsJPanel.initMouseClickIntensityStats();
	}
	else if ( arg.equals("stop accumulating mouseClickIntensity vs sect# into file")) {
		if( mouseCllickIntensityStats == null) {
		talk("You never activated the mouseClickIntensity stats file.");
		}
		// The panel writes its gathered stats before the file handle is closed and cleared.
		itsJPanel.writeMouseClickIntensityStats();
		if( mouseCllickIntensityStats != null) {
		try {
		mouseCllickIntensityStats.close();
		}
		catch( IOException ecl) {
			talk("could not close file "+mouseCllickIntensityStats);
		}
		}
		mouseCllickIntensityStats = null;
	}
	else if( arg.equals(
		"write, from a stack, a single section biorad.pic to disk")) {
		String theFilename = 
		getExistingFileName(this, "Pick the Biorad file");
		if( theFilename != null) {
	      	// The writer window gets this frame and the chosen file name and takes over from
	      	// there.
	      	RasterWriter rawRasterToDisk = 
		new RasterWriter( this, theFilename);
		rawRasterToDisk.setVisible(true);
		}
	}
	else if( arg.equals("save color tiff image in a file...")) {
		itsJPanel.writeTiff();
	}
	else if( arg.equals("save image in a Jpeg file...")) {
		itsJPanel.writeJpeg();
	}
	else if( arg.equals("write images in stack as jpg movie files to local disk")) {
	talk("start writing movie frame files to local disk.");
	// The same start() is used for both movie outputs; only this flag chooses local files or web
	// server output.
	itsJPanel.ifWriteWebfiles = false;
	itsJPanel.start();
	}
	else if( arg.equals("write images in stack as movie file to web server")) {
	talk("start writing movie frame files to web server.");
	itsJPanel.ifWriteWebfiles = true;
	itsJPanel.start();
	}
	else if( arg.equals("Interlace")) {
		itsJPanel.changeInterlace();
	}
	else if(arg.equals("Quit")) {
	talk( "OK,  before quitting you get final chance to archive mark/shift data");
		// Quit always offers one last archive of marks and shifts before the window is disposed
		// and the JVM exits.
		ArchiveMarks disker = new ArchiveMarks();
		disker.readWriteMarks( true, itsJPanel.marks, getArtColors,
		centsJPanel, holesJPanel, hotJumpJPanel,
		itsJPanel.curStack.Xshifts, 
		itsJPanel.curStack.Yshifts,  itsJPanel.curStack.Zshifts);
	disker = null;
		this.setVisible(false);
		this.dispose();
        System.exit(0);
	}
	else if(arg.equals("Pick Colors Panel")) {
		getArtColors.setVisible(true);
	}
	else if(arg.equals("Color Separator Panel")) {
		separator.setVisible(true);
	}
	else if(arg.equals("GoTo marks Panel")) {
		goJPanel.setVisible(true);
	}
	else if(arg.equals("Align marks Panel")) {
		alignJPanel.setVisible(true);
	}
	else if(arg.equals("Select marker Panel")) {
		selectJPanel.setVisible(true);
	}
	else if(arg.equals("Panel for moving markers and/or sections")) {
		moveJPanel.setVisible(true);
	}
	else if(arg.equals("stereo 3D reconstruction panel")) {
		reconstruction3DPanel.setVisible(true);
	}
	else if(arg.equals("Dock marker Panel")) {
		dockJPanel.setVisible(true);
	}
	else if(arg.equals("global slider Panel")) {
		slideJPanel.setVisible(true);
	}
	else if(arg.equals("hot spots Panel")) {
		hotJumpJPanel.setVisible(true);
	}
	else if(arg.equals("histogram panel")) {
		histogramJPanel.setVisible(true);
	}
	else if(arg.equals("Centrosomes Panel")) {
		centsJPanel.setVisible(true);
	}
	else if(arg.equals("Black Holes Panel")) {
		holesJPanel.setVisible(true);
	}
	else if(arg.equals("Marker Shape Panel")) {
		shapeJPanel.setVisible(true);
	}
	else if(arg.equals("data segmentation panel")) {
		segmentationJPanel.setVisible(true);
	}
	else if(arg.equals("measure/retrieve point spread functions")) {
		// The PSF window is created lazily on first use and then reused.
		if( writePSF == null) {
			writePSF = new writePointSpreadFile( itsJPanel);
		}
		writePSF.setVisible(true);
	}
	else if(arg.equals("deconvolver")) {
		// The deconvolver needs the PSF object first; without it the command only prints
		// instructions.
		if( DPSF == null) {
talk("You must first initialize the Deconvolver's point spread function object");
talk("By clicking the 'load deconvolver PSF object' button...");
			return;
		}
		if( decon == null) {
			decon = new Deconvolver( DPSF, itsJPanel);
		}
		decon.setVisible(true);
	}
	else if(arg.equals("R/G/B LUT's transforming raw input data")) {
		exhibitBlueChanLUT.setVisible(true);
		exhibitGreenChanLUT.setVisible(true);
		exhibitRedChanLUT.setVisible(true);
	}
	else if(arg.equals("Section navigator Panel")) {
		navigatorJPanel.setVisible(true);
	}
	else if(arg.equals("Move sections and markers Panel")) {
	}
	else if(arg.equals("show all auxiliary Panels")) {
		// Lazily created windows (PSF writer, deconvolver) are shown only if they already exist.
		exhibitGreenChanLUT.setVisible(true);
		exhibitBlueChanLUT.setVisible(true);
		exhibitRedChanLUT.setVisible(true);
		selectJPanel.setVisible(true);
		alignJPanel.setVisible(true);
		goJPanel.setVisible(true);
		getArtColors.setVisible(true);
		separator.setVisible(true);
		histogramJPanel.setVisible(true);
		dockJPanel.setVisible(true);
		reconstruction3DPanel.setVisible(true);
		slideJPanel.setVisible(true);
		hotJumpJPanel.setVisible(true);
		centsJPanel.setVisible(true);
		holesJPanel.setVisible(true);
		shapeJPanel.setVisible(true);
		segmentationJPanel.setVisible(true);
		if( writePSF != null){
			writePSF.setVisible(true);
		}
		if( decon != null){
			decon.setVisible(true);
		}
		navigatorJPanel.setVisible(true);
		moveJPanel.setVisible(true);
	}
	else if(arg.equals("enlarge all auxiliary Panels")) {
		// Scales every auxiliary panel by 1.25; shrinking uses 0.85, so one enlarge and one shrink
		// leave about 1.0625 of the size, not the original.
		growJPanels( 1.25);
	}	
	else if(arg.equals("shrink all auxiliary Panels")) {
		growJPanels( 0.85);
	}	
	else if(arg.equals("Hide all auxiliary Panels")) {
		selectJPanel.setVisible(false);
		alignJPanel.setVisible(false);
		goJPanel.setVisible(false);
		getArtColors.setVisible(false);
		separator.setVisible(false);
		dockJPanel.setVisible(false);
		reconstruction3DPanel.setVisible(false);
		slideJPanel.setVisible(false);
		hotJumpJPanel.setVisible(false);
		histogramJPanel.setVisible(false);
		centsJPanel.setVisible(false);
		holesJPanel.setVisible(false);
		shapeJPanel.setVisible(false);
		navigatorJPanel.setVisible(false);
		moveJPanel.setVisible(false);
		segmentationJPanel.setVisible(false);
		if( writePSF != null){
			writePSF.setVisible(false);
		}
		if( decon != null){
			decon.setVisible(false);
		}
		exhibitGreenChanLUT.setVisible(false);
		exhibitBlueChanLUT.setVisible(false);
		exhibitRedChanLUT.setVisible(false);
	}
	else if(arg.equals("Write marks/alignment info to disk")) {
		ArchiveMarks disker = new ArchiveMarks();
		disker.readWriteMarks( true, itsJPanel.marks, getArtColors,
		centsJPanel,holesJPanel, hotJumpJPanel,
		itsJPanel.curStack.Xshifts, 
		itsJPanel.curStack.Yshifts, itsJPanel.curStack.Zshifts);
		disker = null;
	}
	else if(arg.equals("Recover marks/alignment info from a disk file")) {
		ArchiveMarks disker = new ArchiveMarks();
		int[] rlut = new int[256];
		int[] glut = new int[256];
		int[] blut = new int[256];
		// false selects reading, which fills the marks and shift arrays in place; a marker is then
		// reselected and the view redrawn.
		disker.readWriteMarks( false, itsJPanel.marks, getArtColors,
		centsJPanel, holesJPanel, hotJumpJPanel,
		itsJPanel.curStack.Xshifts, 
		itsJPanel.curStack.Yshifts, itsJPanel.curStack.Zshifts);
		disker = null;
		itsJPanel.selectMarker(1);
		reDraw();
	}
	else if(arg.equals("Write e3-format shift/centrosome list to a disk file")) {
		ArchiveMarks disker = new ArchiveMarks();
		disker.writeCentrosomeList(
		centsJPanel, itsJPanel.curStack.Xshifts, 
		itsJPanel.curStack.Yshifts, itsJPanel.curStack.Zshifts);
		disker = null;
	}
	
    }
    
    /**
     * Applies the same ratio to each auxiliary panel listed; the LUT displays, PSF writer and
     * deconvolver are not among them.
     */
    public void growJPanels( double growRatio) {
	selectJPanel.changeJPanelSize(growRatio);
	alignJPanel.changeJPanelSize(growRatio);
	goJPanel.changeJPanelSize(growRatio);
	getArtColors.changeJPanelSize(growRatio);
	dockJPanel.changeJPanelSize(growRatio);
	reconstruction3DPanel.changeJPanelSize(growRatio);
	slideJPanel.changeJPanelSize(growRatio);
	hotJumpJPanel.changeJPanelSize(growRatio);
	histogramJPanel.changeJPanelSize(growRatio);
	centsJPanel.changeJPanelSize(growRatio);
	holesJPanel.changeJPanelSize(growRatio);
	shapeJPanel.changeJPanelSize(growRatio);
	segmentationJPanel.changeJPanelSize(growRatio);
	navigatorJPanel.changeJPanelSize(growRatio);
	moveJPanel.changeJPanelSize(growRatio);
   }
    
  /**
   * Returns null when the file cannot be opened. An existing file is emptied first.
   */
  static RandomAccessFile openWritingFile(JFrame theJFrame, String prompt) {
    FileDialog getFileToWrite = new FileDialog(theJFrame, prompt, FileDialog.SAVE);
    getFileToWrite.setVisible(true);
    
    String filename = new String( getFileToWrite.getDirectory() +
							"/" + getFileToWrite.getFile());
   // A null file name means the dialog was cancelled, and then null is returned without touching
   // any file.
   if( getFileToWrite.getFile() == null) return null;
   
   RandomAccessFile outfile;
   try {
outfile = new RandomAccessFile( filename, "rw");
    }
    catch(IOException e) {
	talk( "openWritingFile("+prompt+") failed");
	return null;
    }
	// Truncates the file to zero length so stale bytes past the new data cannot remain; a failure
	// here is ignored.
	try { outfile.setLength(0); outfile.seek( 0);}// write from the start of the file
  	catch( IOException e) {}
	return outfile;
  }
  static String getExistingFileName(JFrame theJFrame, String prompt) {
	FileDialog fileGet = new FileDialog(theJFrame, prompt, FileDialog.LOAD);
	// Reopens at the last saved position, then stores where the user left the dialog.
	fileGet.setLocation( fileGetXLoc, fileGetYLoc);
	fileGet.setVisible(true);
	// Directory and file name joined with "/"; getFile is not checked for null here.
	String theName = fileGet.getDirectory() + "/" + fileGet.getFile();
	Point pt = fileGet.getLocation();
	fileGetXLoc = pt.x;
	fileGetYLoc = pt.y;
	return theName;
  }  
  /**
   * All user messages go to standard output rather than to a dialog.
   */
  static void talk(String stg) {
  		System.out.println(stg);
	}
  
}
