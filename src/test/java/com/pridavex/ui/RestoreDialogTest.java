/*
 * Tests the restore dialog end to end on a display against the test database: a populated source
 * database is backed up into the temp folder and the config is saved where the dialog reads it.
 * The first backup row is selected and the source's own name is typed as the target. The test then
 * expects a prompt for another name, answers with a fresh name, and checks the success message and
 * the restored rows. Both databases are dropped in the finally block, whatever the outcome.
 */
package com.pridavex.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pridavex.TestSupport;
import com.pridavex.backup.BackupService;
import com.pridavex.config.AppConfig;
import com.pridavex.config.ConfigManager;

import java.nio.file.Path;

import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A janela Restaurar Backup, sob um display real (Xvfb), contra o PostgreSQL de teste. */
class RestoreDialogTest {

    @Test
    void existingTargetAsksAnotherNameThatIsCreatedAndRestored(@TempDir Path dir) throws Exception {
        String source = TestSupport.createDatabaseWithRows();
        String copy = TestSupport.newDatabaseName();
        try {
            AppConfig config = TestSupport.config(source, dir);
            new BackupService(config).executeBackup();
            ConfigManager configManager = new ConfigManager(dir.resolve("backup.properties").toString());
            configManager.saveConfig(config);

            // A one-element array lets the lambda running on the event thread hand the dialog back
            // to the test thread.
            RestoreDialog[] dialog = new RestoreDialog[1];
            // invokeAndWait blocks until the dialog is built and filled, so the click below sees
            // the selected row and typed name.
            SwingUtilities.invokeAndWait(() -> {
                dialog[0] = new RestoreDialog(null, configManager);
                TestSupport.find(dialog[0].getContentPane(), JTable.class).get(0).setRowSelectionInterval(0, 0);
                TestSupport.find(dialog[0].getContentPane(), JTextField.class).get(0).setText(source);
            });
            // invokeLater, not invokeAndWait, because the click opens modal panes that block the
            // event thread until answered, and the test thread must stay free to answer them.
            SwingUtilities.invokeLater(() -> TestSupport.button(dialog[0], "Restaurar Backup").doClick());

            JOptionPane ask = TestSupport.awaitOptionPane(30_000);
            assertTrue(String.valueOf(ask.getMessage()).contains("ja existe"), String.valueOf(ask.getMessage()));
            TestSupport.answer(ask, copy);

            JOptionPane done = TestSupport.awaitOptionPane(30_000);
            String message = String.valueOf(done.getMessage());
            // The message is captured first and the pane answered before asserting.
            TestSupport.answer(done, null);
            assertTrue(message.startsWith("Backup restaurado com sucesso!"), message);
            // Expects both source rows in id order, one per line with fields joined by a bar.
            assertEquals("1|caneta\n2|lapis", TestSupport.psql(copy, "SELECT * FROM produto ORDER BY id"));
            dialog[0].dispose();
        } finally {
            TestSupport.dropDatabase(source);
            TestSupport.dropDatabase(copy);
        }
    }
}
