/*
 * Manages user accounts: login, creation, profile and role edits, activation, password resets and
 * owner password recovery, with passwords stored as bcrypt hashes and every change saved through
 * the UserRepository. Each public method that changes data runs in a transaction, loads or builds
 * a User, validates input, then saves it. updateUser and setActive both refuse a change when the
 * owner count from countByRoleAndActiveTrue is one or fewer, so the last active owner cannot be
 * demoted or deactivated. createInitialOwner only works while the repository is empty, which
 * callers can check first with hasNoUsers.
 */
package com.ixrelio.security;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;

import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class UserService {
    /**
     * String length is counted in Java chars, so 9 characters fail and 10 pass.
     */
    private static final int MIN_PASSWORD_LENGTH = 10;

    private final UserRepository userRepository;
    /**
     * encodePassword uses this same encoder, so hashes made there are checked by authenticate with
     * the same settings.
     */
    private final BCryptPasswordEncoder passwordEncoder = new BCryptPasswordEncoder();

    public UserService(UserRepository userRepository) {
        this.userRepository = userRepository;
    }

    public boolean hasNoUsers() {
        return userRepository.count() == 0;
    }

    public List<User> findAll() {
        return userRepository.findAllByOrderByFullNameAsc();
    }

    public String encodePassword(String raw) {
        return passwordEncoder.encode(raw);
    }

    @Transactional
    public Optional<User> authenticate(String username, String password) {
        // An unknown user, an inactive account and a wrong password all return an empty Optional,
        // so the caller cannot tell these cases apart.
        if (username == null || password == null) return Optional.empty();
        // The username is trimmed and matched without case, but the password is compared exactly
        // as given.
        Optional<User> found = userRepository.findByUsernameIgnoreCase(username.trim());
        if (found.isEmpty() || !found.get().isActive()) return Optional.empty();
        User user = found.get();
        if (!passwordEncoder.matches(password, user.getPasswordHash())) return Optional.empty();
        // Only a successful login records the time, and the saved entity is returned with that
        // timestamp set.
        user.setLastLogin(LocalDateTime.now());
        return Optional.of(userRepository.save(user));
    }

    @Transactional
    public User createInitialOwner(String username, String password, String fullName) {
        if (!hasNoUsers()) throw new IllegalStateException("An owner account already exists.");
        // This goes through createUser, so the new owner gets the same username, password and name
        // checks as any other user.
        return createUser(username, password, fullName, User.Role.OWNER);
    }

    @Transactional
    public User createUser(String username, String password, String fullName, User.Role role) {
        // The username is checked before the password, so a taken name is reported even when the
        // password is also too short.
        validateNewUsername(username);
        validatePassword(password);
        if (fullName == null || fullName.isBlank()) throw new IllegalArgumentException("Full name is required");
        if (role == null) throw new IllegalArgumentException("Role is required");
        // Username and full name are stored trimmed, and only the bcrypt hash of the password is
        // kept.
        User user = new User(username.trim(), passwordEncoder.encode(password), fullName.trim(), role);
        return userRepository.save(user);
    }

    @Transactional
    public User updateUser(Long userId, String fullName, User.Role role) {
        User user = userRepository.findById(userId).orElseThrow(() -> new IllegalArgumentException("User not found: " + userId));
        if (fullName == null || fullName.isBlank()) throw new IllegalArgumentException("Full name is required");
        if (role == null) throw new IllegalArgumentException("Role is required");
        // With two active owners, demoting one is allowed because the count is 2. Demoting the
        // remaining one then throws because the count is 1. An inactive owner can be demoted
        // freely.
        if (user.getRole() == User.Role.OWNER && user.isActive() && role != User.Role.OWNER && userRepository.countByRoleAndActiveTrue(User.Role.OWNER) <= 1) {
            throw new IllegalStateException("Cannot change the role of the last remaining owner.");
        }
        user.setFullName(fullName.trim());
        user.setRole(role);
        return userRepository.save(user);
    }

    @Transactional
    public void resetPassword(Long userId, String newPassword) {
        validatePassword(newPassword);
        User user = userRepository.findById(userId).orElseThrow(() -> new IllegalArgumentException("User not found: " + userId));
        user.setPasswordHash(passwordEncoder.encode(newPassword));
        userRepository.save(user);
    }

    /**
     * Recovery path for a forgotten owner password.
     *
     * <p>The email is resolved to the active OWNER whose username matches it.
     * If that yields no owner, recovery still succeeds as long as exactly one
     * active owner exists; with several owners it refuses to guess.
     *
     * @param registeredEmail the owner's registered email; may be null
     */
    @Transactional
    public User resetOwnerPasswordForRecovery(String registeredEmail, String newPassword) {
        validatePassword(newPassword);
        User target = null;
        // A null or blank email skips the lookup and goes straight to the single-owner fallback.
        if (registeredEmail != null && !registeredEmail.isBlank()) {
            target = userRepository.findByUsernameIgnoreCase(registeredEmail.trim())
                    .filter(u -> u.getRole() == User.Role.OWNER && u.isActive())
                    .orElse(null);
        }
        if (target == null) {
            List<User> owners = userRepository.findAllByOrderByFullNameAsc().stream()
                    .filter(u -> u.getRole() == User.Role.OWNER && u.isActive())
                    .toList();
            // With no active owners, or with two or more, the target stays null and the next check
            // throws.
            if (owners.size() == 1) target = owners.get(0);
        }
        if (target == null) {
            throw new IllegalStateException("Could not identify the owner account for this business.");
        }
        target.setPasswordHash(passwordEncoder.encode(newPassword));
        return userRepository.save(target);
    }

    @Transactional
    public void setActive(Long userId, boolean active) {
        User user = userRepository.findById(userId).orElseThrow(() -> new IllegalArgumentException("User not found: " + userId));
        // This check runs only when deactivating, so reactivating an account is never blocked.
        if (!active && user.getRole() == User.Role.OWNER && userRepository.countByRoleAndActiveTrue(User.Role.OWNER) <= 1) {
            throw new IllegalStateException("Cannot deactivate the last remaining owner.");
        }
        user.setActive(active);
        userRepository.save(user);
    }

    private void validateNewUsername(String username) {
        if (username == null || username.isBlank()) throw new IllegalArgumentException("Username is required");
        // The match is case-insensitive on the trimmed value, so "Alice " collides with an
        // existing "alice".
        if (userRepository.findByUsernameIgnoreCase(username.trim()).isPresent()) {
            throw new IllegalArgumentException("Username \"" + username.trim() + "\" is already taken");
        }
    }

    private void validatePassword(String password) {
        if (password == null || password.length() < MIN_PASSWORD_LENGTH) {
            throw new IllegalArgumentException("Password must be at least 10 characters");
        }
    }

    @Transactional
    public void updateDiscordUserId(Long userId, String discordUserId) {
        User user = userRepository.findById(userId).orElseThrow(() -> new IllegalArgumentException("User not found: " + userId));
        // The value is stored as given, with no format check.
        user.setDiscordUserId(discordUserId);
        userRepository.save(user);
    }
}
