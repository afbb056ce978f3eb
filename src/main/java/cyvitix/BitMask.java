/*
 * Keeps a whole 3D binary mask in memory as packed bits, one bit per voxel, with x varying
 * fastest, then y, then z. The constructor either loads a saved mask through an ArchiveMarks
 * writer or builds a zeroed one and writes it out at once. 2D sections in XY, XZ or ZY orientation
 * can then be OR-ed into the mask, or blended with it to make display images. All bit access goes
 * through the same index formula in turnBitOn and isBitOn. Three boolean arrays hold one to-do
 * flag per section of each orientation.
 */
package cyvitix;

/**
 *  Stores a binary mask as a series of bits. It can write itself to
 *  a disk file, and read itself from one, too. The whole 3d mask is
 *  held in RAM.<p>
 *
 */

class BitMask {

  /**
   * Dimensions stay -1 until the constructor sets them or the file reader fills them in.
   */
  int NCOLS = -1;
  int NROWS = -1;
  int NSECTS = -1;
  byte[] bytes = null;

  /**
   * Byte length of bytes, used by countOnBits as its loop bound.
   */
  int nbytes;
  /**
   * Single-bit masks for bit positions 0 to 7 within a byte, index 0 being the lowest bit.
   */
  byte[] bitMask;

  /**
   * One flag per Z section for XY, per row for XZ and per column for ZY; true means still to do.
   */
  boolean[] toDoXYsects;
  boolean[] toDoXZsects;
  boolean[] toDoZYsects;

  ArchiveMarks maskWriter = null;

