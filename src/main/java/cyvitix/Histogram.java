package cyvitix;

import java.awt.Font;
import java.awt.Graphics2D;

import javax.swing.JFrame;

// SKELETON (to be filled in by the Histogram work): members only, so the tree compiles.
class Histogram extends JFrame {
  boolean ifDiskReadWorked = false;
  String redFilename, greenFilename, blueFilename, myDiskName;
  HistogramBox myBox;
  int zmin, zmax, Rthresh, Gthresh, Bthresh, colorChoice, histogramType;
  int ST_curJFrame, ST_width, ST_blur;
  boolean ST_ifBoxIsVisible, ST_ifInnerBoxValid, ST_ifTransectLineVisible;
  double ST_enlargeRatio, ST_shrinkRatio;
  int scale;
  double pixelsPerMicrometer;
  Font myFont = new Font("Helvetica", Font.PLAIN, 12);
  int width = 600, height = 400;
  boolean ifMonochrome = false;
  HistogramCanvas canvas;
  Stats statsJPanel;

  Histogram(Stats st) { statsJPanel = st; }
  Histogram(int histogramType, int zmin, int zmax, int colorChoice, int Rthresh, int Gthresh,
      int Bthresh, int scale, double pixelsPerMicrometer, Stats st, String redfn, String greenfn,
      String bluefn, String hstName) { statsJPanel = st; }
  Histogram(Stats st, double pixelsPerMicrometer, String hstName) { statsJPanel = st; }
  void copyDataFrom(Stats st) {}
  void writeToDisk(ArchiveMarks disker) {}
  void readFromDisk(ArchiveMarks disker) {}
  void writeZCoreToDisk(ArchiveMarks disker) {}
  void drawHistograms(Graphics2D g) {}
  void actOnMouseClick(int x, int y) {}
  void tellLocation(int x, int y) {}
}
