package cyvitix;

import java.awt.Color;
import java.awt.Graphics;

class HistogramBox
{
    ShowPicJPanel picJPanel=null;
    Stats statsJPanel=null;
    int numLowPassIterations=0;


    boolean[]ifCoreBoxPinned=null;
    boolean ifCoreBoxesWander=false;

    /**
        inner and outer are at indexed sections in the core if ifCoreBoxesWander;
        else the inner and the outer box do not wander.
    */
    Boundary innerBoundary;
    Boundary outerBoundary;
    Boundary[]innerCoreBoundaryStack=null;
    Boundary[]outerCoreBoundaryStack=null;


    TransectLine myTransect;

    int numCoreSects=1;
    int atSect=0;
    int Rthresh=0;
    int Gthresh=0;
    int Bthresh=0;
    boolean makingHistograms=true;
    /**
    The rectangular raster limits within which pixels are considered.
    */
    int XMIN=0, XMAX=10, YMIN=0, YMAX=10;
    /**
    The bounding rectangle of the boundaries, clipped to XMIN, XMAX, YMIN, YMAX.
    */
    int xmin=0, xmax=1, ymin=0, ymax=1;
    int xnext=-1, ynext=-1;
    /**
        This flag becomes true when the voxel pointer system steps beyond the
        last voxel defined by the above coordinates.
    */
    boolean ifPastLast=true;

    /**
        Do we draw the box?
    */
    boolean ifBoxIsVisible=true;
    /**
        Is the little central box valid?
    */
    boolean ifInnerBoxValid=true;
    /**
        Do we draw the transect line?
    */
    boolean ifTransectLineVisible=true;

    /**
    An integer code telling whether we're defining the little inner box or the
    bigger outer box.
    0 = not defining anything
    1 ==> the inner polygon
    2 ==> the outer polygon
    */
    int nowDefiningWhichPolygon=0;

    Color mycolor=Color.white;


    /**
        These arrays will have length NPixInHistobox
    */
    int[]xcoords=null;
    int[]ycoords=null;
    /**
    The number of pixels within my bounds we are going to use.
    */
    int NPixInHistobox=0;
    /**
        the next index of xcoords and ycoords we will deliver
    */

    int nextVox=0;
    boolean ifBoundaryChanged=true;


    int outerBoxShape=1;
    int innerBoxShape=1;
    int dragVertexOfWhat=-1;

    static final int MOUSE_REPORTS_LOCATION_COLORS=12;
    static final int MOUSE_MOVES_OUTERBOX_CENTER=23;
    static final int MOUSE_MOVES_INNERBOX_CENTER=26;
    static final int MOUSE_CLICKS_DEFINE_POLYGON=24;
    static final int MOUSE_DRAGS_POLYGON_VERTEX=25;
    static final int MOUSE_CLICKS_DEFINE_TRANSECT=28;
    static final int MOUSE_DRAGS_TRANSECT_VERTEX=29;
    static final int MOUSE_MOVES_TRANSECT_CENTER=27;
    boolean ifMonochrome=false;


    public void sepuku()
    {
        talk("HistogramBox.sepuku()");
        if (innerBoundary!=null)
            innerBoundary.sepuku();
        if (outerBoundary!=null)
            outerBoundary.sepuku();
        innerBoundary=null;
        outerBoundary=null;
        destroyCoreBoundaryStacks();
        xcoords=null;
        ycoords=null;



        picJPanel=null;
        statsJPanel=null;
        if (myTransect!=null)
            myTransect.sepuku();
        myTransect=null;


    }

    /**
        If ifCoreBoxesWander, set the displayed RGBdimensions & thresholds from the OUTER
        boundary of the current section.
    */
    public void upDateRGBdims()
    {
        if (!ifCoreBoxesWander)
            return;
        // Needs outerBoundary and statsJPanel to be set.
        Rthresh=outerBoundary.RGBdims[0];
        Gthresh=outerBoundary.RGBdims[1];
        Bthresh=outerBoundary.RGBdims[2];
        statsJPanel.setRGBdimText(outerBoundary.RGBdims);
    }
    /**
        Disseminates the given RGB dimensions to the current inner and outer boundaries.
    */
    public void takeNewRGBdims(int[]rgbdims)
    {
        if (innerBoundary!=null)
            innerBoundary.takeNewRGBdims(rgbdims);
        if (outerBoundary!=null)
            outerBoundary.takeNewRGBdims(rgbdims);

    }
    /**
        Sepuku for the boundary stacks only.
    */
    public void destroyCoreBoundaryStacks()
    {
        ifCoreBoxPinned=null;
        ifCoreBoxesWander=false;
        // Both stacks must exist, and numCoreSects must not be more than their length.
        if ((outerCoreBoundaryStack!=null)&&
            (innerCoreBoundaryStack!=null))
            for (int i=0;i<numCoreSects;i++)
            {
                if (outerCoreBoundaryStack[i]!=null)
                    outerCoreBoundaryStack[i].sepuku();
                outerCoreBoundaryStack[i]=null;
                if (innerCoreBoundaryStack[i]!=null)
                    innerCoreBoundaryStack[i].sepuku();
                innerCoreBoundaryStack[i]=null;
            }
        numCoreSects=0;
        innerCoreBoundaryStack=null;
        outerCoreBoundaryStack=null;
    }
    public void finalize()
    {
        talk(                                                   "                                                                           HistogramBox snuffs");
    }

