/*
 * Exception whose fixed message says the SDK is not connected to the server.
 */
package im.getsocial.sdk.core;

public class GetSocialDisconnectedException extends Exception {

    public GetSocialDisconnectedException() {
        super("GetSocial: not connected to the server");
    }
}
