package cyvitix;

import static cyvitix.StaxTestKit.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Sweep of the marker panels (GoTo, Select, Align, Dock, move marks/sections) from the program's start. */
class MarkerPanelsTest {
  static ZseriesMainWindow hub;

  /** Red lights section 4 only, green and blue section 2 only. */
  @BeforeAll
  static void startUp() throws Exception {
    hub = start(pic("zr.pic", 64, 48, 7, (x, y, z) -> z == 4 ? 200 : 0),
        pic("zg.pic", 64, 48, 7, (x, y, z) -> z == 2 ? 200 : 0),
        pic("zb.pic", 64, 48, 7, (x, y, z) -> z == 2 ? 200 : 0));
  }

  @Test
  void aligningInZBringsTheChannelUnderItsLeaf() throws Exception {
    hub.itsJPanel.gotosection(2);
    key(hub, '1');
    key(hub, 'q');
    click(hub, 20, 20);
    menu(hub.moveJPanel, "sect moves");
    menu(hub.moveJPanel, "++Z");
    menu(hub.moveJPanel, "++Z");
    menu(hub.alignJPanel, "mark 1");
    double z = hub.itsJPanel.marks[1].tellAbsLoc(0)[2];
    assertTrue(z < 4, "red leaf at " + z);
    hub.itsJPanel.gotosection((int) z);
    assertEquals(200, (shown(hub, 5, 5) >> 16) & 255);
  }

  @Test
  void aligningRoundsNegativeLeafOffsetsLikePositiveOnes() throws Exception {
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
}
