/*
 * Reads the header fields, the palette and the pixel rows of an uncompressed BMP file. Every
 * method that takes a stream reads from that stream's current position, so each call needs a newly
 * opened stream: a second call on the same stream would start after the bytes already read. The
 * header getters read only the first 54 bytes, while getColormap and readBmp read to the end of
 * the file. Offsets are fixed positions in the 14-byte file header and the 40-byte info header.
 */
package obtetia;

import java.io.FileInputStream;
import java.io.IOException;

public class ReadBmp {

   // File header (14 bytes) and BITMAPINFOHEADER (40 bytes)
   private static final int HEADER_SIZE = 54;

   // Global variables
   public static ReadBmp instance;

   /**
    * Creates the shared instance on the first call, and returns that same object on later calls.
    */
   public static ReadBmp getInstance()
   {
      if ( instance == null )
         instance = new ReadBmp();
      return instance;
   }

   // Methods

   // Reads up to length bytes from a freshly opened stream, null on failure
   private byte[] readFile(FileInputStream in, int length)
   {
      if (in == null)
         return null;
      try {
         // Fewer bytes come back at end of file, and Integer.MAX_VALUE means read to the end.
         return in.readNBytes(length);
      }
      catch(IOException e) {
         System.out.println("I/O error reading bmp file");
         return null;
      }
   }

   // Little-endian value of size bytes at offset, 0 when the file is short
   private int getValue(byte[] data, int offset, int size)
   {
      // A short or missing buffer yields 0, so a truncated header gives a width, height or bit
      // count of 0.
      if (data == null || data.length < offset + size)
         return 0;
      int value = 0;
      // Bytes are combined from the last one back to the first, so bytes 42 4D at offset 0 give
      // 0x4D, then 0x4D42.
      for (int i = size - 1; i >= 0; --i)
         value = (value << 8) | (data[offset + i] & 0xff);
      return value;
   }

   public int getImageWidth(FileInputStream in)
   {
      return getValue(readFile(in, HEADER_SIZE), 18, 4);
   }

   public int getImageHeight(FileInputStream in)
   {
      return getValue(readFile(in, HEADER_SIZE), 22, 4);
   }

   public int getBitCount(FileInputStream in)
   {
      return getValue(readFile(in, HEADER_SIZE), 28, 2);
   }

   // "BM" signature, no compression, 1, 8 or 24 bits per pixel
   public boolean isValidBmpFormat(FileInputStream in)
   {
      byte[] data = readFile(in, HEADER_SIZE);
      int bitCount = getValue(data, 28, 2);
      // Offset 30 holds the compression type, which must be 0.
      return getValue(data, 0, 2) == 0x4d42 && getValue(data, 30, 4) == 0
         && (bitCount == 1 || bitCount == 8 || bitCount == 24);
   }

   // Palette of an 8-bit image, B,G,R,0 entries
   public void getColormap(FileInputStream in, byte[] colormap, int bitCount)
   {
      if (bitCount != 8)
         return;
      byte[] data = readFile(in, Integer.MAX_VALUE);
      if (data == null)
         return;
      // Offset 14 holds the size of the info header, so the palette starts just after that header.
      int paletteOffset = 14 + getValue(data, 14, 4);
      // Offset 46 holds the number of colours used, at 4 bytes each; a count of 0 falls back to
      // the whole colormap array.
      int size = getValue(data, 46, 4) * 4;
      if (size <= 0 || size > colormap.length)
         size = colormap.length;
      for (int i = 0; i < size && paletteOffset + i < data.length; ++i)
         colormap[i] = data[paletteOffset + i];
   }

   // Pixel rows, bottom-up; 1-bit pixels expanded to 24-bit through the palette
   public boolean readBmp(FileInputStream in, int width, int height,
                          int bitCount, int imageBufferSize, byte[] image)
   {
      byte[] data = readFile(in, Integer.MAX_VALUE);
      if (data == null)
         return false;
      // Offset 10 holds the start of the pixel data.
      int pixelOffset = getValue(data, 10, 4);
      if (bitCount != 1) {
         // 1-bit images are the only ones converted; for every other bit count the caller's
         // imageBufferSize bytes, including the row padding, are copied unchanged.
         if (data.length < pixelOffset + imageBufferSize)
            return false;
         System.arraycopy(data, pixelOffset, image, 0, imageBufferSize);
         return true;
      }
      int paletteOffset = 14 + getValue(data, 14, 4);
      // File rows are padded to 32 bits, so width 13 gives (13+31)/32*4 = 4 bytes; output rows use
      // width*3 + width%4, so width 13 gives 40 bytes.
      int fileRowSize = (width + 31) / 32 * 4;
      int rowSize = width * 3 + width % 4;
      if (data.length < pixelOffset + fileRowSize * height
          || data.length < paletteOffset + 8)
         return false;
      for (int y = 0; y < height; ++y)
         for (int x = 0; x < width; ++x) {
            // The most significant bit comes first, so x = 9 reads byte 1 of the row shifted right
            // by 6.
            int bit = (data[pixelOffset + y * fileRowSize + x / 8]
                       >> (7 - x % 8)) & 1;
            // Copies the B, G and R bytes of palette entry 0 or 1 and skips its fourth byte; the
            // padding bytes at the end of each output row are left as they were.
            System.arraycopy(data, paletteOffset + bit * 4, image,
                             y * rowSize + x * 3, 3);
         }
      return true;
   }
}
