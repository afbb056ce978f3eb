/*
 * Builds one window over a Gaussian bead stack and shares it across all the tests. Setup computes
 * a PSF with cone depth 7, loads it as the deconvolver's PSF, opens the deconvolver and presses
 * its channel button, with the cache path answering the expected dialog. The tests then round-trip
 * the stereo parameter and PSF profile files, render a stereo pair, compare PSF sections and run
 * two deconvolution series. No test order is fixed and the panels are shared, so each test sets
 * the fields it relies on.
 */
package cyvitix;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;


import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Stereo 3-D, point spread and deconvolver panels on a 64x64x21 stack with a Gaussian bead at
 * (32,32,8), dxy 0.12 and dz 0.5 in its notes. The deconvolver is made once, over the PSF of the
 * window 0..20, clipped below the bead, so its cones are taller above than below.
 */
class StereoPsfDeconTest {
  static ZseriesMainWindow hub;
  static Deconvolver dec;
  static File out = new File("target/decon");

  @BeforeAll
  static void start() throws Exception {
    // The peak is 240 at (32,32,8). One voxel away in z gives 240·exp(−1/2.88) ≈ 170, and two
    // voxels away in x or y gives 240·exp(−0.5) ≈ 146. Adding 0.5 before the cast rounds each
    // value.
    File bead = StaxTestKit.pic("bead.pic", 64, 64, 21, (x, y, z) -> (int) (0.5 + 240 * Math.exp(
        -((x - 32) * (x - 32) + (y - 32) * (y - 32)) / 8.0 - (z - 8) * (z - 8) / 2.88)));
    // Notes with the voxel sizes.
    Files.write(bead.toPath(), "\nAXIS_2 001 0.0 0.12 microns\nAXIS_4 001 0.0 0.5 microns\n\n".getBytes(),
        StandardOpenOption.APPEND);
    // The same bead file is used for all three channels, so every channel holds the same stack.
    hub = StaxTestKit.start(bead, bead, bead);
    // The PSF is loaded before the deconvolver is opened, so it is in place when the deconvolver
    // is made.
    StaxTestKit.menu(psf("7"), "load deconvolver PSF object");
    StaxTestKit.menu(hub, "deconvolver");
    dec = hub.decon;
    out.mkdirs();
    // This single path answers the one file dialog the channel press is expected to show, which
    // puts the cache under target/decon.
    StaxTestKit.answerFileDialogs(new File(out, "cache").getPath());
    press("push after picking channel ->");
  }

  /** Presses a deconvolver button (StaxTestKit.menu runs it on the event thread, as a click does). */
  static void press(String label) {
    StaxTestKit.menu(dec, label);
  }

  /** Opens the PSF panel, puts the bead at (32,32,8) with this cone depth and computes profiles. */
  static writePointSpreadFile psf(String depth) {
    // Each call gives the menu command again and then takes hub.writePSF, so it works on whichever
    // panel that command leaves there.
    StaxTestKit.menu(hub, "measure/retrieve point spread functions");
    writePointSpreadFile p = hub.writePSF;
    p.xfield.setText("32");
    p.yfield.setText("32");
    p.zfield.setText("8");
    p.maxzdepthfield.setText(depth);
    // Profiles are computed from the coordinate and depth fields as they read when this command
    // runs.
    StaxTestKit.menu(p, "compute profiles");
    return p;
  }

  static double max(double[] a) {
    // Starting at −1e9 means an array of negative values still returns its largest; an empty array
    // returns −1e9.
    double m = -1e9;
    for (double v : a) m = Math.max(m, v);
    return m;
  }

  static int sum(int[] a) {
    int s = 0;
    for (int v : a) s += v;
    return s;
  }

