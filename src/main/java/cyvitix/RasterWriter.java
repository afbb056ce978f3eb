package cyvitix;

import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.IOException;
import java.io.RandomAccessFile;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JTextField;

/**
 * Window that copies one section of a Bio-Rad .PIC file into a new one-section .PIC file, reusing
 * the input's 76-byte header.
 */
class RasterWriter extends JFrame implements ActionListener, ItemListener, WindowListener 
{
    int width = 100;
    int height = 190;
    int whichStack = -1; 
    int num_frames = 0;
    int sectNumToWrite=0;
    String fileName;

    ZseriesMainWindow parent;

    BioradFile myfile = null;

    int nomwidth=90; int nomheight=150;
    JButton doit;
    JComboBox whichColors; 
    JTextField frameNum;
    JTextField numberOfJFrames;

    public RasterWriter( ZseriesMainWindow parent, String myfilesName )
	{
		// make window and set its background color
	    super();
	    this.parent = parent; // save this for future reference
	    this.fileName = myfilesName;
	    setBackground(Color.gray);
	    getContentPane().setLayout(new GridLayout(0,1));
	    setSize(nomwidth,nomheight);
	    setBackground(Color.gray);

	    WidgetMaker wmk = new WidgetMaker(this);

	    // make the buttons etc.
	    {
		// make the button that writes the section
		doit = wmk.makeAJButton("Do it", Color.gray );
	    }

	    /* Open the file to read; get the header information;
	     * Figure out "num_frames".
	     */
	    {
		// Stays -1 when the file cannot be opened.
		num_frames = -1;
		try {
		    talk("Open .PIC file called <"+myfilesName+">");
		    myfile = new BioradFile(myfilesName,true); 
		} catch (IOException e) {
		    talk("Oops. Failed to open a valid Biorad File");
		} 
		if (myfile != null) {
		    num_frames = myfile.num_pics; // the number of frames in this biorad file
		    talk("The .PIC file has "+num_frames+" sections.");
		}
	    }


	    // more buttons and labels etc.
	    setBackground(Color.gray);
	    frameNum = wmk.makeAJTextField("0",6); // show the zsect that we're displaying
	    frameNum.setBackground(Color.gray);
	    {
		/* find the separator (if any) between the path and the name of the file */
		int islash = myfilesName.lastIndexOf("/");
		String stg;
		// Only "/" counts as a separator; a name without one is shown whole.
		if (islash < 0) stg        =  myfilesName;
		else            stg        =  myfilesName.substring(islash+1);

		getContentPane().add( wmk.makeAJLabel("file name is") );
		getContentPane().add( wmk.makeAJLabel(stg)            );
		getContentPane().add( wmk.makeAJLabel((myfile!=null ? ""+myfile.width : "?")+" = width"));
		getContentPane().add( wmk.makeAJLabel((myfile!=null ? ""+myfile.height : "?")+" = height"));
		getContentPane().add( wmk.makeAJLabel("write section" ));
		
		getContentPane().add( frameNum );
		
		{
		    numberOfJFrames 
			= wmk.makeAJTextField("of "+(num_frames-1),6,Color.gray);
		    
		    getContentPane().add( numberOfJFrames ); 
		}
		
		whichColors
		    = wmk.makeAJComboBox( new String[] 
			{ "redChan","greenChan","blueChan" } );
		// Red is the initial channel, so the widgets start out red.
		whichStack = 0;
		if (whichStack>=0) {
		    whichColors.setSelectedIndex(whichStack);
		}
		setBackgroundOfwhichColors();
		
		getContentPane().add( whichColors );
		getContentPane().add( doit         );
		
		setJTextFields();

		addWindowListener(this);
	    }
	}


    private void setAllBacks(Color col)
    {
	this.setBackground(Color.gray);
	doit        .setForeground(col);
	whichColors .setForeground(col);
	frameNum    .setForeground(col);
	numberOfJFrames.setForeground(col);
    }

    private void setBackgroundOfwhichColors()
    {
	switch (whichStack) {
	case 0: setAllBacks(Color.red);   break;
	case 1: setAllBacks(Color.green); break;
	case 2: setAllBacks(Color.blue);  break;
	default:
	    setAllBacks(Color.gray);
	    break;
	}
    }
    
    public void itemStateChanged(ItemEvent event) {
	// The text compared here must match the combo box entries exactly; any other text leaves
	// whichStack unchanged.
	String arg = (String)(((JComboBox)event.getSource()).getSelectedItem());
	if (arg.equals("redChan"))   { whichStack=0; talk("operate on red channel"); setBackgroundOfwhichColors();                      }
	if (arg.equals("greenChan")) { whichStack=1; talk("operate on green channel");setBackgroundOfwhichColors(); /*green channel*/  }
	if (arg.equals("blueChan")) { talk("operate on blueChan");whichStack=2;setBackgroundOfwhichColors();  }
    }

