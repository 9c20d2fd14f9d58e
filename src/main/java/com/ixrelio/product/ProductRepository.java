/*
 * Spring Data repository for products. Active-only and all-product variants exist for listing and
 * searching. The LIKE searches match a term anywhere in the name, common name, code, barcode,
 * brand, category name or any tag name, ignoring case. The word searches split the term on spaces
 * and keep only products that match every word, in the order the first word's search returned them.
 * Barcode and code lookups, category and tag filters, the low-stock list and the distinct brand and
 * category names complete the set.
 */
package com.ixrelio.product;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface ProductRepository extends JpaRepository<Product, Long> {

    @Query("select p from Product p where p.active = true order by p.name")
    List<Product> findAllActive();

    List<Product> findByActiveFalse();

    /** Products sharing a barcode, active ones first and then the oldest first. */
    List<Product> findAllByBarcodeOrderByActiveDescIdAsc(String barcode);

    /**
     * The product with this barcode. When several share it, an active product wins over an
     * inactive one, then the oldest.
     */
    default Optional<Product> findByBarcode(String barcode) {
        if (barcode == null || barcode.isBlank()) return Optional.empty();
        return findAllByBarcodeOrderByActiveDescIdAsc(barcode).stream().findFirst();
    }

    /** Null when no product has this code; codes are unique. */
    Product findByCode(String code);

    List<Product> findByCategoryId(Long categoryId);

    List<Product> findByTagsId(Long tagId);

    @Query("select distinct p.brand from Product p where p.brand is not null and p.brand <> '' order by p.brand")
    List<String> findDistinctBrands();

    /** Names of the categories that at least one product uses. */
    @Query("select distinct c.name from Product p join p.category c order by c.name")
    List<String> findDistinctCategoryNames();

    /** Active products at or below their reorder level, the emptiest first. */
    @Query("select p from Product p where p.active = true and p.quantityOnHand <= p.reorderLevel "
            + "order by p.quantityOnHand asc, p.name asc")
    List<Product> findLowStock();

    @Query("select p from Product p left join p.category c where p.active = true and ("
            + "lower(p.name) like lower(concat('%', :term, '%')) "
            + "or lower(p.commonName) like lower(concat('%', :term, '%')) "
            + "or lower(p.code) like lower(concat('%', :term, '%')) "
            + "or lower(p.barcode) like lower(concat('%', :term, '%')) "
            + "or lower(p.brand) like lower(concat('%', :term, '%')) "
            + "or lower(c.name) like lower(concat('%', :term, '%')) "
            + "or p.id in (select tp.id from Product tp join tp.tags t "
            + "where lower(t.name) like lower(concat('%', :term, '%')))) "
            + "order by p.name")
    List<Product> searchActiveByNameCodeTagBrandCategory(@Param("term") String term);

    @Query("select p from Product p left join p.category c where ("
            + "lower(p.name) like lower(concat('%', :term, '%')) "
            + "or lower(p.commonName) like lower(concat('%', :term, '%')) "
            + "or lower(p.code) like lower(concat('%', :term, '%')) "
            + "or lower(p.barcode) like lower(concat('%', :term, '%')) "
            + "or lower(p.brand) like lower(concat('%', :term, '%')) "
            + "or lower(c.name) like lower(concat('%', :term, '%')) "
            + "or p.id in (select tp.id from Product tp join tp.tags t "
            + "where lower(t.name) like lower(concat('%', :term, '%')))) "
            + "order by p.name")
    List<Product> searchAllByNameCodeTagBrandCategory(@Param("term") String term);

    /** Active products matching every word of the term, e.g. "cola 500" finds "Coca Cola 500ml". */
    default List<Product> searchActiveFullText(String term) {
        return matchEveryWord(term, this::searchActiveByNameCodeTagBrandCategory);
    }

    /** Like searchActiveFullText, inactive products included. */
    default List<Product> searchAllFullText(String term) {
        return matchEveryWord(term, this::searchAllByNameCodeTagBrandCategory);
    }

    /**
     * Runs the per-word search for each distinct word and keeps the products found for all of
     * them. A term with a single word is the same as the per-word search.
     */
    private static List<Product> matchEveryWord(String term, Function<String, List<Product>> search) {
        List<String> words = term == null ? List.of()
                : List.of(term.trim().split("\\s+")).stream().filter(w -> !w.isBlank()).distinct().toList();
        if (words.isEmpty()) return List.of();
        Map<Long, Product> kept = new LinkedHashMap<>();
        for (Product p : search.apply(words.get(0))) kept.put(p.getId(), p);
        for (String word : words.subList(1, words.size())) {
            if (kept.isEmpty()) break;
            Set<Long> ids = search.apply(word).stream().map(Product::getId).collect(Collectors.toSet());
            kept.keySet().retainAll(ids);
        }
        return new ArrayList<>(kept.values());
    }
}
