package cyvitix;

import java.awt.Canvas;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.ColorModel;
import java.awt.image.MemoryImageSource;
import java.io.File;
import java.io.IOException;
import java.util.Date;

import javax.swing.JTextField;

class BioradCanvas extends Canvas
{
    
	String          sectionTypeName = "XY-";
	int             sectionType     = 0;
    boolean         ifdiags         = false;    
    ShowPicJPanel   parent          = null;
    SectionNavigator navigator      = null;
    double          windowScaleFac  = 1.0;    
    Image           rawImage        = null;   //the Image object, can change when a new picture file is read in 
    Image           offScrImage;
    BioradFile      redfile         = null;   //the red   biorad file i.e. red   channel data raster which changes with the slice number
    BioradFile      greenfile       = null;   //the green biorad file i.e. green channel data raster which changes with the slice number
    BioradFile      bluefile        = null;   //the blue  biorad file i.e. blue  channel data raster which changes with the slice number
    int             curWidth        = 384;    //image display width  in pixels
    int             curHeight       = 256;    //image display height in pixels
    /**
     * curJFrame is static, so every BioradCanvas shares one current section. Constructing another
     * canvas resets it for all of them.
     */
    static
    int             curJFrame       = 0;      //which biorad jframe is showing in this canvas
   
    int             NJFrames        = 0;      //how many jframes does curBiorad have?
    int             nwide           = 10;     //raw file width  in pixels from biorad file  
    int             nhigh           = 10;     //raw file height in pixels from biorad file
    int[]           curIm           = null;   //current 2D array of rgb color pixels of this image
    int             curRows         = 256;    //number of current 2D array rows
    int             curCols         = 384;    //number of current 2D array columns
    int             lastJFrameShown = -1;     //to determine if we really need to redraw the jframe or not
    boolean         ifForceNewDrawing   = true;  //force redrawing even if same frame 

    String          capString       = "sections from biorad z-series files";
	
	//the following to consider each of the three supported channels as raster layers
    String         myRedFileName        = "";
    String         myGreenFileName      = "";
    String         myBlueFileName        = "";
    boolean        ifred               = false;
    boolean        ifgreen             = false;
    boolean        ifblue              = false;
    /**
     * Destination pixel (row, col) of channel c shows source pixel (row+Yshifts[c],
     * col+Xshifts[c]). With Xshifts[c]=3, destination column 0 shows source column 3, so positive
     * shifts move the plane left and up.
     */
    int [ ]        Xshifts             = new int[3];   //screen pixels to shift red, green, blue planes in x direction
    int [ ]        Yshifts             = new int[3];   //screen pixels to shift red, green, blue planes in y direction
    /**
     * Channel c draws section nframe-Zshifts[c] when section nframe is shown. With Zshifts[c]=2 at
     * section 5, it reads section 3.
     */
    int [ ]        Zshifts             = new int[3];   //biorad pics to shift red, green, blue planes in z direction
    /**
     * The 384-entry tables are indexed by 256 plus a signed raster byte, so only entries 128..383
     * are filled and used. Unsigned 200 (byte -56) lands at 200, and unsigned 50 at 306.
     */
    int [ ]        redLUT              = new int[384];  //specialized rgb LUTs used for single red channel
    /**
     * Shift tables hold the value already placed in its byte of a packed ARGB int, so channels
     * combine with a plain OR. Blue needs no shift table because it sits in the low byte.
     */
    int [ ]        redShiftLUT         = new int[384];  //specialized rgb LUTs shifted over 16 to become a single red channel
    int [ ]        greenLUT            = new int[384];  //specialized rgb LUTs used for single green channel 
    int [ ]        greenShiftLUT       = new int[384];  //specialized rgb LUTs shifted over 8  to become a single green channel 
    int [ ]        blueLUT             = new int[384];  //specialized rgb LUTs used for single blue channel 
    /**
     * The 256-entry tables are indexed directly by the unsigned value 0..255.
     */
    int [ ]        redLUT256           = new int[256];  //specialized rgb LUTs used for single red channel
    int [ ]        redShiftLUT256      = new int[256];  //specialized rgb LUTs shifted over 16 to become a single red channel
    int [ ]        greenLUT256         = new int[256];  //specialized rgb LUTs used for single green channel 
    int [ ]        greenShiftLUT256    = new int[256];  //specialized rgb LUTs shifted over 8  to become a single green channel 
    int [ ]        blueLUT256          = new int[256];  //specialized rgb LUTs used for single blue channel 
    
    /**
     * Tint tables are named by source channel first and output component second. Each entry is
     * channel color component * brightness / 255: color {255,128,0} at brightness 200 gives 200,
     * 100, 0.
     */
    int [ ]        redRedness          = new int[256];  //tint values for art purposes
    int [ ]        greenRedness        = new int[256];  //tint values for art purposes
    int [ ]        blueRedness         = new int[256];  //tint values for art purposes
    int [ ]        redGreenness        = new int[256];  //tint values for art purposes
    int [ ]        greenGreenness      = new int[256];  //tint values for art purposes
    int [ ]        blueGreenness       = new int[256];  //tint values for art purposes
    int [ ]        redBlueness         = new int[256];  //tint values for art purposes
    int [ ]        greenBlueness       = new int[256];  //tint values for art purposes
    int [ ]        blueBlueness        = new int[256];  //tint values for art purposes
    
    
    /**
     * In this class only the sign of these levels is read. A negative level makes newLUTS map that
     * channel to 0.
     */
    double         redness             = 1.0;        //desired brightness level for red channel
    double         greenness           = 1.0;        //desired brightness level for green channel
    double         blueness            = 1.0;        //desired brightness level for blue channel
    boolean        ifUseGrayScale      = true;       //suppress color tints, just use gray pixel values
    boolean        ifUsingArtColors    = false;      //true when channel colors differ from pure red, green, blue
    /**
     * The values 0, 1 and 2 select red, green or blue alone, and getColorSwitch passes them
     * through unchanged.
     */
    int            singleChan          = -1;         //if >= 0, then draw only that single chan
                                                     //0=red, -1 means false (all channels on)
    int            tooZfar2Draw        = 16;
    long           timeMark            = 0;
    long           time2Mark           = -1;
    
    
    
    /**
     * Built lazily by makeAdd256(). Indices 0..127 stay 0 and are never read, because 256 plus a
     * signed byte always lies in 128..383.
     */
    private static short[] add256 = null;   //maps a signed byte value + 256 back to its unsigned value, no range checks needed
    //keep the decompressed per-section channel rasters so they need not be read again
    byte[][]   redByteChanStack    = null;
    byte[][]   greenByteChanStack  = null;
    byte[][]   blueByteChanStack   = null;
    /**
     * A per-section cache for makeStereoPairOverlay, which indexes these arrays by section number
     * without checks. With NJFrames 0 the arrays stay null.
     */
    public void initializeByteChanStack()
    {
    	if (NJFrames > 0)
    	{
    		redByteChanStack    = new byte[NJFrames][];
    		greenByteChanStack  = new byte[NJFrames][];
    		blueByteChanStack   = new byte[NJFrames][];
    	}
    }
    
    /**
     * Afterwards initializeByteChanStack() must run again before makeStereoPairOverlay, which
     * indexes the channel stacks directly.
     */
    public void disposeOfByteChanStack()
    {
    	int instack;
    	if (redByteChanStack != null && 
    			(instack = redByteChanStack.length) > 0)
       		for (int index=0; index<instack; index++)
       			if (redByteChanStack[index] != null)
       				redByteChanStack[index] = null;
    	if (greenByteChanStack != null && 
    			(instack = greenByteChanStack.length) > 0)
       		for (int index=0; index<instack; index++)
       			if (greenByteChanStack[index] != null)
       				greenByteChanStack[index] = null;
    	if (blueByteChanStack != null && 
    			(instack = blueByteChanStack.length) > 0)
       		for (int index=0; index<instack; index++)
       			if (blueByteChanStack[index] != null)
       				blueByteChanStack[index] = null;
       	redByteChanStack = null;
       	greenByteChanStack = null;
       	blueByteChanStack = null;
    }
	
	
   /**
    * Builds the signed-to-unsigned table. Byte -56 (unsigned 200) is stored at index 200 and byte
    * 10 at index 266, so add256[256 + b] is the unsigned value of any byte b with no branch.
    */
   private static final void makeAdd256()
    {
      add256 = new short[384];
      for(int i=0;i<256;i++){
         byte bytebright = (byte) i;
         int j = (int)bytebright + 256;
         add256[ j ] = (short) i;
      } //for loop
    }
    
    
    /**
     * Drops the references this canvas holds. Afterwards the drawing and shifting methods hit the
     * nulled arrays, so the canvas cannot be used. The per-section byte cache is not touched.
     */
    public void sepuku(){
		parent              =  null;
		rawImage            =  null;
    	navigator           =  null;
		offScrImage         =  null;
		redfile             =  null;
		greenfile           =  null;
		bluefile            =  null;
		curIm               =  null;
		Xshifts             =  null;
		Yshifts             =  null; 
		Zshifts             =  null;
		redLUT              =  null;
		redShiftLUT         =  null;
		greenLUT            =  null;
		greenShiftLUT       =  null;
		blueLUT             =  null;
		redLUT256           =  null;
		redShiftLUT256      =  null;
		greenLUT256         =  null;
		greenShiftLUT256    =  null;
		blueLUT256          =  null;
		redRedness          =  null;
		greenRedness        =  null;
		blueRedness         =  null;
		redGreenness        =  null;
		greenGreenness      =  null;
		blueGreenness       =  null;
		redBlueness         =  null;
		greenBlueness       =  null;
		blueBlueness        =  null;
    }       
    //=========================constructor=====================================================
    
    BioradCanvas( BioradFile redfile, BioradFile greenfile, BioradFile bluefile, ShowPicJPanel Gparent, 
    		      int wantSectionType, SectionNavigator wantNavigator){    
       // sectionType 1 is XZ, 2 is ZY, and anything else is XY. Here it only picks the caption
       // prefix.
       super();
        
       if(ifdiags)talk("Constructor for BioradCanvas");
       navigator = wantNavigator;
       switch (wantSectionType)
       {
          case 1:
       	     sectionTypeName = "XZ-";
       	     break;
          case 2:
   	         sectionTypeName = "ZY-";
  	         break;
          default: //horizontal sections
     	     sectionTypeName = "XY-";
     	     break;
       }
       sectionType = wantSectionType;
       if(redfile != null){
         this.redfile = redfile;
         myRedFileName = redfile.filesName;
         ifred = true;
        } else {
           this.redfile = null;
           // An absent channel gets a null name rather than the empty initial value, and its
           // if-flag is false.
           myRedFileName = null;
           ifred = false;
        }
       if(greenfile != null){
         this.greenfile = greenfile;
         myGreenFileName = greenfile.filesName;
         ifgreen = true;
        } else {
           this.greenfile = null;
           myGreenFileName = null;
           ifgreen = false;
        }
       if(bluefile != null){
         this.bluefile = bluefile;
         myBlueFileName = bluefile.filesName;
         ifblue = true;
        } else {
           this.bluefile = null;
           myBlueFileName = null;
           ifblue = false;
        }
       parent    =  Gparent;

       // NJFrames, nwide and nhigh must be known before setImageSize() sizes the canvas from them.
       NJFrames  =  howManySections();    
       if(ifdiags)talk("BioradCanvas constructor, NJFrames="+NJFrames);  
       setImageSize();
       // Integer half: 20 sections start at section 10, and 1 section starts at 0.
       curJFrame   =  NJFrames/2;
       tellStatsJPanelWhichJFrame();         
       requestFocus();
       setLocation( 400   , 20 );
    } //constructor

    
    /**
     * Does nothing while any link to the histogram panel is null.
     */
    private void tellStatsJPanelWhichJFrame()
    {
    	if ((parent == null) || (parent.parent == null) || (parent.parent.histogramJPanel == null))
    		return;
    	parent.parent.histogramJPanel.sectionChangedAlert();  //alert listening parties to curJFrame change
    }
  
