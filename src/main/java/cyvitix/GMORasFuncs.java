/*
 * Reads and writes a raw raster format, and writes JPEGs through Jpegger. The raster's first five
 * bytes hold rows and cols in base 128 and a bytes-per-pixel count, and they are written over the
 * start of the first pixel row. Dialog-driven overloads pick a file with an AWT FileDialog, then
 * pass a RandomAccessFile or a name to the overload that does the work. When the header's size
 * disagrees with the file length, the reader falls back to a table of fixed file lengths with
 * known image sizes and data offsets. Static fields record the last input file picked, and
 * rasRowFile and outrowdata carry a row-by-row write across calls.
 */
package cyvitix;

import java.awt.FileDialog;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

import javax.swing.JFrame;

/**
 * Extends JFrame so that it can own the FileDialogs its methods open; its two fields hold state
 * for writeGmoRgbRasRows between calls.
 */
class GMORasFuncs extends JFrame{

    /**
     * Open output of a row-by-row write, set on the iwh==1 call and closed on the iwh==-1 call;
     * while it is null, rows are dropped.
     */
    RandomAccessFile            rasRowFile=null;
    /**
     * Byte buffer of 3*cols bytes for one row, sized on the first call and reused for every later
     * row.
     */
    byte[]                      outrowdata=null;

