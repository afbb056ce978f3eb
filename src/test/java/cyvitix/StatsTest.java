/*
 * Starts on a 64 x 48 x 5 ramp stack and drives the statistics panel through its commands: the
 * global/local and pin toggles, a Z-core histogram, and a mouse mode set while a threshold field
 * is blank. A last test loads a bigger triad and drags a transect center. Only that last test has
 * an @Order, so under the OrderAnnotation orderer the other two run before it.
 */
package cyvitix;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.MouseEvent;
import java.time.Duration;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StatsTest {
  static ZseriesMainWindow hub;
  static Stats st;

  @BeforeAll
  static void startUp() throws Exception {
    hub = StaxTestKit.startOnRamps(64, 48, 5);
    st = hub.histogramJPanel;
  }

  @Test
  void coreBoxesWanderAfterTheTogglePresses() throws Exception {
    // The toggle's current text is read on each pass, so each press gives whatever command the
    // button shows at that moment.
    for (int i = 0; i < 4; i++) StaxTestKit.menu(st, st.globalLocalTog.getText());
    assertTrue(st.myBox.ifCoreBoxesWander);
    assertEquals(5, st.myBox.numCoreSects);
    StaxTestKit.menu(st, st.pinFreeCoreBoxToggle.getText()); // "now interpolated; push to pin"
    // The pinned flag is kept per frame and is indexed by the frame now shown.
    assertTrue(st.myBox.ifCoreBoxPinned[BioradCanvas.curJFrame]);
    assertEquals("now pinned; push to free it", st.pinFreeCoreBoxToggle.getText());
    st.zboxtop.setText("4");
    st.typeOfHistogram.setSelectedIndex(5); // a Z-core over the wandering boxes
    // Nothing is asserted here: the test passes as long as the histogram command returns without
    // throwing.
    StaxTestKit.menu(st, "make histogram");
  }

  @Test
  void aClearedFieldLeavesTheButtonsWorking() throws Exception {
    st.whatMouseDoes.setSelectedIndex(6); // "drag transect line's center"
    // The threshold field is left empty while the command runs; the assert shows the mouse mode is
    // still set despite the blank field.
    st.threshRed.setText("");
    StaxTestKit.menu(st, "activate mouse to ");
    // A number is put back before the assert, so later commands on this shared panel can read the
    // field.
    st.threshRed.setText("2");
    assertEquals(Stats.MOUSE_MOVES_TRANSECT_CENTER, hub.itsJPanel.mouseMode);
  }

  @Test
  @Order(Integer.MAX_VALUE) // last: a transect that cannot fit would hang every later histogram
  void transectCenterDraggedOnABiggerTriad() throws Exception {
    // The new triad is 128 x 96 x 5, with red = x, green = y and blue 100; the three paths answer
    // the load command's dialogs in order.
    StaxTestKit.answerFileDialogs(StaxTestKit.pic("sr.pic", 128, 96, 5, (x, y, z) -> x).getPath(),
        StaxTestKit.pic("sg.pic", 128, 96, 5, (x, y, z) -> y).getPath(),
        StaxTestKit.pic("sb.pic", 128, 96, 5, (x, y, z) -> 100).getPath());
    StaxTestKit.menu(hub, "load new triad of files...");
    st.whatMouseDoes.setSelectedIndex(6); // "drag transect line's center"
    StaxTestKit.menu(st, "activate mouse to ");
    // The drag is at image pixel (100, 40), offset by the draw origin in the same way
    // StaxTestKit.click does.
    MouseEvent e = new MouseEvent(hub.itsJPanel, MouseEvent.MOUSE_DRAGGED, 0, 0,
        100 + hub.xDrawOrg, 40 + hub.yDrawOrg, 1, false);
    // The drag runs on another thread and fails after 5 s if it has not returned.
    assertTimeoutPreemptively(Duration.ofSeconds(5), () -> hub.itsJPanel.mouseDragged(e));
    int[] xs = st.myBox.myTransect.polyxcoords;
    // Both ends of the transect must lie within the 128-pixel width of the new images.
    assertTrue(xs[0] >= 0 && xs[1] < 128, xs[0] + ".." + xs[1]);
  }
}
