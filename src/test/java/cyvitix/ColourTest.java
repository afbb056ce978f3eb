/*
 * Tests the colour display and the Color Separator on three 768x512x3 stacks of constant red 15,
 * green 40 and blue 60. One test toggles single-colour, art-colour and gray modes and checks that
 * the picture's edges still show data. Another test loads a new triad, sets a halving red lookup
 * table, and checks one pixel of the red-green TIFF written from a raw RGB file. A last test
 * presses separator buttons with no image loaded.
 */
package cyvitix;

import static cyvitix.StaxTestKit.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The colour display and Color Separator items, and the Color Separator after a reload. */
class ColourTest {
  static ZseriesMainWindow hub;
  static File red, green, blue;

  @BeforeAll
  static void startUp() throws Exception {
    red = pic("r15.pic", 768, 512, 3, (x, y, z) -> 15);
    green = pic("g40.pic", 768, 512, 3, (x, y, z) -> 40);
    blue = pic("b60.pic", 768, 512, 3, (x, y, z) -> 60);
    hub = start(red, green, blue);
  }

  @Test
  void oneColourAndArtColourKeepTheLastRowAndColumn() throws Exception {
    menu(hub.getArtColors, "red only");
    edgesShowTheData();
    hub.getArtColors.rblueText.setText("255");
    menu(hub.getArtColors, "set red");
    menu(hub.getArtColors, "Using RGB standard primaries (push to toggle)");
    menu(hub.getArtColors, "gray toggle");
    edgesShowTheData();
    menu(hub.getArtColors, "all 3 colors");
    edgesShowTheData();
    menu(hub.getArtColors, "Using 3 art colors above (push to toggle)");
  }

  static void edgesShowTheData() {
    int inside = shown(hub, 100, 100);
    // 0xff000000 is opaque black, so the inside pixel must show data.
    assertNotEquals(0xff000000, inside);
    // The last column (767) and the last row (511) must match the inside pixel.
    assertEquals(inside, shown(hub, 767, 100));
    assertEquals(inside, shown(hub, 100, 511));
  }

  @Test
  void separatorWritesTransformedRedGreenOfTheShownStackAfterAReload() throws Exception {
    answerFileDialogs(red.getPath(), green.getPath(), blue.getPath());
    menu(hub, "load new triad of files...");
    int[] half = new int[256];
    for (int i = 0; i < 256; i++) half[i] = i / 2;
    // The red lookup table halves every value, e.g. 200 becomes 100.
    hub.getArtColors.custLUT.acceptNewRedLUT(half);
    File tiff = new File(dir(), "sep.tiff"), out = new File(dir(), "sep_rg.tiff");
    // An 8-byte header, 768x512 triples of 200, 100 and 50, then 340 more bytes.
    byte[] b = new byte[768 * 512 * 3 + 340];
    for (int i = 8; i < 8 + 768 * 512 * 3; i += 3) { b[i] = (byte) 200; b[i + 1] = 100; b[i + 2] = 50; }
    try (FileOutputStream o = new FileOutputStream(tiff)) { o.write(b); }
    out.delete();
    answerFileDialogs(tiff.getPath());
    menu(hub.separator, "Get tiff image");
    hub.separator.redGreenTag.setText("_rg");
    menu(hub.separator, "Write ALL tiffs to disk");
    byte[] got = read(out);
    // Pixel 10 after the written file's colour header.
    int p = TiffFuncs.colorheadbyte.length + 3 * 10;
    // Red 200 halved to 100, green 100 unchanged, and blue dropped to 0.
    assertArrayEquals(new byte[] {100, 100, 0}, new byte[] {got[p], got[p + 1], got[p + 2]});
  }

  @Test
  void separatorButtonsWithNoImageInHandDoNothing() throws Exception {
    // A null answer stands for a cancelled dialog; the buttons after it must not throw.
    answerFileDialogs((String) null);
    menu(hub.separator, "Get tiff image");
    hub.separator.baseName.setText("cell");
    menu(hub.separator, "red chan");
    menu(hub.separator, "Red chan");
  }
}
