/*
 * Builds and runs a modal Swing dialog that restores a chosen backup file into a PostgreSQL
 * database named by the user. The backup table is filled from the configured backup folder through
 * RestoreService, or gets an extra row from a file chooser. Either path records the chosen file in
 * selectedBackupPath, which startRestore reads after validating the target name on the event
 * thread. The database checks, creation and restore then run on a worker thread. That thread
 * reaches the UI only through invokeLater or invokeAndWait, and every way out of it re-enables the
 * Restore and Refresh buttons through resetButtons.
 */
package com.pridavex.ui;

import com.pridavex.backup.RestoreService;
import com.pridavex.config.AppConfig;
import com.pridavex.config.ConfigManager;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.geom.RoundRectangle2D;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Janela para restaurar backups PostgreSQL.
 *
 * Mostra tabela de backups disponíveis, permite escolher banco de destino
 * e trata o caso de banco já existente (pede nome diferente).
 */
public class RestoreDialog extends JDialog {

    private static final Logger log = LoggerFactory.getLogger(RestoreDialog.class);

    // ── Cores ──────────────────────────────────────────────────
    private static final Color CLR_BG             = new Color(0x1E1E2E);
    /**
     * The palette and fonts below are shared by the custom paint code and every component setup,
     * so one change here restyles the whole dialog.
     */
    private static final Color CLR_SURFACE        = new Color(0x27273A);
    private static final Color CLR_CARD           = new Color(0x2E2E45);
    private static final Color CLR_ACCENT         = new Color(0x7C6AF7);
    private static final Color CLR_ACCENT2        = new Color(0x5B5BD6);
    private static final Color CLR_SUCCESS        = new Color(0x3DD68C);
    private static final Color CLR_DANGER         = new Color(0xFF6B6B);
    private static final Color CLR_WARNING        = new Color(0xFFB347);
    private static final Color CLR_TEXT           = new Color(0xE2E2F0);
    private static final Color CLR_TEXT_MUTED     = new Color(0x9898B0);
    private static final Color CLR_BORDER         = new Color(0x3E3E5E);
    private static final Color CLR_INPUT_BG       = new Color(0x1A1A2C);
    private static final Color CLR_TABLE_SEL      = new Color(0x3B3B6E);
    private static final Color CLR_TABLE_ROW      = new Color(0x252538);

    // ── Fontes ─────────────────────────────────────────────────
    private static final Font FONT_TITLE  = new Font("Segoe UI", Font.BOLD,  18);
    private static final Font FONT_LABEL  = new Font("Segoe UI", Font.PLAIN, 13);
    private static final Font FONT_BOLD   = new Font("Segoe UI", Font.BOLD,  13);
    private static final Font FONT_SMALL  = new Font("Segoe UI", Font.PLAIN, 11);

    // ── Dependências ───────────────────────────────────────────
    private final ConfigManager configManager;
    /**
     * Created in buildCenter, which must therefore run before loadBackupList, because
     * loadBackupList clears and refills this model on every refresh.
     */
    private DefaultTableModel tableModel;
    private JTable            backupTable;
    private JTextField        txtTargetDb;
    private JProgressBar      progressBar;
    private JLabel            lblStatus;
    private JButton           btnRestore;
    private JButton           btnRefresh;

    // ── Estado ────────────────────────────────────────────────
    private Path selectedBackupPath;

    // Colunas internas da tabela
    private static final int COL_PATH = 3; // coluna oculta com o path

    /**
     * Builds the UI and loads the list but does not show the dialog; the caller makes it visible,
     * and because it is modal that call blocks until the dialog is hidden.
     */
    public RestoreDialog(Frame owner, ConfigManager configManager) {
        super(owner, "Restaurar Backup – Exemplo Tecnologia", true);
        this.configManager = configManager;
        buildUI();
        // Closing only hides the window, as the close button also does, so the same instance and
        // its fields survive between openings.
        setDefaultCloseOperation(HIDE_ON_CLOSE);
        setSize(700, 540);
        // Passing null centres the dialog on the screen rather than over the owner frame.
        setLocationRelativeTo(null);
        setResizable(true);
        // Must come after buildUI, since it writes into tableModel and lblStatus, which buildUI
        // creates.
        loadBackupList();
    }

