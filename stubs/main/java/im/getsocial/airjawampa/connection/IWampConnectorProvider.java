// Stand-in replacement for GetSocial's WAMP client library (a jawampa fork), written for this project.
package im.getsocial.airjawampa.connection;

import im.getsocial.airjawampa.WampSerialization;

import java.net.URI;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Supplies a {@link im.getsocial.airjawampa.WampClient} with its transport and its thread.
 */
public interface IWampConnectorProvider {

    /**
     * @return the scheduler the client runs all its state on. It must run tasks one at a time, in order (a single
     * thread); the client owns it and shuts it down when it is closed.
     */
    ScheduledExecutorService createScheduler();

    IWampConnector createConnector(URI uri, IWampClientConnectionConfig config,
                                   List<WampSerialization> supportedSerializations);
}
