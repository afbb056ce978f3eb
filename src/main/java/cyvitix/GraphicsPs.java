/*
 * Sends each drawing call to a Java Graphics2D and, when a PostScript output file was chosen, also
 * appends the matching PostScript commands to that file. The constructor may ask for the file,
 * then calls makePSheader to set the scale factor top and, when the file is open, write the page
 * setup. The shape, line and text methods paint on screen first; only if psoutFile is set do they
 * map their Java pixel coordinates through top and write a path. finish then writes showpage and
 * closes the file. A color set here stays current on both outputs until another color is set.
 */
package cyvitix;

import java.awt.Color;
import java.awt.FileDialog;
import java.awt.Graphics2D;
import java.awt.Image;
import java.io.IOException;
import java.io.RandomAccessFile;

import javax.swing.JFrame;

class GraphicsPs
{
Graphics2D g=null;
/**
 * Null when no file is written; every PostScript step tests this before writing.
 */
RandomAccessFile psoutFile=null;
int width=100;
int height=100;
/**
 * Set by makePSheader; x maps to 500+x*top/8000 and y to 7000-y*top/8000, so Java's downward y
 * becomes PostScript's upward y.
 */
int top=5000; //scale factor; coordinates are multiplied by top/8000
/**
 * Only used in the PostScript font setup; makePSheader lowers it to 90 when a file is open.
 */
int fontscale=120;

/**
 * Unit-circle tables filled on the first makeOval call and reused by every later oval, since they
 * do not depend on the oval's size.
 */
double cosines[]=null;
double sines[]=null;

public GraphicsPs (int wd, int ht, Graphics2D g, boolean ifWritePostscriptFile)
	{
	this.g=g;
	// With no file requested, psoutFile stays null and only the screen is drawn on.
	if(ifWritePostscriptFile)
		{
		psoutFile=openWritingFile("Pick file to write postscript pic to");
		if(psoutFile==null)
			{
			talk("write failed???");
			// With no file, makePSheader only sets width, height and top for the screen drawing.
			makePSheader(wd,ht);
			return;
			}
		}
	makePSheader(wd,ht);
	}

private void makePSheader(int wd, int ht)
	{
	width=wd; height=ht;
	// Takes the smaller of the two candidates so both dimensions fit: width 800 and height 600
	// give 51000 against 86666, so top is 51000. A zero width or height throws
	// ArithmeticException.
	if( (top=4080*10000/width)>5200*10000/height) top=5200*10000/height; //fit both width and height on the page
	if(psoutFile!=null)
		{
		fontscale=90;
		// Each PostScript unit becomes 0.09 points, so the 500 and 7000 offsets place the
		// picture's left edge about 45 points in and its top about 630 points up the page; the
		// width then spans at most 5100 units.
		writeAString (new StringBuffer(" .09 .09 scale\nnewpath\n/Helvetica findfont ")
			.append(fontscale).append(" scalefont setfont\n").toString());
		writeAString (" 6 setlinewidth\n");
		}
	}

public void finish()
	{
	if(psoutFile!=null)
		{
		writeAString (" showpage\n");
		closeOutputFile(psoutFile);
		}
	}

/**
 * Converts a 0 to 255 component to a 0 to 1 PostScript intensity cut to whole percent: 128 gives
 * 50.19, truncated to 50, so 0.5.
 */
private double relinten(int eightbit)
	{
	double z=eightbit/2.55;
	int i=(int)z;
	return 0.01*i;
	}

/**
 * Names not listed are ignored, leaving the current color unchanged on both outputs.
 */
public void newColor (String colorname) //eg "red"
	{
	if(colorname.equals("red")) { newColor(255,0,0); return; }
	if(colorname.equals("green")) { newColor(0,255,0); return; }
	if(colorname.equals("blue")) { newColor(0,0,255); return; }
	if(colorname.equals("cyan")) { newColor(0,255,255); return; }
	if(colorname.equals("yellow")) { newColor(255,255,0); return; }
	if(colorname.equals("magenta")) { newColor(255,0,255); return; }
	if(colorname.equals("gray")) { newColor(80,80,80); return; }
	if(colorname.equals("darkGray")) { newColor(64,64,64); return; }
	if(colorname.equals("lightGray")) { newColor(128,128,128); return; }
	if(colorname.equals("black")) { newColor(0,0,0); return; }
	}

/**
 * Image drawing goes to the screen only; nothing is written to the PostScript file.
 */
public void drawImage(Image rawImage, int xorig, int yorig, int wd, int ht, ShowPicJPanel parent)
	{
	g.drawImage(rawImage,xorig, yorig, wd, ht, parent);
	}
public void drawImage(Image rawImage, int xorig, int yorig, int wd, int ht, SegTowerCanvas parent)
	{
	g.drawImage(rawImage,xorig, yorig, wd, ht, parent);
	}

public void fillBackgroundRectangle(int rd, int gr, int bl)
	{
	g.setColor(new Color(rd,gr,bl));
	int y=0;
	int x=0;
	g.fillRect(x,y,width,height);
	talk(new StringBuffer("erased background on cam diagram with width=")
		.append(width).append(" and height =").append(height).toString());
	if(psoutFile!=null) //have a postscript file to write to
		{
		// In the file a black background becomes white, while the screen keeps the requested
		// color; the color set here stays current for later drawing on both outputs.
		if(rd==0 && gr==0 && bl==0) writeAString (" newpath\n 1.0 1.0 1.0  setrgbcolor  %turned black background to white\n");
		else writeAString (new StringBuffer(" newpath\n").append(relinten(rd)).append(" ").append(relinten(gr))
			.append(" ").append(relinten(bl)).append(" setrgbcolor\n").toString());
	  // Moves from the top-left origin to the PostScript lower-left corner: with height 600 and
	  // top 51000, y becomes 7000-3825=3175 and x becomes 500.
	  y+=height;
	  x=500+(top*x)/8000;
	  y=7000-(y*top)/8000;
	  writeAString (new StringBuffer().append(x)
		  .append(" ").append(y).append(" ").append((top*width)/8000)
		  .append(" ").append((top*height)/8000)
		  .append(" rectfill\n").toString());
	  }
	}

//sets current color, for drawing, say
public void newColor (int rd, int gr, int bl)
	{
	g.setColor(new Color(rd,gr,bl));
	if(psoutFile!=null) //have a postscript file to write to
		{
		if(rd==gr && gr==bl) //equal components: write as a gray level
			{
			writeAString (new StringBuffer(" newpath\n").append(relinten(rd)).append(" setgray\n").toString());
			}
		 else writeAString (new StringBuffer(" newpath\n").append(relinten(rd)).append(" ").append(relinten(gr))
			.append(" ").append(relinten(bl)).append(" setrgbcolor\n").toString());
		}
	}

public void fillCenteredRect(int cenx, int ceny, int wd, int ht)
	{
	fillRect(cenx-wd/2, ceny-ht/2, wd, ht);
	}

public void drawCenteredRect(int cenx, int ceny, int wd, int ht)
	{
	drawRect(cenx-wd/2, ceny-ht/2, wd, ht);
	}

//fill area specified by top/left corner & width & height
public void fillRect(int x, int y, int wd, int ht)
	{
	g.fillRect(x,y,wd,ht);
	if(psoutFile!=null)
		{
		// Writes the path and size; writeAString's own newline separates them from the rectfill or
		// rectstroke operator that follows.
		makeRect(x,y,wd,ht);
		writeAString (" rectfill");
		}
	}

public void drawRect(int x, int y, int wd, int ht)
	{
	g.drawRect(x,y,wd,ht);
	if(psoutFile!=null)
		{
		makeRect(x,y,wd,ht);
		writeAString (" rectstroke");
		}
	}

private void makeRect(int x, int y, int wd, int ht)
	{
	y+=ht; //postscript y runs up from the bottom, java y runs down from the top
	// With top 51000, a box at x=100, y=0 with ht=80 gives x=500+637=1137 and lower edge
	// y=7000-510=6490.
	x=500+(top*x)/8000;
	y=7000-(y*top)/8000;
	writeAString (new StringBuffer("newpath ").append(x).append(" ").append(y)
		.append(" ").append((top*wd)/8000).append(" ")
		.append((top*ht)/8000).toString());
	}

public void drawPolygon(int[] xv, int[] yv, int nverts)
	{
	g.drawPolygon(xv, yv, nverts);
	 if(psoutFile!=null) //have a postscript file
		{
		makePolygon(xv,yv,nverts);
		writeAString (" stroke");
		}
	}

public void fillPolygon(int[] xv, int[] yv, int nverts)
	{
	g.fillPolygon(xv, yv, nverts);
	 if(psoutFile!=null) //have a postscript file
		{
		makePolygon(xv,yv,nverts);
		writeAString (" fill");
		}
	}

private void makePolygon(int[] xv, int[] yv, int nverts)
	{
	int x;
	// The first vertex starts the path, the rest are joined by lineto and closepath adds the last
	// edge, so xv and yv need at least one vertex and at least nverts entries.
	int flx=500+(top*xv[0])/8000;
	int y=7000-(yv[0]*top)/8000;
	writeAString (new StringBuffer(" newpath ").append(flx).append(" ").append(y).append(" moveto").toString());
	for (int i=1; i<nverts; ++i)
		{
		x=500+(top*xv[i])/8000;
		y=7000-(yv[i]*top)/8000;
		writeAString (new StringBuffer().append(x).append(" ").append(y).append(" lineto").toString());
		}
	writeAString (" closepath \n");
	}

public void drawCenteredOval(int xcen, int ycen, int wd, int ht)
	{	
	drawOval(xcen-wd/2, ycen-ht/2, wd, ht);
	}

public void drawOval(int left, int tip, int wd, int ht)
	{
	g.drawOval(left, tip, wd, ht);
	 if(psoutFile!=null) //have a postscript file
		{
		makeOval(left,tip,wd,ht);
		writeAString (" stroke \n");
		}
	}

public void fillCenteredOval(int xcen, int ycen, int wd, int ht)
	{	
	fillOval(xcen-wd/2, ycen-ht/2, wd, ht);
	}

public void fillOval(int left, int tip, int wd, int ht)
	{
	g.fillOval(left, tip, wd, ht);
	if(psoutFile!=null) //have a postscript file
		{
		makeOval(left,tip,wd,ht);
		writeAString (" fill \n");
		}
	}

//makes a closed path of a polygon approximating the oval in the given box
private void makeOval(int left, int tip, int wd, int ht)
	{
	// The oval is written as a 200-sided polygon; tinc is one two-hundredth of a full turn.
	int npts=200;
	int x,y;
	double t=0,xfl,yfl;

	double radx=0.5*wd;
	double rady=0.5*ht;
	double xctr=left+radx;
	double yctr=tip+rady;
	double tinc=6.28318/npts;
	if (cosines==null)
		{
		cosines=new double[npts+1];
		sines=new double[npts+1];
		for (int i=0; i<npts; ++i)
			{
			t=i*tinc;
			cosines[i]=Math.cos(t);
			sines[i]=Math.sin(t);
			}
		}
	xfl=xctr+radx;
	yfl=yctr;
	// The leading % line is a PostScript comment that ends at the embedded newline, so newpath and
	// the moveto at angle zero, the right end of the horizontal axis, still run.
	writeAString (new StringBuffer("%")
		.append(" this is an oval").append("\n newpath ").append((int)(500.0+(top*xfl)/8000.0))
		.append(" ").append((int)(7000.0-(yfl*top)/8000.0)).append(" moveto").toString());
	for (int i=1; i<npts; ++i)
		{
		xfl=xctr+radx*cosines[i];
		yfl=yctr+rady*sines[i];
		// Here top*xfl is rounded to an integer before the integer division by 8000, unlike the
		// truncated starting point.
		x=(int)(0.499+top*xfl);
		x=500+x/8000;
		y=(int)(0.499+top*yfl);
		y=7000-y/8000;
		writeAString (new StringBuffer().append(x).append(" ").append(y).append(" lineto ").toString());
		}
	writeAString (" closepath \n");
	}

public void drawLine(int xfrom,int yfrom, int xto, int yto)
	{
	g.drawLine(xfrom, yfrom, xto, yto);
	if(psoutFile!=null) //have a postscript file
		{
		// Both end points use the same mapping as makeRect, without adding a height since a line
		// has no lower-left corner to find.
		xfrom=500+(top*xfrom)/8000;
		yfrom=7000-(yfrom*top)/8000;
		xto=500+(top*xto)/8000;
		yto=7000-(yto*top)/8000;
		writeAString (new StringBuffer(" newpath ").append(xfrom).append(" ").append(yfrom).append(" moveto ")
			.append(xto).append(" ").append(yto).append(" lineto stroke").toString());
		}
	}

public void drawString(String theStg, int x, int y)
	{
	g.drawString(theStg, x, y);
	if(psoutFile!=null) //have a postscript file
		{
		x=500+(top*x)/8000;
		y=7000-(y*top)/8000;
		writeAString (new StringBuffer("newpath\n").append(x).append(" ").append(y).append(" moveto\n").toString());
		// The text is put between parentheses as a PostScript string literal, with ( ) and \ escaped.
		writeAString (new StringBuffer("(").append(psEscape(theStg)).append(") show").append("\n").toString());
		}
	}

/**
 * Puts a backslash before each (, ) and \ so a label such as f(x) is written as f\(x\).
 */
private static String psEscape(String s)
	{
	StringBuffer b=new StringBuffer();
	for (int i=0; i<s.length(); ++i)
		{
		char c=s.charAt(i);
		if(c=='(' || c==')' || c=='\\') b.append('\\');
		b.append(c);
		}
	return b.toString();
	}

private void talk(String stg)
	{
	System.out.println(stg);
	}

public void writeAString(String stg)
	{
	// Every call ends with a newline. The method is public, but within this class it is only
	// called after psoutFile is found non-null.
	byte[] buf=new byte[stg.length()+1]; //assumes only 1st byte in each char of string
	stg.getBytes(0,stg.length(),buf,0);
	buf[stg.length()]='\n';
	try { psoutFile.write(buf); }
	catch(IOException ioex)
		{ talk(new StringBuffer("write to file failed: ").append(ioex).toString()); }
	}

//prompt expressed as string
private RandomAccessFile openWritingFile (String prompt)
	{
	RandomAccessFile outfile;
	JFrame owner=new JFrame();
	// The SAVE dialog is modal, so show blocks until the user picks a file or cancels; the
	// temporary owner frame is then disposed.
	FileDialog getFileToWrite = new FileDialog(owner, prompt, FileDialog.SAVE);
	getFileToWrite.show();
	owner.dispose();
	if (getFileToWrite.getFile()==null) return null; //dialog cancelled
	String filename=new StringBuffer().append(getFileToWrite.getDirectory()).append("/")
		.append(getFileToWrite.getFile()).toString();
	if (filename==null) return null;
	try
		{
		outfile = new RandomAccessFile(filename,"rw");
		}
	catch (IOException e) { talk(new StringBuffer("openWritingFile(").append(prompt).append(") failed").toString());; return null;}
	// Mode "rw" does not shorten an existing file, so it is emptied here, and writing starts at offset 0.
	try { outfile.setLength(0L); outfile.seek(0L); } catch (IOException ex) {}
	return outfile;
	}

private void closeOutputFile (RandomAccessFile inoutf)
	{
	try
		{ inoutf.close(); }
	catch (IOException ex) { talk(new StringBuffer("closeOutputFile(").append(inoutf).append(") failed ???").toString());;}
	return;
	}

} //end of class GraphicsPs
