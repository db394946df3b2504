/*
 * Builds an uncompressed AVI movie from a numbered sequence of .bmp frames. frontEnd opens the
 * destination and works out the frame range and count by probing for files. It reads size, bit
 * depth and palette from the start frame, checks every frame with isValidBmpFile, then hands off
 * to obtetia, which writes the RIFF headers, one chunk per frame and a trailing index. All output
 * goes through the stream field that frontEnd sets up, so obtetia and the write helpers need
 * frontEnd to have opened it first. Failures raise an alert through FileIO and yield 1; success
 * yields 0.
 */
package obtetia;

import java.awt.Graphics;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import javax.swing.JFrame;
import javax.swing.JProgressBar;

public class ObteTia {

   // Private data
   private FileIO file;
   private ReadBmp readBmp;
   /**
    * FileIO closes the raw handle, but every byte is written through the buffered wrapper in
    * stream, so that wrapper must be flushed before the close.
    */
   private FileOutputStream outputFileHandle;
   private BufferedOutputStream stream;

   // Global variables
   public static ObteTia instance;

   /**
    * Creates the shared instance on the first call and returns that same object afterwards.
    */
   public static ObteTia getInstance()
   {
      if ( instance == null )
         instance = new ObteTia();
      return instance;
   }

   // Methods

   public int frontEnd(String startImage, String endImage, int samplesPerSecond,
                       String destFile, JFrame frame, JProgressBar progressBar)
   {
      // Get instances
      file = FileIO.getInstance();
      readBmp = ReadBmp.getInstance();

      // Open destination file
      outputFileHandle = file.openOutputStream(destFile);
      // A null handle means the destination could not be opened, and an empty name gets its own
      // message; nothing has been written yet.
      if (outputFileHandle == null) {
         if ("".equals(destFile))
            file.alert(frame, "missing dest file");
         else
            file.alert(frame, "failed to create file " + destFile);
         return 1;
      }
      stream = new BufferedOutputStream(outputFileHandle);

      // Get path and base name of start file (without the sequence number & ".bmp")
      String imagesPath = file.getDirectoryPath(startImage);

      // Get start and end image sequence numbers
      int startFrame = file.getFrameFromFile(startImage);
      int endFrame = file.getFrameFromFile(endImage);
      // Start and end may be picked in either order, e.g. frames 12 and 3 become the range 3..12.
      if (startFrame > endFrame) {
         int temp = startFrame;
         startFrame = endFrame;
         endFrame = temp;
      }

      // Get number of digits of start file
      int nDigits = file.getNDigits(frame, imagesPath, startFrame);
      if (nDigits == 0)
         return 1;

      // Get number of frames
      int frameSequenceNumber = startFrame;
      // Counts frames by probing successive numbers until a file is missing or the number passes
      // endFrame; each handle is used only for its null check. Trace with start 3 and end 5: if
      // only files 3..4 exist, the probe of 5 is null and nFrames is 5 - 3 = 2; if 3..9 exist, the
      // counter stops at 6 and nFrames is 3. A missing start frame leaves nFrames at 0.
      FileInputStream bmpFileHandle = file.openBinaryFile(imagesPath,
                                                          frameSequenceNumber,
                                                          nDigits);
      file.closeInput(bmpFileHandle, imagesPath);
      while (bmpFileHandle != null && frameSequenceNumber <= endFrame) {
         ++frameSequenceNumber;
         nDigits = file.getNDigits(frame, imagesPath, frameSequenceNumber);
         bmpFileHandle = file.openBinaryFile(imagesPath, frameSequenceNumber,
                                             nDigits);
         file.closeInput(bmpFileHandle, imagesPath);
      }
      int nFrames = frameSequenceNumber - startFrame;
      if (nFrames == 0) {
         file.alert(frame, "no bmp images found");
         file.closeOutput(outputFileHandle, destFile);
         return 1;
      }
      if (endFrame - startFrame + 1 < nFrames)
         nFrames = endFrame - startFrame + 1;

      // Get size and colormap of frames
      nDigits = file.getNDigits(frame, imagesPath, startFrame);
      // Each ReadBmp getter gets a newly opened stream of the start frame, closed before the next
      // one is opened.
      bmpFileHandle = file.openBinaryFile(imagesPath, startFrame, nDigits);
      int imageWidth = readBmp.getImageWidth(bmpFileHandle);
      file.closeInput(bmpFileHandle, imagesPath);
      bmpFileHandle = file.openBinaryFile(imagesPath, startFrame, nDigits);
      int imageHeight = readBmp.getImageHeight(bmpFileHandle);
      file.closeInput(bmpFileHandle, imagesPath);
      bmpFileHandle = file.openBinaryFile(imagesPath, startFrame, nDigits);
      int bitCount = readBmp.getBitCount(bmpFileHandle);
      file.closeInput(bmpFileHandle, imagesPath);
      if (bitCount != 1 && bitCount != 8 && bitCount != 24) {
         file.alert(frame, "unsupported bit count: " + bitCount);
         file.closeOutput(outputFileHandle, destFile);
         return 1;
      }
      // Only 8-bit images carry a palette, 256 entries of 4 bytes; other depths get an empty
      // array.
      byte[] colormap = new byte[getColormapSize(bitCount)];
      bmpFileHandle = file.openBinaryFile(imagesPath, startFrame, nDigits);
      readBmp.getColormap(bmpFileHandle, colormap, bitCount);
      file.closeInput(bmpFileHandle, imagesPath);

      // Check if all files are valid and same image size
      if ( ! isValidBmpFile(imagesPath, nFrames, startFrame, imageWidth,
                            imageHeight, bitCount, frame)) {
         file.closeOutput(outputFileHandle, destFile);
         return 1;
      }

      // Write .avi file
      int ret = obtetia(imagesPath, nFrames, startFrame, imageWidth, imageHeight,
                       bitCount, colormap, samplesPerSecond, frame,
                       progressBar);

      // Close output.avi file and return
      file.closeOutput(outputFileHandle, destFile);
      return ret;
   }

