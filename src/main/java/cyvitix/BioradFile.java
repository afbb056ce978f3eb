/*
 * Reads stacks of image sections, either from a local file through the inherited RandomAccessFile
 * or from a section server through sectionConsumerClient, and hands out one byte raster per
 * section. A 76-byte header supplies width, height and section count. The file length then decides
 * whether pixels are 8 or 16 bit, and the text trailer after the pixel data is scanned for pixel
 * spacing and bit depth. readBioradRaster serves sections from a RasterCache, or reads them
 * through readInBioradRaster, applies per-section gain correction and caches them. 16-bit pixels
 * are reduced to 8 bits by keeping the high byte or by a square-root lookup table. Constructors
 * that take a ShowPicJPanel register a BioradStackConfig as the LUT canvas master for their colour
 * channel, and sepuku clears that registration.
 */
package cyvitix;

import valraLix.Info;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Extending RandomAccessFile lets the local-file paths call seek and read on the stack itself. The
 * web constructor closes the file at once, so every later section read on that instance goes
 * through webStack.
 */
class BioradFile extends RandomAccessFile {
  /**
   * Owning panel: parent.parent reaches the channel LUT exhibitors and parent.curStack holds the
   * per-channel shifts. Null for the two filename-only constructors.
   */
  ShowPicJPanel parent = null;
  /**
   * Number of valid bytes in theTrailer, set by readBioradHeader and used by parseTrailer,
   * writeTrailer and the HTML export.
   */
  int trailerLength = 0;
  byte[] theTrailer = null;
  /**
   * A trailer byte whose one-character string appears here counts as line text. Any other byte
   * ends the current line.
   */
  String goodChars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ.= _-+,/;1234567890";
  /**
   * numJFrames is copied from num_pics during the header check and bounds the frame index in
   * readBioradRaster. width_height is the pixel count of one section.
   */
  int width,	   // pixels along the x-axis
  height,	   // pixels along the y-axis
  numJFrames,
  num_pics,
  merged,
  magic,
  width_height = 0;
  /**
   * Defaults stay unless a trailer line mentions axis_2, axis_3 (both set dxy) or axis_4 (sets
   * dz).
   */
  double dxy = -1.0;
  double dz = -0.10;
  BioradStackConfig myConfig = null;
  /**
   * -1 means not interlaced. 0 or 1 selects the even or the odd byte of each 2-byte pixel.
   */
  int interlace = -1;
  /**
   * 0, 1 and 2 are red, green and blue in every switch below. The value picks the server port and
   * the LUT canvas to register with.
   */
  int ifRGB = 0;
  public String filename;  // complete path
  public String filesName; // just the last bit
  byte[] rawdata = null;
  /**
   * Shared scratch buffer, resized to whatever the current reader needs. readBioradRawByteRaster
   * returns this array itself, so its contents change on the next read.
   */
  byte[] temp16bitinras = null;
  /**
   * Created only by the two panel constructors and only when the header checks out. While it is
   * null, no raster is cached or gain-corrected.
   */
  RasterCache rascache = null;
  int maxCache = 7;
  boolean ifdiags = false;
  boolean ifValidFile = false;
  /**
   * Gates the clearing of the LUT canvas master in sepuku. Set only by the two panel constructors.
   */
  boolean ifMainStackFile = false;  // true only for files opened as a main stack
  /**
   * Section n starts at byte 76 + n * (bytes per section).
   */
  final static int bioradHeaderLength = 76;
  byte[] header = new byte[bioradHeaderLength];
  boolean ifDataFromWeb = false;
  sectionConsumerClient webStack;
  /**
   * Chooses which server dimensions become width, height and section count, and which section
   * getter is used.
   */
  int sectionType = 0;    // 0=XY, 1=XZ, 2=ZY (default=XY)
  /**
   * First set from the file length test, then possibly replaced by a pixel_bit_depth line in the
   * trailer.
   */
  int pixel_bit_depth = 8; // initially, we're assuming 8-bit, unless we detect otherwise
  /**
   * Filled once by make16to8LUT with 65536 entries, indexed by the unsigned 16-bit pixel value.
   */
  byte[] squash16to8 = null;
  boolean ifUseSqrtTransformFor16BitData = false;

  //   User interface stuff for 16 bit data

  public void useSqrtTransform(boolean ifTrue) {
    // Cached rasters were built under the old mode, so the cache is purged only when the flag
    // actually changes. Setting the same value keeps them.
    if (ifUseSqrtTransformFor16BitData != ifTrue) {
      cachePurge();  // if mode changes, purge cache
    }
    ifUseSqrtTransformFor16BitData = ifTrue;
  }

  /**
   * Input holds little-endian pixel pairs, low byte first, and only the high byte is kept. For
   * example, bytes 0x34,0x12 give 0x12. Both branches store the same bit pattern, because
   * (byte)(high+256) equals (byte)high.
   */
  private void extractHighBytes(byte[] inras, byte[] raster, int npix) {
    int j = 0,
    i,
    high;

    for (i=0; i<npix; i++) {
      j++; // skip over the low order byte

      high = inras[j++];

      if (high < 0)
        raster[i] = (byte) (high+256);
      else
        raster[i] = (byte) (high);
    }
  }

