package org.bralevan.axoprotectionblock.util;

import java.sql.SQLException;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Serialises the writes to the SQLite file shared by the protection and log storages,
 * so that two connections never write at the same time.
 */
public final class SqliteWriteCoordinator {
    private static final ReentrantLock WRITE_LOCK = new ReentrantLock(true);

    private SqliteWriteCoordinator() {
    }

    public static void run(SqlRunnable runnable) throws SQLException {
        WRITE_LOCK.lock();
        try {
            runnable.run();
        } finally {
            WRITE_LOCK.unlock();
        }
    }

    @FunctionalInterface
    public interface SqlRunnable {
        void run() throws SQLException;
    }
}
