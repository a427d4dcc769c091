// Stand-in for Firebase Realtime Database's Query: an ordered, filtered read of the children under
// one path. This file also holds the in-process store that replaces the shared server.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Query
{
    /**
     * The whole store: parent path -> (child key -> copy of the child's field values). Keys sort
     * as strings, so push() keys come out in time order. Stored maps are never changed after
     * they are put here; a write replaces the whole map. Every access locks STORE.
     */
    static final Map<String, TreeMap<String, Map<String, Object>>> STORE = new HashMap<>();

    final String path;
    private final String orderChild;   // null: order by key
    private final boolean hasStart;
    private final String start;
    private final boolean hasEnd;
    private final String end;
    private final int limitLast;       // 0: no limit

    Query(String path, String orderChild, boolean hasStart, String start,
          boolean hasEnd, String end, int limitLast)
    {
        this.path = path;
        this.orderChild = orderChild;
        this.hasStart = hasStart;
        this.start = start;
        this.hasEnd = hasEnd;
        this.end = end;
        this.limitLast = limitLast;
    }

    public Query orderByChild(String child)
    {
        return new Query(path, child, hasStart, start, hasEnd, end, limitLast);
    }

    public Query startAt(String value)
    {
        return new Query(path, orderChild, true, value, hasEnd, end, limitLast);
    }

    public Query endAt(String value)
    {
        return new Query(path, orderChild, hasStart, start, true, value, limitLast);
    }

    public Query limitToLast(int limit)
    {
        if (limit <= 0)
            throw new IllegalArgumentException("limit must be positive");
        return new Query(path, orderChild, hasStart, start, hasEnd, end, limit);
    }

    /** Reads the matching children when the main thread runs the posted call, then reports them there. */
    public void addListenerForSingleValueEvent(ValueEventListener listener)
    {
        new Handler(Looper.getMainLooper()).post(() ->
        {
            int slash = path.lastIndexOf('/');
            listener.onDataChange(new DataSnapshot(path.substring(slash + 1), read()));
        });
    }

    private Map<String, Object> read()
    {
        List<Map.Entry<String, Map<String, Object>>> rows = new ArrayList<>();
        synchronized (STORE)
        {
            TreeMap<String, Map<String, Object>> children = STORE.get(path);
            if (children != null)
            {
                for (Map.Entry<String, Map<String, Object>> e : children.entrySet())
                    rows.add(new AbstractMap.SimpleImmutableEntry<>(e.getKey(), e.getValue()));
            }
        }

        // Rows start in key order; a stable sort keeps that order among equal values.
        if (orderChild != null)
            rows.sort((a, b) -> compareValues(a.getValue().get(orderChild), b.getValue().get(orderChild)));

        List<Map.Entry<String, Map<String, Object>>> kept = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> row : rows)
        {
            Object value = orderChild == null ? row.getKey() : row.getValue().get(orderChild);
            if (hasStart && compareValues(value, start) < 0)
                continue;
            if (hasEnd && compareValues(value, end) > 0)
                continue;
            kept.add(row);
        }
        if (limitLast > 0 && kept.size() > limitLast)
            kept = kept.subList(kept.size() - limitLast, kept.size());

        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Map<String, Object>> row : kept)
            result.put(row.getKey(), row.getValue());
        return result;
    }

    /**
     * Order of values: missing (null) first, then false before true, then numbers (stored as
     * Long) by value, then strings by String.compareTo.
     */
    private static int compareValues(Object a, Object b)
    {
        int ra = rank(a);
        int rb = rank(b);
        if (ra != rb)
            return Integer.compare(ra, rb);
        if (a instanceof Boolean)
            return Boolean.compare((Boolean) a, (Boolean) b);
        if (a instanceof Long)
            return Long.compare((Long) a, (Long) b);
        if (a instanceof String)
            return ((String) a).compareTo((String) b);
        return 0;
    }

    private static int rank(Object value)
    {
        if (value == null)
            return 0;
        if (value instanceof Boolean)
            return 1;
        if (value instanceof Long)
            return 2;
        if (value instanceof String)
            return 3;
        return 4;
    }
}