  @Test
  void stereoParametersRoundTripKeepsBothScales() throws Exception {
    Stereo3DReconstruction p = hub.reconstruction3DPanel;
    File f = new File(StaxTestKit.dir(), "stereo.txt");
    f.delete();
    // The scale factor is set directly but the movie scale only through its text field, so the
    // file must carry both.
    p.scaleFactor = 0.75;
    p.movieFrameScaleFactorField.setText("0.4");
    p.fromSection.setText("3"); // typed, not yet used by a projection
    p.toSection.setText("12");
    // Each answerFileDialogs call answers only the next dialog, so the write and the read each
    // need their own.
    StaxTestKit.answerFileDialogs(f.getPath());
    StaxTestKit.menu(p, "WRITE PARAMETERS TO DISK");
    p.scaleFactor = 0.5;
    p.movieFrameScaleFactorField.setText("0.9");
    p.fromSection.setText("0");
    p.toSection.setText("20");
    StaxTestKit.answerFileDialogs(f.getPath());
    StaxTestKit.menu(p, "read parameters from disk");
    assertEquals("3 to 12", p.fromSection.getText() + " to " + p.toSection.getText());
    assertEquals(0.75, p.scaleFactor, 1e-6);
    assertEquals(0.4, p.movieFrameScaleFactor, 1e-6);
    // The parsed field must match as well as the stored value, so reading back refills the field
    // too.
    assertEquals(0.4, Double.parseDouble(p.movieFrameScaleFactorField.getText()), 1e-6);
  }

  @Test
  void profilesReadBackInAFreshPanelCanBeSmoothedAndWritten() throws Exception {
    File a = new File(StaxTestKit.dir(), "psfA.txt"), b = new File(StaxTestKit.dir(), "psfB.txt");
    a.delete();
    b.delete();
    writePointSpreadFile p = psf("3");
    StaxTestKit.answerFileDialogs(a.getPath());
    StaxTestKit.menu(p, p.writeButton.getText());
    // The panel is closed so that the menu command after it yields the panel that the profiles are
    // read into.
    p.windowClosing(null);
    StaxTestKit.menu(hub, "measure/retrieve point spread functions");
    p = hub.writePSF;
    StaxTestKit.answerFileDialogs(a.getPath());
    StaxTestKit.menu(p, "read profiles from disk");
    double before = p.radProfile[6][4];
    StaxTestKit.menu(p, "smooth each profile");
    // Smoothing must change the radial profile value at section index 6, radius index 4.
    assertNotEquals(before, p.radProfile[6][4]);
    StaxTestKit.answerFileDialogs(b.getPath());
    StaxTestKit.menu(p, p.writeButton.getText());
    String text = new String(StaxTestKit.read(b));
    // The second file must hold an entry labelled for that same section and radius, and the end
    // marker.
    assertTrue(text.contains("iz=6 delz=0.0000 ir=4") && text.contains("@EndOfFile"), text);
  }

  @Test
  void greenProfilesAreWrittenOnlyWhenComputedForTheCentreAndReadBackOnGreen() throws Exception {
    File f = new File(StaxTestKit.dir(), "psfGreen.txt");
    f.delete();
    writePointSpreadFile p = psf("3");
    StaxTestKit.menu(p, "use red file"); // the button moves on to the green file
    p.maxzdepthfield.setText("7");
    StaxTestKit.menu(p, "find bead center"); // a deeper window than the profiles computed
    StaxTestKit.answerFileDialogs(f.getPath());
    StaxTestKit.menu(p, p.writeButton.getText());
    // The profiles were computed for depth 3 but the bead center was then found with depth 7, so
    // no file is written.
    assertFalse(f.exists());
    StaxTestKit.menu(p, "compute profiles");
    // The answerer started before the first write still waits for a dialog, because that write
    // showed none.
    StaxTestKit.menu(p, p.writeButton.getText()); // answered by the dialog answerer above
    p.windowClosing(null);
    StaxTestKit.menu(hub, "measure/retrieve point spread functions");
    p = hub.writePSF;
    StaxTestKit.answerFileDialogs(f.getPath());
    StaxTestKit.menu(p, "read profiles from disk");
    assertSame(hub.itsJPanel.greenfile, p.fileToUse, "the recorded channel's file");
    p.windowClosing(null);
  }

