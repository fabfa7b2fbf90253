/*
 * Stand-in for the script engine (the VM and its program are not part of this
 * project): a value stack, a heap of handles and a record of the events posted
 * to it, readable by a caller.
 */
package com.opera.bream.vm;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Holds values under int handles and records the events posted to it. */
public class BreamVM {
    /** Scratch buffer shared with callers. */
    public static int[] intBuffer = new int[256];
    public int tmp1;

    /** Every event recorded so far, oldest first. */
    public final List<Event> events = Collections.synchronizedList(new ArrayList<>());

    private final List<Object> heap = new ArrayList<>();
    private final List<Object> stack = new ArrayList<>();
    private int[] building;
    private int buildingSize;
    private int intArraySize;

    /** One recorded event with the values pushed before it. */
    public static final class Event {
        public final String kind;
        public final int id;
        public final int code;
        public final Object[] values;

        Event(String kind, int id, int code, Object[] values) {
            this.kind = kind;
            this.id = id;
            this.code = code;
            this.values = values;
        }

        @Override
        public String toString() {
            return kind + " id=" + id + " code=" + code + " " + Arrays.deepToString(values);
        }
    }

    public BreamVM() {
        heap.add(null); // handle 0 is null
    }

    // ---- heap ----

    private synchronized int wrap(Object o) {
        if (o == null) {
            return 0;
        }
        heap.add(o);
        return heap.size() - 1;
    }

    /** The object behind a handle; null for 0. */
    public synchronized Object get(int handle) {
        return heap.get(handle);
    }

    // ---- strings ----

    public synchronized int wrapString(String s) {
        return wrap(s);
    }

    public synchronized int emptyString() {
        return wrap("");
    }

    public synchronized String loadString(int handle) {
        return handle == 0 ? null : String.valueOf(heap.get(handle));
    }

    public synchronized int wrapUTF8String(byte[] d, int off, int len) {
        return wrap(new String(d, off, len, StandardCharsets.UTF_8));
    }

    public synchronized int wrapUTF8String2(byte[] a, int aOff, int aLen, byte[] b, int bOff, int bLen) {
        return wrap(new String(a, aOff, aLen, StandardCharsets.UTF_8)
                + new String(b, bOff, bLen, StandardCharsets.UTF_8));
    }

    // ---- other values ----

    public synchronized int wrapLong(long v) {
        return wrap(v);
    }

    public synchronized int wrapByteArray(byte[] a) {
        return wrap(a);
    }

    public synchronized int wrapNativeByteArrayData(byte[] d, int off, int len) {
        return wrap(Arrays.copyOfRange(d, off, off + len));
    }

    // ---- native arrays (int[] of handles) ----

    public synchronized void allocateNativeArrayData(int capacity) {
        building = new int[Math.max(capacity, 4)];
        buildingSize = 0;
    }

    public synchronized void addNativeArrayString(String s) {
        nativeArrayDataAdd(wrap(s));
    }

    public synchronized void nativeArrayDataAdd(int handle) {
        if (building == null) {
            allocateNativeArrayData(4);
        }
        if (buildingSize == building.length) {
            building = Arrays.copyOf(building, buildingSize * 2);
        }
        building[buildingSize++] = handle;
    }

    public synchronized int wrapNativeArrayData() {
        int[] a = building == null ? new int[0] : Arrays.copyOf(building, buildingSize);
        building = null;
        buildingSize = 0;
        return wrap(a);
    }

    public synchronized int getNativeArraySize(int handle) {
        return ((int[]) heap.get(handle)).length;
    }

    public synchronized void loadNativeArray(int handle, int n) {
        if (intBuffer.length < n) {
            intBuffer = new int[n];
        }
        System.arraycopy((int[]) heap.get(handle), 0, intBuffer, 0, n);
    }

    /** A native array of the handles of the given strings. */
    public synchronized int newNativeArray(String... values) {
        int[] a = new int[values.length];
        for (int i = 0; i < a.length; i++) {
            a[i] = wrap(values[i]);
        }
        return wrap(a);
    }

    // ---- int arrays ----

    public synchronized void beginIntArray(int n) {
        if (intBuffer.length < n) {
            intBuffer = new int[n];
        }
        intArraySize = n;
    }

    public synchronized void reuseIntArray(int n) {
        beginIntArray(n);
    }

    public synchronized int endIntArray() {
        return wrap(Arrays.copyOf(intBuffer, intArraySize));
    }

    // ---- objects with int fields ----

    public synchronized int newObject() {
        return wrap(new HashMap<Integer, Integer>());
    }

    @SuppressWarnings("unchecked")
    private Map<Integer, Integer> fields(int obj) {
        return (Map<Integer, Integer>) heap.get(obj);
    }

    public synchronized void putField(int obj, int field, int value) {
        fields(obj).put(field, value);
    }

    public synchronized void iputField(int obj, int field, int value) {
        putField(obj, field, value);
    }

    public synchronized void aputField(int obj, int field, int value) {
        putField(obj, field, value);
    }

    public synchronized int getField(int obj, int field) {
        return fields(obj).getOrDefault(field, 0);
    }

    // ---- value stack ----

    public synchronized void ipush(int v) {
        stack.add(v);
    }

    public synchronized void apush(int handle) {
        stack.add(heap.get(handle));
    }

    // ---- events ----

    private void record(String kind, int id, int code) {
        events.add(new Event(kind, id, code, stack.toArray()));
        stack.clear();
    }

    private void recordKeepStack(String kind, int code) {
        events.add(new Event(kind, 0, code, new Object[0]));
    }

    /** Begins an event: drops whatever was pushed. */
    public synchronized void beginEvent() {
        stack.clear();
    }

    public synchronized void endEvent(int code) {
        record("event", 0, code);
    }

    public synchronized void beginTask() {
        stack.clear();
    }

    public synchronized void endTask(int code) {
        record("task", 0, code);
    }

    public synchronized void postEvent(int id, int code) {
        record("postEvent", id, code);
    }

    public synchronized void postGlobalEvent(int code) {
        record("global", 0, code);
    }

    public synchronized void prepareDialog() {
        record("dialog", 0, 0);
    }

    public synchronized void discardItem(int id) {
        record("discard", id, 0);
    }

    public synchronized void releaseMemory() {
        recordKeepStack("releaseMemory", 0);
    }

    public synchronized void releaseMemory(int level) {
        recordKeepStack("releaseMemory", level);
    }

    public synchronized void recoverMemory() {
        recordKeepStack("recoverMemory", 0);
    }

    /** The first recorded event of that kind and code, or null. */
    public synchronized Event find(String kind, int code) {
        synchronized (events) {
            for (Event e : events) {
                if (e.kind.equals(kind) && e.code == code) {
                    return e;
                }
            }
        }
        return null;
    }

    /** A copy of the events recorded so far. */
    public synchronized List<Event> snapshot() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }
}
