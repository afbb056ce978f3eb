package cyvitix;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The data segmentation panel as Show > "data segmentation panel" opens it, on 64 x 48 stacks. */
class SegmentationTest {
  static ZseriesMainWindow hub;
  static Segmenter seg;
  static short[] firstRun;
  static Throwable[] thrown = new Throwable[1];

  /**
   * red: two bright discs of radius 4; green: one 255 spike at (30,20), and where x-y >= 40 a ramp
   * rising with x-y crossed by a ridge along x+y = 55; blue: 200 but 0 at (20,20).
   * Each stack is named ...XY.pic and has an ...XZ.pic beside it (rows z, sections y) for masks.
   */
  @BeforeAll
  static void start() throws Exception {
    Thread.setDefaultUncaughtExceptionHandler((t, e) -> { if (!(e instanceof ThreadDeath)) thrown[0] = e; });
    java.io.File[] xy = new java.io.File[3];
    String[] names = {"blobs", "spike", "hole"};
    StaxTestKit.Voxel[] v = {(x, y, z) -> (x - 16) * (x - 16) + (y - 14) * (y - 14) <= 16
        || (x - 44) * (x - 44) + (y - 30) * (y - 30) <= 16 ? 200 : 20,
        (x, y, z) -> x - y >= 40
            ? Math.min(255, 100 + 3 * (x - y - 45) + Math.max(0, 60 - 2 * Math.abs(x + y - 55)))
            : x == 30 && y == 20 ? 255 : 0,
        (x, y, z) -> x == 20 && y == 20 ? 0 : 200};
    for (int c = 0; c < 3; c++) {
      StaxTestKit.Voxel w = v[c];
      StaxTestKit.pic(names[c] + "XZ.pic", 64, 3, 48, (x, z, y) -> w.at(x, y, z));
      xy[c] = StaxTestKit.pic(names[c] + "XY.pic", 64, 48, 3, w);
    }
    hub = StaxTestKit.start(xy[0], xy[1], xy[2]);
    StaxTestKit.menu(hub, "data segmentation panel");
    seg = hub.segmentationJPanel;
    run(seg.nodes[1][9]);
    link(seg.nodes[1][0], seg.nodes[0][1]);
    firstRun = run(seg.nodes[1][9]).clone();
  }

  /** Turns node (row,col) into this kind with its combo box, as the node's panel does. */
  static SegmenterNode become(int row, int col, String kind) {
    seg.nodes[row][col].whatIBecome.setSelectedItem(kind);
    return seg.nodes[row][col];
  }

  /** Drags across node a, which cuts its inputs, then from a to each b, which become its inputs. */
  static void link(SegmenterNode a, SegmenterNode... bs) {
    seg.linkTwoNodesQ(a.myXcen, a.myYcen, a.myXcen + 11, a.myYcen);
    for (SegmenterNode b : bs) assertTrue(seg.linkTwoNodesQ(a.myXcen, a.myYcen, b.myXcen, b.myYcen));
  }

  /** Presses the node's "show" button, sets its parameters, then "Run the filter chain". */
  static short[] run(SegmenterNode nd, String... pars) {
    for (int i = 0; i < pars.length; i++) nd.thePars[i].parText.setText(pars[i]);
    StaxTestKit.menu(nd, "show");
    StaxTestKit.menu(seg, "Run the filter chain");
    return nd.shortRas;
  }

  static void await(java.util.function.BooleanSupplier done) {
    long end = System.currentTimeMillis() + 60000;
    while (!done.getAsBoolean()) { assertTrue(System.currentTimeMillis() < end); StaxTestKit.pause(50); }
  }

  /** A BlkWht node on the red input, run at this threshold into the best stamp in tower 0; other stamps empty. */
  static SegmenterNode bestStampInTowerZero(String thresh) {
    SegmenterNode bw = become(1, 0, "BlkWht");
    link(bw, seg.nodes[0][1]);
    StaxTestKit.menu(seg, "emptyAllButBestYet");
    run(bw, thresh);
    SegTowerCanvas tower = seg.towers[0].canvas;
    tower.promoteBestYet(java.util.Arrays.asList(tower.thePics).indexOf(seg.currentPic));
    StaxTestKit.menu(seg, "emptyAllButBestYet");
    return bw;
  }

  static short at(short[] ras, int x, int y) { return ras[y * 64 + x]; }

  static int count(short[] ras, int x0, int y0, int x1, int y1) {
    int n = 0;
    for (int y = y0; y <= y1; y++) for (int x = x0; x <= x1; x++) if (at(ras, x, y) > 127) n++;
    return n;
  }

