package oracle.ml;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import oracle.ml.agg.PipelineStage;
import oracle.soda.OracleCursor;
import oracle.soda.OracleDocument;
import oracle.soda.OracleException;

import org.bson.BsonDocument;

/**
 * An SODA cursor wrapper with some request specific functionality.
 */
public class MongoCursor implements Closeable {

  /* SODA handler specific to this cursor */
  private MongoSodaHandler dbHandler = null;
  /* session specific to this cursor */
  private MongoSession session = null;

  /* cursor ID to allow session to track and restore the state */
  private final long cursorID;
  /* collection name (or null for a local cursor) */
  private final String collName;
  /**
   * null for a local cursor made without a schema.
   */
  private final String schemaName;
  /*
   * the system generated name for a collection.
   * It is different from the user visible collName above
   * 'system' here has no relation to any database schema system.
   */
  private String systemCollName;

  /* row number of the next item to iterate */
  private long nextRowNum = 0;

  /* whether to remove document keys from output */
  private boolean removeKeys = false;
  /* whether to handle missing keys from input */
  private boolean missingKeys = false;

  /* what privilege level was used for this cursor */
  private long privilegeLevel = 0;

  /* local iterator, either this or 'cursor' or 'aggPipe' must be non-null */
  private volatile Iterator<BsonDocument> iter = null;
  /* database result cursor, same restrictions as above */
  private volatile OracleCursor cursor = null;
  /* aggregation pipeline iterator */
  private volatile PipelineStage aggPipe = null;

  /* indicates if aggregation pipeline has a next value */
  private volatile boolean hasNext = false;

  /* result size for local iterator, or 0 for cursor */
  private volatile int iterSize = 0;

  /*
   * Time stamp when the cursor was last used by the client.
   * -1 means that the cursor is closed.
   */
  private volatile long lastUsedTime = 0;

  /* Set on a cursor from a session which was terminated */
  private boolean incomplete = false;

  /*
   * Lock for transaction handler to take over the ownership.
   * Needs to be taken by any operation which moves cursor position,
   * from opening iterator to EOF or cursor close.
   */
  private final ReentrantLock lock = new ReentrantLock();

  /** Lock wait mode: try once without waiting */
  public static final int NO_WAIT = 0;
  /** Lock wait mode: wait until the lock is available */
  public static final int WAIT_INDEFINITELY = -1;
  /** Lock wait mode: short wait (in milliseconds) */
  public static final int SHORT_WAIT = 1;

  /* carries the _id of the previous document, used for continuation token */
  private String lastKey = null;

  /**
   * Creates a new cursor from an open SODA result cursor.
   * @param cursorID database cursor number
   * @param collName collection name
   * @param dbHandler SODA handler with the cursor
   * @param cursor database cursor
   */
  public MongoCursor(long cursorID, String collName, MongoSodaHandler dbHandler, OracleCursor cursor) {
    // Touched at creation so the idle timeout counts from now.
    this.cursorID = cursorID;
    this.cursor = cursor;
    this.dbHandler = dbHandler;
    this.collName = collName;
    this.schemaName = dbHandler.getSchemaName();
    touch(System.currentTimeMillis());
  }

  /**
   * Creates a new cursor over an aggregation pipeline.
   * @param cursorID database cursor number
   * @param dbHandler SODA handler with the cursor
   * @param collName collection name
   * @param aggPipe aggregation pipeline 
   */
  public MongoCursor(long cursorID, MongoSodaHandler dbHandler, String collName, PipelineStage aggPipe) {
    this.cursorID = cursorID;
    this.aggPipe = aggPipe;
    this.dbHandler = dbHandler;
    this.collName = collName;
    this.schemaName = dbHandler.getSchemaName();
    touch(System.currentTimeMillis());
  }
  
  /**
   * Creates a new cursor from a local set of BSON documents.
   * @param cursorID arbitrary cursor number
   * @param bdocs BSON documents
   * @param schema current schema name (or null if not set)
   */
  public MongoCursor(long cursorID, List<BsonDocument> bdocs, String schema) {
    /* local cursor */
    this.cursorID = cursorID;
    // A local cursor has no SODA handler, since its documents are already BSON. Unlike the other
    // constructors, lastUsedTime stays 0 until touched.
    this.iter = bdocs.iterator();
    // An iterSize above 0 lets next() refill from a database cursor when the list runs out; with
    // no database cursor, prefetch returns 0.
    this.iterSize = bdocs.size();
    this.collName = null;
    this.schemaName = schema;
  }

  /**
   * Creates a new cursor from a local set of BSON documents.
   * @param cursorID arbitrary cursor number
   * @param bdocs BSON documents
   */
  public MongoCursor(long cursorID, List<BsonDocument> bdocs) {
    this(cursorID, bdocs, null);
  }

