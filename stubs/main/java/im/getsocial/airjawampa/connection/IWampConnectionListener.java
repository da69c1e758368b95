// Stand-in replacement for GetSocial's WAMP client library (a jawampa fork), written for this project.
package im.getsocial.airjawampa.connection;

import im.getsocial.airjawampa.WampMessages;

/**
 * Receives what happens on an established transport. May be called on any thread.
 */
public interface IWampConnectionListener {

    void transportClosed();

    void transportError(Throwable cause);

    void messageReceived(WampMessages.WampMessage message);
}
