/*
 * Starts BackupScheduler against a real database. An every-second cron must write a zip within 15
 * seconds while a blank slot is skipped. A disabled scheduler must not run, and an unparsable cron
 * must make start throw and leave the scheduler stopped.
 */
package com.pridavex.scheduler;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pridavex.TestSupport;
import com.pridavex.config.AppConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BackupSchedulerTest {

    @TempDir
    Path dir;

    @Test
    void cronEverySecondProducesABackupAndABlankSlotIsSkipped() throws Exception {
        String db = TestSupport.createDatabaseWithRows();
        AppConfig config = TestSupport.config(db, dir);
        // The blank first slot must be ignored; if it were parsed like the text in
        // invalidCronThrowsOnStart, start would throw.
        config.setSchedulerCron1("");
        // Six fields beginning with seconds, every field a wildcard, so a trigger fires each
        // second.
        config.setSchedulerCron2("* * * * * ?");
        BackupScheduler scheduler = new BackupScheduler(config);
        try {
            scheduler.start();
            assertTrue(scheduler.isRunning());
            long end = System.currentTimeMillis() + 15_000;
            // Polls every 200 ms for at most 15 seconds. stop and the database drop run in
            // finally, and the zip is checked only afterwards.
            while (!hasZip() && System.currentTimeMillis() < end) {
                Thread.sleep(200);
            }
        } finally {
            scheduler.stop();
            TestSupport.dropDatabase(db);
        }
        assertFalse(scheduler.isRunning());
        assertTrue(hasZip(), "nenhum backup gerado pelo agendador");
    }

    @Test
    void disabledSchedulerDoesNotRun() throws Exception {
        AppConfig config = TestSupport.config("loja", dir);
        config.setSchedulerEnabled(false);
        BackupScheduler scheduler = new BackupScheduler(config);
        scheduler.start();
        assertFalse(scheduler.isRunning());
    }

    @Test
    void invalidCronThrowsOnStart() {
        AppConfig config = TestSupport.config("loja", dir);
        config.setSchedulerCron1("todo dia");
        BackupScheduler scheduler = new BackupScheduler(config);
        try {
            assertThrows(RuntimeException.class, scheduler::start);
            assertFalse(scheduler.isRunning());
        } finally {
            // stop is called even though start failed, so it must not throw on a scheduler that
            // never ran.
            scheduler.stop();
        }
    }

    private boolean hasZip() throws Exception {
        try (Stream<Path> s = Files.list(dir)) {
            return s.anyMatch(p -> p.toString().endsWith(".zip"));
        }
    }
}
