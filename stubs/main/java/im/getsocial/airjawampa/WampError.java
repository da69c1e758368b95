// Stand-in replacement for GetSocial's WAMP client library (a jawampa fork), written for this project.
package im.getsocial.airjawampa;

/**
 * A malformed or unknown WAMP message.
 */
public class WampError extends Exception {

    private static final long serialVersionUID = 1L;

    public WampError(final String message) {
        super(message);
    }
}
