/*
 * Callback for a call, publish, topic event or incoming request, receiving keyword arguments as
 * JSON, or null where no payload is passed; the flag chooses main-thread delivery.
 */
package im.getsocial.sdk.core.communication.wamp;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.listeners.Listener;

public abstract class WAMPResultListener extends Listener {
  public WAMPResultListener(boolean listenOnMainThread) {
    super(listenOnMainThread);
  }

  public abstract void onSuccess(JsonObject result);

  public abstract void onFailure(String error);
}
