/*
 * Finds line-like structures in a 2D float image from second differences. The image may first be
 * Gauss smoothed. Second differences are then taken along x, y and both diagonals, and each pixel
 * keeps its strongest positive or negative response together with that direction as an angle. main
 * parses the command line, reads the image, runs the diff2nd2D pipeline and writes or shows the
 * result; the pipeline picks one of four line-detector variants, then applies the 3x3 thinning
 * nms, then an optional two-threshold region connection. Every step uses one flat pixel array
 * indexed x + width * y, with the width in size[0], and all text goes to the static stream ps.
 */
package xjava.canny;

import java.io.PrintStream;
import java.util.Arrays;

import xjava.display.xDisplay;
import xjava.file.xImageVolIO;
import xjava.gauss.xGauss;
import xjava.region.xnRegGrow2D;
import xjava.utilities.xArgs;

/**
 * Description: calculate second derivatives on a 2D image.</br>
 */
public class xCannyLine2D {
    static final boolean DEBUG = false;
    /**
     * Direction codes handed back by maxValue and minValue through direction[0], in the order
     * their arguments are passed (ddx, ddy, ddxy, ddyx); the switch statements in the NMS variants
     * rely on this order.
     */
    private static final int X = 0;      //principal direction X
    private static final int Y = 1;      //principal direction Y
    private static final int XY = 2;     //secondary direction
    private static final int YX = 3;     //secondary direction
    /**
     * Angles in radians stored per pixel for the chosen direction: 0 for x, pi/2 for y, pi/4 for
     * the (+1,+1) diagonal and 3pi/4 for the (-1,+1) diagonal; the angle-based nms methods match
     * these within 1e-7, and -1 marks pixels without a direction.
     */
    private static final float Angle_X = 0.0f;            //angles with vector in the  0. quadrant
    private static final float Angle_Y = (float) Math.PI / 2.0f;  //angles with vector in the  0. quadrant
    private static final float Angle_XY = (float) Math.PI / 4.0f; //angles with vector in the  0. quadrant
    private static final float Angle_YX = (float) Math.PI * 3.0f / 4.0f; //angles with vector in the  0. quadrant

    /** output stream, can be set by the calling funcion */
    public static PrintStream ps = System.out;

