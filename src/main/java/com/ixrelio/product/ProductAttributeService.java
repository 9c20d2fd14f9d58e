/*
 * Reads and replaces a product's key/value attributes. replaceForProduct swaps the whole list in one
 * transaction: every stored attribute of the product is deleted and the requested ones are saved in
 * the order given. Keys and values are trimmed; rows with a blank key are skipped and a blank value
 * is stored as null.
 */
package com.ixrelio.product;

import java.util.List;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ProductAttributeService {

    private final ProductAttributeRepository attributeRepository;
    private final ProductRepository productRepository;

    public ProductAttributeService(ProductAttributeRepository attributeRepository,
                                   ProductRepository productRepository) {
        this.attributeRepository = attributeRepository;
        this.productRepository = productRepository;
    }

    /** One attribute row as entered on the product form. */
    public record AttributeRequest(String key, String value) {}

    /** The product's attributes in the order they were entered. */
    public List<ProductAttribute> findByProduct(Long productId) {
        return attributeRepository.findByProductIdOrderBySortOrderAscIdAsc(productId);
    }

    @Transactional
    public void replaceForProduct(Long productId, List<AttributeRequest> requests) {
        Product product = productRepository.findById(productId)
                .orElseThrow(() -> new IllegalArgumentException("Product not found: " + productId));
        attributeRepository.deleteAll(attributeRepository.findByProductIdOrderBySortOrderAscIdAsc(productId));
        if (requests == null) return;
        int order = 0;
        for (AttributeRequest request : requests) {
            if (request == null || request.key() == null || request.key().isBlank()) continue;
            String value = request.value() == null || request.value().isBlank() ? null : request.value().trim();
            attributeRepository.save(new ProductAttribute(product, request.key().trim(), value, order++));
        }
    }
}
