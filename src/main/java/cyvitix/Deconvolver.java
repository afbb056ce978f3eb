/*
 * Runs an iterative deconvolution of one colour channel of a Bio-Rad stack and gives it a Swing
 * control window. Client workers ask getListOfSectionsToDeconvolve for batches of sections and
 * return results through recordLightLeakedFromSection. A background thread in run() polls
 * MasterSwitchState; once every section in start..stop has returned, it subtracts the leaked
 * light, writes a stack file for that pass, and decides whether to start another pass. Per-section
 * status lives in ifDeconCalculationDone. The LeakedLight objects are kept in a bounded RAM set
 * that evicts the oldest section and backs it with disk cache files. A channel must be picked
 * (setNewChannel) before anything else, because that call sizes every per-section array.
 */
package cyvitix;

import java.awt.FileDialog;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Runnable supplies the polling state loop, ActionListener receives every button and field command
 * by its label text, and windowClosing only hides the frame, so closing the window does not stop a
 * running series.
 */
class Deconvolver extends JFrame implements Runnable,ActionListener,WindowListener {

  DeconvolverPSF DPSF;
  /**
   * An entry is non-null only while that section is held in RAM; loadSection fills it,
   * emptyASection clears it, and every other method that touches a section calls loadSection
   * first.
   */
  LeakedLight [] theSections;  // could change length of this array at run time
  /**
   * Per-section status within start..stop: 0 unassigned, 1 handed to a client and awaiting its
   * leaksum, 2 leaksum received, 3 rescaled copy written to the disk cache; isSectionDoneQ counts
   * both 2 and 3 as done.
   */
  int [] ifDeconCalculationDone; // could change length of this array at run time
  /**
   * Set to -1 by markAllSectionsUnassigned and to the current time by markThisSectionAssigned; it
   * is read only while the status is 1.
   */
  long [] assignmentTimes; // unix time (seconds) each section was assigned to sucker[]
  /**
   * A section still at status 1 after this many seconds is handed out again, but only once no
   * section is left unassigned.
   */
  static final int maxSecs2WaitBeforeReassigning = 240; // reassign if sectn delayed this long
  LightSuckerClientInterface LSCI=null;
  DeconvolutionStatusDisplay DSD=null;
  RandomAccessFile logfile=null;

  ShowDeconSectionStatus SDSS=null;

  int numSuckers=0;
  int maxNumberOfSuckers=24;
  /**
   * Fixed at 24 slots; activateAnotherSucker adds nothing once numSuckers reaches the cap, and
   * replacement clients take new slots rather than reusing nulled ones.
   */
  LightSuckerClient [] suckers=new LightSuckerClient[maxNumberOfSuckers];
  /**
   * True only when writeSectToDisk reported success; loadSection also treats an existing file of
   * the section's cache name as a cached copy.
   */
  boolean [] isSectionCachedOnDisk; // could change length of this array at run time

  /**
   * Brightness fraction computed from each returned leaksum; -1 marks sections with no result yet
   * in the current pass, and the subtraction step averages the range's entries.
   */
  double[] SubfacForSubtraction; // could change length of this array at run time
  /**
   * Starts very large so the error of the first pass counts as not increasing, which moves trend
   * down rather than up.
   */
  double lastRootMeanSquaredErrorPerpix=7.777777E06;
  /**
   * Negative or zero counts consecutive passes whose error did not rise, positive counts
   * consecutive rises; run() ends the series once it exceeds 2.
   */
  int trend=0; // trend in rootMeanSquaredError

  ShowPicJPanel picJPanel=null;
  BioradFile theStack;
  showDeconJFrame pictureDisplay=null;
  RandomAccessFile IterationErrorLogFIle=null;
  int rgbchan=0;
  boolean ifChanPicked=false;
  String [] sectionFIleNames; // could change length of this array at run time
  int sectsInStack;
  int stackWidth,stackHeight; // pixel dimensions of pics in the stack
  double dxy=.1,dz=.1; // pixel spacings taken from the stack
  int nicesleep=10;

  String fileDirectory="/tmp/"; // directory for the temporary section cache files
  String filePrefix;
  /**
   * Placeholder until setNewChannel sets it to 8 bytes per pixel, for two float rasters per
   * section.
   */
  int bytesPerLeLiSect = 8000000;
  int megabytesForSectionStack=90;
  /**
   * Recomputed on each loadSection from the MB field and bytesPerLeLiSect, so the field can be
   * changed during a run.
   */
  int maxSectionsInRam=18;
  /**
   * Rolling text for report2: each new message is put in front and the result is cut to 164
   * characters.
   */
  String rep2string="                                                                                                 ";
  boolean ifPaused=false;
  int nomwidth=340,nomheight=360;
  int numIterations=24;
  int showSection=1,iterationsDone=0;
  JTextField mainParameterField,numIterationsField,startSectionField,stopSectionField;
  JTextField report1Field,report2Field;
  JTextField showSectionField,showSectionScaleField,lowpassWeightField,
             clientSectionAssignmentCountField,saturatedDisplayPixelsField,
             noGlowField,stackSizeField;
  JButton sepukuButton,origSectColorButton,deconSectionColorButton,lowpassButton,
          pauseButton,upsideDownButton,
          writeBioradStackButton,whichStackButton,chanButton;
  boolean ifLowpassFilter=true;
  int origSectColor=0;
  int deconSectionColor=1;
  double mainParameter=0.1
                       , showSectionScale=1.0
                       , lowpassWeight=0.002
                       , noglow=1.0
                     ;
  int sectBeingDeconvolved=77777,
      startSection=0,
      stopSection=6,
      clientSectionAssignmentCount=4; // hand out tasks in groups of 4

  boolean deconvolutionsInProgress=false;
  Thread deconThread=null;
  double masterRescaleFactor;

