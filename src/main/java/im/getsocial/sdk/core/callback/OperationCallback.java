/*
 * Callback contract reporting an operation's outcome: the typed result on success, or the
 * exception on failure.
 */
package im.getsocial.sdk.core.callback;

public interface OperationCallback<T> {
  public void onSuccess(T result);

  public void onFailure(Exception exception);
}
