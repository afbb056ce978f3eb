/*
 * Tests the histogram window on a 600x383x4 stack, using the outer box as the region. make closes
 * any open histogram windows, selects a type and colours, and returns the window that "make
 * histogram" opens. The tests cover the box's move, the summed and Z-core section types, a
 * transect profile, a stats file read back, every type's drawing, a Z-core file rewritten shorter,
 * and the calibration overlays.
 */
package cyvitix;

import static cyvitix.StaxTestKit.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The histogram window made from the statistics panel, on a 600x383x4 stack. */
class HistogramTest {
  static ZseriesMainWindow hub;
  static Stats st;

  /** Red 40 left of x=300 and 120 from there; green 10*(z+1); blue 100. */
  @BeforeAll
  static void startProgram() throws Exception {
    hub = start(pic("hr.pic", 600, 383, 4, (x, y, z) -> x < 300 ? 40 : 120),
        pic("hg.pic", 600, 383, 4, (x, y, z) -> 10 * (z + 1)),
        pic("hb.pic", 600, 383, 4, (x, y, z) -> 100));
    st = hub.histogramJPanel;
    // the region is the outer box: x 256..511, y 127..382, the image's last row
    menu(st, "innerBox on/off");
  }

  /** Closes the histogram windows there are, gives "make histogram" and returns the new one. */
  static Histogram make(int type, int colors) throws Exception {
    for (Window w : Window.getWindows())
      if (w instanceof Histogram && w.isShowing()) ((Histogram) w).sepuku();
    // The list index is not the type number: these tests use index 2 for type 3, 5 for type 6, 6
    // for type 8 and 9 for the calibration. Colour indices 0 to 3 are red, green, blue and all.
    st.typeOfHistogram.setSelectedIndex(type);
    st.whichColors.setSelectedIndex(colors);
    menu(st, "make histogram");
    settle();
    for (Window w : Window.getWindows())
      if (w instanceof Histogram && w.isShowing()) return (Histogram) w;
    return null;
  }

  /** A mouse event, on the event thread as the panel gets it. */
  static void mouse(int id, int x, int y) throws Exception {
    // The draw origin is added so that x and y are given in picture coordinates.
    MouseEvent e = new MouseEvent(hub.itsJPanel, id, 0, 0, x + hub.xDrawOrg, y + hub.yDrawOrg, 1, false);
    javax.swing.SwingUtilities.invokeAndWait(() -> {
      if (id == MouseEvent.MOUSE_PRESSED) hub.itsJPanel.mousePressed(e);
      if (id == MouseEvent.MOUSE_DRAGGED) hub.itsJPanel.mouseDragged(e);
      if (id == MouseEvent.MOUSE_RELEASED) hub.itsJPanel.mouseReleased(e);
    });
  }

  @Test
  void sectionHistogramFollowsTheMovedBox() throws Exception {
    Histogram h = make(0, 0);
    // A 256x256 box holds 65536 pixels.
    assertEquals(65536, h.myBox.NPixInHistobox);
    assertEquals(106.2, h.hsts[0].getMean()); // 44 columns of 40, 212 of 120
    st.whatMouseDoes.setSelectedIndex(0); // drag the outer box's center 44 pixels right
    menu(st, "activate mouse to ");
    // Dragging the centre from x 384 to 428 puts the box at x 300..555, where red is 120
    // throughout.
    mouse(MouseEvent.MOUSE_PRESSED, 384, 255);
    mouse(MouseEvent.MOUSE_DRAGGED, 428, 255);
    mouse(MouseEvent.MOUSE_RELEASED, 428, 255);
    h = make(0, 0);
    assertEquals(65536, h.myBox.NPixInHistobox);
    assertEquals(120.0, h.hsts[0].getMean());
  }

  @Test
  void stackTypesSumAndCoreOverSections() throws Exception {
    st.zboxbot.setText("0");
    st.zboxtop.setText("3");
    Histogram h = make(2, 1); // type 3, green: 10, 20, 30, 40 over the sections
    int[] raw = h.hsts[1].getRawHST();
    // Each of the four sections adds 65536 green pixels at its own value, so the mean is
    // (10+20+30+40)/4 = 25.
    assertEquals(65536, raw[10]);
    assertEquals(65536, raw[40]);
    assertEquals(25.0, h.hsts[1].getMean());
    h = make(5, 1); // type 6, Z-core
    File f = new File(dir(), "zcore.txt");
    f.delete();
    answerFileDialogs(f.getPath());
    menu(h, "write Z-core file");
    List<String> lines = Files.readAllLines(f.toPath());
    int i = lines.indexOf("3        = section");
    // Section 3's green is 40 over 65536 pixels, giving a total of 2621440; 2 is the dim that
    // section ran with.
    assertEquals("65536  40.0  2621440  2  40.0    = npix, mean, total, dimmest kept, mean (green)",
        lines.get(i + 13));
  }

