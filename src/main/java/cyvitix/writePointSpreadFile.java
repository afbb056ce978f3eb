/*
 * Builds a Swing window that measures a bead's point spread profile from one colour channel of an
 * image stack, lets the user edit it, and writes it to or reads it from a text archive through
 * ArchiveMarks. The text fields hold the bead centre, search radius, light-cone size, voxel size
 * and threshold, and readTextFields clamps them into fields before any find, compute or write
 * action. Finding moves the centre uphill on a centre-weighted brightness sum over cached section
 * rasters. Computing bins pixels by lateral radius into one mean profile per section. The profiles
 * in radProfile are drawn by PointSpreadCanvasFrame and can be handed to a DeconvolverPSF, while
 * oopsProfile keeps a one-step undo copy for the edits.
 */
package cyvitix;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The frame is its own action and window listener, and actionPerformed picks a branch by comparing
 * the command text with button labels.
 */
class writePointSpreadFile extends JFrame implements ActionListener, WindowListener{

    /**
     * Viewer panel that supplies the red, green and blue stacks and the markers, and whose parent
     * gets this frame's writePSF and DPSF references.
     */
    ShowPicJPanel picJPanel;
    /**
     * Plot window created in the constructor; it draws radProfile and supplies the z height used
     * by the delta-z limit button.
     */
    PointSpreadCanvasFrame canvasFrame = null;
    DeconvolverPSF DPSF;
    /**
     * Initial frame size in pixels, which changeJPanelSize can scale later.
     */
    int  nomwidth = 500;	 int	 	nomheight = 170;
     
    JTextField	xfield;	
    JTextField	yfield;	
    JTextField	zfield;	
    JTextField	beadSearchRadField;	
    JTextField	dimThreshField;
    JTextField	profileReportField;    
    JTextField	activeMarkerField;    
    JTextField	maxradfield;	
    JTextField	maxzdepthfield;	
    JTextField	dxyfield;	
    JTextField	dzfield;	
    JTextField	beadDiameterField;
    JTextField	delzLimitsField;
    
    /**
     * Bead centre as column, row and section index in the stack; readTextFields clamps these into
     * the image and the centre finder replaces them with refined values.
     */
    int     xcen = 55;
    int     ycen = 283;
    int     zcen = 210;
    /**
     * Half-width, in pixels and in sections, of the window the centre finder scans; readTextFields
     * holds it within 5 to 50.
     */
    int     beadSearchRad = 5;
    /**
     * Channel index 0, 1 or 2 for red, green or blue; it is written to the archive header and read
     * back to choose fileToUse.
     */
    int     rgbchan = 0;
    /**
     * Voxel size in microns, copied from fileToUse by getVoxelSize, with 0.5 used when the stack
     * holds a negative value.
     */
    double  dxy = 0.5;
    double  dz  = 0.2;
    /**
     * Lateral radius and z half-depth, in microns, of the region sampled around the bead.
     */
    double  maxrad = 5.0;
    double  maxdepth  = 5.0;
    double  beadDiameter  = 0.5;
    /**
     * Brightness subtracted from written profiles; only cells above it are written, and
     * getDimThresh keeps it within 0 to 100.
     */
    double  dimThresh  = 0.0;
    /**
     * Largest |delta z| in microns of the sections written to disk; when read from its field it is
     * at most maxdepth.
     */
    double  delzLim  = 5.0;

    JButton	rgbButton;
    JButton	tellProfileButton;    
    JButton	writeButton;
    
    /**
     * Stack the measurements come from; null when the selected channel has no stack, which blocks
     * the find, compute and write actions.
     */
    BioradFile 	fileToUse = null;
    
    WidgetMaker	wmk;
    
    /**
     * Per-section raster cache sized by restartSectionCache; getsection fills an entry the first
     * time that section is used.
     */
    boolean ifcached[];
    byte cacheras [][];
     
    /**
     * Summed pixel values and pixel counts per profile row and radius cell, needed only while
     * profiles are computed and released afterwards.
     */
    int histoProfile[][];
    int countsProfile[][];
    /**
     * One mean-brightness profile per section, indexed [section - lowSectNum][radius cell];
     * oopsProfile is the undo copy with the same shape.
     */
    double radProfile[][];
    double oopsProfile[][];

    /**
     * Radius cells per profile and number of profile rows; the profile arrays are allocated with
     * these sizes.
     */
    int	nradpts = 10 ;
    int	numProfiles = 2;
    /**
     * Section number of profile row 0 and of the last row; tellZ uses the first to turn a row
     * index into a z offset.
     */
    int lowSectNum = 0;
    int highSectNum = 1;
    
    /**
     * Section range sampled when computing; writing scans the same range, and reading sets it from
     * the file header.
     */
    int minsect = 0;
    int maxsect = 1;
               
