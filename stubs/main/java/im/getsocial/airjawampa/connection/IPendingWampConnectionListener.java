// Stand-in replacement for GetSocial's WAMP client library (a jawampa fork), written for this project.
package im.getsocial.airjawampa.connection;

/**
 * Receives the outcome of {@link IWampConnector#connect}. May be called on any thread.
 */
public interface IPendingWampConnectionListener {

    void connectSucceeded(IWampConnection connection);

    void connectFailed(Throwable cause);
}
