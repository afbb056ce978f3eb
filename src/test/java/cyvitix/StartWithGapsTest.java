/*
 * Starts the program once with one channel missing: red is a 16-bit stack of 4096, the green file
 * dialog is cancelled, blue is an 8-bit stack of 100, and the instructions page points at a file
 * that is never written. The tests then check the shown pixel, the help menu, the gain choice and
 * the PSF channel button. They all share the one main window kept in hub.
 */
package cyvitix;

import static cyvitix.StaxTestKit.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;

import javax.swing.JEditorPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import valraLix.Info;

/** The start with the green dialog cancelled, 16-bit red data and no instructions page. */
class StartWithGapsTest {
  static ZseriesMainWindow hub;

  /** Red is 16-bit, 4096 everywhere: its high byte is 16, its square-root squash 64. */
  @BeforeAll
  static void startUp() throws Exception {
    File red = new File(dir(), "r16.pic");
    // A 76-byte header plus two bytes per voxel for the 32 x 24 x 3 stack, so the file is longer
    // than two bytes a voxel.
    byte[] b = new byte[76 + 2 * 32 * 24 * 3];
    // The header words are little-endian: width 32, height 24 and 3 sections, with their high
    // bytes left at zero.
    b[0] = 32; b[2] = 24; b[4] = 3;
    // The odd offsets from 77 are the high bytes of the little-endian pixels, so every pixel is
    // 0x1000 = 4096.
    for (int i = 77; i < b.length; i += 2) b[i] = 0x10;
    try (FileOutputStream out = new FileOutputStream(red)) { out.write(b); }
    Info.instructionsFile = "target/no-instructions.html";
    // The dialogs are answered in order: red, then green (null cancels it), then blue.
    answerFileDialogs(red.getPath(), null, pic("b.pic", 32, 24, 3, (x, y, z) -> 100).getPath());
    Stax.main(new String[0]);
    settle();
    hub = Stax.hub;
  }

  @Test
  void cancelledChannelStaysDarkAndSqrtRedrawsAtOnce() throws Exception {
    // Opaque alpha, red 16 (4096 >> 8), green 0 from the cancelled channel, and blue 100.
    assertEquals(0xff000000 | (16 << 16) | 100, shown(hub, 5, 5));
    menu(hub.iusqt, "Using high 8 bits of 16-bit data");
    // One command is enough to change red to 64, the square root of 4096, with no separate redraw
    // call.
    assertEquals(0xff000000 | (64 << 16) | 100, shown(hub, 5, 5));
  }

  @Test
  void missingInstructionsPageIsNamed() throws Exception {
    menu(Info.infoMenu.getActionListeners()[0], "Instructions");
    // The viewer names the page by its file: URL form of the path set in startUp.
    assertEquals("Missing file: file:target/no-instructions.html",
        ((JEditorPane) StartTest.shown(Info.infoViewer)).getText());
  }

  @Test
  void gainModeSkipsTheMissingChannelAndReachesBlue() throws Exception {
    SwingUtilities.invokeAndWait(() ->
        hub.getArtColors.rawDataXformChoice.setSelectedItem("Transform raw data by gain curve"));
    // This reverts to raw data at the end, so the other tests, which run in no fixed order, see
    // the raw display.
    assertEquals(1, hub.exhibitBlueChanLUT.modeLUT);
    SwingUtilities.invokeAndWait(() -> hub.getArtColors.rawDataXformChoice.setSelectedItem("Use raw data"));
  }

  @Test
  void psfChannelButtonStepsPastTheMissingChannel() throws Exception {
    menu(hub, "measure/retrieve point spread functions");
    writePointSpreadFile p = hub.writePSF;
    menu(p, "use red file");
    menu(p, "use green file");
    // Stepping from red past green, which has no file, lands the button on the blue file.
    assertSame(hub.itsJPanel.bluefile, p.fileToUse);
  }
}
