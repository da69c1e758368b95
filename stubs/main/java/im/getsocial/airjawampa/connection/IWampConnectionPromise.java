// Stand-in replacement for GetSocial's WAMP client library (a jawampa fork), written for this project.
package im.getsocial.airjawampa.connection;

/**
 * Completion callback of a transport operation.
 *
 * @param <T> the result type
 */
public interface IWampConnectionPromise<T> {

    void fulfill(T value);

    void reject(Throwable error);
}
