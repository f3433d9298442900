/*
 * Checks gauss2D against properties that need no reference values. A constant image must stay
 * constant and leave its input untouched, an impulse must spread symmetrically with its peak at
 * the centre and its weights summing to 1, and sigma 0 must leave an axis unsmoothed.
 */
package xjava.gauss;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class xGaussTest {

    @Test
    void constantImageStaysConstant() {
        float[] flat = new float[7 * 5];
        Arrays.fill(flat, 3.0f);
        float[] expected = flat.clone();
        // The edges stay at 3 only because the border weights are normalised to sum 1.
        assertArrayEquals(expected, xGauss.gauss2D(flat, 7, 5, 1.5, 1.0, 13, 9), 1.0e-5f);
        assertArrayEquals(expected, flat);
    }

    @Test
    void impulseSpreadsSymmetricallyWithWeightsSummingToOne() {
        float[] impulse = new float[17 * 17];
        impulse[8 + 17 * 8] = 1.0f;
        // Size 9 gives a half-width of 4, so around centre 8 the whole kernel lies inside the
        // image.
        float[] g = xGauss.gauss2D(impulse, 17, 17, 1.0, 1.0, 9, 9);
        double sum = 0.0;
        for (int x = 0; x < 17; x++) {
            for (int y = 0; y < 17; y++) {
                sum += g[x + 17 * y];
                assertEquals(g[x + 17 * y], g[(16 - x) + 17 * y], 1.0e-7f);
                assertEquals(g[x + 17 * y], g[y + 17 * x], 1.0e-7f);
                assertTrue(g[x + 17 * y] <= g[8 + 17 * 8]);
            }
        }
        assertEquals(1.0, sum, 1.0e-5);
        // One step from the centre the weight is exp(-1² / (2 * 1²)) = exp(-0.5) of the centre
        // weight.
        assertEquals(Math.exp(-0.5), g[9 + 17 * 8] / g[8 + 17 * 8], 1.0e-5);
    }

    @Test
    void axisWithSigmaZeroIsNotSmoothed() {
        float[] impulse = new float[9 * 9];
        impulse[4 + 9 * 4] = 1.0f;
        float[] g = xGauss.gauss2D(impulse, 9, 9, 1.0, 0.0, 9, 9);
        for (int k = 0; k < g.length; k++) {
            assertEquals(k / 9 == 4, g[k] > 0.0f, "index " + k);
        }
    }
}