    /**
        Builds new core boundary stacks, each section a copy of the current boundaries.
        The first and last sections are pinned.
    */
    public void makeNewCoreBoundaryStacks(int nsects)
    {
        // nsects must be at least 1: with 0, pinning index 0 throws. With 1, both pin lines pin
        // section 0.
        numCoreSects=nsects;
        ifCoreBoxPinned=new boolean[numCoreSects];
        ifCoreBoxesWander=true;
        innerCoreBoundaryStack=new Boundary[numCoreSects];
        outerCoreBoundaryStack=new Boundary[numCoreSects];
        for (int i=0;i<numCoreSects;i++)
        {
            outerCoreBoundaryStack[i]=new Boundary(picJPanel,statsJPanel,this,true);
            outerBoundary.transferDataTo(outerCoreBoundaryStack[i]);
            innerCoreBoundaryStack[i]=new Boundary(picJPanel,statsJPanel,this,false);
            innerBoundary.transferDataTo(innerCoreBoundaryStack[i]);
            ifCoreBoxPinned[i]=false;
        }
        ifCoreBoxPinned[0]=true;
        // Pinned ends let setSection() always find a pinned section on each side of an unpinned
        // one.
        ifCoreBoxPinned[nsects-1]=true;
    }


    /**
        returns -1 if there are no wandering core boxes.
        else returns the pinned core box section below (iwh<0), above (iwh>0)
        or closest to (iwh==0) atSect.
    */
    public int identifyPinnedSectionNumber(int iwh)
    {
        // Returns -1 when there is no stack or only one section. Sections 0 and numCoreSects-1
        // always count as pinned, because the search loops below stop there whether or not their
        // flag is set.
        if ((!ifCoreBoxesWander)||(numCoreSects<=1))
            return -1;
        int i,j;
        if (iwh<0)
        {
            if (atSect==0)
                return 0;
            // Empty loop body. It walks down until a pinned section or section 0 is reached.
            for (i=atSect-1;((i>0)&&(!ifCoreBoxPinned[i]));i--);

            return i;
        }
        if (iwh>0)
        {
            if (atSect==(numCoreSects-1))
                return atSect;
            for (i=atSect+1;
                ((i<(numCoreSects-1))&&(!ifCoreBoxPinned[i]));
                i++);
            return i;
        }
        if (ifCoreBoxPinned[atSect])
            return atSect;
        for (i=atSect-1;((i>0)&&(!ifCoreBoxPinned[i]));i--);
        for (j=atSect+1;
            ((j<(numCoreSects-1))&&(!ifCoreBoxPinned[j]));
            j++);
        // Ties go to the lower section. For example, with atSect=5 and pins at 2 and 8, both
        // distances are 3, so 2 is returned.
        if ((j-atSect)<(atSect-i))
            return j;
        return i;
    }
    /**
        Which section supplies the wandering core boundary for the requested section?
        Asks the configuration of the first loaded color file; returns isect if none is loaded.
    */
    public int takeWanderingCoreBoundaryFromSection(int isect)
    {
        // The red file is asked first, then green, then blue.
        if (picJPanel.redfile!=null)
            return picJPanel.redfile.myConfig.takeWanderingCoreBoundaryFromSection(isect);
        if (picJPanel.greenfile!=null)
            return picJPanel.greenfile.myConfig.takeWanderingCoreBoundaryFromSection(isect);
        if (picJPanel.bluefile!=null)
            return picJPanel.bluefile.myConfig.takeWanderingCoreBoundaryFromSection(isect);
        return isect;

    }
    public void setSection(int isect)
    {
        if (!ifCoreBoxesWander)
        {
            atSect=isect;
            return;
        }
        //ok ifCoreBoxesWander
        int boundsect=takeWanderingCoreBoundaryFromSection(isect);

        if (boundsect!=isect)
            talk("Section "+isect+" takes its wandering core boundary from section "+boundsect);

        // The current boundaries are first saved, with the RGB dims now shown in Stats, into the
        // section being left. Only then does atSect move to the new section.
        if ((atSect<numCoreSects)&&(isect<numCoreSects))
        {
            //store the current boundaries, with the current rgbdims, in the section being left
            int[]rgbdims;
            try {rgbdims=statsJPanel.getRGBdimValues();}
            catch (NumberFormatException e) {rgbdims=new int[] {statsJPanel.Rthresh,statsJPanel.Gthresh,statsJPanel.Bthresh};}
            outerBoundary.takeNewRGBdims(rgbdims);
            innerBoundary.takeNewRGBdims(rgbdims);
            outerBoundary.transferDataTo(outerCoreBoundaryStack[atSect]);
            innerBoundary.transferDataTo(innerCoreBoundaryStack[atSect]);
            atSect=isect;
            // The end sections are pinned again so that the pinlo and pinhi searches below always
            // stop inside the array.
            ifCoreBoxPinned[0]=true;
            ifCoreBoxPinned[numCoreSects-1]=true;
            if (!ifCoreBoxPinned[boundsect])
            {
                //interpolate between the nearest pinned sections
                int pinlo=boundsect-1;
                int pinhi=boundsect+1;
                for (;!ifCoreBoxPinned[pinlo];pinlo--);
                for (;!ifCoreBoxPinned[pinhi];pinhi++);
                talk("interpolated core boundaries of section "+boundsect+
                " lies between pinned boundary sections "+pinlo+" and "+pinhi);
                // Linear blend by distance. With pinlo=1, pinhi=5 and boundsect=2, the weight is
                // 0.25 on section 5 and 0.75 on section 1.
                outerBoundary.blendDataFrom(
                    (boundsect-pinlo)/(double)(pinhi-pinlo),outerCoreBoundaryStack[pinhi],
                    (pinhi-boundsect)/(double)(pinhi-pinlo),outerCoreBoundaryStack[pinlo]);
                innerBoundary.blendDataFrom(
                    (boundsect-pinlo)/(double)(pinhi-pinlo),innerCoreBoundaryStack[pinhi],
                    (pinhi-boundsect)/(double)(pinhi-pinlo),innerCoreBoundaryStack[pinlo]);
                // The blended boundaries are stored under atSect, the requested section, not under
                // boundsect.
                outerBoundary.transferDataTo(outerCoreBoundaryStack[atSect]);
                innerBoundary.transferDataTo(innerCoreBoundaryStack[atSect]);
            }
            else //takeWander==pinned
            {
                // A pinned source section is copied as it is, with no blending.
                outerCoreBoundaryStack[boundsect].transferDataTo(outerBoundary);
                innerCoreBoundaryStack[boundsect].transferDataTo(innerBoundary);
            }
           statsJPanel.setRGBdimText(outerBoundary.RGBdims);
           bndChg("setSection() did it");
        }
    }
    public void setColors(boolean ifMonochrome)
    {
        this.ifMonochrome=ifMonochrome;
        myTransect.ifMonochrome=ifMonochrome;
        innerBoundary.ifMonochrome=ifMonochrome;
        outerBoundary.ifMonochrome=ifMonochrome;
    }


