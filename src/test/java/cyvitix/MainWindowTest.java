/*
 * Drives the main window through its menus, keys and clicks, and checks what each action leaves
 * behind: a mark selected and moved, a single-section file written, no movie settings after a
 * cancelled name, a window that stays up on close, a printed LUT table, a painted LUT window, a
 * changed section after aligning, and holes that blank red. Every test shares one window, built
 * once before them all, so marks, sections and holes set by one test are still in place for the
 * next.
 */
package cyvitix;

import static cyvitix.StaxTestKit.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Window;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The main window's marks, single-section writer, movies, LUT print items, redraws and the Black Holes move, from the program's start. */
class MainWindowTest {
  /**
   * Shared by every test and set once in startUp.
   */
  static ZseriesMainWindow hub;

  @BeforeAll
  static void startUp() throws Exception { hub = startOnRamps(256, 256, 3); }

  @Test
  void mark3SelectsAndMovesAfterAReload() throws Exception {
    // The answers are queued before the menu item is chosen, because choosing it is what opens the
    // three file dialogs.
    answerFileDialogs(new File(dir(), "r.pic").getPath(), new File(dir(), "g.pic").getPath(),
        new File(dir(), "b.pic").getPath());
    menu(hub, "load new triad of files...");
    // Key '3', then 'q', then a click: mark 3 must become the current marker and sit at the
    // clicked point (40, 30).
    key(hub, '3');
    key(hub, 'q');
    click(hub, 40, 30);
    // Only the first two coordinates are compared, so the mark's section is not checked.
    double[] at = hub.itsJPanel.marks[3].tellAbsLoc();
    assertEquals(3, hub.itsJPanel.curMarker);
    assertArrayEquals(new double[] {40, 30}, new double[] {at[0], at[1]});
  }

  @Test
  void singleSectionPicIsWritten() throws Exception {
    // The input is 32 x 16 x 3 with voxel x + 10z. The output file starts at another size, so its
    // final length shows it was rewritten.
    File in = pic("w.pic", 32, 16, 3, (x, y, z) -> x + 10 * z), out = pic("one.pic", 64, 64, 3, (x, y, z) -> 0);
    answerFileDialogs(in.getPath());
    menu(hub, "write, from a stack, a single section biorad.pic to disk");
    RasterWriter rw = null;
    // Finds the writer window the menu item opened by scanning every window that is showing.
    for (Window w : Window.getWindows()) if (w instanceof RasterWriter && w.isShowing()) rw = (RasterWriter) w;
    rw.frameNum.setText("2");
    answerFileDialogs(out.getPath());
    rw.doit.doClick();
    // A 76-byte header plus one 8-bit section of 32 * 16 = 512 bytes gives 588.
    assertEquals(76 + 32 * 16, out.length());
    BioradFile back = new BioradFile(out.getPath());
    assertEquals(1, back.num_pics);
    // Index 5 is x = 5, y = 0 of section 2, so the value is 5 + 10 * 2 = 25.
    assertEquals(5 + 20, back.readBioradRaster(0)[5]);
  }

  @Test
  void singleSectionWriterSkipsACancelledPickAndTakes16BitPics() throws Exception {
    // A null answer cancels the first file pick. The menu item is then chosen again with a real
    // file.
    answerFileDialogs((String) null);
    menu(hub, "write, from a stack, a single section biorad.pic to disk");
    File in = new File(dir(), "w16.pic"), out = new File(dir(), "one16.pic");
    byte[] b = new byte[76 + 2 * 32 * 16 * 3]; // 16-bit, 4096 everywhere: high byte 16
    // Sets width 32, height 16 and 3 sections. The other header bytes stay zero.
    b[0] = 32; b[2] = 16; b[4] = 3;
    // Starting at 77 and stepping by two lands on the high byte of each little-endian sample after
    // the 76-byte header.
    for (int i = 77; i < b.length; i += 2) b[i] = 0x10;
    Files.write(in.toPath(), b);
    // Deleted so that the length check cannot pass on a file left by an earlier run.
    out.delete();
    answerFileDialogs(in.getPath());
    menu(hub, "write, from a stack, a single section biorad.pic to disk");
    RasterWriter rw = null;
    for (Window w : Window.getWindows()) if (w instanceof RasterWriter && w.isShowing()) rw = (RasterWriter) w;
    answerFileDialogs(out.getPath());
    rw.doit.doClick();
    assertEquals(76 + 32 * 16, out.length());
    // Byte 81 is pixel 5 of the written section; 16 is 4096 / 256.
    assertEquals(16, read(out)[76 + 5]);
  }

