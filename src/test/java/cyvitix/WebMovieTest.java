/*
 * Starts the WebFileServer stub on a folder, starts the program on a 64 x 48 x 3 ramp stack and
 * gives the web movie command. The host and base-name questions are then answered, and the test
 * waits for the writing to end. It expects one file per frame, each holding the raw RGB bytes of
 * that frame as shown and edge-trimmed. The server process is destroyed in finally, which frees
 * its fixed port 7600 whether or not the checks pass.
 */
package cyvitix;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Window;
import java.io.File;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class WebMovieTest {
  @Test
  void movieToWebServerLeavesOneFilePerFrame() throws Exception {
    File folder = new File(StaxTestKit.dir(), "webMovie");
    File[] old = folder.listFiles();
    // Old files are cleared first so the count of 3 only reflects this run.
    if (old != null) for (File f : old) f.delete();
    Process server = StaxTestKit.serve("WebFileServer", folder.getPath());
    try {
      ZseriesMainWindow hub = StaxTestKit.startOnRamps(64, 48, 3);
      StaxTestKit.menu(hub, "write images in stack as movie file to web server");
      answer("supply the hostname on which the web file server runs", "localhost");
      answer("what is the base file name", "frame");
      long end = System.currentTimeMillis() + 60000;
      while (hub.itsJPanel.writeMovieJFrames != null && System.currentTimeMillis() < end) StaxTestKit.pause(100);
      assertEquals(3, folder.list().length);
      BioradCanvas stack = hub.itsJPanel.curStack;
      for (int k = 0; k < 3; k++) {
        stack.showAJFrame(k);
        int[] im = stack.edgeTrim(stack.curIm);
        // The frames are named frame0000, frame0001 and frame0002.
        byte[] got = StaxTestKit.read(new File(folder, "frame000" + k));
        // Three bytes per pixel: 3 × 64 × 48 = 9216.
        assertEquals(3 * 64 * 48, got.length);
        for (int i = 0; i < 64 * 48; i++)
          for (int c = 0; c < 3; c++)
            assertEquals((byte) (im[i] >> (16 - 8 * c)), got[3 * i + c], "frame " + k + " byte " + (3 * i + c));
      }
    } finally {
      server.destroy();
    }
  }

  /** Types the answer into the showing Query and clicks its "click to enter" button. */
  static void answer(String question, String text) throws Exception {
    Query q = null;
    long end = System.currentTimeMillis() + 30000;
    // The test polls the windows every 50 ms, for up to 30 s, for a showing Query whose title is
    // exactly the question.
    while (q == null && System.currentTimeMillis() < end) {
      for (Window w : Window.getWindows())
        if (w instanceof Query && w.isShowing() && question.equals(((Query) w).getTitle())) q = (Query) w;
      StaxTestKit.pause(50);
    }
    assertNotNull(q, question);
    QueryJPanel panel = (QueryJPanel) q.getContentPane().getComponent(0);
    // Typing and clicking are done on the event thread, and the call waits until the click's
    // action has returned.
    SwingUtilities.invokeAndWait(() -> { panel.textInput.setText(text); panel.okJButton.doClick(); });
  }
}
