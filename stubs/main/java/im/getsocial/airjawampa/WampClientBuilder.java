// Stand-in replacement for GetSocial's WAMP client library (a jawampa fork), written for this project.
package im.getsocial.airjawampa;

import im.getsocial.airjawampa.connection.IWampConnectorProvider;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Builds a {@link WampClient}: router URI, realm and connector provider are required.
 */
public class WampClientBuilder {

    private IWampConnectorProvider connectorProvider;
    private String uri;
    private String realm;

    public WampClientBuilder withConnectorProvider(final IWampConnectorProvider connectorProvider) {
        this.connectorProvider = connectorProvider;
        return this;
    }

    public WampClientBuilder withUri(final String uri) {
        this.uri = uri;
        return this;
    }

    public WampClientBuilder withRealm(final String realm) {
        this.realm = realm;
        return this;
    }

    /**
     * @return a new client, not yet opened
     * @throws ApplicationError {@link ApplicationError#INVALID_URI} when the URI is missing or not a ws:// or wss://
     *                          URI, {@link ApplicationError#INVALID_ARGUMENT} when the realm or the connector provider
     *                          is missing
     */
    public WampClient build() throws ApplicationError {
        if (uri == null) {
            throw new ApplicationError(ApplicationError.INVALID_URI);
        }
        final URI routerUri;
        try {
            routerUri = new URI(uri);
        } catch (final URISyntaxException e) {
            throw new ApplicationError(ApplicationError.INVALID_URI);
        }
        final String scheme = routerUri.getScheme();
        if (!"ws".equalsIgnoreCase(scheme) && !"wss".equalsIgnoreCase(scheme)) {
            throw new ApplicationError(ApplicationError.INVALID_URI);
        }
        if (realm == null || realm.isEmpty() || connectorProvider == null) {
            throw new ApplicationError(ApplicationError.INVALID_ARGUMENT);
        }
        return new WampClient(routerUri, realm, connectorProvider);
    }
}
