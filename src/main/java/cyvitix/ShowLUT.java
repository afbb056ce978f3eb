/*
 * Provides a window that draws a lookup table on a LUTCanvas and holds four editable parameters
 * (lambda1, lambda2, fastrat, conc->255), plus a gain-curve correction table built from a
 * quadratic fit. Fit coefficients arrive through setNewGainCurveFit. It mirrors them into
 * canvas.myMaster when the channel has one, builds the 384-entry byte table, and can purge that
 * master's file cache. assertRawDataTransformationMode switches between raw data and the
 * gain-curve transform and purges the cache when the mode really changes. The menu forwards
 * printing, writing and bleach-correction requests to canvas.myMaster, and closing the window only
 * hides it.
 */
package cyvitix;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JTextField;

class ShowLUT extends JFrame implements ActionListener, WindowListener {

  int width = 256;
  int height = 300;
  LUTCanvas canvas;
  JTextField lam1 = null;
  JTextField lam2 = null;
  JTextField fastr = null;
  JTextField conc255 = null;
  double lambda1 = 0.0;
  double lambda2 = 0.0;
  double fastrat = 0.5;
  double concentrationMappedTo255 = 0.100;   // defines calibration curve


  /**
   * Values 0, 1 and 2 pick the red, green and blue text colors in the constructor.
   */
  int ifRGB = 0;
  String colorWord = "red";

  //  The gain curve is in the form a0 + a1*x + a2*x*x.
  double[] gainCurveFitCoeffs = {0.0,0.0,0.0,0.0};
  /**
   * A signed byte b finds its corrected value at index b + 256; see makeGainCurveCorrectionLUT.
   */
  byte[] gainCurveLUT = null;

  // When modeLUT == 1, we use the gain curve to find the image pixel transform
  // When modeLUT == 0, we use an identity map for the transform (no transform)
  // that is, the LUT values are the raw data.
  int modeLUT = 0;



  /**
   * Stores the new conc->255 value and the first three coefficients, then rebuilds the correction
   * table. A null array instead forces raw mode 0 and returns with the coefficients untouched; a
   * non-null array must hold at least three entries.
   */
  public void setNewGainCurveFit(double concentrationMappedTo255,
				 double[] newcoeffs, boolean ifPurgeCache) {

    int i;

    this.concentrationMappedTo255 = concentrationMappedTo255;
    conc255.setText(""+concentrationMappedTo255);

    if (newcoeffs == null) {
      assertRawDataTransformationMode(0);
      talk("OOps setNewGainCurveFit called with null gainCurveFitCoeffs[] array");
      return;
    }

    for (i=0; i < 3; i++) {
      gainCurveFitCoeffs[i] = newcoeffs[i];
      if (canvas.myMaster != null) {
	canvas.myMaster.gainCurveFitCoeffs[i] = newcoeffs[i];
      }
    }    

    // Rebuilding re-reads all four text fields, so conc255 was set above to keep the field in
    // agreement with the new value.
    makeGainCurveCorrectionLUT();
    if (ifPurgeCache && canvas.myMaster != null) {
      canvas.myMaster.myBioradFile.cachePurge();
    }

  }


  /**
   * Entries for pixel values 0..127 land at 256..383 and those for 128..255 keep their index, so
   * indices 0..127 stay zero, and a pixel read as a signed byte b (-128..127) finds its value at b
   * + 256. Each int result 0..255 is narrowed to a byte, so 200 is stored as -56.
   */
  public void makeGainCurveCorrectionLUT() {
    
    int i, k;
    int[] theLUT = new int[256];

    gainCurveLUT = new byte[384];

    for (i=0; i < 384; i++) { gainCurveLUT[i] = 0; }
    // If any field holds non-numeric text, this throws NumberFormatException before the table is
    // filled.
    getLambdas();

    // values 0..127 go to cells 256..383, values 128..255 stay in place
    for (i=0; i < 256; i++) {
      if (i < 128) {
	k = 256 + i;
      }
      else {
	k = i;
      }
      theLUT[i] = gainCorrectedLookupTable(i);
      gainCurveLUT[k] = (byte) theLUT[i];
    }
    
  } 