  public BitMask(int NCOLS, int NROWS, int NSECTS,
       boolean ifModifyExistingFile) {

    bitMask = new byte[] {
	      (byte) 1, (byte) 2, (byte) 4, (byte) 8, (byte) 16,
	      (byte) 32, (byte) 64, (byte) 128};
    maskWriter = new ArchiveMarks();
    // A mask loaded from disk is kept only if the read succeeds and its dimensions equal the
    // requested ones; otherwise the file is closed and the flag is cleared, so the fresh-mask
    // branch below runs instead.
    if(ifModifyExistingFile) {
      if(maskWriter.readBitMask(this) &&
	 this.NCOLS==NCOLS && this.NROWS==NROWS && this.NSECTS==NSECTS) {
	  talk("BitMask created new bit mask from a disk file");
      }
      else{
	talk("Something went wrong in reading the BitMask file");
	talk("The biorad stack has "+NCOLS+" columns, "+NROWS+" rows, and "+
	  NSECTS+" sections");
	talk("But the mask read from disk has "+this.NCOLS+" columns, "+
	  this.NROWS+" rows, and "+this.NSECTS+" sections");
	talk("The mismatch means you must create a new BitMask.");
	maskWriter.closeFile();
	ifModifyExistingFile = false;
      }
    }
    if(ifModifyExistingFile==false) {
      this.NCOLS = NCOLS;
      this.NROWS = NROWS;
      this.NSECTS = NSECTS;
      // Integer division drops any partial byte, so one byte is added: 10x10x3 is 300 bits, 300/8
      // is 37, giving 38 bytes.
      nbytes = 1 + (NCOLS * NROWS * NSECTS)/8;
      talk("New BitMask with "+NCOLS+" cols, "+NROWS+" rows, and"+
	NSECTS+" sections occupies "+nbytes+" bytes.");
      bytes = new byte[nbytes];
      for(int i = 0; i<nbytes; i++)
	bytes[i] = (byte) 0;
      toDoXYsects = new boolean[NSECTS];
      toDoXZsects = new boolean[NROWS];
      toDoZYsects = new boolean[NCOLS];
      // The flag arrays must be allocated before this call, since it fills them by length from the
      // dimensions.
      markAllSectsUnDone();
   // The new empty mask is saved straight away so the file matches memory from the start.
   maskWriter.writeBitMask(this);
   talk("BitMask created a brand new bit mask");
    }
}//CONSTRUCTOR

public void markAllSectsUnDone() {
  int i;
  for(i = 0; i<NSECTS; i++) toDoXYsects [i] = true;
  for(i = 0; i<NROWS; i++) toDoXZsects [i] = true;
  for(i = 0; i<NCOLS; i++) toDoZYsects [i] = true;
}

/**
 * Closes the file and drops the arrays, so any later bit access or blend on this object will fail.
 */
public void sepuku() {
  closeMaskFile();
  bytes = null;
  bitMask = null;
  maskWriter = null;
  talk("BitMask with "+NCOLS+" columns, "+NROWS+" rows, and "+NSECTS+" sections completed.");
}

public void writeBitMaskToDisk() {
  // A failed write is only logged; callers get no signal.
  if(maskWriter.writeBitMask(this) == false) {
    talk("BitMask.writeBitMaskToDisk() failed??");
  }
}

public int countOnBits() {
  int non = 0;
  for(int i = 0; i<nbytes; i++)
    non += countOnBits(bytes[i]);
  return non;
  }

/**
 * Selector 2 means XZ and 3 means ZY; any other value, including 0 and 1, counts XY sections.
 */
public int tellHowManyRemainToDo(int iwh) {
  int i = 0;
  boolean[] bol;
  String stg;
  switch(iwh) {
case 2:
  bol = toDoXZsects;
  stg = " XZ";
break;
case 3:
  bol = toDoZYsects;
  stg = " ZY";
break;
default:
  bol = toDoXYsects;
  stg = " XY";
}//Case
int k = bol.length;
for(int j = 0; j<k; j++) if(bol[j] == true) i++ ;
talk(i+stg+" sections remain undone");
return i;
}

private int countOnBits(byte abyte) {
  // Bit 0 contributes 0 or 1 directly; the loop then adds one for each of the other seven bits
  // that is set.
  int on = (abyte & bitMask[0]);
  for(int i = 1; i<8; i++) {
    if((abyte & bitMask[i]) != 0)
      on += 1;
  }
  return on;
}

public void turnBitOn(int x, int y, int z) {
  // The linear bit index puts x fastest: with 10 columns and 10 rows, voxel (3,2,1) is bit
  // 10*(1*10+2)+3 = 123, in byte 15 at bit 3.
  long whichBit = (long) ( (NCOLS * (z * NROWS + y)) + x);
  int whichByte = (int) ( (whichBit / 8));
  int bit = (int) (whichBit - (8 * whichByte));
  // Only sets the bit; nothing in this class clears a bit once it is on.
  bytes[whichByte] = (byte) (bytes[whichByte] | bitMask[bit]);
}

public boolean isBitOn(int x, int y, int z) {
  long whichBit = (long) ( (NCOLS * (z * NROWS + y)) + x);
  int whichByte = (int) ( (whichBit / 8));
  int bit = (int) (whichBit - (8 * whichByte));
  if( (bytes[whichByte] & bitMask[bit]) != 0) {
    return true;
  }
  else {
    return false;
  }
}

/** Closes the mask file, if there is a mask writer. */
public void closeMaskFile() {
  if(maskWriter != null) maskWriter.closeFile();
}

/**
 *  Or the short values found in the two dimensional array ras against the
 *   bitmask array; values above 128 turn bits on. The position argument
 *   gives the fixed position of the missing coordinate; thus, for example,
 *   if this is an XY array, position gives the Z coordinate.
 *  Return false if anything weird or unexpected occurs
 */
public boolean orShortTwoDimMask(short[] ras, int xyORxzORzy, int position) {
  if (ras == null) {
    talk("BitMask.orShortTwoDimMask() got null short [] ras");
    return false;
  }
  if (bytes == null) {
    talk("BitMask.orShortTwoDimMask() had null byte [] bytes");
    return false;
  }

  // Here 0, 1 and 2 select XY, XZ and ZY, unlike the 2 and 3 used by tellHowManyRemainToDo.
  switch (xyORxzORzy) {
    case 0:
      if (ras.length != (NCOLS * NROWS)) {
        talk("wrong size xy section sent to orShortTwoDimMask");
        return false;
      }
      for (int y = 0; y < NROWS; y++) {
        int offset = (y * NCOLS);
        for (int x = 0; x < NCOLS; x++) {
          // The test is strictly greater, so a value of exactly 128 leaves the bit untouched; bits
          // already on stay on.
          if (ras[offset + x] > 128) {
            this.turnBitOn(x, y, position);
          }
        }
      }
      break;
    case 1:
      if (ras.length != (NCOLS * NSECTS)) {
        talk("wrong size xz section sent to orShortTwoDimMask");
        return false;
      }
      for (int z = 0; z < NSECTS; z++) {
        // XZ sections are laid out with z as the row index and x as the column.
        int offset = z * NCOLS;
        for (int x = 0; x < NCOLS; x++) {
          if (ras[offset + x] > 128) {
            this.turnBitOn(x, position, z);
          }
        }
      }
      break;
    case 2:
      if (ras.length != (NSECTS * NROWS)) {
        talk("wrong size zy ssection sent to orShortTwoDimMask");
        return false;
      }
      for (int z = 0; z < NSECTS; z++) {
        // ZY sections are laid out with z as the row index and y as the column.
        int offset = z * NROWS;
        for (int y = 0; y < NROWS; y++) {
          if (ras[offset + y] > 128) {
            this.turnBitOn(position, y, z);
          }
        }
      }
      break;
    default:
      talk("Nonsense case = " + xyORxzORzy +
		   " sent to orShortTwoDimMask");
      return false;
  }//Switch
  return true;
}//orShortTwoDimMask

/** Pixels of the short array ras that are inside the mask are blended
* toward white by blendRat/255; pixels outside the mask are set to 0.
* Array ras must have the size of the section specified by xyORxzORzy,
* and position gives the fixed coordinate of that section.
 **/
public short[] shortPicBlendedWithMask(short[] ras, int xyORxzORzy,
   int position, int blendRat) {
  // With this term each in-mask pixel becomes (blendRat*v + 255*(255-blendRat))/255, a linear mix
  // of v with 255: for blendRat 128 and v 100 it gives 45185/255 = 177, and blendRat 255 leaves v
  // unchanged.
  int ratBlend = 255 * (255 - blendRat);
  short [] pic = null;
  switch (xyORxzORzy) {
    case 0:
      if (ras.length != (NCOLS * NROWS)) {
        talk("wrong size xy section sent to blendShortXYPicWithMask");
       return null;
      }
     pic = new short[NCOLS * NROWS];
      for (int y = 0; y < NROWS; y++) {
        int offset = (y * NCOLS);
        for (int x = 0; x < NCOLS; x++) {
          int location = offset + x;
          if (isBitOn(x, y, position)==true) {
            pic[location] = (short) ((blendRat * ras[location] + ratBlend) / 255);
          }
          else pic[location] = 0;
        }
      }
      break;
    case 1:
      if (ras.length != (NCOLS * NSECTS)) {
        talk("wrong size xz section sent to blendShortXYPicWithMask");
       return null;
      }
    pic = new short[NCOLS * NSECTS];
      for (int z = 0; z < NSECTS; z++) {
        int offset = z * NCOLS;
        for (int x = 0; x < NCOLS; x++) {
          int location = offset + x;
          if (isBitOn(x, position, z)==true) {
            pic[location] = (short) ((blendRat * ras[location] + ratBlend) / 255);
          }
          else pic[location] = 0;
        }
      }
      break;
    case 2:
      if (ras.length != (NSECTS * NROWS)) {
        talk("wrong size zy ssection sent to blendShortXYPicWithMask");
	return null;
      }
    pic = new short[NSECTS * NROWS];
      for (int z = 0; z < NSECTS; z++) {
        int offset = z * NROWS;
        for (int y = 0; y < NROWS; y++) {
          int location = offset + y;
          if (isBitOn(position, y, z) == true) {
            pic[location] = (short) ((blendRat * ras[location] + ratBlend) / 255);
          }
          else pic[location] = 0;
        }
      }
      break;
    default:
      talk("Nonsense case = " + xyORxzORzy +
		   " senet to blendShortXYPicWithMask");
      return null;
  }//Switch

return pic;
} //shortPicBlendedWithMask

public byte[] bytePicBlendedWithMask(short[] ras, int xyORxzORzy,
   int position, int blendRat) {
  // The orientation is checked here so a bad selector returns before any blending work.
  if((xyORxzORzy < 0) || (xyORxzORzy >2)) {
    talk("Bad request to bytePicBlendedWithMask");
    return null;
  }
  short[] shortPic = shortPicBlendedWithMask(ras, xyORxzORzy, position, blendRat);
  if(shortPic == null) return null;
  int npix;
  switch(xyORxzORzy) {
    case 1: npix = NCOLS * NSECTS; break;
    case 2: npix = NSECTS * NROWS; break;
    case 0: npix = NCOLS * NROWS; break;
    default: npix = NCOLS * NROWS; }
    byte[] bytePic = new byte[npix];
    // The cast keeps only the low 8 bits, so a value of 200 is stored as the signed byte -56.
    for(int i = 0; i<npix; i++) bytePic[i] = (byte) shortPic[i];
  return bytePic;
} //bytePicBlendedWithMask

/**
 * Every status and error message is printed to standard output.
 */
static void talk(String stg) {
  System.out.println(stg);
}

}//CLASS