    /**
     * Test for calculation of second derivatives on a 2D image.</br>
     * <b>program xCannyLine2D</b></br>
     * <em>This program provides 2D Canny calculation of the second derivatives
     * on a 2D image.</em></br>
     *
     * @param cmdArgs
     */
    public static void main(String[] cmdArgs) {
        boolean doDisp = false;
        boolean doLog = false;

        String inPath = null;
        String outPath = null;
        // Defaults: unit pixel size, sigma 1 on both axes, relative thresholds 0.01 and 0.1,
        // minimum region size 16, with attaching, negative mode and suppression switched on.
        float[] pixelSize = new float[]{1.0f, 1.0f};
        double[] sigma = new double[]{1.0, 1.0};
        double[] thres = new double[]{0.01, 0.1};
        int minSize = 16;
        boolean doAttach = true;
        boolean doNeg = true;
        boolean doNms = true;

        // With no arguments at all, the single flag -u is passed to xArgs.getArgs instead.
        if (cmdArgs.length == 0) {
            cmdArgs = new String[]{"-u"};
        }
        // getArgs returns one entry per option, in the order the options are put below, and null
        // for an option that was not given; the index i below walks the entries in that same
        // order, so adding or moving an option means changing both places.
        Object[] args = xArgs.getArgs(cmdArgs, "xjava.canny.xCannyLine2D",
                "This program provides 2D Canny calculation of the second derivatives on a 2D image.",
                new xArgs().
                        put("-i  <inputPath>", 's', "Input image.  (Default: '" + inPath + "')").
                        put("-o  <outPath>", 's', "Path for output image.  (Default: '" + outPath + "')").
                        put("-h  <dx [dy]>", 'd', "Specify pixel size in x, y.  (Default: '" + pixelSize[0] + ", " + pixelSize[1] + "')", 0).
                        put("-g  <sigmax [sigmay]>", 'd', "Perform Gauss filtering of initial image, " +
                                "specification of sigma in x, y.  (Default: '" + sigma[0] + ", " + sigma[1] + "')", 0).
                        put("-l  <lowThres highThres>", 'd', "Perform double thresholding, " +
                                "specification if lower and higher relative threshold for connecting regions.  " +
                                "(Default: '" + thres[0] + ", " + thres[1] + "')", 2).

                        put("-m  <minsiz>", 'i', "Minimal size of returned regions " +
                                "(smaller regions are deleted).  (Default: '" + minSize + "')").
                        put("-a", 'b', "Attach original image values to output image " +
                                "(instead of values from derivatives)?  (Default: '" + doAttach + "')").
                        put("-n", 'b', "Keep maximal direction if it is negative " +
                                "(instead of positive)?  (Default: '" + doNeg + "')").
                        put("-s", 'b', "Perform non-maxima suppression?  (Default: '" + doNms + "')").

                        put("-d", 'b', "Display images?  (Default: '" + doDisp + "')").
                        put("-v", 'b', "Verbose?  (Default: '" + doLog + "')"));

        int i = 0;
        if (args[i++] != null) {
            inPath = (String) args[i - 1];
        }
        // Backslashes become forward slashes, so the later lastIndexOf('/') handling of file names
        // also works for Windows-style paths.
        if (inPath != null) {
            inPath = inPath.replace('\\', '/');
        }

        if (args[i++] != null) {
            outPath = (String) args[i - 1];
        }
        if (outPath != null) {
            outPath = outPath.replace('\\', '/');
        }
        // One value sets both pixel sizes and a second overrides y; each is then raised to at
        // least 1, so -h 0.5 2 gives 1.0, 2.0.
        if (args[i++] != null) {
            double[] vals = (double[]) args[i - 1];
            if (vals.length > 0) {
                pixelSize[0] = pixelSize[1] = (float) vals[0];
            }
            if (vals.length > 1) {
                pixelSize[1] = (float) vals[1];
            }
            if (pixelSize[0] < 1.0f) {
                pixelSize[0] = 1.0f;
            }
            if (pixelSize[1] < 1.0f) {
                pixelSize[1] = 1.0f;
            }
        }
        // As with the pixel size, one value is used for both axes. If either sigma ends up below
        // 1, sigma becomes null and diff2nd2D skips smoothing; for example -g 0.8 3 disables it
        // entirely.
        if (args[i++] != null) {
            double[] vals = (double[]) args[i - 1];
            if (vals.length > 0) {
                sigma[0] = sigma[1] = (float) vals[0];
            }
            if (vals.length > 1) {
                sigma[1] = (float) vals[1];
            }
            if (sigma[0] < 1.0 || sigma[1] < 1.0) {
                sigma = null;
            }
        }
        // The option takes two values, low and high. If both are zero or below, thres becomes null
        // and the connection step in diff2nd2D is skipped, so the output is the suppressed
        // magnitudes.
        if (args[i++] != null) {
            double[] vals = (double[]) args[i - 1];
            if (thres.length > 0) {
                thres[0] = (float) vals[0];
            }
            if (thres.length > 1) {
                thres[1] = (float) vals[1];
            }
            if (thres[0] <= 0.0 && thres[1] <= 0.0) {
                thres = null;
            }
        }


        // -m sets the minimum size handed to the region connection, where smaller regions are
        // deleted.
        if (args[i++] != null) {
            minSize = (Integer) args[i - 1];
        }
        // Boolean options toggle their defaults: -a turns attaching off, -n turns on positive mode
        // (maxima of the second differences), -s turns suppression off, and -d and -v turn display
        // and logging on.
        if (args[i++] != null) {
            doAttach = !doAttach;
        }
        if (args[i++] != null) {
            doNeg = !doNeg;
        }
        if (args[i++] != null) {
            doNms = !doNms;
        }
        if (args[i++] != null) {
            doDisp = !doDisp;
        }
        if (args[i++] != null) {
            doLog = !doLog;
        }

        if (doLog) {
            ps.println("inImage: " + inPath);
            ps.println("outPath: " + outPath);
            if (pixelSize != null && pixelSize.length > 1) {
                ps.println("dxy: " + pixelSize[0] + ", " + pixelSize[1]);
            } else {
                ps.println("dxy: null");
            }
            if (sigma != null && sigma.length > 1) {
                ps.println("sigmaxy: " + sigma[0] + ", " + sigma[1]);
            } else {
                ps.println("sigmaxy: null");
            }
            if (thres != null && thres.length > 1) {
                ps.println("low, high Thres: " + thres[0] + ", " + thres[1]);
            } else {
                ps.println("low, high Thres: null");
            }
            ps.println("minsiz: " + minSize);
            ps.println("doAttach: " + doAttach);
            ps.println("doNeg: " + doNeg);
            ps.println("doNms: " + doNms);
            ps.println("doDisp: " + doDisp);
            ps.println("doLog: " + doLog);
        }

        if (doLog) {
            ps.println("read original image " + inPath);
        }
        Object[] image;
        float[] orgImage;
        int[] size;
        int[] nBits;
        int m, numBits, numBands;
        // readImaF returns an array holding the pixels as float[], the size as int[] {width,
        // height} and int[] {bits, bands}, as the casts below expect.
        image = xImageVolIO.readImaF(inPath);
        orgImage = (float[]) image[0];
        size = (int[]) image[1];
        nBits = (int[]) image[2];
        // size[0] is the width m and size[1] the height n; every flat index below is x + m * y.
        m = size[0];
        int n = size[1];
        numBits = nBits[0];
        numBands = nBits[1];
        if (doLog) {
            ps.println("mx, my: (" + m + ", " + n + ")");
        }
        if (doLog) {
            ps.println("numBits, numBands: (" + numBits + ", " + numBands + ")");
        }
        if (doDisp) {
            xDisplay.DispIma(m, n, orgImage, "original image", true, 2);
        }


        if (doLog) {
            ps.println("calculate second derivatives on a 2D image");
        }

        // The result has the same flat layout as the input and holds magnitudes, or
        // connected-region values when thresholds are set, with zero where nothing was kept.
        float[] result = diff2nd2D(orgImage, new int[]{m, n}, pixelSize, sigma, thres, minSize, doNeg, doNms, doLog);

        // With attach on, each result pixel above 1e-7 takes the original intensity instead, so
        // the output shows the image only along detected lines and is zero elsewhere.
        if (doAttach) {
            for (int j = 0; j < result.length; j++) {
                if (result[j] > 1.0e-7) {
                    result[j] = orgImage[j];
                }
            }
        }

        String outFile;
        // write
        if (outPath != null) {
            // The output name is the input file name with _diff2nd2D placed before its extension,
            // moved into outPath. Example: inPath /data/img.tif with outPath out/ gives
            // img_diff2nd2D.tif, then out//img_diff2nd2D.tif, which the loop below turns into
            // out/img_diff2nd2D.tif.
            outFile = inPath.substring(0, inPath.lastIndexOf('.')) + "_diff2nd2D" + inPath.substring(inPath.lastIndexOf('.'));
            //remove path (delete part up to last /)
            if (outFile.indexOf('/') >= 0) {
                outFile = outFile.substring(outFile.lastIndexOf('/') + 1);
            }
            if (outPath.length() > 0) {
                outFile = outPath + "/" + outFile;
            }
            // Each pass removes one slash of the first double slash, so a run of slashes of any
            // length collapses to one.
            while (outFile.indexOf("//") >= 0) {
                outFile = outFile.substring(0, outFile.indexOf("//")) + outFile.substring(outFile.indexOf("//") + 1); //unique /
            }

            if (doLog) {
                ps.println("write image to " + outFile);
            }
            // The result is written as a 32-bit image with the same width and height as the input.
            xImageVolIO.writeIma32(outFile, result, m, n);
        }
        if (doDisp) {
            xDisplay.DispIma(m, n, result, "diff2nd2D image", true, 2);
        }

    }   // main


