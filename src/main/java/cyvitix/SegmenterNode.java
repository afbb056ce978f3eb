/*
 * Holds one node of a grid-shaped image-processing network, kept in the parent Segmenter's
 * nodes[path][step] array, together with a small Swing window for choosing its type and editing
 * its parameters. Each node's type index selects filter settings, link rules, colors and drawing
 * style from the tables in this class. Links name the input nodes by path and step; -1 marks a
 * free inlet and -2 an inlet the type does not have. Activity is spread back from outputs to
 * inputs with backPropActiveStatus. runTheFilter then uses generation numbers to decide whether
 * doTheFilterOperation, or the channel-file read for chan nodes, must rebuild this node's short
 * raster from its inputs' rasters.
 */
package cyvitix;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JPanel;

// **************************************************************************** Segmenter_Node_Class *********
  // ************************************************************************************************************
  class SegmenterNode			extends JFrame  implements ActionListener, ItemListener, WindowListener {
    // if nparams is positive, then there will be nparams instances of SegPar's in the parJPanel GUI
    boolean diags=true;
    /**
     * Index into whats[] and the ID constants below. A negative value marks an empty node, which
     * the drawing, hit-test, geometry and run methods ignore. Values 19 to 25 are the special chan
     * and mask nodes.
     */
    int  	whatAmI = 0; // what KIND of Node are we? Generic Node starts out- "wire";
    /**
     * myXcen and myYcen are the drawing center within the parent's canvas. width and height come
     * from the parent and size the drawn shape. parJPanelHeight is the window height that
     * setHeight picks for the type.
     */
    int  	myXcen = 100, width=(100), height=(40),  parJPanelHeight=(100), myYcen =(100);
    /**
     * Count of live entries in thePars. Every loop over the parameters stops here, so slots past
     * nparams may be null or left over.
     */
    int  	nparams = 0;
    /**
     * Four slots cover the largest parameter set, which is Zgrad with four rows.
     * encodeParsToFourInts and decodeParamValues both assume this fixed width.
     */
    SegPar []	thePars = new SegPar[4];
    /**
     * myPath and myStep are this node's own row and column in parent.nodes. The show buttons pass
     * them to the parent, and setSpecialCoords uses myStep to pick the text color.
     */
    int  	myPath = 1;
    int  	myStep 	= 1 ;	// present location of center in path & step coords
    /**
     * Grid coordinates of the two input nodes. A pair is a usable link only when both values are
     * >= 0. -1 marks a free inlet, and -2 marks an inlet this type does not have. Inlet 2
     * therefore starts at -2 until the constructor checks if2Inputs.
     */
    int 	inStep1=-1,inPath1=-1,inPath2=-2,inStep2=-2;
    /**
     * Widget factory bound to this window. It is used only while the constructor builds the
     * panels, then set to null, so the panel builders must never run after construction.
     */
    WidgetMaker wmk;

    /**
     * Fill color (myred, mygreen, myblue) and label color (myText...) used by drawNode. The 128
     * and 255 defaults are overwritten by setSpecialCoords in the constructor.
     */
    int
      myred=128,mygreen=128,myblue=128,
      myTextred=255,myTextgreen=255,myTextblue=255;


    /**
     * Set to the calcGen of the last pass in which this node really ran. Downstream nodes compare
     * it with their own in1Gen or in2Gen to see whether this input has changed.
     */
    long 	gen = (long) 0; // generation of calculation

    /**
     * The input nodes' gen values as they stood when this node last ran. The -1 start never
     * matches a real generation, so a node's first pass always sees a change.
     */
    long 	in1Gen = (long) -1,
      in2Gen = (long) -1;


    /**
     * Decides whether display() makes this node's parameter window visible. appear() and
     * disappear() only flip it, and the window changes on the next display() call.
     */
    boolean	ifShowSelf = false;
    Segmenter parent;
    /**
     * Type-choice dropdown. It exists only when ifMakeChoiceBar is true, which excludes the chan
     * and mask nodes. itemStateChanged reacts to a new selection.
     */
    JComboBox whatIBecome;
    /**
     * Cleared by setSpecialCoords for chan and mask nodes and by the constructor for negative
     * types. When false, the constructor builds no dropdown and sets no GridLayout.
     */
    boolean ifMakeChoiceBar = true;

    int MaskColorsData = 0; // for Mask nodes, 0 means raw mask, 1 means raw data, 2 means data thru mask, 3 means just Data color coded.
    /**
     * All diagnostics and help text from this class go through this one line to standard output.
     */
    static void talk(String text){ System.out.println(text); }

    //---------------------------------------------------------------------------
    public void sepuku(){
      // Drops the links to the parent and the dropdown, then releases the window's native
      // resources with dispose(). The node must not be displayed or run afterwards, since most
      // methods dereference parent.
      parent =	null;
      whatIBecome = null;
      dispose(); }
    //---------------------------------------------------------------------------
    public void finalize(){};
    //---------------------------------------------------------------------------
    private void setHeight(int maxHeight){

      // Picks the parameter-window height and parameter count for the current type, then caps the
      // height at maxHeight. For example, Zgrad asks for 170 with four parameters, so with
      // maxHeight 150 parJPanelHeight becomes 150. Types not listed, such as a negative type, get
      // 60. makeParRows sets nparams again when it builds the rows.
      int ht = 10;

      nparams = 0;
      switch (whatAmI){
      case wireID: ht = 80; break; 		// wire
      case FlattenID: ht = 120; nparams = 3; break;  // FlattenFltr
      case ErodeID: ht = 110; nparams = 2; break;	// erode
      case ThickenID: ht = 120; nparams = 3; break; 	// thicken
      case RidgesID: ht = 130; nparams = 3; break; 	// ridges
      case blackAndWhiteID: ht = 100; nparams = 1; break; 	// blackAndWhite
      case LowPassID: ht = 110; nparams = 2; break;  // lowpass
      case NiceBallsID: ht = 110; nparams = 2; break;  // NiceBalls
      case NiceTubesID: ht = 135; nparams = 3; break;  // NiceTubes
      case invertSegsID: ht = 80; break; 		// invert
      case SkelSegsID: ht = 110; nparams = 2; break;  	// skel
      case UndustSegsID: ht = 105; nparams = 1; break; 	// undust
      case ThreshAndID: ht = 110; nparams = 2; break;  	// ThreshAnd
      case focusID: ht = 105; nparams = 1; break;	// Focus
      case dimedgesID: ht = 110; nparams = 2; break;	// DimEdges
      case zgradientID: ht = 170; nparams = 4; break;	// Zgrad
      case fillerID: ht = 105; nparams = 1; break;	// gapFill
      case and_orID: ht = 125; nparams = 3; break;	// andOr Avg

      // The null type has no rows, so nothing here sets nparams, and it keeps the 0 set above.
      case nullID_2: ht = 67; break; // null takes no params

      case chan1ID: // chan1
      case chan2ID: // chan2
      case chan3ID: // chan3
        ht = 20; break;

      case mask1iD: // mask1
      case mask2iD: // mask2
      case mask3iD: // mask3
      case mask4iD: // mask4
        ht = 115;
        break;

      default: ht = 60;
      }
      // The cap applies to every type, including the short 20-pixel chan nodes, which are never
      // affected because they are below any larger cap.
      if (ht > maxHeight ) ht = maxHeight;
      parJPanelHeight =(  ht );
    }

    //---------------------------------------------------------------------------
    public void decodeParamValues( int p0, int p1, int p2, int p3 ){
      // Reverses encodeParsToFourInts: it loads up to four stored ints back into the parameter
      // rows for this type. Parameters built as doubles in makeParRows are scaled by 0.0001, the
      // same factor doTheFilterOperation applies to intVal, so a stored 14000 becomes 1.4. Zgrad's
      // midDepth stays an integer. The rows for the type must already exist, because thePars
      // entries are used without a null check. Types with no parameters fall to default, but every
      // call still marks the node as changed.
      switch( whatAmI ){

      case FlattenID:  // flatten
        thePars[0].setVal( p0 );
        thePars[1].setVal( p1 );
        thePars[2].setVal( p2 );
        break;
      case ErodeID: // erode
        thePars[0].setVal( p0 );
        thePars[1].setVal( p1 );
        break;
      case ThickenID: // thicken
        thePars[0].setVal( p0 );
        thePars[1].setVal( p1 );
        thePars[2].setVal( p2 );
        break;
      case RidgesID: // ridges
        thePars[0].setVal( p0 );
        thePars[1].setVal(.0001*p1 );
        thePars[2].setVal(.0001*p2 );
        break;
      case blackAndWhiteID: // BlkWht
        thePars[0].setVal( p0 );
        break;
      case LowPassID: // Lowpass
        thePars[0].setVal( p0 );
        thePars[1].setVal( p1 );
        break;
      case NiceBallsID: // NiceBalls
        talk("SegmenterNode.decodeParamValues, NiceBalls: po=" +p0+", p1=" +p1 +", p2=" +p2 +", p3="+p3);
        thePars[0].setVal( p0 );
        thePars[1].setVal(.0001*p1 );
        break;
      case NiceTubesID: // NiceTubes
        thePars[0].setVal( p0 );
        thePars[1].setVal( .0001*p1 );
        thePars[2].setVal( .0001*p2 );
        break;
      case SkelSegsID: // skel
        thePars[0].setVal( p0 );
        thePars[1].setVal( p1 );
        break;
      case UndustSegsID: // undust
        thePars[0].setVal( p0 );
        break;
      case ThreshAndID: // ThreshAnd
        thePars[0].setVal( p0 );
        thePars[1].setVal( p1 );
        break;
      case focusID: // Focus
        thePars[0].setVal( p0 );
        break;
      case dimedgesID: // DimEdges
        thePars[0].setVal( p0 );
        thePars[1].setVal( p1 );

        break;
      case zgradientID:	// Zgrad
        thePars[0].setVal(0.0001* p0 );
        thePars[1].setVal(0.0001* p1 );
        thePars[2].setVal(p2  );
        thePars[3].setVal( 0.0001* p3);
        break;
      case fillerID:	// gapFill
        thePars[0].setVal( p0  );
        break;
      case and_orID:	// andOr Avg
        thePars[0].setVal( p0  );
        thePars[1].setVal( p1  );
        thePars[2].setVal( p2  );
        break;

      default:
      }
      // Forces the next runTheFilter pass to recompute this node even if none of its inputs moved.
      anyChangeSinceLastRun = true;
    }
    // end of decodeParamValues
    //---------------------------------------------------------------------------
    public int howManyParametersToVary(){
      // Counts the parameter rows whose ifVary flag is set, skipping null slots. runTheFilter
      // treats any nonzero count as a change, so nodes with varying parameters rerun on every
      // pass.
      int nvary=0;

      for (int i=0; i<nparams; i++){
        if( thePars[i] != null ){
          if( thePars[i].ifVary ) nvary++;
        }
      }
      return nvary;
    }
    //---------------------------------------------------------------------------
    private int[] encodeParsToFourInts(){
      // Always returns four ints. Slots at or beyond nparams become 0, so a two-parameter node
      // with values 130 and 3 gives [130, 3, 0, 0]. The value stored is the raw intVal, which for
      // double-valued rows is the scaled form that decodeParamValues multiplies back by 0.0001.
      int []fourints = new int[4];

      for( int i=0; i<4; i++){
        fourints[i] = i>=nparams ? 0 :  thePars[i].intVal;
      }
      return fourints;
    }
    //---------------------------------------------------------------------------
    // packs location, type, input links and parameters into 12 ints; returns the node's type name
    public String encodeInto12Ints(  int []  array){
      // The caller's array must hold at least 12 ints. The layout is position (0 and 1), type (2),
      // the two input links (3 to 6), the four parameter ints (7 to 10) and an unused zero (11).
      // Input links are written as stored, so -1 and -2 markers survive a save.
      array[0] = myPath;
      array[1] = myStep;
      array[2] = whatAmI;
      array[3] = inPath1;
      array[4] = inStep1;
      array[5] = inPath2;
      array[6] = inStep2;

      int []fourInts = encodeParsToFourInts();

      array[7] = fourInts[0];
      array[8] = fourInts[1];
      array[9] = fourInts[2];
      array[10] = fourInts[3];

      array[11] = 0; //unused

      // A negative type has no whats[] entry, so it is reported as "empty".
      if( whatAmI >= 0 ) return whats[whatAmI];
      return "empty";
    }		// end of encodeinto12ints
    //---------------------------------------------------------------------------
    public void setTextColor( GraphicsPs gg ){  gg.newColor(myTextred, myTextgreen, myTextblue); }
    /**
     * Halves each label channel with integer math, so 255 becomes (2*255)/4 = 127.
     */
    public void setTextColorDim( GraphicsPs gg ){ gg.newColor((2*myTextred)/4, (2*myTextgreen)/4, (2*myTextblue)/4); }
    //---------------------------------------------------------------------------

    private void
    setSpecialCoords()
    {
      // Sets the colors and, for chan and mask nodes, a fixed location. Ordinary nodes get a black
      // fill, and their label color comes from an 8-entry table indexed by myStep modulo 8. For
      // example, step 10 reduces to 2 and gives green text (0,255,0), and a negative step uses
      // entry 0. Mask nodes stack down the right edge and chan nodes down the left edge, each
      // spaced parent.yinc/2 below a 30-pixel top. Those nodes also turn off the choice bar. The
      // parent must be set and laid out before this runs, because it reads parent.width and
      // parent.yinc.
      parent.setFillHeight();

      int topht = 30;
      int heightOffset = parent.yinc/2;

      // colorcoded for filter units

      myred = 0;
      mygreen=0;
      myblue=0;

      int theReds[] ={170,255,0 ,0,  255,255,   0, 100};
      int theGreens[]={170,0,255 , 0,   255,0,255, 255};
      int theBlues[]=  {170,0,0, 255,   0,255, 255, 100};

      int colornum = myStep;
      if(colornum <0) colornum = 0;

      while( colornum > 7 ) colornum -= 8;

      myTextred = theReds[ colornum];
      myTextgreen = theGreens[ colornum];
      myTextblue = theBlues[ colornum];



      // The special types are found by offset from the end of whats[]. With possibilities at 26,
      // the offsets -4 to -1 are mask1 to mask4 (22 to 25) and -7 to -5 are chan1 to chan3 (19 to
      // 21).
      if (whatAmI == possibilities -4) { // mask1
        myYcen =( topht);
        myXcen = parent.width -width/5 -6;
        myred = 0;
        mygreen = 255;
        myblue=180;
        myTextred=255;
        myTextgreen = 180;
        myTextblue = 180;
        ifMakeChoiceBar = false;
      }
      if (whatAmI == possibilities -3) { // mask2
        myYcen = (topht  + heightOffset);
        myXcen = parent.width -width/5 -6;
        myTextred = 180;
        myTextgreen=255;
        myTextblue=180;
        myred = 170;
        mygreen=0;
        myblue = 170;
        ifMakeChoiceBar = false;
      }

      if (whatAmI == possibilities -2) { // mask3
        myYcen = (topht  + 2*heightOffset);
        myXcen = parent.width -width/5 -6;
        myTextred = 180;
        myTextgreen=180;
        myTextblue=255;
        myred = 150;
        mygreen=120;
        myblue = 0;
        ifMakeChoiceBar = false;
      }
      // Only this last mask test owns an else, so chan checks also run after mask1 to mask3
      // matched. They cannot match those types, so the results are unaffected.
      if (whatAmI == possibilities -1) { // mask4
        myYcen = (topht  + 3*heightOffset);
        myXcen = parent.width -width/5 -6;
        myTextred = 255;
        myTextgreen=255;
        myTextblue=180;
        myred = 100;
        mygreen=120;
        myblue = 240;
        ifMakeChoiceBar = false;
      }

      // image input units
      else {
        if (whatAmI == possibilities -7) { // chan1
          myYcen =( topht  );
          myXcen =( width/5) ;
          myred = 255;
          mygreen=0;
          myblue=0;
          myTextred = 0;
          myTextgreen=255;
          myTextblue=255;
          // imageInputNode is the value runTheFilter checks to treat this node as a channel-file
          // reader instead of a filter. Only chan1 to chan3 set it.
          imageInputNode = 1;
          ifMakeChoiceBar = false;
        }
        if (whatAmI == possibilities -6) { // chan2
          myYcen = (topht  + heightOffset );
          myXcen = width/5 ;
          myred = 0;
          mygreen=255;
          myblue=0;
          myTextred = 255;
          myTextgreen=0;
          myTextblue=255;
          ifMakeChoiceBar = false;
          imageInputNode = 2 ;
        }
        if (whatAmI == possibilities -5) { // chan3
          myYcen = (topht  + 2*heightOffset ) ;
          myXcen = width/5 ;
          myred = 0;
          mygreen=0;
          myblue=255;
          myTextred = 255;
          myTextgreen= 255;
          myTextblue=0;
          ifMakeChoiceBar = false;
          imageInputNode = 3 ;
        }
        else {
          // A null node hides its window and keeps the dropdown, so the user can choose a real
          // type again.
          if (whatAmI ==nullID ){
            ifShowSelf = false;
            ifMakeChoiceBar = true;
          }
        }
      }
    }
    //---------------------------------------------------------------------------
    public			  	// constructor
    SegmenterNode (Segmenter parent,
	   int myPath, int myStep,
	   int whatAmI, int myXceN, int myYceN,
	   int width, int maxHeight,
	   int inPath1, int inStep1,
	   int inPath2, int inStep2,
	   boolean ifShowSelf )
    {

      // The order of these steps matters. Type and width are stored first, because setHeight and
      // setSpecialCoords read them. The inlet-2 markers are fixed from if2Inputs before anything
      // else reads them. setSpecialCoords may override the passed location and clear
      // ifMakeChoiceBar before the dropdown decision. The parameter rows are built while wmk is
      // still set, and wmk is dropped only at the end.
      this.parent = parent;
      this.width  = width;
      this.myPath = myPath;
      this.myStep = myStep;
      this.whatAmI = whatAmI;

      // -------------------------
      wmk = new WidgetMaker (this );
      height= maxHeight;
      setHeight( maxHeight );
      // -------------------------

      this.inPath1 = inPath1;
      this.inStep1 = inStep1;
      this.inPath2 = inPath2;
      this.inStep2 = inStep2;

      // whats[] and if2Inputs cannot be indexed by a negative type, hence the guard. For one-input
      // types any given second link is replaced by the -2 no-inlet marker.
      if( whatAmI>=0)
        if( !if2Inputs [ whatAmI ] ){
          this.inPath2 = -2;  	// this node type takes no second input
          this.inStep2 = -2;  	// this node type takes no second input
        }

      this.ifShowSelf = ifShowSelf;

      // Taken as given here, though setSpecialCoords just below replaces these values for chan and
      // mask nodes.
      myXcen = myXceN;
      myYcen = myYceN;

      setSpecialCoords();

      if( whatAmI < 0 ) ifMakeChoiceBar = false;


      if( ifMakeChoiceBar ){

        // One component per row in a single column: the dropdown first, then each parameter row,
        // then the show/help pair.
        getContentPane().setLayout( new GridLayout( 0, 1 ) );

        whatIBecome = wmk.makeAJComboBox( nullID +1, whats );
        // Safe as an index because only types 0 to 18 reach here, and whats[] lists those types in
        // ID order.
        whatIBecome.setSelectedIndex( whatAmI );
        getContentPane().add( whatIBecome ); // adds the ComboBox for choosing the node type
      }

      if( whatAmI >= 0 )
        makeParRows();

      // The window is sized to parJPanelHeight from setHeight, not to the drawn node height.
      this.setSize( width, parJPanelHeight );
      this.addWindowListener( this   );
      if( whatAmI >= 0 ) this.setTitle( whats[ whatAmI ] );

      // Builds the filter object up front so that helpMessage can call its tellWhatYouDo before
      // the first run.
      makeTheFilter();
      wmk = null;
    } // end of constructor SegmenterNode
    //---------------------------------------------------------------------------
    //---------------------------------------------------------------------------
    public void flagShowNode( GraphicsPs gg ){
      // Marks the node currently chosen for display with a white 20x8 oval 12 pixels above the
      // center and a small brown dot inside it.
      gg.newColor( 255,255,255 );
      gg.fillCenteredOval( myXcen , myYcen - 12, 20, 8);
      gg.newColor( 128,80,40 );
      gg.fillCenteredOval( myXcen , myYcen - 12, 5, 5);
    }
    //---------------------------------------------------------------------------
    int nullID = 18; // index of "null" in whats[]


    /**
     * Each ID is the index of the matching name in whats[] and the matching flag in if2Inputs.
     * Adding or reordering a type means updating all three tables, plus setHeight, makeParRows,
     * decodeParamValues and the switches in the run code.
     */
    static final int 	wireID = 0,			// Filter Node ID's correspond to whats[] indices.
      FlattenID	= 1,
      ErodeID= 2,
      ThickenID= 3,
      RidgesID= 4,
      blackAndWhiteID= 5,
      LowPassID= 6,
      NiceBallsID= 7,
      NiceTubesID= 8,
      invertSegsID= 9,
      SkelSegsID= 10,
      UndustSegsID= 11,
      ThreshAndID= 12,
      focusID= 13,
      dimedgesID= 14,
      zgradientID= 15,
      fillerID= 16,
      and_orID= 17,
      nullID_2 = 18; // null blank unused

    //--------------
    boolean[] if2Inputs = new boolean[]{ false, false, false, false,		// wire, flatten, erode, thicken
      false, false, false, true,		// ridges, BlkWht, lowpass, NiceBalls
      false, false, false, false,		// NiceTubes, invert, skel, undust
      true, false, false, false,	// ThreshAnd, Focus, DimEdges, Zgrad
           false,true, false,			// gapFill, AndOrAvg, null=18
           false, false, false,       // chan1, chan2, chan3
           true, true, true, true       // mask1, mask2, mask3, mask4
    };
    /**
     * Total number of entries in whats[] and if2Inputs, which is 26. itemStateChanged scans this
     * many names, and setSpecialCoords finds the special types by offset from it.
     */
    int possibilities = 26;


    /**
     * Label text for each type, used for window titles, node labels, the dropdown and the name
     * returned by encodeInto12Ints. itemStateChanged maps a dropdown selection back to a type by
     * matching these strings, so the names must stay unique.
     */
    String[] whats = {
      "wire", 			//   0
      "flatten",			//   1
      "erode",			//   2
      "thicken",			//   3
      "ridges",			//   4
      "BlkWht",			//   5
      "lowpass",			//   6
      "NiceBalls",			//   7
      "NiceTubes",			//   8
      "invert",			//   9
      "skel",		//  10
      "undust",	//  11
      "ThreshAnd",	//  12
      "Focus",		//  13
      "DimEdges",	//  14
      "Zgrad",		//  15
      "gapFill",		//  16
      "AndOrAvg",	//  17
      "null" ,	// 18 // null blank unused
      "chan1" ,	// 19
      "chan2" ,	// 20
      "chan3" ,	// 21
      "mask1" ,	// 22
      "mask2" ,	// 23
      "mask3" ,	// 24
      "mask4",	// 25
    };

    //--------------------------


    short [] 	shortRas = null;// output of each Node
    /**
     * Size of shortRas. -1 in both means no valid raster, which is set whenever a run cannot
     * produce output.
     */
    int 	rasRows=-1,rasCols=-1;

    // Filter Classes
    InvertFltr 	inversion = null;
    /**
     * One lazily built filter object per possible type. Only the one matching whatAmI is ever
     * created, by makeTheFilter or by the null checks in doTheFilterOperation, and helpMessage
     * reads it.
     */
    BlackWhiteFltr BlkWht = null;
    ThreshAndFltr ThreshAnd = null;
    LowPassFltr lowpass = null;
    ErodeFltr erode = null;
    DimEdgesFltr dimedges = null;
    ThickenFltr thicken = null;
    ZGradFltr zgrad = null;
    RidgesFltr ridges = null;
    UndustFltr unduster = null;
    FillThread gapplugger = null;

    NiceTubes  tuber = null;
    NiceBalls makeBalls = null;
    SkelFltr skeletor = null;

    FlattenFltr flatten = null;

    AndOrAvgFltr andoravg = null;

    FocusFltr focsharp = null;
    /**
     * Color picker for mask nodes, built on the first PickColors click and reused on later clicks.
     */
    TwoColorPicker displayColorPicker =null;

    //---------------------------------------------------------------------------
    public boolean		// advance the activity from
    backPropActiveStatus(){	// this Node to its inputs, turning on ifActive as we go:
      // Marks each linked input of an already active node as active too. It returns true only when
      // this call switched on at least one input that was off, so repeated passes over the grid
      // can stop once a full pass returns false. An inactive node propagates nothing, and -1 or -2
      // links are skipped.
      boolean ifActivatedAnything = false;

      if(!ifActive) return false;

      if( inPath1 >= 0 && inStep1 >= 0 ){
        if( !parent.nodes [inPath1][inStep1].ifActive){
          parent.nodes [inPath1][inStep1].ifActive = true;
          ifActivatedAnything = true;
        }
      }
      if( inPath2 >= 0 && inStep2 >= 0){

        if( !parent.nodes [inPath2][inStep2].ifActive){
          parent.nodes [inPath2][inStep2].ifActive = true;
          ifActivatedAnything = true;
        }
      }
      return ifActivatedAnything;
    }		//end of SegmenterNode.backPropActiveStatus()
    //---------------------------------------------------------------------------
    boolean ifActive = false,		// actively being back-propagated upon
      anyChangeSinceLastRun = true,		// parameters or inputs changed since this node last ran
      justRun = false;			// the Node actually did some work in the latest run

    /**
     * Special node IDs that continue the numbering after nullID_2. They must stay equal to the
     * positions of chan1 to mask4 in whats[].
     */
    private static final int chan1ID = 19;
    private static final int chan2ID = 20;
    private static final int chan3ID = 21;

    private static final int mask1iD = 22;
    private static final int mask2iD = 23;
    private static final int mask3iD = 24;
    private static final int mask4iD = 25;

    /**
     * Also distinguishes the run paths: runTheFilter treats any value >= 0 as a channel-file
     * reader, while mask nodes keep -1 and run as filters.
     */
    int imageInputNode = -1; // 1, 2 or 3 for the chan1, chan2, chan3 input nodes, -1 otherwise
    /**
     * Stack frame number this chan node last loaded. runTheFilter compares it with the stack's
     * current frame to decide whether to reload. The -1 start forces a load on the first run.
     */
    int sectionNumber = -1;

    //---------------------------------------------------------------------------
    private void makeParRows(){
      // Builds the parameter rows and buttons for the current type, using wmk, so it must run
      // during construction. The numeric form of each SegPar literal picks the row kind. Rows
      // written with decimals, such as ridges' peakthresh 1.4, are the ones whose intVal
      // doTheFilterOperation multiplies by 0.0001. Each case sets nparams to the number of rows it
      // creates, keeping the loops over thePars in bounds.
      nparams = 0;

      switch (whatAmI){
      case -1:
      case wireID: // Wire
        addShowJButton();
        break;
      case FlattenID: // FlattenFltr

        thePars[0]= new SegPar(16,0,255, "tooDim",this);
        thePars[1]= new SegPar(32,32,96,  "radius",this);
        thePars[2]=new SegPar(100,64,180,  "avgBrt",this);
        nparams = 3;
        for( int i = 0 ; i < nparams; i++) getContentPane().add(  thePars[i] );
        addShowJButton();
        break;
      case ErodeID: // erode
        thePars[0]=new  SegPar(130,0,255, "cutoff",this);
        thePars[1]= new SegPar(3,1,255, "iter8", this);
        nparams = 2;
        for( int i = 0 ; i < nparams; i++) getContentPane().add(  thePars[i] );
        addShowJButton();
        break;
      case ThickenID: // thicken
        thePars[0]=new  SegPar(255,0,255, "fill",this);
        thePars[1]=new  SegPar(5,1,7, "Nnghb", this);
        thePars[2]= new SegPar(2,1,255, "iter8", this);
        nparams = 3;
        for( int i = 0 ; i < nparams; i++) getContentPane().add(  thePars[i] );
        addShowJButton();
        break;
      case RidgesID: // ridges
        thePars[0]=new SegPar(70, 0, 255, "pixthresh",this);
        thePars[1]=new SegPar(1.4, .8, 3.0, "peakthresh", this);
        thePars[2]=new SegPar(1.08, .8,1.4, "peaktol", this);
        nparams = 3;
        for( int i = 0 ; i < nparams; i++) getContentPane().add(  thePars[i] );
        addShowJButton();
        break;
      case blackAndWhiteID: // BlkWht
        thePars[0]=new SegPar(70, 0, 255, "thresh", this);
        nparams = 1;
        for( int i = 0 ; i < nparams; i++) getContentPane().add(  thePars[i] );
        addShowJButton();
        break;
      case LowPassID: // LowPass
        thePars[0]=new   SegPar(200,0,255, "weight",this);
        thePars[1]=new   SegPar(3,1,255, "iter8", this);
        nparams =  2;
        for( int i = 0 ; i < nparams; i++) getContentPane().add(  thePars[i] );
        addShowJButton();
        break;
      case NiceBallsID: // NiceBalls
        thePars[0]=new  SegPar(20,0,255, "maxrad",this);
        thePars[1]=new  SegPar(.901,0.0,.9999, "passingScore", this);
        nparams = 2;
        for( int i = 0 ; i < nparams; i++) getContentPane().add(  thePars[i] );
        addShowJButton();
        break;
      case NiceTubesID: // NiceTubes
        thePars[0]=	new SegPar( 12 , 0, 255, "spotThresh" ,this);
        thePars[1]=	new SegPar( 1.4, .8, 3.,  "lineTol", this);
        thePars[2]=	new SegPar( 2.5, .8, 3.5,  "maxTubeDia",  this);
        nparams = 3;
        for( int i = 0 ; i < nparams; i++) getContentPane().add(  thePars[i] );
        addShowJButton();
        break;
      case invertSegsID: // invert
        addShowJButton();
        break;
      case SkelSegsID: // skelSegs
        thePars[0]=new SegPar(100, 0, 255, "minPix", this);
        thePars[1]=new SegPar( 1,1,255,"iter8",  this);
        nparams = 2;
        for( int i = 0 ; i < nparams; i++) getContentPane().add(  thePars[i] );
        addShowJButton();
        break;
      case UndustSegsID: // UndustSegs
        thePars[0]=new SegPar(1, 0, 50, "grain",  this);
        nparams = 1;
        for( int i = 0 ; i < nparams; i++) getContentPane().add(  thePars[i] );
        addShowJButton();
        break;
      case ThreshAndID: // ThreshAnd
        thePars[0]=new SegPar(128,0,255, "Athresh",  this);
        thePars[1]=new SegPar(128,0,255, "Bthresh",  this);
        nparams = 2;
        for( int i = 0 ; i < nparams; i++) getContentPane().add(  thePars[i] );
        addShowJButton();
        break;
      case focusID: // Focus
        thePars[0]=new SegPar( 8,0,30, "rad",  this);
        nparams = 1;
        for( int i = 0 ; i < nparams; i++) getContentPane().add(  thePars[i] );
        addShowJButton();
        break;
      case dimedgesID: // DimEdges
        thePars[0]=new SegPar(70,0,255, "thresh", this);
        thePars[1]=new SegPar( 1,1,12, "iter8",  this);
        nparams = 2;
        for( int i = 0 ; i < nparams; i++) getContentPane().add(  thePars[i] );
        addShowJButton();
        break;
      case zgradientID: // Zgrad
        thePars[0]=new SegPar(  1., 0., 10.,"botBoost",  this);
        thePars[1] =new SegPar( 1., 0., 10. ,"topBoost",this);
        thePars[2] =new SegPar( 1, 1, 2048 ,"midDepth",this);
        thePars[3] = new SegPar( 1., 0., 10., "midBoost" , this);
        nparams = 4;
        for( int i = 0 ; i < nparams; i++) getContentPane().add(  thePars[i] );
        addShowJButton();
        break;
      case fillerID: // gapFill
        // Here nparams is set before the row is created, unlike the other cases, and the result is
        // the same.
        nparams = 1;
        thePars[0] = new SegPar( 1,	-7,256, "iter8", this);
        for( int i = 0 ; i < nparams; i++) getContentPane().add(  thePars[i] );
        addShowJButton();
        break;
      case and_orID: // and/or/average
        nparams = 3;
        thePars[0] = new SegPar( 1, 	1, 4, 		"select", this);
        thePars[1] = new SegPar( 128, 	0, 255, 	"Athresh", this);
        thePars[2] = new SegPar( 128, 	0, 255, 	"Bthresh", this);
        for( int i = 0 ; i < nparams; i++) getContentPane().add(  thePars[i] );
        addShowJButton();
        break;

      // The null type gets neither parameters nor buttons, so its window holds only the dropdown.
      case nullID_2: // null takes no parameters
        break;
      case chan1ID:
      case chan2ID:
      case chan3ID:
        addShowJButton();
        break;

      case mask1iD:
      case mask2iD:
      case mask3iD:
      case mask4iD:
        // Mask nodes have no dropdown and no parameters, only display-mode buttons.
        addMaskJButtons();
        break;


      }//end of switch
    }
    // end of makeParRows
    //---------------------------------------------------------------------------
    // adds the 'show' and 'help' buttons to a Node
    private void addShowJButton(){
      // Packs show and help side by side in one grid row, added below the parameter rows.
      JPanel showHelp = new JPanel();
      showHelp.setLayout( new GridLayout( 1,2 ) );

      showHelp.add( wmk.makeAJButton( "show"));
      showHelp.add( wmk.makeAJButton( "help"));

      getContentPane().add( showHelp );

    }
    //---------------------------------------------------------------------------
    private void addMaskJButtons(){  // buttons choosing how a mask node is displayed, plus a color picker

      // The layout is set here because mask nodes skip the constructor's dropdown branch, which is
      // where other nodes get their GridLayout.
      getContentPane().setLayout( new GridLayout( 0, 1 ) );

      getContentPane().add( wmk.makeAJButton( "showMask"));
      getContentPane().add( wmk.makeAJButton( "Data&Mask"));
      getContentPane().add( wmk.makeAJButton( "DataThruMask"));
      getContentPane().add( wmk.makeAJButton( "JustData"));
      getContentPane().add( wmk.makeAJButton( "PickColors"));
    }
    //---------------------------------------------------------------------------
    public void actionPerformed( ActionEvent E){
      // Dispatches on the button's command string. show and each mask display mode ask the parent
      // to display this node's grid cell. The mask modes also set MaskColorsData from 0 to 3,
      // which records how the mask should be shown. Each branch returns, so only one command is
      // handled per event, and unknown commands are ignored.
      String arg = E.getActionCommand();

      if( arg.equals( "show" ) ){
        parent.setShowNode( myPath, myStep );
        return;
      }
      if( arg.equals( "help" ) ){
        helpMessage();
        return;
      }
      if( arg.equals( "avail" ) ){
        talk( "available button..." );
        return;
      }

      if( arg.equals( "showMask" ) ){	// show the raw Mask only
        parent.setShowNode( myPath, myStep );
        talk( "show the raw mask at row=" + myPath + ", col=" + myStep + " in black.white" );
        MaskColorsData = 0;
        return;
      }
      if( arg.equals( "PickColors" ) ){
        // tellAllColors is called on every PickColors click, before the picker is either created
        // or brought back with showYourself.
        parent.tellAllColors();
        if( displayColorPicker == null) {

          // Each picker edits one entry of parent.maskrgbs: mask2 uses entry 1, mask3 uses entry
          // 2, and mask1, mask4 and any other type share entry 0.
          switch( whatAmI ){
          case mask2iD:
            displayColorPicker = new TwoColorPicker(  "chan2 colors",
                "chan2, selected bits", "maskSelects",
                "chan2, discarded bits", "maskRejects", parent.maskrgbs[1]);
            break;
          case mask3iD:
            displayColorPicker = new TwoColorPicker(  "chan3 colors",
                "chan3, selected bits", "maskSelects",
                "chan3, discarded bits", "maskRejects", parent.maskrgbs[2]);
            break;
          case mask1iD:
          case mask4iD:
          default:
            displayColorPicker = new TwoColorPicker(  "chan1 colors",
                "chan1, selected bits", "maskSelects",
                "chan1, discarded bits", "maskRejects", parent.maskrgbs[0]);
            break;
          }
        }
        else displayColorPicker.showYourself();
        return;
      }
      if( arg.equals( "Data&Mask" ) ){
        parent.setShowNode( myPath, myStep );
        talk( "show input data colored through mask at row=" + myPath + ", col=" + myStep  +" (but which input channel?)");
        MaskColorsData = 1;
        return;
      }

      if( arg.equals( "DataThruMask" ) ){
        parent.setShowNode( myPath, myStep );
        talk( "show input data colored through mask at row=" + myPath + ", col=" + myStep  +" (but which input channel?)");
        MaskColorsData = 2;
        return;
      }
      if( arg.equals( "JustData" ) ){

        parent.setShowNode( myPath, myStep );
        talk( "show input data colored through mask at row=" + myPath + ", col=" + myStep  +" (but which input channel?)");
        MaskColorsData = 3;
        return;
      }

    }// end of Node.actionPerformed
    //---------------------------------------------------------------------------
    //---------------------------------------------------------------------------
    // moves and resizes the Node; special nodes recompute their own location
    public void
    newGeometry(
      int myPath, int myStep,
      int myXcen, int myYcen,
      int width, int maxHeight )
    {
      // Applies a new layout from the parent and ignores empty nodes. Ordinary types up to nullID
      // take the given grid position and center. Special nodes ignore those arguments and let
      // setSpecialCoords recompute their fixed place. The window height is recomputed from the new
      // maxHeight in both cases.
      if( whatAmI < 0 )
        return;
      this.width = width;
      setHeight( maxHeight );
      height = maxHeight;
      if( whatAmI <= nullID ){
        this.myStep = myStep;
        this.myPath = myPath;
        this.myXcen = myXcen;
        this.myYcen = myYcen;
      }
      else {
        setSpecialCoords(); // recomputes the location of special Nodes
      }
    }
    //---------------------------------------------------------------------------
    public void display( int xparent, int yparent ){

      // Positions the parameter window relative to the parent's screen origin: centered
      // horizontally on the node, and offset 30 pixels down less a quarter of the window height.
      // For example, a 110-high window at myYcen 200 under a parent at y 50 lands at 50+200+30-27
      // = 253. Mask nodes use a fixed 30 in place of their window height.
      int rectHeight = parJPanelHeight;
      if (whatAmI >= mask1iD && whatAmI<= mask4iD) rectHeight = 30;
      setLocation( xparent+myXcen - width/2,
          yparent+myYcen + 30 - rectHeight/4);

      if( ifShowSelf )
        setVisible( true );
      else
        setVisible( false );
    }
    //---------------------------------------------------------------------------
    public void appear(){
      // Only records the wish to show the window. The window becomes visible on the next display()
      // call.
      ifShowSelf = true;
    }
    //---------------------------------------------------------------------------
    public void disappear(){
      ifShowSelf = false;
    }
    //---------------------------------------------------------------------------
    public void eraseInputLinks(){
      // Clears both inlets and marks the node changed. Inlet 2 goes back to free (-1) or stays
      // absent (-2) according to the type.
      eraseInput1Links();
      eraseInput2Links();
    }
    //---------------------------------------------------------------------------
    public void eraseInput1Links(){
      // Sets inlet 1 to the free marker, so availableInput will offer it to the next link.
      inStep1 = -1;
      inPath1 = -1;
      anyChangeSinceLastRun = true;
    }
    //---------------------------------------------------------------------------
    public void eraseInput2Links(){
      // Resets inlet 2 to free (-1) only for types listed in if2Inputs. Other types get -2, so
      // availableInput never offers them a second link.
      if (whatAmI <0)return;

      if( if2Inputs[ whatAmI ]){
        inPath2 = -1;
        inStep2 = -1;
      }
      else {
        inPath2 = -2;
        inStep2 = -2;
      }
      anyChangeSinceLastRun = true;
    }
    //---------------------------------------------------------------------------
    public void drawNode( GraphicsPs gg ){  // filter nodes are drawn as ovals, special nodes as rectangles

      // Draws ordinary filter types (below nullID) as ovals and special types (above nullID) as
      // rectangles. The null type itself matches neither branch and is not drawn. Oval radii are
      // three quarters of width and height, so a 100x40 node gives a 75x30 oval. A yellow double
      // outline shows ifActive, and a white vertical bar 10 pixels right of center shows justRun.
      int rady = ((3*height) /4);
      int radx = ((3*width) /4);
      int rectHeight = parJPanelHeight;
      // Mask rectangles use a fixed 30-pixel height in place of their parameter-window height.
      if (whatAmI >= mask1iD  && whatAmI <= mask4iD) rectHeight = 30; // mask nodes are drawn low
      if( whatAmI < 0 )  return;

      if( whatAmI < nullID){
        if( justRun ){ // white marker line for a node that has run
          gg.newColor( 255,255,255 );
          gg.drawLine( myXcen +10, myYcen-radx/2 -8, myXcen +10,  myYcen +radx/2 +8);
        }

        gg.newColor( myred,mygreen,myblue );
        gg.fillCenteredOval( myXcen,myYcen, radx, rady);

        if( ifActive ){
          gg.newColor( 255,255,0);
          gg.drawCenteredOval( myXcen,myYcen, radx, rady);
          gg.drawCenteredOval( myXcen,myYcen, 2+radx, 2+rady);
        }

        gg.newColor( myTextred, myTextgreen, myTextblue );
        // The label starts 2/5 of the oval width left of center, so with radx 75 it begins 30
        // pixels left of myXcen.
        gg.drawString(	whats[ whatAmI], myXcen -2*radx/5, myYcen + 5);

      }
      // otherwise it is a special Node so draw a rectangle
      else

        if( whatAmI > nullID ) {

          if( justRun ){ // white marker line for a node that has run
            gg.newColor( 255,255,255 );
            gg.drawLine( myXcen +10, myYcen-rectHeight/2 -8,
                myXcen +10, myYcen + rectHeight/2 +8);
          }

          gg.newColor( myred,mygreen,myblue );
          // Rectangles are half the node width wide and as tall as rectHeight.
          gg.fillCenteredRect( myXcen, myYcen  , width/2, rectHeight  );
          if( ifActive ){
            gg.newColor( 255,255,0);
            gg.drawCenteredRect( myXcen,myYcen, width/2,  rectHeight);
            gg.drawCenteredRect( myXcen,myYcen, 2+width/2,  2+rectHeight);
          }
          gg.newColor( myTextred, myTextgreen, myTextblue );
          gg.drawString(	whats[ whatAmI], myXcen -width/5,  5 + myYcen);
        }
    } 	// end of SegmenterNode.drawNode
    //---------------------------------------------------------------------------
    public boolean 		// true if (x, y) falls inside this Node
    mouseHitMeQ( int x, int y ){
      // Hit-tests against the node's bounding box using the same three-quarter sizes as drawNode.
      // Special nodes use parJPanelHeight for the height. With width 100 and height 40, an
      // ordinary node accepts x within 37 of center and y within 15. Empty nodes never hit, but
      // the undrawn null type still can.
      if( whatAmI <0 ) return false;
      int rady = ((3*height) /4);
      int radx = ((3*width) /4);
      if( whatAmI > nullID ) rady = parJPanelHeight;
      if(
          x >=myXcen - radx/2 && x <= myXcen +radx/2
          && y >=myYcen - rady/2 && y <= myYcen +rady/2){
        return true;
      }

      else return false;

    }
    //---------------------------------------------------------------------------
    public int			// a 1 or 2 to indicate available inlet, -1 if none
    availableInput(){
      // Offers inlet 1 whenever both of its coordinates are negative, which covers both -1 and -2.
      // Inlet 2 is offered only when both of its values are exactly -1, so one-input types, which
      // hold -2, always get -1 once inlet 1 is taken. Filling order is therefore inlet 1 first,
      // then inlet 2.
      if( inStep1 < 0 && inPath1 <0 ) {
        return 1;
      }
      if ( inStep2 == -1 && inPath2 == -1) {
        return 2;
      }
      return -1;
    }
    //---------------------------------------------------------------------------
    public void
    windowActivated( WindowEvent E ){}
    public void windowDeactivated( WindowEvent E ){}
    public void windowOpened( WindowEvent E ){}
    public void windowIconified( WindowEvent E ){}
    public void windowDeiconified( WindowEvent E ){}
    //---------------------------------------------------------------------------
    public void
    windowClosing( WindowEvent E ){
      // Closing any one node window asks the parent to hide every parameter window, not only this
      // one.
      parent.hideAllParamJPanels ();
    }
    //---------------------------------------------------------------------------
    public void windowClosed( WindowEvent E ){}
    //---------------------------------------------------------------------------
    public void				// responding to change in
    itemStateChanged( ItemEvent E){		// dropdown menu choice
      // Maps the selected name back to a type index by scanning whats[]. Selecting the current
      // type does nothing. The inlet-2 markers are adjusted for the new type: a two-input type
      // turns -2 into free -1 but keeps an existing link, and a one-input type gets -2. Choosing
      // null also asks the parent to cut links into this cell and marks all four inlet values
      // absent. The parent's replaceNode then does the actual type change.
      String arg = (String )(
          (  (JComboBox) (E.getSource())).getSelectedItem() );
      if( whatAmI <0 ) return;
      for( int i = 0; i< possibilities; i ++ ){
        if( arg.equals( whats[ i ])){
          if( i == whatAmI ) return;

          if( if2Inputs[ i ]){
            if( inPath2 < -1)
            inPath2 = -1;
            if( inStep2 < -1)
            inStep2 = -1;
          }
          else{
            inPath2 = -2;
            inStep2 = -2;
          }
          if( i == nullID){
            if( parent != null ) {
              parent.cutLinksTo( myPath, myStep);
              parent.repaintAll();
            }
            inPath2 = -2;
            inStep2 = -2;
            inPath1 = -2;
            inStep1 = -2;
          }

          if( parent != null )
            parent.replaceNode( this, i );
        }
      }
    }
    //---------------------------------------------------------------------------
    public boolean
    readParameterValues(){ // from the text fields
      // Refreshes every live parameter row from its text field through getVal, printing a note for
      // a missing row instead of failing.
      boolean someParameterChanged = false;

      for( int i = 0 ; i < nparams; i++){
        if( thePars[ i ] == null )
          talk("OOPs, SegPar has null thePars");
        else{
          thePars[ i ].getVal();


        }
      } // end of loop over parameter indices
      return someParameterChanged;
    } 	// end of SegmenterNode.readParameterValues
    //---------------------------------------------------------------------------
    public void
    someParChanged(){
      // Hook for parameter rows: any edit marks the node for recomputation on the next pass.
      anyChangeSinceLastRun = true;
    }
    // end of someParChanged
    //---------------------------------------------------------------------------
    public void
    writeNodeData (ArchiveMarks disker ){};

    //---------------------------------------------------------------------------
    private void
    makeShortRas(){ // striving to avoid purposeless array creation & destruction.
      // Keeps the output buffer sized to the full image size held by the parent's own parent. The
      // array is reused while the size is unchanged and reallocated only after a size change. For
      // example, 512 rows by 512 columns gives 262144 shorts. A buffer left null by a failed run
      // is also rebuilt here.
      if( this.rasRows != parent.parent.fullHeight || this.rasCols != parent.parent.fullWidth){

        this.rasRows = parent.parent.fullHeight ;
        this.rasCols = parent.parent.fullWidth ;
        shortRas = null;
      }

      if( shortRas == null)
        shortRas =new short[  this.rasRows*this.rasCols ];
    }
    //---------------------------------------------------------------------------
    public void
    runTheFilter( long calcGen ){

      // Runs this node for pass calcGen only if it is active, not null and not empty. A chan node
      // reloads when the stack's current frame changes. A filter or mask node reruns when an input
      // ran in this pass (its gen >= calcGen), when an input's gen differs from the one recorded
      // at this node's last run, or when any parameter varies. With no change it returns early and
      // keeps its old raster and gen, so unchanged branches of the grid are not recomputed.
      if( !ifActive) return;
      if( whatAmI == nullID ) return;
      if( whatAmI < 0 )	return;

      if( imageInputNode >= 0 ){
        if( sectionNumber != parent.parent.curStack.curJFrame) {
          sectionNumber = parent.parent.curStack.curJFrame;
          anyChangeSinceLastRun = true;
          talk("Now using frame nmber " +  sectionNumber +  " as input to chan1, chan2, chan3");
        }
      }
      else {	// filter type nodes need to check input entries for participation in present pass
        if(  inPath1 >= 0 && inStep1 >= 0){
          if( parent.nodes [ inPath1 ][ inStep1 ].gen >= calcGen )
            anyChangeSinceLastRun = true; // regen all descendents
          if (parent.nodes [ inPath1 ][ inStep1 ].gen != in1Gen )anyChangeSinceLastRun = true;
        }

        if( inPath2 >= 0 && inStep2 >= 0){
          if( parent.nodes [ inPath2 ][ inStep2 ].gen >= calcGen )
            anyChangeSinceLastRun = true; // regen all descendents
          if (parent.nodes [ inPath2 ][ inStep2 ].gen != in2Gen )anyChangeSinceLastRun = true;
        }


        // readParameterValues is called here for its side effect of loading the current text-field
        // values before the change decision.
        if( this.readParameterValues() || howManyParametersToVary() > 0)
          anyChangeSinceLastRun = true;
      } // end of else Node type is a filter, not an (chan1, etc.) image input alternative
      if( !anyChangeSinceLastRun ) return;

      if (imageInputNode <0 )
        doTheFilterOperation();
      else {
        BioradFile chanfile = null;
        // The cases fall through on purpose. chan1 uses the red file, or the green file if there
        // is no red, or else the blue file. chan2 uses green, falling back to blue. So with no red
        // file present, chan1 reads the green channel.
        switch( whatAmI ){
        case chan1ID:
          if( (chanfile = parent.parent.curStack.redfile) != null) break;
        case chan2ID:
          if( (chanfile = parent.parent.curStack.greenfile) != null) break;
        case chan3ID:
          chanfile = parent.parent.curStack.bluefile;
          break;
        }
        // if there is an input channel file, convert its raster to the short array
        if( chanfile != null) {

          // Reads only the frame recorded in sectionNumber, so every chan node shows the stack's
          // current frame.
          byte [] byteras = chanfile.readShiftedBioradRaster( sectionNumber );
          makeShortRas();
          if( shortRas != null && byteras != null) {
            short apix;

            // Records the stack depth and the last shown frame on the parent. The Zgrad filter
            // reads these when it runs.
            parent.curJFrameDepth = parent.parent.curStack.NJFrames;
            parent.curSect = parent.parent.curStack.lastJFrameShown;
            int npix = rasRows*rasCols;

            for( int i = 0; i < npix; i++){
              // Java bytes are signed, so adding 256 maps stored values back to 0 to 255. For
              // example, byte -3 becomes 253.
              if( (apix = byteras[ i ]) < 0) apix += 256;
              shortRas[ i ] = apix;
            }
          } // end of building an updated shortRaster for this input page
        } // end of building shortRas
      }
      // These steps run even when the chan file or buffer was missing, so gen still advances and
      // downstream nodes see this pass as a change.
      gen =  calcGen;
      justRun = true;
      anyChangeSinceLastRun = false; // this allows each node to be analyzed for chage since last run

      // Records the inputs' generations as seen now. The next pass compares against these to spot
      // an input that was recomputed in between.
      if (imageInputNode <0 ) {
        if(  inPath1 >= 0 && inStep1 >= 0 ) in1Gen = parent.nodes [ inPath1 ][ inStep1 ].gen;
        if(  inPath2 >= 0 && inStep2 >= 0 ) in2Gen = parent.nodes [ inPath2 ][ inStep2 ].gen;

      }

    }// end of SegmenterNode.runTheFilter
    //------------------------------------------------------------------------------------------------------
    private void helpMessage(){
      // Asks the type's filter object to describe itself, skipping quietly if it has not been
      // built. Wire and null print a fixed sentence. Chan and mask nodes print only the separator
      // lines below.
      switch (whatAmI){
      case wireID:
        talk ("The wire transfers its single input raster to its output raster, unchanged");
        break;
      case FlattenID:
        if( flatten != null) flatten.tellWhatYouDo ();
        break;

      case ErodeID:
        if( erode != null) erode.tellWhatYouDo ();
        break;
      case ThickenID:
        if( thicken != null) thicken.tellWhatYouDo ();
        break;
      case RidgesID:
        if( ridges != null) ridges.tellWhatYouDo ();
        break;
      case blackAndWhiteID:
        if( BlkWht != null) BlkWht.tellWhatYouDo ();
        break;
      case LowPassID:
        if( lowpass != null) lowpass.tellWhatYouDo ();
        break;
      case NiceBallsID:
        if( makeBalls != null) makeBalls.tellWhatYouDo ();
        break;
      case NiceTubesID:
        if( tuber != null) tuber.tellWhatYouDo ();
        break;
      case invertSegsID:
        if( inversion != null) inversion.tellWhatYouDo ();
        break;
      case SkelSegsID:
        if( skeletor != null) skeletor.tellWhatYouDo ();
        break;
      case UndustSegsID:
        if( unduster != null) unduster.tellWhatYouDo ();
        break;
      case ThreshAndID:
        if( ThreshAnd != null) ThreshAnd.tellWhatYouDo ();
        break;
      case focusID:
        if( focsharp != null) focsharp.tellWhatYouDo ();
        break;
      case dimedgesID:
        if( dimedges != null) dimedges.tellWhatYouDo ();
        break;
      case zgradientID:
        if( zgrad != null) zgrad.tellWhatYouDo ();
        break;
      case fillerID:
        if( gapplugger != null) gapplugger.tellWhatYouDo ();
        break;
      case and_orID:
        if( andoravg != null) andoravg.tellWhatYouDo ();
        break;
      case nullID_2:
        talk( "null element does nothing" );
        break;
      }

      talk( "----------------------------------------------------------------------------" );
      talk( "" );

    }
    //---------------------------------------------------------------------------
    private void makeTheFilter(){ // creates the filter object for this node's type

      // Builds only the filter object for the current type, and only if it is still null, so
      // repeated calls keep the existing object. Chan, mask, wire, null and negative types need
      // none.
      switch( whatAmI ){

      case FlattenID:
        if( flatten ==null ) flatten = new FlattenFltr( this );
        break;


      case invertSegsID:
        if( inversion == null ) inversion = new InvertFltr( this );
        break;
      case blackAndWhiteID:
        if( BlkWht == null ) BlkWht = new BlackWhiteFltr( this );
        break;
      case ThreshAndID:
        if( ThreshAnd == null ) ThreshAnd = new ThreshAndFltr( this );
        break;
      case LowPassID:
        if( lowpass == null ) lowpass = new LowPassFltr( this );
        break;
      case ErodeID:
        if( erode == null ) erode = new ErodeFltr( this );
        break;
      case dimedgesID:
        if( dimedges == null ) dimedges = new DimEdgesFltr( this );
        break;
      case ThickenID:
        if( thicken == null ) thicken = new ThickenFltr( this );
        break;
      case zgradientID:
        if( zgrad == null ) zgrad = new ZGradFltr( this );
        break;
      case RidgesID:
        if( ridges == null ) ridges = new RidgesFltr( this );
        break;
      case UndustSegsID:
        if( unduster == null ) unduster = new UndustFltr( this );
        break;
      case fillerID:
        if( this.gapplugger == null )
          gapplugger = new FillThread(  this  );
        break;
      case NiceTubesID:
        if( tuber == null )   tuber = new NiceTubes( this );
        break;
      case NiceBallsID:
        if( makeBalls == null )   makeBalls = new NiceBalls( this );
        break;
      case SkelSegsID:
        if( skeletor == null ) skeletor = new SkelFltr( this  );
        break;
      case focusID:
        if( focsharp == null ) 		focsharp = new FocusFltr( this  );
        break;
      case and_orID: // and or average between 2 raster arrays
        if( andoravg == null )		andoravg = new AndOrAvgFltr( this  );
        break;
      case nullID_2: // null so nothing extra do
        break;
      case chan1ID:
      case chan2ID:
      case chan3ID:
      case mask1iD:
      case mask2iD:
      case mask3iD:
      case mask4iD:
        break;
      }


    } // end of SegmenterNode.makeTheFilter
    //************************************************************************************************
    public void		// fetch rasCols, rasRows and ras from
    doTheFilterOperation(){ // the input nodes, then make a new Ras or set it = to input
      // Computes this node's raster from inlet 1, which must be linked, or else the output is
      // cleared to null with sizes -1. Parameter values are refreshed first, using getMutantVal
      // for varying rows when the parent is in varying mode. The type then selects a filter that
      // writes into shortRas. A filter's doit returning false only prints a message and leaves the
      // buffer in whatever state it was left.
      if( inPath1 >= 0 && inStep1 >= 0){
        int inRasCols =  parent.nodes[ inPath1 ][ inStep1 ].rasCols;
        int inRasRows =  parent.nodes[ inPath1 ][ inStep1 ].rasRows;
        short []inRas =  parent.nodes[ inPath1 ][ inStep1 ].shortRas;
        int inRasCols2 = 2;
        int inRasRows2 = 2;
        short [] inRas2 =  null;

        // This loop indexes thePars up to nparams, so the rows built by makeParRows must match
        // nparams for the type.
        for( int i = 0; i < nparams; i++){
          if( parent.ifVaryingParameters  && thePars[ i ].ifVary ){
            thePars[ i ].getMutantVal();
          }
          else {
            thePars[ i ].getVal();
          }
        } // end of updating all parameter values
        //---------------------------------------------------------------------------------------------------
        switch( whatAmI ){

        case FlattenID:
          this.makeShortRas();

          if( flatten == null ) flatten = new FlattenFltr( this );

          if( !flatten.doit(  inRas, inRasCols, inRasRows ,
              thePars[ 0 ].intVal, thePars[ 1 ].intVal, thePars[ 2 ].intVal,

              shortRas )){
            talk( "FlattenFltr failed at path=" + myPath + ", and step=" + myStep);

          }
          break;



        case ErodeID:
          this.makeShortRas();

          if( erode == null ) erode = new ErodeFltr( this );

          if( !erode.doit( inRas, inRasCols, inRasRows ,
              thePars[ 0 ].intVal, thePars[ 1 ].intVal,
              shortRas )){
            talk( "ErodeFltr failed at path=" + myPath + ", and step=" + myStep);

          }
          break;
        case ThickenID:
          this.makeShortRas();

          if( thicken == null ) thicken = new ThickenFltr( this );

          if( !thicken.doit( inRas, inRasCols, inRasRows ,
              thePars[ 0 ].intVal, thePars[ 1 ].intVal, thePars[ 2 ].intVal,
              shortRas )){
            talk( "ThickenFltr failed at path=" + myPath + ", and step=" + myStep);

          }
          break;
        case RidgesID:
          this.makeShortRas();

          if( ridges == null ) ridges = new RidgesFltr( this );

          // The 0.0001 factor turns the stored intVal of decimal-valued rows back into the
          // fractional value, so an intVal of 14000 reaches the filter as 1.4.
          if( !ridges.doit( inRas, inRasCols, inRasRows ,
              thePars[ 0 ].intVal, .0001 * thePars[ 1 ].intVal, .0001 * thePars[ 2 ].intVal,
              shortRas )){
            talk( "RidgesFltr failed at path=" + myPath + ", and step=" + myStep);

          }
          break;
        case NiceTubesID:
          if( tuber == null )   tuber = new NiceTubes( this );
          this.makeShortRas();

          if( !tuber.doit( inRas, inRasCols, inRasRows ,
              thePars[ 0 ].intVal, .0001 * thePars[ 1 ].intVal, .0001 * thePars[ 2 ].intVal,
              shortRas )){
            talk( "NiceTubes failed at path=" + myPath + ", and step=" + myStep);

          }

          break;
        case NiceBallsID:
          if( makeBalls == null )   makeBalls = new NiceBalls( this );
          this.makeShortRas();
          // NiceBalls takes inlet 2 only if it is linked. Otherwise it gets a null second raster
          // with the placeholder 2x2 size set above.
          if(  inPath2 >= 0 && inStep2 >= 0  ){
            inRasCols2 =  parent.nodes[ inPath2 ][ inStep2 ].rasCols;
            inRasRows2 =  parent.nodes[ inPath2 ][ inStep2 ].rasRows;
            inRas2 =  parent.nodes[ inPath2 ][ inStep2 ].shortRas;
          }

          if( !makeBalls.doit( inRas, inRasCols, inRasRows,
              thePars[ 0 ].intVal, .0001 * thePars[ 1 ].intVal,
              inRas2,  inRasRows2,  inRasCols2,

              shortRas )){

            talk( "NiceBalls failed at path=" + myPath + ", and step=" + myStep);
          }
          break;
        case invertSegsID:
          this.makeShortRas();
          if( inversion == null ) inversion = new InvertFltr( this );
          if( !inversion.doit( inRas,
                               inRasCols, inRasRows , shortRas )){
            talk( "InvertFltr failed at path=" + myPath + ", and step=" + myStep);

          }
          break;
        case blackAndWhiteID:
          this.makeShortRas();
          if( BlkWht == null ) BlkWht = new BlackWhiteFltr( this );
          if( !BlkWht.doit( inRas, inRasCols, inRasRows ,
              thePars[ 0 ].intVal,
              shortRas )){
            talk( "BlkWhtFltr failed at path=" + myPath + ", and step=" + myStep);

          }
          break;
        case LowPassID:
          this.makeShortRas();
          if( lowpass == null ) lowpass = new LowPassFltr( this );
          if( !lowpass.doit( inRas, inRasCols, inRasRows ,
              thePars[ 0 ].intVal, thePars[ 1 ].intVal,
              shortRas )){
            talk( "LowPassFltr failed at path=" + myPath + ", and step=" + myStep);

          }
          break;
        case SkelSegsID:
          this.makeShortRas();
          if( skeletor == null ) skeletor = new SkelFltr( this  );
          talk( "iter8 in skeletor is " + this.thePars[ 1 ].intVal );

          if( !skeletor.doit( inRas, inRasCols, inRasRows ,
              thePars[ 0 ].intVal, thePars[ 1 ].intVal,
              shortRas )){
            talk( "SkelFltr failed at path=" + myPath + ", and step=" + myStep);

          }
          break;
        case UndustSegsID:
          this.makeShortRas();
          if( unduster == null ) unduster = new UndustFltr( this  );
          if( !unduster.doit( inRas, inRasCols, inRasRows ,
              thePars[ 0 ].intVal,
              shortRas )){
            talk( "UndustFltr failed at path=" + myPath + ", and step=" + myStep);

          }
          break;
        case ThreshAndID:
          // ThreshAnd needs a linked inlet 2 whose raster exists and matches inlet 1 in both rows
          // and columns. Any mismatch, such as 512 columns against 256, prints the sizes and
          // clears this node's output.
          if(  inPath2 >= 0 && inStep2 >= 0  ){
            inRasCols2 =  parent.nodes[ inPath2 ][ inStep2 ].rasCols;
            inRasRows2 =  parent.nodes[ inPath2 ][ inStep2 ].rasRows;
            inRas2 =  parent.nodes[ inPath2 ][ inStep2 ].shortRas;
            if( 	( inRas2 != null )
                && inPath2 >= 0 && inStep2 >= 0 &&
                inRasCols2 == inRasCols && inRasRows2 == inRasRows )
            {
              this.makeShortRas();

              talk( "Some node becomes an ThreshAndFltr" );
              if( ThreshAnd == null ) ThreshAnd = new ThreshAndFltr( this  );
              if( !ThreshAnd.doit( inRas, inRasCols, inRasRows ,
                  thePars[ 0 ].intVal,
                  inRas2, inRasCols2, inRasRows2, thePars[ 1 ].intVal,
                  shortRas )){
                talk( "ThreshAndFltr failed at path=" + myPath + ", and step=" + myStep);
              }
            }
            else{
              talk( "screwup at path=" + myPath + ", and step=" + myStep);
              talk( "inRas2=" + inRas2);
              talk( "inPath2=" + inPath2);
              talk( "inStep2=" + inStep2);
              talk( "inRasCols2=" + inRasCols2 + " =?= " );
              talk( "                      inRasCols=" + inRasCols );
              talk( "inRasRows2=" + inRasRows2 + " =?= " );
              talk( "                      inRasRows=" + inRasRows );

              shortRas = null;
              rasRows=-1;
              rasCols=-1;

              return;
            }}
          else {
            talk( "inPath2 <0 or inStep2<0 at path=" + myPath + ", and step=" + myStep);
            shortRas = null;
            rasRows=-1;
            rasCols=-1;

            return;
          }
          break;
        case focusID:
          if( focsharp == null ) focsharp = new FocusFltr( this  );
          this.makeShortRas();

          if( !focsharp.doit(  inRas, inRasCols, inRasRows ,
              thePars[ 0 ].intVal,
              shortRas )){
            talk( "FocusFltr failed at path=" + myPath + ", and step=" + myStep);

          }
          break;
          //-----------------------------------------------------------------------

        case dimedgesID:
          this.makeShortRas();

          if( dimedges == null ) dimedges = new DimEdgesFltr( this  );
          if( !dimedges.doit(  inRas, inRasCols, inRasRows ,
              thePars[ 0 ].intVal, thePars[ 1 ].intVal,
              shortRas )){
            talk( "DimEdgesFltr failed at path=" + myPath + ", and step=" + myStep);

          }
          //-----------------------------------------------------------------------
          break;
        case zgradientID:
          this.makeShortRas();
          if( zgrad == null ) zgrad = new ZGradFltr( this  );

          int junk = parent.curSect/2;


          // Zgrad scales three of its rows by 0.0001 but passes midDepth unscaled. It also uses
          // the parent's frame depth and current frame, which a chan node's run sets.
          if( !zgrad.doit(  inRas,
              inRasCols,
              inRasRows ,

              .0001*thePars[ 0 ].intVal,
              .0001*thePars[ 1 ].intVal,
              thePars[ 2 ].intVal,
              .0001*thePars[ 3 ].intVal,

              parent.curJFrameDepth,
              parent.curSect,
              parent.ifXYsect,
              shortRas )){
            talk( "ZGradFltr failed at path=" + myPath + ", and step=" + myStep);
          }

          break;
        case fillerID:

          this.makeShortRas();
          if( gapplugger == null ) gapplugger = new FillThread( this  );

          if( !gapplugger.doit( inRas, inRasCols, inRasRows ,
              thePars[ 0 ].intVal,
              shortRas )){
            talk( "FillThread failed at path=" + myPath + ", and step=" + myStep);

          }

          break;
        case and_orID: // and or average between 2 raster arrays
          // AndOrAvg has the same two-input rule as ThreshAnd: the rasters must be the same size
          // or the output is cleared. Its select parameter is passed unscaled along with both
          // thresholds.
          if(  inPath2 >= 0 && inStep2 >= 0  ){
            inRasCols2 =  parent.nodes[ inPath2 ][ inStep2 ].rasCols;
            inRasRows2 =  parent.nodes[ inPath2 ][ inStep2 ].rasRows;
            inRas2 =  parent.nodes[ inPath2 ][ inStep2 ].shortRas;

            if( 		 ( inRas2 != null )
                && inPath2 >= 0 && inStep2 >= 0 &&
                inRasCols2 == inRasCols && inRasRows2 == inRasRows )
            {
              this.makeShortRas();

              if( andoravg == null ) andoravg = new AndOrAvgFltr( this  );
              if( !andoravg.doit( inRas, inRasCols, inRasRows ,
                  thePars[ 0 ].intVal, thePars[ 1 ].intVal,
                  inRas2, inRasCols2, inRasRows2, thePars[ 2 ].intVal,
                  shortRas )){

                talk( "AndOrAvgFltr failed at path=" + myPath + ", and step=" + myStep);

              }
            }
            else{
              talk( "screwup at path=" + myPath + ", and step=" + myStep);
              talk( "inRas2=" + inRas2);
              talk( "inPath2=" + inPath2);
              talk( "inStep2=" + inStep2);
              talk( "inRasCols2=" + inRasCols2 + " =?= " );
              talk( "                      inRasCols=" + inRasCols );
              talk( "inRasRows2=" + inRasRows2 + " =?= " );
              talk( "                      inRasRows=" + inRasRows );

              shortRas = null;
              rasRows=-1;
              rasCols=-1;
              return;
            }
          }
          else {
            talk( "inPath2 < 0 or inStep2 < 0 at path=" + myPath + ", and step=" + myStep);
            shortRas = null;
            rasRows=-1;
            rasCols=-1;

            return;
          }
          break;


          //-----------------------------------------------------------------------
        case nullID_2: // null node produces no raster
          shortRas = null;
          rasRows = -1;
          rasCols = -1;
          break;
        case chan1ID:
        case chan2ID:
        case chan3ID:

        case mask1iD:
        case mask2iD:
        case mask3iD:
        // Special nodes make no new data. They share inlet 1's array and size, so they always show
        // what their input produced.
        case mask4iD: // just need a sensible set of rasCols, Rows from input

          rasCols =  parent.nodes[ inPath1 ][ inStep1 ].rasCols;
          rasRows =  parent.nodes[ inPath1 ][ inStep1 ].rasRows;
          shortRas = parent.nodes[ inPath1 ][ inStep1 ].shortRas;
          break;
        default:

          // Wire, and any type without its own case, passes its input through by sharing the same
          // array rather than copying it, so both nodes hold the same data.
          this.shortRas =  parent.nodes[ inPath1 ][ inStep1 ].shortRas;
          this.rasRows =  parent.nodes[ inPath1 ][ inStep1 ].rasRows;
          this.rasCols =  parent.nodes[ inPath1 ][ inStep1 ].rasCols;
        }// end of switch on whatAmI
      }
      else {
        // With no inlet 1 this node produces nothing. The null raster and -1 sizes make downstream
        // two-input checks reject it.
        talk( "inPath1 <0 or inStep1<0 at path=" + myPath + ", and step=" + myStep);
        shortRas = null;
        rasRows = -1;
        rasCols = -1;
        return;
      }  }  	// ------------------------------end of ------------------------SegmenterNode.doTheFilterOperation----------


  } 		// ----------------------------------------end of SegmenterNode

// ****************************************************************************  Segmenter End ************
