/*
 * Rebuilds nested Clojure data by walking a tree of Updatable nodes, where each container node
 * holds cells naming matched keys, positions or set members, and each cell holds the navigator for
 * the value found there. Scalar applies f to a value directly. Maps, vectors and sets go through
 * rebuild, which edits either a transient copy or the persistent value. SeqNav copies the seq into
 * an array and builds a list. When self is set, f runs on the rebuilt container only after every
 * cell is done, so children are always updated before their parent.
 */
package co.lornevo.pathling;

import clojure.lang.IEditableCollection;
import clojure.lang.IFn;
import clojure.lang.IObj;
import clojure.lang.IPersistentSet;
import clojure.lang.ISeq;
import clojure.lang.ITransientAssociative;
import clojure.lang.ITransientCollection;
import clojure.lang.ITransientMap;
import clojure.lang.ITransientSet;
import clojure.lang.PersistentList;
import clojure.lang.RT;

import java.util.Arrays;
import java.util.List;

// Navigators built by Scanner.pathWhen: each puts new values back where the scan matched,
// calling f in the order in which the matches were appended to out.
public final class Nav {

    private Nav() {
    }

    /**
     * Returns a rebuilt copy of data with f applied at every place this navigator records.
     */
    public interface Updatable {
        Object update(Object data, IFn f);
    }

    // Cells: one matched place inside a container.
    public record Val(Object key, Updatable child) {
    }

    /**
     * Key replaces only the map key with f of it; the stored value is carried over unchanged.
     */
    public record Key(Object key) {
    }

    /**
     * KeyVal updates the value through child before passing the key to f, so value matches reach f
     * first.
     */
    public record KeyVal(Object key, Updatable child) {
    }

    /**
     * Pos addresses an element by index, for vectors and for SeqNav.
     */
    public record Pos(int index, Updatable child) {
    }

    /**
     * Mem is a set member: the member is removed and its updated form added.
     */
    public record Mem(Object member, Updatable child) {
    }

    // Containers: cells is null when only the container itself matched.
    public record MapEditable(List<?> cells, boolean self, boolean explicitMatch) implements Updatable {
        /**
         * Passes viaTransient true, so data must be an IEditableCollection; explicitMatch decides
         * whether Key and KeyVal cells remove the old key.
         */
        public Object update(Object data, IFn f) {
            return rebuild(data, cells, self, explicitMatch, true, f);
        }
    }

    public record MapPersistent(List<?> cells, boolean self, boolean explicitMatch) implements Updatable {
        public Object update(Object data, IFn f) {
            return rebuild(data, cells, self, explicitMatch, false, f);
        }
    }

    /**
     * Passes explicitMatch false, so edit never removes a key from a struct map; a renamed key is
     * only added.
     */
    public record MapStruct(List<?> cells, boolean self) implements Updatable {
        public Object update(Object data, IFn f) {
            return rebuild(data, cells, self, false, false, f);
        }
    }

    public record VecEdit(List<?> cells, boolean self) implements Updatable {
        public Object update(Object data, IFn f) {
            return rebuild(data, cells, self, false, true, f);
        }
    }

    public record VecPersistent(List<?> cells, boolean self) implements Updatable {
        public Object update(Object data, IFn f) {
            return rebuild(data, cells, self, false, false, f);
        }
    }

    public record SetEdit(List<?> cells, boolean self) implements Updatable {
        public Object update(Object data, IFn f) {
            return rebuild(data, cells, self, false, true, f);
        }
    }

    public record SetPersistent(List<?> cells, boolean self) implements Updatable {
        public Object update(Object data, IFn f) {
            return rebuild(data, cells, self, false, false, f);
        }
    }

    /**
     * count is how many elements to copy, and the seq must hold at least that many, since s.next()
     * is followed without a null check.
     */
    public record SeqNav(List<?> cells, boolean self, int count) implements Updatable {
        public Object update(Object data, IFn f) {
            Object result = data;
            if (cells != null) {
                // Copying into an array lets Pos cells replace elements by index; with count 0 the
                // copy loop does not run.
                Object[] items = new Object[count];
                ISeq s = RT.seq(data);
                for (int i = 0; i < count; i++, s = s.next()) items[i] = s.first();
                for (Object c : cells) {
                    Pos p = (Pos) c;
                    items[p.index()] = p.child().update(items[p.index()], f);
                }
                // The result is always a list, even when data was a lazy seq, and it takes the
                // metadata of data.
                result = ((IObj) PersistentList.create(Arrays.asList(items))).withMeta(RT.meta(data));
            }
            return self ? f.invoke(result) : result;
        }
    }

