/*
 * Fits a quadratic to a swarm of pixel points, decides whether the swarm is a near-straight line,
 * and can draw that fit onto an output raster. parabolaQ must run first. It takes alpha as the
 * coordinate with the larger extent and fits the other coordinate as a quadratic in alpha,
 * measured from the swarm's centre. It stores the coefficients, alpha range, arc length and width
 * in fields, which disttoparabola, avgDistTo, arclength and paintOnOutRas then read through
 * parapoint. The fit is rejected when the quadratic term is too large or the points scatter too
 * far from the curve.
 */
package cyvitix;

class Parabola3d
{
  int ix, iy, iz;	// alpha = x or y, gamma= the other one
  double cgalpha;	// cg of alpha
  /**
   * Alpha range copied from the swarm's integer bounds; arclength and paintOnOutRas walk this
   * range in half steps.
   */
  double alphamin, alphamax;
  double b[] = new double[3],		// parabola: gamma= b0+(b1)*x+(b2)*x^2
    c[] = new double[3];		//           alpha= c0+c1*x+c2*x^2 [copy for y]
  double arclen;
  /**
   * Half-width of the fitted band, at least 0.5; it scales the residual tolerance and sets the
   * painting radius.
   */
  double width;
  double linetol;
  boolean iftalk = false;

  /**
   * Measures the residual along the minor axis, not perpendicular to the curve, and forgives half
   * a pixel: an offset of 2.3 gives 1.8, while 0.4 stays 0.4.
   */
  public double disttoparabola(int x, int y)
  {
    double dist;
    if(ix == 0)
      dist = y - parapoint(x, 1);
    else
      dist = x - parapoint(y, 1);
    if(dist < 0.0)
      dist = -dist;
    if(dist > 0.5)
      dist -= 0.5;
    return dist;
  }

  /**
   * Evaluates the quadratic by Horner's rule at alp minus cgalpha, so coefficients are relative to
   * the centre; which equal to 1 selects b, any other value selects c.
   */
  public double parapoint(double alp, int which)
  {
    alp -= cgalpha;
    if(which == 1)
      return (b[0] + alp * (b[1] + alp * b[2]));
    else
      return (c[0] + alp * (c[1] + alp * c[2]));
  }

  /**
   * Returns true only if the fit succeeds, the absolute quadratic coefficient is at most
   * 1/spotthresh, and the mean residual is at most linetol times width; every path through it also
   * overwrites the fields.
   */
  public boolean parabolaQ(SwarmOfPoints swarm, int spotthresh, double linetol)
  {
    this.linetol = linetol;
    int i;
    double curvature;
    SwarmPoint apoint;
    int
      maxextent = swarm.getLocations(),
      npts = swarm.numPoints;
    int alpha[] = new int[npts],
      beta[] = new int[npts],
      gamma[] = new int[npts];
    double cgx = swarm.locations[0][2],
      cgy = swarm.locations[1][2],
      cgz = swarm.locations[2][2];
    // first determine the axis of maximum extent, set up coordinate mapping
    if(maxextent == swarm.locations[1][1] - swarm.locations[1][0])
    {
      // Taken when the y extent equals the maximum, so y becomes alpha; a tie between equal x and
      // y extents also lands here.
      ix = 1;
      iy = 0;
      iz = 2;
      cgalpha = cgy;
      alphamin = (double) swarm.locations[1][0];
      alphamax = (double) swarm.locations[1][1];
    }
    else
    {
      ix = 0;
      iy = 1;
      iz = 2;
      cgalpha = cgx;
      alphamin = (double) swarm.locations[0][0];
      alphamax = (double) swarm.locations[0][1];
    }
    apoint = swarm.firstPoint;
    i = 0;
    while(apoint != null)
    {
      // Mapping index ix sends apoint.x to alpha or beta, so after the loop alpha holds each
      // point's major coordinate and beta its minor one.
      triage(apoint.x, ix, i, alpha, beta, gamma);
      triage(apoint.y, iy, i, alpha, beta, gamma);
      apoint = apoint.neighborPoint;
      i++;		// array indices
    }
    if(!fitcoeffs(npts, alpha, cgalpha, beta, b)) return false;	// fail
    arclen = arclength();
    if(arclen >= 1.0)
    {
      // Example: 40 points along an arc of length 10 give width 2.0.
      width = (double) npts / (2.0 * arclen);
      if(width < 0.5) width = 0.5;
    }
    else
    {
      width = 1.0;
    }
    // curvature is taken from the quadratic coefficient
    curvature = b[2];
    if(curvature < 0.0) curvature = -curvature;
    if(iftalk && maxextent > 0)
    {
      talk(npts + " pt swarm w/ maxextent " + maxextent + ", ix=" + ix + ", iy=" + iy
        + " has arclen=" + arclen + ", curvature=" + curvature);
      talk("width=" + width + ", coefficients are: b0=" + b[0]
        + ",  b1=" + b[1] + ",  b2=" + b[2]);
      talk("alpha endpoints are: (" + alphamin + "," + parapoint(alphamin, 1) + ")"
        + "  and: (" + alphamax + "," + parapoint(alphamax, 1) + ")");
    }
    // Example: spotthresh 20 allows |b2| up to 0.05; because 1.0 makes this a double division,
    // spotthresh 0 gives an infinite limit and never fails here.
    if(curvature > 1.0 / spotthresh)
    {
      if(iftalk) talk("Failed because curvature=" + curvature + " > " + (2.0 / spotthresh));
      return false;
    }
    double avgdist = avgDistTo(swarm);
    if(avgdist > linetol * width)
    {
      if(iftalk) talk("Failed because avgdist=" + avgdist + " >  linetol*width=" + (linetol * width));
      return false;
    }
    return true;
  }