    /**
     * Wall-clock milliseconds, used only for timing messages.
     */
    private void markTime()
    {
    	timeMark = (new Date()).getTime(); //ms
    }
    private long timeSinceMark()
    {
    	return (new Date()).getTime() - timeMark;  //ms   	
    }
    private void mark2Time()
    {
    	time2Mark = (new Date()).getTime(); //ms
    }
    private long timeSince2Mark()
    {
    	return (new Date()).getTime() - time2Mark;  //ms   	
    }
    
    
   /**
    * Converts a point from drawing-surface to image coordinates in place by removing the draw
    * origin. It then clamps x to XMIN..fullWidth-1 and y to YMIN..fullHeight-1. With xDrawOrg 20,
    * x=15 becomes -5 and is raised to XMIN. Only the first two entries change.
    */
   public void unScaleCoords(double[] XYZ)
   {
	   	double x = XYZ[0] - parent.parent.xDrawOrg;
	   	double y = XYZ[1] - parent.parent.yDrawOrg;
	   	if (x<parent.XMIN)                 x = (double)parent.XMIN;
	   	if (x>=parent.fullWidth)           x = (double) (parent.fullWidth-1);
	   	if (y<parent.YMIN)                 y = (double)parent.YMIN;
	   	if (y>=parent.fullHeight)          y = (double) (parent.fullHeight-1);
		XYZ[0] = x;
		XYZ[1] = y;
   	
   }
   public void scaleCoords(double[] XYZ)
   {
   }
    
   
   
    /**
     * Rebuilds every lookup table from the parent's chosen colors, custom LUTs and the boosts of
     * section nsection. The tables therefore differ per section and must be rebuilt for the
     * section about to be drawn.
     */
    public void newLUTS( int nsection )
    {
    //get rgb colors chosen for exhibit 
    int[] redColors    = parent.getRedsColors();
    int[] greenColors  = parent.getGreensColors(); 
    int[] blueColors   = parent.getBluesColors();
    //get LUTS chosen for exhibit
    int[] priRedLUT = parent.getRedsCustLUT();     
    int[] priGreenLUT = parent.getGreensCustLUT(); 
    int[] priBlueLUT = parent.getBluesCustLUT();
    double[] boosts = parent.getBoosts(nsection);
    int bright;
    
    // i is the unsigned pixel value, and itab is where that value lands as 256 plus its signed
    // byte.
    for(int i=0;i<256;i++){
    	
        int itab;
    //the byte value is negative if its value is 128 or more
        if(i<128){
          // Unsigned 0..127 are non-negative bytes, so they sit at 256..383. Unsigned 128..255 are
          // negative bytes, and 256 plus the byte equals their own value.
          itab=256+i;
        }else{
          itab=i;
        }
     //red color table
        if(redness < 0)bright =0;
        else {
        	// Adding 0.49 before truncation rounds to nearest with halves rounded down. Boost 1.5
        	// on LUT value 101 gives 151.5 + 0.49 = 151.99, which is stored as 151. Results above
        	// 255 are clipped on the next line.
        	bright = (int)(.49+boosts[0] * priRedLUT[ i ]);
          }
		if(bright > 255)bright=255;
		redLUT[itab]=bright;

		// Red goes to bits 16..23, so 200 becomes 0xC80000.
		redShiftLUT[itab]=(bright<<16);

		redLUT256[ i ] = bright;
		redShiftLUT256[ i ] = (bright<<16);
		redRedness[ i ] = (redColors[ 0 ] * bright) / 255;
		redGreenness[ i ] = (redColors[ 1 ] * bright) / 255;
		redBlueness[ i ] = (redColors[ 2 ] * bright) / 255;
		
    //green color table
		if(greenness < 0)bright =0;
		else bright = (int)(.49 + (boosts[1] * priGreenLUT[ i ]));
		if(bright > 255)bright=255;
		greenLUT[itab]=bright;
		greenShiftLUT[itab]=(bright<<8);

		greenLUT256[ i ] = bright;
		greenShiftLUT256[ i ] = (bright<<8);
		greenRedness[ i ] = (greenColors[ 0 ] * bright) / 255;
		greenGreenness[ i ] = (greenColors[ 1 ] * bright) / 255;
		greenBlueness[ i ] = (greenColors[ 2 ] * bright) / 255;
    		
		
    //blue color table
		if(blueness < 0)bright =0;
		else bright = (int)(.49 + (boosts[2] * priBlueLUT[i]));
		if(bright > 255)bright=255;

		blueLUT256[ i ] = bright;
		blueLUT[itab]=bright;

		blueRedness[ i ] = (blueColors[ 0 ] * bright) / 255;
		blueGreenness[ i ] = (blueColors[ 1 ] * bright) / 255;
		blueBlueness[ i ] = (blueColors[ 2 ] * bright) / 255;
		
		
      } //for loops
    } //newLUTS();
    
    /**
     * Stores the levels and rebuilds the tables for the current section. Because showAJFrame skips
     * an unchanged section, forceNewDrawing() must come before that call for the change to appear.
     */
    public void setBrightness(double redness, double greenness, double blueness, 
    		                  boolean ifUseGrayScale, int singleChan){
      this.redness   = redness;
      this.greenness = greenness;
      this.blueness  = blueness;
      this.ifUseGrayScale = ifUseGrayScale;
      this.singleChan     = singleChan;
      //rebuild the LUTs; redrawing needs a later showAJFrame(curJFrame)
      newLUTS(curJFrame);
    }
    
    /**
     * The section count and raster size come from the channel with the most sections. On a tie the
     * earlier of red, green, blue wins, because the test is strictly greater. With no channel it
     * returns 0 and sets a 10x10 size. A file must be non-null whenever its if-flag is set, which
     * the constructor guarantees.
     */
    public int howManySections()
    {
       int nf = 0;
       nhigh = 10;
       nwide = 10;
       
       if(ifred && (redfile.numJFrames > nf)){
          nf = redfile.numJFrames;
          nwide = redfile.width;
          nhigh = redfile.height;
       }
       if(ifgreen && (greenfile.numJFrames > nf)){
          nf = greenfile.numJFrames;
          nwide = greenfile.width;
          nhigh = greenfile.height;
       }
       if(ifblue && (bluefile.numJFrames > nf)){
          nf = bluefile.numJFrames;
          nwide = bluefile.width;
          nhigh = bluefile.height;
       }
       return nf;
    }

    static void talk( String s )
    {
       System.out.println( s );
    }
    
    /**
     * Asks each present file for at least 1 cached section, capped at that file's section count.
     * Returns the size reported by the last present file in red, green, blue order.
     */
    public int adjustCacheSize(int cs)
    {
    	if (cs < 1)
    		cs = 1;
    	int cacheSize = 0;
    	int ncac = 0;
    	if(redfile   != null)
    	{
	  	      ncac = cs;   if(cs > redfile.numJFrames)   ncac = redfile.numJFrames;
	  		  cacheSize = redfile.adjustCacheSize(ncac);
    	}
    	if(greenfile != null)
    	{
 	   	      ncac = cs;   if(cs > greenfile.numJFrames) ncac = greenfile.numJFrames;
 	     	  cacheSize = greenfile.adjustCacheSize(ncac);
    	}
    	if(bluefile  != null)
    	{
	  	      ncac = cs;   if(cs > bluefile.numJFrames)  ncac = bluefile.numJFrames;
	  		  cacheSize = bluefile.adjustCacheSize(ncac);
    	}
   		// The estimate uses the uncapped request and 3 bytes per pixel: 512 x 512 with cs 10 gives
   		// about 7.86 megabytes.
   		double megs = 3.0d * (double)ShowPicJPanel.fullWidth * (double)ShowPicJPanel.fullHeight * (double)cs / 1000000.0d;
   		talk("raster caches use "+megs+" megabytes, and holds "+cs+" biorad pics");
    	return cacheSize;
    }
    
    public void setImageWindow(){
       showAJFrame(curJFrame);
    }
    
    
    /**
     * Returns the part after the last platform separator, or the whole name when there is none.
     * The red file must be present.
     */
    public String getRedStackName(){
       String fileName = redfile.filename;
       int i = fileName.lastIndexOf( File.separator);
       if( i == -1) return ( fileName );
       return ( fileName.substring( i + 1 ) );
    }
    public String getGreenStackName(){
       String fileName = greenfile.filename;
       int i = fileName.lastIndexOf( File.separator);
       if( i == -1) return ( fileName );
       return ( fileName.substring( i + 1 ) );
    }
    public String getBlueStackName(){
       String fileName = bluefile.filename;
       int i = fileName.lastIndexOf( File.separator);
       if( i == -1) return ( fileName );
       return ( fileName.substring( i + 1 ) );
    }
    
    //ways to move through frames
    public void showNextJFrame(){
      // At either end nothing is drawn.
      if(curJFrame < NJFrames - 1){
        showAJFrame(curJFrame + 1);
      }
    }
    public void showPreviousJFrame(){
      if(curJFrame > 0){
        showAJFrame(curJFrame - 1);
      }
    }
    
    public void showNextJFrameUrgently(int maxDelay){
        if(curJFrame < NJFrames - 1){
          showAJFrameUrgently(curJFrame + 1, maxDelay);
        }
    }
        public void showPreviousJFrameUrgently(int maxDelay){
          if(curJFrame > 0){
            showAJFrameUrgently(curJFrame - 1, maxDelay);
          }
        }    
     
        /**
         * Setting curJFrame first does not suppress the redraw, because showAJFrame compares
         * against lastJFrameShown. With 20 sections this is section 9.
         */
        public void showMiddleJFrame(){
          curJFrame = ( (NJFrames - 1)/2);          
          showAJFrame(curJFrame);
        }
        public void showFirstJFrame(){
          curJFrame = 0;
          showAJFrame(curJFrame);
        }
        public void showLastJFrame(){
          curJFrame = NJFrames - 1;
          showAJFrame(curJFrame);
        }
        
      /**
       * Clamps to 0..NJFrames-1. At section 18 of 20, a jump of 5 lands on 19 and a jump of -25
       * lands on 0.
       */
      public void showJumpJFrame(int njump){
        if(njump >=0){
          curJFrame += njump;
          if(curJFrame >= NJFrames - 1){
            curJFrame = NJFrames - 1;
          }
        }
        if(njump <0){
          curJFrame += njump;
          if(curJFrame < 0) curJFrame = 0;
        }  
        
        showAJFrame(curJFrame);
      }  
    
    /**
     * Every raster path assumes source rows of nwide bytes and output rows of curWidth pixels, and
     * this keeps the two equal.
     */
    public void setImageSize(){
       curWidth = nwide;
       curHeight= nhigh;
       setSize(         curWidth  ,        curHeight );
    }
    