  /**
   * Rebuilds each unsigned 16-bit value as 256*high+low and looks it up in squash16to8. For
   * example, low 0x10 and high 0x01 give index 272. The table must already exist;
   * readInBioradRaster16bit builds it before calling here.
   */
  private void extractSqrtTransformedBytes(byte[] inras, byte[] raster, int npix) {
    int j = 0,
    i,
    low,
    high;

    talk("here we go");

    for (i=0; i<npix; i++) {
      low = inras[j++];
      if (low < 0)
        low += 256;

      high = inras[j++];

      // A negative high byte stands for 128..255, hence the +256 before scaling.
      if (high < 0)
        high = 256*(high+256)+low;
      else
        high = 256*high+low;

      raster[i] = squash16to8[high];
    }
  }

  //=================================================================

  public void webCacheLevel(int lev) {
    // Only web-backed files have a webStack. For local files this does nothing.
    if (webStack != null)
      webStack.webCacheLevel(lev);
  }

  //=================================================================

  public void tellName(String chanName) {

    talk(chanName + " channel shows: " + filename);

  }

  //===============================================================================================

  public BioradFile(ShowPicJPanel parent, int maxCache, int ifRGB, String filename,
                               SectionNavigator navigator, int sectionType) throws Exception {
    // Opening read-only requires the named file to exist, or the constructor throws. After the
    // close, reads use the server because ifDataFromWeb is set.
    super(filename,"r");

    try {
      close();  // just to prove we can
    }  catch (IOException e) {
      talk("Could not close BioradFile = " + filename);
    }

    this.sectionType = sectionType;

    talk("BioradFIle.Constuctor for web files");

    //=========================================================================

    this.ifRGB = ifRGB;

    this.maxCache = maxCache;

    this.parent = parent;

    ifMainStackFile = true;

    //=======  Set up the web connections for this file  ===============

    int theRedPort = 7601;
    // One server port per channel.
    int theGreenPort = 7602;
    int theBluePort = 7603;

    // ifRGB 2 uses the blue port and 1 the green one. Any other value falls to red, including the
    // filename "webRed".
    int portNum = theRedPort;  // default to first guy

    ifDataFromWeb = true;

    if (ifRGB == 2) {  // blue
      this.filename = "webBlue";
      portNum = theBluePort;
      portNum = theBluePort; // blue
    }
    else if (ifRGB == 1) {  // green
      this.filename = "webGreen";
      portNum = theGreenPort; // green
    }
    else {  // red
      this.filename = "webRed";
      portNum = theRedPort; // red
    }

    try {
      // The host comes from the system property stax.sectionServerHost. On failure webStack stays
      // null, so getBioradHeaderFromWeb returns false and no cache is built.
      webStack = new sectionConsumerClient(System.getProperty("stax.sectionServerHost"), portNum, navigator, ifRGB);
    } catch (Exception e) {
      talk("failed to create new sectionConsumerClient, threw exception " + e);
      webStack = null;
    }

    //============= End of web setup, so now we setup the Bioradfile info ================

    ifValidFile = getBioradHeaderFromWeb(webStack);

    // The cache is sized by section count and by the caller's limit on cached rasters.
    if (ifValidFile)
      rascache = new RasterCache(num_pics, maxCache);
    else
      talk("getBioradHeaderFromWeb() failed");  // belt and suspenders here

    // The config is built and registered even when the header was rejected.
    myConfig = new BioradStackConfig(ifRGB, parent, this);

    // An ifRGB outside 0..2 registers with no canvas.
    switch (ifRGB) {
      case 0:
        parent.parent.exhibitRedChanLUT.canvas.myMaster = myConfig;
        break;
      case 1:
        parent.parent.exhibitGreenChanLUT.canvas.myMaster = myConfig;
        break;
      case 2:
        parent.parent.exhibitBlueChanLUT.canvas.myMaster = myConfig;
        break;
    }

    // init runs after registration, once the canvas already points at this config.
    myConfig.init();
  }

  //===============================================================================================

  public BioradFile(ShowPicJPanel parent, String filename, int maxCache, int ifRGB) throws IOException {
    // Local-file constructor used by the viewer panel. Throws IOException if the file cannot be
    // opened.
    super(filename,"r");
    this.filename = filename;
    this.ifRGB = ifRGB;

    this.maxCache = maxCache;
    this.parent = parent;
    ifMainStackFile = true;
    ifDataFromWeb = false;

    filesName = new File(filename).getName();

    talk("Great, we successfully opened filename = " + filename);

    talk("In contructor II, calling readBioradHeader() ");

    // The file pointer is at byte 0 here, so the header read starts at the beginning of the file.
    ifValidFile = readBioradHeader(false);              // this is the main way to call readBioradHeader()

    if (ifValidFile)
      rascache = new RasterCache(num_pics,maxCache);
    else
      talk("readBioradHeader() failed");  // belt and suspenders here

    myConfig = new BioradStackConfig(ifRGB, parent, this);

    switch (ifRGB) {
      case 0:
        parent.parent.exhibitRedChanLUT.canvas.myMaster = myConfig;
        break;
      case 1:
        parent.parent.exhibitGreenChanLUT.canvas.myMaster = myConfig;
        break;
      case 2:
        parent.parent.exhibitBlueChanLUT.canvas.myMaster = myConfig;
        break;
    }

    myConfig.init();
  }

 //============================================================================

  public BioradFile(String filename) throws IOException {
    // ifMainStackFile stays false, so sepuku leaves LUT masters alone. With no cache,
    // readBioradRaster rereads every section without gain correction.
    super(filename,"r");
    this.filename = filename;
    // This constructor leaves parent, myConfig and rascache null. readShiftedBioradRaster
    // dereferences parent.
    maxCache = 0;

    filesName = new File(filename).getName();

    talk("In contructor III, calling readBioradHeader() ");

    ifValidFile = readBioradHeader(false);

  }

