package im.getsocial.sdk.core.resource;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import im.getsocial.sdk.core.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

/**
 * The main internal tool for creating resources. All resources and entities can be created only by
 * a {@link ResourceFactory}. Instanced resources are shared by URI between all factories.
 *
 */
public class ResourceFactory<X extends Resource> implements Iterable<X> {

  private static final String TAG = ResourceFactory.class.getSimpleName();

  /**
   * Cache of instanced resources by URI, held weakly.
   */
  private static Map<String, WeakReference<Resource>> resources = new HashMap<>();

  /**
   * The resources managed by this factory.
   */
  private List<X> myResources = new ArrayList<>();

  private Class<X> type;

  /**
   * Retrieves the {@link Resource} type for the specified URI.
   *
   * @param uri The URI of the {@link Resource}
   * @return The type of the {@link Resource} or null if not found.
   */
  public static Class<? extends Resource> getType(String uri) {
    // Null when the URI was never instanced or its resource has been garbage collected.
    WeakReference<Resource> weakResource = resources.get(uri);
    if (weakResource != null) {
      Resource resource = weakResource.get();
      if (resource != null) {
        return resource.getClass();
      }
    }

    return null;
  }

  /**
   * Creates a {@link ResourceFactory} that creates resources of the type provided
   *
   * @param type The type of resource that is produced by this factory
   */
  public ResourceFactory(Class<X> type) {
    super();

    this.type = type;
  }

  /**
   * Instances a new resource factory that instances all resources present in the json and subtype
   * argument. Throws {@link ParsingException} undeclared if the data can't be instanced.
   *
   * @param type type of resources to be produced
   * @param json the data to instance as resources
   */
  @SneakyThrows(ParsingException.class)
  public ResourceFactory(Class<X> type, JsonObject json) {
    super();
    this.type = type;

    JsonArray jArray = null;

    // A "data" array means a list of resources. Anything else, including null, is instanced as a
    // single resource.
    if (json != null && json.get("data") != null && json.get("data").isJsonArray()) {
      jArray = json.getAsJsonArray("data");
    }

    try {
      if (jArray != null) {
        for (int i = 0, len = jArray.size(); i < len; i++) {
          // keep the element being instanced so it gets logged on failure
          json = jArray.get(i).getAsJsonObject();
          instance(json);
        }
      } else {
        // A null json yields one null entry, so size() is 1.
        instance(json);
      }
    } catch (Exception ex) {
      // An existing ParsingException passes through unchanged instead of being wrapped twice.
      if (ex instanceof ParsingException) {
        throw(ParsingException) ex;
      }

      // Logging is guarded because the failing element may itself lack "uri". A logging error must
      // not replace the original exception.
      try {
        Log.e(TAG, "ResourceFactory encountered an exception during instancing for the following data");
        if (json != null) {
          Log.e(TAG, json.get("uri").getAsString());
          Log.e(TAG, json.toString());
        }
        Log.e(TAG, ex, ex.getMessage());
      }
      catch (Exception exIgnore) {
        Log.e(TAG, exIgnore);
      }

      // Thrown undeclared via @SneakyThrows, so callers get a checked ParsingException their
      // signatures do not show.
      throw new ParsingException(ex);
    }
  }

  private X instance(JsonObject jsonObject) {
    X instance;

    // A null entry keeps positions aligned with the input.
    if (jsonObject == null) {
      myResources.add(null);
      return null;
    }

    // Every non-null element needs a string "uri"; it is the key for sharing instances across
    // factories.
    String uri = jsonObject.get("uri").getAsString();

    WeakReference<Resource> weakInstance = resources.get(uri);
    // Reuse the live cached instance, and create one only when none exists or it was collected.
    if (weakInstance == null || (instance = (X) weakInstance.get()) == null) {
      try {
        // X needs an accessible no-argument constructor. A failure here surfaces as a
        // ParsingException from the parsing constructor.
        instance = type.newInstance();
        // Registered before update, so the instance stays cached even if update then throws.
        resources.put(uri, new WeakReference<Resource>(instance));
      } catch (Exception exception) {
        throw new RuntimeException(exception);
      }
    }

    // Reused instances are updated too, so every holder of this URI sees the new data.
    instance.update(jsonObject);

    // A URI repeated in the input adds the same instance again.
    myResources.add(instance);

    return instance;
  }

  /**
   * Get a number of resources managed by this factory
   *
   * @return the number of resources.
   */
  public int size() {
    return myResources.size();
  }

  /**
   * Retrieves the resource at the provided index
   *
   * @param index The index at which to retrieve the resource
   * @return the {@link Resource} found at the either index or null if index is larger than size
   */
  public X get(int index) {
    // Indexes past the end give null, but a negative index still throws IndexOutOfBoundsException.
    if (index > myResources.size() - 1) {
      return null;
    } else {
      return myResources.get(index);
    }
  }

  public boolean has(X resourceData) {
    return myResources.indexOf(resourceData) != -1 ? true : false;
  }

  public void add(JsonObject data) {
    instance(data);
  }

  /**
   * Added as given, bypassing the URI cache and update.
   */
  public boolean add(X resourceData) {
    return myResources.add(resourceData);
  }

  /**
   * The other factory's instances are shared, not copied.
   */
  public boolean addAll(int index, ResourceFactory<? extends X> data) {
    return myResources.addAll(index, data.myResources);
  }

  public boolean prepend(ResourceFactory<? extends X> data) {
    return myResources.addAll(0, data.myResources);
  }

  public boolean append(ResourceFactory<? extends X> data) {
    return myResources.addAll(data.myResources);
  }

  public boolean remove(X resourceData) {
    return myResources.remove(resourceData);
  }

  public boolean removeAll(Collection<? extends X> resourceData) {
    return myResources.removeAll(resourceData);
  }

  public void clear() {
    myResources.clear();
  }

  public void reverse() {
    Collections.reverse(myResources);
  }

  /**
   * Backed by the internal list; changing the factory while iterating may throw
   * ConcurrentModificationException.
   */
  @Override
  public Iterator<X> iterator() {
    return myResources.iterator();
  }

  /**
   * Gives a copy of the list of resources managed by this factory.
   *
   * @return a new list with the resources
   */
  public List<X> copy() {
    // A shallow copy: the list is new but the resources are shared.
    return new ArrayList<>(myResources);
  }
}