  /**
   * Evaluates the quadratic by Horner's rule, scales it so that conc->255 maps to 255, rounds, and
   * clamps to 0..255. With coefficients {0, 0.001, 0} and conc->255 = 0.1, pixel 40 gives 0.04,
   * then 102.0 + 0.499, which truncates to 102; pixel 200 gives 510 and clamps to 255.
   */
  public int gainCorrectedLookupTable(int pix) {

    double dpix = pix;
    double linConc = gainCurveFitCoeffs[0]
      + dpix*(gainCurveFitCoeffs[1] + dpix*gainCurveFitCoeffs[2]);

    // linConc is now in terms of concentration but
    // we need to map this to the display range 0-255
    // by multiplying by 255 and dividing by the concentration mapped 
    // to a value of 255.

    pix = (int) (0.499 + 255.0*linConc/concentrationMappedTo255);

    if (pix > 255) { return 255; }
    if (pix < 0) { return 0; }

    return pix;

  }





  /**
   * Returns the mode in effect. Mode 1 rebuilds the table from the stored coefficients, passing
   * ifPurgeCache false so that the cache is purged at most once, by the check below. Mode 0 does
   * not call setNewGainCurveFit, so the null path there cannot loop back here.
   */
  public int assertRawDataTransformationMode(int modeLUT) {
    int was = this.modeLUT;
    this.modeLUT = modeLUT;
    if (modeLUT == 1) {
      if (gainCurveFitCoeffs != null) {
	setNewGainCurveFit(concentrationMappedTo255,
			   gainCurveFitCoeffs, false);
      }
      else {
	this.modeLUT = was;
      }
    }
    // Purging only on an actual change keeps cached data when the same mode is asserted again.
    if (was != this.modeLUT && canvas.myMaster != null) {
      canvas.myMaster.myBioradFile.cachePurge();
    }
    return this.modeLUT;
  }

  /**
   * Overwrites the stored values, including concentrationMappedTo255, from the four fields. It
   * then copies them and the three coefficients to canvas.myMaster, if the channel has one.
   */
  public void getLambdas() {
    lambda1 = Double.valueOf(lam1.getText()).doubleValue();
    lambda2 = Double.valueOf(lam2.getText()).doubleValue();
    fastrat = Double.valueOf(fastr.getText()).doubleValue();
    concentrationMappedTo255 = Double.valueOf(conc255.getText()).doubleValue();
    if (canvas.myMaster == null) return;  // the channel has no file

    canvas.myMaster.lambda1 = lambda1;
    canvas.myMaster.lambda2 = lambda2;
    canvas.myMaster.fastrat = fastrat;
    canvas.myMaster.concentrationMappedTo255 = concentrationMappedTo255;
    for (int i=0; i<3; i++) {
      canvas.myMaster.gainCurveFitCoeffs[i] = gainCurveFitCoeffs[i];
    }
  }


  /**
   * Sets the values and the text fields together; unlike getLambdas, nothing is copied to
   * canvas.myMaster.
   */
  public void setLambdas(double lambda1, double lambda2,
			 double fastrat,
			 double concentrationMappedTo255) {
    this.lambda1 = lambda1;
    this.lambda2 = lambda2;
    this.fastrat = fastrat;
    this.concentrationMappedTo255 = concentrationMappedTo255;
    lam1.setText(""+lambda1);
    lam2.setText(""+lambda2);
    fastr.setText(""+fastrat);
    conc255.setText(""+concentrationMappedTo255);
  }


  



