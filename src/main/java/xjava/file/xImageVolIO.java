package xjava.file;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

/**
 * Description: read and write 2D images (TIFF, PNG, GIF, BMP, JPEG) with javax.imageio.</br>
 */
public class xImageVolIO {

    /**
     * Read an image as floats, index x + m * y.
     * Returns {float[] pixels, int[] {m, n}, int[] {numBits, numBands}}; several colour bands give
     * their mean, an alpha band is left out.
     */
    public static Object[] readImaF(String path) {
        BufferedImage img;
        try {
            img = ImageIO.read(new File(path));
        } catch (IOException e) {
            throw new UncheckedIOException("cannot read image " + path, e);
        }
        // ImageIO.read returns null, not an exception, when no reader accepts the file.
        if (img == null) {
            throw new IllegalArgumentException("no image reader for " + path);
        }
        Raster raster = img.getRaster();
        int m = img.getWidth();
        int n = img.getHeight();
        int numBands = raster.getNumBands();
        // The colour component count leaves out alpha, so an RGBA image averages 3 of its 4 bands.
        int colBands = Math.min(numBands, img.getColorModel().getNumColorComponents());
        // Band 0 is the accumulator that the other colour bands are added into.
        float[] ima = raster.getSamples(0, 0, m, n, 0, (float[]) null);
        for (int b = 1; b < colBands; b++) {
            float[] band = raster.getSamples(0, 0, m, n, b, (float[]) null);
            for (int k = 0; k < ima.length; k++) {
                ima[k] += band[k];
            }
        }
        if (colBands > 1) {
            for (int k = 0; k < ima.length; k++) {
                // For example, bands 30, 60 and 90 give (30 + 60 + 90) / 3 = 60.
                ima[k] /= colBands;
            }
        }
        // The bit count is taken from band 0 only.
        return new Object[]{ima, new int[]{m, n}, new int[]{raster.getSampleModel().getSampleSize(0), numBands}};
    }

    // write an m x n image as one-band 32-bit float TIFF
    public static void writeIma32(String path, float[] ima, int m, int n) {
        // A float gray model stores the values unrounded and unclipped, so negative or large
        // values are read back exactly.
        ComponentColorModel cm = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_GRAY),
                false, false, Transparency.OPAQUE, DataBuffer.TYPE_FLOAT);
        WritableRaster raster = cm.createCompatibleWritableRaster(m, n);
        raster.setSamples(0, 0, m, n, 0, ima);
        try {
            // ImageIO.write returns false when no TIFF writer exists. This is made an IOException
            // so both failures carry the path.
            if (!ImageIO.write(new BufferedImage(cm, raster, false, null), "tiff", new File(path))) {
                throw new IOException("no TIFF writer");
            }
        } catch (IOException e) {
            throw new UncheckedIOException("cannot write image " + path, e);
        }
    }
}