  /**
   * Creates a new cursor from a single BSON document.
   * @param cursorID arbitrary cursor number
   * @param bdoc BSON document
   */
  public MongoCursor(long cursorID, BsonDocument bdoc) {
    this(cursorID, Collections.singletonList(bdoc));
  }

  /**
   * Available for database cursors.
   * @return _id of the previous document, if known
   */
  public String getLastKey() {
    return lastKey;
  }

  public MongoCursor(long cursorID) {
    // Raw empty list: a cursor with no rows and an iterSize of 0.
    this(cursorID, Collections.EMPTY_LIST);
  }

  /**
   * Sets the session attached to this cursor.
   * @param sess cursor session
   */
  public void setSession(MongoSession sess) {
    this.session = sess;
  }

  /**
   * Checks that the session attached to this cursor is equal to 'sess'.
   * @param sess new session
   * @return true if the session is correct
   */
  public boolean checkSession(MongoSession sess) {
    /* null is ok with other null */
    if (session == sess) {
      return true;
    }
    /* null is not ok with anything else */
    if (session == null || sess == null) {
      return false;
    }
    return session.equals(sess); 
  }

  /**
   * Sets the session privilege level.
   * @param lvl new privilege level
   */
  public void setPrivilegeLevel(long lvl) {
    this.privilegeLevel = lvl;
  }

  /**
   * Gets the session privilege level.
   * @return current privilege level
   */
  public long getPrivilegeLevel() {
    return privilegeLevel;
  }

  /**
   * Sets the {@code _id} removal flag.
   * If true, document keys are not added to the converted documents.
   * @param flag new flag
   */
  public void setKeyRemoval(boolean flag) {
    this.removeKeys = flag;
  }

  /**
   * Sets the {@code _id} missing flag, passed on to the document conversion.
   * @param flag new flag
   */
  public void setKeyMissing(boolean flag) {
    this.missingKeys = flag;
  }

  /**
   * Requests cursor invalidation.
   * The database cursor is closed and its reference cleared; the incomplete
   * state is set if the database cursor still had rows.
   * @throws MongoSodaException
   */
  public void setIncomplete() throws MongoSodaException {
    if (cursor != null) {
      // Set before asking hasNext, so a failure there leaves the cursor marked incomplete.
      incomplete = true;
      try {
        // Asked before closing, since a closed cursor cannot report more rows. No rows left means
        // nothing was lost.
        if (!cursor.hasNext()) {
          incomplete = false;
        }
        cursor.close();
      } catch (IOException ex) {
        throw new MongoSodaException(ex);
      } catch (OracleException oe) {
        try {
          // The cursor is still closed after a database error; a failing close is attached as
          // suppressed.
          cursor.close();
        } catch (IOException ex) {
          oe.addSuppressed(ex);
        }
        throw new MongoSodaException(oe);
      } finally {
        // Cleared even on failure, so next() and hasNext() skip the database cursor and, once
        // local rows run out, throw RR_CURSOR_INCOMPLETE.
        cursor = null;
      }
    }
  }

  /**
   * Sets the next row number - used to restore state.
   * @param offset initial row number
   */
  public void setFirstRowNumber(long offset) {
    this.nextRowNum = offset;
  }

  /**
   * Returns the current SODA handler.
   * @return SODA handler
   */
  public MongoSodaHandler getSodaHandler() {
    return dbHandler;
  }

  /**
   * Tests whether the cursor's database cursor is still open.
   * @return true if the cursor is/has been open
   */
  public boolean hasConnection() {
    return cursor != null;
  }

  /**
   * Returns the number of items if the current iterator is local.
   * If the result set is a database cursor, returns 0.
   * @return number of items in the local iterator, or 0 if a database cursor is used
   */
  public int getIterationSize() {
    return iterSize;
  }

  /**
   * Returns this cursor's number.
   * @return cursor number
   */
  public long getNumber() {
    return cursorID;
  }

  /**
   * Returns this cursor's collection name.
   * @return collection name, or null if this cursor doesn't map to an existing collection
   */
  public String getCollectionName() {
    return collName;
  }

  /**
   * Returns this cursor's schema name.
   * @return schema name, or null if not set
   */
  public String getSchemaName() {
    return schemaName;
  }

  /**
   * Returns this cursor's system collection name.
   * @return system collection name, or null if not known
   */
  public String getSystemCollectionName() {
    return systemCollName;
  }

  /**
   * Sets this cursor's system collection name.
   * @param systemCollName collection name to set
   */
  void setSystemCollectionName(String systemCollName) {
    this.systemCollName = systemCollName;
  }

