/*
 * Keeps the per-connection state for SODA-backed Mongo commands: a cache of handlers keyed by
 * lower-cased database name, the active transaction, the JDBC connection, and the database id and
 * version. The transaction field, set by setTransaction, decides where getHandler, getCursor,
 * closeCursor and storeCursor route. With a transaction they use its own handler and cursor list;
 * without one they use the per-database handlers and the server-wide cursor map in MongoServer.
 * Transactions are published in MongoServer under the hex form of the session id. Cursors taken
 * from the shared map have their handler adopted here, so releaseHandlers closes or releases it.
 */
package oracle.ml;

import java.io.IOException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Logger;

import oracle.json.common.DocumentCodec;
import oracle.json.common.DocumentCodecFactory;
import oracle.json.common.JsonFactoryProvider;
import oracle.json.common.MetricsCollector;
import oracle.json.util.ByteArray;
import oracle.soda.OracleDatabase;
import oracle.sql.json.OracleJsonFactory;

import org.bson.BsonDocument;
import org.bson.BsonInvalidOperationException;
import org.bson.BsonValue;

/** Manager for all SODA operations
 * handles transaction and database
 */
public class MongoSodaManager
{
    public static final long NO_CURSOR = -1;
    final static Logger log = Logger.getLogger(MongoSodaManager.class.getName());

    // name: database name
    private final HashMap<String, MongoSodaHandler> handlers = new HashMap<>();

    private final MongoConfiguration conf;
    private final MongoSharedServices shared;
    private final MongoServer global;
    private final MetricsCollector metrics;
    private final JsonFactoryProvider jProvider;
    private final OracleJsonFactory jFactory;
    private final BsonCodecFactory codecFactory;
    private final DocumentCodecFactory transcoderFactory;

    private String dbid;
    /**
     * Stays at Integer.MAX_VALUE until setDatabaseInfo or setDbVersion supplies a real version.
     */
    private int dbVersion = Integer.MAX_VALUE;

    // transcoder to convert between Json and Bson
    private DocumentCodec transcoder = null;

    /**
     * Connection given to every handler built by getHandler or getNewHandler; releaseHandlers
     * compares each cached handler against it to choose between close and release.
     */
    private Connection conn = null;
    /**
     * Non-null while the current command belongs to a multi-document transaction; written by
     * setTransaction, endTransaction and getTransaction, and read by the handler and cursor
     * routing methods.
     */
    private MongoTransaction transaction = null;
    private MongoContext ctx;

    public MongoSodaManager(MongoSharedServices shared,
                            MongoServer global,
                            MetricsCollector metrics,
                            JsonFactoryProvider jProvider,
                            OracleJsonFactory jFactory,
                            BsonCodecFactory bsonFactory,
                            DocumentCodecFactory transcoderFactory,
                            MongoContext ctx)
    {
        this.shared = shared;
        this.global = global;
        this.metrics = metrics;
        this.jProvider = jProvider;
        this.jFactory = jFactory;
        this.codecFactory = bsonFactory;
        this.transcoderFactory = transcoderFactory;
        this.conf = shared.getMongoConfiguration();
        this.dbid = null;
        this.ctx = ctx;
        // The BSON codec factory is bound to the same JSON factory provider this manager hands
        // out.
        this.codecFactory.setFactoryProvider(jProvider);
    }

    public MongoContext getContext()
    {
        return ctx;
    }

    public String getDbid()
    {
        return dbid;
    }

    public int getDatabaseVersion()
    {
        return dbVersion;
    }

    /**
     * Sets id and version together; getDatabaseVersion and getDbVersion both read the version
     * stored here.
     */
    public void setDatabaseInfo(String dbid, int version)
    {
        this.dbid = dbid;
        dbVersion = version;
    }

    public int getDbVersion()
    {
        return dbVersion;
    }

    public void setDbVersion(int version)
    {
        dbVersion = version;
    }

