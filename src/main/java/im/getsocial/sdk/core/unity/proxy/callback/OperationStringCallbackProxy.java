/*
 * Callback that reports an operation's outcome either as a result string or as an error string.
 */
package im.getsocial.sdk.core.unity.proxy.callback;

public interface OperationStringCallbackProxy {
    void onSuccess(String result);
    void onFailure(String error);
}
