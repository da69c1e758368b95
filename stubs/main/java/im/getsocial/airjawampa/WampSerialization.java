// Stand-in replacement for GetSocial's WAMP client library (a jawampa fork), written for this project.
package im.getsocial.airjawampa;

/**
 * WAMP serializations; {@link #toString()} is the websocket sub-protocol name.
 */
public enum WampSerialization {
    Json("wamp.2.json");

    private final String protocol;

    WampSerialization(final String protocol) {
        this.protocol = protocol;
    }

    @Override
    public String toString() {
        return protocol;
    }
}
