// Stand-in for the platform's ORM service; here an in-memory entity store, filled by the runner
// from the run file and read by the calculation node.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;

/**
 * Loads, saves and deletes entity objects held in memory, per entity name.
 */
public class BusinessDataServiceHelper {

    private static final Map<String, List<DynamicObject>> STORE = new HashMap<>();

    /**
     * The objects of the entity that pass every filter (all of them when filters is null).
     * Objects are returned with all their properties.
     */
    public static synchronized DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject obj : objects(entityName)) {
            if (matches(obj, filters)) {
                found.add(obj);
            }
        }
        return found.toArray(new DynamicObject[0]);
    }

    /**
     * The object of the entity with the given id (numbers compared by value), or null.
     */
    public static synchronized DynamicObject loadSingleFromCache(Object pk, String entityName) {
        DynamicObject[] found = load(entityName, null, new QFilter[]{new QFilter("id", "=", pk)});
        return found.length == 0 ? null : found[0];
    }

    /**
     * Adds each object to the store of its entity, replacing a stored object of the same id;
     * an object without id gets a new one.
     */
    public static synchronized DynamicObject[] save(DynamicObject[] objs) {
        for (DynamicObject obj : objs) {
            if (obj.getPkValue() == null) {
                obj.set("id", ID.genLongId());
            }
            List<DynamicObject> list = objects(obj.getEntityName());
            QFilter sameId = new QFilter("id", "=", obj.getPkValue());
            int i = 0;
            while (i < list.size() && !sameId.test(list.get(i))) {
                i++;
            }
            if (i < list.size()) {
                list.set(i, obj);
            } else {
                list.add(obj);
            }
        }
        return objs;
    }

    /**
     * Removes the objects of the entity that pass every filter; returns how many were removed.
     */
    public static synchronized int delete(String entityName, QFilter[] filters) {
        int count = 0;
        for (Iterator<DynamicObject> it = objects(entityName).iterator(); it.hasNext();) {
            if (matches(it.next(), filters)) {
                it.remove();
                count++;
            }
        }
        return count;
    }

    public static synchronized void clear() {
        STORE.clear();
    }

    private static List<DynamicObject> objects(String entityName) {
        return STORE.computeIfAbsent(entityName, k -> new ArrayList<>());
    }

    private static boolean matches(DynamicObject obj, QFilter[] filters) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (!filter.test(obj)) {
                    return false;
                }
            }
        }
        return true;
    }
}
