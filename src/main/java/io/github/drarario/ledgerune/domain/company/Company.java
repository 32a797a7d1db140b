/*
 * Models a company with partners, employees keyed by UUID, roles keyed by id, ownership shares,
 * payroll and a business account. The compact constructor turns each null collection into an empty
 * one and copies the others unmodifiably, so the record never holds a caller's mutable collection.
 * CompanyRole does the same for its permission set.
 */
package io.github.drarario.ledgerune.domain.company;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public record Company(UUID id, String name, String slug, UUID ownerId, Set<UUID> partners,
                      Map<UUID, Employee> employees, Map<String, CompanyRole> roles, UUID businessAccountId,
                      BigDecimal shareCapital, Map<UUID, BigDecimal> ownershipShares,
                      Map<UUID, BigDecimal> payroll, BigDecimal estimatedValue, String sector,
                      CompanyStatus status, Instant createdAt, String taxProfile,
                      Map<String, String> metadata, long version) {
    public enum CompanyStatus { ACTIVE, SUSPENDED, UNDER_REVIEW, BANKRUPT, DISSOLVED }
    public record Employee(UUID playerId, String roleId, Instant hiredAt, boolean active) {}
    public record CompanyRole(String id, String displayName, Set<String> permissions) {
        public CompanyRole { permissions = permissions == null ? Set.of() : Set.copyOf(permissions); }
    }
    /**
     * Map.copyOf and Set.copyOf throw NullPointerException on null keys, values or elements, so a
     * partner set or payroll map containing null is rejected.
     */
    public Company {
        partners = partners == null ? Set.of() : Set.copyOf(partners);
        employees = employees == null ? Map.of() : Map.copyOf(employees);
        roles = roles == null ? Map.of() : Map.copyOf(roles);
        ownershipShares = ownershipShares == null ? Map.of() : Map.copyOf(ownershipShares);
        payroll = payroll == null ? Map.of() : Map.copyOf(payroll);
        metadata = metadata == null ? Map.of() : Map.copyOf(metadata);
    }
}
