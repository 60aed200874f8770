/*
 * Holds process-wide server state: open cursors and transactions in concurrent maps, counters that
 * hand out cursor and reply ids, caches that share equal name strings and privilege objects, and
 * the time of the last security operation. Cursor ids pack the node id in bits 40 and up, a port
 * or clock seed in bits 24–39 and a 24-bit sequence below. initCursorID reseeds that sequence
 * after setNodeId and on overflow. cursorCheck and checkTransactions sweep the maps to close idle
 * cursors and abort expired transactions. Static helpers map database names to schema names,
 * rewrite user credentials and load an optional transcoder class by reflection.
 */
package oracle.ml;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.json.common.DocumentCodecFactory;
import oracle.json.util.ByteArray;
import oracle.json.util.HashFuncs;
import oracle.soda.rdbms.impl.cache.CacheOfDescriptorCaches;

import org.bson.BsonValue;

public class MongoServer {
  final static Logger LOG = Logger.getLogger(MongoServer.class.getName());

  /**
   * Volatile so that the unsynchronized null check in setMachineIdentity sees a value published
   * inside the lock.
   */
  private volatile byte[] mac_address = null;
  private long nodeID = 0L;
  private long nodePort = 0L;

  MongoServer(byte[] mac_address)
  {
    this.setMachineIdentity(mac_address);
  }

  MongoServer()
  {
    this.setMachineIdentity(null);
  }

  public void setNodeId(int nid, int port)
  {
    this.nodeID = nid;
    this.nodePort = port;
    // The node id is kept pre-shifted by 40 bits. initCursorID(0) then reseeds the counter only if
    // it still holds 0, that is, if no cursor has been assigned yet.
    this.nodeID = this.nodeID << 40;
    initCursorID(0L);
  }


  public void setMachineIdentity(byte[] mac_address)
  {
    // Double-checked locking: the first non-null address is kept, and later calls return here.
    // While no address is stored, each call recomputes machineID, hashing null when none is given.
    if (this.mac_address != null) return;

    synchronized (this) {
      if (this.mac_address == null) {
        if (mac_address != null) {
          this.mac_address = mac_address;
        }
        machineID = new HashFuncs(mac_address).getRandomLong();
      }
    }
  }

  // Reply IDs need only be somewhat unique amongst themselves, so use a simple counter.
  private final AtomicInteger lastReplyId = new AtomicInteger(0);

  public synchronized void resetReplyId(int oldValue)
  {
    // Zeroes the counter only if it has not dropped below oldValue; a lower value means another
    // thread already wrapped it.
    if (oldValue <= lastReplyId.get()) lastReplyId.set(0);
  }

  public int assignReplyId(int blockSize)
  {
    // Reserves blockSize consecutive ids and returns the first. Example: counter 100 and blockSize
    // 4 give counter 104, and 100 is returned for ids 100–103.
    int nextReplyId = lastReplyId.addAndGet(blockSize);
    // Past two billion the counter wraps to 0. If the compareAndSet loses to another thread's add,
    // the synchronized reset decides under the lock.
    if (nextReplyId >= 2000000000) {
      if (!lastReplyId.compareAndSet(nextReplyId, 0)) {
        resetReplyId(nextReplyId);
      }
    }
    return (nextReplyId - blockSize);
  }

  private final ConcurrentHashMap<Long,MongoCursor> cursors =
    new ConcurrentHashMap<Long,MongoCursor>();
  private final ConcurrentHashMap<String,MongoTransaction> transactions =
    new ConcurrentHashMap<String,MongoTransaction>();
  final ConcurrentHashMap<String,BsonValue> mongoParameters =
        new ConcurrentHashMap<String,BsonValue>();

  private final AtomicLong lastCursorID = new AtomicLong(0L);
  private long machineID;

  public long assignCursor()
  {
    // The low 24 bits are the sequence. When they reach 0xffffff the counter is reseeded, but the
    // id that hit the limit is still returned.
    long cursorNum = lastCursorID.incrementAndGet();
    if ((cursorNum & 0xffffffL) >= 0xffffffL)
    {
      initCursorID(cursorNum);
    }
    return cursorNum;
  }

  private void initCursorID(long oldValue)
  {
    // Worked layout with port 27017 (0x6989) and node 1: (0x6989 << 24) | (1 << 40) =
    // 0x16989000000, so the next id assigned is 0x16989000001.
    long start = nodePort;
    if (start != 0L)
    {
      start = (start << 24) | nodeID;
    }
    else
    {
      // Without a port, bits 24–39 come from the clock in 1024 ms units, masked to 16 bits, so a
      // restart usually begins in a different range.
      start = (System.currentTimeMillis() >> 10);
      start &= 0xffffL;
      start <<= 24;
      start |= nodeID;
    }

    // Reseeds only if the counter still holds oldValue; if other threads have moved it on, the
    // compareAndSet leaves it unchanged.
    lastCursorID.compareAndSet(oldValue, start);
  }

