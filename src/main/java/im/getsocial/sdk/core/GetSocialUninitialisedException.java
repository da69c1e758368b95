/*
 * Exception with a fixed message saying the SDK is not initialised.
 */
package im.getsocial.sdk.core;

public class GetSocialUninitialisedException extends Exception {

    public GetSocialUninitialisedException() {
        super("GetSocial: not initialised");
    }
}