  // state of the run() loop: 0=nothing happening, 1=waiting for all leaksums from the suckers,
  // 2 starts the subtraction (3 while it runs), 4 starts writing the stack (5 while it runs),
  // 6 decides about another iteration, 77=finished.
  private int MasterSwitchState=0;

// ============================================================
public Deconvolver(DeconvolverPSF DP,ShowPicJPanel PJP) {

  super("deconvolve some channel");
  picJPanel=PJP;
  DPSF=DP;
  WidgetMaker wmk=new WidgetMaker(this);

  // The loop thread starts before any widget exists; it only logs in state 0 and touches no widget
  // field until a series is started from a button.
  start();
  ifChanPicked=false;

  getContentPane().setLayout(new GridLayout(0,1)) ;
  setSize(nomwidth,nomheight);

  // The label names the channel currently selected; each press moves rgbchan and the label on to
  // the next of red, green and blue.
  chanButton=wmk.makeAJButton("red channel deconvolution") ;
  whichStackButton=wmk.makeAJButton("push after picking channel ->") ;
  JPanel chanPan=new JPanel() ;
  chanPan.setLayout(new GridLayout(1,2)) ;
  chanPan.add(whichStackButton) ;
  chanPan.add(chanButton) ;
  getContentPane().add(chanPan) ;

  JPanel aPanel=new JPanel() ;
  aPanel.setLayout(new GridLayout(0,2)) ;
  aPanel.add(wmk.makeAJLabel("per-iteration removal fraction->")) ;
  // trunc gives four decimals, so 0.1 shows as "0.1000".
  mainParameterField=wmk.makeAJTextField(""+trunc(mainParameter), 20);
  aPanel.add(mainParameterField) ;
  getContentPane().add(aPanel) ;

  JPanel nPanel=new JPanel() ;
  nPanel.setLayout(new GridLayout(0,2)) ;
  nPanel.add(wmk.makeAJLabel("#sects/decon client task->")) ;
  clientSectionAssignmentCountField=wmk.makeAJTextField(""+clientSectionAssignmentCount, 20);
  nPanel.add(clientSectionAssignmentCountField) ;
  getContentPane().add(nPanel) ;

  JPanel aaPanel=new JPanel() ;
  aaPanel.setLayout(new GridLayout(0,2)) ;
  aaPanel.add(wmk.makeAJLabel("# of iterations to go")) ;
  numIterationsField=wmk.makeAJTextField(""+numIterations, 20);
  aaPanel.add(numIterationsField) ;
  getContentPane().add(aaPanel) ;


  JPanel aqPanel=new JPanel() ;
  aqPanel.setLayout(new GridLayout(0,2)) ;
  aqPanel.add(wmk.makeAJLabel("MB allocation for stack->")) ;
  stackSizeField=wmk.makeAJTextField(""+megabytesForSectionStack, 10);
  aqPanel.add(stackSizeField) ;
  getContentPane().add(aqPanel) ;




  JPanel sPanel=new JPanel() ;
  sPanel.setLayout(new GridLayout(0,2)) ;
  sPanel.add(wmk.makeAJButton("start another decon client")) ;
  pauseButton=wmk.makeAJButton("pause") ;
  sPanel.add(pauseButton) ;
  getContentPane().add(sPanel) ;

  JPanel gPanel=new JPanel() ;
  gPanel.setLayout(new GridLayout(0,2)) ;
  gPanel.add(wmk.makeAJButton("show previous section")) ;
  gPanel.add(wmk.makeAJButton("show all PSF sections")) ;
  getContentPane().add(gPanel) ;

  JPanel bPanel=new JPanel() ;
  bPanel.setLayout(new GridLayout(0,2)) ;
  bPanel.add(wmk.makeAJButton("show section ->")) ;
  showSectionField=wmk.makeAJTextField(""+showSection, 20);
  bPanel.add(showSectionField) ;
  getContentPane().add(bPanel) ;

  JPanel tPanel=new JPanel() ;
  tPanel.setLayout(new GridLayout(0,2)) ;
  tPanel.add(wmk.makeAJButton("show next section")) ;
  saturatedDisplayPixelsField=wmk.makeAJTextField("",25);
  tPanel.add(saturatedDisplayPixelsField) ;
  getContentPane().add(tPanel) ;

  JPanel colPanel=new JPanel() ;
  // Command strings in this row differ from the decon-colour row (" red", "qreen", " blue", "
  // gray" against "red", "green", "blue", "gray"), so actionPerformed can tell which row was
  // pressed.
  colPanel.setLayout(new GridLayout(1,5)) ;
  colPanel.add(wmk.makeAJButton(" red")) ;
  colPanel.add(wmk.makeAJButton("qreen")) ;
  colPanel.add(wmk.makeAJButton(" blue")) ;
  colPanel.add(wmk.makeAJButton(" gray")) ;
  colPanel.add(wmk.makeAJButton("invis")) ;

  JPanel ggPanel=new JPanel() ;
  ggPanel.setLayout(new GridLayout(0,2)) ;
  origSectColorButton=wmk.makeAJButton("red orig section, or->");
  ggPanel.add(origSectColorButton) ;
  ggPanel.add(colPanel) ;
  getContentPane().add(ggPanel) ;

  JPanel coldPanel=new JPanel() ;
  // The "rgbg" button has no matching branch in actionPerformed, so pressing it only runs the
  // common prelude there.
  coldPanel.setLayout(new GridLayout(1,5)) ;
  coldPanel.add(wmk.makeAJButton("red")) ;
  coldPanel.add(wmk.makeAJButton("green")) ;
  coldPanel.add(wmk.makeAJButton("blue")) ;
  coldPanel.add(wmk.makeAJButton("gray")) ;
  coldPanel.add(wmk.makeAJButton("rgbg")) ;

  JPanel gggPanel=new JPanel() ;
  gggPanel.setLayout(new GridLayout(0,2)) ;
  deconSectionColorButton=wmk.makeAJButton("green decon section, or-> ") ;
  gggPanel.add(deconSectionColorButton) ;
  gggPanel.add(coldPanel) ;
  getContentPane().add(gggPanel) ;

  JPanel bbPanel=new JPanel() ;
  bbPanel.setLayout(new GridLayout(0,2)) ;
  bbPanel.add(wmk.makeAJLabel("showSectionScaleFactor=")) ;
  showSectionScaleField=wmk.makeAJTextField(""+trunc(showSectionScale), 20);
  bbPanel.add(showSectionScaleField) ;
  getContentPane().add(bbPanel) ;

  JPanel zzPanel=new JPanel() ;
  zzPanel.setLayout(new GridLayout(0,2)) ;
  lowpassButton=wmk.makeAJButton("lowpass neighbor weight=") ;
  zzPanel.add(lowpassButton) ;
  lowpassWeightField=wmk.makeAJTextField(""+lowpassWeight,20) ;
  zzPanel.add(lowpassWeightField) ;
  getContentPane().add(zzPanel) ;

  JPanel rPanel=new JPanel() ;
  rPanel.setLayout(new GridLayout(0,4)) ;
  rPanel.add(wmk.makeAJButton("nicer")) ;
  rPanel.add(wmk.makeAJButton("less nice")) ;
  rPanel.add(wmk.makeAJLabel(" noglow->")) ;
  noGlowField=wmk.makeAJTextField(""+noglow, 10);
  rPanel.add(noGlowField) ;
  getContentPane().add(rPanel) ;

  JPanel cPanel=new JPanel() ;
  cPanel.setLayout(new GridLayout(0,4)) ;
  cPanel.add(wmk.makeAJLabel("startSection=")) ;
  startSectionField=wmk.makeAJTextField(""+startSection, 10);
  cPanel.add(startSectionField) ;
  cPanel.add(wmk.makeAJLabel("stopSection=")) ;
  stopSectionField=wmk.makeAJTextField(""+stopSection, 10);
  cPanel.add(stopSectionField) ;
  getContentPane().add(cPanel) ;

  getContentPane().add(wmk.makeAJButton("deconvolve start->stop sections")) ;
  getContentPane().add(wmk.makeAJButton("tell status of sections now in memory")) ;
  getContentPane().add(wmk.makeAJButton("stop series of deconvolutions")) ;
  sepukuButton=wmk.makeAJButton("terminate this deconvolution") ;
  upsideDownButton=wmk.makeAJButton("use PSF cones right side up (toggle)") ;
  writeBioradStackButton=wmk.makeAJButton("Write deconvolved sections to Bio-Rad pic file") ;
  getContentPane().add(upsideDownButton);
  getContentPane().add(sepukuButton) ;
  getContentPane().add(writeBioradStackButton) ;

  report1Field=wmk.makeAJTextField("watch this space",80) ;
  getContentPane().add(report1Field) ;
  report2Field=wmk.makeAJTextField("watch this space also",165) ;
  getContentPane().add(report2Field) ;

  wmk=null;


}
// ============================================================
private synchronized int getNumIterationsLeft() {
  // Synchronized so the loop thread sees the count that run() decrements and that the stop button
  // zeroes.
  return numIterations;
}
// ============================================================
private long timeNow() {
   // Whole seconds since the epoch, the unit maxSecs2WaitBeforeReassigning and timeSinceAssignment
   // use.
   return new Date().getTime() / 1000 ;
}
// ============================================================
private synchronized void markAllSectionsUnassigned() {

  // Only the current start..stop range is reset; entries outside it keep whatever they held
  // before.
  for ( int i=startSection;i<=stopSection;i++) {
    ifDeconCalculationDone[i] = 0;
    assignmentTimes[i] = -1;
  }
}
// ============================================================
// return -1 if not yet assigned OR done
private synchronized int timeSinceAssignment( int sect ) {
  // Unassigned (0) and finished (2, 3) sections both give -1, so they can never be picked as lost.
  if ( ifDeconCalculationDone[sect] != 1 ) return -1; // awaiting completion

  return (int)(timeNow() - assignmentTimes[sect]);
}
// ============================================================
// return -1 if all sects are done or in progress, or else return a specific section number in progress
private synchronized int assignedButLostSection( int tolerableDelay ) {
  int since = -1,
      sectlost = -1 ;

  // Keeps the section that has waited longest, and on a tie the lower-numbered one because the
  // test is strictly greater.
  for ( int i=startSection;i<=stopSection;i++) {
     if ( timeSinceAssignment(i) > since ) {
       sectlost = i;
       since = timeSinceAssignment(i);
     }
  }
  // With a delay of 240, a section assigned 300 s ago gives since=300 and is returned; one
  // assigned 100 s ago gives -1. The inner test also rules out the case where a negative delay is
  // passed and nothing waits.
  if ( since > tolerableDelay ) {
    if ( since > 0 ) {
      return sectlost;
    }
  }

  return -1;
}
// ============================================================
private synchronized void markThisSectionAssigned( int k) {
  // status == 1 means the leaksum has NOT yet been computed (or recieved from another client)
  ifDeconCalculationDone[k] = 1;
  // The timestamp is refreshed on each call, so a reassigned lost section gets a full new waiting
  // period.
  assignmentTimes[k] = timeNow();
  return;
}
// ============================================================
private synchronized void markThisSectionDone( int k) {
  // status == 2 means the leaksum WAS received from a client
  ifDeconCalculationDone[k] = 2;
  return;
}
// ============================================================
private synchronized void markThisSectionCached( int k) {
  // status == 3 means the rescaled section was written to its disk cache
  ifDeconCalculationDone[k] = 3;
  return;
}
// ============================================================
private synchronized boolean isSectionDoneQ( int k ) {
  // A section whose rescaled copy was cached (3) still counts as done, so a late duplicate result
  // for it is ignored.
  if ( ifDeconCalculationDone[k] >= 2 ) {
    return true;
  }
  return false;
}
// ============================================================
private synchronized String stringList( int [] list ) { // trickily returns "" instead of null
  // A null list gives ""; {4, 3, 4} gives "4, 3, 4, " with a trailing separator.
  String stg="";
  if ( list == null ) return stg;
  for ( int i=0;i<list.length;i++) {
    stg +=( list[i] + ", " );
  }
  return stg;
}
// =========================================================
private synchronized int [] sectionssAwaitingCompletion() {

    int imany=0;
    // temp is sized for the whole range, and the matches are then copied into an array of exactly
    // imany entries.
    int [] retn,temp = new int [ stopSection -startSection +1 ];
    for ( int i=startSection;i<=stopSection;i++) {
      if ( ifDeconCalculationDone[i] == 1 ) {
        temp[imany] = i;
        imany++;
      }
    }

    // Returns null rather than an empty array when nothing is at status 1, and callers test for
    // null.
    if ( imany <= 0 ) {
      talk( "sectionssAwaitingCompletion() returns null because all the sections have had their leaksum arrays computed" );
      logtalk( "sectionssAwaitingCompletion() returns null because all the sections have had their leaksum arrays computed" );
      return null;
    } else {
      retn = new int [imany];
      for ( int i=0;i<imany;i++) retn[i] = temp[i];
      logtalk( "sectionsAwaitingCompletion() returns "+stringList(retn) );
      return retn;
    }
  }
  // ===========================================================
  private synchronized int [] sectionsFinishedButNotCached() {

      int imany=0;
      // Same scan as sectionssAwaitingCompletion, but for status 2, which is leaksum received and
      // not yet rescaled and cached.
      int [] retn,temp = new int [ stopSection -startSection +1 ];

      for ( int i=startSection;i<=stopSection;i++) {
        if ( ifDeconCalculationDone[i] == 2 ) {
          temp[imany] = i;
          imany++;
        }
      }

      if ( imany <= 0 ) return null;

      retn = new int [imany];
      for ( int i=0;i<imany;i++) retn[i] = temp[i];
      logtalk( "sectionsFinishedButNotCached() returns "+stringList(retn) );

      return retn;
    }
  // ===========================================================
  private synchronized int [] unassignedSections() {

      int imany=0;
      // Lists status-0 sections in ascending order, so getListOfSectionsToDeconvolve hands out the
      // lowest numbers first.
      int [] retn,temp = new int [ stopSection -startSection +1 ];

      for ( int i=startSection;i<=stopSection;i++) {
        if ( ifDeconCalculationDone[i] == 0 ) {
          temp[imany] = i;
          imany++;
        }
      }

      if ( imany <= 0 ) return null;

      retn = new int [imany];
      for ( int i=0;i<imany;i++) retn[i] = temp[i];
      logtalk( "unassignedSections() returns "+stringList(retn) );

      return retn;
  }
// =========================================================
  public synchronized boolean areDeconvolutionsInProgress() {

    // True only while a series is flagged and at least one section still waits for a client; once
    // every section has returned, this is false even though the series has not finished.
    if ( ! deconvolutionsInProgress ) return false;
    if ( sectionssAwaitingCompletion() != null ) return true;

    talk( "areDeconvolutionsInProgress() just plain returns false" );
    return false;

  }

