/*
 * Erases small isolated patches of on pixels, those above 127, from a short raster. A grain of 1
 * or less takes a direct path that clears only lone pixels; otherwise the raster is scanned row by
 * row, a SwarmOfPoints is built at each on pixel found and linked into a chain, and the chain is
 * then walked to erase the swarms whose getLocations() is at most the grain from a work raster
 * before it is copied to the output.
 */
package cyvitix;

class UndustFltr{

  SegmenterNode nd=null;

//=============================================================

  public UndustFltr(SegmenterNode nd){
    this.nd=nd;
  }

//=============================================================

  public boolean eraseSingleDots(short[] inras, int NCOLS, int NROWS,
                                             short[] outras){
    // Only interior pixels are tested; border rows and columns are copied unchanged. Tests read
    // inras alone, so a pixel above 127 whose eight neighbours are all below 128 is zeroed
    // whatever was cleared before it.
    for(int i=0; i<NROWS; i++) for(int j=0; j<NCOLS; j++){
      int loc=i*NCOLS + j;
      outras[loc]=inras[loc];
      if(inras[loc]>127 && i>0 && j>0
         && i<NROWS-1 && j<NCOLS-1
         && inras[loc-1]<128
         && inras[loc+1]<128
         && inras[loc-NCOLS]<128
         && inras[loc+NCOLS]<128
         && inras[loc-NCOLS-1]<128
         && inras[loc-NCOLS+1]<128
         && inras[loc+NCOLS-1]<128
         && inras[loc+NCOLS+1]<128){
        outras[loc]=0;
      }
    }
    return true;
  }


//=================================================================
  public void tellWhatYouDo(){
    SegmenterNode.talk("");
    SegmenterNode.talk("The undust filter removes isolated small bits. It has one parameter,");
    SegmenterNode.talk("grain.  An isolated patch of pixels which are on and which fits inside a");
    SegmenterNode.talk("circle whose diameter = grain is erased (set to zero values).");
  }


//=================================================================
  public boolean doit(short[] redin, int NCOLS, int NROWS, 
                                int dustdia, short[] trueoutras){
    SegmenterNode.talk("UndustFltr with dustdia=".concat(dustdia+""));    //   grain
    if(dustdia<=1){
      return eraseSingleDots(redin, NCOLS, NROWS, trueoutras);
    }
    int atx=0, aty=0;
    SwarmOfPoints firstSwarm=null;
    SwarmOfPoints lastSwarm=null;
    SwarmOfPoints aswarm=null, bswarm=null;
    int npix=NCOLS*NROWS;
    short[] red=new short[npix];
    short[] outras=new short[npix];
    int numSinglets=0;

    // The swarms work on this copy, so this method only reads the raster handed in; results reach
    // trueoutras only at the end.
    for(int i=0; i < npix; i++)red[i]=redin[i];
    for(aty=0; aty < NROWS; aty++){
      for(; atx < NCOLS; atx++){
        // israspixelon takes the row first, then the column.
        if(israspixelon(aty, atx, red, NCOLS, NROWS)) {
          aswarm=new SwarmOfPoints(red, NCOLS, NROWS, atx, aty, outras);
          aswarm.collectConnectedSwarm();
          if(firstSwarm==null){
            firstSwarm=aswarm;
            lastSwarm=aswarm;
          }
          else{
            lastSwarm.nextSwarm=aswarm;
            lastSwarm=aswarm;
          }
        }
      }
      // The column counter is reset here because the inner loop has no initialiser.
      atx=0;
    }          //                                                      for aty for atx

    for(int i=0; i < npix; i++)red[i]=outras[i];
    aswarm=firstSwarm;
    while(aswarm!=null){
      // A swarm whose getLocations() is at most dustdia is erased from outras; either call returns
      // the next swarm to visit, and the walk ends when one returns null.
      if(aswarm.getLocations() <= dustdia){
        if(aswarm.numPoints==1){
          numSinglets--;
        }
        aswarm=aswarm.vacateAndDissolve(outras);
      }
      else{
        aswarm=aswarm.dissolve();    //  just really garbage-collects it, gently
      }
    }          //                         over all swarms

    for(int i=0; i < npix; i++) trueoutras[i]=outras[i];

    return true;
  }

//=================================================================
  private boolean israspixelon(int y, int x, short[] ras,
                                          int NCOLS, int NROWS){
    // Coordinates off the raster count as off, so callers may probe past the edges.
    if(x<0 || x>=NCOLS) return false;
    if(y<0 || y>=NROWS) return false;
    if(ras[y*NCOLS + x]>127){
      return true;
    }
    else{
      return false;
    }
  }

}