  /**
   * Least-squares fit of aray against alpha offsets through the 3x3 normal equations, solved by
   * Cramer's rule; returns false when the determinant is within 1e-30 of zero, as when fewer than
   * three distinct offsets occur, e.g. all points in one column.
   */
  private boolean fitcoeffs(int npts, int alpha[], double alpha0, int aray[], double coef[])
  {
    int i, si, sisq;
    double det;
    double a11, a12, a13, a21, a22, a23, a31, a32, a33;
    double r1, r2, r3;
    double toosmall = 1.0e-30;
    a11 = a12 = a13 = a21 = a22 = a23 = a31 = a32 = a33 = 0.0;
    r1 = r2 = r3 = 0.0;
    for(i = 0; i < npts; i++)
    {
      a11 += 1.0;
      // The offset is truncated toward zero to an int, e.g. alpha 5 with centre 3.6 gives 1.
      si = (int) (alpha[i] - alpha0);
      sisq = si * si;
      a12 += si;
      a13 += sisq;
      a23 += (double) si * sisq;
      a33 += (double) sisq * sisq;
      r1 += aray[i];
      r2 += si * aray[i];
      r3 += sisq * aray[i];
    }
    // The normal matrix is symmetric, so the lower triangle reuses sums already gathered.
    a21 = a12;
    a22 = a13;
    a31 = a13;
    a32 = a23;
    det = det3(a11, a12, a13, a21, a22, a23, a31, a32, a33);
    if(det < toosmall && det > -toosmall)
    {
      if(iftalk) talk("fitcoeffs() det=" + det);
      return false;
    }
    // Each coefficient's numerator replaces one column of the matrix with the right-hand side
    // r1..r3.
    coef[0] = det3(r1, a12, a13, r2, a22, a23, r3, a32, a33) / det;
    coef[1] = det3(a11, r1, a13, a21, r2, a23, a31, r3, a33) / det;
    coef[2] = det3(a11, a12, r1, a21, a22, r2, a31, a32, r3) / det;
    return true;
  }

  /**
   * Determinant by cofactor expansion along the first row.
   */
  private double det3(double a11, double a12, double a13, double a21, double a22, double a23,
    double a31, double a32, double a33)
  {
    double det;
    det = a11 * (a22 * a33 - a32 * a23);
    det -= a12 * (a21 * a33 - a31 * a23);
    det += a13 * (a21 * a32 - a22 * a31);
    return det;
  }

  /**
   * Mean of disttoparabola over every swarm point; an empty swarm gives 0.0/0.0, which is NaN.
   */
  public double avgDistTo(SwarmOfPoints swarm)
  {
    int npts = 0;
    double avgdist = 0.0;
    SwarmPoint apoint;
    apoint = swarm.firstPoint;
    while(apoint != null)
    {
      avgdist += disttoparabola(apoint.x, apoint.y);
      npts++;
      apoint = apoint.neighborPoint;
    }
    return (avgdist / (double) npts);
  }

  /**
   * Approximates curve length by summing chords between samples every half unit of alpha, from
   * alphamin up to the last sample below alphamax.
   */
  public double arclength()
  {
    // do summation over arclength to get curve length
    // alpha index continuous for loop
    int npts;
    double arclen, newAlp, newVal, alp, dAlp, dVal, prevAlp, prevVal;
    npts = (int) (2.0 * (alphamax - alphamin));
    alp = 0.5 + alphamin;
    arclen = 0.0;
    prevAlp = alphamin;
    prevVal = parapoint(prevAlp, 1);
    for(; alp < alphamax; alp += 0.5)
    {
      newAlp = alp;
      newVal = parapoint(newAlp, 1);
      dAlp = (newAlp - prevAlp);
      dVal = (newVal - prevVal);
      arclen += Math.sqrt(dAlp * dAlp + dVal * dVal);
      prevAlp = newAlp;
      prevVal = newVal;
    }
    return (arclen);
  }