  //============================================================================

  public BioradFile(String filename, boolean ifAnnounceHeader) throws IOException {
    // Same as the filename-only constructor, except that ifAnnounceHeader is passed through to
    // readBioradHeader.
    super(filename,"r");
    this.filename = filename;
    maxCache = 0;

    filesName = new File(filename).getName();

    talk("In contructor IV, calling readBioradHeader() ");

    ifValidFile = readBioradHeader(ifAnnounceHeader);

  }

  /**
   * Teardown order: drop the cache, close the file, release config and server client, then clear
   * this channel's LUT canvas pointer. parent must still be non-null at that step for main stack
   * files. After this the instance cannot serve sections.
   */
  public void sepuku() {

     empty();
     try {
      close();  // just to prove we can
    }  catch (IOException e) {
      talk("Could not close BioradFile = " + filename);
    }

    if (myConfig != null)
      myConfig.sepuku();

    if (webStack != null)
      webStack.sepuku();

    // leaving the dangling pointer in the parenting stack is terrible; therefore we evaporate the following pointers
    if (ifMainStackFile) {  // we don't want to get in the way if we're a guest

      switch (ifRGB) {
        case 0:
          parent.parent.exhibitRedChanLUT.canvas.myMaster = null;
          break;
        case 1:
          parent.parent.exhibitGreenChanLUT.canvas.myMaster = null;
          break;
        case 2:
          parent.parent.exhibitBlueChanLUT.canvas.myMaster = null;
          break;
      }

    }

    myConfig = null;
    rascache = null;
    parent = null;
  }

  /**
   * Only logs; releases nothing.
   */
  public void finalize() {
    talk("                                                                 BioradFile with ifRGB=" + ifRGB + " snuffs");
  }

  public boolean isValid() {
    return ifValidFile;
  }

  /**
   * The switch mapping implies that the server reports the x, y and z sizes in headerDat[0..2].
   * For reported sizes 512, 256, 40, XY gives 512x256 with 40 sections, XZ gives 512x40 with 256
   * sections, and ZY gives 256x40 with 512 sections.
   */
  private boolean getBioradHeaderFromWeb(sectionConsumerClient webStack) {
    if (webStack == null) {
      talk("no web connection, so no header");
      return false;
    }

    int [] headerDat = webStack.getStackSize();

    merged = headerDat[3];

    magic =  headerDat[4];

    switch (sectionType) {
      case 1:
        width = headerDat[0];
        height = headerDat[2];
        num_pics = headerDat[1];
        break;
      case 2:
        width = headerDat[1];
        height = headerDat[2];
        num_pics = headerDat[0];
        break;
      default:
        width = headerDat[0];
        height = headerDat[1];
        num_pics = headerDat[2];
        break;
    }

    width_height = width*height;

    //==============  Here are our checks of sanity =========================

    if (((numJFrames = num_pics)<=0) || !webStack.ifOnLine) {
      // Also rejects a client that reports itself offline, even when the sizes are positive.
      talk(numJFrames + " = numJFrames negative");
      return false;
    }

    // we end up here if all seems good
    return true;
  }

  /**
   * Reads from the current file position. Returns false on a short header or a non-positive
   * section count, otherwise true after capturing and parsing the trailer. I/O errors from length
   * and seek propagate to the constructor.
   */
  private boolean readBioradHeader(boolean ifTalk) throws IOException {
    int got,
    templen = 10000;
    boolean hitEnd = false;

    talk("Start in readBioradHeader()");

    //============  Read the Bio-Rad file Header  ===================

    if (read(header) != bioradHeaderLength) {
      // read returns fewer than 76 bytes, or -1, for a truncated or empty file.
      talk("readBioradHeader() failed by not getting 76 bytes");
      return false;            // no file header? = quit
    }

    // Dimensions are little-endian 16-bit values, and a negative low byte is lifted by 256. For
    // example, header[0]=-128 (0x80) and header[1]=1 give 256-128+256 = 384.
    talk("We are in : readBioradHeader()");

    //=================================================================

    if (header[0]<0)
      width = 256+header[0]+256*header[1];
    else
      width = header[0]+256*header[1];

    if (header[2]<0)
      height = 256+header[2]+256*header[3];
    else
      height = header[2]+256*header[3];

    if (header[4]<0)
      num_pics = 256+header[4]+256*header[5];
    else
      num_pics = header[4]+256*header[5];


    // Get the 'merged' flag
    //
    merged = header[50]+256*header[51];

    magic = header[54] + 256*header[55];

    talk("Biorad File header indicates: width=" + width + ", height=" + height + ", with " +
                       num_pics + " sections, merged=" + merged);

    talk("header[4]=" + header[4] + ", header[5]=" + header[5] +
                       ", decodes to num_pics=" + num_pics);

    width_height = width*height;

    talk("length() = " + length() + ", and width_height*num_pics = " + width_height*num_pics);

    //==============  Here are our checks of sanity =========================

    if ((numJFrames = num_pics)<=0) {
      // numJFrames is assigned inside the test, so it equals num_pics from here on.
      talk(numJFrames + " = numJFrames negative");
      return false;
    }

    //   Structure of the file after the header:
    //
    // If pixel_bit_depth is 8-bit, the image data is
    //     numPics * (width*height)  of 1-byte unsigned integers
    //
    // If pixel_bit_depth is 16-bit, the image data is
    //     numPics * (width*height)  of 2-byte unsigned integers
    //
    //  Following the image data is a trailer of bytes, which form a text
    //   section of lines separated by non-text characters.
    //

    if (length()>2*width_height*num_pics) {  // if file length > num pixels expected, must be 16-bit data
      // For example, 512x512x10 has 2,621,440 pixels. An 8-bit file is that size plus 76 header
      // bytes plus the trailer, under 5,242,880, while a 16-bit file exceeds it. The seek lands
      // one byte before the end of the pixel data, so the captured trailer starts with the last
      // pixel byte.
      talk("It's 16-bit data...");
      pixel_bit_depth = 16;
      seek(2*width_height*num_pics + bioradHeaderLength - 1);
    } else {
      seek((width_height)*num_pics + bioradHeaderLength - 1);
      talk("It's 8-bit data");
      pixel_bit_depth = 8;
    }

    //=================================================================================
    //=================================================================================

    byte [] trail = new byte[1000000];
    // The trailer is collected one byte at a time into a 1,000,000-byte buffer, which caps how
    // much is kept.
    byte [] tempBytes = new byte[1];

    hitEnd = false;
    trailerLength = 0;

    while ((trailerLength + tempBytes.length <= trail.length) && !hitEnd) {
      try {
        // -1 at end of file is clamped to 0, and the resulting short read ends the loop.
        got = read(tempBytes);
        if (got < 0)
          got = 0;

        for (int j=0; j<got; j++)
          trail[trailerLength+j] = tempBytes[j];

        trailerLength += got;
        if (got==tempBytes.length)
          hitEnd = false;
        else
          hitEnd = true;

      } catch (IOException e) {
        talk("the trailer is " + trailerLength +" long, but got IOException.");
        hitEnd = true;
      }
    }

    talk("Trailer length = " + trailerLength);

    // Copies the exact length so later scans never see unused buffer bytes.
    theTrailer = new byte[trailerLength];

    for (int i=0; i<trailerLength; i++)
      theTrailer[i] = trail[i];

    trail = null;

    //====================================================

    parseTrailer();

    // parseTrailer may have replaced pixel_bit_depth, dxy and dz. Trailer contents never cause the
    // header to be rejected.
    return true;
  }