    /**
     * Blends all three channels through the tint tables. Each output component is the sum of the
     * three channels' tints, clipped at 255. Red tint {255,0,0} at 200 plus green tint {255,255,0}
     * at 100 gives red 300, which is stored as 255.
     */
    private int[]       drawArtColors(int nframe)
    {
       //draw colorful biorad image with artificial color channels for each of red, green and blue
       int npix = curWidth * curHeight;
       int alpha = 0xff000000;
       int    red   = 0;
       int    green = 0;
       int    blue  = 0;
       int[] rasRGB  = null;
       int i;
       byte[] redRaster;
       byte[] greenRaster;
       byte[] blueRaster;
       

       parent.getRedsColors();
       parent.getGreensColors();
       parent.getBluesColors();
       
       // These rasters already carry the x, y and z shifts. An absent or unreadable channel comes
       // back null.
       redRaster   = getOneByteChan(nframe,0);
       greenRaster = getOneByteChan(nframe,1);
       blueRaster  = getOneByteChan(nframe,2);

       try{
          rasRGB = new int[npix];
          i = 0;
          red = 0;
          green = 0;
          blue = 0;
       } catch (java.lang.RuntimeException oomxx){
        talk("drawArtColors with nframe="+nframe+", got exception "+oomxx);
        Runtime.getRuntime().gc();  
        return null;
       }
       
       

       for( i = 0; i < npix; i++){
           // A null raster leaves its value at 0 for every pixel, so that channel still adds its
           // tint entry for 0.
           if(redRaster != null){   
              red = (int) redRaster[i];        
              if(red < 0){
                  red +=256;
              }
           }
            if(greenRaster != null){   
              green = (int) greenRaster[i];        
              if(green < 0){
                  green +=256;
              }
           }
           if(blueRaster != null){   
              blue  = (int)  blueRaster[i];        
              if(blue < 0){
                  blue +=256;
              }
           }
           
           int artred   = redRedness[red]+greenRedness[green]+blueRedness[blue];
           if(artred > 255)  artred = 255; 
           int artgreen = redGreenness[red]+greenGreenness[green]+blueGreenness[blue];
           if(artgreen > 255)  artgreen = 255;
           int artblue  = redBlueness[red]+greenBlueness[green]+blueBlueness[blue];
           if(artblue > 255)  artblue = 255;
           
           rasRGB[i] = alpha | (artred<<16) | (artgreen<<8) | artblue ;
           
       } //for loop over full raw image
       
       return rasRGB;
    } //drawArtColors()
    
    
    /**
     * Returns one channel's section as a curWidth x curHeight byte raster with the x/y shift
     * applied. Returns null when the channel is absent, its section read gives null, or a
     * RuntimeException occurs. The bytes are raw and signed, and callers convert them with +256 or
     * a 256-offset table.
     */
    byte[]       getOneByteChan(int nframe, int theChan)
    {
       //returns the shifted raw byte raster of a single channel
       int npix = curWidth * curHeight;
       int alpha = 0xff000000;
       int    pix      = 0;
       int[]  LUT      = null;
       boolean ifGotPic = false;
       byte[] rasRGB   = null;
       byte[] raster;
       raster = null;
       

       try {
           rasRGB = new byte[npix];
       } catch (RuntimeException rex) {
           Runtime.getRuntime().gc();  
           talk("Probable out of memory exception... rasRGB failed to allocate");
           return null;
       }
       

       
       try{
       switch(theChan){
       case 1:
            if(greenfile == null) return null;  
            // The z shift makes the channel read section nframe-Zshifts[chan].
            raster = greenfile.readBioradRaster(nframe-Zshifts[1]);
            if(raster == null) return null;
            break;
       case 2:
            if(bluefile == null) return null;  
            raster = bluefile.readBioradRaster(nframe-Zshifts[2]);
            if(raster == null) return null;
            break;
       default:
            if(redfile == null) return null;  
            raster = redfile.readBioradRaster(nframe-Zshifts[0]);
            if(raster == null) return null;
        }  //switch
      } catch (RuntimeException rex) {
          Runtime.getRuntime().gc();  
          talk("getOneByteChan failed for frame number " + nframe);
          return null;
      } //try
       
       
       pix      = 0;
       
       int shiftx = Xshifts[theChan];  //x-component of interchannel shift
       int shifty = Yshifts[theChan];  //y-component of interchannel shift
       // The destination rows row1..row2 and columns col1..col2 are those whose source pixel lies
       // inside the nwide x nhigh raster. Example: 10x10 with shiftx=2 and shifty=-3 gives rows
       // 3..9 and columns 0..7. Row 3 reads source row 0, and column 0 reads source column 2.
       int row1;
       int row2;
       //(0,0) is upper left raster for images
         
        row1 = -shifty;   if (row1< 0)       row1=0;  //start sampling at zero, but...
        row2 = nhigh -1 -shifty;    if (row2 >= curHeight)  row2=curHeight-1;
       
       int col1 = -shiftx;   if (col1< 0)       col1=0;
       int col2 = nwide -1 -shiftx;    if (col2 >= curWidth)   col2=curWidth-1;   
       
       // rowf and rowshf start one row early because each pass of the row loop advances them
       // before use. On the first pass rowshf becomes (shifty+row1)*nwide, which is never negative
       // since row1 >= -shifty.
       int    rowf        = curWidth*(row1-1);
       int    rowtab      = nwide;
       int    rowshf      = shifty+row1-1;     //find start row for our block
       if (rowshf+1 < 0)  rowshf=-1;   //starting out above, this will roll over to zero
       rowshf *= nwide;
        
       int row;
       int col;
       
       for(row=row1;row<=row2;row++)  //go through all rows, actually loadable rows first, then rest ones to zero 
       {
          rowf += curWidth;           //ramp of raster array suitable for flat rectangular greyscale images
          rowshf += rowtab;          //ramp for shifted z-series raster array
          // This also starts one early, so inside the loop column reaches col+shiftx.
          int column = col1-1+shiftx;   //find respective starting for raster shift
          for(col=col1;col<=col2;col++)
          {
             column++;      
             rasRGB[rowf+col] = raster[ rowshf +column ];
          } //for loop over full raw image columns
       } //for loop over full raw image rows

       for (row=0; row<curHeight; row++)  //zero each whole row to left and right of data
       {
          rowf = curWidth*row;
          for (col=0; col<col1; col++)   //zero to left
          	 rasRGB[rowf+col] = 0;
          for (col=col2+1; col<curWidth; col++)   //zero to right
         	 rasRGB[rowf+col] = 0;
       }
       for (row=row2+1; row<curHeight; row++)  //zero each whole row below data
       {
          rowf = curWidth*row;
          for (col=0; col<curWidth; col++)   //zero it
        	 rasRGB[rowf+col] = 0;
       }
       for (row=0; row<row1; row++)  //zero each whole row above data
       {
          rowf = curWidth*row;
          for (col=0; col<curWidth; col++)   //zero it
        	 rasRGB[rowf+col] = 0;
       }

       return rasRGB;
    } //getOneByteChan()

    
    /**
     * Draws one channel in its tint colors. theChan must be 0, 1 or 2.
     */
    private int[]       drawJustOneArtChan(int nframe, int theChan)
    {
       //draw a single channel in its artificial color
       int npix = curWidth * curHeight;
       int alpha = 0xff000000;
       int    pix      = 0;
       int[]  redNessLUT      = null;
       int[]  greenNessLUT      = null;
       int[]  blueNessLUT      = null;
       boolean ifGotPic = false;
       int[]  rasRGB   = null;
       byte[] raster;
       raster = null;
       if(ifdiags)talk("drawJustOneArtChan("+nframe+", "+theChan+")");
       
       try {
           rasRGB = new int[npix];
       } catch (RuntimeException rex) {
           Runtime.getRuntime().gc();  
           talk("Probable out of memory exception... rasRGB failed to allocate");
           return null;
       }

       
       try{
       switch(theChan){
       case 1:
            if(greenfile == null) return null;  
            raster = greenfile.readBioradRaster(nframe-Zshifts[1]);
            if(raster == null) return null;
            break;
       case 2:
            if(bluefile == null) return null;  
            raster = bluefile.readBioradRaster(nframe-Zshifts[2]);
            if(raster == null) return null;
            break;
       default:
            if(redfile == null) return null;  
            raster = redfile.readBioradRaster(nframe-Zshifts[0]);
            if(raster == null) return null;
        }  //switch        
       
      } catch (RuntimeException rex) {
          Runtime.getRuntime().gc();  
          talk("drawJustOneArtChan failed for frame number " + nframe);
          return null;
      } 
      if(ifdiags)talk("drawJustOneArtChan() got the raster....");
      
      switch(theChan){
      case 0:
           redNessLUT = redRedness;
           greenNessLUT = redGreenness;
           blueNessLUT = redBlueness;
           break;
      case 1:
           redNessLUT = greenRedness;
           greenNessLUT = greenGreenness;
           blueNessLUT = greenBlueness;
           break;
      case 2:
           redNessLUT = blueRedness;
           greenNessLUT = blueGreenness;
           blueNessLUT = blueBlueness;
           break;
      default:
           break;
     }
       
       pix      = 0;
       int shiftx = Xshifts[theChan];  //x-component of interchannel shift
       int shifty = Yshifts[theChan];  //y-component of interchannel shift
       int row1;
       int row2;
       if(ifdiags)talk("drawJustOneArtChan("+theChan+"), shiftx="+shiftx+", shifty="+shifty);
       //(0,0) is upper left raster for images
         
        row1 = -shifty;   if (row1< 0)   row1=0;  //start sampling at zero, but...
        row2 = nhigh -1 -shifty;    if (row2 >= curHeight)  row2=curHeight-1;
       
       int col1 = -shiftx;   if (col1< 0)  col1=0;
       int col2 = nwide -1 -shiftx;    if (col2 >= curWidth)   col2=curWidth-1;   
       
       int    rowf        = curWidth*(row1-1);
       int    rowtab      = nwide;
       int    rowshf      = shifty+row1-1;     //find start row for our block
       if (rowshf < 0)  rowshf=-1;   //starting out above, this will roll over to zero
       rowshf *= nwide;
        
       int row;
       int col;
       
       for(row=row1;row<=row2;row++)  //go through all rows, actually loadable rows first, then rest ones to zero 
       {
          rowf += curWidth;           //ramp of raster array suitable for flat rectangular greyscale images
          rowshf += rowtab;           //ramp for shifted z-series raster array
          int column = col1-1+shiftx;   //find respective starting for raster shift
          for(col=col1;col<=col2;col++)  //go across columns worth data in this row 
          {
             column++;      

             int  bright = 0;
             bright = raster[ rowshf +column ];        
             // Converts the signed byte to 0..255 for the 256-entry tint tables.
             if(bright < 0) bright +=256;
             int artred     = redNessLUT[bright];
             int artgreen   = greenNessLUT[bright];
             int artblue    = blueNessLUT[bright];
             
             rasRGB[rowf+col] = alpha | (artred<<16) | (artgreen<<8) | artblue ;
          } //for loop over full raw image columns
       } //for loop over full raw image rows

       for (row=0; row<curHeight; row++)  //blacken each whole row to left and right of data
       {
          rowf = curWidth*row;
          for (col=0; col<col1; col++)   //blacken to left
          	 rasRGB[rowf+col] = alpha;
          for (col=col2+1; col<curWidth; col++)   //blacken to right
         	 rasRGB[rowf+col] = alpha;
       }
       for (row=row2+1; row<curHeight; row++)  //blacken each whole row below data
       {
          rowf = curWidth*row;
          for (col=0; col<curWidth; col++)
       	    rasRGB[rowf+col] = alpha;
       }
       for (row=0; row<row1; row++)  //blacken each whole row above data
       {
          rowf = curWidth*row;
          for (col=0; col<curWidth; col++)
       	    rasRGB[rowf+col] = alpha;
       }
       
       return rasRGB;
    } //drawJustOneArtChan()
    
