package xjava.gauss;

/**
 * Description: separable Gauss filtering of a 2D image.</br>
 */
public class xGauss {

    /**
     * Gauss filtering of an m x n image (index x + m * y), returns a new image.
     * An axis whose sigma is <= 0 is not smoothed.
     */
    public static float[] gauss2D(float[] image, int m, int n, double sigmaX, double sigmaY, int sizeX, int sizeY) {
        // The clone keeps the caller's image unchanged, even when both sigmas are <= 0.
        float[] result = image.clone();
        if (sigmaX > 0.0) {
            // step 1 with len m runs along x, and step m with len n runs along y.
            result = gauss1D(result, 1, m, sigmaX, sizeX);
        }
        if (sigmaY > 0.0) {
            result = gauss1D(result, m, n, sigmaY, sizeY);
        }
        return result;
    }

    // Gauss filtering along one axis: neighbours are step apart in the array, len samples along the axis;
    //     at the border only samples inside the image are used, their weights normalised to sum 1
    private static float[] gauss1D(float[] image, int step, int len, double sigma, int size) {
        // An even size gives the same taps as size + 1, e.g. size 8 and size 9 both give 9 taps.
        int h = size / 2;
        double[] kernel = new double[2 * h + 1];
        for (int d = -h; d <= h; d++) {
            // The kernel is not normalised here; the division by weights below does it per pixel.
            kernel[d + h] = Math.exp(-d * d / (2.0 * sigma * sigma));
        }
        float[] result = new float[image.length];
        for (int k = 0; k < image.length; k++) {
            // With step 1 this is k % m = x, and with step m it is (k / m) % n = y.
            int pos = (k / step) % len;   //position along the axis
            double sum = 0.0;
            double weights = 0.0;
            // These limits keep k + d * step inside the same row or column, so no sample wraps
            // into a neighbour line.
            for (int d = Math.max(-h, -pos); d <= Math.min(h, len - 1 - pos); d++) {
                sum += kernel[d + h] * image[k + d * step];
                weights += kernel[d + h];
            }
            result[k] = (float) (sum / weights);
        }
        return result;
    }
}
