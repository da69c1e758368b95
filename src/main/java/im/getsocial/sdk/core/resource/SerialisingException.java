package im.getsocial.sdk.core.resource;

/**
 * An exception thrown in case of a problem related with serializing data.
 */
public class SerialisingException extends Exception {

  /**
   * The original failure stays available through getCause().
   */
  public SerialisingException(Throwable cause) {
    super(cause);
  }
}
