/*
 * Holds one rectangular section of a float raster together with an optional per-pixel leaked-light
 * estimate, and derives from them weighted fit sums, smoothed pixels, leak-subtracted pixels and
 * 8- or 16-bit display rasters. Pixels are stored row-major in origSect, and the estimate is
 * stored in leaksum with the same layout. The status field records whether leaksum holds data, and
 * most leak-using methods check it before reading the array. Leak data arrives through
 * acceptLeaksum or zeroLeaksum, or from a file written by writeSectToDisk and read back by
 * readSectFromDisk in the same field order. Progress is logged to standard output through talk.
 */
package cyvitix;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.swing.JFrame;

class LeakedLight extends JFrame {

    /**
     * npix equals raswidth*rasheight once a constructor or readSectFromDisk has set it, and keeps
     * its initial 1 until then; rgbchan is only stored and written to disk here.
     */
    int raswidth,
            rasheight,
            secnum,
            npix = 1,
            rgbchan = 0,
            numDeconvolutionIterations = 0;
    /**
     * Both arrays are row-major, with pixel (row, col) at index row*raswidth+col, and hold npix
     * values; leaksum stays null until acceptLeaksum, zeroLeaksum or a file read supplies it.
     */
    float leaksum[],
            origSect[];
    /**
     * zeroLeaksum resets SubfacForSubtractionFraction to -1.0, and the value is saved and restored
     * with the section; scalefac keeps only the most recent factor given to scaleSection, and
     * lowpassNeighborWeight keeps the weight last passed to lowPassFilter.
     */
    double SubfacForSubtractionFraction = -1.0,

            scalefac = 1.0,
            lowpassNeighborWeight = 0.3;
    /**
     * 0 means no leaked-light data; guarded methods treat any value below 1 the same way,
     * zeroLeaksum sets 1, and on disk a positive value is what tells readSectFromDisk that a
     * leaksum array follows.
     */
    int status = 0;

    /**
     * mainParameter is the fraction the two-argument raster getters pass to
     * getSubfacForSubtractionFraction; the field totalLeakedLight is refreshed only by
     * reportTotalLeakedLight.
     */
    double mainParameter = 0.5,
            totalLeakedLight = 0.0;

    /**
     * Changed only through age and resetAge, so its meaning depends on the callers of those two
     * methods.
     */
    int ageSinceLastUsed = 0;
    /**
     * Row buffers for lowPassFilter, allocated at its first call with the width current then and
     * reused by later calls.
     */
    float bufline1[] = null,
            bufline2[] = null;

