/*
 * Round-trips images through xImageVolIO in a temporary folder. A colour PNG checks band averaging
 * and the returned size and bit information. A float TIFF checks that writeIma32 and readImaF keep
 * values exactly, and bad paths check that the errors name the path.
 */
package xjava.file;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class xImageVolIOTest {
    @TempDir
    File dir;

    @Test
    void readImaFAveragesColourBands() throws Exception {
        BufferedImage img = new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB);
        img.setRGB(2, 1, 0x1E3C5A);  //30, 60, 90
        File f = new File(dir, "rgb.png");
        ImageIO.write(img, "png", f);
        Object[] ima = xImageVolIO.readImaF(f.getPath());
        // Only pixel (2, 1) is set, at index 2 + 3 * 1 = 5; its bands average to (30 + 60 + 90) /
        // 3 = 60.
        assertArrayEquals(new float[]{0, 0, 0, 0, 0, 60}, (float[]) ima[0]);
        assertArrayEquals(new int[]{3, 2}, (int[]) ima[1]);
        assertArrayEquals(new int[]{8, 3}, (int[]) ima[2]);
    }

    @Test
    void writeIma32IsReadBackExactly() {
        // Negative, tiny and large values survive because the TIFF stores 32-bit floats, so the
        // comparison can be exact.
        float[] values = {-1.5f, 0.1f, 3.0e5f, 1.0e-7f, 0, 255.75f};
        String path = new File(dir, "f.tif").getPath();
        xImageVolIO.writeIma32(path, values, 2, 3);
        Object[] ima = xImageVolIO.readImaF(path);
        assertArrayEquals(values, (float[]) ima[0]);
        assertArrayEquals(new int[]{2, 3}, (int[]) ima[1]);
        assertArrayEquals(new int[]{32, 1}, (int[]) ima[2]);
    }

    @Test
    void unreadableAndUnwritablePathsAreNamed() {
        String missing = new File(dir, "none.tif").getPath();
        assertTrue(assertThrows(RuntimeException.class, () -> xImageVolIO.readImaF(missing)).getMessage().contains(missing));
        // The folder no does not exist, so the write must fail.
        String noDir = new File(dir, "no/f.tif").getPath();
        assertTrue(assertThrows(RuntimeException.class,
                () -> xImageVolIO.writeIma32(noDir, new float[1], 1, 1)).getMessage().contains(noDir));
    }
}
