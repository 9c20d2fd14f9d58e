/*
 * A stock take: a set of lines, one per in-scope product, each holding the quantity the system
 * showed when the session started and the count entered later. The session moves from
 * IN_PROGRESS (counts may be entered) to COMPLETED (every line counted) to APPROVED (variances
 * turned into adjustments). Lines are owned by the session and saved with it.
 */
package com.ixrelio.inventory;

import com.ixrelio.product.Category;
import com.ixrelio.security.User;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OrderBy;
import jakarta.persistence.Table;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

@Entity
@Table(name = "stock_take_sessions")
public class StockTakeSession {

    /** Which products the session covers. */
    public enum Scope { ALL_PRODUCTS, BY_CATEGORY, SELECTED_PRODUCTS }

    /** DRAFT and IN_PROGRESS accept counts; COMPLETED waits for approval; APPROVED is final. */
    public enum Status { DRAFT, IN_PROGRESS, COMPLETED, APPROVED }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /** e.g. ST-1718000000000. */
    @Column(nullable = false, length = 50)
    private String sessionNumber;

    @Enumerated(EnumType.STRING)
    @Column(nullable = false, length = 30)
    private Scope scope;

    @Enumerated(EnumType.STRING)
    @Column(nullable = false, length = 30)
    private Status status = Status.DRAFT;

    /**
     * Set only for BY_CATEGORY sessions. Loaded eagerly because the session list shows its name
     * and the list query does not fetch it.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "category_id")
    private Category category;

    /**
     * Inverse side of StockTakeLine.session; lines are saved and removed with the session.
     */
    @OneToMany(mappedBy = "session", cascade = CascadeType.ALL, orphanRemoval = true)
    @OrderBy("id ASC")
    private List<StockTakeLine> lines = new ArrayList<>();

    @Column(length = 2000)
    private String notes;

    /** Lazy; the repository queries fetch it. */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "started_by_id")
    private User startedBy;

    @Column(nullable = false)
    private LocalDateTime startedAt = LocalDateTime.now();

    private LocalDateTime completedAt;

    /** Lazy; only the single-session query fetches it. */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "approved_by_id")
    private User approvedBy;

    private LocalDateTime approvedAt;

    /** Adds a line and points it back at this session, which owns the link. */
    public void addLine(StockTakeLine line) {
        line.setSession(this);
        lines.add(line);
    }

    /** Counts may be entered or changed only before the session is completed. */
    public boolean isEditable() {
        return status == Status.DRAFT || status == Status.IN_PROGRESS;
    }

    public long countedLineCount() {
        return lines.stream().filter(StockTakeLine::isCounted).count();
    }

    /** Lines whose count differs from the system quantity; each becomes an adjustment on approval. */
    public long varianceLineCount() {
        return lines.stream().filter(StockTakeLine::hasVariance).count();
    }

    public Long getId() { return id; }

    public String getSessionNumber() { return sessionNumber; }
    public void setSessionNumber(String sessionNumber) { this.sessionNumber = sessionNumber; }

    public Scope getScope() { return scope; }
    public void setScope(Scope scope) { this.scope = scope; }

    public Status getStatus() { return status; }
    public void setStatus(Status status) { this.status = status; }

    public Category getCategory() { return category; }
    public void setCategory(Category category) { this.category = category; }

    public List<StockTakeLine> getLines() { return lines; }

    public String getNotes() { return notes; }
    public void setNotes(String notes) { this.notes = notes; }

    public User getStartedBy() { return startedBy; }
    public void setStartedBy(User startedBy) { this.startedBy = startedBy; }

    public LocalDateTime getStartedAt() { return startedAt; }

    public LocalDateTime getCompletedAt() { return completedAt; }
    public void setCompletedAt(LocalDateTime completedAt) { this.completedAt = completedAt; }

    public User getApprovedBy() { return approvedBy; }
    public void setApprovedBy(User approvedBy) { this.approvedBy = approvedBy; }

    public LocalDateTime getApprovedAt() { return approvedAt; }
    public void setApprovedAt(LocalDateTime approvedAt) { this.approvedAt = approvedAt; }
}
