/*
 * Exception with a fixed message saying there is no internet connection.
 */
package im.getsocial.sdk.core;

public class GetSocialInternetDisconnectedException extends Exception {

    public GetSocialInternetDisconnectedException() {
        super("GetSocial: no internet connection");
    }
}
