/*
 * Covers the load and save contract. A saved file loads back equal, with db.name, db.user and
 * db.password stored only encrypted. A missing file points to --setup, and a missing required key
 * is refused by name. Absent optional keys take defaults, and values written under another master
 * password do not decrypt.
 */
package com.pridavex.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pridavex.TestSupport;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.jasypt.exceptions.EncryptionOperationNotPossibleException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** O arquivo de configuração que o --setup e a janela Configurar gravam e todos os modos leem. */
class ConfigManagerTest {

    /**
     * The six keys the loader requires, with port, keep count and scheduler keys left out.
     */
    private static final String REQUIRED = "db.host=localhost\ndb.name=loja\ndb.user=postgres\n"
            + "db.password=s3nha\npostgres.bin.dir=/usr/bin\nbackup.dir=/tmp/b\n";

    @TempDir
    Path dir;

    @Test
    void savedSettingsLoadBackWithSensitiveFieldsEncrypted() throws Exception {
        // The sub folder does not exist yet, so saving has to create it.
        Path file = dir.resolve("sub/backup.properties");
        AppConfig config = TestSupport.config("loja_secreta", dir);
        config.setDbUser("usuario_secreto");
        config.setDbPassword("senha_secreta");
        config.setBackupKeepCount(3);

        new ConfigManager(file.toString()).saveConfig(config);

        String text = Files.readString(file);
        for (String secret : new String[]{"loja_secreta", "usuario_secreto", "senha_secreta"}) {
            assertFalse(text.contains(secret), text);
        }
        assertTrue(text.contains("db.password=ENC("), text);
        // The whole object is compared, so every field, not only the encrypted ones, must survive
        // the round trip.
        assertEquals(config, new ConfigManager(file.toString()).loadConfig());
    }

    @Test
    void missingFileNamesSetup() {
        IOException e = assertThrows(IOException.class,
                () -> new ConfigManager(dir.resolve("nada.properties").toString()).loadConfig());
        assertTrue(e.getMessage().contains("--setup"), e.getMessage());
    }

    @Test
    void missingRequiredKeyIsRefused() throws Exception {
        // Dropping the backup.dir line; the error must name that key.
        Path file = Files.writeString(dir.resolve("a.properties"), REQUIRED.replace("backup.dir=/tmp/b\n", ""));
        IllegalStateException e = assertThrows(IllegalStateException.class,
                () -> new ConfigManager(file.toString()).loadConfig());
        assertTrue(e.getMessage().contains("backup.dir"), e.getMessage());
    }

    @Test
    void optionalKeysTakeTheirDefaults() throws Exception {
        Path file = Files.writeString(dir.resolve("a.properties"), REQUIRED);
        AppConfig config = new ConfigManager(file.toString()).loadConfig();
        assertEquals(5432, config.getDbPort());
        assertEquals(7, config.getBackupKeepCount());
        // Without a scheduler key the scheduler reads as disabled.
        assertFalse(config.isSchedulerEnabled());
        assertEquals("0 0 2 * * ?", config.getSchedulerCron1());
        assertEquals("0 0 14 * * ?", config.getSchedulerCron2());
    }

    @Test
    void valueWrittenUnderAnotherMasterPasswordDoesNotDecrypt() throws Exception {
        Path file = dir.resolve("a.properties");
        // The system property changes the master password only while saving. Clearing it in
        // finally makes the load below, and later tests, use the default.
        System.setProperty("backup.master.password", "outra-senha-mestra");
        try {
            new ConfigManager(file.toString()).saveConfig(TestSupport.config("loja", dir));
        } finally {
            System.clearProperty("backup.master.password");
        }
        // Decryption with the default master password fails with the library's exception rather
        // than returning a wrong value.
        assertThrows(EncryptionOperationNotPossibleException.class,
                () -> new ConfigManager(file.toString()).loadConfig());
    }
}