    /**
     * Sums over all pixels, with data value u, leaksum value l and weight g: Aj = sum of g*l*u, Bj
     * = sum of g*l*l and CC = sum of g*u*u. The weighted squared error, the sum of g*(u - a*l)^2
     * for any factor a, therefore equals CC - 2a*Aj + a*a*Bj. Slot 3 of the result holds a
     * brightness scale taken from origSect.
     */
    public double[] computeErrorContributionCoeffs(float[] unprocessedData) {

        // 0.1% of the pixel count, truncated: 100000 pixels give 100, and fewer than 2000 give 0
        // or 1, in which case the top-of-histogram loop below does not run.
        int nhigh = (int) (0.001 * npix);

        double
                CC = 0.0,
                Aj = 0.0,
                Bj = 0.0;
        double li, upd,
                gki;

        // Weight g = 0.05 + 0.0095*u, capped at 1, so brighter data counts more: u = 50 gives
        // 0.525, and any u of 100 or more gives 1.
        double rampweight = 0.0095,
                thresh = 0.05;
        // One bin per rounded brightness 0..1023 of origSect; anything brighter falls into bin
        // 1023.
        int hbins = 1 + 1023, ik, hist[] = new int[hbins];
        for (int i = 0; i < hbins; i++) {
            hist[i] = 0;
        }

        // Reads the data argument, leaksum and origSect at the same index, so all three need at
        // least npix entries.
        for (int i = 0; i < npix; i++) {
            li = (double) leaksum[i];

            upd = (double) unprocessedData[i];
            gki = thresh + rampweight * upd;
            if (gki > 1.0) {
                gki = 1.0;
            }
            Aj = Aj + (gki * li * upd);
            Bj = Bj + (gki * li * li);
            CC = CC + (gki * upd * upd);

            int brt = 0;
            // The histogram rounds origSect, not the data argument, so the scale in slot 3
            // describes the stored section.
            brt = (int) (.49 + (double) origSect[i]);
            if (brt > 1023) {
                brt = 1023;
            }
            ++hist[brt];

        }
        // accumulate the brightest pixels from the top of the histogram
        ik = hbins - 1;
        // Starting the count and the sum at 1 keeps the later divisions away from zero. The loop
        // walks down from bin 1023, adding each bin's count and count*bin, until at least nhigh
        // pixels are gathered or bin 1 is reached, so bins 0 and 1 never contribute.
        int rest2 = 1;
        int sum = 1;
        while (rest2 < nhigh && ik > 1) {
            sum = sum + hist[ik] * ik;
            rest2 += hist[ik];
            --ik;
        }
        int avghigh = sum / rest2;

        double[] ABC = new double[4];
        ABC[0] = Aj;
        ABC[1] = Bj;
        ABC[2] = CC;
        // 255 divided by the mean brightness of the gathered pixels: 100 pixels at 510 give
        // 255*101/51001, about 0.505, which maps them near 255; with nhigh below 2 the value is
        // 255.
        ABC[3] = 255.0 * rest2 / sum;
        talk(new StringBuffer("For section ").append(secnum).append(", Aj=").append(Aj).append(", Bj=").append(Bj).append(", CC=").append(CC).append(", scaleFac = ").append(ABC[3]).toString());
        return ABC;
    }

    /**
     * Smooths origSect in place with a 3x3 kernel, giving the center weight 1 and each of the 8
     * neighbours weight nbhWt, normalised by 1 + 8*nbhWt; the first and last rows and columns keep
     * their values. Being synchronized, concurrent calls on one object do not interleave on the
     * shared line buffers.
     */
    public synchronized void lowPassFilter(double nbhWt) {

        int ij,
                LA = -raswidth - 1,
                L0 = -raswidth,
                RA = -raswidth + 1,
                L1 = -1,
                R1 = 1,
                CL = raswidth - 1,
                C0 = raswidth,
                RC = raswidth + 1,
                rwm = raswidth - 1;
        boolean osc = false;

        // Neighbour offsets in flattened index space: the row above, the same row and the row
        // below, each with column -1, 0 and +1, skipping the center.
        int[] offsets = {LA, L0, RA, L1, R1, CL, C0, RC};
        double sum;
        lowpassNeighborWeight = nbhWt;

        // Only bufline1 is tested, and both buffers keep the width of the first call.
        if (bufline1 == null) {
            bufline2 = new float[raswidth];
            bufline1 = new float[raswidth];
        }
        // Row 0 is copied into bufline1 because the first row iteration writes bufline1 back over
        // row 0, which thus keeps its original values.
        for (int i = 0; i < raswidth; i++) {
            bufline1[i] = origSect[i];
        }
        // two line buffers alternate so that a filtered row is written back
        // only after the row below it has been computed from unfiltered data
        float[] buf = bufline2;
        float[] buff = bufline1;
        // osc flips each row, so buf receives the current filtered row while buff still holds the
        // previous one; rows 0 and rasheight-1 are never filtered.
        for (int row = 1; row < rasheight - 1; row++) {
            ij = row * raswidth;
            if (osc) {
                buf = bufline1;
                buff = bufline2;
                osc = false;
            } else {
                buf = bufline2;
                buff = bufline1;
                osc = true;
            }

            for (int col = 1; col < rwm; col++) {
                sum = 0.0;
                for (int i = 0; i < 8; i++) {
                    sum += (double) origSect[ij + col + offsets[i]];
                }
                // With nbhWt = 0.3 the divisor is 3.4, so a pixel of 10 whose neighbours are all 0
                // becomes about 2.94, while a uniform area keeps its value.
                buf[col] = (float) ((origSect[ij + col] + nbhWt * sum) / (1.0 + 8.0 * nbhWt));
            }
            // Edge columns lack a full neighbourhood, so they go into the filtered row unchanged.
            buf[0] = origSect[ij];
            buf[rwm] = origSect[ij + rwm];
            // The previous filtered row goes back only now, after the current row has read its
            // unfiltered upper neighbour.
            ij = (row - 1) * raswidth;
            for (int col = 0; col < raswidth; col++) {
                origSect[ij + col] = buff[col];
            }
        }
        // The loop leaves the last filtered row, rasheight-2, in buf, so it is stored after the
        // loop.
        ij = (rasheight - 2) * raswidth;
        for (int col = 0; col < raswidth; col++) {
            origSect[ij + col] = buf[col];
        }
    }

