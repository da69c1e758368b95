package im.getsocial.sdk.core.resource;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.Utilities;
import im.getsocial.sdk.core.observers.ResourceChangedObserver;
import im.getsocial.sdk.core.util.GsonHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Base class for all resources and entities.
 *
 * <p>{@link Resource} represents the base concept behind data models created in the platform. A resource may be identified by an URI.
 * Resources communicate with the server in JSON format.
 */
public abstract class Resource {

  /**
   * Get the URI of the {@link Resource}
   *
   * @return Unique resource URI
   */
  public String getUri() {
    return uri;
  }

  private String uri;
  /**
   * Digest of the last parsed data; null until data has been parsed, or after data went missing.
   */
  private String hash;

  /**
   * Called by ResourceFactory for both newly created and cached instances.
   */
  synchronized void update(JsonObject json) {
    uri = GsonHelper.asString(json.get("uri"), "");

    JsonObject data = GsonHelper.asJsonObject(json.get("data"), null);

    if (data != null) {
      String newHash = Utilities.sha1(data.toString());

      // Parse and notify only when the data text differs from the last parsed data. A resend of
      // identical data therefore leaves local setter changes in place.
      if (hash == null || !hash.equalsIgnoreCase(newHash)) {
        parse(data);
        hash = newHash;
        callOnResourceChanged();
      }
    } else {
      // Missing data clears the hash and calls parse(null) without notifying observers, so the
      // next non-null data is always parsed.
      hash = null;
      parse(null);
    }
  }

  /**
   * Parse method, for the internal use only
   *
   * @param json can be null, handle properly
   */
  protected abstract void parse(JsonObject json);

  protected synchronized void callOnResourceChanged() {
    int length = observers.size();

    for (int i = 0; i < length; i++) {

      ResourceChangedObserver observer = observers.get(i).get();

      if (observer != null) {
        observer.callOnResourceChanged();
      } else {
        // A cleared reference is removed in place. Decrementing i and length keeps the next
        // element from being skipped.
        observers.remove(i);
        i--;
        length--;
      }
    }
  }

  /**
   * Held weakly, so an observer must be kept reachable elsewhere or it stops receiving events.
   */
  private List<WeakReference<ResourceChangedObserver>> observers = new ArrayList<>();

  /**
   * Add an observer that gets notification with an event when resource gets changed.
   *
   * @param observer A {@link ResourceChangedObserver} implementation which handles the call of callOnResourceChanged.
   */
  public synchronized void addResourceChangedObserver(ResourceChangedObserver observer) {
    // Duplicates are not checked; an observer added twice is notified twice.
    observers.add(new WeakReference<ResourceChangedObserver>(observer));
  }

  /**
   * Removes a resource changed observer.
   *
   * @param observer the observer to remove
   */
  public synchronized void removeResourceChangedObserver(ResourceChangedObserver observer) {
    for (Iterator<WeakReference<ResourceChangedObserver>> iterator = observers.iterator(); iterator.hasNext(); ) {
      WeakReference<ResourceChangedObserver> weakReference = iterator.next();
      // Matches by identity and removes every registration of this observer. Cleared references
      // are left for callOnResourceChanged to purge.
      if (weakReference.get() != null && weakReference.get() == observer) {
        iterator.remove();
      }
    }
  }
}
