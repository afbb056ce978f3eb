package cyvitix;

/**

<pre>

Here we define the the point spread function,
i.e., the probability that a point source of light emits a photon into
a particular place. It is a function centered at roughly zero
(the origin of the coord system).

Examples:
(1) When light comes from a point source, it fans out in 3D to the top
and bottom focii and does this as a function of theta, the angle relative
to the symmetry axis of the cone. If there is a dividing line between
a dimly lighted region and a brighter one, it is along lines of constant
theta. IT IS VERY APPROXIMATE!!! OK, but very approximate.

(2) In the top focal stack, remember that all points have a light glow
from the full stack below (partly because of its own dark dyes)
and this is the same as the bottom stack seen through the top stack.

</pre>
*/

class DeconvolverPSF
 {
    /**
     * Indexed [profile][radial point] and copied from the constructor argument.
     */
    double radProfile[][];
   int nradpts = 10; // number of radial points in the profile
    int numProfiles = 2; // number of profiles
    int beadSect = 0; // bead section number in the profile
    double dxyorig; // micrometer
    double dzorig; // micrometer

    /**
     * For each section, numPtsIn*Sects[iz] equals the length of that section's delx, dely and glow
     * arrays.
     */
    int  numXYZpoints=0; // number of point locations in 3D that glow by some number
    int    nSectsUp=0;
    int    nSectsDown=0;
    int    delxZup[][]; // variations in x from the dip (center line)
    int    delyZup[][]; // variations in y from the dip (center line)
    double glowZup[][]; // glow strength that the PSF puts at (delx,dely,delz) from the beads dip in space
    int    numPtsInUpSects[]; // number of glowing pixels in up section iz
    int    delxZdown[][]; // variations in x from the dip (center line)
    int    delyZdown[][]; // variations in y from the dip (center line)
    double glowZdown[][]; // glow strength that the PSF puts at (delx,dely,delz) from the beads dip in space

    int    numPtsInDownSects[]; // number of glowing pixels in down section iz
    double dxy,dz;
    int    minx=0,maxx=0,miny=0,maxy=0;
    int sectionPicDimension = 1;
    private boolean ifConesUpsideDown=false;

    public boolean ifUsingConesUpsideDown()
     {
        return ifConesUpsideDown;
     }



       /**
        * Deep copy: every per-section array is cloned, so the PSFdata shares no arrays with this
        * object. radProfile and the flip state are not copied.
        */
       public PSFdata copyData()
       {
           PSFdata thedata = new PSFdata();
           thedata.nradpts=nradpts;
           thedata.numProfiles=numProfiles;
           thedata.beadSect=beadSect;
           thedata.dxyorig = dxyorig;
           thedata.dzorig=dzorig;
           thedata.numXYZpoints=numXYZpoints;
           thedata.nSectsUp=nSectsUp;
          thedata.nSectsDown=nSectsDown;
          thedata.dxy=dxy;
          thedata.dz=dz;
          thedata.minx=minx;
          thedata.maxx=maxx;
          thedata.miny=miny;
          thedata.maxy=maxy;
          thedata.sectionPicDimension=sectionPicDimension;
          thedata.delxZup = new int[nSectsUp][];
          thedata.delyZup = new int[nSectsUp][];
          thedata.glowZup = new double[nSectsUp][];
          thedata.numPtsInUpSects=cloneArray(numPtsInUpSects);
       for (int k=0;k<nSectsUp;k++)
          {
           thedata.delxZup[k] = cloneArray(delxZup[k]);
           thedata.delyZup[k] = cloneArray(delyZup[k]);
           thedata.glowZup[k] = cloneArray(glowZup[k]);
          }
          thedata.delxZdown = new int[nSectsDown][];
          thedata.delyZdown = new int[nSectsDown][];
          thedata.glowZdown = new double[nSectsDown][];
          thedata.numPtsInDownSects=cloneArray(numPtsInDownSects);
          for (int k=0;k<nSectsDown;k++)
             {
               thedata.delxZdown[k] = cloneArray(delxZdown[k]);
               thedata.delyZdown[k] = cloneArray(delyZdown[k]);
               thedata.glowZdown[k] = cloneArray(glowZdown[k]);
             }

           return(thedata);

       }

    private int[] cloneArray(int[] aray)
     {
        int len = aray.length;
        int retn[] = new int[len];
        for (int i=0;i<len;i++)
          retn[i]=aray[i];
        return(retn);
     }

     private double[] cloneArray(double[] aray)
     {
        int len = aray.length;
        double retn[] = new double[len];
        for (int i=0;i<len;i++)
          retn[i]=aray[i];
        return(retn);
     }



     /**
      Flip the cones and return ifConesUpsideDown as it's new value.
      The values of ifConesUpsideDown always alternates between
      true and false as this is called.
     */
    public synchronized boolean flipPSFCones()
              {
            // All up and down arrays and counts swap together so each section stays consistent.
            // minx..maxy already cover both sets, so they are left unchanged.
            int temp;
            temp= nSectsUp;
           nSectsUp= nSectsDown;
          nSectsDown = temp;
        int[][] itemp = delxZup;
         delxZup= delxZdown;
         delxZdown= itemp;
         itemp = delyZup;
         delyZup= delyZdown;
         delyZdown = itemp;
         double[][] dtemps = glowZup;
         glowZup = glowZdown;
         glowZdown = dtemps;
         int [] itemps = numPtsInUpSects;
         numPtsInUpSects = numPtsInDownSects;
         numPtsInDownSects = itemps;
         ifConesUpsideDown = !ifConesUpsideDown;
         talk("ifConesUpsideDown = "+ifConesUpsideDown+", nsectsUp = "+nSectsUp+", nsectsDown = "+nSectsDown);
         int numgoodpts = 0;
         for (int i=0; i <  nSectsUp;i++)
           numgoodpts+= numPtsInUpSects[i];
         talk("there are "+numgoodpts+" glowing points above the bead");
         numgoodpts = 0;
         for (int i=0; i <  nSectsDown;i++)
           numgoodpts+= numPtsInDownSects[i];
         talk("and there are "+numgoodpts+" glowing points below the bead");
            return(ifConesUpsideDown);
              }

    /**
       This returns a byte array for a image showing the point source locations
       projected onto a xy plane. The array returned has nrows rows and ncols columns.
       It is read row by row. So rasterAt(x,y) =rasterAt[y*ncols+x].
     <p>
     The DPSF is drawn to fit in a small "stamp" to avoid crowding so much.
     The "stamps" are defined be dividing the width "ncols" into 10 parts and
     the height "nrows" into 10 parts.
     */
    public byte[] getBlursRaster(int ncols, int nrows)
    {
      // Each stamp is a tenth of the raster per side, e.g. 200x100 gives 20x10 stamps. When a side
      // is not a multiple of 10, the leftover edge stays zero. Up stamps fill down each column
      // starting top left. nSectsUp plus nSectsDown is expected to be at most 100 so the two fills
      // do not meet.
      int stampWidth = ncols/10;
      int stampHeight = nrows/10;

      int npix= ncols*nrows;
      byte blurras[] = new byte[npix];
      int row,col;
      for (  row=0;row<nrows;row++)
       for ( col=0;col<ncols;col++)
             blurras[row*ncols+col]=0;

      byte onestamp[];
      int xorg,yorg,tmp,stamprow=0,stampcol=0;
      for (int iz = nSectsUp;iz>0;--iz)
        {  onestamp = stampAtSomeZ(iz-1,stampWidth,stampHeight);
           xorg=stampcol*stampWidth;
           yorg=stamprow*stampHeight;
           for (int i=0;i<stampHeight;i++)
             for (int j=0;j<stampWidth;j++)
                 {  int x = xorg+j;
                    int y = yorg+i;
                    blurras[y*ncols+x] = onestamp[i*stampWidth+j];
                 }
         tmp=stamprow+1;
             if (tmp>9)
                {tmp=0; stampcol++;}
             stamprow=tmp;
        }


        // the down stamps fill in backwards from the last stamp
        stamprow=9;
        stampcol=9;
      for (int iz = nSectsDown;iz>0;--iz)
        {  onestamp = stampAtSomeZ(1-iz,stampWidth,stampHeight);
           xorg=stampcol*stampWidth;
           yorg=stamprow*stampHeight;
           for (int i=0;i<stampHeight;i++)
             for (int j=0;j<stampWidth;j++)
                 {  int x = xorg+j;
                    int y = yorg+i;
                    blurras[y*ncols+x] = onestamp[i*stampWidth+j];
                 }
         tmp=stamprow-1;
             if (tmp<0)
                {tmp=9; stampcol--;}
             stamprow=tmp;
        }

        // Counts nonzero pixels for the log only.
        int x=0;
        for (int i=0;i<npix;i++)
          if (blurras[i] !=0 ) x++;
        talk("This DPSF has "+x+" glowing points in it.");

    return(blurras);

    }



    public DeconvolverPSF(double[][] radProf,
    int nradpts, // number of radial points in the profile
    int numProfiles, // number of profiles
    int beadSect, // bead section number in the profile
    double dxyorig, // micrometer
    double dzorig, // micrometer
    double dxy,
    double dz)
    {
     this.nradpts=nradpts;
     this.numProfiles=numProfiles;
     this.beadSect=beadSect;
     this.dzorig=dzorig;
     this.dxyorig = dxyorig;
     // make a local copy of the profile
     radProfile = new double[numProfiles][nradpts];
     for (int i=0;i<numProfiles;i++)
        for (int j=0;j<nradpts;j++)
         radProfile[i][j]=radProf[i][j];
     fillRasters(dxy, dz);


     }

/**
 * Draws lines of shade 80 on the same stamp boundaries as getBlursRaster. ncols and nrows must
 * each be at least 10, or the step is zero and the loop never ends.
 */
public byte[] getGridRaster(int ncols, int nrows)
{
      int stampWidth = ncols/10;
      int stampHeight = nrows/10;

byte gridshade = (byte) 80;

      int npix= ncols*nrows;
      byte gridras[] = new byte[npix];
      int row,col;
      for (  row=0;row<nrows;row++)
       for ( col=0;col<ncols;col++)
             gridras[row*ncols+col]=0;
       for (  row=0;row<nrows;row+=stampHeight)
       for ( col=0;col<ncols;col++)
             gridras[row*ncols+col]= gridshade;
       for (  col=0;col<ncols;col+=stampWidth)
       for ( row=0;row<nrows;row++)
             gridras[row*ncols+col]= gridshade;

return(gridras);
}



/**
 * iz >= 0 selects up section iz; negative iz selects down section -iz. Points are offset from the
 * stamp centre, and those that fall outside are dropped.
 */
public byte[] stampAtSomeZ(int iz, int nc, int nr)
     {
      int    npts;
      int    delx[], dely[];
      byte[] retn;
      int    npix = nc*nr;

      int x0,y0,row,col;
      x0=nc/2;
      y0 = nr/2;
      retn = new byte[npix];
      for (row=0;row<nr;row++)
       for (col=0;col<nc;col++)
          retn[row*nc+col]=(byte) 0;

      double[] glow;

      {
       if (iz >= 0)
        {  glow = glowZup[iz];
           npts = numPtsInUpSects[iz];
           delx = delxZup[iz];
           dely = delyZup[iz];
        }
       else
        { iz = -iz;
          glow = glowZdown[iz];
          npts = numPtsInDownSects[iz];
          delx = delxZdown[iz];
          dely = delyZdown[iz];
        }
      }

      for  (int i=0;i<npts;i++)
           {  row = dely[i]+y0;
              col = delx[i]+x0;
              if (row >=0 && row<nr && col>=0 && col < nc)
               retn[row*nc+col]=(byte) (int) (glow[i]+0.49);
           }


return(retn);


      }


public int fillRasters(double dxy, double dz)
   {
    this.dz=dz;
    this.dxy = dxy;

    int ir,ix,iy,npt,ntot,npts;
    int maxirad=0;
    double glow;
    int tempdely[], tempdelx[],tempdelsect[];
    double tempGlow[];
    int ntempts=10000;
       minx=0; maxx=0;miny=0;maxy=0;
       int iz,i;
       numXYZpoints=0;


       // Example: numProfiles 10, beadSect 4, dzorig 0.5, dz 0.25 gives 1+12 = 13 up sections, and
       // by the same rule 1+8 = 9 down.
       nSectsUp=1+(int) ((double) (numProfiles-beadSect)*dzorig/dz);
    delxZup = new int[nSectsUp][]; // variations in x from the dip (center line)
    delyZup = new int[nSectsUp][]; // variations in y from the dip (center line)
    glowZup = new double[nSectsUp][]; // glow strength that the PSF puts at (delx,dely,delz) from the beads dip in space
    numPtsInUpSects = new int[nSectsUp]; // number of glowing pixels in up section sz


    nSectsDown=1+(int) ((double) (beadSect)*dzorig/dz);
    delxZdown = new int[nSectsDown][]; // variations in x from the dip (center line)
    delyZdown = new int[nSectsDown][]; // variations in y from the dip (center line)
    glowZdown = new double[nSectsDown][]; // glow strength that the PSF puts at (delx,dely,delz) from the beads dip in space
    numPtsInDownSects = new int[nSectsDown]; // number of glowing pixels in down section sz
    talk("Reload rasters in PointSpreadFunction object. nSectsUp="+nSectsUp);
    talk("nSectsDown = "+nSectsDown+", voxel width, dxy = "+dxy+" um, voxel depth, dz = "+dz+" um");


   // determine what the xyradius of the blur will be when replicated on
   // the better grid

    for (i=0;i<numProfiles;i++)
     for (ir=0;ir<nradpts;ir++)
      { if (radProfile[i][ir]>0.0)
             { if (maxirad<ir) maxirad=ir;
             }
      }
    // Converts the last nonzero profile index to new voxels, e.g. index 6, dxyorig 0.2, dxy 0.1
    // gives 12.
    maxirad= (int) ((double) maxirad*dxyorig/dxy);
    talk("    this means the glow spreads "+maxirad+" voxels from the source for this dxy = "+dxy+" stack");
    // The scan covers (2*maxirad+1)^2 points, which never exceeds 4*(1+maxirad)^2, so one section
    // cannot overflow these buffers.
    ntempts=10+4*(1+maxirad)*(1+maxirad);
    tempdelx = new int[ntempts];
    tempdely = new int[ntempts];
    tempdelsect = new int[ntempts];
    tempGlow = new double[ntempts];


       ntot=0;

      for ( iz=0;iz<nSectsUp;iz++)
          {
           // sections above the bead
            npt=0;
             for ( ix=-maxirad;ix<=maxirad;ix++)
               for (iy=-maxirad;iy<=maxirad;iy++)
                 { if ((glow=theGlowAt(ix,iy,iz))>0.0)
                        {
                              tempdelx[npt]=ix;
                              tempdely[npt]=iy;
                              tempGlow[npt]=glow;

                          // track the x,y bounds
                              if (ix< minx) minx=ix;
                              if (ix>maxx) maxx=ix;
                              if (iy< miny) miny =iy;
                              if (iy>maxy) maxy=iy;



                          npt++;
                        }
                 }
          npts = npt;


          // Trimmed to the exact count; a section with no glow gets zero-length arrays.
          delxZup[iz] = new int[npts];
          delyZup[iz] = new int[npts];
          glowZup[iz] = new double[npts];
          numPtsInUpSects[iz] = npts;
          numXYZpoints+=npts;

          talk("There are "+npts+" points in up section "+iz);
          ntot+=npts;
          for (i=0;i<npts;i++)
                {
                     delxZup[iz][i]=tempdelx[i];
                     delyZup[iz][i]=tempdely[i];
                     glowZup[iz][i]=tempGlow[i];

                }
          }

        talk("There are "+ntot+" glowing points in the UP sections. Now load the down sections...");
        ntot=0;
      for ( iz=0;iz<nSectsDown;iz++)
          {
           // sections below the bead
            npt=0;
             for ( ix=-maxirad;ix<=maxirad;ix++)
               for (iy=-maxirad;iy<=maxirad;iy++)
                 { if ((glow=theGlowAt(ix,iy,-iz))>0.0)
                        {
                              tempdelx[npt]=ix;
                              tempdely[npt]=iy;
                              tempGlow[npt]=glow;
                          // track the x,y bounds
                              if (ix< minx) minx=ix;
                              if (ix>maxx) maxx=ix;
                              if (iy< miny) miny =iy;
                              if (iy>maxy) maxy=iy;

                          npt++;
                        }
                 }

          npts = npt;
          delxZdown[iz] = new int[npts];
          delyZdown[iz] = new int[npts];
          glowZdown[iz] = new double[npts];
          numPtsInDownSects[iz] = npts;
          numXYZpoints+=npts;

          talk("There are "+npts+" points in down section "+iz);
          ntot+=npts;
          for (i=0;i<npts;i++)
                {
                     delxZdown[iz][i]=tempdelx[i];
                     delyZdown[iz][i]=tempdely[i];
                     glowZdown[iz][i]=tempGlow[i];
                }
          }

           // The larger of the x and y extents, e.g. minx -5 and maxx 5 give 11.
           sectionPicDimension=(maxx-minx+1);
           if (sectionPicDimension < maxy-miny+1)
                sectionPicDimension = maxy-miny+1;
           talk("There are "+ntot+" glowing points in the DOWN sections. Now load the down sections...");
            talk("There are "+numXYZpoints+" points that glow in the DeconvolverPSF");
          talk("A sectionPic's height and width is "+sectionPicDimension);

           return(numXYZpoints);
   }

   /**
    * Bilinear interpolation over radius and height in radProfile. Returns -1 when any needed
    * sample is off the table.
    */
   double theGlowAt(int ix,int iy,int iz)
   {
          double xinc,yinc,xyrad,pradavg=0;
          double   zinc; // height above the bead, in micrometers
          int        izs; // lower profile section to interpolate from
          double   izspwt; // how much to weight the next radial profile
          double   izswt; // how much to weight lower number of dz rad profile
          int       ir,irp,izsp;
          double irpwt;
          double irwt;

          xinc=(double) ix*dxy;
          yinc=(double) iy*dxy;
          xyrad= Math.sqrt(xinc*xinc+yinc*yinc);
           zinc = (double) iz*dz;
           // Above the bead: for beadSect 4, zinc 0.3, dzorig 0.2, this gives izs 5 with weight
           // 0.5 on profile 6.
           if (zinc>=0) { izs= (int) ((double) beadSect+zinc/dzorig);
                          izspwt=zinc/dzorig-(int) (zinc/dzorig); }
           else { izs= (int) ((double) beadSect+zinc/dzorig);
                          izspwt=beadSect+zinc/dzorig-izs; }
           izswt=1.0-izspwt;
           izsp=izs+1;

          // For xyrad 0.25 and dxyorig 0.1, ir is 2 with weight 0.5 on sample 3.
          ir= (int) (xyrad/dxyorig);

          irp = ir+1;
                 irpwt = xyrad/dxyorig-ir;
                   irwt=1.0-irpwt;
          // Requires irp below nradpts, so a radius at or beyond the last sample gives -1.
          if (irp<nradpts && izs>=0 && izsp<numProfiles && irp<nradpts && ir >= 0)
             { double izradavg = irwt*radProfile[izs][ir]+irpwt*radProfile[izs][irp];
               double izpradavg = irwt*radProfile[izsp][ir]+irpwt*radProfile[izsp][irp];
               pradavg =izswt*izradavg+izspwt*izpradavg;
               return(pradavg);
             }
          else { return(-1); }
   }

    static void talk(String stg)
    { System.out.println(stg); }

}
