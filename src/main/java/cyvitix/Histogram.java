/*
 * Computes and shows per-channel statistics of the pixels inside a HistogramBox over the sections
 * zmin..zmax. These are whole histograms, histograms summed over sections, transect profiles,
 * per-section totals and means, core statistics with a brightness cut, or bleach boosts; type 7
 * hands the whole display to CallibrationStats instead. copyDataFrom takes a snapshot of the Stats
 * settings and box, then fills hsts, profs and perSect through computeHistograms, and
 * drawHistograms and tellLocation read what those arrays hold. writeToDisk and readFromDisk keep
 * the settings in one fixed order, and writeZCoreToDisk lists perSect alongside each section's
 * boxes.
 */
package cyvitix;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The window the statistics panel makes: histograms, transect profiles, per-section totals, Z-core
 * and bleach statistics of the region in myBox, or the calibration display (type 7). It also
 * carries the Stats settings to and from a stats file.
 */
class Histogram  extends JFrame
    implements  ActionListener, WindowListener
    {
   boolean ifDiskReadWorked = false;
   String redFilename, greenFilename, blueFilename, myDiskName;
   HistogramBox myBox;
   /**
    * colorChoice 1, 2 or 3 picks red, green or blue alone, and 4 picks all three; the three
    * thresholds are the per-channel dims used whenever the core boxes don't wander.
    */
   int zmin, zmax, Rthresh, Gthresh, Bthresh, colorChoice, histogramType;
   // The Stats settings when the histogram was made; adoptNewHistogram puts them back.
   int ST_curJFrame, ST_width, ST_blur;
   boolean ST_ifBoxIsVisible, ST_ifInnerBoxValid, ST_ifTransectLineVisible;
   double ST_enlargeRatio, ST_shrinkRatio;
   /**
    * Full height of the per-section plot: a value equal to scale reaches the top row; it is also
    * passed to the profile drawing.
    */
   int scale;
   /**
    * Turns a profile position into micrometres in tellLocation, e.g. 100 pixels at 2 per
    * micrometre reads as 50 um.
    */
   double pixelsPerMicrometer;
   Font myFont = new Font("Helvetica", Font.PLAIN, 12);
   /**
    * Canvas size; computeHistograms or the type 7 branch of copyDataFrom replaces these defaults.
    */
   int width = 256, height = 256;
   /**
    * When true, the per-section marks are drawn in black instead of the channel's colour.
    */
   boolean ifMonochrome = false;
   HistogramCanvas canvas;
   Stats statsJPanel;

   static final Color[] crayons = {Color.red, Color.green, Color.blue};
   static final String[] chanNames = {"red", "green", "blue"};
   /** Indexed by channel 0..2; null for a channel not chosen. */
   OneHistogram[] hsts = new OneHistogram[3];
   /**
    * Made only for types 4 and 5, so a non-null entry is what marks a profile type elsewhere.
    */
   OneProfile[] profs = new OneProfile[3];
   /**
    * perSect[channel][section-zmin] holds {pixels kept, their mean, their total, dimmest value
    * kept, box area} for types 2, 6 and 8-10, and the profile for type 5.
    */
   double[][][] perSect;
   int dx = 1;     // plot columns per section
   /**
    * Non-null only for type 7, and then it takes over drawing and mouse clicks.
    */
   CallibrationStats calStats = null;
   JLabel report;

   /** "read stats file": reads a saved file into a Histogram that is not shown. */
   public Histogram(Stats st)
      {
      statsJPanel = st;
      // readFromDisk ends by reading the box's own settings into myBox, so the box has to exist
      // before the file is read.
      myBox = new HistogramBox(st.picJPanel, st);
      new ArchiveMarks().readHistogram(this);
      }

   public Histogram(int histogramType, int zmin, int zmax, int colorChoice,
      int Rthresh, int Gthresh, int Bthresh, int scale, double pixelsPerMicrometer,
      Stats st, String redfn, String greenfn, String bluefn, String hstName)
      {
      super("histogram");
      this.histogramType = histogramType;
      this.zmin = zmin;
      this.zmax = zmax;
      this.colorChoice = colorChoice;
      this.Rthresh = Rthresh;
      this.Gthresh = Gthresh;
      this.Bthresh = Bthresh;
      this.scale = scale;
      this.pixelsPerMicrometer = pixelsPerMicrometer;
      statsJPanel = st;
      // Without names from a stats file, the histogram is of the stacks now shown.
      redFilename   = (redfn   == null) ? st.picJPanel.redFilename   : redfn;
      greenFilename = (greenfn == null) ? st.picJPanel.greenFilename : greenfn;
      blueFilename  = (bluefn  == null) ? st.picJPanel.blueFilename  : bluefn;
      myDiskName = hstName;
      myBox = new HistogramBox(st.picJPanel, st);

      WidgetMaker wmk = new WidgetMaker(this);
      canvas = new HistogramCanvas(this);
      JPanel pan = new JPanel();
      pan.setLayout(new GridLayout(1,0));
      // actionPerformed matches these button labels as its commands.
      pan.add(wmk.makeAJButton("save stats file"));
      if(histogramType == 7) pan.add(wmk.makeAJButton("overlay another curve set"));
      // The Z-core button is offered for type 6 and every type above it except the calibration
      // type 7.
      if(histogramType >= 6 && histogramType != 7) pan.add(wmk.makeAJButton("write Z-core file"));
      // Filled by tellLocation with the numbers under the pointer.
      report = wmk.makeAJLabel(" ");
      pan.add(report);
      getContentPane().setLayout(new BorderLayout());
      getContentPane().add("Center", canvas);
      getContentPane().add("South", pan);
      addWindowListener(this);
      }

   /** Type 7: the full statistics of calibration data pictures. */
   public Histogram(Stats st, double pixelsPerMicrometer, String hstName)
      {
      // The calibration display takes every setting straight from Stats and uses the stacks now
      // shown.
      this(7, st.zmin, st.zmax, st.colorChoice, st.Rthresh, st.Gthresh, st.Bthresh, st.scale,
         pixelsPerMicrometer, st, null, null, null, hstName);
      }

   /** The mirror of Stats.adoptNewHistogram; then computes and shows the result. */
   public void copyDataFrom(Stats st)
      {
      // The shown section is kept so the box can be set back to it after computeHistograms and
      // writeZCoreToDisk step through every section.
      ST_curJFrame = BioradCanvas.curJFrame;
      ST_ifBoxIsVisible = st.ifBoxIsVisible;
      ST_ifInnerBoxValid = st.ifInnerBoxValid;
      ST_ifTransectLineVisible = st.ifTransectLineVisible;
      ST_enlargeRatio = st.enlargeRatio;
      ST_shrinkRatio = st.shrinkRatio;
      ST_width = st.tranwidth;
      ST_blur = st.tranblur;
      st.myBox.transferDataTo(myBox);
      // The copied pixel list can predate the last move of a box, so it is rebuilt.
      myBox.bndChg("Histogram.copyDataFrom");
      // Type 7 skips computeHistograms, so hsts, profs and perSect stay null and tellLocation
      // reports nothing.
      if(histogramType == 7)
         {
         calStats = new CallibrationStats(this, myBox, null);
         width = 1300;
         height = 600;
         }
      else computeHistograms();
      // rescale takes the height before the width.
      canvas.rescale(height, width);
      pack();
      setVisible(true);
      }

   private void computeHistograms()
      {
      // Sections are counted inclusively, e.g. zmin 1 and zmax 2 give 2.
      int nz = zmax-zmin+1;
      int nshown = 0;
      // Rows of channels that are not chosen stay null; each chosen row gets one array per section
      // in the loop below.
      perSect = new double[3][nz][];
      for(int c=0; c<3; c++)
         {
         // With colorChoice 3, for instance, only c = 2 (blue) passes.
         if(colorChoice != 4 && colorChoice != c+1) continue;
         // The last argument steps by 140 for each channel shown, like the text columns
         // drawHistograms writes at 2+140*n.
         hsts[c] = new OneHistogram(myBox, 0, crayons[c], 2+140*nshown);
         if(histogramType == 4 || histogramType == 5)
            profs[c] = new OneProfile(myBox, 0, crayons[c], 10+140*nshown);
         nshown++;
         }
      // Per-channel total of every section's histogram; only type 3 uses it.
      int[][] sum = new int[3][256];
      for(int k=0; k<nz; k++)
         {
         // With wandering core boxes each section has its own boxes and RGB dims.
         myBox.setSection(zmin+k);
         myBox.resetVoxPointers();
         int[] dims = myBox.ifCoreBoxesWander ? myBox.outerBoundary.RGBdims
            : new int[]{Rthresh, Gthresh, Bthresh};
         for(int c=0; c<3; c++)
            {
            if(hsts[c] == null) continue;
            // A channel with no data is read as an all-zero picture, so every box pixel counts at
            // value 0.
            byte[] ras = statsJPanel.picJPanel.curStack.getOneByteChan(zmin+k, c);
            if(ras == null) ras = new byte[ShowPicJPanel.fullWidth*ShowPicJPanel.fullHeight];
            // The threshold is set before each section's histogram is made, because wandering
            // boxes give each section its own dims.
            hsts[c].thresh = dims[c];
            hsts[c].makeNewHistogram(ras);
            int[] h = hsts[c].getRawHST();
            for(int i=0; i<256; i++) sum[c][i] += h[i];
            if(profs[c] != null)
               {
               profs[c].thresh = dims[c];
               profs[c].makeNewProfile(ras);
               // perSect keeps each section's profile for type 5, while profs[c] is left holding
               // the last section's.
               perSect[c][k] = new double[profs[c].npts];
               for(int i=0; i<profs[c].npts; i++) perSect[c][k][i] = profs[c].prof[i];
               }
            else perSect[c][k] = coreStats(h, dims[c], histogramType == 8 || histogramType == 10);
            }
         }
      // The loop leaves the box at section zmax, so it is set back to the section that was shown.
      myBox.setSection(ST_curJFrame);
      // The plot columns per section fill 256 pixels, e.g. 4 sections give 64 each; 300 sections
      // give 0, which is raised to 1.
      dx = Math.max(1, 256/nz);
      // Wide enough for the plot and for 140 pixels of text per channel, e.g. 3 channels and 4
      // sections give max(256, 420, 256) = 420.
      width = Math.max(256, Math.max(140*nshown, nz*dx));
      // The 256-row plot, plus one 15-pixel text line per section and three spare lines.
      height = 256 + 15*(nz+3);
      for(int c=0; c<3; c++)
         {
         if(hsts[c] == null) continue;
         if(histogramType == 3)
            {
            // Type 3 overwrites the last section's histogram with the sum over all sections, e.g.
            // green at 10, 20, 30 and 40 in four sections of 65536 pixels puts 65536 in each of
            // those bins.
            System.arraycopy(sum[c], 0, hsts[c].getRawHST(), 0, 256);
            hsts[c].hasHistogramChanged = true;
            }
         if(profs[c] != null) width = Math.max(width, profs[c].npts);
         }
      // Type 5 stacks one curve per section, each dx lower than the next, so it needs nz*dx more
      // rows.
      if(histogramType == 1 || histogramType == 3 || histogramType == 4) height = 256 + 15*16;
      if(histogramType == 5) height = 256 + nz*dx + 15*10;
      }

   /**
    * {pixels kept, their mean, their total, dimmest value kept, box area}: the pixels below dim
    * are discarded, or with ifPercent the dim % dimmest ones (whole bins, from the dim end).
    */
   private double[] coreStats(int[] h, int dim, boolean ifPercent)
      {
      // Without a percentage, bins dim..255 are kept, e.g. dim 2 drops bins 0 and 1.
      int cut = dim;
      double area = myBox.NPixInHistobox;
      if(ifPercent)
         {
         long n = 0;
         // The cut rises bin by bin while the dropped count, including the next whole bin, stays
         // within dim% of the area. For example, with an area of 65536 and dim 10 the limit is
         // 6553.6; bins of 5000 then 3000 stop the cut at 1. The cut never passes 255, so bin 255
         // is always kept.
         for(cut=0; cut<255 && n+h[cut] <= 0.01*dim*area; cut++) n += h[cut];
         }
      double[] v = {0, 0, 0, cut, area};
      for(int i=cut; i<256; i++) { v[0] += h[i]; v[2] += (double)i*h[i]; }
      // The mean stays 0 when nothing is kept, which also avoids dividing by zero.
      if(v[0] > 0) v[1] = v[2]/v[0];
      return v;
      }

   /** Type 2: total per box pixel; 9 and 10: the boost that undoes bleaching; else the mean. */
   private double plotValue(int c, int k)
      {
      double[] v = perSect[c][k];
      // Total per box pixel, with the area floored at 1, e.g. 2621440 over 65536 pixels gives 40.
      if(histogramType == 2) return v[2]/Math.max(1, v[4]);
      // The first section's mean divided by this one's, e.g. means of 40 and then 20 give a boost
      // of 2, and section 0 always gives 1; a zero mean plots as 0.
      if(histogramType >= 9) return (v[1] > 0) ? perSect[c][0][1]/v[1] : 0;
      return v[1];
      }

   private String sectText(int c, int k)
      {
      String what = (histogramType == 2) ? "total/pix=" : ((histogramType >= 9) ? "boost=" : "mean=");
      // Rounded to two decimals, e.g. 2.3456 shows as 2.35.
      return "z="+(zmin+k)+" "+what+Math.round(100*plotValue(c,k))/100.;
      }

   void drawHistograms(Graphics2D g)
      {
      g.setFont(myFont);
      if(calStats != null)
         {
         calStats.draw(g, 1000, 511);
         return;
         }
      int n = 0;
      for(int c=0; c<3; c++)
         {
         if(hsts[c] == null) continue;
         String fn = (c == 0) ? redFilename : ((c == 1) ? greenFilename : blueFilename);
         switch(histogramType)
            {
            // Type 3 draws the summed histogram left in hsts by computeHistograms.
            case 1: case 3:
               hsts[c].draw(g, fn, myDiskName);
               break;
            case 4:
               profs[c].draw(g, 256, scale, fn, myDiskName);
               break;
            case 5:
               // The last section is drawn by the profile with its captions, the earlier ones
               // dx lower each.
               int nz = perSect[c].length;
               profs[c].draw(g, 256+(nz-1)*dx, scale, fn, myDiskName);
               // Section k's curve sits on row 255+(nz-1-k)*dx, with values drawn upward from
               // there; e.g. with 3 sections and dx 85, section 0 sits on row 425 and section 1 on
               // row 340.
               for(int k=0; k<nz-1; k++)
                  for(int i=1; i<perSect[c][k].length; i++)
                     g.drawLine(i-1, 255+(nz-1-k)*dx-(int)perSect[c][k][i-1],
                        i, 255+(nz-1-k)*dx-(int)perSect[c][k][i]);
               break;
            default:
               // Types 9 and 10 put a boost of 1 at mid height.
               double full = (histogramType >= 9) ? 2.0 : scale;
               g.setColor(ifMonochrome ? Color.black : crayons[c]);
               for(int k=0; k<perSect[c].length; k++)
                  {
                  // The value is mapped to a share of 255 rows, e.g. scale 255 and mean 40 give y
                  // 215, while a boost of 1 over the full 2 gives y 128.
                  int y = 255-(int)(255*plotValue(c,k)/full);
                  // Each mark is 3 pixels tall and dx-1 wide, but never narrower than 2.
                  g.fillRect(k*dx, y-1, Math.max(2,dx-1), 3);
                  g.drawString(sectText(c,k), 2+140*n, 256+15*(k+1));
                  }
            }
         // n counts only the channels drawn, so their text columns have no gaps.
         n++;
         }
      }

   void actOnMouseClick(int x, int y)
      {
      if(calStats != null) calStats.actOnMouseClick(x, y);
      }

   /** Shows the bin and its count, the profile point and its value, or the section's numbers. */
   void tellLocation(int x, int y)
      {
      String stg = "";
      for(int c=0; c<3; c++)
         {
         // Chosen channels only; a negative x reports nothing.
         if(hsts[c] == null || x < 0) continue;
         if(histogramType == 1 || histogramType == 3)
            { if(x < 256) stg += " "+chanNames[c]+" bin "+x+": "+hsts[c].getRawHST()[x]+" pix"; }
         else if(profs[c] != null)
            {
            if(x < profs[c].npts)
               stg += " "+chanNames[c]+" at "+x+" pix ("+(float)(x/pixelsPerMicrometer)+" um): "
                  +profs[c].prof[x];
            }
         else if(x/dx < perSect[c].length)
            stg += " "+chanNames[c]+" "+sectText(c, x/dx)+" n="+(long)perSect[c][x/dx][0];
         }
      report.setText(stg);
      }

   /** Read back, in the same order, by readFromDisk. */
   void writeToDisk(ArchiveMarks am)
      {
      // From now on the window is named after the file it was saved to.
      myDiskName = am.filename;
      // Header line; readFromDisk reads it and discards it.
      am.writeAString("Stax statistics file: red, green, blue stacks, then the settings");
      am.writeAString(redFilename);
      am.writeAString(greenFilename);
      am.writeAString(blueFilename);
      // Each number is written with its label, and readFromDisk takes the values back by position,
      // so both lists must keep the same order.
      am.writeNum(histogramType, "    histogramType");
      am.writeNum(zmin, "    zmin");
      am.writeNum(zmax, "    zmax");
      am.writeNum(colorChoice, "    colorChoice");
      am.writeNum(Rthresh, "    Rthresh");
      am.writeNum(Gthresh, "    Gthresh");
      am.writeNum(Bthresh, "    Bthresh");
      am.writeNum(ST_curJFrame, "    ST_curJFrame");
      am.writeNum(ST_ifBoxIsVisible, "    ST_ifBoxIsVisible");
      am.writeNum(ST_ifInnerBoxValid, "    ST_ifInnerBoxValid");
      am.writeNum(ST_ifTransectLineVisible, "    ST_ifTransectLineVisible");
      am.writeNum(ST_enlargeRatio, "    ST_enlargeRatio");
      am.writeNum(ST_shrinkRatio, "    ST_shrinkRatio");
      am.writeNum(ST_width, "    ST_width");
      am.writeNum(ST_blur, "    ST_blur");
      am.writeNum(scale, "    scale");
      am.writeNum(pixelsPerMicrometer, "    pixelsPerMicrometer");
      myBox.writeToDisk(am);
      }

   void readFromDisk(ArchiveMarks am)
      {
      double badval = -7777.777;
      myDiskName = am.filename;
      // Skips the header line.
      am.readOneLine();
      redFilename = am.readOneLine();
      greenFilename = am.readOneLine();
      blueFilename = am.readOneLine();
      histogramType = (int)am.getNextFileDouble(badval);
      zmin = (int)am.getNextFileDouble(badval);
      zmax = (int)am.getNextFileDouble(badval);
      colorChoice = (int)am.getNextFileDouble(badval);
      Rthresh = (int)am.getNextFileDouble(badval);
      Gthresh = (int)am.getNextFileDouble(badval);
      Bthresh = (int)am.getNextFileDouble(badval);
      ST_curJFrame = (int)am.getNextFileDouble(badval);
      // Any nonzero number reads back as true.
      ST_ifBoxIsVisible = (am.getNextFileDouble(badval) != 0);
      ST_ifInnerBoxValid = (am.getNextFileDouble(badval) != 0);
      ST_ifTransectLineVisible = (am.getNextFileDouble(badval) != 0);
      ST_enlargeRatio = am.getNextFileDouble(badval);
      ST_shrinkRatio = am.getNextFileDouble(badval);
      ST_width = (int)am.getNextFileDouble(badval);
      ST_blur = (int)am.getNextFileDouble(badval);
      scale = (int)am.getNextFileDouble(badval);
      pixelsPerMicrometer = am.getNextFileDouble(badval);
      myBox.readFromDisk(am);
      }

   /** For each section: its core boxes, then per channel the numbers of coreStats. */
   void writeZCoreToDisk(ArchiveMarks am)
      {
      am.writeAString("Z-core statistics, histogram type "+histogramType+", sections "+zmin+" to "+zmax
         +", of "+redFilename+" "+greenFilename+" "+blueFilename);
      for(int k=0; k<=zmax-zmin; k++)
         {
         // Each section is selected before its boxes are written, since wandering core boxes
         // differ from one section to the next.
         myBox.setSection(zmin+k);
         myBox.resetVoxPointers();
         am.writeNum(zmin+k, "    = section");
         myBox.writeCoreBoxToDisk(am);
         for(int c=0; c<3; c++)
            {
            if(hsts[c] == null) continue;
            double[] v = perSect[c][k];
            // One line per channel, e.g. "65536  40.0  2621440  2  40.0" followed by its labels.
            am.writeAString((long)v[0]+"  "+v[1]+"  "+(long)v[2]+"  "+(int)v[3]+"  "+plotValue(c,k)
               +"    = npix, mean, total, dimmest kept, "+((histogramType >= 9) ? "boost" : "mean")
               +" ("+chanNames[c]+")");
            }
         }
      // Puts the box back on the section that was shown.
      myBox.setSection(ST_curJFrame);
      }

   public void actionPerformed(ActionEvent event)
      {
      String arg = event.getActionCommand();
      if(arg.equals("save stats file")) new ArchiveMarks().writeHistogram(this);
      if(arg.equals("write Z-core file")) new ArchiveMarks().writeZCore(this);
      // Only type 7 has this button and a CallibrationStats; the canvas is repainted only when the
      // overlay reports success.
      if(arg.equals("overlay another curve set") && calStats.overlayAnotherCurveSet())
         {
         canvas.forceRepaint = true;
         canvas.repaint();
         }
      }

   public void sepuku()
      {
      for(int c=0; c<3; c++)
         {
         if(hsts[c] != null) hsts[c].sepuku();
         if(profs[c] != null) profs[c].sepuku();
         hsts[c] = null;
         profs[c] = null;
         }
      // The window is hidden and disposed of before its canvas, box and data are released.
      setVisible(false);
      dispose();
      if(canvas != null) canvas.sepuku();
      // calStats.sepuku() is not called: it clears static tables that a later calibration
      // display still needs.
      calStats = null;
      myBox.sepuku();
      perSect = null;
      statsJPanel = null;
      }

   public void windowActivated(WindowEvent event) {};

   public void windowDeactivated(WindowEvent event) {};

   public void windowOpened(WindowEvent event) {};

   public void windowIconified(WindowEvent event) {};

   public void windowDeiconified(WindowEvent event) {};

   /**
    * Closing the window releases everything through sepuku.
    */
   public void windowClosing(WindowEvent event) { sepuku(); };

   public void windowClosed(WindowEvent event) {};

   }
