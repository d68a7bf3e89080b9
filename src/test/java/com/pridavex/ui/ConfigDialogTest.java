/*
 * Builds the Configurar dialog on the event thread, fills its fields by position and presses
 * Salvar, then checks the file through ConfigManager. A non-numeric port must bring up an error
 * message and leave no file.
 */
package com.pridavex.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pridavex.TestSupport;
import com.pridavex.config.AppConfig;
import com.pridavex.config.ConfigManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A janela Configurar, sob um display real (Xvfb). */
class ConfigDialogTest {

    @TempDir
    Path dir;

    @Test
    void savedFormLoadsBackWithSensitiveFieldsEncrypted() throws Exception {
        Path file = dir.resolve("backup.properties");
        ConfigManager configManager = new ConfigManager(file.toString());
        // One-element array so the lambdas can hand the dialog back to the test thread.
        ConfigDialog[] dialog = new ConfigDialog[1];
        SwingUtilities.invokeAndWait(() -> {
            dialog[0] = new ConfigDialog(null, configManager);
            // host, porta, banco, usuário, senha, pasta bin, diretório, quantidade, cron 1, cron 2
            String[] values = {"db.local", "5433", "loja", "dono", "s3nha", "/opt/pg/bin", "/var/bk", "3",
                    "0 0 3 * * ?", "0 0 15 * * ?"};
            // find returns fields in the order addRow added them. JPasswordField is a JTextField,
            // so index 4 is the password and the ten indices match the values above.
            List<JTextField> fields = TestSupport.find(dialog[0].getContentPane(), JTextField.class);
            for (int i = 0; i < values.length; i++) {
                fields.get(i).setText(values[i]);
            }
            TestSupport.find(dialog[0].getContentPane(), JCheckBox.class).get(0).setSelected(false);
            // doClick runs save synchronously on the event thread; valid numbers mean no message
            // box opens to block it.
            TestSupport.button(dialog[0], "Salvar").doClick();
        });

        AppConfig loaded = configManager.loadConfig();
        assertEquals("db.local", loaded.getDbHost());
        assertEquals(5433, loaded.getDbPort());
        assertEquals("loja", loaded.getDbName());
        assertEquals("dono", loaded.getDbUser());
        assertEquals("s3nha", loaded.getDbPassword());
        assertEquals("/opt/pg/bin", loaded.getPostgresBinDir());
        assertEquals("/var/bk", loaded.getBackupDir());
        assertEquals(3, loaded.getBackupKeepCount());
        assertFalse(loaded.isSchedulerEnabled());
        assertEquals("0 0 3 * * ?", loaded.getSchedulerCron1());
        assertEquals("0 0 15 * * ?", loaded.getSchedulerCron2());
        String text = Files.readString(file);
        // db.name must be stored encrypted, and neither the password nor the user may appear in
        // clear text.
        assertTrue(text.contains("db.name=ENC(") && !text.contains("s3nha") && !text.contains("dono"), text);
        dialog[0].dispose();
    }

    @Test
    void portThatIsNotANumberSavesNothing() throws Exception {
        Path file = dir.resolve("backup.properties");
        ConfigDialog[] dialog = new ConfigDialog[1];
        SwingUtilities.invokeAndWait(() -> {
            dialog[0] = new ConfigDialog(null, new ConfigManager(file.toString()));
            // Index 1 is the port field.
            TestSupport.find(dialog[0].getContentPane(), JTextField.class).get(1).setText("cinco");
        });
        // invokeLater rather than invokeAndWait, because the error box is modal and blocks the
        // event-thread call until answered. The test thread must stay free to find and answer it.
        SwingUtilities.invokeLater(() -> TestSupport.button(dialog[0], "Salvar").doClick());

        JOptionPane pane = TestSupport.awaitOptionPane(10_000);
        assertTrue(String.valueOf(pane.getMessage()).contains("números inteiros"));
        TestSupport.answer(pane, null);
        // save returns after the error and before saveConfig, so no file is written.
        assertFalse(Files.exists(file));
        dialog[0].dispose();
    }
}
