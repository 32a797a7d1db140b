package io.github.drarario.ledgerune.api;

import io.github.drarario.ledgerune.api.service.AccountService;
import io.github.drarario.ledgerune.api.service.AnalyticsService;
import io.github.drarario.ledgerune.api.service.AuctionService;
import io.github.drarario.ledgerune.api.service.AuditService;
import io.github.drarario.ledgerune.api.service.BankService;
import io.github.drarario.ledgerune.api.service.CompanyService;
import io.github.drarario.ledgerune.api.service.ContractService;
import io.github.drarario.ledgerune.api.service.CurrencyService;
import io.github.drarario.ledgerune.api.service.EconomyService;
import io.github.drarario.ledgerune.api.service.InvestmentService;
import io.github.drarario.ledgerune.api.service.LanguageService;
import io.github.drarario.ledgerune.api.service.LoanService;
import io.github.drarario.ledgerune.api.service.MarketplaceService;
import io.github.drarario.ledgerune.api.service.TaxService;
import io.github.drarario.ledgerune.api.service.TransactionService;

import java.util.Optional;

/**
 * Record-backed implementation of {@link LedgeruneAPI}.
 */
public record DefaultLedgeruneAPI(EconomyService economy,
                                  AccountService accounts,
                                  TransactionService transactions,
                                  CurrencyService currencies,
                                  TaxService taxes,
                                  AuditService audit,
                                  AnalyticsService analytics,
                                  LanguageService languages,
                                  Optional<BankService> banks,
                                  Optional<LoanService> loans,
                                  Optional<CompanyService> companies,
                                  Optional<InvestmentService> investments,
                                  Optional<AuctionService> auctions,
                                  Optional<MarketplaceService> marketplace,
                                  Optional<ContractService> contracts) implements LedgeruneAPI {
}
