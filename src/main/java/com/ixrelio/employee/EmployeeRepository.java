/*
 * Spring Data repository for Employee records: case-insensitive name search, a list sorted by
 * name, and active employees who have a Discord user id.
 */
package com.ixrelio.employee;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface EmployeeRepository extends JpaRepository<Employee, Long> {
    List<Employee> findByNameContainingIgnoreCase(String name);
    List<Employee> findAllByOrderByNameAsc();
    List<Employee> findByDiscordUserIdIsNotNullAndActiveTrue();
}
