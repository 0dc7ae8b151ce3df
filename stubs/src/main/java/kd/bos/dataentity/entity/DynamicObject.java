// Stand-in for the platform's data entity; here an entity object is a named map of property
// values, kept in the in-memory entity store of BusinessDataServiceHelper.
package kd.bos.dataentity.entity;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An object of an entity: its entity name and its property values (the primary key is "id").
 */
public class DynamicObject {

    private final String entityName;
    private final Map<String, Object> values;

    public DynamicObject(String entityName, Map<String, Object> values) {
        this.entityName = entityName;
        this.values = new LinkedHashMap<>(values);
    }

    public String getEntityName() {
        return entityName;
    }

    public Map<String, Object> getValues() {
        return values;
    }

    public Object get(String name) {
        return values.get(name);
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public String getString(String name) {
        Object value = values.get(name);
        return value == null ? null : value.toString();
    }

    /**
     * The referenced object held by a property: a nested map becomes an object of its own, a bare
     * id an object holding only that id.
     */
    @SuppressWarnings("unchecked")
    public DynamicObject getDynamicObject(String name) {
        Object value = values.get(name);
        if (value == null || value instanceof DynamicObject) {
            return (DynamicObject) value;
        }
        if (value instanceof Map) {
            return new DynamicObject(name, (Map<String, Object>) value);
        }
        return new DynamicObject(name, Collections.singletonMap("id", value));
    }

    public Object getPkValue() {
        return values.get("id");
    }
}