    private void encodeHeader(int rows,int cols,int bytesPerPix,byte[]ras){

        int       hff,lff;
        // The base-128 split keeps the low byte in 0..127, so it reads back non-negative as a
        // signed byte; 480 rows give 3 and 96, and 128*3+96 = 480.
        hff=rows/128;lff=rows-(128*hff);
        ras[0]=(byte)hff;ras[1]=(byte)lff;
        hff=cols/128;lff=cols-(128*hff);
        ras[2]=(byte)hff;ras[3]=(byte)lff;
        ras[4]=(byte)bytesPerPix;

    }
    /**
     * Inverse of encodeHeader; only sizes up to 128*127+127 = 16383 round-trip, since a larger
     * high part does not fit a signed byte.
     */
    private int       rowsFromHeader(byte[]ras){

        int       hff,lff;
        hff=             ras[0];lff=ras[1];
        return    128*hff+lff;

    }
    private int       colsFromHeader(byte[]ras){

        int       hff,lff;
        hff=             ras[2];lff=ras[3];
        return    128*hff+lff;

    }
    private int       bytesPerPixFromHeader(byte[]ras){

        return      ras[4];

    }
    /**
     * Uses alpha 255, so every pixel comes back opaque.
     */
    public                      int[]       readGmoRgbRas()throws IOException{
					            return      readGmoRgbRas(255);
                    }
    /**
     * Asks for the file with a load dialog and returns null on cancel; the finally block closes
     * the file whether the read returns or throws.
     */
    public                      int[]       readGmoRgbRas(int alpha)throws IOException{

        RandomAccessFile    in;
        if((in=openReadingFile(this,"GmoRas input file name?"))!=null){
            try{
					            return      readGmoRgbRas(in,alpha);
            }
            finally{
                in.close();
            }
        }
        return                  null;

    }
    public                      int[]       readGmoRgbRas(RandomAccessFile in){
					            return      readGmoRgbRas(in,255);
                    }
    /**
     * Returns rows*cols packed ints with alpha in the top byte, then red, green and blue. Gray
     * data repeats its one byte in all three channels. It returns null, after printing a message,
     * on a short header, an unknown file size, a short row or an IOException.
     */
    public                      int[]       readGmoRgbRas(RandomAccessFile in,int alpha){

        int                     bytesPerPix;
        byte[]                  header=new byte[5];
        int                     rows=0,cols=0;
        int                     ras[];
        byte[]                  indat;
        int                     kin;
        int                     kras;
        int                     r,c,ir,ig,ib;
int picType=0;

        try{
            // The alpha value moves to the top byte, so the default 255 gives 0xFF000000 in every pixel.
            alpha                   =alpha<<24;
		    // A short header read means the file is under 5 bytes or ends early.
		    if(in.read(header)!=5){
                talk("failed to read header");
                return  null;
            }
            rows                    =rowsFromHeader(header);
            cols                    =colsFromHeader(header);
            bytesPerPix             =bytesPerPixFromHeader(header);
// Goes back to the start because the header sits inside the first row's pixel bytes rather than
// ahead of them, so pixel data begins at byte 0.
in.seek(0);
// inputBytesAvailable is set here to this file's length, so the check and the switch use the
// size of the file being read.
inputBytesAvailable=(int)in.length();
// A GMO file holds exactly rows*cols*bytesPerPix bytes, header included; a 640 by 480 color file
// encodes 3,96,5,0,3 and must be 921600 bytes long. Any other length is matched against known
// total sizes, each fixing rows, cols, bytes per pixel and where to seek before the pixels.
if(inputBytesAvailable!=rows*cols*bytesPerPix){
    switch(inputBytesAvailable){
	case 640*480*3+180:
		in.seek(8);
		talk("loading 640 by 480 color tiff image file.");
		rows=480;
		cols=640;
		bytesPerPix=3;
		break;
	case 768*512*3+340:// r,g,b
        in.seek(8);
		talk("reading 768 by 512 color tiff image file.");
		rows=512;
		cols=768;
		bytesPerPix=3;
		break;
	case 768*512+676://monochrome
	    in.seek(8);
		talk("loading 768 by 512 monochrome tiff image file.");

		rows=512;
		cols=768;
		bytesPerPix=1;
		break;
	case 768*512+602://monochrome
		in.seek(602);
		talk("loading 768 by 512 monochrome tiff image file.");
		
		rows=512;
		cols=768;
		bytesPerPix=1;
		break;
	case 1280*480*3+420:// r,g,b stereo
		in.seek(8);
		talk("reading 1280 by 480 stereo pair color tiff image file.");
		rows=480;
		cols=1280;
		bytesPerPix=3;
		break;
	case 768*512*3+1572:// r,g,b
        in.seek(1572);
		talk("reading 768 by 512 color tiff image file.");
		rows=512;
		cols=768;
		bytesPerPix=3;
		break;
    // No size matched, so the caller gets null.
    default:
        talk("It's not a gmo format file, nor any tiff file");
		talk("I can deal with. Sorry. It has "+inputBytesAvailable+" bytes");
        return  null;

	}
}
            talk("Image has "+rows+" rows and "+cols+" columns with "+bytesPerPix+" bytes per pixel");
            // One row buffer serves every row; each read must fill it completely or the whole load
            // fails.
            indat=new byte[bytesPerPix*cols];
            ras=new int[rows*cols];
            kras=0;
            for(r=0;r<rows;r++){
                kin=0;
                if(in.read(indat)!=bytesPerPix*cols){
                    talk("failed to read enough data; got only "+r+" rows");
                    return  null;
                }
                for(c=0;c<cols;c++){
                    // Java bytes are signed, so 200 arrives as -56 and adding 256 restores 200.
                    if((ir=indat[kin++])<0){
                        ir+=256;
                    }
                    if(bytesPerPix==3){
                        if((ig=indat[kin++])<0){
                            ig+=256;
                        }
                        if((ib=indat[kin++])<0){
                            ib+=256;
                        }
                    }
                    else{
                        ig=ir;
                        ib=ir;
                    }
                    // Bytes 200, 100, 50 with alpha 255 pack as 0xFFC86432.
                    ras[kras++]=alpha|(ir<<16)|(ig<<8)|(ib);
                }
            }
            // The first two entries are overwritten with the size so callers can recover it from
            // the array; in a GMO file pixel 0 and most of pixel 1 come from the header bytes.
            ras[0]=rows;
            ras[1]=cols;
            return  ras;
        }
        catch(IOException e){
            talk("Reading GmoRas file failed somehow?? IOException = "+e);
            return  null;
        }
    }
    /**
     * Prompts with a save dialog and returns the chosen path, or null if cancelled, in which case
     * nothing is written.
     */
    public                      String      writeJpeg(int rows,int cols,int data[],int jpgQual)throws IOException{

        String filename=getBaseFileName(this,"name of Jpeg file to write? ");
        if(filename!=null){
            writeJpeg(filename,rows,cols,data,jpgQual);
        }
        return  filename;

    }
    /**
     * data holds rows*cols packed ints in row order; it goes to Jpegger with cols ahead of rows.
     */
    public                      void        writeJpeg(String filename,int rows,int cols,int data[],int jpgQual){

        
        Jpegger.jpegFromIntRaster(cols,rows,data,filename);

    }
    /**
     * Writes a JPEG scaled by zoomFac using bilinear interpolation: each output pixel's three
     * bytes blend the four raw pixels around its source position.
     */
    public                      void        writeJpeg(String filename,int rawrows,int rawcols,int data[],int jpgQual,double zoomFac){

		    double               x,y;
		    double               xrat,yrat;
		    int                  rows,cols,npix;
		    int                  colim,rowlim;
            int                  offset,rawcol,rawrow;
            int                  kout;
            byte                 outdata[];
            int                 r,c;
            int                 redmask,greenmask,bluemask;
            int                 p,pxp,pyp,pxypp;
            int                 rgbp,rgbpxp,rgbpyp,rgbpxypp;

            // Factors within 1 percent of 1 skip resampling and write the raw raster.
            if(zoomFac>0.99&&zoomFac<1.01){
                writeJpeg(filename,rawrows,rawcols,data,jpgQual);
                return;
            }
            // Adding 0.49 before truncation rounds the size: zoomFac 0.5 on 480 rows gives 240.49,
            // so 240.
            rows                    =(int) (0.49+zoomFac*rawrows);
            cols                    =(int) (0.49+zoomFac*rawcols);
            npix                    =rows*cols;
            // Last valid column and row index; neighbours beyond them are clamped to the edge
            // pixel.
            colim                   =rawcols-1;
            rowlim                  =rawrows-1;
            redmask                 =255<< 16             ;
            greenmask               =255<<  8             ;
            bluemask                =255<<  0             ;
            outdata                 =new byte[3*rows*cols];
            kout=0;
            for(r=0;r<rows;r++){
                for(c=0;c<cols;c++){
                    // Maps the output pixel back into raw coordinates; with zoomFac 2, column 3
                    // lands at x=1.5, between raw columns 1 and 2.
                    x=c/zoomFac;y=r/zoomFac;
                    rawrow=(int)y;
                    rawcol=(int)x;
                    offset                  =rawrow*    rawcols+rawcol;
                    p                       =data[offset];
                    // At the last column the right neighbour is the pixel itself, so reads stay
                    // inside the row.
                    pxp                     =(rawcol>=colim)?data[offset]:data[offset+1         ];
                    // Moves offset down one row, except on the last row, where the lower pair
                    // repeats the upper pair.
                    if(rawrow<rowlim){
                        offset              +=rawcols;
                    }
                    pyp                     =data[offset];
                    pxypp                   =(rawcol>=colim)?data[offset]:data[offset+1         ];
                    // Fractional distances into the cell act as weights; at x=1.5, xrat is 0.5.
                    xrat                    =x-rawcol;
                    yrat                    =y-rawrow;
                    rgbp                    =      ((p    &redmask   )>> 16)       ;
                    rgbpxp                  =      ((pxp  &redmask   )>> 16)       ;
                    rgbpyp                  =      ((pyp  &redmask   )>> 16)       ;
                    rgbpxypp                =      ((pxypp&redmask   )>> 16)       ;
                    // Weighted average of the four reds, rounded by the 0.49: reds 100 and 200
                    // side by side with xrat 0.5 and yrat 0 give 150.49, stored as 150.
                    outdata[kout++]         =(byte)(0.49+(rgbp*(1-xrat)+rgbpxp*xrat)*(1-yrat)+(rgbpyp*(1-xrat)+rgbpxypp*xrat)*yrat);
                    rgbp                    =      ((p    &greenmask )>>  8)       ;
                    rgbpxp                  =      ((pxp  &greenmask )>>  8)       ;
                    rgbpyp                  =      ((pyp  &greenmask )>>  8)       ;
                    rgbpxypp                =      ((pxypp&greenmask )>>  8)       ;
                    outdata[kout++]         =(byte)(0.49+(rgbp*(1-xrat)+rgbpxp*xrat)*(1-yrat)+(rgbpyp*(1-xrat)+rgbpxypp*xrat)*yrat);
                    rgbp                    =      ((p    &bluemask  )>>  0)       ;
                    rgbpxp                  =      ((pxp  &bluemask  )>>  0)       ;
                    rgbpyp                  =      ((pyp  &bluemask  )>>  0)       ;
                    rgbpxypp                =      ((pxypp&bluemask  )>>  0)       ;
                    outdata[kout++]         =(byte)(0.49+(rgbp*(1-xrat)+rgbpxp*xrat)*(1-yrat)+(rgbpyp*(1-xrat)+rgbpxypp*xrat)*yrat);
                }
            }
            // Output bytes run red, green, blue per pixel, row after row, at the zoomed size.
            Jpegger.jpegFromRGBByteRaster(cols,rows,outdata,filename);
					            return;

    }
    /**
     * Asks for the file with a save dialog; cancel writes nothing.
     */
    public                      void		writeGmoRgbRas(int rows,int cols,int data[])throws IOException{

		RandomAccessFile		rasFile;
		if((rasFile=openWritingFile(this,"GmoRas file to write?"))!=null){
			writeGmoRgbRas(rasFile,rows,cols,data);
		}

	}
    public                      void		writeGmoRgbRas(int rows,int cols,int data[],String filename) throws IOException{

        RandomAccessFile		rasFile;
		if((rasFile=openWritingFile(filename))!=null){
			writeGmoRgbRas(rasFile,rows,cols,data);
		}

	}
	/**
	 * Writes only the red, green and blue of each packed int, three bytes per pixel, and closes
	 * out on success and on failure alike, so the caller must not reuse it. cols must be at least
	 * 2 so that the five header bytes fit in the 3*cols row buffer.
	 */
	public                      void		writeGmoRgbRas(RandomAccessFile out,int rows,int cols,int data[]){

		int				        npix;
		int				        r,c,kin,kout;
		int				        redmask,greenmask,bluemask;
		byte			        outdata[];
	    int				        p;
        
        npix                    =rows*cols;
		redmask                 =255<< 16             ;
		greenmask               =255<<  8             ;
		bluemask                =255<<  0             ;
		outdata                 =new byte[3*cols];
		try{
            kin                     =0;
			for(r=0;r<rows;r++){
				kout                    =0;
				for(c=0;c<cols;c++){
					p                       =data[kin++];
					outdata[kout++]         =(byte)((p&redmask  )>> 16);
					outdata[kout++]         =(byte)((p&greenmask)>>  8);
					outdata[kout++]         =(byte)((p&bluemask )>>  0);
				}
                // The header overwrites the first five bytes of the first row, so the file stays
                // exactly rows*cols*3 bytes long, the length readGmoRgbRas checks for.
                if(r==0){
                    encodeHeader(rows,cols,3,outdata);
                }
                out.write(outdata);
            }
            outdata                 =null;
            out.close();
			talk("GmoRas file successfully written...");
		}
		catch(IOException e){
			talk("GmoRas file write failed somehow");
			try{
				out.close();
			}
			catch(IOException e2){
			}
		}

	}
    /**
     * Writes one row per call. iwh 1 opens a file by dialog, sizes the buffer and puts the header
     * in this row; iwh -1 writes the last row and closes the file; any other value writes a middle
     * row. Calls must start with 1 and keep cols unchanged, since the buffer is sized once.
     */
    public                      void		writeGmoRgbRasRows(int rows,int cols,int onerow[],int iwh){

		int				        c,kout;
		int				        redmask,greenmask,bluemask;
	    int				        p;
        
        redmask                 =255<< 16             ;
		greenmask               =255<<  8             ;
		bluemask                =255<<  0             ;
        if(iwh==1){
            rasRowFile              =openWritingFile(this,"GmoRas file to write?");
            outrowdata                 =new byte[3*cols];
        }
        // A cancelled dialog or an earlier failure leaves rasRowFile null, so later rows are
        // silently skipped.
        if(rasRowFile==null){
                                        return;

        }
		try{
		    kout                    =0;
		    for(c=0;c<cols;c++){
			    p                       =onerow[c];
			    outrowdata[kout++]      =(byte)((p&redmask  )>> 16);
			    outrowdata[kout++]      =(byte)((p&greenmask)>>  8);
			    outrowdata[kout++]      =(byte)((p&bluemask )>>  0);
		    }
            if(iwh==1){
                encodeHeader(rows,cols,3,outrowdata);
            }
            rasRowFile.write(outrowdata);
            if(iwh==-1){
                rasRowFile.close();
		        talk("gmoRas file written successwfully");
            }
	    }
	    catch(IOException e){
		    talk("GmoRas file write failed somehow");
		    try{
			    rasRowFile.close();
		    }
		    catch(IOException e2){
		    }
		    // Nulling the file makes the remaining rows of this image no-ops.
		    rasRowFile=null;
        }

	}
    /**
     * FileDialog is modal, so setVisible blocks until the user picks a name or cancels; cancel
     * gives null.
     */
    static                      String      getBaseFileName(JFrame theJFrame,String prompt){

		FileDialog	getFileToWrite=new FileDialog(theJFrame,prompt,FileDialog.SAVE);
		getFileToWrite.setVisible(true);
		if(getFileToWrite.getFile()==null){
			return null;
		}
		return getFileToWrite.getDirectory()+"/"+getFileToWrite.getFile();

	}
	static                      RandomAccessFile	openWritingFile(JFrame theJFrame,String prompt){

		FileDialog		        getFileToWrite=new FileDialog(theJFrame,prompt,FileDialog.SAVE);
        String                  filename;
		getFileToWrite.show();
		// The name is built before the cancel check but is only used when a file was chosen.
		filename        =getFileToWrite.getDirectory()+"/"+getFileToWrite.getFile();
        if(getFileToWrite.getFile()==null){
                                return  null;
        }
		return                  openWritingFile(filename);

	}
    static                      RandomAccessFile	openWritingFile(String filename){

	    RandomAccessFile		outfile;

        // A null name, as from a cancelled dialog, yields null instead of an exception.
        if(filename==null){
                                return  null;

        }
	    try{
		    // Mode "rw" creates the file if it is absent and keeps an existing file's length, so the
		    // length is set to 0 below before writing.
		    outfile=new RandomAccessFile(filename,"rw");
	    }
	    catch(IOException e){
            talk("openWritingFile("+filename+") failed");
		    return                  null;
	    }
	    try{
		    outfile.setLength(0);
		    outfile.seek(0);
	    }
	    catch(IOException e){
	    }

	    return                  outfile;

    }
    /**
     * Set on every openReadingFile call, including a cancelled one: the full path, the directory
     * with a trailing slash, and the bare name.
     */
    static      String          mostRecentInputFileName=                             "";
    static      String          mostRecentInputPathName=                             "";
    static      String          mostRecentFileNameShort=                             "";
    /**
     * Stays -1 until a file is opened; openReadingFile fills it from the stream's available(), and
     * readGmoRgbRas replaces it with the file length.
     */
    static      int             inputBytesAvailable=                                 -1;
    /**
     * Records the picked file's names and size, then opens it read-only; returns null on cancel or
     * an open failure.
     */
    static                      RandomAccessFile	openReadingFile(JFrame theJFrame,String prompt){

            RandomAccessFile		infile;
		    FileDialog		        getFileToRead=new FileDialog(theJFrame,prompt,FileDialog.LOAD);
            FileInputStream         instream;
		    getFileToRead.show();
            mostRecentInputFileName
                                        =getFileToRead.getDirectory()+"/"+getFileToRead.getFile();
            mostRecentInputPathName
                                        =getFileToRead.getDirectory()+"/";
            mostRecentFileNameShort
                                        =getFileToRead.getFile();
            inputBytesAvailable     =-1;

            if(getFileToRead.getFile()==null){
                                            return                  null;
            }
	        try{
                // A separate stream is opened only to read the size and is closed before the
                // RandomAccessFile is made.
                instream=new FileInputStream(mostRecentInputFileName);
                inputBytesAvailable=instream.available();
                talk("file size = "+inputBytesAvailable);
                instream.close();
                infile          =new RandomAccessFile(mostRecentInputFileName,"r");
		    }
	        catch(IOException e){
                talk("openReadingFile("+prompt+") failed");
		        return                  null;
	        }
		    try{
			    infile.seek(0);
		    }
		    catch(IOException e){
		    }

		    return                  infile;

    }
    /**
     * Static so the static helpers can report too; messages go to standard output.
     */
    static                      void        talk(String stg){

        System.out.println(stg);

    }
}
