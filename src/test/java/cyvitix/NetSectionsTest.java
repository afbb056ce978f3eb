/*
 * Runs section servers as separate processes on local ports and reads sections from them in two
 * ways: through the main window's net-server menu items for XY, XZ and ZY planes, and through a
 * section client asking for random sections. Each served stack holds values that encode a
 * coordinate, so one pixel's value shows which voxel arrived. The servers are destroyed in finally
 * blocks, so a failed assertion does not leave them running.
 */
package cyvitix;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class NetSectionsTest {
  @Test
  void triadOfNetServersShowsTheirXYXZAndZYPlanes() throws Exception {
    // each channel tells one coordinate: red 6x, green 8y, blue 20z of a 40 x 30 x 12 stack
    String[] served = {StaxTestKit.pic("netR.pic", 40, 30, 12, (x, y, z) -> 6 * x).getPath(),
        StaxTestKit.pic("netG.pic", 40, 30, 12, (x, y, z) -> 8 * y).getPath(),
        StaxTestKit.pic("netB.pic", 40, 30, 12, (x, y, z) -> 20 * z).getPath()};
    Process[] servers = new Process[3];
    try {
      // Ports 7601, 7602 and 7603 serve red, green and blue.
      for (int i = 0; i < 3; i++) servers[i] = StaxTestKit.serve("SectionServer", served[i], "" + (7601 + i));
      // The host property is set before the window is started.
      System.setProperty("stax.sectionServerHost", "localhost");
      ZseriesMainWindow hub = StaxTestKit.startOnRamps(64, 48, 3);
      // plane, sections, k, col, row, and the voxel (x, y, z) that pixel shows
      Object[][] cases = {{"XY", 12, 7, 33, 21, 33, 21, 7}, {"XZ", 30, 17, 25, 9, 25, 17, 9},
          {"ZY", 40, 11, 28, 5, 11, 28, 5}};
      // Worked XZ case: 30 sections, one per y. Section 17 at column 25, row 9 shows voxel (25,
      // 17, 9), so red is 150, green 136 and blue 180.
      for (Object[] c : cases) {
        StaxTestKit.menu(hub, "load " + c[0] + " sections from triad of net servers");
        // A Stats button pauses the net look-ahead and resumes it.
        StaxTestKit.menu(hub.histogramJPanel, hub.histogramJPanel.globalLocalTog.getText());
        BioradCanvas stack = hub.itsJPanel.curStack;
        // The section count follows the plane: 12 for XY (z), 30 for XZ (y), 40 for ZY (x).
        assertEquals(c[1], stack.howManySections(), c[0] + " sections");
        stack.showAJFrame((Integer) c[2]);
        // curIm is row-major with width fullWidth, and the alpha byte is masked off.
        int rgb = stack.curIm[(Integer) c[4] * hub.itsJPanel.fullWidth + (Integer) c[3]] & 0xffffff;
        // The largest values are 6*39 = 234, 8*29 = 232 and 20*11 = 220, so each fits its byte
        // without spilling into the next.
        assertEquals((6 * (Integer) c[5] << 16) | (8 * (Integer) c[6] << 8) | 20 * (Integer) c[7], rgb, c[0] + " pixel");
      }
    } finally {
      for (Process p : servers) if (p != null) p.destroy();
      // Deletes web<Colour>_info.html for each channel from the working directory.
      for (String c : new String[] {"Red", "Green", "Blue"}) new java.io.File("web" + c + "_info.html").delete();
    }
  }

  @Test
  void sectionsAskedWhileTheLookAheadRunsAreTheOnesAsked() throws Exception {
    // A 512 x 512 x 20 stack in which every byte of section k is 10k, so both the first and last
    // byte identify the section.
    String served = StaxTestKit.pic("netZ.pic", 512, 512, 20, (x, y, z) -> 10 * z).getPath();
    Process server = StaxTestKit.serve("SectionServer", served, "7604");
    try {
      sectionConsumerClient client = new sectionConsumerClient("localhost", 7604, new SectionNavigator(), 0);
      client.getStackSize();
      // A fixed seed gives the same section order on every run, and the loop keeps asking for six
      // seconds.
      java.util.Random pick = new java.util.Random(1);
      for (long end = System.currentTimeMillis() + 6000; System.currentTimeMillis() < end;) {
        int k = pick.nextInt(20);
        byte[] got = client.getXYsect(k, new byte[512 * 512]);
        // & 255 reads the byte unsigned; 10k goes up to 190, above 127.
        assertEquals(10 * k, got[0] & 255, "section " + k);
        assertEquals(10 * k, got[512 * 512 - 1] & 255, "section " + k);
      }
      client.sepuku();
    } finally {
      server.destroy();
    }
  }
}