  // ============main sequence===========================================

  private synchronized void startDeconvolutionSequence() {

    int i;
    talk("startDeconvolutionSequence() reads text fields");
    // Runs at the start of every pass, so edits to the fields made between passes take effect on
    // the next pass, except start and stop, which are locked while sections are outstanding.
    readTextFields();
    String stg="do all sections from number "+startSection+" to number "+stopSection;
    talk(stg);
    report1( stg );

    for ( i=startSection;i<=stopSection;i++ ) {
      // Each section in range starts the pass with no received fraction;
      // recordLightLeakedFromSection fills the entry in.
      SubfacForSubtraction[i] = -1.0;
    }
    talk("startDeconvolutionSequence() calls markAllSectionsUnassigned()");
     markAllSectionsUnassigned();

     sectBeingDeconvolved=startSection-1;
     // A series needs at least one client, so the first one is made here if none exist. Game over
     // (state 77) ends the loop thread and the clients, so a new series starts them again.
     if ( ! deconThread.isAlive() ) { deconThread=null; start(); }
     if ( MasterSwitchState == 77 ) numSuckers=0;
     // State 1 goes first: a client started while the state is still 77 ends itself at once.
     talk("startDeconvolutionSequence() seets MasterSwitchState=1");
     MasterSwitchState=1;
     // activateAnotherSucker also creates the shared client interface on first use.
     if ( numSuckers <= 0 ) activateAnotherSucker();

     // The PSF orientation is read once here and the toggle button's text is replaced; the toggle
     // branch in actionPerformed matches only its two "(toggle)" labels, so pressing the button
     // after this point changes nothing.
     if ( DPSF.ifUsingConesUpsideDown() ) {
       upsideDownButton.setText("using PSF cones upside down (cannot change)");
     } else {
       upsideDownButton.setText("using PSF cones right side up (cannot change)");
     }

     // Set last, after the statuses are reset and the state is 1, so areDeconvolutionsInProgress
     // does not report a series whose sections are still from the last pass.
     deconvolutionsInProgress=true;
  }
// =========================================================
  // return a null list (meaning nothing to do),
  // or a list composed of at least 1 element (list.length>=2)
  // The first element list[0] is the number of unsigned sections
  // to do at once, perhaps this number is = clientSectionAssignmentCount
  public synchronized int [] getListOfSectionsToDeconvolve() {

    int i;

    // Clients get no work outside state 1, including during subtraction (3) and file writing (5).
    if ( MasterSwitchState != 1 ) return null;

    if ( ! deconvolutionsInProgress ) {
        logtalk("getListOfSectionsToDeconvolve() returns null because deconvolutionsInProgress==false");
        return null;
    }

      // Fresh work is preferred; a stalled section is handed out again only once every section has
      // been assigned at least once.
      int [] retn,list=unassignedSections();
      if ( list == null ) {
        int lostSect = assignedButLostSection( maxSecs2WaitBeforeReassigning );
        if ( lostSect < 0 ) {
          logtalk("getListOfSectionsToDeconvolve() returns null because list == null and lostSect < 0");
          return null;
        }
        // A reassignment is always a batch of one: {1, lostSect}.
        retn = new int[2];
        retn[0] = 1;
        retn[1] = lostSect;
        markThisSectionAssigned(lostSect);
        return retn;
      }
      int itask = clientSectionAssignmentCount;
      // With unassigned {3,4,5,6,7,8} and a count of 4, itask stays 4 and the result is
      // {4,3,4,5,6}; with only {7,8} left it is {2,7,8}.
      if ( list.length < itask ) itask = list.length;
  // return a list composed of at least 1 element (list.length>=2)
  // The first element list[0] is the number of unsigned sections
  // to do at once.

      retn = new int[ itask+1 ];
      for ( i=0;i<itask;i++ ) {
        retn[i+1] = list[i];
        // Each section is marked at the moment it is handed out, so a second client asking at once
        // gets the following sections.
        markThisSectionAssigned(list[i]);
      }
      retn[0] =itask;

      String stg="getListOfSectionsToDeconvolve() returns list: "+stringList(retn);
      report1( stg );
      logtalk( stg );

      return retn;
  }

  // ==========================================================
  private synchronized void sectionsGetOlder() {
    // Guard for calls made before a channel was picked, when the array does not exist yet.
    if (theSections == null) { // section theSections[i] is null only if it is NOT loaded into RAM
        return;
    }
    for (int i=0;i<sectsInStack;i++) {
      if (theSections[i] != null) {
        // Every section in RAM is aged on each call; the section being used is then reset to 0, so
        // the largest age marks the one unused for the most calls.
        theSections[i].age(true);
      }
    }
  }

  // ===========================================================
  private synchronized void emptyOldestSection() {
    int  oldestAge=0,ioldest=-1;

    // Keeps the strictly largest age; sections tied with the current oldest keep the lower index.
    for ( int i=0;i<sectsInStack;i++) {
       if ( theSections[i]!=null ) {
         if ( theSections[i].age(false) > oldestAge ) {
            oldestAge=theSections[i].age(false);
            ioldest=i;
         }
       }
    }

    emptyASection( ioldest );
    String sttg="oldest section "+ioldest+" of age "+oldestAge+" emptied";
    logtalk(sttg);
    report1(sttg);
    // The sections left in RAM are aged again after the eviction.
    sectionsGetOlder();
  }

  // ==========================================================
  private synchronized void emptyASection( int z ) {
    // sepuku on the section runs before the slot is nulled; its data is not written here, so
    // anything not cached earlier is reread from the source on the next load.
    theSections[z].sepuku();
    theSections[z] = null;
  }

  // =========================================================
  private synchronized void loadSection( int z) {

    sectionsGetOlder();

    // Already in RAM: it is only marked as most recently used.
    if ( theSections[z] != null ) {
      theSections[z].resetAge(0);
      return;
    }

    megabytesForSectionStack = (int)(Double.valueOf( stackSizeField.getText() ).doubleValue());

    // With 90 MB and a 512x512 stack, 8*512*512 = 2,097,152 bytes per section gives 90e6/2097152 =
    // 42.9, truncated to 42; with the default 8,000,000 bytes it gives 11.
    maxSectionsInRam = (int)(1.0E06*megabytesForSectionStack/bytesPerLeLiSect);

    // Evicts until there is room for one more, so a smaller MB value typed during a run shrinks
    // the RAM set on the next load.
    while( countSectionsInRam() >= maxSectionsInRam ) {
      emptyOldestSection();
    }

    // Reads raw data from the Bio-Rad stack only when neither the cache flag nor a file of the
    // cache name exists; a cache file left over from a previous run with the same prefix is loaded
    // instead.
    if ( ( ! isSectionCachedOnDisk[z] ) && ( ! ifFileExists( sectionFIleNames[z] ) ) ) {
      String stg="loadSection("+z+") loads that section from the Bio-rad pic file";
      logtalk(stg);
      report1(stg);
        theSections[z] = new LeakedLight( stackWidth,stackHeight,z,rgbchan,mainParameter,
                                          theStack.readBioradFloatRaster(z) );
    } else {
      String stg="loadSection("+z+") from disk file = "+sectionFIleNames[z];
      logtalk(stg);
      report1(stg);
        theSections[z] = new LeakedLight( sectionFIleNames[z], mainParameter );
    }

  }

  // ==========================================================
  private synchronized int countSectionsInRam() {
    int sectionsInRam=0;
    for ( int i=0; i < sectsInStack; i++ ) {
      if ( theSections[i]!=null ) {
        sectionsInRam++;
      }
    }
    return sectionsInRam;
  }