  /**
   * Unlike cachePurge, this also drops the cache object, so later reads neither cache nor
   * gain-correct.
   */
  public void empty() {
    if (rascache != null)
      rascache.empty();
    rascache = null;
  }

  /**
   * Keeps the cache object so new reads are cached again.
   */
  public void cachePurge() {
    if (rascache != null)
      rascache.empty();
  }

  /**
   * Returns the cache's own result, or 0 when there is no cache.
   */
  public int adjustCacheSize(int cs) {
    if (rascache != null)
      return rascache.adjustCacheSize(cs);

    return 0;
  }

  static void talk(String stg) {
    System.out.println(stg);
  }

  /**
   * Remaps pixels in place through the config's per-section LUT at index 256 + signed byte. Raw 10
   * uses entry 266, and raw 200 (stored as -56) uses entry 200, so the LUT needs at least 384
   * entries. A null raster only fetches the LUT. myConfig must be non-null.
   */
  private void gainDepthCorrection(int frame, byte[] raster) {
    int k;
    int bytes = width*height;
    byte [] sectLUT = myConfig.GainBleachCorrectionLUT_ForSect(frame);

    if (raster != null)
      for (int i=0; i < bytes; i++) {

        k = 256 + (raster[i]);
        raster[i] = sectLUT[k];

      }
  }

  /**
   * Reads section frame-zshift, then builds a copy where output pixel (row, col) takes source
   * (row+yshift, col+xshift), with zeros where the source falls outside. With width 100 and xshift
   * 3, output column 0 takes source column 3 and columns 97..99 become 0. When neither xshift nor
   * yshift is set, the raster comes back as is, possibly the cached array.
   */
  public byte [] readShiftedBioradRaster(int frame) {
    int xshift = parent.curStack.Xshifts[ifRGB];
    int yshift = parent.curStack.Yshifts[ifRGB];
    int zshift = parent.curStack.Zshifts[ifRGB];
    int shrow, shrowoff, rowoff, shcol;
    // Subtracting zshift can move the index out of range, in which case the result is null.
    byte [] raster = readBioradRaster(frame-zshift);

    if (raster != null && (xshift != 0 || yshift != 0)) {

      switch (ifRGB) {
      case 0:
        talk("return shifted red frame " + frame + " with zshift=" + zshift + ", xshift="
             + xshift + ", and yshift=" + yshift);
        break;
      case 1:
        talk("return shifted green frame " + frame + " with zshift=" + zshift + ", xshift="
             + xshift + ", and yshift=" + yshift);
        break;
      case 2:
        talk("return shifted blue frame " + frame + " with zshift=" + zshift + ", xshift="
             + xshift + ", and yshift=" + yshift);
        break;
      default:
        talk("OOPS, ifRGB= " + ifRGB + " in BioradFile.readShiftedBioradRaster");
      }

      // A fresh array keeps the cached raster unchanged.
      byte [] shiftedRaster = new byte[width_height];

      for (int row=0; row<height; row++) {
        rowoff = row*width;

        shrow = row + yshift;

        if (shrow<0 || shrow>=height)
          for (int col=0; col<width; col++)
            shiftedRaster[rowoff+col] = 0;
        else {
          shrowoff = shrow*width;
          for (int col=0; col<width; col++) {
            shcol = col + xshift;

            if (shcol<0 || shcol>=width)
              shiftedRaster[rowoff+col] = 0;
            else
              shiftedRaster[rowoff+col] = raster[shrowoff+shcol];
          }
        }
      }

      return shiftedRaster;
    }

    return raster;
  }

