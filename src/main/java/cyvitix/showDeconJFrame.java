/*
 * Shows one deconvolved section in a window: a showDeconCanvas fills the centre and a row of text
 * fields and a button sits above it. The owning Deconvolver calls newPic for each section; the
 * frame retitles itself, updates the section label and hands the rasters to the canvas, which
 * returns the count of saturated pixels. As the mouse moves, the canvas calls back into
 * pixelReport, and an action event sent to this frame toggles the histogram overlay. sepuku tears
 * down the canvas before the frame, after which canvas is null and the frame cannot show another
 * picture.
 */
package cyvitix;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 *  holds and shows the newly-deconvolved section, along with a histogram of starting and final colors.
 */
class showDeconJFrame extends JFrame implements ActionListener{
  showDeconCanvas canvas = null;
  Deconvolver parent;
  int mouseStartX, mouseStartY, sectionNumber;
  JTextField Xtext, Ytext;
  JButton Ztext;
  /**
   * Six fields: the first three hold the RGB at the pointer, the last three the 5x5 neighbourhood
   * average.
   */
  JTextField[] brights = new JTextField[6];
  /**
   * Stay at 10 until the constructor stores the section's columns and rows.
   */
  int myWidth = 10, myHeight = 10;

  public void sepuku() {
    if (canvas != null) {
      canvas.sepuku();
    }
    canvas = null;
    parent = null;
    this.setVisible(false);
    dispose();
  }

  public void actionPerformed(ActionEvent event) {
    String cmd = event.getActionCommand();
    /* toggles the histogram overlay on the canvas */
    canvas.ifPaintHistogram = !canvas.ifPaintHistogram;
    canvas.repaint();
  }

  /** reports position and brightness under the mouse, as sent by showDeconCanvas */
  public void pixelReport(int x, int y, int[] bri, int[] avg) {
    Xtext.setText(" X = "+x);
    Ytext.setText(" Y = "+y);
    Ztext.setText("section "+sectionNumber);
    // Only entries 0 to 2 of each array are shown; entry 3, the brightest channel, is not
    // displayed.
    brights[0].setText("pt= ("+bri[0]+",");
    brights[1].setText("   "+bri[1]+",");
    brights[2].setText(""+bri[2]+") RGB");
    brights[3].setText("avg=("+avg[0]+",");
    brights[4].setText("   "+avg[1]+",");
    brights[5].setText(""+avg[2]+") RGB");
  }

  /**
   * True only for an exact match, e.g. a 512x400 frame asked about 512x401 returns false.
   */
  public boolean confirmSize(int theWidth, int theHeight){
    if ((myWidth==theWidth)&&(myHeight==theHeight)) {return true;}
    return false;
  }

  public showDeconJFrame(int ncols, int nrows, int secnum, Deconvolver parent){
    super("current deconvolution of section "+secnum);
    this.parent = parent;
    setBackground(Color.white);

    getContentPane().setLayout( new BorderLayout());
    canvas =  new showDeconCanvas(ncols, nrows, this);
    setSize(ncols, nrows+20);   /* 20 for buttons. */
    myWidth=ncols;
    myHeight=nrows;
    sectionNumber = secnum;

    WidgetMaker wmk = new WidgetMaker(this);
    Xtext = wmk.makeAJTextField("0", 12, Color.yellow);
    Ytext = wmk.makeAJTextField("0", 12, Color.yellow);

    Ztext = wmk.makeAJButton("0", Color.yellow);
    Ztext.setText("section "+ sectionNumber);

    JPanel pixReport = new JPanel();
    // Nine cells: the section button, X, Y and the six brightness fields.
    pixReport.setLayout( new GridLayout(1,9));
    pixReport.add(Ztext);
    pixReport.add(Xtext);
    pixReport.add(Ytext);
    for (int i=0; i<6; i++){
      brights[i] = wmk.makeAJTextField("0", 10, Color.yellow);
      pixReport.add(brights[i]);
    }

    getContentPane().add("Center", canvas);
    getContentPane().add("North", pixReport);
    setVisible(true);
    repaint();
  }

  static void talk(String stg) {
    System.out.println(stg);
  }

  /**
   * The returned value counts deconvolved pixels equal to 255.
   */
  public int newPic(int secnum, byte[] theDeconRaster, int deconSectionColor,  byte[] origRas, int origSectColor ){
    int saturatedPixels = 0;
    this.setTitle("current deconvolution of section "+secnum);
    this.setVisible(true);
    sectionNumber = secnum;
    Ztext.setText("section "+ sectionNumber);
    saturatedPixels = canvas.newPic(theDeconRaster, deconSectionColor, origRas, origSectColor );
    return saturatedPixels;
  }

  public void paint(Graphics g) {
    super.paint(g);
    return;
  }

  public void update(Graphics g){
    paint(g);
  }

  public void update2D(Graphics2D g){
    paint2D(g);
  }

  public void paint2D(Graphics2D g) {
    canvas.paint2D(g);
    return;

  }




}//end class
