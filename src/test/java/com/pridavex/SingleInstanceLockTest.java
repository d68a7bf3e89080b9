/*
 * Checks that a lock on one file is exclusive: a second SingleInstanceLock on the same path fails
 * tryLock while the first holds it, and a new instance succeeds once the first has released it.
 */
package com.pridavex;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SingleInstanceLockTest {

    @Test
    void secondInstanceIsRefusedUntilTheFirstReleases(@TempDir Path dir) {
        Path lockFile = dir.resolve(".backup-postgres.lock");
        SingleInstanceLock first = new SingleInstanceLock(lockFile);
        assertTrue(first.tryLock());
        assertFalse(new SingleInstanceLock(lockFile).tryLock());

        first.release();
        SingleInstanceLock next = new SingleInstanceLock(lockFile);
        assertTrue(next.tryLock());
        next.release();
    }
}
