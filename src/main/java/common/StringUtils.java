package common;

/**
 * String helpers and the chat's state names.
 */
public final class StringUtils {
    /** Constants, so a state can be compared with ==. Index 1 connecting ... 5 exception. */
    private static final String[] STATES = {"", "connecting", "connected", "disconnected", "left", "exception"};

    private StringUtils() {
    }

    public static String stateName(int state) {
        return STATES[state];
    }

    public static StringBuilder builder(String start) {
        return new StringBuilder(start);
    }
}
