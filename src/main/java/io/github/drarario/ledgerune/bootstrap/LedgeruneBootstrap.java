/*
 * Starts the plugin and tears it down. start creates default files, loads and validates
 * configuration and currencies, and builds translations. It installs a placeholder command, then
 * migrates the database, installs indexes and stores currencies on the database executor. On
 * success, activate runs on the main thread to wire services, commands, listeners, API
 * registration and maintenance; on failure the plugin is disabled. close sets the stopping flag,
 * which the startup callback, activate and failStartup check, so work that finishes after shutdown
 * does nothing. reload reuses objects kept in fields by activate and updates them in place.
 */
package io.github.drarario.ledgerune.bootstrap;

import io.github.drarario.ledgerune.LedgerunePlugin;
import io.github.drarario.ledgerune.account.DefaultAccountService;
import io.github.drarario.ledgerune.analytics.JdbcAnalyticsService;
import io.github.drarario.ledgerune.api.DefaultLedgeruneAPI;
import io.github.drarario.ledgerune.api.LedgeruneAPI;
import io.github.drarario.ledgerune.api.service.AuctionService;
import io.github.drarario.ledgerune.api.service.BankService;
import io.github.drarario.ledgerune.api.service.CompanyService;
import io.github.drarario.ledgerune.api.service.ContractService;
import io.github.drarario.ledgerune.api.service.EconomyService;
import io.github.drarario.ledgerune.api.service.InvestmentService;
import io.github.drarario.ledgerune.api.service.LoanService;
import io.github.drarario.ledgerune.api.service.MarketplaceService;
import io.github.drarario.ledgerune.auction.JdbcAuctionService;
import io.github.drarario.ledgerune.audit.JdbcAuditService;
import io.github.drarario.ledgerune.banking.JdbcBankService;
import io.github.drarario.ledgerune.command.LedgeruneCommand;
import io.github.drarario.ledgerune.company.JdbcCompanyService;
import io.github.drarario.ledgerune.configuration.ConfigurationLoader;
import io.github.drarario.ledgerune.configuration.CurrencyConfigurationLoader;
import io.github.drarario.ledgerune.configuration.LedgeruneConfiguration;
import io.github.drarario.ledgerune.configuration.ReloadHandler;
import io.github.drarario.ledgerune.contract.JdbcContractService;
import io.github.drarario.ledgerune.currency.DefaultCurrencyService;
import io.github.drarario.ledgerune.database.DatabaseManager;
import io.github.drarario.ledgerune.database.IndexInstaller;
import io.github.drarario.ledgerune.domain.account.AccountType;
import io.github.drarario.ledgerune.domain.money.CurrencyDefinition;
import io.github.drarario.ledgerune.domain.money.MonetaryPolicy;
import io.github.drarario.ledgerune.domain.transaction.TransactionType;
import io.github.drarario.ledgerune.economy.AccountTransferService;
import io.github.drarario.ledgerune.economy.DefaultEconomyService;
import io.github.drarario.ledgerune.economy.EventAwareEconomyService;
import io.github.drarario.ledgerune.economy.FeePolicy;
import io.github.drarario.ledgerune.event.PaperFinancialEventDispatcher;
import io.github.drarario.ledgerune.gui.LedgeruneGuiController;
import io.github.drarario.ledgerune.integration.IntegrationManager;
import io.github.drarario.ledgerune.investment.JdbcInvestmentService;
import io.github.drarario.ledgerune.listener.PlayerLifecycleListener;
import io.github.drarario.ledgerune.loan.JdbcLoanService;
import io.github.drarario.ledgerune.localization.CurrencyFormatter;
import io.github.drarario.ledgerune.localization.DateTimeFormatterService;
import io.github.drarario.ledgerune.localization.DefaultLanguageService;
import io.github.drarario.ledgerune.localization.LocaleResolver;
import io.github.drarario.ledgerune.localization.MessageRenderer;
import io.github.drarario.ledgerune.localization.NumberFormatter;
import io.github.drarario.ledgerune.localization.TranslationRegistry;
import io.github.drarario.ledgerune.marketplace.ItemPayloadCodec;
import io.github.drarario.ledgerune.marketplace.JdbcMarketplaceService;
import io.github.drarario.ledgerune.migration.DatabaseMigrationRunner;
import io.github.drarario.ledgerune.repository.CurrencyRepository;
import io.github.drarario.ledgerune.repository.FinancialRepository;
import io.github.drarario.ledgerune.repository.PlayerLocaleRepository;
import io.github.drarario.ledgerune.repository.jdbc.JdbcCurrencyRepository;
import io.github.drarario.ledgerune.repository.jdbc.JdbcFinancialRepository;
import io.github.drarario.ledgerune.repository.jdbc.JdbcPlayerLocaleRepository;
import io.github.drarario.ledgerune.security.CommandRateLimiter;
import io.github.drarario.ledgerune.security.Pbkdf2SecretHasher;
import io.github.drarario.ledgerune.task.MaintenanceScheduler;
import io.github.drarario.ledgerune.tax.RuleBasedTaxService;
import io.github.drarario.ledgerune.transaction.DefaultTransactionService;
import io.github.drarario.ledgerune.transaction.saga.JdbcSagaCoordinator;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.ServicePriority;

