/*
 * Opens up to three channel files (red, green, blue) as BioradFile objects, builds one
 * BioradCanvas from them, and paints that canvas through an off-screen image, with marks and
 * helper-panel overlays drawn on top. A mouse press records a start point. The release then
 * dispatches on mouseMode: it can pick or move marks, feed vertices to a Stats panel, hand clicks
 * to centrosome or hole panels, or report and add up pixel colors. Most modes then fall back to
 * location reporting. Key presses move between sections and edit the selected mark. Per-channel
 * X/Y/Z shift arrays in curStack offset the channels against each other, and each change to them
 * is followed by forceNewDrawing and reDraw. As a Runnable, the panel also writes a range of
 * sections as numbered JPEG frames or sends them to a web file server.
 */
package cyvitix;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Date;

import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * The DialogCallback side is dialogDone, the Runnable side is the movie-frame writer in run(), and
 * the three listener interfaces are registered on the panel itself by the constructor.
 */
class ShowPicJPanel extends JPanel implements DialogCallback, Runnable,
     MouseListener, MouseMotionListener, KeyListener
{
  /**
   * When true, recordTriadNames returns at once, and getNewStacks also skips calling it, so
   * loading a mask writes no names.
   */
  boolean ifMakingMask = false;
   
  /**
   * Prefix joined to "staxTriadNames" to form the path that recordTriadNames opens.
   */
  String whereIsVefFire0 = "../"; //others may fire java at cyvitix/srcs
 
  Font alp = new Font("application",Font.PLAIN, 9);
  JPanel topJBar;                               //  (not using this one!)

  /**
   * Gates extra diagnostic messages; getNewStacks sets it true on entry and nothing here sets it
   * back.
   */
  boolean ifdiags = false;

  /**
   * Passed to the new BioradCanvas by makeNewMainStack; getNewStacks updates it only when loading
   * web stacks.
   */
  int sectionType = 0; //transverse, axial,saggital
  /**
   * Set by getNewStacks whenever any of the three names is one of the web placeholders, and
   * mirrored into parent.ifWebStacks.
   */
  boolean ifWebStacks = false; //assume stand-alone operation
  /**
   * Chooses the destination in run(): false writes JPEG files to disk, true sends frames through a
   * WebFileClient.
   */
  boolean ifWriteWebfiles = false;

  
  
/*
                      CURFUNCS CONSTANTS              
*/
  static final int     GOTO_SLICE_DLOG = 2;
/*
                      MOUSEMODE CONSTANTS              
*/
  static final int     MOUSE_PICKS_A_MARK = 10;
  /**
   * These values are what mouseMode holds; bypassBooleanReturnFromOldMouseUp dispatches on them
   * when the mouse is released.
   */
  static final int     MOUSE_MOVES_SELECTED_MARK = 11;
  static final int     MOUSE_REPORTS_LOCATION_COLORS = 12;

  /**
   * Each leaf mode moves a single channel's leaf (0 red, 1 green, 2 blue) of the current mark, and
   * is refused while only another channel is on display.
   */
  static final int     MOUSE_MOVES_RED_SELECTED_LEAF=18;
  static final int     MOUSE_MOVES_GREEN_SELECTED_LEAF=19;
  static final int     MOUSE_MOVES_BLUE_SELECTED_LEAF=20;
  
  /**
   * Distance measuring takes two clicks: mode 21 picks the first mark, then measureMarks switches
   * to 22 for the second.
   */
  static final int     MOUSE_PICKS_MEASURE_MARK_1=21;
  static final int     MOUSE_PICKS_MEASURE_MARK_2=22;

  /**
   * Box-center, polygon and transect modes are passed to statsJPanel; the center and vertex modes
   * also follow the mouse in mouseDragged.
   */
  static final int     MOUSE_MOVES_OUTERBOX_CENTER = 23;
  static final int     MOUSE_MOVES_INNERBOX_CENTER = 26;
  static final int     MOUSE_CLICKS_DEFINE_POLYGON = 24;
  static final int     MOUSE_DRAGS_POLYGON_VERTEX = 25;
  static final int     MOUSE_CLICKS_DEFINE_TRANSECT = 28;
  static final int     MOUSE_DRAGS_TRANSECT_VERTEX = 29;  
  static final int     MOUSE_MOVES_TRANSECT_CENTER=27;

  /**
   * Modes 70 to 72 go to centsJPanel and modes 73 to 75 go to holesJPanel, each through
   * processMouseClick.
   */
  static final int     PICK_NEAREST_CENT=70;
  static final int     MOVE_SELECTED_CENT=71;
  static final int     ADD_NEW_CENT=72;
  static final int     PICK_NEAREST_HOLE=73;
  static final int     MOVE_SELECTED_HOLE=74;
  static final int     ADD_NEW_HOLE=75;

  /**
   * Set by the primeMouseForTask overloads; while one is null, clicks in its modes are ignored and
   * paint2D draws no overlay for it.
   */
  Centrosomes centsJPanel = null;
  Stats statsJPanel = null;
  BlackHoles holesJPanel = null;
  /**
   * Rebuilt by selectMarker as "mark" plus the index and used only in messages.
   */
  String curMarkString = "mark0";

  /**
   * When true, the matching redShift, greenShift or blueShift moves the selected mark's leaf
   * instead of the channel shift; set together by setMoveSectionsOrMarkFlags.
   */
  boolean redJButtonsMoveMark = false;
  boolean greenJButtonsMoveMark = false;
  boolean blueJButtonsMoveMark = false;
  
         //initial ranges-- these are permanent and don't change
  int      XMIN=0;
  int      XMAX=2048;
  int      YMIN=0;
  int      YMAX=2048;
         // properties of current image -- these they may change
  static int      fullWidth=768;
  /**
   * Both full sizes are static, so every instance shares them; setStackWidthAndHeight copies them
   * from the stack and asks the parent to resize when they change.
   */
  static int      fullHeight=512;
  /**
   * Size of the off-screen image; setImageSize resets these to the full size before creating the
   * image.
   */
  int      curWidth=fullWidth;
  int      curHeight=fullHeight;

  /**
   * Starting mode; after most releases the mode returns here, the polygon-vertex drag mode being
   * the exception.
   */
  int     mouseMode=MOUSE_REPORTS_LOCATION_COLORS;

  /**
   * Cache size handed to every BioradFile opened here; the C and c keys change it through
   * curStack.adjustCacheSize, whose return value replaces it.
   */
  int     maxCache=10;

    /**
     * Holds -1 unless newColors finds exactly one channel brightness positive, in which case it
     * holds that channel's index (0, 1 or 2).
     */
    int     singleChan = -1;
  /**
   * Dereferenced by most methods without a check; only setJPanelTitle and the color and LUT
   * getters test it for null.
   */
  ZseriesMainWindow parent = null;

  /**
   * The sign acts as an on/off flag: positive shows the channel, and the *Only and *Off methods
   * flip the sign so the magnitude survives; newColors hands all three to setBrightness.
   */
  double redness=1.0;
  double greenness=1.0;
  double blueness=1.0;
  /**
   * Each channel is null when it was not named, failed to open or reported itself invalid.
   */
  BioradFile redfile=null;
  BioradFile greenfile=null;
  BioradFile bluefile=null;
  /**
   * Flipped by grayToggle and passed to setBrightness, where it governs how a lone channel is
   * shown.
   */
  boolean ifUseGrayScale=true;
  boolean ifDrawZNumbers=false;
  /**
   * Replaced by makeNewMainStack, which releases the previous canvas with sepuku first; most
   * methods use it without a null check, and only keyPressed and paint2D test it.
   */
  BioradCanvas curStack=null;
  /**
   * Double buffer that curStack paints into; created by setImageSize, or lazily by paint2D while
   * it is null.
   */
  Image offScrImage=null;

  boolean dragging=false;
   

  /**
   * picInvalid clears it and paint2D refills the buffer while it is false; only picValid sets it
   * back to true.
   */
  boolean offScrUpToDate=false; // is the whole off-screen image up to date?
  /**
   * Panel pixel position of the last press; mouseDragged also moves it in drag modes, and the
   * release dispatch works from these values.
   */
  int mouseStartX,mouseStartY;
  DataInputStream centroFile;

  int stackX=0;        //0=no stack 2=3d stack good,
  int stackY=0;        //raw space stack, 1=2d good
  int stackZ=0;        //uncorrectable stack,
  int loadType=0;      // loadtype=bad choice
    
        // mark stuff:
  boolean  showAllMarkers=false;
  /**
   * Index into marks of the selected mark; it starts at 0, the null mark that the constructor
   * selects.
   */
  int      curMarker=0;
  int      measureMark1=0;
  int      measureMark2=0;
  /**
   * Eleven markers: index 0 is the null mark and 1 to 10 are the usable ones, which is why most
   * loops run from 1 to 10.
   */
  RGBMarker marks[] = {new RGBMarker(this),
			  		   new RGBMarker(this), 
					   new RGBMarker(this), 
					   new RGBMarker(this), 
					   new RGBMarker(this), 
					   new RGBMarker(this), 
					   new RGBMarker(this), 
					   new RGBMarker(this), 
					   new RGBMarker(this), 
					   new RGBMarker(this), 
					   new RGBMarker(this)};

  /**
   * Each name keeps "nameless" while its channel did not open validly.
   */
  String  redFilename = "nameless";
  String  greenFilename = "nameless";
  String  blueFilename = "nameless";

  /**
   * Set by recordTriadNames, which turns null into an empty string; these are the names written to
   * the triad-names file.
   */
  String   lastOpenedRedName = "nameless";
  String lastOpenedGreenName = "nameless";
  String lastOpenedBlueName = "nameless";

  /**
   * Opened, rewound, written and closed afresh on each recordTriadNames call.
   */
  RandomAccessFile triadNames;

        //statsJPanel related vars
  int    mouseStatsNJFrames=0;
  /**
   * Per-section click counts and RGB intensity sums; collection is on only while
   * mouseStatsNJFrames is above zero, which initMouseClickIntensityStats sets and
   * writeMouseClickIntensityStats clears.
   */
  int[]  mouseStatsNclicks=null;
  int[]  mouseStatsSumRedIntens=null;
  int[]  mouseStatsSumGreenIntens=null;
  int[]  mouseStatsSumBlueIntens=null;
        //movie-writing vars
  Thread writeMovieJFrames=null;
  /**
   * The movie loop in run() writes sections from movieJFrameNum through movieStopJFrame inclusive;
   * -1 marks no movie in progress.
   */
  int    movieJFrameNum=-1;
  int    movieStopJFrame = -1;
  /**
   * Stays -1 until the frame-parameters dialog supplies a quality; run() polls this value before
   * writing any disk frames.
   */
  int    jpegQuality=-1;
  double jpegZoomFac = 1.0;
  String baseMovieJFrameName=null;

  boolean ifUseSqrtTransformFor16BitData = false;

  private long milliTimeNow()
  {
  	return (new Date()).getTime();
  }

  /**
   * Stores the flag that paint2D reads to skip repaints while a movie is playing.
   */
  public void movieStatus(boolean st)
  {
  	moviePlaying=st;
  }

  /**
   * Creates the square-root transform dialog the first time it is asked for, keeps it in
   * parent.iusqt, and shows it again on later calls.
   */
  public void makeUseSqrtTransformButton()
  {
  	if(parent.iusqt == null)
	{
		parent.iusqt = new IfUseSqrtTransform(this);
	}
	parent.iusqt.setVisible(true);
  }

  /**
   * The setting is passed to each channel that is open now, and the picture is drawn anew.
   */
  public void useSqrtTransform(boolean ifTrue)
  {
  	ifUseSqrtTransformFor16BitData = ifTrue;
	if(redfile != null)
	{
	  redfile.useSqrtTransform(ifTrue);
	}
	if(greenfile != null)
	{
	  greenfile.useSqrtTransform(ifTrue);
	}
	if(bluefile != null)
	{
	  bluefile.useSqrtTransform(ifTrue);
	}
	// reallyReDraw forces a fresh drawing, so the new transform is shown instead of a cached
	// frame.
	reallyReDraw();
  }

  public void showYourself()
  {
  	parent.setVisible(true);
	setVisible(true);
  }

  /**
   * Forwards the web cache level to every open channel; run() sets level 1 while writing movie
   * frames and level 2 afterwards.
   */
  public void webCacheLevel(int lev)
  {
  	if(redfile != null)
	{
	  redfile.webCacheLevel(lev);
	}
  	if(greenfile != null)
	{
	  greenfile.webCacheLevel(lev);
	}
  	if(bluefile != null)
	{
	  bluefile.webCacheLevel(lev);
	}
  }

  /**
   * Each channel is opened in its own try block, so one failure leaves only that channel null and
   * named "nameless". The canvas is built only when at least one channel survives; the marks adopt
   * curStack even when it is still null.
   */
  public ShowPicJPanel( String redFilename,
  			   String greenFilename,
			   String blueFilename,
			   ZseriesMainWindow mainWindow)
  {

	parent = mainWindow;

	// Names are recorded before any open is tried, so they reach the triad file even when every
	// open fails.
	recordTriadNames(redFilename, greenFilename, blueFilename);

    if(ifdiags){ talk("open redfile = "+redFilename);}

	try
	{
	  talk("try to open redfile = "+redFilename);
  	  // The last argument is the channel index (0 red, 1 green, 2 blue), the same index passed to
  	  // writeTrailerToHTMLFile.
  	  redfile = new BioradFile( this,
			    redFilename,
			    maxCache,
				0);
    talk("try to write its trailer.");
    // The trailer write sits inside the same try block, so an exception from it also discards
    // redfile.
    redfile.writeTrailerToHTMLFile(0);
    talk("successfully wrote the trailer.");
  	}
	
	catch(Exception err)
	{
      talk("Error opening "+redFilename+" got this exception "+err);
	  redfile = null;

	  this.redFilename = "nameless";
	}

	// The given name is kept only when construction succeeded; the validity check below can still
	// reset it.
	if(redfile != null) this.redFilename = redFilename;
	
	// parent.aFileNameThatWorked keeps the first valid name in red, green, blue order and is never
	// overwritten once set.
	if(parent.aFileNameThatWorked == null)
	{
	  if(redfile != null)
	  {
	    if( redfile.isValid() )
	    {
	      parent.aFileNameThatWorked = new String(redFilename);
		}
	  }
	}

	if(redfile != null)
	{
      // A file that opened but reports itself invalid is dropped like one that failed to open.
      if(! redfile.isValid() )
       { redfile = null;

		 this.redFilename = "nameless";
        }

	}  //endif redfile != null

	try
	{
  	  if(ifdiags){ talk("open greenfile = "+greenFilename); }
  	  greenfile = new BioradFile( this,
			    greenFilename,
			    maxCache,
				1);
    greenfile.writeTrailerToHTMLFile(1);

	// For green and blue the name is stored before the validity test, and the invalid branch below
	// resets it.
	this.greenFilename = greenFilename;
	
	if(parent.aFileNameThatWorked == null)
	{
	  if(greenfile != null)
	  {
	    if( greenfile.isValid() )
	    {
	      parent.aFileNameThatWorked = new String(greenFilename);
		}
	  }
	}

        if (greenfile != null)
        {
          if (!greenfile.isValid())
          { greenfile = null;
			this.greenFilename = "nameless";
          }
        }
	}
	catch(Exception err)
	{
	  greenfile = null;
      System.out.println("Error opening "+greenFilename+"; got the exception <"+err+">");
	
	  this.greenFilename = "nameless";
	}

	try
	{
  	  if(ifdiags){ talk("open bluefile = "+blueFilename);}
  	  bluefile = new BioradFile( this,
			    blueFilename,
			    maxCache,
				2);
    bluefile.writeTrailerToHTMLFile(2);


	this.blueFilename = blueFilename;

	if(parent.aFileNameThatWorked == null)
	{
	  if(bluefile != null)
	  {
	    if( bluefile.isValid() )
	    {
	      parent.aFileNameThatWorked = new String(blueFilename);
		}
	  }
	}

        if (bluefile != null)
        {
          if (!bluefile.isValid())
          { bluefile = null;

			this.blueFilename = "nameless";

          }
        }
	}
	catch(Exception err)
	{
	   System.out.println("Error opening "+blueFilename+"; got the exception <"+err+">");
	 bluefile = null;
	 
	 this.blueFilename = "nameless";
	}

          // With no channel at all, only messages are printed; curStack stays null, and keyPressed
          // returns early as a result.
          if((redfile==null)&&(greenfile==null)&&(bluefile==null))
		  { 
		    talk("No valid biorad files found. Bye");
		  	talk("redfile = "+redfile);
			talk("greenfile = "+greenfile);
			talk("bluefile = "+bluefile);
		  }
        else
        {

    if(ifdiags)talk("try to create bioradCanvas");
  	makeNewMainStack(redfile,
				  	greenfile,
				  	bluefile);

        }/*endif good biorad files abound*/
	// Asks for keyboard focus so key events reach keyPressed.
	requestFocus();
	

/* add a null mark0 as row 0 */
	for(int i=1; i<11; i++) marks[i].adoptNewStack(curStack);
	// Mark 0 is the null mark; selecting it first leaves no usable mark chosen until the user
	// picks one.
	marks[0].select(true);

	
    
	
    addKeyListener(this);
    addMouseListener(this);
    addMouseMotionListener(this);

	new WidgetMaker(this);
	
	if(ifdiags) talk("itsJPanel successfully created");
  }
  

  /**
   * Releases the old canvas before building the new one. setStackWidthAndHeight must run before
   * setImageSize, because setImageSize sizes the off-screen image from fullWidth and fullHeight.
   * newColors then applies the current channel flags to the new canvas.
   */
  public void makeNewMainStack(BioradFile redfile,
	      					  BioradFile greenfile,
						      BioradFile bluefile)
  {

  if(curStack!=null) curStack.sepuku();
  
  curStack = new BioradCanvas(redfile,
				                  greenfile,
				                  bluefile,
				this,sectionType,parent.navigatorJPanel);

	setStackWidthAndHeight();
	
	setImageSize(1);

    talk("curStack canvas successfully created");

	  newColors();
  }

 public boolean assertRawDataTransformationMode(int mode)
  {
	  return parent.assertRawDataTransformationMode(mode);
  }
  
  public void setNewGainCurveFit(int ifRGB,
  								 double concentrationMappedTo255,
  								 double[] gainCurveFitCoeffs,
								 boolean ifPurgeCache)
  {
  	parent.setNewGainCurveFit(ifRGB,
	  						   concentrationMappedTo255,
	  						   gainCurveFitCoeffs,
	  						   ifPurgeCache);
  }

  /**
   * Writes one line per section that has clicks: section, the average red, green and blue, and the
   * click count. The averages use integer division, so red sums of 300 over 4 clicks write 75.
   * Afterwards the arrays are dropped and the count reset, which ends collection. The i <
   * mouseStatsNJFrames test comes first, so the loop never touches a null array and never indexes
   * past arrays sized for an earlier stack.
   */
  public void writeMouseClickIntensityStats()
  {

		for(int i=0; i<curStack.NJFrames; i++)
		{
  			if((i<mouseStatsNJFrames) && (mouseStatsNclicks[i]>0))
			{
  			  writeAString("" + i
			  				+ "    " + mouseStatsSumRedIntens[i]/mouseStatsNclicks[i]
							+ "   " + mouseStatsSumGreenIntens[i]/mouseStatsNclicks[i]
							+ "   " + mouseStatsSumBlueIntens[i]/mouseStatsNclicks[i]
							+ "   " + mouseStatsNclicks[i],parent.mouseCllickIntensityStats);

  			  talk("at z="+i+", avg RGB intens = " + mouseStatsSumRedIntens[i]/mouseStatsNclicks[i]
							+ "   " + mouseStatsSumGreenIntens[i]/mouseStatsNclicks[i]
							+ "   " + mouseStatsSumBlueIntens[i]/mouseStatsNclicks[i]
							+ " from " + mouseStatsNclicks[i] + " measurements");
			}
		}
	mouseStatsNJFrames=0;
  	mouseStatsNclicks=null;
  	mouseStatsSumRedIntens=null;
  	mouseStatsSumGreenIntens=null;
  	mouseStatsSumBlueIntens=null;
  }
  
	
  /**
   * Writes the low byte of each character followed by byte 10, a newline, so each call adds one
   * line to the file.
   */
  private void writeAString(String stg, RandomAccessFile inout)
  {
	 byte[] buf = new byte[stg.length()+1];
	 stg.getBytes(0, stg.length(), buf, 0);
     buf[stg.length()]=10;
	 try{inout.write(buf);}
	 catch(IOException ioex)
	 {
	   talk("write to file failed: "+ioex);
	 }
  }

  /**
   * Sizes the click-statistics arrays to the current number of sections and zeroes them, which
   * turns collection on for the default mouse mode.
   */
  public void initMouseClickIntensityStats()
  {
  
  	mouseStatsNJFrames=curStack.NJFrames;
   	mouseStatsNclicks=new int[mouseStatsNJFrames];
   	mouseStatsSumRedIntens=new int[mouseStatsNJFrames];
   	mouseStatsSumGreenIntens=new int[mouseStatsNJFrames];
   	mouseStatsSumBlueIntens=new int[mouseStatsNJFrames];
  	for(int i=0; i<mouseStatsNJFrames; i++)
	{
	  mouseStatsNclicks[i]=0;
      mouseStatsSumRedIntens[i]=0;
      mouseStatsSumGreenIntens[i]=0;
      mouseStatsSumBlueIntens[i]=0;
	}
  }

  public void setJPanelTitle(String stg)
  {
    if(parent != null)  parent.setTitle(stg);
  }
  
  public void writeTiff()
  {
     curStack.writeTiffFile();
  }

  public void writeGmoRas()
  {
      curStack.writeGmoRasFile();
  }

  public void writeJpeg()
  {
      curStack.writeJpeg();
  }

  /**
   * Shows or hides marks 1 to 10 only. forceNewDrawing first, so the whole picture is rebuilt
   * before the marks are drawn again.
   */
  public void showHideMarks( boolean ifShowem)
  {
	  showAllMarkers=ifShowem;
      if(showAllMarkers) for (int i=1; i<11; i++) marks[i].appear();
      else               for (int i=1; i<11; i++) marks[i].disappear();
	  forceNewDrawing();
      reDraw();
  }

  /**
   * Returns full strength for all three channels, whatever the redness, greenness and blueness
   * fields hold.
   */
  public double[] tellRGBness()
  {
      return new double[] {1.0,1.0,1.0};
  }
  

    /**
     * Without a parent, returns four entries in which only this channel's slot (0 red, 1 green, 2
     * blue) is 0xff.
     */
    public int[] getRedsColors()
	{
		if (parent != null)
		{
	       return parent.getRedsColors();
		}
		else
		{
	       int[] colors = new int[4];
	       colors[0] = 0xff;	   
	       return colors;
		}
	}
    /**
     * Without a parent, the custom LUT falls back to the identity ramp.
     */
    public int[] getRedsCustLUT()
	{
		if (parent != null)
		{
	       return parent.getRedsCustLUT();
		}
		else
		{
	       return ramp();
		}
	}

    public int[] getGreensColors()
	{
		if (parent != null)
		{
		  return parent.getGreensColors();
		}
		else
		{
	       int[] colors = new int[4];
	       colors[1] = 0xff;	   
	       return colors;
		}
	}    
	
    public int[] getGreensCustLUT()
	{
		if (parent != null)
		{
	       return parent.getGreensCustLUT();
		}
		else
		{
	       return ramp();
		}
	}    

    public int[] getBluesColors()
	{
		if (parent != null)
		{
		  return parent.getBluesColors();
		}
		else
		{
	       int[] colors = new int[4];
	       colors[2] = 0xff;	   
	       return colors;
		}
	}
	
    public int[] getBluesCustLUT()
	{
		if (parent != null)
		{
	       return parent.getBluesCustLUT();
		}
		else
		{
	       return ramp();
		}
	}    

       /**
        * 256 entries mapping each value to itself.
        */
       private int[] ramp()
	   {
	     int[] lut = new int[256];
		 for(int i=0; i<256; i++) lut[i] = i;
		 return lut;
	   }
	   
  public void blotOutHoles(BioradStackConfig BSC, byte[] ras, int ncols, int nrows, int nsect)
  {
  	parent.blotOutHoles(BSC, ras, ncols, nrows, nsect);
  }

  
  /**
   * Purges the raster cache of channel 0, 1 or 2 when that file is open; any other value does
   * nothing.
   */
  public void invalidateRasterCaches(int ifRGB)
  {
  	switch(ifRGB)
	{
		case 0:
			talk("invalidate Red RasterCache)");
			if(redfile != null)
			{
		      redfile.cachePurge();
			}
		break;
		case 1:
			talk("invalidate Green RasterCache)");
			if(greenfile != null)
			{
		     greenfile.cachePurge();
			}
		break;
		case 2:
			talk("invalidate Blue RasterCache)");
			if(bluefile != null)
			{
		      bluefile.cachePurge();
			}
		break;
		default:
		break;
	}
  }  
  



/**
 * Passing the three web placeholder names makes the full getNewStacks open every channel in web
 * mode.
 */
public void getNewStacks(SectionNavigator navigator, int sectionType, String workingFileName)
{
  talk("Try to open web stacks...");
  getNewStacks("webRed","webGreen","webBlue", navigator, sectionType, workingFileName);
}


  /**
   * Seeks to the start so the names overwrite the file from the beginning; the caller ignores the
   * false returned on an IOException.
   */
  private boolean rewind(RandomAccessFile theFile)
  {
	try { theFile.seek(0);
	      return true;
		}
	catch(IOException e)
	{
      talk("Caught IOException "+e+" when trying to rewind input file???");
	  return false;
	}
  }
  

  /**
   * A null string is written as "namelessFile"; each string becomes one newline-terminated line.
   */
  private void writeFileString(String stg)
  {
    if(stg==null) stg = "namelessFile";
	 byte[] buf = new byte[stg.length()+1];
	 stg.getBytes(0, stg.length(), buf, 0);
     buf[stg.length()]=10;
	 try{triadNames.write(buf);}
	 catch(IOException ioex)
	 {
	   talk("write to file failed: "+ioex);
	 }
  }

  /**
   * Keeps the three names, tells the parent which name to exhibit (red first, then green, then
   * blue), and writes them to the triad file only when parent.UseTriadFileNames is set. The file
   * is rewritten from its start without truncation: three name lines, then two lines of spaces.
   * Bytes beyond those five lines from an earlier, longer write stay in place.
   */
  private void recordTriadNames(String rname, String gname, String bname)
  {
    if(ifMakingMask) return;
  
	lastOpenedRedName   = (rname == null)? "":rname;
	lastOpenedGreenName = (gname == null)? "":gname;
	lastOpenedBlueName  = (bname == null)? "":bname;

	if(rname != "")       parent.exhibitFileName( rname );
	else if(gname != "")  parent.exhibitFileName( gname );
	else                  parent.exhibitFileName( bname );

	if(parent.UseTriadFileNames == false)
	{
		talk("recordTriadNames() got names: "+ rname + ", " + gname + ", " + bname
		      + " but UseTriadFileNames="+parent.UseTriadFileNames);
		return;
    }
	
     try    { triadNames = new RandomAccessFile(whereIsVefFire0+"staxTriadNames","rw"); }
     catch (IOException e)
        { talk("cannot open "+whereIsVefFire0+"staxTriadNames. Got exception="+e);
		  
          // A failed open turns triad names off for every later call as well.
          parent.UseTriadFileNames = false;
		}
	
	if(triadNames != null)
	{
	  rewind(triadNames);
	  talk("recordTriadNames() recorded these names: "+ rname + ", " + gname + ", " + bname);

	  writeFileString(lastOpenedRedName);
	  writeFileString(lastOpenedGreenName);
	  writeFileString(lastOpenedBlueName);
	  writeFileString("                                     ");
	  writeFileString("                                     ");
	  
	  try{ triadNames.close(); }
	  catch(IOException e) {talk("oopsey");}
	}

  }



/*----------------------------------------------*/
public void getNewStacks(String redname, String greenname, String bluename, SectionNavigator navigator, int sectionType, String workingFileName)
{
// Turns diagnostics on for this load and all later ones.
ifdiags=true;  
talk("getNewStacks() with sectionType="+sectionType);
    if(!ifMakingMask) recordTriadNames(redname, greenname, bluename);

    // One web placeholder is enough to put all three channels in web mode; for example "webRed",
    // "a", "b" opens every channel from workingFileName.
    if( (redname.equals("webRed")) || (greenname.equals("webGreen")) || (bluename.equals("webBlue")) )
	{
	  ifWebStacks = true;
	  parent.ifWebStacks = true;
	  this.sectionType = sectionType;
	  talk("getNewStacks will take data from web stacks");
	}
	else   // not web stacks   
	{
		ifWebStacks=false;
		parent.ifWebStacks = false;
		// For file stacks the parent's section type goes back to 0, while this.sectionType keeps
		// its previous value.
		parent.sectionType = 0;  
	}

	try
	{
	  // Clears myMaster on the three LUT exhibit canvases before the old channel files are
	  // released.
	  parent.exhibitRedChanLUT.canvas.myMaster=null;
      parent.exhibitGreenChanLUT.canvas.myMaster=null;
      parent.exhibitBlueChanLUT.canvas.myMaster=null;

      // Old files are released and nulled first, so a failed open leaves that channel null instead
      // of showing old data.
      if (redfile!=null)
      {
            redfile.sepuku();
            redfile = null;
      }
      if (greenfile!=null)
      {
            greenfile.sepuku();
            greenfile = null;
      }
      if (bluefile!=null)
      {
            bluefile.sepuku();
            bluefile = null;
      }

	  if(redname != null)
	  { 
		try
		{ if(ifdiags){ talk("open redfile = "+redname);}
		  // Web channels are built from workingFileName, the navigator and the section type, plus
		  // the channel index.
		  if(ifWebStacks) redfile = new BioradFile(this,
			    maxCache,
				0,
				workingFileName,
				navigator,sectionType);
		  else     // not web stacks     
    	  {
		     this.redFilename = redname;
		     if( (redname != "") && (redname != null))
		          redfile = new BioradFile ( this, redname, maxCache, 0);
		     else      redfile = null;
		  }

		  if (redfile != null)
		  {
			if (!redfile.isValid())
			{
				redfile = null;
			}
		  }
		}
		catch(Exception err)
		{
		  redfile = null;
		  System.out.println("Error opening "+redname);
		}
	  }
	  else redfile = null;
	  // The trailer is written outside the inner try, so an exception here lands in the outer
	  // catch and skips building the stack.
	  if (redfile != null) redfile.writeTrailerToHTMLFile(0);

	  
	  if(greenname != null)
	  { 
		try
		{ if(ifdiags){ talk("open greenfile = "+greenname);}
		  if(ifWebStacks) greenfile = new BioradFile(this,
			    maxCache,
				1,
				workingFileName,
				navigator,sectionType);
          else      // not web stacks    
          {
               this.greenFilename = greenname;
		       if( (greenname != "") && (greenname != null))
		            greenfile = new BioradFile ( this, greenname, maxCache, 1);
		       else greenfile = null;
		  }
		  if (greenfile != null)
		  {
			if (!greenfile.isValid())
			{
				greenfile = null;
			}
		  }
		}
		catch(Exception err)
		{
		  greenfile = null;
		  System.out.println("Error opening "+greenname);
		}
      }
	  else greenfile = null;
	  if (greenfile != null) greenfile.writeTrailerToHTMLFile(1);

	  
	  if(bluename != null)
	  { 
		try
		{ if(ifdiags){ talk("open bluefile = "+bluename);}
		  if(ifWebStacks) bluefile = new BioradFile(this,
			    maxCache,
				2,
				workingFileName,
				navigator,sectionType);
          else      // not web stacks    
          {
            this.blueFilename = bluename;
		    if( (bluename != "") && (bluename != null))
		          bluefile = new BioradFile ( this, bluename, maxCache, 2);
		    else  bluefile = null;
		  }
		  
		  if (bluefile != null)
		  {
			if (!bluefile.isValid())
			{
				bluefile = null;
			}
		  }
		}
		catch(Exception err)
		{
		  bluefile = null;
		  System.out.println("Error opening "+bluename);
		}
      }
	  else bluefile = null;
	  if (bluefile != null) bluefile.writeTrailerToHTMLFile(2);


          makeNewMainStack(redfile,
				  	greenfile,
				  	bluefile);
	  // Starts at the middle section: with 9 sections, integer division gives section 4.
	  BioradCanvas.curJFrame = curStack.NJFrames/2;
	  curStack.howManySections();
	   curStack.setImageSize();

	  // Here all eleven marks, mark 0 included, adopt the new stack.
	  for(int i=0; i<11; i++) marks[i].adoptNewStack(curStack);

    	curStack.showAJFrame(curStack.NJFrames/2);
   }catch(Exception e)
    {
	    System.out.println("Error opening biorad file.  Exiting");
    }
  

	  // Final names follow the final file state, so a channel that failed shows "nameless" even
	  // though its name was given.
	  redFilename   = (redfile==null)?"nameless"  :redname;
	  greenFilename = (greenfile==null)?"nameless":greenname;
	  blueFilename  = (bluefile==null)?"nameless" :bluename;



   
    
    // The navigator relabels its section types from the sectionType argument in both web and file
    // modes.
    parent.navigatorJPanel.labelSectionTypes( sectionType);
	
    requestFocus();
}
/*----------------------------------------------*/


// ===============================================



  static void talk(String stg)
  { System.out.println(stg);
  
  }
  /**
   * Clamps to the valid range before showing; asking for 40 in a 30-section stack shows 29, and -3
   * shows 0.
   */
  public void gotosection(int gotosect)
  {
    if (gotosect >= curStack.NJFrames) gotosect = curStack.NJFrames-1;
    if (gotosect < 0)            gotosect = 0;
    curStack.showAJFrame(gotosect);
  }




  /**
   * unScaleCoords converts the panel pixel to stack coordinates in place, and the colors at that
   * stack pixel go to the navigator on every move.
   */
  public void mouseMoved(MouseEvent event)
  {
    int x = event.getX();
    int y = event.getY();
	
	double[] mxyz = {x, y, BioradCanvas.curJFrame};
	curStack.unScaleCoords(mxyz);
    int[] colors = curStack.getColors((int)mxyz[0], (int)mxyz[1]);
	parent.navigatorJPanel.pixelReport((int)mxyz[0], (int)mxyz[1], BioradCanvas.curJFrame, colors[0], colors[1], colors[2] );
  }
  
  
  /**
   * Only the box-center, transect-center and vertex-drag modes react. The stats panel gets each
   * position, and the start point follows the drag so the release acts on the last drag position.
   */
  public void mouseDragged(MouseEvent event)
  {
    int x = event.getX();
    int y = event.getY();
	
	double[] mxyz = {x, y, BioradCanvas.curJFrame};
	curStack.unScaleCoords(mxyz);
	if(  ((mouseMode == MOUSE_MOVES_OUTERBOX_CENTER)
	    ||(mouseMode == MOUSE_MOVES_TRANSECT_CENTER)
	    ||(mouseMode == MOUSE_MOVES_INNERBOX_CENTER)
		)&&(statsJPanel != null))
	{
      statsJPanel.moveBoxCenter(mxyz, mouseMode);
      mouseStartX = x;
      mouseStartY = y;
	}
    else if( ( (mouseMode == MOUSE_DRAGS_POLYGON_VERTEX)
			  ||(mouseMode == MOUSE_DRAGS_TRANSECT_VERTEX)
	  		)&& (statsJPanel !=null))
    { statsJPanel.moveVertex(mxyz, mouseMode);
      mouseStartX = x;
      mouseStartY = y;
    }
  }
  
  public void mouseReleased(MouseEvent event)
  {
    // The release position is passed in, but the dispatch works from mouseStartX and mouseStartY,
    // which hold the press or last drag position.
    bypassBooleanReturnFromOldMouseUp(event.getX(),event.getY());
  
  
    requestFocus();  //give mouse-specific directions next time key pressed

    
  }

  public void mouseClicked(MouseEvent event) {};
  public void mouseEntered(MouseEvent event) {}; 
  public void mouseExited(MouseEvent event) {};

  /**
   * Converts the start point to stack coordinates once, then dispatches on mouseMode. Returning
   * true means a multi-click task needs more clicks, and the mode is kept. Otherwise the mode goes
   * back to location reporting, except the polygon-vertex drag mode, which stays so further drags
   * keep working. mouseReleased ignores the returned value.
   */
  private boolean bypassBooleanReturnFromOldMouseUp(int x, int y)
  {
    double[] mxyz = {mouseStartX, mouseStartY, BioradCanvas.curJFrame};
	  curStack.unScaleCoords(mxyz);
			
	switch(mouseMode)
	{
	  case MOUSE_PICKS_A_MARK:
		selectMarker(findNearestMarkerToMouse(mouseStartX, mouseStartY));
		break;
	  case MOUSE_MOVES_SELECTED_MARK:
		marks[curMarker].moveToMouseLoc(mouseStartX, mouseStartY);
	    reDraw();
	    break;
	  case MOUSE_MOVES_RED_SELECTED_LEAF:
		// With singleChan at -1 or 0 the red leaf moves; with another lone channel shown, only a
		// message is printed.
		if(((singleChan >= 0)&&(singleChan != 0))){talkWhichMarkMoves();}
		else 
		{ marks[curMarker].moveLeafToMouseLoc(0, mouseStartX, mouseStartY);
		  talk("move selected red leaf of "+curMarkString+" to mouse click location");
	      reDraw();
		}
		break;
	  case MOUSE_MOVES_GREEN_SELECTED_LEAF:
		if(((singleChan >= 0)&&(singleChan != 1))){talkWhichMarkMoves();}
		else 
		{ marks[curMarker].moveLeafToMouseLoc(1,mouseStartX, mouseStartY);
		  talk("move selected green leaf of "+curMarkString+" to mouse click location");
	      reDraw();
		}
		break;
	  case MOUSE_MOVES_BLUE_SELECTED_LEAF:
		if(((singleChan >= 0)&&(singleChan != 2))){talkWhichMarkMoves();}
		else 
		{ marks[curMarker].moveLeafToMouseLoc(2, mouseStartX, mouseStartY);
		  talk("move selected blue leaf of "+curMarkString+" to mouse click location");
	      reDraw();
		}
		break;
		
	  case MOUSE_PICKS_MEASURE_MARK_1:
	  case MOUSE_PICKS_MEASURE_MARK_2:
	    // After the first mark the mode is already MOUSE_PICKS_MEASURE_MARK_2 and true skips the
	    // reset; the second click returns false and the mode resets.
	    if( measureMarks(mouseMode) ) return true; //measure marks until both are chosen
	    break;
		
	  case MOUSE_CLICKS_DEFINE_TRANSECT:
	  case MOUSE_CLICKS_DEFINE_POLYGON:
		   // nextVertexOfPolygon returns true while vertices remain; once the shape is complete,
		   // the stats panel is shown and focused.
		   if( (statsJPanel != null) && statsJPanel.nextVertexOfPolygon(mxyz, mouseMode)) return true; // more polygon vertex's to define
		   else if (statsJPanel != null)
		   {
			  statsJPanel.show();
			  statsJPanel.requestFocus();
			}
		break;
	  case MOUSE_MOVES_OUTERBOX_CENTER:
	  case MOUSE_MOVES_INNERBOX_CENTER:
	  case MOUSE_DRAGS_POLYGON_VERTEX:
	  case MOUSE_DRAGS_TRANSECT_VERTEX:
		// After a move or drag the area is recomputed. A polygon-vertex drag re-primes the stats
		// panel and keeps focus here for the next drag; the other modes give focus to the stats
		// panel.
		if (statsJPanel != null)
		{
		  statsJPanel.computeArea();
		  statsJPanel.show();
		  if(mouseMode == MOUSE_DRAGS_POLYGON_VERTEX)
		  {
		  	statsJPanel.primeMouseToDragPolygonVertex();
		    requestFocus();
		  }
		  else statsJPanel.requestFocus();
		}
		break;
		
	  // The reporting mode, and any unlisted value, prints raw and stack coordinates with the RGB
	  // values there. While statistics are collected for a section inside the arrays, the sums
	  // grow; red values of 100 and 51 then report an average of 75, by integer division.
	  default:
		int[] colors = curStack.getColors((int)mxyz[0], (int)mxyz[1]);
	                                talk( "x="+mouseStartX+"->"+(int)mxyz[0]+
		                                ",  y="+  mouseStartY+"->"+(int)mxyz[1]+
										", Z="+BioradCanvas.curJFrame+",  red="+colors[0]+
				                        ", green="+colors[1] + ", blue="+colors[2]);

		  if( (mouseStatsNJFrames > 0) && (BioradCanvas.curJFrame < mouseStatsNJFrames))
		  {
		    mouseStatsNclicks[BioradCanvas.curJFrame]++;
		    mouseStatsSumRedIntens[BioradCanvas.curJFrame]+=colors[0];
		    mouseStatsSumGreenIntens[BioradCanvas.curJFrame]+=colors[1];
		    mouseStatsSumBlueIntens[BioradCanvas.curJFrame]+=colors[2];
			
			talk("RGB averages are now "+(mouseStatsSumRedIntens[BioradCanvas.curJFrame]/mouseStatsNclicks[BioradCanvas.curJFrame])
							+ "   " + (mouseStatsSumGreenIntens[BioradCanvas.curJFrame]/mouseStatsNclicks[BioradCanvas.curJFrame])
							+ "   " + (mouseStatsSumBlueIntens[BioradCanvas.curJFrame]/mouseStatsNclicks[BioradCanvas.curJFrame])
							+ " from " + mouseStatsNclicks[BioradCanvas.curJFrame] + " measurements");
		  }
	    break;
	  // These cases come after default, which in a switch does not change which case matches.
	  case PICK_NEAREST_CENT:  
	  case MOVE_SELECTED_CENT: 
	  case ADD_NEW_CENT:	   
			if(centsJPanel != null)
			{
			  centsJPanel.processMouseClick(mxyz, mouseMode);
			  centsJPanel.show();
			  centsJPanel.requestFocus();
			}
			break;
	  case PICK_NEAREST_HOLE:  
	  case MOVE_SELECTED_HOLE: 
	  case ADD_NEW_HOLE:	   
			if(holesJPanel != null)
			{
	      talk("send mouse click to Black Holes JPanel w/ mouseMode="+mouseMode);
			  holesJPanel.processMouseClick(mxyz, mouseMode);
			  holesJPanel.show();
			  holesJPanel.requestFocus();
			}
			break;
	}
	if(mouseMode != MOUSE_DRAGS_POLYGON_VERTEX) mouseMode = MOUSE_REPORTS_LOCATION_COLORS;
	return false;
  }
  
  
  public void mousePressed(MouseEvent event)
  {
    mouseStartX = event.getX();
    mouseStartY = event.getY();
  }

  /**
   * Each overload sets the mode and keeps the target panel until another call replaces it, so
   * paint2D keeps drawing that panel's overlay.
   */
  public void primeMouseForTask(int mouseClickMeans, Stats statsJPanel)
  {
    mouseMode=mouseClickMeans;
    this.statsJPanel =statsJPanel;
  }
  
  public void primeMouseForTask(int mouseClickMeans, BlackHoles holesJPanel)
  {
    mouseMode=mouseClickMeans;
    this.holesJPanel =holesJPanel;
  }
  
  public void primeMouseForTask(int mouseClickMeans, Centrosomes centsJPanel)
  {
    mouseMode=mouseClickMeans;
    this.centsJPanel =centsJPanel;
  }

  public void primeMouseForTask(int mouseClickMeans)
  {
    mouseMode=mouseClickMeans;
  }
  
  /**
   * Sets the three flags that send the channel shift buttons to the selected mark's leaves instead
   * of the channel shifts.
   */
  public void setMoveSectionsOrMarkFlags(boolean redJButtonsMoveMark,
										 boolean greenJButtonsMoveMarkint,
										 boolean blueJButtonsMoveMark)
  {
  	this.redJButtonsMoveMark = redJButtonsMoveMark;
  	this.greenJButtonsMoveMark = greenJButtonsMoveMarkint;
  	this.blueJButtonsMoveMark = blueJButtonsMoveMark;
  }

  /**
   * Mode -1 (the p key) starts measuring. MOUSE_PICKS_MEASURE_MARK_1 selects the mark nearest the
   * press, and MOUSE_PICKS_MEASURE_MARK_2 selects the second mark and prints the absolute distance
   * from the first. Any other mode returns false and changes nothing.
   */
  public boolean measureMarks(int mode)
  {
    if(mode == -1)
    { mouseMode=MOUSE_PICKS_MEASURE_MARK_1;
      talk("measuring distance between marks. Click mouse");
      talk("to select first mark");
      return true;
    }
    else if(mode == MOUSE_PICKS_MEASURE_MARK_1)
    { measureMark1 = findNearestMarkerToMouse(mouseStartX, mouseStartY);
	  selectMarker(measureMark1);
      talk("Now click mouse on second mark to which you want to measure");
      mouseMode=MOUSE_PICKS_MEASURE_MARK_2;
	  return true;
    }
    else if(mode == MOUSE_PICKS_MEASURE_MARK_2)
    {
      measureMark2 = findNearestMarkerToMouse(mouseStartX, mouseStartY);
	  selectMarker(measureMark2);
	  double[] mark1Loc = marks[measureMark1].tellAbsLoc();
	  talk("First mark is "+marks[measureMark1].myStatsString() );
	  talk("Second mark is "+marks[measureMark2].myStatsString() );
      talk("The distance between marks " +measureMark1+" and "+measureMark2+" is "
                      + marks[measureMark2].absDistanceFrom(mark1Loc) );
	  return false;
    }
	return false;
  }


  /**
   * Explains the refusal of a leaf move while a lone channel (singleChan 0, 1 or 2) is shown; at
   * -1 it prints nothing.
   */
  private void talkWhichMarkMoves()
  {
	  switch(singleChan)
	  {
	  	case 0:
			talk("while displaying the red chanel only");
			talk("you can move only the mark's red leaf");
			break;
	  	case 1:
			talk("while displaying the green chanel only");
			talk("you can move only the mark's green leaf");
			break;
	  	case 2:
			talk("while displaying the blue chanel only");
			talk("you can move only the mark's blue leaf");
			break;
			default:
			break;
	  }
  }

 
// finds mark nearest abs mouse location.  Returns index of mark.
// markers range from 1 to 10 (mark0 is NULL marker)
//
  private int findNearestMarkerToMouse(int mx, int my) 
  {
     // Measures from mouseStartX and mouseStartY, which every caller also passes as mx and my. The
     // strict < comparison gives ties to the lower index, and mark 0 is never returned.
     double dist=marks[1].distanceToMouse(mouseStartX,mouseStartY);
     int isel=1;  //force, if necessary, a non-null mark be selected
      for(int i=2; i<11; i++)
      {
        double ddst;
        if( (ddst=marks[i].distanceToMouse(mouseStartX,mouseStartY)) < dist)
          { isel=i; dist=ddst; }
      }
	  return isel;
  }
  
  
  /**
   * reDraw shows the current section through a jump of zero; reallyReDraw forces a fresh drawing
   * first, so cached output is not reused.
   */
  public void reallyReDraw() {forceNewDrawing(); reDraw();}
  public void reDraw()
  {
    curStack.showJumpJFrame(0);  //display current Image (BioradCanvas)
  }
  
 
 /**
  * Adopts the new stack's dimensions and resizes the parent only when they differ from the
  * previous ones.
  */
 private void setStackWidthAndHeight()
 {
   boolean ifResizeParent=false;
   if( (fullWidth != curStack.nwide)||(fullHeight != curStack.nhigh))
     ifResizeParent=true;
   fullWidth = curStack.nwide;
   fullHeight = curStack.nhigh;
   if(ifResizeParent) parent.resize();
 }
  
  
  /**
   * The imsz argument plays no part; the buffer is always recreated at full size. createImage
   * returns null while the panel is not displayable, in which case paint2D builds the buffer
   * later.
   */
  public void setImageSize(int imsz)
  {
      curStack.setImageSize();  //inflate to full size if possible

      curWidth=fullWidth;
      curHeight=fullHeight;

	  offScrImage= createImage(curWidth,curHeight);
	  talk("setImageSize.setImageSize()");
	  
	  forceNewDrawing();
	  picInvalid();
      reDraw();
  }
  
   public void keyTyped(KeyEvent event) {}
   
  
  /**
   * The switch is on the typed character. The VK_ letter constants equal the ASCII capitals, and
   * adding 32 gives the lower-case letter; VK_P + 32 is 'p', for example. The method returns at
   * once when no stack is loaded.
   */
  public void keyPressed(KeyEvent event)
  {
  if(curStack == null) return;
    char key = event.getKeyChar();
	
	switch (key)
    {
        case KeyEvent.VK_P + 32:
			measureMarks(-1);  break;

        // Upper-case J raises the big-jump step and lower-case j lowers it.
        case KeyEvent.VK_J:
          parent.navigatorJPanel.adjustBigJump(1);
          break;
        case KeyEvent.VK_J + 32:
          parent.navigatorJPanel.adjustBigJump(-1);
          break;

        case KeyEvent.VK_Z:
        case (KeyEvent.VK_Z + 32):
          curStack.showLastJFrame();
          break;
        case KeyEvent.VK_A:
        case (KeyEvent.VK_A + 32):
          curStack.showFirstJFrame();
          break;
        case KeyEvent.VK_M:
        case (KeyEvent.VK_M + 32):
          curStack.showMiddleJFrame();
          break;
          
        case KeyEvent.VK_N:
        case (KeyEvent.VK_N + 32):
		   tellFileNames(); break;

        // VK_EQUALS is '=', so both '=' and '+' step forward one section.
        case KeyEvent.VK_EQUALS:
        case '+':
          curStack.showNextJFrame();
          break;   
          
        case KeyEvent.VK_MINUS:      
          curStack.showPreviousJFrame();
          break;
          
        case KeyEvent.VK_COMMA:    
        case '<': 
          // The comma and '<' jump back by the navigator's big-jump step, and the period and '>'
          // jump ahead by it.
          curStack.showJumpJFrame(-parent.navigatorJPanel.bigJump()); break;

        case KeyEvent.VK_PERIOD:  
        case '>':  
          curStack.showJumpJFrame(parent.navigatorJPanel.bigJump()); break;

        case KeyEvent.VK_D:
        case (KeyEvent.VK_D + 32):
          forceNewDrawing();
          reDraw();
          break;
          
        // C grows the cache by one; c shrinks it by one while it is above 1. Either way the value
        // adjustCacheSize returns is kept.
        case KeyEvent.VK_C:
		  maxCache = curStack.adjustCacheSize(maxCache+1);
          break;
        case KeyEvent.VK_C+32:
		  if(maxCache > 1) maxCache--;
		  maxCache = curStack.adjustCacheSize(maxCache);
          break;

        case KeyEvent.VK_L:
          // The size keys act on curMarker, which can still be mark 0 if nothing else has been
          // selected.
          marks[curMarker].grow(); reDraw(); break;
        case KeyEvent.VK_L+32:
          marks[curMarker].shrink(); reDraw(); break;

        case KeyEvent.VK_H:
          marks[curMarker].grow(10); reDraw(); break;
        case KeyEvent.VK_H+32:
          marks[curMarker].shrink(10); reDraw(); break;

        case KeyEvent.VK_T:
          marks[curMarker].boostHeight(); reDraw(); break;
        case KeyEvent.VK_T+32:
          marks[curMarker].cutHeight(); reDraw(); break;
        case KeyEvent.VK_W:
          marks[curMarker].boostWidth(); reDraw(); break;
        case KeyEvent.VK_W+32:
          marks[curMarker].cutWidth(); reDraw(); break;
        case  '|':
		    talk("Collapsing together all leafs of  "+ curMarkString );
          	marks[curMarker].coincide(); reDraw();
			break;
        case (KeyEvent.VK_Q):
        case (KeyEvent.VK_Q+32):
          // Only sets the mode; the move happens on the next mouse release.
          talk("Next mouse click moves "+ curMarkString + " to mouse location");
          mouseMode=MOUSE_MOVES_SELECTED_MARK;
          break;
		
/***************** select a mark **************************/		
        case (KeyEvent.VK_1):
		          // Digit keys 1 to 9 select marks 1 to 9, and 0 selects mark 10.
		          selectMarker(1); break;
        case (KeyEvent.VK_2):
		          selectMarker(2); break;
        case (KeyEvent.VK_3):
		          selectMarker(3); break;
        case (KeyEvent.VK_4):
		          selectMarker(4); break;
        case (KeyEvent.VK_5):
		          selectMarker(5); break;
        case (KeyEvent.VK_6):
		          selectMarker(6); break;
        case (KeyEvent.VK_7):
		          selectMarker(7); break;
        case (KeyEvent.VK_8):
		          selectMarker(8); break;
        case (KeyEvent.VK_9):
		          selectMarker(9); break;
        case (KeyEvent.VK_0):
		          selectMarker(10); break;

/****************** Toggle marker visibility **************************/		
        case '!':
					// The shifted-digit characters ! through ( toggle marks 1 to 9, and ) toggles
					// mark 10.
					visibilityToggleMarker(1); break;
        case '@':
					visibilityToggleMarker(2); break;
        case '#':
					visibilityToggleMarker(3); break;
        case '$':
					visibilityToggleMarker(4); break;
        case '%':             
					visibilityToggleMarker(5); break;
        case '^':
					visibilityToggleMarker(6); break;
        case '&':
					visibilityToggleMarker(7); break;
        case '*':
					visibilityToggleMarker(8); break;
        case '(':
					visibilityToggleMarker(9); break;
        case ')':
					visibilityToggleMarker(10); break;
/* done with visibility toggles ***********************************/		
		  
        case KeyEvent.VK_SLASH:
        case '?':
		  instructions(); break;

         // Any key without a case, including the release of a modifier key, prints the help hint.
         default: talk("Type ? h or H for help");
          break;
      }
   }

  public void keyReleased(KeyEvent event)
  { 
  }


  public void tellFileNames()
  {
 // Only open, valid channels report their names.
 if(redfile  !=null) if( redfile.isValid())          redfile.tellName(" red ");
 if(greenfile!=null) if(greenfile.isValid())        greenfile.tellName("green");
 if(bluefile !=null) if( bluefile.isValid())         bluefile.tellName(" blue");
 talk(" ");
  }




   
  public void instructions()
  {
        talk(" ");
        talk("Keys pressed in main window mean...    | a or A -> show stack's first section");
        talk(" -     -> move back one section        | m or M -> show middle section of stack");
       	talk("+ or = -> move forward one section     | z or Z -> show stack's last section "); 
		talk("> or . -> jump ahead  bigjump sections | < or ,  -> jump backward bigjump sections");
		talk("j or J -> cut or boost bigjump         | 0 1 2...-> select mark 0 1 2 etc.       ");
		talk("d or D -> reDraw current frame         | ) ! @ ..-> hide/show toggle for marks 0 1 2 etc");
		talk("L or l -> selected mark Larger/smaller | T or t  -> make selected mark Taller or less tall");
		talk("H or h -> Huge step versions of L or l | W or w  -> make selected mark Wider or less wide");
		talk("q or Q -> next mouse click moves mark  | C or c  -> increase or decrease raster cache size");
	    talk("n or N -> report file names            | | collapses all leafs of current mark to coincide");
		talk("? or / -> print these instructions     | p       -> tell distance between marks");	
        talk(" ");
  }

  /**
   * Accepts marks 1 to 10 only and sends the mark back to its dock.
   */
  public void dockMarker(int iwh)
  {
    if(iwh>0 && iwh <=10)
    {
	  marks[iwh].returnToDock();
	  talk("mark # "+iwh+" returns to dock location at (0,0,0)");
	  reDraw();
	}
	else
	{
	  talk("illegal call to dockMarker("+iwh+")");
	}
  		
  }

  /** Rounds as adding 0.4999 does for positive values, and the mirror way for negative ones. */
  static int roundOffset(double v) { return v < 0 ? -(int)(0.4999-v) : (int)(v+0.4999); }

  /**
   * Each channel whose leaf is active on the given mark takes that leaf's offset as its shift,
   * with the Z part negated; channels with an inactive leaf keep their shifts. goToMarker then
   * moves to the mark's section and selects the mark.
   */
  public void alignMarker(int iwh)
  {
    if(iwh>0 && iwh <=10)
    {
      double[] redOffsets = marks[iwh].tellLeafOffset(0);
      double[] greenOffsets = marks[iwh].tellLeafOffset(1);
      double[] blueOffsets = marks[iwh].tellLeafOffset(2);
	  if(marks[iwh].leaf[0].isActive())
	  {  
         // roundOffset rounds to the nearest pixel, halves toward zero: 2.5 becomes 2, 2.6 becomes
         // 3, and -1.2 becomes -1.
         curStack.Xshifts[0] = roundOffset(redOffsets[0]);
         curStack.Yshifts[0] = roundOffset(redOffsets[1]); 
         curStack.Zshifts[0] = -roundOffset(redOffsets[2]);
	  }
	  if(marks[iwh].leaf[1].isActive())
	  {  
         curStack.Xshifts[1] = roundOffset(greenOffsets[0]);
         curStack.Yshifts[1] = roundOffset(greenOffsets[1]); 
         curStack.Zshifts[1] = -roundOffset(greenOffsets[2]);
	  }
	  if(marks[iwh].leaf[2].isActive())
	  {  
         curStack.Xshifts[2] = roundOffset(blueOffsets[0]);
         curStack.Yshifts[2] = roundOffset(blueOffsets[1]); 
         curStack.Zshifts[2] = -roundOffset(blueOffsets[2]);
	  }
	  tellShifts();
	  talk("aligning marker "+iwh);
	  forceNewDrawing();
	  goToMarker(iwh);
	}  
	else talk("illegal call to alignMarker("+iwh+")");

  }
  
  /**
   * Zeroes all nine shifts and redraws from scratch, the same result as noShifts.
   */
  public void unalign()
  {
         curStack.Xshifts[0] = 0;
         curStack.Xshifts[1] = 0;
         curStack.Xshifts[2] = 0;
         curStack.Yshifts[0] = 0;
         curStack.Yshifts[1] = 0;
         curStack.Yshifts[2] = 0;
         curStack.Zshifts[0] = 0;
         curStack.Zshifts[1] = 0;
         curStack.Zshifts[2] = 0;
	  tellShifts();
	  forceNewDrawing();
      reDraw();
	  }
  
  /**
   * Applies the three leaf shapes to marks 1 to 10; mark 0 is left as it is.
   */
  public void allMarkersAdoptTheseLeafShapes(int redshape, int greenshape, int blueshape)
  {
    for(int i=1; i < 11; i++)
	{
	  marks[i].adoptTheseLeafShapes(redshape, greenshape, blueshape);
	}
  } 
  
  /**
   * Each channel's shift becomes the mean leaf offset over the active marks 1 to 10 whose leaf for
   * that channel is active. For example, red offsets of 2 and 5 average 3.5, which rounds to 3. The
   * Z shift takes the negated mean, as a channel shows section n-Zshift. A channel with no active
   * leaf keeps its current shift.
   */
  public  void alignAllMarkers()
  {
	
	// Index 0 sums red offsets, 1 green and 2 blue.
	double[] xavg = {0.0,0.0,0.0};
	double[] yavg = {0.0,0.0,0.0};
	double[] zavg = {0.0,0.0,0.0};
        
	int redActives=0;
	int greenActives=0;
	int blueActives=0;
	
	for(int i=1; i<11; i++)
	{
	  if(marks[i].isActive())
	  {
	  double[] redOffsets = marks[i].tellLeafOffset(0);
      double[] greenOffsets = marks[i].tellLeafOffset(1);
      double[] blueOffsets = marks[i].tellLeafOffset(2);
	  if(marks[i].leaf[0].isActive())
	  { redActives++;
	    xavg[0]+=redOffsets[0];
	    yavg[0]+=redOffsets[1];
	    zavg[0]+=redOffsets[2];
	  }
	  if(marks[i].leaf[1].isActive())
	  { greenActives++;
		xavg[1]+=greenOffsets[0];
		yavg[1]+=greenOffsets[1];
		zavg[1]+=greenOffsets[2];
	  }
	  if(marks[i].leaf[2].isActive())
	  { blueActives++;
		xavg[2]+=blueOffsets[0];  
		yavg[2]+=blueOffsets[1]; 
		zavg[2]+=blueOffsets[2]; 
	  }
	  }
	}
	if(redActives >0)
	{
	 xavg[0]/=(double)redActives;
	 yavg[0]/=(double)redActives; 
     zavg[0]/=(double)redActives;
     curStack.Xshifts[0] = roundOffset(xavg[0]);
     curStack.Yshifts[0] = roundOffset(yavg[0]); 
     curStack.Zshifts[0] = -roundOffset(zavg[0]);
	}
	
	if(greenActives >0)
	{
	 xavg[1]/=(double)greenActives;
	 yavg[1]/=(double)greenActives; 
     zavg[1]/=(double)greenActives;
     curStack.Xshifts[1] = roundOffset(xavg[1]);
     curStack.Yshifts[1] = roundOffset(yavg[1]); 
     curStack.Zshifts[1] = -roundOffset(zavg[1]);
	}
	
	if(blueActives >0)
	{
	 xavg[2]/=(double)blueActives;
	 yavg[2]/=(double)blueActives; 
     zavg[2]/=(double)blueActives;
     curStack.Xshifts[2] = roundOffset(xavg[2]);
     curStack.Yshifts[2] = roundOffset(yavg[2]); 
     curStack.Zshifts[2] = -roundOffset(zavg[2]);
	}
	tellShifts();
    forceNewDrawing();
    reDraw();
	}
	
  /**
   * Rounds the mark's Z by adding 0.4999, so 3.5 goes to section 3 and 3.6 to section 4. It then
   * clamps to the stack and sets the shared current section directly; selectMarker does the
   * redraw.
   */
  public void goToMarker(int iwh)
  {
    if(iwh>0 && iwh <11)
    {
  	  talk("go to marker # "+iwh);
	  int zwh= (int)(marks[iwh].tellAbsLoc()[2]+0.4999);
	  if( zwh <0) zwh = 0;
	  if( zwh >= curStack.NJFrames) zwh=curStack.NJFrames-1;
	  BioradCanvas.curJFrame = zwh;
	  selectMarker(iwh);
	}
	else
	{
	  talk("illegal call to goToMarker("+iwh+")");
	}
		
  }
  
  
  /**
   * Hands the mark to the shape, go and move panels, forces it visible, and makes it the only
   * selected mark among 1 to 10. For index 0, -iwh is still 0, so mark 0's visibility is toggled
   * rather than forced on.
   */
  public void selectMarker(int iwh)
  {

     curMarker = iwh;
	 curMarkString = "mark"+iwh;
	 parent.shapeJPanel.adoptNewMarker(iwh, marks[curMarker]);
     parent.goJPanel.adoptNewMarker(iwh, marks[curMarker]);
     parent.moveJPanel.adoptNewMarker(iwh, marks[curMarker]);
     talk("Marker "+ curMarker+ " is currently selected:  "+marks[iwh].myStatsString());
      visibilityToggleMarker(-iwh);  // -iwh indicates show, not toggle
	  
	  for(int i=1; i<11; i++) marks[i].select(false);
	  marks[iwh].select(true);
      reDraw();
  }

        /*  if( iwh<0) show the mark, if iwh>0 toggle visibility */
public boolean visibilityToggleMarker(int iwh)
{
      // A negative index forces that mark visible and a positive one toggles it; the method always
      // returns true.
      if(iwh<0)
	  { iwh=-iwh;
	    marks[iwh].appear();
	  }
      else
      {
      marks[iwh].toggleVisibilty();
      }
      reDraw();
	  return true;
}

  private void tellShifts()
  {
     // X shifts print as stored, but Y and Z print negated, so a stored Zshift of -1 prints as
     // zshift=1.
     talk( "red  channel  shifts are: xshift="+curStack.Xshifts[0]+", yshift="+
            -curStack.Yshifts[0]+", zshift="+
            -curStack.Zshifts[0]);
     talk( "green channel shifts are: xshift="+curStack.Xshifts[1]+", yshift="+
            -curStack.Yshifts[1]+", zshift="+
            -curStack.Zshifts[1]);
     talk( "blue  channel shifts are: xshift="+curStack.Xshifts[2]+", yshift="+
            -curStack.Yshifts[2]+", zshift="+
            -curStack.Zshifts[2]);
   talk(" ");
  }

  /**
   * Subtracts the same step from every channel's shifts: xs=2 turns an X shift of 0 into -2.
   */
  public void allShift(int xs,int ys,int zs)
  {
    for (int i=0; i<3; i++)
    {
      curStack.Xshifts[i]-=xs;
      curStack.Yshifts[i]-=ys;
      curStack.Zshifts[i]-=zs;
    }
     tellShifts();
    reallyReDraw();
  }

  /**
   * chan is the channel index, 0 red, 1 green, 2 blue.
   */
  public void noShift(int chan)
  {
     curStack.Xshifts[chan]=0;
     curStack.Yshifts[chan]=0;
     curStack.Zshifts[chan]=0;
     tellShifts();
     reallyReDraw();
  }

  public void noShifts()
  {
    for (int chan=0; chan<3; chan++)
    {
     curStack.Xshifts[chan]=0;
     curStack.Yshifts[chan]=0;
     curStack.Zshifts[chan]=0;
    }
     tellShifts();
    reallyReDraw();
  }

    /*
    * support for proper display of merged image files:
    * red is shifted one section up, blue one section down
    */
  public void MergedPicShifts()
  {
     curStack.Xshifts[0]=0;
     curStack.Yshifts[0]=0;
     curStack.Zshifts[0]=1;

     curStack.Xshifts[1]=0;
     curStack.Yshifts[1]=0;
     curStack.Zshifts[1]=0;

	 //fakeout blue channel for currently required shifts
     curStack.Xshifts[2]=0;
     curStack.Yshifts[2]=0;
     curStack.Zshifts[2]=-1;

	talk("curStack.NJFrames = "+curStack.NJFrames);
	// With fewer than 3 sections the blue channel is dropped from the canvas; with fewer than 2,
	// green is dropped as well.
	if(curStack.NJFrames <3)
	{
      curStack.ifblue=false;         //no file here
      curStack.bluefile=null; 
	  curStack.myBlueFileName = "";   // for bad data display
	  talk("There are only two channels in the merged image, red and green");
	}  
	if(curStack.NJFrames <2)
	{
      curStack.ifgreen=false;        //no file here
      curStack.greenfile=null; 
	  curStack.myGreenFileName = "";   // for bad data display
	  talk("There is only one channels in the merged image, red.");
	}  
	tellShifts();
	// Shows section 1, which belongs to one of the merged pairs.
	curStack.showAJFrame(1);  //current Z value is one of merged pair
    reallyReDraw();
  }

  /**
   * With the red flag set, the selected mark's red leaf moves, unless a different lone channel is
   * displayed. Otherwise the red shifts move by the same subtraction as allShift. Both paths
   * finish with a full redraw.
   */
  public void redShift(int xs,int ys,int zs)
  {
   if(redJButtonsMoveMark)
   {
	  if(((singleChan >= 0)&&(singleChan != 0))){talk("You can move only the red marker leaf when in single color mode");}
	  else marks[curMarker].chanOffsetMove(0, xs, ys, zs);
   }
   else
   {
      curStack.Xshifts[0]-=xs;
      curStack.Yshifts[0]-=ys;
      curStack.Zshifts[0]-=zs;
      tellShifts();
   }
   forceNewDrawing();
   reDraw();
  }

  /**
   * Same rule as redShift, for channel 1.
   */
  public void greenShift(int xs,int ys,int zs)
  {
   if(greenJButtonsMoveMark)
   {
	  if(((singleChan >= 0)&&(singleChan != 1))){talk("You can move only the green marker leaf when in single color mode");}
	  else marks[curMarker].chanOffsetMove(1, xs, ys, zs);
   }
   else
   {
      curStack.Xshifts[1]-=xs;
      curStack.Yshifts[1]-=ys;
      curStack.Zshifts[1]-=zs;
      tellShifts();
   }
      forceNewDrawing();
      reDraw();
  }

  /**
   * Same rule as redShift, for channel 2.
   */
  public void blueShift(int xs,int ys,int zs)
  {
   if(blueJButtonsMoveMark)
   {
	  if(((singleChan >= 0)&&(singleChan != 2))){talk("You can move only the blue marker leaf when in single color mode");}
	  else marks[curMarker].chanOffsetMove(2, xs, ys, zs);
   }
   else
   {
      curStack.Xshifts[2]-=xs;
      curStack.Yshifts[2]-=ys;
      curStack.Zshifts[2]-=zs;
      tellShifts();
   }
      forceNewDrawing();
      reDraw();
  }

  /**
   * Sign flips turn channels on and off without losing their magnitudes; newColors then recomputes
   * singleChan and the canvas brightness before the redraw.
   */
  public void blueOnly()
  {
    if (blueness < 0.0) blueness = -blueness;
    if (greenness > 0.0) greenness = -greenness;
    if (redness > 0.0) redness = -redness;
    forceNewDrawing();
    newColors();
    reDraw();
  }
   public void blueOff()
  {
    // Turns blue off without touching the other channels, so repeated *Off calls can leave every
    // channel off.
    if (blueness > 0.0) blueness = -blueness;
    newColors();
    forceNewDrawing();
    reDraw();
  }
  
  public void allColors()
  {
    // Makes every brightness positive, so newColors sets singleChan back to -1.
    if (blueness < 0.0) blueness = -blueness;
    if (greenness < 0.0) greenness = -greenness;
    if (redness < 0.0) redness = -redness;
    newColors();
    forceNewDrawing();
    reDraw();
  }

  public void repaintExhibitRGBChanLUTS()
  {
  	parent.repaintExhibitRGBChanLUTS();
  }
  
  public void greenOnly()
  {
    if (blueness > 0.0) blueness = -blueness;
    if (greenness < 0.0) greenness = -greenness;
    if (redness > 0.0) redness = -redness;
    newColors();
    forceNewDrawing(); 
    reDraw();
  }
  
  public void greenOff()
  {
    if (greenness > 0.0) greenness = -greenness;
    forceNewDrawing();
    newColors();
    reDraw();
  }
  
  public void redOff()
  {
     if (redness > 0.0) redness = -redness;
     forceNewDrawing();
     newColors();
     reDraw();
  }
  
  public void redOnly()
  {
    if (blueness > 0.0) blueness = -blueness;
    if (greenness > 0.0) greenness = -greenness;
    if (redness < 0.0) redness = -redness;
    newColors();
    forceNewDrawing();
    reDraw();
  }

//GRAY BUTTON
  public void grayToggle()
  {
    // The assignment flips the flag and the if tests its new value.
    if(ifUseGrayScale=!ifUseGrayScale)
         talk("Using gray scale to show single channel pics");
         else talk("single channel pics shown in red or blue or green");
    newColors();
    forceNewDrawing();
    reDraw();
  }

  public double[] getBoosts(int sectionNum)
  {
      return parent.getBoosts(sectionNum);
  }

  /**
   * singleChan is set only when exactly one brightness is positive: red 1.0 with green and blue at
   * -1.0 gives 0, while two positive channels leave -1. A value of exactly zero counts as neither
   * on nor off.
   */
  public void newColors()
  {

	singleChan = -1;
    if((  (redness > 0) &&    (greenness < 0)&&
	    (blueness < 0))) singleChan = 0;
    if((  (redness < 0) &&    (greenness > 0)&&
	    (blueness < 0))) singleChan = 1;
    if((  (redness < 0) &&    (greenness < 0)&&
	    (blueness > 0))) singleChan = 2;
    curStack.setBrightness(redness, greenness, blueness, ifUseGrayScale, singleChan);
  }


  /**
   * Cancelled dialogs are ignored; the go-to dialog shows the section it returns.
   */
  public void dialogDone(MyDialog dlog, int dlog_id, boolean good)
  {
    if(!good) return;   //  user hit cancel
	switch (dlog_id)
	{
		case GOTO_SLICE_DLOG:
		curStack.showAJFrame( ((GotoDialog)dlog).getJFrame());
        this.repaint();
		break;
		
		default:
		break;
	}
  }

  /**
   * Invalidates both the canvas drawing and the off-screen buffer, so the next paint refills the
   * buffer.
   */
  public void forceNewDrawing()
  {
  	curStack.forceNewDrawing();
    picInvalid();  //now it needs a new JFrame
	}
	
	public void picValid() { offScrUpToDate = true;}
	public void picInvalid() { offScrUpToDate = false;}

/**
 * These fields serve only the timing messages and the painted-once check in paint2D.
 */
long lastMilliTime = -7777L;
public boolean alreadyPainted = false;
public boolean repaintUrgentlyCalled=false;
public boolean moviePlaying = false;
public boolean ifTellTiming = false;
int maxDelay;
  /**
   * A delay under 12 ms paints the parent's drawing rectangle synchronously; a longer one
   * schedules a repaint within that many milliseconds. Either way the next paint2D skips the
   * overlays.
   */
  public void repaintUrgently(int maxDelay)
  {
    lastMilliTime = milliTimeNow();
    alreadyPainted=false;
	repaintUrgentlyCalled=true;
	if(maxDelay < 12)
	{
	  this.maxDelay = -77;
      paintImmediately(parent.xDrawOrg, parent.yDrawOrg,
	                                              parent.winwidth, parent.winheight);
    }

    else
    {
	  this.maxDelay = maxDelay;
      repaint(maxDelay);
    }
  }

  public void update2D(Graphics2D g){ talk("ShowPicJPanel.update2D() called");
                                                              paint( g );}
  
  /**
   * Both paint and update go straight to paint2D.
   */
  public void paint(Graphics g)
    {
      paint2D((Graphics2D)g);
    }
  public void update(Graphics g)
  {
    paint((Graphics2D)g);
  }
  
  /**
   * Returns early only when a movie is playing, the screen was already painted and timing output
   * is on. Otherwise the buffer is created if missing, refilled if stale and drawn at the origin.
   * The overlays and marks are then drawn straight onto the screen graphics, offset by the
   * parent's draw origin, and are skipped for urgent repaints.
   */
  public void paint2D(Graphics2D g)
  {
  
    if(moviePlaying && alreadyPainted && ifTellTiming)
	{
	   talk("                 ShowPicJPanel.paint() called at"+milliTimeNow()+" but screen was already painted");
      return;
    }

	
    long paintingStartTime = milliTimeNow();
    if(ifTellTiming && repaintUrgentlyCalled)
    {
	   talk("ShowPicJPanel.paint2D() called "+(milliTimeNow()-lastMilliTime)
                                      +" ms after repaintUrgently("+maxDelay+")");
	}

	
 if(offScrImage==null)
 {
   // With no stack and no buffer there is nothing to draw, so nothing is painted.
   if(curStack==null) return;

  	offScrImage= createImage(curWidth,curHeight);
	 offScrUpToDate = false;
 }

 if(!offScrUpToDate)
  {
	 Graphics2D og = (Graphics2D)offScrImage.getGraphics();
	 curStack.paint2D(og);		//fill the offscreen image
	if(ifTellTiming && repaintUrgentlyCalled) talk("    ShowPicJPanel.paint2D() at "+(milliTimeNow()-paintingStartTime)
		 								+" ms when bioradCanvas has filled offscreen buffer");
  }

   g.drawImage(offScrImage, 0,0,this);	

	   int xorg=parent.xDrawOrg;
	   int yorg=parent.yDrawOrg;

     if(!repaintUrgentlyCalled)
     {
       if( centsJPanel  != null) centsJPanel.drawCents(g,   xorg, yorg);

       if( holesJPanel  != null) holesJPanel.drawHoles(g,   xorg, yorg);

       if(   statsJPanel != null) statsJPanel.draw(g,   xorg, yorg);
	  
       // Mode 2 draws marks when all markers are shown, and mode 0 otherwise.
       int showMode = (showAllMarkers)? 2:0;
       for(int i=1; i<11; i++) marks[i].draw(g, showMode, BioradCanvas.curJFrame, xorg, yorg);
     }

    // Keeps the parent's stack slider in step with the section just painted.
    parent.updateStackSliderPosition();
	
	setVisible(true);
	alreadyPainted = true;

    if(ifTellTiming && repaintUrgentlyCalled)
    {
     talk("         ShowPicJPanel.paint2D() takes a total of "+(milliTimeNow()-paintingStartTime)
                                    +" ms to create image and paint it to the screen");
	}
     // Cleared so the next ordinary paint draws the overlays again.
     repaintUrgentlyCalled=false;
  
  }

  /**
   * Prints a message and changes nothing.
   */
  public void changeInterlace()
  {
    talk("OOPS. changeInterlace() does not work yet... ");
  }
  
    /**
     * Runs run() on a thread, creating one when the field holds none.
     */
    public void start()
    {

	  if(writeMovieJFrames == null) writeMovieJFrames = new Thread(this);
	  writeMovieJFrames.start();
    }

  public void stop()
  {
	  if(writeMovieJFrames != null) writeMovieJFrames.stop();
  }

  /**
   * Resetting the frame range and base name makes the movie loop's condition fail; the thread is
   * then stopped and dropped.
   */
  public void stopEverything()
  {   
      movieJFrameNum = -1;
      movieStopJFrame = -1;
      baseMovieJFrameName = null;
  	  stop();
	  writeMovieJFrames = null;
	  talk("Use this method to stop everything you can think of");
  }

  /**
   * Disk frames need a base name from a file dialog, then a quality from SetMovieFrameParms, which
   * is polled every 2 seconds while the dialog flashes. Web frames ask for a host and base name
   * and cover every section. Each loop pass shows a section, waits, builds a four-digit numbered
   * name and writes or sends the edge-trimmed image. The web cache is at level 1 for the duration
   * and set to level 2 afterwards.
   */
  public void run()
  {
     GMORasFuncs rasWriter = null;
	 WebFileClient webFile = null;
	 Tools tools = new Tools();
	  if(!ifWriteWebfiles)
	  {
      rasWriter = new GMORasFuncs();
	  baseMovieJFrameName = GMORasFuncs.getBaseFileName(new JFrame(), "pick the base file name for all movie jpeg frames");
	  // A cancelled name dialog ends the thread before any frame is written.
	  if(baseMovieJFrameName == null)
	  {
	     writeMovieJFrames = null;
	     stop();
	     return;
	  }

	   jpegQuality=-1;
       SetMovieFrameParms smpr = new SetMovieFrameParms(this, curStack.NJFrames);

       // wait until the parameters dialog supplies a quality
       while(jpegQuality < 0)
       {try{Thread.sleep(2000);}catch(InterruptedException e){}
 	   smpr.flash();
       } 

       smpr = null;
       talk("JpegQuality = "+jpegQuality+", and zoom factor = "+jpegZoomFac);

	  }
  else
  {
    String hostname = tools.getString("supply the hostname on which the web file server runs", Color.yellow);
	baseMovieJFrameName = tools.getString("what is the base file name", Color.green);
	// The web path writes every section, from 0 through NJFrames-1.
	movieJFrameNum = 0; movieStopJFrame = curStack.NJFrames-1;
	// A client that cannot be built or is not on line clears the base name, so the loop below
	// writes nothing.
	try{webFile = new WebFileClient(hostname); if(!webFile.ifOnLine) throw new Exception("not on line");}
	catch(Exception e)
	{webFile=null;
	  talk("failure in creating WebFileClient()");
	  baseMovieJFrameName = null;
	}
  }

  talk("base movie frame file name is <"+baseMovieJFrameName+">");
  talk("firstFrame = "+movieJFrameNum+", and lastFrame = "+movieStopJFrame);
  
  webCacheLevel(1);
  // The loop stops past movieStopJFrame, or when stopEverything sets the frame to -1 or clears the
  // base name.
  while((movieJFrameNum >= 0)&&(movieJFrameNum<=movieStopJFrame)&&(baseMovieJFrameName != null))
  {
   curStack.showAJFrame(movieJFrameNum);

    // The 600 ms pause comes between showing the section and reading curStack.curIm.
    try{Thread.sleep(600);}catch(InterruptedException e){talk("oopsy");} 

// the name of the current frame:
    String filename=appendSeqNumToName(baseMovieJFrameName, movieJFrameNum);
     if(ifWriteWebfiles) 
     {
      webFile.sendFileToServer(filename, curStack.edgeTrim(curStack.curIm), (curStack.curRows*curStack.curCols));
    }
	else 
	{
     // Writes rows times columns of the trimmed image as a .jpg with the chosen quality and zoom
     // factor.
     rasWriter.writeJpeg(filename+".jpg", curStack.curRows, curStack.curCols, curStack.edgeTrim(curStack.curIm), jpegQuality, jpegZoomFac);  
     }
	 movieJFrameNum++;
    try{Thread.sleep(40);}catch(InterruptedException e){talk("oopsy");}
  }
  webCacheLevel(2);  //graceful level 2
   movieJFrameNum = -1;
   writeMovieJFrames = null;      
   baseMovieJFrameName = null;      

    
   talk("");
   talk("");
   talk("Finished writing movie frames to disk... ");
   talk("");
   stop();
    
 }
 

 /**
  * Pads the number to four digits: 7 gives "0007", 42 gives "0042", and 12345 is appended as it
  * is.
  */
 private String appendSeqNumToName(String baseName, int fourDigitSeqNum)
 {
   String dgt="";
    if(fourDigitSeqNum <  10 ) dgt = "000"+fourDigitSeqNum;
    else
    if(fourDigitSeqNum < 100 ) dgt = "00"+fourDigitSeqNum;
    else
    if(fourDigitSeqNum <1000)  dgt =  "0"+fourDigitSeqNum;
    else                       dgt = ""+fourDigitSeqNum;
    return baseName+dgt;
 }
}
