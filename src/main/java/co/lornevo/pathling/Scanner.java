/*
 * Walks nested Clojure data depth-first and records every node for which pred is truthy, and also
 * every map key when matchKeys is set. There are two parallel walks. pathWhen appends each
 * matching node itself to out and returns a tree of Nav cells leading to the matches, or null when
 * nothing at or below a node matched. findWhen appends f applied to each match and returns
 * nothing. Inside a container the elements come first, a map key is tested after its value, and
 * the container itself is tested last, so the single out list shared by all recursive calls fills
 * in post-order.
 */
package co.lornevo.pathling;

import clojure.lang.IFn;
import clojure.lang.IMapIterable;
import clojure.lang.IPersistentMap;
import clojure.lang.IPersistentSet;
import clojure.lang.IPersistentVector;
import clojure.lang.ISeq;
import clojure.lang.PersistentArrayMap;
import clojure.lang.PersistentHashMap;
import clojure.lang.PersistentHashSet;
import clojure.lang.PersistentStructMap;
import clojure.lang.PersistentVector;
import clojure.lang.RT;
import clojure.lang.Sequential;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public final class Scanner {

    private Scanner() {
    }

    /**
     * Dispatches on the runtime type, taking the first case that fits. Concrete classes such as
     * PersistentStructMap, PersistentHashMap and PersistentVector must stay ahead of their
     * interfaces or they would fall to the generic handlers. A Sequential that is not an ISeq goes
     * through RT.seq, which gives null for an empty collection, so pred then sees nil rather than
     * the collection. Any other value is a leaf tested by pred alone.
     */
    public static Object pathWhen(Object data, ArrayList<Object> out, IFn pred, boolean matchKeys) {
        return switch (data) {
            case null -> pathScalar(null, out, pred);
            case PersistentStructMap m -> pathMapStruct(m, out, pred, matchKeys);
            case PersistentHashMap m -> pathHashMap(m, out, pred, matchKeys);
            case PersistentArrayMap m -> pathArrayMap(m, out, pred, matchKeys);
            case IPersistentMap m -> pathMapOther(m, out, pred, matchKeys);
            case PersistentVector v -> pathPersistentVector(v, out, pred, matchKeys);
            case IPersistentVector v -> pathVectorOther(v, out, pred, matchKeys);
            case PersistentHashSet s -> pathHashSet(s, out, pred, matchKeys);
            case IPersistentSet s -> pathSetOther(s, out, pred, matchKeys);
            case ISeq s -> pathSeq(s, out, pred, matchKeys);
            case Sequential s -> pathSeq(RT.seq(s), out, pred, matchKeys);
            default -> pathScalar(data, out, pred);
        };
    }

    /**
     * Same dispatch as pathWhen, except that no navigator is built, so struct maps go to
     * findMapOther and every vector or set type shares one handler. Each match adds
     * f.invoke(match) to out instead of the match itself.
     */
    public static void findWhen(Object data, ArrayList<Object> out, IFn pred, IFn f, boolean matchKeys) {
        switch (data) {
            case null -> findScalar(null, out, pred, f);
            case PersistentHashMap m -> findHashMap(m, out, pred, f, matchKeys);
            case PersistentArrayMap m -> findArrayMap(m, out, pred, f, matchKeys);
            case IPersistentMap m -> findMapOther(m, out, pred, f, matchKeys);
            case IPersistentVector v -> findVector(v, out, pred, f, matchKeys);
            case IPersistentSet s -> findSet(s, out, pred, f, matchKeys);
            case ISeq s -> findSeq(s, out, pred, f, matchKeys);
            case Sequential s -> findSeq(RT.seq(s), out, pred, f, matchKeys);
            default -> findScalar(data, out, pred, f);
        }
    }

    // ---------------------------------------------------------------------
    // PATH SCANNERS (Returns Updatable Navigator Instances)
    // ---------------------------------------------------------------------

    private static Object pathHashMap(PersistentHashMap m, ArrayList<Object> out, IFn pred, boolean matchKeys) {
        // Allocated lazily, so a map with nothing matching below it creates no list; it stays null
        // until the first cell is added.
        ArrayList cells = null;
        // True once at least one key of this map matched pred; it is handed to the navigator along
        // with the cells.
        boolean explicitMatch = false;
        for (Iterator it = m.iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            Object key = e.getKey();
            // The value is walked before the key is tested, so matches inside the value reach out
            // ahead of the key and the map.
            Nav.Updatable child = (Nav.Updatable) pathWhen(e.getValue(), out, pred, matchKeys);
            // Keys are only tested, never descended into: a vector used as a key is judged as a
            // whole by pred.
            boolean keyMatch = matchKeys && RT.booleanCast(pred.invoke(key));
            if (keyMatch) {
                out.add(key);
                explicitMatch = true;
            }
            // Each entry yields at most one cell. KeyVal means both the key and something in the
            // value matched, Val means only the value side did, and Key means only the key did.
            // Entries with neither match get no cell.
            if (child != null || keyMatch) {
                if (cells == null) cells = new ArrayList<>();
                if (child != null && keyMatch) {
                    cells.add(new Nav.KeyVal(key, child));
                } else if (child != null) {
                    cells.add(new Nav.Val(key, child));
                } else {
                    cells.add(new Nav.Key(key));
                }
            }
        }
        boolean self = RT.booleanCast(pred.invoke(m));
        if (self) out.add(m);
        // Null tells the caller that nothing at or below this map matched, so the parent adds no
        // cell for it.
        if (cells != null || self) return new Nav.MapEditable(cells, self, explicitMatch);
        return null;
    }

    /**
     * Same per-entry logic as pathHashMap, but keys come from keyIterator and each value is
     * fetched with valAt. Example: for {:a 1} with pred number? and matchKeys false, 1 is added to
     * out and gives Nav.Scalar, which becomes a Val cell for :a. The map fails pred, so
     * MapEditable(cells, false, false) is returned.
     */
    private static Object pathArrayMap(PersistentArrayMap m, ArrayList<Object> out, IFn pred, boolean matchKeys) {
        ArrayList cells = null;
        boolean explicitMatch = false;
        for (Iterator it = m.keyIterator(); it.hasNext();) {
            Object key = it.next();
            Nav.Updatable child = (Nav.Updatable) pathWhen(m.valAt(key), out, pred, matchKeys);
            boolean keyMatch = matchKeys && RT.booleanCast(pred.invoke(key));
            if (keyMatch) {
                out.add(key);
                explicitMatch = true;
            }
            if (child != null || keyMatch) {
                if (cells == null) cells = new ArrayList<>();
                if (child != null && keyMatch) {
                    cells.add(new Nav.KeyVal(key, child));
                } else if (child != null) {
                    cells.add(new Nav.Val(key, child));
                } else {
                    cells.add(new Nav.Key(key));
                }
            }
        }
        boolean self = RT.booleanCast(pred.invoke(m));
        if (self) out.add(m);
        if (cells != null || self) return new Nav.MapEditable(cells, self, explicitMatch);
        return null;
    }

    private static Object pathMapOther(IPersistentMap m, ArrayList<Object> out, IFn pred, boolean matchKeys) {
        ArrayList cells = null;
        boolean explicitMatch = false;
        // Keys come from the map's own keyIterator when it offers one, otherwise from RT.keys.
        Iterator it = m instanceof IMapIterable im ? im.keyIterator() : RT.iter(RT.keys(m));
        while (it.hasNext()) {
            Object key = it.next();
            Nav.Updatable child = (Nav.Updatable) pathWhen(m.valAt(key), out, pred, matchKeys);
            boolean keyMatch = matchKeys && RT.booleanCast(pred.invoke(key));
            if (keyMatch) {
                out.add(key);
                explicitMatch = true;
            }
            if (child != null || keyMatch) {
                if (cells == null) cells = new ArrayList<>();
                if (child != null && keyMatch) {
                    cells.add(new Nav.KeyVal(key, child));
                } else if (child != null) {
                    cells.add(new Nav.Val(key, child));
                } else {
                    cells.add(new Nav.Key(key));
                }
            }
        }
        boolean self = RT.booleanCast(pred.invoke(m));
        if (self) out.add(m);
        // Unlike the hash and array map handlers, which return MapEditable, this one returns
        // MapPersistent.
        if (cells != null || self) return new Nav.MapPersistent(cells, self, explicitMatch);
        return null;
    }

    // Struct map keys are fixed, so only values are navigated.
    private static Object pathMapStruct(PersistentStructMap m, ArrayList<Object> out, IFn pred, boolean matchKeys) {
        ArrayList cells = null;
        for (Iterator it = RT.iter(RT.keys(m)); it.hasNext();) {
            Object key = it.next();
            // matchKeys is still passed down, so maps nested in the values test their own keys.
            // Only this map's keys are skipped, which is why only Val cells and no explicitMatch
            // flag appear here.
            Nav.Updatable child = (Nav.Updatable) pathWhen(m.valAt(key), out, pred, matchKeys);
            if (child != null) {
                if (cells == null) cells = new ArrayList<>();
                cells.add(new Nav.Val(key, child));
            }
        }
        boolean self = RT.booleanCast(pred.invoke(m));
        if (self) out.add(m);
        if (cells != null || self) return new Nav.MapStruct(cells, self);
        return null;
    }

    // ---------------------------------------------------------------------
    // FIND SCANNERS (Read-only)
    // ---------------------------------------------------------------------

    private static void findHashMap(PersistentHashMap m, ArrayList<Object> out, IFn pred, IFn f, boolean matchKeys) {
        // Visits in the same order as pathHashMap (value subtree, then key, then the map), so out
        // receives results in the order the path walk would add matches.
        for (Iterator it = m.iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            Object k = e.getKey();
            findWhen(e.getValue(), out, pred, f, matchKeys);
            if (matchKeys && RT.booleanCast(pred.invoke(k))) {
                out.add(f.invoke(k));
            }
        }
        if (RT.booleanCast(pred.invoke(m))) out.add(f.invoke(m));
    }

    private static void findArrayMap(PersistentArrayMap m, ArrayList<Object> out, IFn pred, IFn f, boolean matchKeys) {
        for (Iterator it = m.keyIterator(); it.hasNext();) {
            Object k = it.next();
            findWhen(m.valAt(k), out, pred, f, matchKeys);
            if (matchKeys && RT.booleanCast(pred.invoke(k))) {
                out.add(f.invoke(k));
            }
        }
        if (RT.booleanCast(pred.invoke(m))) out.add(f.invoke(m));
    }

    private static void findMapOther(IPersistentMap m, ArrayList<Object> out, IFn pred, IFn f, boolean matchKeys) {
        // This also receives struct maps, and here their keys are tested when matchKeys is set.
        Iterator it = m instanceof IMapIterable im ? im.keyIterator() : RT.iter(RT.keys(m));
        while (it.hasNext()) {
            Object k = it.next();
            findWhen(m.valAt(k), out, pred, f, matchKeys);
            if (matchKeys && RT.booleanCast(pred.invoke(k))) out.add(f.invoke(k));
        }
        if (RT.booleanCast(pred.invoke(m))) out.add(f.invoke(m));
    }

    // ---------------------------------------------------------------------
    // VECTOR, SET, SEQ, SCALAR
    // ---------------------------------------------------------------------

    private static Object pathPersistentVector(PersistentVector v, ArrayList<Object> out, IFn pred, boolean matchKeys) {
        // The count is read once. Each Pos cell records the index of an element whose subtree
        // matched, so the cells are sparse and in ascending index order.
        int n = v.count();
        ArrayList cells = null;
        for (int i = 0; i < n; i++) {
            Nav.Updatable child = (Nav.Updatable) pathWhen(v.nth(i), out, pred, matchKeys);
            if (child != null) {
                if (cells == null) cells = new ArrayList<>();
                cells.add(new Nav.Pos(i, child));
            }
        }
        boolean self = RT.booleanCast(pred.invoke(v));
        if (self) out.add(v);
        // PersistentVector gets VecEdit, while other vector types go through pathVectorOther and
        // get VecPersistent.
        if (cells != null || self) return new Nav.VecEdit(cells, self);
        return null;
    }

    private static Object pathVectorOther(IPersistentVector v, ArrayList<Object> out, IFn pred, boolean matchKeys) {
        int n = v.count();
        ArrayList cells = null;
        for (int i = 0; i < n; i++) {
            Nav.Updatable child = (Nav.Updatable) pathWhen(v.nth(i), out, pred, matchKeys);
            if (child != null) {
                if (cells == null) cells = new ArrayList<>();
                cells.add(new Nav.Pos(i, child));
            }
        }
        boolean self = RT.booleanCast(pred.invoke(v));
        if (self) out.add(v);
        if (cells != null || self) return new Nav.VecPersistent(cells, self);
        return null;
    }

    /**
     * All vector types are read by index through nth, and the vector itself is tested after its
     * elements.
     */
    private static void findVector(IPersistentVector v, ArrayList<Object> out, IFn pred, IFn f, boolean matchKeys) {
        int n = v.count();
        for (int i = 0; i < n; i++) {
            findWhen(v.nth(i), out, pred, f, matchKeys);
        }
        if (RT.booleanCast(pred.invoke(v))) out.add(f.invoke(v));
    }

    private static Object pathHashSet(PersistentHashSet s, ArrayList<Object> out, IFn pred, boolean matchKeys) {
        // Elements are walked in the set's own iteration order.
        Iterator it = RT.iter(s);
        ArrayList cells = null;
        while (it.hasNext()) {
            Object e = it.next();
            Nav.Updatable child = (Nav.Updatable) pathWhen(e, out, pred, matchKeys);
            if (child != null) {
                if (cells == null) cells = new ArrayList<>();
                // A set element has no position, so each Mem cell holds the element value itself
                // next to its sub-navigator.
                cells.add(new Nav.Mem(e, child));
            }
        }
        boolean self = RT.booleanCast(pred.invoke(s));
        if (self) out.add(s);
        if (cells != null || self) return new Nav.SetEdit(cells, self);
        return null;
    }

    private static Object pathSetOther(IPersistentSet s, ArrayList<Object> out, IFn pred, boolean matchKeys) {
        // Same walk as pathHashSet; only the result type, SetPersistent, differs.
        Iterator it = RT.iter(s);
        ArrayList cells = null;
        while (it.hasNext()) {
            Object e = it.next();
            Nav.Updatable child = (Nav.Updatable) pathWhen(e, out, pred, matchKeys);
            if (child != null) {
                if (cells == null) cells = new ArrayList<>();
                cells.add(new Nav.Mem(e, child));
            }
        }
        boolean self = RT.booleanCast(pred.invoke(s));
        if (self) out.add(s);
        if (cells != null || self) return new Nav.SetPersistent(cells, self);
        return null;
    }

    private static void findSet(IPersistentSet s, ArrayList<Object> out, IFn pred, IFn f, boolean matchKeys) {
        Iterator it = RT.iter(s);
        while (it.hasNext()) {
            findWhen(it.next(), out, pred, f, matchKeys);
        }
        if (RT.booleanCast(pred.invoke(s))) out.add(f.invoke(s));
    }

    private static Object pathSeq(ISeq seq, ArrayList<Object> out, IFn pred, boolean matchKeys) {
        // A null here comes only from the Sequential case when RT.seq found no elements, and it is
        // tested as the scalar nil.
        if (seq == null) return pathScalar(null, out, pred);

        // Kept because seq is advanced below, so pred and out see the seq exactly as passed in.
        ISeq originalSeq = seq;
        seq = seq.seq(); // an empty list or lazy seq holds no element
        int i = 0;
        ArrayList cells = null;
        // The walk runs until next() returns null and realizes a lazy seq fully, so the input must
        // be finite. Example: for (1 2) with pred number?, out gets 1 then 2 and the cells are Pos
        // 0 and Pos 1. i ends at 2, and the list fails pred, so SeqNav(cells, false, 2) results.
        while (seq != null) {
            Nav.Updatable child = (Nav.Updatable) pathWhen(seq.first(), out, pred, matchKeys);
            if (child != null) {
                if (cells == null) cells = new ArrayList<>();
                cells.add(new Nav.Pos(i, child));
            }
            i++;
            seq = seq.next();
        }
        boolean self = RT.booleanCast(pred.invoke(originalSeq));
        if (self) out.add(originalSeq);
        // i now equals the number of elements walked and is passed on as the seq length.
        if (cells != null || self) return new Nav.SeqNav(cells, self, i);
        return null;
    }

    private static void findSeq(ISeq seq, ArrayList<Object> out, IFn pred, IFn f, boolean matchKeys) {
        if (seq == null) {
            findScalar(null, out, pred, f);
            return;
        }
        ISeq originalSeq = seq;
        // After this the walk follows the same null-terminated loop as pathSeq, then tests the
        // original seq last.
        seq = seq.seq(); // an empty list or lazy seq holds no element
        while (seq != null) {
            findWhen(seq.first(), out, pred, f, matchKeys);
            seq = seq.next();
        }
        if (RT.booleanCast(pred.invoke(originalSeq))) out.add(f.invoke(originalSeq));
    }

    private static Object pathScalar(Object v, ArrayList<Object> out, IFn pred) {
        // Truthiness follows RT.booleanCast: nil or false from pred is a miss, and anything else
        // is a hit.
        if (RT.booleanCast(pred.invoke(v))) {
            out.add(v);
            // A matched leaf returns the shared Nav.Scalar.INSTANCE, so leaf matches allocate no
            // navigator.
            return Nav.Scalar.INSTANCE;
        }
        return null;
    }

    private static void findScalar(Object v, ArrayList<Object> out, IFn pred, IFn f) {
        // Only f's result is stored, so out holds transformed values and never the leaf itself.
        if (RT.booleanCast(pred.invoke(v))) {
            out.add(f.invoke(v));
        }
    }
}