    public void setConnection(Connection conn)
    {
        this.conn = conn;
    }

    byte[] getLsid(BsonDocument msg)
        throws MongoSodaException
    {
        try
        {
            // A command without lsid is a transaction error; a missing id field or a wrong BSON
            // type raises BsonInvalidOperationException, which is rewrapped below.
            if (!msg.containsKey("lsid"))
                throw MongoSodaException.buildException(
                                                MongoMessage.RR_TRANSACTION_ERROR, "No session for transaction");
            BsonDocument lsid = msg.getDocument("lsid");
            return lsid.getBinary("id").getData();
        }
        catch (BsonInvalidOperationException e)
        {
            throw new MongoSodaException(e);
        }
    }

    /**
     * Makes the transaction field hold this command's transaction or null, returning true only for
     * transactional commands. A command is transactional when autoCommit is false and txnNumber is
     * present; a txnNumber without that is rejected as a retryable write. A new transaction is
     * created only when startTransaction is true; otherwise it must already exist here or on the
     * server.
     */
    public boolean setTransaction(BsonDocument cmd, String db, MongoContext ctx)
        throws MongoSodaException
    {
        BsonValue txn = cmd.get("txnNumber");
        boolean isTxnCmd = false;
        // The camel-case key wins; autocommit is read only when autoCommit is absent, and with
        // neither key the command is not transactional.
        if (cmd.containsKey("autoCommit"))
            isTxnCmd = !cmd.getBoolean("autoCommit").getValue();
        else if (cmd.containsKey("autocommit"))
            isTxnCmd = !cmd.getBoolean("autocommit").getValue();

        if (isTxnCmd && txn != null)
        {
            // transaction command
            long txnNumber = txn.asInt64().getValue();

            // get session id
            byte[] lsId = getLsid(cmd);
            // The hex session id is the key for the server-wide transaction map and for the access
            // log.
            String key = ByteArray.rawToHex(lsId);
            MongoAccessLog.RequestLog writer = ctx.getRequestLog();
            if (writer != null)
            {
                writer.write("lsId", key);
                writer.write("txnNumber", txnNumber);
            }

            boolean start = false;
            if (cmd.containsKey("startTransaction"))
                start = cmd.get("startTransaction").asBoolean().getValue();

            // getTransaction also throws when the session still has a valid transaction with a
            // different number.
            transaction = getTransaction(lsId, txnNumber);
            if (transaction == null)
            {
                if (!start)
                {
                    // expired transaction
                    throw MongoSodaException.buildException(
                           MongoMessage.RR_TRANSACTION_ERROR, "Transaction " + txnNumber + " not found");
                }
                else
                {
                    // create transaction context
                    transaction = new MongoTransaction(lsId, txnNumber, conf.getTxnTimeout());
                    // Unlike getHandler, this handler starts with no database and is kept only on
                    // the transaction, never in the handlers cache; setDatabase(null) has to
                    // precede startTransaction.
                    MongoSodaHandler handler = new MongoSodaHandler(shared, metrics, this, db);
                    // make sure to set transaction with null first
                    handler.setDatabase(null);
                    handler.startTransaction();
                    transaction.setHandler(handler);
                    // Publishing on the server lets later commands of the same session find the
                    // transaction through getTransaction.
                    global.putTransaction(transaction);
                }
            }

            // check expiration
            if (!transaction.isTxnValid())
            {
                // expired transaction
                transaction.endTransaction(false);
                // Clearing both the field and the server entry before throwing means the next
                // command of this session finds no transaction and has to start a new one.
                transaction = null;
                global.removeTransaction(key);
                throw MongoSodaException.buildException(
                        MongoMessage.RR_TRANSACTION_ERROR, "Transaction " + txnNumber + " has expired");
            }


            // check database name same as in TXN
            //   cross database txn is currently not supported
            //
            if (!getSchemaName(transaction.getHandler().getAccountName()).equals(
                    getSchemaName(db)))
            {
                // transaction in a different database should only happen to
                //   abortTransaction and commitTransaction
                String cmdName = cmd.getFirstKey();
                // Both names go through getSchemaName, so databases mapping to one schema count as
                // the same; only commit and abort may name another schema, any other command is
                // rejected.
                if (cmdName.equals("commitTransaction") ||
                    cmdName.equals("abortTransaction"))
                    return true;
                else
                    throw MongoSodaException.buildException(
                            MongoMessage.RR_TRANSACTION_ERROR, "Transaction Transaction crosss different databases not supported");
            }
            return true;
        }
        else if (txn != null)
        {
            // unsupported transaction.
            throw new MongoSodaException("Transaction numbers " + txn.asInt64().longValue(), MongoSodaException.MONGO_ERROR_CODE_RETRYABLEWRITE);
        }
        else
        {
            // A plain command clears any transaction left from an earlier command, so routing
            // falls back to the per-database handlers and the global cursor map.
            transaction = null;
            return false;
        }
    }

