/*
 * Tests the line detector end to end and piece by piece. runMain writes a synthetic TIFF of
 * vertical lines into the temporary folder, runs main with -o appended and reads the result back
 * through xImageVolIO. The other tests call the second-derivative stencils, line maps and
 * non-maximum suppressions directly on arrays small enough to work out by hand.
 */
package xjava.canny;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import xjava.file.xImageVolIO;

class xCannyLine2DTest {
    @TempDir
    File dir;

    // 40 x 40 8-bit gray TIFF a/img.tif, background 0, vertical lines {x, value} from y = 5 to 34
    private String image(int... lines) throws Exception {
        BufferedImage img = new BufferedImage(40, 40, BufferedImage.TYPE_BYTE_GRAY);
        // lines holds pairs of x and value; an odd count would read past its end.
        for (int l = 0; l < lines.length; l += 2) {
            for (int y = 5; y < 35; y++) {
                img.getRaster().setSample(lines[l], y, 0, lines[l + 1]);
            }
        }
        File f = new File(dir, "a/img.tif");
        // ImageIO.write does not make the subfolder a, so it is made first.
        f.getParentFile().mkdirs();
        ImageIO.write(img, "tiff", f);
        return f.getPath();
    }

    // run main, return the image it wrote into dir/out
    private float[] runMain(String... args) {
        new File(dir, "out").mkdir();
        String[] cmdArgs = Arrays.copyOf(args, args.length + 2);
        cmdArgs[args.length] = "-o";
        cmdArgs[args.length + 1] = new File(dir, "out").getPath();
        xCannyLine2D.main(cmdArgs);
        // The output is expected under the input's name with _diff2nd2D added; element 0 of the
        // read result is the pixel array.
        return (float[]) xImageVolIO.readImaF(new File(dir, "out/img_diff2nd2D.tif").getPath())[0];
    }

    @Test
    void mainWritesOriginalValuesOnTheLine() throws Exception {
        float[] out = runMain("-i", image(20, 200));
        for (int k = 0; k < out.length; k++) {
            int x = k % 40;
            int y = k / 40;
            if (y != 5 && y != 34) {    //line ends may be cut
                assertEquals(x == 20 && y > 5 && y < 34 ? 200.0f : 0.0f, out[k], "pixel " + x + ", " + y);
            }
        }
    }

    @Test
    void mainUsesRelativeThresholds() throws Exception {
        // Column 30 holds 40, a fifth of the 200 on column 10; with low and high fractions 0.5 and
        // 0.9 the test expects that weaker line to vanish entirely.
        float[] out = runMain("-i", image(10, 200, 30, 40), "-l", "0.5", "0.9");
        assertEquals(200.0f, out[10 + 40 * 20]);
        for (int y = 0; y < 40; y++) {
            assertEquals(0.0f, out[30 + 40 * y]);
        }
    }

    @Test
    void mainDisplaysBothImagesZoomed() throws Exception {
        xCannyLine2D.main(new String[]{"-i", image(20, 200), "-d"});
        // An empty task run with invokeAndWait ends only after the tasks queued earlier with
        // invokeLater, so frames queued by the -d display exist before they are looked up.
        SwingUtilities.invokeAndWait(() -> { });
        for (String title : new String[]{"original image", "diff2nd2D image"}) {
            Frame frame = Arrays.stream(Frame.getFrames()).filter(f -> title.equals(f.getTitle()) && f.isDisplayable())
                    .findFirst().orElseThrow();
            // 80 x 80 is the 40 x 40 image at zoom 2.
            assertEquals(new Dimension(80, 80), ((JFrame) frame).getContentPane().getSize());
            frame.dispose();
        }
    }

    // 30 x 30 image of 100 with a vertical line of value v at x = 15
    private static float[] lineImage(float v) {
        float[] image = new float[30 * 30];
        Arrays.fill(image, 100.0f);
        for (int y = 0; y < 30; y++) {
            image[15 + 30 * y] = v;
        }
        return image;
    }

    @Test
    void diff2nd2DFindsBrightLinesWhenNegativeAndDarkLinesWhenPositive() {
        int[] size = {30, 30};
        float[] pixelSize = {1.0f, 1.0f};
        double[] sigma = {1.0, 1.0};
        double[] thres = {0.01, 0.1};
        int k = 15 + 30 * 15;
        // A bright line (200 on 100) should respond at its centre only when the first boolean is
        // true, and a dark line (0 on 100) only when it is false.
        assertTrue(xCannyLine2D.diff2nd2D(lineImage(200), size, pixelSize, sigma, thres, 16, true, true, false)[k] > 0.0f);
        assertEquals(0.0f, xCannyLine2D.diff2nd2D(lineImage(200), size, pixelSize, sigma, thres, 16, false, true, false)[k]);
        assertTrue(xCannyLine2D.diff2nd2D(lineImage(0), size, pixelSize, sigma, thres, 16, false, true, false)[k] > 0.0f);
        assertEquals(0.0f, xCannyLine2D.diff2nd2D(lineImage(0), size, pixelSize, sigma, thres, 16, true, true, false)[k]);
    }