    /**
     * The text is not used. Setting the flag makes the next resetVoxPointers() rebuild the pixel
     * list.
     */
    public void bndChg(String stg)
    {
        ifBoundaryChanged=true;
    }


    public void readFromDisk(ArchiveMarks am) {
        double badval=-7777.777;
        // These four values go into locals that shadow the fields. They are read only to move past
        // them in the file, so the raster limit fields stay as they were.
        int XMIN=(int)am.getNextFileDouble(badval);
        int XMAX=(int)am.getNextFileDouble(badval);
        int YMIN=(int)am.getNextFileDouble(badval);
        int YMAX=(int)am.getNextFileDouble(badval);
        xmin=(int)am.getNextFileDouble(badval);
        xmax=(int)am.getNextFileDouble(badval);
        ymin=(int)am.getNextFileDouble(badval);
        ymax=(int)am.getNextFileDouble(badval);

        int ibool=(int)am.getNextFileDouble(badval);
        ifBoxIsVisible=(ibool!=0);
        ibool=(int)am.getNextFileDouble(badval);
        ifInnerBoxValid=(ibool!=0);
        ibool=(int)am.getNextFileDouble(badval);
        ifTransectLineVisible=(ibool!=0);

        // Pixel list and mouse state are cleared. bndChg() at the end forces the list to be
        // rebuilt.
        ifPastLast=true;
        nowDefiningWhichPolygon=0;
        mycolor=Color.white;
        xcoords=null;
        ycoords=null;
        NPixInHistobox=0;
        nextVox=0;
        dragVertexOfWhat=-1;
        outerBoxShape=(int)am.getNextFileDouble(badval); //1 ==> rectang.
        innerBoxShape=(int)am.getNextFileDouble(badval);

        //Read the current outer and inner Boundary objects.
        innerBoundary.readFromDisk(am);
        outerBoundary.readFromDisk(am);
        // Called only after both boundaries have been read.
        outerBoundary.swapBoxesAndDims(innerBoundary);

        int i;
        // A non-negative result from the transect reader is taken as the section count of a stored
        // core stack. The transect itself is read after the pinned sections, in the order
        // writeToDisk uses.
        if ((i=myTransect.readFromDisk(am))>=0)
        {
            //load the core boundary stacks properly
            numCoreSects=i;
            ifCoreBoxesWander=true;
            ifCoreBoxPinned=new boolean[numCoreSects];
            innerCoreBoundaryStack=new Boundary[numCoreSects];
            outerCoreBoundaryStack=new Boundary[numCoreSects];
            for (i=0;i<numCoreSects;i++)
            {
                ifCoreBoxPinned[i]=false;
                innerCoreBoundaryStack[i]=new Boundary(picJPanel,statsJPanel,this,false);
                outerCoreBoundaryStack[i]=new Boundary(picJPanel,statsJPanel,this,true);
            }
            int isect,pin;
            int npinned=(int)am.getNextFileDouble(badval);
            for (pin=0;pin<npinned;pin++)
            {
                // An index outside 0..numCoreSects-1 throws. Sections not listed stay as new,
                // empty Boundary objects until setSection() interpolates them.
                isect=(int)am.getNextFileDouble(badval,true);
                talk("recover ..."+am.mostRecentLineRead);
                ifCoreBoxPinned[isect]=true;
                innerCoreBoundaryStack[isect].readFromDisk(am);
            }
            // Inner pinned sections come first and outer ones second, and both lists use the same
            // npinned, matching writeToDisk.
            for (pin=0;pin<npinned;pin++)
            {
                isect=(int)am.getNextFileDouble(badval,true);
                talk("recover ..."+am.mostRecentLineRead);
                ifCoreBoxPinned[isect]=true;
                outerCoreBoundaryStack[isect].readFromDisk(am);
            }

            // Only pinned sections were read, so only they get the swap.
            for (isect=0;isect<numCoreSects;isect++)
                if (ifCoreBoxPinned[isect])
                    outerCoreBoundaryStack[isect].swapBoxesAndDims(innerCoreBoundaryStack[isect]);
            myTransect.readFromDisk(am);
        }
        else //no core stack
        {
            // Releases a stack left from before the read.
            if (ifCoreBoxesWander)
                for (i=0;i<numCoreSects;i++)
                {
                    innerCoreBoundaryStack[i].sepuku();
                    innerCoreBoundaryStack[i]=null;
                    outerCoreBoundaryStack[i].sepuku();
                    outerCoreBoundaryStack[i]=null;
                }
            ifCoreBoxPinned=null;
            ifCoreBoxesWander=false;
        }
        bndChg("readFromDisk ");
    }

