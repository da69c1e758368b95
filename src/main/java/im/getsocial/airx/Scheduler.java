package im.getsocial.airx;

/**
 * Runs actions on some thread (for example Android's main thread). Actions scheduled one after the other run in
 * that order.
 */
public abstract class Scheduler {

    /**
     * Runs the action later, on this scheduler's thread.
     *
     * @param action the action to run
     */
    public abstract void schedule(Runnable action);
}