    /**
     * Same kernel as lowPassFilter, but it filters into a full npix-sized copy, so every read sees
     * unfiltered data; it is not synchronized and does not record nbhWt.
     */
    public void lowPassFilterSimple(double nbhWt) {
        int ij,
                LA = -raswidth - 1,
                L0 = -raswidth,
                RA = -raswidth + 1,
                L1 = -1,
                R1 = 1,
                CL = raswidth - 1,
                C0 = raswidth,
                RC = raswidth + 1;
        double sum;

        int[] offsets = {LA, L0, RA, L1, R1, CL, C0, RC};
        // The fresh array is all zeros and only interior pixels are written, so after the
        // copy-back the first and last rows and columns of origSect are 0.
        float[] bfr = new float[npix];

        for (int row = 1; row < rasheight - 1; row++) {
            ij = row * raswidth;
            for (int col = 1; col < raswidth - 1; col++) {
                sum = 0.0;
                for (int i = 0; i < 8; i++) {
                    sum += (double) origSect[ij + col + offsets[i]];
                }
                bfr[ij + col] = (float) ((origSect[ij + col] + nbhWt * sum) / (1.0 + 8.0 * nbhWt));
            }
        }
        for (int i = 0; i < npix; i++) {
            origSect[i] = bfr[i];
        }
        bfr = null;
    }

    public int age(boolean ifIncrement) {
        if (ifIncrement) {
            ageSinceLastUsed++;
        }
        return ageSinceLastUsed;
    }

    public void resetAge(int newage) {
        ageSinceLastUsed = newage;
    }

    public int incrementIterationCounter() {
        ++numDeconvolutionIterations;
        return numDeconvolutionIterations;
    }

    /**
     * Copies the first npix values of ls, which must have at least that many, into a leaksum array
     * that is allocated once and reused. The status is stored as given, so a value of 1 or more
     * makes the guarded methods read the copy.
     */
    public void acceptLeaksum(float[] ls, int status) {
        if (leaksum == null) {
            leaksum = new float[npix];
        }
        for (int i = 0; i < npix; i++) {
            leaksum[i] = ls[i];
        }
        this.status = status;
    }

    /**
     * Yields " -777" when no leak data is present. Otherwise it stores the sum in the field
     * totalLeakedLight and returns it with four truncated decimals between spaces, such as "
     * 12.3456 ".
     */
    public String reportTotalLeakedLight() {
        if (status < 1) {
            talk("No leaksum[] array available. reportTotalLeakedLight() returns 0");
            return " -777";
        }
        totalLeakedLight = 0.0;
        for (int i = 0; i < npix; i++) {
            totalLeakedLight += (double) leaksum[i];
        }
        return new StringBuffer(" ").append(trunc(totalLeakedLight)).append(" ").toString();
    }

