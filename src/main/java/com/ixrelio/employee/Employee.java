/*
 * A member of staff: contact details, a free-text role or job title, an optional photo and an
 * optional Discord user id for pick requests. Employees are never deleted, only switched inactive.
 */
package com.ixrelio.employee;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

@Entity
@Table(name = "employees")
public class Employee {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(nullable = false)
    private String name;

    private String phone;

    private String email;

    /** Job title as typed, e.g. Storekeeper; not a login role. */
    private String role;

    @Column(length = 2000)
    private String notes;

    /** Path returned by ImageStorageService for the stored photo. */
    private String photoPath;

    /** Discord user id (a snowflake, kept as text) for direct messages. */
    @Column(length = 50)
    private String discordUserId;

    /** New employees start active. */
    @Column(nullable = false)
    private boolean active = true;

    public Long getId() { return id; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public String getPhone() { return phone; }
    public void setPhone(String phone) { this.phone = phone; }

    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }

    public String getRole() { return role; }
    public void setRole(String role) { this.role = role; }

    public String getNotes() { return notes; }
    public void setNotes(String notes) { this.notes = notes; }

    public String getPhotoPath() { return photoPath; }
    public void setPhotoPath(String photoPath) { this.photoPath = photoPath; }

    public String getDiscordUserId() { return discordUserId; }
    public void setDiscordUserId(String discordUserId) { this.discordUserId = discordUserId; }

    public boolean isActive() { return active; }
    public void setActive(boolean active) { this.active = active; }
}