   /**
    * Writes the low 8 bits of value. An IOException is only printed, so writing carries on and the
    * returned code does not reflect it.
    */
   private void writeByte(int value)
   {
      try {
         stream.write(value);
      }
      catch(java.io.IOException e) {
         System.out.println("I/O error writing byte");
      }
   }

   /**
    * Little-endian, as RIFF uses: 0x1234 goes out as 0x34 then 0x12.
    */
   private void writeShort(short value)
   {
      writeByte(value & 0xff);
      writeByte((value >> 8) & 0xff);
   }

   /**
    * Little-endian: 0x12345678 goes out as 78 56 34 12.
    */
   private void writeInteger(int value)
   {
      writeByte(value & 0xff);
      writeByte((value >> 8) & 0xff);
      writeByte((value >> 16) & 0xff);
      writeByte((value >> 24) & 0xff);
   }

   /**
    * Writes the low byte of each of the first four chars, so name needs at least four characters;
    * "AVI " therefore carries a trailing space.
    */
   private void writeForm(String name)
   {
      writeByte(name.charAt(0));
      writeByte(name.charAt(1));
      writeByte(name.charAt(2));
      writeByte(name.charAt(3));
   }

   private void writeBuffer(byte[] image, int imageBufferSize)
   {
      try {
         stream.write(image, 0, imageBufferSize);
      }
      catch(java.io.IOException e) {
         System.out.println("I/O error writing byte");
      }
   }

   /**
    * Frame size with each row padded to a multiple of 4 bytes. For 8 bits, width 10 gives 13 / 4 *
    * 4 = 12 bytes per row. Every other depth, 1 included, is sized at 3 bytes per pixel, and w % 4
    * equals the pad needed: width 5 gives 15 + 1 = 16. Both keep chunk sizes even.
    */
   private int getImageBufferSize(int w, int h, int bitCount)
   {
      if (bitCount == 8)
         return (w + 3) / 4 * 4 * h;
      int scanLinePadSize = w % 4;
      return ((w * 3) + scanLinePadSize) * h;
   }

   /**
    * Must agree with the array frontEnd allocates, since obtetia writes this many bytes from it.
    */
   private int getColormapSize(int bitCount)
   {
      if (bitCount == 8)
         return 1024;
      else
         return 0;
   }

   /**
    * frontEnd closes the raw handle rather than the buffered wrapper, so bytes left in the buffer
    * would never reach the file without this flush.
    */
   private void flushOutput()
   {
      try {
         stream.flush();
      }
      catch(java.io.IOException e) {
         System.out.println("I/O error flushing output");
      }
   }

