package cyvitix;

import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.IOException;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;

/*
 * This class contains its own JFrame for splitting an
 * RGB tiff image into its color chanels.  Buttons
 * display or write to disk the single chanels
 *
 *	red
 *	green
 *	blue
 *
 * and the combinations
 *
 *	red+green
 *	red+blue
 *	green+blue
 *	red+green+blue
 *
 * showing the result in drawCanvas.
 */
class ColorSeparator extends JFrame
			implements ActionListener,
						WindowListener
{

ShowPicJPanel	picJPanel;		//no need for orig. interpreter
PickColors		colorSource;	//linkup to reference color values
BioradCanvas	drawCanvas;		//window to pop up user's selection

						//nominal height, width of this JFrame
int		nomwidth = 420,			//this is appropriate to 5 columns
		nomheight = 135;

int[]	redColors = {255, 0, 0},	//references to color display
		greenColors = {0, 255, 0},	//tables from PickColors
		blueColors = {0, 0,  255};

int[]	redLUT,
		greenLUT,
		blueLUT;

/**
 * Masks for the packed ARGB int: alpha in the top byte, then red, green and blue.
 */
static int	alphamask =	(255<<24),
				redmask = (255<<16),
				greenmask = (255<<8),
				bluemask = 255;

int[]	redpix,
		greenpix;

int[] archivePicRas;		//unadulterated ARGB input image
//color chanel copies to actually write on disk go in intPicRas

int[]	intPicRas;			//rasterized array 0,0...w,0;w+1,0...w+w,0...h*w

JTextField baseName;		//1-st part of output file names (shared)

JTextField	redTag,			//caller-specified 2-nd parts of tiff
			greenTag,		//file names for single color chanels
			blueTag,
			redGreenTag,	//double color component image file names
			redBlueTag,
			greenBlueTag,
			redGreenBlueTag;

String	pathFileName,		//set up on entry when an image is read in
		pathName,
		shortFileName;


public ColorSeparator( ShowPicJPanel picJPanel,
					   PickColors colorSource,
					   BioradCanvas drawCanvas)
{
	super("write colored separations to disk files");

	this.picJPanel = picJPanel;
	this.colorSource = colorSource;
	this.drawCanvas = drawCanvas;

//point to RGB interpretation stored in caller
	redColors = colorSource.redColors;
	greenColors = colorSource.greenColors;
	blueColors = colorSource.blueColors;

//	produce handy color swatches for crystal clarity in GUI
	WidgetMaker wmk = new WidgetMaker(this);
	Color	labelColor = new Color(160, 80, 40),	//brownish
			leftColor = new Color(192, 96, 48);		//tannish

//start laying out JFrame for the buttons that it is to display
	setSize(nomwidth, nomheight);
	setBackground(Color.lightGray);
	// One row of five columns, filled left to right in the order the panels are added below.
	getContentPane().setLayout(new GridLayout(1, 5));	//for 5 columns

//make left column of JFrame, for text entry and all-file buttons
	JPanel MainJButtons = new JPanel();		//processing panel
	// Zero rows means any number of rows, in a single column.
	MainJButtons.setLayout(new GridLayout(0, 1));
	MainJButtons.setBackground(Color.lightGray);

	baseName = wmk.makeAJTextField("", 24);
	baseName.setBackground(Color.white);
	MainJButtons.add(wmk.makeAJLabel("name's 1-st part is", leftColor));
	MainJButtons.add(baseName);
	MainJButtons.add(wmk.makeAJLabel("shared by all files", leftColor));
	MainJButtons.add(wmk.makeAJLabel("                 ", leftColor));
	MainJButtons.add(wmk.makeAJButton("Get tiff image", Color.yellow));
	MainJButtons.add(wmk.makeAJLabel("      from disk file", Color.yellow));
	MainJButtons.add(wmk.makeAJLabel("             ", leftColor));
	MainJButtons.add(wmk.makeAJLabel("             ", leftColor));
	MainJButtons.add(wmk.makeAJButton("Write ALL tiffs to disk",
										new Color(0, 200, 120)));
	getContentPane().add(MainJButtons);

//make second JFrame column for 2nd parts of tiff image names
	JPanel tagNames = new JPanel();		//multi-color processing panel
	tagNames.setLayout(new GridLayout(0, 1));
	tagNames.setBackground(Color.lightGray);

	tagNames.add(wmk.makeAJLabel("name's 2-nd part", labelColor));
	tagNames.add(wmk.makeAJLabel("(blank-->inactive)", labelColor));

	redTag = wmk.makeAJTextField("", 20);
	redTag.setBackground(Color.white);
	tagNames.add(redTag);

	greenTag = wmk.makeAJTextField("", 20);
	greenTag.setBackground(Color.white);
	tagNames.add(greenTag);

	blueTag = wmk.makeAJTextField("", 20);
	blueTag.setBackground(Color.white);
	tagNames.add(blueTag);

	redGreenTag = wmk.makeAJTextField("", 20);
	redGreenTag.setBackground(Color.white);
	tagNames.add(redGreenTag);

	redBlueTag = wmk.makeAJTextField("", 20);
	redBlueTag.setBackground(Color.white);
	tagNames.add(redBlueTag);

	greenBlueTag = wmk.makeAJTextField("", 20);
	greenBlueTag.setBackground(Color.white);
	tagNames.add(greenBlueTag);

	redGreenBlueTag = wmk.makeAJTextField("", 20);
	redGreenBlueTag.setBackground(Color.white);
	tagNames.add(redGreenBlueTag);

	getContentPane().add(tagNames);

//make third JFrame column purely for explanative text
	JPanel tagJLabels = new JPanel();		//multi-color processing panel
	tagJLabels.setLayout(new GridLayout(0, 1));
	tagJLabels.setBackground(Color.lightGray);

	tagJLabels.add(wmk.makeAJLabel("   Combinations", labelColor));
	tagJLabels.add(wmk.makeAJLabel("       Available", labelColor));
	tagJLabels.add(wmk.makeAJLabel("red chanel"));
	tagJLabels.add(wmk.makeAJLabel("green chanel"));
	tagJLabels.add(wmk.makeAJLabel("blue channel"));
	tagJLabels.add(wmk.makeAJLabel("red+green chans"));
	tagJLabels.add(wmk.makeAJLabel("red+blue chans"));
	tagJLabels.add(wmk.makeAJLabel("green+blue chans"));
	tagJLabels.add(wmk.makeAJLabel("all 3 channels"));

	getContentPane().add(tagJLabels);

//make fourth column of display buttons
	JPanel displayJButtons = new JPanel();	//chanel blend display panel
	displayJButtons.setLayout(new GridLayout(0, 1));
	displayJButtons.setBackground(Color.lightGray);

	displayJButtons.add(wmk.makeAJLabel("push buttons to", labelColor));
	displayJButtons.add(wmk.makeAJLabel("display pictures", labelColor));
	// actionPerformed matches these exact label strings. The lowercase labels display a blend and
	// the capitalized ones in the fifth column write it, so a label change must be mirrored there.
	displayJButtons.add(wmk.makeAJButton("red chan", Color.red));
	displayJButtons.add(wmk.makeAJButton("green chan", Color.green));
	displayJButtons.add(wmk.makeAJButton("blue chan", Color.blue));
	displayJButtons.add(wmk.makeAJButton("red+green", Color.yellow));
	displayJButtons.add(wmk.makeAJButton("red+blue", Color.magenta));
	displayJButtons.add(wmk.makeAJButton("green+blue", Color.cyan));
	displayJButtons.add(wmk.makeAJButton("r + g + b", Color.white));
	getContentPane().add(displayJButtons);

//make fifth column of display buttons to write tiff files to disk
	JPanel writeTiffJButtons = new JPanel();	//chanel blend display panel
	writeTiffJButtons.setLayout(new GridLayout(0, 1));
	writeTiffJButtons.setBackground(Color.lightGray);

	writeTiffJButtons.add(wmk.makeAJLabel("push buttons to", labelColor));
	writeTiffJButtons.add(wmk.makeAJLabel("write tiff files", labelColor));
	writeTiffJButtons.add(wmk.makeAJButton("Red chan", Color.red));
	writeTiffJButtons.add(wmk.makeAJButton("Green chan", Color.green));
	writeTiffJButtons.add(wmk.makeAJButton("Blue chan", Color.blue));
	writeTiffJButtons.add(wmk.makeAJButton("Red+Green", Color.yellow));
	writeTiffJButtons.add(wmk.makeAJButton("Red+Blue", Color.magenta));
	writeTiffJButtons.add(wmk.makeAJButton("Green+Blue", Color.cyan));
	writeTiffJButtons.add(wmk.makeAJButton("R + G + B", Color.white));

	getContentPane().add(writeTiffJButtons);


	addWindowListener(this);
}

/***************
 *	do the real work of writing and/or displaying tiff image
 *	files of color chanel blends
 ***************/
private void writeOrDisplayTiffs(boolean ifWrite,
								 boolean ifred,
								 boolean ifgreen,
								 boolean ifblue,
								 boolean ifredgreen,
								 boolean ifredblue,
								 boolean ifgreenblue,
								 boolean ifredgreenblue)
{
	TiffFuncs tft;
	String canvasTitle;
	int npix = ShowPicJPanel.fullWidth * ShowPicJPanel.fullHeight;

//check that full-sceen image is showing
	if (	(picJPanel.curWidth == ShowPicJPanel.fullWidth)
		  &&(picJPanel.curHeight == ShowPicJPanel.fullHeight)	)
	{

		String	part1name,		//text field contents
				redTagName,
				greenTagName,
				blueTagName,
				redgreenTagName,
				redblueTagName,
				greenblueTagName,
				redgreenblueTagName;

//		make sure that 1-st part of base name is present
		part1name = baseName.getText();
		// The base name is required even when only displaying, because the check comes before the
		// display branch.
		if (part1name.length() == 0)
		{	talk("You must enter a non-blank first part of the file(s) name in order to");
			talk("write any tiff images to disk.");
			return;
		}

		if (archivePicRas == null || intPicRas == null)
		{	talk("You must first get a tiff image from disk.");
			return;
		}

//get and check tags for color-specific output files
		redTagName = redTag.getText();
		greenTagName = greenTag.getText();
		blueTagName = blueTag.getText();
		redgreenTagName = redGreenTag.getText();
		redblueTagName = redBlueTag.getText();
		greenblueTagName = greenBlueTag.getText();
		redgreenblueTagName = redGreenBlueTag.getText();

		// A blank tag turns its combination off in both modes. A display button whose tag is blank
		// therefore blends no chanels and shows only the alpha bits.
		ifred = (ifred && redTagName.length() > 0);
		ifgreen = (ifgreen && greenTagName.length() > 0);
		ifblue = (ifblue && blueTagName.length() > 0);
		ifredgreen = (ifredgreen && redgreenTagName.length() > 0);
		ifredblue = (ifredblue && redblueTagName.length() > 0);
		ifgreenblue = (ifgreenblue && greenblueTagName.length() > 0);
		ifredgreenblue = (ifredgreenblue && redgreenblueTagName.length() > 0);

//		to "see" a certain combination of chanels, just disable writing
//		of the current picRas to disk, and blend in only that combination
//		before sending image over to drawCanvas for it to be shown
		if (!ifWrite)
		{
			canvasTitle = "blend of ";

//			use every chanel that takes part in any of the enabled combos
			boolean	ifUseRed = ifred || ifredgreen || ifredblue || ifredgreenblue,
					ifUseGreen = ifgreen || ifredgreen || ifgreenblue || ifredgreenblue,
					ifUseBlue = ifblue || ifredblue || ifgreenblue || ifredgreenblue;


			blendChanels(ifUseRed, ifUseGreen, ifUseBlue);


			if (ifUseRed) canvasTitle = canvasTitle + "R ";
			if (ifUseGreen) canvasTitle = canvasTitle + "G ";
			if (ifUseBlue) canvasTitle = canvasTitle + "B ";
			canvasTitle = canvasTitle + "chans of " + pathFileName;
			drawCanvas.showThisRaster(intPicRas, canvasTitle);
		}

		else
		{	//new blending of chanels for special tiffs . . .
			tft = new TiffFuncs();

//			only if a tag field is non-blank, write a tiff
//			of that chanel blend to disk

		//ugly way to do this, but it works

			if (ifred)
			{	blendChanels(true, false, false);
				// The name is a plain concatenation with no separator added. Path "/data/", base
				// "cell" and tag "_r" give "/data/cell_r.tiff".
				canvasTitle = pathName + part1name + redTagName + ".tiff";
				// The raster written to disk is whatever showThisRaster hands back, and it also
				// becomes the new intPicRas.
				intPicRas = drawCanvas.showThisRaster(intPicRas, canvasTitle);
				tft.writeColor768Tiff(canvasTitle, intPicRas);
			}

			if (ifgreen)
			{	blendChanels(false, true, false);
				canvasTitle = pathName + part1name + greenTagName + ".tiff";
				intPicRas = drawCanvas.showThisRaster(intPicRas, canvasTitle);
				tft.writeColor768Tiff(canvasTitle, intPicRas);
			}

			if (ifblue)
			{	blendChanels(false, false, true);
				canvasTitle = pathName + part1name + blueTagName + ".tiff";
				intPicRas = drawCanvas.showThisRaster(intPicRas, canvasTitle);
				tft.writeColor768Tiff(canvasTitle, intPicRas);
			}

			if (ifredgreen)
			{	blendChanels(true, true, false);
				canvasTitle = pathName + part1name + redgreenTagName + ".tiff";
				intPicRas = drawCanvas.showThisRaster(intPicRas, canvasTitle);
				tft.writeColor768Tiff(canvasTitle, intPicRas);
			}

			if (ifredblue)
			{	blendChanels(true, false, true);
				canvasTitle = pathName + part1name + redblueTagName + ".tiff";
				intPicRas = drawCanvas.showThisRaster(intPicRas, canvasTitle);
				tft.writeColor768Tiff(canvasTitle, intPicRas);
			}

			if (ifgreenblue)
			{	blendChanels(false, true, true);
				canvasTitle = pathName + part1name + greenblueTagName + ".tiff";
				intPicRas = drawCanvas.showThisRaster(intPicRas, canvasTitle);
				tft.writeColor768Tiff(canvasTitle, intPicRas);
			}

			if (ifredgreenblue)
			{	blendChanels(true, true, true);
				canvasTitle = pathName + part1name + redgreenblueTagName + ".tiff";
				intPicRas = drawCanvas.showThisRaster(intPicRas, canvasTitle);
				tft.writeColor768Tiff(canvasTitle, intPicRas);
			}
		}
	}
	else talk("You can use this panel only on full-sizeed biorad images");
}

//hack for now, just write out file names so everybody knows what it looks like
private void writeTiffFile(String stg)
{
	talk("Would write " + stg);
}


/*****************
 *	insert chanel separation generation click of push buttons
 *****************/
public void actionPerformed(ActionEvent event)
{
	String arg = event.getActionCommand();
	int npix = ShowPicJPanel.fullWidth * ShowPicJPanel.fullHeight;
	drawCanvas = picJPanel.curStack;	//the stack now shown; a reload replaces it

talk(arg);


	// All seven combinations are requested, and the tag fields decide which files get written.
	if (arg.equals("Write ALL tiffs to disk"))
	{	//seems easiest to ask for a full set of 7 color-separated
		//tiffs, regardless of which combinations are enabled, and
		//let blank tag names automatically disable an output file
		//from being written.

		writeOrDisplayTiffs(true,
							true, true, true,
							true, true, true,
							true);
	}



	else if (arg.equals("Get tiff image"))
	{
		// Reset first so that a failed read leaves no stale names behind.
		pathFileName = null;		//initialize
		pathName = null;

// borrowing GMORasFuncs to pop up file chooser and get a chosen file
// as an RGB int array

		//may throw an IOException
		GMORasFuncs fileGetter = new GMORasFuncs();
		try
		{
			// This can return null without throwing; that case is checked below and leaves no
			// image loaded.
			intPicRas = fileGetter.readGmoRgbRas();
		}

		catch (IOException e)
		{	talk("failed to get a valid file.");
			intPicRas = null;
			return;
		}

		if (intPicRas != null)
		{	talk("image successfully read in... ");
			pathFileName = GMORasFuncs.mostRecentInputFileName;
			pathName = GMORasFuncs.mostRecentInputPathName;
			// The base-name field is prefilled with the file name minus its tiff extension.
			shortFileName = purgeTrailingTiff(GMORasFuncs.mostRecentFileNameShort);
			baseName.setText(shortFileName);

//			stash whole image away in archivePicRas
			if (archivePicRas == null)
				archivePicRas = new int[npix];
			// The copy is needed because intPicRas is overwritten by every blend. It is the only
			// source the blends can restore from.
			for (int i = 0; i < npix; i++) archivePicRas[i] = intPicRas[i];

			drawCanvas.showThisRaster(intPicRas, pathFileName);
		}

		fileGetter = null;	//cleanup memory
	}

	else if (arg.equals("red chan"))
	{	writeOrDisplayTiffs(false,
							true, false, false,
							false, false, false,
							false);
	}

	else if (arg.equals("green chan"))
	{	writeOrDisplayTiffs(false,
							false, true, false,
							false, false, false,
							false);
	}

	else if (arg.equals("blue chan"))
	{	writeOrDisplayTiffs(false,
							false, false, true,
							false, false, false,
							false);
	}

	else if (arg.equals("red+green"))
	{	writeOrDisplayTiffs(false,
							false, false, false,
							true, false, false,
							false);
	}

	else if (arg.equals("red+blue"))
	{	writeOrDisplayTiffs(false,
							false, false, false,
							false, true, false,
							false);
	}

	else if (arg.equals("green+blue"))
	{	writeOrDisplayTiffs(false,
							false, false, false,
							false, false, true,
							false);
	}

	else if (arg.equals("r + g + b"))
	{	writeOrDisplayTiffs(false,
							false, false, false,
							false, false, false,
							true);
	}


	else if (arg.equals("Red chan"))
	{	writeOrDisplayTiffs(true,
							true, false, false,
							false, false, false,
							false);
	}
	else if (arg.equals("Green chan"))
	{	writeOrDisplayTiffs(true,
							false, true, false,
							false, false, false,
							false);
	}
	else if (arg.equals("Blue chan"))
	{	writeOrDisplayTiffs(true,
							false, false, true,
							false, false, false,
							false);
	}
	else if (arg.equals("Red+Green"))
	{	writeOrDisplayTiffs(true,
							false, false, false,
							true, false, false,
							false);
	}
	else if (arg.equals("Red+Blue"))
	{	writeOrDisplayTiffs(true,
							false, false, false,
							false, true, false,
							false);
	}
	else if (arg.equals("Green+Blue"))
	{	writeOrDisplayTiffs(true,
							false, false, false,
							false, false, true,
							false);
	}
	else if (arg.equals("R + G + B"))
	{	writeOrDisplayTiffs(true,
							false, false, false,
							false, false, false,
							true);
	}

}



//strip a ".tiff" or ".TIFF" extension from a file name
private String purgeTrailingTiff(String stg)
{
	int i;
	// Only a match after the first character counts, so a name that starts with ".tiff" is
	// returned unchanged. Mixed case such as ".Tiff" is not stripped.
	if ((i = stg.indexOf(".tiff")) > 0)
		return stg.substring(0, i);
	else if  ((i = stg.indexOf(".TIFF")) > 0)
		return stg.substring(0, i);
	return stg;
}

// select or de-select several combos
// of the r,g, and b chanels

private void blendChanels(boolean	ifRed,
						  boolean	ifGreen,
						  boolean	ifBlue)
{
	int npix = ShowPicJPanel.fullWidth * ShowPicJPanel.fullHeight;

	int mask = alphamask;			//always keep alpha
	if (ifRed) mask |= redmask;
	if (ifGreen) mask |= greenmask;
	if (ifBlue) mask |= bluemask;

	// Every blend restarts from the untouched archivePicRas, so earlier blends never accumulate.
	// Alpha is always kept. With red and blue asked for, the mask is 0xFFFF00FF, and pixel
	// 0xFF123456 becomes 0xFF120056.
	for (int i = 0; i < npix; i++)
		intPicRas[i] = (archivePicRas[i] & mask);

}

public void windowActivated(WindowEvent event) { }

public void windowDeactivated(WindowEvent event) { }

public void windowOpened(WindowEvent event) { }

public void windowIconified(WindowEvent event) { }

public void windowDeiconified(WindowEvent event) { }

/**
 * Hiding instead of disposing lets the frame be shown again. After this a new image has to be read
 * before any blend, and the archive gets reallocated.
 */
public void windowClosing(WindowEvent event) 	//disconnect and discard on close
{
talk("Color separations panel discards all buffers to save memory");

	intPicRas = null;
	archivePicRas = null;
	baseName.setText("");
	pathFileName = "";
	pathName = "";
	shortFileName = "";
	setVisible(false);
}

public void windowClosed(WindowEvent event) { }

static void talk(String stg)
{
	System.out.println(stg);
}




} 	//end of ColorSeparator class
