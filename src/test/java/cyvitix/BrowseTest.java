/*
 * Tests browsing on ramp stacks started once for the whole class. slide sets a slider and then
 * sends the hub the mouse release it reacts to. The tests cover the stack slider, a scale change
 * applied by "redraw", horizontal panning, and a clicked pixel's values written to a file.
 */
package cyvitix;

import static cyvitix.StaxTestKit.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.lang.reflect.Field;

import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Browsing from the program's start: stack slider, scale-> with redraw, pan sliders, clicks. */
class BrowseTest {
  static ZseriesMainWindow hub;

  @BeforeAll
  static void startUp() throws Exception { hub = startOnRamps(200, 100, 5); }

  /** A slider moved to v and let go, as the user drags it. */
  static void slide(JSlider s, int v) throws Exception {
    SwingUtilities.invokeAndWait(() -> {
      s.setValue(v);
      // The hub takes a slider's value on mouse release, so setting the value alone isn't enough.
      hub.mouseReleased(new java.awt.event.MouseEvent(s, java.awt.event.MouseEvent.MOUSE_RELEASED, 0, 0, 1, 1, 1, false));
    });
    settle();
  }

  @Test
  void stackSliderAtItsEndShowsTheLastSection() throws Exception {
    slide(hub.stackSlider, hub.stackSlider.getMaximum());
    // The slider's end is the last section, index 4.
    assertEquals(4, BioradCanvas.curJFrame);
  }

  @Test
  void scaleTakesOnRedrawAndAPannedClickReportsThePixelUnderIt() throws Exception {
    // The scale field is private, so it is reached by reflection.
    Field f = SectionNavigator.class.getDeclaredField("scaleFacText");
    f.setAccessible(true);
    ((JTextField) f.get(hub.navigatorJPanel)).setText("0.5");
    menu(hub.navigatorJPanel, "redraw");
    settle();
    assertEquals(100, hub.winwidth);

    slide(hub.xscrollSlider, 100);
    assertEquals(-100, hub.xDrawOrg);
    File stats = new File(dir(), "clicks.txt");
    stats.delete();
    answerFileDialogs(stats.getPath());
    menu(hub, "start to accumulate mouseClickIntensity vs sect# into a file");
    click(hub, 150, 20);
    menu(hub, "stop accumulating mouseClickIntensity vs sect# into file");
    int z = BioradCanvas.curJFrame;
    // red x+y, green 2z+1, blue 100 at image pixel (150, 20)
    assertEquals(z + "    170   " + (2 * z + 1) + "   100   1", new String(read(stats)).trim());
  }
}
