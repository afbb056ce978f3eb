package cyvitix;

import java.awt.Color;
import java.awt.Container;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.IOException;
import java.io.RandomAccessFile;

import javax.swing.JButton;
import javax.swing.JFrame;

//Writes raw01.pic, raw02.pic, raw03.pic files
//from the first 1, 2 or 3 sections of the selected Biorad .PIC input file.
class RamifyRawDotPic extends JFrame implements ActionListener, WindowListener {
	int width = 100;
	int height = 190;
	int whichStack=(int)-1.;
	int num_frames=0, sectNumToWrite=0;
	String fileName, raw01name, raw02name, raw03name;
	ZseriesMainWindow parent;
	BioradFile myfile = null;
	int nomwidth = 340;
	int nomheight = 170;
	JButton doit;
	
public RamifyRawDotPic(ZseriesMainWindow parent, String myfilesName){
	this.parent = parent;
	fileName = myfilesName;
	setBackground(Color.gray);
	Container contentPane = getContentPane();
	contentPane.setLayout(new GridLayout(0,1));      
	setSize(nomwidth, nomheight);
	setBackground(Color.gray);

	WidgetMaker wmk = new WidgetMaker(this);
	this.setTitle("split raw.pic-> {raw01.pic raw02.pic raw03.pic}");  
	doit =  wmk.makeAJButton("Create the output files", Color.gray);
	num_frames=(int)-1.;
	try {
		talk("Open .PIC file called <"+myfilesName+">");
		myfile = new BioradFile(myfilesName, true);
		}
		catch (IOException e) {talk("Oops. Failed to open a valid Biorad File"); }
	// If the open failed, num_frames becomes 0, so no output names are made and the button writes
	// nothing.
	if(myfile != null) {
		num_frames = myfile.num_pics;
		talk("The .PIC file has "+num_frames+" sections.");
		}
		else {num_frames = (int)0.; }

	setBackground(Color.gray);
	// With no '/', this is -1 and substring(0,0) is empty, so the outputs get bare names.
	int islash = myfilesName.lastIndexOf("/");	//finds last '/' in the path
	String stg = myfilesName;

//add Graphics
	contentPane.add(wmk.makeAJLabel("Input file's name ="));
	contentPane.add(wmk.makeAJLabel(stg));
	if(myfile != null) contentPane.add(wmk.makeAJLabel(""+myfile.width + " = width,  "+myfile.height+" = height.  Files to be created:"));
	
	if(num_frames>0){
		raw01name = myfilesName.substring(0,islash+1) + "raw01.pic";
		contentPane.add(wmk.makeAJLabel(raw01name));
		}
	if(num_frames>1){
		raw02name = myfilesName.substring(0,islash+1) + "raw02.pic";
		contentPane.add(wmk.makeAJLabel(raw02name));
		}
	if(num_frames>2){
		raw03name = myfilesName.substring(0,islash+1) + "raw03.pic";
		contentPane.add(wmk.makeAJLabel(raw03name));
		}

//So now we are set up to write the three (at most) required raw files.

contentPane.add(doit);
addWindowListener(this);
}	//end of constructor
	
public void actionPerformed(ActionEvent event) {
	byte raster[] = null;
	byte header[] = null;
	Object object = event.getSource();
	RandomAccessFile 	outfile=null;		//the output file
	((JButton) object).getLabel();	
	if(object == doit) {
		if(num_frames>0){
			try{outfile = new RandomAccessFile(raw01name, "rw");}
			catch(IOException e){talk("openWritingFile("+raw01name+") failed"); return;}

			raster = myfile.readBioradRaster(0);
				//here we copy 76 bytes of the Biorad file header
				//to header and then change the Nframes entry
			header = new byte[BioradFile.bioradHeaderLength];
			for(int i=0 ; i<BioradFile.bioradHeaderLength ; i++) header[i] = myfile.header[i];
			header[4] = (byte)1;
			header[5] = (byte)0;

			// If the raster read fails, only a message is printed and this output gets no data.
			if(raster!=null) {
				try{
					outfile.setLength(0);
					outfile.write(header);
					outfile.write(raster);
					outfile.close();
					}
					catch(IOException ioe){
						talk("write operation failed??? "+ioe);
						try{outfile.close();}catch(IOException e){}
						}
					outfile = null;
					raster = null;
					}
					else{talk("OOps could not read the biorad file raster. "); try{outfile.close();}catch(IOException e){}}
			}
		// This reuses the header built in the first block. That header always exists here because
		// num_frames>1 implies num_frames>0.
		if(num_frames>1){
			try{outfile = new RandomAccessFile(raw02name, "rw");}
			catch(IOException e){talk("openWritingFile("+raw02name+") failed"); return;}

			raster = myfile.readBioradRaster(1);
			if(raster!=null) {
				try{
					outfile.setLength(0);
					outfile.write(header);		//all the same header except for the frames field
					outfile.write(raster);
					outfile.close();
					}
					catch(IOException ioe){
						talk("write operation failed??? "+ioe);
						try{outfile.close();}catch(IOException e){}
						}
					outfile = null;
					raster = null;
					}
					else{talk("OOps could not read the biorad file raster. "); try{outfile.close();}catch(IOException e){}}			
			}
		if(num_frames>2){
			try{outfile = new RandomAccessFile(raw03name, "rw");}
			catch(IOException e){talk("openWritingFile("+raw03name+") failed"); return;}

			raster = myfile.readBioradRaster(2);
			if(raster!=null) {
				try{
					outfile.setLength(0);
					outfile.write(header);		//all the same header except for the frames field
					outfile.write(raster);
					outfile.close();
					}
					catch(IOException ioe){
						talk("write operation failed??? "+ioe);
						try{outfile.close();}catch(IOException e){}
						}
					outfile = null;
					raster = null;
					}
					else{talk("OOps could not read the biorad file raster. "); try{outfile.close();}catch(IOException e){}}			
			}
		
		// The input is closed and every reference dropped before the window is disposed.
		if(myfile!=null){
			myfile.sepuku();		//this closes the inFile if it was left open
			}
		myfile = null;
		fileName = null;
		raw01name = null;
		raw02name = null;
		raw03name = null;
		outfile = null;
		raster = null;
		header = null;
		this.setVisible(false);
		this.dispose();	//reclaim system resources and backing storage
		}		
	}			//end of actionPerformed() method

public void windowActivated(WindowEvent event)   {       }
public void windowDeactivated(WindowEvent event) {	}
public void windowOpened(WindowEvent event)      { }
public void windowIconified(WindowEvent event)   {	}
public void windowDeiconified(WindowEvent event) {		}
/**
 * Closing the window closes the input file without writing anything.
 */
public void windowClosing(WindowEvent event) {
	if(myfile!=null){
		myfile.sepuku();		//this closes the inFile if it was left open
		}
	myfile = null;
	this.setVisible(false);
	this.dispose();	//reclaim system resources and backing storage
	}
public void windowClosed(WindowEvent event)	  {	}

public void finalize(){talk("                                                                 RamifyRawDotPic for file= "+fileName+" snuffs");}

/**
 * Scales the window size, rounding up only above one half. For example, 340*1.5 gives 510, but
 * 341*1.5=511.5 gives 511.
 */
public void changeJPanelSize(double ratio){
	int pwidth = this.getSize().width;
	int pheight = this.getSize().height;
	pwidth  = (int)(ratio*pwidth  + 0.4999);
	pheight = (int)(ratio*pheight + 0.4999);
	
	this.setSize(pwidth,pheight);
	this.show();
	}
//output to the console
static void talk(String stg){
	System.out.println(stg);
	}
} //end of class