    // if one of the command fails and result in auto abort.  the abort for
    // commit (autoCommit is true and has no txnNumber)
    // acknowledge a succesful commit that the auto abort was observed.
    public void endTransaction(BsonDocument cmd, Boolean commit)
        throws MongoSodaException
    {
        // txnNumber and lsid are read unconditionally, so the command must carry both.
        BsonValue txn = cmd.get("txnNumber");
        long txnNumber = txn.asInt64().getValue();

        // get session id
        byte[] lsId = getLsid(cmd);
        String sessionId = ByteArray.rawToHex(lsId);
        transaction = getTransaction(lsId, txnNumber);
        if (transaction == null)
        {
            // expired transaction
            if (commit)
            {
                // A missing transaction is an error only for commit; aborting an unknown or
                // expired transaction returns quietly.
                throw MongoSodaException.buildException(
                  MongoMessage.RR_TRANSACTION_ERROR, "Transaction Transaction not found " + txnNumber);
            }
            else
                return;
        }
        // Ends with the commit flag, then drops the transaction from this manager and from the
        // server map keyed by the hex session id.
        transaction.endTransaction(commit);
        transaction = null;
        global.removeTransaction(sessionId);
    }

    
    /** 
     * Find a transaction in session, if not found look up globally
     * @throw MongoSodaException
     * @return a transaction from the same session
     */
    public MongoTransaction getTransaction(byte[] lsid, long txn)
        throws MongoSodaException
    {
        String key = ByteArray.rawToHex(lsid);
        // The cached transaction is reused only when it belongs to the same session; otherwise the
        // server map is consulted. Either way the result is left in the transaction field.
        if (transaction == null || !transaction.getSessionKey().equals(key))
            transaction = global.getTransaction(key);

        // A different number on the same session is an error while the old transaction is still
        // valid; an expired one is removed here and on the server and null is returned. Example:
        // session holds valid txn 5, a request for 6 throws; once 5 has expired, 6 may start.
        if (transaction != null && transaction.getTxnNumber() != txn)
        {
            // check if old transaction has expired
            if (transaction.isTxnValid())
            {
                throw MongoSodaException.buildException(MongoMessage.RR_TRANSACTION_ERROR,
                        "Session's transaction number does not match");
            }
            else
            {
                // old transaction has expired
                transaction = null;
                global.removeTransaction(key);
            }
        }

        return transaction;
    }

    boolean isInTransaction()
    {
        return transaction != null;
    }

    public OracleJsonFactory getJsonFactory()
    {
        return jFactory;
    }
    
    /**
     * Builds a new handler on the current connection on every call, without caching it or checking
     * for a transaction; a null name gives null.
     */
    public MongoSodaHandler getNewHandler(String dbname)
        throws MongoSodaException
    {
        if (dbname == null)
            return null;
        
        dbname = dbname.toLowerCase();
        MongoSodaHandler handler = new MongoSodaHandler(shared, metrics, this, dbname);
        handler.setDatabase(conn);
        // A cache timeout of zero or less leaves the handler's own setting untouched.
        long maxCacheTimeout = conf.getCacheTimeout();
        if (maxCacheTimeout > 0)
            handler.setCacheTimeout(maxCacheTimeout);
        return handler;
    }
    