  @Test
  void cancelledMovieNameOpensNoSettingsAndTheMovieCanBeTriedAgain() throws Exception {
    // Run twice, so the second pass shows that a cancelled name leaves the movie item usable.
    for (int i = 0; i < 2; i++) {
      Thread answer = answerFileDialogs((String) null);
      menu(hub, "write images in stack as jpg movie files to local disk");
      // join waits until the answering thread is done, and the pause gives any settings window
      // time to appear before the check.
      answer.join();
      pause(300);
      for (Window w : Window.getWindows()) assertFalse(w instanceof SetMovieFrameParms && w.isShowing());
    }
  }

  @Test
  void closingTheMainWindowKeepsItForQuit() throws Exception {
    // WINDOW_CLOSING is dispatched on the event thread, as a user's close would be.
    SwingUtilities.invokeAndWait(() -> hub.dispatchEvent(new WindowEvent(hub, WindowEvent.WINDOW_CLOSING)));
    settle();
    assertTrue(hub.isShowing());
  }

  @Test
  void printLUTItemsAct() throws Exception {
    // The first item of the red LUT window's first menu, taken by position rather than by label.
    JMenuItem print = hub.exhibitRedChanLUT.getJMenuBar().getMenu(0).getItem(0);
    PrintStream was = System.out;
    ByteArrayOutputStream got = new ByteArrayOutputStream();
    // System.out is swapped for a buffer and restored in finally, so a failing click cannot leave
    // output redirected.
    System.setOut(new PrintStream(got, true));
    try { print.doClick(); } finally { System.setOut(was); }
    assertTrue(got.toString().contains("in ---> out (change)"));
  }

  @Test
  void lutWindowPaintsItsFieldsBesideTheCurve() throws Exception {
    menu(hub, "R/G/B LUT's transforming raw input data");
    settle();
    ShowLUT lut = hub.exhibitRedChanLUT;
    // Component 1 of the content pane holds the fields. The window is painted offscreen and a
    // point inside the fields must show their background.
    java.awt.Component fields = lut.getContentPane().getComponent(1);
    BufferedImage im = new BufferedImage(lut.getWidth(), lut.getHeight(), BufferedImage.TYPE_INT_RGB);
    SwingUtilities.invokeAndWait(() -> lut.paint(im.getGraphics()));
    // Converts the fields' local point (2, 2) to window coordinates so it can be found in the
    // offscreen image.
    java.awt.Point p = SwingUtilities.convertPoint(fields, 2, 2, lut);
    assertEquals(fields.getBackground().getRGB(), im.getRGB(p.x, p.y));
  }

  @Test
  void aligningOnAMarkRedrawsTheSection() throws Exception {
    // Mark 1 is placed at the centre and the section is moved three steps. Aligning on mark 1 must
    // then change the pixel at (10, 10).
    key(hub, '1');
    key(hub, 'q');
    click(hub, 128, 128);
    int before = shown(hub, 10, 10);
    menu(hub.moveJPanel, "sect moves");
    for (int i = 0; i < 3; i++) menu(hub.moveJPanel, "-->");
    menu(hub.alignJPanel, "mark 1");
    assertNotEquals(before, shown(hub, 10, 10));
  }

  @Test
  void blackHolesBlotAndFollowAMovedHole() throws Exception {
    // A hole is added at (100, 100), then RedChan is chosen. Masking with 0xff0000 keeps only the
    // red byte of the shown pixel.
    menu(hub.holesJPanel, "add new hole at next click");
    click(hub, 100, 100);
    menu(hub.holesJPanel, "RedChan");
    assertEquals(0, shown(hub, 100, 100) & 0xff0000);
    menu(hub.holesJPanel, "next click moves selected hole");
    click(hub, 60, 150);
    assertEquals(0, shown(hub, 60, 150) & 0xff0000);
    // After the move, the old spot shows red again and the new spot is blank.
    assertNotEquals(0, shown(hub, 100, 100) & 0xff0000);
    // a section off the hole (0.2 um once the bleach set-up gives depths): 40 pixels at 200
    // pix/uM, beyond its radius 30; 2.4 pixels at 12
    menu(hub.exhibitRedChanLUT, "Initiate Auto Bleach Correction; write BioradFileHeader");
    // Picks a neighbouring section: the one below the hole, or section 1 if the hole is on section
    // 0.
    int z = hub.holesJPanel.selectedHole.absloc[2];
    hub.itsJPanel.gotosection(z == 0 ? 1 : z - 1);
    hub.holesJPanel.pixPeruMText.setText("200");
    menu(hub.holesJPanel, "set pix/uM");
    assertNotEquals(0, shown(hub, 60, 150) & 0xff0000);
    hub.holesJPanel.pixPeruMText.setText("12");
    menu(hub.holesJPanel, "set pix/uM");
    assertEquals(0, shown(hub, 60, 150) & 0xff0000);
  }
}