    /**
        Writes outer limits, inner and outer Boundary objects.
    */
    public void writeToDisk(ArchiveMarks am) {
        // The limits are taken from the panel and the full image size before writing. readFromDisk
        // does not put them back into the fields.
        XMIN=picJPanel.XMIN;
        XMAX=ShowPicJPanel.fullWidth;
        YMIN=picJPanel.YMIN;
        YMAX=ShowPicJPanel.fullHeight;
        
        am.writeNum(XMIN,"    XMIN  <---HistogramBox");
        am.writeNum(XMAX,"    XMAX");
        am.writeNum(YMIN,"    YMIN");
        am.writeNum(YMAX,"    YMAX");
        am.writeNum(xmin,"    xmin");
        am.writeNum(xmax,"    xmax");
        am.writeNum(ymin,"    ymin");
        am.writeNum(ymax,"    ymax");

        am.writeNum(this.ifBoxIsVisible,"    ifBoxIsVisible");
        am.writeNum(this.ifInnerBoxValid,"    ifInnerBoxValid");
        am.writeNum(this.ifTransectLineVisible,"    ifTransectLineVisible");
        am.writeNum(outerBoxShape,"    outerBoxShape");
        am.writeNum(innerBoxShape,"    innerBoxShape");

        //Dump the boundaries
        innerBoundary.writeToDisk(am,"inner current boundary");
        outerBoundary.writeToDisk(am,"outer current boundary");

        // A stack is written only when it has more than one section. Otherwise the transect
        // follows the boundaries directly.
        if ((ifCoreBoxesWander)&&(innerCoreBoundaryStack!=null)&&(outerCoreBoundaryStack!=null)&&(ifCoreBoxPinned!=null)&&(numCoreSects>1))
        {
            am.writeNum(numCoreSects," = numCoreSects in a wandering core stack");
            int i;
            int npinned=0;
            for (i=0;i<numCoreSects;i++)
                if (ifCoreBoxPinned[i])
                    npinned++;
            am.writeNum(npinned," = number of pinned sections in the stack");
            String stg="core sect # of a pinned inner boundary in a stack of ";
            stg=stg+numCoreSects;
            for (i=0;i<numCoreSects;i++)
            {
                if (ifCoreBoxPinned[i])
                {
                    am.writeNum(i,stg);
                    innerCoreBoundaryStack[i].writeToDisk(am,"inner pinned core sect # "+i);
                }
            }
            stg="core sect # of a pinned outer boundary in a stack of ";
            stg=stg+numCoreSects;
            for (i=0;i<numCoreSects;i++)
            {
                if (ifCoreBoxPinned[i])
                {
                    am.writeNum(i,stg);
                    outerCoreBoundaryStack[i].writeToDisk(am,"outerPinnedCoreSect # "+i);
                }
            }
        }

        //dump transect
        myTransect.writeToDisk(am,"transectLine");
    }
    /**
        Write condensed info about both the outer and inner boxes
        (to disk when archiving a state)
    */
    public void writeCoreBoxToDisk(ArchiveMarks am)
    {
        am.writeAString(":::::::::::::::::::");
        am.writeNum(outerBoxShape,"    =outerBoxShape code (1 ==> rectangle)");
        am.writeNum(xmin,"    =xmin for outer box boundary");
        am.writeNum(xmax,"    =xmax");
        am.writeNum(ymin,"    =ymin");
        am.writeNum(ymax,"    =ymax");
        outerBoundary.writeCoreBoundaryToDisk(am," Outer box boundary");
        am.writeAString(":::::::::::::::::::");

        if (ifInnerBoxValid)
        {
            am.writeAString("*******************");
            am.writeAString("  The inner boundary is active; annulus between outer and inner boundary scored ");
            innerBoundary.writeCoreBoundaryToDisk(am," inner box boundary");
            am.writeAString("*******************");
        }
    }
    /**
        Copies my state, boundaries, core stacks and transect line into abox.
    */
    public void transferDataTo(HistogramBox abox)
    {
        abox.xmin=xmin;
        abox.xmax=xmax;
        abox.ymin=ymin;
        abox.ymax=ymax;
        abox.xnext=xnext;
        abox.ynext=ynext;
        abox.ifPastLast=ifPastLast;
        abox.ifBoxIsVisible=ifBoxIsVisible;
        abox.ifInnerBoxValid=ifInnerBoxValid;
        abox.ifTransectLineVisible=ifTransectLineVisible;
        abox.nowDefiningWhichPolygon=nowDefiningWhichPolygon;
        abox.mycolor=Color.white;
        abox.picJPanel=picJPanel;
        abox.statsJPanel=statsJPanel;

        abox.NPixInHistobox=NPixInHistobox;
        // New arrays are sized to the pixel count. If NPixInHistobox>0, xcoords and ycoords must
        // not be null.
        abox.xcoords=new int[NPixInHistobox];
        abox.ycoords=new int[NPixInHistobox];
        int j;
        for (j=0;j<NPixInHistobox;j++)
        {
            abox.xcoords[j]=xcoords[j];
            abox.ycoords[j]=ycoords[j];
        }
        abox.nextVox=nextVox;
        abox.innerBoundary=new Boundary(picJPanel,statsJPanel,this,false);
        abox.outerBoundary=new Boundary(picJPanel,statsJPanel,this,true);

        abox.myTransect=new TransectLine(picJPanel,statsJPanel,this);
        abox.outerBoxShape=outerBoxShape;
        abox.innerBoxShape=innerBoxShape;
        abox.dragVertexOfWhat=dragVertexOfWhat;
        innerBoundary.transferDataTo(abox.innerBoundary);
        outerBoundary.transferDataTo(abox.outerBoundary);
        int i;
        // abox's old stacks are released before it takes copies of these.
        if ((abox.ifCoreBoxesWander)&&(abox.innerCoreBoundaryStack!=null)
         &&(abox.outerCoreBoundaryStack!=null))
        {
            for (i=0;i<abox.numCoreSects;i++)
            {
                abox.outerCoreBoundaryStack[i].sepuku();
                abox.outerCoreBoundaryStack[i]=null;
                abox.innerCoreBoundaryStack[i].sepuku();
                abox.innerCoreBoundaryStack[i]=null;

            }
            abox.ifCoreBoxPinned=null;
            abox.ifCoreBoxesWander=false;
       }
       if ((ifCoreBoxesWander)&&(innerCoreBoundaryStack!=null)&&
           (outerCoreBoundaryStack!=null)&&(ifCoreBoxPinned!=null))
       {
           abox.numCoreSects=numCoreSects;
           abox.atSect=atSect;
           abox.ifCoreBoxPinned=new boolean[numCoreSects];
           abox.ifCoreBoxesWander=true;
           abox.innerCoreBoundaryStack=new Boundary[numCoreSects];
           abox.outerCoreBoundaryStack=new Boundary[numCoreSects];

           for (i=0;i<numCoreSects;i++)
           {
               abox.outerCoreBoundaryStack[i]=new Boundary(picJPanel,statsJPanel,this,true);

               outerCoreBoundaryStack[i].transferDataTo(abox.outerCoreBoundaryStack[i]);
               abox.innerCoreBoundaryStack[i]=new Boundary(picJPanel,statsJPanel,this,false);
               innerCoreBoundaryStack[i].transferDataTo(abox.innerCoreBoundaryStack[i]);
               abox.ifCoreBoxPinned[i]=ifCoreBoxPinned[i];
           }
           // The copy always has its end sections pinned, even if the source did not.
           abox.ifCoreBoxPinned[0]=true;
           abox.ifCoreBoxPinned[numCoreSects-1]=true;
       }
       myTransect.transferDataTo(abox.myTransect);
    }

