/*
 * Checks the marker panels on three 64 x 48 x 7 stacks whose lit sections are known: aligning a
 * mark in Z, rounding of negative section offsets, GoTo buttons with nothing to go to, and marks
 * redrawn after an urgent repaint. Every test shares the window opened once in startUp, so marks
 * and section shifts set by one test stay in place for the next.
 */
package cyvitix;

import static cyvitix.StaxTestKit.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The marker panels (GoTo, Select, Align, Dock, move marks/sections) from the program's start. */
class MarkerPanelsTest {
  static ZseriesMainWindow hub;

  /** Red lights section 4 only, green and blue section 2 only. */
  @BeforeAll
  static void startUp() throws Exception {
    // Sections run 0..6. A channel byte of 200 shows the channel is on its one lit section.
    hub = start(pic("zr.pic", 64, 48, 7, (x, y, z) -> z == 4 ? 200 : 0),
        pic("zg.pic", 64, 48, 7, (x, y, z) -> z == 2 ? 200 : 0),
        pic("zb.pic", 64, 48, 7, (x, y, z) -> z == 2 ? 200 : 0));
  }

  @Test
  void aligningInZBringsTheChannelUnderItsLeaf() throws Exception {
    // Mark 1 is set on section 2, where green and blue are lit. The section is then moved with
    // '++Z' twice before aligning.
    hub.itsJPanel.gotosection(2);
    key(hub, '1');
    key(hub, 'q');
    click(hub, 20, 20);
    menu(hub.moveJPanel, "sect moves");
    menu(hub.moveJPanel, "++Z");
    menu(hub.moveJPanel, "++Z");
    menu(hub.alignJPanel, "mark 1");
    // Reads the mark's z with argument 0. It must be below 4, and showing that section must give
    // red 200 at (5, 5).
    double z = hub.itsJPanel.marks[1].tellAbsLoc(0)[2];
    assertTrue(z < 4, "red leaf at " + z);
    hub.itsJPanel.gotosection((int) z);
    // Bits 16..23 of the packed RGB are the red byte.
    assertEquals(200, (shown(hub, 5, 5) >> 16) & 255);
  }

  @Test
  void aligningRoundsNegativeLeafOffsetsLikePositiveOnes() throws Exception {
    // The labels 'sect moves', 'sect moves ' and ' sect moves' differ only in spaces; each, spaces
    // included, names its own button.
    key(hub, '2');
    key(hub, 'q');
    click(hub, 30, 30);
    menu(hub.moveJPanel, "sect moves");
    menu(hub.moveJPanel, "-->");
    menu(hub.moveJPanel, "-->");
    menu(hub.moveJPanel, "sect moves ");
    menu(hub.moveJPanel, "<-- ");
    menu(hub.moveJPanel, " sect moves");
    menu(hub.moveJPanel, " <--");
    menu(hub.alignJPanel, "mark 2");
    assertArrayEquals(new int[] {2, -1, -1}, hub.itsJPanel.curStack.Xshifts);
  }

  @Test
  void goToWithNothingSelectedStaysAndAnEmptyHotSpotGoesToTheTop() throws Exception {
    // From section 4, GoTo with no centrosome and no hole selected must leave lastJFrameShown at
    // 4. An empty field A sends the view to section 0.
    hub.itsJPanel.gotosection(4);
    menu(hub.centsJPanel, "GoTo selected centrosome");
    assertEquals(4, hub.itsJPanel.curStack.lastJFrameShown);
    menu(hub.holesJPanel, "GoTo selected hole");
    assertEquals(4, hub.itsJPanel.curStack.lastJFrameShown);
    hub.hotJumpJPanel.sectA.setText("");
    menu(hub.hotJumpJPanel, "A");
    assertEquals(0, hub.itsJPanel.curStack.lastJFrameShown);
  }

  @Test
  void marksAreDrawnAgainAfterAnUrgentRepaint() throws Exception {
    key(hub, '3');
    key(hub, 'q');
    click(hub, 40, 30);
    ShowPicJPanel p = hub.itsJPanel;
    BufferedImage urgent = new BufferedImage(p.getWidth(), p.getHeight(), BufferedImage.TYPE_INT_RGB),
        next = new BufferedImage(p.getWidth(), p.getHeight(), BufferedImage.TYPE_INT_RGB);
    // Both paints run inside one invokeAndWait, right after repaintUrgently(50), so no other event
    // paints between them. The two images must differ.
    SwingUtilities.invokeAndWait(() -> {
      p.repaintUrgently(50);
      p.paint(urgent.getGraphics());
      p.paint(next.getGraphics());
    });
    // Compares the raw int pixels of the two TYPE_INT_RGB images.
    assertFalse(java.util.Arrays.equals(((DataBufferInt) urgent.getRaster().getDataBuffer()).getData(),
        ((DataBufferInt) next.getRaster().getDataBuffer()).getData()), "no marks after the urgent paint");
  }
}
