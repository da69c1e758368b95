// Stand-in replacement for GetSocial's WAMP client library (a jawampa fork), written for this project.
package im.getsocial.airjawampa.connection;

/**
 * A connection attempt in progress.
 */
public interface IPendingWampConnection {

    /** Abandons the attempt; the listener may not be called any more. */
    void cancelConnect();
}
