package cyvitix;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class StartTest {
  @Test
  void startLoadsTheThreeStacks() throws Exception {
    ZseriesMainWindow hub = StaxTestKit.startOnRamps(64, 48, 5);
    BioradCanvas stack = hub.itsJPanel.curStack;
    assertEquals(5, stack.howManySections());
    assertEquals(2, BioradCanvas.curJFrame);
  }
}