  @Test
  void profileAlongTransect() throws Exception {
    st.whatMouseDoes.setSelectedIndex(8); // "pick transect endpoints"
    // Two clicks on row 200, from x 100 to 350, give a 250-point transect.
    mouse(MouseEvent.MOUSE_PRESSED, 100, 200);
    mouse(MouseEvent.MOUSE_RELEASED, 100, 200);
    mouse(MouseEvent.MOUSE_PRESSED, 350, 200);
    mouse(MouseEvent.MOUSE_RELEASED, 350, 200);
    assertEquals(Stats.MOUSE_REPORTS_LOCATION_COLORS, hub.itsJPanel.mouseMode); // two clicks end it
    mouse(MouseEvent.MOUSE_PRESSED, 10, 10); // a third click only reports colours
    mouse(MouseEvent.MOUSE_RELEASED, 10, 10);
    Histogram h = make(3, 0); // type 4, red
    int[] prof = h.profs[0].getRawProf();
    assertEquals(250, h.profs[0].npts);
    // Point 100 lies left of x = 300, where red is 40, and point 247 lies right of it, where red
    // is 120.
    assertEquals(40, prof[100]);
    assertEquals(120, prof[249 - 2]);
  }

  @Test
  void savedStatsFileReadsBack() throws Exception {
    st.zboxbot.setText("1");
    st.zboxtop.setText("2");
    Histogram h = make(6, 2); // type 8, blue
    File f = new File(dir(), "stats.txt");
    f.delete();
    answerFileDialogs(f.getPath());
    menu(h, "save stats file");
    // Changes the settings and opens another histogram, so the read must restore both.
    st.zboxbot.setText("0");
    make(0, 0);
    answerFileDialogs(f.getPath());
    menu(st, "read stats file");
    settle();
    assertEquals(8, st.histogramType);
    assertEquals(3, st.colorChoice);
    assertEquals(1, st.zmin);
    assertEquals("1", st.zboxbot.getText());
    for (Window w : Window.getWindows())
      if (w instanceof Histogram && w.isShowing()) h = (Histogram) w;
    assertEquals(8, h.histogramType);
    // Blue's mean in the second section, z = 2, is 100.
    assertEquals(100.0, h.perSect[2][1][1]);
  }

  @Test
  void everyTypeOpensItsWindow() throws Exception {
    menu(hub, "histogram panel"); // Show > "histogram panel"
    st.zboxbot.setText("0");
    for (int i = 0; i < 10; i++) {
      Histogram h = make(i, 3);
      assertEquals(i == 9, h.calStats != null, "type index " + i); // the last is the calibration
      // Draws each type and reports a location, so that no type's window throws.
      h.canvas.paint(h.canvas.getGraphics());
      h.tellLocation(20, 20);
    }
  }

  @Test
  void zCoreOfAPolygonRewrittenShorter() throws Exception {
    st.outerouterBoxShapes.setSelectedIndex(2); // "outer polygon": the box's four corners, closed
    st.zboxbot.setText("0");
    st.zboxtop.setText("3");
    File f = new File(dir(), "zcore2.txt");
    answerFileDialogs(f.getPath());
    menu(make(5, 1), "write Z-core file");
    st.zboxtop.setText("0");
    answerFileDialogs(f.getPath());
    // The second run covers only section 0, so a leftover section 3 line would mean the file was
    // not cut short.
    menu(make(5, 1), "write Z-core file"); // over the same file, now one section only
    st.outerouterBoxShapes.setSelectedIndex(0);
    String text = new String(read(f));
    assertTrue(text.contains("polyxcoords["));
    assertFalse(text.contains("3        = section"));
  }

  @Test
  void statsFileOfAFixedBoxReadIntoWanderingBoxes() throws Exception {
    Histogram h = make(0, 0);
    File f = new File(dir(), "fixed.txt");
    answerFileDialogs(f.getPath());
    menu(h, "save stats file");
    // Four presses of the toggle reach wandering core boxes.
    for (int i = 0; i < 4; i++) menu(st, st.globalLocalTog.getText());
    assertTrue(st.myBox.ifCoreBoxesWander);
    answerFileDialogs(f.getPath());
    menu(st, "read stats file");
    key(hub, '-');
    key(hub, '+');
    // Reading a fixed-box stats file turns wandering back off.
    assertFalse(st.myBox.ifCoreBoxesWander);
    assertTrue(st.globalLocalTog.getText().startsWith("Core is right cylinder"));
  }

  @Test
  void calibrationScansADarkPicAndOverlaysALowGainRawdat() throws Exception {
    new File(dir(), "cal/GREEN/S01/T09").mkdirs();
    pic("cal/GREEN/S01/T09/G70.PIC", 600, 383, 1, (x, y, z) -> 0);
    new File(dir(), "cal/GREEN/RAWDAT").delete(); // left by an earlier run
    File curves = new File(dir(), "cal/GREEN/GAINCURV");
    // A stale gain-curve file that the measuring run has to overwrite.
    Files.writeString(curves.toPath(), "stale ".repeat(2000));
    File pick = new File(dir(), "cal/GREEN/pick"), raw = new File(dir(), "cal/RED/RAWDAT");
    Files.writeString(pick.toPath(), "");
    raw.getParentFile().mkdirs();
    // One RAWDAT row with gain 50, below the curves' 60..100 range.
    Files.writeString(raw.toPath(), "T  Sl gain brightness  dyeConc  <FILENAME.PIC>\n"
        + "9  1  50  120  0.0625 from /d/G5.PIC\n");
    Histogram h = make(9, 3);
    answerFileDialogs(pick.getPath());
    menu(h, "overlay another curve set"); // no RAWDAT: the PIC is measured
    assertEquals(1, h.calStats.curveSet);
    assertFalse(new String(read(curves)).contains("stale"));
    answerFileDialogs(raw.getPath());
    menu(h, "overlay another curve set"); // gain 50, below the curves' 60..100
    assertEquals(2, h.calStats.curveSet);
  }
}
