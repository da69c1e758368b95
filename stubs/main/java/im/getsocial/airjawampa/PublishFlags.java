// Stand-in replacement for GetSocial's WAMP client library (a jawampa fork), written for this project.
package im.getsocial.airjawampa;

/**
 * Options of {@link WampClient#publish}.
 */
public enum PublishFlags {
    /** The publisher receives its own event too, if it is subscribed (PUBLISH option {"exclude_me":false}). */
    DontExcludeMe
}