    // method for calculation of second derivatives on a 2D image
    public static float[] diff2nd2D(final float[] image, final int[] size, final float[] pixelSize,
            final double[] sigma, final double[] threshold, final int minSize,
            final boolean negative, final boolean nms, final boolean verbose) {
        // local variables
        float[] magnitude, angle;
        int sizeX, sizeY;

        // Pipeline behind main: optional smoothing, second differences, optional thinning,
        // optional connection. imageH is the input itself unless smoothing runs, and the
        // derivative step only reads it.
        float[] imageH = image;
        // Smoothing is skipped when sigma is null or when both sigmas are zero or below.
        if ((sigma == null) || ((sigma[0] <= 0.0) && (sigma[1] <= 0.0))) {
            // do not smooth
        } else {
            // smooth image
            if (verbose) {
                ps.println("Gauss filtering");
            }
            // Kernel width is 8 * sigma + 1, truncated, so sigma 1.0 gives 9 and sigma 1.5 gives
            // 13, about four sigma on each side of the center.
            sizeX = (int) (4.0 * 2.0 * sigma[0] + 1.0);
            sizeY = (int) (4.0 * 2.0 * sigma[1] + 1.0);
            if (sigma[0] > 0.0 || sigma[1] > 0.0) {
                imageH = xGauss.gauss2D(image, size[0], size[1], sigma[0], sigma[1], sizeX, sizeY);
            }
        }

        // calculate second derivatives
        if (verbose) {
            ps.println("calculate second derivatives");
        }
        // Each variant first resets magnitude to 0 and angle to -1, then fills only the pixels it
        // keeps.
        magnitude = new float[image.length];
        angle = new float[image.length];
        // negative selects the minimum of the second differences, which responds to bright lines:
        // the profile 1, 3, 1 gives -4 and so magnitude 4. Otherwise the maximum is used. nms
        // selects the variant that also compares each pixel with its two neighbours along the
        // chosen direction.
        if (!negative) {
            if (nms) {
                diff2DLinePosNMS(imageH, magnitude, angle, size, pixelSize);
            } else {
                diff2DLinePos(imageH, magnitude, angle, size, pixelSize);
            }
        } else {
            if (nms) {
                diff2DLineNegNMS(imageH, magnitude, angle, size, pixelSize);
            } else {
                diff2DLineNeg(imageH, magnitude, angle, size, pixelSize);
            }
        }

        // local non-maxima suppression
        if (nms) {
            if (verbose) {
                ps.println("non-maxima suppression");
            }
            // The 3x3 thinning then works in place on magnitude.
            nms(magnitude, size, verbose);
        }

        // Without thresholds the thinned magnitudes are returned as they are, in the same array
        // that was filled above.
        float[] edges = magnitude;
        // connectivity
        if (threshold != null) {
            if (verbose) {
                ps.println("connect regions");
            }
            // Double thresholding with the relative low and high values and the minimum region
            // size is delegated to xConnectRegion2Df; the array from getConn replaces the
            // magnitudes as the returned result.
            edges = new xConnectRegion2Df(edges, size[0], size[1], threshold[0], threshold[1], minSize).getConn();
        }

        return edges;
    }   // diff2nd2D


    // second derivatives in x, y and both diagonal directions
    public static void diff2nd2D(final float[] image, final float[] ddx, final float[] ddy,
            final float[] ddxy, final float[] ddyx, final int[] size, final float[] pixelSize) {
        // Central second differences per pixel, such as (f[x-1] + f[x+1] - 2f[x]) / dx^2 along x;
        // for the profile 1, 3, 1 with dx 1 that is -4. Both diagonals divide by dx^2 + dy^2, the
        // squared diagonal step, so with pixel size 1, 1 the diagonal sum is halved.
        float[] dx = new float[3];
        dx[0] = pixelSize[0] * pixelSize[0];    //dx * dx
        dx[1] = pixelSize[1] * pixelSize[1];    //dy * dy
        dx[2] = dx[0] + dx[1];              //dx * dx + dy * dy (xy and yx)

        float[] dxInv = new float[3];
        dxInv[0] = 1.0f / dx[0];                //  1 / dx/dx
        dxInv[1] = 1.0f / dx[1];                //  1 / dy/dy
        dxInv[2] = 1.0f / dx[2];                //  1 / (dx*dx + dy*dy)

        // Only interior pixels are written: x differences skip the first and last column, y
        // differences the first and last row, and diagonals need both. Border entries keep what
        // the caller put there, which is zero for the freshly allocated arrays of the callers in
        // this class.
        int i, j;
        for (i = 0; i < size[0]; i++) {
            for (j = 0; j < size[1]; j++) {
                // v0 is twice the center value and is shared by all four sums.
                float v0 = 2.0f * image[i + (size[0] * j)];
                //x
                if (i > 0 && i < (size[0] - 1)) {
                    ddx[i + (size[0] * j)] = dxInv[0] * (image[i + (size[0] * j) - 1] + image[i + (size[0] * j) + 1] - v0);
                }
                //y
                if (j > 0 && j < (size[1] - 1)) {
                    ddy[i + (size[0] * j)] = dxInv[1] * (image[i + (size[0] * (j - 1))] + image[i + (size[0] * (j + 1))] - v0);
                }
                //xy and yx
                if (i > 0 && i < (size[0] - 1) && j > 0 && j < (size[1] - 1)) {
                    // ddxy pairs (x+1, y+1) with (x-1, y-1); ddyx pairs (x-1, y+1) with (x+1,
                    // y-1).
                    ddxy[i + (size[0] * j)] = dxInv[2] * (image[i + 1 + (size[0] * (j + 1))] + image[i - 1 + (size[0] * (j - 1))] - v0);
                    ddyx[i + (size[0] * j)] = dxInv[2] * (image[i - 1 + (size[0] * (j + 1))] + image[i + 1 + (size[0] * (j - 1))] - v0);
                }
            }
        }
    }


