package cyvitix;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Point spread and deconvolver jobs from the program's start on a 32x32x11 stack, dz 1.5, with a
 * bead at (16,16,5) (profiles of sections 2..7): the top profile drawn, profiles for a bead near the
 * stack's end, terminate, more clients while a series runs (last, as a hang there holds the event
 * thread).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PsfDeconSmallStackTest {
  static ZseriesMainWindow hub;

  @BeforeAll
  static void start() throws Exception {
    File bead = StaxTestKit.pic("smallbead.pic", 32, 32, 11, (x, y, z) -> (int) (0.5 + 240 * Math.exp(
        -((x - 16) * (x - 16) + (y - 16) * (y - 16)) / 8.0 - (z - 5) * (z - 5) / 2.0)));
    java.nio.file.Files.write(bead.toPath(), "\nAXIS_2 001 0.0 0.12 microns\nAXIS_4 001 0.0 1.5 microns\n\n"
        .getBytes(), java.nio.file.StandardOpenOption.APPEND);
    hub = StaxTestKit.start(bead, bead, bead);
    StaxTestKit.menu(hub, "measure/retrieve point spread functions");
    writePointSpreadFile p = hub.writePSF;
    p.xfield.setText("16");
    p.yfield.setText("16");
    p.zfield.setText("5");
    p.maxzdepthfield.setText("3");
    StaxTestKit.menu(p, "compute profiles");
    StaxTestKit.menu(p, "load deconvolver PSF object");
  }

  /** Opens the deconvolver and picks its channel and cache folder. */
  static Deconvolver deconvolver() throws Exception {
    StaxTestKit.menu(hub, "deconvolver");
    Deconvolver dec = hub.decon;
    File out = new File("target/smalldecon");
    out.mkdirs();
    StaxTestKit.answerFileDialogs(new File(out, "cache").getPath());
    press(dec, "push after picking channel ->");
    return dec;
  }

  static void press(Deconvolver dec, String label) throws Exception {
    SwingUtilities.invokeAndWait(() -> StaxTestKit.menu(dec, label));
  }

  @Test
  @Order(0)
  void topProfileIsDrawn() throws Exception {
    PointSpreadCanvas c = hub.writePSF.canvasFrame.canvas;
    // A click in the blue bar picks |delta z| = 2 sections: profiles of sections 7 and 3.
    java.awt.event.MouseEvent e = new java.awt.event.MouseEvent(c, java.awt.event.MouseEvent.MOUSE_PRESSED,
        0, 0, 5, 86, 1, false);
    c.mousePressed(e);
    c.mouseReleased(e);
    assertEquals(2, c.whichZabs);
    java.awt.image.BufferedImage im = new java.awt.image.BufferedImage(c.parentwidth, 280,
        java.awt.image.BufferedImage.TYPE_INT_RGB);
    c.paint2D(im.createGraphics());
    int gray = java.awt.Color.darkGray.getRGB();
    assertNotEquals(gray, im.getRGB(c.midline - 2, 240), "section 3, below the bead");
    assertNotEquals(gray, im.getRGB(c.midline + 2, 240), "section 7, above the bead");
  }

  @Test
  @Order(1)
  void profilesForABeadNearerTheStackEndThanTheSearchRadius() throws Exception {
    writePointSpreadFile p = hub.writePSF;
    p.zfield.setText("3");
    p.radProfile = null;
    StaxTestKit.menu(p, "compute profiles");
    assertEquals(6, p.radProfile.length); // sections 0..5, 3 microns (2 sections) about section 3
  }

  @Test
  @Order(3)
  void anotherClientWhileASeriesRunsDoesNotHang() throws Exception {
    Deconvolver dec = deconvolver();
    dec.startSectionField.setText("3");
    dec.stopSectionField.setText("7");
    dec.numIterationsField.setText("1");
    press(dec, "deconvolve start->stop sections");
    StaxTestKit.pause(500);
    // The first client waits for the deconvolver from inside the client interface while a
    // (synchronized) deconvolver action runs; that action then starts another client.
    final boolean[] done = {false};
    SwingUtilities.invokeLater(() -> {
      synchronized (dec) {
        StaxTestKit.pause(3000);
        StaxTestKit.menu(dec, "start another decon client");
      }
      done[0] = true;
    });
    long end = System.currentTimeMillis() + 20000;
    while (!done[0] && System.currentTimeMillis() < end) StaxTestKit.pause(100);
    assertTrue(done[0], "the event thread hangs starting another client");
    assertEquals(2, dec.numSuckers);
    end = System.currentTimeMillis() + 60000;
    while (!dec.isGameOver() && System.currentTimeMillis() < end) StaxTestKit.pause(200);
    assertTrue(dec.isGameOver());
    press(dec, "terminate this deconvolution");
    press(dec, "REALLY? kill it.");
    assertNull(hub.decon);
  }

  @Test
  @Order(2)
  void terminateBeforeAnyDeconvolutionClosesTheDeconvolver() throws Exception {
    Deconvolver dec = deconvolver();
    Thread loop = dec.deconThread;
    press(dec, "terminate this deconvolution");
    press(dec, "REALLY? kill it.");
    assertNull(hub.decon);
    assertFalse(dec.isDisplayable());
    loop.join(5000);
    assertFalse(loop.isAlive(), "the deconvolver's loop thread still runs");
  }
}