    /**
     * Gate for writing, undo, the edits and loading the deconvolver object; set after computing or
     * reading, cleared by a find-only run.
     */
    boolean profilesAreReady = false;
    int	totalLightInBead = 0;
    /**
     * Marker number, cycled within 1 to 10, that the bead location is copied to and from.
     */
    int activeMarker = 1;
//_______________________________________________________________
//
   public void sepuku(){
       // Releases the plot window, the profile arrays and the raster cache, clears the parent's
       // writePSF reference and disposes the frame. picJPanel is nulled, so no method that uses it
       // may run afterwards.
       canvasFrame.sepuku();
       histoProfile = null;
        countsProfile = null;
         radProfile = null;
         oopsProfile = null;
          ifcached = null;
          cacheras = null;
          picJPanel.parent.writePSF = null;
          picJPanel = null;
          this.dispose();
       }
//_______________________________________________________________
//
    private boolean isDataFileActive(){
    // Guard used before any raster or marker access; it reports on the console and returns false
    // when no stack is selected.
    if(fileToUse == null){
        talk("Cannot do that because no bio-rad data file is active.");
        return false;
        }
        else return true;    
    }    
//_______________________________________________________________
//
 public void readFromDisk(ArchiveMarks reader){
        // Reads an archive in two passes over the same reader: header lines up to @EndOfHeader set
        // fields by key, then data lines up to @EndOfFile fill the profiles. Each key is matched
        // as a substring and its value is the text after the first '='. Header lines without '@',
        // and keys not listed here such as the point count, are ignored.
        boolean headerComplete = false;
        boolean dataComplete = false;
        String stg;
        while(!headerComplete && ((stg = reader.readOneLine()) != null)){
            if(stg.indexOf("@EndOfHeader")>=0){
                headerComplete = true;
               }
             else {
                 if(stg.indexOf("@") >=0){
                   if(stg.indexOf("@filename") >=0){
                        int i = 1+stg.indexOf("=");
                        talk("The file name from which these profiles were measured is:");
                        talk(stg.substring(i,stg.length()));
                        } 
                   if(stg.indexOf("@x center of light source") >=0){
                        int i = 1+stg.indexOf("=");
                         // Integer keys are parsed as doubles and truncated, so '210' and '210.0'
                         // both give 210.
                         int iii = (int) (Double.valueOf(stg.substring(i,stg.length()))).doubleValue();
                         xcen = iii;
                        } 
                   if(stg.indexOf("@y center of light source") >=0){
                        int i = 1+stg.indexOf("=");
                         int iii = (int) (Double.valueOf(stg.substring(i,stg.length()))).doubleValue();
                         ycen = iii;
                        } 
                      if(stg.indexOf("@z center section of light source") >=0){
                        int i = 1+stg.indexOf("=");
                         int iii = (int) (Double.valueOf(stg.substring(i,stg.length()))).doubleValue();
                         zcen = iii;
                       } 
                      if(stg.indexOf("@bead search radius") >=0){
                        int i = 1+stg.indexOf("=");
                         int iii = (int) (Double.valueOf(stg.substring(i,stg.length()))).doubleValue();
                         beadSearchRad = iii;
                        } 
                      if(stg.indexOf("@bead diameter (microns)") >=0){
                        int i = 1+stg.indexOf("=");
                         double z = Double.valueOf(stg.substring(i,stg.length()));
                         beadDiameter = z;
                        } 
                      if(stg.indexOf("@dimThreshold") >=0){
                        int i = 1+stg.indexOf("=");
                         double z = Double.valueOf(stg.substring(i,stg.length()));
                         dimThresh = z;
                        } 
                      if(stg.indexOf("@max cone radius surveyed from center") >=0){
                        int i = 1+stg.indexOf("=");
                        double z = Double.valueOf(stg.substring(i,stg.length()));
                         maxrad = z;
                        } 
                      // The trailing space still matches the written key, where a space and
                      // '(microns)' follow 'center'.
                      if(stg.indexOf("@max cone z-depth surveyed from center ") >=0){
                        int i = 1+stg.indexOf("=");
                         double z = Double.valueOf(stg.substring(i,stg.length()));
                         maxdepth = z;
                        } 
                      if(stg.indexOf("@z-depth cutoff chosen by user") >=0){
                        int i = 1+stg.indexOf("=");
                         double z = Double.valueOf(stg.substring(i,stg.length()));
                         delzLim = z;
                        } 
                      if(stg.indexOf("@lowest section number recorded") >=0){
                        int i = 1+stg.indexOf("=");
                         int iii = (int) (Double.valueOf(stg.substring(i,stg.length()))).doubleValue();
                         minsect = iii;
                        } 
                      if(stg.indexOf("@highest  section number recorded") >=0){
                        int i = 1+stg.indexOf("=");
                         int iii = (int) (Double.valueOf(stg.substring(i,stg.length()))).doubleValue();
                         maxsect = iii;
                        } 
                      if(stg.indexOf("@maximum number of radius cells recorded") >=0){
                        int i = 1+stg.indexOf("=");
                         int iii = (int) (Double.valueOf(stg.substring(i,stg.length()))).doubleValue();
                         // The header records the largest radius index written, so the cell count
                         // is one more: a recorded 10 gives 11 cells.
                         nradpts = iii+1;
                        } 
                      if(stg.indexOf("@pixel width (microns)") >=0){
                        int i = 1+stg.indexOf("=");
                         double z = Double.valueOf(stg.substring(i,stg.length()));
                         dxy = z;
                        } 
                      if(stg.indexOf("@section thickness (microns)") >=0){
                        int i = 1+stg.indexOf("=");
                         double z = Double.valueOf(stg.substring(i,stg.length()));
                         dz = z;
                        } 
                      if(stg.indexOf("@rgb channel number") >=0){
                        int i = 1+stg.indexOf("=");
                         int iii = (int) (Double.valueOf(stg.substring(i,stg.length()))).doubleValue();
                         rgbchan = iii;
                        }

                   }
               }
         }
         xfield.setText(""+xcen);
         yfield.setText(""+ycen);
         zfield.setText(""+zcen);
         beadSearchRadField.setText(""+beadSearchRad);    
          dimThreshField.setText(trunc(dimThresh));
                 // The cutoff goes to its field and maxdepth is then capped by it: a cutoff of 1.0
                 // with a depth of 5.0 shows 1.0 in the depth field.
                 setDelzLim(delzLim);
                 if(maxdepth > delzLim)maxdepth = delzLim;
          
          beadDiameterField.setText(trunc(beadDiameter));
           maxradfield.setText(trunc(maxrad));
            maxzdepthfield.setText(trunc(maxdepth));
            dxyfield.setText(trunc(dxy));
             dzfield.setText(trunc(dz));
             // The channel number selects the stack; a value other than 0, 1 or 2 leaves fileToUse
             // and the button label as they were.
             if(rgbchan == 0){rgbButton.setText("use red file"); fileToUse = picJPanel.redfile;}
             if(rgbchan == 1){rgbButton.setText("use green file"); fileToUse = picJPanel.greenfile;}
             if(rgbchan == 2){rgbButton.setText("use blue file"); fileToUse = picJPanel.bluefile;}
             
         // Row 0 of the loaded profiles is the lowest section named in the header, so numProfiles
         // covers every section from minsect to maxsect.
         lowSectNum = minsect;
        
            
           highSectNum = maxsect;
           numProfiles = maxsect - minsect + 1;
            // Cells with no matching data line keep 0.0.
            radProfile = new double[numProfiles][nradpts];
            oopsProfile = new double[numProfiles][nradpts];
           //zero out the profiles
        for(int i = 0;i<numProfiles;i++ ){
         for(int j =0;j<nradpts;j++){
             radProfile[i][j] = 0.0;
             oopsProfile[i][j] = 0.0;
             }    
              }  
 // Only lines containing 'iz=' are parsed; a line that fails the index checks is reported and
 // skipped.
 while(headerComplete && !dataComplete && ((stg = reader.readOneLine()) != null)){
            if(stg.indexOf("@EndOfFile")>=0){
                dataComplete = true;
               }
             else 
                { if(stg.indexOf("iz=")>=0){
                parseDataString(stg);
                  }
            }
          } 
    // Hands the loaded profiles to the plot window, then sets the flag and the write button's
    // label that unlock editing and writing.
    canvasFrame.newSlate(radProfile,  nradpts,  numProfiles);
    canvasFrame.showYourself(true);
    profilesAreReady = true;
    writeButton.setText( "write profiles to disk");
} 
//________________________________________________________________
//
 private boolean parseDataString(String stg){
    
    // Splits a line written as 'iz=3 delz=-1.4000 ir=2 rad=1.0000 glow=12.5000' by key positions:
    // each value starts just after its key and ends one character before the next key, which drops
    // the separating space. delz and rad are parsed but not stored. A missing key makes indexOf
    // return -1, and substring then throws.
    int i = 3 + stg.indexOf("iz=");
    int j = -1+stg.indexOf("delz=");
    int ii= j + 6;
    int jj= -1+stg.indexOf("ir=");
    int iii = jj+4;
    int jjj =-1+stg.indexOf("rad=");
    int iiii = jjj+5; 
    int jjjj = -1+stg.indexOf("glow=");
    int iiiii = jjjj + 6;
    int jjjjj =stg.length();
    String st1 = stg.substring(i,j);
    String st2 = stg.substring(ii,jj);
    String st3 = stg.substring(iii,jjj);
    String st4 = stg.substring(iiii,jjjj);
    String st5 = stg.substring(iiiii,jjjjj);
    
    int iz = (int) (Double.valueOf(st1)).doubleValue();
    double delz = (Double.valueOf(st2)).doubleValue();
    int ir = (int) (Double.valueOf(st3)).doubleValue();
    double rad = (Double.valueOf(st4)).doubleValue();
    double glow = (Double.valueOf(st5)).doubleValue();
    boolean lineIsGood = true;
    // A row outside the allocated profiles or a radius index past the last cell is rejected rather
    // than stored.
    if(iz < 0 || (iz >= numProfiles)){ 
        talk("bad iz = "+iz);
        lineIsGood = false;
        }
    if(ir >= nradpts){ 
        talk("bad ir = "+ir);
        lineIsGood = false;
        }
      if(!lineIsGood){
        talk("     in data line: "+stg);
        return false;
        }
       else{
       // Both arrays get the value, so an undo right after loading returns to the loaded data.
       radProfile[iz][ir] = glow;
       oopsProfile[iz][ir] = glow;
        
       return true;
       }
}
//______________________________________________________________
//
private void storeOopsProfiles(int iwh){
        // Code 1 copies radProfile into oopsProfile before an edit; code 2 copies that snapshot
        // back, which is the undo. Only one level is kept, and any other code does nothing.
        if(iwh == 1){
        for(int i = 0;i<numProfiles;i++ ){
          for(int k=0;k<nradpts;k++)oopsProfile[i][k] = radProfile[i][k];
          }    
        }
       if(iwh == 2){
        for(int i = 0;i<numProfiles;i++ ){
          for(int k=0;k<nradpts;k++)radProfile[i][k] = oopsProfile[i][k];
          }    
        return;
        }
    }
                      
//_______________________________________________________________
//
public double tellZ(int iz){
     // Converts a profile row to microns from the bead centre: row 3 with lowSectNum 200, zcen 210
     // and dz 0.2 gives section 203 and about -1.4.
     int theSect = iz + lowSectNum; 
     return  dz*(theSect - zcen);
    }
//_______________________________________________________________
//
public void reportProfile(double zzz){
    // Shows the value truncated to four decimals in the report field.
    profileReportField.setText(trunc(zzz));
}           
//_______________________________________________________________
//
public double getDimThresh(){
    // Reads the threshold from its field, clamps it to 0 to 100 and writes the clamped value back.
    // Text that is not a number makes Double.valueOf throw NumberFormatException.
    dimThresh = Double.valueOf(dimThreshField.getText());
    if(dimThresh < 0.0)dimThresh = 0.0;
    if(dimThresh >= 100.0)dimThresh = 100.0;
    dimThreshField.setText(trunc(dimThresh));
    return dimThresh;
}
//______________________________________________________________
//
private double getDelzLim(){
    // Clamps the cutoff to the range 0 to maxdepth. Inside readTextFields this runs before
    // maxdepth is read again from its field, so it uses the previous depth.
    delzLim = Double.valueOf(delzLimitsField.getText());
    if(delzLim < 0.0)delzLim = 0.0;
    if(delzLim >= maxdepth)delzLim = maxdepth;
    delzLimitsField.setText(trunc(delzLim));
    return delzLim;
}

//_______________________________________________________________
//
private void setDelzLim(double dzlm){
    // Shows the value without storing it in delzLim; the field is read into delzLim on the next
    // readTextFields.
    delzLimitsField.setText(trunc(dzlm));
}

//______________________________________________________________
//
private double[] goToActiveMarker(){
    // Moves the viewer to the active marker, shows the parent's goJPanel and returns the marker's
    // absolute x, y, z; with no stack selected it returns zeros instead.
    if(!isDataFileActive()){
        double abc[] = {0.0,0.0,0.0};
        return abc;
        }
      picJPanel.goToMarker(activeMarker);
      picJPanel.parent.goJPanel.setVisible(true);
    double xyz[] = picJPanel.marks[activeMarker].tellAbsLoc(); 
    return xyz;
    }
//______________________________________________________________
//
private  void moveActiveMarkerTo(double xyz[]){
        // Moves the active marker to the given location, then shows it again through
        // goToActiveMarker.
        if(!isDataFileActive())return;
    picJPanel.marks[activeMarker].moveTo(xyz);
     goToActiveMarker();  
    }
//______________________________________________________________
//
private void readTextFields(){
      // Reads the text fields, clamps each value and writes the clamped value back, so the fields
      // show what is used. fileToUse must be non-null, because its width, height and section count
      // bound the centre and sizes.
      xcen  = (int) (Double.valueOf(xfield.getText())).doubleValue();
      if(xcen < 0)xcen = 0;
      // Coordinates are clamped to valid indices: a typed x of 600 in a 512-wide stack becomes
      // 511.
      if(xcen >= fileToUse.width)xcen = fileToUse.width - 1;
      xfield.setText(""+xcen);   
        
      ycen  = (int) (Double.valueOf(yfield.getText())).doubleValue();
      if(ycen < 0)ycen = 0;
      if(ycen >= fileToUse.height)ycen = fileToUse.height - 1;
      yfield.setText(""+ycen);   
    
      zcen  = (int) (Double.valueOf(zfield.getText())).doubleValue();
      if(zcen < 0)zcen = 0;
      if(zcen >= fileToUse.num_pics)zcen = fileToUse.num_pics - 1;
      zfield.setText(""+zcen);   

      
      beadSearchRad  = (int)  (Double.valueOf(beadSearchRadField.getText())).doubleValue();
      if(beadSearchRad < 5)beadSearchRad = 5;
      if(beadSearchRad >= 50)beadSearchRad = 50;
      beadSearchRadField.setText(""+beadSearchRad);   

      getDimThresh();
      
      getDelzLim();
      
      beadDiameter  = Double.valueOf(beadDiameterField.getText());
      if(beadDiameter < 0.01)beadDiameter =0.01;
      if(beadDiameter >= 10.0)beadDiameter = 10.0;
      beadDiameterField.setText(trunc(beadDiameter));   
     
      maxrad  = Double.valueOf(maxradfield.getText());
       if(maxrad < 3.0)maxrad  = 3.0;
       // The radius is kept between 3 and half the stack height: for height 512 a typed 300
       // becomes 256.
       if(maxrad > (fileToUse.height)/2)maxrad  = fileToUse.height/2.;
      maxradfield.setText(trunc(maxrad));   
   
      maxdepth  = Double.valueOf(maxzdepthfield.getText());
      if(maxdepth < 3.0)maxdepth  = 3.0;
      // The depth is at least 3, and a depth above the section count becomes one less than the
      // count: 40 with 30 sections gives 29.0.
      if(maxdepth > (fileToUse.num_pics))maxdepth  = fileToUse.num_pics - 1.0;
      maxzdepthfield.setText(trunc(maxdepth));   
        
      // Voxel size comes from the stack, and the dxy and dz fields are overwritten here instead of
      // being read.
      getVoxelSize(); 
    }
//______________________________________________________________
//
private void getVoxelSize(){
        // Copies pixel width and section thickness from the stack, puts 0.5 microns in place of a
        // negative value, and shows both.
        if(!isDataFileActive())return;
       if(fileToUse.dxy < 0.0){
         talk("Bad value of size in microns of xy pixels in the biorad file");  
         dxy = 0.5;
       }
       else{
      dxy = fileToUse.dxy;
       }
      dxyfield.setText(trunc(dxy));   
    
      if(fileToUse.dz < 0.0){
        talk("Bad value of thickness of sections in microns in the biorad file");    
        dz = 0.5;
    }
      else{
      dz = fileToUse.dz;
      }
      dzfield.setText(trunc(dz));   
}
    
//______________________________________________________________
//
 public writePointSpreadFile(ShowPicJPanel picJPanel) {
     // Call constructor for JFrame superclass
    super("pointSpreadFileWriter");
    // Builds the controls row by row in a single-column GridLayout. The button labels are the
    // command strings that actionPerformed compares, so changing a label's text changes which
    // branch it reaches.
    this.picJPanel = picJPanel;
    canvasFrame = new PointSpreadCanvasFrame(this);    
    this.getContentPane().setLayout(new BorderLayout());
    setSize(nomwidth,nomheight);// Set frame size

    int rr=0;
    int	gg=128;
    int	bb=0;
    
    wmk	=	new WidgetMaker(this);
    JPanel	WestPanel	=	new	JPanel();
    WestPanel.setLayout(new	GridLayout(0,1));
   
    //the line of "set delzLimits" widgets
    JPanel	bPanel	=	new	JPanel();
    bPanel.setLayout(new	GridLayout(1,3));  
    JButton setDelzLimitsButton	=	wmk.makeAJButton("set |deltaz| limits->");
    bPanel.add(setDelzLimitsButton);

    
      // The cutoff starts at the full surveyed depth, 5.0 microns with the defaults.
      delzLim	=	maxdepth;
    delzLimitsField	= wmk.makeAJTextField(""+delzLim,	40);
    bPanel.add(delzLimitsField);

 JButton readProfilesFromDisk	=	wmk.makeAJButton("read profiles from disk");
    bPanel.add(readProfilesFromDisk);

    WestPanel.add(bPanel); 
    
//the line of "--active marker" widgets
    JPanel	bPanel40	=	new	JPanel();
    bPanel40.setLayout(new	GridLayout(1,3));  
    JButton	activeMarkerMinusButton	=	wmk.makeAJButton("-- active marker");
    bPanel40.add(activeMarkerMinusButton);
  
    activeMarkerField	= wmk.makeAJTextField(""+activeMarker,	40);
    bPanel40.add(activeMarkerField);
    
    JButton	activeMarkerPlusButton	=	wmk.makeAJButton("++ activeMarker");
    bPanel40.add(activeMarkerPlusButton);

    WestPanel.add(bPanel40); 
    
    
    
//gotoActiveMarkerButton line: 
// GetBeadLfromActiveMarker, StoreBeadLoc inActiveMarker, loadDPSF
    JPanel	bPanel50	=	new	JPanel();
    bPanel50.setLayout(new	GridLayout(1,3));  
    JButton getBeadLfromActiveMarkerButton	=	wmk.makeAJButton("get bead loc from active marker");
    bPanel50.add(getBeadLfromActiveMarkerButton);

    JButton	storeBeadLocInActiveMarkerButton	=	wmk.makeAJButton("store bead loc in active marker");
    bPanel50.add(storeBeadLocInActiveMarkerButton);
    
    JButton	loadDPSFobjectButton	=	wmk.makeAJButton("load deconvolver PSF object");
    bPanel50.add(loadDPSFobjectButton);

    WestPanel.add(bPanel50); 
    
    
//GetBeadPosition line
    JPanel	centerPanel	=	new	JPanel();
    centerPanel.setLayout(new	GridLayout(1,4));
    centerPanel.add(wmk.makeAJLabel("bead x   y   z  =",	new	Color(rr,gg,bb)));
    xfield   = wmk.makeAJTextField(""+xcen,	40);
    centerPanel.add(xfield);
   
    yfield   = wmk.makeAJTextField(""+ycen,	40);
    centerPanel.add(yfield);
   
    zfield   = wmk.makeAJTextField(""+zcen,	40);
    centerPanel.add(zfield);
    WestPanel.add(centerPanel);
    
//bPanel diameters

    bPanel	=	new	JPanel();
    bPanel.setLayout(new	GridLayout(1,4));
     bPanel.add(wmk.makeAJLabel("bead dia,microns=",	new	Color(rr,gg,bb)));

    beadDiameterField= wmk.makeAJTextField(""+beadDiameter,	40);
     bPanel.add(beadDiameterField);
    
     bPanel.add(wmk.makeAJLabel("beadSearchRad,pixels=",	new	Color(rr,gg,bb)));
   
    beadSearchRadField= wmk.makeAJTextField(""+beadSearchRad,	40);
     bPanel.add(beadSearchRadField);
  
    WestPanel.add(bPanel);
    
//light cone radius and z-depth
    JPanel	dPanel	=	new	JPanel();
     dPanel.setLayout(new	GridLayout(1,4));
     dPanel.add(wmk.makeAJLabel("lightConeRad,microns=",	new	Color(rr,gg,bb)));
   
    maxradfield = wmk.makeAJTextField(""+maxrad, 40);
    dPanel.add(maxradfield);
    
     dPanel.add(wmk.makeAJLabel("lightConeZDepth,microns=",	new	Color(rr,gg,bb)));
    
    maxzdepthfield= wmk.makeAJTextField(""+maxdepth,	40);
     dPanel.add(maxzdepthfield);

    WestPanel.add(dPanel);
    
    
    //pix width microns=, sect thickness, 
    JPanel	fPanel	=	new	JPanel();
    fPanel.setLayout(new	GridLayout(1,4));
        fPanel.add(wmk.makeAJLabel("pixWidth,microns=",	new	Color(rr,gg,bb)));
        
     dxyfield= wmk.makeAJTextField(""+dxy,	40);
        fPanel.add(dxyfield);
     
    fPanel.add(wmk.makeAJLabel("sectThickness,microns=",	new	Color(rr,gg,bb)));
        
    dzfield= wmk.makeAJTextField(""+dz,	40);    
    fPanel.add(dzfield);
    WestPanel.add(fPanel);
 
    
    //Dim Threshold: , Report profile at |delz|=, 
    JPanel	gPanel	=	new	JPanel();  	
    gPanel.setLayout(new	GridLayout(1,4));
    
      gPanel.add(wmk.makeAJLabel("dim threshold =",	new	Color(rr,gg,bb)));
    
    dimThreshField= wmk.makeAJTextField(""+dimThresh,	40);    
      gPanel.add(dimThreshField);

     tellProfileButton=wmk.makeAJButton("drawn profile @ |deltaz|=");
     gPanel.add(tellProfileButton);
     
     profileReportField=wmk.makeAJTextField("-77",	40);
     gPanel.add(profileReportField);
     WestPanel.add(gPanel);
     
      
   //attempts to clean up the profile
    JPanel	bPanel2	=	new	JPanel();
     bPanel2.setLayout(new	GridLayout(1,4));

    JButton	Oops	=	wmk.makeAJButton("undo last operation->");
    bPanel2.add(Oops);
    
    JButton	monotoneAllProfilesButton =	wmk.makeAJButton("make profiles monotone");
     bPanel2.add(monotoneAllProfilesButton);
  
    JButton	smoothEveryProfileButton =	wmk.makeAJButton("smooth each profile");
     bPanel2.add(smoothEveryProfileButton);
     
    JButton	blendAdjacentProfilesButton =	wmk.makeAJButton("blend adjacent profiles");
    bPanel2.add(blendAdjacentProfilesButton);

     WestPanel.add(bPanel2);
    
   //find bead center, compute profiles
    JPanel	bPanel1	=	new	JPanel();
    bPanel1.setLayout(new	GridLayout(1,4));
    
    // The channel starts as red; the same button cycles the channel, and its label names the stack
    // in use.
    rgbButton	=	wmk.makeAJButton("use red file");
    fileToUse = picJPanel.redfile;
    rgbchan = 0;
    bPanel1.add(rgbButton);
     
    JButton	findBeadCenterButton	=	wmk.makeAJButton("find bead center");
    bPanel1.add(findBeadCenterButton);
    
    JButton	computeProfilesButton	=	wmk.makeAJButton("compute profiles");
    bPanel1.add(computeProfilesButton);
   
    // The blank label matches no command in actionPerformed until writeToDisk or readFromDisk
    // relabels this button once profiles are computed or read.
    writeButton=wmk.makeAJButton("      ");
    bPanel1.add(writeButton);
    
    WestPanel.add(bPanel1);
    
    getContentPane().add(	"Center",WestPanel);

    this.addWindowListener(this);
    // Loads voxel size from the red stack, when there is one, so the fields show it before the
    // first action.
    getVoxelSize(); 
} 
//_______________________________________________________________
public void windowActivated(WindowEvent event){}
public void windowDeactivated(WindowEvent event){}
public void windowOpened(WindowEvent event){}
public void windowIconified(WindowEvent event){}
public void windowDeiconified(WindowEvent event){}
/**
 * Closing hides the frame and releases it through sepuku, which also disposes it.
 */
public void windowClosing(WindowEvent event) { 
        setVisible(false);
        sepuku();
	dispose();
	}
public void windowClosed(WindowEvent event) {}
//______________________________________________________________________
public void actionPerformed(ActionEvent event){
      // Every branch returns, so at most one runs. The find, compute and write commands share one
      // path: check for a stack, read and clamp the fields, then pass the code to writeTheFile.
      String arg = event.getActionCommand();
      int iwh = 0;   //action is 0=writeprofiles, 1=findbeadcenter, 2=compute profiles
      if(
              (arg.equals("write profiles to disk"))||
              (arg.equals("find bead center"))||
              (arg.equals("compute profiles")))
              {if(fileToUse == null){
                  for(int i = 0;i<10;i++){
                      talk("The input channel file is null. cannot proceed until you fix that");
                      }
                  return;
                  }
              if(arg.equals("write profiles to disk")){
                    iwh = 0;
                    // Writing uses the profiles already in memory, so they must have been computed
                    // or read first.
                    if(!profilesAreReady) {
                        talk("Before writing the profiles to disk, you must first");
                        talk("click the 'draw profiles' button to compute the profiles");
                        return;
                    }
               }
            
            if(arg.equals("find bead center"))
                {iwh = 1;
                if(!isDataFileActive())return;
                }

            if(arg.equals("compute profiles"))
                {iwh = 2;
                if(!isDataFileActive())return;
                }

        // The clamped field values must be in place before the file work, which uses the centre,
        // sizes and threshold.
        readTextFields();        
        writeTheFile(iwh);
        if(arg.equals("compute profiles")){
                    canvasFrame. newSlate(radProfile,  nradpts,  numProfiles);
                    canvasFrame.showYourself(true);
                    }
                    // After a find or compute, the active marker follows the centre, which may
                    // have been refined.
                    if(iwh > 0){
              double xyz[] = {xcen,ycen, zcen};
            moveActiveMarkerTo(xyz);
            }
            // The histograms are needed only while profiles are computed, so they are released
            // here.
            histoProfile = null;
        countsProfile = null;
    return;
                }
if(arg.equals("set |deltaz| limits->")){
  // Takes the z height selected in the plot window as the new cutoff.
  setDelzLim(canvasFrame.getCurrentZheight());
  
return;
}
            
if(arg.equals("read profiles from disk")){
talk("read profiles from disk");
ArchiveMarks reader = new ArchiveMarks();
// Only a false result from the reader is reported here.
if(!reader.readPointSpreadProfiles(this)) talk("That did not work...");
return;
}      
        if(arg.equals("load deconvolver PSF object"))
            {
            talk("load deconvolver PSF object");
            if(!profilesAreReady) {
                        talk("first compute/draw the profiles");
                        return;
                        }
            // zcen - lowSectNum is the profile row of the bead's own section: with lowSectNum 185
            // and zcen 210 it is row 25. The voxel sizes are passed twice, in the same order.
            DPSF = new DeconvolverPSF(radProfile, nradpts, numProfiles, zcen-lowSectNum,dxy,dz,dxy,dz);
            this.picJPanel.parent.DPSF = DPSF; 
            return;
            }   

     if(arg.equals("++ activeMarker")){
        // Markers wrap within 1 to 10: ++ at 10 gives 1, and -- at 1 gives 10.
        if(++activeMarker > 10) activeMarker = 1;
        activeMarkerField.setText(""+activeMarker);
        return;
        }

    if(arg.equals("-- active marker")){
        if(--activeMarker < 1) activeMarker = 10;
        activeMarkerField.setText(""+activeMarker);
        return;
    }
    if(arg.equals("get bead loc from active marker"))
        {
         if(!isDataFileActive())return;  
        
            double xyz[] = goToActiveMarker();
                  // Adding 0.49 before truncating rounds to the nearest index, with exact halves
                  // going down: 12.51 gives 13 and 12.5 gives 12.
                  xcen = (int)(0.49 + xyz[0]);
                 ycen = (int)(0.49 + xyz[1]);
                 zcen = (int)(0.49 + xyz[2]);
                 announceNewBeadCenter();
                
            return;
        } 
   if(arg.equals("store bead loc in active marker"))
        {   
         if(!isDataFileActive())return;      
           // Fields are read first, so the marker gets the typed and clamped centre.
           readTextFields();
            double xyz[] = {xcen, ycen, zcen};
            moveActiveMarkerTo(xyz);
            return;
       } 
             
  if(arg.equals("use red file"))
      {
      // Each click moves red to green to blue and back to red, and the label names the stack now
      // in use.
      rgbButton.setText("use green file");
      fileToUse = picJPanel.greenfile;
      rgbchan = 1;
      
      getVoxelSize();
        // A new stack needs a fresh raster cache sized to its sections; a missing stack leaves the
        // old cache in place.
        if(fileToUse != null)restartSectionCache(fileToUse.num_pics);
        return;
        }
    if(arg.equals("use green file"))
      {
      rgbButton.setText("use blue file");
      fileToUse = picJPanel.bluefile;
      rgbchan = 2;
      getVoxelSize();
        if(fileToUse != null)restartSectionCache(fileToUse.num_pics);
     return; 
      }
   if(arg.equals("use blue file"))
      {
        rgbButton.setText("use red file");
         fileToUse = picJPanel.redfile;
         rgbchan = 0;
         getVoxelSize();
        if(fileToUse != null)restartSectionCache(fileToUse.num_pics);

        return;
        } 
        
if(arg.equals("undo last operation->")){   
         if(!profilesAreReady) {
                        talk("first compute/draw the profiles");
                        return;
                    }     
         // Undo restores the snapshot taken before the last edit, so a second undo restores the
         // same data again.
         storeOopsProfiles(2);
         talk("undo last operation->");
         canvasFrame.repaint();
          return;
         }
         
    if(arg.equals("blend adjacent profiles")){
         if(!profilesAreReady) {
                        talk("first compute/draw the profiles");
                        return;
                    }
         // Each edit takes a snapshot first, so undo reverts exactly that edit.
         storeOopsProfiles(1);
         talk("blend adjacent profiles");
        blendAdjacentProfiles();
        canvasFrame.repaint();                    
            return;}
    if(arg.equals("smooth each profile")){
         if(!profilesAreReady) {
                        talk("first compute/draw the profiles");
                        return;
                    }
        storeOopsProfiles(1);
        talk("smooth each profile");
         for(int i = 0;i<numProfiles;i++ )lowPassFilter(radProfile[i], nradpts);
         canvasFrame.repaint();          
         return;}
    if(arg.equals("make profiles monotone")){
         if(!profilesAreReady) {
                        talk("first compute/draw the profiles");
                        return;
                    }
         storeOopsProfiles(1);
         talk("make profiles monotone");
         for(int i = 0;i<numProfiles;i++ )makeProfileMonotone(radProfile[i], nradpts);
        canvasFrame.repaint(); 
        return;}
   
   return;    //unknown action
}
//___________________________________________________________________
//
private void writeTheFile(int iwh){
    // Echoes the parameters to the console, then passes this frame and the action code to
    // ArchiveMarks.writePointSpreadData, which gets the find and compute codes as well as the
    // write code.
    talk("x center of light source= "+xcen);
    talk("y center of light source= "+ycen);
    talk("z center section of light source= "+zcen);
    talk("bright source threshold = "+beadSearchRad);
    talk("bead diameter (microns) = "+beadDiameter);
    talk("max radius from center (microns)= "+maxrad);
    talk("max z-depth from center (microns)= "+maxdepth);
    talk("pixel width (microns)= "+dxy);
    talk("section thickness (microns)= "+dz);
    talk("Now make and write the file...");
   ArchiveMarks wri = new ArchiveMarks();
   wri.writePointSpreadData(this, iwh);
   return;
    } 
//_____________________________________________________________________
//
public String	trunc(double num){
        
        
        // Formats with exactly four decimals by truncating, not rounding, and handles the sign
        // separately: 7.5 gives '7.5000', -0.0625 gives '-0.0625' and 0.125 gives '0.1250'. A tiny
        // negative such as -0.00001 gives '-0.0000'.
        String	stg = "";
        if(num<0.)stg = "-";
         num = Math.abs(num);
        int	integralPart	= (int)num;	
        double	remains	= num	- integralPart;	
        // Values below 1000 are zero-padded by the cases that follow, so 625 becomes '.0625'.
        int FourRemDigits=(int)(10000.0*remains);  
        if (FourRemDigits == 0)return stg+integralPart+".0000";
        if (FourRemDigits < 10) return stg+integralPart+".000"+FourRemDigits;
        if (FourRemDigits < 100) return stg+integralPart+".00"+FourRemDigits;
        if (FourRemDigits < 1000) return stg+integralPart+".0"+FourRemDigits;
        else return stg+integralPart+"."+FourRemDigits;
        }
 //______________________________________________________________________
//
private byte	[] getsection(int secnum){
        
    // Returns one section's raster, reading it from the stack on first use and keeping it in the
    // cache. restartSectionCache must have run for the current stack, and secnum must be within 0
    // to num_pics - 1. With no stack selected a 3-byte array comes back.
    if(!isDataFileActive()){
        byte nby[] = new byte[3];
        return nby;
        }
             
     if(!ifcached[secnum]){
         talk("read and cache section "+secnum);
         cacheras[secnum] = fileToUse.readBioradRaster(secnum);
         // Only a successful read marks the section cached, so a failed read is tried again on the
         // next call and gives a zero-filled raster meanwhile.
         ifcached[secnum] = cacheras[secnum] != null;
        }
   if(cacheras[secnum] == null) return new byte[fileToUse.width_height];
   return cacheras[secnum];
 }
 //______________________________________________________________________
//
private int [] findBeadCenter(int xyexplore, int zexplore, 
                                int xcn, int ycn, int zcn, 
                                int minsect, int maxsect,
                                int minrow, int maxrow, 
                                int mincol, int maxcol, 
                                int raswidth, int rasheight, int nsections){
 
  // One hill-climbing step: scores every offset within the search window around the centre in
  // xcen, ycen and zcen, and returns the best location with its score in slot 3. When no offset
  // beats the starting score, the start comes back unchanged.
  int retn[] = new int[4];       
retn[0] = xcn;
retn[1] = ycn;
retn[2] = zcn;
                            
if(!isDataFileActive())return retn;
                         
 // A candidate can be up to explore away and getsum reaches explore further, so the centre must
 // lie 2*explore inside every edge: with a search radius of 5, zcn must be between 10 and
 // nsections - 11.
 if((zcn + 2*zexplore) >= nsections || (zcn - 2*zexplore) < 0 ||
            (xcn + 2*xyexplore) >= raswidth || (xcn - 2*xyexplore) < 0  ||
            (ycn + 2*xyexplore) >= rasheight || (ycn - 2*xyexplore) < 0) 
    {
   talk(
     "The bead is too close to the data cube edge to refine its position."); 
    return retn;
 }                           
     int bestsum = getsum(xcn,ycn,zcn,xyexplore,zexplore,raswidth);
     // If the edge check fails, slot 3 stays 0.
     retn[3] = bestsum;
     for(int iz = -zexplore;iz<=	zexplore;iz++){
         for(int ix = -xyexplore;ix<=	xyexplore;ix++){
             for(int iy = -xyexplore;iy<=	xyexplore;iy++){
                 int sum = getsum(xcen+ix,ycen+iy,zcen+iz,xyexplore,zexplore,raswidth); 
                 if(sum > bestsum){
                     bestsum = sum;
                     retn[3] = bestsum;
                     retn[0] = xcen + ix;
                     retn[1] = ycen + iy;
                     retn[2] = zcen + iz;
                 }
            }
         }
     }
   return retn;
 }
 //______________________________________________________________________
//
private int getsum(int icx,	int icy,	int icz,	int xyexp, int zexp, int raswidth){
    // Scores a location by summing each pixel in a box with half-widths xyexp and zexp, weighted
    // by centerWeight, then dividing by 255, so a 255 pixel at the centre adds 255. The sum is a
    // long because a radius-50 box can exceed the int range.
    long	sum = 0;
   
 for(int k=-zexp;k<=zexp;k++){
    
    byte picras[] = getsection(icz +k); 
            for(int i=	-xyexp;i<=xyexp;i++){
                for(int j=-xyexp;j<=xyexp;j++){
                 int pix = picras[(icy+j)*raswidth + icx+i];
                 // Java bytes are signed, so adding 256 to a negative value recovers the 0 to 255
                 // intensity.
                 if(pix < 0) pix+=256;
                 sum +=	pix *centerWeight(i,j,k);
                 }
             }
    }
    return (int)(sum/255);	
}
/**
 * Weight drops by 4 per section and by 6 per rounded lateral pixel from the centre, with a floor
 * of 90: offsets (3, 4, 2) give radius 5 and 255 - 8 - 30 = 217.
 */
private int	centerWeight(int	idx,	int	idy,	int	idz){
        if(idz<0)idz=-idz;
      int	irad	=	(int)(0.49+Math.sqrt(idx*idx+idy*idy));
        int retn =  255 - 4*idz - 6*irad;
        if(retn<90)retn = 90;
      return retn;
}
//___________________________________________________________________
//
private void restartSectionCache(int nsect){
    // Drops all cached rasters; called before each find or compute and after each channel change.
    ifcached = new boolean [nsect];
    cacheras = new byte [nsect][];
        for(int i = 0;i<nsect;i++) {
        ifcached[i] = false;
        }
}
//_______________________________________________________________________
//
private void announceNewBeadCenter(){
         // Shows the current centre in its fields without reading them back.
         xfield.setText(""+xcen);
         yfield.setText(""+ycen);
         zfield.setText(""+zcen);
}


//______________________________________________________________ 
//
public void writeToDisk(ArchiveMarks writer, int iwh){
        //ifsource = 1   = read from the cached biorad sections
        int ifsource	 = 1;

        //dimensions of the data cube
         int width	=	fileToUse.width;
         // Handles three action codes: 1 refines the centre, 2 refines it and computes profiles,
         // and 0 writes the stored profiles through the writer. Codes 1 and 2 share the refinement
         // and the marker update; code 2 then bins pixels, and code 0 goes straight to the output
         // block.
         int height	=	fileToUse.height; 
         int nsect	=	fileToUse.num_pics;
         int minrow  = 0;
         int maxrow = 1;
         int mincol  = 0;
         int maxcol = 1;
         // The lateral and bead radii are squared once, so the per-pixel tests need no square
         // roots.
         double coneradsq = maxrad*maxrad;
         double beadRadius = 0.5*beadDiameter;
         double beadRadiusSq = beadRadius*beadRadius;
         
  //the center finder   
     boolean centerIsCentered = false;
if(iwh>0){
    // A fresh cache makes the finder read sections from the stack now selected.
    restartSectionCache(nsect); 
    int iz = 0;
    // No brightness sum here: near the stack's edge it would read outside the stack.
    talk("Start seeking center near ("+xcen+", "+ycen+", "+zcen+")");
    // Refinement repeats until a step leaves the centre where it was or 8 steps have run, and the
    // sampled box moves with the centre each time.
    while(iz<8 && !centerIsCentered){
    // The sampled box spans maxrad and maxdepth around the centre, clipped to the stack: maxrad 5,
    // dxy 0.5 and xcen 55 give columns 44 to 65, and maxdepth 5, dz 0.2 and zcen 210 give sections
    // 184 to 235.
    if((maxcol = (int)(0.49+maxrad/dxy+xcen)) >= width)maxcol = width-1;
    if((mincol = (int)(xcen-0.49-maxrad/dxy)) < 0)mincol=0;
    // Keeps at least two columns, rows and sections even when clipping collapses the range.
    if (mincol >= maxcol)mincol = maxcol-1;

    if((maxrow = (int)(0.49+maxrad/dxy+ycen)) >= height)maxrow = height-1;
    if((minrow = (int)(ycen-0.49-maxrad/dxy)) < 0)minrow = 0;
    if (minrow >= maxrow)minrow = maxrow-1;

    if((maxsect = (int)(0.49+maxdepth/dz+zcen)) >= nsect)maxsect = nsect-1;
    if((minsect = (int)(zcen-0.49-maxdepth/dz)) < 0)minsect = 0;
    if (minsect >= maxsect)minsect = maxsect-1;
    
    // Two cells more than maxrad in pixels: maxrad 5 and dxy 0.5 give 12 cells, enough for the
    // largest rounded index 10.
    nradpts = (int)(2.49 + maxrad/dxy);
         
   int[]	xyzcen	=findBeadCenter(beadSearchRad  ,beadSearchRad  ,xcen,ycen,zcen,
                                minsect, maxsect, minrow, maxrow, mincol, maxcol, 
                                width, height, nsect);
                                
  // The loop ends once the finder returns the centre it started from.
  if((xcen==xyzcen[0]) && (ycen==xyzcen[1]) && (zcen==xyzcen[2]))centerIsCentered = true;
  xcen = xyzcen[0];
  ycen = xyzcen[1];
  zcen = xyzcen[2];
  talk("Bead center location refined to ("+xcen+", "+ycen+", "+zcen+
             "). BrightSum="+xyzcen[3]);
        }
        
  // Profile row 0 is section minsect, and tellZ measures rows from it.
  lowSectNum = minsect;
        
            
  highSectNum = maxsect;
  double xyz[] = {xcen,ycen, zcen};
  moveActiveMarkerTo(xyz);
  announceNewBeadCenter();
  
         
   // When only finding the centre (iwh 1), stop after the marker and text fields are updated. The
   // profiles stay as they were but must be computed again before writing or editing.
   if(iwh==1){ profilesAreReady = false; return; }
        

            // The arrays are allocated again for the new section range and radius count.
            numProfiles = maxsect - minsect + 1;
            histoProfile = new int[numProfiles][nradpts];
            countsProfile = new int[numProfiles][nradpts];
            
            radProfile = new double[numProfiles][nradpts];
            oopsProfile = new double[numProfiles][nradpts];
           totalLightInBead = 0;
if (ifsource == 1){             //biorad source
        for(int sect = minsect;sect<=maxsect;sect++){
            byte ras[] = getsection(sect);
          for(int row = minrow;row<=maxrow;row++){
            for(int col = mincol;col<=maxcol;col++){ 
                double delx = dxy*(col-xcen);
                double dely = dxy*(row-ycen);
                double delz = dz*(sect - zcen);
                double radsq = delx*delx + dely*dely;
                double sphericalRadSq =  radsq + delz*delz;
                // Only lateral distance is tested, so every section samples the same disc of
                // radius maxrad around the centre column.
                if(radsq > coneradsq) continue;
                    int pix = ras[row*width + col];
                  if(pix<0) pix+=256; 
               // Radius cells are one pixel wide and rounded: a pixel 1.2 microns out with dxy 0.5
               // falls in cell 2.
               int irad = (int)(0.49+Math.sqrt(radsq)/dxy);
                if (irad >= nradpts){
        talk("when row="+row+", col="+col+", irad = "+irad+" >= nradpts="+nradpts+
            ", maxrad^2 = "+maxrad*maxrad+", coneradsq="+coneradsq);
                continue;   
                   }
                 iz = sect - minsect;
                
                countsProfile[iz][irad]++;
                histoProfile[iz][irad] += pix;
               // Light inside the bead's sphere, using both lateral and z distance, is summed
               // separately and only reported.
               if (sphericalRadSq <= beadRadiusSq){
                    totalLightInBead += pix;
                   }
            }
        }
    }
 }
    talk("totalLightInBead = "+totalLightInBead);      
    for(int sect = minsect;sect<=maxsect;sect++){
            iz = sect - minsect;
        // Each row becomes the mean brightness per radius cell.
        radProfile[iz] = extractSpreadSpot(histoProfile[iz], countsProfile[iz], nradpts);
    }
        
    
  // This flag is what unlocks writing, undo and the smoothing buttons. The write button gets its
  // command label only now, or when profiles are read from disk.
  profilesAreReady = true;  
 writeButton.setText( "write profiles to disk");
    return;
 } 
 
  
// Writing keeps sections within delzLim of the centre and cells above dimThresh. A first pass
// finds the point count, the written section range and the largest radius index for the header,
// and a second pass writes the same cells.
if (iwh == 0){
   int numGlowPts = 0;
   
   // The range starts at zcen, so the header range always includes the centre section; with dz 0.2
   // and delzLim 1.0, sampled sections from zcen - 5 to zcen + 5 are kept.
   int minsct = zcen;
   int maxsct = zcen;
   int iradmax = 0;
      for(int sect = minsect;sect<=maxsect;sect++){
            int iz = sect - minsect;
            if(dz*Math.abs(sect - zcen) <= delzLim){
            if(sect < minsct) minsct = sect;
            if(sect > maxsct) maxsct = sect;
                for(int irad=0; irad<nradpts;irad++){
                    if(radProfile[iz][irad] > dimThresh){
                        numGlowPts++;
                        if(irad>iradmax) iradmax = irad;
                        
                        }    
                }
            }
        }
    String stg = "@Number of points in the bead's point spread function = "+numGlowPts; 
     talk(stg);

    writer.writeAString("@filename= "+fileToUse.filename);
    writer.writeAString(stg);
    writer.writeAString("@x center of light source= "+xcen);
    writer.writeAString("@y center of light source= "+ycen);
    writer.writeAString("@z center section of light source= "+zcen);
    writer.writeAString("@bead search radius = "+beadSearchRad);
    writer.writeAString("@bead diameter (microns) = "+trunc(beadDiameter));
    writer.writeAString("@dimThreshold = "+trunc(dimThresh));
    writer.writeAString("@max cone radius surveyed from center (microns)= "+trunc(maxrad));
    writer.writeAString("@max cone z-depth surveyed from center (microns)= "+ trunc(maxdepth));
    writer.writeAString("@z-depth cutoff chosen by user (microns)= "+ trunc(delzLim));
    writer.writeAString("@lowest section number recorded="+minsct);
    writer.writeAString("@highest  section number recorded="+maxsct);
    writer.writeAString("@maximum number of radius cells recorded="+iradmax);
    writer.writeAString("@pixel width (microns)= "+trunc(dxy));
    writer.writeAString("@section thickness (microns)= "+trunc(dz));
    // These four lines are fixed text, not taken from the stack or the fields.
    writer.writeAString("@objective lens lens =  60X oil");
    writer.writeAString("@zoom factor =  4.0");
    writer.writeAString("@emission wavelength =  530nm");
    writer.writeAString("@excitation wavelength =  488nm");
    writer.writeAString("@rgb channel number = " + rgbchan);
    writer.writeAString("@EndOfHeader");
    
    for(int sect = minsect;sect<=maxsect;sect++){
            int iz = sect - minsect;
            if(dz*Math.abs(sect - zcen) <= delzLim){
                for(int irad=0; irad<nradpts;irad++){
            if(radProfile[iz][irad] > dimThresh){
                       // Written values have the threshold subtracted, and once getDimThresh has
                       // clamped the threshold to 0 or more, -77 cells are never written. Row
                       // indices are relative to minsct, the lowest section in the header, which
                       // readFromDisk uses as row 0.
                       double glow = radProfile[iz][irad] - dimThresh;
                stg =   "iz="+(sect - minsct)
                    +" delz="+trunc(dz*(sect - zcen))
                    +" ir="+irad
                    +" rad="+trunc(irad*dxy)
                    +" glow="+trunc(glow);
                    
                    writer.writeAString(stg);
                    }
                }
            }
        }
    
    writer.writeAString("@EndOfFile");
return;
}
 
}
//________________________________________________________________


private	double []	extractSpreadSpot(int[]	brightness,	int[]	counts, int npts){
        // Averages each radius cell, for example 400 over 4 pixels gives 100. Cells with three or
        // fewer pixels get -77, which the smoothing and blending steps skip by testing for
        // negatives.
        double	retn[] = new double[npts];
        int nlowpasses	=	2;
        for(int i = 0;i<npts;i++){
            if(counts[i] > 3){
                retn[i] = ((double)brightness[i])/((double)counts[i]);
                }
                else{
                   retn[i] = -77.0; 
                }
            }
        return retn; 
        } 
         
private void makeProfileMonotone(double aray[], int nb){
    // Walking inward from the outermost cell, each cell is raised to at least its outer neighbour,
    // so values never increase with radius: [5, 3, 4] becomes [5, 4, 4]. A -77 cell inside a
    // brighter one is raised as well.
    for(int i = nb-1;i>0;i--){
        if(aray[i-1] < aray[i]) aray[i-1] = aray[i];
    }
    return;
}
private void lowPassFilter(double aray[], int nb){
    // Smooths into a separate buffer, so each cell is computed from unsmoothed neighbours.
    // Interior cells get 1-2-1 weights over 4 and the two ends 2-1 weights over 3, so [4, 8, 4]
    // gives 5.33, 6 and 5.33. A cell stays as it is if it or a neighbour used is negative; nb must
    // be at least 2.
    double bfr[] = new double[nb+1];
    int nsmoothed = 0;
    if(aray[0] >= 0.0 && aray[1] >= 0.0){
    bfr[0] = (2.0*aray[0] + aray[1])/3.0;
    nsmoothed++;
   }
    else bfr[0] = aray[0];
   if(aray[nb-1] >= 0.0 && aray[nb-2] >= 0.0){
    bfr[nb-1] = (2.0*aray[nb-1] + aray[nb-2])/3.0;
    nsmoothed++;
   }
    else bfr[nb-1] = aray[nb-1];
    for(int i = 1;i<(nb-1);i++){
        if(aray[i-1] >= 0.0 && aray[i] >= 0.0 && aray[i+1] >= 0.0){
            bfr[i] = (aray[i-1] + 2.0*aray[i] + aray[i+1])/4.0;
            nsmoothed++;
        }
            else bfr[i] = aray[i];    
    }
    
    for(int i=0;i<nb;i++){
        aray[i] = bfr[i];
    }
    
    return;
}
private void blendAdjacentProfiles(){
  double[] bb, cc;
  // Blends each row with its z neighbours and writes each result one row behind, so every blend
  // reads unmodified neighbours. Interior rows take 1-2-1 weights over 4, and the first and last
  // rows take two thirds of themselves and one third of their only neighbour. numProfiles must be
  // at least 2.
  cc = blend(radProfile[0], 0.33333, radProfile[0], 0.33333, radProfile[1], 0.3333333, nradpts);
for(int i = 1;i<numProfiles-1;i++){
bb = cc;
// Row i-1 is overwritten only now, after its original values have gone into the blend for row i.
cc = blend(radProfile[i-1], 0.25, radProfile[i], 0.5, radProfile[i+1], 0.25, nradpts);
  for(int k = 0;k<nradpts;k++)radProfile[i-1][k] = bb[k];
    
}
bb = cc;
cc = blend(radProfile[numProfiles-1], 0.33333, radProfile[numProfiles-1], 0.33333, radProfile[numProfiles-2], 0.3333333, nradpts);
  for(int k = 0;k<nradpts;k++){
      radProfile[numProfiles-2][k] = bb[k];
      radProfile[numProfiles-1][k] = cc[k];
      }
return;
}
  
private double[]  blend(double a1[], double wt1, double a2[], double wt2, double a3[], double wt3, int nb){
    // Weighted sum per cell; where any input is negative the first array's value is copied, which
    // for interior rows is the lower neighbour's.
    double retn[] = new double[nb];
    for(int i = 0;i<nb;i++){
        if(a1[i] >= 0.0 && a2[i] >= 0.0 && a3[i] >= 0.0){
        retn[i] = wt1*a1[i] + wt2*a2[i] + wt3*a3[i];
        }
        else retn[i] = a1[i];
    }
    return retn;
}  
 //rescales the frame      
public void changeJPanelSize(double ratio){
    // Scales both dimensions with rounding: 500 by 170 at ratio 1.5 gives 750 by 255.
    int	pwidth	= getSize().width;	int	pheight	= getSize().height;
    pwidth	= (int)(ratio*pwidth +	.4999);
    pheight	= (int)(ratio*pheight +	.4999);
    this.setSize(pwidth,	pheight);
    show();
    }
 /**
  * All messages go to standard output.
  */
 static void talk(String stg){ System.out.println(stg);}
 
 }
