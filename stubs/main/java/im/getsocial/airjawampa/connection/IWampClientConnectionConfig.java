// Stand-in replacement for GetSocial's WAMP client library (a jawampa fork), written for this project.
package im.getsocial.airjawampa.connection;

/**
 * Transport configuration handed to {@link IWampConnectorProvider#createConnector}. This client has no settings.
 */
public interface IWampClientConnectionConfig {
}
