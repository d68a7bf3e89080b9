/*
 * Runs BackupApplication.main as the command line would, using a temporary folder and the
 * PostgreSQL server given by TestSupport. The tests check three things. A value printed by
 * --encrypt is accepted by ConfigManager as db.password. --backup with --config leaves exactly one
 * zip holding one .sql with the table rows. A failing pg_dump comes out of main as an IOException
 * without deleting older zips.
 */
package com.pridavex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pridavex.config.AppConfig;
import com.pridavex.config.ConfigManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Os modos de linha de comando, pelo próprio {@code main}. */
class BackupApplicationTest {

    @TempDir
    Path dir;

    @Test
    void encryptPrintsValueThatTheSettingsFileReadsBack() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Standard output is captured as UTF-8 and restored in finally, so later tests print
        // normally even if main throws.
        System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        try {
            // The unknown argument prints the usage; parsing goes on to --encrypt.
            BackupApplication.main(new String[]{"--desconhecido", "--encrypt", "segredo"});
        } finally {
            System.setOut(out);
        }
        String printed = buffer.toString(StandardCharsets.UTF_8);
        assertTrue(printed.contains("Uso: java -jar backup-postgres.jar"), printed);
        // Takes the first ENC(...) token, meaning the literal prefix and everything up to the
        // first closing parenthesis, and uses it unchanged as the property value.
        Matcher enc = Pattern.compile("ENC\\([^)]+\\)").matcher(printed);
        assertTrue(enc.find(), printed);

        Path file = dir.resolve("backup.properties");
        // Only the keys the loader requires are written. Reading the password back proves
        // --encrypt and loadConfig use the same master password.
        Files.writeString(file, "db.host=localhost\ndb.name=loja\ndb.user=postgres\n"
                + "db.password=" + enc.group() + "\npostgres.bin.dir=/bin\nbackup.dir=/tmp\n");
        assertEquals("segredo", new ConfigManager(file.toString()).loadConfig().getDbPassword());
    }

    @Test
    void backupModeZipsOneSqlWithTheTableRows() throws Exception {
        // A fresh, uniquely named database; finally drops it even when an assertion fails.
        String db = TestSupport.createDatabaseWithRows();
        try {
            Path backups = dir.resolve("backups");
            Path file = dir.resolve("backup.properties");
            new ConfigManager(file.toString()).saveConfig(TestSupport.config(db, backups));

            BackupApplication.main(new String[]{"--backup", "--config", file.toString()});

            List<Path> files = list(backups);
            assertEquals(1, files.size(), files.toString());
            Path zip = files.get(0);
            // Expected name: the database name, an underscore, a date as four, two and two digits,
            // an underscore, hours and minutes, then .zip.
            assertTrue(zip.getFileName().toString().matches(db + "_\\d{4}-\\d{2}-\\d{2}_\\d{2}-\\d{2}\\.zip"), zip.toString());
            try (ZipInputStream zis = new ZipInputStream(Files.newInputStream(zip))) {
                ZipEntry entry = zis.getNextEntry();
                assertTrue(entry.getName().endsWith(".sql"));
                String sql = new String(zis.readAllBytes(), StandardCharsets.UTF_8);
                assertTrue(sql.contains("caneta") && sql.contains("lapis"), sql);
                // No second entry, so the archive holds only the dump.
                assertNull(zis.getNextEntry());
            }
        } finally {
            TestSupport.dropDatabase(db);
        }
    }

    @Test
    void failedBackupRaisesAndLeavesOldBackups() throws Exception {
        Path backups = Files.createDirectories(dir.resolve("backups"));
        AppConfig config = TestSupport.config("postgres", backups);
        // The wrong password makes pg_dump fail. Keep count 1 would delete two of the three old
        // zips if rotation ran after the failure.
        config.setDbPassword("senha-errada");
        config.setBackupKeepCount(1);
        for (String day : new String[]{"01", "02", "03"}) {
            Files.writeString(backups.resolve("postgres_2026-01-" + day + "_02-00.zip"), "antigo");
        }
        Path file = dir.resolve("backup.properties");
        new ConfigManager(file.toString()).saveConfig(config);

        IOException e = assertThrows(IOException.class,
                () -> BackupApplication.main(new String[]{"--backup", "--config", file.toString()}));
        assertTrue(e.getMessage().contains("pg_dump falhou"), e.getMessage());
        List<Path> left = list(backups);
        // Only .zip files are counted, so other files left in the folder do not affect the check;
        // 3 shows nothing was removed.
        assertEquals(3, left.stream().filter(p -> p.toString().endsWith(".zip")).count(), left.toString());
    }

    private static List<Path> list(Path dir) throws IOException {
        try (Stream<Path> s = Files.list(dir)) {
            return s.sorted().toList();
        }
    }
}
