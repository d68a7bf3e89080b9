package com.pridavex;

import com.pridavex.backup.BackupRotationService;
import com.pridavex.backup.BackupService;
import com.pridavex.config.AppConfig;
import com.pridavex.config.ConfigManager;
import com.pridavex.scheduler.BackupScheduler;
import com.pridavex.ui.AlreadyRunningDialog;
import com.pridavex.ui.TrayApplication;
import com.formdev.flatlaf.FlatDarkLaf;

import java.io.Console;
import java.nio.file.Path;

import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Ponto de entrada da aplicação de backup de PostgreSQL.
 *
 * <h2>Modos de execução</h2>
 * <ul>
 *   <li><b>Padrão (sem argumentos, ou {@code --tray})</b>: Inicia na bandeja do sistema</li>
 *   <li><b>{@code --setup}</b>: Assistente interativo para configurar a aplicação</li>
 *   <li><b>{@code --backup}</b>: Executa um backup imediato e encerra</li>
 *   <li><b>{@code --run}</b>: Inicia o agendador em modo serviço (sem GUI)</li>
 *   <li><b>{@code --encrypt VALOR}</b>: Criptografa um valor para uso no arquivo de configuração</li>
 * </ul>
 */
public class BackupApplication {

    /**
     * Logger shared by every execution mode.
     */
    private static final Logger log = LoggerFactory.getLogger(BackupApplication.class);

    /**
     * Relative path, so the file is resolved against the process working directory unless --config
     * is given.
     */
    private static final String DEFAULT_CONFIG_PATH = "backup.properties";

