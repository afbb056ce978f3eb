/*
 * Models a marker made of three coloured leaves, one per channel, whose centre cg is kept at the
 * mean of the leaves' absolute locations. Each move runs the same chain: convert panel coordinates
 * with curStack.unScaleCoords, clamp with stayInBox, then equilibrate to re-centre cg on the
 * leaves. adoptNewStack must run before any move, clamp or distance call, because all of them read
 * curStack. archiveMarks reads numbers back in exactly the order it writes them.
 */
package cyvitix;

import java.awt.Color;
import java.awt.Graphics;

public class RGBMarker {
	boolean ifSelected;
	ShowPicJPanel parent = null;
	BioradCanvas curStack;
    /**
     * Each leaf is built with a reference to this marker before the constructor runs.
     */
    MarkerLeaf leaf[] ={new MarkerLeaf(this), new MarkerLeaf(this), new MarkerLeaf(this)};
										//red, green, blue, leaves in which offsets WRT CG stored.
	double cg[] ={0.,0.,0.};		//here are the CG coordinates (X,Y,Z).
	
	double wide=50, high=50;	//stats on how big the marker is
	boolean ifVisible=false;

RGBMarker(ShowPicJPanel parent){
	this.parent = parent;
	ifSelected = false;
	leaf[0].setProps(new Color(0,255,255), 0);
	leaf[1].setProps(new Color(255,0,255), 1);
	leaf[2].setProps(new Color(255,255,0), 2);
	// Overrides the field defaults of 50, so a new marker is 30 by 30 on every leaf.
	setStats(30, 30);
	cg[0] = 0;
	cg[1] = 0;
	cg[2] = 0;
	}
	
public void adoptTheseLeafShapes(int redshape, int greenshape, int blueshape){
	leaf[0].myShape = redshape;
	leaf[1].myShape = greenshape;
	leaf[2].myShape = blueshape;
	
	}

public boolean isActive(){
		// Only x and y are tested, so a marker at (3, 3, 20) still counts as docked and inactive.
		if(cg[0]>4. || cg[1]>4.) return true;	//inactive while near the dock at the origin
		return false;
	}
	
public void adoptNewStack(BioradCanvas curStack){
	this.curStack = curStack;
	for(int i=0; i<3; i++) leaf[i].curStack = curStack;
	stayInBox();
	equilibrate();	
	}

public double[] tellAbsLoc(){
	double xyz[] = {cg[0], cg[1], cg[2]};
	return xyz;
	}
	
public void returnToDock(){
		// Offsets are cleared and clamped first, then cg is zeroed without clamping again.
		coincide();
		for(int i=0; i<3; i++) cg[i]=(double)0;
	}

public double[] tellLeafOffset(int chan){
	return leaf[chan].tellOffsets();
	}

public double[] tellAbsLoc(int chan){
	return leaf[chan].tellAbsLoc();
	}

/**
 * Each mark is 17 numbers: three cg values, width, height, then for each channel a shape and three
 * offsets; reading must follow the same order.
 */
public void archiveMarks(ArchiveMarks disker, boolean ifWrite, int id){
	double leafoffs[] ={0.,0.,0.};
	double badval=7777.777;
	if(ifWrite){				//write mode

				//write CG coordinates, width, height of boxes
		for(int i=0 ; i<3 ; i++) disker.writeNum(cg[i], " = cg[" +i +"]"+" of mark "+id);
		disker.writeNum(wide,  " = half width of  mark "+id);
		disker.writeNum(high, " = half height of  mark "+id);
		for(int k=0 ; k<3 ; k++){					//write leaf shape and offsets of the three colors
			leafoffs = leaf[k].tellOffsets();
			disker.writeNum(leaf[k].myShape, " = leaf shape for chan " +k +"  for marker "+id);	//write this leaf's shape
			for(int i=0 ; i<3 ; i++) disker.writeNum(leafoffs[i], " = offset[" +i +"]"+" of chan " +k+"  for marker "+id);
			}
		}	//end of write mode
	else{	//input mode
		for(int i=0 ; i<3 ; i++) cg[i] = disker.getNextFileDouble(badval);
		// setStats also pushes the read width and height down to all three leaves.
		setStats( disker.getNextFileDouble(badval),  disker.getNextFileDouble(badval) );
		for(int k=0 ; k<3 ; k++){					//read leaf shape and offsets of the three colors
			leaf[k].myShape = (int)disker.getNextFileDouble(badval);	//read this leaf's shape
			for(int i=0 ; i<3 ; i++) leaf[k].myOffset[i] = disker.getNextFileDouble(badval);
			}
		// Read values are clamped and re-centred so a stored mark cannot sit outside the current
		// stack.
		stayInBox();
		equilibrate();
		}	//end of read mode
	}	//end of method archiveMarks()

public double absDistanceFrom(double xyz[]){
	double ddst = cg[0]-xyz[0];
	double dist = ddst*ddst;
	ddst = cg[1]-xyz[1];
	dist += ddst*ddst;
	ddst = cg[2]-xyz[2];
	dist += ddst*ddst;
 	return Math.sqrt(dist);
	}

public double distanceToMouse(int mx, int my){
	// The mouse point takes the current frame as its z, so the distance is measured in stack
	// coordinates on the section being shown.
	double mxyz[] ={mx, my, (double)BioradCanvas.curJFrame};
	curStack.unScaleCoords(mxyz);
	return absDistanceFrom(mxyz);
	}

public void moveTo(double xyz[]){
	for(int i=0; i<3; i++) cg[i] = xyz[i];
	curStack.unScaleCoords(cg);
	stayInBox();
	equilibrate();
	}
	
public void moveToMouseLoc(int mx, int my){
	cg[0] = (double)mx;
	cg[1] = (double)my;
	cg[2] = (double)BioradCanvas.curJFrame;
	talk("before...RGBMarker.moveToMouseLoc, Z=curJFrame="+cg[2]);
	curStack.unScaleCoords(cg);
	talk("after unScaleCoords...RGBMarker.moveToMouseLoc, Z=curJFrame="+cg[2]);
	stayInBox();
	talk("after stayInBox...RGBMarker.moveToMouseLoc, Z=curJFrame="+cg[2]);
	equilibrate();
	}
	
public void moveLeafToMouseLoc(int chan, int mx, int my){
	// An out-of-range channel moves no leaf, but equilibrate still runs.
	if(chan<3 && chan>=0) leaf[chan].moveOffsetsToHitMouseLoc(mx, my);
	equilibrate();
	}
	
public void moveXYTo(double x, double y){
	cg[0] = x;
	cg[1] = y ;
	curStack.unScaleCoords(cg);
	stayInBox();
	equilibrate();
	}
	
public void chanOffsetMove(int chan, double dx, double dy, double dz){
	if(chan<3 && chan>=0) leaf[chan].moveRel(dx, dy, dz);
	equilibrate();
	}
	
/**
 * cg becomes the mean of the three leaf locations, and each leaf is then shifted by old cg minus
 * new cg. Example: cg (10,10,0) with a new mean of (12,10,0) gives a shift of (-2,0,0) for every
 * leaf.
 */
public void equilibrate(){
	double redloc[] = leaf[0].tellAbsLoc();
	double greenloc[] = leaf[1].tellAbsLoc();
	double blueloc[] = leaf[2].tellAbsLoc();
	double newcg[] = {	(redloc[0]+greenloc[0]+blueloc[0])/3.,
						(redloc[1]+greenloc[1]+blueloc[1])/3.,
						(redloc[2]+greenloc[2]+blueloc[2])/3. };
	double dx = cg[0]-newcg[0];
	double dy = cg[1]-newcg[1];
	double dz = cg[2]-newcg[2];		
	cg[0] = newcg[0];
	cg[1] = newcg[1];
	cg[2] = newcg[2];

	for(int i=0;i<3;i++) leaf[i].moveRel(dx, dy, dz);	//displace relative to old location
	}
	
public void select(boolean ifsel){
	ifSelected = ifsel;
	for(int i=0; i<3; i++) leaf[i].select(ifSelected);	//mirror selected status
	}
	
public void appear(){
	ifVisible = true;
	for(int i=0; i<3; i++) leaf[i].ifVisible = true;
	}
	
public void disappear(){
	ifVisible = false;
	for(int i=0; i<3; i++) leaf[i].ifVisible = false;
	}
	
public void toggleVisibilty(){
	ifVisible = !ifVisible;
	for(int i=0; i<3; i++) leaf[i].ifVisible = ifVisible;
	}
	
public void setStats(double wide, double high){
	this.wide = wide;
	this.high = high;
	dictateLeafStats();
	}
private void dictateLeafStats(){
	for(int i=0; i<3; i++){
		leaf[i].wide = wide;
		leaf[i].high = high;
		}
	}
	
public void boostWidth(){
	wide++;
	dictateLeafStats();
	}
public void boostHeight(){
	high++;
	dictateLeafStats();
	}
public void cutWidth(){
	wide--;
	// The floor of 1 keeps width positive, so the ratio high/wide in grow and shrink never divides
	// by zero.
	if(wide<1.) wide=1.;
	dictateLeafStats();
	}
public void cutHeight(){
	high--;
	if(high<1.) high=1.;
	dictateLeafStats();
	}
	
public void grow(){grow(1);}
public void grow(int rup){
	// Keeps the aspect ratio: wide 30, high 60, grow(2) gives ratio 2, so wide 32 and high 64.
	double aspr = high/wide;
	wide += (double)rup;
	high += aspr*(double)rup;
	dictateLeafStats();
	}
	
public void shrink(){shrink(1);}
public void shrink(int rdn){
	double aspr = high/wide;
	wide -= (double)rdn;
	// Width and height are floored separately, so the aspect ratio is lost once either one reaches
	// 1.
	if(wide<1.) wide=1.;
	high -= aspr*(double)rdn;
	if(high<1.) high=1.;
	dictateLeafStats();
	}

public void stayInBox(){
	for(int i=0; i<3; i++) if(cg[i] < 0.) cg[i] = 0.;
	// Example with fullWidth 512: x = 600 is clamped to 511.
	if(cg[0] >(double)(ShowPicJPanel.fullWidth-1)) cg[0] =(double)(ShowPicJPanel.fullWidth-1) ;
	if(cg[1] >(double)(ShowPicJPanel.fullHeight-1)) cg[1] =(double)(ShowPicJPanel.fullHeight-1) ;
	// z is capped at the last frame index, NJFrames-1.
	if(cg[2] >=(double)(curStack.NJFrames-1)) cg[2] =(double)(curStack.NJFrames-1) ;
	for(int i=0; i<3; i++) leaf[i].stayInBox();
	}

public void coincide(){
	// Zero offsets put all three leaves on cg; the clamp that follows then keeps cg inside the
	// stack.
	for(int i=0; i<3; i++) leaf[i].nullOffsets();
	stayInBox();
	}
	
public void draw(Graphics g, int iwh, int zsect, int xorg, int yorg){
	for(int i=0; i<3; i++) leaf[i].draw(g, iwh, zsect, xorg, yorg);
	}

//output to the console
static void talk(String stg){
	System.out.println(stg);
	}
	
public String myStatsString(){
	String stg = "located at ("+(int)cg[0]+", "+(int)cg[1]+", "+(int)cg[2] +")  width="+ wide+",  height="+ high;	
	return stg;
	}
}	//end of class RGBMarker()
