package app.drama;

import java.util.Locale;

public enum MusicCategory {
    DRAMA, TRAINING;
    /**
     * The single string is taken as the language part of the locale.
     */
    public static final Locale LOCALE = new Locale("cz_CZ");
}
