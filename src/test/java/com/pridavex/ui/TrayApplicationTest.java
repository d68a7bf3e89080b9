/*
 * Runs the tray app's private backup health check several times against a folder holding one zip,
 * then requires that no descriptor of this process points at that folder. Counting goes through
 * /proc/self/fd, so the test relies on a Linux process filesystem.
 */
package com.pridavex.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.pridavex.TestSupport;
import com.pridavex.config.ConfigManager;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TrayApplicationTest {

    @TempDir
    Path dir;

    @Test
    void watchdogWithARecentBackupLeavesNoFolderOpen() throws Exception {
        Path backupDir = Files.createDirectory(dir.resolve("backups"));
        Files.writeString(backupDir.resolve("loja_2026-01-01_02-00.zip"), "zip");
        ConfigManager configManager = new ConfigManager(dir.resolve("backup.properties").toString());
        configManager.saveConfig(TestSupport.config("loja", backupDir));

        // O vigia roda de hora em hora pelo tempo que a bandeja ficar aberta.
        Method check = TrayApplication.class.getDeclaredMethod("checkBackupHealth");
        // The method is private, so reflection must lift the access check before invoke.
        check.setAccessible(true);
        TrayApplication app = new TrayApplication(configManager);
        // Three calls stand in for repeated hourly checks, so a handle left by each call would add
        // up in the count.
        for (int i = 0; i < 3; i++) {
            check.invoke(app);
        }
        assertEquals(0, openHandles(backupDir));
    }

    /**
     * Counts only descriptors whose link equals the path exactly, so handles to files inside the
     * folder are not counted.
     */
    private static long openHandles(Path target) throws Exception {
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            return fds.filter(fd -> {
                try {
                    return Files.readSymbolicLink(fd).equals(target);
                } catch (Exception e) {
                    return false;
                }
            }).count();
        }
    }
}