  /**
   * Each pixel becomes high + low/256, the unsigned 16-bit value divided by 256. For example, low
   * 0x80 and high 0x01 give 1.5. No cache, gain correction or range check is involved.
   */
  private float [] getBiorad16bitFloatRaster(int frame) {
    int j = 0;
    float [] floatras = new float[width_height];
    double lowByteScale = 1.0/256.0;

    if (temp16bitinras == null || temp16bitinras.length != 2*width_height)
      temp16bitinras = new byte[2*width_height];

    talk("read 16-bit data into float array for frame " + frame);

    try {
      seek(width_height*frame*2 + bioradHeaderLength);

      talk("reading 16-bit data from section number " + frame);

      read(temp16bitinras);
    } catch (IOException e) {
      talk("Got exception " + e + " while reading 16-bit data for section number " + frame);
      return null;
    }

    for (int i=0; i<width_height; i++) {
      int bar = temp16bitinras[j++];
      if (bar < 0)
        bar += 256;

      int foo = temp16bitinras[j++];
      if (foo < 0) {
        // A negative high byte stands for 128..255.
        floatras[i] = (float)(foo + 256.0 + lowByteScale*bar);  // works here with high bits set
      }
      else {
        floatras[i] = (float)(foo + lowByteScale*bar);
      }
    }

    return floatras;
  }

  //==================================================================

  public byte [] readBioradRawByteRaster(int frame) {
    // Returns undecoded bytes, two per pixel for 16-bit data, with no cache, gain or hole
    // handling. The returned array is the shared scratch buffer.
    int bytecount = width_height;

    if (pixel_bit_depth > 8)
      bytecount *= 2;

    if (temp16bitinras == null || temp16bitinras.length != bytecount)
      temp16bitinras = new byte[bytecount];

    try {
      seek(bytecount*frame + bioradHeaderLength);
    } catch (IOException e) {
      talk("On seek " + (bytecount*frame + bioradHeaderLength) + " got exception " + e);
      return null;
    }

    try {
      read(temp16bitinras);
      talk("BioradFile.readBioradRawByteRaster(" + frame + ") read " +
           bytecount + " byte raster starting at loction " + (bytecount*frame + bioradHeaderLength));
    } catch (IOException e) {
      talk("On read of raster with " + bytecount + " bytes, got exception " + e);
      return null;
    }

    return temp16bitinras;
  }

  //==================================================================

  public float [] readBioradFloatRaster(int frame) {
    // 8-bit pixels become floats 0..255, and 16-bit data goes to getBiorad16bitFloatRaster.
    // Returns null on seek or read failure.
    float [] floatras;

    if (pixel_bit_depth > 8)
      return getBiorad16bitFloatRaster(frame);

    talk("read 8-bit data into float array for frame " + frame);

    byte [] raster;

    if (temp16bitinras == null || temp16bitinras.length != width_height)
      temp16bitinras = new byte[width_height];

    raster = temp16bitinras;

    try {
      seek(width_height*frame + bioradHeaderLength);
    } catch (IOException e) {
      talk("On seek " + (width_height*frame + bioradHeaderLength) + " got exception " + e);
      return null;
    }

    try {
      read(temp16bitinras);
    } catch (IOException e) {
      talk("On read of raster with " + width_height + " bytes, got exception " + e);
      return null;
    }

    floatras = new float[width_height];

    for (int i=0; i<width_height; i++) {
      int foo = temp16bitinras[i];
      if (foo < 0)
        floatras[i] = (float) (foo + 256);
      else
        floatras[i] = (float) foo;
    }

    return floatras;
  }

  /**
   * Returns null for a frame outside 0..numJFrames-1 or an invalid file. With a cache, a hit
   * returns the stored raster, which was gain-corrected when added, and a miss reads, corrects and
   * stores. Without a cache the raw raster is returned uncorrected.
   */
  public byte [] readBioradRaster(int frame) {
    byte [] raster;

    if (frame >=0 && frame < numJFrames && ifValidFile) {
      if (rascache != null ){
        if ( (raster = rascache.fetch(frame)) != null) {
          if (ifdiags)talk("a cache hit");

          // The raster is passed as null, so the cached pixels are not corrected a second time.
          gainDepthCorrection(frame, null);

          return raster;
        }
        else {
          if (ifdiags)talk("raster cache miss; read section " + frame);
        }
      }
    } else
      return null;


    if ( (raster = readInBioradRaster(frame)) == null) {
      talk("Error while loading frame " + frame + " of " + filename);
      raster = null;
      return null;
    }

    if (ifdiags) talk("bioradfile read the raw data.");

    // Correction happens in place before add, so the cache holds corrected rasters.
    if (rascache != null) {
      gainDepthCorrection(frame, raster);
      rascache.add(frame, raster);
    }

    return raster;
  }

  /**
   * Reads section 0 through readInBioradRaster, bypassing the cache and gain correction. Returns
   * null on failure.
   */
  public byte [] readGmoHeader() {
    byte [] raster;

    if ( (raster = readInBioradRaster(0)) == null) {
      talk("Error while reading the header ");
    }

    return raster;
  }

