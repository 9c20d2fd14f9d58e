/*
 * Spring Data repository giving CRUD access to the visibility row by Long id.
 */
package com.ixrelio.dashboard;

import org.springframework.data.jpa.repository.JpaRepository;

public interface DashboardVisibilityRepository extends JpaRepository<DashboardVisibility, Long> {
}