  /**
   * Returns the next row number, which is the number
   * of the row which has not been fetched yet.
   * @return next row number to fetch
   */
  public long getNextRowNumber() {
    return nextRowNum;
  }  

  /**
   * Converts an OSON document to a BSON document.
   * Unless the cursor is configured to hide document keys,
   * the document key is passed on to the conversion.
   * @param odoc input document
   * @return converted document
   * @throws OracleException
   * @throws MongoSodaException
   */
  private BsonDocument jsonToBson(OracleDocument odoc) throws OracleException, MongoSodaException {
    // With removeKeys, the key is withheld and missing keys are accepted; otherwise that flag
    // comes from setKeyMissing.
    String dockey = removeKeys? null : odoc.getKey();
    if (dbHandler == null) {
      // Only database rows come here, and only cursors built with a handler can have them.
      throw new MongoSodaException(MongoMessage.EX_INTERNAL);
    }
    BsonDocument bdoc = dbHandler.convertDocumentToBson(odoc, dockey, removeKeys || missingKeys);
    // A null conversion gives the shared empty document, or a new document holding only _id when
    // the key is kept.
    if (bdoc == null) {
      if (dockey == null) {
        bdoc = MongoContext.EMPTY_DOCUMENT;
      } else {
        bdoc = new BsonDocument();
        BsonJsonUtils.insertKey(bdoc, dockey);
      }
    }
    return bdoc;
  }

  /**
   * Returns the next document from the current iterator
   * and advances to the next object, or null if the iterator has reached the end.
   * @return next document from the iterator
   * @throws MongoSodaException
   */
  public BsonDocument next() throws MongoSodaException {
    /* first read from the local iterator if present */
    while (iter != null) {
      // After a prefetch, the local list holds rows already taken from the database cursor. When
      // it runs out, the next batch of the same size is prefetched and the loop reads from the new
      // list.
      if (iter.hasNext()) {
        nextRowNum++;
        return iter.next();
      }
      /* change type to cursor */
      int sz = iterSize;

      // Cleared first: if prefetch finds no rows, iter stays null and an iterSize of 0 marks the
      // cursor as database-backed again.
      iter = null;
      iterSize = 0;

      // An empty local list does not prefetch, so an empty local cursor never touches the
      // database.
      if (sz > 0) {
        prefetch(sz);
      }
    }
    /* if true cursor */
    if (cursor != null) {
      try {
        BsonDocument bdoc = null;
        OracleDocument odoc = cursor.next();
        if (odoc != null) {
          bdoc = jsonToBson(odoc);
          // nextRowNum and lastKey move together, giving the row number and _id for resuming after
          // this row.
          nextRowNum++;
          lastKey = odoc.getKey();
        }
        return bdoc;
      } catch (OracleException ex) {
        throw new MongoSodaException(ex);
      }
    }
    /* else aggregation cursor */
    if (aggPipe != null) {
      BsonDocument doc = aggPipe.next();
      if (doc != null) {
        nextRowNum++;
      }
      /* clear hasNext flag */
      hasNext = false;
      return doc;
    }

    // Raised only after all three sources are gone, so rows fetched before setIncomplete are still
    // returned.
    if (incomplete) {
      throw new MongoSodaException(MongoMessage.RR_CURSOR_INCOMPLETE, Long.toString(cursorID));
    }
    
    return null;
  }

  /**
   * Indicates whether the cursor has a local iterator instance with more documents
   * or if it represents a database cursor or pipeline which has more rows.
   */
  public boolean hasNext() throws MongoSodaException {
    // A drained local list does not end iteration: the database cursor may still have rows, which
    // next() will prefetch.
    if (iter != null && iter.hasNext()) {
      return true;
    }
    if (cursor != null) {
      try {
        return cursor.hasNext();
      } catch (OracleException ex) {
        throw new MongoSodaException(ex);
      }
    } 
    if (aggPipe != null) {
      /* use local cache for pipeline */
      if (!hasNext) {
        // Once true, the value stays cached until next() clears it, so repeated calls do not ask
        // the pipeline again.
        hasNext = aggPipe.hasNext();
      }
      return hasNext;
    }

    if (incomplete) {
      throw new MongoSodaException(MongoMessage.RR_CURSOR_INCOMPLETE, Long.toString(cursorID));
    }

    return false;
  }