  // ==========================================================
  public synchronized void recordLightLeakedFromSection( int deconSectNum
                                        , float [] leaksum, int deconSectStatus ) {

    // leaksum[] is a blurred "flat-field" that, once subtracted, will represent
    // the dark matter.
    if ( isSectionDoneQ( deconSectNum ) ) {
        // Two clients can return the same section when a stalled one was reassigned; the first
        // result wins and later ones are dropped.
        logtalk("recordLightLeakedFromSection() gets call to record leaksum array for section "+deconSectNum);
        logtalk("but this section already had its leaksum array returned (by some other decon");
        logtalk("client.  So, do nothing.");
        return ;
    }

    // The section must be in RAM before acceptLeaksum can store the array in it.
    loadSection(deconSectNum);
    theSections[deconSectNum].acceptLeaksum( leaksum, deconSectStatus );

    // If acceptLeaksum throws, the status stays 1 and the section is handed out again once the
    // reassignment delay passes.
    markThisSectionDone( deconSectNum ); // do AFTER acceptLeaksum
      theSections[deconSectNum].status = 2;
      theSections[deconSectNum].mainParameter = mainParameter;
      // SubfacForSubtractionFraction is a brightness scaling factor used this next coming iteration.

      double SubfacForSubtractionFraction = theSections[deconSectNum].getSubfacForSubtractionFraction( mainParameter );
      // The fraction comes from the section's new leaksum and mainParameter; the subtraction pass
      // uses the average of these over the range, not each section's own value.
      talk( "Deconvolver.recordLightLeakedFromSection:  fac = "
            + SubfacForSubtractionFraction
            + " in recordLightLeakedFromSection() for section " + deconSectNum );
      theSections[deconSectNum].SubfacForSubtractionFraction = SubfacForSubtractionFraction;
      // Kept both in the section object and in the array, so the average can be taken without
      // loading every section into RAM.
      SubfacForSubtraction[deconSectNum] = SubfacForSubtractionFraction ;

      // Written to the cache file so that a later loadSection of this section after eviction reads
      // this state from disk rather than the raw stack.
      cacheSectionOnDisk( deconSectNum );
    return ;
  }
  // ===========================================================
  public synchronized void DSDreport( String message, String uniqueTag ) {

    // The first report creates the display. When report returns false, meaning no slot exists for
    // the tag, a new display is built from the tag, the message and the previous display.
    if (DSD == null) {
      DSD = new DeconvolutionStatusDisplay(uniqueTag, message);
    } else  if (! DSD.report(uniqueTag, message)) { // no existing slot for this tag
        DSD = new DeconvolutionStatusDisplay(uniqueTag, message, DSD);
    }
  }
  // ===========================================================

  private synchronized void writeDeconvolvedSectionsTo8bitBioradPicStack(int itr8, double rescaleFactor) {

    long manybytes=0;
    // Depth above 8 bits makes a 16-bit file: 2 bytes per pixel per section, so a 262144-pixel
    // section takes 524288 bytes.
    boolean if16bit = ( theStack.pixel_bit_depth > 8 ) ;
    int nbytespersect = ( if16bit ? (2*theStack.width_height) : theStack.width_height );
    String stackName;
    // A pass number gives a per-pass file such as prefix_3itr8_Stack.pic; -1, from the write
    // button, gives prefixStack.pic, which is overwritten each time.
    if ( itr8 >= 0 ) {
      stackName = filePrefix+"_"+itr8+"itr8_Stack.pic";
    } else {
      stackName = filePrefix+"Stack.pic";
    }
    logtalk(" ");
    logtalk(" ");
    logtalk(" ");
    logtalk(" ");
    if ( if16bit ) {
      logtalk(stackName+" will be a 16 bit data stack");
    } else {
      logtalk(stackName+" will be an 8-bit stack");
    }

    RandomAccessFile outpic=null;
    try {
      outpic = new RandomAccessFile(stackName,"rw");
      // The file is truncated before the header is written, so an older and longer file of that
      // name leaves no trailing data.
      outpic.setLength(0);
      outpic.seek(0);
      outpic.write( theStack.header ) ;
      manybytes=theStack.header.length;
      logtalk("The header has "+manybytes+" bytes.");
      logtalk("isValid() = "+theStack.isValid());
    } catch (Exception e) {
      talk("openWritingFile("+stackName+") and/or write the header failed");
      // Failing to open the file or write the header abandons the whole write, closing whatever
      // was opened.
      try { if ( outpic != null ) outpic.close(); } catch (IOException ce) { }
      return;
    }

    byte [] thebyteraster;
    // Every section of the stack is written: deconvolved data inside start..stop, raw bytes copied
    // from the input outside it, so the output has the same section count as the input.
    for ( int k=0;k<theStack.num_pics;k++ ) {

      if ( k >= startSection && k <= stopSection ) {
        logtalk( "HERE COMES DECONVOLVED SECTION "+k );
        loadSection(k);
         // Only calls from the loop pass a positive factor; the section is scaled in place and
         // recached, and status 3 is set, so every output file also carries the rescaling forward
         // into the next pass.
         if ( rescaleFactor > 0 ) {
             theSections[k].scaleSection(rescaleFactor);
             cacheSectionOnDisk(theSections[k].secnum);
             sectionsGetOlder();
             theSections[k].resetAge(0);
             markThisSectionCached(k);
         }
         // The rasters are built with showSectionScale, so the display scale field also scales the
         // values written to the file.
         thebyteraster = ( if16bit ? theSections[k].getDoubleByteRaster( showSectionScale )
                                   : theSections[k].getByteRaster( showSectionScale ) ) ;
      } else {
         logtalk( "HERE COMES ORIGINAL, UNPROCESSED SECTION "+k );
         thebyteraster = theStack.readBioradRawByteRaster(k);
      }

      try {
        // A short pause per section before each write.
        Thread.sleep(30);
      } catch (InterruptedException e) { }

      if ( thebyteraster != null ) {
         logtalk("section "+k+" is a "+thebyteraster.length+" byte raster");
        try {
          // Each section is written at header length plus k section sizes, so its position does
          // not depend on earlier writes succeeding.
          outpic.seek(nbytespersect * k + theStack.header.length);
          outpic.write( thebyteraster ) ;
          manybytes += thebyteraster.length;
        } catch(IOException e) {
            logtalk( "Failure to write section "+k+" to biorad-format pic file." );
          try { outpic.close(); } catch (IOException ce) { }
          return;
        }
        logtalk("Wrote section "+k+" with "+theStack.pixel_bit_depth+"-bit data");
      } else {
		  logtalk("thebyteraster for section "+k+" was null");
	  }
    }

    // The trailer is written after the last section slot, with the input's section count.
    theStack.writeTrailer(outpic,theStack.num_pics);
    logtalk("The bio-rad file has about "+manybytes+" bytes");

    try {
      outpic.close();
    } catch(IOException exc) {
        logtalk("Trouble closing file:"+exc);
    }
    if ( if16bit ) {
      logtalk(stackName+" will be 16 bit data stack");
    } else {
      logtalk(stackName+" will be an 8-bit stack");
    }
  }
  // ========================================================
  // ramps from 0.1 at the ends of the start..stop range up to 1.0 a PSF half-depth inside
  private synchronized double weightFunction( int k ) {

    // Example: 4 sections up and 4 down give wings=4; in range 0..20, k=2 gives ramps 0.5 and 4.5,
    // min 0.5, weight 0.1+0.9*0.5=0.55; k=0 gives 0.1; k=10 gives 2.5, capped to 1.0.
    double
      wings = 0.5*(DPSF.nSectsUp + DPSF.nSectsDown),
      upramp = (k- startSection)/wings,
      downramp = (stopSection - k)/wings;

    if ( upramp > downramp ) upramp = downramp;
    if ( upramp >= 1.0 ) return 1.0;

    return ( 0.1 + 0.9* upramp );
  }