    //find max of four values, return max value and direction
    public static float maxValue(float v0, float v1, float v2, float v3, int[] direction) {
        // Ties between v0 and v1 go to v1, but later ties keep the earlier value: (2, 2, 1, 1)
        // gives 2 with direction 1, and (1, 3, 3, 0) gives 3 with direction 1. The direction comes
        // back in direction[0], so the array needs at least one element.
        int dir;
        float max;
        if (v0 > v1) {
            max = v0;
            dir = 0;
        } else {
            max = v1;
            dir = 1;
        }
        if (v2 > max) {
            max = v2;
            dir = 2;
        }
        if (v3 > max) {
            max = v3;
            dir = 3;
        }
        direction[0] = dir;
        return max;
    }  //maxValue


    //find min of four values, return min value and direction
    public static float minValue(float v0, float v1, float v2, float v3, int[] direction) {
        // Same tie rules as maxValue: (-2, -2, 0, 0) gives -2 with direction 1.
        int dir;
        float min;
        if (v0 < v1) {
            min = v0;
            dir = 0;
        } else {
            min = v1;
            dir = 1;
        }
        if (v2 < min) {
            min = v2;
            dir = 2;
        }
        if (v3 < min) {
            min = v3;
            dir = 3;
        }
        direction[0] = dir;
        return min;
    }  //minValue


    // calculate maximum of second derivatives, only for line (no end or transition)
    public static void diff2DLinePos(final float[] image, final float[] magnitude, final float[] angle, final int[] size, final float[] pixelSize) {

        // Derivative buffers are allocated per call at full image size, so their border entries
        // stay zero.
        float[] ddx = new float[size[0] * size[1]];
        float[] ddy = new float[size[0] * size[1]];
        float[] ddxy = new float[size[0] * size[1]];
        float[] ddyx = new float[size[0] * size[1]];
        Arrays.fill(magnitude, 0.0f);
        Arrays.fill(angle, -1.0f);
        // Indexed by the direction code from maxValue, so the order must match X, Y, XY, YX.
        float[] angleCalc = {Angle_X, Angle_Y, Angle_XY, Angle_YX};

        diff2nd2D(image, ddx, ddy, ddxy, ddyx, size, pixelSize);

        //search in defined direction for max
        float max;
        int i, j, k;
        int[] dir = new int[1];
        for (i = 0; i < size[0]; i++) {
            for (j = 0; j < size[1]; j++) {
                // k is the flat index of column i, row j.
                k = i + (size[0] * j);
                max = maxValue(ddx[k], ddy[k], ddxy[k], ddyx[k], dir);
                // Only positive maxima count, and the magnitude is the largest second difference
                // itself; other pixels keep 0 and -1.
                if (max > 0.0) {
                    magnitude[k] = max;
                    angle[k] = angleCalc[dir[0]];
                }
            }
        }
    }