  /**
   * theLUT, stg and the four colors go to the LUTCanvas; col3 also colors the parameter panel.
   */
  public ShowLUT(int[] theLUT, String stg, int ifRGB,
		 Color col1, Color col2, Color col3, Color col4) {
    super("Identity Map");

    this.ifRGB = ifRGB;

    setBackground(new Color(64,0,64));
    getContentPane().setLayout(new BorderLayout());
    setSize(width,height);

    canvas = new LUTCanvas(this, theLUT, stg, col1, col2, col3, col4);

    lam1 = new JTextField("0.0");
    lam2 = new JTextField("0.0");
    fastr = new JTextField("0.5");
    conc255 = new JTextField("0.1");

    JPanel gampars = new JPanel();
    gampars.setBackground(col3);
    // GridLayout fills row by row, so the four labels sit directly above their fields in the order
    // added below.
    gampars.setLayout(new GridLayout(2,4));
    JLabel alab;
    Color texthue = Color.cyan;
    colorWord = "red";
    if (ifRGB == 1) {
      colorWord = "green";
      texthue = Color.white;
    }
    if (ifRGB == 2) {
      colorWord = "blue";
      texthue = Color.yellow;
    }
    alab = new JLabel("lambda1");
    alab.setForeground(texthue);
    gampars.add(alab);
    alab = new JLabel("lambda2");
    alab.setForeground(texthue);
    gampars.add(alab);
    alab = new JLabel("fastrat");
    alab.setForeground(texthue);
    gampars.add(alab);
    alab = new JLabel("conc->255");
    alab.setForeground(texthue);
    gampars.add(alab);

    lam1.setForeground(texthue);
    lam2.setForeground(texthue);
    fastr.setForeground(texthue);
    conc255.setForeground(texthue);


    gampars.add(lam1);
    gampars.add(lam2);
    gampars.add(fastr);
    gampars.add(conc255);

    getContentPane().add("Center",canvas);
    getContentPane().add("South",gampars);

    // Each item's text is its action command, and actionPerformed matches it by exact string, so
    // renaming an item needs the same change there.
    JMenu showLUTJMenu = new JMenu("print LUT");
    showLUTJMenu.add(new JMenuItem("print the LUT values")).addActionListener(this);
    showLUTJMenu.add(new JMenuItem("print Gain/Bleach correction data")).addActionListener(this);
    showLUTJMenu.add(new JMenuItem("write Gain/Bleach correction data to disk file")).addActionListener(this);
    showLUTJMenu.add(new JMenuItem("Initiate Auto Bleach Correction; write BioradFileHeader")).addActionListener(this);
    JMenuBar mb = new JMenuBar();
    mb.add(showLUTJMenu);
    setJMenuBar(mb);

    this.addWindowListener(this);

  }


  /**
   * Requests that need canvas.myMaster do nothing when the channel has none.
   */
  public void actionPerformed(ActionEvent event) {

    String arg = event.getActionCommand();
    if (arg.equals("print the LUT values")) {
      canvas.printCurrentLUT();
    }
    if (arg.equals("print Gain/Bleach correction data")) {
      if (canvas.myMaster != null) {
	canvas.myMaster.printHeaderData();
      }
    }
    if (arg.equals("write Gain/Bleach correction data to disk file")) {
      if (canvas.myMaster != null) {
	canvas.myMaster.writeHeaderDataToDiskFile();
      }
    }
    if (arg.equals("Initiate Auto Bleach Correction; write BioradFileHeader")) {
      if (canvas.myMaster != null) {
	talk("try to initiate auto bleach correction");
	canvas.myMaster.initBleachCorrection();
      }
    }

  }


  static private void talk(String stg) {
    System.out.println(stg);
  }
    

  public void paint(Graphics g) { paint2D((Graphics2D) g); }
  /**
   * update goes straight to paint2D, which fills the whole frame, paints the menu, labels and
   * fields over it, and then draws the canvas.
   */
  public void update(Graphics g) { paint2D((Graphics2D) g); }
  public void update2D(Graphics2D g) { paint2D(g); }

  /**
   * Refreshes width and height from the current size and fills the frame with the background
   * color. The JFrame then paints its components, and the canvas draws itself again on top with
   * the same Graphics.
   */
  public void paint2D(Graphics2D g) {
    width = getSize().width;
    height = getSize().height;
    g.setColor(new Color(64,0,64));
    g.fillRect(0,0,width,height);
    super.paint(g);
    canvas.paint2D(g, true);
  }


  public void acceptNextLUT(int[] theLUT, String caption,
			    String theTitle) {

    setTitle(theTitle);
    canvas.acceptNextLUT(theLUT, caption);

  }


  /**
   * Unlike windowClosing, which only hides the frame, this also disposes it.
   */
  public void sepuku() {
    this.setVisible(false);
    this.dispose();
  }

  public void windowActivated(WindowEvent event) { }
  public void windowDeactivated(WindowEvent event) {}
  public void windowOpened(WindowEvent event) {}
  public void windowIconified(WindowEvent event) {}
  public void windowDeiconified(WindowEvent event) {}
  public void windowClosing(WindowEvent event) {
    this.setVisible(false);
  }
  public void windowClosed(WindowEvent event) {}





}// endof ShowLUT
