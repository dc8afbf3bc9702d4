/*
 * Tests Scanner.findWhen and Scanner.pathWhen together with Nav navigators on Clojure values read
 * and evaluated from source strings. find collects matches with identity as f, and update builds a
 * navigator with pathWhen and applies it, so the tests compare what was found against how the data
 * is rebuilt. Cases cover map keys, match order, colliding keys, each container kind, a container
 * matching itself, metadata and empty seqs.
 */
package co.lornevo.pathling;

import clojure.java.api.Clojure;
import clojure.lang.IFn;
import clojure.lang.IPersistentList;
import clojure.lang.PersistentStructMap;
import clojure.lang.PersistentTreeMap;
import clojure.lang.PersistentTreeSet;
import clojure.lang.RT;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

class PathlingTest {

    private static final IFn EVAL = Clojure.var("clojure.core", "eval");
    private static final IFn NUMBER = Clojure.var("clojure.core", "number?");
    private static final IFn INC = Clojure.var("clojure.core", "inc");

    private static Object eval(String code) {
        // Evaluating after reading turns forms like "(sorted-map 1 2)" into real values rather
        // than lists.
        return EVAL.invoke(RT.readString(code));
    }

    private static List<Object> find(Object data, IFn pred, boolean matchKeys) {
        ArrayList<Object> out = new ArrayList<>();
        // With identity as f, out holds the matched values themselves.
        Scanner.findWhen(data, out, pred, Clojure.var("clojure.core", "identity"), matchKeys);
        return out;
    }

    private static Object update(Object data, IFn pred, boolean matchKeys, IFn f) {
        // pathWhen gives null when nothing matches, as pathRecordsMatchesAndGivesNullWithout
        // shows, so callers must pass data that has a match.
        Nav.Updatable nav = (Nav.Updatable) Scanner.pathWhen(data, new ArrayList<>(), pred, matchKeys);
        return nav.update(data, f);
    }

    @Test
    void findAppliesFToEachMatchDepthFirst() {
        ArrayList<Object> out = new ArrayList<>();
        // The matches 1 to 5 are each passed through INC before being appended, giving 2 to 6.
        Scanner.findWhen(eval("[1 {:a 2} #{3} '(4) [5]]"), out, NUMBER, INC, false);
        assertEquals(List.of(2L, 3L, 4L, 5L, 6L), out);
    }

    @Test
    void mapKeysAreTestedOnlyWithMatchKeys() {
        for (String map : List.of("{1 2}", "(hash-map 1 2)", "(sorted-map 1 2)")) {
            assertEquals(List.of(2L), find(eval(map), NUMBER, false), map);
            // With matchKeys the value 2 is appended before its key 1.
            assertEquals(List.of(2L, 1L), find(eval(map), NUMBER, true), map);
            assertEquals(eval("{1 3}"), update(eval(map), NUMBER, false, INC), map);
            // Both key and value are incremented: {1 2} becomes {2 3}.
            assertEquals(eval("{2 3}"), update(eval(map), NUMBER, true, INC), map);
        }
    }

    @Test
    void pathRecordsMatchesAndGivesNullWithout() {
        Object data = eval("{:a [1 :b] :c #{2}}");
        ArrayList<Object> out = new ArrayList<>();
        assertInstanceOf(Nav.Updatable.class, Scanner.pathWhen(data, out, NUMBER, false));
        // pathWhen appends the same matches in the same order as findWhen with identity.
        assertEquals(find(data, NUMBER, false), out);
        assertNull(Scanner.pathWhen(data, new ArrayList<>(), Clojure.var("clojure.core", "string?"), true));
    }

    @Test
    void updatePutsNewValuesBackInOutOrder() {
        Object data = eval("{:a [1 {:b 2}] :c '(3 :x) :d #{[4]}}");
        ArrayList<Object> out = new ArrayList<>();
        Nav.Updatable nav = (Nav.Updatable) Scanner.pathWhen(data, out, NUMBER, false);
        ArrayList<Object> seen = new ArrayList<>();
        // Each call records its argument in seen and returns "#n", where n is the count so far, so
        // the result shows which call wrote each place.
        IFn label = (IFn) eval("(fn [seen] (fn [x] (.add seen x) (str \"#\" (.size seen))))");
        Object result = nav.update(data, (IFn) label.invoke(seen));
        assertEquals(List.of(1L, 2L, 3L, 4L), out);
        assertEquals(out, seen);
        // Values 1, 2, 3 and 4 became "#1" to "#4" in out order; :x, the keys and the containers
        // are untouched.
        assertEquals(eval("{:a [\"#1\" {:b \"#2\"}] :c '(\"#3\" :x) :d #{[\"#4\"]}}"), result);
    }