  /**
   * Web data comes back as the server's array for the current section type. Local data is read
   * into a new width_height array, or null if the read failed.
   */
  private byte [] readInBioradRaster(int frame) {
    if (ifDataFromWeb) {
      switch (sectionType) {
      case 1:
        return webStack.getXZsect(frame);
      case 2:
        return webStack.getZYsect(frame);
      default:
        return webStack.getXYsect(frame);
      }
    } else {
      byte [] raster = new byte[width_height];
      return readInBioradRaster(frame, raster) ? raster : null;
    }
  }

  // square-root lookup table squashing 16-bit values into 8 bits
  private void make16to8LUT() {
    // Values up to 16 map to 0. Others map to (byte)(0.499 + scalar*sqrt((b-16)/16)), with scalar
    // = 255/sqrt(4095), about 3.985. So b=32 gives 4, b=16400 gives 128 and 65535 gives 255. The
    // table is built once.
    int bmax = 256*256;
    double toodim = 16,
      scalar = 255.0/Math.sqrt(((double)bmax-toodim)/toodim);

    if (squash16to8==null) {
      squash16to8 = new byte[65536];
      for (int b=0; b<bmax; b++)
        if (b<=toodim)
          squash16to8[b] = 0;
        else
          squash16to8[b] = (byte) (0.499+scalar*Math.sqrt(((double)b-toodim)/toodim));
    }
  }

  /**
   * Needs raster to hold width_height bytes, because the scratch buffer is sized at twice its
   * length. seek and read errors propagate to the caller.
   */
  public void readInBioradRaster16bit(int frame, byte[] raster
                                      ) throws Exception {
    int i;

    make16to8LUT();

    if (interlace >= 0) {
      if (rawdata == null)
        rawdata = new byte[width_height*2];

      seek(width_height*2*frame + bioradHeaderLength);

      read(rawdata);

      for (i=0; i<width_height; i++) {
        if (interlace == 0)
          raster[i] = rawdata[i*2];
        else
          raster[i] = rawdata[i*2+1];
      }

      // rawdata is dropped, so the next interlaced read allocates it again.
      rawdata = null;
    } else {
      seek(width_height*frame*2 + bioradHeaderLength);

      if (temp16bitinras == null || temp16bitinras.length != 2*raster.length)
        temp16bitinras = new byte[2*raster.length];

      talk("ifUseSqrtTransformFor16BitData = " + ifUseSqrtTransformFor16BitData);

      read(temp16bitinras);

      if (ifUseSqrtTransformFor16BitData) {
        talk("read the file, use sqrt() transform.");
        extractSqrtTransformedBytes(temp16bitinras, raster, width_height);
      }
      else {
        talk("read the file, high byte only.");
        extractHighBytes(temp16bitinras, raster, width_height);
      }
    }
  }

  /**
   * Fills the caller's array and reports success. The local path handles interlaced, 16-bit or
   * plain 8-bit data, and any failed seek or read yields false. The web path reports success
   * without checking. blotOutHoles runs only after success and only when a config exists.
   */
  private boolean readInBioradRaster(int frame, byte [] raster) {
    int i;
    boolean ifGotGoodRaster = true;    // good news unless we give you bad news

    if (ifDataFromWeb) {
      switch (sectionType) {
      case 1:
        webStack.getXZsect(frame, raster);
        break;
      case 2:
        webStack.getZYsect(frame, raster);
        break;
      default:
        webStack.getXYsect(frame, raster);
        break;
      }

    } else {

      // With interlace 1, pixel i takes byte 2i+1 of the section's 2*width_height bytes.
      if (interlace >= 0) {
        if (rawdata == null)
          rawdata = new byte[width_height*2];

        try {
          seek(width_height*2*frame + bioradHeaderLength);
        } catch (IOException e) {
          talk("On seek " + (width_height*2*frame + bioradHeaderLength) + " got exception " + e);
          ifGotGoodRaster = false;
        }
        try {
          read(rawdata);
        } catch (IOException e) {
          talk("On read of interlaced raster with " + (width_height*2) + " bytes, got exception " + e);
          ifGotGoodRaster = false;
        }

        if (ifGotGoodRaster)
          for (i=0; i<width_height; i++) {
            if (interlace == 0)
              raster[i] = rawdata[i*2];
            else
              raster[i] = rawdata[i*2+1];
          }
        rawdata = null;

      } else {

        if (pixel_bit_depth > 8) {

          // Any 16-bit section read asks the panel to offer the square-root toggle.
          if (parent != null)
            parent.makeUseSqrtTransformButton();

          try {
            readInBioradRaster16bit(frame, raster);
          } catch (Exception e) {
            talk("Got exception " + e + " trying to read section " + frame + " from 16 bit stack");
            ifGotGoodRaster = false;
          }

        } else {

          //========  Here is where we read in the raw data
          try {
            seek(width_height*frame + bioradHeaderLength);
          } catch (IOException e) {
            talk("On seek " + (width_height*frame + bioradHeaderLength) + " got exception " + e);
            ifGotGoodRaster = false;
          }
          try {
            read(raster);
          } catch (IOException e) {
            talk("On read of raster with " + width_height + " bytes, got exception " + e);
            ifGotGoodRaster = false;
          }
        }
      }
    }

    if (ifGotGoodRaster)
      if (myConfig!=null)
        myConfig.blotOutHoles(raster, width, height, frame); // naturally, only if we read successfully
    return ifGotGoodRaster;

  }

  /**
   * Takes effect on the next section read from the file rather than the cache. -1 turns
   * interlacing off.
   */
  public void setInterlace(int val) {
    interlace = val;
  }

