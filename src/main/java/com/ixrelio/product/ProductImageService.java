/*
 * Keeps a product's picture gallery. Reads return the gallery in order, or the default picture of
 * many products at once. replaceImagesWithEntries takes the gallery as the product form holds it:
 * entries with a stored image keep their row, entries with only a stored path get a row, and entries
 * with a new local file are first copied in through ImageStorageService. Rows left out are deleted,
 * and their files are removed once the transaction commits; files copied in for a transaction that
 * rolls back are removed again. Exactly one picture ends up as default
 * (the first one when none is marked), and the product's own imagePath follows that default.
 */
package com.ixrelio.product;

import com.ixrelio.core.ImageStorageService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;

@Service
public class ProductImageService {

    private static final Logger log = LoggerFactory.getLogger(ProductImageService.class);

    private final ProductImageRepository imageRepository;
    private final ProductRepository productRepository;
    private final ImageStorageService imageStorageService;

    public ProductImageService(ProductImageRepository imageRepository,
                               ProductRepository productRepository,
                               ImageStorageService imageStorageService) {
        this.imageRepository = imageRepository;
        this.productRepository = productRepository;
        this.imageStorageService = imageStorageService;
    }

    /**
     * One picture in the gallery as the form edits it: either a stored image (id and path, or a
     * path alone for a product's legacy imagePath) or a new local file still to be uploaded.
     */
    public static class ImageEntry {
        private Long id;
        private String existingPath;
        private File file;
        private boolean defaultEntry;

        // For the JSON wire.
        private ImageEntry() {}

        /** A newly chosen local file, not stored yet. */
        public ImageEntry(File file, boolean defaultEntry) {
            this.file = file;
            this.defaultEntry = defaultEntry;
        }

        /** An image already in the store; id is null for a product's own imagePath. */
        public ImageEntry(Long id, String existingPath, boolean defaultEntry) {
            this.id = id;
            this.existingPath = existingPath;
            this.defaultEntry = defaultEntry;
        }

        public Long getId() { return id; }
        public String getExistingPath() { return existingPath; }
        public File getFile() { return file; }
        public boolean isDefault() { return defaultEntry; }
        public void setDefault(boolean defaultEntry) { this.defaultEntry = defaultEntry; }
    }

    /** The product's gallery in display order. */
    public List<ProductImage> getImagesForProduct(Long productId) {
        return imageRepository.findByProductIdOrderBySortOrderAscIdAsc(productId);
    }

    /**
     * The default picture of each listed product, keyed by product id. A product whose pictures
     * carry no default flag gets its first picture; a product without pictures has no key.
     */
    public Map<Long, ProductImage> findDefaultImagesByProductIds(List<Long> productIds) {
        Map<Long, ProductImage> result = new HashMap<>();
        if (productIds == null || productIds.isEmpty()) return result;
        // The query sorts each product's default first, so the first row seen per product wins.
        for (ProductImage image : imageRepository.findByProductIdsDefaultFirst(productIds)) {
            result.putIfAbsent(image.getProduct().getId(), image);
        }
        return result;
    }

    @Transactional
    public void replaceImagesWithEntries(Long productId, List<ImageEntry> entries) {
        Product product = productRepository.findById(productId)
                .orElseThrow(() -> new IllegalArgumentException("Product not found: " + productId));
        List<ImageEntry> wanted = entries != null ? entries : List.of();

        Map<Long, ProductImage> existingById = new LinkedHashMap<>();
        for (ProductImage image : imageRepository.findByProductIdOrderBySortOrderAscIdAsc(productId)) {
            existingById.put(image.getId(), image);
        }

        List<ProductImage> kept = new ArrayList<>();
        Set<String> keptPaths = new HashSet<>();
        List<String> storedNow = new ArrayList<>();
        List<String> filesToDelete = new ArrayList<>();
        cleanUpFilesAfterCompletion(storedNow, filesToDelete);
        for (int i = 0; i < wanted.size(); i++) {
            ImageEntry entry = wanted.get(i);
            boolean isDefault = entry.isDefault();
            ProductImage image;
            if (entry.getId() != null && existingById.containsKey(entry.getId())) {
                // A stored image stays; only its order and default flag may change.
                image = existingById.remove(entry.getId());
                image.setSortOrder(i);
                image.setDefault(isDefault);
            } else if (entry.getExistingPath() != null && !entry.getExistingPath().isBlank()) {
                // A stored path without a gallery row (the product's own imagePath) gets a row.
                image = new ProductImage(product, entry.getExistingPath(), isDefault, i);
            } else if (entry.getFile() != null) {
                String stored = storeFile(entry.getFile());
                storedNow.add(stored);
                image = new ProductImage(product, stored, isDefault, i);
            } else {
                continue;
            }
            kept.add(image);
            keptPaths.add(image.getImagePath());
        }

        // Exactly one default: the first entry marked default, or the first picture when none is.
        int defaultIndex = 0;
        for (int i = 0; i < kept.size(); i++) {
            if (kept.get(i).isDefault()) {
                defaultIndex = i;
                break;
            }
        }
        for (int i = 0; i < kept.size(); i++) {
            kept.get(i).setDefault(i == defaultIndex);
        }
        imageRepository.saveAll(kept);

        // Rows the form no longer lists are deleted; their files go once the change is committed,
        // unless a kept picture still uses the same path.
        for (ProductImage removed : existingById.values()) {
            imageRepository.delete(removed);
            if (!keptPaths.contains(removed.getImagePath())) {
                filesToDelete.add(removed.getImagePath());
            }
        }

        String defaultPath = kept.isEmpty() ? null : kept.get(defaultIndex).getImagePath();
        product.setImagePath(defaultPath);
        productRepository.save(product);
    }

    private String storeFile(File file) {
        try {
            return imageStorageService.storeProductImage(file);
        } catch (IOException e) {
            throw new IllegalStateException("Could not store image " + file.getName() + ": " + e.getMessage(), e);
        }
    }

    /**
     * After the transaction ends, deletes the files of removed pictures if it committed, or the
     * files copied in by this call if it rolled back. Without a transaction nothing is deleted.
     */
    private void cleanUpFilesAfterCompletion(List<String> storedNow, List<String> removedPaths) {
        if (!TransactionSynchronizationManager.isSynchronizationActive()) return;
        TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
            @Override
            public void afterCompletion(int status) {
                if (status == STATUS_COMMITTED) {
                    deleteQuietly(removedPaths);
                } else if (status == STATUS_ROLLED_BACK) {
                    deleteQuietly(storedNow);
                }
            }
        });
    }

    private void deleteQuietly(List<String> paths) {
        for (String path : paths) {
            try {
                imageStorageService.deleteImage(path);
            } catch (IOException e) {
                log.warn("Could not delete product image {}: {}", path, e.getMessage());
            }
        }
    }
}