    @Test
    void nmsThinsABandToAnUnbrokenLine() {
        float[] band = new float[12 * 12];
        for (int y = 2; y < 10; y++) {
            for (int x = 4; x <= 6; x++) {
                band[x + 12 * y] = x == 5 ? 2.0f : 1.0f;
            }
        }
        xCannyLine2D.nms(band, new int[]{12, 12});
        // Rows 3 to 8 must become 0, 2, 0; at the end rows 2 and 9 only the kept centre is
        // checked.
        for (int y = 3; y < 9; y++) {
            assertArrayEquals(new float[]{0, 2, 0}, Arrays.copyOfRange(band, 4 + 12 * y, 7 + 12 * y), "row " + y);
        }
        assertEquals(2.0f, band[5 + 12 * 2]);
        assertEquals(2.0f, band[5 + 12 * 9]);
    }

    @Test
    void diff2nd2DStencilsDivideBySquaredSpacing() {
        float[] image = {0, 2, 3, 4, 1, 6, 7, 8, 9};
        float[] ddx = new float[9];
        float[] ddy = new float[9];
        float[] ddxy = new float[9];
        float[] ddyx = new float[9];
        // With pixel size 2 along x and 1 along y, the x stencil divides by 4, the y stencil by 1
        // and each diagonal stencil by 2² + 1² = 5.
        xCannyLine2D.diff2nd2D(image, ddx, ddy, ddxy, ddyx, new int[]{3, 3}, new float[]{2.0f, 1.0f});
        // Border rows get x values too: index 1 gives (0 + 3 - 2 * 2) / 4 = -0.25 and index 7
        // gives (7 + 9 - 2 * 8) / 4 = 0.
        assertArrayEquals(new float[]{0, -0.25f, 0, 0, 2.0f, 0, 0, 0, 0}, ddx, 1.0e-6f);  //(4 + 6 - 2) / 4
        assertArrayEquals(new float[]{0, 0, 0, -1.0f, 8.0f, 0, 0, 0, 0}, ddy, 1.0e-6f);   //(2 + 8 - 2) / 1
        assertArrayEquals(new float[]{0, 0, 0, 0, 1.4f, 0, 0, 0, 0}, ddxy, 1.0e-6f);     //(9 + 0 - 2) / 5
        assertArrayEquals(new float[]{0, 0, 0, 0, 1.6f, 0, 0, 0, 0}, ddyx, 1.0e-6f);     //(7 + 3 - 2) / 5
    }

    @Test
    void lineMapsMarkLineOrFlanksAndNmsKeepsExtremaOnly() {
        int[] size = {5, 5};
        float[] pixelSize = {1.0f, 1.0f};
        float[] image = new float[25];
        for (int y = 0; y < 5; y++) {
            image[2 + 5 * y] = 1.0f;
        }
        float[] magnitude = new float[25];
        float[] angle = new float[25];
        int row = 5 * 2;
        xCannyLine2D.diff2DLineNeg(image, magnitude, angle, size, pixelSize);
        // Along x the centre gives 0 + 0 - 2 = -2 and each flank 1 + 0 - 0 = 1. The negative map
        // is expected to keep the centre as 2 and to set angle -1 on the rest of the row.
        assertArrayEquals(new float[]{0, 0, 2, 0, 0}, Arrays.copyOfRange(magnitude, row, row + 5));
        assertArrayEquals(new float[]{-1, -1, 0, -1, -1}, Arrays.copyOfRange(angle, row, row + 5));
        xCannyLine2D.diff2DLinePos(image, magnitude, angle, size, pixelSize);
        // The positive map keeps the flanks instead, the absolute map keeps both, and the map with
        // suppression keeps only the centre, which exceeds its flanks.
        assertArrayEquals(new float[]{0, 1, 0, 1, 0}, Arrays.copyOfRange(magnitude, row, row + 5));
        xCannyLine2D.diff2DLineAbs(image, magnitude, angle, size, pixelSize);
        assertArrayEquals(new float[]{0, 1, 2, 1, 0}, Arrays.copyOfRange(magnitude, row, row + 5));
        xCannyLine2D.diff2DLineAbsNMS(image, magnitude, angle, size, pixelSize);
        assertArrayEquals(new float[]{0, 0, 2, 0, 0}, Arrays.copyOfRange(magnitude, row, row + 5));

        int[] direction = new int[1];
        assertEquals(1.0f, xCannyLine2D.maxValue(1.0f, 1.0f, 0.0f, 1.0f, direction));
        assertEquals(1, direction[0]);
    }

    @Test
    void nmsAlongAngleDeletesNonMaximaAndNms1OnlyLineEnds() {
        float[] row = {0, 0, 0, 0, 0, 0, 0, 1, 3, 1, 3, 0, 0, 0, 0, 0, 0, 0};
        float[] angle = new float[row.length];   //all along x
        float[] edges = row.clone();
        xCannyLine2D.nms(edges, angle, new int[]{6, 3});
        // Row 1 is indices 6 to 11; nms keeps only the two 3s, which exceed both of their
        // neighbours along x.
        assertArrayEquals(new float[]{0, 0, 3, 0, 3, 0}, Arrays.copyOfRange(edges, 6, 12));
        edges = row.clone();
        xCannyLine2D.nms1(edges, angle, new int[]{6, 3});
        // nms1 drops the 1 at x = 1, which sits next to a 0, but keeps the 1 at x = 3 that joins
        // the two 3s.
        assertArrayEquals(new float[]{0, 0, 3, 1, 3, 0}, Arrays.copyOfRange(edges, 6, 12));
    }
}
