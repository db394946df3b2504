/*
 * Runs ObteTiaFrame end to end from its menu, with the shared FileIO replaced by one that records
 * alert messages instead of showing them. Each test writes synthetic BMP files into a temporary
 * folder with writeBmp, sets the four frame values, then clicks Run through convert. The AVI file
 * that results is checked at fixed header offsets, and its 00db chunks are compared byte for byte
 * with the source pixels. The list of alerts is then compared, in order, with the messages
 * expected.
 */
package obtetia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import javax.swing.JFrame;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ObteTiaTest {

   /**
    * Gives each test a fresh folder, which is deleted afterwards, so file names can repeat between
    * tests.
    */
   @Rule
   public TemporaryFolder folder = new TemporaryFolder();

   private List<String> alerts = new ArrayList<String>();
   private ObteTiaFrame frame;

   @Before
   public void setUp()
   {
      // The shared instance is replaced for the whole test, so every alert goes into the list in
      // the order it occurs.
      FileIO.instance = new FileIO() {
         public void alert(JFrame parent, String message) {
            alerts.add(message);
         }
      };
      frame = new ObteTiaFrame("BMP Sequencer");
   }

   @After
   public void tearDown()
   {
      frame.dispose();
   }

   // Writes a BMP file, returns its pixel array (rows padded to 4 bytes)
   private byte[] writeBmp(String name, int w, int h, int bitCount,
                           byte[] palette, int seed) throws IOException
   {
      // The row size is padded to 4 bytes: width 5 at 24 bits gives (120+31)/32*4 = 16 bytes, so
      // 48 bytes for 3 rows.
      byte[] pixels = new byte[((w * bitCount + 31) / 32 * 4) * h];
      // A fixed seed makes the bytes repeatable, and a different seed per file makes the frames
      // differ.
      new Random(seed).nextBytes(pixels);
      ByteBuffer b = ByteBuffer.allocate(54 + palette.length + pixels.length)
         .order(ByteOrder.LITTLE_ENDIAN);
      // The 14-byte file header (size, reserved, pixel offset 54 plus the palette) is followed by
      // the 40-byte info header (width, height, 1 plane, bit count, no compression, image size,
      // two zero resolutions, and colours used as palette length / 4), then the palette and the
      // pixels.
      b.put((byte) 'B').put((byte) 'M').putInt(b.capacity()).putInt(0)
         .putInt(54 + palette.length).putInt(40).putInt(w).putInt(h)
         .putShort((short) 1).putShort((short) bitCount).putInt(0)
         .putInt(pixels.length).putInt(0).putInt(0).putInt(palette.length / 4)
         .putInt(0).put(palette).put(pixels);
      Files.write(new File(folder.getRoot(), name).toPath(), b.array());
      return pixels;
   }

   private String path(String name)
   {
      return new File(folder.getRoot(), name).getPath();
   }

   // Sets the four values and clicks Action > Run; returns the AVI or null
   private byte[] convert(String start, String end, String rate, String dest)
      throws IOException
   {
      frame.set(ObteTiaFrame.START_FILE_NAME, start);
      frame.set(ObteTiaFrame.END_FILE_NAME, end);
      frame.set(ObteTiaFrame.FRAME_RATE_TEXT, rate);
      frame.set(ObteTiaFrame.SAVE_FILE_NAME, dest);
      // Picks the item by its index, so a reordered menu would click a different item.
      frame.getJMenuBar().getMenu(0).getItem(4).doClick();
      File avi = new File(dest);
      // Returns null when the run wrote no file, which lets the failure tests skip reading.
      return avi.exists() ? Files.readAllBytes(avi.toPath()) : null;
   }

   private int intAt(byte[] avi, int offset)
   {
      return ByteBuffer.wrap(avi).order(ByteOrder.LITTLE_ENDIAN).getInt(offset);
   }

   // The data of each 00db chunk in the movi list
   private List<byte[]> chunks(byte[] avi)
   {
      // ISO-8859-1 maps each byte to exactly one char, so string indexes match byte offsets.
      String text = new String(avi, StandardCharsets.ISO_8859_1);
      List<byte[]> list = new ArrayList<byte[]>();
      // Each chunk is an 8-byte header (id, then size) followed by its data, so a 48-byte frame
      // advances pos by 56; the walk stops at the first id other than 00db.
      for (int pos = text.indexOf("movi") + 4; text.startsWith("00db", pos);
           pos += 8 + intAt(avi, pos + 4))
         list.add(Arrays.copyOfRange(avi, pos + 8, pos + 8 + intAt(avi, pos + 4)));
      return list;
   }

   @Test
   public void convertsTwentyFourBitSequenceFromStartToEnd() throws IOException
   {
      byte[][] pixels = new byte[4][];
      for (int i = 1; i <= 4; ++i)
         pixels[i - 1] = writeBmp("img0" + i + ".bmp", 5, 3, 24, new byte[0], i);
      // Only frames 1 to 3 are chosen; img04 exists but must be left out.
      byte[] avi = convert(path("img01.bmp"), path("img03.bmp"), "10",
                           path("out.avi"));
      assertEquals("RIFF", new String(avi, 0, 4, StandardCharsets.ISO_8859_1));
      assertEquals("AVI ", new String(avi, 8, 4, StandardCharsets.ISO_8859_1));
      assertEquals(avi.length - 8, intAt(avi, 4));
      // Per the AVI layout, offset 132 is the stream rate and offset 48 the total frame count in
      // the main header.
      assertEquals(10, intAt(avi, 132));
      assertEquals(3, intAt(avi, 48));
      List<byte[]> frames = chunks(avi);
      assertEquals(3, frames.size());
      for (int i = 0; i < 3; ++i)
         assertArrayEquals(pixels[i], frames.get(i));
      // A successful run raises exactly one alert.
      assertEquals(Arrays.asList("Done"), alerts);

      // A start equal to the end gives a single frame.
      avi = convert(path("img02.bmp"), path("img02.bmp"), "10", path("one.avi"));
      assertEquals(1, intAt(avi, 48));
      frames = chunks(avi);
      assertEquals(1, frames.size());
      assertArrayEquals(pixels[1], frames.get(0));
   }

   @Test
   public void eightBitKeepsPaletteAndIndices() throws IOException
   {
      byte[] palette = new byte[1024];
      new Random(9).nextBytes(palette);
      byte[] pixels = writeBmp("p1.bmp", 6, 4, 8, palette, 1);
      byte[] avi = convert(path("p1.bmp"), path("p1.bmp"), "2", path("p.avi"));
      // The palette must follow the 40-byte bitmap header of the stream format chunk, which starts
      // at offset 212.
      assertArrayEquals(palette, Arrays.copyOfRange(avi, 212, 212 + 1024));
      // A 6-pixel 8-bit row pads to 8 bytes, so 4 rows take 32 bytes, all passed through
      // unchanged.
      assertEquals(8 * 4, pixels.length);
      assertArrayEquals(pixels, chunks(avi).get(0));
   }

   @Test
   public void oneBitExpandsThroughPalette() throws IOException
   {
      byte[] palette = { 10, 20, 30, 0, (byte) 200, 100, 50, 0 };
      // With width 13, rowSize is 13*3 + 1 = 40.
      int w = 13, h = 5, rowSize = w * 3 + w % 4;
      byte[] pixels = writeBmp("m1.bmp", w, h, 1, palette, 3);
      byte[] image = chunks(convert(path("m1.bmp"), path("m1.bmp"), "30",
                                    path("m.avi"))).get(0);
      // The expanded frame holds 40 * 5 = 200 bytes, not the 20 bytes of the file rows.
      assertEquals(rowSize * h, image.length);
      for (int y = 0; y < h; ++y)
         for (int x = 0; x < w; ++x) {
            // a 13-pixel 1-bit row takes 4 bytes in the file
            int bit = (pixels[y * 4 + x / 8] >> (7 - x % 8)) & 1;
            int at = y * rowSize + x * 3;
            assertArrayEquals(Arrays.copyOfRange(palette, bit * 4, bit * 4 + 3),
                              Arrays.copyOfRange(image, at, at + 3));
         }
   }

   @Test
   public void namingRulesOnZeroPaddedNames() throws IOException
   {
      writeBmp("seq007.bmp", 1, 1, 24, new byte[0], 1);
      FileIO file = FileIO.getInstance();
      assertEquals(7, file.getFrameFromFile(path("seq007.bmp")));
      assertEquals(path("seq"), file.getDirectoryPath(path("seq007.bmp")));
      // Expects 3 digits when frame 7 exists as seq007, and 0 when no file exists for frame 8.
      assertEquals(3, file.getNDigits(frame, path("seq"), 7));
      assertEquals(0, file.getNDigits(frame, path("seq"), 8));
      // an upper-case extension, kept for the frame files
      writeBmp("UP01.BMP", 1, 1, 24, new byte[0], 1);
      assertEquals(path("UP"), file.getDirectoryPath(path("UP01.BMP")));
      assertEquals(2, file.getNDigits(frame, path("UP"), 1));
   }

   @Test
   public void badInputsAlertAndFail() throws IOException
   {
      writeBmp("a1.bmp", 4, 2, 24, new byte[0], 1);
      writeBmp("a2.bmp", 5, 2, 24, new byte[0], 2);
      writeBmp("b1.bmp", 4, 2, 16, new byte[0], 1);
      String start = path("a1.bmp");
      // A non-numeric rate and a rate above 30 are both rejected before any AVI file is written.
      convert(start, start, "1x", path("x.avi"));
      convert(start, start, "31", path("x.avi"));
      assertFalse(new File(path("x.avi")).exists());
      // An empty destination is rejected with its own message only.
      convert(start, start, "10", "");
      // Widths 4 and 5 differ, so the run reports a bad size and then Unsuccessful.
      convert(start, path("a2.bmp"), "10", path("x.avi"));
      // The 16-bit file fails the format check with its bit count named, then Unsuccessful.
      convert(path("b1.bmp"), path("b1.bmp"), "10", path("x.avi"));
      // c1.bmp is never written, so only Unsuccessful is expected.
      convert(path("c1.bmp"), path("c1.bmp"), "10", path("x.avi"));
      assertEquals(Arrays.asList("Frame rate not numeric",
         "Frame rate not 2 .. 30", "missing dest file", "Unsuccessful",
         ".bmp file has bad size", "Unsuccessful",
         "unsupported bit count: 16", "Unsuccessful",
         "Unsuccessful"), alerts);
   }

   @Test
   public void runSavesSettingsForTheNextStart() throws IOException
   {
      // None of these BMP files exist; the test checks only that the four values are saved.
      convert(path("s1.bmp"), path("s9.bmp"), "12", path("s.avi"));
      String[] loaded = { "", "", "", "" };
      // The type names are given in the same order as the values.
      FileIO.getInstance().loadParameters("obtetia.ini", loaded,
         new String[] { "File", "File", "Integer", "File" });
      assertArrayEquals(new String[] { path("s1.bmp"), path("s9.bmp"), "12",
                                       path("s.avi") }, loaded);
   }

   @Test
   public void unknownArgumentPrintsUsageAndEnds()
   {
      // Disposed first, so that the window check below sees only what Main might leave open.
      frame.dispose();
      ByteArrayOutputStream err = new ByteArrayOutputStream();
      PrintStream oldErr = System.err;
      // System.err is captured so the usage text can be checked, and it is restored in finally
      // even if main throws.
      System.setErr(new PrintStream(err));
      try {
         Main.main(new String[] { "-X" });
      }
      finally {
         System.setErr(oldErr);
      }
      assertTrue(err.toString().contains("Usage :"));
      // No window may stay displayable, which shows that main ended without opening a frame.
      for (Window window : Window.getWindows())
         assertFalse(window.isDisplayable());
   }
}