    /**
        Constructor.
    */
    public HistogramBox(ShowPicJPanel picJPanel, Stats statsJPanel)
    {
        this.picJPanel=picJPanel;
        this.statsJPanel=statsJPanel;
        // Both maxima are clamped to the full image size by setRasterLimits.
        this.setRasterLimits( 0,2048,0,2048);

        innerBoundary=new Boundary(picJPanel,statsJPanel,this,false);
        outerBoundary=new Boundary(picJPanel,statsJPanel,this,true);
        myTransect=new TransectLine(picJPanel,statsJPanel,this);
        ifBoundaryChanged=true;
    }
    /**
        Keyboard resize method.
    */
    public void rescaleBoundary(boolean ifOuter,double enlargeRatio)
    {

        // Rescaling an invalid inner box does nothing, but the boundary is still marked as
        // changed.
        if (ifOuter)
            outerBoundary.rescale(enlargeRatio);
        else if (ifInnerBoxValid)
            innerBoundary.rescale(enlargeRatio);
        bndChg("HistogramBox.rescaleBoundary ");
    }
    /**
        Starts defining a new outer boundary polygon.
    */
    public void newOuterPolygon()
    {
        nowDefiningWhichPolygon=(2);
        outerBoundary.setupToDefineNewPolygon();
    }
    public void newTransectLine()
    {
        myTransect.setupToDefineNewTransect();
    }
    public void newInnerPolygon()
    {
        nowDefiningWhichPolygon=(1);
        innerBoundary.setupToDefineNewPolygon();
    }
    /**
        Switches the inner box on or off.
    */
    public void toggleInnerBoxValidity()
    {
        ifInnerBoxValid=!ifInnerBoxValid;
        if (ifInnerBoxValid)
        {

            talk("inner box is on");
        }
        else
        {

            talk(              "inner box off");
        }
        bndChg("HistogramBox.toggleInnerBoxValidity ");
    }