  public int getInterlace() {
    return interlace;
  }

  public void writeTrailer(RandomAccessFile outfile, int numsects) {
    // Uses the same position rule as readBioradHeader, scaled to numsects sections. For 8-bit
    // 512x512 with 5 sections, the trailer goes to 1,310,720 + 75 = 1,310,795.
    int trailerLocation = (pixel_bit_depth > 8) ? 2*width_height*numsects : width_height*numsects;

    trailerLocation += bioradHeaderLength-1;

    if (trailerLength > 0 && outfile != null) {
      try {
        outfile.seek(trailerLocation);
        outfile.write(theTrailer);
        talk("Wrote trailer of " + trailerLength + " bytes");
      } catch (IOException e) {
        talk("something went wrong while writing the trailer");
      }
    } else
      talk("There was no trailer.");
  }

  /**
   * Turns the byte into a string with the platform default charset and looks it up in goodChars.
   */
  private boolean isNormalCharacter(byte [] oneByte) {
    String stg = new String(oneByte);
    if (goodChars.indexOf(stg) >= 0)
      return true;
    return false;
  }

  /**
   * Checks are independent, so a later matching line overwrites earlier values. For
   * "pixel_bit_depth = 16" the '=' is at index 16, equalsIndex is 17, and parsing starts at 18,
   * giving "16". Non-numeric text makes Double.valueOf throw NumberFormatException, which leaves
   * the constructor.
   */
  private void pluckInterestingParams(String lcstring) {
    if (lcstring.indexOf("axis_2 ")>=0)
      dxy = fourthFieldToDouble(lcstring);
    if (lcstring.indexOf("axis_3 ")>=0)
      dxy = fourthFieldToDouble(lcstring);
    if (lcstring.indexOf("axis_4 ")>=0)
      dz = fourthFieldToDouble(lcstring);

    if (lcstring.indexOf("pixel_bit_depth")>=0) {
      talk("pixel_bit_depth in  pluckInterestingParams(" + lcstring + ")");
      int equalsIndex = lcstring.indexOf("=") + 1;
      if (equalsIndex > 0) {
        pixel_bit_depth = (int)(Double.valueOf(lcstring.substring(equalsIndex+1)).doubleValue());
        talk("-------------------------------> pixel_bit_depth = " + pixel_bit_depth);
      }
    }
  }

  /**
   * Finds three spaces, each at or before len-5, then parses from after the third up to the next
   * space or the end. "axis_2 001 0 0.25 microns" has spaces at 6, 10 and 12 and yields 0.25.
   * Returns 0.0 when a space is missing or too late.
   */
  private double fourthFieldToDouble(String lcstring) {
    int len = lcstring.length();
    int foo,
    bar,
    jar,
    baz;

    foo = lcstring.indexOf(" ");

    if (foo>=0 && foo<=len-5) {
      baz = foo;
      bar = lcstring.indexOf(" ", baz+1);
      if (bar>=0 && bar<=len-5) {
        baz = bar;
        jar = lcstring.indexOf(" ", baz+1);
        if (jar >= 0 && jar<=len-5) {
          baz = jar;
	  int fourthSpace = lcstring.indexOf(" ", baz+1);
	  if (fourthSpace < 0) fourthSpace = len;

	  return Double.valueOf(lcstring.substring(baz+1, fourthSpace)).doubleValue();
        }
      }
    }

    return 0.0;
  }

