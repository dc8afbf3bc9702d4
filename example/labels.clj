;; Pathling example: finds every string in nested data, labels them "i of n" together,
;; puts the labels back with the navigator, then finds map keys with findWhen.
(import '(co.lornevo.pathling Scanner) '(java.util ArrayList))

(def data {:title "Trip"
           :stops [{:city "Oslo"} {:city "Bergen" :tags #{"fjord"}}]
           :notes '("pack light" 3)})

(def matches (ArrayList.))
(def nav (Scanner/pathWhen data matches string? false))
(prn 'matches (vec matches))

(def labels (let [n (count matches)]
              (map-indexed (fn [i s] (str s " (" (inc i) " of " n ")")) matches)))
(def next-label (let [it (.iterator ^Iterable labels)] (fn [_] (.next it))))
(prn 'updated (.update nav data next-label))

(def found (ArrayList.))
(Scanner/findWhen data found keyword? name true)
(prn 'keys-found (vec found))