/**
 * Owns every runtime resource so startup can complete cleanly or roll back on close.
 */
public final class LedgeruneBootstrap implements AutoCloseable {
    private final LedgerunePlugin plugin;
    /**
     * Set once by close; the async startup callback, activate and failStartup all return early
     * once it is true, so tasks queued before shutdown become no-ops.
     */
    private final AtomicBoolean stopping = new AtomicBoolean();
    /**
     * The currently published configuration. start sets it only after validation, and reload
     * replaces it only after every in-place update succeeded; reload also reads it as the baseline
     * for restart-only settings.
     */
    private final AtomicReference<LedgeruneConfiguration> configuration = new AtomicReference<>();
    private DatabaseManager databaseManager;
    private TranslationRegistry translationRegistry;
    private CurrencyRepository currencyRepository;
    /**
     * Assigned only in activate and mutated in place by reload. reload is reachable only through
     * the command executor that activate installs, so these are set by the time it runs.
     */
    private DefaultAccountService accountService;
    private FeePolicy feePolicy;
    private RuleBasedTaxService taxService;
    /**
     * Chain of migration, index installation and currency upsert; kept so close can cancel it.
     */
    private CompletableFuture<Void> startup;
    private MaintenanceScheduler maintenanceScheduler;

    public LedgeruneBootstrap(LedgerunePlugin plugin) {
        this.plugin = plugin;
    }

    /** Prepares translations and database work, then activates runtime systems on the main thread. */
    public void start() {
        // Any exception thrown during synchronous setup goes to failStartup, which logs it and
        // disables the plugin.
        try {
            // Default files are copied first so the loaders below find a config.yml,
            // currencies.yml and language files.
            prepareResources();
            Path dataDirectory = plugin.getDataFolder().toPath();
            LedgeruneConfiguration loaded = new ConfigurationLoader(dataDirectory).load();
            List<CurrencyDefinition> configuredCurrencies = new CurrencyConfigurationLoader(
                    dataDirectory.resolve("currencies.yml")).load();
            // Validation runs before the configuration is stored, so an invalid configuration is
            // never published.
            validateConfiguration(loaded, configuredCurrencies);
            configuration.set(loaded);
            translationRegistry = new TranslationRegistry(dataDirectory.resolve("lang"),
                    loaded.language().fallbackLocale(), loaded.language().warnAboutMissingKeys(),
                    warning -> plugin.getLogger().warning(warning));
            TranslationRegistry.ValidationReport translations = translationRegistry.reload();
            logLanguageValidation(translations);
            // databaseManager is still null here because it is assigned below, so this service
            // gets StartupLocaleRepository, not the JDBC one.
            DefaultLanguageService languageService = createLanguageService(loaded);
            // Until activate replaces it, the command only answers with a localized loading
            // message.
            installStartingCommand(languageService, loaded.language().defaultLocale());
            databaseManager = new DatabaseManager(loaded.database());
            currencyRepository = new JdbcCurrencyRepository(databaseManager.dataSource(), databaseManager.executor());
            // Migrations run before index installation in the same task, and thenCompose makes the
            // currency upsert start only after both finish, so the tables exist when currencies
            // are written.
            startup = CompletableFuture.runAsync(() -> {
                new DatabaseMigrationRunner(databaseManager.dataSource()).migrate();
                new IndexInstaller(databaseManager.dataSource()).install();
            }, databaseManager.executor()).thenCompose(ignored -> currencyRepository.upsertAll(configuredCurrencies)
                    .toCompletableFuture());
            // This callback may run on a database thread, so both outcomes are handed to the
            // Bukkit scheduler to run on the main thread. When close cancelled the chain, stopping
            // is already true and nothing is scheduled.
            startup.whenComplete((ignored, failure) -> {
                if (stopping.get()) {
                    return;
                }
                if (failure != null) {
                    // The failure arrives wrapped by the future chain; unwrap logs the underlying
                    // cause instead.
                    Bukkit.getScheduler().runTask(plugin, () -> failStartup(unwrap(failure)));
                    return;
                }
                Bukkit.getScheduler().runTask(plugin, () -> activate(loaded));
            });
        } catch (Exception error) {
            failStartup(error);
        }
    }

