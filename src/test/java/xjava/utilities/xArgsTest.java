/*
 * Checks xArgs.getArgs in this JVM for valid input. The paths that call System.exit are run in a
 * new JVM, since an exit there would otherwise end the test run.
 */
package xjava.utilities;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class xArgsTest {

    @Test
    void getArgsReturnsEachTypeInPutOrder() {
        // -2 is not a declared flag, so it joins 1.5 as a value of -g. -h with count 0 takes the
        // single word before -g, and -l takes exactly 2.
        Object[] args = xArgs.getArgs(
                new String[]{"-l", "0.5", "0.9", "-o", "", "-h", "2", "-g", "1.5", "-2", "-m", "7", "-a"}, "p", "d",
                new xArgs().put("-o  <out>", 's', "out").put("-m  <n>", 'i', "n").
                        put("-h  <dx [dy]>", 'd', "h", 0).put("-g  <s>", 'd', "g").put("-l  <lo hi>", 'd', "l", 2).
                        put("-a", 'b', "a").put("-v", 'b', "v"));
        // Results follow put order, not command-line order, and -v, which is not given, stays
        // null.
        assertEquals("", args[0]);
        assertEquals(7, args[1]);
        assertArrayEquals(new double[]{2.0}, (double[]) args[2]);
        assertArrayEquals(new double[]{1.5, -2.0}, (double[]) args[3]);
        assertArrayEquals(new double[]{0.5, 0.9}, (double[]) args[4]);
        assertEquals(Boolean.TRUE, args[5]);
        assertNull(args[6]);
    }

    @Test
    void usageExitsZeroAndBadWordsExitNonZero() throws Exception {
        assertTrue(run(0).contains("-l  <lowThres highThres>"));
        assertTrue(run(1, "-x").contains("-x"));
        // -l gets only one number before the next word, and the test expects this to end with code
        // 1.
        assertTrue(run(1, "-l", "0.5", "-v").contains("-l"));
        assertTrue(run(1, "-m", "seven").contains("seven"));
    }

    // run the program in a new JVM, check its exit code, return what it printed
    private static String run(int exitCode, String... args) throws Exception {
        List<String> cmd = new ArrayList<String>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "xjava.canny.xCannyLine2D"));
        cmd.addAll(List.of(args));
        // Standard error, where error usage is printed, is merged into the output read here.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // All output is read before waitFor, so the child cannot block on a full pipe.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(exitCode, p.waitFor(), out);
        assertTrue(out.contains("program xjava.canny.xCannyLine2D"), out);
        return out;
    }
}
