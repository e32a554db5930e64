/*
 * Spliterator over ValueMap values that walks the bucket table from index up to fence, following
 * each bucket's chain through next. A fence below zero means the range is not yet bound;
 * forEachRemaining then binds it to the table length and captures modCount. Splitting halves the
 * remaining bucket range, and a modCount change seen after traversal throws
 * ConcurrentModificationException.
 */
package dev.lone.cosmeticscore.main;

import java.util.ConcurrentModificationException;
import java.util.Spliterator;
import java.util.function.Consumer;

final class ValueSpliterator extends ValueBaseIterator implements Spliterator {
    ValueSpliterator(ValueMap m, int origin, int fence, int est,
                             int expectedModCount) {
        super(m, origin, fence, est, expectedModCount);
    }

    public ValueSpliterator split() {
        // Example: lo 0 and hi 16 give mid 8; the new spliterator takes buckets 0 to 7, this one
        // keeps 8 to 15, and both estimates are halved. The unsigned shift keeps the midpoint
        // correct even if lo + hi overflows.
        int hi = getFence(), lo = index, mid = (lo + hi) >>> 1;
        // No split when fewer than two buckets remain or a chain is partly walked, meaning next is
        // still set.
        return (lo >= mid || next != null) ? null :
                new ValueSpliterator(map, lo, index = mid, est >>>= 1,
                        expectedModCount);
    }

    public void forEachRemaining(Consumer consumer) {
        int i, hi, mc;
        if (consumer == null) {
            throw new NullPointerException();
        }
        ValueMap m = map;
        ValueNode[] tab = m.table;
        // First use of an unbound spliterator binds fence to the table length and records
        // modCount.
        if ((hi = fence) < 0) {
            mc = expectedModCount = m.modCount;
            hi = fence = (tab == null) ? 0 : tab.length;
        }
        else {
            mc = expectedModCount;
        }
        if (tab != null && tab.length >= hi &&
                (i = index) >= 0 && (i < (index = hi) || next != null)) {
            ValueNode p = next;
            next = null;
            do {
                // A null node means the current chain has ended, so the next bucket is loaded.
                if (p == null) {
                    p = tab[i++];
                } else {
                    consumer.accept(p.value);
                    p = p.next;
                }
            } while (p != null || i < hi);
            if (m.modCount != mc)
                throw new ConcurrentModificationException();
        }
    }

    public boolean tryAdvance(Consumer action) {
        int hi;
        if (action == null) {
            throw new NullPointerException();
        }
        ValueNode[] tab = map.table;
        // Traversal proceeds only when the table is at least as long as the bound range and index
        // is not negative.
        if (tab != null && tab.length >= (hi = getFence()) && index >= 0) {
            while (next != null || index < hi) {
                if (next == null) {
                    next = tab[index++];
                } else {
                    Object v = next.value;
                    next = next.next;
                    action.accept(v);
                    if (map.modCount != expectedModCount) {
                        throw new ConcurrentModificationException();
                    }
                    return true;
                }
            }
        }
        return false;
    }

    public int characteristics() {
        // Reported SIZED only while unbound or while the estimate still equals the map size.
        return (fence < 0 || est == map.size ? Spliterator.SIZED : 0);
    }

    @Override
    public Spliterator trySplit() {
        return split();
    }
}
