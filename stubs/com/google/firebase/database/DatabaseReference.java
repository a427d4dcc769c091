// Stand-in for Firebase Realtime Database's DatabaseReference: a path in the in-process store
// (see Query) that can make child paths, new time-ordered keys, and write copies of objects.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class DatabaseReference extends Query
{
    // In ASCII order, so keys made from these digits sort as strings in numeric order.
    private static final String DIGITS =
            "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static long lastMillis;
    private static int sequence;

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
     * parent; null fields are left out. Writing null removes the child.
     */
    public Task<Void> setValue(Object value)
    {
        int slash = path.lastIndexOf('/');
        String parent = slash < 0 ? "" : path.substring(0, slash);
        String key = path.substring(slash + 1);
        Map<String, Object> copy = value == null ? null : toMap(value);
        synchronized (STORE)
        {
            if (copy == null)
            {
                TreeMap<String, Map<String, Object>> children = STORE.get(parent);
                if (children != null)
                    children.remove(key);
            }
            else
            {
                STORE.computeIfAbsent(parent, p -> new TreeMap<>()).put(key, copy);
            }
        }
        return Tasks.forResult(null);
    }

    private static Map<String, Object> toMap(Object object)
    {
        if (object instanceof String || object instanceof Number || object instanceof Boolean
                || object instanceof Map || object instanceof Iterable)
            throw new IllegalArgumentException("this stand-in stores only objects with public fields");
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

    /** 8 digits of the time in ms, 4 of a counter within that ms, 8 random; 20 in all. */
    private static synchronized String newKey()
    {
        long now = System.currentTimeMillis();
        if (now > lastMillis)
        {
            lastMillis = now;
            sequence = 0;
        }
        else if (++sequence >= (1 << 24))
        {
            // Same ms (or the clock went back): keep counting; move to the next ms when full.
            lastMillis++;
            sequence = 0;
        }
        StringBuilder key = new StringBuilder(20);
        appendDigits(key, lastMillis, 8);
        appendDigits(key, sequence, 4);
        for (int i = 0; i < 8; i++)
            key.append(DIGITS.charAt(RANDOM.nextInt(64)));
        return key.toString();
    }

    private static void appendDigits(StringBuilder out, long value, int width)
    {
        char[] chars = new char[width];
        for (int i = width - 1; i >= 0; i--)
        {
            chars[i] = DIGITS.charAt((int) (value & 63));
            value >>>= 6;
        }
        out.append(chars);
    }
}
