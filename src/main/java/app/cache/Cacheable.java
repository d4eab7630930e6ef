/*
 * Lets id-keyed maps of cached objects be refreshed from new data while keeping the instances
 * already stored, so anything holding those instances sees the update.
 */
package app.cache;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public interface Cacheable {
    String getObjectId();
    void updateObject(Cacheable cacheable);

    static class CacheUtils {
        public static <CACHEABLE_CLASS extends Cacheable> void putInto(Cacheable cacheable, Map<String, CACHEABLE_CLASS> oldMap) {
            putInto(cacheable, oldMap, oldMap);
        }

        /**
         * When the id is already in oldMap, the stored object absorbs the new data and is put into
         * newMap under that id; otherwise the incoming object itself is stored.
         */
        public static <CACHEABLE_CLASS extends Cacheable> void putInto(Cacheable cacheable, Map<String, CACHEABLE_CLASS> oldMap, Map<String, CACHEABLE_CLASS> newMap) {
            Cacheable object = oldMap.get(cacheable.getObjectId());
            if (object != null) {
                object.updateObject(cacheable);
                newMap.put(cacheable.getObjectId(), (CACHEABLE_CLASS) object);
            } else {
                newMap.put(cacheable.getObjectId(), (CACHEABLE_CLASS) cacheable);
            }
        }

        /**
         * oldMap is rebuilt from newMap, so ids missing from the list are dropped; a null list
         * empties the map.
         */
        public static <CACHEABLE_CLASS extends Cacheable> void replaceAll(List<CACHEABLE_CLASS> objects, Map<String, CACHEABLE_CLASS> oldMap) {
            if (objects != null) {
                Map<String, CACHEABLE_CLASS> newMap = new HashMap<>();
                for (CACHEABLE_CLASS object : objects) {
                    putInto(object, oldMap, newMap);
                }
                oldMap.clear();
                oldMap.putAll(newMap);
            } else {
                oldMap.clear();
            }
        }
    }
}
