/*
 * Plain holder for sampled point-spread data: per-section x and y offsets and glow values above
 * and below the bead section, plus point counts, spacings and bounds.
 */
package cyvitix;

class PSFdata {
    int nradpts = 10;
    int numProfiles = 2;
    int beadSect = 0;
    double dxyorig;
    double dzorig;
    int numXYZpoints = 0;


    int nSectsUp = 0;
    int nSectsDown = 0;
    int[][] delxZup;
    int[][] delyZup;
    double[][] glowZup;
    int[] numPtsInUpSects;
    int[][] delxZdown;
    int[][] delyZdown ;
    double[][] glowZdown ;
    int[] numPtsInDownSects ;
    double dxy ;
    double dz  ;

    int minx = 0;
    int maxx = 0;
    int miny = 0;
    int maxy = 0;
    int sectionPicDimension = 1;         

}