  // =====the key iteration routine here===================================
  private synchronized double actuallySubtractLightFromAllDeconvolvedSections() {
    /* This downloads the leaksum from each original section and computes the
    * rms pixel error for this, the most recent run of iterations.
    * boostFac is the best guess for the multiplicative constant that should multiply the
    * fl values just written into the .pic file.
    */
    int k;
    double AA=0,BB=0,CC=0,boostFac=0, avgDarkMatterFrac,boostDenom=0;
    int navg=0;
    double SubfacForSubtractionFraction = 0.0;
    double uk;

    logtalk( "******************Start in actuallySubtractLightFromAllDeconvolvedSections()" );

    // State 2 is entered only from state 1 after every section in range reached status 2 or 3, so
    // navg normally equals the range length here.
    for ( k=startSection;k<=stopSection;k++ ) {
       // there should be no null sections or invisible sections.
       if ( isSectionDoneQ(k) ) {
         SubfacForSubtractionFraction += SubfacForSubtraction[k];
         navg++;
       } else {
         logtalk("Something is terribly wrong. actuallySubtractLightFromAllDeconvolvedSections() finds" );
         logtalk("isSectionDoneQ"+k+") = " + isSectionDoneQ(k) + " when it should be == true" );
       }
    }
    SubfacForSubtractionFraction /= navg;

    String stg="The average value (across sections "+startSection+" to "+stopSection
               +") is SubfacForSubtractionFraction = "+SubfacForSubtractionFraction;
    logtalk( stg );
    report1(stg);
    navg=0;

    avgDarkMatterFrac=0.0;
    boostDenom=0;

    logtalk( "******************in actuallySubtractLightFromAllDeconvolvedSections() go through all sections to compute subFrac & scaling coeffs" );

    // One section at a time is loaded, processed, cached and released to the RAM limit, so the
    // whole stack never has to fit in memory.
    for ( k=startSection;k<=stopSection;k++ ) {

      loadSection(k);

      try {
        Thread.sleep(30);
      } catch (InterruptedException e) { }


      uk =  weightFunction(k);

      theSections[k].mainParameter = mainParameter;

      double[] ABC;
      float[] rawSect;
      // Only sections that received a new leaksum this pass (status 2) are processed; status 3
      // afterwards prevents the same leaksum being subtracted twice.
      if ( theSections[k].status == 2 ) {
        // Every section subtracts with the range-wide average fraction, not its own value.
        double darkMatterFrac = theSections[k].subtractLeakedLightFromSection( SubfacForSubtractionFraction );
        avgDarkMatterFrac += darkMatterFrac;
        talk( "darkMatterFrac = " + trunc(darkMatterFrac)
              + " in actuallySubtractLightFromAllDeconvolvedSections() for section " + k );

        // SubfacForSubtractionFraction is a constant over a series of iterations, and across all sections:
        theSections[k].SubfacForSubtractionFraction = SubfacForSubtractionFraction;
        theSections[k].status = 3;
        talk("   actuallySubtractLightFromAllDeconvolvedSections() sets status == 3 for section "+k);
        // Optional smoothing with the neighbour weight, applied after the subtraction and before
        // the error is measured.
        if ( ifLowpassFilter ) theSections[k].lowPassFilter( lowpassWeight );
        // Coefficients compare the processed section against the raw input section, and each is
        // weighted by weightFunction, so sections near the ends of the range count less.
        rawSect =  theStack.readBioradFloatRaster( k );
        ABC = theSections[k].computeErrorContributionCoeffs( rawSect );
           AA += uk*ABC[0];
           BB += uk*ABC[1];
           CC += uk*ABC[2];
           boostFac += uk*ABC[3];
        boostDenom += uk ;

        // The section's own iteration counter, separate from iterationsDone, which counts passes
        // of the whole series.
        int nditer = theSections[k].incrementIterationCounter();
        talk( nditer + " deconvolution iterations done on section " + k );
        // Cached right after processing so the subtracted state survives eviction by the
        // loadSection of the next section.
        cacheSectionOnDisk( theSections[k].secnum );
        sectionsGetOlder();
        theSections[k].resetAge(0);
        navg++;
      } else {
        logtalk("Something is seriously wrong. actuallySubtractLightFromAllDeconvolvedSections() finds" );
        logtalk("for section "+k+", status = "+theSections[k].status+" when it should be == 2");
      }
    }

    // Same count as above, so this is the mean fraction over processed sections.
    avgDarkMatterFrac /= navg;
    String sss="The average value of darkMatterFrac came out to be "+avgDarkMatterFrac ;
    talk(sss);
    report1(sss);

    // Choose the overall brightness scaling factor alpha that minimizes the weighted
    // squared error; AA, BB & CC are the weighted sums from all sections.
    double   alphaOpt = AA/BB,
             leastSquareError = Math.sqrt( ( CC - AA*AA/BB )/ (boostDenom*theStack.width_height) );

    // boostFac becomes the uk-weighted mean of the per-section fourth coefficient and is what this
    // method returns for rescaling; alphaOpt is only reported. leastSquareError is the quadratic
    // CC-2aAA+a*a*BB at its minimum a=AA/BB, divided by total weight times pixels per section,
    // then square-rooted.
    boostFac /= boostDenom ;

    talk("");
    sss="boostFac="+doubleString(boostFac)
             +", alpha= "+ doubleString( alphaOpt )
             +", rootMeanSquaredError/pix="+doubleString( leastSquareError );
    // One status line per pass, keyed by the pass number.
    DSDreport( sss  , "pass "+iterationsDone );
    sss = "Pass "+iterationsDone+": "+ sss;
    talk( sss );
    report1( sss );

    String logfilename;
    // Opened once per series and truncated at opening; run() closes it and nulls it at the end so
    // the next series starts a fresh file.
    if ( IterationErrorLogFIle == null ) {
      logfilename = filePrefix+"IterationLogFile.txt";
      try {
        IterationErrorLogFIle = new RandomAccessFile(logfilename,"rw");
        IterationErrorLogFIle.seek(0);
        IterationErrorLogFIle.setLength(0);
      } catch (Exception e) {
        logtalk("openWritingFile("+logfilename+") failed with this exception "+e);
      }
    }

    writeAString( sss, IterationErrorLogFIle );

    // Starting from trend 0, three rising errors give 1, 2, 3 and end the series at the next check
    // in state 6; a fall after 1 resets it to 0, and consecutive falls make it -1, -2 and so on.
    if ( trend <= 0 ) {
      if ( leastSquareError <= lastRootMeanSquaredErrorPerpix ) {
        trend = trend - 1;
      } else {
        trend = 1;
      }
    } else {
      if ( leastSquareError > lastRootMeanSquaredErrorPerpix ) {
        trend = trend + 1;
      } else {
        trend = 0;
      }
    }
      // Saved for the next pass's comparison; it is not reset between series.
      lastRootMeanSquaredErrorPerpix = leastSquareError;

    writeAString("   this came from AA="+doubleString(AA)+", BB="+doubleString(BB)+", CC= "+doubleString(CC) , IterationErrorLogFIle );
    writeAString("   per-iteration removal fraction = "+(mainParameter) , IterationErrorLogFIle );
    writeAString("   low pass weight = "+lowpassWeight , IterationErrorLogFIle );
    writeAString("   noglow = "+noglow , IterationErrorLogFIle );
    writeAString("  " , IterationErrorLogFIle );

    return boostFac;
  }
  // ================================================
  // from a nice, long floating point number, make a shorter string
  private synchronized String doubleString( double dbl ) {

    // Truncates to four digits after the point: 3.14159265 gives "3.1415"; 2.5 gives "2.5" because
    // the cut stops at the string's end.
    String stg= ""+ dbl;
    int i = stg.indexOf(".");
    if ( i >= 0  ) {
      i += 5 ;
      if ( i > stg.length() ) i = stg.length();
      return  stg.substring( 0 , i );
    } else {
      return  stg;
    }
  }
// =========write a string to a file================================
  private synchronized void writeAString( String stg, RandomAccessFile outf) {
    // One extra byte for the newline appended after the text.
    byte [] buf = new byte[stg.length() + 1  ];

    if ( outf != null ) {
        // This String.getBytes form keeps only the low eight bits of each char.
        stg.getBytes(0 ,stg.length() ,buf ,0 );
        buf[ stg.length() ]=(byte)10; // terminate as a line
        try {
            outf.write(buf);
        } catch (IOException ioex) {
            logtalk("writeAString to file failed: " + ioex );
        }
    }
  }

  // ==========================================================
  public synchronized int[] getSectionParams(int whichSection) {
    // Returns width, height, channel, iteration count, section number and status, in that order,
    // loading the section first if needed.
    sectionsGetOlder();
    loadSection(whichSection);
    int [] retn=new int[6];
        retn[0] = theSections[whichSection].raswidth;
        retn[1] = theSections[whichSection].rasheight;
        retn[2] = theSections[whichSection].rgbchan;
        retn[3] = theSections[whichSection].numDeconvolutionIterations;
        retn[4] = theSections[whichSection].secnum;
        retn[5] = theSections[whichSection].status;
    return retn;
  }

  // ==========================================================
  public synchronized void copyOrigSect(int whichSection,float [] os){ // orig floating pt section
    loadSection(whichSection);

    // The caller's array must hold at least npix floats; the values are copied, not shared.
    int npix=theSections[whichSection].npix;

    for (int i=0;i<npix;i++) {
      os[i]= theSections[whichSection].origSect[i];
    }

    sectionsGetOlder();
    theSections[whichSection].resetAge(0);
  }

  // ==========================================================
  public synchronized void copyLeaksum(int whichSection,float [] ls){
    loadSection(whichSection);
    int npix = theSections[whichSection].npix;
    // Status 0 means no leaksum was stored yet, so a zero raster is returned instead.
    if ( theSections[whichSection].status > 0 ) { // 0==null, can be 1 or >= 2
      for (int i=0;i<npix;i++) {
        ls[i]= theSections[whichSection].leaksum[i];
      }
    } else {
      for (int i=0;i<npix;i++) {
        ls[i] = 0.0f;
      }
    }

    sectionsGetOlder();
    theSections[whichSection].resetAge(0);

  }

  // ============================================================