    // calculate maximum of second derivatives, only for line (no end or transition)
    //     second derivative must be different from zero in the neighbouring in the considered direction
    public static void diff2DLinePosNMS(final float[] image, final float[] magnitude, final float[] angle, final int[] size, final float[] pixelSize) {

        // Like diff2DLinePos, but a pixel is kept only if its maximum is not below the same
        // directional difference at both neighbours along that direction. For X at (5, 3), ddx at
        // (4, 3) and (6, 3) must both be at most max. Pixels whose neighbour would lie outside the
        // image are dropped, so the border stays 0 and -1.
        float[] ddx = new float[size[0] * size[1]];
        float[] ddy = new float[size[0] * size[1]];
        float[] ddxy = new float[size[0] * size[1]];
        float[] ddyx = new float[size[0] * size[1]];
        Arrays.fill(magnitude, 0.0f);
        Arrays.fill(angle, -1.0f);

        diff2nd2D(image, ddx, ddy, ddxy, ddyx, size, pixelSize);

        //search in defined direction for max that differs from zero
        float max;
        int i, j, k;
        int[] dir = new int[1];
        for (i = 0; i < size[0]; i++) {
            for (j = 0; j < size[1]; j++) {
                k = i + (size[0] * j);
                max = maxValue(ddx[k], ddy[k], ddxy[k], ddyx[k], dir);

                if (max > 0.0) {
                    // The cases use the direction codes, which follow the argument order of
                    // maxValue.
                    switch (dir[0]) {
                        case X:
                            if (i > 0 && i < (size[0] - 1) && max >= ddx[(i + 1) + (size[0] * j)] && max >= ddx[(i - 1) + (size[0] * j)]) {
                                magnitude[k] = max;
                                angle[k] = Angle_X;
                            }
                            break;
                        case Y:
                            if (j > 0 && j < (size[1] - 1) && max >= ddy[i + (size[0] * (j + 1))] && max >= ddy[i + (size[0] * (j - 1))]) {
                                magnitude[k] = max;
                                angle[k] = Angle_Y;
                            }
                            break;
                        case XY:
                            if (i > 0 && i < (size[0] - 1) && j > 0 && j < (size[1] - 1)
                                    && max >= ddxy[(i + 1) + (size[0] * (j + 1))] && max >= ddxy[(i - 1) + (size[0] * (j - 1))]) {
                                magnitude[k] = max;
                                angle[k] = Angle_XY;
                            }
                            break;
                        case YX:
                            // For YX the compared neighbours are (x+1, y-1) and (x-1, y+1), the
                            // same diagonal that ddyx uses.
                            if (i > 0 && i < (size[0] - 1) && j > 0 && j < (size[1] - 1)
                                    && max >= ddyx[(i + 1) + (size[0] * (j - 1))] && max >= ddyx[(i - 1) + (size[0] * (j + 1))]) {
                                magnitude[k] = max;
                                angle[k] = Angle_YX;
                            }
                            break;
                    }   // switch
                }
            }   // loop in j
        }   // loop in i
    }

    // calculate minimum of second derivatives, only for line (no end or transition)
    public static void diff2DLineNeg(final float[] image, final float[] magnitude, final float[] angle, final int[] size, final float[] pixelSize) {

        // Mirror of diff2DLinePos for minima: a bright line with profile 1, 3, 1 gives ddx -4 and
        // so magnitude 4, while flat or valley pixels keep 0 and -1.
        float[] ddx = new float[size[0] * size[1]];
        float[] ddy = new float[size[0] * size[1]];
        float[] ddxy = new float[size[0] * size[1]];
        float[] ddyx = new float[size[0] * size[1]];
        Arrays.fill(magnitude, 0.0f);
        Arrays.fill(angle, -1.0f);
        float[] angleCalc = {Angle_X, Angle_Y, Angle_XY, Angle_YX};

        diff2nd2D(image, ddx, ddy, ddxy, ddyx, size, pixelSize);

        //search in defined direction for min
        float min;
        int i, j, k;
        int[] dir = new int[1];
        for (i = 0; i < size[0]; i++) {
            for (j = 0; j < size[1]; j++) {
                k = i + (size[0] * j);
                min = minValue(ddx[k], ddy[k], ddxy[k], ddyx[k], dir);
                if (min < 0.0) {
                    // Magnitude is stored as the positive value -min, so later thresholds work on
                    // positive numbers just as in the maximum case.
                    magnitude[k] = -min;
                    angle[k] = angleCalc[dir[0]];
                }
            }
        }
    }

    // calculate minimum of second derivatives, only for line (no end or transition)
    //     second derivative must be different from zero in the neighbouring in the considered direction  
    public static void diff2DLineNegNMS(final float[] image, final float[] magnitude, final float[] angle, final int[] size, final float[] pixelSize) {

        // Mirror of diff2DLinePosNMS: a pixel is kept when its minimum is not above the same
        // directional difference at both neighbours along that direction, that is, when it is at
        // least as strongly negative; border pixels are dropped.
        float[] ddx = new float[size[0] * size[1]];
        float[] ddy = new float[size[0] * size[1]];
        float[] ddxy = new float[size[0] * size[1]];
        float[] ddyx = new float[size[0] * size[1]];
        Arrays.fill(magnitude, 0.0f);
        Arrays.fill(angle, -1.0f);

        diff2nd2D(image, ddx, ddy, ddxy, ddyx, size, pixelSize);

        //search in defined direction for min that differs from zero
        float min;
        int i, j, k;
        int[] dir = new int[1];
        for (i = 0; i < size[0]; i++) {
            for (j = 0; j < size[1]; j++) {
                k = i + (size[0] * j);
                min = minValue(ddx[k], ddy[k], ddxy[k], ddyx[k], dir);
                if (min < 0.0) {
                    switch (dir[0]) {
                        case X:
                            if (i > 0 && i < (size[0] - 1) && min <= ddx[(i + 1) + (size[0] * j)] && min <= ddx[(i - 1) + (size[0] * j)]) {
                                magnitude[k] = -min;
                                angle[k] = Angle_X;
                            }
                            break;
                        case Y:
                            if (j > 0 && j < (size[1] - 1) && min <= ddy[i + (size[0] * (j + 1))] && min <= ddy[i + (size[0] * (j - 1))]) {
                                magnitude[k] = -min;
                                angle[k] = Angle_Y;
                            }
                            break;
                        case XY:
                            if (i > 0 && i < (size[0] - 1) && j > 0 && j < (size[1] - 1)
                                    && min <= ddxy[(i + 1) + (size[0] * (j + 1))] && min <= ddxy[(i - 1) + (size[0] * (j - 1))]) {
                                magnitude[k] = -min;
                                angle[k] = Angle_XY;
                            }
                            break;
                        case YX:
                            if (i > 0 && i < (size[0] - 1) && j > 0 && j < (size[1] - 1)
                                    && min <= ddyx[(i + 1) + (size[0] * (j - 1))] && min <= ddyx[(i - 1) + (size[0] * (j + 1))]) {
                                magnitude[k] = -min;
                                angle[k] = Angle_YX;
                            }
                            break;
                    }   // switch
                }
            }   // loop in j
        }   // loop in i
    }


