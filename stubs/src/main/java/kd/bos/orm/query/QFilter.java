// Stand-in for the platform's query filter; here a filter is one condition (property, compare,
// value) that the in-memory entity store tests against each object, and that travels as JSON.
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A condition on one property: compare is one of "=", "!=", ">", ">=", "<", "<=", "in" (value a
 * collection or an array). Numbers are compared by value whatever their type.
 */
public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public String toSerializedString() {
        JSONObject json = new JSONObject();
        json.put("property", property);
        json.put("cp", cp);
        json.put("value", value);
        return JSON.toJSONString(json);
    }

    public static QFilter fromSerializedString(String text) {
        JSONObject json = JSON.parseObject(text);
        return new QFilter(json.getString("property"), json.getString("cp"), json.get("value"));
    }

    /**
     * Whether the object meets the condition. A dotted property is read by its whole name, or by
     * its last segment when the object has no property of the whole name; a referenced object
     * stands for its id.
     */
    public boolean test(DynamicObject obj) {
        Object actual = propertyValue(obj);
        switch (cp) {
            case "=":
                return same(actual, value);
            case "!=":
                return !same(actual, value);
            case "in":
                return in(actual);
            case ">":
                return actual != null && value != null && compare(actual, value) > 0;
            case ">=":
                return actual != null && value != null && compare(actual, value) >= 0;
            case "<":
                return actual != null && value != null && compare(actual, value) < 0;
            case "<=":
                return actual != null && value != null && compare(actual, value) <= 0;
            default:
                throw new IllegalArgumentException("unsupported compare: " + cp);
        }
    }

    private Object propertyValue(DynamicObject obj) {
        Map<String, Object> values = obj.getValues();
        String name = property;
        if (!values.containsKey(name) && name.indexOf('.') >= 0) {
            name = name.substring(name.lastIndexOf('.') + 1);
        }
        Object v = values.get(name);
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Map) {
            return ((Map<?, ?>) v).get("id");
        }
        return v;
    }

    private boolean in(Object actual) {
        if (value instanceof Collection) {
            for (Object v : (Collection<?>) value) {
                if (same(actual, v)) {
                    return true;
                }
            }
            return false;
        }
        if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                if (same(actual, Array.get(value, i))) {
                    return true;
                }
            }
            return false;
        }
        return same(actual, value);
    }

    private static Object normalize(Object v) {
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof Date) {
            return BigDecimal.valueOf(((Date) v).getTime());
        }
        return v;
    }

    private static boolean same(Object a, Object b) {
        Object x = normalize(a);
        Object y = normalize(b);
        if (x == null || y == null) {
            return x == y;
        }
        if (x instanceof BigDecimal && y instanceof BigDecimal) {
            return ((BigDecimal) x).compareTo((BigDecimal) y) == 0;
        }
        return x.equals(y) || x.toString().equals(y.toString());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        Object x = normalize(a);
        Object y = normalize(b);
        if (x.getClass() == y.getClass() && x instanceof Comparable) {
            return ((Comparable) x).compareTo(y);
        }
        return x.toString().compareTo(y.toString());
    }
}