    /**
     * Draws one channel. With ifgray its brightness goes into all three components as gray;
     * otherwise it goes only into its own component through the shift table. Blue uses blueLUT
     * either way because its value already sits in the low byte.
     */
    private int[]  drawJustOneChan(int nframe, int theChan, boolean ifgray)
    {
       int npix = curWidth * curHeight;
       int alpha = 0xff000000;
       int    pix      = 0;
       int[]  LUT      = null;
       boolean ifGotPic = false;
       int[]  rasRGB   = null;
       byte[] raster ;
       raster = null;
       
       if(ifdiags)talk("drawJustOneChan("+nframe+", "+theChan+")");
       
       try {
           rasRGB = new int[npix];
       } catch (RuntimeException rex) {
           Runtime.getRuntime().gc();  
           talk("Probable out of memory exception... rasRGB failed to allocate");
           return null;
       }

       
       try{
       switch(theChan){
       case 1:
            if(greenfile == null) return null;  
            raster = greenfile.readBioradRaster(nframe-Zshifts[1]);
            if(raster == null) return null;
            break;
       case 2:
            if(bluefile == null) return null;  
            raster = bluefile.readBioradRaster(nframe-Zshifts[2]);
            if(raster == null) return null;
            break;
       default:
            if(redfile == null) return null;  
            raster = redfile.readBioradRaster(nframe-Zshifts[0]);
            if(raster == null) return null;
        }  //switch        
       
      } catch (RuntimeException rex) {
          Runtime.getRuntime().gc();  
          talk("drawJustOneChan failed for frame number " + nframe);
          return null;
      } 
      if(ifdiags)talk("drawJustOneChan() got the raster....");
      
      switch(theChan){
      case 0:  
           LUT = ifgray ? redLUT : redShiftLUT;
           break;
      case 1:  
           LUT = ifgray ? greenLUT : greenShiftLUT;
           break;
      case 2:  
           LUT = blueLUT;
           break;
      default:
           break;
      }
       
       pix      = 0;
       int shiftx = Xshifts[theChan];  //x-component of interchannel shift
       int shifty = Yshifts[theChan];  //y-component of interchannel shift
       int row1;
       int row2;
       if(ifdiags)talk("drawJustOneChan("+theChan+"), shiftx="+shiftx+", shifty="+shifty);
       //(0,0) is upper left raster for images
         
        row1 = -shifty;   if (row1< 0)   row1=0;  //start sampling at zero, but...
        row2 = nhigh -1 -shifty;    if (row2 >= curHeight)  row2=curHeight-1;
       
       int col1 = -shiftx;   if (col1< 0)  col1=0;
       int col2 = nwide -1 -shiftx;    if (col2 >= curWidth)   col2=curWidth-1;   
       
       int    rowf        = curWidth*(row1-1);
       int    rowtab      = nwide;
       int    rowshf      = shifty+(row1-1);     //find start row for our block
       if (rowshf < 0)  rowshf=-1;   //starting out above, this will roll over to zero
       rowshf *= nwide;
               
       int row;
       int col;
       
       
       for(row=row1;row<=row2;row++)  //go through all rows, actually loadable rows first, then rest ones to zero 
       {
          rowf += curWidth;           //ramp of raster array suitable for flat rectangular greyscale images
          rowshf += rowtab;          //ramp for shifted z-series raster array
          int column = col1-1+shiftx;   //find respective starting for raster shift
          if (ifgray)
          {
              for(col=col1;col<=col2;col++)
              {
                 column++;      
                 // Index 256 plus the signed byte selects the 384-entry table slot for that value.
                 pix = LUT[ 256 + (int) raster[ rowshf +column ] ];
                 rasRGB[ rowf + col ] = alpha  | (pix<<16) | (pix<<8) | pix ;
              } //for loop over full raw image columns
          }  else  {   //use chan's ordinary color, not necessarily gray
              for(col=col1;col<=col2;col++)  //go across columns worth data in this row 
              {
                 column++;  
                 // pix is already positioned in its byte, so it is ORed with alpha directly.
                 pix = LUT[ 256 + (int) raster[ rowshf +column ] ];
                 rasRGB[ rowf + col ] = alpha  | pix ;
              } //for loop over full raw image columns
             
          }
       } //for loop over full raw image rows

       for (row=0; row<curHeight; row++)  //blacken each whole row to left and right of data
       {
          rowf = curWidth*row;
          for (col=0; col<col1; col++)   //blacken to left
          	 rasRGB[rowf+col] = alpha;
          for (col=col2+1; col<curWidth; col++)   //blacken to right
         	 rasRGB[rowf+col] = alpha;
       }
       for (row=row2+1; row<curHeight; row++)  //blacken each whole row below data
       {
          rowf = curWidth*row;
          for (col=0; col<curWidth; col++)
       	    rasRGB[rowf+col] = alpha;
       }
       for (row=0; row<row1; row++)  //blacken each whole row above data
       {
          rowf = curWidth*row;
          for (col=0; col<curWidth; col++)
       	    rasRGB[rowf+col] = alpha;
       }
       
       return rasRGB;
    } //drawJustOneChan()
    
 
   /**
    * Starts from the first channel that yields a raster and ORs the others into it. Each shift
    * table writes a different byte, so the OR never mixes components. Returns null only when no
    * channel produced a raster.
    */
   private int[]    draw3Pri(int nframe)   {
   
      int[]  rasRGB   = drawJustOneChan(nframe,0, false);
      if (rasRGB == null)  rasRGB = drawJustOneChan(nframe,1, false);
      else  rasRGB = addOneChan(nframe,1,rasRGB); 
      if (rasRGB == null)  rasRGB = drawJustOneChan(nframe,2, false);
      else  rasRGB = addOneChan(nframe,2,rasRGB);
      return rasRGB;
   }
      
    
    /**
     * ORs one channel into an existing packed raster. Any failure returns rasRGB unchanged, so a
     * missing channel simply adds nothing. Pixels outside this channel's shifted block keep what
     * the earlier channels wrote.
     */
    private int[]       addOneChan(int nframe, int theChan, int[] rasRGB)
    {
       int npix = curWidth * curHeight;
       int alpha = 0xff000000;
       int    pix      = 0;
       int[]  LUT      = null;
       boolean ifGotPic = false;
       byte[] raster;
       raster = null;
       
       if(ifdiags)talk("addOneChan("+nframe+", "+theChan+")");
       
       try{
       switch(theChan){
       case 1:
            if(greenfile == null) return rasRGB;  
            raster = greenfile.readBioradRaster(nframe-Zshifts[1]);
            if(raster == null) return rasRGB;
            LUT = greenShiftLUT;
            break;
       case 2:
            if(bluefile == null) return rasRGB;  
            raster = bluefile.readBioradRaster(nframe-Zshifts[2]);
            if(raster == null) return rasRGB;
            LUT = blueLUT;
            break;
       default:
            if(redfile == null) return rasRGB;  
            raster = redfile.readBioradRaster(nframe-Zshifts[0]);
            if(raster == null) return rasRGB;
            LUT = redShiftLUT;
        }  //switch        
       
      } catch (RuntimeException rex) {
          Runtime.getRuntime().gc();  
          talk("addOneChan failed for frame number " + nframe);
          return rasRGB;
      }
       
       
       pix      = 0;
       int shiftx = Xshifts[theChan];  //x-component of interchannel shift
       int shifty = Yshifts[theChan];  //y-component of interchannel shift
       int row1;
       int row2;
       if(ifdiags)talk("addOneChan("+theChan+"), shiftx="+shiftx+", shifty="+shifty);
       //(0,0) is upper left raster for images
         
        row1 = -shifty;   if (row1< 0)   row1=0;  //start sampling at zero, but...
        row2 = nhigh -1 -shifty;    if (row2 >= curHeight)  row2=curHeight-1;
       
       int col1 = -shiftx;   if (col1< 0)  col1=0;
       int col2 = nwide -1 -shiftx;    if (col2 >= curWidth)   col2=curWidth-1;   
       
       int    rowf        = curWidth*(row1-1);
       int    rowtab      = nwide;
       int    rowshf      = shifty+(row1-1);     //find start row for our block
       if (rowshf < 0)  rowshf=-1;   //starting out above, this will roll over to zero
       rowshf *= nwide;
               
       int row;
       int col;
       
       
       for(row=row1;row<=row2;row++)  //go through the loadable rows
       {
          rowf += curWidth;           //ramp of raster array suitable for flat rectangular images
          rowshf += rowtab;          //ramp for shifted z-series raster array
          int column = col1-1+shiftx;   //find respective starting for raster shift
          for(col=col1;col<=col2;col++)  //go across columns worth data in this row 
          {
             column++;  
             pix = LUT[ 256 + (int) raster[ rowshf +column ] ];
             rasRGB[ rowf + col ] = rasRGB[ rowf + col] | pix;
          } //for loop over full raw image columns
       } //for loop over full raw image rows

       return rasRGB;
    } //addOneChan()
    

    
  //*************************************************************************************************************************

    
    private int minOf3(int[] values)
    {
    	// Expects at least 3 entries.
    	int min = values[0];
    	if (values[1] < min)  min = values[1];
    	if (values[2] < min)  min = values[2];
    	return min;
    }
    private int maxOf3(int[] values)
    {
    	int max = values[0];
    	if (values[1] > max)  max = values[1];
    	if (values[2] > max)  max = values[2];
    	return max;
    }
    