    // non-maxima suppression on 3x3 neighbourhoods
    public static void nms(float[] edgePre, int[] sizePre) {
        // Runs the 3x3 thinning without logging.
        nms(edgePre, sizePre, false);
    }

    public static void nms(float[] edgePre, int[] sizePre, boolean doLog) {
        // Values at or below edgeThres count as background throughout; the first loop sets them to
        // exactly zero, negatives included.
        final float edgeThres = 1.0e-5f;
        int xw = 3;
        int xh = 3;
        int sizeCon;
        float wMin, wMax;

        int i, k, dx, dy, circle, cntSw;

        for (k = 0; k < edgePre.length; k++) {          // set zero for small values
            if (edgePre[k] <= edgeThres) {
                edgePre[k] = 0.0f;
            }
        }

        sizeCon = 0;
        // repeat runs of nms until no more values are deleted
        for (circle = 0, cntSw = 1; cntSw > 0; circle++) {

            for (cntSw = 0, i = 0; i < sizePre[1]; i++) {
                for (int j = 0; j < sizePre[0]; j++) {
                    float v = edgePre[j + (sizePre[0] * i)];
                    if (v > edgeThres) {
                        boolean deletePoint = true;
                        // Window cells outside the image stay 0 and so count as background.
                        float[] window = new float[xw * xh];

                        int xMin = Integer.MAX_VALUE;
                        int xMax = Integer.MIN_VALUE;
                        int yMin = Integer.MAX_VALUE;
                        int yMax = Integer.MIN_VALUE;

                        // initialise window around possible value
                        for (dy = -1; dy <= 1; dy++) {
                            for (dx = -1; dx <= 1; dx++) {
                                if (0 <= (j + dx) && (j + dx) < sizePre[0] && 0 <= (i + dy) && (i + dy) < sizePre[1]) {
                                    // Window cell (dx+1) + 3*(dy+1) holds the neighbour at offset
                                    // (dx, dy), so index 4 is the center.
                                    window[dx + 1 + xw * (dy + 1)] = edgePre[(j + dx) + (sizePre[0] * (i + dy))];
                                }
                            }
                        }

                        // delete point for criteria
                        // 1. can not be maximum
                        int count = 0;
                        // count includes the center itself, and wMin and wMax are taken over all
                        // above-threshold cells, center included.
                        wMin = Float.MAX_VALUE;
                        wMax = -Float.MAX_VALUE;

                        for (k = 0; k < window.length; k++) {
                            if (window[k] > edgeThres) {
                                count++;
                                wMin = window[k] < wMin ? window[k] : wMin;
                                wMax = window[k] > wMax ? window[k] : wMax;
                            }
                        }
                        // A point at least as large as every window value is kept, so local maxima
                        // and ties with the maximum are never deleted.
                        if (!(edgePre[j + (sizePre[0] * i)] < wMax)) {
                            deletePoint = false;
                        }
                        // 2. can not be in center of point-like, line-like, or plane-like
                        if (count >= 7 || count <= 2) {
                            deletePoint = false;
                        }
                        // 5. center pixel can not remove too much
                        if (deletePoint) {
                            // With the center cleared, k finds the first remaining above-threshold
                            // cell as a seed; if there is none the point is kept.
                            window[4] = 0.0f;
                            for (k = 0; k < window.length && window[k] <= edgeThres; k++) {
                                ;
                            }
                            if (k == window.length) {
                                deletePoint = false;
                            } else {
                                // reggro2D gets the 3x3 window, the seed k, the value 8 and the
                                // range wMin to Float.MAX_VALUE; if the array it returns has fewer
                                // entries than count - 1, the number of neighbours left once the
                                // center is gone, the point is kept.
                                if (xnRegGrow2D.reggro2D(xw, xh, k, 8, wMin, Float.MAX_VALUE, window).length < count - 1) {
                                    deletePoint = false;
                                }
                            }
                        }

                        // 6. only delete points along center row or column
                        if (deletePoint) {
                            // Bounding box of the remaining neighbours in window coordinates; the
                            // center is already 0 and is not counted.
                            for (int ih = 0; ih < xh; ih++) {
                                for (int jh = 0; jh < xw; jh++) {
                                    if (window[jh + ih * xw] > edgeThres) {
                                        xMin = jh < xMin ? jh : xMin;
                                        xMax = jh > xMax ? jh : xMax;
                                        yMin = ih < yMin ? ih : yMin;
                                        yMax = ih > yMax ? ih : yMax;
                                    }
                                }
                            }
                            // Deletion needs the neighbours to span the full window width or
                            // height: neighbours in columns 0 and 2 allow it, while two neighbours
                            // both in column 0 do not.
                            if (!((xMin == 0 && xMax == 2) || (yMin == 0 && yMax == 2))) {
                                deletePoint = false;
                            }
                        }
                        if (deletePoint) {
                            edgePre[j + (sizePre[0] * i)] = 0.0f;
                            cntSw++;
                        }
                    }
                }
            }
            if (doLog) {
                ps.println("deleted at run " + circle + ": " + cntSw);
            }
        }

        // The count of remaining points is used only for the log line.
        for (sizeCon = 0, k = 0; k < edgePre.length; k++) { // sizeCalc
            if (edgePre[k] > edgeThres) {
                sizeCon++;
            }
        }

        if (doLog) {
            ps.println("Count: " + sizeCon);
        }
    }