  @Test
  void defaultChainRunsAndTrainingToggleGoesOnAndOff() throws Exception {
    assertTrue(seg.isVisible());
    assertEquals(49, count(firstRun, 6, 4, 26, 24));
    StaxTestKit.menu(seg, seg.filterUseToggleButton.getText());
    assertTrue(seg.ifPutDataThroughFilterChain());
    StaxTestKit.menu(seg, seg.filterUseToggleButton.getText());
    assertFalse(seg.ifPutDataThroughFilterChain());
    assertEquals("(toggle) training filters", seg.filterUseToggleButton.getText());
    StaxTestKit.settle();
    assertNull(thrown[0]);
  }

  @Test
  void lowPassSmoothsASpikeOnceAndThrice() {
    SegmenterNode lp = become(1, 0, "lowpass");
    link(lp, seg.nodes[0][2]);
    short[] one = run(lp, "200", "1").clone();
    assertEquals(255 * 255 / 1855, at(one, 30, 20));
    assertEquals(200 * 255 / 1855, at(one, 31, 21));
    assertEquals(0, at(one, 32, 20));
    short[] three = run(lp, "200", "3");
    assertTrue(at(three, 33, 20) > 0);
    assertEquals(0, at(three, 34, 20));
  }

  @Test
  void oneErosionRemovesAllEightNeighbours() {
    SegmenterNode er = become(1, 0, "erode");
    link(er, seg.nodes[0][3]);
    short[] out = run(er, "130", "1");
    assertEquals(0, count(out, 19, 19, 21, 21));
    assertEquals(9, count(out, 22, 22, 24, 24));
  }

  /** Filters on the first section; a node's parameter rows sit above its show/help buttons. */
  @Test
  void gapFillFocusAndRidgesOnTheFirstSection() {
    SegmenterNode fill = become(1, 0, "gapFill");
    link(fill, seg.nodes[0][3]);
    assertSame(fill.thePars[0], fill.getContentPane().getComponent(1), "parameter row under the kind chooser");
    short[] filled = run(fill, "1");
    assertEquals(255, at(filled, 0, 0));
    assertEquals(255, at(filled, 63, 47));
    SegmenterNode focus = become(1, 1, "Focus");
    link(focus, seg.nodes[0][3]);
    short[] spread = run(focus, "20"); // the dark pixel is one of 649 in (0,20)'s disc, 1257 in (20,20)'s
    assertEquals(Math.sqrt(1257.0 / 649), (double) at(spread, 0, 20) / at(spread, 20, 20), 0.02);
    SegmenterNode ridges = become(1, 2, "ridges");
    link(ridges, seg.nodes[0][2]);
    assertEquals(255, at(run(ridges), 50, 5));
  }

  @Test
  void maskColourTypedAbove255IsTakenAs255() throws Exception {
    StaxTestKit.menu(seg.nodes[0][4], "PickColors");
    TwoColorPicker tp = seg.nodes[0][4].displayColorPicker;
    tp.markredText.setText("300");
    SwingUtilities.invokeAndWait(() -> tp.GMOPickMarkColor.pickCurrentColor());
    assertEquals(255, seg.maskrgbs[0][0]);
    assertEquals(255, tp.markColor.getBackground().getRed());
  }

  @Test
  void newRowIsWiredLeftToRight() {
    int rows = seg.npaths;
    StaxTestKit.menu(seg, "add new path (row)");
    assertEquals(rows + 1, seg.npaths);
    SegmenterNode[] row = seg.nodes[rows];
    for (int c = 1; c < seg.nsteps; c++) {
      assertEquals(rows, row[c].inPath1);
      assertEquals(c - 1, row[c].inStep1);
    }
    link(row[0], seg.nodes[0][1]);
    assertNotNull(run(row[seg.nsteps - 1]));
  }

  @Test
  void niceBallsKeepsBlobSizesAndNiceBallsAndTubesLeaveTheirInputAlone() {
    SegmenterNode zg = become(1, 0, "Zgrad");
    link(zg, seg.nodes[0][1]);
    SegmenterNode nb = become(1, 1, "NiceBalls");
    link(nb, zg, seg.nodes[0][1]);
    SegmenterNode nt = become(1, 2, "NiceTubes");
    link(nt, zg);
    short[] before = run(zg).clone();
    short[] balls = run(nb, "20", "0.5");
    assertEquals(49, count(balls, 6, 4, 26, 24), 12);
    assertEquals(49, count(balls, 34, 20, 54, 40), 12);
    assertArrayEquals(before, zg.shortRas);
    run(nt);
    assertArrayEquals(before, zg.shortRas);
  }

  @Test
  void rerunAllPicsLeavesTheBestStampsChainWhenItIsInTowerZero() {
    SegmenterNode bw = bestStampInTowerZero("50");
    SegTowerCanvas tower = seg.towers[0].canvas;
    run(bw, "90");
    StaxTestKit.menu(seg, "new sect; rerun all pics");
    assertEquals(3, tower.thePics[0].status);
    assertEquals(50, seg.nodes[1][0].thePars[0].intVal);
  }