    // ════════════════════════════════════════════════════════
    // Construção da UI
    // ════════════════════════════════════════════════════════

    private void buildUI() {
        JPanel root = new JPanel(new BorderLayout());
        root.setBackground(CLR_BG);
        root.setBorder(new EmptyBorder(0, 0, 0, 0));

        // buildCenter creates the table and text field and buildFooter creates the progress bar,
        // status label and the Restore button used later by startRestore.
        root.add(buildHeader(), BorderLayout.NORTH);
        root.add(buildCenter(), BorderLayout.CENTER);
        root.add(buildFooter(), BorderLayout.SOUTH);

        setContentPane(root);
    }

    // ── Header ─────────────────────────────────────────────────

    private JPanel buildHeader() {
        // Paints a diagonal gradient over the whole header and a 2-pixel accent line along its
        // bottom edge; setOpaque(false) below stops Swing from painting a plain background over
        // it.
        JPanel header = new JPanel(new BorderLayout()) {
            @Override
            protected void paintComponent(Graphics g) {
                // Works on a copy of the Graphics so the antialiasing hint, paint and stroke set
                // here do not leak into child painting; dispose releases only the copy.
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                        RenderingHints.VALUE_ANTIALIAS_ON);
                GradientPaint gp = new GradientPaint(
                        0, 0, new Color(0x1F3B8C),
                        getWidth(), getHeight(), new Color(0x1A1A3E));
                g2.setPaint(gp);
                g2.fillRect(0, 0, getWidth(), getHeight());
                g2.setColor(CLR_ACCENT);
                g2.setStroke(new BasicStroke(2f));
                g2.drawLine(0, getHeight() - 1, getWidth(), getHeight() - 1);
                g2.dispose();
            }
        };
        header.setOpaque(false);
        // A preferred width of 0 is harmless because BorderLayout stretches NORTH components to
        // the full width; only the 72-pixel height matters.
        header.setPreferredSize(new Dimension(0, 72));
        header.setBorder(new EmptyBorder(14, 24, 12, 24));

        // Título
        JPanel textArea = new JPanel();
        textArea.setLayout(new BoxLayout(textArea, BoxLayout.Y_AXIS));
        textArea.setOpaque(false);

        JLabel title = new JLabel("Restaurar Backup do PostgreSQL");
        title.setFont(FONT_TITLE);
        title.setForeground(Color.WHITE);

        JLabel sub = new JLabel("Selecione um backup e informe o banco de destino");
        sub.setFont(FONT_SMALL);
        sub.setForeground(new Color(0xBBBBDD));

        textArea.add(title);
        textArea.add(Box.createVerticalStrut(2));
        textArea.add(sub);
        header.add(textArea, BorderLayout.WEST);

