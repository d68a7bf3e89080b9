/*
 * Exercises RestoreService against the real server. A backup made by BackupService is restored
 * into a new database, and listBackups filters and orders zips. Invalid names are refused before
 * any PostgreSQL program starts, a zip without .sql is rejected, and createdb on an existing name
 * fails with an IOException.
 */
package com.pridavex.backup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pridavex.TestSupport;
import com.pridavex.config.AppConfig;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RestoreServiceTest {

    @TempDir
    Path dir;

    @Test
    void restoresABackupIntoANewDatabase() throws Exception {
        String source = TestSupport.createDatabaseWithRows();
        // The target name is generated but not created, so databaseExists must first report false.
        // Dropping both in finally uses IF EXISTS, so it also works if creation never happened.
        String target = TestSupport.newDatabaseName();
        try {
            AppConfig config = TestSupport.config(source, dir);
            Path zip = new BackupService(config).executeBackup();

            RestoreService service = new RestoreService(config);
            assertFalse(service.databaseExists(target));
            service.createDatabase(target);
            service.restoreBackup(zip, target, null);

            assertTrue(service.databaseExists(target));
            // psql runs with -tA, so rows come back unaligned, with columns joined by | and rows
            // by newlines.
            assertEquals("1|caneta\n2|lapis", TestSupport.psql(target, "SELECT * FROM produto ORDER BY id"));
        } finally {
            TestSupport.dropDatabase(source);
            TestSupport.dropDatabase(target);
        }
    }

    @Test
    void listsOnlyZipsNewestNameFirst() throws Exception {
        // The files are written out of order. The .sql has the newest name yet must be left out,
        // as must the text file.
        for (String name : new String[]{"loja_2026-01-01_02-00.zip", "loja_2026-03-01_02-00.zip",
                "loja_2026-02-01_02-00.zip", "loja_2026-04-01_02-00.sql", "notas.txt"}) {
            Files.writeString(dir.resolve(name), name);
        }
        RestoreService service = new RestoreService(TestSupport.config("loja", dir));
        assertEquals(java.util.List.of("loja_2026-03-01_02-00.zip", "loja_2026-02-01_02-00.zip",
                        "loja_2026-01-01_02-00.zip"),
                service.listBackups(dir).stream().map(RestoreService.BackupEntry::getDisplayName).toList());
        // A missing folder yields an empty list, not an exception.
        assertTrue(service.listBackups(dir.resolve("nao-existe")).isEmpty());
    }

    @Test
    void invalidDatabaseNameIsRefusedBeforeAnyProgramRuns() {
        AppConfig config = TestSupport.config("loja", dir);
        // With the bin folder pointing nowhere, any started program would fail with a different
        // message, so the name error proves validation comes first. The three names are one with
        // quotes and SQL, one starting with a digit, and an empty one.
        config.setPostgresBinDir(dir.resolve("sem-programas").toString());
        RestoreService service = new RestoreService(config);
        for (String bad : new String[]{"x'; DROP DATABASE postgres; --", "1loja", ""}) {
            IOException e = assertThrows(IOException.class, () -> service.databaseExists(bad));
            assertTrue(e.getMessage().startsWith("Nome de banco invalido"), e.getMessage());
            e = assertThrows(IOException.class, () -> service.createDatabase(bad));
            assertTrue(e.getMessage().startsWith("Nome de banco invalido"), e.getMessage());
        }
    }

    @Test
    void zipWithoutSqlIsRefused() throws Exception {
        Path zip = dir.resolve("loja_2026-01-01_02-00.zip");
        try (ZipOutputStream zos = new ZipOutputStream(Files.newOutputStream(zip))) {
            zos.putNextEntry(new ZipEntry("leia-me.txt"));
            zos.write("sem sql".getBytes());
        }
        IOException e = assertThrows(IOException.class,
                () -> new RestoreService(TestSupport.config("loja", dir)).restoreBackup(zip, "postgres", null));
        assertTrue(e.getMessage().contains("Nenhum arquivo .sql"), e.getMessage());
    }

    @Test
    void createdbOfAnExistingNameFails() {
        IOException e = assertThrows(IOException.class,
                () -> new RestoreService(TestSupport.config("loja", dir)).createDatabase("postgres"));
        assertTrue(e.getMessage().startsWith("createdb falhou"), e.getMessage());
    }
}