    /**
     * Four decimals, truncated rather than rounded and zero-padded: 3.14159 gives "3.1415", 0.0625
     * gives "0.0625" and -1.25 gives "-1.2500".
     */
    public String trunc(double num) {
        String stg = (num < 0.0) ? "-" : "";
        num = Math.abs(num);
        int integralPart = (int) num;
        double remainder = (num - (double) integralPart);
        int fourRemDigits = (int) (10000.0 * remainder);
        if (fourRemDigits == 0) {
            return new StringBuffer(stg).append(integralPart).append(".0000").toString();
        }
        if (fourRemDigits < 10) {
            return new StringBuffer(stg).append(integralPart).append(".000").append(fourRemDigits).toString();
        }
        if (fourRemDigits < 100) {
            return new StringBuffer(stg).append(integralPart).append(".00").append(fourRemDigits).toString();
        }
        if (fourRemDigits < 1000) {
            return new StringBuffer(stg).append(integralPart).append(".0").append(fourRemDigits).toString();
        }
        return new StringBuffer(stg).append(integralPart).append(".").append(fourRemDigits).toString();
    }

    /**
     * Status 0 yields a message without totals; otherwise leaksum is summed, and the total is
     * appended only for a positive status.
     */
    public String statusReport() {
        // This local shadows the field of the same name, so the report leaves the field unchanged.
        double totalLeakedLight = 0.0;
        if (status == 0) {
            return new StringBuffer("Section ").append(secnum).append(" has status = ").append(status).append(" and ").append(numDeconvolutionIterations).append(" deconvolution iterations. No leaked light info available").toString();
        }
        for (int i = 0; i < npix; i++) {
            totalLeakedLight += (double) leaksum[i];
        }
        String stg = new StringBuffer("sect ").append(secnum).append(" has status = ").append(status).append(" and ").append(numDeconvolutionIterations).append(" deconvolution iterations").toString();
        if (status > 0) {
            stg = new StringBuffer(stg).append(", totalLeakedLight=").append(trunc(totalLeakedLight)).toString();
        }
        return stg;
    }

    /**
     * Copies npix values of floatras into a new origSect; leaksum stays null and status stays 0
     * until leak data is supplied.
     */
    public LeakedLight(int raswidth, int rasheight, int secnum,
                       int rgbchan,
                       double mainParameter,
                       float[] floatras
    ) {
        this.raswidth = raswidth;
        this.rasheight = rasheight;
        this.secnum = secnum;
        this.rgbchan = rgbchan;
        npix = raswidth * rasheight;
        this.mainParameter = mainParameter;
        origSect = new float[npix];
        status = 0;
        for (int i = 0; i < npix; i++) {
            origSect[i] = floatras[i];
        }


        numDeconvolutionIterations = 0;
        resetAge(0);
    }

    /**
     * Sets geometry only; neither pixel array is allocated, and among this class's methods only
     * readSectFromDisk assigns origSect afterwards.
     */
    public LeakedLight(
            int raswidth,
            int rasheight,
            int secnum,
            int rgbchan,
            double mainParameter
    ) {
        this.raswidth = raswidth;
        this.rasheight = rasheight;
        this.secnum = secnum;
        this.rgbchan = rgbchan;
        npix = raswidth * rasheight;
        this.mainParameter = mainParameter;
        resetAge(0);
    }

    /**
     * The boolean from readSectFromDisk is not checked, so after a failed read the fields keep
     * their initial values, such as npix = 1 and null arrays; mainParameter is not part of the
     * file and comes from the argument.
     */
    public LeakedLight(String filename, double mainParameter
    ) {
        readSectFromDisk(filename);
        this.mainParameter = mainParameter;

        resetAge(0);
    }

    /**
     * Drops both pixel arrays so they can be collected; later reads of them find null.
     */
    public void sepuku() {
        leaksum = null;
        origSect = null;
    }

