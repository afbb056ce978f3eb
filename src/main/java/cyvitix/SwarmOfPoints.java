/*
 * Gathers an 8-connected blob of pixels whose value is at least 127 into a linked list of
 * SwarmPoint nodes. Each pixel moves from ras1 into ras2 as it is found, so ras1 is used up as the
 * blob grows. The constructor seeds the list with one point, collectConnectedSwarm grows it, and
 * getLocations sums up its bounds, mean and diameter. One of the dissolve methods then releases
 * the list and returns nextSwarm, so a chain of swarms can be walked.
 */
package cyvitix;

//NB MUST have declared ANY migrateAndDissolve or vacateAndDissolve
//places NONNULL
class SwarmOfPoints {
 int ncols;
 int nrows;
 SwarmPoint firstPoint; //start of point path - used for migration
 SwarmPoint lastPoint;  //munch point - for adding new points
 short [] ras1;
 short [] ras2;
 SwarmOfPoints nextSwarm = null;
 int [][] locations;
 int diameter = 0;
 int numPoints = 0;

public SwarmOfPoints(short [] originalRaster, int ncols, int nrows, int xison, int yison, short [] tempRaster) {
  this.ncols = ncols;
  this.nrows = nrows;
  ras1 = originalRaster;
  ras2 = tempRaster;
  firstPoint = new SwarmPoint(xison, yison, 0, this);
  firstPoint.neighborPoint = null;
  lastPoint  = firstPoint;
  // Zeroing the seed pixel in ras1 here keeps later neighbor searches from finding it again.
  firstPoint.migrate(ras1, ras2);
  numPoints = 1;
  locations = new int[3][4];
  locations[0][2] = 0; //ave value
  locations[1][2] = 0;
  locations[2][2] = 0;
 }

/**
 * The list also serves as a queue: apoint walks forward while new points are appended at
 * lastPoint. Each new point is migrated at once, so ras1 no longer shows it and no pixel is added
 * twice. The loop ends when apoint passes the last point.
 */
public void collectConnectedSwarm () { //dont altr5 first point
  SwarmPoint apoint = firstPoint;
  SwarmPoint bpoint;
  while (apoint != null) {
    while (( bpoint = apoint.locateNeighbor(ras1)) != null) {
      numPoints++;
      lastPoint.neighborPoint = bpoint; //munch
      bpoint.migrate(ras1,ras2);
      lastPoint = bpoint;
    }
    apoint = apoint.neighborPoint;
  }
}

public int getLocations () {
  locations[0][0] = firstPoint.x; 
  locations[0][1] = firstPoint.x;  
  locations[1][0]   = firstPoint.y;
  locations[1][1]   = firstPoint.y;
  locations[2][0]   = firstPoint.z;
  locations[2][1]   = firstPoint.z;
  locations[0][2]   = firstPoint.x; //ave 0 etc
  locations[1][2]   = firstPoint.y;
  locations[2][2]   = firstPoint.z;
  int npts = 1;
  SwarmPoint apoint = firstPoint;
  while ((apoint = apoint.neighborPoint) != null) {
    if (apoint.x < locations[0][0])   locations[0][0] = apoint.x;
    if (apoint.x > locations[0][1])   locations[0][1] = apoint.x;
    if (apoint.y < locations[1][0])   locations[1][0] = apoint.y;
    if (apoint.y > locations[1][1])   locations[1][1] = apoint.y;
    if (apoint.z < locations[2][0])   locations[2][0] = apoint.z;
    if (apoint.z > locations[2][1])   locations[2][1] = apoint.z;
    npts++;
    locations[0][2] += apoint.x;
    locations[1][2] += apoint.y;
    locations[2][2] += apoint.z;
  }
  numPoints = npts;
  diameter = 0;
  for (int i=0; i<3; i++) {
    // Adding .499 before truncating rounds the mean, with exact halves going down: x values 2 and
    // 5 give 3.5, then 3.999, so 3.
    locations[i][2] = (int) (.499 + ((double) locations[i][2])/npts);
    if ((locations[i][3] = locations[i][1] - locations[i][0]) > diameter)
       diameter = locations[i][3];
  }
  return diameter;
}

public SwarmOfPoints migrateAndDissolve (short [] fromras, short [] toras) {
 SwarmPoint apoint = firstPoint;
 SwarmPoint bpoint;
 while (apoint != null) {
  apoint.migrate(fromras, toras);
  // The next link is read before sepuku clears it.
  apoint = (bpoint = apoint).neighborPoint;
  bpoint.sepuku();
 }
 ras2 = null;
 firstPoint = null;
 lastPoint = null;
 ras1 = null;
 ras2 = null;
 return nextSwarm;
}

public SwarmOfPoints vacateAndDissolve (short [] fromras) {
 SwarmPoint apoint = firstPoint;
 SwarmPoint bpoint;
 while (apoint != null) {
  apoint.vacate(fromras);
  apoint = (bpoint = apoint).neighborPoint;
  bpoint.sepuku();
 }
 ras2 = null;
 ras1 = null;
 firstPoint = null;
 lastPoint = null;
 return nextSwarm;
}

public SwarmOfPoints dissolve () {
 SwarmPoint apoint = firstPoint;
 SwarmPoint bpoint;
 while (apoint != null) {
  apoint = (bpoint = apoint).neighborPoint;
  bpoint.sepuku();
 }
 ras1 = null;
 ras2 = null;
 firstPoint = null;
 lastPoint = null;
 return nextSwarm;
}
  public void sepuku () {
   firstPoint = null;
   lastPoint  = null;
   ras1 = null;
   ras2 = null;
   nextSwarm = null;
  }
}//end of SwarmOfPoints class