    /**
     * Blanks the border strips where some channel's shift left no data, working in place on a
     * parent.fullWidth x parent.fullHeight raster. maxy = -min(Yshifts) rows are cleared at the
     * top, and rows from fullHeight+miny down at the bottom, where miny = -max(Yshifts). With
     * Yshifts {0,-2,3} and fullHeight 100, rows 0, 1 and 97..99 are cleared. Columns are handled
     * the same way with Xshifts. The value 0 also clears the alpha byte.
     */
    public int[] edgeTrim(int[] ras)
    {
    	//blank everything along edges where rgb offsets run off the end of the overlay image scene

    	   int  maxx = -minOf3(Xshifts);
    	   int  minx = -maxOf3(Xshifts);
    	   int  maxy = -minOf3(Yshifts);
    	   int  miny = -maxOf3(Yshifts);
    	 
       int  row;
       int  col;
       	
       if (maxy > 0)
       {
    	   for (row=0; row<maxy; row++)  for (col=0; col<parent.fullWidth; col++)  ras[row*parent.fullWidth+col] = 0;  //make all black
       }
    	
       if (miny < 0)
       {
    	   for (row=parent.fullHeight+miny; row<parent.fullHeight; row++)  for (col=0; col<parent.fullWidth; col++)  ras[row*parent.fullWidth+col] = 0;  //make all black
       }

       if (maxx > 0)
       {
    	   for (col=0; col<maxx; col++)  for (row=0; row<parent.fullHeight; row++)  ras[row*parent.fullWidth+col] = 0;  //make all black
       }
    	   
       if (minx < 0)
       {
    	   for (col=parent.fullWidth+minx; col<parent.fullWidth; col++)  for (row=0; row<parent.fullHeight; row++)  ras[row*parent.fullWidth+col] = 0;  //make all black
       }

       return ras;
    } //edgeTrim()

    
    /**
     * Adds one section of one channel to the stereo accumulators. Each source column gets a
     * destination column in the left view and, if ifStereo, in the right view. The two views drift
     * in opposite directions by colShiftPerSection per section from the reference section, and
     * both are offset by swingOffset. A destination out of range becomes -1, and that whole column
     * is skipped for the view.
     */
    private static 
    final void accumulateOneSectIntoStereoPair(int stereoWidth, int currentWidth, int currentHeight, 
    		                                int leftMargin, int rightMargin, int from, int to, int ifr,
    		                                byte[] byteChan, short[] rgbmax, short[] rgbtrace, short[] filmCapacityRemaining,
    		                                int[] transpLUT, boolean ifdomaxproj, boolean ifdoraytrace, 
    		                                boolean ifStereo, double colShiftPerSection, double swingOffset, int depthFadeVox)
    {
	    // With stereoWidth 800 the left view may write columns 0..600 and the right view 200..799,
	    // so the two views can land on the same pixels in the middle.
	    int leftViewRightStop  = (stereoWidth*3)/4;  //destination of left shift has to stop here
	    int rightViewLeftStop  = stereoWidth/4;      //destination of right shift has to stop here
	    int row;
	    int col;
	    int rowcol;
	    int offset;
	    short brightshort;
	    int Tvox;
	    int leftcol;
	    int rightcol;
	    // This is a long because the product below can reach 255^4 = 4,228,250,625, which is
	    // beyond int.
	    long cube255 = (long) (255*255*255);
	    long blender;
        if (add256 == null)   makeAdd256();
        
        // The reference section is from for a non-negative shift and to for a negative one. After
        // that only the size of the shift is used.
        int tces = (colShiftPerSection>=0 ? from : to);
        if(colShiftPerSection<0)
        	colShiftPerSection = -colShiftPerSection;
        
	    for (col=0; col<currentWidth; col++)
	    {
		   // (int) truncates toward zero, so the 0.49 rounds positive offsets only. Example:
		   // leftMargin 10, col 5, shift 0.5, 4 sections past the reference gives 10+5+2 = 17. The
		   // matching right-view offset, 0.49-2.0 = -1.51, becomes -1.
		   leftcol  =  leftMargin + col + (int)(0.49 + (swingOffset+colShiftPerSection) * ((double)ifr-tces));
		   if(leftcol < 0  ||  leftcol > leftViewRightStop )  leftcol  = -1;   //out of bounds means we skip it
		   if (ifStereo)
		   {
			  rightcol = rightMargin + col + (int)(0.49 + (swingOffset-colShiftPerSection) * ((double)ifr-tces));
			  if(rightcol < rightViewLeftStop  ||  rightcol >= stereoWidth)  rightcol = -1;   
		   }
		   else   rightcol = -1;
		   for (row=0; row<currentHeight; row++)
		   {
			  rowcol      = row*currentWidth+col; 
              // add256 turns the signed byte into 0..255, which also serves as the index into
              // transpLUT.
              brightshort = add256[256 + byteChan[ rowcol ]];
              if (leftcol >= 0)
              {
   	              offset = row*stereoWidth + leftcol;
		          // The maximum intensity projection keeps the brightest voxel met along the ray.
		          if (ifdomaxproj && (brightshort > rgbmax[offset]))  rgbmax[offset] = brightshort;
		          if (ifdoraytrace)
		          {
			         // Front-to-back compositing. filmCapacityRemaining is the transparency left
			         // on the ray and starts at 255. This voxel adds remaining * depthFade *
			         // (255-T) * bright / 255^3, and then the remaining capacity is multiplied by
			         // T/255. Example: remaining 255, fade 255, T 128 and bright 200 add 99 and
			         // leave 128. Each addition is never more than the capacity it uses up. So
			         // while T, fade and bright stay within 0..255, a pixel's total stays at or
			         // below 255 and fits the short accumulator.
			         Tvox = transpLUT[brightshort];
			         blender = (long) filmCapacityRemaining[offset];
			         blender *= (long) depthFadeVox;   //the depth cue fades its brightness
			         blender *= (long) (255-Tvox);     //how much this voxel will contribute
			         blender *= (long) brightshort;    //how bright the voxel is
			         rgbtrace[offset] += (int)(blender / cube255);  
			         filmCapacityRemaining[offset]   = (short) ((int)filmCapacityRemaining[offset] * Tvox / 255);   //multiply fractional transparencies
		          }
              } //leftcol range check
		      if (rightcol >= 0)
		      {
		   	      offset = row*stereoWidth + rightcol;
		          if (ifdomaxproj && (brightshort > rgbmax[offset]))  rgbmax[offset] = brightshort;
		          if (ifdoraytrace)
		          {
			         Tvox = transpLUT[brightshort];
			         blender = (long) filmCapacityRemaining[offset];
			         blender *= (long) depthFadeVox;   //the depth cue fades its brightness
			         blender *= (long) (255-Tvox);     //how much this voxel will contribute
			         blender *= (long) brightshort;    //how bright the voxel is
			         rgbtrace[offset] += (int)(blender / cube255);  
			         filmCapacityRemaining[offset]   = (short) ((int)filmCapacityRemaining[offset] * Tvox / 255);   //multiply fractional transparencies
		          }
		      } //rightcol range check
           } //big row loop, rowcol indexes on raw data
	    } //big col loop
    } //accumulateOneSectIntoStereoPair
 
