package cyvitix;

//NB MAX neighborpts = 3*3-1; x0 is in upper left
class SwarmPoint  {
 int x;
 int y;
 int z; //available for ID etc
 SwarmPoint neighborPoint;
 SwarmOfPoints parent = null;
 int checked = 0;

 public void sepuku () {
  neighborPoint     = null;
  parent            = null;
 }

public SwarmPoint(int x, int y, int z, SwarmOfPoints swarm) {
 this.x = x;
 this.y = y;
 this.z = z;
 parent = swarm;
 neighborPoint = null;
 checked = 0;
}

//step through the 8 neighbor points, take the next one in range whose
//raster value is >= 127; once all are checked return null
public SwarmPoint locateNeighbor (short [] ras)  {
 int xx = x;
 int yy = y;
 // checked persists between calls, so each call resumes after the last neighbor returned. -1 means
 // all eight were tried, and every later call returns null at once.
 if (checked == -1) return null;
 do  {
  checked++;
  if (checked >= 9) {
   checked = -1;
   return null;
  }
  // Clockwise from the right neighbor, with y growing downward.
  switch (checked) {
   case 1: xx = 1+x;  yy = y;  break;
   case 2: xx = 1+x;  yy = 1+y; break;
   case 3: xx = x;    yy = 1+y; break;
   case 4: xx = x-1;  yy = 1+y; break;
   case 5: xx = x-1;  yy = y;   break;
   case 6: xx = x-1;  yy = y-1; break;
   case 7: xx = x;    yy = y-1; break;
   case 8: xx = 1+x;  yy = y-1; break;
  };
 } while ((xx < 0) || (xx >= parent.ncols) ||
          (yy < 0) || (yy >= parent.nrows) ||
          (ras[yy*parent.ncols + xx] < 127));
 // The pixel is not cleared here. The caller must clear it before the next search, or the same
 // pixel can be returned again.
 return new SwarmPoint(xx, yy, 0, parent);
}

/**
 * Copy before zeroing. If fromras and toras are the same array, the pixel ends at 0.
 */
public void migrate (short [] fromras, short [] toras) {
 int location = y*parent.ncols + x;
 toras[location] = fromras[location];
 fromras[location] = (short) 0;
}

public void vacate (short [] fromras) {
 fromras[y*parent.ncols + x] = (short) 0;
}

 }
