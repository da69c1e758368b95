/*
 * Callback contract for an operation with no result: success carries nothing, and failure carries
 * the exception.
 */
package im.getsocial.sdk.core.callback;

public interface OperationVoidCallback {
  public void onSuccess();

  public void onFailure(Exception exception);
}
