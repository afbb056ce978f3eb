/*
 * Keeps per-section autobleach correction data for one color channel of a Biorad image stack:
 * depth, the section each pre-scan maps to, a boost factor that undoes bleaching, and control
 * brightness. The constructor asks BioradFile for a fixed-width text header and parses it, or
 * falls back to an identity setup if there is none; for a 164-section stack, initBleachCorrection
 * lays out the pre-scan scheme instead. Bleach factors come from a two-rate exponential model
 * whose rates are exchanged with the channel's ShowLUT display. GainBleachCorrectionLUT_ForSect
 * turns the gain-curve fit and one section's boost factor into a lookup table, and writeHeaderData
 * writes the same fields in the layout parseHeader reads back.
 */
package cyvitix;

import java.awt.FileDialog;
import java.io.IOException;
import java.io.RandomAccessFile;

import javax.swing.JFrame;

// The data read from file and configurations manipulated to study, tune, and correct autobleach
// The routines here deal ONLY with pre-scan images and normalized gain curve functions
//   boolean ifGainCurveCorrected_bleachCorrected_stack   ---  true indicates that the
//       stack has been set up for those corrections.

public class BioradStackConfig extends JFrame {
     double depth[];      // Current estimate of transverse location in microns
  double controlBrightness[]; // the average brightness in the dim core region to 0.2
                               // times the standard deviation of the brightness in the
                               //  core boundary region.
  double boostFacToUnBleach[];  // the factor everything must be multiplied by to uncompensate
                                 // for bleaching:  boost it, i.e. multiply it by this number
  int mapsto[];                // section-dependent mapping of nuclear center 
                              // (recorded at isect == mapsto[isect]
  int dimThresh[];            // dim threshold for core determination
  int nsects = 164;           // number of sections; replaced by the file's count
  /**
   * The concentration that unGain maps to pixel value 255; unGain divides by it, so it must not be
   * zero.
   */
  double concentrationMappedTo255 = 0.1;
  /**
   * lambda1, lambda2 and fastrat are the per-scan bleach rates and the fast fraction used by
   * preBleach.
   */
  double lambda1 = 0.0;
  double lambda2 = 0.0;
  double fastrat = 0.1;
  Stringer ringer;
  /**
   * Four fit coefficients are written to and read from the header, but unGain uses only the first
   * three.
   */
  double gainCurveFitCoeffs[] = {-0.0, 0.0, 0.0, 0.0};
  int ifRGB=0;// 0=red; 1=green; 2=blue; 

  boolean ifGainCurveCorrected_bleachCorrected_stack = false;
  /**
   * Byte width of every header line, including the newline that lineAdvance puts in its last byte;
   * parseHeader steps through the buffer by this width.
   */
  int stdlen = 120; 
  /**
   * Sections below this index are pre-scans; real data sections start here.
   */
  int firstRealSection = 28;
    // the datafile.  These are read out upon opening the gmo file
    // very early on in the processing.
  byte theLines[] = null;
  /**
   * Byte offset of the current line in theLines, advanced by stdlen per line.
   */
  int startOfNextLine = 0;
  int lineNumber = 0;
  /**
   * Indexed by LUT mode 0, 1 or 2 to title the table shown in the LUT display.
   */
  String titles[] = { "Raw data used as is",
            "UnGainCurve transformation",
            "UnGain/UnBleach correction"};
   /**
    * Delegates to the display panel, passing this config so the panel can use its section data.
    */
   public void blotOutHoles(byte ras[], int ncols, int nrows, int nsect) {
      picJPanel.blotOutHoles(this, ras, ncols, nrows, nsect);
   }
   public double getZHeightFromSectNum(int sectnum) {
      // No range clamp: sectnum must lie in 0..nsects-1.
      return depth[sectnum];
   }
    
   /**
    * Drops references to the arrays and peer objects; the object is unusable afterwards.
    */
   public void sepuku() {
      depth = null;
      controlBrightness = null;
      boostFacToUnBleach = null;
      mapsto = null;
      dimThresh = null;
      ringer = null;
      picJPanel = null;
      myBioradFile = null;
   } 
  // other interfacing
   ShowPicJPanel picJPanel = null;
   BioradFile myBioradFile = null;
   ShowLUT showMyLUT = null;