    public enum Scalar implements Updatable {
        INSTANCE;

        /**
         * Leaf navigator: the matched value itself goes to f.
         */
        public Object update(Object data, IFn f) {
            return f.invoke(data);
        }
    }

    private static Object rebuild(Object data, List<?> cells, boolean self, boolean explicitMatch,
                                  boolean viaTransient, IFn f) {
        Object result = data;
        // A null cells means no cell matched, so data passes through and only self can change it.
        if (cells != null && viaTransient) {
            Object t = edit(((IEditableCollection) data).asTransient(), data, cells, explicitMatch, f);
            // The transient is frozen and the metadata of data is reattached to the result.
            result = ((IObj) ((ITransientCollection) t).persistent()).withMeta(RT.meta(data));
        } else if (cells != null) {
            result = edit(data, data, cells, explicitMatch, f);
        }
        return self ? f.invoke(result) : result;
    }

    // Updates every cell in order, then puts the new entries into acc. Matched keys and set
    // members are removed before any put, so a new key equal to another old one is not lost.
    private static Object edit(Object acc, Object data, List<?> cells, boolean explicitMatch, IFn f) {
        // Results are collected per cell and put only after all cells are updated, so f is called
        // in cell order and removals come before puts.
        int n = cells.size();
        Object[] keys = new Object[n];
        Object[] vals = new Object[n];
        for (int i = 0; i < n; i++) {
            switch (cells.get(i)) {
                case Val(Object k, Updatable child) -> {
                    keys[i] = k;
                    // Values are read from the original data, not from acc, so earlier removals do
                    // not hide them.
                    vals[i] = child.update(RT.get(data, k), f);
                }
                case Key(Object k) -> {
                    vals[i] = RT.get(data, k);
                    keys[i] = f.invoke(k);
                    // The old key is removed only when explicitMatch is set.
                    if (explicitMatch) acc = remove(acc, k);
                }
                case KeyVal(Object k, Updatable child) -> {
                    vals[i] = child.update(RT.get(data, k), f);
                    keys[i] = f.invoke(k);
                    if (explicitMatch) acc = remove(acc, k);
                }
                case Pos(int index, Updatable child) -> {
                    // The index is the key, so put assocs the new element at the same position.
                    keys[i] = index;
                    vals[i] = child.update(RT.nth(data, index), f);
                }
                case Mem(Object m, Updatable child) -> {
                    vals[i] = child.update(m, f);
                    // Set example #{1 2} with inc: members 1 and 2 are both removed, then 2 and 3
                    // are added, giving #{2 3}; adding 2 before removing the old 2 would have lost
                    // it.
                    acc = remove(acc, m);
                }
                default -> throw new IllegalArgumentException("not a cell: " + cells.get(i));
            }
        }
        // Map example {1 :a 2 :b} with keys matched and inc: keys 1 and 2 are removed, then 2 :a
        // and 3 :b are put, giving {2 :a 3 :b}.
        for (int i = 0; i < n; i++) acc = put(acc, keys[i], vals[i]);
        return acc;
    }

    /**
     * Sets ignore k and add v; everything else is associated by key.
     */
    private static Object put(Object acc, Object k, Object v) {
        return switch (acc) {
            case ITransientSet s -> s.conj(v);
            case IPersistentSet s -> s.cons(v);
            case ITransientAssociative t -> t.assoc(k, v);
            default -> RT.assoc(acc, k, v);
        };
    }

    /**
     * Only Key, KeyVal and Mem cells call this, so vectors never reach it.
     */
    private static Object remove(Object acc, Object k) {
        return switch (acc) {
            case ITransientSet s -> s.disjoin(k);
            case IPersistentSet s -> s.disjoin(k);
            case ITransientMap m -> m.without(k);
            default -> RT.dissoc(acc, k);
        };
    }
}