    /**
     * Two-decimal truncating counterpart of trunc(double), chosen by overload resolution for a
     * float argument: 7.25f gives "7.25" and 3.0f gives "3.00".
     */
    private String trunc(float num) {
        String stg = (num < 0.0) ? "-" : "";
        num = Math.abs(num);
        int integralPart = (int) num;
        double remainder = (num - (double) integralPart);
        int twoRemDigits = (int) (100.0 * remainder);
        if (twoRemDigits == 0) {
            return new StringBuffer(stg).append(integralPart).append(".00").toString();
        }
        if (twoRemDigits < 10) {
            return new StringBuffer(stg).append(integralPart).append(".0").append(twoRemDigits).toString();
        }
        return new StringBuffer(stg).append(integralPart).append(".").append(twoRemDigits).toString();
    }

    /**
     * Sum of leaksum as a double, or 0.0 when status is below 1; unlike reportTotalLeakedLight, it
     * leaves the field of the same name unchanged.
     */
    public double totalLeakedLight() {
        int i;
        double sum = 0.0;
        if (status < 1) {
            talk("No leaksum[] array available. totalLeakedLight() returns 0");
            return 0.0;
        }
        for (i = 0; i < npix; i++) {
            sum += (double) leaksum[i];
        }
        return sum;
    }

    /**
     * Starts an empty leak estimate: every entry becomes 0 and status becomes 1, so guarded
     * methods now run and see no leaked light.
     */
    public void zeroLeaksum() {
        int i;
        if (leaksum == null) {
            leaksum = new float[npix];
        }
        for (i = 0; i < npix; i++) {
            leaksum[i] = 0.0f;
        }
        status = 1;
        SubfacForSubtractionFraction = -1.0;
    }

    /**
     * Multiplies every origSect pixel in place, rounding each product to float.
     */
    public void scaleSection(double scalefac) {
        this.scalefac = scalefac;
        for (int i = 0; i < npix; i++) {
            origSect[i] *= scalefac;
        }
    }

    /**
     * One byte per pixel, rounded by adding .49 and saturated at 255. Java bytes are signed, so
     * 128..255 are stored as negative bytes and readers must mask them with 0xFF.
     */
    public byte[] getByteRaster(double boostFactor) {
        byte[] retn = new byte[npix];
        byte b255 = (byte) 255;
        for (int i = 0; i < npix; i++) {
            // With boostFactor 0.5, pixel 300 gives 150.49, truncated to 150, while pixel 600
            // gives 300 and is stored as 255.
            int scalebright = (int) (.49 + boostFactor * (double) origSect[i]);
            if (scalebright > 255) {
                retn[i] = b255;
            } else {
                retn[i] = (byte) scalebright;
            }
        }
        talk(new StringBuffer("LeakedLight.getByteRaster() return a ").append(retn.length).append(" byte raster").toString());
        return retn;
    }

    /**
     * 8-bit display of origSect minus subfrac*leaksum with automatic gain, so the brightest ~0.1%
     * of corrected pixels land near 255*GUIscaleFactor. leaksum is read for every pixel regardless
     * of status, so it must be allocated; with status below 1 subfrac is 0 and the term
     * contributes nothing.
     */
    public byte[] getByteRaster(double GUIscaleFactor, byte[] rawDataSection) {
        int bright;
        byte[] retn = new byte[npix];
        byte b255 = (byte) 255;

        int[] hist = new int[1024];
        for (int i = 0; i < 1024; i++) {
            hist[i] = 0;
        }
        double subfrac = getSubfacForSubtractionFraction(mainParameter);
        talk(new StringBuffer("generating partially deconvolved raster for section ").append(secnum).append(" using subfrac = ").append(subfrac).toString());
        for (int i = 0; i < npix; i++) {
            // The histogram uses the corrected value clamped to 0..1023, so every pixel lands in a
            // valid bin.
            bright = (int) ((double) origSect[i] - subfrac * (double) leaksum[i]);
            if (bright < 0) {
                bright = 0;
            } else {
                if (bright > 1023) {
                    bright = 1023;
                }
            }
            ++hist[bright];
        }
        int ik = 1023;
        int rest2 = 0;
        int sum = 0;
        // At least one pixel is sought even for tiny sections; here the count and the sum start at
        // 0.
        int nhigh = Math.max(1, (int) (0.001 * npix));
        while (rest2 < nhigh && ik > 1) {
            sum += hist[ik] * ik;
            rest2 += hist[ik];
            --ik;
        }
        // If 100 pixels at 400 are gathered, sum is 40000 and the boost for scale 1 is
        // 255*100/40000 = 0.6375, mapping 400 to 255. If only bins 0 and 1 are occupied, sum stays
        // 0 and the plain GUIscaleFactor*255 is used.
        double boostFactor = (sum > 0) ? GUIscaleFactor * 255 * rest2 / sum : GUIscaleFactor * 255;

        for (int i = 0; i < npix; i++) {
            // The correction is recomputed without the 1023 clamp and then scaled; negatives
            // become 0 and values above 255 saturate.
            bright = (int) (boostFactor * ((double) origSect[i] - subfrac * (double) leaksum[i]));
            if (bright < 0) {
                retn[i] = (byte) 0;
            } else {
                retn[i] = (bright > 255) ? b255 : (byte) bright;
            }
        }
        return retn;
    }