  private synchronized void displayPSF_Blurs() {
      // The display frame is created once and reused for both PSF and section views.
      if ( pictureDisplay == null ) {
        pictureDisplay = new showDeconJFrame(stackWidth,stackHeight,0,this);
      }
           pictureDisplay.newPic( 0, DPSF.getBlursRaster(stackWidth,stackHeight)
                                , deconSectionColor
                                , DPSF.getGridRaster(stackWidth,stackHeight)
                                , origSectColor
                                ) ;
  }
  // ===========================================================
  private synchronized void incrementDisplaySection(int incr) {

    readTextFields();
    // Clamped to 0..sectsInStack-1, so "next" on the last section shows it again.
    showSection += incr ;
    if ( showSection < 0 ) showSection=0;
    if ( showSection >= sectsInStack) showSection = sectsInStack-1;
    showSectionField.setText( ""+showSection );
    displaySection( showSection );
  }
  // ===========================================================
  private synchronized void displaySection(int iz) {

    // The main picture panel follows the displayed section.
    picJPanel.gotosection( iz);

    if ( theSections[iz] == null ) {
      loadSection( iz );
    }
    if ( pictureDisplay == null ) {
      pictureDisplay = new showDeconJFrame(stackWidth,stackHeight,iz,this);
    }

    byte [] rawDataSection = theStack.readBioradRaster( iz );
    // For sections awaiting or holding a leaksum (1 or 2), the raster is built with the raw
    // section as an extra input; after subtraction (3) it is built from the section alone.
    byte [] convolvedSection
      = ( ( theSections[iz].status == 1) || ( theSections[iz].status == 2 ) )
        ? theSections[iz].getByteRaster( showSectionScale , rawDataSection )
        : theSections[iz].getByteRaster( showSectionScale );
    // newPic returns how many display pixels saturated at the current scale, shown in the field
    // next to "show next section".
    int numSaturatedPixels =
           pictureDisplay.newPic( iz, convolvedSection
                                , deconSectionColor
                                , rawDataSection
                                , origSectColor
                                ) ;
    saturatedDisplayPixelsField.setText(""+numSaturatedPixels+" saturated pixels");
    sectionsGetOlder();
    String stg="show section "+iz;
    report1(stg);
    logtalk( stg );
    theSections[iz].resetAge(0);
  }
  // ===========================================================
private synchronized void readTextFields() {

      // Double.valueOf throws NumberFormatException on text that is not a number, so one bad field
      // stops the parsing of the fields after it.
      mainParameter=Double.valueOf( mainParameterField.getText() ).doubleValue() ;
      if ( mainParameter <0 ) mainParameter = 0.0;
      if ( mainParameter >1 ) mainParameter = 1.0;
      mainParameterField.setText( ""+mainParameter );
      // Parsed as a double and truncated, so "4.9" gives 4.
      clientSectionAssignmentCount = (int)(Double.valueOf( clientSectionAssignmentCountField.getText() ).doubleValue());
      if ( clientSectionAssignmentCount < 1) clientSectionAssignmentCount = 1;
      if ( clientSectionAssignmentCount >= 25) clientSectionAssignmentCount = 25;
      clientSectionAssignmentCountField.setText( ""+clientSectionAssignmentCount );

      numIterations=(int)(Double.valueOf( numIterationsField.getText() ).doubleValue()) ;
      // Zero or less becomes 0, which lets run() end the series at the next state 6; 48 or more
      // becomes 48.
      if ( numIterations < 1 ) numIterations = 0;
      if ( numIterations >= 48 ) numIterations = 48;
      numIterationsField.setText( ""+numIterations );

      lowpassWeight=Double.valueOf( lowpassWeightField.getText() );
      if ( lowpassWeight < 0 ) lowpassWeight = 0.0;
      if ( lowpassWeight >= 1 ) lowpassWeight = 1.0;
      lowpassWeightField.setText( "" + trunc(lowpassWeight) );

      // Start and stop stay fixed while any section is outstanding, because the status arrays and
      // the averages are indexed over that range.
      if ( ! areDeconvolutionsInProgress() ) {
        startSection=(int)(Double.valueOf( startSectionField.getText() ).doubleValue()) ;
        if ( startSection < 0 ) startSection =0;
        // Start stays at least one below the last section: with 30 sections it is at most 28; it
        // is then lowered to stop if it exceeds it.
        if ( startSection >= sectsInStack-1 ) startSection = sectsInStack-2;

        stopSection=(int)(Double.valueOf( stopSectionField.getText() ).doubleValue()) ;
        if ( stopSection < 0 ) stopSection = 0;
        if ( stopSection >= sectsInStack ) stopSection = sectsInStack-1;
        if ( startSection > stopSection ) startSection = stopSection;

        startSectionField.setText( ""+startSection );
        stopSectionField.setText( ""+stopSection );
      }
      showSection=(int)(Double.valueOf( showSectionField.getText() ).doubleValue()) ;
      if ( showSection < 0 ) showSection = 0;
      if ( showSection >= sectsInStack ) showSection = sectsInStack-1;
      showSectionField.setText( ""+showSection );

      showSectionScale=Double.valueOf( showSectionScaleField.getText() );
      if ( showSectionScale < 0 ) showSectionScale = 0;
      if ( showSectionScale >= 4 ) showSectionScale = 4 ;
      showSectionScaleField.setText( ""+trunc(showSectionScale) );

      // getNoGlow is called for its side effect of clamping and rewriting the field.
      getNoGlow();

      // Read again in loadSection, so the value stored here only matters for display.
      megabytesForSectionStack = (int)(Double.valueOf( stackSizeField.getText() ).doubleValue());
   return;

  }
  // ============================================================
  public synchronized double getNoGlow() {

    noglow = Double.valueOf( noGlowField.getText() );
    // Clamped to 0.01..10 and written back so the field shows the value in use.
    if ( noglow < 0.01 ) noglow = 0.01;
    if ( noglow > 10.0 ) noglow = 10.0;
    noGlowField.setText( ""+noglow );
    return noglow;
  }

  // ============================================================
  public void sepuku() {

    logtalk("Terminating this deconvolver.");
    report1("Terminating this deconvolver.");
    // The loop thread is stopped first, so it cannot advance the state while clients, files and
    // sections are being released.
    stop();
    if ( DSD != null ) DSD.sepuku();
    if ( LSCI != null ) LSCI.sepuku(); // no client yet when nothing was deconvolved

    // Clients are released one by one; null slots left by replaced clients are skipped.
    for  (int i=0;i<numSuckers;i++) {
      if ( suckers[i] != null ) suckers[i].sepuku();
      suckers[i] = null;
    }
    numSuckers=0;
    if ( IterationErrorLogFIle != null ) {
      try { IterationErrorLogFIle.close(); } catch ( IOException e ) { }
      IterationErrorLogFIle = null;
    }

    // Each section in RAM is released and its cached flag cleared.
    for  (int i=0;i<sectsInStack;i++) {
      if ( theSections[i] != null ) {
        theSections[i].sepuku();
        isSectionCachedOnDisk[i] = false ;
        theSections[i] = null;
      }
    }

    if ( SDSS != null ) {
      SDSS.sepuku();
    }

    File afile=null;
    isSectionCachedOnDisk=null;


    theSections=null;
    DPSF=null;
    sectionFIleNames=null;
    theStack=null;

    // Clears the parent's reference to this deconvolver through the picture panel.
    picJPanel.parent.decon = null;
    mainParameterField=null;
    numIterationsField=null;
    startSectionField=null;

    if ( pictureDisplay != null ) pictureDisplay.sepuku();

    // Disposes the frame itself, after all helper windows.
    this.dispose();
  }

// ============================================================
  public synchronized void report1(String stg) {
    report1Field.setText(stg);
  };


  public synchronized void report2(String stg) {

    // Newest first: after "b" then "a" the field reads "a b " followed by the earlier text, cut to
    // 164 characters.
    String sss =  stg + ' ' + rep2string ;
    int len = sss.length() ;
    if ( len > 164 ) len = 164;

    rep2string = sss.substring(0,len);
    report2Field.setText(rep2string);

  };

  public void start() {
    // A dead thread cannot be started again, so callers null deconThread first to get a new one.
    if (deconThread == null) {
        deconThread = new Thread(this);
    }
    deconThread.start() ;
  }

  public void stop() {
    if (deconThread != null) {
        // Thread.stop ends the thread wherever it is; when run() calls this in state 77, it ends
        // the loop itself.
        deconThread.stop();
    }
    deconThread = null;
  }
  // ===========================================================
  public void run() {
    int mstate=0;

    while(true) {

        try {
            // The state is polled about every 2.3 s, so each state change takes effect on the next
            // poll.
            Thread.sleep(2312);
        } catch (InterruptedException e) { }

        // One snapshot per poll; the switch acts on the state as it stood at that moment.
        mstate = MasterSwitchState;

        switch ( mstate ) {

        case 0:
          talk("                           run(): finds                        nothing happening");
          break;

        case 1:

          // This leaves state 1 only when no section in start..stop has status 0 or 1.
          if ( areDeconvolutionsInProgress() || unassignedSections() != null ) {
            talk("                           run(): finds DeconvolutionsInProgress() == true; remain in state 1");
          } else {

            // This branch is reached only when nothing is unassigned and nothing awaits a client,
            // so it is a second check of the same condition before moving to 2.
            int [] undone = sectionssAwaitingCompletion();
            if ( undone != null ) {
              String stg = "run() finds these sections remain undone: "+stringList(undone);
              talk(stg);
              report1(stg);
              talk("                           run(): remain in state 1");
            } else {
              talk("                           run(): advances MasterStateSwitch to 2");
              MasterSwitchState=2;
            }
          }
          break;

        case 2:

          // States 3 and 5 block new client work, because getListOfSectionsToDeconvolve serves
          // only state 1 while this thread does the long step inline.
          MasterSwitchState=3;
          talk("                           run(): advances MasterStateSwitch to 3");

          // A pass is counted when its subtraction starts, so the iteration field counts down as
          // passes are done.
          numIterations--;
          numIterationsField.setText( ""+numIterations );
          iterationsDone++;
          // SDSS exists once a channel was picked, which OK2startQ requires before any series can
          // start.
          SDSS.showHeadline("working on iteration number "+(1+iterationsDone));

          talk("                           run(): calls actuallySubtractLightFromAllDeconvolvedSections()");
          // The returned boost factor is kept for state 4, which rescales every section with it
          // while writing the file.
          masterRescaleFactor = actuallySubtractLightFromAllDeconvolvedSections();
          MasterSwitchState=4;
          talk("                           run(): advances MasterStateSwitch to 4");
          break;


        case 4:
          MasterSwitchState=5;
          talk("                           run(): advances MasterStateSwitch to 5");

          talk("                           run(): calls Calls writeDeconvolvedSectionsTo8bitBioradPicStack()");
          writeDeconvolvedSectionsTo8bitBioradPicStack(iterationsDone,masterRescaleFactor);

          MasterSwitchState=6;
          talk("                           run(): advances MasterStateSwitch to 6");

          break;

        case 6: // last action, maybe start next iteration pass
          // Another pass runs only while iterations remain and the error has not risen three
          // passes in a row; startDeconvolutionSequence puts the state back to 1.
          if ( ( getNumIterationsLeft() > 0 ) && ( trend <= 2 ) ) {
            talk("                           run(): initiating anoter iteration by calling startDeconvolutionSequence()");
            startDeconvolutionSequence();
          } else {
            logtalk(" run(), We are finished with all iterations *******************************************");
            deconvolutionsInProgress=false;

            sectBeingDeconvolved=7777;
            // Statuses are reset so that areDeconvolutionsInProgress and the reports show nothing
            // outstanding.
            markAllSectionsUnassigned();
            if ( IterationErrorLogFIle != null ) {
              try {
                IterationErrorLogFIle.close();
                IterationErrorLogFIle = null;
              } catch ( Exception e ) {
                talk("Exception trying to close the file");
              }
            }
            // State 77 stops this thread at the next poll; startDeconvolutionSequence restarts a
            // thread and resets numSuckers when a new series begins.
            MasterSwitchState=77;
	      String stg;
            if ( trend > 2 ) {
				stg="                               run: advances MasterStateSwitch to 77; game over because error is increasing";
			} else {
				stg="                               run: advances MasterStateSwitch to 77; game over because we exceeded max number of iterations allowed";
			}
			talk(stg);
			talk(stg);
			talk(stg);
			talk(stg);
			talk(stg);
			talk(stg);
          }
          break;


        case 77:
          talk("                           run(): the game is over. Stop run() thread.");
          stop();
          break;

        default:
          talk("                           run(): finds masterStateSwitch == "+MasterSwitchState+"! IMPOSSIBLE!");
          break;
        }

        // Runs after every poll in every state, so stalled clients are replaced even between
        // series.
        replaceDeadSuckersWithLiveOnes();

    }

  }// ============================================================
  public boolean isGameOver() {
    if ( MasterSwitchState == 77 ) return true;
    else return false;
  }
  // =========================================================
  private void trippleReport(String stg) {
    talk(stg);
    report1(stg);
    report2(stg);
  }
  // =========================================================
  private boolean OK2startQ() {

    // Nearly every command in actionPerformed is guarded by this, because the arrays and the stack
    // exist only after a channel is picked.
    if ( ! ifChanPicked ) trippleReport("You must first pick the channel to be deconvolved.");
    return ifChanPicked;
  }