    private static final int inlimits(int low, int hi, int i)
    {
    	if (i<low)  i = low;
    	if (i>hi)   i = hi;
    	return i;
    }
    
    
    /**
     * Renders maximum intensity and/or raytraced projections of sections from..to into maxProj and
     * rayTrace, each holding at least stereoWidth*curHeight ints. Sections may run either way, so
     * from 8 to 3 visits 8, 7, ..., 3. Before the call, initializeByteChanStack() must have run,
     * and from and to must be valid section indices.
     */
    public void makeStereoPairOverlay(int[] rayTrace, boolean ifdoraytrace, int[] maxProj,  boolean ifdomaxproj,
    		                       int stereoWidth, int leftMargin, int rightMargin, int from, int to, 
                                   int depthCueBrightnessOfFromSection, int depthCueBrightnessOfToSection, 
                                   boolean ifdored, boolean ifdogreen, boolean ifdoblue, 
                                   int[] redtransp, int[] greentransp, int[] bluetransp, 
                                   double redNonMaskFrac, double greenNonMaskFrac, double blueNonMaskFrac,
                                   double colShiftPerSection, double swingOffset,
                                   boolean ifStereo, int movieFrameNumber, JTextField progressReportField)
    {
    	//rayTrace[] is a pre-allocated pix[] array to be filled with overlay
    	//ifdoraytrace is true to actually do a raytraced projection into this array
    	//maxProj[]  is a pre-allocated pix[] array to be filled with overlay
    	//ifdomaxproj is true to actually do a max intensity projection into this array
    	//if both are false we do nothing
        //stereoWidth is the columns needed for both parallel stereo views
    	
    	if (! (ifdoraytrace || ifdomaxproj))
    	{
    		talk("Do at least one projection, maximum or raytracing");
    		progressReportField.setText("Do at least one projection, maximum or raytracing");
    		return;
    	}
    	if (! (ifdored || ifdogreen||ifdoblue) )   
    	{
    		talk("Include at least one channel, red, green, or blue");
    		progressReportField.setText("Include at least one channel, red, green, or blue");
    		return;
    	}
    	
    	
    	//enforce range requirements on depth cueing
    	depthCueBrightnessOfFromSection = inlimits(0,255,depthCueBrightnessOfFromSection);
    	// Both ends are clamped because the per-section fade interpolates linearly between them
    	// and feeds the raytrace weights. From section 0 at 255 to section 10 at 55 gives 155 at
    	// section 5.
    	depthCueBrightnessOfToSection   = inlimits(0,255,depthCueBrightnessOfToSection);
    	
    	int alpha = 0xff000000;
      	int npix = stereoWidth * curHeight;
        short[] redwork         = null;   //work array used to accumulate RayTraced pixels
        short[] greenwork       = null;   //work array used to accumulate RayTraced pixels
        short[] bluework        = null;   //work array used to accumulate RayTraced pixels
        short[] redmax          = null;   //work array used to accumulate MIPs peak brightness
        short[] greenmax        = null;   //work array used to accumulate MIPs peak brightness
        short[] bluemax         = null;   //work array used to accumulate MIPs peak brightness
        short[] redFilmCapacityRemaining    = null;   //remaining transparency per pixel for raytracing
        short[] greenFilmCapacityRemaining  = null;   //remaining transparency per pixel for raytracing
        short[] blueFilmCapacityRemaining    = null;   //remaining transparency per pixel for raytracing
        boolean ifdidred = false;
        boolean ifdidgreen = false;
        boolean ifdidblue = false;
        String progressString;

        int i;
        int ifr;  //current section number
        byte[] byteChan = null;
	    int depthFadeVox;
        
        
        // This is the step direction, so the loop ends after visiting to in either direction.
        int  ifrinc = (to >= from ? 1 : -1);
         
        // A channel takes part only if its file exists and it was requested. The did-flags then
        // decide which work arrays exist and which collation branch runs.
        if((redfile != null) && (ifdored)) {
            ifdidred = true;
            if (ifdoraytrace)
            {
            	redwork = new short[npix];
                redFilmCapacityRemaining = new short[npix];
            	for (ifr=0; ifr<npix; ifr++)
            	{
            		// A capacity of 255 means the ray is still completely transparent.
            		redFilmCapacityRemaining[ifr] = (short)255;
            		redwork[ifr]    = (short) 0;
            	} //for ifr
            } //if ifdoraytrace

            if(ifdomaxproj)
            {
            	redmax  = new short[npix];
            	for (ifr=0; ifr<npix; ifr++)   
            		redmax[ifr]  = (short) 0;
            }
        } //if redfile exists and ifdored
        
        if((greenfile != null) && (ifdogreen)) {
            if (ifdoraytrace)
            {
            	greenwork = new short[npix];
            	greenFilmCapacityRemaining = new short[npix];
            	for (ifr=0; ifr<npix; ifr++)
            	{
            		greenFilmCapacityRemaining[ifr] = (short)255;
            		greenwork[ifr]    = (short) 0;
            	} //for ifr
            } //if ifdoraytrace
            if(ifdomaxproj)
            {
            	greenmax  = new short[npix];
            	for (ifr=0; ifr<npix; ifr++)      greenmax[ifr]  = (short) 0;
            }
            ifdidgreen = true;
        }

        if((bluefile  != null) && (ifdoblue)) {
            if (ifdoraytrace)
            {
            	bluework = new short[npix];
            	blueFilmCapacityRemaining = new short[npix];
            	for (ifr=0; ifr<npix; ifr++)
            	{
            		blueFilmCapacityRemaining[ifr] = (short)255;
            		bluework[ifr]    = (short) 0;
            	}
            } //if ifdoraytrace
            if(ifdomaxproj)
            {
            	bluemax  = new short[npix];
            	for (ifr=0; ifr<npix; ifr++)      bluemax[ifr]  = (short) 0;
            }
            ifdidblue = true;
        }
        
        // The section shown on entry, which is requested again at the end.
        int wasAtSection = curJFrame;

      //go through all sections
      for (ifr = from; ifr != to+ifrinc; ifr += ifrinc)
      {
    	  //depth cueing brightness to be used at this section number
    	  depthFadeVox = (to == from) ? depthCueBrightnessOfFromSection : (int) ((double)depthCueBrightnessOfFromSection + 
    			                ((double)ifr - from) * ((double)depthCueBrightnessOfToSection-(double)depthCueBrightnessOfFromSection) / ((double)to - (double)from));
    	  
    	  // The filter chain is prepared for a section only when a requested channel of it is not
    	  // yet cached. Cached channels skip both the preparation and the read.
    	  boolean ifNeedLoad = (ifdidred && redByteChanStack[ifr] == null) ||
    			               (ifdidgreen && greenByteChanStack[ifr] == null) ||
    			               (ifdidblue && blueByteChanStack[ifr] == null);
    	  if (ifNeedLoad && Stax.hub.segmentationJPanel.ifPutDataThroughFilterChain())
    		  Stax.hub.segmentationJPanel.getReadyToSegmentNewSection(ifr);
    	  
    	  if (ifdidred)
    	  {
             progressString = "red chan sect "+ifr;
        	  if (movieFrameNumber >= 0)  progressString += " of movie frame "+movieFrameNumber;
        	  progressReport(progressString, progressReportField);
        	  // Each channel's raster is loaded the first time that channel is requested for a
        	  // section. Cached rasters are reused as first produced, even if shifts or filter
        	  // settings change later.
        	  if (redByteChanStack[ifr] == null)
        		  redByteChanStack[ifr] = (Stax.hub.segmentationJPanel.ifPutDataThroughFilterChain() ?
        				                   Stax.hub.segmentationJPanel.processPrimaryChannelData(0,redNonMaskFrac) :
        				                   getOneByteChan(ifr,0));  //load it or get it through the filter chain
        	  byteChan = redByteChanStack[ifr];  
        	  if (byteChan != null)
        	  {
	    		  accumulateOneSectIntoStereoPair(stereoWidth, curWidth, curHeight, leftMargin, rightMargin, from, to, ifr, 
	    				                          byteChan, redmax, redwork, redFilmCapacityRemaining, redtransp, 
	    				                          ifdomaxproj, ifdoraytrace, ifStereo, colShiftPerSection, swingOffset, depthFadeVox);
        	  } //byteChan != null
    	  }  //ifdidred
    	  
    	  if (ifdidgreen)
    	  {	  
             progressString = "green chan sect "+ifr;
        	  if (movieFrameNumber >= 0)  progressString += " of movie frame "+movieFrameNumber;
        	  progressReport(progressString, progressReportField);
        	  if (greenByteChanStack[ifr] == null)
        		  greenByteChanStack[ifr] = (Stax.hub.segmentationJPanel.ifPutDataThroughFilterChain() ?
        				                   Stax.hub.segmentationJPanel.processPrimaryChannelData(1,greenNonMaskFrac) :
        				                   getOneByteChan(ifr,1));  //load it or get it through the filter chain
        	  byteChan = greenByteChanStack[ifr];  
        	  if (byteChan != null)
        		  accumulateOneSectIntoStereoPair(stereoWidth, curWidth, curHeight, leftMargin, rightMargin, from, to, ifr, 
        				                          byteChan, greenmax, greenwork, greenFilmCapacityRemaining, greentransp, 
                                                  ifdomaxproj, ifdoraytrace, ifStereo, colShiftPerSection, swingOffset, depthFadeVox);
    	  }  //ifdidgreen
    	  
    	  if (ifdidblue)
    	  {	  
             progressString = "blue chan sect "+ifr;
        	  if (movieFrameNumber >= 0)  progressString += " of movie frame "+movieFrameNumber;
        	  progressReport(progressString, progressReportField);
        	  if (blueByteChanStack[ifr] == null)
        		  blueByteChanStack[ifr] = (Stax.hub.segmentationJPanel.ifPutDataThroughFilterChain() ?
        				                   Stax.hub.segmentationJPanel.processPrimaryChannelData(2,blueNonMaskFrac) :
        				                   getOneByteChan(ifr,2));  //load it or get it through the filter chain
        	  byteChan = blueByteChanStack[ifr];  
        	  if (byteChan != null)
        		  accumulateOneSectIntoStereoPair(stereoWidth, curWidth, curHeight, leftMargin, rightMargin, from, to, ifr, 
        				                          byteChan, bluemax, bluework, blueFilmCapacityRemaining, bluetransp, 
                                                  ifdomaxproj, ifdoraytrace, ifStereo, colShiftPerSection, swingOffset, depthFadeVox);
    	  }  //ifdidblue
      } //for ifr=from to to 
      
          
      //normalize raytraced channels
      if(ifdoraytrace) {
         // Raytraced sums are stretched so each channel's brightest pixel becomes 255. Maximum
         // projections are already in 0..255.
         if(ifdidred)     normalize(redwork);
         if(ifdidgreen)   normalize(greenwork);
         if(ifdidblue)    normalize(bluework);
      }
      
      //collate the channels into the output pixels
      if(ifdidred){
          // Each channel's 0..255 value goes into its own byte. Channels that were not rendered
          // have no work array, which is why there are separate branches.
          if(ifdidgreen){
              if(ifdidblue){
                 if(ifdomaxproj) for(i=0;i<npix;i++) maxProj[i] = alpha | (redmax[i]<<16) | (greenmax[i]<<8) | bluemax[i];
                 if(ifdoraytrace) for(i=0;i<npix;i++) rayTrace[i]  = alpha | (redwork[i]<<16) | (greenwork[i]<<8) | bluework[i];
               }else{   
                 if(ifdomaxproj) for(i=0;i<npix;i++) maxProj[i] = alpha | (redmax[i]<<16) | (greenmax[i]<<8);
                 if(ifdoraytrace) for(i=0;i<npix;i++) rayTrace[i]  = alpha | (redwork[i]<<16) | (greenwork[i]<<8);
               }  //ifdidgreen, ifdidblue
    	  } else{  
    	      if(ifdidblue){
    	         if(ifdomaxproj) for(i=0;i<npix;i++) maxProj[i] = alpha | (redmax[i]<<16) | bluemax[i];
    	         if(ifdoraytrace) for(i=0;i<npix;i++) rayTrace[i]  = alpha | (redwork[i]<<16) | bluework[i];
    	     } else{
    	         if(ifdomaxproj) for(i=0;i<npix;i++) maxProj[i] = alpha | (redmax[i]<<16);
    	         if(ifdoraytrace) for(i=0;i<npix;i++) rayTrace[i]  = alpha | (redwork[i]<<16);
    	     }
    	  }//ifdidgreen, ifdidblue
      } else{
	      if(ifdidgreen){
	          if(ifdidblue){
	             if(ifdomaxproj) for(i=0;i<npix;i++) maxProj[i] = alpha | (greenmax[i]<<8) | bluemax[i];
	             if(ifdoraytrace) for(i=0;i<npix;i++) rayTrace[i]  = alpha | (greenwork[i]<<8) | bluework[i];
	          }else{   
	             if(ifdomaxproj) for(i=0;i<npix;i++) maxProj[i] = alpha | (greenmax[i]<<8);
	             if(ifdoraytrace) for(i=0;i<npix;i++) rayTrace[i]  = alpha | (greenwork[i]<<8);
	            }  //ifdidgreen, ifdidblue
	         } else{   //if didnt red or green;
	    	  if(ifdidblue){
	 	         if(ifdomaxproj) for(i=0;i<npix;i++) maxProj[i] = alpha | bluemax[i];
	 	         if(ifdoraytrace) for(i=0;i<npix;i++) rayTrace[i]  = alpha | bluework[i];
	    	 } //ifdidblue
	    	}
      }
    	  
       //release the work arrays
       redwork                 = null;
       greenwork               = null;
       bluework                = null;
       redmax                  = null;
       greenmax                = null;
       bluemax                 = null;
       byteChan                = null;   //primary channel pixel array, in byte form
       redFilmCapacityRemaining      = null;
       greenFilmCapacityRemaining      = null;
       blueFilmCapacityRemaining      = null;
       
        // showAJFrame redraws only if this section differs from the last one shown or a redraw was
        // forced.
        showAJFrame(wasAtSection);   //that of currently selected section
    } //makeStereoPairOverlay()
    

    /**
     * Stretches one channel so its brightest pixel becomes 255. With a maximum of 120, a pixel of
     * 60 becomes 60*255/120 = 127. The maximum starts at 1, so an all-zero array stays zero
     * instead of dividing by zero. The product is computed in int before narrowing.
     */
    private static void normalize(short[] rgbwork)
    { 
       // stretch contrast so that the brightest pixel in the whole set becomes 255
       short themax = 1;
       int npix = rgbwork.length;
       int i;
       for (i=0; i<npix; i++)
       {
    	  if (rgbwork[i] > themax)
    		  themax = rgbwork[i];
       }
       //now normalize all to that max
       for (i=0; i<npix; i++)
    	   rgbwork[i] = (short) (rgbwork[i] * 255 / themax);
    } //normalize for individual rgb channel short[] arrays not rgba colorized int[] arrays
    