  /**
   * Stores a coordinate into the array chosen by its axis index; indices outside 0 to 2 store
   * nothing.
   */
  private void triage(int xyz, int ixyz, int i, int alpha[], int beta[], int gamma[])
  {
    switch(ixyz)
    {
      case 0:
        alpha[i] = xyz;
        break;
      case 1:
        beta[i] = xyz;
        break;
      case 2:
        gamma[i] = xyz;
        break;
    }
  }

  /**
   * Clamps to 0..NRC-1 so raster offsets stay in range.
   */
  private int inbounds(int xy, int NRC)
  {
    int i = xy;
    if(i < 0) i = 0;
    if(i >= NRC) i = NRC - 1;
    return i;
  }

  /**
   * Returns how many output pixels were newly set to 255; rasters are row-major with NCOLS per
   * row, and values of 128 or more count as set.
   */
  public int paintOnOutRas(short outras[], int NCOLS, int NROWS, short inras[])
  {
    int x, y, xlow, xhi, ylow, yhi, xend, yend, jj, kk, non;
    int offset, dx, dy;
    double alp, q;
    boolean paintit;
    double distsq = width * width;
    non = 0;
    for(alp = alphamin; alp <= alphamax; alp += 0.5)
    {
      q = parapoint(alp, 1);
      if(ix == 0)
      { // vertical line
        // Adding 0.49 before the int cast rounds non-negative values to nearest, with exact halves
        // going down, e.g. 2.5 becomes 2.
        xlow = xhi = inbounds((int) (alp + 0.49), NCOLS);
        ylow = inbounds((int) (q + 0.49 - width), NROWS);
        yhi = inbounds((int) (q + 0.49 + width), NROWS);
      }
      else
      {
        ylow = yhi = inbounds((int) (alp + 0.49), NROWS);
        xlow = inbounds((int) (q + 0.49 - width), NCOLS);
        xhi = inbounds((int) (q + 0.49 + width), NCOLS);
      }
      for(x = xlow; x <= xhi; x++)
      {
        for(y = ylow; y <= yhi; y++)
        {
          // if in range and no output painted yet, then look in 3x3 region of input
          offset = y * NCOLS + x;
          // Pixels already set are skipped, so each pixel adds to non at most once per call.
          if(outras[offset] < 128)
          {
            paintit = (inras[offset] < 128) ? false : true;
            jj = x - 1;
            kk = y - 1;
            // Scans the 3x3 neighbourhood row by row and stops at the first set input pixel;
            // neighbours outside the band box are ignored, so along alpha only the current column
            // or row is consulted.
            while(!paintit && kk <= y + 1)
            {
              if(jj >= xlow && jj <= xhi && kk >= ylow && kk <= yhi)
                if(inras[kk * NCOLS + jj] >= 128) paintit = true;
              jj++;
              if(jj > x + 1)
              {
                jj = x - 1;
                kk++;
              }
            }
            if(paintit)
            {
              non++;
              outras[offset] = (short) 255;
            }
          }
        }
      }
    }
    // paint endpoints
    alp = alphamin;
    // Two passes: the first disc is centred at alphamin, then alp switches to alphamax for the
    // second.
    for(int i = 2; i > 0; i--)
    {
      q = parapoint(alp, 1);
      if(ix == 0)
      { // vertical line
        xend = inbounds((int) (alp + 0.49), NCOLS);
        yend = inbounds((int) (q + 0.49), NROWS);
      }
      else
      {
        yend = inbounds((int) (alp + 0.49), NROWS);
        xend = inbounds((int) (q + 0.49), NCOLS);
      }
      ylow = inbounds((int) (yend - width), NROWS);
      yhi = inbounds((int) (yend + width), NROWS);
      xlow = inbounds((int) (xend - width), NCOLS);
      xhi = inbounds((int) (xend + width), NCOLS);
      for(x = xlow; x <= xhi; x++)
      {
        dx = x - xend;
        for(y = ylow; y <= yhi; y++)
        {
          dy = y - yend;
          // Endpoint discs of radius width are painted without consulting inras.
          if(dx * dx + dy * dy <= distsq)
          {
            offset = y * NCOLS + x;
            if(outras[offset] < 128)
            {
              non++;
              outras[offset] = (short) 255;
            }
          }
        }
      }
      alp = alphamax;
    }
    return non;
  }

  /**
   * Writes diagnostic text to standard output; callers here invoke it only when iftalk is true.
   */
  static void talk(String stg)
  {
    System.out.println(stg);
  }
} //endOfParabola3d class