  // =========================================================
  private synchronized void setNewChannel() {

    // A save dialog is used only to pick a directory; its chosen file name is ignored, and
    // cancelling keeps the previous directory.
    FileDialog getFileToWrite = new FileDialog ( this
                                  , "make file in directory to hold gemporary disk cache files"
                                  , FileDialog.SAVE );
    getFileToWrite.show();
    if ( getFileToWrite.getDirectory() != null ) fileDirectory = getFileToWrite.getDirectory() + "/";
    getFileToWrite=null;

    // 0 red, 1 green, 2 blue; any other value falls through to red.
    switch ( rgbchan ) {
    case 1:
      setTitle("deconvolve green channel");
      trippleReport("deconvolve green channel");
      theStack = picJPanel.greenfile;
      filePrefix = fileDirectory+"greensect";
      break;
    case 2:
      setTitle("deconvolve blue channel");
      trippleReport("deconvolve blue channel");
      theStack = picJPanel.bluefile;
      filePrefix = fileDirectory+"bluesect";
      break;
    case 0:
    default:
      setTitle("deconvolve red channel");
      trippleReport("deconvolve red channel");
      theStack = picJPanel.redfile;
      filePrefix = fileDirectory+"redsect";
    }

    ifChanPicked = true;
    sectsInStack = theStack.num_pics;
    // Picking a channel sets the stop section to the last section of the stack, overriding the
    // field.
    stopSection = sectsInStack - 1;
    stopSectionField.setText( ""+stopSection );

    stackWidth    = theStack.width ;
    stackHeight    = theStack.height ;
    // A 512x512 stack gives 2*512*512*4 = 2,097,152 bytes per section.
    bytesPerLeLiSect = 2*stackWidth*stackHeight * 4  ; // 2 * 4bytes/floating pint number
    dxy    = theStack.dxy ;
    dz    = theStack.dz ;

    // The PSF rasters are built for this stack's pixel spacings, so the PSF must match the channel
    // picked.
    DPSF.fillRasters(  dxy, dz  );
    // Picking a channel again replaces all per-section state with fresh arrays of the new stack's
    // length; sections held before are dropped without sepuku.
    theSections = new LeakedLight[sectsInStack] ;
    isSectionCachedOnDisk = new boolean[sectsInStack] ; // initialized as false
    ifDeconCalculationDone = new int[sectsInStack] ;
    assignmentTimes = new long[sectsInStack] ;

      SubfacForSubtraction = new double[sectsInStack] ;

    sectionFIleNames = new String[sectsInStack];

    for ( int i=0; i<sectsInStack; i++ ) {
      theSections[i]=null    ; // arrays initialized as 0 or null
      isSectionCachedOnDisk[i] = false;
      // Cache file names are the prefix plus the section index, e.g. greensect12 in the chosen
      // directory.
      sectionFIleNames[i] = filePrefix+i ;

      SubfacForSubtraction[i] = -1.0 ;
     }

    if ( SDSS != null ) {
      SDSS.sepuku();
    }
    // Any previous status window is released before a new one is made for this stack's section
    // count.
    SDSS = new ShowDeconSectionStatus(sectsInStack);

    talk("There are "+sectsInStack+" sections in stack number "+rgbchan);
  }

  // =========================================================
  public void statusReport( String stg) {

    if ( SDSS == null ) return ;
    // Passes the live status array, so the window shows statuses as they stand now.
    SDSS.report(stg, startSection, stopSection, ifDeconCalculationDone);
  }

  // =========================================================
  private synchronized void activateAnotherSucker() {

    // One shared interface serves all clients and is created with the first of them.
    if ( LSCI == null ) {
        talk(" ");
        talk(" ");
        talk("Deconvolver.activateAnotherSucker() creates the LSCI = new LightSuckerClientInterface(this)");
        talk(" ");
        talk(" ");
      LSCI = new LightSuckerClientInterface(this);
    }

    if ( numSuckers < maxNumberOfSuckers ) {
      // Each new client gets an ID from its slot index, the same tag
      // replaceDeadSuckersWithLiveOnes asks DSD about.
      suckers[numSuckers] = new LightSuckerClient( LSCI, "ID"+numSuckers);
      numSuckers++;
    }
  }

  // =========================================================
  private synchronized void replaceDeadSuckersWithLiveOnes() {

  // go through and kill off dead suckers.  If the DeconSectStatus display
  // has not heard from a sucker for too long a time, the kill it off.

    int rebirths = 0;
    int howLongSleeping;
    int oldest = -1;
    int ioldest = -1 ;

    // Clients are checked only once DSD exists, which happens with the first report; before that
    // no client is ever replaced.
    for (int i=0; i< numSuckers; i++) {
       if ( suckers[i] != null ) {
         if ( DSD != null ) {
            howLongSleeping = (int)DSD.secsSinceLastReport("ID"+i) ;
            if ( howLongSleeping > oldest ) {
              oldest = howLongSleeping ;
              ioldest = i;
            }
            // A client silent for more than 320 s is released and its slot nulled; 320 is longer
            // than the 240 s reassignment delay, so its sections are handed out again first.
            if ( howLongSleeping > 320 ) {
              talk("XXXXXXXXXXXXXXXXXXXXXXx  kill off sucker[+"+i+"]. It's been OTL for "+howLongSleeping+" seconds");
              DSD.killOff( "ID"+i );
              suckers[i].sepuku();
              suckers[i] = null;
              rebirths++;
            }
          }
        }
    }

    // Logs the slowest client whenever it has been quiet for more than 2 s.
    if ( oldest> 2 ) {
      logtalk("tardiest sucker is number "+ioldest+" which has not reported for "+oldest+" seconds");
    }

    if ( rebirths > 0 ) {
      for ( int i=0;i<10;i++) {
        talk("****************Making "+rebirths+" new light suckers to replace ones that died");
      }
    }
    // Replacements are appended at numSuckers with new IDs, so each one uses a new slot and the
    // cap of 24 counts past deaths too.
    while ( rebirths > 0 ) {
      rebirths--;
      activateAnotherSucker();
    }
  }

  // =========================================================
  private synchronized boolean ifFileExists( String filename ) {

    File afile=new File(filename);
    boolean ifex = afile.exists();
    afile=null;
    return ifex;
  }
// =================================================================
// =================================================================
  private synchronized boolean cacheSectionOnDisk( int z ) {
    // Aging here also happens when nothing is written.
    sectionsGetOlder();
    if ( theSections[z] == null ) {
      logtalk("Section "+z+" is null. Cannot cache on disk" );
      return false;
    } else if ( isSectionCachedOnDisk == null ) {
      return false;
    } else {
      String stg="writing section "+z+" to disk";
      talk( stg );
      report1(stg);
      // The flag records whether the write succeeded, and loadSection relies on it to choose
      // between cache and raw stack.
      isSectionCachedOnDisk[z] = theSections[z].writeSectToDisk(sectionFIleNames[z]);
      return isSectionCachedOnDisk[z];
    }
  }