    /**
     * Picks the locale store by whether the database exists yet: during start it does not, so
     * locale lookups return empty and saves fail.
     */
    private DefaultLanguageService createLanguageService(LedgeruneConfiguration config) {
        PlayerLocaleRepository localeRepository = databaseManager == null
                ? new StartupLocaleRepository()
                : new JdbcPlayerLocaleRepository(databaseManager.dataSource(), databaseManager.executor());
        LocaleResolver localeResolver = new LocaleResolver(localeRepository, translationRegistry,
                config.language().defaultLocale(), config.language().detectClientLocale(),
                config.language().allowPlayerSelection());
        return new DefaultLanguageService(translationRegistry, localeResolver, new MessageRenderer(MiniMessage.miniMessage()));
    }

    private void activate(LedgeruneConfiguration config) {
        // The task may run after shutdown began or after the plugin was disabled, so wiring is
        // skipped in either case.
        if (stopping.get() || !plugin.isEnabled()) {
            return;
        }
        // Replaces the startup language service with one backed by the JDBC locale store, now that
        // migrations have run.
        PlayerLocaleRepository localeRepository = new JdbcPlayerLocaleRepository(databaseManager.dataSource(), databaseManager.executor());
        LocaleResolver localeResolver = new LocaleResolver(localeRepository, translationRegistry, config.language().defaultLocale(),
                config.language().detectClientLocale(), config.language().allowPlayerSelection());
        DefaultLanguageService languageService = new DefaultLanguageService(translationRegistry, localeResolver,
                new MessageRenderer(MiniMessage.miniMessage()));
        // One repository and one audit service are shared by every service built below.
        FinancialRepository financialRepository = new JdbcFinancialRepository(databaseManager.dataSource(),
                databaseManager.executor(), config.database().type(), config.serverId());
        JdbcAuditService auditService = new JdbcAuditService(databaseManager.dataSource(), databaseManager.executor(),
                config.database().type());
        accountService = new DefaultAccountService(financialRepository, auditService, config.accountDefaults(), config.serverId());
        // Kept in a field so reload can change the fees in place without rebuilding the services
        // that hold it.
        feePolicy = new FeePolicy(config.economy().fixedTransferFee(), config.economy().percentageTransferFee());
        // Only TRANSFER is taxed. A missing destination becomes null, which validateConfiguration
        // permits only when the rate is zero.
        taxService = new RuleBasedTaxService(Map.of(TransactionType.TRANSFER, config.tax().transferRate()),
                config.tax().destinationAccountId().orElse(null), MonetaryPolicy.MAX_SCALE);
        DefaultEconomyService coreEconomy = new DefaultEconomyService(financialRepository, currencyRepository, accountService,
                taxService, feePolicy, config.economy());
        // The API and players get the event-dispatching wrapper; the core economy is reachable
        // only through it.
        EconomyService economyService = new EventAwareEconomyService(coreEconomy, new PaperFinancialEventDispatcher(plugin));
        DefaultCurrencyService currencyService = new DefaultCurrencyService(currencyRepository, financialRepository,
                accountService, config.economy());
        DefaultTransactionService transactionService = new DefaultTransactionService(financialRepository, currencyRepository);
        AccountTransferService accountTransfers = new AccountTransferService(financialRepository, currencyRepository);
        JdbcSagaCoordinator sagas = new JdbcSagaCoordinator(databaseManager.dataSource());
        JdbcAnalyticsService analyticsService = new JdbcAnalyticsService(databaseManager.dataSource(), databaseManager.executor());
        // Each optional module is built only when its flag is on, otherwise Optional.empty is
        // passed on. validateReloadable rejects module changes, so this set stays fixed until
        // restart.
        Optional<BankService> banks = config.modules().banking() ? Optional.of(new JdbcBankService(
                databaseManager.dataSource(), databaseManager.executor(), accountService, financialRepository, currencyRepository,
                new Pbkdf2SecretHasher(config.security().pinIterations()), config.security().pinMaximumAttempts(),
                config.security().pinLockSeconds())) : Optional.empty();
        Optional<LoanService> loans = config.modules().loans() ? Optional.of(new JdbcLoanService(databaseManager.dataSource(), databaseManager.executor(),
                financialRepository, currencyRepository, accountTransfers, sagas, auditService, config.serverId())) : Optional.empty();
        Optional<CompanyService> companies = config.modules().companies() ? Optional.of(new JdbcCompanyService(
                databaseManager.dataSource(), databaseManager.executor(), accountService, financialRepository, currencyRepository,
                accountTransfers, sagas, auditService, config.serverId())) : Optional.empty();
        Optional<InvestmentService> investments = config.modules().investments() ? Optional.of(new JdbcInvestmentService(
                databaseManager.dataSource(), databaseManager.executor(), accountService, financialRepository, currencyRepository,
                accountTransfers, auditService, config.serverId())) : Optional.empty();
        Optional<AuctionService> auctions = config.modules().auctions()
                ? Optional.of(new JdbcAuctionService(databaseManager.dataSource(), databaseManager.executor(),
                accountService, currencyRepository, accountTransfers, sagas, auditService, config.serverId()))
                : Optional.empty();
        Optional<MarketplaceService> marketplace = config.modules().marketplace()
                ? Optional.of(new JdbcMarketplaceService(databaseManager.dataSource(), databaseManager.executor(),
                accountService, currencyRepository, accountTransfers, auditService, config.serverId()))
                : Optional.empty();
        Optional<ContractService> contracts = config.modules().contracts()
                ? Optional.of(new JdbcContractService(databaseManager.dataSource(), databaseManager.executor(), financialRepository,
                accountTransfers, sagas, auditService, config.serverId()))
                : Optional.empty();
        LedgeruneAPI api = new DefaultLedgeruneAPI(economyService, accountService, transactionService, currencyService, taxService,
                auditService, analyticsService, languageService, banks, loans, companies, investments, auctions, marketplace, contracts);
        NumberFormatter numberFormatter = new NumberFormatter();
        CurrencyFormatter currencyFormatter = new CurrencyFormatter(numberFormatter);
        DateTimeFormatterService dateTimeFormatter = new DateTimeFormatterService(numberFormatter);
        // One limiter instance is shared by the command and the player listener, so both count
        // against the same window.
        CommandRateLimiter rateLimiter = new CommandRateLimiter(config.security().rateLimitOperations(),
                Duration.ofSeconds(config.security().rateLimitWindowSeconds()));
        ItemPayloadCodec itemPayloadCodec = new ItemPayloadCodec();
        LedgeruneGuiController guiController = new LedgeruneGuiController(plugin, api, itemPayloadCodec, config.economy().defaultCurrency());
        // this::reload is the command's reload handler, which is why reload runs only after
        // activation.
        LedgeruneCommand commandExecutor = new LedgeruneCommand(plugin, api, currencyFormatter, dateTimeFormatter, rateLimiter, this::reload,
                guiController, itemPayloadCodec, config.economy().defaultCurrency(), config.language().defaultLocale());
        // Replaces the loading-message executor installed during start.
        PluginCommand command = Objects.requireNonNull(plugin.getCommand("ledgerune"), "ledgerune command is missing from plugin.yml");
        command.setExecutor(commandExecutor);
        command.setTabCompleter(commandExecutor);
        Bukkit.getPluginManager().registerEvents(new PlayerLifecycleListener(plugin, api, rateLimiter, config.economy().defaultCurrency()), plugin);
        Bukkit.getPluginManager().registerEvents(guiController, plugin);
        // close removes this registration with unregisterAll.
        Bukkit.getServicesManager().register(LedgeruneAPI.class, api, plugin, ServicePriority.Normal);
        new IntegrationManager(plugin).register(api, config);
        maintenanceScheduler = new MaintenanceScheduler(plugin, analyticsService, contracts, auctions, marketplace,
                investments, config.maintenance());
        maintenanceScheduler.start();
        // Players already online when activation runs get their locale preloaded and a personal
        // account in the default currency; the returned stages are not awaited.
        for (Player player : Bukkit.getOnlinePlayers()) {
            languageService.preload(player.getUniqueId(), player.locale().toString());
            economyService.getOrCreateAccount(player.getUniqueId(), AccountType.PERSONAL, config.economy().defaultCurrency());
        }
        plugin.getLogger().info("Ledgerune is ready with " + config.database().type() + " persistence and "
                + translationRegistry.locales().size() + " languages.");
    }