    // iterative non-maxima suppression along the given angle
    public static void nms(float[] edgePre, float[] angle, int[] sizePre) {
        // Repeatedly zeroes each positive pixel that is smaller than either neighbour along its
        // stored angle, until a pass removes nothing. Angles are matched to the four constants
        // within 1e-7, so pixels with angle -1 are never removed, and a pixel whose neighbour
        // would lie outside the image is not removed either. Deletions act in place within a pass.
        boolean cont = true;
        int deletedCount = 0;
        float value;
        while (cont) {
            deletedCount = 0;
            for (int x = 0; x < sizePre[0]; x++) {
                for (int y = 0; y < sizePre[1]; y++) {
                    int k = x + (sizePre[0] * y);
                    value = edgePre[k];
                    if (value > 0.0) {
                        if (Math.abs(angle[k] - Angle_X) < 1.0e-7) {
                            if (x > 0 && x < (sizePre[0] - 1)
                                    && (value < edgePre[(x + 1) + (sizePre[0] * (y))]
                                    || value < edgePre[(x - 1) + (sizePre[0] * (y))])) {
                                edgePre[k] = 0.0f;
                                deletedCount++;
                            }
                        } else if (Math.abs(angle[k] - Angle_Y) < 1.0e-7) {
                            if (y > 0 && y < (sizePre[1] - 1)
                                    && (value < edgePre[x + (sizePre[0] * (y + 1))]
                                    || value < edgePre[x + (sizePre[0] * (y - 1))])) {
                                edgePre[k] = 0.0f;
                                deletedCount++;
                            }
                        } else if (Math.abs(angle[k] - Angle_XY) < 1.0e-7) {
                            if (x > 0 && x < (sizePre[0] - 1) && y > 0 && y < (sizePre[1] - 1)
                                    && (value < edgePre[(x + 1) + (sizePre[0] * (y + 1))]
                                    || value < edgePre[(x - 1) + (sizePre[0] * (y - 1))])) {
                                edgePre[k] = 0.0f;
                                deletedCount++;
                            }
                        } else if (Math.abs(angle[k] - Angle_YX) < 1.0e-7) {
                            if (x > 0 && x < (sizePre[0] - 1) && y > 0 && y < (sizePre[1] - 1)
                                    && (value < edgePre[(x + 1) + (sizePre[0] * (y - 1))]
                                    || value < edgePre[(x - 1) + (sizePre[0] * (y + 1))])) {
                                edgePre[k] = 0.0f;
                                deletedCount++;
                            }
                        }
                    }
                }
            }
            // Each pass prints its deletion count to ps, whatever the logging settings.
            ps.println(deletedCount);
            cont = (deletedCount > 0);
        }
    }


    // iterative non-maxima suppression along the given angle, only at line ends (one neighbour is zero)
    public static void nms1(float[] edgePre, float[] angle, int[] sizePre) {
        int i, j, k;
        boolean cont;
        int deletedCount;

        // Values below 1e-7, negatives included, are first set to exactly 0, because the end test
        // below compares neighbours with 0.0f for equality.
        for (i = 0; i < sizePre[0]; i++) {
            for (j = 0; j < sizePre[1]; j++) {
                k = i + (sizePre[0] * j);
                if (edgePre[k] < 1.0e-7) {
                    edgePre[k] = 0.0f;
                }
            }
        }

        cont = true;

        float value;
        // A pixel is removed only at a line end, where one neighbour along its angle is 0 and the
        // other is larger than the pixel. Along x the row 0, 2, 5 loses the 2; the next pass sees
        // 0 beside the 5 and tests it against its own right neighbour, so a weak tail is trimmed
        // step by step until the end value is a local peak.
        while (cont) {
            deletedCount = 0;
            for (int x = 0; x < sizePre[0]; x++) {
                for (int y = 0; y < sizePre[1]; y++) {
                    k = x + (y * sizePre[0]);
                    value = edgePre[k];
                    if (value > 0.0f) {
                        if (Math.abs(angle[k] - Angle_X) < 1.0e-7) {
                            if (x > 0 && x < (sizePre[0] - 1)
                                    && ((edgePre[(x - 1) + (sizePre[0] * (y))] == 0.0f
                                    && value < edgePre[(x + 1) + (sizePre[0] * (y))])
                                    || (edgePre[(x + 1) + (sizePre[0] * (y))] == 0.0f && value < edgePre[(x - 1) + (sizePre[0] * (y))]))) {
                                edgePre[k] = 0.0f;
                                deletedCount++;
                            }
                        } else if (Math.abs(angle[k] - Angle_Y) < 1.0e-7) {
                            if (y > 0 && y < (sizePre[1] - 1)
                                    && ((edgePre[x + (sizePre[0] * (y - 1))] == 0.0f
                                    && value < edgePre[x + (sizePre[0] * (y + 1))])
                                    || (edgePre[x + (sizePre[0] * (y + 1))] == 0.0f && value < edgePre[x + (sizePre[0] * (y - 1))]))) {
                                edgePre[k] = 0.0f;
                                deletedCount++;
                            }
                        } else if (Math.abs(angle[k] - Angle_XY) < 1.0e-7) {
                            if (x > 0 && x < (sizePre[0] - 1) && y > 0 && y < (sizePre[1] - 1)
                                    && ((edgePre[(x - 1) + (sizePre[0] * (y - 1))] == 0.0f
                                    && value < edgePre[(x + 1) + (sizePre[0] * (y + 1))])
                                    || (edgePre[(x + 1) + (sizePre[0] * (y + 1))] == 0.0f
                                    && value < edgePre[(x - 1) + (sizePre[0] * (y - 1))]))) {
                                edgePre[k] = 0.0f;
                                deletedCount++;
                            }
                        } else if (Math.abs(angle[k] - Angle_YX) < 1.0e-7) {
                            if (x > 0 && x < (sizePre[0] - 1) && y > 0 && y < (sizePre[1] - 1)
                                    && ((edgePre[(x - 1) + (sizePre[0] * (y + 1))] == 0.0f
                                    && value < edgePre[(x + 1) + (sizePre[0] * (y - 1))])
                                    || (edgePre[(x + 1) + (sizePre[0] * (y - 1))] == 0.0f
                                    && value < edgePre[(x - 1) + (sizePre[0] * (y + 1))]))) {
                                edgePre[k] = 0.0f;
                                deletedCount++;
                            }
                        }
                    }
                }
            }
            // As in nms, each pass prints its deletion count to ps.
            ps.println(deletedCount);
            cont = (deletedCount > 0);
        }
    }


