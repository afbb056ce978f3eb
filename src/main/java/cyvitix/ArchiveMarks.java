/*
 * Lets the user pick a file with a dialog, keeps it open in the shared field inout, and supplies
 * line-based text primitives (a number then a description per line) plus raw byte writes on that
 * handle. Each entry point opens a file, passes this object to a panel or data object that calls
 * back into writeNum, writeAString, getNextFileDouble, read16Ints and the rest, then closes the
 * file. The text format has no keys, so a file must be read back in the same call order it was
 * written. Bit mask files have a text header followed by packed raw bytes, and stay open after
 * reading.
 */
package cyvitix;

import java.awt.FileDialog;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

import javax.swing.JFrame;

class ArchiveMarks extends JFrame // use JFrame so can get a FileDialog window
{

/**
 * The single open file that every read and write helper uses. The open methods set it, and
 * closeFile() sets it back to null.
 */
RandomAccessFile inout = null;
/**
 * Only set by getNextFileDouble when ifSaveEntireLine is true and the line was 1 to 127 bytes
 * long.
 */
String mostRecentLineRead = "";
/**
 * The directory plus "/" plus the name from the last dialog. It is assigned before the cancel
 * check, so a cancelled dialog still overwrites it.
 */
String filename = null;
/**
 * Failures in this class are printed here and not thrown. Callers see them only through results
 * such as null, false, badval or untouched defaults.
 */
static void talk(String stg)
   	{
	System.out.println(stg);
	}

/**
 * projections gets this object while inout is open and does the actual reading or writing through
 * it. ifWrite picks the direction for both this method and that callee.
 */
public void readWriteProjectionsPanelData(boolean ifWrite, Stereo3DReconstruction projections)
   	{
	if(ifWrite)
		{
		if( (inout = openWritingFile("name of Stereo3DReconstruction Panel Data file to write?") ) == null)
			{
			talk("failed to open file. try again");
			return;
			}
		projections.archiveParameters(this,ifWrite);
      		closeFile();
		projections.progressReport("Stereo3DReconstruction Panel Data written to disk file successfully");
		}
	else
		{
		if( (inout = openReadingFile("name of file to read colors from?") ) == null)
			{
			talk("failed to open file. try again");
			return;
			}
		double badval = -7777.777;
		projections.archiveParameters(this,ifWrite);
		projections.progressReport("Stereo3DReconstruction Panel Data recovered from disk file successfully");
      		closeFile();
		}
	}	

/**
 * Writes a fixed text header with three channel blocks, indexes 0 to 2 of each shift array, then
 * lets the panel append its list. Each array therefore needs at least three entries.
 */
public void writeCentrosomeList(Centrosomes centsJPanel, int[] Xshifts, int[] Yshifts, int[] Zshifts)
	{
	if( (inout = openWritingFile("name of file to write?") ) == null)
		{
		talk("failed to open file. try again");
		return;
		}
	writeAString("  Put this in red channel boost file");
	writeAString("1.0    1.0   intensity boosts at first and last section");
	// Z is doubled into half sections and X is negated. For example, Zshifts[0]=3 and Xshifts[0]=5
	// give the lines "6    = Zshift..." and "-5    = xshift...".
	writeNum(2*Zshifts[0] , "  = Zshift (red channel) in half sections");
	writeNum(-Xshifts[0],"  = xshift (red channel)");
	writeNum(Yshifts[0],"  = yshift (red channel)");
	writeAString("  ");
	writeAString("  Put this in green channel boost file");
	writeAString("1.0    1.0   intensity boosts at first and last section");
	writeNum(2*Zshifts[1],"  = Zshift (green channel) in half sections");
	writeNum(-Xshifts[1],"  = xshift (green channel)");
	writeNum(Yshifts[1],"  = yshift (green channel)");
	writeAString("  ");
	writeAString("  Put this in blue channel boost file");
	writeAString("1.0    1.0   intensity boosts at first and last section");
	writeNum(2*Zshifts[2],"  = Zshift (blue channel) in half sections");
	writeNum(-Xshifts[2],"  = xshift (blue channel)");
	writeNum(Yshifts[2],"  = yshift (blue channel)");
	writeAString("  ");
	writeAString("  The centrosome list follows,  where the Z axis ");
	writeAString("  numbers are actual section numbers... ");

	// The panel appends after the header while the file is still open. The file is closed only
	// after it returns.
	centsJPanel.writeCentrosomeListToDisk(this);
	closeFile();
	talk("Centrosome list and shifts written to disk file successfully");
	}

/**
 * Hst writes its own data through this object, and the file is then closed.
 */
public void writeHistogram(Histogram Hst)
	{
	if( (inout = openWritingFile("name of Histogram file to write?") ) == null)
		{
		talk("failed to open file. try again");
		return;
		}
	Hst.writeToDisk(this);
	closeFile();
	talk("Histogram written to disk file successfully");

	}

/**
 * Same open, delegate and close pattern as writeHistogram, but the z-core data comes from
 * Hst.writeZCoreToDisk.
 */
public void writeZCore(Histogram Hst)
	{
	if( (inout = openWritingFile("name of z-core data file to write?") ) == null)
		{
		talk("failed to open file. try again");
		return;
		}
	Hst.writeZCoreToDisk(this);
	closeFile();
	talk("z-core data written to disk file successfully");

	}


/**
 * Only iwh==0 opens a file and closes it afterwards. For other iwh values, writeToDisk gets this
 * object with inout as it currently stands.
 */
public void writePointSpreadData(writePointSpreadFile wpsf, int iwh)
	{
	if(iwh==0)
		{
		if( (inout = openWritingFile("Create text file to write point spread data to") ) == null)
			{
			talk("failed to open file. try again");
			return;
			}
		}
	wpsf.writeToDisk(this,iwh);
	if(iwh==0)
		{
		closeFile();
		talk("Point spread data written to disk file successfully");
		}
	}

/**
 * Returns false only when no file could be opened. Once the file is open, the result is true
 * whatever psfw.readFromDisk found.
 */
public boolean readPointSpreadProfiles(writePointSpreadFile psfw)
	{
	if( (inout = openReadingFile("name of file to read point spread profiles from") ) == null)
		{
		talk("failed to open file. try again");
		return false;
		}
	//	use  generic routine to get keyboard input from file
	psfw.readFromDisk(this);
	closeFile();
	talk("Point spread profiles successfully read from disk file ");
	return true;
	}

/**
 * Sets Hst.ifDiskReadWorked to record whether a file was opened. It is true after any opened file,
 * whatever readFromDisk found.
 */
public void readHistogram(Histogram Hst)
	{
	if( (inout = openReadingFile("name of Histogram file to write?") ) == null)
		{
		talk("failed to open file. try again");
		Hst.ifDiskReadWorked = false;
		return;
		}
	//	use  generic routine to get keyboard input from file
	Hst.readFromDisk(this);
	closeFile();
	talk("Histogram read from disk file successfully");
	Hst.ifDiskReadWorked = true;
	}


/**
 * One archiveColors call serves both directions, with ifWrite telling colorPicker which way to go.
 */
public void readWriteColors(boolean ifWrite, PickColors colorPicker)
	{
	if(ifWrite)
		{
		if( (inout = openWritingFile("name of Colors file to write?") ) == null)
			{
			talk("failed to open file. try again");
			return;
			}
		//	have colorPicker write its colors to disk 
		colorPicker.archiveColors(this,ifWrite);
      		closeFile();
		talk("colors data written to disk file successfully");
		}
	else
		{
		if( (inout = openReadingFile("name of file to read colors from?") ) == null)
			{
			talk("failed to open file. try again");
			return;
			}
		double badval = -7777.777;
		//	have colorPicker read in its colors 
		colorPicker.archiveColors(this,ifWrite);
		talk("colors data recovered from disk file successfully");
      		closeFile();
		}

	}	

public void readWriteSegmenterFile(boolean ifWrite, Segmenter seg)
	{
	if(ifWrite)
		{
		if( (inout = openWritingFile("name of segmentation file to write?") ) == null)
			{
			talk("failed to open file. try again");
			return;
			}
		//	have seg pick out numbers to write to disk 
		seg.archiveSegmentationData(this,ifWrite);
      		closeFile();
		talk("segmentation data written to disk file successfully");
		}
	else
		{
		if( (inout = openReadingFile("name of file to read segmentation data from?") ) == null)
			{
			talk("failed to open file. try again");
			return;
			}
		double badval = -7777.777;
		//	have seg read in its numbers 
		seg.archiveSegmentationData(this,ifWrite);
		talk("segmentation data recovered from disk file successfully");
      		closeFile();
		}

	}	

/**
 * The write order is nine shift lines (X, then Y, then Z), colors, marks 1 to 10, hot spots,
 * centrosomes, an end flag, holes and an end flag. The read branch must follow the same order.
 */
public void readWriteMarks(boolean ifWrite, RGBMarker[] marks, PickColors colorPicker, Centrosomes centsJPanel, BlackHoles holesJPanel, GoToHotSpots hotSpotJPanel, int[] Xshifts,int[] Yshifts, int[] Zshifts )
   	{
	if(ifWrite)
		{
		if( (inout = openWritingFile("name of file to write?") ) == null)
			{
			talk("failed to open file. try again");
			return;
			}
		for(int i=0;i<3;i++)
			{
			writeNum(Xshifts[i]," = Xshifts["+i+"]");
			}
		for(int i=0;i<3;i++)
			{
			writeNum(Yshifts[i]," = Yshifts["+i+"]");
			}
		for(int i=0;i<3;i++)
			{
			writeNum(Zshifts[i]," = Zshifts["+i+"]");
			}
 		colorPicker.archiveColors(this,ifWrite);
		// The marks array is indexed 1 to 10, so it needs at least 11 entries. marks[0] is never
		// archived.
		for(int i=1; i<11;i++)
			marks[i].archiveMarks(this,ifWrite,i);
		hotSpotJPanel.archiveHotSpots(this,ifWrite);
		centsJPanel.archiveCents(this,ifWrite);
		// The flag line is written here, after the callee has returned.
		writeNum(-7777," = flag that ends centrosomes list");
		holesJPanel.archiveHoles(this,ifWrite);

		writeNum(-7777," = flag that ends holes list");
      		closeFile();
		talk("marks, shifts, colors data written to disk file successfully");
		}
	else
		{
		if( (inout = openReadingFile("name of file to read from?") ) == null)
			{
			talk("failed to open file. try again");
			return;
			}
		double badval = -7777.777;
		for(int i=0;i<3;i++)
			{
			// The cast truncates. A bad or empty line gives badval -7777.777, which becomes -7777.
			Xshifts[i] = (int)getNextFileDouble(badval);
			}
		for(int i=0;i<3;i++)
			{
			Yshifts[i] = (int)getNextFileDouble(badval);
			}
		for(int i=0;i<3;i++)
			{
			Zshifts[i] = (int)getNextFileDouble(badval);
			}
 		colorPicker.archiveColors(this,ifWrite);
		for(int i=1; i<11;i++)
			marks[i].archiveMarks(this,ifWrite,i);	
		hotSpotJPanel.archiveHotSpots(this,ifWrite);
		centsJPanel.archiveCents(this,ifWrite);
		// Unlike the write branch, this branch reads no flag lines itself.
		holesJPanel.archiveHoles(this,ifWrite);

		talk("marks, shifts, colors data recovered from disk file successfully");
      		closeFile();
		}
			
	}


/**
 * Returns the bytes before the next line feed as a String.
 */
public String readOneLine()
	{
	//	reads one byte at a time up to the line feed, which is not kept
	byte[] buf = new byte[129];
	byte[] inbyte = new byte[1];
	int i = 0;
	int igot = 0;
	while(true)
		{
		// After 128 bytes with no line feed, it returns this marker and leaves the rest of that
		// line unread.
		if(i>=128) return "overflow line";
		try 	{ igot = inout.read(inbyte); }
		catch ( IOException iex) { talk("IOException was: "+iex); return null; }
		if(igot != 1) break;
		if(inbyte[0] == 0x0a) break;
		buf[i++] = inbyte[0];
		}
	// The deprecated hibyte constructor maps each byte to a char in 0 to 255. An empty line also
	// returns null, the same as end of file.
	if(i>0) return new String(buf,0,0,i); 
	else return null;
	}

/**
 * Reads whitespace-separated numbers from one line into LUT[k..k+15]. Each value is truncated to
 * int and clamped to 0..255.
 */
public void read16Ints(int[] LUT, int k)
	{
	byte[] intbuf = new byte[256];
	byte[] inbyte = new byte[1];
	int ngot=0, i=0, in=0;

	// Defaults give an identity table. For example, with k=32, LUT[32..47] = 32..47 stay in place
	// for any value not parsed.
	for(i = 0; i < 16; i++)
		LUT[k+i] = k+i;
	i=0;
	while(i < 255)
		{
		int igot;
		try 	{ igot = inout.read(inbyte); }
		catch ( IOException iex) { talk("IOException was: "+iex); return; }
		if(igot != 1) { talk ("read16ints igot = "+igot+"when ngot="+ngot); return; }
		// A line feed before a token's closing space or tab drops that pending token. write16Ints
		// puts a space after the 16th value, so its own output is always terminated.
		if(inbyte[0] == 0x0a) { talk ("read16ints hit 10=EOL when ngot="+ngot); return; }
		// While in is 0, leading spaces and tabs are skipped. The variable in is both the token
		// length and, briefly, the parsed value.
		if(in == 0)
			{
			if(inbyte[0] != ' ' && inbyte[0] != '\011') // white space no; other yes
				{intbuf[in++] = inbyte[0];}
			i++;
			continue;
			}
		if(inbyte[0] == ' ' || inbyte[0] == '\011') // white space
			{
			intbuf[in] = ' ';
			String stg = new String(intbuf,0,0,in);
			Double D = null;
			try 	{ D = new Double(stg); }
			catch (NumberFormatException NEF)
				{ talk("bad conversion of one of 16 ints??? "+NEF); readToEOL(); return; }
			in = (int)D.doubleValue();
			// For example, "300" gives 255, "-4" gives 0, and "12.7" gives 12.
			if(in > 255) in = 255;
			if(in < 0) in = 0;
			LUT[k+ngot] = in;
			// After the 16th value, the rest of the line (the description text) is consumed and
			// discarded.
			if(++ngot >=16) { readToEOL();return; }
			in = 0;
			continue;
			}
		intbuf[in++] = inbyte[0];
		i++;
		}
	readToEOL();
	return;
	}
/**
 * The same scanner as read16Ints, but with -1 defaults, no clamping, and filling starts at LUT[0].
 */
public void read12Ints(int[] LUT)
	{
	byte[] intbuf = new byte[256];
	byte[] inbyte = new byte[1];
	int ngot=0, k=0, i=0, in=0;

	for(i = 0; i < 12; i++)
		LUT[k+i] = -1;
	i=0;
	while(i < 255)
		{
		int igot;
		try 	{ igot = inout.read(inbyte); }
		catch ( IOException iex) { talk("IOException was: "+iex); return; }
		if(igot != 1) { talk ("read12ints igot = "+igot+"when ngot="+ngot); return; }
		if(inbyte[0] == 0x0a) { talk ("read12ints hit 10=EOL when ngot="+ngot); return; }
		if(in == 0)
			{
			if(inbyte[0] != ' ' && inbyte[0] != '\011') // white space no; other yes
				{intbuf[in++] = inbyte[0];}
			i++;
			continue;
			}
		if(inbyte[0] == ' ' || inbyte[0] == '\011') // white space
			{
			intbuf[in] = ' ';
			String stg = new String(intbuf,0,0,in);
			Double D = null;
			try 	{ D = new Double(stg); }
			catch (NumberFormatException NEF)
				{ talk("bad conversion of one of 12 ints??? "+NEF); readToEOL(); return; }
			in = (int)D.doubleValue();
			LUT[k+ngot] = in;
			if(++ngot >=12) { readToEOL();return; }
			in = 0;
			continue;
			}
		intbuf[in++] = inbyte[0];
		i++;
		}
	readToEOL();
	return;
	}
/**
 * inbyte starts at 0, so at least one byte is read. It stops just after a line feed or at end of
 * file.
 */
private void readToEOL()
	{
	byte[] inbyte = new byte[1];
	while(inbyte[0] != 0x0a)
		{
		try { if(inout.read(inbyte) != 1) return; }
		catch ( IOException iex) { talk("IOException was: "+iex); return; }
		}
	}
 
public double getNextFileDouble(double badval) { return getNextFileDouble(badval,false); }
/**
 * Reads one line and parses only the text before its first space or tab. For example, "6    =
 * Zshift" gives 6.0. Returns badval on end of file, an empty line, leading whitespace, unparsable
 * text, a line of 128 or more bytes, or an IOException.
 */
public double getNextFileDouble(double badval, boolean ifSaveEntireLine)
	{
	byte[] buf = new byte[129];
	byte[] inbyte = new byte[1];
	int i = 0;
	int igot = 0;
	int firstwhitespaceat = -1;

	while(i<128)
		{
		try 	{ igot = inout.read(inbyte); }
		catch ( IOException iex) { talk("IOException was: "+iex); return badval; }
		// Stopping at the line feed leaves the file pointer at the start of the next line.
		// readBitMask relies on this before its raw byte reads.
		if(igot != 1 || inbyte[0] == 0x0a) break;
		if(firstwhitespaceat<0 && (inbyte[0] == ' ' || inbyte[0] == '\011'))
			firstwhitespaceat = i;
		buf[i++] = inbyte[0];
		}
	if(i<128)
		{
		if(i<=0) return badval;
		// With no whitespace on the line, the whole line is the number.
		if(firstwhitespaceat<0) firstwhitespaceat=i;
		String stg = new String(buf,0,0,firstwhitespaceat);
		if(ifSaveEntireLine) mostRecentLineRead = new String(buf,0,0,i);
		if(stg.length()<1) return badval; // line starts with white space
		//	don't get caught converting empty string to 0
		Double D;
		try 	{ D = new Double(stg); }
		catch (NumberFormatException NEF)
			{ talk("bad conversion of string <"+(new String(buf,0,0,i))+"> to Double: "+NEF); return badval; }
		return D.doubleValue();
		}
	else // line too long
		{
		// The loop ended at 128 bytes without a line feed, so the rest of this line stays unread.
		talk("TooLongLine encountered = <"+(new String(buf,0,0,i))+">");
		return badval;
		}
	}

/**
 * Writes "n    stg". For example, writeNum(6," = x") writes "6     = x", and getNextFileDouble
 * reads it back as 6.0.
 */
public void writeNum(int n, String stg)
	{
	String outline = ""+n+"    "+stg;
	writeAString(outline);
	}

/**
 * Written as 1 or 0, so getNextFileDouble returns 1.0 or 0.0.
 */
public void writeNum(boolean b, String stg)
	{
	String outline;

	if(b) outline = "1  "+stg;
	else outline = "0  "+stg;
	writeAString(outline);
	}

/**
 * Uses Java's default double text, such as "0.5" or "1.0E-4", which Double parsing reads back.
 */
public void writeNum(double n, String stg)
	{
	String outline = ""+n+"    "+stg;
	writeAString(outline);
	}

/**
 * Writes LUT[k..k+15], each followed by one space, then lineStg. The space after the last value is
 * what lets read16Ints end its 16th token.
 */
public void write16Ints(int[] LUT, int k, String lineStg)
	{
	String stg =
		""+LUT[k  ]+" "+LUT[k+1]+" "+LUT[k+2]+" "+LUT[k+3]+" "
		+LUT[k+4]+" "+LUT[k+5]+" "+LUT[k+6]+" "+LUT[k+7]+" "
		+LUT[k+8]+" "+LUT[k+9]+" "+LUT[k+10]+" "+LUT[k+11]+" "
		+LUT[k+12]+" "+LUT[k+13]+" "+LUT[k+14]+" "+LUT[k+15]+" "
		+lineStg;
	writeAString(stg);
	}

public void write12Ints(int[] LUT, String lineStg)
	{
	String stg =
		""+LUT[  0]+" "+LUT[  1]+" "+LUT[  2]+" "+LUT[  3]+" "
		+LUT[  4]+" "+LUT[  5]+" "+LUT[  6]+" "+LUT[  7]+" "
		+LUT[  8]+" "+LUT[  9]+" "+LUT[ 10]+" "+LUT[ 11]+" "
		+lineStg;
	writeAString(stg);
	}

/**
 * The deprecated getBytes keeps the low 8 bits of each char. Lines end with a single line feed,
 * the byte the readers look for.
 */
public void writeAString(String stg)
	{
	byte[] buf = new byte[stg.length()+1];
	stg.getBytes(0,stg.length(),buf,0);
	buf[stg.length()] = 0x0a; // add line feed
	try { inout.write(buf); }
	catch (IOException ioex)
		{ talk("writeAString to file failed: "+ioex); }
	}

/**
 * Returns null if the dialog was cancelled or the file could not be opened. An error from the
 * truncating step is ignored.
 */
public RandomAccessFile openWritingFile(String prompt)
    {
    FileDialog getFileToWrite = new FileDialog(this,prompt, FileDialog.SAVE);
    getFileToWrite.show();
    filename = getFileToWrite.getDirectory() + "/" + getFileToWrite.getFile();
    if(getFileToWrite.getFile() == null)
	{
	return null;
	}
    RandomAccessFile outfile;
    // Mode "rw" does not shorten an existing file, so its length is set to zero before writing.
    try { outfile = new RandomAccessFile(filename,"rw"); }
    catch (IOException e)
	{
	talk("openWritingFile("+prompt+") failed");
	return null;
	}
    try { outfile.setLength(0); outfile.seek(0); }
    catch (IOException e){}
    return outfile;
    }


/**
 * Nulling inout lets writeBitMask's null test open a fresh file afterwards.
 */
public void closeFile()
	{
	if(inout != null)
		{
		closeFile(inout);
		}
	inout=null;
	}

public void closeFile(RandomAccessFile file)
    {
    try { file.close(); }
    	catch (IOException exc) { talk("Trouble closing file:"+exc); } 
    }

/**
 * Opens the chosen file read-only at offset 0, or returns null on cancel or failure.
 */
public RandomAccessFile openReadingFile(String prompt)
    {
    FileDialog getFileToWrite = new FileDialog(this,prompt, FileDialog.LOAD);
    getFileToWrite.show();
    filename = getFileToWrite.getDirectory() + "/" + getFileToWrite.getFile();
    if(getFileToWrite.getFile() == null)
	return null;
    RandomAccessFile infile;
    try { infile = new RandomAccessFile(filename,"r"); }
    catch (FileNotFoundException e)
	{
	talk("openReadingFile("+prompt+") failed -- file not found");
	return null;
	}
    catch (IOException e)
	{
	talk("openReadingFile("+prompt+") failed IOexception"+e);
	return null;
	}
    try { infile.seek(0); }
    catch (IOException e){}
    return infile;
    }


/**
 * Uses a LOAD dialog but mode "rw". The existing contents are kept, so readBitMask can read a mask
 * file and later write to it.
 */
public RandomAccessFile openReadWriteFile(String prompt)
    {
    FileDialog getFileToWrite = new FileDialog(this,prompt, FileDialog.LOAD);
    getFileToWrite.show();
    filename = getFileToWrite.getDirectory() + "/" + getFileToWrite.getFile();
    if(getFileToWrite.getFile() == null)
	return null;
    RandomAccessFile infile;
    try { infile = new RandomAccessFile(filename,"rw"); }
    catch (FileNotFoundException e)
	{
	talk("openReadingFile("+prompt+") failed -- file not found");
	return null;
	}
    catch (IOException e)
	{
	talk("openReadingFile("+prompt+") failed IOexception"+e);
	return null;
	}
    try { infile.seek(0); }
    catch (IOException e){}
    return infile;
    }

/**
 * Rounds with +0.4999. For example, ratio 1.5 and width 300 give 450.4999, then 450.
 */
public void changeJPanelSize(double ratio)
	{
	//	rescale the size of this frame by ratio
	int pwidth = this.getSize().width;
	int pheight = this.getSize().height;
	pwidth = (int)(ratio*pwidth+0.4999);
	pheight = (int)(ratio*pheight+0.4999);
	this.setSize(pwidth,pheight);
 	this.setVisible(true);
	}
/**
 * Packs bit i into byte i/8 under mask 1<<(i%8), lowest bit first. For example, index 10 sets 4 in
 * byte 1. nby = 1 + n/8, so 8 booleans take 2 bytes and 0 booleans take 1.
 */
private byte[] booleanArrayToByteArray(boolean[] bol)
	{
	byte[] bitMask = { 1, 2, 4, 8, 16, 32, 64, ((byte)128) };

	int nbools = bol.length;
	int nby = 1 + nbools/8;
	
	byte[] by = new byte[nby];
	int j=0;
	for(int i=0;i<nby;i++)
		by[i] = (byte)0;
	for(int i=0;i<nbools;i++)
		{
		if(bol[i] == false) continue;
		int k = i/8;
		j = i -8*k;
		by[k] = (byte)((int)by[k] | (int)bitMask[j]);
		}
	return by;
	}

/**
 * Reverses booleanArrayToByteArray for the first nbools bits. by needs at least (nbools-1)/8+1
 * bytes.
 */
private boolean[] byteArrayToBooleanArray(byte[] by, int nbools)
	{
	byte[] bitMask = { 1, 2, 4, 8, 16, 32, 64, ((byte)128) };
	boolean[] bol = new boolean[nbools];
	int j=0;
	for(int i=0;i<nbools;i++)
		{
		int k = i/8;
		j = i -8*k;
		byte KJB = (byte)( (int)by[k] & (int)bitMask[j] );
		if(KJB != 0)
			bol[i] = true;
		else
			bol[i] = false;
		}
	return bol;
	}

public void rewindInoutFile()
	{
	try { inout.seek(0); } 
	catch (IOException e){ talk("rewind exception = "+e);}
	}

/**
 * The file layout is seven text lines (the three sizes and four byte counts), then the raw xy, xz
 * and zy to-do bytes and the mask bytes.
 */
public boolean writeBitMask(BitMask theBitMask)
	{
	if(inout==null)
		{
		if( (inout = openWritingFile("name of bit mask file to write") ) == null)
			{
			talk("failed to open file. try again");
			return false;
			}
		}
	// If inout is still open from readBitMask, writing restarts at byte 0 of that file. The file
	// is not closed here.
	rewindInoutFile();
	writeNum(theBitMask.NCOLS,"  = NCOLS");
	writeNum(theBitMask.NROWS,"  = NROWS");
	writeNum(theBitMask.NSECTS,"  = NSECTS");

	byte[] xytodo = booleanArrayToByteArray(theBitMask.toDoXYsects);
	byte[] xztodo = booleanArrayToByteArray(theBitMask.toDoXZsects);
	byte[] zytodo = booleanArrayToByteArray(theBitMask.toDoZYsects);	
	writeNum(xytodo.length,"  = number of bytes in xytodo[] array");
	writeNum(xztodo.length,"  = number of bytes in xztodo[] array");
	writeNum(zytodo.length,"  = number of bytes in zytodo[] array");
	writeNum(theBitMask.nbytes,"  = number of bytes in bytes[] array");

	// The raw bytes follow the text header directly, with no separator.
	try
		{
		inout.write(xytodo);
		inout.write(xztodo);
		inout.write(zytodo);
		inout.write(theBitMask.bytes);
		}
	catch (IOException ioex)
		{ talk("writing byte arrays to file failed: "+ioex);
		return false;
		}
	xytodo=null;
	xztodo=null;
	zytodo=null;
	return true;
	}

/**
 * Reads the header written by writeBitMask and then the raw arrays, using the stored byte counts
 * to size the buffers.
 */
public boolean readBitMask(BitMask theBitMask)
	{
	if( (inout = openReadWriteFile("name of BitMask file to read?") ) == null)
		{
		talk("failed to open file. try again");
		return false;
		}
		// mask files are left open so can add info to them later...
	double badval = -7777.777;
	theBitMask.NCOLS = (int)getNextFileDouble(badval);
	theBitMask.NROWS = (int)getNextFileDouble(badval);
	theBitMask.NSECTS = (int)getNextFileDouble(badval);
	int nbxys = (int)getNextFileDouble(badval);
	int nbxzs = (int)getNextFileDouble(badval);
	int nbzys = (int)getNextFileDouble(badval);
	theBitMask.nbytes = (int)getNextFileDouble(badval);
	// Each getNextFileDouble call stopped just after its line feed, so this read starts at the
	// first raw byte.
	byte[] bys = new byte[nbxys];

	try
		{ inout.read(bys); }
	catch (IOException iex)
		{ talk("IOException reading todoxy array was: "+iex);
	    closeFile(); 
	    return false; }

	// The XY flags are sized by NSECTS, the XZ flags by NROWS and the ZY flags by NCOLS.
	theBitMask.toDoXYsects = byteArrayToBooleanArray(bys, theBitMask.NSECTS);
	bys = new byte[nbxzs];

	try
		{ inout.read(bys); }
	catch (IOException iex)
		{ talk("IOException reading todoxz array was: "+iex);
	    closeFile(); 
	    return false; }

	theBitMask.toDoXZsects = byteArrayToBooleanArray(bys, theBitMask.NROWS);
	bys = new byte[nbzys];

	try
		{ inout.read(bys); }
	catch (IOException iex)
		{ talk("IOException reading todozy array was: "+iex);
	    closeFile(); 
	    return false; }

	theBitMask.toDoZYsects = byteArrayToBooleanArray(bys, theBitMask.NCOLS);
	theBitMask.bytes = new byte[theBitMask.nbytes];

	try
		{ inout.read(theBitMask.bytes); }
	catch (IOException iex)
		{ talk("IOException reading bytes[] was: "+iex);
	    closeFile(); 
	    return false; }
	talk("BitMask with NCOLS = "+theBitMask.NCOLS+", NROWS = "+theBitMask.NROWS+", NSECTS = "+theBitMask.NSECTS);
	talk("occupying "+theBitMask.nbytes+" bytes read from disk");
	theBitMask.tellHowManyRemainToDo(1);
	theBitMask.tellHowManyRemainToDo(2);
	theBitMask.tellHowManyRemainToDo(3);
	talk("The mask file remains open for future writing");
	// leave it open so can add info later if need be
	rewindInoutFile();
	return true;
	}


}
