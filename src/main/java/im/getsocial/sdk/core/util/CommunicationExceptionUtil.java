/*
 * Replaces a communication exception with a more specific SDK exception when a cause can be
 * detected. It checks, in order, the device's internet connection, SDK initialisation and the WAMP
 * client connection.
 */
package im.getsocial.sdk.core.util;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.GetSocialDisconnectedException;
import im.getsocial.sdk.core.GetSocialInternetDisconnectedException;
import im.getsocial.sdk.core.GetSocialUninitialisedException;
import im.getsocial.sdk.core.communication.wamp.GSWAMPClient;

public class CommunicationExceptionUtil {
    /**
     * The first failing check wins, so a lost internet connection is reported even when the SDK is
     * also uninitialised. The original exception is returned when all checks pass.
     */
    public static Exception guessException(Exception exception) {
        if (!Internet.isConnected()) {
            return new GetSocialInternetDisconnectedException();
        }

        if (GetSocial.getInstance().isInitialized() == false) {
            return new GetSocialUninitialisedException();
        }

        if (GSWAMPClient.getInstance().isConnected() == false) {
            return new GetSocialDisconnectedException();
        }

        // No guess was met for the exception
        return exception;
    }
}
