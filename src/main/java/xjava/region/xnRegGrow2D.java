package xjava.region;

import java.util.Arrays;
import java.util.BitSet;

/**
 * Description: region growing on a 2D image.</br>
 */
public class xnRegGrow2D {

    /**
     * Grow a region from index seed (x + mx * y) through pixels with low <= value <= high,
     * with 4 or 8 neighbours; returns the indices of the region (empty if the seed is outside).
     */
    public static int[] reggro2D(int mx, int my, int seed, int neighbours, float low, float high, float[] image) {
        // The array doubles when full, so the region can grow to any size.
        int[] region = new int[16];
        int count = 0;
        BitSet done = new BitSet();
        // A seed outside low .. high leaves count at 0, so the loop is skipped and the region is
        // empty.
        if (low <= image[seed] && image[seed] <= high) {
            region[count++] = seed;
            done.set(seed);
        }
        // count grows inside the loop, so region works as a breadth-first queue that ends when no
        // new pixel is added.
        for (int r = 0; r < count; r++) {
            int x = region[r] % mx;
            int y = region[r] / mx;
            for (int dy = -1; dy <= 1; dy++) {
                for (int dx = -1; dx <= 1; dx++) {
                    int xn = x + dx;
                    int yn = y + dy;
                    // k can be negative or wrap into another row. The bounds tests come first in
                    // the condition, so done and image are read only inside the image.
                    int k = xn + mx * yn;
                    // 4 neighbours leave out the diagonals
                    if ((neighbours == 8 || dx == 0 || dy == 0) && 0 <= xn && xn < mx && 0 <= yn && yn < my
                            && !done.get(k) && low <= image[k] && image[k] <= high) {
                        if (count == region.length) {
                            region = Arrays.copyOf(region, 2 * count);
                        }
                        region[count++] = k;
                        done.set(k);
                    }
                }
            }
        }
        return Arrays.copyOf(region, count);
    }
}
