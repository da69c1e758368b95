/*
 * Counts live instances per tag to help find leaks, holding weak references so that counting never
 * keeps an object alive. Recording happens only after setReferenceCounterEnabled(true), which is
 * off by default. addReference records an instance under a tag, and printReferenceCounts drops
 * collected entries and logs how many remain for each tag. Both methods work on one lazily created
 * shared instance and guard the map with its lock object.
 */
package im.getsocial.sdk.core.util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class InstanceCounter {

    /**
     * Volatile, so the double-checked creation in getInstance hands every thread a fully built
     * instance.
     */
    private static volatile InstanceCounter singleton;
    /**
     * Maps each tag to weak references, in the order each instance was last added.
     */
    private Map<String, List<WeakReference>> references = new HashMap<String, List<WeakReference>>();
    private Object lock = new Object();
    private boolean enabled = false;

    private static final String TAG = "InstanceCounter";

    private static InstanceCounter getInstance() {
        if (singleton == null) {
            synchronized (InstanceCounter.class) {
                if (singleton == null) {
                    singleton = new InstanceCounter();
                }
            }
        }
        return singleton;
    }

    /**
     * Before appending, it removes references whose object has been collected and any earlier
     * reference to this same instance, compared by identity. Each instance is therefore counted
     * once, and the most recently added ones sit at the end of the list.
     */
    public static void addReference(String tag, Object instance) {
        if (getInstance().enabled) {
            synchronized (getInstance().lock) {
                if (!getInstance().references.containsKey(tag)) {
                    getInstance().references.put(tag, new ArrayList<WeakReference>());
                }
                List existingRefs = getInstance().references.get(tag);
                Iterator itr = existingRefs.iterator();
                while (itr.hasNext()) {
                    WeakReference ref = (WeakReference<Object>) itr.next();
                    if (ref.get() == null) {
                        itr.remove();
                    } else if (ref.get() == instance) {
                        // instance already added before - removing and then will put it at end of list
                        // needed to locate leaking instances
                        itr.remove();
                    }
                }
                existingRefs.add(new WeakReference<Object>(instance));
            }
        }
    }

    /**
     * Runs whether or not counting is enabled. A tag stays in the map after all its instances are
     * collected and is then reported with a count of 0.
     */
    public static void printReferenceCounts() {
        synchronized (getInstance().lock) {
            Iterator<Map.Entry<String, List<WeakReference>>> itr = getInstance().references.entrySet().iterator();
            Log.d(TAG, "---------------- Reference counts");
            while (itr.hasNext()) {
                Map.Entry<String, List<WeakReference>> entry = itr.next();
                List<WeakReference> existingRefs = entry.getValue();
                for (Iterator itr2 = existingRefs.iterator(); itr2.hasNext(); ) {
                    WeakReference ref = (WeakReference) itr2.next();
                    if (ref.get() == null) {
                        itr2.remove();
                    }
                }
                // The size is read after pruning, so it counts only instances not yet collected.
                Log.d(TAG, entry.getKey() + " : " + existingRefs.size());
            }
            Log.d(TAG, "---------------- ");
        }
    }

    static void setReferenceCounterEnabled(boolean isEnabled) {
        getInstance().enabled = isEnabled;
    }
}
