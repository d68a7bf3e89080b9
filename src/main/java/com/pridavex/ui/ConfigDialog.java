/*
 * Modal Swing form that edits the backup settings and writes them through ConfigManager. The
 * constructor lays out the title, a two-column GridBag form and the button row, then loadValues
 * replaces the preset field texts with the saved settings when loading succeeds. Salvar parses the
 * two numeric fields first, builds a fresh AppConfig from every field and hides the dialog only
 * after saveConfig returns. Cancelar hides it without writing. Field texts are read from the file
 * only in the constructor, so a reused instance shows them as last left.
 */
package com.pridavex.ui;

import com.pridavex.config.AppConfig;
import com.pridavex.config.ConfigManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Janela de configuração da aplicação.
 *
 * Edita as mesmas configurações do assistente {@code --setup} e as salva pelo
 * {@link ConfigManager}, que criptografa os campos sensíveis.
 */
public class ConfigDialog extends JDialog {

    private static final Logger log = LoggerFactory.getLogger(ConfigDialog.class);

    // ── Cores ──────────────────────────────────────────────────
    private static final Color CLR_BG             = new Color(0x1E1E2E);
    /**
     * Only the Save button uses the accent. CLR_TEXT colours every row label and field, and
     * CLR_INPUT_BG colours only the text-field rows.
     */
    private static final Color CLR_ACCENT         = new Color(0x7C6AF7);
    private static final Color CLR_TEXT           = new Color(0xE2E2F0);
    private static final Color CLR_INPUT_BG       = new Color(0x1A1A2C);

    // ── Fontes ─────────────────────────────────────────────────
    private static final Font FONT_TITLE  = new Font("Segoe UI", Font.BOLD,  18);
    private static final Font FONT_LABEL  = new Font("Segoe UI", Font.PLAIN, 13);
    private static final Font FONT_BOLD   = new Font("Segoe UI", Font.BOLD,  13);

    // ── Dependências ───────────────────────────────────────────
    private final ConfigManager configManager;
    /**
     * addRow derives each row index from this panel's component count, so components must reach it
     * only through addRow, two at a time.
     */
    private final JPanel        form = new JPanel(new GridBagLayout());

    // ── Campos ─────────────────────────────────────────────────
    private final JTextField     txtHost      = new JTextField("localhost", 28);
    private final JTextField     txtPort      = new JTextField("5432");
    private final JTextField     txtDbName    = new JTextField();
    private final JTextField     txtUser      = new JTextField("postgres");
    private final JPasswordField txtPassword  = new JPasswordField();
    private final JTextField     txtBinDir    = new JTextField("C:\\Program Files\\PostgreSQL\\9.4\\bin");
    private final JTextField     txtBackupDir = new JTextField("C:\\backups\\postgres");
    private final JTextField     txtKeepCount = new JTextField("7");
    /**
     * Checked by default, so a form opened without a settings file saves the scheduler as enabled.
     */
    private final JCheckBox      chkScheduler = new JCheckBox("Ativar agendador automático", true);
    private final JTextField     txtCron1     = new JTextField("0 0 2 * * ?");
    private final JTextField     txtCron2     = new JTextField("0 0 14 * * ?");

    public ConfigDialog(Frame owner, ConfigManager configManager) {
        // Modal, so TrayApplication's setVisible(true) blocks until the dialog closes.
        super(owner, "Configurar Backup PostgreSQL", true);
        this.configManager = configManager;
        buildUI();
        loadValues();
        // Created once and reused: closing only hides it.
        setDefaultCloseOperation(HIDE_ON_CLOSE);
        pack();
        // pack must follow buildUI so the preferred sizes include the form, and centring needs
        // that size, hence this order.
        setLocationRelativeTo(null);
    }

    // ════════════════════════════════════════════════════════
    // Construção da UI
    // ════════════════════════════════════════════════════════

    private void buildUI() {
        // Vertical gap of 12 between title, form and buttons; the border leaves 16 above, 20 at
        // each side and 12 below.
        JPanel root = new JPanel(new BorderLayout(0, 12));
        root.setBackground(CLR_BG);
        root.setBorder(new EmptyBorder(16, 20, 12, 20));

        JLabel title = new JLabel("Configuração do Backup");
        title.setFont(FONT_TITLE);
        title.setForeground(Color.WHITE);
        root.add(title, BorderLayout.NORTH);

        form.setOpaque(false);
        addRow("Host do banco de dados:", txtHost);
        addRow("Porta do banco de dados:", txtPort);
        addRow("Nome do banco de dados:", txtDbName);
        addRow("Usuário do banco de dados:", txtUser);
        addRow("Senha do banco de dados:", txtPassword);
        addRow("Pasta bin do PostgreSQL:", txtBinDir);
        addRow("Diretório de backup:", txtBackupDir);
        addRow("Número de backups a manter:", txtKeepCount);
        // The empty label keeps two components per row, which the gridy computation in addRow
        // depends on.
        addRow("", chkScheduler);
        addRow("Cron do Horário 1:", txtCron1);
        addRow("Cron do Horário 2:", txtCron2);
        root.add(form, BorderLayout.CENTER);

        JPanel btnPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        btnPanel.setOpaque(false);

        JButton btnCancel = new JButton("Cancelar");
        btnCancel.setFont(FONT_LABEL);
        // Hiding ends the caller's modal wait without saving anything.
        btnCancel.addActionListener(e -> setVisible(false));

        JButton btnSave = new JButton("Salvar");
        btnSave.setFont(FONT_BOLD);
        btnSave.setBackground(CLR_ACCENT);
        btnSave.setForeground(Color.WHITE);
        btnSave.addActionListener(e -> save());

        btnPanel.add(btnCancel);
        btnPanel.add(btnSave);
        root.add(btnPanel, BorderLayout.SOUTH);

        setContentPane(root);
    }

