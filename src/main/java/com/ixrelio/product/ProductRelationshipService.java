/*
 * Links products to related products (accessories, substitutes, cross-sell and upsell suggestions).
 * Each link is one-way, from the product being edited to the related one. A product cannot be
 * linked to itself, and the same product cannot be linked twice with the same type. Links are
 * written at once, so both products must already be saved.
 */
package com.ixrelio.product;

import java.util.List;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ProductRelationshipService {

    private final ProductRelationshipRepository relationshipRepository;
    private final ProductRepository productRepository;

    public ProductRelationshipService(ProductRelationshipRepository relationshipRepository,
                                      ProductRepository productRepository) {
        this.relationshipRepository = relationshipRepository;
        this.productRepository = productRepository;
    }

    /** The product's links with their related products loaded, grouped by type. */
    public List<ProductRelationship> findByProduct(Long productId) {
        return relationshipRepository.findByProductIdWithRelated(productId);
    }

    @Transactional
    public ProductRelationship addRelationship(Long productId, Long relatedProductId,
                                               ProductRelationship.RelationshipType type) {
        if (type == null) {
            throw new IllegalArgumentException("Choose a relationship type");
        }
        if (productId == null || relatedProductId == null) {
            throw new IllegalArgumentException("Both products must be saved before they can be linked");
        }
        if (productId.equals(relatedProductId)) {
            throw new IllegalArgumentException("A product cannot be related to itself");
        }
        Product product = productRepository.findById(productId)
                .orElseThrow(() -> new IllegalArgumentException("Product not found: " + productId));
        Product related = productRepository.findById(relatedProductId)
                .orElseThrow(() -> new IllegalArgumentException("Product not found: " + relatedProductId));
        if (relationshipRepository.existsByProductIdAndRelatedProductIdAndRelationshipType(
                productId, relatedProductId, type)) {
            throw new IllegalArgumentException(related.getName() + " is already linked with this type");
        }
        return relationshipRepository.save(new ProductRelationship(product, related, type));
    }

    /** Deletes a link; an id that no longer exists is ignored. */
    @Transactional
    public void removeRelationship(Long relationshipId) {
        relationshipRepository.findById(relationshipId).ifPresent(relationshipRepository::delete);
    }
}