  public void putCursor(MongoCursor cursor)
  {
    // Keyed by the cursor's own number, so a cursor with the same number replaces the earlier
    // entry.
    cursors.put(cursor.getNumber(), cursor);
  }

  public MongoCursor getCursor(long cursornum)
  {
    return cursors.get(cursornum);
  }

  public MongoCursor removeCursor(long cursornum)
  {
    return cursors.remove(cursornum);
  }

  public int getCursorCount()
  {
    return cursors.size();
  }

  public void putTransaction(MongoTransaction session)
  {
    transactions.put(session.getSessionKey(), session);
  }

  public MongoTransaction getTransaction(final String key)
  {
    return transactions.get(key);
  }

  public MongoSession removeTransaction(String key)
  {
    return transactions.remove(key);
  }

  public MongoCursor closeCursor(long cursornum) throws IOException
  {
    // The cursor is removed from the map before it is closed, so no lookup can return a cursor
    // that is being closed. Returns null for an unknown number.
    MongoCursor cursor = removeCursor(cursornum);
    if (cursor != null)
    {
      cursor.close();
    }
    return cursor;
  }

  // Map database <-> schema.
  // Database names are in lowercase, schema names are in uppercase.
  public static String dbFromSchema(String schemaName)
  {
    // Locale.ROOT keeps the case mapping independent of the default locale, for example under
    // Turkish dotted and dotless i rules.
    return schemaName.toLowerCase(Locale.ROOT);
  }

  public static String schemaFromDb(String dbName)
  {
    return dbName.toUpperCase(Locale.ROOT);
  }

  // Place repeated references to same string in common instance to save space.
  private final ConcurrentHashMap<String,String> nameCache =
    new ConcurrentHashMap<String,String>();
  public String nameFromCache(String name)
  {
    if (name == null) return name;
    // putIfAbsent returns the earlier value, so the first string stored becomes the shared
    // instance for all later equal names. Null is returned directly because ConcurrentHashMap
    // rejects null keys.
    String oldName = nameCache.putIfAbsent(name, name);
    return (oldName == null? name: oldName );
  }

  private final ConcurrentHashMap<MongoPrivilege, MongoPrivilege> privs
  = new ConcurrentHashMap<MongoPrivilege, MongoPrivilege>();

  // Share equal instances to conserve space.
  public MongoPrivilege createPrivilege(MongoPrivilege privilege)
  {
    // Relies on MongoPrivilege equality; the first instance registered is returned for every equal
    // privilege afterwards.
    MongoPrivilege existing = privs.putIfAbsent(privilege, privilege);
    if (existing != null) privilege = existing;
    return privilege;
  }

  // Time of the last security operation.
  private final AtomicLong lastSecOper = new AtomicLong(0L);

  public void markSecurityOp()
  {
    // Wall-clock milliseconds; getSecurityTimestamp returns 0 until the first call.
    lastSecOper.set(System.currentTimeMillis());
  }

  public long getSecurityTimestamp()
  {
    return lastSecOper.get();
  }

  public void clearDescriptors(MongoSharedServices shared)
  {
    CacheOfDescriptorCaches dcache = shared.getCacheOfDescriptorCaches();
    // There is nothing to clear when the shared services have no descriptor cache.
    if (dcache != null)
    {
      dcache.clear();
    }
  }

  public void clearDescriptors(MongoSharedServices shared, final String dbname)
  {
    CacheOfDescriptorCaches dcache = shared.getCacheOfDescriptorCaches();
    if (dcache != null)
    {
      dcache.clear(dbname);
    }
  }

  public List<MongoCursor> listCursors()
  {
    // Copies the map's values into a new list, so callers can close cursors while iterating. An
    // empty map yields the immutable empty list.
    ArrayList<MongoCursor> results = null;
    for (MongoCursor cursor : cursors.values()) {
      if (results == null) {
        results = new ArrayList<MongoCursor>();
      }
      results.add(cursor);
    }
    if (results == null) {
      return Collections.emptyList();
    }
    return results;
  }
  