    /**
     * 16-bit counterpart of the automatic-gain raster, with two bytes per pixel and the low byte
     * first. The leak term is skipped whenever status is below 1, so leaksum may be null then.
     */
    public byte[] getDoubleByteRaster(double GUIscaleFactor, byte[] rawDataSection) {
        byte[] retn = new byte[2 * npix];
        byte b255 = (byte) 255;
        int higlow, loglow;
        int scalebright;
        talk("int LeakedLight.getDoubleByteRaster() putting low byte first");
        int[] hist = new int[1024];
        int bright;
        int j = 0;
        double subfrac = getSubfacForSubtractionFraction(mainParameter);
        for (int i = 0; i < 1024; i++) {
            hist[i] = 0;
        }
        talk(new StringBuffer("generating partially deconvolved raster for section ").append(secnum).append(" using subfrac = ").append(subfrac).toString());
        for (int i = 0; i < npix; i++) {
            bright = (int) ((double) origSect[i] - (status < 1 ? 0.0 : subfrac * (double) leaksum[i]));
            if (bright < 0) {
                bright = 0;
            } else {
                if (bright > 1023) {
                    bright = 1023;
                }
            }
            ++hist[bright];
        }
        int ik = 1023;
        int rest2 = 0;
        int sum = 0;
        int nhigh = Math.max(1, (int) (0.001 * npix));
        while (rest2 < nhigh && ik > 1) {
            sum += hist[ik] * ik;
            rest2 += hist[ik];
            --ik;
        }
        // The target is 256*255 = 65280 times GUIscaleFactor, so the gathered brightest pixels end
        // near the top of the 16-bit range.
        double boostFactor = (sum > 0) ? GUIscaleFactor * 256.0 * 255 * rest2 / sum : GUIscaleFactor * 256.0 * 255;

        j = 0;
        for (int i = 0; i < npix; i++) {
            scalebright = (int) (boostFactor * ((double) origSect[i] - (status < 1 ? 0.0 : subfrac * (double) leaksum[i])));
            if (scalebright < 0) {
                scalebright = 0;
            } else if (scalebright > 65535) {
                scalebright = 65535;
            }
            // Little-endian split: 1000 gives high 3 and low 232, stored as [232, 3].
            higlow = scalebright / 256;
            loglow = scalebright - 256 * higlow;
            retn[j] = (byte) loglow;
            j++;
            // The high byte is clamped to 255.
            if (higlow > 255) {
                retn[j] = b255;
            } else {
                retn[j] = (byte) higlow;
            }
            j++;
        }
        talk(new StringBuffer("LeakedLight.getDoubleByteRaster() returns a ").append(retn.length).append(" byte raster").toString());
        return retn;
    }