  /** The stamp buttons on a panel whose chain never ran; a rerun after the chain gained a row. */
  @Test
  void stampsNeedNoEarlierRunAndRerunKeepsTheBestStampsSmallerChain() {
    Segmenter fresh = new Segmenter(hub.itsJPanel); // as the program makes the panel at start
    StaxTestKit.menu(fresh, "re-order postage stamps");
    StaxTestKit.menu(fresh, "more postage stamps");
    assertEquals(2, fresh.towers.length);
    for (SegTower t : fresh.towers) t.dispose();
    fresh.dispose();
    SegmenterNode zg = become(1, 1, "Zgrad");
    link(zg, seg.nodes[0][1]);
    run(zg, "0.0009");
    bestStampInTowerZero("50");
    StaxTestKit.menu(seg, "add new path (row)");
    StaxTestKit.menu(seg, "new sect; rerun all pics");
    assertEquals(50, seg.nodes[1][0].thePars[0].intVal);
    assertEquals(9, seg.nodes[1][1].thePars[0].getVal()); // 0.0009, in 1/10000
  }

  /** The swarm is the thickened disc; the plain BlkWht disc is the picture the balls are scored on. */
  @Test
  void niceBallsMakesARoundSpotOnAThickenedDiscAtItsDefaultPassingScore() {
    SegmenterNode bw = become(1, 0, "BlkWht");
    link(bw, seg.nodes[0][1]);
    SegmenterNode th = become(1, 1, "thicken");
    link(th, bw);
    SegmenterNode nb = become(1, 2, "NiceBalls");
    link(nb, th, bw);
    run(th, "255", "1", "1");
    short[] balls = run(nb, "20", "0.901");
    assertEquals(49, count(balls, 6, 4, 26, 24), 1);
    assertTrue(at(balls, 16, 14) > 127); // the centre is interior, not rim
    assertEquals(count(balls, 6, 4, 15, 24), count(balls, 17, 4, 26, 24));
    assertEquals(count(balls, 6, 4, 26, 13), count(balls, 6, 15, 26, 24));
  }

  /** With every stamp full from varying, a mask over XY and XZ sections, then varying again. */
  @Test
  void maskAfterVaryingIsTheChainsOutputAndVaryingWorksAfterIt() throws Exception {
    SegmenterNode bw = bestStampInTowerZero("70");
    StaxTestKit.menu(bw.thePars[0], "thresh");
    StaxTestKit.menu(seg, "vary parameters");
    await(() -> seg.leftmostTowerWithEmptyPic() < 0);
    link(seg.nodes[0][4], bw, seg.nodes[0][1]);
    StaxTestKit.menu(seg, "make a 3D mask");
    StaxTestKit.menu(seg.maskMaker, "doing ZY sects ");
    java.io.File mask = new java.io.File(StaxTestKit.dir(), "mask1");
    StaxTestKit.answerFileDialogs(mask.getPath());
    StaxTestKit.menu(seg.maskMaker, "start");
    await(() -> seg.making3Dmask == 0);
    byte[] b = StaxTestKit.read(mask);
    int bits = 0;
    for (int i = b.length - 1 - 64 * 48 * 3 / 8; i < b.length; i++) bits += Integer.bitCount(b[i] & 255);
    assertEquals(2 * 49 * 3, bits); // both discs on all three sections
    StaxTestKit.settle();
    int shown = 0;
    for (java.awt.Window w : java.awt.Window.getWindows()) if (w instanceof BestSegJFrame && w.isShowing()) shown++;
    assertEquals(1, shown);
    assertNull(thrown[0]);
    StaxTestKit.menu(seg, "vary parameters");
    await(() -> seg.leftmostTowerWithEmptyPic() < 0);
    StaxTestKit.menu(seg, "stop varying Parameters");
  }

  @Test
  void rerunOnAnotherSectionShowsItInTheBestYetWindow() throws Exception {
    StaxTestKit.key(hub, 'z');
    StaxTestKit.menu(seg, "new sect; rerun all pics");
    assertEquals("section 2", seg.showBestPic.Ztext.getText());
    StaxTestKit.key(hub, 'a');
    StaxTestKit.menu(seg, "new sect; rerun all pics");
    assertEquals("section 0", seg.showBestPic.Ztext.getText());
    BestSegJFrame best = seg.showBestPic;
    BufferedImage im = new BufferedImage(best.getWidth(), best.getHeight(), BufferedImage.TYPE_INT_RGB);
    SwingUtilities.invokeAndWait(() -> best.paint(im.getGraphics()));
    java.awt.Point p = SwingUtilities.convertPoint(best.Ztext, 2, 2, best);
    assertEquals(best.Ztext.getBackground().getRGB(), im.getRGB(p.x, p.y)); // its fields are painted
    seg.showBestPic.dispatchEvent(new java.awt.event.WindowEvent(seg.showBestPic,
        java.awt.event.WindowEvent.WINDOW_CLOSING)); // the user's close keeps it
    assertTrue(seg.showBestPic.isVisible());
  }
}
