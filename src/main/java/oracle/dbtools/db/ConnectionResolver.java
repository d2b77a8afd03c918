package oracle.dbtools.db;

import java.sql.Connection;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.locks.ReentrantLock;

import oracle.jdbc.OracleConnection;

/**
 * One lock per connection, so that only one runner uses a connection at a time (the thread
 * holding it may take it again), and the test for a connection of the database driver.
 */
public class ConnectionResolver
{
  private final Map<Connection, ReentrantLock> locks = new WeakHashMap<Connection, ReentrantLock>();

  ConnectionResolver()
  {
  }

  private synchronized ReentrantLock lockOf(Connection conn)
  {
    ReentrantLock lock = locks.get(conn);
    if (lock == null) {
      lock = new ReentrantLock();
      locks.put(conn, lock);
    }
    return lock;
  }

  /**
   * Waits for the connection's lock and takes it. False when there is no connection or the wait
   * was interrupted.
   */
  public boolean lock(Connection conn)
  {
    if (conn == null) {
      return false;
    }
    try {
      lockOf(conn).lockInterruptibly();
      return true;
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      return false;
    }
  }

  /** Gives back the lock taken by this thread with {@link #lock(Connection)}. */
  public void unlock(Connection conn)
  {
    if (conn == null) {
      return;
    }
    ReentrantLock lock = lockOf(conn);
    if (lock.isHeldByCurrentThread()) {
      lock.unlock();
    }
  }

  public boolean isOracle(Connection conn)
  {
    return conn instanceof OracleConnection;
  }
}