  public void cursorCheck(MongoSharedServices shared, long timeout)
  {
    final long currTime = System.currentTimeMillis();
    ArrayList<MongoCursor> killList = null;

    for (MongoCursor cursor : listCursors()) 
    {
      long lastUsedTime = cursor.getLastUsedTime();
      // A negative last-used time exempts the cursor from expiry.
      if (lastUsedTime < 0L) continue;
      if ((currTime - lastUsedTime) > timeout)
      {
        if (killList == null)
        {
          killList = new ArrayList<MongoCursor>();
        }
        killList.add(cursor);
      }
    }
    
    if (killList == null) return;
    
    final int prefetchSize = shared.getMongoConfiguration().getCursorPrefetch();
    long cursorNum;
    long lastUsedTime;
    int iterSize;
    long extraTime;
    for (MongoCursor cursor : killList) {
      cursorNum = cursor.getNumber();
      lastUsedTime = cursor.getLastUsedTime();
      if (lastUsedTime < 0L) continue;
      // A cursor with no connection gets a longer grace period that grows with its iteration size:
      // extraTime doubles each time iterSize times 8 stays within the prefetch size. Example:
      // timeout 10 min, prefetch 1000, iterSize 10 gives 80 (20 min), then 640 (40 min), then 5120
      // stops the loop, leaving 40 min. An iterSize of 0 gets no extra time.
      if (!cursor.hasConnection())
      {
          iterSize = cursor.getIterationSize();
          // Give extra time
          extraTime = timeout;
          while (iterSize > 0 && iterSize < prefetchSize)
          {
            iterSize *= 8;
            if (iterSize > prefetchSize) 
            {
              break;
            }
            extraTime *= 2L;
          }
          if ((currTime - lastUsedTime) < extraTime)
          {
             continue;
          }
      }
      // A cursor that another thread holds is skipped rather than waited for.
      if(!cursor.getLock(MongoCursor.NO_WAIT)) continue;
      try
      {
        // The time is checked again under the lock, so a cursor used since the scan survives. The
        // finally block still unlocks on this continue.
        if(lastUsedTime != cursor.getLastUsedTime()) continue;
        if (closeCursor(cursorNum) != null)
        {
          if (LOG.isLoggable(Level.FINE))
          {
            LOG.fine("Expired cursor " + Long.toString(cursorNum));
          }
        }
      }
      catch(IOException e)
      {
        // A failed close is logged and the sweep goes on to the next cursor.
        LOG.warning(e.getMessage());
      }
      finally{cursor.unlock();}                  
    }
  }
  
  public void checkTransactions(MongoSharedServices shared, Executor executor, long timeout) throws MongoSodaException
  {
    final long currTime = System.currentTimeMillis();
    // ConcurrentHashMap iterators tolerate concurrent updates and support remove, so entries can
    // be dropped during the scan.
    Iterator<Map.Entry<String, MongoTransaction>> iterator = transactions.entrySet().iterator();
    while(iterator.hasNext()) 
    {
      Map.Entry<String, MongoTransaction> entry = iterator.next();
      MongoTransaction session = entry.getValue();
      final long expiredTime = session.getExpiredTime();
      if (currTime - expiredTime > timeout)
      {
        // endTransaction runs on the executor so the sweep does not wait for it. The entry is
        // removed at once, before the abort finishes.
        executor.execute(() -> {
          // Abort the expired transaction asynchronously
          try {
            session.endTransaction(false);
          } catch (MongoSodaException e) {
            LOG.severe(e.getMessage());
          }
        });
        
        iterator.remove();
      }
    }
  }

  public List<String> getDatabaseNames(final MongoSharedServices shared)
  {
    // User names from the connection manager become database names by lowercasing. A null or empty
    // list is returned as it is.
    List<String> names = shared.getConnectionManager().getUsers();
    if (names != null)
    {
      int sz = names.size();
      if (sz > 0)
      {
        ArrayList<String> db_names = new ArrayList<String>(sz);
        for(String poolName : names)
        {
          db_names.add(poolName.toLowerCase());
        }
        names = db_names;
      }
    }
    return names;
  }
  
  /**
   * nanoTime values only measure elapsed time within this JVM, so this is meaningful only against
   * a later nanoTime reading.
   */
  private final long serverStartTime = System.nanoTime();
      
  private static final Class<? extends DocumentCodecFactory> TRANSCODER_CLASS;
  /**
   * The transcoder class is resolved once, when the class loads. If it is not on the class path,
   * the field stays null and createTranscoderFactory returns null.
   */
  static
  {
    Class<? extends DocumentCodecFactory> codecClass = null;
    try
    {
      codecClass = Class
          .forName("oracle.ml.oson.BsonOsonCodecFactory")
          .asSubclass(DocumentCodecFactory.class);
    }
    catch (ClassNotFoundException e)
    {
      // ignore exception
      codecClass = null;
    }
    TRANSCODER_CLASS = codecClass;
  }
  