  // =================================================================
  public synchronized float [] getSectionData( int z ) {
    // Out-of-range numbers give null instead of loading.
    if ( ( z >= 0 ) && (z < sectsInStack ) ) {
      if ( theSections[z] == null ) {
        loadSection(z);
      }
      sectionsGetOlder();
      theSections[z].resetAge(0);
      // Returns the section's own array, so the caller sees later changes to it.
      return theSections[z].origSect;
    } else {
      logtalk("Bad section="+z+" request. Return null");
    }
    return null;
  }

// =========WindowListener============================================================
  public void windowActivated(WindowEvent event) {} // Invoked when a window is activated.
  public void windowDeactivated(WindowEvent event) {} // Invoked when a window is de-activated.
  public void windowOpened(WindowEvent event) {} // Invoked when a window has been opened.
  public void windowIconified(WindowEvent event) {} // Invoked when a window is iconified.
  public void windowDeiconified(WindowEvent event) {} // Invoked when a window is de-iconified.
  public void windowClosing(WindowEvent event) {
    // Hides the frame; the loop thread and the clients keep running.
    this.setVisible(false);
  } // hides the window instead of closing it
  public void windowClosed(WindowEvent event) {}  // Invoked when a window has been closed as the result of calling dispose on the window.

// =========ActionListener==========================================================
  public synchronized void actionPerformed(ActionEvent event) {
    // Each command is the label text of the control pressed, so a button whose label changed sends
    // a different command next time; the branches are tested in order and most end with return.
    String arg = event.getActionCommand(); // if for example a button was pushed to cause this event.

    // Every command brings the status display forward and ages the sections in RAM.
    if ( DSD != null ) DSD.setVisible(true);
    sectionsGetOlder();

    // Termination needs two presses: the first changes the label to this text, the second runs
    // sepuku.
    if ( arg.equals("REALLY? kill it.") ) {
      sepuku();
      return;
    }
    // Any other command disarms a pending termination by restoring the label.
    sepukuButton.setText("terminate this deconvolution") ;

    // Writing the stack file also needs two presses; the second writes with no rescaling and no
    // pass number.
    if ( arg.equals("REALLY Write deconvolved sections to Bio-Rad pic file") ) {
      writeBioradStackButton.setText("Write deconvolved sections to Bio-Rad pic file") ;
      writeDeconvolvedSectionsTo8bitBioradPicStack(-1,-1.0);
      return;
    }
    // Any other command disarms a pending write.
    writeBioradStackButton.setText("Write deconvolved sections to Bio-Rad pic file");
    if ( OK2startQ() ) {
      if ( arg.equals("Write deconvolved sections to Bio-Rad pic file") ) {
        writeBioradStackButton.setText("REALLY Write deconvolved sections to Bio-Rad pic file");
        return;
      }
    }

    // Channel labels cycle without loading anything; the stack is bound only when "push after
    // picking channel" is pressed.
    if ( arg.equals( "red channel deconvolution") ) {
      chanButton.setText( "green channel deconvolution") ;
      rgbchan = 1 ;
      return;
    }
    if ( arg.equals( "green channel deconvolution") ) {
      chanButton.setText( "blue channel deconvolution") ;
      rgbchan = 2 ;
      return;
    }
    if ( arg.equals( "blue channel deconvolution") ) {
      chanButton.setText( "red channel deconvolution") ;
      rgbchan = 0 ;
      return;
    }

    if ( arg.equals("push after picking channel ->") ) {
      // Binds the chosen channel, asks for the cache directory and resizes all per-section state.
      setNewChannel();
     switch ( rgbchan ) {
     case 1:
       whichStackButton.setText( "deconvolving the green channel") ;
       break;
     case 2:
       whichStackButton.setText( "deconvolving the blue channel") ;
       break;
     case 0:
     default:
       whichStackButton.setText( "deconvolving the red channel") ;
       break;
     }
     return;
    }


    if ( OK2startQ() ) {
      // Pausing also reads the fields, so edits made before the pause take effect.
      if ( arg.equals( "pause")  ) {
        readTextFields();
        pauseButton.setText( "resume") ;
        ifPaused = true;
        return;
      }
    }
    if ( arg.equals("use PSF cones right side up (toggle)") || arg.equals("use PSF cones upside down (toggle)") ) {
      // flipPSFCones returns the new orientation, true meaning upside down, and the label shows
      // it.
      if ( DPSF.flipPSFCones() ) {
        upsideDownButton.setText("use PSF cones upside down (toggle)");
      } else {
        upsideDownButton.setText("use PSF cones right side up (toggle)");
      }
      return;
    }

    if ( arg.equals( "nicer")  ) {
      nicesleep++ ;
      report1("nicesleep boosted to "+nicesleep);
      return;
    }
    if ( arg.equals( "less nice")  ) {
      nicesleep-- ;
      if ( nicesleep < 0 ) nicesleep = 0 ;
      report1("nicesleep cut to "+nicesleep);
      return;
    }

    if ( arg.equals( "resume")  ) {
      pauseButton.setText( "pause") ;
      readTextFields();
      ifPaused = false;
      return;
    }

    // Lowpass filtering is a toggle by label: pressing turns it off and the label offers turning
    // it back on.
    if ( arg.equals( "lowpass neighbor weight=")  ) {
      lowpassButton.setText( "no low pass filtering") ;
      readTextFields();
      ifLowpassFilter = false;
      return;
    }

    if ( arg.equals( "no low pass filtering")  ) {
      readTextFields();
      lowpassButton.setText( "lowpass neighbor weight=") ;
      ifLowpassFilter = true;
      return;
    }

    if ( OK2startQ() ) {

      // Adds one more client, up to the cap of 24.
      if ( arg.equals( "start another decon client") ) {
        readTextFields();
        String stg="Activate another decon client";
        logtalk( stg );
        report1(stg);
        activateAnotherSucker();
        return;
      }

    }

    if ( arg.equals( "terminate this deconvolution" ) ) {
      sepukuButton.setText( "REALLY? kill it." ) ;
      return;
    }

    // Offset 0 redisplays the section typed in the field, which readTextFields has already
    // clamped.
    if ( OK2startQ() && arg.equals( "show section ->" ) ) {
      incrementDisplaySection(0);
      return;
    }
    if ( OK2startQ() && arg.equals( "show next section" ) ) {
      incrementDisplaySection(1);
      return;
    }
    if ( OK2startQ() && arg.equals( "show previous section" ) ) {
      incrementDisplaySection(-1);
      return;
    }
    if ( OK2startQ() && arg.equals( "show all PSF sections" ) ) {
      readTextFields();
      String stg="show all PSF sections";
      logtalk( stg );
      report1(stg);
      displayPSF_Blurs();
      return;
    }
    if ( OK2startQ() && arg.equals( "stop series of deconvolutions" ) ) {
      readTextFields();
      String stg="stop series of deconvolutions";
      logtalk( stg );
      report1(stg);
      // Clearing the flag and the iteration count lets run() end the series; state 1 jumps
      // straight to 6, skipping subtraction and writing for the unfinished pass.
      deconvolutionsInProgress=false;
      numIterations=0;
      if ( MasterSwitchState == 1 ) MasterSwitchState=6;
      return;
    }
    if ( OK2startQ() && arg.equals( "deconvolve start->stop sections" ) ) {
      readTextFields();
      // A new series is refused while any section is still outstanding; otherwise the pass counter
      // restarts at 0.
      if ( areDeconvolutionsInProgress() ) {
        String stg="A deconvolution series is currently in progress. Wait until it is done.";
        logtalk( stg );
        report1(stg);
        logtalk("startSection = "+startSection+", and stopSection = "+stopSection);
      } else {
        iterationsDone=0;
        startDeconvolutionSequence();
      }
      return;
    }
    if ( OK2startQ() && arg.equals( "tell status of sections now in memory" ) ) {
      String stg="tell status of sections now in memory" ;
      logtalk( stg );
      report1(stg);
      tellStatusOfActiveSections();
      return;
    }

    // Original-section colours: 0 red, 1 green, 2 blue, 3 gray, -1 hidden.
    if (arg.equals( " red")) {
        readTextFields();
        origSectColor = 0 ;
        origSectColorButton.setText( "red orig section, or->") ;
        return;
    }
    if (arg.equals(  "qreen")) {
        origSectColor = 1 ;
        origSectColorButton.setText( "green orig section, or->") ;
        return;
    }
    if (arg.equals( " blue")) {
        origSectColor = 2 ;
        readTextFields();
        origSectColorButton.setText( "blue orig section, or->") ;
        return;
    }
    if (arg.equals(  " gray")) {
        origSectColor = 3 ;
        readTextFields();
        origSectColorButton.setText( "gray orig section, or->") ;
        return;
    }
    if (arg.equals( "invis")) {
        readTextFields();
        origSectColor = -1 ;
        origSectColorButton.setText( "invis orig section, or->") ;
        return;
    }
    // Decon-section colours use the same codes, without a hidden option.
    if (arg.equals( "red")) {
        readTextFields();
        deconSectionColor = 0 ;
        deconSectionColorButton.setText( "red decon section, or->") ;
        return;
    }
    if (arg.equals( "green")) {
        deconSectionColor = 1 ;
        deconSectionColorButton.setText( "green decon section, or->") ;
        return;
    }
    if (arg.equals( "blue")) {
        deconSectionColor = 2 ;
        readTextFields();
        deconSectionColorButton.setText( "blue decon section, or->") ;
        return;
    }
    if (arg.equals( "gray")) {
        deconSectionColor = 3 ;
        readTextFields();
        deconSectionColorButton.setText( "gray decon section, or->") ;
        return;
    }

  }

    // =========================================================
  private synchronized void tellStatusOfActiveSections() {
    // Only sections now in RAM are reported, to the log file.
    for ( int i=0 ; i < sectsInStack; i++ ) {
      if ( theSections[i] != null ) {
        logtalk( theSections[i].statusReport() );
      }
    }
  }

  // =========================================================
// trunc(0.00345678)="0.0034", trunc(11.345678)="11.3456"
  public synchronized String trunc( double num ) {

    int i, fourRemDigits;
    // The sign is handled apart, so -2.5 gives "-" then 2 then ".5000"; digits are truncated, not
    // rounded, so 0.99999 gives "0.9999".
    String stg =  num < 0.0 ? "-" :"";
    num = Math.abs(num);
    i=(int)(num);
    num -= i;
    // The first four decimals as an integer, then left-padded with zeros below 1000 so 0.05 prints
    // as ".0500".
    fourRemDigits = (int)(10000*num);
    if ( fourRemDigits == 0 ) {
      return stg+i+".0000";
    } else if ( fourRemDigits < 10 ) {
      return stg+i+".000"+fourRemDigits;
    } else if ( fourRemDigits < 100 ) {
      return stg+i+".00"+fourRemDigits;
    } else if ( fourRemDigits < 1000 ) {
      return stg+i+".0"+fourRemDigits;
    } else {
      return stg+i+"."+fourRemDigits;
    }
  }
    /**
     * Static, so it locks the class rather than the instance and can be called while instance
     * locks are held.
     */
    static synchronized void talk( String stg ) {
           System.out.println( stg );
        }
    public synchronized void logtalk( String stg ) {
         // The log file is opened and truncated on first use and kept open for the life of this
         // object; if opening fails, this message is dropped and the open is tried again on the
         // next call.
         if ( logfile == null ) {
        try {
          logfile = new RandomAccessFile("/tmp/deconvolverlog","rw");
          logfile.setLength(0);
          logfile.seek(0);
        } catch ( Exception e ) {
               talk("open /tmp/deconvolverlog failed");
          return;
        }
      }
      writeAString(stg,logfile);
    }

}