    /**
     * While a transaction is active its handler is returned whatever database is named, so all its
     * commands share one handler; otherwise the cached handler for the lower-cased name is
     * returned or created.
     */
    public MongoSodaHandler getHandler(String dbname)
        throws MongoSodaException
    {
        if (dbname == null)
            return null;
        
        if (transaction != null)
            // always return transaction's handler
            return transaction.getHandler();

        dbname = dbname.toLowerCase();
        MongoSodaHandler handler = handlers.get(dbname);
        if (handler != null)
            return handler;

        // create handler via manager
        handler = new MongoSodaHandler(shared, metrics, this, dbname);
        handler.setDatabase(conn);
        long maxCacheTimeout = conf.getCacheTimeout();
        if (maxCacheTimeout > 0)
            handler.setCacheTimeout(maxCacheTimeout);
        handlers.put(dbname, handler);

        return handler;
    }

    /**
     * Cursors from the server-wide map may carry a handler built by another manager; caching it
     * under its account name and attaching this manager lets releaseHandlers here close or release
     * it. A handler without an account name is attached but not cached.
     */
    private MongoCursor registerHandler(MongoCursor cursor)
    {
        if (cursor != null)
        {
            // handle cursor belonging to transaction or global
            MongoSodaHandler handler = cursor.getSodaHandler();
            
            if (handler != null)
            {
                String account = handler.getAccountName();
                if (account != null)
                    this.handlers.put(account, handler);
                handler.attachManager(this);
            }
        }
        return cursor;
    }

    /** 
     * returns a cursor from the shared map
     * @return the cursor that was stored earlier
     */
    public MongoCursor getCursor(long cursornum)
    {
        // Inside a transaction only the transaction's own cursors are visible; otherwise the
        // shared map is searched and the cursor's handler adopted.
        if (transaction != null)
            return transaction.getCursor(cursornum);
        else
            return registerHandler(global.getCursor(cursornum));
    }
    
    /**
     * Close and remove the cursor 
     *
     * @param cursor a cursor
     * @return false if the cursor cannot be found
     *
     */
    public boolean closeCursor(MongoCursor cursor)
    {
        return closeCursor(cursor.getNumber());
    }

    /**
     * Close and remove the cursor 
     *
     * @param cursornum a cursornumber
     * @return false if the cursor cannot be found
     */
    public boolean closeCursor(long cursornum)
    {
        MongoCursor cursor = null;
        // The transaction state is read once, so removal and closing use the same source.
        boolean inTxn = (transaction != null);

        if (inTxn)
            cursor = transaction.removeCursor(cursornum);
        else
            cursor = global.removeCursor(cursornum);
        if (cursor == null)
            return false;
        
        if (!inTxn)
            registerHandler(cursor);

        // close cursor underlyingSODA resources
        try
        {
            // Transaction cursors use txnClose, others close; an IOException is only logged, so
            // true is still returned once the cursor was removed.
            if (inTxn)
                cursor.txnClose();
            else
                cursor.close();
        }   
        catch (IOException e)
        {
            log.warning(e.getMessage());
        }
        return true;
    }

    /**
     * Assign a cursor number and returns it.  However, it does not
     * put into outstanding cursor list in server until 'storeCursor'
     * is called. 
     *
     * @return cursor number
     */
    public long assignCursor()
    {
        return global.assignCursor();
    }