   /**
    * Smooths the first firstRealSection pre-scan boost factors npass times with a three-point
    * moving average, endpoints held fixed. It then puts each smoothed value at the section that
    * pre-scan maps to and fills the real sections between those by linear interpolation.
    */
   public void lowPassBoostFacs(int npass) {
     double smth[] = new double[firstRealSection];
     double smooth[] = new double[firstRealSection];
     int i;
     for (i=0; i < firstRealSection; i++) 
        smooth[i] = boostFacToUnBleach[i];
     for (int jpass=0; jpass < npass; jpass++) {
        for (i=1; i < firstRealSection-1; i++) {
           smth[i] = (smooth[i-1] + smooth[i] + smooth[i+1])/3.0;
        }
         smth[0] = smooth[0];
         smth[firstRealSection-1] = smooth[firstRealSection-1];
         // Swap buffers so smooth always holds the latest pass and the next pass reads it.
         double temp[] = smth;
         smth = smooth;
         smooth = temp;
     }
     for (i= firstRealSection;  i < nsects; i++) 
        boostFacToUnBleach[i] = -1.0;
     for (i=0; i < firstRealSection; i++) 
         boostFacToUnBleach[mapsto[i]] = smooth[i];
     // now fill in with line segments
     for (i= firstRealSection;  i < nsects; i++) if ( boostFacToUnBleach[i] < 0) {
         // The section just before i always has a factor by now, either placed or filled on an
         // earlier step.
         double prevFac = boostFacToUnBleach[i-1];
         int j;
         for (j = i+1;  // find the next section that already has a boost factor
                (j < nsects  &&      boostFacToUnBleach[j] < 0.0); j++) ;
         if (j == nsects) 
            boostFacToUnBleach[i] = prevFac;
         else  {  // line connects prevFac being {j-i of them}
                 //  averaged with the other boost factor of count
             boostFacToUnBleach[i] = ((j-i)*prevFac + boostFacToUnBleach[j] )/(j-i + 1.0);
         }
     }
   }
  /**
   * Array sizes come from the file's frame count. The header is parsed before showMyLUT is chosen,
   * so the setLambdas call inside parseHeader has no display to reach yet; init pushes the values
   * afterwards.
   */
  public BioradStackConfig(int ifRGB, ShowPicJPanel picJPanel, BioradFile bioradfile) {
      this.ifRGB  = ifRGB;
      myBioradFile = bioradfile; // keep a pointer 
      this.picJPanel = picJPanel;
      nsects =  myBioradFile.numJFrames;
      ifGainCurveCorrected_bleachCorrected_stack = false;
      depth = new double[nsects];
      controlBrightness  = new double[nsects]; // the average brightness in the dim core region to 0.2
      boostFacToUnBleach  = new double[nsects];  // the factor everything must be multiplied by to uncompensate
      dimThresh  = new int[nsects];
      mapsto  = new int[nsects];
      ringer = new Stringer();
        // read the header file from file and load into data
      theLines = myBioradFile.readGmoHeader();
      // A missing header or a missing magic line leaves the identity mapping from nullSetup.
      if ( theLines == null || ! parseHeader()) 
         nullSetup();
    // pick the LUT display of this channel
    switch (ifRGB) {
      case 0:
         // Any ifRGB other than 0, 1 or 2 leaves showMyLUT null, and later LUT calls need it.
         showMyLUT = picJPanel.parent.exhibitRedChanLUT;
         break;
      case 1:
         showMyLUT = picJPanel.parent.exhibitGreenChanLUT;
         break;
      case 2:
         showMyLUT = picJPanel.parent.exhibitBlueChanLUT;
         break;
    }
  }
   
   /**
    * Call after construction to hand the parsed rates and gain fit to the channel's LUT display.
    */
   public void init() {
     setLambdas();
     showMyLUT.setNewGainCurveFit(concentrationMappedTo255,
      gainCurveFitCoeffs, false);
   }  
   private void setLambdas() {
     // Does nothing until a display has been chosen.
     if (showMyLUT != null) {
        showMyLUT.setLambdas(lambda1, lambda2, fastrat, concentrationMappedTo255);
     }
   }
   private void getLambdas() {
     if (showMyLUT != null) {
        showMyLUT.getLambdas();
     }
   }
   public void finalize() {
   }
 // private helpful routines
 
