package xjava.display;

import java.awt.Image;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 * Description: show a 2D image in a window.</br>
 */
public class xDisplay {

    /**
     * Show an m x n image (index x + m * y) in gray, each pixel as zoom x zoom screen pixels.
     * scale maps minimum .. maximum to 0 .. 255, else the values are clipped to 0 .. 255.
     */
    public static void DispIma(int m, int n, float[] image, String title, boolean scale, int zoom) {
        // Without scale, min 0 and max 255 map each value to itself, and values outside 0 .. 255
        // are clipped below.
        float min = 0.0f;
        float max = 255.0f;
        if (scale) {
            min = Float.MAX_VALUE;
            max = -Float.MAX_VALUE;
            for (float v : image) {
                min = v < min ? v : min;
                max = v > max ? v : max;
            }
        }
        BufferedImage img = new BufferedImage(m, n, BufferedImage.TYPE_BYTE_GRAY);
        for (int k = 0; k < m * n; k++) {
            // a constant image shows black
            float v = max > min ? 255.0f * (image[k] - min) / (max - min) : 0.0f;
            // The index is x + m * y, so k % m is x and k / m is y.
            img.getRaster().setSample(k % m, k / m, 0, (int) Math.max(0.0f, Math.min(255.0f, v)));
        }
        // The frame is built on the Swing event thread. img is complete before the task is queued.
        SwingUtilities.invokeLater(() -> {
            JFrame frame = new JFrame(title);
            frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            // SCALE_REPLICATE repeats pixels without blending, so zoom 2 shows each pixel as a 2 x
            // 2 block.
            frame.add(new JLabel(new ImageIcon(img.getScaledInstance(m * zoom, n * zoom, Image.SCALE_REPLICATE))));
            frame.pack();
            frame.setVisible(true);
        });
    }
}
