/*
 * Stand-in for the support library's ArraySet, written for this project. It is a Set that hands on
 * to the framework android.util.ArraySet.
 */
package android.support.v4.util;

import java.util.AbstractSet;
import java.util.Iterator;

public final class ArraySet<E> extends AbstractSet<E> {

    private final android.util.ArraySet<E> set = new android.util.ArraySet<>();

    @Override
    public boolean add(E value) {
        return set.add(value);
    }

    @Override
    public boolean contains(Object value) {
        return set.contains(value);
    }

    @Override
    public boolean remove(Object value) {
        return set.remove(value);
    }

    @Override
    public Iterator<E> iterator() {
        return set.iterator();
    }

    @Override
    public int size() {
        return set.size();
    }
}
