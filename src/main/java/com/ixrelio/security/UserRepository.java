/*
 * Spring Data repository for users: case-insensitive username lookup, a list ordered by full name,
 * and a count of active users per role.
 */
package com.ixrelio.security;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface UserRepository extends JpaRepository<User, Long> {
    Optional<User> findByUsernameIgnoreCase(String username);
    List<User> findAllByOrderByFullNameAsc();
    long countByRoleAndActiveTrue(User.Role role);
}