    /**
        Prepares the inner polygon (2), outer polygon (3) or transect line (7)
        for having a vertex dragged.
    */
    public void primeToDragVertex(int mouseTask)
    {
        // Mouse task 2 stands for the inner polygon, 3 for the outer polygon and 7 for the
        // transect. dragVertexOfWhat stores 1, 2 or 3, using the same 1 = inner, 2 = outer codes
        // as nowDefiningWhichPolygon.
        switch (mouseTask) {
            case 2:
                innerBoundary.primeToDragAVertex();
                dragVertexOfWhat=1;
                break;
            case 3:
                outerBoundary.primeToDragAVertex();
                dragVertexOfWhat=2;
                break;
            case 7:
                myTransect.primeToDragAVertex();
                dragVertexOfWhat=3;
                break;
            default:
                break;
        }
    }
    public void moveVertex(int x,int y,int doWhat)
    {
        if (doWhat==MOUSE_DRAGS_POLYGON_VERTEX)
        {
            if (dragVertexOfWhat==2)
                outerBoundary.moveVertex(x,y);
            else if ((ifInnerBoxValid)&&(dragVertexOfWhat==1))
                innerBoundary.moveVertex(x,y);
        }
        if (doWhat==MOUSE_DRAGS_TRANSECT_VERTEX)
        {
            myTransect.moveVertex(x,y);

        }
    }
    /**
        Gives the outer or inner box a new shape.
    */
    public void reshapeBox(boolean ifOuter,int boxShape)
    {
        if (ifOuter)
            outerBoundary.reshapeBox(boxShape);
        else
            innerBoundary.reshapeBox(boxShape);
        bndChg("HistogramBox.reshapeBox ");
    }
    /**
        Key method for changing the defaults from Stats
    */
    public void setParams(int width,int blur,double pixPerMic)
    {
        // pixPerMic is never passed on below 4.0.
        if (pixPerMic<4.0)
        {
            talk("*********histogramBox.setParams  warning!!! pixelsPerMicrometer= "+pixPerMic);
            pixPerMic=4.0; //avoids an absurd value.
        }
        myTransect.setParams(width,blur,pixPerMic);
    }
    /**
    Passes a mouse click, rounded to pixel coordinates, to the polygon or
    transect line being defined.
    Returns the result of that, or false if nothing is being defined.
    */
    public boolean nextVertexOfPolygon(double[]mouseLoc,int doWhat)
    {
        if (doWhat==MOUSE_CLICKS_DEFINE_POLYGON)
        {
            // Adding .499 before truncating sends exact halves down: 3.5 gives 3, 3.501 gives 4.
            // Negative values truncate toward zero, so -0.7 gives 0.
            int x=(int)(mouseLoc[0]+.499);
            int y=(int)(mouseLoc[1]+.499);

            if (nowDefiningWhichPolygon==1)
                return (innerBoundary.nextVertexOfPolygon(x,y));
            if (nowDefiningWhichPolygon==2)
                return (outerBoundary.nextVertexOfPolygon(x,y));
        }
        if (doWhat==MOUSE_CLICKS_DEFINE_TRANSECT)
        {
            int x=(int)(mouseLoc[0]+.499);
            int y=(int)(mouseLoc[1]+.499);
            return (myTransect.nextVertexOfTransect(x,y));
        }
        return false;
    }
    public long getNvox()
    {
        return NPixInHistobox;
    }
    /**
        Set the raster limits, always within the limits of the
        full image.
    */
    public void setRasterLimits(int minx,int maxx,int miny,int maxy)
    {
        // Each limit is clamped on one side only. A minimum above the image size is not checked.
        XMIN=(minx<0)?0:minx;
        XMAX=(maxx>ShowPicJPanel.fullWidth)?ShowPicJPanel.fullWidth:maxx;
        YMIN=(miny<0)?0:miny;
        YMAX=(maxy>ShowPicJPanel.fullHeight)?ShowPicJPanel.fullHeight:maxy;
    }
    /**
        resetVoxCycle() and voxCycle() step through the list of pixel
        coordinates built by resetVoxPointers().
    */
    public void resetVoxCycle()
    {
        nextVox=0;
    }
    /**
        Returns with next xy in the list, if there is a next one.
    */
    public boolean voxCycle(int[]xy)
    {
        // xy needs at least two elements.
        if (nextVox>=NPixInHistobox)
            return false;
        xy[0]=xcoords[nextVox];
        xy[1]=ycoords[nextVox];
        nextVox++;
        return true;
    }
    /**
    Rebuilds the list of pixel coordinates inside the outer boundary and
    outside the inner boundary (if valid), unless the boundaries have not
    changed since the last call.
    Returns the number of pixels in the list.
    */
    public int resetVoxPointers()
    {
        // Nothing is rebuilt if no boundary changed since the last call. The old count is
        // returned, and the read position is not reset.
        if (!ifBoundaryChanged)
        {
            talk("bypassing resetVoxPointers()");
            return NPixInHistobox;

        }
        int[]xy=new int[2];
                ifPastLast=false;
                talk("resetVoxPointers()");
                int[]xybounds=outerBoundary.getBounds();
                //default is to use the outer box.
                if (ifInnerBoxValid) //say we have an inner box inside of the outer box.
                {
                    int[]xyinbounds=innerBoundary.getBounds();
                    // Bounds are ordered xmin, ymin, xmax, ymax. The scan covers the union of the
                    // outer and inner rectangles.
                    if (xybounds[0]>xyinbounds[0]) xybounds[0]=xyinbounds[0];
                    if (xybounds[1]>xyinbounds[1]) xybounds[1]=xyinbounds[1];
                    if (xybounds[2]<xyinbounds[2]) xybounds[2]=xyinbounds[2];
                    if (xybounds[3]<xyinbounds[3]) xybounds[3]=xyinbounds[3];
                }
                xmin=xybounds[0];   if (xmin<XMIN) xmin=XMIN;
                // The maxima are clipped to XMAX and YMAX; the scan stops before them, so it stays
                // inside the raster and still reaches its last column and row.
                xmax=xybounds[2];   if (xmax>XMAX)xmax=XMAX;
                ymin=xybounds[1];   if (ymin<YMIN) ymin=YMIN;
                ymax=xybounds[3];   if (ymax>YMAX)ymax=YMAX;
        // When makingHistograms is false, the previous list and count are kept, but the area text
        // is still updated from them.
        if (makingHistograms)
        {
            // Starts one pixel before xmin, because nextVoxPointer() increments before testing.
            xnext=xmin-1;
            ynext=ymin;

            // The bounding rectangle area is an upper limit for the array size. For x 10..19 and y
            // 0..4 that is 10*5=50. The count is then reset and rebuilt from the accepted pixels.
            NPixInHistobox=(1+xmax-xmin)*(1+ymax-ymin);
            xcoords=new int[NPixInHistobox];
            ycoords=new int[NPixInHistobox];
            NPixInHistobox=0;
            while (nextVoxPointer(xy))
            {
                xcoords[NPixInHistobox]=xy[0];
                ycoords[NPixInHistobox]=xy[1];
                NPixInHistobox++;
            }
        }
        resetVoxCycle();
        statsJPanel.areaPixels.setText(NPixInHistobox+"");
        myTransect.rescale(1.0);
        statsJPanel.transectPixels.setText(myTransect.transectLength+"");

        // Cleared only after the list and the Stats text are up to date.
        ifBoundaryChanged=false;
        return (NPixInHistobox);
    }
    /**
        This only should be called by resetVoxPointers()
        @param nextCoords 2 element array where the x,y of the next valid pixel are reported
        @return false once past the last pixel
    */
    public boolean nextVoxPointer(int[]nextCoords)
    {
        if (ifPastLast) return false;
        boolean isVoxelValid=false;
        while (!isVoxelValid)
        {
            if (++xnext>=xmax) //note, can never be (xnext==xmax)
            {
                xnext=xmin;
                // The row ymax is never visited, just as the column xmax is not. With ymin==ymax
                // the list is empty.
                if (++ynext<ymax)
                {
                }
                else
                {
                    ifPastLast=true;
                    return false;
                }
            }
            // A pixel counts when it is inside the outer boundary and, if the inner box is valid,
            // outside the inner one. This scores the annulus.
            isVoxelValid=( outerBoundary.isInBoundary(xnext,ynext)
                          &&
                          !(ifInnerBoxValid&&(innerBoundary.isInBoundary(xnext,ynext))));
        }
        nextCoords[0]=xnext;
        nextCoords[1]=ynext;
        return true;
    }
    /**
        Drawing the boundaries.
    */
    public void draw(java.awt.Graphics g,int xorg,int yorg)
    {
        // The transect is drawn even when the box is hidden.
        if (ifTransectLineVisible)
            myTransect.draw(g,xorg,yorg);
        if (!ifBoxIsVisible)
            return;
        outerBoundary.draw(g,xorg,yorg);
        if (ifInnerBoxValid)
            innerBoundary.draw(g,xorg,yorg);
    }
    /**
        Helper fcn for Debugging.
    */
    private void solidFill(java.awt.Graphics g)
    {
        g.setColor(Color.blue);
        int[]xy=new int[3];
        int skip=10,xto,yto;
        talk("solidFill");
        resetVoxCycle();
        // The first pixel is skipped, and an empty list draws nothing.
        if (!voxCycle(xy)) return;
        while (voxCycle(xy))
        {
            // skip counts down from 10, so every eleventh pixel is drawn.
            if (--skip<0)
            {
                xto=xy[0];
                yto=xy[1];
                g.drawLine(xto,yto,xto,yto);
                skip=10;
            }
        }
    }

    static void talk(String stg)
    {
        System.out.println(stg);
    }
}
