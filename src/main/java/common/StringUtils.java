/*
 * Maps an int chat state to its name through a fixed array.
 */
package common;

/**
 * The chat's state names.
 */
public final class StringUtils {
    /** Constants, so a state can be compared with ==. Index 1 connecting ... 5 exception. */
    private static final String[] STATES = {"", "connecting", "connected", "disconnected", "left", "exception"};

    private StringUtils() {
    }

    /**
     * The state must be from 0 to 5; any other value throws ArrayIndexOutOfBoundsException.
     */
    public static String stateName(int state) {
        return STATES[state];
    }
}