    /**
     * Each report also pauses 15 ms, and an interrupt during the pause is ignored.
     */
    private void progressReport(String stg, JTextField progressReportField)
    {
    	progressReportField.setText(stg);
    	try  {  Thread.sleep(15); }
    	catch (InterruptedException e) {}
    }
    
 
    /**
     * Blends the ascending sections from..to into raster, which must hold curWidth*curHeight ints
     * and is first set to opaque black. whichBlend 0 averages and 1 takes the maximum; any other
     * value leaves the raster black. Nothing is cached here.
     */
    public void overlaySections( int[] raster, int from, int to, int whichBlend, 
    		                     double redNonMaskFrac, double greenNonMaskFrac, double blueNonMaskFrac, JTextField progressReportField){
       
       int npix = curWidth * curHeight;       
       int alpha = 0xff000000;
       int i;
       int ifr;
       byte[] byteChan = null;
       int[]  workR    = new int[npix];
       int[]  workG    = new int[npix];
       int[]  workB    = new int[npix];
       int    navgR    = 0;
       int    navgG    = 0;
       int    navgB    = 0;
       int           bright;
       
       for(i=0;i<npix;i++){
         raster[i] = alpha;
         workR[i]  = 0;
         workG[i]  = 0;
         workB[i]  = 0;
       }
       
       // Each channel is divided by the number of sections that actually gave it data, so an
       // unreadable section does not darken the average. Red values 10, 20 and 40 over three
       // sections give 23.
       if(whichBlend == 0){  //averaging
        for( ifr = from; ifr<=to; ifr++ ){
    	  if (Stax.hub.segmentationJPanel.ifPutDataThroughFilterChain())
    		  Stax.hub.segmentationJPanel.getReadyToSegmentNewSection(ifr);
          if (redfile != null){
        	 byteChan = Stax.hub.segmentationJPanel.ifPutDataThroughFilterChain() ?
   				           Stax.hub.segmentationJPanel.processPrimaryChannelData(0,redNonMaskFrac) :
   				           getOneByteChan(ifr,0);   
        	 if (byteChan != null){
        		 navgR++;
        		 progressReport("overlay red chan sect "+ifr, progressReportField);
        		 for(i=0;i<npix;i++)    workR[i] += byteChan[i] < 0 ? 256+(int)byteChan[i] : (int)byteChan[i];   
        	 } //end if non null section raster
          } //red section raster readin
          if(greenfile != null){
        	 byteChan = Stax.hub.segmentationJPanel.ifPutDataThroughFilterChain() ?
   				           Stax.hub.segmentationJPanel.processPrimaryChannelData(1,greenNonMaskFrac) :
   				           getOneByteChan(ifr,1);   
        	 if (byteChan != null){
        		 navgG++;
        		 progressReport("overlay green chan sect "+ifr, progressReportField);
        		 for(i=0;i<npix;i++)    workG[i] += byteChan[i] < 0 ? 256+(int)byteChan[i] : (int)byteChan[i];
        	 } //end if non null section raster
          } //green section raster readin
          if(bluefile != null){
        	 byteChan = Stax.hub.segmentationJPanel.ifPutDataThroughFilterChain() ?
   				           Stax.hub.segmentationJPanel.processPrimaryChannelData(2,blueNonMaskFrac) :
   				           getOneByteChan(ifr,2);   
        	 if (byteChan != null){
        		 for(i=0;i<npix;i++)    workB[i] += byteChan[i] < 0 ? 256+(int)byteChan[i] : (int)byteChan[i];   
        		 navgB++;
        		 progressReport("overlay blue chan sect "+ifr, progressReportField);
       	  } //end if non null section raster
          } //blue section raster readin
        }//for( ifr = from; ifr<=to; ifr++ )  
          
        // A channel with no data divides 0 by 1 instead of by zero.
        if(navgR  == 0) navgR = 1;
        if(navgG  == 0) navgG = 1;
        if(navgB  == 0) navgB = 1;
        for(i=0;i<npix;i++){                 
          raster[i] |=  (workR[i]/navgR)<<16  | (workG[i]/navgG)<<8 | (workB[i]/navgB);
        }   
      } //if(whichBlend == 0){  //averaging
      
      
      if(whichBlend == 1){  //maximum
        for( ifr = from; ifr<=to; ifr++ ){
        	    if (Stax.hub.segmentationJPanel.ifPutDataThroughFilterChain())
        		    parent.parent.segmentationJPanel.getReadyToSegmentNewSection(ifr);
                if (redfile != null){
              	   byteChan = Stax.hub.segmentationJPanel.ifPutDataThroughFilterChain() ?
         				         Stax.hub.segmentationJPanel.processPrimaryChannelData(0,redNonMaskFrac) :
         				         getOneByteChan(ifr,0);   
              	   if (byteChan != null){
	                   for(i=0;i<npix;i++)  {
		                  bright = byteChan[i] < 0 ? 256+(int)byteChan[i] : (int)byteChan[i];   
                          if(bright > workR[i]) workR[i]  = bright;
	                   }  //i pix Loop
              	   } //end if non null section raster
                } //red section raster readin
                if(greenfile != null){
               	   byteChan = Stax.hub.segmentationJPanel.ifPutDataThroughFilterChain() ?
         				         Stax.hub.segmentationJPanel.processPrimaryChannelData(1,greenNonMaskFrac) :
         				         getOneByteChan(ifr,1);   
               	   if (byteChan != null){
                       for(i=0;i<npix;i++) {
	                       bright = byteChan[i] < 0 ? 256+(int)byteChan[i] : (int)byteChan[i];   
                           if(bright > workG[i]) workG[i]  = bright;
                       }   //i pix Loop
               		} //end if non null section raster
                } //green section raster readin
                if(bluefile != null){
                	byteChan = Stax.hub.segmentationJPanel.ifPutDataThroughFilterChain() ?
       				         Stax.hub.segmentationJPanel.processPrimaryChannelData(2,blueNonMaskFrac) :
       				         getOneByteChan(ifr,2);   
                	if (byteChan != null){
	                    for(i=0;i<npix;i++) {
		                   bright = byteChan[i] < 0 ? 256+(int)byteChan[i] : (int)byteChan[i];   
	                       if(bright > workB[i]) workB[i]  = bright;
	                    } //i pix Loop
                 	} //end if non null section raster
                } //blue section raster readin
          } //for( ifr = from; ifr<=to; ifr++ )
          
          for(i=0;i<npix;i++){  
            raster[i] |= (workR[i] <<16) | (workG[i]<<8)   |   (workB[i]);
          }      
      }  //if(whichBlend == 1){  //maxing
      workR = null;
      workG = null;
      workB = null;
      byteChan = null;
    }

    public int[] showThisRaster( int[] raster , int from, int to){
      if(parent == null) return null;
      return showThisRaster(raster, "overlay of sections "+from+" to "+to);
    }
    
    /**
     * The tables are indexed [channel][output component][value 0..255]. Only the channels being
     * shown are filled, and the rest stay zero. Gray uses shades {255,255,255}, which put the
     * channel's own LUT into all three components. Calling this rebuilds the LUTs for the current
     * section through getColorSwitch().
     */
    public int[][][] getTriColorLUTS()   //per channel, per output color component tint tables
    {
    	int colorSwitch = getColorSwitch();
    	int[][][] luts = new int[3][3][256];  
    	for (int i=0; i<3; i++)
    	{
    		for (int j=0; j<3; j++)
    		{
    			for (int k=0;k<256; k++)
    				luts[i][j][k] = 0;
    		}
    	}
    	int[] redshades, greenshades, blueshades;
    	int[] grayshades = {255,255,255};
        switch(colorSwitch){
        case -1:
        case 4:
             redshades = parent.getRedsColors();
             greenshades = parent.getGreensColors();
             blueshades = parent.getBluesColors();
             for (int j=0; j<3; j++)
             {
            	 luts[0][j] = anLUT(redLUT256, redshades[j]);
            	 luts[1][j] = anLUT(greenLUT256, greenshades[j]);
            	 luts[2][j] = anLUT(blueLUT256, blueshades[j]);
             }
             break;
        case 0:
             if(ifUseGrayScale)  redshades = grayshades;
             else                redshades = parent.getRedsColors();
             for (int j=0; j<3; j++)
            	 luts[0][j] = anLUT(redLUT256, redshades[j]);
             break;
        case 1:
             if(ifUseGrayScale)  greenshades = grayshades;
             else                greenshades = parent.getGreensColors();
             for (int j=0; j<3; j++)
            	 luts[1][j] = anLUT(greenLUT256, greenshades[j]);
             break;
        case 2:
             if(ifUseGrayScale) blueshades = grayshades;
             else               blueshades = parent.getBluesColors();
             for (int j=0; j<3; j++)
            	 luts[2][j] = anLUT(blueLUT256, blueshades[j]);
             break;
        default:
             break;
        } //switch
    	return luts;
    }
    
    /**
     * Shade 128 on LUT value 200 gives 100.
     */
    private int[] anLUT(int[] priLUT, int shade)   //make a LUT scaled by shade/255 from the master one we were fed
    {
        int[] retn = new int[256];
        for (int i=0; i<256; i++)
        	retn[i] = shade * priLUT[i] / 255;
        return retn;
    }
    
    /**
     * Recolors an already packed RGB raster. Each byte is taken as a raw channel value and passed
     * through the current tables. An existing curIm is reused and must hold curWidth*curHeight
     * entries.
     */
    public int[] showThisRaster( int[] raster , String CanvasTitle){
      if(parent == null) return null;
      talk("BioradCanvas.showThisRaster()");
         int colorSwitch = getColorSwitch();
         int  npix = curWidth * curHeight;              
         int i;
         int alpha = 0xff000000;
         int    red   = 0;
         int    green = 0;
         int    blue  = 0;
         int redmask   = 0xff0000;
         int greenmask = 0x00ff00;
         int bluemask  = 0x0000ff;
         if(curIm == null) curIm = new int[npix];
         switch(colorSwitch){
         case -1:
              for(i=0;i<npix;i++){
              curIm[i] = alpha  | redShiftLUT256[ (raster[i] & redmask  ) >> 16 ] 
                                      | greenShiftLUT256[ (raster[i] & greenmask) >> 8  ] 
                                      | blueLUT256[ raster[i] & bluemask  ] ;
              }
              break;
         case 0:
             if(ifUseGrayScale){
             for(i=0;i<npix;i++){
              red = redLUT256[ (raster[ i ] & redmask) >> 16 ];
              curIm[i] = alpha  | (red<<16) | (red<<8) | red;
             } //ifUseGrayScale
           } else {
            if(ifUsingArtColors){
              parent.getRedsColors();
              for(i=0;i<npix;i++){
                 red = (raster[ i ] & redmask) >> 16;
                 curIm[i] = alpha  | (redRedness[red]<<16) | (redGreenness[red]<<8) | redBlueness[red];
                 }              
             } else{ //usingArtColors
            
              for(i=0;i<npix;i++){
	              curIm[i] = alpha  | redShiftLUT256[ (raster[i] & redmask  ) >> 16 ] ;
	              }
             } //else ifUsingArtColors
            } //ifusegrayscale 
             break;
      case 1:
      if(ifUseGrayScale){
                 for(i=0;i<npix;i++){
                 green = greenLUT256[ (raster[ i ] & greenmask) >> 8];
                 curIm[i] = alpha  | (green<<16) | (green<<8) | green;
                 }
            } else {
            if(ifUsingArtColors){
              parent.getGreensColors();
              for(i=0;i<npix;i++){
                 green = (raster[ i ] & greenmask) >> 8;
                 curIm[i] = alpha  | (greenRedness[green]<<16) | (greenGreenness[green]<<8) | greenBlueness[green];
              }
              } else{
		            for(i=0;i<npix;i++){
		              curIm[i] = alpha  | greenShiftLUT256[ (raster[i] & greenmask  ) >> 8];
		              }
              } //else ifUsingArtColors
            } //else ifUseGrayScale
                 break;
       case 2:
       	             if(ifUseGrayScale){
       	                 for(i=0;i<npix;i++){
       	                 blue = blueLUT256[ (raster[ i ] & bluemask)];
       	                 curIm[i] = alpha  | (blue<<16) | (blue<<8) | blue;
       	                 }
       	            } else {
       	            if(ifUsingArtColors){
                          parent.getBluesColors(); 
                                for(i=0;i<npix;i++){
                                  blue = (raster[ i ] & bluemask);
                                  curIm[i] = alpha  | (blueRedness[blue]<<16) | (blueGreenness[blue]<<8) | blueBlueness[blue];
                                }
       	            } else{
     		            for(i=0;i<npix;i++){
     		              curIm[i] = alpha  | blueLUT256[ (raster[ i ] & bluemask ) ];
     		              }
             } //else ifUsingArtColors
       	            } //ifusegrayscale
       	            break;
       case 4:
     	          parent.getRedsColors();
     	          parent.getGreensColors();
     	          parent.getBluesColors();
                 for(i=0;i<npix;i++){
                    red   = (raster[ i ] & redmask  ) >> 16;
                    green = (raster[ i ] & greenmask) >> 8;
                    blue  =  raster[ i ] & bluemask;
	                 int artred   = redRedness[red]+greenRedness[green]+blueRedness[blue];
	                 if(artred > 255)  {artred = 255;}
	                 int artgreen = redGreenness[red]+greenGreenness[green]+blueGreenness[blue];
	                 if(artgreen > 255)  artgreen = 255;
                     int artblue  = redBlueness[red]+greenBlueness[green]+blueBlueness[blue];
	                 if(artblue > 255)  artblue = 255;              
                    curIm[i] = alpha | (artred<<16) | (artgreen<<8) | artblue ;
                 }
              break;
       default:
              break;
         } //switch
         
         rawImage = createImage(new MemoryImageSource(curWidth, curHeight, 
                                                      ColorModel.getRGBdefault(), 
                                                      curIm, 0, curWidth));    
         parent.setJPanelTitle(CanvasTitle);
         parent.picInvalid();
         parent.repaint();
         return curIm;
    } //showThisRaster()
    
    
    
 
    /**
     * Decides the drawing mode. singleChan 0..2 passes through. With all channels on, it returns
     * -1 for pure red, green and blue colors and 4 when any color is tinted. It also rebuilds the
     * LUTs for curJFrame and sets ifUsingArtColors, which the draw paths read afterwards.
     */
    private int getColorSwitch()
    {
    	int colorSwitch = singleChan;
        int[] redColors    = parent.getRedsColors();
        int[] greenColors  = parent.getGreensColors(); 
        int[] blueColors   = parent.getBluesColors();
        newLUTS(curJFrame);
    	ifUsingArtColors = false;    //true if any channel color differs from pure red, green or blue
        if((redColors[0] != 255) || (redColors[1] != 0) || (redColors[2] != 0) ||   
            (greenColors[0] != 0)   || greenColors[1] != 255 || greenColors[2] != 0   ||
            (blueColors[0] != 0)   || (blueColors[1] != 0)   || (blueColors[2] != 255) 
           )            {
              if(singleChan < 0){
                 colorSwitch = 4;
              }
              ifUsingArtColors = true;
        }
        return colorSwitch;
    }
    
