/*
 * Starts the program with startOnRamps on 64 x 48 x 5 stacks, then checks the section first shown
 * and the Info menu's viewers: a channel info page, the instructions, the copying notice and the
 * console.
 */
package cyvitix;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Container;

import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.junit.jupiter.api.Test;

import valraLix.Info;

class StartTest {
  /**
   * Returns the view inside a window's scroll pane. A CopyingNotice keeps that pane at index 1;
   * other windows keep it at 0.
   */
  static java.awt.Component shown(Container window) {
    return ((JScrollPane) ((javax.swing.JFrame) window).getContentPane().getComponent(
        window instanceof valraLix.CopyingNotice ? 1 : 0)).getViewport().getView();
  }

  @Test
  void startShowsTheThreeStacksAndTheInfoWindows() throws Exception {
    ZseriesMainWindow hub = StaxTestKit.startOnRamps(64, 48, 5);
    BioradCanvas stack = hub.itsJPanel.curStack;
    assertEquals(5, stack.howManySections());
    // 2 is the middle of sections 0..4. At (10, 20) red is 10 + 20 = 30 and green is 2*2 + 1 = 5.
    assertEquals(2, BioradCanvas.curJFrame);
    // red x+y, green 2z+1, blue 100 at (10, 20) of the middle section
    assertEquals(0xff000000 | (30 << 16) | (5 << 8) | 100, stack.curIm[20 * 64 + 10]);

    // each channel's info page, written when its stack opened, reaches its viewer
    StaxTestKit.menu(Info.infoMenu.getActionListeners()[0], "green file info");
    // Only the page's URL is checked, not its contents.
    JEditorPane page = (JEditorPane) shown(Info.greenInfoViewer);
    assertTrue(Info.greenInfoViewer.isVisible());
    assertTrue(page.getPage().toString().endsWith("g_info.html"), "" + page.getPage());

    StaxTestKit.menu(Info.infoMenu.getActionListeners()[0], "Instructions");
    assertTrue(((JEditorPane) shown(Info.infoViewer)).getPage().toString().endsWith("stax.html"));
    StaxTestKit.menu(Info.infoMenu.getActionListeners()[0], "Copying Notice");
    assertTrue(((JTextArea) shown(Info.copyNote)).getText().contains("WITHOUT"));

    // the console holds what is printed after it was made
    System.out.println("a line for the console");
    // The line is printed before Console is chosen, so the console must already be holding output
    // made before it is shown.
    StaxTestKit.menu(Info.infoMenu.getActionListeners()[0], "Console");
    assertTrue(((JTextArea) shown(Info.console)).getText().contains("a line for the console"));
  }
}