    /**
     * Fixed-gain 16-bit raster from origSect alone, low byte first. boostFactor is given in 8-bit
     * units and multiplied by 256 here, so boost 1 turns pixel 2.0 into 512.49, truncated to 512
     * and stored as [0, 2].
     */
    public byte[] getDoubleByteRaster(double boostFactor) {
        byte[] retn = new byte[2 * npix];
        byte b255 = (byte) 255;
        int higlow, loglow;
        int scalebright;
        talk("int LeakedLight.getDoubleByteRaster() putting low byte first");

        int j = 0;
        boostFactor *= 256.0;
        for (int i = 0; i < npix; i++) {
            scalebright = (int) (.49 + boostFactor * (double) origSect[i]);
            if (scalebright > 65535) {
                scalebright = 65535;
            }
            higlow = scalebright / 256;
            loglow = scalebright - 256 * higlow;
            retn[j] = (byte) loglow;
            j++;
            if (higlow > 255) {
                retn[j] = b255;
            } else {
                retn[j] = (byte) higlow;
            }
            j++;
        }
        talk(new StringBuffer("LeakedLight.getDoubleByteRaster() returns a ").append(retn.length).append(" byte raster").toString());
        return retn;
    }

    /**
     * Factor that makes subfac*leaksum total frac of the section's light. With an origSect total
     * of 10000, a leaksum total of 4999 and frac 0.5, it gives 0.5*10000/5000 = 1.0, and 1.0*4999
     * is about half of 10000. It returns 0 when status is below 1 and does not store the result.
     */
    public double getSubfacForSubtractionFraction(double frac) {
        int i;
        double origtotal = 0.0,
                leaktotal = 0.0;
        if (status < 1) {
            talk("No leaksum[] array available. getSubfacForSubtractionFraction() returns 0");
            return 0.0;
        }
        for (i = 0; i < npix; i++) {
            origtotal += (double) origSect[i];
            leaktotal += (double) leaksum[i];
        }
        // The added 1.0 keeps the division finite when leaksum is all zeros.
        return frac * origtotal / (1.0 + leaktotal);
    }

    /**
     * Subtracts subfac*leaksum from origSect in place, clamping negatives to 0, and returns the
     * clipped amount relative to the original total. A pixel of 5 with 8 to subtract becomes 0 and
     * adds 3 to darkmatter. Nothing changes when status is below 1.
     */
    public double subtractLeakedLightFromSection(double subfac) {
        int i;
        double darkmatter = 0.0,
                origBrightMatter = 0.0,
                bright;

        if (status < 1) {
            talk("No leaksum[] array available. subtractLeakedLightFromSection() returns 0");
            return 0.0;
        }
        for (i = 0; i < npix; i++) {
            origBrightMatter += (double) origSect[i];
            bright = origSect[i] - subfac * (double) leaksum[i];
            if (bright < 0.0) {
                origSect[i] = 0.0f;
                darkmatter -= bright;
            } else {
                origSect[i] = (float) bright;
            }
        }
        // The 1.0 again guards against a zero total; the result is the fraction of the section's
        // light lost to clipping.
        return darkmatter / (1.0 + origBrightMatter);
    }

    /**
     * Same clipping fraction as subtractLeakedLightFromSection for a given subfac, but origSect is
     * left untouched, so candidate factors can be compared before one is applied.
     */
    public double testSubtractLeakedLightFromSection(double subfac) {
        int i;
        double darkmatter = 0.0,
                origBrightMatter = 0.0,
                bright;

        if (status < 1) {
            talk("No leaksum[] array available. testSubtractLeakedLightFromSection() returns 0");
            return 0.0;
        }
        for (i = 0; i < npix; i++) {
            origBrightMatter += (double) origSect[i];
            bright = origSect[i] - subfac * (double) leaksum[i];
            if (bright < 0.0) {
                darkmatter -= bright;
            }
        }
        return darkmatter / (1.0 + origBrightMatter);
    }

