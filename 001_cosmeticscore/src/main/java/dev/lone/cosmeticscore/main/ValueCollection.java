/*
 * A live collection view over a ValueMap's values: size, clear and contains go straight to the
 * map, and iteration and spliterators walk the map's bucket table. forEach visits every bucket
 * chain in table order and checks the map's modCount once at the end.
 */
package dev.lone.cosmeticscore.main;

import java.util.AbstractCollection;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.Spliterator;
import java.util.function.Consumer;

final class ValueCollection extends AbstractCollection {
    final ValueMap map;

    ValueCollection(ValueMap map) {
        this.map = map;
    }
    public final int size()                 { return map.size; }
    public final void clear()               { map.clear(); }
    public final Iterator iterator()     { return new ValueIterator(map); }
    public final boolean contains(Object o) { return map.containsValue(o); }
    public final Spliterator spliterator() {
        // Origin 0 and fence -1 leave the range unbound; the spliterator binds it to the table
        // length on first traversal.
        return new ValueSpliterator(map, 0, -1, 0, 0);
    }
    public Object[] toArray() {
        return map.valuesToArray(new Object[map.size]);
    }
    public Object[] toArray(Object[] a) {
        return map.valuesToArray(map.prepareArray(a));
    }
    public final void forEach(Consumer action) {
        if (action == null) {
            throw new NullPointerException();
        }
        ValueNode[] tab;
        if (map.size > 0 && (tab = map.table) != null) {
            int mc = map.modCount;
            for (ValueNode p : tab) {
                for (; p != null; p = p.next) {
                    action.accept(p.value);
                }
            }
            // Checked only after every value is visited, so a change made by the action surfaces
            // after the loop rather than at once.
            if (map.modCount != mc) {
                throw new ConcurrentModificationException();
            }
        }
    }
}
