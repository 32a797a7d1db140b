/*
 * Declares asynchronous company operations: founding a company, admitting partners, defining
 * roles, hiring and paying employees, moving ownership shares, running payroll and declaring
 * bankruptcy. Most changes take the acting player and complete with the updated Company.
 */
package io.github.drarario.ledgerune.api.service;

import io.github.drarario.ledgerune.domain.company.Company;

import java.math.BigDecimal;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletionStage;

public interface CompanyService {

    CompletionStage<Company> create(String name, UUID ownerId, String currencyCode, String sector);

    /**
     * A partner joins in two steps: an actor invites a player, and that player then accepts with
     * acceptPartnerInvitation.
     */
    CompletionStage<Company> invitePartner(UUID companyId, UUID inviteePlayerId, UUID actorId);

    CompletionStage<Company> acceptPartnerInvitation(UUID companyId, UUID partnerId);

    /**
     * A role is identified by the roleId string given here, and hire later names a role by that
     * same string.
     */
    CompletionStage<Company> createRole(UUID companyId, String roleId, String displayName, Set<String> permissions, UUID actorId);

    /**
     * A salary is set when someone is hired, and setSalary changes it later for the same employee.
     */
    CompletionStage<Company> hire(UUID companyId, UUID employeeId, String roleId, BigDecimal salary, UUID actorId);

    CompletionStage<Company> dismiss(UUID companyId, UUID employeeId, UUID actorId);

    CompletionStage<Company> setSalary(UUID companyId, UUID employeeId, BigDecimal salary, UUID actorId);

    /**
     * Moves a percentage of the company from one partner to another.
     */
    CompletionStage<Company> transferShares(UUID companyId, UUID fromPartner, UUID toPartner, BigDecimal percentage, UUID actorId);

    /**
     * The idempotency key names this payroll run.
     */
    CompletionStage<Void> runPayroll(UUID companyId, String idempotencyKey);

    /**
     * Takes only the company and the acting player, and completes with the updated Company.
     */
    CompletionStage<Company> declareBankruptcy(UUID companyId, UUID actorId);

    CompletionStage<Optional<Company>> find(UUID companyId);
}