        // Badge
        JLabel badge = new JLabel("Exemplo Tecnologia") {
            // Fills a rounded rectangle first and then lets the label paint its text on top; with
            // the label non-opaque the square default background is never drawn.
            @Override
            protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                        RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setColor(new Color(0x4A3F8C));
                g2.fill(new RoundRectangle2D.Float(0, 0, getWidth(), getHeight(), 12, 12));
                g2.dispose();
                super.paintComponent(g);
            }
        };
        badge.setFont(FONT_SMALL);
        badge.setForeground(new Color(0xBBAAFF));
        badge.setOpaque(false);
        badge.setBorder(new EmptyBorder(4, 10, 4, 10));
        header.add(badge, BorderLayout.EAST);

        return header;
    }

    // ── Corpo central ──────────────────────────────────────────

    private JPanel buildCenter() {
        JPanel center = new JPanel(new BorderLayout(0, 10));
        center.setBackground(CLR_BG);
        center.setBorder(new EmptyBorder(16, 20, 8, 20));

        // Título da seção
        JLabel lblBackups = new JLabel("Backups disponíveis:");
        lblBackups.setFont(FONT_BOLD);
        lblBackups.setForeground(CLR_TEXT);
        center.add(lblBackups, BorderLayout.NORTH);

        // Tabela
        tableModel = new DefaultTableModel(
                new String[]{"Arquivo", "Data / Hora", "Tamanho", ""}, 0) {
            // Returning false for every cell makes the table read-only, so a double-click selects
            // a row instead of starting an edit.
            @Override
            public boolean isCellEditable(int row, int col) { return false; }
        };

        backupTable = new JTable(tableModel);
        backupTable.setFont(FONT_LABEL);
        backupTable.setForeground(CLR_TEXT);
        backupTable.setBackground(CLR_TABLE_ROW);
        backupTable.setGridColor(CLR_BORDER);
        backupTable.setRowHeight(28);
        backupTable.setShowHorizontalLines(true);
        backupTable.setShowVerticalLines(false);
        backupTable.setSelectionBackground(CLR_TABLE_SEL);
        backupTable.setSelectionForeground(CLR_TEXT);
        backupTable.setFillsViewportHeight(true);
        backupTable.getTableHeader().setBackground(CLR_CARD);
        backupTable.getTableHeader().setForeground(CLR_TEXT_MUTED);
        backupTable.getTableHeader().setFont(FONT_BOLD);
        backupTable.getTableHeader().setBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, CLR_BORDER));

        // Ocultar coluna de path
        backupTable.removeColumn(backupTable.getColumnModel().getColumn(COL_PATH));

        // Renderizador de tamanho (alinhado à direita)
        DefaultTableCellRenderer rightRenderer = new DefaultTableCellRenderer();
        rightRenderer.setHorizontalAlignment(SwingConstants.RIGHT);
        rightRenderer.setBackground(CLR_TABLE_ROW);
        rightRenderer.setForeground(CLR_TEXT_MUTED);
        // Indexes here are view indexes: the path column was removed only from the view, so view
        // columns 0 to 2 are name, date and size, while the model still keeps the Path at
        // COL_PATH.
        backupTable.getColumnModel().getColumn(2).setCellRenderer(rightRenderer);

        // Largura das colunas
        backupTable.getColumnModel().getColumn(0).setPreferredWidth(300);
        backupTable.getColumnModel().getColumn(1).setPreferredWidth(140);
        backupTable.getColumnModel().getColumn(2).setPreferredWidth(90);

        // Single selection
        backupTable.getSelectionModel().setSelectionMode(
                ListSelectionModel.SINGLE_SELECTION);
        // Acts only once the selection has settled. A row of -1, for example after loadBackupList
        // empties the model, leaves selectedBackupPath unchanged; loadBackupList clears it itself.
        backupTable.getSelectionModel().addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting()) {
                int row = backupTable.getSelectedRow();
                if (row >= 0) {
                    // getSelectedRow returns a view row, used directly as a model row; this holds
                    // because no row sorter is installed, so view and model order match.
                    selectedBackupPath = (Path) tableModel.getValueAt(row, COL_PATH);
                    setStatus("Backup selecionado: " + selectedBackupPath.getFileName(), false);
                }
            }
        });

        JScrollPane scroll = new JScrollPane(backupTable);
        scroll.setBackground(CLR_SURFACE);
        // With fillsViewportHeight on, the table covers the whole viewport, and this background
        // keeps the empty area below the last row the same colour as the rows.
        scroll.getViewport().setBackground(CLR_TABLE_ROW);
        scroll.setBorder(BorderFactory.createLineBorder(CLR_BORDER, 1));

        JPanel listButtons = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 4));
        listButtons.setOpaque(false);

        // Kept as a field because startRestore disables it during a restore and resetButtons
        // enables it again.
        btnRefresh = createSecondaryButton("Atualizar lista");
        // Reloading also clears the table and the remembered backup, so any external file added
        // through browsing disappears until it is chosen again.
        btnRefresh.addActionListener(e -> loadBackupList());

        JButton btnBrowse = createSecondaryButton("Buscar backup em outro local...");
        btnBrowse.addActionListener(e -> browseForBackup());

        listButtons.add(btnRefresh);
        listButtons.add(btnBrowse);

        JPanel tablePanel = new JPanel(new BorderLayout(0, 4));
        tablePanel.setOpaque(false);
        tablePanel.add(scroll, BorderLayout.CENTER);
        tablePanel.add(listButtons, BorderLayout.SOUTH);

        center.add(tablePanel, BorderLayout.CENTER);

        // ── Painel do banco destino ────────────────────────────
        JPanel dbPanel = buildDbPanel();
        center.add(dbPanel, BorderLayout.SOUTH);

        return center;
    }

    /**
     * Column 0 holds the label with no extra weight, and column 1 holds the text field with
     * weightx 1 so it absorbs any extra width. The hint spans both columns on the next row. The
     * single GridBagConstraints object is reused, so each add depends on the fields set just
     * before it.
     */
    private JPanel buildDbPanel() {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBackground(CLR_CARD);
        panel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(CLR_BORDER, 1, true),
                new EmptyBorder(10, 14, 10, 14)));

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(4, 4, 4, 8);
        gbc.anchor = GridBagConstraints.WEST;

        JLabel lblDb = new JLabel("Nome do banco de destino:");
        lblDb.setFont(FONT_BOLD);
        lblDb.setForeground(CLR_TEXT);
        gbc.gridx = 0; gbc.gridy = 0;
        gbc.weightx = 0;
        panel.add(lblDb, gbc);

        txtTargetDb = new JTextField(22);
        txtTargetDb.setFont(FONT_LABEL);
        txtTargetDb.setBackground(CLR_INPUT_BG);
        txtTargetDb.setForeground(CLR_TEXT);
        txtTargetDb.setCaretColor(CLR_ACCENT);
        txtTargetDb.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(CLR_BORDER, 1, true),
                new EmptyBorder(5, 10, 5, 10)));
        // The fixed preferred size overrides the width derived from the 22-column constructor
        // argument.
        txtTargetDb.setPreferredSize(new Dimension(220, 32));
        gbc.gridx = 1; gbc.weightx = 1.0;
        panel.add(txtTargetDb, gbc);

        JLabel hint = new JLabel(
                "<html><span style='color:#9898B0'>Se o banco nao existir, ele sera criado automaticamente.<br>" +
                "Se ja existir, voce deve informar um nome diferente.</span></html>");
        hint.setFont(FONT_SMALL);
        gbc.gridx = 0; gbc.gridy = 1; gbc.gridwidth = 2; gbc.weightx = 1;
        panel.add(hint, gbc);

        return panel;
    }

    // ── Rodapé ─────────────────────────────────────────────────

    private JPanel buildFooter() {
        // Fills the footer with the surface colour and draws a 1-pixel separator along its top
        // edge.
        JPanel footer = new JPanel(new BorderLayout(0, 6)) {
            @Override
            protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setColor(CLR_SURFACE);
                g2.fillRect(0, 0, getWidth(), getHeight());
                g2.setColor(CLR_BORDER);
                g2.drawLine(0, 0, getWidth(), 0);
                g2.dispose();
            }
        };
        footer.setOpaque(false);
        footer.setBorder(new EmptyBorder(8, 20, 12, 20));

        // Hidden until a restore starts. Because string painting is on, the text shown is whatever
        // updateProgress or doRestore last set with setString, such as "40%".
        progressBar = new JProgressBar(0, 100);
        progressBar.setVisible(false);
        progressBar.setStringPainted(true);
        progressBar.setPreferredSize(new Dimension(0, 16));
        progressBar.setForeground(CLR_ACCENT);
        progressBar.setBackground(CLR_BORDER);
        progressBar.setBorderPainted(false);
        progressBar.setFont(FONT_SMALL);
        footer.add(progressBar, BorderLayout.NORTH);

        // Starts with a single space rather than an empty string so the label already has text
        // height and the footer does not change size when the first status appears.
        lblStatus = new JLabel(" ");
        lblStatus.setFont(FONT_SMALL);
        lblStatus.setForeground(CLR_TEXT_MUTED);
        footer.add(lblStatus, BorderLayout.CENTER);

        JPanel btnPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        btnPanel.setOpaque(false);

        JButton btnClose = createGhostButton("Fechar");
        btnClose.addActionListener(e -> setVisible(false));

        // The only way to start a restore; it stays disabled from the moment the worker starts
        // until resetButtons runs.
        btnRestore = createPrimaryButton("Restaurar Backup", CLR_ACCENT2);
        btnRestore.addActionListener(e -> startRestore());

        btnPanel.add(btnClose);
        btnPanel.add(btnRestore);
        footer.add(btnPanel, BorderLayout.SOUTH);

        return footer;
    }

    // ════════════════════════════════════════════════════════
    // Lógica
    // ════════════════════════════════════════════════════════

    /** Carrega (ou recarrega) a lista de backups da pasta configurada */
    private void loadBackupList() {
        // Clearing rows and the remembered path first means a stale selection never survives a
        // reload, even if loading the config then fails.
        tableModel.setRowCount(0);
        selectedBackupPath = null;

        try {
            // The config is read again on every call, so a change to the backup folder shows up on
            // the next refresh.
            AppConfig config = configManager.loadConfig();
            RestoreService service = new RestoreService(config);
            Path backupDir = Paths.get(config.getBackupDir());
            List<RestoreService.BackupEntry> entries = service.listBackups(backupDir);

            for (RestoreService.BackupEntry entry : entries) {
                // The array order must match the model columns, with the Path last at COL_PATH,
                // because the selection listener and browseForBackup cast that cell to Path.
                tableModel.addRow(new Object[]{
                        entry.getDisplayName(),
                        entry.getDateTime(),
                        entry.getSizeFormatted(),
                        entry.getPath()
                });
            }

            // For example, three entries give the status "3 backup(s) encontrado(s) em:" followed
            // by the folder; an empty list gets its own message instead of "0 backup(s)".
            if (entries.isEmpty()) {
                setStatus("Nenhum backup encontrado em: " + backupDir, false);
            } else {
                setStatus(entries.size() + " backup(s) encontrado(s) em: " + backupDir, false);
            }
        } catch (IOException e) {
            // On a config failure the table stays empty and the status turns red; the details go
            // only to the log.
            setStatus("Configuracao nao encontrada. Configure o app primeiro.", true);
            log.warn("Configuracao nao carregada no RestoreDialog: {}", e.getMessage());
        }
    }

    /** Abre um seletor de arquivo para o usuário escolher um backup externo */
    private void browseForBackup() {
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle("Selecionar arquivo de backup");
        chooser.setFileFilter(new javax.swing.filechooser.FileNameExtensionFilter(
                "Arquivos de backup ZIP (*.zip)", "zip"));
        // Removing the accept-all filter leaves ZIP files as the only choice in the filter list.
        chooser.setAcceptAllFileFilterUsed(false);

        // Sugere a pasta configurada como diretório inicial
        try {
            // Used only to pick the chooser's starting folder; if the config cannot be read, the
            // chooser keeps its default folder.
            AppConfig config = configManager.loadConfig();
            chooser.setCurrentDirectory(Paths.get(config.getBackupDir()).toFile());
        } catch (IOException ignored) { /* sem config, diretório padrão */ }

        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            Path chosen = chooser.getSelectedFile().toPath();
            // Set directly as well as through the selection listener, so the path is recorded even
            // if selecting the row fires no listener event because that row was already selected.
            selectedBackupPath = chosen;
            // Verificar se já está na tabela; se não, adiciona
            boolean found = false;
            // Compares the stored Path values with equals, so a file already in the list is
            // selected rather than added a second time.
            for (int i = 0; i < tableModel.getRowCount(); i++) {
                Path p = (Path) tableModel.getValueAt(i, COL_PATH);
                if (p.equals(chosen)) {
                    backupTable.setRowSelectionInterval(i, i);
                    found = true;
                    break;
                }
            }
            if (!found) {
                // External rows show placeholders for date and size but still carry the Path in
                // the hidden fourth column, like rows from the backup folder.
                tableModel.addRow(new Object[]{
                        chosen.getFileName().toString(),
                        "(externo)",
                        "–",
                        chosen
                });
                // Selecting the new last row fires the selection listener, which stores the same
                // path again and updates the status.
                int last = tableModel.getRowCount() - 1;
                backupTable.setRowSelectionInterval(last, last);
            }
            setStatus("Backup selecionado: " + chosen.getFileName(), false);
        }
    }

    /** Inicia o processo de restauração numa thread separada */
    private void startRestore() {
        // All checks run on the event thread in this order: backup chosen, name present, name
        // valid, config readable. A failure stops before any button is disabled or the worker
        // starts.
        if (selectedBackupPath == null) {
            JOptionPane.showMessageDialog(this,
                    "Selecione um backup da lista ou clique em \"Buscar backup em outro local\".",
                    "Selecione um backup",
                    JOptionPane.WARNING_MESSAGE);
            return;
        }

        String targetDb = txtTargetDb.getText().trim();
        if (targetDb.isEmpty()) {
            JOptionPane.showMessageDialog(this,
                    "Informe o nome do banco de dados de destino.",
                    "Nome do banco obrigatorio",
                    JOptionPane.WARNING_MESSAGE);
            txtTargetDb.requestFocus();
            return;
        }

        // Validar nome do banco (sem espaços, início com letra ou underscore)
        if (!targetDb.matches("[a-zA-Z_][a-zA-Z0-9_]*")) {
            JOptionPane.showMessageDialog(this,
                    "Nome de banco invalido. Use apenas letras, numeros e underscore,\n" +
                    "e comece com letra ou underscore.",
                    "Nome invalido",
                    JOptionPane.ERROR_MESSAGE);
            txtTargetDb.requestFocus();
            return;
        }

        AppConfig config;
        try {
            // Loaded here on the event thread so a missing config is reported before the worker
            // starts; the lambda captures it as an effectively final local.
            config = configManager.loadConfig();
        } catch (IOException e) {
            setStatus("Configuracao nao encontrada. Configure o app primeiro.", true);
            return;
        }

        // Disabling both buttons keeps a second restore from starting and keeps the table from
        // being reloaded while the worker runs; every exit path re-enables them through
        // resetButtons.
        btnRestore.setEnabled(false);
        btnRefresh.setEnabled(false);
        progressBar.setValue(0);
        progressBar.setVisible(true);

        // A final copy is needed for the lambda, and it also pins the file, because
        // selectedBackupPath can still change on the event thread while the worker runs.
        final Path backupToRestore = selectedBackupPath;

        // Every RestoreService call below runs on this worker so the dialog stays responsive. Each
        // UI change is posted to the event thread, and any exception from the checks, the prompt
        // or doRestore ends in the catch at the bottom.
        new Thread(() -> {
            try {
                RestoreService service = new RestoreService(config);

                // Progress goes 5% for the existence check, 10% in doRestore before the database
                // is created, then whatever percentages restoreBackup reports, and finally 100%.
                updateProgress("Verificando banco de dados…", 5);

                // Verificar se banco já existe
                boolean exists = service.databaseExists(targetDb);

                if (exists) {
                    // Pedir outro nome ao usuário (em EDT sincronizado)
                    final boolean[] shouldContinue = {false};
                    final String[] newDbName = {targetDb};

                    // invokeAndWait blocks the worker until the user answers the prompt, so
                    // nothing reaches the database in the meantime. Its checked exceptions fall
                    // through to the general catch.
                    SwingUtilities.invokeAndWait(() -> {
                        String msg = "O banco de dados \"" + targetDb + "\" ja existe!\n\n" +
                                     "Por seguranca, informe um nome DIFERENTE para restaurar o backup:";
                        // showInputDialog returns null on cancel. Both cancelling and typing a
                        // name that fails the pattern leave shouldContinue false, and the restore
                        // is then cancelled.
                        String input = JOptionPane.showInputDialog(
                                RestoreDialog.this,
                                msg,
                                "Banco ja existente",
                                JOptionPane.WARNING_MESSAGE);
                        // O novo nome segue a mesma regra de validação do nome original
                        if (input != null && input.trim().matches("[a-zA-Z_][a-zA-Z0-9_]*")) {
                            newDbName[0] = input.trim();
                            shouldContinue[0] = true;
                        }
                    });

                    // The cancel path runs resetButtons so the dialog can be used again.
                    if (!shouldContinue[0]) {
                        SwingUtilities.invokeLater(() -> {
                            resetButtons();
                            setStatus("Restauracao cancelada.", false);
                        });
                        return;
                    }

                    // Verificar novamente o novo nome
                    if (service.databaseExists(newDbName[0])) {
                        // Only one retry is offered: if the second name also exists, the run stops
                        // here with an error and the user must start the restore again.
                        SwingUtilities.invokeLater(() -> {
                            JOptionPane.showMessageDialog(RestoreDialog.this,
                                    "O banco \"" + newDbName[0] + "\" tambem ja existe.\n" +
                                    "Por favor, informe um nome de banco novo que ainda nao exista.",
                                    "Banco ja existente",
                                    JOptionPane.ERROR_MESSAGE);
                            resetButtons();
                            setStatus("Restauracao cancelada: banco ja existe.", true);
                        });
                        return;
                    }

                    // Atualizar campo e continuar com novo nome
                    final String chosen = newDbName[0];
                    // The field update is only for display; doRestore receives the name directly,
                    // so it does not depend on when this runnable runs.
                    SwingUtilities.invokeLater(() -> txtTargetDb.setText(chosen));
                    doRestore(service, backupToRestore, chosen);
                } else {
                    // Criar banco novo
                    doRestore(service, backupToRestore, targetDb);
                }

            } catch (Exception ex) {
                // Any failure, including one thrown inside doRestore after the database was
                // created, lands here; the event thread re-enables the buttons and shows the
                // exception message in both the status and a dialog.
                log.error("Erro durante restauracao", ex);
                SwingUtilities.invokeLater(() -> {
                    resetButtons();
                    setStatus("Erro: " + ex.getMessage(), true);
                    JOptionPane.showMessageDialog(RestoreDialog.this,
                            "Erro ao restaurar o backup:\n\n" + ex.getMessage(),
                            "Erro na Restauracao",
                            JOptionPane.ERROR_MESSAGE);
                });
            }
        }, "restore-thread").start();
    }

    /**
     * Runs on the worker thread. It creates the target database, then restores into it while
     * forwarding each (message, percent) callback to the event thread with invokeLater. Success is
     * reported only after restoreBackup returns, and any exception propagates to the caller's
     * catch without the final success block running.
     */
    private void doRestore(RestoreService service, Path backupFile, String targetDb)
            throws IOException, InterruptedException {

        updateProgress("Criando banco de dados \"" + targetDb + "\"…", 10);
        service.createDatabase(targetDb);

        // The callback may run on any thread RestoreService uses, so every progress update is
        // posted with invokeLater rather than touching Swing directly.
        service.restoreBackup(backupFile, targetDb, (msg, pct) ->
            SwingUtilities.invokeLater(() -> {
                progressBar.setValue(pct);
                progressBar.setString(pct + "%");
                setStatus(msg, false);
            })
        );

        SwingUtilities.invokeLater(() -> {
            resetButtons();
            progressBar.setValue(100);
            progressBar.setString("100%");
            setStatus("Restauracao concluida com sucesso no banco \"" + targetDb + "\"!", false);
            // Must come after setStatus, which always resets the colour to muted or danger;
            // reversing the two lines would lose the success colour.
            lblStatus.setForeground(CLR_SUCCESS);
            JOptionPane.showMessageDialog(RestoreDialog.this,
                    "Backup restaurado com sucesso!\n\n" +
                    "Banco de dados: " + targetDb,
                    "Restauracao Concluida",
                    JOptionPane.INFORMATION_MESSAGE);
        });
    }

    /**
     * Callable from any thread; the update is posted to the event thread. For example,
     * updateProgress("...", 5) shows 5 on the bar and "5%" as its text.
     */
    private void updateProgress(String msg, int pct) {
        SwingUtilities.invokeLater(() -> {
            progressBar.setValue(pct);
            progressBar.setString(pct + "%");
            setStatus(msg, false);
        });
    }

    /**
     * Re-enables only the two buttons disabled in startRestore; the progress bar keeps its last
     * value and stays visible.
     */
    private void resetButtons() {
        btnRestore.setEnabled(true);
        btnRefresh.setEnabled(true);
    }

    /**
     * Swing calls, so callers must already be on the event thread; worker code reaches this only
     * through invokeLater or invokeAndWait.
     */
    private void setStatus(String message, boolean isError) {
        lblStatus.setText(message);
        lblStatus.setForeground(isError ? CLR_DANGER : CLR_TEXT_MUTED);
    }

    // ════════════════════════════════════════════════════════
    // Botões estilizados
    // ════════════════════════════════════════════════════════

    private JButton createPrimaryButton(String text, Color accent) {
        // Picks the fill from the button model: darker while pressed, brighter on rollover,
        // otherwise the given accent. It then draws an 8-pixel rounded rectangle and lets super
        // paint the text on top. With setContentAreaFilled(false), the look and feel paints no
        // background of its own.
        JButton btn = new JButton(text) {
            @Override
            protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                        RenderingHints.VALUE_ANTIALIAS_ON);
                Color bg = getModel().isPressed() ? accent.darker()
                        : getModel().isRollover() ? accent.brighter() : accent;
                g2.setColor(bg);
                g2.fill(new RoundRectangle2D.Float(0, 0, getWidth(), getHeight(), 8, 8));
                g2.dispose();
                super.paintComponent(g);
            }
        };
        btn.setFont(FONT_BOLD);
        btn.setForeground(Color.WHITE);
        btn.setOpaque(false);
        btn.setContentAreaFilled(false);
        btn.setBorderPainted(false);
        btn.setFocusPainted(false);
        btn.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        btn.setBorder(new EmptyBorder(8, 18, 8, 18));
        return btn;
    }

    private JButton createSecondaryButton(String text) {
        // Uses a hover fill or the card colour, then a 1-pixel outline inset by half a pixel and
        // shrunk by one. This keeps the stroke centred on pixel rows inside the component bounds.
        JButton btn = new JButton(text) {
            @Override
            protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                        RenderingHints.VALUE_ANTIALIAS_ON);
                Color bg = getModel().isRollover() ? new Color(0x3A3A55) : CLR_CARD;
                g2.setColor(bg);
                g2.fill(new RoundRectangle2D.Float(0, 0, getWidth(), getHeight(), 6, 6));
                g2.setColor(CLR_BORDER);
                g2.setStroke(new BasicStroke(1f));
                g2.draw(new RoundRectangle2D.Float(0.5f, 0.5f, getWidth() - 1, getHeight() - 1, 6, 6));
                g2.dispose();
                super.paintComponent(g);
            }
        };
        btn.setFont(FONT_LABEL);
        btn.setForeground(CLR_TEXT);
        btn.setOpaque(false);
        btn.setContentAreaFilled(false);
        btn.setBorderPainted(false);
        btn.setFocusPainted(false);
        btn.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        btn.setBorder(new EmptyBorder(6, 14, 6, 14));
        return btn;
    }

    private JButton createGhostButton(String text) {
        // Paints a rounded fill only while the mouse is over the button; otherwise the button
        // stays transparent and only its text is drawn.
        JButton btn = new JButton(text) {
            @Override
            protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                        RenderingHints.VALUE_ANTIALIAS_ON);
                if (getModel().isRollover()) {
                    g2.setColor(new Color(0x3A3A55));
                    g2.fill(new RoundRectangle2D.Float(0, 0, getWidth(), getHeight(), 8, 8));
                }
                g2.dispose();
                super.paintComponent(g);
            }
        };
        btn.setFont(FONT_LABEL);
        btn.setForeground(CLR_TEXT_MUTED);
        btn.setOpaque(false);
        btn.setContentAreaFilled(false);
        btn.setBorderPainted(false);
        btn.setFocusPainted(false);
        btn.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        btn.setBorder(new EmptyBorder(8, 14, 8, 14));
        return btn;
    }
}
