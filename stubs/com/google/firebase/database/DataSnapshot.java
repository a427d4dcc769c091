// Stand-in for Firebase Realtime Database's DataSnapshot: an unchanging view of one node read from
// the in-process store (see Query): either a map of children or a single stored value.
package com.google.firebase.database;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot
{
    private final String key;
    private final Object value;   // Map<String, Object> of children, a String/Long/Double/Boolean, or null

    DataSnapshot(String key, Object value)
    {
        this.key = key;
        this.value = value;
    }

    public String getKey()
    {
        return key;
    }

    public long getChildrenCount()
    {
        return value instanceof Map ? ((Map<?, ?>) value).size() : 0;
    }

    /** The children in the order the query produced them. */
    public Iterable<DataSnapshot> getChildren()
    {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map)
        {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet())
                children.add(new DataSnapshot((String) e.getKey(), e.getValue()));
        }
        return children;
    }

    /**
     * For a node with children, a new instance made with the class's public no-arg constructor,
     * whose public fields are set from the stored values of the same name. Fields with no stored
     * value keep what the constructor gave them.
     */
    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> valueType)
    {
        if (value == null)
            return null;
        if (!(value instanceof Map))
            return (T) convert(value, valueType, key);

        Map<?, ?> fields = (Map<?, ?>) value;
        try
        {
            T instance = valueType.getConstructor().newInstance();
            for (Field field : valueType.getFields())
            {
                int mod = field.getModifiers();
                if (Modifier.isStatic(mod) || Modifier.isFinal(mod) || !fields.containsKey(field.getName()))
                    continue;
                Object stored = fields.get(field.getName());
                if (stored != null)
                    field.set(instance, convert(stored, field.getType(), field.getName()));
            }
            return instance;
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalArgumentException("cannot build " + valueType.getName(), e);
        }
    }

    private static Object convert(Object stored, Class<?> type, String name)
    {
        if (type == Object.class || type.isInstance(stored))
            return stored;
        if (stored instanceof Number)
        {
            Number n = (Number) stored;
            if (type == int.class || type == Integer.class)
                return n.intValue();
            if (type == long.class || type == Long.class)
                return n.longValue();
        }
        else if (stored instanceof Boolean && type == boolean.class)
        {
            return stored;
        }
        throw new IllegalArgumentException("cannot put stored " + stored.getClass().getSimpleName()
                + " into " + name + " of type " + type.getName());
    }
}
