/*
 * Holds one dialog theme identifier, assigned once in a static initializer.
 */
package app.dialog;

public final class DialogIds {
    static {
        DIALOG_THEME_ID = 2131820679;
    }

    public static final int DIALOG_THEME_ID;
}
