/*
 * Spring Data repository for product categories, with a case-insensitive name lookup that returns
 * null when no category has the name.
 */
package com.ixrelio.product;

import org.springframework.data.jpa.repository.JpaRepository;

public interface CategoryRepository extends JpaRepository<Category, Long> {

    Category findByNameIgnoreCase(String name);
}