  // nextLine is here only to simplify code.  It amounts to incrementing a counter
  // after grabbing a string of appropriate length, rather than rewriting the
  // same 3 lines over and over.
   private String  nextLine() {  startOfNextLine += stdlen;
      lineNumber++;
      // The deprecated byte-to-String constructor with high byte 0 turns each byte into one char.
      String stg = new String(theLines, 0, startOfNextLine, stdlen);
      return  stg;
   }
    // reads the header laid out by writeHeaderData
   private boolean parseHeader() {  int nlines = 15 + nsects;
     startOfNextLine = 0;
     lineNumber = 0;
     String stg = new String(theLines, 0, startOfNextLine, stdlen);
     // Only the first stdlen bytes are searched for the magic text.
     if (stg.indexOf( magicNumber) < 0) {
        talk("There is no autobleach correction header in this BioradFile");
        return false;
     }
    // it seems likely there is a header here... because the magic number is found 
    stg = nextLine();
    // A written value of +1 means set up and -1 means not.
    ifGainCurveCorrected_bleachCorrected_stack = 
           (parseDoubles(1, startOfNextLine, 16)[0] > 0);
    stg = nextLine();
    // Coefficient fields are 20 characters wide; all other fields are 16.
    gainCurveFitCoeffs = parseDoubles(4, startOfNextLine, 20);
    stg = nextLine();
     concentrationMappedTo255 = parseDoubles(1, startOfNextLine, 16)[0];
    stg = nextLine();
    double tmp[] = parseDoubles(3, startOfNextLine, 16);
         lambda1 = tmp[0];
         lambda2 = tmp[1];
         fastrat = tmp[2];
        talk("Just read in lambda1="+lambda1+", lambda2="+lambda2+
                              ", fastrat="+fastrat);
         setLambdas();
    stg = nextLine();
         firstRealSection = (int) parseDoubles(1, startOfNextLine, 16)[0];
    stg = nextLine();
         // nsects is replaced by the count stored in the header.
         nsects = (int) parseDoubles(1, startOfNextLine, 16)[0];
    // Skip the eight lines of filler and column titles.
    stg = nextLine();
    stg = nextLine();
    stg = nextLine();
    stg = nextLine();
    stg = nextLine();
    stg = nextLine();
    stg = nextLine();
    stg = nextLine(); // last junk header line
    for (int i=0; i < nsects; i++) {
      stg = nextLine();
       // Row fields are section number, depth, mapsto, boost factor, control brightness, a derived
       // denominator that is not read back, and dimThresh.
       tmp = parseDoubles(7, startOfNextLine, 16);
      // A mismatch is only reported; values still go to index i.
      if (i != (int) tmp[0]) 
        talk("when i="+i+", the section number I read was "+(int)tmp[0]);
      depth[i]             = tmp[1];
      mapsto[i]      = (int) tmp[2];
      boostFacToUnBleach[i]  = tmp[3];
      controlBrightness[i]   = tmp[4];
      dimThresh[i]         = (int) tmp[6];
    }
    return true;
  }
     // the field starts properly after seven characters
  private double[] parseDoubles(int howMany, int offset, int fieldLength) {
      double retn[] = new double[howMany];
      // Skips the line label written by lineHead.
      offset += 7;
      for (int i=0; i < howMany; i++) {
        String oneNum = new String(theLines, 0, offset, fieldLength);
        offset += fieldLength;
        retn[i] = myDoubleParser(oneNum);
      }
      return retn;
  }
  /**
   * Skips leading characters until a sign, point or digit. Once past that start, only digits and
   * the first point count and other characters are ignored. For " -12.5 " it skips the spaces,
   * sets the sign, builds 1 then 12, adds 0.5 after the point and returns -12.5. A string with no
   * number character returns -1.0.
   */
  private double myDoubleParser(String stg) {  int at = 0;
    int iwh = -1;
    boolean ifNeg = false, ifPastPoint = false;
    int lenstg = stg.length();
    double val = 0.0;
    double base=0.1;
    for (; at < lenstg; at++)
          if (0 <= (iwh = isPartOfNumber(stg.charAt(at)))) 
             break;
    if (at >= lenstg) {
       talk("OOPs this string <"+stg+"> gave a bad number conversion");
       return -1.0;
    }
    switch (iwh) {
      // A leading point falls through to share the skip with a plus sign.
      case 10: ifPastPoint = true;
      case 11: at++;
            break;
      case 12:    ifNeg = true;  
              at++;
              break;
    }
    while (at < lenstg) {
       switch (iwh = isPartOfNumber(stg.charAt(at))) {
              case 0: case 1: case 2: case 3: case 4: case 5: case 6: case 7: case 8: case 9:
                if (ifPastPoint) {
                   val += base*iwh;
                   base /= 10.0;
                }
                else {
                   val = 10.0*val + iwh;
                }
                break;
              case 10: ifPastPoint = true;
              default: break;
       }
       at++;
    }
    if (ifNeg) return -val;
    else       return val;
  }
  /**
   * Returns 0-9 for digits, 10 for a point, 11 for plus, 12 for minus and -1 for anything else.
   */
  private int isPartOfNumber(char achar) { 
      if (achar == '-') return 12;
      if (achar == '+') return 11;
      if (achar == '.') return 10;
      if (achar == '0') return 0;
      if (achar == '1') return 1;
      if (achar == '2') return 2;
      if (achar == '3') return 3;
      if (achar == '4') return 4;
      if (achar == '5') return 5;
      if (achar == '6') return 6;
      if (achar == '7') return 7;
      if (achar == '8') return 8;
      if (achar == '9') return 9;
      return -1;
  }
  /**
   * Identity setup with no pre-scans: each section maps to itself, boost is 1, and depth is i*0.2
   * rounded to one decimal (i=7 gives 1.4). A control brightness of -1 marks sections with no
   * control value.
   */
  private void nullSetup() {
    firstRealSection = 0;
    for (int i=0; i < nsects; i++) {
        mapsto[i] = i;
        boostFacToUnBleach[i] = 1.0;
        depth[i] = 0.1*Math.round(10.0*i*0.2);
        controlBrightness[i] = -1.0;
        dimThresh[i] = 0;
    }
    ifGainCurveCorrected_bleachCorrected_stack = false;
  }
   /**
    * Sets each pre-scan boost to the inverse of its modeled remaining brightness; scan 0 always
    * gets 1.
    */
   public void bleachCorrectPreScanSections() {
     getLambdas();
     for (int i=0;  i < firstRealSection;  i++)
         boostFacToUnBleach[i] = 1.0/preBleach(i); 
   }

