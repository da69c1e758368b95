// Stand-in replacement for GetSocial's WAMP client library (a jawampa fork), written for this project.
package im.getsocial.airjawampa.connection;

import im.getsocial.airjawampa.WampMessages;
import im.getsocial.airjawampa.WampSerialization;

/**
 * An established transport (e.g. a websocket) that carries WAMP messages.
 */
public interface IWampConnection {

    WampSerialization serialization();

    /** @return true if the transport accepts only one outstanding write (this client does not rely on it) */
    boolean isSingleWriteOnly();

    void sendMessage(WampMessages.WampMessage message, IWampConnectionPromise<Void> promise);

    void close(boolean waitForAllMessagesToBeSent, IWampConnectionPromise<Void> promise);
}
