/*
 * Writes a 768 by 512 RGB image, given as packed ints, to a TIFF file: a fixed header, then the
 * pixels as interleaved byte triples, then a fixed directory tail. The three writeColor768Tiff
 * overloads differ only in how the file is chosen: a save dialog parented on this frame, a path,
 * or an already open RandomAccessFile. The first two open and truncate the file through
 * openWritingFile before handing it to the third. Messages go to standard output through talk.
 */
package cyvitix;

import java.awt.FileDialog;
import java.io.IOException;
import java.io.RandomAccessFile;

import javax.swing.JFrame;

class TiffFuncs extends JFrame {
 //TIFF image directory and its value tables, written after the pixel data
 static byte [] colorvid1tail = {
         0, 14, //14 directory entries
         1, 0,  0, 3,  0, 0, 0, 1,   3, 0, 0, 0,    //ImageWidth 768
         1, 1,  0, 3,  0, 0, 0, 1,   2, 0, 0, 0,    //ImageLength 512
         1, 2,  0, 3,  0, 0, 0, 3,   0, 18, 0, -74, //BitsPerSample
         1, 3,  0, 3,  0, 0, 0, 1,   0, 1, 0, 0,    //Compression none
         1, 6,  0, 3,  0, 0, 0, 1,   0, 2, 0, 0,    //PhotometricInterpretation RGB
         1, 17, 0, 4,  0, 0, 0, 19,  0, 18, 0, -68, //StripOffsets
         1, 18, 0, 3,  0, 0, 0, 1,   0, 1, 0, 0,    //Orientation
         1, 21, 0, 3,  0, 0, 0, 1,   0, 3, 0, 0,    //SamplesPerPixel
         1, 22, 0, 4,  0, 0, 0, 1,   0, 0, 0, 28,   //RowsPerStrip
         1, 23, 0, 4,  0, 0, 0, 19,  0, 18, 1, 8,   //StripByteCounts
         1, 24, 0, 3,  0, 0, 0, 3,   0, 18, 1, 84,  //MinSampleValue
         1, 25, 0, 3,  0, 0, 0, 3,   0, 18, 1, 90,  //MaxSampleValue
         1, 28, 0, 3,  0, 0, 0, 1,   0, 1, 0, 0,    //PlanarConfiguration
         1, 83, 0, 3,  0, 0, 0, 3,   0, 18, 1, 96,  //SampleFormat
         0, 0, 0, 0, //no next directory
         0, 8, 0, 8, 0, 8, //BitsPerSample values
         //StripOffsets values
         0, 0, 0, 8,
         0, 0, -4, 8,
         0, 1, -8, 8,
         0, 2, -12, 8,
         0, 3, -16, 8,
         0, 4, -20, 8,
         0, 5, -24, 8,
         0, 6, -28, 8,
         0, 7, -32, 8,
         0, 8, -36, 8,
         0, 9, -40, 8,
         0, 10, -44, 8,
         0, 11, -48, 8,
         0, 12, -52, 8,
         0, 13, -56, 8,
         0, 14, -60, 8,
         0, 15, -64, 8,
         0, 16, -68, 8,
         0, 17, -72, 8,
         //StripByteCounts values
         0, 0, -4, 0,
         0, 0, -4, 0,
         0, 0, -4, 0,
         0, 0, -4, 0,
         0, 0, -4, 0,
         0, 0, -4, 0,
         0, 0, -4, 0,
         0, 0, -4, 0,
         0, 0, -4, 0,
         0, 0, -4, 0,
         0, 0, -4, 0,
         0, 0, -4, 0,
         0, 0, -4, 0,
         0, 0, -4, 0,
         0, 0, -4, 0,
         0, 0, -4, 0,
         0, 0, -4, 0,
         0, 0, -4, 0,
         0, 0, 72, 0,
         0, 0, 0, 0, 0, 0,    //MinSampleValue values
         0, -1, 0, -1, 0, -1, //MaxSampleValue values
         0, 1, 0, 1, 0, 1     //SampleFormat values
 };
 static final int RAWROWS = 512;
 static final int RAWCOLS = 768;
 static byte [] colorheadbyte = {77, 77, 0, 42, 0, 18, 0, 8};

 public void writeColor768Tiff(int[] data) throws IOException
 {
   RandomAccessFile tiffFile = null;
   // A cancelled dialog yields null and nothing is written.
   if((tiffFile = openWritingFile(this, "tiff file name?")) != null) {
     writeColor768Tiff(tiffFile, data);
   }
 }

 public static void writeColor768Tiff(String pathFileName, int [] data) {
  // A failed open has already been reported by openWritingFile, so it is skipped here.
  RandomAccessFile out = openWritingFile(pathFileName);
  if (out != null) {
   try {writeColor768Tiff(out, data);}
   catch (IOException e) {talk("failed to write file called "+pathFileName);}
  }
 }

 /**
  * data must hold at least RAWROWS*RAWCOLS ints; a shorter array throws
  * ArrayIndexOutOfBoundsException, which is not caught. The file is closed on both success and
  * IOException.
  */
 public static void writeColor768Tiff(RandomAccessFile out, int [] data) throws IOException {
   int npix = RAWROWS*RAWCOLS;
   int redmask   = (255<<16);
   int greenmask = (255<<8);
   int bluemask  = 255;
   // Three bytes per pixel, 1,179,648 in all, built in memory so the pixels go out in one write.
   byte [] outdata = new byte[3*npix];
   int j = 0;
   int k = 0;
   int p;
   try {
     out.write(colorheadbyte);
     for (j=0; j<npix; j++) {
       p = data[j];
       // The masks drop the top byte and the shifts bring each channel to the low 8 bits: p =
       // 0x00A0B0C0 writes A0, B0, C0.
       outdata[k++] = (byte)((p & redmask) >> 16);
       outdata[k++] = (byte)((p & greenmask) >> 8);
       outdata[k++] = (byte)(p & bluemask);
     }
     out.write(outdata);
     outdata = null;
     out.write(colorvid1tail);
     out.close();
     talk("tiff file successfully written...");
   } catch (IOException e) {
     talk("tiff file write failed somehow");
     try {out.close();} catch (IOException e2) {;}
   }
 }

 static RandomAccessFile openWritingFile (JFrame theJFrame, String prompt) {
  RandomAccessFile outfile;
  //use the following (called FileDialog) to get file to write to
  FileDialog getFileToWrite= new FileDialog(theJFrame, prompt, FileDialog.SAVE);
  // The save dialog is modal, so show returns only after the user picks a file or cancels.
  getFileToWrite.show();                         //get it
  String filename = getFileToWrite.getDirectory() + "/" + getFileToWrite.getFile();
  // getFile is null on cancel; the joined name built above is discarded in that case.
  if(getFileToWrite.getFile() == null) {  return null;       }
  try { outfile = new RandomAccessFile(filename, "rw");
  } catch (IOException e) {talk("openWritingFile("+prompt+") failed"); return null;}
  // Truncating and rewinding keeps leftover bytes of an older, longer file from trailing the new
  // data; a failure here is ignored.
  try {outfile.setLength(0); outfile.seek(0);} catch (IOException e) {;}
  return outfile;
 }
 
 static RandomAccessFile openWritingFile (String pathFileName) {
  RandomAccessFile outfile;
  try {outfile = new RandomAccessFile(pathFileName, "rw");
  } catch (IOException e) {talk("openWritingFile("+pathFileName+") failed"); return null;}
  try {outfile.setLength(0); outfile.seek(0);} catch (IOException e) {;}
  return outfile;
 }

 static void talk (String stg) {System.out.println(stg);}
}
