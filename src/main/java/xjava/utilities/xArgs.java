package xjava.utilities;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Description: command line options of a program.</br>
 */
public class xArgs {
    private final ArrayList<String> options = new ArrayList<String>();  //option text, e.g. "-i  <inputPath>"
    private final ArrayList<String> flags = new ArrayList<String>();    //first word of the option, e.g. "-i"
    private final ArrayList<Character> types = new ArrayList<Character>();
    private final ArrayList<String> helps = new ArrayList<String>();
    private final ArrayList<Integer> counts = new ArrayList<Integer>();

    // declare an option: 's' one word, 'i' one integer, 'd' numbers, 'b' a flag without value
    public xArgs put(String option, char type, String help) {
        return put(option, type, help, 0);
    }

    // declare an option, count is the number of values for 'd' (0: one or more)
    public xArgs put(String option, char type, String help, int count) {
        options.add(option);
        // The flag is the first word, e.g. "-h  <dx [dy]>" gives "-h".
        flags.add(option.trim().split("\\s+")[0]);
        types.add(type);
        helps.add(help);
        counts.add(count);
        return this;
    }

    /**
     * Parse the command line; one entry per put, in put order, null for each option not given.
     * -u prints the usage and ends the program, an error prints the usage and ends it with code 1.
     */
    public static Object[] getArgs(String[] cmdArgs, String program, String description, xArgs options) {
        Object[] args = new Object[options.flags.size()];
        int i = 0;
        while (i < cmdArgs.length) {
            String word = cmdArgs[i++];
            if (word.equals("-u")) {
                options.usage(System.out, program, description);
                // -u is tested before the lookup, so it works without being declared.
                System.exit(0);
            }
            int o = options.flags.indexOf(word);
            if (o < 0) {
                // error ends the program, so o is >= 0 below.
                options.error("unknown option: " + word, program, description);
            }
            int count = options.counts.get(o);
            // the values are the following words up to the next declared flag
            int end = i;
            while (end < cmdArgs.length && !options.flags.contains(cmdArgs[end])) {
                end++;
            }
            char type = options.types.get(o);
            if (type == 'b') {
                // i is not advanced, so a word after a 'b' flag that is no flag is reported as an
                // unknown option.
                args[o] = Boolean.TRUE;
                continue;
            }
            if (type != 'd') {
                // 's' and 'i' take exactly one word, and further words are read as the next
                // option.
                count = 1;
            } else if (count == 0) {
                // A 'd' option with count 0 takes every word up to the next flag.
                count = end - i;
            }
            // For example, "-l 0.5 -v" with count 2 gives i + 2 > end and ends with an error.
            if (count == 0 || i + count > end) {
                options.error("missing value for option: " + word, program, description);
            }
            String[] vals = Arrays.copyOfRange(cmdArgs, i, i + count);
            i += count;
            try {
                if (type == 's') {
                    args[o] = vals[0];
                } else if (type == 'i') {
                    args[o] = Integer.valueOf(vals[0]);
                } else {
                    double[] d = new double[count];
                    for (int k = 0; k < count; k++) {
                        d[k] = Double.parseDouble(vals[k]);
                    }
                    args[o] = d;
                }
            } catch (NumberFormatException e) {
                options.error("not a number for option " + word + ": " + String.join(" ", vals), program, description);
            }
        }
        return args;
    }

    // print one line on System.err, then the usage, and end the program
    private void error(String message, String program, String description) {
        System.err.println(message);
        usage(System.err, program, description);
        System.exit(1);
    }

    private void usage(PrintStream out, String program, String description) {
        out.println("program " + program);
        out.println(description);
        for (int o = 0; o < options.size(); o++) {
            out.println(String.format("  %-26s %s", options.get(o), helps.get(o)));
        }
        // -u is always listed last, after the declared options.
        out.println(String.format("  %-26s %s", "-u", "Print this usage."));
    }
}
