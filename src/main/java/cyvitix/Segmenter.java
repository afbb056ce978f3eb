/*
 * Builds and runs a grid of image-filter nodes in a Swing window, and keeps each run's result as a
 * postage stamp in one or more stamp towers. Row 0 of the grid holds fixed input and mask nodes,
 * and the rows below it hold filter paths. Running the chain evaluates row 0's inputs, then each
 * column from left to right, then the mask nodes. runTheChain then copies the show node's output
 * and the encoded parameters of every node into the first empty stamp. A background thread (run)
 * either reruns the chain while parameters vary, or builds a 3D mask: it segments XY, XZ and ZY
 * sections one at a time and ORs each result into a BitMask. actionPerformed dispatches on button
 * labels and shares showRow/showCol, towers, currentPic, theBestPic and making3Dmask with the
 * thread.
 */
package cyvitix;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;

//=====================Data Segmenter===============================

class Segmenter   extends JFrame 
	implements Runnable,
		   ActionListener,
 	   	WindowListener {
	      
//-----------------------------Instance variables--------------------

    SegmenterCanvas  canvas;
    /**
     * Window that mirrors the best stamp; setBestYet replaces it whenever its size does not fit
     * the new best pic.
     */
    BestSegJFrame    showBestPic = null;
    /**
     * Only the first nTowerCanvases entries are live; stays null until the first run or the first
     * "more postage stamps".
     */
    SegTower []towers = null;
    /**
     * Indexed [path][step]; row 0 holds channel and mask nodes, rows 1..npaths-1 hold filter
     * paths, and the column is the processing step.
     */
    SegmenterNode [][]nodes;

    /**
     * Owner panel that supplies the current stack, section navigation and raster caches.
     */
    ShowPicJPanel parent;

    /**
     * Stamp currently promoted to best yet, or null after noOneIsBest.
     */
    SegPic      theBestPic = null;
    /**
     * Stamp most recently filled by runTheChain; it keeps pointing at that stamp when a later run
     * finds no empty stamp.
     */
    SegPic      currentPic = null;

    /**
     * Vantage (XYSECT, XZSECT or ZYSECT) that loadNewVantageStack last loaded; -1 after a failed
     * load or when nothing is known.
     */
    int maskMakerXorYorZ = (-1);

    /**  0 if no 3D mask generation is in progress  */
    int making3Dmask = 0;  

    /**
     * Volume being built while making3Dmask is nonzero; it is released by stopMaking3Dmask.
     */
    BitMask a3dmask = null;
		
    /**
     * Indexed by making3Dmask 1..6, so entries 4..6 repeat the names of 1..3 and entry 0 is not
     * reached while a mask is being made.
     */
    String maskKeyWord[] = {"","mask1","mask2","mask3","mask1","mask2","mask3"};
		
    /**
     * Section count per direction for the current mask; -1 means that direction is not processed.
     */
    int numXYmaskSects = (-1);
    int numXZmaskSects = (-1);
    int numZYmaskSects = (-1);

    /**
     * Mask-choice dialog kept so a later "make a 3D mask" can bring it forward instead of making a
     * new one.
     */
    MakeA3Dmask maskMaker = null;

    /**
     * Vantage codes; they are also the values stored in maskMakerXorYorZ and compared in
     * segmentNewPicToMask.
     */
    static final int XYSECT = 1;
    static final int XZSECT = 2;
    static final int ZYSECT = 3;

    /**  if true,  3D mask Making will be paused   */
    boolean maskMakingPaused = false;   

    //SegPic currentPic is an alias for one of the brand new postage stamps

    SegmenterNode the3DmaskNode = null;

    /**
     * Set by showMaskNode to 1, 2 or 3 when the mask node's second input is row 0 column 1, 2 or
     * 3; otherwise -1.
     */
    int mask3DNodesInChan = (-1);

    /**
     * Countdown of sections until the next automatic save of the mask file; reset to 20 after each
     * save.
     */
    int maskPasses = 20;

    /**
     * Read by run() and runChainPart1; actionPerformed clears it around a manual run so the chain
     * is not first rebuilt from the best pic.
     */
    boolean ifVaryingParameters = false;
    	
    //registerLastClickedPic(towerNum,picNum) records the last clicked picture

    int lastClickedPicTower = (-1);
    /**
     * With lastClickedPicTower this forms the double-click memory; the pair (-1,-1) means nothing
     * is registered.
     */
    int lastClickedPicNumber = (-1);
    int curJFrameDepth = 1;
    int curSect = 0;
    boolean ifXYsect = true;
    /**
     * Four rows of two RGB triples each; tellAllColors reports rows 0, 1 and 2 as the red, green
     * and blue channel.
     */
    int[][]maskrgbs = new int[4][6];

    	

    /**
     * Number of live towers, which can be less than towers.length after eliminateLastSegTower.
     */
    int nTowerCanvases = 1;

    boolean ifWritePostscriptFile = false;

    /**
     * Grid size and pixel pitch: with 2 paths, 10 steps and a 100 pixel pitch the canvas is
     * (10+1)*100 = 1100 wide and 2*100 = 200 high.
     */
    int npaths = 2, nsteps = 10, xinc = 100, yinc = 100;

    /**
     * Computed once from the initial values; setWinSize recomputes width and height whenever
     * npaths or nsteps change.
     */
    int width = (nsteps+1)*xinc;
    int height = npaths*xinc;
    int nomwidth = width;
    int nomheight = height+40;

    /**
     * Thread that runs run(); it is nulled after being stopped so the next start makes a fresh
     * Thread.
     */
    Thread runChainThread = null;
    JButton varyParsJButton, pauseButton;

    int displayRow = -1, displayCol = -1;
    /**
     * Count of node kinds: row 0 nodes are built with kinds possibilities-1 down to
     * possibilities-7, and valid12ints rejects any kind at or above it.
     */
    static int possibilities = 26;
    int fillHeight = 170;
    /**
     * Kind that linkTwoNodesQ refuses as either end of a link.
     */
    int nullID = 18;
    /**
     * Node whose output becomes a stamp; -1 in both means no show node, and runTheChain then fills
     * nothing.
     */
    int showRow = (-1),showCol = (-1);

    /**
     * Generation number handed to every runTheFilter call; it goes up by one each time
     * runChainPart1 runs.
     */
    long calcGen = 0;

    double mutateFrac = .07;

    /**
     * Width is kept at 4:3 of the height, so 150 gives 4*150/3 = 200.
     */
    int stampHeight = 150, stampWidth = 4*stampHeight/3;
    int stampXorig = 0, stampYorig = 0;

    /**
     * Set after the first stamp is auto-promoted in runTheChain, so later runs do not replace the
     * best pic on their own.
     */
    boolean ifShowingBestPic = false;
    /**
     * When true, processPrimaryChannelData serves data and runTheChain counts the parameters to
     * vary; when false, a varying run starts from the best pic's chain.
     */
    boolean ifUseFilterChainsInFrontOfMainDisplay = false;
    JButton filterUseToggleButton;

//===========================public methods==================================================

    public void PutDataThroughFilterChain(boolean ifput) {
	// The button label flips to the opposite command, because actionPerformed matches the label
	// text and the same button must send the other command on its next press.
	ifUseFilterChainsInFrontOfMainDisplay = ifput;
	if(ifUseFilterChainsInFrontOfMainDisplay) {
	    filterUseToggleButton.setText("(toggle)useFilters3Drecons");
	} else {
	    filterUseToggleButton.setText("(toggle) training filters");
	}
	// Forwards the same flag to the static setting of Stereo3DReconstruction, so both classes
	// agree.
	Stereo3DReconstruction.PutDataThroughFilterChain(ifput);
    }

    public boolean ifPutDataThroughFilterChain() {
	return ifUseFilterChainsInFrontOfMainDisplay;
    }

    /** new position requested for the stamps in every tower  */
    public void newStampLocation(int stampXorig, int stampYorig){
	// towers must be non-null here; newStampSizes calls this only after it has resized every
	// tower.
	this.stampXorig = stampXorig;
	this.stampYorig = stampYorig;
	for(int i=0; i<nTowerCanvases; i++) {
	    towers[i].newStampLocation(stampXorig,stampYorig);
	    towers[i].canvas.repaint();
	}
    }

    public void dismissAllBut(int survivingStatus) {
	// Each tower dismisses the stamps whose status is not survivingStatus; 3 is used to keep the
	// best yet and 2 to keep contenders.
	if(towers == null) { return; }
	for(int i=0; i<nTowerCanvases; i++) {
	    towers[i].dismissAllBut(survivingStatus);
	}
    }

    /** clears the best pic in every tower and forgets theBestPic  */
    public void noOneIsBest() {
	// Clears every tower's best mark before the field, so no tower keeps a best stamp that
	// theBestPic no longer names.
	if(towers !=null) {
	    for(int id=0; id<nTowerCanvases; id++) {
		towers[id].noOneIsBest();
	    }
	}
	theBestPic = null;
    }

    /** just what the name says...  */
    public void setBestYet(SegPic theBestPic ) {
	// The frame is rebuilt only when there is none or confirmSize rejects the new pic's wholeCols
	// x wholeRows; otherwise the existing frame just gets the new pic at the end.
	this.theBestPic = theBestPic;
	if(theBestPic != null && 
	   (showBestPic == null || !showBestPic.confirmSize(theBestPic.wholeCols, theBestPic.wholeRows))) {

	    talk("Segmenter.setBestYet");
	    if(showBestPic != null) {showBestPic.sepuku();}
	    talk("Segmenter....    MAKING NEW BestSegJFrame");
	    showBestPic = new BestSegJFrame(stampWidth,stampHeight,stampXorig,stampYorig,theBestPic,this);
	}
	// Runs after theBestPic is set, because the stamp bound depends on the new pic's row count.
	avoidGiantStamps();
	talk("Segmenter....    showing new BestSegJFrame");
	showBestPic.newBestPic(theBestPic);
    }

    //--------------------------------methods for managing towers------------------------

    /** does nothing if the towers already exist */
    private void makeShowTowerCanvasses() {
	// Creates nTowerCanvases towers with ids 0..n-1 at the current stamp size.
	if( towers != null) { return;}
	talk("Segmenter... making new SegTower");
	towers = new SegTower[nTowerCanvases];
	for(int id=0; id<nTowerCanvases; id++) {
	    towers[id] = new SegTower(id,stampWidth,stampHeight,this);
	}
    }

    private void avoidGiantStamps() {
	// Shrinks stamps only when they reach the best pic's height; with 120 rows and stampHeight 150
	// the bound is 119, so the stamps are resized.
	if(stampHeight > stampHeightBound(stampHeight)) {
	    newStampSizes();
	}
    }

    private int stampHeightBound(int aheight) {
	// Returns aheight unless it is at least the best pic's wholeRows, in which case it returns
	// wholeRows-1; with no best pic the height passes unchanged.
	if(theBestPic != null && aheight >= theBestPic.wholeRows) {
	    return theBestPic.wholeRows-1;
	}
	return aheight;
    }

    private void newStampSizes() {
	// Clamps the height, then derives the width, for example 119 gives 4*119/3 = 158 by integer
	// division. Towers are resized and moved only when a best frame exists, and the frame's canvas
	// origin becomes the new stamp location.
	stampHeight = stampHeightBound(stampHeight);
	stampWidth = 4*stampHeight/3;
	if(showBestPic != null) {

	    showBestPic.changeStampSizes(stampWidth,stampHeight);
	    for(int id=0; id<nTowerCanvases; id++) {
		towers[id].changeStampSizes(stampWidth,stampHeight);
	    }
	    newStampLocation(showBestPic.canvas.stampXorig, showBestPic.canvas.stampYorig);

	}
    }

    public void changeStampSizes(boolean ifLarger) {
	// Larger steps by 7/6 and caps at 250, for example 150, 175, 204, 238, 250. Smaller steps by
	// 5/6 and floors at 100, for example 150, 125, 104, then 86 is raised to 100. newStampSizes
	// then applies the best-pic bound.
	unRegisterLastClickedPic(1);
	if(ifLarger) {
	    if(stampHeight>=250) {
		talk("the stamps are already at their maximim size");
		return;
	    }
	    stampHeight = 7*stampHeight/6;
	    if(stampHeight>250) { stampHeight =250;}
	} else {
	    if(stampHeight<=50) {
		talk("the stamps are already at their smallest") ;
		return;
	    }
	    stampHeight = 5*stampHeight/6;
	    if(stampHeight<100) { stampHeight =100;}
	}
	newStampSizes();
    }

    public void makeAnotherSegTower() {

	// Creates the towers first when there are none, so the copy loop below has something to copy.
	if(towers == null) { makeShowTowerCanvasses(); }
	SegTower []newTowers = new SegTower[nTowerCanvases+1];
	unRegisterLastClickedPic(2);
	avoidGiantStamps();
	for(int id=0; id<nTowerCanvases; id++) {
	    newTowers[id] = towers[id];
	}

	// The new tower's id equals the old count, so the ids stay 0..n-1 in array order.
	newTowers[nTowerCanvases] = new SegTower(nTowerCanvases,stampWidth,stampHeight,this);
	towers = null;
	towers = newTowers;
	// The count grows only after the new array is installed, so every loop that follows sees the
	// new tower.
	nTowerCanvases++;

	for(int id=0; id<nTowerCanvases; id++) {
	    towers[id].canvas.repaint();
	}
    }

    public void eliminateLastSegTower() {
	unRegisterLastClickedPic(3);
	// The last tower may go only once none of its stamps has status >= 0. If some do, stamps are
	// first re-sorted toward tower 0, and the count is checked again.
	if(nTowerCanvases<=1) {
	    talk("You cannot eliminate the only remaining stamp tower");
	    return;
	}
	int lastTow = nTowerCanvases-1;
	// Every tower is taken to have tower 0's number of stamps.
	int nhigh = towers[0].canvas.nhigh;
	boolean lastTowerIsEmpty = true;
	for(int j=0; j<nhigh; j++) {
	    if(towers[lastTow].canvas.thePics[j].status>=0) {
		lastTowerIsEmpty=false;
	    }
	}
	if(!lastTowerIsEmpty) {
	    reOrderStampsInTowers();
	    for(int j=0; j<nhigh; j++) {
		if(towers[lastTow].canvas.thePics[j].status>=0) {
		    talk("You must empty all the pics in stamp tower "+lastTow+" before you can");
		    talk("eliminate it");
		    return;
		}
	    }
	}
	// The count drops and the slot is nulled, but the array keeps its length; makeAnotherSegTower
	// later builds a right-sized array from the live entries.
	nTowerCanvases--;
	towers[lastTow].sepuku();
	towers[lastTow] = null;
    }

    public void reOrderStampsInTowers() {
	// Selection sort over all stamps in tower-then-slot order. Each slot receives the highest
	// sortStatus found in the later slots of its own tower or in any later tower.
	int curStat, statHighest,iswap,jswap;
	if(towers == null) { return; }
	int nhigh = towers[0].canvas.nhigh;
	unRegisterLastClickedPic(4);
	for(int curtow=0; curtow<nTowerCanvases; curtow++) {
	    for(int curpic=0; curpic<nhigh; curpic++) {
		curStat = sortStatus(curtow, curpic);
		statHighest = curStat;
		iswap = curtow;
		jswap = curpic;
		for(int j=curpic+1; j<nhigh; j++) {
		    if(sortStatus(curtow, j)> statHighest) {
			statHighest = sortStatus(curtow,j)  ;
			iswap = curtow;
			jswap =j;
		    }
		}
		for(int i=curtow+1; i<nTowerCanvases; i++) {
		    for(int j=0; j<nhigh; j++) {
			if(sortStatus(i, j)> statHighest) {
			    statHighest = sortStatus(i,j)  ;
			    iswap = i;
			    jswap =j;
			}
		    }
		}
		// Swaps only on a strictly higher key, so equal stamps keep their order.
		if(statHighest > curStat) {
		    SegPic tempPic = towers[iswap].canvas.thePics[jswap];
		    towers[iswap].canvas.thePics[jswap] =  towers[curtow].canvas.thePics[curpic];
		    towers[curtow].canvas.thePics[curpic] = tempPic;
		    // After the swap each SegPic's parent is swapped too, so every pic points at the
		    // canvas it now sits in.
		    SegTowerCanvas tempParent = towers[curtow].canvas.thePics[curpic].parent;
		    towers[curtow].canvas.thePics[curpic].parent =towers[iswap].canvas.thePics[jswap].parent ;
		    towers[iswap].canvas.thePics[jswap].parent =  tempParent;
		}
	    }
	}

	for(int i=0; i<nTowerCanvases; i++) {
	    for(int j=0; j<nhigh; j++) {
		// Clearing isStampCurrent on every stamp makes every stamp redraw with its new content.
		towers[i].canvas.thePics[j].isStampCurrent=false;
	    }
	}
	for(int i=0; i<nTowerCanvases; i++) {
	    towers[i].canvas.repaint();
	}
    }

    /**sort key for reOrderStampsInTowers */
    private int sortStatus(int i, int j) {
	// Status 3 (best yet) maps to 7777777 so it sorts first; other occupied stamps sort by nPixOn,
	// and empty stamps keep their negative status so they sort last.
	int stat = towers[i].canvas.thePics[j].status;
	if(stat==3) { return 7777777; }
	if(stat>=0) { return towers[i].canvas.thePics[j].nPixOn;}
	return stat;
    }

    /** make all the showTower p-Pics empty */
    public void invalidateShowTowerPics() {
	// Empties every stamp in every live tower; the double-click memory is cleared first because
	// the stamp it names is emptied.
	unRegisterLastClickedPic(5);
	if(towers != null) {
	    for(int id=0; id<nTowerCanvases; id++) {
		towers[id].emptyPics();
	    }
	}
    }

    /** return the leftmost tower canvass that has a non-contender */
    public int leftmostTowerWithNonContender() {
	// Returns -1 when there are no towers or when every tower's firstNonContender is negative.
	if(towers == null ) {  return -1;  }
	for(int id=0; id<nTowerCanvases; id++) {
	    if(towers[id].firstNonContender() >=0) {
		return id;
	    }
	}
	return -1;
    }

    /** return the leftmost tower canvass that has an empty p-Pic */
    public int leftmostTowerWithEmptyPic() {
	// towers must be non-null; runTheChain creates the towers first, and run() checks for null
	// before calling.
	for(int id=0; id<nTowerCanvases; id++) {
	    if(towers[id].firstEmptyPic() >=0) {
		return id;
	    }
	}
	return -1;
    }


//-----------------------------colors etc for various mask channels------------------------------
    public void tellAllColors() {
        // Row 3 of maskrgbs is not reported.
        talk("The red chan colors are: ("+maskrgbs[0][0]+", "+maskrgbs[0][1]+", "+maskrgbs[0][2]
	 +") and ("+maskrgbs[0][3]+", "+maskrgbs[0][4]+", "+maskrgbs[0][5]+")");
        talk("The green chan colors are: ("+maskrgbs[1][0]+", "+maskrgbs[1][1]+", "+maskrgbs[1][2]
	 +") and ("+maskrgbs[1][3]+", "+maskrgbs[1][4]+", "+maskrgbs[1][5]+")");
        talk("The blue chan colors are: ("+maskrgbs[2][0]+", "+maskrgbs[2][1]+", "+maskrgbs[2][2]
	 +") and ("+maskrgbs[2][3]+", "+maskrgbs[2][4]+", "+maskrgbs[2][5]+")");
    }


//--------------------------------Constructor---------------------------------------------------

    public Segmenter(ShowPicJPanel parent) {
	// A JButton's action command defaults to its label, so each label below must match a string
	// tested in actionPerformed.
	super("Data Segmentation          processing flows left to right") ;  
	this.parent = parent;
	setBackground(new Color(200,200,200));
	getContentPane().setLayout(new BorderLayout());
	canvas = new SegmenterCanvas(this);
	WidgetMaker wmk = new WidgetMaker(this);

	// Each row holds two RGB triples, in elements 0..2 and 3..5.
	maskrgbs[0][0]=0; maskrgbs[0][1]=255; maskrgbs[0][2]=255; 
	maskrgbs[0][3]=255; maskrgbs[0][4]= 0; maskrgbs[0][5]= 0; 

	maskrgbs[1][0]=255; maskrgbs[1][1]=0; maskrgbs[1][2]=255; 
	maskrgbs[1][3]=0; maskrgbs[1][4]= 255; maskrgbs[1][5]= 0; 

	maskrgbs[2][0]=255; maskrgbs[2][1]=255; maskrgbs[2][2]=0; 
	maskrgbs[2][3]=0; maskrgbs[2][4]= 120; maskrgbs[2][5]= 255; 

	maskrgbs[3][0]=128; maskrgbs[3][1]=180; maskrgbs[3][2]=255; 
	maskrgbs[3][3]=255; maskrgbs[3][4]= 180; maskrgbs[3][5]= 128; 

	JPanel toppan = new JPanel();
	toppan.setLayout(new GridLayout(1,0));

	toppan.add(wmk.makeAJButton("re-order postage stamps"));
	toppan.add(wmk.makeAJButton("more postage stamps"));
	toppan.add(wmk.makeAJButton("fewer postage stamps"));

	toppan.add(wmk.makeAJButton("write segmentation file"));
	toppan.add(wmk.makeAJButton("read segmentation file"));

	// Its text is changed by setPauseButton, and actionPerformed dispatches on that current text.
	pauseButton =  wmk.makeAJButton("make a 3D mask");
	toppan.add(pauseButton);
	toppan.add(wmk.makeAJButton("stop Making 3D  mask"));

	JPanel midpan = new JPanel();
	midpan.setLayout(new GridLayout(1,0));
	midpan.add(wmk.makeAJButton("Run the filter chain"));
	midpan.add(wmk.makeAJButton("add new path (row)"));
	midpan.add(wmk.makeAJButton( "new sect; rerun all pics"));
	midpan.add(wmk.makeAJButton("emptyAllButBestYet"));
	midpan.add(wmk.makeAJButton("make stamps larger"));
	midpan.add(wmk.makeAJButton("click help"));
	midpan.add(wmk.makeAJButton("--------------"));

	JPanel botpan = new JPanel();
	botpan.setLayout(new GridLayout(1,0));
	botpan.add(wmk.makeAJButton("re-order stamps"));
	botpan.add(wmk.makeAJButton("edit all parameters"));
	// Kept so the label can change between "vary parameters" and "stop varying Parameters".
	varyParsJButton = wmk.makeAJButton("vary parameters");
	botpan.add(varyParsJButton);
	botpan.add(wmk.makeAJButton("emptyAllButContenders"));
	botpan.add(wmk.makeAJButton("make stamps smaller"));
	filterUseToggleButton = wmk.makeAJButton("(toggle) training filters");
	botpan.add(filterUseToggleButton);
	botpan.add(wmk.makeAJButton("available  "));

	JPanel buttonPan = new JPanel();
	buttonPan.setLayout(new GridLayout(0,1));

	buttonPan.add(toppan);
	buttonPan.add(midpan);
	buttonPan.add(botpan);

	// width must be current before the button panel is sized to it.
	setWinSize();
	buttonPan.setSize(width,40);
	getContentPane().add("North",buttonPan);
	getContentPane().add("Center",canvas);
	this.addWindowListener(this);
   
	// Every node slot in rows 0 and 1 is filled below, and each filter step must exist before
	// newConfig lays out the grid.
	nodes = new SegmenterNode[npaths][nsteps];

	//make a border around image nodes, then Channel nodes, then mask/overlap nodes
	//then generic nodes
   
	for(int col=0; col<nsteps; col++) {
	    // Default filter path on row 1: col 0 gets a Zgrad node, the last column BlkWht, the rest
	    // wires, and each takes input 1 from its left neighbour.
	    int whatAmI = SegmenterNode.wireID;
	    if(col==0) { whatAmI = SegmenterNode.zgradientID;}
	    if(col==nsteps-1) {whatAmI = SegmenterNode.blackAndWhiteID;}
	    // Row 1 nodes sit at x = (1+col)*xinc and y = yinc/2, so column 0 is centred near (100,50)
	    // with an 80 by 80 box.
	    nodes[1][col] = new SegmenterNode(this, 1,col, whatAmI,
			      (1+col)*xinc, yinc/2, 4*xinc/5,4*yinc/5, 
			      -1,-1,  -2,-2,false);
	    if(col>0) {
		nodes[1][col].inPath1 = 1;  //row for input
		nodes[1][col].inStep1 = col-1;  
	    }
	}  
	// Row 0 nodes get kinds possibilities-7 up to possibilities-1 and position (-1,-1). Nodes 4, 5
	// and 6 take their second input from row 0 columns 1, 2 and 3, which showMaskNode reads back
	// to find the channel.
	nodes[0][1] = new SegmenterNode(this, 0,1, possibilities-7,
					-1, -1,  4*xinc/5,4*yinc/5, 
					-1,-1, -2,-2,false);
	nodes[0][2] = new SegmenterNode(this, 0,2, possibilities-6,
					-1,-1, 4*xinc/5,4*yinc/5, 
					-1, -1, -2,-2,false);
	nodes[0][3] = new SegmenterNode(this, 0,3,possibilities-5,
					-1,-1, 4*xinc/5,4*yinc/5, 
					-1,-1, -2,-2,false);
	nodes[0][4] = new SegmenterNode(this, 0,4,possibilities-4,
					-1,-1, 4*xinc/5,4*yinc/5, 
					-1,-1, 0,1,false);
	nodes[0][5] = new SegmenterNode(this, 0,5,possibilities-3,
					-1, -1, 4*xinc/5,4*yinc/5, 
					-1,-1, 0,2,false);
	nodes[0][6] = new SegmenterNode(this, 0,6,possibilities-2,
					-1, -1, 4*xinc/5,4*yinc/5, 
					-1, -1, 0,3,false);
	nodes[0][0] = new SegmenterNode(this, 0,0,possibilities-1, 
					-1,-1, 4*xinc/5,4*yinc/5, 
					-1,-1, -1,-1,false);
	// Columns 7 and beyond in row 0 get kind -1, which newConfig, drawNodes and the
	// edit-all-parameters branch skip.
	for(int i=7; i<nsteps; i++) {
	    nodes[0][i] = new SegmenterNode(this, 0,i, -1,
				       -1, -1, 4*xinc/5,4*yinc/5, 
				       -1,-1, -2,-2,false);
	}  

	// Recomputed after the nodes exist, then newConfig sizes the window from the last row's
	// position.
	setWinSize();
	newConfig();
    }



//----------------------------------end of constructor------------------------------------------

    /** scales the window size by ratio  */
    public void changeJPanelSize(double ratio) {
	// Rounds by adding 0.4999 and truncating, so an exact half goes down: ratio 1.05 on width 1010
	// gives 1060.5, which becomes 1060.
	int pwidth = getSize().width;
	int pheight = getSize().height;
	pwidth = (int)(ratio*pwidth + 0.4999);
	pheight = (int)(ratio*pheight + 0.4999);
	setSize(pwidth,pheight);
	show();
    }

    public void repaintAll() {
	canvas.repaint();
    }

    private void setWinSize() {
	// Canvas width has one spare xinc for the left margin; height is one yinc per path.
	width = xinc*(1+nsteps);
	height = yinc*npaths;
    }

    /** makes mask node 1, 2 or 3 the show node and the 3D mask node  */
    private void showMaskNode(int maskNumber) {
	// Accepts 1 to 4; mask 4 uses the same column as mask 1.
	if(maskNumber<1 || maskNumber>4) {
	    talk("argument to showMaskNode() must be a mask number between 1 and 4");
	    return;
	}
	int  maskrow=0, maskcol=4, inchanrow=0, inchancol = 1;
	int whichInChan = -1;
	switch(maskNumber) {
	case 1: maskcol = 4; break;
	case 2: maskcol = 5; break;
	case 3: maskcol = 6; break;

	case 4: maskcol = 4; break;
	default: maskcol = 4;
	}
	talk("mask is in row "+maskrow+", and col "+maskcol);
	// setShowNode also re-marks active nodes for the new show node.
	setShowNode(maskrow,maskcol);
	// This node's shortRas is what segmentNewPicToMask blanks before each run and ORs into the
	// volume after it.
	the3DmaskNode = nodes[showRow][showCol];
	mask3DNodesInChan = -1;
	talk("the3DmaskNode.inStep2 = "+the3DmaskNode.inStep2);
	// The channel is known only when the second input points at row 0 columns 1..3; otherwise
	// mask3DNodesInChan stays -1.
	if( the3DmaskNode.inPath2 == 0){
	    if(the3DmaskNode.inStep2 == 1) {
		mask3DNodesInChan = 1;
		talk("Mask "+maskNumber+" operates on red input channel ");
	    }
	    if(the3DmaskNode.inStep2 == 2) {
		mask3DNodesInChan = 2;
		talk("Mask "+maskNumber+" operates on green input channel ");
	    }
	    if(the3DmaskNode.inStep2 == 3) {
		mask3DNodesInChan = 3;
		talk("Mask "+maskNumber+" operates on blue input channel ");
	    }
	}
    }

    public void setShowNode(int row, int col) {
	// markActiveNodes runs even when the show node is unchanged, so active flags are refreshed
	// after link edits.
	talk("*****************************************setShowNode("+row+", "+col+")");
	if(showRow != row || showCol != col) {
	    talk("*************************************setShowNode("+row+", "+col+") actually set");
	    showRow = row;
	    showCol = col;
	}
	markActiveNodes();   //just 2 see flagShowNode
    }


    public void newConfig() {  //called when the node layout changes
	// fillHeight is read from the last row's current position before newGeometry runs, so it
	// relies on that row having been placed when it was built.
	setWinSize();
	setFillHeight();
	setSize(width,fillHeight);
	// Filter rows are placed one yinc apart starting at yinc/2, so row 2 is centred at y = 50+100
	// = 150.
	for(int row=1; row<npaths; row++) {
	    for(int col=0; col<nsteps; col++) {
		if(nodes[row][col].whatAmI >=0) {
		    nodes[row][col].newGeometry(
				row, col, 
				(1+col)*xinc, yinc/2+(row-1)*yinc,
				4*xinc/5, 4*yinc/5);
		}
	    }
	}

	for(int col=0; col<nsteps; col++) {
	    if(nodes[0][col].whatAmI >=0) {
		// Row 0 nodes get (-1,-1) as their position, as they had at construction.
		nodes[0][col].newGeometry(
			      0,col, 
			      -1,-1,
			      4*xinc/5, 4*yinc/5);
	    }
	}

	markActiveNodes();
    }

    public int howManyParametersToVary() {
	// Row 0 is not counted, so only filter paths contribute parameters to vary.
	int nvary = 0;
	for(int row=1; row<npaths; row++) {
	    for(int col=0; col<nsteps; col++) {
		if(nodes[row][col] != null) {
		    nvary+=nodes[row][col].howManyParametersToVary();
		}
	    }
	}
	return nvary;
    }

    /** hides the parameter panel of every node */

    public void hideAllParamJPanels() {
	// Every node's panel is hidden, including row 0's, then the canvas is repainted.
	for(int row=0; row<npaths; row++) {
	    for(int col=0; col<nsteps; col++) {
		if(nodes[row][col] != null) { nodes[row][col].disappear();}
	    }
	}
	repaintAll();
    }


    /** mark the nodes that contribute to the showRow showCol node
	as active    */

    public void markActiveNodes() {
	//reset all nodes to inactive
	for(int row=0; row<npaths; row++) {
	    // All flags are cleared first, so a node cut from the show node's inputs becomes inactive.
	    for(int col=0; col<nsteps; col++) {
		if(nodes[row][col] != null) {
		    nodes[row][col].ifActive=false;
		}
	    }
	}
	//mark each active node
	if(showRow < 0 || showCol < 0) {
	    return;
	}
	// With no show node the method returns after the reset, so every node is left inactive.
	nodes[showRow][showCol].ifActive=true;   

	boolean somethingChanged = true;
	// Repeats full passes until one pass makes no backPropActiveStatus call return true. Scanning
	// columns right to left lets activity reach leftward inputs within one pass.
	while(somethingChanged) {
	    somethingChanged = false;
	    //begin at back of the chain and work forward
	    for(int col=nsteps-1; col>=0; col--) {
		for(int row=0; row<npaths; row++) {
		    if(nodes[row][col] != null) {
			if(nodes[row][col].backPropActiveStatus()) {
			    somethingChanged = true;
			}
		    }
		}
	    }
	}
    }

    public void registerLastClickedPic(int towerNum, int picNum) {
	lastClickedPicTower = towerNum;
	lastClickedPicNumber = picNum;
    }
    /**
     * A click counts as repeated only when both tower and stamp match the registered pair.
     */
    public boolean lastClickedPicClickedAgainQ(int towerNum, int picNum) {
	if(lastClickedPicTower != towerNum) { return false;}
	if(lastClickedPicNumber != picNum) { return false;}
	return true;
    }
    public void unRegisterLastClickedPic(int cause) {
	// The cause argument is not read; every caller simply forgets the last click.
	lastClickedPicTower = -1;
	lastClickedPicNumber = -1;
    }


//--------------------------------------3D mask stuff-------------------------------------------------
    /** writes the 3D mask being built to disk
     */
    public void saveTheMaskFIle() {
	// Requires both a volume and an active mask number, since the mask number selects the name in
	// the message.
	if(a3dmask != null && making3Dmask>0) {
	    talk("saving the  "+maskKeyWord[making3Dmask]+" mask.");
	    a3dmask.writeBitMaskToDisk();
	} else {
	    talk("Segmenter.saveTheMaskFIle() told to save null BitMask");
	}
    }

    /** replaces the last XY, XZ or ZY in the file name with newXYZ
     */
    private String XYZswapName(String currentFileName, String newXYZ) {
	// Replaces the last "XY", or else the last "XZ", or else the last "ZY", with newXYZ. For
	// example "cellXY_r" with "XZ" gives "cellXZ_r"; a null name gives "" and a name with none of
	// the three comes back unchanged.
	if(currentFileName ==null) {return "";}

	int swapIndex = currentFileName.lastIndexOf("XY");
	if(swapIndex <0) {
	    swapIndex = currentFileName.lastIndexOf("XZ");
	}
	if(swapIndex <0) {
	    swapIndex = currentFileName.lastIndexOf("ZY");
	}
	if(swapIndex <0) {
	    return currentFileName;
	}
	return new String( currentFileName.substring(0,swapIndex)+newXYZ
			   +currentFileName.substring(swapIndex+2));
    }

    /** loads the stacks for the XY, XZ or ZY vantage   */
    public boolean loadNewVantageStack(int whichOfXorYoZ) {
	String currentRedFileName = null;
	String currentGreenFileName = null;
	String currentBlueFileName = null;
	String newXYZ = null;
	String newRedFileName = null;
	String newGreenFileName = null;
	String newBlueFileName = null;

	talk("loadNewVantageStack("+whichOfXorYoZ+") with current maskMakerXorYorZ= "+maskMakerXorYorZ );

	for(int i=0; i<3; i++) {
	    // The three channel caches are invalidated before any file name is read, so stale rasters
	    // are not shown after the switch.
	    parent.invalidateRasterCaches(i);
	}

	if(parent.curStack.redfile != null) {
	    currentRedFileName = new String(parent.curStack.redfile.filename);
	}
	if(parent.curStack.greenfile != null) {
	    currentGreenFileName = new String(parent.curStack.greenfile.filename);
	}
	if(parent.curStack.bluefile != null) {
	    currentBlueFileName = new String(parent.curStack.bluefile.filename);
	}
	// With no channel file loaded, the method fails and forgets the vantage.
	if(currentRedFileName == null && currentGreenFileName == null && currentBlueFileName == null) {
	    maskMakerXorYorZ = -1;
	    talk("================= currentFIleName==null=============");
	    return false;
	}

	switch(whichOfXorYoZ) {
	case XYSECT: 
	    newXYZ = "XY";
	    break;
	case XZSECT: 
	    newXYZ = "XZ";
	    break;
	case ZYSECT: 
	    newXYZ = "ZY";
	    break;
	default:
	    newXYZ = null;
	}
	if(newXYZ ==null) {
	    talk("impossible error in loadNewVantageStack()");
	    return false;
	}

	// Null channel names become "", so the indexOf tests below cannot meet null.
	newRedFileName = XYZswapName(currentRedFileName, newXYZ);
	newGreenFileName = XYZswapName(currentGreenFileName, newXYZ);
	newBlueFileName = XYZswapName(currentBlueFileName, newXYZ);
	// XZ and ZY need at least one name that now contains the target tag; XY is accepted without
	// this check.
	if( whichOfXorYoZ != XYSECT && newRedFileName.indexOf(newXYZ) < 0
	    && newGreenFileName.indexOf(newXYZ) < 0 && newBlueFileName.indexOf(newXYZ) < 0) {
	    talk("$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$");
	    talk("$$$$$$$$$$$$$$$$$$$$$$in loadNewVantageStack(), currentFIleNames = "
		 +currentRedFileName+", "+currentGreenFileName+", "+currentBlueFileName);
	    talk("in which there is no occurance of XY or XZ or ZY");
	    talk("$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$");
	    maskMakerXorYorZ = -1;
	    return false;
	}
	maskMakerXorYorZ = whichOfXorYoZ;
	talk("In loadNewVantageStack, newFileNames = "+currentRedFileName+", "
	     +currentGreenFileName+", "+currentBlueFileName+", and now maskMakerXorYorZ="+maskMakerXorYorZ);

	// Mask numbers 1/4, 2/5 and 3/6 select red, green and blue. making3Dmask-1 (0..5) is passed
	// along with that channel's new name; when making3Dmask is 0 no stack is loaded here.
	switch(making3Dmask) {
	case 1: case 4:
	    talk("Segmenter.loadNewVantageStack(), making3Dmask="+making3Dmask+
		 ", whichOfXorYoZ="+ whichOfXorYoZ+" loads newRedFileName="+newRedFileName);
	    parent.getNewStacks(newRedFileName, newGreenFileName, newBlueFileName, 
				parent.parent.navigatorJPanel, making3Dmask-1, newRedFileName);
	    break;
	case 2: case 5:
	    talk("Segmenter.loadNewVantageStack(), making3Dmask="+making3Dmask+
		 ", whichOfXorYoZ="+ whichOfXorYoZ +" loads newGreenFileName="+newGreenFileName);
	    parent.getNewStacks(newRedFileName, newGreenFileName, newBlueFileName, 
				parent.parent.navigatorJPanel, making3Dmask-1, newGreenFileName);

	    break;
	case 3: case 6:
	    talk("Segmenter.loadNewVantageStack(), making3Dmask="+making3Dmask+
		 ", whichOfXorYoZ="+ whichOfXorYoZ+" loads newBlueFileName="+newBlueFileName);
	    parent.getNewStacks(newRedFileName, newGreenFileName, newBlueFileName, 
				parent.parent.navigatorJPanel, making3Dmask-1, newBlueFileName);
	    break;
	}	
	// Returns to the first section of whatever stack is now showing.
	parent.gotosection(0);

	// A 200 ms pause before returning; an interrupt only cuts it short.
	try {Thread.sleep(200);} catch(InterruptedException e) {} 

	return true;
    }

    /** starts making the 3D mask chosen in maskMakerTrigger */
    public boolean startMaking3Dmask(MakeA3Dmask maskMakerTrigger) {
	// maskNumber runs 1..6; numbers above 3 build the BitMask with its last argument true.
	int maskNumber = maskMakerTrigger.making3Dmask;

	if( making3Dmask >0) {
	    talk("We're currently "+maskMakerTrigger.maskChoices[making3Dmask-1]+
		 ". Stop that before making another");
	    return false;
	}

	talk("Segementer starts "+maskMakerTrigger.maskChoices[maskNumber-1]+".");

	//get the input
	numXYmaskSects = -1;
	numXZmaskSects = -1;
	numZYmaskSects = -1;

	switch(maskNumber) {
	// Section counts come from the chosen channel's file: XY = num_pics, XZ = height, ZY = width.
	// A 512x512 stack of 40 pictures gives 40, 512 and 512.
	case 1: case 4:
	    if(parent.curStack.redfile !=null) {
		numXYmaskSects = parent.curStack.redfile.num_pics;
		numXZmaskSects = parent.curStack.redfile.height;
		numZYmaskSects = parent.curStack.redfile.width;
		showMaskNode(1);
	    };
	    break;
	case 2: case 5:
	    if(parent.curStack.greenfile !=null) {
		numXYmaskSects = parent.curStack.greenfile.num_pics;
		numXZmaskSects = parent.curStack.greenfile.height;
		numZYmaskSects = parent.curStack.greenfile.width;
		showMaskNode(2);
	    };
	    break;
	case 3:  case 6:
	    if(parent.curStack.bluefile !=null) {
		numXYmaskSects = parent.curStack.bluefile.num_pics;
		numXZmaskSects = parent.curStack.bluefile.height;
		numZYmaskSects = parent.curStack.bluefile.width;
		showMaskNode(3);
	    };
	    break;
	}  

	// numXYmaskSects stays -1 when the chosen channel has no file, which cancels the request.
	if(numXYmaskSects <0) {
	    talk("Biorad input file for "+maskMakerTrigger.maskChoices[maskNumber-1]+" is null. Mask making canceled!!!");
	    return false;
	}

	// Stops and nulls any running chain thread, so a fresh Thread is made below.
	stopVaryingParams();

	if(a3dmask != null) { 
	    talk("Segmenter purging old a3dmask");
	    a3dmask.sepuku(); 
	}

	if(maskNumber>3) {
	    // The volume is sized (width, height, pictures) before unchecked directions are dropped,
	    // so it covers the whole stack.
	    a3dmask = new BitMask(numZYmaskSects,numXZmaskSects, numXYmaskSects,true);  
	} else {
	    a3dmask = new BitMask(numZYmaskSects,numXZmaskSects, numXYmaskSects,false);  
	}

	if(a3dmask == null) {
	    talk("OOPS> Segmenter failed to make new BitMask");
	}

	// Unticked directions get -1, and segmentNewPicToMask skips them.
	if(! maskMakerTrigger.ifMakeXYsects){ numXYmaskSects = -1; }
	if(! maskMakerTrigger.ifMakeXZsects){ numXZmaskSects = -1; }
	if(! maskMakerTrigger.ifMakeZYsects){ numZYmaskSects = -1; }

	// The mask number is kept only if at least one direction has sections to do.
	making3Dmask = 0;  
	if(numXYmaskSects >0 || numXZmaskSects >0 || numZYmaskSects >0) {
	    making3Dmask = maskNumber;
	}

	// Forgets the dialog, so the next "make a 3D mask" builds a fresh one.
	maskMaker = null;

	if(making3Dmask >0) {

	    // The parent's flag and the pause label go into the running state before the thread
	    // starts.
	    parent.ifMakingMask = true;
	    setPauseButton(0);
	    maskPasses = 20;
	    // Frees every stamp but the best yet, so the first section's run has an empty stamp to fill.
	    if(towers != null) { dismissAllBut(3); reOrderStampsInTowers(); }

	    if( runChainThread== null) {
		runChainThread = new Thread(this); 
	    }
	    runChainThread.start();

	    return true;

	}

	talk("You must process either the XY, and/or the XZ, and/or the ZY sections,");
	talk("else no mask is made");

	setPauseButton(-1);

	return false;
    }


    /**
     * 0 means running, 1 paused, anything else idle; the label shown is the command the button
     * sends next.
     */
    private void setPauseButton(int setTo) {
	switch(setTo) {
	case 0:
	    pauseButton.setText("pause 3D mask making");
	    maskMakingPaused = false;
	    break;
	case 1:
	    pauseButton.setText("continue 3D mask making");
	    maskMakingPaused = true;
	    break;
	default:
	    pauseButton.setText("make a 3D mask");
	    maskMakingPaused = false;
	    break;
	}
    }


    /** saves the mask file, restores the XY sections and stops the mask making thread
     */
    public void stopMaking3Dmask() {

	// Saving comes first, while a3dmask and making3Dmask are still set, because saveTheMaskFIle
	// needs both.
	talk("Save the mask file");
	saveTheMaskFIle();

	talk("restore the XY sections");
	// Must run before making3Dmask is cleared, since its switch uses the mask number to choose
	// which channel file to reload.
	loadNewVantageStack(XYSECT);

	making3Dmask = 0;
	parent.ifMakingMask = false;

	talk("Stopped making the 3D mask and saved the file");
	// Releases the volume; the section counts are reset so a later start begins clean.
	a3dmask.sepuku();
	a3dmask = null;
	numXYmaskSects  = -1;
	numXZmaskSects  = -1;
	numZYmaskSects  = -1;

	maskMaker = null;

	setPauseButton(-1);

	talk("Kill the run thread");
	if(runChainThread != null) {
	    // When reached from run() through segmentNewPicToMask, this stops the calling thread
	    // itself, so nothing placed after it would run; the field is cleared first.
	    Thread dying = runChainThread;
	    runChainThread = null;
	    dying.stop();
	}



    }



    /**
     * Only the mask commands are handled before the guard below; any other command is refused
     * while a mask is being made.
     */
    public void actionPerformed(ActionEvent event) {
	String arg = event.getActionCommand();

	if( arg.equals("make a 3D mask")) {
	    if( making3Dmask >0) {
		talk("We're currently making the "+maskKeyWord[making3Dmask]
		     +" mask. Stop that before making another");
		return;
	    }
	    talk("Start making a 3D mask.");
	    // An existing dialog is brought forward rather than duplicated.
	    if(maskMaker != null) {
		maskMaker.getAttention();
	    } else {
		maskMaker = new MakeA3Dmask(this);
	    }
	} 

	if( arg.equals("stop Making 3D  mask")) {
	    if( making3Dmask >0) {
		stopMaking3Dmask();
	    } else {
		talk("No 3D mask making currently in progress.");
	    } 
	    return;
	}         
	// Resuming only flips the flag back; run() notices it on its next pass.
	if( arg.equals("continue 3D mask making")) { 
	    setPauseButton(0);   
	    return;
	}
	if( arg.equals("pause 3D mask making")) { 
	    // Pausing also saves, so a stopped session keeps what was built so far.
	    setPauseButton(1);   
	    saveTheMaskFIle();
	    return;
	}
	if( making3Dmask >0) {
	    talk("Bulletin!");
	    talk("You are currently making a 3D mask. All other buttons are deactivated");
	    talk("until the 3D mask is finished or until you stop that process");
	    return;
	}

	if( arg.equals("write segmentation file")) {
	    ArchiveMarks disker = new ArchiveMarks();
	    disker.readWriteSegmenterFile(true,this);
	    disker=null;
	    return;
	}   
	if( arg.equals("read segmentation file")) {
	    ArchiveMarks disker = new ArchiveMarks();
	    disker.readWriteSegmenterFile(false,this);
	    disker=null;
	    return;
	}   
   
	if( arg.equals("more postage stamps")) {
	    makeAnotherSegTower();
	    return;
	} 
	if( arg.equals("fewer postage stamps")) {
	    eliminateLastSegTower();
	    return;
	}
	if( arg.equals("make stamps larger")) { changeStampSizes(true); return;}
	if( arg.equals("make stamps smaller")) {changeStampSizes(false); return;}

	// The two toggle labels are the two states of one button.
	if( arg.equals("(toggle) training filters")) {
	    PutDataThroughFilterChain(true);      return;
	}
	if( arg.equals("(toggle)useFilters3Drecons")) { 
	    PutDataThroughFilterChain(false);      return;
	}

	if( arg.equals("re-order postage stamps")) 
	    { reOrderStampsInTowers();	   unRegisterLastClickedPic(6);     return; }
		
	if( arg.equals("new sect; rerun all pics"))  {
	    unRegisterLastClickedPic(7);
	    recomputeAllPics();
	}
	if( arg.equals("Run the filter chain"))  {
	    // Synchronised with run()'s chain run, so the thread and a button press do not run the
	    // chain at once. Varying is switched off for the run so it is not first rebuilt from the
	    // best pic, then restored.
	    synchronized(this) {
		boolean tempIfVary = ifVaryingParameters;
		ifVaryingParameters = false;
		runTheChain();
		if(!ifUseFilterChainsInFrontOfMainDisplay) {
		    unRegisterLastClickedPic(8);
		}
		ifVaryingParameters = tempIfVary;
	    }
	}
	if( arg.equals("edit all parameters")) {
	    for(int row=0; row<npaths; row++) {
		for(int col=0; col<nsteps; col++) {
		    // Opens panels only for nodes with a positive kind that is not the node's own null
		    // kind.
		    if(nodes[row][col] != null && nodes[row][col].whatAmI >0
		    && nodes[row][col].whatAmI != nodes[row][col].nullID) {  
			nodes[row][col].appear(); 
		    }
		}
	    }
	    unRegisterLastClickedPic(9);
	    repaintAll();
	}

	if( arg.equals("add new path (row)"))  {
	    talk("add new path (row)");
	    addNewNodePath();
	    repaintAll();
	    unRegisterLastClickedPic(10);
	}
	
	// The label switches so the next press of the same button sends "stop varying Parameters".
	if( arg.equals("vary parameters"))  {

	    if( runChainThread== null) {
		runChainThread = new Thread(this); 
	    }
	    ifVaryingParameters = true;
	    runChainThread.start();
	    varyParsJButton.setText("stop varying Parameters");
	    unRegisterLastClickedPic(11);
	}
	if( arg.equals("stop varying Parameters"))  {
	    stopVaryingParams();
	}

	if( arg.equals("re-order stamps")) {   
	    reOrderStampsInTowers();
	    return;
	}

	if( arg.equals("click help")) {
	    talk("");
	    talk("Double click in upper left of any stamp to promote to bestYet.");
	    talk("Double click in upper right corner of any stamp to promote to contender");
	    talk("Double click in lower left corner of any stamp to demote an existing contender");
	    talk("Double click in lower right corner of any stamp to dismiss the picture.");
	    talk("");
	    return;
	}

	if( arg.equals("becomes contender")) {
	    // Applies to the stamp registered by the last click, and only when that tower index is
	    // live.
	    if(lastClickedPicTower>=0 && lastClickedPicTower<nTowerCanvases && lastClickedPicNumber>=0) {
		towers[lastClickedPicTower].canvas.promoteContender(lastClickedPicNumber);
	    }
	    return;
	}

	// 3 keeps only the best yet and 2 keeps contenders; re-sorting then moves the survivors to the
	// front.
	if( arg.equals("emptyAllButBestYet")) { dismissAllBut(3);  reOrderStampsInTowers(); return; }
	if( arg.equals("emptyAllButContenders")) { dismissAllBut(2); reOrderStampsInTowers(); return;}

    }

    private void stopVaryingParams() {
	// The flag is cleared before the thread is stopped, and the thread field is nulled so the next
	// start makes a new Thread.
	ifVaryingParameters = false;
	if( runChainThread!= null) {
	    runChainThread.stop();
	    runChainThread = null;
	}
	varyParsJButton.setText("vary parameters");
	unRegisterLastClickedPic(12);
    }

    //add a new row of nodes below the existing ones
    private void addNewNodePath() {

	// The node objects are carried into a grid one row taller by reference; only the new last row
	// is built here.
	SegmenterNode[][] oldNodes = nodes;
	nodes= new SegmenterNode[npaths+1][nsteps];

	//first copy all oldNodes to nodes
	for(int row=0; row<npaths; row++) {
	    for(int col=0; col<nsteps; col++) {
		nodes[row][col] = oldNodes[row][col];
	    }
	}
    
	npaths++;
	setWinSize();

	int row = npaths-1;

	for(int col=0; col<nsteps; col++) {
	    // Same default path as row 1: a Zgrad node in column 0, BlkWht in the last column and
	    // wires between them. Each takes its first input from its left neighbour, and column 0
	    // gets (-1,-1).
	    int whatAmI = SegmenterNode.wireID;
	    if(col==0) { whatAmI = SegmenterNode.zgradientID;}
	    if(col==nsteps-1) {whatAmI = SegmenterNode.blackAndWhiteID;}
	    // The new row is centred at y = yinc/2+(row-1)*yinc, so going from 2 to 3 paths puts row 2
	    // at y = 150.
	    nodes[row][col] = new SegmenterNode(this, row,col, whatAmI, 
				    (1+col)*xinc, yinc/2+(row-1)*yinc,
				    4*xinc/5, 4*yinc/5, 
				    (col>0 ? row : -1), col-1,  -2, -2, false);
	}
   
	oldNodes = null;
	// newConfig refreshes the window height and positions, then every parameter panel is hidden.
	newConfig();
	hideAllParamJPanels();
    }

    /** replaces a node with a new node of kind whatKind that keeps its input links  */
    public void replaceNode(SegmenterNode nd,int whatKind) {

	// Only filter rows can be replaced; a row 0 node is left as it is.
	int row = nd.myPath;
	int col = nd.myStep;
	if(row>0) {
	    // The replacement keeps both input links, and its last constructor argument is true,
	    // unlike the false used when a grid is built.
	    nodes[row][col] 
		= new SegmenterNode(this,
				    row,col, whatKind, 
				    (1+col)*xinc, yinc/2+(row-1)*yinc,
				    4*xinc/5, 4*yinc/5, 
				    nd.inPath1,  nd.inStep1,nd.inPath2, nd.inStep2 ,true);
	    // The old node is released only after its replacement is in the grid.
	    nd.sepuku();
	    repaintAll();
	}
    }

    /**
     * Status messages go to standard output.
     */
    static void talk(String stg) {
	System.out.println(stg );
    }

//------------------------Make this a window listener stuff...----------------------------------

    public void windowActivated(WindowEvent event){}
    public void windowDeactivated(WindowEvent event){}
    public void windowOpened(WindowEvent event) {}
    public void windowIconified(WindowEvent event) {}
    public void windowDeiconified(WindowEvent event) {}
    public void windowClosing(WindowEvent event) { }
    public void windowClosed(WindowEvent event) { }

    public void update(Graphics2D g) {
	paint(g);
    }

//--------------------------Graphics stuff-----------------------------------------------------

    public void markAllNodesChanged() {
	// Forces every node to recompute on the next run, as needed after a section change.
	for(int row=0; row<npaths; row++) {
	    for(int col=0; col<nsteps; col++) {
		if(nodes[row][col] != null) { nodes[row][col].anyChangeSinceLastRun = true;}
	    }
	}

    }  

    /** draws the links between nodes, then the nodes themselves */
    public void drawNodes(GraphicsPs gg1) { 
	// Active flags are refreshed first so node colours match the current show node.
	gg1.newColor(255,255,0);

	markActiveNodes();

	for(int row=0; row<npaths; row++) {
	    for(int col=0; col<nsteps; col++) {
		// Links are drawn before the nodes, so the node boxes cover the line ends. The first input
		// uses the node's normal text colour and the second its dim colour.
		if(nodes[row][col].inPath1>=0 && nodes[row][col].inStep1>=0) {
		    nodes[row][col].setTextColor(gg1);
		    int torow = nodes[row][col].inPath1;
		    int tocol = nodes[row][col].inStep1;
		    gg1.drawLine(nodes[row][col].myXcen,nodes[row][col].myYcen, 
				 nodes[torow][tocol].myXcen, nodes[torow][tocol].myYcen);
		}
		if(nodes[row][col].inPath2>=0 && nodes[row][col].inStep2>=0) {
		    nodes[row][col].setTextColorDim(gg1);
		    int torow = nodes[row][col].inPath2;
		    int tocol = nodes[row][col].inStep2;
		    gg1.drawLine(nodes[row][col].myXcen,nodes[row][col].myYcen, 
				 nodes[torow][tocol].myXcen, nodes[torow][tocol].myYcen);
		}
	    }
	}
    
	for(int row=0; row<npaths; row++) {
	    for(int col=0; col<nsteps; col++) {
		// Kind -1 slots are not drawn.
		if(nodes[row][col].whatAmI >=0) {
		    nodes[row][col].drawNode(gg1);
		}
	    }
	}
    
	// The show node is flagged last so its mark sits on top.
	if(showRow >= 0 && showCol >= 0 && nodes[showRow][showCol] != null) {
	    nodes[showRow][showCol].flagShowNode(gg1);
	}
    }


//--------------------------------Mouice stuff---------------------------------------------
    
    public void cutLinksTo(int thePath, int theStep) {
	// When the removed node was the show node, there is no show node afterwards.
	if( showRow == thePath && showCol == theStep) {
	    setShowNode(-1,-1);
	}
	// Every input that pointed at the removed node is erased, whether first or second.
	for(int row=0; row<npaths; row++) {
	    for(int col=0; col<nsteps; col++) {
		if( nodes[row][col].inPath1 == thePath && nodes[row][col].inStep1 == theStep) {
		    nodes[row][col].eraseInput1Links();
		}
		if( nodes[row][col].inPath2 == thePath && nodes[row][col].inStep2 == theStep) {
		    nodes[row][col].eraseInput2Links();
		}
	    }
	} 
    }

    public void whatDidMouseHit(int xm, int ym, int[] nodeRef) {
    }

    /**
     * A drag from node A to node B makes B an input of A, so data flows from the end node to the
     * start node. If hit boxes overlap, the last matching node in scan order wins.
     */
    public boolean linkTwoNodesQ(int startx, int starty, int endx, int endy) {
	int startPath = -1,startStep = -1, endPath = -1, endStep = -1;

	for(int row=0; row<npaths; row++) {
	    for(int col=0; col<nsteps; col++) {
		if(nodes[row][col] != null) {
		    if(nodes[row][col].mouseHitMeQ(startx,starty)) {
			startPath = row;
			startStep = col;
		    }
		    if(nodes[row][col].mouseHitMeQ(endx,endy)) {
			endPath = row;
			endStep = col;
		    }
		}
	    }
	}  
	if(startPath >=0 && startStep >=0) { } else {
	    talk("the link did not start in any node");
	    return false;
	}

	if(endPath >=0 && endStep >=0) { } else {
	    talk("the link did not end in any node");
	    return false;
	}

	//now try to link the start node to the endnode.

	//if it is a click on the same node, open up its paramPanel
	if(startPath == endPath && startStep == endStep) {
	    // A click or drag on a channel node only opens its parameters.
	    if(startPath==0 && (startStep==1 || startStep==2 || startStep==3)) {
		showNodeParameters(startPath,startStep);
		return false;   //no link   
	    } else {
		// A drag of more than 10 pixels (Manhattan) within one node erases its inputs; for example
		// (100,50) to (108,55) is 13, so the inputs are erased, while a shorter move counts as a
		// click.
		if(Math.abs(startx-endx) + Math.abs(starty-endy)>10) {
		    talk("erasing input links because you dragged across a single node");
		    nodes[startPath][startStep].eraseInputLinks();
		    repaintAll();
		    return false;  //no link 
		} else {
		    showNodeParameters(startPath,startStep);
		    return false;  //no link
		}
	    }
	} 

	// A null-kind node can be neither end of a link.
	if(nodes[startPath][startStep].whatAmI == nullID) {
	    talk("path started in a null node. No link possible");
	    return false;                      //no link
	}
	if(nodes[endPath][endStep].whatAmI == nullID) {
	    talk("path ended in a null node. No link possible");
	    return false;              //no link
	}

	int input;
	// In row 0 the channel nodes 1..3 take no links, while the other row 0 nodes can take any node
	// as input, with no left-to-right rule.
	if(startPath == 0) {
	    if(startStep==1 || startStep==2 || startStep==3) {
		talk("the input to the channel input is fixed.");
		return false;              //no link
	    } else {
		if(nodes[endPath][endStep].whatAmI == nullID) {
		    talk("path ended in a null node. No link possible");
		    return false;              //no link
		}
		// availableInput gives 1 or 2 for the free input slot, or a negative value when both are
		// taken.
		if((input = nodes[startPath][startStep].availableInput())<0) {
		    talk("mouseDrag started in a node with no more inputs available");
		    return false;   //no link
		}
		nodes[startPath][startStep].anyChangeSinceLastRun = true;
		if(input==1) {
		    nodes[startPath][startStep].inPath1 = endPath; 
		    nodes[startPath][startStep].inStep1 = endStep;
		} else {
		    nodes[startPath][startStep].inPath2 = endPath;
		    nodes[startPath][startStep].inStep2 = endStep;
		}
		repaintAll();
		return true;

	    }
	} else {
	    // A filter node cannot take row 0 column 0 or columns above 3 as input; channel nodes 1..3
	    // are allowed.
	    if(endPath == 0 && (endStep == 0 || endStep > 3)) {
		talk("You cannot use the mask nodes as input to anything except the show node. endStep="+
		     endStep);
		talk("endPath="+endPath+"  whatAmI="+nodes[endPath][endStep].whatAmI);
		return false;   //no link
	    }
	    if((input = nodes[startPath][startStep].availableInput())<0) {
		talk("mouseDrag started in a node without available inputs");
		return false;   //no link
	    }
	    // The input must lie in a column strictly left of the start node unless it is an image
	    // input node. From column 3, column 2 is accepted and column 5 is rejected.
	    if(  (endStep >= startStep) && nodes[endPath][endStep].imageInputNode<0) {
		talk("flow must be from left to right");
		return false;   //no link
	    }
	    nodes[startPath][startStep].anyChangeSinceLastRun = true;
	    if(input==1) {
		nodes[startPath][startStep].inPath1 = endPath; 
		nodes[startPath][startStep].inStep1 = endStep;
	    } else {
		nodes[startPath][startStep].inPath2 = endPath;
		nodes[startPath][startStep].inStep2 = endStep;
	    }
	    repaintAll();
	    return true;
      
	}
    }

    /** display the adjustable parameters for this node  */
    public void showNodeParameters(int thePath, int theStep) {
	if(nodes[thePath][theStep] != null) {
	    nodes[thePath][theStep].appear();
	} 
	repaintAll();
    }

    public void setFillHeight() {
	// The window height reaches 160 pixels below the last row's centre; 3 paths put row 2 at 150,
	// giving 310.
	if(nodes[npaths-1][0] != null) {
	    fillHeight = nodes[npaths-1][0].myYcen + 160;
	}
    }


    /** displays every node's parameter panel relative to this window  */
    public void displayParJPanels() {
	// Panels are placed relative to this window's screen position.
	int myx = getLocation().x;
	int myy = getLocation().y;
	for(int row=0; row<npaths; row++) {
	    for(int col=0; col<nsteps; col++) {
		if(nodes[row][col] != null) {
		    nodes[row][col].display(myx,myy);
		    nodes[row][col].repaint();
		} 
	    }
	}
    }

    /** write or read the array of node descriptions  */
    public void archiveSegmentationData(ArchiveMarks disker, boolean ifWrite ) {  
	int npath,nstep;
	int row = 1, col = 0;
	double badval = 7777.777;
	int[] ints12 = new int[12];
	String nodeName;

	// The written format is npaths, nsteps, one 12-int line per node in row-major order, then a
	// column header line.
	if(ifWrite) {
	    disker.writeNum(npaths," = npaths");
	    disker.writeNum(nsteps," = nsteps");

	    // Parameter values are pulled from the panels into the nodes before encoding.
	    readAllParameterValues();
	    for(row=0; row<npaths; row++) {
		for(col=0; col<nsteps; col++) {
		    nodeName = nodes[row][col].encodeInto12Ints(ints12);
		    disker.write12Ints(ints12,nodeName);
		}
	    }
	    disker.writeAString("path step whatAmI inPath1 inStep1 inPath2 inStep2 par0 par1 par2 par3");

	} else {
	    npath= (int)disker.getNextFileDouble(badval);
	    nstep= (int)disker.getNextFileDouble(badval);

	    talk("Rebuilding a filter chain with "+npaths+" paths and "+nsteps+" steps");

	    // Paths are limited to 2..12. Steps are limited to 7..12 because runChainPart1 reads row 0
	    // columns 0 through 6.
	    if(npath<2 || npath>12) {
		talk("archiveSegmentationData() read npaths="+npath+", which is outside legal bounds"); 
		return;
	    }
	    if(nstep<7 || nstep>12) {
		talk("archiveSegmentationData() read nsteps="+nstep+", which is outside legal bounds"); 
		return; 
	    }

	    //the npaths and nsteps look reasonable; read and check every node line
	    //before rebuilding the chain

	    int np = npath;
	    int ns = nstep;

	    int[][][] allThePars = new int[np][ns][12];
	    int n2read = 0;
	    for(int i=0; i<np; i++) {
		for(int j=0; j<ns; j++) {
		    allThePars[i][j][2] =(-1);  //so it won't initially match another nubmer at the same node
		}
	    }
	    n2read = np*ns;
	    // Reads exactly np*ns lines, and each goes to the row and column it names. Lines can come
	    // in any order, a repeated slot keeps the last line, and any bad line aborts before
	    // anything changes.
	    for(int j=0; j<n2read; j++) {
		disker.read12Ints(ints12);
		if( ! valid12ints(ints12, np,ns)) {
		    talk("got bad line of input in archiveSegmentationData. No changes made");
		    return;
		}
		row = ints12[0];  // so we can undo these indecis
		col = ints12[1];
		for(int i=0; i<12; i++) {
		    allThePars[row][col][i] = ints12[i];
		}
	    }
	    // Only a fully validated file reaches here, so a rejected file leaves the current chain
	    // untouched.
	    rebuildWholeChain( np, ns, allThePars);
	}
    }

    public boolean compatibleChainTopology(int np, int ns, int[][][] allPars) {
	// A grid larger than the current one is never compatible; a smaller one is compared only over
	// its own np x ns corner.
	if(np> npaths || ns> nsteps) { return false;}
	for(int row=0; row<np; row++) {
	    for(int col=0; col<ns; col++) {
		// Compares the node kind and the four input fields; parameters are allowed to differ.
		if(nodes[row][col].whatAmI != allPars[row][col][2]) {
		    return false;
		}
		if(nodes[row][col].inPath1 != allPars[row][col][3]) {
		    return false;
		}
		if(nodes[row][col].inStep1 != allPars[row][col][4]) {
		    return false;
		}
		if(nodes[row][col].inPath2 != allPars[row][col][5]) {
		    return false;
		}
		if(nodes[row][col].inStep2 != allPars[row][col][6]) {
		    return false;
		}

	    }
	}
	return true;
    }


    public void rebuildWholeChain(int np, int ns, int[][][] allPars){
	// The show node's MaskColorsData (default 2) is saved and later given to whichever node ends
	// up at the same position.
	int MaskColorsData = 2;
	if(showRow >=0 && showCol >=0) {
	    MaskColorsData = nodes[showRow][showCol].MaskColorsData;
	}
	// With the same topology only the parameters are decoded into the existing nodes; otherwise
	// the whole grid is rebuilt at np x ns.
	if( ! compatibleChainTopology( np, ns, allPars) ) {
	    talk("make a whole new chain");
	    SegmenterNode[][] oldNodes = nodes;  //garbage collect oldNodes when done.
	    npaths = np;   nsteps = ns;
	    nodes = new SegmenterNode[npaths][nsteps];

	    for(int i=0; i<npaths; i++) {
		for(int j=0; j<nsteps; j++) {
		    // A misplaced line only triggers a warning; slot (i,j) is still built from its data.
		    if(i != allPars[i][j][0] || j != allPars[i][j][1]) {
			talk("warning, bad input file with rows and columns out of place...");
		    }
		    nodes[i][j] = new SegmenterNode(this,
			       i,j,allPars[i][j][2],  //third entry of the pars array is whatAmI,
				(1+j)*xinc, yinc/2+(i-1)*yinc,
				4*xinc/5, 4*yinc/5, 
				allPars[i][j][3], allPars[i][j][4], 
				allPars[i][j][5], allPars[i][j][6], false);
		    nodes[i][j].decodeParamValues(allPars[i][j][7], allPars[i][j][8], 
						  allPars[i][j][9], allPars[i][j][10]);
		}
	    }
	    oldNodes = null;
	} else {
	    for(int i=0;i<np; i++) {
		for(int j=0; j<ns; j++) {

		    nodes[i][j].decodeParamValues(allPars[i][j][7], allPars[i][j][8], 
						  allPars[i][j][9], allPars[i][j][10]);
		}
	    }
	}
	// The show node survives only if its position still lies inside the new grid; otherwise it is
	// cleared.
	if( showRow >=0 && showCol >=0 && showCol < nsteps && showRow<npaths) {
	    nodes[showRow][showCol].MaskColorsData = MaskColorsData;
	} else {
	    showRow = (-1);  showCol = (-1);
	}
	setWinSize();
	newConfig();
	hideAllParamJPanels();
    }


    /** for debugging;  */
    private void talk12ints(int[] ints) {
	String stg = "";
	// Prints the 12 values on one line.
	for(int i=0; i<12; i++) {stg+=(" "+ints[i]);}; 
	talk(stg);
    }

    /** reads the parameter values of every filter node  */
    private void readAllParameterValues() {
	// Row 0 nodes keep their own values; only filter rows are read.
	for(int row=1; row<npaths; row++) {
	    for(int col=0; col<nsteps; col++) {
		nodes[row][col].readParameterValues();
	    }
	}
    }


    private boolean valid12ints(int[] ints, int nrows, int ncols) {
	// Row and column must fall inside the grid, and the kind must be below possibilities.
	if(ints[0]<0 || ints[0]>=nrows) { return false;}
   
	if(ints[1]<0 || ints[1]>=ncols) { return false;}
	if(ints[2]>=possibilities)   { return false;}

	// Input fields are only checked against the upper bound; negative values pass, as the -1 and
	// -2 used at construction require.
	if(ints[3]>=nrows)   { return false;}
	if(ints[4]>=ncols)   { return false;}
	if(ints[5]>=nrows)   { return false;}
	if(ints[6]>=ncols)   {return false;}
	return true;
    }


    private void blank(short [] shortArray) {
	// A null raster is left alone; otherwise every entry is set to 0.
	if( shortArray == null) {return;}
	int np = shortArray.length;
	for(int i=0; i<np; i++) { shortArray[i]=0;}
    }

    /** runs the chain on the next unfinished XY, XZ or ZY section and ors
	the result into the 3D mask  */
    private void segmentNewPicToMask() {  
	// The next section is the first pending one, with XY before XZ before ZY. Each loop stops as
	// soon as XYZSECT is set.
	talk("segmentNewPicToMask()");
	int XYZSECT = -1;
	int sectNum = -1;   //0 base count
	
	if(numXYmaskSects >0) {
	    for(int i=0;XYZSECT<0 && i<numXYmaskSects;i++) {
		if(a3dmask.toDoXYsects[i]) {
		    sectNum = i;XYZSECT = XYSECT;
		}    
	    }
	}
	if(sectNum<0 && numXZmaskSects >0) {    
	    for(int i=0;XYZSECT<0 && i<numXZmaskSects;i++) {
		if(a3dmask.toDoXZsects[i]) {
		    sectNum = i;  XYZSECT = XZSECT;
		}    
	    }
	}
	if(sectNum<0 && numZYmaskSects >0) {   
	    for(int i=0;XYZSECT<0 && i<numZYmaskSects;i++) {
		if(a3dmask.toDoZYsects[i]) {
		    sectNum = i;XYZSECT = ZYSECT;
		}    
	    }
	}
	// With nothing pending the mask is complete; stopMaking3Dmask saves it, reloads the XY stack
	// and ends this thread.
	if(XYZSECT<0) { 
	    talk("finished making the 3D "+ maskKeyWord[making3Dmask]);
	    talk("Now restore the XY section view...");
	    stopMaking3Dmask();
	    return;
	}

	talk("*****************segmentNewPicToMask: XYZSECT="+XYZSECT+", sectNum="+sectNum);
	// Every node must recompute, because the input section changes beneath an unchanged chain.
	markAllNodesChanged();
	switch(XYZSECT) {
	case XYSECT:
	    // The stack is reloaded only when the loaded vantage differs, so consecutive sections of
	    // one direction reuse it.
	    if(maskMakerXorYorZ != XYSECT) {
		loadNewVantageStack( XYSECT);
	    }
	    talk("process XY section "+sectNum);
	    parent.gotosection(sectNum);
	    // The mask raster is zeroed so nothing left from the previous section is ORed in again.
	    blank(the3DmaskNode.shortRas);
	    talk("segmentNewPicToMask: runTheChain for an XY section");
	    runTheChain();
	    // The run's stamp becomes the only best pic, and the others are dismissed. This keeps an
	    // empty stamp for the next section, since runTheChain updates currentPic only when it
	    // finds one.
	    noOneIsBest();  //just to make sure
	    currentPic.promoteToBestYet();
	    setBestYet(currentPic);
	    dismissAllBut(3);  //vaporize all but best yet
	    reOrderStampsInTowers();

	    if(a3dmask != null) { 
		// The second argument is the direction: 0 for XY, 1 for XZ and 2 for ZY.
		a3dmask.orShortTwoDimMask(the3DmaskNode.shortRas,0,sectNum);
	    } else { 
		talk("Segmenter segmenting XYsection found a3dmask==null");
	    }
	    // Clearing the flag makes the next call move on to the next section.
	    a3dmask.toDoXYsects[sectNum] = false;

	    break;
     
	case XZSECT:
	    if(maskMakerXorYorZ != XZSECT) {
		// A failed switch to another vantage ends mask making instead of segmenting the wrong
		// stack.
		if(!loadNewVantageStack(XZSECT)) { stopMaking3Dmask(); return; }
	    }
	    talk("process XZ section "+sectNum);
	    parent.gotosection(sectNum);
	    blank(the3DmaskNode.shortRas);
	    runTheChain();
	    noOneIsBest();  //just to make sure
	    currentPic.promoteToBestYet();
	    setBestYet(currentPic);
	    dismissAllBut(3);  //vaporize all but best yet
	    reOrderStampsInTowers();
	    if(a3dmask != null) { 
		a3dmask.orShortTwoDimMask(the3DmaskNode.shortRas,1,sectNum);
	    } else { 
		talk("Segmenter segmenting XYsection found a3dmask==null");
	    }
	    a3dmask.toDoXZsects[sectNum] = false;
			  
	    break;
     
	case ZYSECT:
	    if( maskMakerXorYorZ != ZYSECT) {
		if(!loadNewVantageStack( ZYSECT)) { stopMaking3Dmask(); return; }
	    }
	    talk("process ZY section "+sectNum);
	    parent.gotosection(sectNum);
	    blank(the3DmaskNode.shortRas);
	    runTheChain();
	    noOneIsBest();  //just to make sure
	    currentPic.promoteToBestYet();
	    setBestYet(currentPic);
	    dismissAllBut(3);  //vaporize all but best yet
	    reOrderStampsInTowers();
	    if(a3dmask != null) { 
		a3dmask.orShortTwoDimMask(the3DmaskNode.shortRas,2,sectNum);
	    } else { 
		talk("Segmenter segmenting XYsection found a3dmask==null");
	    }
	    a3dmask.toDoZYsects[sectNum] = false;
	    break;
	}  
	// The volume is written to disk after every 20 sections.
	if(--maskPasses <=0) {
	    saveTheMaskFIle();
	    maskPasses = 20;
	}
    }

//-----------------------------------Main-------------------------------------------
    public void run() {
	// In mask mode one section is done every 20 ms, or the flag is checked every 4 s while paused.
	// Otherwise the chain reruns only while varying, with parameters to vary and a free stamp (or
	// no towers yet).
	int sleepTime = 100;
 
	while(true) {

	    if( making3Dmask > 0) {
		if(!maskMakingPaused) {
		    sleepTime = 20;
		    segmentNewPicToMask();
		} else {
		    talk("3D mask making paused...");
		    sleepTime = 4000;
		}
	    } else {
		if(showRow >=0 && showCol >=0) {
		    markActiveNodes();  //just to make sure..
		    if(ifVaryingParameters && howManyParametersToVary()>0) {
			if( towers == null || leftmostTowerWithEmptyPic()>=0) {
			    synchronized(this) { runTheChain(); }
			}
		    }
		    sleepTime = 100;
		}

	    }
	    // With no show node the previous sleepTime carries over; interrupts only shorten the wait.
	    try {Thread.sleep(sleepTime);} catch(InterruptedException e) {} 
	}
    }

    /** moves to the given section and marks every node as changed */
    public void getReadyToSegmentNewSection(int sectionNumToProcess) {
	// The section is changed only when BioradCanvas.curJFrame differs; every node is still marked
	// changed.
	if(BioradCanvas.curJFrame != sectionNumToProcess) {
	    parent.gotosection(sectionNumToProcess);
	}
	System.out.println("processPrimaryChannelData, sectNum="+sectionNumToProcess);
	markAllNodesChanged();
    }

    /** runs the chain for one channel's mask node and returns the masked data;
	getReadyToSegmentNewSection(sectNum) must be executed before this method */
    public byte[] processPrimaryChannelData(int chanNumToProcess, double nonMaskFrac) {
	// Returns null unless the filter chains are placed in front of the main display.
	if( !ifUseFilterChainsInFrontOfMainDisplay) {return null;}
	System.out.println("processPrimaryChannelData channel="+chanNumToProcess);
	int oldShowRow = showRow;
	int oldShowCol = showCol;
	
	stopVaryingParams();


	//set parameters of main show node...
	showRow = 0;
	// Channels 0, 1 and 2 select mask nodes 4, 5 and 6; any other value leaves showCol as it was,
	// with showRow now 0.
	switch(chanNumToProcess) {
	case 0: showCol = 4; break;
	case 1: showCol = 5; break;
	case 2: showCol = 6; break;
	default:
	}
	SegmenterNode showNode = nodes[showRow][showCol];
	// Tested before the run, because runTheChain fills a stamp only when one is empty; when none
	// is free, currentPic is still the stamp from an earlier run.
	boolean ifStampFree = towers == null || leftmostTowerWithEmptyPic() >= 0;
	runTheChain();

	byte[] retn = currentPic.getMaskedDataForOneChannel(showNode, nonMaskFrac);
	// The stamp this run filled, if any, is emptied again, so repeated calls do not fill the towers.
	if(ifStampFree) { currentPic.status = -1; }  //frees the stamp again
	// The caller's show node is restored even though the chain was run for a mask node.
	showRow = oldShowRow;
	showCol = oldShowCol;
	return retn;
    }

    public void recomputeAllPics() {
	// Each occupied stamp is rerun with its own saved chain. runChainPart1 is used instead of
	// runTheChain so no new stamp is taken, and afterwards the nodes hold the best stamp's chain.
	if( showRow>=0 && showCol>=0 && towers != null && theBestPic != null )  {
	    SegmenterNode showNode = nodes[showRow][showCol];

	    stopVaryingParams();

	    // Stamps are visited tower by tower; each status is read before acceptPic so it can be put
	    // back afterwards.
	    int nhigh = towers[0].canvas.nhigh;
	    int itsStatus = 0;
	    SegPic aPic =  null;
	    int besti = -1, bestj = -1;
	    for(int i=0; i<nTowerCanvases; i++) {
		for(int j=0; j<nhigh; j++) {
		    aPic = towers[i].canvas.thePics[j];
		    itsStatus = aPic.status;
		    if(aPic != null && itsStatus>=0) {
			if(itsStatus==3) {
			    besti = i; bestj = j;
			}
			int npth = aPic.numPaths;
			int nstp = aPic.numSteps;
			// The grid is rebuilt from the stamp's saved chain so the stamp is recomputed with the
			// parameters that made it.
			rebuildWholeChain( npth, nstp, aPic.allNodePars);
			runChainPart1();
			int [][][]allNodePars = new int[npth][nstp][12];
			for(int row=0; row< npth; row++) {
			    for(int col=0; col< nstp; col++) {
				if(nodes[row][col] != null) {
				    nodes[row][col].encodeInto12Ints(allNodePars[row][col]);
				}
			    }
			}
			// Fetched again because a rebuild can replace the node objects.
			showNode = nodes[showRow][showCol];
			aPic.acceptPic(showNode, allNodePars, npth, nstp);
			if(itsStatus==3) {aPic.promoteToBestYet();}
			else {aPic.status = itsStatus;}
		    }
		}
	    }
	    
	    // The best stamp is re-promoted and shown last, after every stamp has been recomputed.
	    if(besti >=0 &&bestj>=0) {
		aPic = towers[besti].canvas.thePics[bestj];
		aPic.promoteToBestYet();
		setBestYet(aPic);
	    }

	} else {
	    talk("Select some node to show a picture of before doing this");
	}
    }


    private void runChainPart1() {
	// In training mode while varying, the grid is first rebuilt from the best pic's chain, so each
	// varied run starts from it.
	markActiveNodes();

	calcGen++;

	if( !ifUseFilterChainsInFrontOfMainDisplay) {
	    if(ifVaryingParameters && theBestPic != null) {
		//start again from the best pic's chain
		rebuildWholeChain( theBestPic.numPaths, theBestPic.numSteps, theBestPic.allNodePars);
		talk("varying "+howManyParametersToVary()+" parameters");
	    }
	}

	// justRun is cleared on every node before any filter runs.
	for(int row=0; row< npaths; row++) {
	    for(int col=0; col< nsteps; col++) {
		nodes[row][col].justRun = false;
	    }
	}
	// The channel nodes run first, then each column top to bottom from left to right. The linking
	// rules point inputs leftward, so each node's inputs are computed before it.
	for(int col=1; col< 4; col++) {
	    nodes[0][col].runTheFilter(calcGen);
	}
	for(int col=0; col< nsteps; col++) {
	    for(int row=1; row< npaths; row++) {
		nodes[row][col].runTheFilter( calcGen);
	    }
	}

	// The mask nodes and node (0,0) run last, since they read the filter paths.
	nodes[0][4].runTheFilter( calcGen);
	nodes[0][5].runTheFilter( calcGen);
	nodes[0][6].runTheFilter( calcGen);
	nodes[0][0].runTheFilter( calcGen);
    }


    /** runs the filter chain and stores the show node's result in the first empty stamp  */
    public boolean runTheChain() {
	// Returns true only when a stamp was filled and, in front-of-display mode, at least one
	// parameter varies. In training mode the count stays 0, so the result is false even when a
	// stamp was filled.
	runChainPart1();

	int howManyParsVary = 0;
	if(ifUseFilterChainsInFrontOfMainDisplay) {
	    howManyParsVary = howManyParametersToVary();
	}

	talk("There are "+howManyParsVary+" parameters scheduled to be varied.");

	//create a 3D array from the parameters of all nodes[][]. Place these in currentPic
	int[][][] allNodePars;
	boolean ifMadeNewPic = false;

	if(showRow >=0 && showCol >=0) {
	    // Place pic in the first empty stamp of the leftmost tower that has one
	    if(towers==null) {makeShowTowerCanvasses();};
	    int id,ipic;

	    id = leftmostTowerWithEmptyPic();  //id tower
	    SegmenterNode showNode = nodes[showRow][showCol];
	    if(id >=0) {
		ipic = towers[id].firstEmptyPic();
		currentPic = towers[id].canvas.thePics[ipic];

		// The stamp stores every node's 12-int encoding so rebuildWholeChain can restore the chain
		// later.
		allNodePars = new int[npaths][nsteps][12];

		for(int row=0; row< npaths; row++) {
		    for(int col=0; col< nsteps; col++) {
			if(nodes[row][col] != null) {
			    nodes[row][col].encodeInto12Ints(allNodePars[row][col]);
			}
		    }
		}
		currentPic.acceptPic(showNode, allNodePars, npaths, nsteps);
		ifMadeNewPic = true;
		// Only the first stamp ever filled is promoted automatically.
		if(!ifShowingBestPic) {
		    setBestYet( currentPic);
		    currentPic.promoteToBestYet();
		    ifShowingBestPic = true;
		}
	    }
	}

	repaintAll();
	// The return value reports a varied run that produced a new stamp, not simply that a stamp was
	// filled.
	if(howManyParsVary<=0) {ifMadeNewPic = false;}
	return ifMadeNewPic;
    }

}  //end of big class