    /**
     * Adds an cursor to pending list. 
     */
    public void storeCursor(MongoCursor cursor)
    {
        // In a transaction the cursor goes onto the transaction only, with no lock and no handler
        // registration.
        if (transaction != null)
        {
            transaction.putCursor(cursor);
            return;
        }

        // Outside a transaction the cursor's lock is taken, waiting with no limit, before it is
        // published in the shared map.
        cursor.getLock(MongoCursor.WAIT_INDEFINITELY);

        global.putCursor(cursor);
        registerHandler(cursor);
    }
    
    public JsonFactoryProvider getJsonFactoryProvider()
    {
        return jProvider;
    }

    public DocumentCodec getTranscoder()
    {
        // Created on first use and reused after that; stays null when no transcoder factory was
        // given.
        if (transcoder == null && transcoderFactory != null)
            transcoder = transcoderFactory.getCodec();
        return transcoder;
    }

    public String getSchemaName(String dbname)
    {
        return MongoServer.schemaFromDb(dbname);
    }
    
    public DocumentCodec<BsonDocument> getBsonCodec()
    {
        return codecFactory.getCodec();
    }

    public MongoCursor listDatabases(MongoContext ctx)
        throws MongoSodaException
    {
        List<String> results = global.getDatabaseNames(shared);
        long cursorNumber = assignCursor();
        final int  num = results.size();
        MongoCursor cursor;
        // With no names the cursor is empty and admin is not added; otherwise each name becomes a
        // {name: ...} document and admin is appended when absent. Example: [sales] yields [{name:
        // sales}, {name: admin}].
        if (num == 0)
        {
            cursor = new MongoCursor(cursorNumber);
        }
        else
        {
            boolean hasAdmin = false;
            boolean hasConfig = false;
            ArrayList<BsonDocument> bdocs = new ArrayList<BsonDocument>(num);

            for (String dbName : results)
            {
                if (dbName.equals("admin"))
                    hasAdmin = true;

                if (dbName.equals("config"))
                    hasConfig = true;

                BsonDocument doc = new BsonDocument();
                doc.put("name", ctx.stringToBson(dbName));
                bdocs.add(doc);
            }
            if (!hasAdmin)
            {
                BsonDocument doc = new BsonDocument();
                doc.put("name", ctx.stringToBson("admin"));
                bdocs.add(doc);
            }
            cursor = new MongoCursor(cursorNumber, bdocs);

        }
        // Stored through storeCursor, so the cursor lands on the active transaction when there is
        // one.
        cursor.setSystemCollectionName("admin.system.databases");
        storeCursor(cursor);
        return cursor;
    }

    // shutdown
    public void releaseHandlers()
    {
        // A handler bound to a different connection, such as one adopted by registerHandler, is
        // closed; one on this manager's connection is only released.
        for (MongoSodaHandler handler : handlers.values())
        {
            // close handlers not using the current connection, otherwise just release
            if (!handler.usesConnection(conn))
                handler.close();
            else
                handler.release();
        }
        // Emptying the cache makes later getHandler calls build new handlers.
        handlers.clear();
    }
    
    private final HashMap<String, String> nameCache = new HashMap<>();
    String nameFromCache(String name)
    {
        // A null name is returned as is; a local hit skips the server, and a miss takes the name
        // from the server-wide cache and records it locally.
        if (name == null)
            return name;
        String oldName = nameCache.get(name);
        if (oldName == null)
        {
            oldName = global.nameFromCache(name);
            nameCache.put(oldName, oldName);
        }
        return oldName;
    }
    
    public void close()
    {
        releaseHandlers();
    }

    /**
     * Volatile so a value written by setBusyDatabase is visible to a thread calling
     * cancelOperation.
     */
    private volatile OracleDatabase busyDatabase = null;

    public void setBusyDatabase(OracleDatabase db)
    {
        this.busyDatabase = db;
    }

    public synchronized boolean cancelOperation()
    {
        // The field is read once so the cancel works on one consistent value even if it is reset
        // meanwhile.
        OracleDatabase db = busyDatabase;
        return MongoSodaHandler.cancelOperation(db);
    }
}