   // Check if all files are valid and have same image size
   private boolean isValidBmpFile(String pathName, int nFrames,
                                  int startFrame, int expectedImageWidth,
                                  int expectedImageHeight, int expectedBitCount,
                                  JFrame GUIFrame)
   {
      // Get frame
      for (int frameSequenceNumber = startFrame;
           frameSequenceNumber < startFrame + nFrames;
           ++frameSequenceNumber) {

         // Open .bmp file
         int nDigits = file.getNDigits(GUIFrame, pathName,
                                       frameSequenceNumber);
         // For each frame, format, width and height are each read from a freshly opened stream.
         // The first failure alerts, closes the handle and returns false, leaving later frames
         // unexamined.
         FileInputStream bmpFileHandle = file.openBinaryFile(pathName,
                                                             frameSequenceNumber,
                                                             nDigits);

         // Check for valid format
         if ( ! readBmp.isValidBmpFormat(bmpFileHandle)) {
            file.closeInput(bmpFileHandle, pathName + " " + frameSequenceNumber);
            file.alert(GUIFrame, "bad .bmp file");
            return false;
         }
         file.closeInput(bmpFileHandle, pathName + " " + frameSequenceNumber);

         // Get image width
         bmpFileHandle = file.openBinaryFile(pathName, frameSequenceNumber,
                                             nDigits);
         int imageWidth = readBmp.getImageWidth(bmpFileHandle);
         if (imageWidth != expectedImageWidth) {
            file.closeInput(bmpFileHandle, pathName + " " + frameSequenceNumber);
            file.alert(GUIFrame, ".bmp file has bad size");
            return false;
         }
         file.closeInput(bmpFileHandle, pathName + " " + frameSequenceNumber);

         // Get image height
         bmpFileHandle = file.openBinaryFile(pathName, frameSequenceNumber,
                                             nDigits);
         int imageHeight = readBmp.getImageHeight(bmpFileHandle);
         if (imageHeight != expectedImageHeight) {
            file.closeInput(bmpFileHandle, pathName + " " + frameSequenceNumber);
            file.alert(GUIFrame, ".bmp file has bad size");
            return false;
         }
         file.closeInput(bmpFileHandle, pathName + " " + frameSequenceNumber);

      }
      return true;
   }

