// Stand-in for Firebase Realtime Database's DatabaseReference: a path in the in-process store
// (see Query) that can make child paths, new time-ordered keys, and write copies of objects.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class DatabaseReference extends Query
{
    private static long sequence;

    DatabaseReference(String path)
    {
        super(path, null, false, null, false, null, 0);
    }

    public DatabaseReference child(String pathString)
    {
        return new DatabaseReference(path + "/" + pathString);
    }

    /** A reference to a new child whose key sorts after every key made before it. */
    public DatabaseReference push()
    {
        return child(newKey());
    }

    /**
     * Stores a copy of the object's public non-static field values as this path's child of its
     * parent; null fields are left out.
     */
    public Task<Void> setValue(Object value)
    {
        int slash = path.lastIndexOf('/');
        String parent = slash < 0 ? "" : path.substring(0, slash);
        String key = path.substring(slash + 1);
        Map<String, Object> copy = toMap(value);
        synchronized (STORE)
        {
            STORE.computeIfAbsent(parent, p -> new TreeMap<>()).put(key, copy);
        }
        return Tasks.forResult(null);
    }

    private static Map<String, Object> toMap(Object object)
    {
        Map<String, Object> map = new HashMap<>();
        for (Field field : object.getClass().getFields())
        {
            if (Modifier.isStatic(field.getModifiers()))
                continue;
            Object value;
            try
            {
                value = field.get(object);
            }
            catch (IllegalAccessException e)
            {
                throw new IllegalStateException(e);
            }
            if (value != null)
                map.put(field.getName(), storedValue(field.getName(), value));
        }
        return Collections.unmodifiableMap(map);
    }

    // Whole numbers are kept as Long, so stored numbers compare alike.
    private static Object storedValue(String name, Object value)
    {
        if (value instanceof Integer || value instanceof Long)
            return ((Number) value).longValue();
        if (value instanceof String || value instanceof Boolean)
            return value;
        throw new IllegalArgumentException("field " + name + " has an unsupported type "
                + value.getClass().getName());
    }

    /** The time in ms, then a counter: unique, and sorting as strings in the order made. */
    private static synchronized String newKey()
    {
        return String.format("%013x%08x", System.currentTimeMillis(), sequence++);
    }
}
