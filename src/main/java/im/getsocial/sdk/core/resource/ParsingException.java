package im.getsocial.sdk.core.resource;

/**
 * An exception thrown by the {@link ResourceFactory} in case of problems related
 * with parsing data.
 */
public class ParsingException extends Exception {
  /**
   * Fixed so serialized instances stay compatible when the class changes.
   */
  private static final long serialVersionUID = 6495098033470132691L;

  /**
   * Same as {@link Exception#Exception(Throwable)}
   * @see Exception#Exception(Throwable)
   */
  public ParsingException(Throwable cause) {
    super(cause);
  }
}