  /**
   * Prefetches up to a certain number of items from a database cursor,
   * and stores the items in a list object. The described cursor replaces itself
   * with the iterator over the local list.
   * If the cursor yields less than 'nrows' elements, fetching stops
   * and the database cursor closes.
   * @param nrows number of documents to fetch.
   * @return number of pre-fetched items
   */
  public int prefetch(int nrows) throws MongoSodaException {
    int n = 0;
    // Local and pipeline cursors have nothing to fetch.
    if (cursor == null) {
      return 0;
    }

    ArrayList<BsonDocument> arr = new ArrayList<>(nrows);
    /* flush the local iterator as well */
    while (iter != null) {
      if (iter.hasNext()) {
        BsonDocument bdoc = iter.next();
        arr.add(bdoc);
        n++;
      } else {
        iter = null;
      }
    }
    try {
      // With nrows 100 and 30 local rows left, at most 70 database rows are fetched.
      while (n < nrows) {
        OracleDocument odoc = cursor.next();
        if (odoc == null) {
          break;
        }
        arr.add(jsonToBson(odoc));
        lastKey = odoc.getKey();
        ++n;
      }
    } catch (OracleException ex) {
      throw new MongoSodaException(ex);
    }
    try {
      // Fewer than nrows means the database cursor is exhausted, so it and the handler's cursor
      // are closed now. With 100 asked and 37 found, the cursor closes and 37 rows are cached.
      if (n < nrows) {
        cursor.close();
        if (dbHandler != null) {
          dbHandler.closeCursor();
        }
        // After this, hasConnection() is false and close() skips the database cursor.
        cursor = null;
      }
    } catch (IOException ex) {
      throw new MongoSodaException(ex);
    }
    // With nothing fetched, iter stays null.
    if (n > 0) {
      iter = arr.iterator();
      iterSize = n;
    }
    return n;
  }

  /**
   * Sets the last use timestamp to 'tstamp'.
   * @param tstamp timestamp
   */
  public void touch(long tstamp) {
    lastUsedTime = tstamp;
  }
  
  /**
   * Gets the last use timestamp.
   * @return timestamp of the most recent access
   */
  public long getLastUsedTime() {
    return lastUsedTime;
  }
  
  /**
   * Unlocks this cursor if it was locked by the current thread.
   */
  public void unlock() {
    // Without the lock this does nothing, so cursorBody's finally can call it after a first batch
    // that never locked.
    if (lock.isHeldByCurrentThread()) {
      lock.unlock();
    }
  }
  
  /**
   * Tries to get this cursor's lock.
   * @param wait negative to wait indefinitely, NO_WAIT to try once,
   *             otherwise the wait time in milliseconds
   * @return true if the lock was acquired
   */
  public boolean getLock(int wait) {
    // Any negative wait blocks until the lock is free and always returns true.
    if (wait < 0) {
      lock.lock();
      return true;
    }
    boolean locked;
    try {
      if (wait == NO_WAIT) {
        locked = lock.tryLock();
      } else {
        // SHORT_WAIT waits 1 ms.
        locked = lock.tryLock(wait, TimeUnit.MILLISECONDS);
      }
      
    } catch (InterruptedException e) {
      // An interruption restores the flag and reports the lock as not taken.
      Thread.currentThread().interrupt();
      locked = false;
    }
    return locked;
  }

  /**
   * Closes this cursor's state at the end of a transaction,
   * while keeping the lock.
   * @throws IOException
   */
  public void txnClose() throws IOException {
    // Only references are dropped: the database cursor and handler are not closed here, and the
    // lock is left to the caller. lastUsedTime -1 marks the cursor closed.
    if (aggPipe != null) {
      try {
        aggPipe.close();
      } catch (MongoSodaException ex) {
        throw new IOException(ex);
      }
    }
    iter = null;
    cursor = null;
    aggPipe = null;
    iterSize = 0;
    lastUsedTime = -1;
  }

  /**
   * Closes this cursor previously opened by this session.
   * Any further requests for this cursor will produce an error.
   */
  @Override
  public void close() throws IOException {
    try {
      // Waits for any batch in progress, so close never runs during a fetch.
      getLock(WAIT_INDEFINITELY);
	  
      IOException closeEx = null;
      if (cursor != null) {
        try {
          // A close failure is kept until the handler and pipeline are closed, then rethrown.
          cursor.close();
        } catch (IOException ex) {
          closeEx = ex;
        }
      }
      if (dbHandler != null) {
        // The handler's cursor is closed even after a failed cursor close.
        dbHandler.closeCursor();
        dbHandler.closeIfUnmanaged();
      }
      if (aggPipe != null) {
        try {
          aggPipe.close();
        } catch (MongoSodaException ex) {
          throw new IOException(ex);
        }
      }
      iter = null;
      cursor = null;
      iterSize = 0;
      /* Mark as closed */
      lastUsedTime = -1;
      if (closeEx != null) {
        throw closeEx;
      }
    } finally {
      // The lock is released even if a close throws.
      unlock();
    }
  }

}
