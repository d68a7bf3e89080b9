/*
 * Runs the backup tool as a system tray icon, wiring a double-click and a popup menu to
 * configuration, manual backup, restore, an about box and a password-gated exit. start() must run
 * first, since it builds the hidden owner frame, the reused config dialog, the tray icon, the
 * optional scheduler and an hourly watchdog. Each dialog is shown on the Swing event thread with
 * the hidden frame made visible for as long as the modal dialog is open. Manual backups run on
 * their own thread and report through tray balloons. The watchdog alerts when the newest zip in
 * the backup folder is stale.
 */
package com.pridavex.ui;

import com.pridavex.backup.BackupRotationService;
import com.pridavex.backup.BackupService;
import com.pridavex.config.AppConfig;
import com.pridavex.config.ConfigManager;
import com.pridavex.scheduler.BackupScheduler;
import com.formdev.flatlaf.FlatDarkLaf;

import java.awt.AWTException;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TrayApplication {

    private static final Logger log = LoggerFactory.getLogger(TrayApplication.class);

    // Hours since the most recent backup after which the backup is considered overdue
    private static final long BACKUP_ALERT_THRESHOLD_HOURS = 26;

    /**
     * Yields a 12-digit string of day, month, four-digit year, hour and minute, compared against
     * the text typed at exit.
     */
    private static final DateTimeFormatter PASSWORD_FORMATTER =
            DateTimeFormatter.ofPattern("ddMMyyyyHHmm");

    /**
     * Re-read on every action, so edits saved through the config dialog reach later manual backups
     * and watchdog checks.
     */
    private final ConfigManager configManager;
    /**
     * Stays null when the scheduler is disabled or failed to start, which is why shutdown() checks
     * it.
     */
    private BackupScheduler scheduler;
    private SystemTray systemTray;
    private TrayIcon trayIcon;
    private ConfigDialog configDialog;
    /**
     * A 1x1 undecorated frame that owns every dialog, since a tray icon is not a window that can
     * own one.
     */
    private Frame hiddenFrame;
    private ScheduledExecutorService backupWatchdog;
    /** Tiny popup-type window used as owner for the tray popup menu. */
    private JWindow popupWindow;

    public TrayApplication(ConfigManager configManager) {
        this.configManager = configManager;
    }

    /**
     * Without tray support it only reports the error and returns, so no scheduler or watchdog is
     * started.
     */
    public void start() {
        if (!SystemTray.isSupported()) {
            log.error("SystemTray não é suportado nesta plataforma.");
            JOptionPane.showMessageDialog(null,
                    "A bandeja do sistema não é suportada nesta plataforma.",
                    "Erro", JOptionPane.ERROR_MESSAGE);
            return;
        }

        // Instala o FlatLaf (tema escuro) antes de criar qualquer componente Swing.
        try {
            // The theme is installed before any Swing component exists so that the config dialog
            // and all later menus pick it up. A failure is only logged and the default look is
            // kept.
            FlatDarkLaf.setup();
            // Personaliza detalhes visuais
            UIManager.put("Component.arc", 8);
            UIManager.put("Button.arc", 8);
            UIManager.put("TextComponent.arc", 6);
            UIManager.put("ProgressBar.arc", 6);
            UIManager.put("TabbedPane.selectedBackground", new Color(0x2E2E45));
            UIManager.put("TabbedPane.background", new Color(0x1E1E2E));
        } catch (Exception e) {
            log.warn("Não foi possível inicializar o FlatLaf: {}", e.getMessage());
        }

        // Create a hidden frame to use as owner for dialogs
        hiddenFrame = new Frame();
        hiddenFrame.setUndecorated(true);
        hiddenFrame.setSize(1, 1);
        // Gives the owner frame the "B" icon at four sizes.
        hiddenFrame.setIconImages(createAppIcons());

        // One config dialog is created here and reused on every opening, unlike the restore
        // dialog, which is rebuilt each time.
        configDialog = new ConfigDialog(hiddenFrame, configManager);

        setupTrayIcon();
        startSchedulerIfEnabled();
        startBackupWatchdog();

        log.info("Backup PostgreSQL em execução na bandeja do sistema.");
    }

    /**
     * A double left click opens the config dialog, and the platform popup trigger opens the Swing
     * menu at the click point.
     */
    private void setupTrayIcon() {
        systemTray = SystemTray.getSystemTray();

        Image icon = createIcon();

        trayIcon = new TrayIcon(icon, "Backup PostgreSQL");
        trayIcon.setImageAutoSize(true);

        // Double-click left button → open configuration dialog
        trayIcon.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Only the second click of a left-button pair matches, so a single click does
                // nothing.
                if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2) {
                    showConfigDialog();
                }
            }

            @Override
            public void mousePressed(MouseEvent e) {
                // The popup trigger is checked on both press and release because AWT reports it on
                // press on some platforms and on release on others.
                if (e.isPopupTrigger()) {
                    showTrayPopupMenu(e.getX(), e.getY());
                }
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    showTrayPopupMenu(e.getX(), e.getY());
                }
            }
        });

        // If the icon cannot be added, the error is only logged, and the app keeps running with
        // its scheduler and watchdog but no visible entry point.
        try {
            systemTray.add(trayIcon);
        } catch (AWTException e) {
            log.error("Erro ao adicionar ícone na bandeja do sistema", e);
        }
    }

    /**
     * A Swing popup menu needs a Swing invoker, so a tiny popup-type window is moved to the click
     * point and used as the menu's parent.
     */
    private void showTrayPopupMenu(int x, int y) {
        SwingUtilities.invokeLater(() -> {
            // Created lazily on the first right click and then reused; only its position changes
            // between openings.
            if (popupWindow == null) {
                popupWindow = new JWindow();
                popupWindow.setSize(1, 1);
                popupWindow.setType(Window.Type.POPUP);
            }
            // The menu is rebuilt on every opening, so the hide listener below is attached to a
            // fresh menu and never piles up on one instance.
            JPopupMenu menu = buildJPopupMenu();

            popupWindow.setLocation(x, y);
            popupWindow.setVisible(true);
            popupWindow.toFront();

            menu.addPopupMenuListener(new PopupMenuListener() {
                @Override
                public void popupMenuWillBecomeVisible(PopupMenuEvent e) { }
                @Override
                public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
                    // Hides the helper window once the menu closes, whether an item was chosen or
                    // the menu was dismissed.
                    popupWindow.setVisible(false);
                }
                @Override
                public void popupMenuCanceled(PopupMenuEvent e) { }
            });

            menu.show(popupWindow, 0, 0);
        });
    }

    /**
     * Each entry gets a coloured dot icon, and each action hands off to a method that does its own
     * event-thread or background-thread dispatch.
     */
    private JPopupMenu buildJPopupMenu() {
        JPopupMenu menu = new JPopupMenu();

        // ── Configurar ───────────────────────────────────────────────────
        JMenuItem itemConfigure = new JMenuItem("Configurar", createMenuIcon(new Color(0x7C6AF7)));
        itemConfigure.addActionListener(e -> showConfigDialog());

        // ── Executar Backup Agora ─────────────────────────────────────────
        JMenuItem itemBackupNow = new JMenuItem("Executar Backup Agora", createMenuIcon(new Color(0x3DD68C)));
        itemBackupNow.addActionListener(e -> runBackupNow());

        // ── Restaurar Backup ──────────────────────────────────────────────
        JMenuItem itemRestore = new JMenuItem("Restaurar Backup...", createMenuIcon(new Color(0xF0A500)));
        itemRestore.addActionListener(e -> showRestoreDialog());

        // ── Sobre ─────────────────────────────────────────────────────────
        JMenuItem itemAbout = new JMenuItem("Sobre – Empresa Exemplo", createMenuIcon(new Color(0x5BAFFF)));
        itemAbout.addActionListener(e -> JOptionPane.showMessageDialog(
                hiddenFrame,
                "Backup PostgreSQL v1.0.0\n" +
                "Ferramenta de backup automático para PostgreSQL.\n\n" +
                "Empresa Exemplo",
                "Sobre",
                JOptionPane.INFORMATION_MESSAGE));

        // ── Sair ──────────────────────────────────────────────────────────
        JMenuItem itemExit = new JMenuItem("Sair", createMenuIcon(new Color(0xFF6B6B)));
        itemExit.addActionListener(e -> requestPasswordAndShutdown());

        menu.add(itemConfigure);
        menu.add(itemBackupNow);
        menu.add(itemRestore);
        menu.addSeparator();
        menu.add(itemAbout);
        menu.addSeparator();
        menu.add(itemExit);

        return menu;
    }

    /**
     * Draws an antialiased 12x12 filled circle on a transparent ARGB image.
     */
    private ImageIcon createMenuIcon(Color color) {
        int size = 12;
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(color);
        g.fillOval(0, 0, size, size);
        g.dispose();
        return new ImageIcon(img);
    }

    /**
     * The hidden frame is shown first so the modal dialog has a visible owner. setVisible(true) on
     * the modal dialog blocks until it closes, and only then is the frame hidden again.
     */
    private void showConfigDialog() {
        SwingUtilities.invokeLater(() -> {
            hiddenFrame.setVisible(true);   // make visible so modal dialog works
            configDialog.setLocationRelativeTo(null);
            configDialog.setVisible(true);
            hiddenFrame.setVisible(false);
        });
    }

    private void showRestoreDialog() {
        SwingUtilities.invokeLater(() -> {
            hiddenFrame.setVisible(true);
            // A new restore dialog is built on each opening, so it reads the configuration fresh
            // every time.
            RestoreDialog restoreDialog = new RestoreDialog(hiddenFrame, configManager);
            restoreDialog.setLocationRelativeTo(null);
            restoreDialog.setVisible(true);
            hiddenFrame.setVisible(false);
        });
    }

    /**
     * The "starting" balloon is shown on the caller's thread, and all the backup work runs on a
     * separate named thread so the event thread is not blocked.
     */
    private void runBackupNow() {
        trayIcon.displayMessage("Backup PostgreSQL",
                "Iniciando backup manual...",
                TrayIcon.MessageType.INFO);

        new Thread(() -> {
            try {
                AppConfig config;
                try {
                    // Only an IOException from loading the configuration is read as "not
                    // configured yet". It shows a warning balloon, opens the config dialog and
                    // skips the backup.
                    config = configManager.loadConfig();
                } catch (IOException e) {
                    // Only a failure to load the settings means that no configuration exists yet.
                    // The config dialog is then opened.
                    trayIcon.displayMessage("Backup PostgreSQL",
                            "Arquivo de configuração não encontrado. Configure primeiro.",
                            TrayIcon.MessageType.WARNING);
                    log.warn("Configuração não encontrada para backup manual: {}", e.getMessage());
                    showConfigDialog();
                    return;
                }
                BackupService backupService = new BackupService(config);
                backupService.executeBackup();

                BackupRotationService rotationService = new BackupRotationService(config);
                // Rotation runs only after executeBackup() returns normally, because an exception
                // jumps straight to the error balloon below.
                rotationService.rotate();

                trayIcon.displayMessage("Backup PostgreSQL",
                        "Backup concluído com sucesso!",
                        TrayIcon.MessageType.INFO);
                log.info("Backup manual via bandeja concluído.");

            } catch (Exception e) {
                // Any failure in backup or rotation ends up here, and its message is put into the
                // balloon text.
                trayIcon.displayMessage("Backup PostgreSQL",
                        "Erro no backup: " + e.getMessage(),
                        TrayIcon.MessageType.ERROR);
                log.error("Erro no backup manual via bandeja", e);
            }
        }, "backup-tray-manual").start();
    }

    /**
     * Called once from start(). An IOException means no saved configuration and is logged at info
     * level. Any other failure is logged as an error, and scheduler stays null.
     */
    private void startSchedulerIfEnabled() {
        try {
            AppConfig config = configManager.loadConfig();
            if (config.isSchedulerEnabled()) {
                scheduler = new BackupScheduler(config);
                scheduler.start();
                log.info("Agendador de backup iniciado via bandeja.");
            } else {
                log.info("Agendador desabilitado na configuração.");
            }
        } catch (IOException e) {
            log.info("Sem configuração existente; agendador não iniciado. Configure via bandeja.");
        } catch (Exception e) {
            log.error("Erro ao iniciar agendador", e);
        }
    }

    /**
     * Starts a background watchdog that checks every hour whether a backup
     * has been created recently. If the most recent backup is older than
     * BACKUP_ALERT_THRESHOLD_HOURS, an alert dialog is shown offering
     * contact with technical support.
     */
    private void startBackupWatchdog() {
        // The thread is a daemon, so the watchdog alone never keeps the JVM alive.
        backupWatchdog = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "backup-watchdog");
            t.setDaemon(true);
            return t;
        });

        // First check after 5 minutes, then every hour
        backupWatchdog.scheduleAtFixedRate(this::checkBackupHealth, 5, 60, TimeUnit.MINUTES);
    }

    /**
     * Reloads the configuration on each run and returns quietly when scheduling is disabled. A
     * missing folder or a folder with no zip files raises the alert. While the condition holds,
     * the alert is shown again on every hourly run.
     */
    private void checkBackupHealth() {
        try {
            AppConfig config = configManager.loadConfig();

            // Only perform the check when scheduled backups are expected
            if (!config.isSchedulerEnabled()) {
                return;
            }

            Path backupDir = Paths.get(config.getBackupDir());

            if (!Files.exists(backupDir)) {
                log.warn("Watchdog: pasta de backup nao encontrada: {}", backupDir);
                showBackupAlert();
                return;
            }

            List<Path> backups;
            // Only direct children whose names end in ".zip" count, with a case-sensitive match. A
            // listing failure is logged and ends the check without an alert.
            try (Stream<Path> files = Files.list(backupDir)) {
                backups = files
                        .filter(p -> p.toString().endsWith(".zip"))
                        .collect(Collectors.toList());
            } catch (IOException e) {
                log.warn("Watchdog: erro ao listar backups: {}", e.getMessage());
                return;
            }

            if (backups.isEmpty()) {
                log.warn("Watchdog: nenhum backup encontrado na pasta {}", backupDir);
                showBackupAlert();
                return;
            }

            Instant mostRecent = backups.stream()
                    .map(p -> {
                        try {
                            BasicFileAttributes attrs = Files.readAttributes(p, BasicFileAttributes.class);
                            return attrs.lastModifiedTime().toInstant();
                        } catch (IOException e) {
                            // A file whose attributes cannot be read is treated as the oldest
                            // possible. If every file fails, mostRecent is EPOCH and the age is
                            // huge, so the alert fires.
                            return Instant.EPOCH;
                        }
                    })
                    .max(Instant::compareTo)
                    .orElse(Instant.EPOCH);

            // HOURS.between truncates to whole hours. A backup 26h59m old gives 26, which is not
            // above 26, so no alert. At 27h the result is 27 and the alert is shown.
            long hoursAgo = ChronoUnit.HOURS.between(mostRecent, Instant.now());
            log.debug("Watchdog: backup mais recente ha {} hora(s).", hoursAgo);

            if (hoursAgo > BACKUP_ALERT_THRESHOLD_HOURS) {
                log.warn("Watchdog: backup mais recente tem {} hora(s). Exibindo alerta.", hoursAgo);
                showBackupAlert();
            }
        } catch (IOException e) {
            // Configuration not loaded yet – app has not been configured
            log.debug("Watchdog: configuracao nao carregada (app nao configurado ainda).");
        } catch (Exception e) {
            log.error("Watchdog: erro inesperado na verificacao de backup.", e);
        }
    }

    /** Shows the backup alert dialog, whose support action displays the support contact details. */
    private void showBackupAlert() {
        // The watchdog calls this from its own thread, so the dialog is built and shown on the
        // event thread through invokeLater.
        SwingUtilities.invokeLater(() -> {
            BackupAlertDialog alert = new BackupAlertDialog(() ->
                    JOptionPane.showMessageDialog(
                            hiddenFrame,
                            "<html><b>Empresa Exemplo – Suporte Técnico</b><br><br>"
                            + "O backup automático do banco de dados do seu sistema "
                            + "<b>não está sendo executado</b>.<br><br>"
                            + "Entre em contato imediatamente com nosso suporte:<br>"
                            + "E-mail: suporte@empresa.example<br>"
                            + "Telefone: (XX) XXXX-XXXX<br><br>"
                            + "Informe que o backup do banco de dados do sistema "
                            + "não está sendo realizado.</html>",
                            "Contato com Suporte – Empresa Exemplo",
                            JOptionPane.INFORMATION_MESSAGE),
                    null
            );
            alert.showAlert();
        });
    }

    /**
     * The prompt is modal on the hidden frame. Cancel or closing the prompt does nothing, and a
     * wrong entry shows an error while the app keeps running.
     */
    private void requestPasswordAndShutdown() {
        SwingUtilities.invokeLater(() -> {
            JPasswordField passwordField = new JPasswordField(20);
            Object[] message = {
                    "Digite a senha mestre para fechar o aplicativo:",
                    passwordField
            };

            // Make the hidden frame visible so the modal dialog is properly attached
            hiddenFrame.setVisible(true);
            int option = JOptionPane.showConfirmDialog(
                    hiddenFrame,
                    message,
                    "Confirmar Saída",
                    JOptionPane.OK_CANCEL_OPTION,
                    JOptionPane.QUESTION_MESSAGE
            );
            hiddenFrame.setVisible(false);

            if (option == JOptionPane.OK_OPTION) {
                // The password is the current local time in PASSWORD_FORMATTER's pattern, checked
                // when OK is pressed, not when the prompt opened.
                String entered = new String(passwordField.getPassword());
                LocalDateTime now = LocalDateTime.now();
                String expected = now.format(PASSWORD_FORMATTER);
                // Accept a 1-minute tolerance to account for minute boundary crossings
                String expectedPrev = now.minusMinutes(1).format(PASSWORD_FORMATTER);

                // At 14:05 the string ending in 1405 and the one ending in 1404 are both accepted.
                // The previous minute is computed from the full date-time, so just after midnight
                // it carries the previous day's date.
                if (entered.equals(expected) || entered.equals(expectedPrev)) {
                    shutdown();
                } else {
                    hiddenFrame.setVisible(true);
                    JOptionPane.showMessageDialog(
                            hiddenFrame,
                            "Senha incorreta! O aplicativo não será fechado.",
                            "Acesso Negado",
                            JOptionPane.ERROR_MESSAGE
                    );
                    hiddenFrame.setVisible(false);
                }
            }
        });
    }

    /**
     * Stops the scheduler if it was started, then interrupts the watchdog and removes the tray
     * icon. System.exit(0) comes last, so every earlier step finishes before the JVM ends.
     */
    private void shutdown() {
        log.info("Encerrando Backup PostgreSQL...");
        if (scheduler != null) {
            scheduler.stop();
        }
        if (backupWatchdog != null) {
            backupWatchdog.shutdownNow();
        }
        if (systemTray != null && trayIcon != null) {
            systemTray.remove(trayIcon);
        }
        System.exit(0);
    }

    /**
     * The tray icon is drawn at 16 pixels, and setImageAutoSize(true) lets the tray scale it.
     */
    private Image createIcon() {
        return createIconImage(16);
    }

    private List<Image> createAppIcons() {
        List<Image> icons = new ArrayList<>();
        for (int size : new int[]{16, 32, 48, 64}) {
            icons.add(createIconImage(size));
        }
        return icons;
    }

    /**
     * Draws a blue rounded square with a bold white "B". The corner arc is size/4, for example 4
     * pixels at size 16.
     */
    private Image createIconImage(int size) {
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();

        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        // Blue rounded square background
        g.setColor(new Color(30, 100, 200));
        g.fillRoundRect(0, 0, size, size, size / 4, size / 4);

        // "B" for Backup
        g.setColor(Color.WHITE);
        // The font is 65% of the icon size with a floor of 8 points, so sizes 16, 32, 48 and 64
        // get 10, 20, 31 and 41.
        int fontSize = Math.max(8, (int)(size * 0.65));
        g.setFont(new Font("Arial", Font.BOLD, fontSize));
        FontMetrics fm = g.getFontMetrics();
        String text = "B";
        int tx = (size - fm.stringWidth(text)) / 2;
        // The font's line height is centred in the square, and the ascent is added because
        // drawString positions text by its baseline.
        int ty = (size - fm.getHeight()) / 2 + fm.getAscent();
        g.drawString(text, tx, ty);

        g.dispose();
        return img;
    }
}
