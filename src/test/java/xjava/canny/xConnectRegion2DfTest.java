package xjava.canny;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

class xConnectRegion2DfTest {

    @Test
    void keepsWeakRegionsTouchingAStrongPixelAndLargeEnough() {
        int mx = 8;
        float[] edges = new float[mx * 8];
        for (int x = 0; x < 6; x++) {
            edges[x + mx * 1] = 0.3f;   //weak, with one strong pixel: kept
            edges[x + mx * 4] = 0.3f;   //weak only: dropped
        }
        edges[3 + mx * 1] = 1.0f;
        edges[6 + mx * 2] = 0.3f;       //diagonal neighbour of the kept region: kept
        edges[7 + mx * 2] = 0.1f;       //below the low threshold: dropped
        edges[0 + mx * 6] = 1.0f;       //strong but smaller than minSize: dropped
        edges[1 + mx * 6] = 1.0f;
        float[] input = edges.clone();
        float[] expected = new float[edges.length];
        // The expected image keeps rows 1 and 2, except for the 0.1 pixel.
        System.arraycopy(edges, mx, expected, mx, 2 * mx);
        expected[7 + mx * 2] = 0.0f;

        // max is 1.0, so the thresholds are 0.2 and 0.9. The row-1 run and its diagonal pixel make
        // 7 pixels, which is at least minSize 4.
        assertArrayEquals(expected, new xConnectRegion2Df(edges, mx, 8, 0.2, 0.9, 4).getConn());
        // The input array must stay unchanged.
        assertArrayEquals(input, edges);
        // An all-0 image keeps nothing, even with minSize 1.
        assertArrayEquals(new float[4], new xConnectRegion2Df(new float[4], 2, 2, 0.2, 0.9, 1).getConn());
    }
}
