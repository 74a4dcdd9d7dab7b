package norterex;

import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * The lock shared by all objects and lists of one settings tree. Reentrant; a read lock cannot be upgraded to a write lock.
 */
final class Context {
	private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

	public void readLock() {
		lock.readLock().lock();
	}

	public void readUnlock() {
		lock.readLock().unlock();
	}

	public void writeLock() {
		lock.writeLock().lock();
	}

	public void writeUnlock() {
		lock.writeLock().unlock();
	}
}
