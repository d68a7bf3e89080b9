/*
 * Checks that rotation keeps only the newest keepCount zips of the configured database, judged by
 * file name. It must leave alone the files of other databases and non-zip files, and must remove
 * nothing for a zero count or a missing folder.
 */
package com.pridavex.backup;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.pridavex.TestSupport;
import com.pridavex.config.AppConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BackupRotationServiceTest {

    /**
     * Three zips of loja, a loja .sql, an unrelated text file and another database's zip. With
     * count 2, only the loja zip with the smallest name goes.
     */
    private static final List<String> FILES = List.of(
            "loja_2026-01-01_02-00.zip", "loja_2026-01-02_02-00.zip", "loja_2026-01-02_14-00.zip",
            "loja_2026-01-01_02-00.sql", "notas.txt", "outro_2025-01-01_02-00.zip");

    @TempDir
    Path dir;

    @Test
    void keepsTheNewestZipsOfTheDatabaseByName() throws Exception {
        rotate(2);
        assertEquals(List.of("loja_2026-01-01_02-00.sql", "loja_2026-01-02_02-00.zip",
                "loja_2026-01-02_14-00.zip", "notas.txt", "outro_2025-01-01_02-00.zip"), names());
    }

    @Test
    void zeroCountOrMissingFolderRemovesNothing() throws Exception {
        rotate(0);
        assertEquals(FILES.stream().sorted().toList(), names());

        AppConfig config = TestSupport.config("loja", dir.resolve("nao-existe"));
        config.setBackupKeepCount(1);
        // Passing means rotate threw nothing for a folder that does not exist.
        new BackupRotationService(config).rotate();
    }

    /**
     * Every call writes the same six files first, each holding its own name.
     */
    private void rotate(int keepCount) throws Exception {
        for (String name : FILES) {
            Files.writeString(dir.resolve(name), name);
        }
        AppConfig config = TestSupport.config("loja", dir);
        config.setBackupKeepCount(keepCount);
        new BackupRotationService(config).rotate();
    }

    private List<String> names() throws Exception {
        try (Stream<Path> s = Files.list(dir)) {
            return s.map(p -> p.getFileName().toString()).sorted().toList();
        }
    }
}
