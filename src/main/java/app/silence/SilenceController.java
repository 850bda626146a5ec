package app.silence;

/**
 * Callers are expected to call enable before restore, since restore relies on state saved by
 * enable.
 */
public interface SilenceController
{
    /**
     * Resets the controller.
     * Does not need to have enable permissions this stage.
     */
    void reset();

    /**
     * Enables silence mode.
     *
     * @return true on success, otherwise false
     */
    boolean enable();

    /**
     * Restores the original state, disables the silence mode.
     * Does not need to have enable permissions this stage.
     */
    void restore();
}
