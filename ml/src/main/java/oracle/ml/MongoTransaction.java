package oracle.ml;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * A multi-statement transaction of a session: one SODA handler
 * on a connection of its own, and the cursors opened in it.
 */
public class MongoTransaction extends MongoSession {

  static final Logger LOG = Logger.getLogger(MongoTransaction.class.getName());

  private final long txnNumber;
  /* lifetime in milliseconds */
  private final long timeout;
  /**
   * Fixed at construction; the lifetime is measured from here, not from the first statement.
   */
  private final long startTime = System.currentTimeMillis();
  private final ConcurrentHashMap<Long, MongoCursor> cursors = new ConcurrentHashMap<>();
  private MongoSodaHandler handler = null;
  private boolean ended = false;

  MongoTransaction(byte[] lsid, long txnNumber, long timeout) {
    super(lsid);
    this.txnNumber = txnNumber;
    this.timeout = timeout;
  }

  long getTxnNumber() {
    return txnNumber;
  }

  void setHandler(MongoSodaHandler handler) {
    this.handler = handler;
  }

  MongoSodaHandler getHandler() {
    return handler;
  }

  /**
   * Returns the start time; the transaction expires once its lifetime has passed since.
   * @return start time in milliseconds
   */
  long getExpiredTime() {
    return startTime;
  }

  synchronized boolean isTxnValid() {
    // Valid only while not ended and at most timeout ms have passed. With a timeout of 60000
    // started at t, the last valid moment is t + 60000.
    return !ended && System.currentTimeMillis() - startTime <= timeout;
  }

  MongoCursor getCursor(long cursornum) {
    return cursors.get(cursornum);
  }

  MongoCursor removeCursor(long cursornum) {
    return cursors.remove(cursornum);
  }

  void putCursor(MongoCursor cursor) {
    cursors.put(cursor.getNumber(), cursor);
  }

  /**
   * Closes the cursors, then commits or rolls back and closes the connection.
   * A transaction ends once; later calls do nothing.
   * @param commit true to commit, false to roll back
   */
  synchronized void endTransaction(boolean commit) throws MongoSodaException {
    if (ended) {
      return;
    }
    // Set before the cursors are closed, so a repeated call, or one from the same thread during
    // the close, returns at once.
    ended = true;
    for (MongoCursor cursor : cursors.values()) {
      try {
        cursor.txnClose();
      } catch (IOException e) {
        // A cursor that fails to close is only logged, so the remaining cursors still close and
        // the connection still ends.
        LOG.warning(e.getMessage());
      }
    }
    cursors.clear();
    // Needs setHandler to have been called first.
    handler.endTransaction(commit);
  }
}