    /**
     * Skips the costly redraw when the section is unchanged, unless forceNewDrawing() was called.
     * The force flag is cleared here either way.
     */
    public void showAJFrame(int nframe){
      if(lastJFrameShown != nframe || ifForceNewDrawing){ //prevents blink from redraw when the frame is unchanged
         showAnotherJFrame( nframe);
        }
      lastJFrameShown = nframe;
      ifForceNewDrawing = false;
      talk("bioradCanvas shows section "+nframe);
      if(parent != null) parent.repaint();
    }
    
    /**
     * Works like showAJFrame but builds the image without repainting it directly, then asks the
     * parent for a repaint within maxDelay.
     */
    public void showAJFrameUrgently(int nframe, int maxDelay){
        mark2Time();  //see how fast the redraw is
        if(lastJFrameShown != nframe || ifForceNewDrawing){ //prevents blink from redraw when the frame is unchanged
           showAnotherJFrameNoRepaint( nframe);
           if (parent.ifTellTiming)  talk("BioradCanvas.showAJFrameUrgently() took "+timeSince2Mark()+" ms to create image");
          }
        lastJFrameShown = nframe;
        ifForceNewDrawing = false;
        
        if(parent != null) 
        {
        	   parent.repaintUrgently(maxDelay);
        }
      }
    
    public void forceNewDrawing()
    {
    	ifForceNewDrawing = true;
    }

    
    /**
     * The order matters. getColorSwitch() rebuilds the tables for curJFrame, and newLUTS(nframe)
     * then replaces them with the target section's boosts before drawing. Swapping the two would
     * draw nframe with the old section's tables.
     */
    public void showAnotherJFrame(int nframe){
       int colorSwitch = getColorSwitch();
       rawImage = null;
       newLUTS(nframe);
       parent.picInvalid();
       markTime();
       switch(colorSwitch){
       case 0:  
       case 1:  
       case 2:  if (ifUsingArtColors && !ifUseGrayScale)  curIm    =   drawJustOneArtChan(nframe,colorSwitch);
                else  curIm    =   drawJustOneChan(nframe, colorSwitch, ifUseGrayScale);
                break;
       case 4:  curIm    =   drawArtColors(nframe);
                break;
       default:
                curIm    =   draw3Pri(nframe);
                break;
        } //switch(colorSwitch)
        if( curIm != null){
          rawImage = createImage(new MemoryImageSource(curWidth, curHeight, 
                                                       ColorModel.getRGBdefault(), 
                                                       curIm, 0, curWidth));
          curRows = parent.fullHeight;
          curCols = parent.fullWidth;
         } else {
           talk("failed to create rawImage in showAJFrame()");
           rawImage = null;
        }
      
        // curJFrame moves to nframe even when no image could be built. The histogram listeners are
        // told afterwards, so they read the new value.
        curJFrame = nframe;
        
        //inform histogram listeners that user has changed section 
        tellStatsJPanelWhichJFrame();
        
        if(rawImage != null){  
           // The caption reads like "XY-section 5/19 red": the current section over the last
           // index.
           capString = sectionTypeName + "section "+ (new Integer(curJFrame).toString()); 
           capString += "/";
           capString += (new Integer(NJFrames-1).toString());
           if (singleChan >= 0)  {
        	     switch (singleChan)  {
        	         case 0:  capString += " red"; break;
         	         case 1:  capString += " green"; break;
        	         case 2:  capString += " blue"; break;
        	        default:  break;
        	     }
           }
          if(parent != null){
             parent.setJPanelTitle(capString);
             parent.picInvalid();
             parent.repaint();
             
          }
         } else {
           talk("OOps, showAJFrame got no valid picture to show");
         }
         parent.repaintExhibitRGBChanLUTS();
    } //showAnotherJFrame()

    public void showAnotherJFrameNoRepaint(int nframe){
        int colorSwitch = getColorSwitch();
        rawImage = null;
        newLUTS(nframe);
        parent.picInvalid();
        markTime();  //see how fast the redraw is
        switch(colorSwitch){
        case 0:  
        case 1:  
        case 2:  if (ifUsingArtColors && !ifUseGrayScale)  curIm    =   drawJustOneArtChan(nframe,colorSwitch);
                 else  curIm    =   drawJustOneChan(nframe, colorSwitch, ifUseGrayScale);
                 break;
        case 4:  curIm    =   drawArtColors(nframe);
                 break;
        default:
                 curIm    =   draw3Pri(nframe);
                 break;
         } //switch(colorSwitch)
         if (parent.ifTellTiming)  talk("                   curIm creation took "+timeSinceMark());
         markTime();
         if( curIm != null){
           rawImage = createImage(new MemoryImageSource(curWidth, curHeight, 
                                                        ColorModel.getRGBdefault(), 
                                                        curIm, 0, curWidth));
           curRows = parent.fullHeight;
           curCols = parent.fullWidth;
           if (parent.ifTellTiming)  talk("                   rawImage = createImage(curIm) took "+timeSinceMark());
          } else {
            talk("failed to create rawImage in showAJFrame()");
            rawImage = null;
         }
         
         curJFrame = nframe;
       
         if(rawImage != null){  
            capString = sectionTypeName + "section "+ (new Integer(curJFrame).toString()); 
            capString += "/";
            capString += (new Integer(NJFrames-1).toString());
            if (singleChan >= 0)  {
         	     switch (singleChan)  {
         	         case 0:  capString += " red"; break;
          	         case 1:  capString += " green"; break;
         	         case 2:  capString += " blue"; break;
         	        default:  break;
         	     }
            }
           if(parent != null){
              parent.setJPanelTitle(capString);
              parent.picInvalid();
           }
          } else {
            talk("OOps, showAJFrame got no valid picture to show");
          }
     } //showAnotherJFrameNoRepaint()

 
	public void writeTiffFile(){
      if(curHeight >= -1){
        talk("writing tiff images temporarily disabled");
      } else{
        try{
          new TiffFuncs().writeColor768Tiff(edgeTrim(curIm));
        } catch(IOException iox){
           talk("Oops, writeColor768Tiff(...) failed ");
        }
      }
    }
    public void writeGmoRasFile(){
      try{
        new GMORasFuncs().writeGmoRgbRas( curRows, curCols, edgeTrim(curIm));
      } catch(IOException iox){
         talk("Oops, writeGmoRgbRas(...) failed ");
      }
    }
    
    public void writeJpeg(){
        try{
          new GMORasFuncs().writeJpeg( curRows, curCols, edgeTrim(curIm), 1);
        } catch(IOException iox){
           talk("Oops, writeJpeg(...) failed ");
        }
      }
    
    
    public void writeJpeg(int[] anIm, int itswidth, int itsheight){
        try{
          new GMORasFuncs().writeJpeg(itsheight, itswidth, edgeTrim(anIm), 1);
        } catch(IOException iox){
           talk("Oops, writeJpeg(...) failed ");
        }
      }

    /**
     * AWT's default update() clears the background before painting; routing it straight to paint2D
     * skips that clear.
     */
    public void update( Graphics g ){
 	  paint2D((Graphics2D) g);
    }
    public void paint(Graphics g){
       paint2D( ((Graphics2D) g) );
    }  
    public void update2D( Graphics2D g ){
       paint2D(  g );
     }
     /**
      * The draw origin is recomputed on every paint before drawing, and unScaleCoords subtracts
      * the same origin. parent serves as the image observer.
      */
     public void paint2D(Graphics2D g){
        parent.parent.setDrawOrg( curWidth,  curHeight );
       try{
         if(rawImage != null){			   
            g.drawImage( rawImage, 
                         parent.parent.xDrawOrg,
                         parent.parent.yDrawOrg,
                         curWidth,
                         curHeight,
                         parent 
                );
          parent.picValid();
         }
      } catch (Exception e){
            System.out.println("Error painting biorad file: " + e.toString() );
      }
     
      setVisible(true);
    }

    /**
     * Returns the raw 0..255 values of the three channels at the displayed point (x, y), using the
     * same shifts as drawing. -1 marks a channel that is off, absent, unreadable or shifted
     * outside its raster. If a read throws, all three entries stay 0, because the -1 defaults are
     * set only after the reads.
     */
    public int[] getColors(int x, int y){
       int[] colors = new int[3];
       boolean ifrd = ifred;
       boolean ifgr = ifgreen;
       boolean ifbl = ifblue;
       byte[] redRaster   = null;
       byte[] greenRaster = null;
       byte[] blueRaster  = null;

       switch(singleChan){  
      case 0:
          ifgr = false;
          ifbl = false;
          break;
      case 1:
          ifrd = false;
          ifbl = false;
          break;
      case 2:
          ifrd = false;
          ifgr = false;
          break;
      default: //do nothing
       }
       
       try {
               if(ifrd){
                  redRaster = redfile.readBioradRaster(curJFrame-Zshifts[0]);       
                  if(redRaster == null) ifrd = false;
               }
               if(ifgr){
                  greenRaster = greenfile.readBioradRaster(curJFrame-Zshifts[1]);   
                  if(greenRaster == null) ifgr = false;
               }
              if(ifbl){
                 blueRaster = bluefile.readBioradRaster(curJFrame-Zshifts[2]);   
                 if(blueRaster == null) ifbl = false;
              }
              colors[0] = -1;
              colors[1] = -1;
              colors[2] = -1;
              if(ifrd){
                  int row = y + Yshifts[0];
                  int col = x + Xshifts[0];
                  if (row >= 0 && row < nhigh && col >= 0 && col < nwide)
                  {
                     // The index uses curWidth while the bounds use nwide; setImageSize keeps them
                     // equal.
                     colors[0] = (int) redRaster[ row*curWidth + col];        
                     if(colors[0] < 0){
                       colors[0] +=256;
                     }
                  }
             }
             if(ifgr){
                  int row = y + Yshifts[1];
                  int col = x + Xshifts[1];
                  if (row >= 0 && row < nhigh && col >= 0 && col < nwide)
                  {
                    colors[1] = (int) greenRaster[ row*curWidth + col]; 
                    if(colors[1] < 0){
                      colors[1] +=256;
                    }
                  }
             }
             if(ifbl){
                  int row = y + Yshifts[2];
                  int col = x + Xshifts[2];
                  if (row >= 0 && row < nhigh && col >= 0 && col < nwide)
                  {
                    colors[2] = (int) blueRaster[ row*curWidth + col]; 
                    if(colors[2] < 0){
                        colors[2] +=256;
                      }
                  }
             }
      } catch (RuntimeException rex) {
          Runtime.getRuntime().gc();  
          talk("getColors() failed for frame number " + curJFrame);
      }

       redRaster    = null;
       greenRaster  = null;
       blueRaster   = null;
       
       return colors;
    }

}