   /**
    * Recognizes only a 164-section stack, whose first 28 sections are pre-scans. Pre-scan i is
    * mapped to section 28+5i, so pre-scan 0 maps to 28 and pre-scan 27 to 163. Any other count
    * gets nullSetup and returns false. Section 0's LUT is rebuilt and sent to the display in
    * either case.
    */
   public boolean initBleachCorrection() {  
    if (ifGainCurveCorrected_bleachCorrected_stack) {
        talk("This feature was already initiated. ");
        return true;
    }
     talk("Initiated auto bleach correction... nsects="+nsects);
    
    switch (nsects) {
      case 164: 
        firstRealSection = 28;
          int i;
          for (i=0; i < firstRealSection; i++)  {
            mapsto[i] = 28 + i*5;
            boostFacToUnBleach[i] = 1.0;
            depth[i] = i;
            controlBrightness[i] = -1.0;
          }
          for (i=firstRealSection; i < nsects; i++) {
             // Real sections are spaced 0.2 apart from section 28, so section 33 has depth 1.0.
             depth[i] = 0.1*Math.round(10.0*(i - 28)*0.2);           
             controlBrightness[i] = 0.0;
             mapsto[i] = i;
             boostFacToUnBleach[i] = 1.0;
          }
          ifGainCurveCorrected_bleachCorrected_stack = true;
          getLambdas();
	  break;
       default:
          nullSetup();
    }
    
    if (ifGainCurveCorrected_bleachCorrected_stack) {
     setLambdas();
    // look at what the settings say now
      printHeaderData(); 
    }
    GainBleachCorrectionLUT_ForSect(0);
    return ifGainCurveCorrected_bleachCorrected_stack;
  }
 // maps section isect to the section holding its wandering core boundary,
 //  when the stack has been set up for those corrections
  public int takeWanderingCoreBoundaryFromSection(int isect) {
     // Until set up, each section is its own source.
     if (! ifGainCurveCorrected_bleachCorrected_stack)
         return isect;
     // Out-of-range sections are clamped to the first or last section.
     if (isect < 0) isect = 0;
     if (isect >= nsects) isect = nsects-1;
     return mapsto[isect];
  }
  /**
   * For a real section, finds the pre-scan whose mapped section is nearest. With mapsto 28+5i,
   * section 40 is 2 from pre-scan 2 (38) and 3 from pre-scan 3 (43), so it returns 2. Ties keep
   * the lower pre-scan because the test is strict.
   */
  public int closestSectMappedToMe(int isect) {
    if (isect < firstRealSection  // the firstRealSection is where the control regions are
           || 
        ! ifGainCurveCorrected_bleachCorrected_stack ) return isect;  // no auto bleach data
        int imt = 0, dist=10000;
        for (int i=0; i < firstRealSection; i++) {
           int j = isect - takeWanderingCoreBoundaryFromSection(i);
           if (j < 0) j = -j; // an absolute distance
           if (j < dist) {
              dist = j;
              imt = i;
           }
        }
        return imt;
  }
  /**
   * Builds a 384-byte table in which raw pixel p is stored at its signed byte value plus 256.
   * Pixel 5 goes to index 261 and pixel 200 (byte -56) goes to index 200, so a caller can index
   * with a signed byte plus 256 without masking. temp holds the same values as 0..255 ints for the
   * display.
   */
  public byte[] GainBleachCorrectionLUT_ForSect(int isect) {
    int temp[] = new int[256];
    byte LUT[] = new byte[384];
    int k, mode = showMyLUT.modeLUT;
    // Mode 2 needs the bleach setup, so it drops back to the gain curve alone.
    if (mode == 2 && ! ifGainCurveCorrected_bleachCorrected_stack) mode = 1;

    getLambdas();
    int pix;
    switch (mode) {
       case 0: for (int i=0; i < 256; i++) {
                 if (i < 128) k = 256+i;
                 else         k = i;
                 temp[i] = i;
                 LUT[k] = (byte) i; 
               }
               break;  
      case 1: 
               for (int i=0; i < 256; i++) {
                 if (i < 128) k = 256+i;
                 else         k = i;
                 LUT[k] = showMyLUT.gainCurveLUT[k];
                 // Convert the signed byte back to 0..255 for temp.
                 if ((pix = LUT[k]) < 0) pix += 256;
                 temp[i] = pix;
               }
               break;
      case 2: 
               LUT = new byte[384];
               for (int i=0; i < 256; i++) {
                 if (i < 128) k = 256+i;
                 else         k = i;
                 // Adding 0.499 rounds to nearest; with boost 1.2 and unGain 102, 122.4 becomes
                 // 122 before the clamp to 0..255.
                 pix = (int) (0.499+       
                        boostFacToUnBleach[isect]*unGain(i) );
                 if (pix < 0)  pix = 0;
                 if (pix > 255) pix = 255;
                 temp[i] = pix;
                 LUT[k] = (byte) pix; 
               }
    }
    switch (ifRGB) {
       case 0: showMyLUT.acceptNextLUT(temp, "Red channel's LUT", titles[mode]);
               break;
       case 1: showMyLUT.acceptNextLUT(temp, "Green channel's LUT", titles[mode]);
               break;
       case 2: showMyLUT.acceptNextLUT(temp,"Blue channel's LUT", titles[mode]);
               break;
     }
     return LUT;
   }
    /**
     * Evaluates the quadratic fit at pix and scales it so concentrationMappedTo255 becomes 255:
     * with coefficients {0, 0.0004, 0} and concentration 0.1, pix 100 gives 255*0.04/0.1 = 102.
     */
    double unGain(int pix) {  
       return 255.0*(
         gainCurveFitCoeffs[0]+pix*
           (gainCurveFitCoeffs[1]+pix*gainCurveFitCoeffs[2])
      )/concentrationMappedTo255;
    }
  // ---------------------------------------------------------
   public double preBleach(int scanNumber) {
           getLambdas();
           return    (1.0 - fastrat)*Math.pow((1.0-lambda1), scanNumber)
                       + fastrat*Math.pow((1.0-lambda2), scanNumber);
   }
 