    @Test
    void matchedKeysThatCollideAreNotLost() {
        assertEquals(eval("{2 :a 3 :b}"), update(eval("{1 :a 2 :b}"), NUMBER, true, INC));
        // The key 1 becomes 2 and the 1 inside the vector value becomes 2, while the old key 2
        // becomes 3 without overwriting it.
        assertEquals(eval("{2 [2] 3 :b}"), update(eval("(sorted-map 1 [1] 2 :b)"), NUMBER, true, INC));
    }

    @Test
    void eachContainerKindIsRebuiltInKind() {
        Object sorted = update(eval("(sorted-map :b 2 :a 1)"), NUMBER, false, INC);
        assertEquals(eval("{:a 2 :b 3}"), sorted);
        assertInstanceOf(PersistentTreeMap.class, sorted);
        Object struct = update(eval("(struct (create-struct :a :b) 1 2)"), NUMBER, true, INC);
        assertEquals(eval("{:a 2 :b 3}"), struct);
        assertInstanceOf(PersistentStructMap.class, struct);
        assertEquals(eval("[2 :x 3]"), update(eval("[1 :x 2]"), NUMBER, false, INC));
        // A subvec is rebuilt through the vector path and compares equal to a plain vector.
        assertEquals(eval("[2 3]"), update(eval("(subvec [0 1 2 3] 1 3)"), NUMBER, false, INC));
        assertEquals(eval("#{2 3}"), update(eval("#{1 2}"), NUMBER, false, INC));
        Object sortedSet = update(eval("(sorted-set 1 2)"), NUMBER, false, INC);
        assertEquals(eval("#{2 3}"), sortedSet);
        assertInstanceOf(PersistentTreeSet.class, sortedSet);
        // A lazy seq from map comes back as a list.
        for (String seq : List.of("'(1 :x 2)", "(map identity [1 :x 2])")) {
            Object list = update(eval(seq), NUMBER, false, INC);
            assertEquals(eval("'(2 :x 3)"), list, seq);
            assertInstanceOf(IPersistentList.class, list, seq);
        }
    }

    @Test
    void containerMatchingItselfIsUpdatedAfterItsChildren() {
        IFn vector = Clojure.var("clojure.core", "vector?");
        // The inner vector is found before the outer one.
        assertEquals(List.of(eval("[1]"), eval("[[1]]")), find(eval("[[1]]"), vector, false));
        // Numbers are not vectors, so only [2] and then the outer vector receive :v.
        assertEquals(eval("[1 [2 :v] :v]"), update(eval("[1 [2]]"), vector, false, (IFn) eval("#(conj % :v)")));
    }

    @Test
    void rebuiltCollectionsKeepMetadata() {
        for (String coll : List.of("{:a 1}", "[1]", "#{1}", "'(1)")) {
            Object data = eval("(with-meta " + coll + " {:m 1})");
            // Each kind keeps its metadata {:m 1} after being rebuilt.
            assertEquals(eval("{:m 1}"), RT.meta(update(data, NUMBER, false, INC)), coll);
        }
    }

    @Test
    void emptySeqHoldsNoElement() {
        IFn nil = Clojure.var("clojure.core", "nil?");
        IFn empty = Clojure.var("clojure.core", "empty?");
        for (String seq : List.of("'()", "(map inc [])")) {
            // nil? never matches, so an empty seq yields no element to test.
            assertEquals(List.of(), find(eval(seq), nil, false), seq);
            assertEquals(List.of(eval("'()")), find(eval(seq), empty, false), seq);
            // The empty seq matches itself, and vec replaces it with [].
            assertEquals(eval("[]"), update(eval(seq), empty, false, Clojure.var("clojure.core", "vec")), seq);
        }
    }
}
