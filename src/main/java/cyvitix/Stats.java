package cyvitix;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * Window, listener and state holder in one object: it is the ActionListener, ItemListener and
 * WindowListener for its own widgets and the target the picture panel calls back for mouse work.
 */
class Stats  extends JFrame 
    implements  ActionListener, ItemListener, WindowListener
    {
   /**
    * Starting frame size in pixels, applied once in the constructor.
    */
   int nomwidth = 330;
   int nomheight = 210;

   /**
    * Set false while a saved stats file is being read back and true when "make histogram" is
    * pressed.
    */
   boolean ifReallyMakeHistogram = true;
       
   ShowPicJPanel picJPanel;
   
   JTextField threshRed,threshGreen,threshBlue;
   JTextField zboxtop,zboxbot;
   JTextField scaleTotalPerBoxPix;
   JTextField areaPixels;
   JTextField transectPixels;
   JTextField transectWidth,transectBlur;
   JTextField pixPerMicron;



   /**
    * Section range for 3-D histogram types; readJTextFields swaps the two if needed so zmin never
    * ends above zmax after a read.
    */
   int zmin=0;
   int zmax=10;
    
   /**
    * Dim thresholds, kept in step with the three threshold text fields by setRGBdimText and
    * setRGBdimsFromTextfields.
    */
   int Rthresh;
   int Gthresh;
   int Bthresh;
    
   /**
    * Transect width and blur as read from their text fields and handed to myBox.setParams.
    */
   int tranwidth=30;
   int tranblur=4;

   /**
    * 1 to 4 for Red, Green, Blue and all three; the whichColors index is colorChoice - 1.
    */
   int colorChoice = 1;
   /**
    * 1 to 10, but not in combo order: types 1 to 6 sit at indices 0 to 5, types 8, 9 and 10 at
    * indices 6, 7 and 8, and type 7 at index 9.
    */
   int histogramType = 1;
   /**
    * Codes 0, 2, 4 act on the inner boundary, 1, 3, 5 on the outer and 6, 7, 8 on the transect
    * (center, vertex, pick in each group), as set in itemStateChanged and used by
    * activateMouseDragging.
    */
   int mouseTask = 1;

   /**
    * Visibility flags; myBox keeps its own copies, so each change here is followed by
    * tellBoxWhatsVisible.
    */
   boolean ifBoxIsVisible=true;
   boolean ifInnerBoxValid=true;
   boolean ifTransectLineVisible=true;
    
   /**
    * Resize factors for the shrink and enlarge buttons; they do not cancel exactly, since 1.1 *
    * 0.9393636363 is about 1.0333, so an enlarge followed by a shrink leaves a boundary about 3.3%
    * larger.
    */
   double enlargeRatio=1.1;
   double shrinkRatio=0.9393636363;
    
   /**
    * Created in the constructor before readJTextFields, which calls into it.
    */
   HistogramBox myBox = null;
   int scale = 255;
   /**
    * Overwritten at the end of the constructor by the pixPerMicron field, which starts at "22".
    */
   double pixelsPerMicrometer = 20;    
    
   /**
    * Task codes passed to picJPanel.primeMouseForTask and returned as doWhat in the mouse
    * callbacks; the default task only reports locations and colors.
    */
   static final int MOUSE_REPORTS_LOCATION_COLORS   = 12;
   
   static final int MOUSE_MOVES_OUTERBOX_CENTER     = 23;
   static final int MOUSE_MOVES_INNERBOX_CENTER     = 26;
   static final int MOUSE_CLICKS_DEFINE_POLYGON     = 24;
   static final int MOUSE_DRAGS_POLYGON_VERTEX      = 25;
   static final int MOUSE_CLICKS_DEFINE_TRANSECT    = 28;
   static final int MOUSE_DRAGS_TRANSECT_VERTEX     = 29;
   static final int MOUSE_MOVES_TRANSECT_CENTER     = 27;

    
   /**
    * Their item strings must match the literals tested in itemStateChanged exactly, since the
    * selected item text alone picks the branch.
    */
   JComboBox whichColors,  whatMouseDoes,typeOfHistogram,
      innerouterBoxShapes, outerouterBoxShapes;
    

    /**
     * Makes the combos show myBox's boundary shapes and the current histogramType. A boxShape of 1
     * to 3 maps to index 0 to 2. For the histogram combo, type 7 gives selection 10 and index 9,
     * type 8 gives selection 7 and index 6, and type 4 gives index 3.
     */
    public void resetSomeJLabels(){
        int innershape = myBox.innerBoundary.boxShape;
        
        innerouterBoxShapes.setSelectedIndex(innershape-1);
        outerouterBoxShapes.setSelectedIndex(myBox.outerBoundary.boxShape-1);
        int selection = 1;
        switch (histogramType){
            case 7: { selection=10; break; }
            case 8:
            case 9:
            case 10: {selection = histogramType -1; }
            break;
            default:    {selection = histogramType; }
        }
        typeOfHistogram.setSelectedIndex( selection -1 );
        // Refreshes the core toggle label without clearing the press count.
        setCoreWanderingJButtonText(false);
      }

    
    
   /**
    * Builds the widgets, lays them out in three BorderLayout regions, creates myBox over the full
    * panel raster and loads the text field defaults.
    */
   public Stats(ShowPicJPanel picJPanel)
      {
      super("statistics");
      this.picJPanel = picJPanel;
      // Button labels made here are the strings actionPerformed compares against, so renaming a
      // label means changing the matching test too.
      WidgetMaker wmk = new WidgetMaker(this);
      JPanel panA,panA1,panC,panD,panE,panF,panG,panH,panI;
      JPanel pan;
      Color newpc = new Color(90,90,255);
      getContentPane().setLayout(new BorderLayout());
      this.setSize(nomwidth,nomheight);
   
      this.setBackground(new Color(230,240,250));

      whichColors = wmk.makeAJComboBox
         (new String[]{ "Red only", "Green only", "Blue only","all 3 RGB"});
            
      whatMouseDoes = wmk.makeAJComboBox
      (new String[]{"drag outer polygon's center", "drag outer polygon vertex",
            "pick outer polygon vertices", "drag inner polygon's center",
            "drag inner polygon vertex",
         "pick inner polygon vertices", "drag transect line's center",
         "drag transect line endpoint",
            "pick transect endpoints"});

      typeOfHistogram = wmk.makeAJComboBox
      (new String[]{"(conventional) in one section", 
                    "stacked totals in 3-D vol", 
                    "(conventional) in 3-D vol", 
                    "profile in one section along transect", 
                    "stacked 3-D profiles along transect", 
                    "Zcore -discard pix dimmer than RGBdim", 
                    "Zcore -discard RGBdim % of dimest pixels",
                    "BleachCorrection -discard pix dimmer than RGBdim", 
                    "BleachCorrection -discard RGBdim % of dimest pixels",
                    "full stats for callibration data pics"});

      innerouterBoxShapes = wmk.makeAJComboBox
      (new String[]{"inner box", "inner oval", "inner polygon"});


      outerouterBoxShapes = wmk.makeAJComboBox
         (new String[]{"outer box", "outer oval", "outer polygon"});



      Color textColor = Color.lightGray;


      // Each threshold starts at 2 and is read as a number, so the fields must hold numeric text.
      threshRed = wmk.makeAJTextField("2", 3, wmk.lightred);
      threshGreen = wmk.makeAJTextField("2", 3, wmk.lightgreen);
      threshBlue = wmk.makeAJTextField("2", 3, wmk.lightblue);
   
      zboxbot = wmk.makeAJTextField("  0", 3, textColor);
      zboxtop = wmk.makeAJTextField(" 10", 3, textColor);
      scaleTotalPerBoxPix = wmk.makeAJTextField(""+scale, 5, textColor);
      // Filled with a pixel count elsewhere; its starting text only sets its width.
      areaPixels = wmk.makeAJTextField("0000000", 7 , textColor);
    
      transectPixels = wmk.makeAJTextField("0000", 4 , textColor);
      
      pixPerMicron = wmk.makeAJTextField("22", 4, textColor);
   
      transectWidth = wmk.makeAJTextField("30", 3, textColor);

      transectBlur = wmk.makeAJTextField("4", 3, textColor);
   
      // draw panels
   
      panA1 = new JPanel();
      
      pan = panA1;
      pan.setLayout(new GridLayout(0,3));

      pan.add(wmk.makeAJButton("read stats file") );
      pan.add(whichColors);
      pan.add(wmk.makeAJButton("make histogram") );



      panA = new JPanel();
      pan = panA;
      pan.setLayout(new GridLayout(0,1));
      pan.add(panA1);
      pan.add(typeOfHistogram);
   
   
        // panB and both toggle buttons are fields because setCoreWanderingJButtonText recolors
        // panB and relabels globalLocalTog, and manageCoreStack and initializeCoreStack relabel
        // pinFreeCoreBoxToggle.
        panB = new JPanel();
        pan=panB;
        pan.setLayout(new GridLayout(2,2));
        pan.add(wmk.makeAJButton("activate mouse to "));
        pan.add(whatMouseDoes);
        globalLocalTog = wmk.makeAJButton("Core is right cylinder (toggle)");
        pan.add(globalLocalTog);
        // This dashed label matches no test in actionPerformed, so pressing it only runs the
        // common steps there; it takes a pin or free label once wandering core boxes exist.
        pinFreeCoreBoxToggle = wmk.makeAJButton("---------------------------");
        pan.add(pinFreeCoreBoxToggle);
        
   
      panD = new JPanel();
      pan = panD;
      pan.setLayout(new GridLayout(1,0));
      pan.add(innerouterBoxShapes);
      // The trailing space in "shrink " and "enlarge " marks the inner-boundary buttons; the outer
      // ones in panE have a leading space.
      pan.add(wmk.makeAJButton("shrink "));
      pan.add(wmk.makeAJButton("enlarge "));
   
      panE = new JPanel();
      pan = panE;
      pan.setLayout(new GridLayout(1,0));
      pan.add(outerouterBoxShapes);
      pan.add(wmk.makeAJButton(" shrink"));
      pan.add(wmk.makeAJButton(" enlarge"));
   
      panF = new JPanel();
      pan = panF;
      pan.setLayout(new GridLayout(1,0));

      pan.add(wmk.makeAJLabel("Rdim", SwingConstants.CENTER));
      pan.add(threshRed);
      pan.add(wmk.makeAJLabel("Gdim", SwingConstants.CENTER));
      pan.add(threshGreen);
      pan.add(wmk.makeAJLabel("Bdim", SwingConstants.CENTER));
      pan.add(threshBlue);
   
   
      panI = new JPanel();
      pan = panI;
      pan.setLayout(new GridLayout(1,0));

      pan.add(wmk.makeAJLabel("TransLength", SwingConstants.RIGHT));
      pan.add(transectPixels);
      pan.add(wmk.makeAJLabel(" width=", SwingConstants.RIGHT));
      pan.add(transectWidth);
      pan.add(wmk.makeAJLabel(" blur=", SwingConstants.RIGHT));
      pan.add(transectBlur);
   
      panH = new JPanel();
      pan = panH;
      pan.setLayout(new GridLayout(1,0));

      pan.add(wmk.makeAJLabel("pix/micron", SwingConstants.CENTER));
      pan.add(wmk.makeAJLabel("stackBot", SwingConstants.CENTER));
      pan.add(wmk.makeAJLabel("stackTop", SwingConstants.CENTER));
      pan.add(wmk.makeAJLabel("scale", SwingConstants.CENTER));
      pan.add(wmk.makeAJButton("boxArea") );
   
      panC = new JPanel();
      pan = panC;
      pan.setLayout(new GridLayout(1,0));

      pan.add(pixPerMicron);
      
      pan.add(zboxbot);
      pan.add(zboxtop);
      pan.add(scaleTotalPerBoxPix);
      pan.add(areaPixels);


      panG = new JPanel();
      pan = panG;
      pan.setLayout(new GridLayout(1,0));

      pan.add(wmk.makeAJButton("outerBox on/off"));
      pan.add(wmk.makeAJButton("innerBox on/off"));
      pan.add(wmk.makeAJButton("transect on/off"));


   
      // place panels

      JPanel midPan = new JPanel();
      midPan.
               setLayout(new GridLayout(0,1));
   
      midPan.add(panH);
      midPan.add(panC);
      midPan.add(panD);
      midPan.add(panE);
      midPan.add(panI);
      midPan.add(panF);
      midPan.add(panG);



      this.getContentPane().add("North", panA);
      this.getContentPane().add("Center", midPan);
      this.getContentPane().add("South", panB);
   
      // myBox must exist before readJTextFields below, which calls myBox.takeNewRGBdims and
      // myBox.setParams.
      myBox = new HistogramBox(picJPanel, this);
      myBox.setRasterLimits(0,ShowPicJPanel.fullWidth,0,ShowPicJPanel.fullHeight);

      // The mouse starts in the passive mode that only reports location and colors.
      picJPanel.primeMouseForTask(MOUSE_REPORTS_LOCATION_COLORS, this);
   
      this.addWindowListener(this);
      readJTextFields();

      }
   
   /**
    * Called with the picture's Graphics and origin; it refreshes the combos on every draw so that
    * a loaded archive shows up, then reads the fields and lets myBox draw the boundaries.
    */
   public void draw(Graphics g, int xorg, int yorg)
      {
      resetSomeJLabels();  // when new archive file is loaded this will refresh the screen
      if(myBox != null)
         {
         readJTextFields();
         myBox.draw(g, xorg, yorg);
         }
      }
    
   /**
    * Every combo change first stops histogram making, returns the mouse to passive mode and clears
    * the core press count. Then the selected text picks a branch; the strings are distinct across
    * all five combos, so only one branch runs.
    */
   public void itemStateChanged(ItemEvent event)
      {
      String arg = (String) (((JComboBox)event.getSource()).getSelectedItem());
      myBox.makingHistograms = false;
      unPrimeMouse();
      setCoreWanderingJButtonText(true); // reset warning count to 0
   
      // A mouse task choice takes effect at once through activateMouseDragging, with no need to
      // press "activate mouse to ".
      if(arg.equals("drag transect line's center") )
         {
         mouseTask = 6;
         activateMouseDragging();
         }
      if(arg.equals("drag transect line endpoint") )
         {
         mouseTask = 7;
         activateMouseDragging();
         }
      if(arg.equals("pick transect endpoints") )
         {
         mouseTask = 8;
         activateMouseDragging();
         }

      if(arg.equals("drag outer polygon's center") )
         {
         mouseTask = 1;
         activateMouseDragging();
         }
   
      if(arg.equals("drag inner polygon's center") )
         {
         mouseTask = 0;
         activateMouseDragging();
         }

      if(arg.equals("drag inner polygon vertex") )
         {
         mouseTask = 2;
         activateMouseDragging();
         }

      if(arg.equals("drag outer polygon vertex") )
         {
         mouseTask = 3;
         activateMouseDragging();
         }

      if(arg.equals("pick inner polygon vertices") )
         {
         mouseTask = 4;
         activateMouseDragging();
         }

      if(arg.equals("pick outer polygon vertices") )
         {
         mouseTask = 5;
         activateMouseDragging();
         }

      // Picking a histogram type only records it; nothing is computed until "make histogram".
      if(arg.equals("(conventional) in one section") )
      {
         histogramType = 1;
      }

      if(arg.equals("stacked totals in 3-D vol") )
      {
         histogramType = 2;
      }
      if(arg.equals("(conventional) in 3-D vol") )
      {
         histogramType = 3;
      }
      if(arg.equals("profile in one section along transect") )
      {
         histogramType = 4;
      }

      if(arg.equals("stacked 3-D profiles along transect") )
      {
         histogramType = 5;
      }
      
      if(arg.equals("Zcore -discard pix dimmer than RGBdim") )
      {
         histogramType = 6;
      }
      
      // Index 6 of the combo sets type 8 and index 9 sets type 7, matching the mapping in
      // resetSomeJLabels.
      if(arg.equals("Zcore -discard RGBdim % of dimest pixels") )
      {
         histogramType = 8;
      }
      if(arg.equals("BleachCorrection -discard pix dimmer than RGBdim") )
      {
         histogramType = 9;
      }
      
      if(arg.equals("BleachCorrection -discard RGBdim % of dimest pixels") )
      {
         histogramType = 10;
      }
      
      if(arg.equals("full stats for callibration data pics") )
      {
         histogramType = 7;
      }

            
      
      if(arg.equals("Red only") )
         {
         colorChoice = 1;
         talk("colorChoice=1");
         }
      if(arg.equals("Green only") )
         {
         colorChoice = 2;
         talk("colorChoice=2");
         }
      if(arg.equals("Blue only") )
         {
         colorChoice = 3;
         talk("colorChoice=3");
         }

      if(arg.equals("all 3 RGB") )
         {
         colorChoice = 4;
         talk("colorChoice=4");
         }

      // reshapeBox takes true for the outer boundary and a shape code of 1 box, 2 oval, 3 polygon;
      // the fields are read and myBox is told of the change before the redraw.
      if(arg.equals("outer oval") )
         {
         myBox.reshapeBox(true,2);    
            readJTextFields();
            myBox.bndChg("outer oval");
            forcedRedraw();
         }
  								 
      if (arg.equals("outer polygon") )
        {  							 
        myBox.reshapeBox(true,3);
         readJTextFields();
         myBox.bndChg("outer polygon");
         forcedRedraw();
         }

      if (arg.equals("outer box") )
        {
        myBox.reshapeBox(true,1);  // ="outer box"
        readJTextFields();
        myBox.bndChg("outer box");
        forcedRedraw();
       }
       
       if (arg.equals("inner oval") )
        {
        myBox.reshapeBox(false,2);    
        readJTextFields();
        myBox.bndChg("inner oval");
        forcedRedraw();
        }
  								 
       if (arg.equals("inner polygon") )
        {  							 
        myBox.reshapeBox(false,3);
        readJTextFields();
        myBox.bndChg("inner polygon");
        forcedRedraw();
        }

       if (arg.equals("inner box") )
        {
        myBox.reshapeBox(false,1);  // ="inner box"
        readJTextFields();
        myBox.bndChg("innerBox");
        forcedRedraw();
        }
        setCoreWanderingJButtonText(true); // reset warning count to 0
   
      }
       
   /**
    * Makes the picture panel build a fresh drawing and repaint, which in turn calls draw here.
    */
   private void forcedRedraw()
      {
      picJPanel.forceNewDrawing();
      picJPanel.reDraw();
      }
   
   /**
    * Each press stops histogram making, puts the mouse in passive mode, brings the picture panel
    * forward and sets cache level -1; no branch returns early, so the level goes back to 0 at the
    * end.
    */
   public void actionPerformed(ActionEvent event)
      {
      String arg = event.getActionCommand();
      myBox.makingHistograms = false;
      unPrimeMouse();
      picJPanel.showYourself();
      webCacheLevel(-1);
      // Histogram(this) reads a saved file; only when that read worked are its settings adopted
      // and the histogram rebuilt from the stored red, green and blue file names.
      if(arg.equals("read stats file") )
         {         
         ifReallyMakeHistogram = false;
         
         ArchiveMarks disker = new ArchiveMarks();
         Histogram anotherHistogram = new Histogram(this);
         if(anotherHistogram != null && anotherHistogram.ifDiskReadWorked)
            {
            String redfn  = anotherHistogram.redFilename;
            String greenfn = anotherHistogram.greenFilename;
            String bluefn = anotherHistogram.blueFilename;
            String hstName= anotherHistogram.myDiskName;
            adoptNewHistogram(anotherHistogram,false);
            makeAHistogram(redfn,greenfn,bluefn,hstName);
            }
         
         anotherHistogram = null;
         disker = null;
         resetSomeJLabels();
         }
      // The toggle label starts with one of these two phrases plus a warning word, so startsWith
      // catches every warning state.
      if(arg.startsWith("Core is right cylinder") )
      {
         initializeCoreStack(true);
      }

      if(arg.startsWith("Core boxes wander") )
      {
         initializeCoreStack(false);
      }
      // This sets cylinderWarningCount back to 0 after any button but the two core toggles above,
      // whose presses it counts.
      if(!arg.startsWith("Core ")) setCoreWanderingJButtonText(true);
      // Flips outer visibility without touching the inner flag, unlike "outerBox on/off".
      if(arg.equals("toggle visibility") )
         {
         ifBoxIsVisible = !ifBoxIsVisible;
         tellBoxWhatsVisible();
         if(ifBoxIsVisible) {talk("box is visible"); }
         else {talk("don't draw boxes"); }
         readJTextFields();
         forcedRedraw();
         };
      if(arg.equals("make histogram") )
         {
            ifReallyMakeHistogram = true;
            makeAHistogram(null,null,null,null);
         }         
      if(arg.equals("activate mouse to ") )
         { activateMouseDragging(); }
      // These labels are set by manageCoreStack and initializeCoreStack; pressing one stores the
      // opposite pin state for the current section.
      if(arg.equals("now interpolated; push to pin") )
      {
         manageCoreStack(true); forcedRedraw();
         }
      if(arg.equals("now pinned; push to free it") )
      {
         manageCoreStack(false); forcedRedraw();
         }

      // Histogram making is switched on before computeArea so that myBox works out its box area
      // during the redraw.
      if(arg.equals("boxArea") )
         {
            myBox.makingHistograms = true;
         myBox.bndChg("boxArea button");
         computeArea();
         }
      if(arg.equals("innerBox on/off") )
         {
         ifInnerBoxValid = !ifInnerBoxValid;
         tellBoxWhatsVisible();
         myBox.bndChg("innerBox on/off");
         forcedRedraw();
         }
      // Turning the outer boundary off also invalidates the inner one; turning it back on leaves
      // the inner flag off.
      if(arg.equals("outerBox on/off") )
         {
         ifBoxIsVisible = !ifBoxIsVisible;
         if(!ifBoxIsVisible){ifInnerBoxValid = false;}
         tellBoxWhatsVisible();
         myBox.bndChg("outerBox on/off");
         forcedRedraw();
         }
      if(arg.equals("transect on/off") )
         {
         ifTransectLineVisible = !ifTransectLineVisible;
         tellBoxWhatsVisible();
         forcedRedraw();
         }
   
      // Inner boundary is switched on before rescaling so the change is visible.
      if(arg.equals("enlarge ") )
         {
         innerBoxOnOff(true);
         myBox.rescaleBoundary(false, enlargeRatio);
         innerBoxOnOff(true);
         forcedRedraw();
         }
      if(arg.equals("shrink ") )
         {
         innerBoxOnOff(true);
         myBox.rescaleBoundary(false, shrinkRatio);
         forcedRedraw();
         }

      if(arg.equals(" enlarge") )
         {
         outerBoxOnOff(true);
         myBox.rescaleBoundary(true, enlargeRatio);
         forcedRedraw();
         }

      if(arg.equals(" shrink") )
         {
         outerBoxOnOff(true);
         myBox.rescaleBoundary(true, shrinkRatio);
         forcedRedraw();
         }
      webCacheLevel(0);
      }
   
   public void windowActivated(WindowEvent event) {};
   
   public void windowDeactivated(WindowEvent event) {};
      
   public void windowOpened(WindowEvent event) {};
 
   public void windowIconified(WindowEvent event) {};
 
   public void windowDeiconified(WindowEvent event) {};   
      
   public void windowClosing(WindowEvent event) { setVisible(false);};
      
   public void windowClosed(WindowEvent event) {};
   
   /**
    * Keeps the int thresholds and their text fields in step.
    */
   public void setRGBdimText(int rd, int gd, int bd)
      {
      Rthresh = rd;
      threshRed.setText(""+Rthresh);
      Gthresh = gd;
      threshGreen.setText(""+Gthresh);
      Bthresh = bd;
      threshBlue.setText(""+Bthresh);
      }
      
   public void setRGBdimText(int [] RGBdims)
      {
      setRGBdimText(RGBdims[0], RGBdims[1], RGBdims[2]);
      }
      
   /**
    * Parses each field as a double and truncates, so "2.9" gives 2; non-numeric text throws
    * NumberFormatException, which readJTextFields catches. The values also go to myBox before
    * being returned.
    */
   public int [] getRGBdimValues()
      {
      int [] rgbdims = new int[3];
      rgbdims[0] = (int)(Double.valueOf(threshRed.getText()).doubleValue());
      rgbdims[1] = (int)(Double.valueOf(threshGreen.getText()).doubleValue());
      rgbdims[2] = (int)(Double.valueOf(threshBlue.getText()).doubleValue());
      myBox.takeNewRGBdims(rgbdims);    
      return rgbdims;
      }

   private void setRGBdimsFromTextfields()
      {
      int [] rgbdims = getRGBdimValues();
      Rthresh = rgbdims[0];
      Gthresh = rgbdims[1];
      Bthresh = rgbdims[2];
      }
      
   /**
    * Copies a loaded histogram's saved state into myBox, the fields and the widgets.
    * transferDataTo runs first, so the transect width and blur written at the end come from
    * myBox's transect and replace the saved ST_width and ST_blur text, while tranwidth and
    * tranblur keep the saved values until the next readJTextFields.
    */
   public void adoptNewHistogram(Histogram ahist, boolean ifComputeArea)
      {
      
      ahist.myBox.transferDataTo(myBox);
      zmin = ahist.zmin;
      zboxbot.setText(""+zmin);
      zmax = ahist.zmax;
      zboxtop.setText(""+zmax);
      setRGBdimText(ahist.Rthresh,ahist.Gthresh,ahist.Bthresh);
                
      colorChoice = ahist.colorChoice;
      whichColors.setSelectedIndex(colorChoice -1);
               
      histogramType  = ahist.histogramType;
      // The combo order differs from the numbering: resetSomeJLabels shows the mapping.
      typeOfHistogram.setSelectedIndex(histogramType==7 ? 9 : histogramType - (histogramType>7 ? 2 : 1));
                  

      // Moves the picture to the section the histogram was saved at.
      picJPanel.gotosection(ahist.ST_curJFrame); // set at saved section Jframe
      
      ifBoxIsVisible                = ahist.ST_ifBoxIsVisible;
      ifInnerBoxValid               = ahist.ST_ifInnerBoxValid;
      // If the saved inner flag is true this also forces outer visibility on, whatever the saved
      // outer flag was.
      innerBoxOnOff(ifInnerBoxValid);
      ifTransectLineVisible         = ahist.ST_ifTransectLineVisible;
               
               
      enlargeRatio             = ahist.ST_enlargeRatio;
      shrinkRatio              = ahist.ST_shrinkRatio;
      tranwidth = ahist.ST_width;
      transectWidth.setText(""+tranwidth);
      tranblur = ahist.ST_blur;
      transectBlur.setText(""+tranblur);
         
      scale = ahist.scale;
      scaleTotalPerBoxPix.setText(""+scale);
                  
      pixelsPerMicrometer = ahist.pixelsPerMicrometer;
      pixPerMicron.setText(""+pixelsPerMicrometer);

      transectWidth.setText(""+myBox.myTransect.width);
      transectBlur.setText(""+myBox.myTransect.blur);
      
      tellBoxWhatsVisible();
      if(ifComputeArea ) {computeArea();}
      myBox.myTransect.rescale(1.);
      
      
      
      }   

   /**
    * Reads the fields in a fixed order inside one try block, so a non-numeric field stops the
    * reading there: fields before it are already taken and the rest keep their old values.
    * setParams runs either way.
    */
   private void readJTextFields()
      {
        if(picJPanel != null && picJPanel.moviePlaying){return;} // fields are not read while a movie is playing
        try {
        setRGBdimsFromTextfields();
      zmin = (int)(Double.valueOf(zboxbot.getText()).doubleValue());
      zmax = (int)(Double.valueOf(zboxtop.getText()).doubleValue());
      
      // Example: stackBot 12 and stackTop 5 become zmin 5 and zmax 12, and both fields are
      // rewritten.
      if(zmin > zmax)
         {  int dumx = zmax; zmax = zmin; zmin = dumx;
            zboxbot.setText(""+zmin);
            zboxtop.setText(""+zmax);
            }
      scale = (int)(Double.valueOf(scaleTotalPerBoxPix.getText()).doubleValue());
      pixelsPerMicrometer = (Double.valueOf(pixPerMicron.getText()).doubleValue());
   
   
      // Any value under 4, say 3, is replaced by 22.5.
      if(pixelsPerMicrometer < 4)
         {
         talk("Warning.. pixelsPerMicrometer = "+pixelsPerMicrometer
            +" repaired to 22.5");
         pixelsPerMicrometer = 22.5;
         }


      // Writes the number back in Java double form, so "22" shows as "22.0".
      pixPerMicron.setText(""+pixelsPerMicrometer);
       
      tranwidth = (int)(Double.valueOf(transectWidth.getText()).doubleValue());
      tranblur = (int)(Double.valueOf(transectBlur.getText()).doubleValue());
        } catch (NumberFormatException e) {
           talk("Warning.. a text field is not a number; keeping previous values");
        }
              
      myBox.setParams(tranwidth,tranblur,pixelsPerMicrometer);   
      }
   
   public void webCacheLevel(int lev)
      {picJPanel.webCacheLevel(lev); return; }
      
   
   /**
    * Reads the fields, turns on histogram making and builds a Histogram for the current type.
    * Types 1 and 4 cover only the current section, passing it as both ends of the range; types 2,
    * 3, 5, 6, 8, 9 and 10 cover zmin to zmax; type 7 uses the calibration constructor. Any other
    * type returns false and builds nothing; otherwise the new histogram copies its data from this
    * window.
    */
   private boolean makeAHistogram(String redfn, String greenfn, String bluefn,
      String hstName)
      {
      readJTextFields();
  myBox.makingHistograms = true;
      int singleJFrame;
      Histogram anotherHistogram;
      switch (histogramType){
         case 1:
            BioradCanvas curStack = picJPanel.curStack;
            singleJFrame = BioradCanvas.curJFrame;
         anotherHistogram = new Histogram(histogramType,singleJFrame,singleJFrame,
            colorChoice, Rthresh,Gthresh,Bthresh,
               scale,pixelsPerMicrometer, this,  redfn,  greenfn,  bluefn,  hstName);
         break;
         case 2: case 3:
         anotherHistogram = new Histogram(histogramType,zmin,zmax,
            colorChoice, Rthresh,Gthresh,Bthresh,
               scale,pixelsPerMicrometer,
            this,  redfn,  greenfn,  bluefn,  hstName);
            break;
            case 4:      
         curStack = picJPanel.curStack;
         singleJFrame = BioradCanvas.curJFrame;
         anotherHistogram = new Histogram(histogramType,singleJFrame,singleJFrame,
            colorChoice, Rthresh,Gthresh,Bthresh,
               scale,pixelsPerMicrometer, this,  redfn,  greenfn,  bluefn,  hstName);
         break;
            case 5: case 6: case 8: case 9: case 10:
            talk("Rthresh=" + Rthresh);
            anotherHistogram = new Histogram(histogramType,zmin,zmax,
               colorChoice, Rthresh,Gthresh,Bthresh,
                  scale,pixelsPerMicrometer,
               this,  redfn,  greenfn,  bluefn,  hstName);
               break;
            case 7:
               talk("histogramType==7 in Stats.makeAHistogram(). Inconceivable");
         anotherHistogram = new Histogram(this, pixelsPerMicrometer, hstName);
         break;             
         default:
            return false;
      }

      anotherHistogram.copyDataFrom(this);
         return true;
      }
      
      

   
   /**
    * Called when the shown section changes. A right-cylinder core just moves myBox to the new
    * section; for wandering boxes an in-range section passes its stored pin state to
    * manageCoreStack, which also relabels the pin button. With 20 sections, section 19 takes the
    * pin path and section 20 only gets setSection.
    */
   public void sectionChangedAlert()
      {
      BioradCanvas curStack = picJPanel.curStack;
      int atframe = BioradCanvas.curJFrame;
      int nsects = picJPanel.curStack.NJFrames;

      if(!myBox.ifCoreBoxesWander)
         {
         myBox.setSection(atframe);      
         return;
         }

      if(atframe >=0 && atframe< nsects)     
         { manageCoreStack(myBox.ifCoreBoxPinned[atframe]); }
      else
         { myBox.setSection(atframe); }
      }   

      
   /**
    * Stores pinFreeSet for the current section and updates the pin button label;
    * sectionChangedAlert checks the section against NJFrames before calling. Without wandering
    * boxes it only sets the section and redraws.
    */
   public void manageCoreStack(boolean pinFreeSet)
      {
      BioradCanvas curStack = picJPanel.curStack;
      int atframe = BioradCanvas.curJFrame;
      int nsects = picJPanel.curStack.NJFrames;
      if(myBox.ifCoreBoxesWander && myBox.ifCoreBoxPinned != null)
         {
         myBox.ifCoreBoxPinned[atframe] = pinFreeSet;
         myBox.setSection(atframe);
         if(!myBox.ifCoreBoxPinned[atframe]) 
            {pinFreeCoreBoxToggle.setText("now interpolated; push to pin" );}
   
         else {pinFreeCoreBoxToggle.setText("now pinned; push to free it");}    
            resetSomeJLabels();
         // No redraw here: sectionChangedAlert calls this from within a redraw, which a forced
         // redraw would alert again without end. The pin/free buttons redraw after it.
         return;
         }

      myBox.setSection(atframe);
      forcedRedraw();
      }
      
   /**
    * Each press raises cylinderWarningCount; presses 1, 2 and 3 only change the warning label and
    * color, and the fourth builds per-section boundary stacks for nsects sections (wander) or
    * discards them, then sets the count back to 0.
    */
   public void initializeCoreStack(boolean ifwander)
      {
      BioradCanvas curStack = picJPanel.curStack;
      int atframe = BioradCanvas.curJFrame;
      int nsects = picJPanel.curStack.NJFrames;
      
      // the change only happens after repeated presses
      cylinderWarningCount++;
      if(cylinderWarningCount >= 4)   
         {
         cylinderWarningCount = 0; 

         if(ifwander)
            {
            myBox.makeNewCoreBoundaryStacks(nsects);
            pinFreeCoreBoxToggle.setText("now interpolated; push to pin" );
            sectionChangedAlert();
            }
         else
            {
            myBox.destroyCoreBoundaryStacks();
            pinFreeCoreBoxToggle.setText( "------------------------------" );
            }
         };
         
       setCoreWanderingJButtonText(false);
      }

      
      
      /**
       * The count indexes both arrays, so it must stay 0 to 3; initializeCoreStack resets it on
       * reaching 4 before calling here. Example: after two presses the label ends in "CHANGE?" on
       * a red panel.
       */
      private void setCoreWanderingJButtonText(boolean ifResetWarnings)
      {
      String [] togs = {"(toggle)","(change?)", "CHANGE?","UN DO THIS"};
      Color [] warningColor = {new Color(115,185,105), Color.orange,  Color.red, Color.yellow};

      if(ifResetWarnings) {
           talk("reset warning count to 0 ");
           cylinderWarningCount = 0; }
      panB.setBackground(warningColor[ cylinderWarningCount]);
      if(myBox.ifCoreBoxesWander)
         {globalLocalTog.
            setText("Core boxes wander "+togs[cylinderWarningCount]);
            }
         else
         {
         globalLocalTog.setText("Core is right cylinder "
            +togs[cylinderWarningCount]);
         };
      
         
      
         
      }      

   
    /**
     * Declared here but used throughout; set to 0 by any combo change or by any button except the
     * two core toggles.
     */
    int cylinderWarningCount = 0;
    JButton globalLocalTog, pinFreeCoreBoxToggle;
    JPanel panB;
   
   
   /**
    * Reads the fields, then for the current mouseTask switches on the needed boundary or transect,
    * prepares myBox where needed and primes the picture panel's mouse with the matching task code.
    * The picture window is then shown and focused so the next click goes there. An unknown task
    * returns false with the mouse left in passive mode.
    */
   private boolean activateMouseDragging()
      {
      readJTextFields();   
   
      switch (mouseTask){
         case 0:
            talk("next click in micrograph window moves center of inner histogram boundary");
            picJPanel.primeMouseForTask(MOUSE_MOVES_INNERBOX_CENTER, this);
            innerBoxOnOff(true);
              picJPanel.parent.setVisible(true);
              picJPanel.requestFocus();
            break;
   
         case 1:
            talk("next click in micrograph window moves center of outer histogram boundary");
            picJPanel.primeMouseForTask(MOUSE_MOVES_OUTERBOX_CENTER, this);
            outerBoxOnOff(true);
            break;
   
         case 2:
            talk("click near vertex you want to move and drag it");
            innerBoxOnOff(true);
            primeMouseToDragPolygonVertex();
            break;

         case 3:
            talk("click near vertex you want to move and drag it");
            outerBoxOnOff(true);
            primeMouseToDragPolygonVertex();
            break;
         
         case 4:
            talk("click to define polygon vertices. Clicking near first vertex");
            talk("closes the polygon... ");
            innerBoxOnOff(true);
            // A fresh polygon is started before the mouse is primed, so the clicks that follow add
            // its vertices.
            myBox.newInnerPolygon();
            picJPanel.primeMouseForTask(MOUSE_CLICKS_DEFINE_POLYGON, this);
           break;
         case 5:
            talk("click to define polygon vertices. Clicking near first vertex");
            talk("closes the polygon... ");
            myBox.newOuterPolygon();
            outerBoxOnOff(true);
            picJPanel.primeMouseForTask(MOUSE_CLICKS_DEFINE_POLYGON, this);
           break;
         
         case 6:
            talk("next click in micrograph window moves center of transect line");
            picJPanel.primeMouseForTask(MOUSE_MOVES_TRANSECT_CENTER, this);
            transectLineOnOff(true);
            break;

         case 7:
            talk("click near transect line end you want to move and drag it");
            transectLineOnOff(true);
            // The transect endpoint drag shares primeToDragVertex with the polygon drags; the
            // mouseTask value passed in tells them apart.
            myBox.primeToDragVertex(mouseTask);
            picJPanel.primeMouseForTask(MOUSE_DRAGS_TRANSECT_VERTEX, this);
            break;

         case 8:
            talk("click to define transect line endpoints." );
            myBox.newTransectLine();
            transectLineOnOff(true);
            picJPanel.primeMouseForTask(MOUSE_CLICKS_DEFINE_TRANSECT, this);
            break;
         
         default:
            return false;
      } // end initialization switch
      picJPanel.parent.setVisible(true);
    picJPanel.requestFocus();
      return true;
      }      
   
   /**
    * Passes the current mouseTask, 2 for inner or 3 for outer, so myBox knows which polygon's
    * vertex to drag.
    */
   public void primeMouseToDragPolygonVertex()
      {
      myBox.primeToDragVertex(mouseTask);
      picJPanel.primeMouseForTask(MOUSE_DRAGS_POLYGON_VERTEX, this);
     picJPanel.parent.setVisible(true);
    picJPanel.requestFocus();
      }
   
   private void unPrimeMouse()
      {picJPanel.primeMouseForTask(MOUSE_REPORTS_LOCATION_COLORS, this); }
      
   /**
    * Copies all three flags to myBox in one step.
    */
   private void tellBoxWhatsVisible()
      {
      myBox.ifBoxIsVisible = ifBoxIsVisible;
      myBox.ifInnerBoxValid = ifInnerBoxValid;
      myBox.ifTransectLineVisible = ifTransectLineVisible;
      }
      
   /**
    * Turning the inner boundary on also makes the outer one visible; turning it off leaves the
    * outer one alone.
    */
   private void innerBoxOnOff(boolean ifon)
      {
      ifInnerBoxValid = ifon;
      if(ifon) ifBoxIsVisible = true;
      tellBoxWhatsVisible();
      }

      
   /**
    * Turning the outer boundary off also invalidates the inner one; turning it on leaves the inner
    * flag as it is.
    */
   private void outerBoxOnOff(boolean ifon)
      {
      ifBoxIsVisible = ifon;
      if(!ifon) ifInnerBoxValid = false;
      tellBoxWhatsVisible();
      }

   private void transectLineOnOff(boolean ifon)
      {
      ifTransectLineVisible = ifon;
      tellBoxWhatsVisible();
      }

   /**
    * Truncates like getRGBdimValues and throws NumberFormatException on non-numeric text.
    */
   private int getThresh(JTextField threshold)
      {
      return (int)(Double.valueOf(threshold.getText()).doubleValue());
      }
   
   /**
    * Scales the window size and rounds to the nearest pixel; with ratio 1.1, 330 x 210 becomes 363
    * x 231.
    */
   public void changeJPanelSize(double ratio)
      {
      int pwidth = getSize().width;
      int pheight = getSize().height;

      pwidth = (int)(ratio * pwidth + 0.4999);
      pheight = (int)(ratio * pheight + 0.4999);
      
      setSize(pwidth,pheight);
      show();
      }


   /**
    * Rounds the mouse position to whole pixels (10.6 gives 11, 10.4 gives 10) before myBox moves
    * the vertex, then redraws.
    */
   public void moveVertex(double [] mouseLoc, int doWhat)
      {
      myBox.moveVertex( (int)( mouseLoc[0] + .499), (int) (mouseLoc[1] + .499),doWhat);
      forcedRedraw();
      }
   
   /**
    * Passes back whatever myBox reports for the added vertex, after redrawing.
    */
   public boolean nextVertexOfPolygon(double [] mouseLoc, int doWhat)
      {
      boolean retval = myBox.nextVertexOfPolygon(mouseLoc, doWhat);
      forcedRedraw();
      return retval;
      }
   
   /**
    * Rounds the click to whole pixels and moves the outer, inner or transect center according to
    * doWhat; the fields are read first so myBox has current transect settings.
    */
   public void moveBoxCenter(double [] mouseLoc, int doWhat)
      {
      int xcen =(int) (mouseLoc[0] + .499);
      int ycen =(int) (mouseLoc[1] + .499);
      readJTextFields();
      if(doWhat == Stats.MOUSE_MOVES_OUTERBOX_CENTER)
         {
         myBox.outerBoundary.moveCenterTo(xcen, ycen);
         }
      if(doWhat == Stats.MOUSE_MOVES_INNERBOX_CENTER)
         {
         myBox.innerBoundary.moveCenterTo(xcen, ycen);
         }
      if(doWhat == Stats.MOUSE_MOVES_TRANSECT_CENTER)
         {
         myBox.myTransect.moveCenterTo(xcen, ycen);
         }
      forcedRedraw();
      }

   /**
    * Status messages go to standard output only.
    */
   static void talk(String stg)
      { System.out.println(stg); }
    
    /**
     * Reads the fields, calls the transect rescale with a factor of 1 and resets myBox's voxel
     * pointers before redrawing; the "boxArea" button and adoptNewHistogram both reach it.
     */
    public void computeArea()
      {
         readJTextFields();
         myBox.myTransect.rescale(1.);
      myBox.resetVoxPointers();
      forcedRedraw();
      }
   }