   private static void talk(String stg) {
     System.out.println(stg);
   }
   private void lineAdvance(boolean iftalk, String stg) {
     // The deprecated getBytes copies the low byte of the first stdlen chars, so stg must have at
     // least stdlen chars.
     stg.getBytes(0, stdlen,theLines, startOfNextLine); 
     startOfNextLine += stdlen;
     // Overwrites the last byte so each record ends in a newline and stays exactly stdlen bytes
     // long.
     theLines[startOfNextLine-1] = (byte) '\n';
     if (iftalk) talk(stg);
   }
  String magicNumber = "j doe modified this biorad picture     <-- the magic number";

   /**
    * Builds the line label; parseDoubles skips seven characters for it, which matches when the
    * label is padded to five.
    */
   private String lineHead() {  String stg = "L"+lineNumber;
     stg = ringer.padToLength(5, stg);
     lineNumber++;
     return stg + "| ";
   }
   public void writeHeaderDataToDiskFile() {
      writeHeaderData(false);
   }
   public void printHeaderData() {
      writeHeaderData(true);
   }
   /**
    * Rebuilds the whole header in a new buffer: 15 descriptive lines plus one per section, within
    * the (20+nsects) lines allocated. Columns follow the order parseHeader reads. In file mode it
    * asks for a path and writes the bytes used. Either way the buffer is released afterwards, so
    * parse any file header before calling this.
    */
   public void writeHeaderData(boolean iftalk) {int maxBytes = (20+nsects)*stdlen;
     theLines = new byte[maxBytes];
     getLambdas();
     startOfNextLine = 0;
               // descriptive header
     lineAdvance(iftalk, ringer.padToLength(stdlen, magicNumber) );
     // Labels of the lines after the magic text start at L1.
     lineNumber = 1;
     int kto = ifGainCurveCorrected_bleachCorrected_stack ? 1 : -1;
     String stg = ringer.appendNumber(lineHead(), kto, 16);
     lineAdvance(iftalk, ringer.padToLength(stdlen,
                 stg + " gainCurveCorrected_bleachCorrected_stack"+
                       " <--- +1 says this is ready for those corrections") );
     stg = ringer.appendNumber(lineHead(), gainCurveFitCoeffs[0], 16, 20, true);
     stg = ringer.appendNumber(stg,   gainCurveFitCoeffs[1], 16, 20, true);
     stg = ringer.appendNumber(stg,   gainCurveFitCoeffs[2], 16, 20, true);
     stg = ringer.appendNumber(stg,   gainCurveFitCoeffs[3], 16, 20, true);
     stg = stg +         " =invGainCurveCoeffs";
     lineAdvance(iftalk, ringer.padToLength(stdlen, stg) );
     stg =             ringer.appendNumber(lineHead(),    concentrationMappedTo255, 6, 16);
     stg = stg + "      <-- concentration mapped to pixelBrightness 255";
     lineAdvance(iftalk, ringer.padToLength(stdlen,  stg) );
     talk("What's going on? lambda1="+lambda1+", lambda2="+lambda2+
                              ", fastrat="+fastrat);
     stg = ringer.appendNumber(lineHead(), lambda1, 8, 16);
     stg = ringer.appendNumber(stg, lambda2, 8, 16);
     stg =       ringer.appendNumber(stg, fastrat, 8, 16) +
                             "       <--- lambda1, lambda2, fastrat";
     lineAdvance(iftalk, ringer.padToLength(stdlen, stg));
    stg = ringer.appendNumber(lineHead(), firstRealSection, 16)+
                  "     <--- first of the real data sections.";
    lineAdvance(iftalk, ringer.padToLength(stdlen, stg));
    stg = ringer.appendNumber(lineHead(), nsects, 16)+
                  "     <--- total number of data sections.";
    lineAdvance(iftalk, ringer.padToLength(stdlen, stg));
    lineAdvance(iftalk, ringer.padToLength(stdlen, lineHead()+
                            "0 0 0 0 0 0         <--- something I forgot to include up front"));
    lineAdvance(iftalk, ringer.padToLength(stdlen, lineHead()+
                            "1 1 1 1 1 1         <--- something I forgot to include up front"));
    lineAdvance(iftalk, ringer.padToLength(stdlen, lineHead()+
                            "2 2 2 2 2 2         <--- something I forgot to include up front"));
    lineAdvance(iftalk, ringer.padToLength(stdlen, lineHead()+
                            "3 3 3 3 3 3         <--- something I forgot to include up front"));
    lineAdvance(iftalk, ringer.padToLength(stdlen, lineHead()+
                            "4 4 4 4 4 4         <--- something I forgot to include up front"));
    lineAdvance(iftalk, ringer.padToLength(stdlen, lineHead()
                            + "raw section     depth in        map to          boost           Gain-corrected/avg in            "));
    lineAdvance(iftalk, ringer.padToLength(stdlen, lineHead()
                            + "number          microns         section         factor to       avg in control/pre-scan          "));
    lineAdvance(iftalk, ringer.padToLength(stdlen, lineHead()
                            + "                                number          un-bleach               region/region   dimThresh"));
    double denominator;
    int kfrom;
    for (int i=0; i < nsects; i++) {
           stg = ringer.appendNumber( lineHead(), i, 16);
           stg = ringer.appendNumber( stg,  depth[i], 1, 16);
           stg = ringer.appendNumber(  stg,  mapsto[i], 16);
           stg = ringer.appendNumber( stg,  boostFacToUnBleach[i], 6, 16);
           stg = ringer.appendNumber( stg,  controlBrightness[i], 6, 16);
            kfrom = closestSectMappedToMe(i); // the closest pre-scan section
            kto = takeWanderingCoreBoundaryFromSection(i); // the closest wandering core region
           // Shows -1 when a section maps elsewhere, and otherwise the control brightness of its
           // nearest pre-scan.
           denominator = (kto != i)? -1.D: controlBrightness[kfrom];
           stg =  ringer.appendNumber( stg,  denominator, 6, 16);
           stg = ringer.appendNumber( stg,  dimThresh[i], 16);
           lineAdvance(iftalk, ringer.padToLength(stdlen, stg));
    }
           if (iftalk == false) {
      RandomAccessFile outfile = 
               BioradStackConfig.openWritingFile(this, "specify header file name");
            if ( outfile != null ){ 
             try {
               outfile.write(theLines, 0, startOfNextLine);
             }
             catch ( IOException exc ) {
              talk( "Trouble writing or closing the file:" + exc );
            }
             finally {
               try { outfile.close(); }
               catch ( IOException exc ) { talk( "Trouble writing or closing the file:" + exc ); }
             }
            } else talk("Something went wrong");
   
            outfile = null;
          }
             // garbage collect
            theLines = null;
           startOfNextLine = 0;
    
  }
    /**
     * Shows a modal save dialog and returns null if it is cancelled or the file cannot be opened.
     * Otherwise the file is emptied and positioned at its start, so an older, longer file leaves
     * no stale bytes. The caller must close it.
     */
    static RandomAccessFile openWritingFile(JFrame theJFrame, String prompt) {
        FileDialog getFileToWrite =  new FileDialog(theJFrame,
             prompt, FileDialog.SAVE);
    
        getFileToWrite.show();
    
      String filename =  getFileToWrite.getDirectory() + "/" + getFileToWrite.getFile();
      if ( getFileToWrite.getFile() == null ) return null;
    
          // open the chosen file for writing
      RandomAccessFile outfile;
      try {
        outfile = new RandomAccessFile( filename, "rw");
      }
      catch (IOException exc) {
        talk("openWritingFile("+prompt+") failed");
        return null;
      }
      // A failure to truncate is ignored and the open file is still returned.
      try { outfile.setLength(0); outfile.seek(0);
      }
      catch ( IOException e) {
      }
      return outfile;
  }
}