  /**
   * Derives the output name by cutting at the first ".pic" or ".PIC" found past index 0 and
   * appending "_info.html". It truncates that file, writes the HTML head, the header fields and
   * each lower-cased trailer line over 12 characters, then closes it and shows it for channel
   * irgb.
   */
  public void writeTrailerToHTMLFile(int irgb) {
    int i,j,k;
    final String [] htmlHead = {"<!DOCTYPE html public \"-//w3c//dtd html 4.0 transitional//en\">",
 "<HTML>",
"<HEAD>",
   "<META NAME=\"GENERATOR\" CONTENT=\"Adobe PageMill 3.0 Mac\">",
   "<META HTTP-EQUIV=\"Content-Type\" CONTENT=\"text/html; charset=iso-8859-1\">",
   "<META NAME=\"GENERATOR\" CONTENT=\"Mozilla/4.7C-CCK-MCD {C-UDP; EBM-APPLE} (Macintosh; I; PPC) [Netscape]\">",
   "<TITLE>bio-rad settings</TITLE>",
"</HEAD>",
"<BODY TEXT=\"#ffa83f\" BGCOLOR=\"#000000\" LINK=\"#00ffff\" VLINK=\"#ff00ff\"",
"ALINK=\"#0000ff\">",
 " ",
 "<FONT SIZE=\"-1\" FACE=\"Monaco\">"};
    final String htmlEOL = "<BR>";
    byte[] htmlEOLbuf = new byte[4];
    // This getBytes form copies the low 8 bits of each char. "<BR>" fills the 4-byte buffer
    // exactly.
    htmlEOL.getBytes(0, htmlEOL.length(), htmlEOLbuf, 0);
    final String [] htmlEnd = {"</FONT>",
 " ",
"</BODY>",
"</HTML>"};

    RandomAccessFile trailfile = null;
    boolean justWroteEOL = false;

    byte [] oneByte = new byte[1];

    i = 0; j = 0; k = 0;
    byte [] lineBytes = new byte[256];
    // blankLine fills with spaces and returns 1, so each line starts after a leading space that
    // trim removes.
    int inline = blankLine(lineBytes);

    boolean hitJunk = false;
    // A line containing this exact character run stops the scan, and that line is not written.
    String endFlag = "+,-./0123456789";

    String trailerFileName;

    k = filename.indexOf(".pic");
    if (k < 0)
      k = filename.indexOf(".PIC");

    if (k>0)
      trailerFileName = filename.substring(0,k);
    else
      trailerFileName = new String(filename);

    trailerFileName += "_info.html";

    //====================================================================

    try {
      // Opening may fail and end the export early. setLength(0) discards any earlier contents.
      trailfile = new RandomAccessFile(trailerFileName,"rw");
      trailfile.setLength(0);

      for (i=0; i< htmlHead.length; i++) {
        writeFileString(htmlHead[i], trailfile);
      }
    } catch (IOException e) {
      talk("got exception writing start of trailer file = " + e);
      return;
    }

    //============ now write the basic file info ========================================

    k = filename.indexOf("dataFiles0/"); if (k<0) k = 0;
    // Shows the path from "dataFiles0/" on when present, otherwise the whole path.
    writeFileString("name = " + filename.substring(k) + htmlEOL, trailfile);
    writeFileString("-------from file header------>" + htmlEOL, trailfile);
    writeFileString("raster width = " + width + htmlEOL, trailfile);
    writeFileString("raster height = " + height + htmlEOL, trailfile);
    writeFileString("number of sections = " + num_pics + htmlEOL, trailfile);

    //============ now write from the file trailer ========================================

    writeFileString("--------from file trailer--------->" + htmlEOL, trailfile);
    for (i=0; i<trailerLength && !hitJunk; i++) {

      oneByte[0] = theTrailer[i];
      if (isNormalCharacter(oneByte)) {
        lineBytes[inline++] = theTrailer[i];
        // Clamping keeps room for the 4 end-of-line bytes: 249 + 4 = 253, under 256. Excess
        // characters overwrite index 249.
        if (inline>249)
          inline = 249;
        justWroteEOL = false;
      } else if (!justWroteEOL) {
        // A run of non-text bytes produces one line break, because justWroteEOL skips the rest of
        // the run.
        for (k=0; k<4; k++)
          lineBytes[inline++] = htmlEOLbuf[k];

        justWroteEOL = true;

        String oneLine = new String(lineBytes);
        oneLine = oneLine.trim();

        if (oneLine.indexOf(endFlag) >= 0) {
          hitJunk = true;
        } else {
          if (oneLine.length()>12) {
            String lcstring = oneLine.toLowerCase();
            writeFileString(lcstring, trailfile);
          }
          inline = blankLine(lineBytes);
        }
      }
    }

    //============ close the trailer ========================================

    try {
      // Write failures inside writeFileString are only logged. Only the close or the display call
      // can reach this catch.
      for (i=0; i< htmlEnd.length; i++) {
        writeFileString(htmlEnd[i], trailfile);
      }

      for (i=0;i<8;i++)
        writeFileString("                                     " + htmlEOL, trailfile);

      trailfile.close();

      // The file is handed over as a "file:" URL string.
      Info.showRGBFileInfo("file:" + trailerFileName, irgb);

    } catch (IOException e) {
      talk("got exception finishing the trail file (" + trailerFileName + ") exception= " + e);
    }
  }

  //===========================================

  private void parseTrailer() {
    // Splits the trailer into lines exactly as the HTML export does, without writing any output.
    // Lines longer than 12 characters after trimming go to pluckInterestingParams, until a line
    // contains endFlag.
    boolean hitJunk = false;
    byte [] lineBytes = new byte[256];
    byte [] oneByte = new byte[1];
    int    inline;

    inline = blankLine(lineBytes);
    String endFlag = "+,-./0123456789";
    boolean justWroteEOL = false;

    for (int i=0; i<trailerLength && !hitJunk; i++) {

      oneByte[0] = theTrailer[i];

      if (isNormalCharacter(oneByte)) {
        lineBytes[inline++] = theTrailer[i];
        if (inline>249)
          inline = 249;
        justWroteEOL = false;
      } else if (!justWroteEOL) {

        justWroteEOL = true;

        // make sure we will definitely not be at the start dex==0 (would make oneLine empty)
        if (inline<=0) lineBytes[inline++] = (byte) 0x20;

        String oneLine = new String(lineBytes);
        oneLine = oneLine.trim();

        if (oneLine.indexOf(endFlag) >= 0) {
          hitJunk = true;
        } else {
          if (oneLine.length()>12) {
            String lcstring = oneLine.toLowerCase();
            pluckInterestingParams(lcstring);
          }
          inline = blankLine(lineBytes);
        }
      }
    }
  }

  //===========================================

  private int blankLine(byte [] aline) {
    // Returns 1, the index where the next line's first character goes.
    byte blank = 0x20;

    int len = aline.length;

    for (int i=0; i < len; i++) {
      aline[i] = blank; }

    return 1;

  }

  //===========================================

  private void writeFileString(String stg,  RandomAccessFile outputFile) {
    // Writes the low byte of each char followed by a 0x0a newline. Failures are logged, not
    // thrown.
    byte [] buf = new byte[stg.length() + 1];

    stg.getBytes(0, stg.length(), buf, 0);

    buf[stg.length()] = 0x0a;

    try {
      outputFile.write(buf);
    } catch (IOException ioex) {
      talk("write to file failed: " + ioex);
    }
  }
}
