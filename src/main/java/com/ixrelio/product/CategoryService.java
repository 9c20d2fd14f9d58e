/*
 * Creates and lists product categories. Names are trimmed and must be unique without regard to
 * case, so "Cables" and " cables " cannot both exist. The list comes back sorted by name.
 */
package com.ixrelio.product;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class CategoryService {

    private final CategoryRepository categoryRepository;

    public CategoryService(CategoryRepository categoryRepository) {
        this.categoryRepository = categoryRepository;
    }

    /** Every category, sorted by name without regard to case. */
    public List<Category> findAll() {
        List<Category> list = new ArrayList<>(categoryRepository.findAll());
        list.sort(Comparator.comparing(Category::getName, String.CASE_INSENSITIVE_ORDER));
        return list;
    }

    /**
     * Saves a new category. A blank description is stored as null; a name already used by another
     * category, in any letter case, is rejected.
     */
    @Transactional
    public Category createCategory(String name, String description) {
        if (name == null || name.isBlank()) {
            throw new IllegalArgumentException("Category name is required");
        }
        String trimmed = name.trim();
        if (categoryRepository.findByNameIgnoreCase(trimmed) != null) {
            throw new IllegalArgumentException("Category \"" + trimmed + "\" already exists");
        }
        String desc = description == null || description.isBlank() ? null : description.trim();
        return categoryRepository.save(new Category(trimmed, desc));
    }
}