    public void actionPerformed(ActionEvent event) 
    {
	RandomAccessFile outfile = null; /* write the .PIC header and the raster
					  * of section sectNumToWrite to here.
					  */

	byte [] raster = null;
	byte [] header = null;

	Object object= event.getSource();

	((JButton)object).getLabel();

	if (object == doit) {

	    // Clamps the typed section into range and shows the clamped value before the file is
	    // chosen.
	    getSectNum(); 

	    {
		outfile = null;
		// first write the 76 bytes of .PIC header
		//     (but with bytes #4 and #5 set to one frame)
		// then write the raster 

		outfile = ZseriesMainWindow.openWritingFile(this,"Pick the file to write");
		// Writing needs both a chosen output file and an open input file.
		if ((outfile != null) && (myfile!=null)) {
		    // read the raster from the chosen input Biorad file
		    raster = myfile.readBioradRaster(sectNumToWrite);
		    // The output keeps the input's width, height and other header fields.
		    header = new byte[BioradFile.bioradHeaderLength]; // write out same header as input
		    for (int i=0;i<BioradFile.bioradHeaderLength; i++) 
			header[i]=myfile.header[i]; // copy to local array
		    // Bytes 4 and 5 hold the frame count, low byte first, so 1 and 0 mark the output as
		    // one section whatever the input held.
		    header[4] = (byte)1;
		    header[5] = (byte)0;
		    if (raster != null) {
			try {
			    // write header and raster to outfile and close.
			    outfile.write(header);
			    outfile.write(raster);
			    outfile.close();
			} catch (IOException ioe) {
			    talk("write operation failed??? "+ioe);
			    try { outfile.close(); } catch (IOException e2) { }
			}
			raster=null;
			outfile=null;
			header=null;
		    } // failure to read the raster.
		    else {
			talk("OOps could not read the biorad file raster. ");
			try { outfile.close(); } catch (IOException e2) { }
		    }
		} // null result of openWritingFile, or no input file
		else {
		    talk("Couldn't open the file to write... and myfile = "+myfile);
		    if (outfile != null) try { outfile.close(); } catch (IOException e2) { }
		}

	    } // getting the output file name

	}	
    }

    /* some methods that are here to make the WindowListener implementation of this window */
    public void windowActivated(WindowEvent event) {           }   // app. now active
    public void windowDeactivated(WindowEvent event) {         }   // app. no longer active.
    public void windowOpened(WindowEvent event) {              }   // opened for first time.
    public void windowIconified(WindowEvent event) {           }   // minimized
    public void windowDeiconified(WindowEvent event) {         }   // from minimized to normal
    /**
     * The input file is released before the window is disposed. Nulling myfile means a repeated
     * closing event skips the release.
     */
    public void windowClosing(WindowEvent event) { // release the file and close the window
	if (myfile!=null) myfile.sepuku();
	myfile = null; setVisible(false);
	dispose();
    }
    public void windowClosed(WindowEvent event) {              }  // has been closed.

    public void finalize() {
	talk("                                                                 RasterWriter for file= "+fileName+" snuffs");
    }

    private int getSectNum() {
	// get new sectNumToWrite from widget:
	try {
	    sectNumToWrite = (int)( (Double.valueOf(frameNum.getText())).doubleValue() );
	} catch (NumberFormatException nfe) {
	    talk("Not a section number: "+frameNum.getText());
	}
	talk("Write out section "+sectNumToWrite);
	if (sectNumToWrite < 0) 
	    sectNumToWrite = 0;
	// With 10 sections, 12 becomes 9; a negative entry has already become 0.
	if (sectNumToWrite >= num_frames ) 
	    sectNumToWrite = (num_frames - 1);
	setJTextFields();
	return(sectNumToWrite);
    } // end of getSectNum() method: from widget to memory.


    private void setJTextFields() 
    {
	numberOfJFrames.setText("of "+(num_frames));
	frameNum       .setText(""+sectNumToWrite);
	setTitle("picWriter"); 
    }


    public void changeJPanelSize(double ratio) {
	int pwidth    = this.getSize().width;
	int pheight   = this.getSize().height;
	// Adding .4999 before truncating rounds to nearest, with exact halves going down. A ratio of
	// 1.25 on the nominal 90x150 gives 112.5 and 187.5, hence 112x187.
	pwidth  =(int)(ratio*pwidth +.4999);
	pheight =(int)(ratio*pheight+.4999);
	this.setSize(pwidth,pheight);
	this.show();
    }
    
    static void talk(String stg) {
	System.out.println(stg);
    }
}
