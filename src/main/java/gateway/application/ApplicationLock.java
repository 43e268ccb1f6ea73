/*
 * Keeps a second instance of the gateway from running in the same working directory: the first
 * one holds a file lock on the lock file there until it ends.
 */
package gateway.application;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ApplicationLock {

    public static final String LOCK_FILE_NAME = "gateway.lock";

    private FileChannel channel;
    private FileLock lock;

    /**
     * @return false when another instance holds the lock
     */
    public boolean lockUserDirectory() {
        try {
            channel = new RandomAccessFile(new File(LOCK_FILE_NAME), "rw").getChannel();
            lock = channel.tryLock();
        } catch (IOException | OverlappingFileLockException ex) {
            lock = null;
        }
        return lock != null;
    }

    public void unLockUserDirectory() {
        // Only the holder closes its channel: closing any channel of the file would also free a
        // lock that this process holds through another one.
        try {
            if (lock != null) {
                lock.release();
                channel.close();
            }
        } catch (IOException ex) {
            Logger.getLogger(ApplicationLock.class.getName()).log(Level.WARNING, ex.getMessage());
        }
        lock = null;
    }
}
