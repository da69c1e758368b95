// Stand-in replacement for GetSocial's WAMP client library (a jawampa fork), written for this project.
package im.getsocial.airjawampa;

/**
 * Options of {@link WampClient#call}.
 */
public enum CallFlags {
    /** Asks the router to disclose the caller's session to the callee (CALL option {"disclose_me":true}). */
    DiscloseMe
}