  @Test
  void singleSectionStereoPairAfterABadSectionFieldShowsTheBead() throws Exception {
    Stereo3DReconstruction p = hub.reconstruction3DPanel;
    p.fromSection.setText("x");
    // StaxTestKit.menu rethrows the exception raised on the event thread, so the bad field's
    // NumberFormatException reaches the test.
    assertThrows(NumberFormatException.class, () -> StaxTestKit.menu(p, "makeStereoPairMovie"));
    p.fromSection.setText("8");
    p.toSection.setText("8");
    p.blendFractionField.setText("0"); // ray trace only
    StaxTestKit.menu(p, "make single stereo pair");
    assertNotNull(p.movieThread, "the stereo pair was refused");
    p.movieThread.join(30000);
    int red = 0;
    // The red byte of each ARGB pixel (bits 16 to 23); any nonzero value means the bead was drawn.
    for (int v : p.spf.canvas.rayTraceRaster) red = Math.max(red, v >> 16 & 255);
    assertTrue(red > 0, "all black");
  }

  @Test
  void psfFromAClippedWindowCentresOnTheBead() throws Exception {
    writePointSpreadFile p = psf("7"); // sections 0..20: the bead is profile 8 of 21
    StaxTestKit.menu(p, "load deconvolver PSF object");
    DeconvolverPSF d = hub.DPSF;
    double atBead = max(d.glowZup[0]), elsewhere = 0;
    // The loops start at 1 so that the bead's own section, index 0 of both cone lists, is left out
    // of the comparison.
    for (int i = 1; i < d.nSectsUp; i++) elsewhere = Math.max(elsewhere, max(d.glowZup[i]));
    for (int i = 1; i < d.nSectsDown; i++) elsewhere = Math.max(elsewhere, max(d.glowZdown[i]));
    assertTrue(atBead > elsewhere, atBead + " at the bead, " + elsewhere + " elsewhere");
  }

  @Test
  void symmetricBeadGivesAsManyPsfPointsAboveAsBelow() throws Exception {
    StaxTestKit.menu(psf("3"), "load deconvolver PSF object");
    DeconvolverPSF d = hub.DPSF;
    // More than 100 points rules out two empty cones matching trivially.
    assertTrue(sum(d.numPtsInUpSects) > 100);
    assertEquals(sum(d.numPtsInUpSects), sum(d.numPtsInDownSects));
  }

  @Test
  void psfSectionsDrawWithFlippedCones() throws Exception {
    press("use PSF cones right side up (toggle)");
    press("show all PSF sections");
    assertNotNull(dec.pictureDisplay);
  }

  @Test
  void deconvolvedCurveWithTheOriginalOmittedFitsBelowTheTop() throws Exception {
    press("invis");
    dec.showSectionField.setText("8");
    press("show section ->");
    // The canvas is kept before " red" is pressed, so the assert reads that same canvas after the
    // original is shown again.
    showDeconCanvas c = dec.pictureDisplay.canvas;
    press(" red"); // the original shown again
    assertTrue(c.histogram2ScaleFac < c.height - 50, c.histogram2ScaleFac + " for height " + c.height);
  }

  @Test
  void twoDeconvolutionSeriesBothFinish() throws Exception {
    File stack = new File(out, "redsect_1itr8_Stack.pic");
    for (int series = 0; series < 2; series++) {
      // The file is deleted first so the check below sees this series' output; a missing file has
      // length 0 and fails.
      stack.delete();
      dec.startSectionField.setText("7");
      dec.stopSectionField.setText("9");
      dec.numIterationsField.setText("1");
      press("deconvolve start->stop sections");
      long end = System.currentTimeMillis() + 60000;
      // The test waits up to 60 s for both the deconvolution thread and the first sucker's unleak
      // thread to end.
      while ((dec.deconThread.isAlive() || dec.suckers[0].unleakThread.isAlive())
          && System.currentTimeMillis() < end) StaxTestKit.pause(200);
      // The stack must be at least a 76-byte header plus one byte per voxel of the full 64 x 64 x
      // 21 stack.
      assertTrue(dec.isGameOver() && stack.length() >= 76 + 64 * 64 * 21, "series " + series);
    }
  }
}