  public long getStartTimeNanos()
  {
    return serverStartTime;
  }
  
  public static void updateCredentials(MongoSodaHandler handler, HashFuncs hasher, final String username, final byte[] userid, final String pwd, final String digest, int credbits, boolean unset) throws MongoSodaException
  {
    try
    {
      // A credbits value of 0 recomputes every credential type that already has a stored value.
      // Otherwise bit (code - 1) selects the code; for example, credbits 0b101 selects codes 1 and
      // 3.
      final boolean existingCredentials = (credbits == 0);
      boolean getCred;
      String storedCred;
      for (int code = 1; code <= MongoUser.CRED_TYPES.length; ++code)
      {
        getCred = false;
        storedCred = null;
        final String credType = MongoUser.credentialTypeForCode(code);
        // An unmapped code ends the whole update, not just this iteration.
        if (credType == null) return;
        
        if (existingCredentials)
        {
          // fetch current credentials for removal if credentials not set
          MongoUser muser = handler.getCredential(username, credType);
          if (muser == null || muser.credential == null)
          {
            continue;
          }          
          getCred = true;
        }
        else
        {
          if ((credbits & (1 << (code - 1))) != 0)
          {
            getCred = true;
          }
        }
        
        if (getCred)
        {
          // Code 1 stores the digest unchanged. Code 2 derives a SCRAM credential from the digest,
          // and every other code derives one from the clear password, using that code's algorithm.
          if (code == 1)
          {
            storedCred = digest;
          }
          else
          {            
            final String algo = MongoUser.algorithmForCode(code);
            if (algo != null)
            {
              final String credential = code == 2 ? digest : pwd;
              if(credential == null)
              {
                throw new MongoSodaException("Credential is null for algorithm " + algo);
              }
              byte[] bcred = MongoUser.computeMongoScramCredential(hasher,credential, algo);
              storedCred = ByteArray.encode64(bcred);
            }
          }
        }
        // If unsetting credentials, allows for setting null credentials
        if (storedCred != null || unset)
        {
          handler.setCredential(userid,  credType, storedCred);
        }
      }
    }
    catch (GeneralSecurityException e)
    {
      // Hashing failures are wrapped so callers deal with a single exception type.
      throw new MongoSodaException(e);
    }
  }
  
  public static void reduceCredentials(MongoSodaHandler handler, final String username, final byte[] userid, int credbits) throws MongoSodaException
  {
    final int numCredTypes = MongoUser.CRED_TYPES.length;
    ArrayList<String> clearCreds = new ArrayList<String>(numCredTypes); 
    // All checks run before any write. A mechanism whose bit is set but has no stored credential
    // therefore fails without clearing anything. Example: credbits 0b10 clears code 1 and requires
    // code 2 to be present.
    for (int code = 1; code <= numCredTypes; ++code)
    {
      final String credType = MongoUser.credentialTypeForCode(code);
      // Unlike updateCredentials, an unmapped code only stops the collection; the clears gathered
      // so far are still applied.
      if (credType == null) break;
      
      MongoUser muser = handler.getCredential(username, credType);
      if ((credbits & (1 << (code - 1))) == 0)
      {
        clearCreds.add(credType);
      }        
      else if (muser == null || muser.credential == null)
      {
        // If trying to set credential of a disabled mechanisms, fail.
        final String mechName = MongoUser.mechanismTypeForCode(code);
        throw MongoSodaException.buildException(MongoMessage.RR_INVALID_VALUE, mechName, "mechanisms");
      }
    }
    
    // unset old credentials
    for (String credType : clearCreds)
    {
      handler.setCredential(userid, credType, null);
    }
  }
  
  public static String renderException(Throwable ex)
  {
    StringWriter writer = new StringWriter();
    PrintWriter pwriter = new PrintWriter(writer);
    // printStackTrace also writes the cause chain, so the string includes nested causes.
    ex.printStackTrace(pwriter);
    pwriter.close();
    return writer.toString();
  }

  // Dynamically obtain BSON<-->OSON transcoding.
  public static DocumentCodecFactory createTranscoderFactory()
  {
    DocumentCodecFactory codecFactory = null;
    try
    {
      // newInstance needs an accessible no-arg constructor. Any failure is logged at FINE and
      // yields null, the same as an absent class.
      if (TRANSCODER_CLASS != null)
      {
        codecFactory = TRANSCODER_CLASS.newInstance();
      }
    }
    catch (Exception e)
    {
      LOG.fine(e.getMessage());
    }
    return codecFactory;
  }

  

}
