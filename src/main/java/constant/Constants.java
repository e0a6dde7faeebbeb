/*
 * Static holder for the appType value; the field is public and not final, so other code can change
 * it at runtime.
 */
package constant;

/**
 * Constants the server is told.
 */
public final class Constants {
    /** This app's type: the consult app for Android. */
    public static Integer appType = 1;

    private Constants() {
    }
}
