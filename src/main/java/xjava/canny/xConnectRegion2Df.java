package xjava.canny;

import xjava.region.xnRegGrow2D;

/**
 * Description: double thresholding with relative thresholds on a 2D image.</br>
 * A region of 8-connected pixels above 0 and >= low * max is kept when one of its pixels is
 * >= high * max and it holds at least minSize pixels.
 */
public class xConnectRegion2Df {
    private final float[] conn;

    public xConnectRegion2Df(float[] edges, int mx, int my, double low, double high, int minSize) {
        // max starts at 0, so negative values never raise it. If no value is above 0, no pixel
        // reaches lowThres and conn stays all 0.
        float max = 0.0f;
        for (float v : edges) {
            max = v > max ? v : max;
        }
        // values above 0 are >= Float.MIN_VALUE
        float lowThres = Math.max((float) (low * max), Float.MIN_VALUE);
        float highThres = (float) (high * max);
        conn = new float[edges.length];
        boolean[] done = new boolean[edges.length];
        for (int k = 0; k < edges.length; k++) {
            if (!done[k] && edges[k] >= lowThres) {
                // Growth is bounded only from below, through 8 neighbours. Every region pixel is
                // marked done, so each region is grown once, from its lowest index.
                int[] region = xnRegGrow2D.reggro2D(mx, my, k, 8, lowThres, Float.MAX_VALUE, edges);
                boolean strong = false;
                for (int r : region) {
                    done[r] = true;
                    strong |= edges[r] >= highThres;
                }
                // For example, with max 1.0, low 0.2 and high 0.9, pixels >= 0.2 join a region,
                // and the region is kept only if one pixel is >= 0.9.
                if (strong && region.length >= minSize) {
                    for (int r : region) {
                        conn[r] = edges[r];
                    }
                }
            }
        }
    }

    // the values of the kept regions, 0 elsewhere
    public float[] getConn() {
        return conn;
    }
}
