/*
 * Creates, updates, lists, enables and disables employees, saving through EmployeeRepository and
 * recording each change with AuditLogService under the current username from SecurityUtils. save
 * and setActive each run in a transaction, and they log only after the repository save returns.
 */
package com.ixrelio.employee;

import com.ixrelio.audit.AuditLogService;
import com.ixrelio.core.SecurityUtils;

import java.util.List;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class EmployeeService {

    private final EmployeeRepository employeeRepository;
    private final AuditLogService auditLogService;
    private final SecurityUtils securityUtils;

    public EmployeeService(EmployeeRepository employeeRepository,
                           AuditLogService auditLogService,
                           SecurityUtils securityUtils) {
        this.employeeRepository = employeeRepository;
        this.auditLogService = auditLogService;
        this.securityUtils = securityUtils;
    }

    public List<Employee> findAll() {
        return employeeRepository.findAllByOrderByNameAsc();
    }

    public List<Employee> search(String term) {
        return employeeRepository.findByNameContainingIgnoreCase(term);
    }

    @Transactional
    public Employee save(Employee employee) {
        // Blank names such as "   " are rejected here as well as in the form dialog, so callers
        // other than the dialog must follow the same rule.
        if (employee.getName() == null || employee.getName().isBlank()) {
            throw new IllegalArgumentException("Employee name is required");
        }
        // Whether this is a create is decided before saving, because the save assigns an id. A new
        // employee gives EMPLOYEE_CREATE, and one that already has an id gives EMPLOYEE_UPDATE.
        boolean isNew = employee.getId() == null;
        Employee saved = employeeRepository.save(employee);
        String action = isNew ? "EMPLOYEE_CREATE" : "EMPLOYEE_UPDATE";
        String details = isNew
                ? "Created employee: " + saved.getName()
                : "Updated employee: " + saved.getName() + " (ID: " + saved.getId() + ")";
        auditLogService.log(securityUtils.currentUsername(), action, details,
                "Employee", saved.getId());
        return saved;
    }

    /**
     * Enables or disables an employee, keeping the record, and writes an audit entry.
     */
    @Transactional
    public void setActive(Long employeeId, boolean active) {
        Employee employee = employeeRepository.findById(employeeId)
                .orElseThrow(() -> new IllegalArgumentException("Employee not found: " + employeeId));
        // The record is kept and only the flag is changed and saved. The audit action and message
        // follow the new value.
        employee.setActive(active);
        employeeRepository.save(employee);
        auditLogService.log(securityUtils.currentUsername(),
                active ? "EMPLOYEE_ENABLE" : "EMPLOYEE_DISABLE",
                (active ? "Enabled" : "Disabled") + " employee: " + employee.getName(),
                "Employee", employeeId);
    }
}