   /**
    * Layout written: RIFF "AVI " holding an hdrl LIST (avih, then a strl LIST with strh and strf),
    * a JUNK filler, a movi LIST with one "00db" chunk per frame, and an idx1 index. Returns 1 if a
    * frame cannot be read partway through, else 0.
    */
   public int obtetia(String pathName,
                      int nFrames, int startFrame, int imageWidth,
                      int imageHeight, int bitCount , byte[] colormap,
                      int samplesPerSecond, JFrame GUIFrame,
                      JProgressBar progressBar) {

      // Calculate buffer sizes
      int imageBufferSize = getImageBufferSize(imageWidth, imageHeight, bitCount);
      // Fills the colours-used and colours-important fields of the strf bitmap header; 256 matches
      // the 1024-byte palette.
      int nColors;
      if (bitCount == 8)
         nColors = 256;
      else
         nColors = 0;
      int colormapSize = getColormapSize(bitCount);

      // Header
      int avihMicroSecPerFrame = 500000;
      int avihMaxBytesPerSec = 32;
      int avihPaddingGranularity = 0;
      int avihFlags = 0x810;
      int avihTotalFrames = nFrames;
      int avihInitialFrames = 0;
      int avihStreams = 1;
      int avihSuggestedBufferSize = imageBufferSize;
      int avihWidth = imageWidth;
      int avihHeight = imageHeight;
      int avihReserved0 = 0;
      int avihReserved1 = 0;
      int avihReserved2 = 0;
      int avihReserved3 = 0;

      int strhfccHandler = 0;
      int strhFlags = 0;
      short strhwPriority = 0;
      short strhwLanguage = 0;
      int strhInitialFrames = 0;
      int strhScale = 1;
      // With strhScale 1 the rate is samplesPerSecond / 1, e.g. 15 gives 15 frames per second.
      int strhRate = samplesPerSecond;
      int strhStart = 0;
      int strhLength = nFrames;
      int strhSuggestedBufferSize = imageBufferSize;
      int strhQuality = - 1;
      int strhSampleSize = 0;
      int strhDummy = 0;

      // The JUNK chunk holds junkSize - colormapSize bytes, so the headers always end at 12 + 8 +
      // 192 + 8 + 1816 = 2036 bytes. That puts "movi" at 2044 and the first frame chunk at 2048,
      // with or without a palette.
      int junkSize = 0x718;

      // Create image buffer
      byte[] image = new byte[imageBufferSize];

      // Write header
      writeForm("RIFF");
      // Bytes after this field: 4 ("AVI ") + 8 + 192 + 8 (JUNK header) + 8 + 4 (movi LIST) + 8
      // (idx1 header) = 232, plus the filler, each frame's 8-byte header and data, and 16 index
      // bytes per frame. The palette cancels against the shortened JUNK.
      writeInteger(232 + junkSize + nFrames * 16 + nFrames * (8 + imageBufferSize));
      writeForm("AVI ");
      writeForm("LIST");
      // "hdrl" 4 + avih 8 + 56 + strl LIST header 8 + strl content 116 + colormapSize.
      writeInteger(192 + colormapSize);
      writeForm("hdrl");
      writeForm("avih");
      writeInteger(56);
      writeInteger(avihMicroSecPerFrame);
      writeInteger(avihMaxBytesPerSec);
      writeInteger(avihPaddingGranularity);
      writeInteger(avihFlags);
      writeInteger(avihTotalFrames);
      writeInteger(avihInitialFrames);
      writeInteger(avihStreams);
      writeInteger(avihSuggestedBufferSize);
      writeInteger(avihWidth);
      writeInteger(avihHeight);
      writeInteger(avihReserved0);
      writeInteger(avihReserved1);
      writeInteger(avihReserved2);
      writeInteger(avihReserved3);
      writeForm("LIST");
      // "strl" 4 + strh 8 + 56 + strf 8 + 40 + colormapSize.
      writeInteger(116 + colormapSize);
      writeForm("strl");
      writeForm("strh");
      writeInteger(56);
      writeForm("vids");
      writeInteger(strhfccHandler);
      writeInteger(strhFlags);
      writeShort(strhwPriority);
      writeShort(strhwLanguage);
      writeInteger(strhInitialFrames);
      writeInteger(strhScale);
      writeInteger(strhRate);
      writeInteger(strhStart);
      writeInteger(strhLength);
      writeInteger(strhSuggestedBufferSize);
      writeInteger(strhQuality);
      writeInteger(strhSampleSize);
      writeInteger(strhDummy);
      writeInteger(strhDummy);
      writeForm("strf");
      writeInteger(40 + colormapSize);
      writeInteger(40);
      writeInteger(imageWidth);
      writeInteger(imageHeight);
      writeShort((short) 1);
      // 1-bit input is declared as 24 bits, matching getImageBufferSize, which sizes non-8-bit
      // frames at 3 bytes per pixel.
      int writeBitCount = bitCount;
      if (writeBitCount == 1)
         writeBitCount = 24;
      writeShort((short) writeBitCount);
      writeInteger(0);
      writeInteger(imageBufferSize);
      writeInteger(0);
      writeInteger(0);
      writeInteger(nColors);
      writeInteger(nColors);
      writeBuffer(colormap, colormapSize);
      writeForm("JUNK");
      // 1816 - 1024 = 792 bytes (198 zero words) with a palette, 1816 bytes (454 words) without.
      writeInteger(junkSize - colormapSize);
      for (int junkIdx = 0; junkIdx < (junkSize - colormapSize) / 4;
           ++junkIdx)
         writeInteger(0);
      writeForm("LIST");
      writeInteger(4 + nFrames * (8 + imageBufferSize));
      writeForm("movi");

      // Get frame
      for (int frameSequenceNumber = startFrame;
           frameSequenceNumber < startFrame + nFrames;
           ++frameSequenceNumber) {

         // Update progressBar
         int progress = (int) ((double) (frameSequenceNumber - startFrame)
                               / nFrames * 100.0);
         progressBar.setValue(progress);
         Graphics graphics = progressBar.getGraphics();
         progressBar.paint(graphics);

         // Open .bmp file
         int nDigits = file.getNDigits(GUIFrame, pathName,
                                       frameSequenceNumber);
         FileInputStream bmpFileHandle = file.openBinaryFile(pathName,
                                                             frameSequenceNumber,
                                                             nDigits);

         // Read .bmp file into the buffer
         if ( ! readBmp.readBmp(bmpFileHandle, imageWidth, imageHeight,
                                bitCount, imageBufferSize, image)) {
            // A failed read stops the run with 1, and no later chunk or index is written.
            file.alert(GUIFrame, "bad .bmp file sequence number " +
                       frameSequenceNumber);
            return 1;
         }

         // Write buffer to .avi file
         writeForm("00db");
         writeInteger(imageBufferSize);
         writeBuffer(image, imageBufferSize);
         file.closeInput(bmpFileHandle, pathName + " " + frameSequenceNumber);

      }
      progressBar.setValue(100);

      // Write index at end
      writeForm("idx1");
      writeInteger(nFrames * 16);
      // Offsets count from the "movi" code: the first chunk is 4 bytes after it and each next one
      // 8 + imageBufferSize further, e.g. with 1200-byte frames 4, 1212, 2420.
      int offset = 4;
      for (int idx = 0; idx < nFrames; ++idx) {
         writeForm("00db");
         writeInteger(0x10);
         writeInteger(offset);
         writeInteger(imageBufferSize);
         offset += imageBufferSize + 8;
      }
      flushOutput();
      return 0;
   }
}
