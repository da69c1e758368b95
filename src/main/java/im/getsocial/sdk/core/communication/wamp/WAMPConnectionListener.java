/*
 * Callback for the outcome of a connection attempt; the constructor flag chooses whether it runs
 * on the Android main thread.
 */
package im.getsocial.sdk.core.communication.wamp;

import im.getsocial.sdk.core.listeners.Listener;

public abstract class WAMPConnectionListener extends Listener {
  public WAMPConnectionListener(boolean listenOnMainThread) {
    super(listenOnMainThread);
  }

  public abstract void onSuccess();

  public abstract void onFailure(String error);
}