    /**
     * Serializes in a fixed order: raswidth, rasheight, secnum, npix, rgbchan, the iteration count
     * and status, then three doubles and the two arrays; readSectFromDisk depends on this order.
     * It logs and returns false when opening or writing fails.
     */
    public boolean writeSectToDisk(String filename) {
        talk(new StringBuffer("write self to disk file called:").append(filename).toString());
        FileOutputStream iostream;
        ObjectOutputStream p;
        try {
            iostream = new FileOutputStream(filename);

        } catch (Exception e) {
            talk(new StringBuffer("Failed to open file <").append(filename).append("> got Exception = ").append(e).toString());
            return false;
        }
        try {
            p = new ObjectOutputStream(iostream);
            p.writeInt(raswidth);
            p.writeInt(rasheight);
            p.writeInt(secnum);
            p.writeInt(npix);
            p.writeInt(rgbchan);
            p.writeInt(numDeconvolutionIterations);
            p.writeInt(status);
            p.writeDouble(SubfacForSubtractionFraction);
            p.writeDouble(scalefac);
            p.writeDouble(lowpassNeighborWeight);
            p.writeObject(origSect);

            // Written unconditionally, possibly as null; since it is the last object, the reader
            // can skip it when status is not positive.
            p.writeObject(leaksum);


        } catch (Exception e) {
            talk(new StringBuffer("While writing section ").append(secnum).append(" to disk, got Exception = ").append(e).toString());
            try {
                iostream.close();
            } catch (Exception e2) {
                talk(new StringBuffer("Got Exception = ").append(e2).toString());
            }
            return false;
        }
        // Flushing pushes buffered serialization data to the file before the underlying stream
        // closes.
        try {
            p.flush();
            iostream.close();
            return true;

        } catch (Exception e) {
            talk(new StringBuffer("Got Exception = ").append(e).toString());
            return false;
        }



    }

    /**
     * Reads the writeSectToDisk layout in the same order. Every value goes into a local first and
     * is assigned only after all reads succeed, so a failure leaves the current state untouched.
     * npix is taken from the file, not recomputed from the dimensions.
     */
    public boolean readSectFromDisk(String filename) {
        talk(new StringBuffer("read self from disk file called:").append(filename).toString());
        FileInputStream iostream;
        ObjectInputStream p;
        try {
            iostream = new FileInputStream(filename);
        } catch (Exception e) {
            talk(new StringBuffer("Failed to open file <").append(filename).append("> got Exception = ").append(e).toString());
            return false;
        }
        try {
            p = new ObjectInputStream(iostream);
            int rw = p.readInt();
            int rh = p.readInt();
            int sn = p.readInt();
            int np = p.readInt();
            int rc = p.readInt();
            int ndi = p.readInt();
            int st = p.readInt();
            double sff = p.readDouble();
            double sf = p.readDouble();
            double lnw = p.readDouble();
            float[] os = (float[]) p.readObject();
            float[] ls = null;
            // A leaksum object is read only when the stored status is positive; otherwise leaksum
            // becomes null.
            if (st > 0) {

                ls = (float[]) p.readObject();
            }
            raswidth = rw;
            rasheight = rh;
            secnum = sn;
            npix = np;
            rgbchan = rc;
            numDeconvolutionIterations = ndi;
            status = st;
            SubfacForSubtractionFraction = sff;
            scalefac = sf;
            lowpassNeighborWeight = lnw;
            origSect = os;
            leaksum = ls;

        } catch (Exception e) {
            talk(new StringBuffer("While writing section ").append(secnum).append(" to disk, got Exception = ").append(e).toString());
            try {
                iostream.close();
            } catch (Exception e2) {
                talk(new StringBuffer("Got Exception = ").append(e2).toString());
            }
            return false;
        }
        try {
            iostream.close();
            return true;

        } catch (Exception e) {
            talk(new StringBuffer("Got Exception = ").append(e).toString());
            return false;
        }


    }

    /**
     * All diagnostics go to standard output.
     */
    static void talk(String stg) {
        System.out.println(stg);
    }
}
