/*
 * Keeps application-wide settings and static references to helper windows, and builds the Info
 * menu that opens those windows. The constructor must run before the methods that use the windows.
 * It creates the console, instructions viewer and parameter loader only when their flags are set,
 * always creates the copying notice and the three colour-file viewers, and adds one menu item per
 * window it creates. actionPerformed then shows the window named by the chosen item, and
 * showRGBFileInfo points one colour viewer at a file. The two pageIsParams overloads look for a
 * line beginning with appParamID.
 */
package valraLix;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

//******************************************************************************
public class Info implements ActionListener {
  // ***********************************************************************
  // ***********************************************************************
  // application settings
  // _______________________________________________________________________
  public static String appName = "Stax";
  public static String appIcon = "Pics/stax.png";
  /**
   * Marker that identifies a parameter page: a line must begin with it for either pageIsParams
   * overload to return true, and getKeyLine returns it.
   */
  public static String appParamID = "<StaxParams>";

  public static String author = "Jordan Q. Sample";
  public static String copyrightYear = "2008";
  public static String copyrightFile = "COPYING";
  // name of file that contains instructions, usually an html file
  public static String instructionsFile = "StaxInstructions/stax.html";
  public static String rgbDummyFile = "rgbFileInfoSurrogate";
  public static String authorEmail = "jsample@mail.example";
  public static String website = "www.cellstudio.example";
  public static String logoIcon = "Pics/ccdlogoSmall.png";
  public static String paramLoaderImage = "Pics/staxSmall.png";
  public static String localParamLoc = null;
  public static String webParamLoc = null;
  public static String startingParamPage = "ParameterFiles/startPage.txt"; 
  //************************************************************************* 
  // XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX
  // ***********************************************************************
  // ***********************************************************************
  // these are constants involving the runtype of the application 
  public static final int JUSTJAVA = 0;
  public static final int FROMAPP= 1;
  public static final int FROMEXE = 2;
  /**
   * runType is final and fixed at JUSTJAVA, so the other two codes are never its value in this
   * code.
   */
  public static final int runType = JUSTJAVA;
  public static String resourceLocStr;
  // locations of the objects that you need to know about
  public static Console console; 
  public static CopyingNotice copyNote;
  public static InfoViewer infoViewer;
  public static ParamLoader paramLoader;
  public static rgbFileInfoViewer redInfoViewer;
  public static rgbFileInfoViewer greenInfoViewer;
  public static rgbFileInfoViewer blueInfoViewer;
  // _______________________________________________________________________
  public static void showRGBFileInfo(String rgbFileName, int irgb){
    // irgb values 0, 1 and 2 select red, green and blue; any other value is ignored with no
    // message. The viewers are created in the constructor, so calling this before it runs throws a
    // NullPointerException.
    switch (irgb){
      case (0):
        redInfoViewer.setURL(rgbFileName);
        break;
      case (1):
        greenInfoViewer.setURL(rgbFileName);
        break;
      case (2):
        blueInfoViewer.setURL(rgbFileName);
        break;
    }
  }
  //_________________________________________________________________________
  public static JMenu infoMenu = new JMenu("Info");
  //_________________________________________________________________________
  public JMenuItem makeAJMenuItem(String lab){
    // A JMenuItem's action command defaults to its text, so the label passed here is the string
    // that actionPerformed compares against.
    JMenuItem itm = new JMenuItem(lab);
    itm.addActionListener(this);
    return itm;
  }
  //_________________________________________________________________________ 
  public Info(boolean consoleOn, boolean infoViewerOn, boolean paramLoaderOn){
    if (consoleOn){
      console = new Console();
      infoMenu.add(makeAJMenuItem("Console"));
    }
    // Created and run as a splash whatever the flags are, and always offered in the menu.
    copyNote = new CopyingNotice();
    copyNote.runAsSplash();
    if (infoViewerOn){
      infoViewer = new InfoViewer();
      infoMenu.add(makeAJMenuItem("Instructions"));
    }
    if (paramLoaderOn){
      paramLoader = new ParamLoader();
      infoMenu.add(makeAJMenuItem("Parameter Loader"));
    }
    infoMenu.add(makeAJMenuItem("Copying Notice"));
    infoMenu.addActionListener(this);
    // Unlike the optional windows, the three colour viewers are always created, so showRGBFileInfo
    // works once this constructor has finished.
    redInfoViewer = new rgbFileInfoViewer("red", 200); 
    infoMenu.add(makeAJMenuItem("red file info"));
    greenInfoViewer = new rgbFileInfoViewer("green", 300);
    infoMenu.add(makeAJMenuItem("green file info"));
    blueInfoViewer = new rgbFileInfoViewer("blue", 400);
    infoMenu.add(makeAJMenuItem("blue file info"));
  }
  //_________________________________________________________________________
  public void actionPerformed(ActionEvent event){
    // Only items the constructor added can fire, so the console, viewer and loader branches are
    // reached only when those objects exist.
    String arg = event.getActionCommand();
    if (arg.equals("Console")){
      console.setVisible(true);
    }
    if (arg.equals("Copying Notice")){
      copyNote.setVisible(true);
    }
    if (arg.equals("Instructions")){
      infoViewer.setVisible(true);
    }
    if (arg.equals("Parameter Loader")){
      paramLoader.setVisible(true);
    }
    if (arg.equals("red file info")){
      redInfoViewer.setVisible(true);
    }
    if (arg.equals("green file info")){
      greenInfoViewer.setVisible(true);
    }
    if (arg.equals("blue file info")) {
      blueInfoViewer.setVisible(true);
    }
	}
	//_________________________________________________________________________
	public static boolean pageIsParams(String allLinesStr){
	  String endLine, curLine;
    int finalIndex;
    endLine = "\n";
    // finalIndex is location of the last line break; lines after it are not checked
    finalIndex = allLinesStr.lastIndexOf(endLine);
    int bolIndex = 0; // begining of next line
    int eolIndex = 0;
    // Each pass takes the text from bolIndex up to the next line break. For "ab\ncd", finalIndex
    // is 2, the line "ab" is checked, bolIndex becomes 3 and the loop stops, so "cd" is never
    // tested. Text with no line break returns false without checking anything.
    while (bolIndex < finalIndex) {
      eolIndex = allLinesStr.indexOf(endLine, bolIndex);
      curLine = allLinesStr.substring(bolIndex, eolIndex);
      if (curLine.startsWith(appParamID)) return true;
      bolIndex = eolIndex +1;
    }
    return false;
	}
	//_________________________________________________________________________
	public static boolean pageIsParams(File paramFile){
	  // A missing or unreadable file prints its path and returns false rather than throwing.
	  if ((!paramFile.exists()) || (!paramFile.canRead())){
	      System.out.println("Can't find or access " + paramFile.getAbsolutePath() + " ... check the file path and name");
	      return false;
	  }else{
	    // Try-with-resources closes both readers on every exit, including the early return of
	    // true.
	    try (FileReader fileR = new FileReader(paramFile);
	         BufferedReader in = new BufferedReader(fileR)) {
	      String curLine = in.readLine();
	      while (curLine != null) {
	        // Unlike the string overload, this reads every line, including a last line that has no
	        // line break.
	        if (curLine.startsWith(appParamID)) return true;
	        curLine = in.readLine();
	      }  
	    }catch (IOException ioe) {
	      // A read failure is reported and treated as not being a parameter page.
	      System.out.println("An error trying to check parameter file");
	    }
	    return false;
	  }
	}
	//_________________________________________________________________________
	public static void loadParams(String paramString){
	// intentionally does nothing
	}
	//_________________________________________________________________________
  public static String getKeyLine(){
    // Returns the same marker that the pageIsParams checks use.
    return appParamID;
  }
	//_________________________________________________________________________
  public static void setConsoleVisible(boolean vis){
    // The null check matters because the console exists only if the constructor received consoleOn
    // as true.
    if (console != null) console.setVisible(vis);
  }
	//_________________________________________________________________________
  
} // end Info
