// Stand-in replacement for GetSocial's WAMP client library (a jawampa fork), written for this project.
package im.getsocial.airjawampa.connection;

import java.util.concurrent.ScheduledExecutorService;

/**
 * Opens transports to one router URI.
 */
public interface IWampConnector {

    /**
     * Starts connecting. The outcome goes to {@code connectListener}; afterwards, events of the transport go to
     * {@code connectionListener}.
     *
     * @param scheduler the client's scheduler (a connector may use it, or its own threads)
     */
    IPendingWampConnection connect(ScheduledExecutorService scheduler, IPendingWampConnectionListener connectListener,
                                   IWampConnectionListener connectionListener);
}