    /** Loads and validates all reloadable files without publishing a partially broken snapshot. */
    private CompletionStage<ReloadHandler.ReloadReport> reload() {
        // Read on the calling thread before the async work, so candidate settings are compared
        // with the configuration published at call time.
        LedgeruneConfiguration previous = configuration.get();
        Path dataDirectory = plugin.getDataFolder().toPath();
        // supplyAsync without an executor uses CompletableFuture's default async executor, not the
        // database executor.
        return CompletableFuture.supplyAsync(() -> {
            try {
                LedgeruneConfiguration candidate = new ConfigurationLoader(dataDirectory).load();
                validateReloadable(previous, candidate);
                List<CurrencyDefinition> currencies = new CurrencyConfigurationLoader(
                        dataDirectory.resolve("currencies.yml")).load();
                validateConfiguration(candidate, currencies);
                TranslationRegistry.Snapshot translations = translationRegistry.prepareReload();
                return new ReloadCandidate(candidate, currencies, translations);
            } catch (IOException error) {
                throw new CompletionException(error);
            }
        }).thenCompose(candidate -> currencyRepository.upsertAll(candidate.currencies())
                .thenApply(ignored -> candidate))
                .thenApply(candidate -> {
                    // Applied in this order, with the configuration reference replaced last, after
                    // translations.
                    accountService.updateDefaults(candidate.configuration().accountDefaults());
                    feePolicy.update(candidate.configuration().economy().fixedTransferFee(),
                            candidate.configuration().economy().percentageTransferFee());
                    taxService.update(Map.of(TransactionType.TRANSFER, candidate.configuration().tax().transferRate()),
                            candidate.configuration().tax().destinationAccountId().orElse(null));
                    translationRegistry.apply(candidate.translations());
                    configuration.set(candidate.configuration());
                    logLanguageValidation(candidate.translations().report());
                    // Reports how many locales loaded and how many keys fell back.
                    return new ReloadHandler.ReloadReport(candidate.translations().report().locales().size(),
                            candidate.translations().report().fallbackKeyCount());
                });
    }

