package im.getsocial.sdk.core.util;

import java.util.concurrent.locks.ReentrantLock;

/**
 * A re-entrant lock; callers name the method that takes and gives it back.
 */
public class TransferableLock {

    private final ReentrantLock lock = new ReentrantLock();

    public void lock(String methodName) {
        lock.lock();
    }

    public void unlock(String methodName) {
        lock.unlock();
    }
}
