/*
 * Stand-in for the native engine: the shadows in this folder take the place of the project's
 * `native` methods. Each call is kept here with its arguments, for tests to read, and printed.
 */
package jp.obririx.stubs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class NativeCalls {
    private static final List<String> sNames = new ArrayList<String>();
    private static final List<Object[]> sArgs = new ArrayList<Object[]>();

    private NativeCalls() {}

    static synchronized void record(String name, Object... args) {
        sNames.add(name);
        sArgs.add(args);
        System.out.println("[native] " + name + Arrays.deepToString(args));
    }

    /** The names of all calls, in order. */
    public static synchronized List<String> names() {
        return new ArrayList<String>(sNames);
    }

    /** The arguments of each call of that name, in order. */
    public static synchronized List<Object[]> of(String name) {
        List<Object[]> found = new ArrayList<Object[]>();
        for (int i = 0; i < sNames.size(); i++) {
            if (sNames.get(i).equals(name)) {
                found.add(sArgs.get(i));
            }
        }
        return found;
    }

    public static synchronized void clear() {
        sNames.clear();
        sArgs.clear();
    }
}