    /**
     * Any change to these sections fails the reload. Example: editing serverId throws here, the
     * stage completes exceptionally, and nothing is applied.
     */
    private void validateReloadable(LedgeruneConfiguration previous, LedgeruneConfiguration candidate) {
        if (!previous.database().equals(candidate.database())
                || !previous.serverId().equals(candidate.serverId())
                || !previous.economy().defaultCurrency().equals(candidate.economy().defaultCurrency())
                || !previous.language().equals(candidate.language())
                || !previous.security().equals(candidate.security())
                || !previous.modules().equals(candidate.modules())
                || !previous.integrations().equals(candidate.integrations())) {
            throw new IllegalArgumentException("Database, identity, language policy, security, module, integration, "
                    + "and default-currency changes require a server restart");
        }
    }

    /**
     * Shared by start and reload. Examples: rate 0.05 with a destination passes; rate 1.2 or -0.01
     * fails; rate 0.05 with no destination fails; rate 0 with no destination passes.
     */
    private void validateConfiguration(LedgeruneConfiguration config, List<CurrencyDefinition> currencies) {
        // The default currency must be listed and active; an inactive entry with the right code
        // still fails.
        boolean defaultExists = currencies.stream()
                .anyMatch(currency -> currency.active() && currency.code().equals(config.economy().defaultCurrency()));
        if (!defaultExists) {
            throw new IllegalArgumentException("The configured default currency is missing or inactive");
        }
        if (config.tax().transferRate().signum() < 0 || config.tax().transferRate().compareTo(BigDecimal.ONE) > 0) {
            throw new IllegalArgumentException("Transfer tax rate must be between 0 and 1");
        }
        if (config.tax().transferRate().signum() > 0 && config.tax().destinationAccountId().isEmpty()) {
            throw new IllegalArgumentException("A tax destination account is required when transfer tax is enabled");
        }
    }

