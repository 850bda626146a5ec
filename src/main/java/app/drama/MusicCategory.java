package app.drama;

import java.util.Locale;

public enum MusicCategory {
    DRAMA, TRAINING;
    /**
     * Czech, as spoken in the Czech Republic.
     */
    public static final Locale LOCALE = new Locale("cs", "CZ");
}