    public static void main(String[] args) throws Exception {
        log.info("=== Backup PostgreSQL v1.0.0 ===");

        String configPath = DEFAULT_CONFIG_PATH;
        String mode = null;
        String encryptValue = null;

        // Arguments are read left to right and the last mode flag wins; a later --config also
        // replaces an earlier one.
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--tray" -> mode = "tray";
                case "--setup" -> mode = "setup";
                case "--backup" -> mode = "backup";
                case "--run" -> mode = "run";
                case "--encrypt" -> {
                    mode = "encrypt";
                    // When --encrypt is the last argument, encryptValue stays null and runEncrypt
                    // asks for the value on the console.
                    if (i + 1 < args.length) encryptValue = args[++i];
                }
                case "--config" -> {
                    if (i + 1 < args.length) configPath = args[++i];
                }
                default -> {
                    log.warn("Argumento desconhecido: {}", args[i]);
                    printUsage();
                }
            }
        }

        // Padrão: modo bandeja do sistema se nenhum modo foi especificado
        if (mode == null) {
            mode = "tray";
        }

        // The manager is built before dispatch so every mode reads or writes the same file.
        ConfigManager configManager = new ConfigManager(configPath);

        // mode only ever holds one of these five values, so no default branch is needed.
        switch (mode) {
            case "tray"   -> runTray(configManager);
            case "setup"  -> runSetup(configManager);
            case "backup" -> runBackupOnce(configManager);
            case "run"    -> runScheduler(configManager);
            case "encrypt" -> runEncrypt(configManager, encryptValue);
        }
    }

    // -------------------------------------------------------------------------
    // Modos de execução
    // -------------------------------------------------------------------------

    /**
     * Inicia a aplicação na bandeja do sistema (padrão).
     * Bloqueia a thread principal para manter a JVM viva.
     */
    private static void runTray(ConfigManager configManager) throws Exception {
        // Garante instância única antes de qualquer renderização de interface
        SingleInstanceLock instanceLock = new SingleInstanceLock();
        // The lock is taken before FlatDarkLaf or any Swing component is touched, so a second
        // instance shows only the warning dialog.
        if (!instanceLock.tryLock()) {
            log.warn("Instância duplicada detectada. Exibindo aviso ao usuário.");

            // Exibe o aviso na Event Dispatch Thread (EDT)
            SwingUtilities.invokeLater(() -> {
                try {
                    // A failure here only changes the look of the dialog; the dialog is still
                    // shown.
                    FlatDarkLaf.setup();
                } catch (Exception e) {
                    log.debug("FlatDarkLaf não disponível para o diálogo de instância duplicada: {}", e.getMessage());
                }
                new AlreadyRunningDialog().showDialog();
            });

            // Bloqueia a thread principal para manter a JVM viva enquanto o diálogo é exibido
            Thread.currentThread().join();
            // A thread joining itself waits indefinitely, so this line is reached only if the main
            // thread is interrupted.
            return;
        }

        // Inicializa a bandeja do sistema na Event Dispatch Thread (EDT)
        TrayApplication trayApp =
                new TrayApplication(configManager);

        // start is handed to the EDT because Swing components must be created there; main only
        // waits.
        SwingUtilities.invokeLater(trayApp::start);

        // Bloqueia a thread principal para manter a JVM viva até o usuário sair
        Thread.currentThread().join();
    }

    /**
     * Modo assistente de configuração interativo via terminal.
     */
    private static void runSetup(ConfigManager configManager) throws Exception {
        Console console = System.console();
        // The password prompt needs a real console, so setup stops with exit status 1 when input
        // is redirected.
        if (console == null) {
            System.err.println("ERRO: Console não disponível. Execute em modo interativo.");
            System.exit(1);
        }

        System.out.println("\n=== Assistente de Configuração ===\n");

        AppConfig config = new AppConfig();

        config.setDbHost(readLine(console, "Host do banco de dados", "localhost"));
        // A non-numeric answer throws NumberFormatException and aborts the wizard before anything
        // is saved.
        config.setDbPort(Integer.parseInt(
                readLine(console, "Porta do banco de dados", "5432")));
        config.setDbName(readLine(console, "Nome do banco de dados", ""));
        config.setDbUser(readLine(console, "Usuário do banco de dados", "postgres"));

        // The password goes through readPassword, so it is not echoed, has no default and is not
        // trimmed.
        String password = new String(console.readPassword("Senha do banco de dados: "));
        config.setDbPassword(password);

        config.setPostgresBinDir(readLine(console,
                "Pasta bin do PostgreSQL (onde está o pg_dump.exe)",
                "C:\\Program Files\\PostgreSQL\\9.4\\bin"));
        config.setBackupDir(readLine(console, "Diretório de backup",
                "C:\\backups\\postgres"));
        config.setBackupKeepCount(Integer.parseInt(
                readLine(console, "Número de backups a manter", "7")));
        config.setSchedulerEnabled(Boolean.parseBoolean(
                readLine(console, "Ativar agendador automático (true/false)", "true")));
        config.setSchedulerCron1(readLine(console,
                "Cron do Horário 1 (ex: todos os dias às 02:00)", "0 0 2 * * ?"));
        config.setSchedulerCron2(readLine(console,
                "Cron do Horário 2 (ex: todos os dias às 14:00)", "0 0 14 * * ?"));

        // Only reached after every prompt succeeds, so a partial answer set is never written.
        configManager.saveConfig(config);
        System.out.println("\nConfiguração salva com sucesso! Campos sensíveis foram criptografados.");
    }

    /**
     * Executa um backup imediato e encerra a aplicação.
     */
    private static void runBackupOnce(ConfigManager configManager) throws Exception {
        AppConfig config = configManager.loadConfig();

        log.info("Executando backup único...");
        BackupService backupService = new BackupService(config);
        // Rotation runs only after a successful backup; if executeBackup throws, no older file is
        // removed.
        Path backupFile = backupService.executeBackup();
        log.info("Backup gerado: {}", backupFile.toAbsolutePath());

        BackupRotationService rotationService = new BackupRotationService(config);
        rotationService.rotate();
    }

    /**
     * Inicia o agendador em modo serviço.
     * Adiciona um shutdown hook para parada limpa quando o serviço for encerrado.
     */
    private static void runScheduler(ConfigManager configManager) throws Exception {
        AppConfig config = configManager.loadConfig();
        BackupScheduler scheduler = new BackupScheduler(config);

        // The hook is registered before start, so an interrupt that arrives during start still
        // stops the scheduler.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            log.info("Sinal de encerramento recebido. Parando agendador...");
            scheduler.stop();
        }));

        scheduler.start();

        // If the scheduler did not start, main returns instead of waiting.
        if (scheduler.isRunning()) {
            log.info("Serviço de backup em execução. Pressione Ctrl+C para encerrar.");
            Thread.currentThread().join();
        }
    }

    /**
     * Criptografa um valor e exibe o resultado com o formato ENC(...).
     */
    private static void runEncrypt(ConfigManager configManager, String value) {
        // An empty argument is treated the same as a missing one.
        if (value == null || value.isEmpty()) {
            Console console = System.console();
            if (console != null) {
                // readPassword keeps the plain value out of the terminal echo.
                value = new String(console.readPassword("Valor a criptografar: "));
            } else {
                System.err.println("ERRO: Forneça o valor como argumento: --encrypt VALOR");
                System.exit(1);
            }
        }

        String encrypted = configManager.encryptValue(value);
        System.out.println("Valor criptografado (use no arquivo de configuração):");
        // The ENC(...) wrapper is printed so the output can be pasted directly into the
        // configuration file.
        System.out.println("ENC(" + encrypted + ")");
    }

    // -------------------------------------------------------------------------
    // Utilitários
    // -------------------------------------------------------------------------

    /**
     * Lê uma linha de entrada do console com prompt e valor padrão.
     * Se o usuário pressionar Enter sem digitar, retorna o valor padrão.
     */
    private static String readLine(Console console, String prompt, String defaultValue) {
        // An empty default hides the brackets, so the prompt does not show "[]".
        String displayDefault = defaultValue.isEmpty() ? "" : " [" + defaultValue + "]";
        String value = console.readLine("%s%s: ", prompt, displayDefault);
        // readLine returns null at end of input, which is treated the same as a blank answer.
        if (value == null || value.trim().isEmpty()) {
            return defaultValue;
        }
        return value.trim();
    }

    /**
     * Imprime a mensagem de uso no console.
     */
    private static void printUsage() {
        System.out.println("Uso: java -jar backup-postgres.jar [--config CAMINHO] [MODO]");
        System.out.println();
        System.out.println("Modos:");
        System.out.println("  (sem argumento)    Inicia na bandeja do sistema (padrão)");
        System.out.println("  --tray             Inicia na bandeja do sistema");
        System.out.println("  --setup            Assistente interativo de configuração");
        System.out.println("  --backup           Executa um backup imediato (único)");
        System.out.println("  --run              Inicia o agendador em modo de serviço");
        System.out.println("  --encrypt VALUE    Criptografa um valor para uso no config");
        System.out.println();
        System.out.println("Opções:");
        System.out.println("  --config PATH      Caminho para o arquivo de configuração");
        System.out.println("                     (padrão: backup.properties)");
    }
}