    /**
     * Creates the data folder and copies bundled defaults; only en_US and pt_BR language files are
     * seeded.
     */
    private void prepareResources() throws IOException {
        Files.createDirectories(plugin.getDataFolder().toPath());
        saveIfMissing("config.yml");
        saveIfMissing("currencies.yml");
        saveIfMissing("lang/en_US.yml");
        saveIfMissing("lang/pt_BR.yml");
    }

    /**
     * Checks existence first and calls saveResource with replace set to false, so files a server
     * owner edited are kept.
     */
    private void saveIfMissing(String resource) {
        if (!Files.exists(plugin.getDataFolder().toPath().resolve(resource))) {
            plugin.saveResource(resource, false);
        }
    }

    /**
     * Temporary executor that renders the prefix followed by the loading message in the configured
     * default locale, whatever the sender typed.
     */
    private void installStartingCommand(DefaultLanguageService languageService, String locale) {
        PluginCommand command = Objects.requireNonNull(plugin.getCommand("ledgerune"), "ledgerune command is missing from plugin.yml");
        command.setExecutor((sender, ignoredCommand, ignoredLabel, ignoredArgs) -> {
            sender.sendMessage(languageService.renderLocale(locale, "prefix").append(
                    languageService.renderLocale(locale, "general.loading")));
            return true;
        });
    }

    /**
     * Logs nothing when every key is present; otherwise logs one warning with the missing-key
     * count.
     */
    private void logLanguageValidation(TranslationRegistry.ValidationReport report) {
        if (report.missingKeyCount() > 0) {
            plugin.getLogger().warning("Language validation found " + report.missingKeyCount()
                    + " missing keys; en_US fallback will be used.");
        }
    }

    /**
     * Skipped during shutdown, so a failure caused by close is not reported as a startup error;
     * disablePlugin is called only while the plugin is still enabled.
     */
    private void failStartup(Throwable error) {
        if (stopping.get()) {
            return;
        }
        plugin.getLogger().log(Level.SEVERE, "Ledgerune could not start safely. The plugin will be disabled.", error);
        if (plugin.isEnabled()) {
            Bukkit.getPluginManager().disablePlugin(plugin);
        }
    }

    /**
     * Strips future wrappers until a non-wrapper cause is reached. Example: CompletionException
     * wrapping ExecutionException wrapping SQLException returns the SQLException; a wrapper with
     * no cause is returned as is.
     */
    private Throwable unwrap(Throwable error) {
        Throwable current = error;
        while ((current instanceof CompletionException || current instanceof ExecutionException)
                && current.getCause() != null) {
            current = current.getCause();
        }
        return current;
    }

    @Override
    public void close() {
        // compareAndSet lets only the first call run the shutdown steps.
        if (!stopping.compareAndSet(false, true)) {
            return;
        }
        // Cancelling completes the startup stage exceptionally without interrupting work already
        // running on the executor; the callback then sees stopping and does nothing.
        if (startup != null) {
            startup.cancel(false);
        }
        // Services are unregistered and the scheduler stopped before the database closes, so
        // maintenance work stops before the connection pool goes away.
        Bukkit.getServicesManager().unregisterAll(plugin);
        if (maintenanceScheduler != null) {
            maintenanceScheduler.close();
        }
        if (databaseManager != null) {
            databaseManager.close();
        }
    }

    /**
     * Carries the validated configuration, currencies and prepared translations between reload
     * stages, so nothing is applied until all three loaded.
     */
    private record ReloadCandidate(LedgeruneConfiguration configuration, List<CurrencyDefinition> currencies,
                                   TranslationRegistry.Snapshot translations) {
    }

    /**
     * Locale store used before migrations finish: lookups report no stored preference, and save
     * and delete fail with IllegalStateException until activate switches to the JDBC store.
     */
    private static final class StartupLocaleRepository implements PlayerLocaleRepository {
        @Override public CompletionStage<Optional<LocalePreference>> find(UUID playerId) { return CompletableFuture.completedFuture(Optional.empty()); }
        @Override public CompletionStage<Void> save(UUID playerId, String locale, boolean manuallySelected) { return CompletableFuture.failedFuture(new IllegalStateException("Ledgerune is still starting")); }
        @Override public CompletionStage<Void> delete(UUID playerId) { return CompletableFuture.failedFuture(new IllegalStateException("Ledgerune is still starting")); }
    }
}
