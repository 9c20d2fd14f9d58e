/*
 * Manages tags and their link to products, matching tag names without regard to case. findOrCreate
 * reuses an existing tag, while create refuses a duplicate name. assignTags replaces a product's
 * whole tag set in one transaction. Tag ids for a product come from the repository's join query
 * rather than from the product's own collection.
 */
package com.ixrelio.product;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ProductTagService {

    private final ProductTagRepository tagRepository;
    private final ProductRepository productRepository;

    public ProductTagService(ProductTagRepository tagRepository, ProductRepository productRepository) {
        this.tagRepository = tagRepository;
        this.productRepository = productRepository;
    }

    public List<ProductTag> findAll() {
        return tagRepository.findAllByOrderByNameAsc();
    }

    public List<Product> findProductsByTag(Long tagId) {
        return productRepository.findByTagsId(tagId);
    }

    public Set<Long> findTagIdsForProduct(Long productId) {
        // Collects the id list into a set, so an id listed twice appears once; a product with no
        // tags gives an empty set.
        return tagRepository.findTagIdsByProductId(productId).stream().collect(Collectors.toSet());
    }

    @Transactional
    public ProductTag findOrCreate(String name) {
        if (name == null || name.isBlank()) {
            throw new IllegalArgumentException("Tag name is required");
        }
        String trimmed = name.trim();
        // A name that differs only in case or surrounding spaces, such as " Organic ", returns the
        // stored "organic" tag instead of creating another. A tag created here has no description.
        return tagRepository.findByNameIgnoreCase(trimmed)
                .orElseGet(() -> tagRepository.save(new ProductTag(trimmed, null)));
    }

    @Transactional
    public ProductTag create(String name, String description) {
        if (name == null || name.isBlank()) {
            throw new IllegalArgumentException("Tag name is required");
        }
        String trimmed = name.trim();
        // Uses the same case-insensitive match as findOrCreate, but a match is an error here
        // instead of being reused.
        if (tagRepository.findByNameIgnoreCase(trimmed).isPresent()) {
            throw new IllegalArgumentException("Tag \"" + trimmed + "\" already exists");
        }
        return tagRepository.save(new ProductTag(trimmed, description));
    }

    @Transactional
    public void assignTags(Long productId, Set<Long> tagIds) {
        Product product = productRepository.findById(productId)
                .orElseThrow(() -> new IllegalArgumentException("Product not found: " + productId));
        // Ids that match no tag are skipped without error. A null set resolves to nothing, so
        // passing null removes every tag from the product.
        Set<ProductTag> resolved = new HashSet<>();
        if (tagIds != null) {
            for (Long tagId : tagIds) {
                tagRepository.findById(tagId).ifPresent(resolved::add);
            }
        }
        // The whole set is replaced, so tags left out of tagIds are dropped. For example, current
        // {1,2} with tagIds {2,3} ends as {2,3}.
        product.getTags().clear();
        product.getTags().addAll(resolved);
        productRepository.save(product);
    }
}
