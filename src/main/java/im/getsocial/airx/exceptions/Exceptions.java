package im.getsocial.airx.exceptions;

import java.util.List;

/**
 * Helpers for exceptions collected while unsubscribing.
 */
public final class Exceptions {

    private Exceptions() {
    }

    /**
     * Throws the exceptions of the list, if there are any: a single one is thrown as it is (checked exceptions
     * wrapped in a RuntimeException); several are thrown as one RuntimeException that carries them as suppressed
     * exceptions.
     *
     * @param exceptions the exceptions to throw, may be null or empty
     */
    public static void throwIfAny(final List<? extends Throwable> exceptions) {
        if (exceptions == null || exceptions.isEmpty()) {
            return;
        }
        if (exceptions.size() == 1) {
            final Throwable t = exceptions.get(0);
            if (t instanceof RuntimeException) {
                throw (RuntimeException) t;
            }
            if (t instanceof Error) {
                throw (Error) t;
            }
            throw new RuntimeException(t);
        }
        final RuntimeException composite = new RuntimeException(exceptions.size() + " exceptions occurred");
        for (final Throwable t : exceptions) {
            composite.addSuppressed(t);
        }
        throw composite;
    }
}
