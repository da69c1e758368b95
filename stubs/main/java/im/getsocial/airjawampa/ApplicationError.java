// Stand-in replacement for GetSocial's WAMP client library (a jawampa fork), written for this project.
package im.getsocial.airjawampa;

import com.google.gson.JsonObject;

/**
 * An error identified by a WAMP URI: an ERROR reply of the router, the reason of an ABORT/GOODBYE, or a client-side
 * condition (not connected, transport closed, ...). {@link #getMessage()} is the URI.
 */
public class ApplicationError extends Exception {

    private static final long serialVersionUID = 1L;

    public static final String INVALID_URI = "wamp.error.invalid_uri";
    public static final String INVALID_ARGUMENT = "wamp.error.invalid_argument";
    public static final String NOT_CONNECTED = "wamp.error.not_connected";
    public static final String TRANSPORT_CLOSED = "wamp.error.transport_closed";
    public static final String PROTOCOL_VIOLATION = "wamp.error.protocol_violation";
    public static final String SYSTEM_SHUTDOWN = "wamp.close.system_shutdown";
    public static final String GOODBYE_AND_OUT = "wamp.close.goodbye_and_out";

    private final String uri;
    private final JsonObject keywordArguments;

    public ApplicationError(final String uri) {
        this(uri, null);
    }

    public ApplicationError(final String uri, final JsonObject keywordArguments) {
        super(uri);
        this.uri = uri;
        this.keywordArguments = keywordArguments;
    }

    /**
     * @return the error URI (e.g. "wamp.error.no_such_procedure")
     */
    public String uri() {
        return uri;
    }

    /**
     * @return the keyword arguments that came with the error, or null
     */
    public JsonObject keywordArguments() {
        return keywordArguments;
    }

    @Override
    public String toString() {
        return "ApplicationError(" + uri + (keywordArguments != null ? ", " + keywordArguments : "") + ")";
    }
}