    /** Adiciona uma linha rótulo + campo ao formulário. */
    private void addRow(String label, JComponent field) {
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(4, 4, 4, 8);
        gbc.anchor = GridBagConstraints.WEST;
        // Each earlier row added exactly one label and one field, so half the count is the next
        // row. On the third call the panel holds 4 components, giving gridy 2. The count is read
        // before this call adds anything.
        gbc.gridy = form.getComponentCount() / 2;

        JLabel lbl = new JLabel(label);
        lbl.setFont(FONT_BOLD);
        lbl.setForeground(CLR_TEXT);
        form.add(lbl, gbc);

        field.setFont(FONT_LABEL);
        field.setForeground(CLR_TEXT);
        // JPasswordField extends JTextField, so the password row gets the input background too,
        // while the check box keeps its own.
        if (field instanceof JTextField) field.setBackground(CLR_INPUT_BG);
        // The same constraints are reused for the field, keeping insets, anchor and row. Fill and
        // weightx 1.0 give the field column all extra width.
        gbc.gridx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        form.add(field, gbc);
    }

    // ════════════════════════════════════════════════════════
    // Lógica
    // ════════════════════════════════════════════════════════

    /** Preenche o formulário com o arquivo de configuração, se existir; senão ficam os padrões. */
    private void loadValues() {
        AppConfig config;
        // Any exception, such as a missing file, a missing required key or a value that does not
        // decrypt, leaves every field at its default. Returning before the first setText means the
        // form is never partly filled.
        try {
            config = configManager.loadConfig();
        } catch (Exception e) {
            log.info("Configuração não carregada; usando valores padrão: {}", e.getMessage());
            return;
        }
        txtHost.setText(config.getDbHost());
        txtPort.setText(String.valueOf(config.getDbPort()));
        txtDbName.setText(config.getDbName());
        txtUser.setText(config.getDbUser());
        txtPassword.setText(config.getDbPassword());
        txtBinDir.setText(config.getPostgresBinDir());
        txtBackupDir.setText(config.getBackupDir());
        txtKeepCount.setText(String.valueOf(config.getBackupKeepCount()));
        chkScheduler.setSelected(config.isSchedulerEnabled());
        txtCron1.setText(config.getSchedulerCron1());
        txtCron2.setText(config.getSchedulerCron2());
    }

    /** Monta o {@link AppConfig} do formulário e o salva; campos numéricos inválidos nada salvam. */
    private void save() {
        AppConfig config = new AppConfig();
        try {
            // Both numbers are parsed before anything else, so bad input stops the save before any
            // field is copied. trim accepts surrounding spaces, so " 5433 " gives 5433, while
            // "cinco" or "5 433" throws.
            config.setDbPort(Integer.parseInt(txtPort.getText().trim()));
            config.setBackupKeepCount(Integer.parseInt(txtKeepCount.getText().trim()));
        } catch (NumberFormatException e) {
            // The message box is modal on this dialog; after OK the return leaves the dialog open
            // with the typed values.
            JOptionPane.showMessageDialog(this,
                    "Porta e número de backups a manter devem ser números inteiros.",
                    "Valor inválido",
                    JOptionPane.ERROR_MESSAGE);
            return;
        }
        config.setDbHost(txtHost.getText().trim());
        config.setDbName(txtDbName.getText().trim());
        config.setDbUser(txtUser.getText().trim());
        // The password is copied without trimming, so leading or trailing spaces are kept, unlike
        // in every other text field.
        config.setDbPassword(new String(txtPassword.getPassword()));
        config.setPostgresBinDir(txtBinDir.getText().trim());
        config.setBackupDir(txtBackupDir.getText().trim());
        config.setSchedulerEnabled(chkScheduler.isSelected());
        config.setSchedulerCron1(txtCron1.getText().trim());
        config.setSchedulerCron2(txtCron2.getText().trim());

        try {
            // setVisible(false) runs only if saveConfig returns; on IOException the dialog stays
            // open with the form intact for another try. Other exception types are not caught
            // here.
            configManager.saveConfig(config);
            setVisible(false);
        } catch (IOException e) {
            log.error("Erro ao salvar configuração", e);
            JOptionPane.showMessageDialog(this,
                    "Erro ao salvar a configuração:\n\n" + e.getMessage(),
                    "Erro",
                    JOptionPane.ERROR_MESSAGE);
        }
    }
}