    // calculate maximum of absolute values of second derivatives, only for line (no end or transition)
    public static void diff2DLineAbs(final float[] image, final float[] magnitude, final float[] angle, final int[] size, final float[] pixelSize) {

        // Like diff2DLinePos but on absolute differences, so strong responses of either sign are
        // kept; max > 0 then excludes only pixels where all four differences are zero, such as
        // flat areas and the image corners.
        float[] ddx = new float[size[0] * size[1]];
        float[] ddy = new float[size[0] * size[1]];
        float[] ddxy = new float[size[0] * size[1]];
        float[] ddyx = new float[size[0] * size[1]];
        Arrays.fill(magnitude, 0.0f);
        Arrays.fill(angle, -1.0f);
        float[] angleCalc = {Angle_X, Angle_Y, Angle_XY, Angle_YX};

        diff2nd2D(image, ddx, ddy, ddxy, ddyx, size, pixelSize);

        //search in defined direction for max
        float max;
        int i, j, k;
        int[] dir = new int[1];
        for (i = 0; i < size[0]; i++) {
            for (j = 0; j < size[1]; j++) {
                k = i + (size[0] * j);
                max = maxValue(Math.abs(ddx[k]), Math.abs(ddy[k]), Math.abs(ddxy[k]), Math.abs(ddyx[k]), dir);
                if (max > 0.0) {
                    magnitude[k] = max;
                    angle[k] = angleCalc[dir[0]];
                }
            }
        }
    }


    // calculate maximum of absolute values of second derivatives, only for line (no end or transition)
    //     second derivative must be different from zero in the neighbouring in the considered direction
    public static void diff2DLineAbsNMS(final float[] image, final float[] magnitude, final float[] angle, final int[] size, final float[] pixelSize) {

        // Like diff2DLinePosNMS, but the derivative arrays are first turned into absolute values
        // in place, so both the chosen maximum and the neighbour comparisons use magnitudes
        // regardless of sign.
        float[] ddx = new float[size[0] * size[1]];
        float[] ddy = new float[size[0] * size[1]];
        float[] ddxy = new float[size[0] * size[1]];
        float[] ddyx = new float[size[0] * size[1]];
        Arrays.fill(magnitude, 0.0f);
        Arrays.fill(angle, -1.0f);

        diff2nd2D(image, ddx, ddy, ddxy, ddyx, size, pixelSize);

        //set absolute values
        int k;
        for (k = 0; k < size[0] * size[1]; k++) {
            ddx[k] = Math.abs(ddx[k]);
            ddxy[k] = Math.abs(ddxy[k]);
            ddyx[k] = Math.abs(ddyx[k]);
            ddy[k] = Math.abs(ddy[k]);
        }
        //search in defined direction for max that differs from zero
        float max;
        int i, j;
        int[] dir = new int[1];
        for (i = 0; i < size[0]; i++) {
            for (j = 0; j < size[1]; j++) {
                k = i + (size[0] * j);
                max = maxValue(ddx[k], ddy[k], ddxy[k], ddyx[k], dir);

                if (max > 0.0) {
                    // Neighbour tests are those of diff2DLinePosNMS, now on absolute values: with
                    // ddx -4 at the center and 3 and -5 at its x neighbours, 4 is below 5 and the
                    // pixel is dropped.
                    switch (dir[0]) {
                        case X:
                            if (i > 0 && i < (size[0] - 1) && max >= ddx[(i + 1) + (size[0] * j)] && max >= ddx[(i - 1) + (size[0] * j)]) {
                                magnitude[k] = max;
                                angle[k] = Angle_X;
                            }
                            break;
                        case Y:
                            if (j > 0 && j < (size[1] - 1) && max >= ddy[i + (size[0] * (j + 1))] && max >= ddy[i + (size[0] * (j - 1))]) {
                                magnitude[k] = max;
                                angle[k] = Angle_Y;
                            }
                            break;
                        case XY:
                            if (i > 0 && i < (size[0] - 1) && j > 0 && j < (size[1] - 1)
                                    && max >= ddxy[(i + 1) + (size[0] * (j + 1))] && max >= ddxy[(i - 1) + (size[0] * (j - 1))]) {
                                magnitude[k] = max;
                                angle[k] = Angle_XY;
                            }
                            break;
                        case YX:
                            if (i > 0 && i < (size[0] - 1) && j > 0 && j < (size[1] - 1)
                                    && max >= ddyx[(i + 1) + (size[0] * (j - 1))] && max >= ddyx[(i - 1) + (size[0] * (j + 1))]) {
                                magnitude[k] = max;
                                angle[k] = Angle_YX;
                            }
                            break;
                    }   // switch
                }
            }   // loop in j
        }   // loop in i
    }
}
