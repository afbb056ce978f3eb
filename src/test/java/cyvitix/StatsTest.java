package cyvitix;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class StatsTest {
  @Test
  void coreBoxesWanderAfterTheTogglePresses() throws Exception {
    Stats st = StaxTestKit.startOnRamps(64, 48, 5).histogramJPanel;
    for (int i = 0; i < 4; i++) StaxTestKit.menu(st, st.globalLocalTog.getText());
    assertTrue(st.myBox.ifCoreBoxesWander);
    assertEquals(5, st.myBox.numCoreSects);
    StaxTestKit.menu(st, st.pinFreeCoreBoxToggle.getText()); // "now interpolated; push to pin"
    assertTrue(st.myBox.ifCoreBoxPinned[BioradCanvas.curJFrame]);
    assertEquals("now pinned; push to free it", st.pinFreeCoreBoxToggle.getText());
    st.zboxtop.setText("4");
    st.typeOfHistogram.setSelectedIndex(5); // a Z-core over the wandering boxes
    StaxTestKit.menu(st, "make histogram");
  }
}
