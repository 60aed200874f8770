package oracle.ml;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.logging.Logger;

import oracle.json.common.MetricsCollector;
import oracle.json.util.HashFuncs;
import oracle.soda.OracleCollection;
import oracle.soda.OracleDatabase;
import oracle.soda.OracleDocument;
import oracle.soda.OracleException;

import org.bson.BsonDocument;
import org.bson.BsonObjectId;
import org.bson.BsonValue;
import org.bson.json.JsonMode;
import org.bson.json.JsonWriterSettings;

/** SODA access to one database (schema): on the manager's connection,
 * or on a connection of its own for a transaction.
 * A document's key is the canonical Extended JSON text of its _id;
 * its content (without _id) is Extended JSON too.
 */
public class MongoSodaHandler
{
    final static Logger log = Logger.getLogger(MongoSodaHandler.class.getName());

    private static final JsonWriterSettings EXTENDED =
        JsonWriterSettings.builder().outputMode(JsonMode.EXTENDED).build();

    // SODA users and their credentials (DBMS_SODA_USER_ADMIN's store), one row per credential type
    private static final String USERS_DDL = "CREATE TABLE IF NOT EXISTS SODA_USERS (ID VARBINARY(16),"
        + " USER_NAME VARCHAR(255), CRED_TYPE VARCHAR(64), CREDENTIAL VARCHAR(4000), PRIMARY KEY (ID, CRED_TYPE))";

    private final MongoSharedServices shared;
    private final String dbname;
    private MongoSodaManager manager;

    private Connection conn = null;
    private OracleDatabase db = null;
    // connection opened by startTransaction, closed by this handler
    private boolean ownConnection = false;

    MongoSodaHandler(MongoSharedServices shared, MetricsCollector metrics, MongoSodaManager manager, String dbname)
    {
        this.shared = shared;
        this.manager = manager;
        this.dbname = dbname;
    }

    void setDatabase(Connection conn)
    {
        this.conn = conn;
        // A null connection clears the database as well, so later calls cannot reach a stale one.
        this.db = (conn == null) ? null : new OracleDatabase(conn);
    }

    /** Opens a connection of its own to the schema, with autocommit off. */
    void startTransaction()
        throws MongoSodaException
    {
        try
        {
            // Opens a fresh connection rather than reusing the manager's, so other requests on
            // that connection stay outside the transaction.
            Connection txnConn = shared.getConnectionManager().getConnection(dbname);
            if (txnConn == null)
                throw MongoSodaException.buildException(MongoMessage.EX_NO_CONNECTION);
            // With autocommit off, every command until endTransaction belongs to one transaction.
            txnConn.setAutoCommit(false);
            setDatabase(txnConn);
            // Set only after the connection is fully prepared; close() closes only connections
            // marked as owned.
            ownConnection = true;
        }
        catch (SQLException e)
        {
            throw new MongoSodaException(e);
        }
    }

    /** Commits or rolls back the transaction, then closes its connection. */
    void endTransaction(boolean commit)
        throws MongoSodaException
    {
        try
        {
            // Precondition: startTransaction succeeded. The connection is closed in finally even
            // if commit or rollback throws.
            if (commit)
                conn.commit();
            else
                conn.rollback();
        }
        catch (SQLException e)
        {
            throw new MongoSodaException(e);
        }
        finally
        {
            close();
        }
    }

    public Connection getConnection()
    {
        return conn;
    }

    String getAccountName()
    {
        return dbname;
    }

    String getSchemaName()
    {
        return MongoServer.schemaFromDb(dbname);
    }

    void setCacheTimeout(long timeout)
    {
        // the SODA stand-in caches no collection descriptors
    }

    void attachManager(MongoSodaManager manager)
    {
        this.manager = manager;
    }

    private void setBusy(boolean busy)
    {
        // The manager has one busy slot for all its handlers. Clearing it sets null whichever
        // handler set it.
        MongoSodaManager mgr = manager;
        if (mgr != null)
            mgr.setBusyDatabase(busy ? db : null);
    }

    private static String keyOf(BsonValue id)
    {
        String json = new BsonDocument("_id", id).toJson(EXTENDED);
        // Renders {"_id": value} and keeps the text between the first colon and the closing brace.
        // For example {"_id": "a"} gives "a", quotes included. The first colon is always the one
        // after "_id", since that name contains none. Extended mode keeps the BSON type, so 1 as
        // int32 and 1 as int64 give different keys.
        return json.substring(json.indexOf(':') + 1, json.length() - 1).trim();
    }

    /** Inserts documents, creating the collection when absent; returns the number inserted. */
    public int insert(String collection, List<BsonDocument> docs)
        throws MongoSodaException
    {
        int n = 0;
        // Marks the database busy so cancelOperation can reach this call. The finally clears it so
        // a later idle period is not cancelled.
        setBusy(true);
        try
        {
            OracleCollection coll = db.openCollection(collection);
            if (coll == null)
                coll = db.createCollection(collection);
            for (BsonDocument doc : docs)
            {
                // Work on a copy so the caller's document keeps its _id.
                BsonDocument content = doc.clone();
                BsonValue id = content.remove("_id");
                if (id == null)
                    id = new BsonObjectId();
                coll.insert(new OracleDocument(keyOf(id), content.toJson(EXTENDED)));
                // Counts only documents stored. A failure midway throws, and documents already
                // stored are not undone here.
                ++n;
            }
            return n;
        }
        catch (OracleException e)
        {
            // a duplicate key maps to MongoDB's code 11000
            throw new MongoSodaException(e);
        }
        finally
        {
            setBusy(false);
        }
    }

    /** Opens a cursor over all documents of the collection in insertion order (empty if it is missing). */
    public MongoCursor openCursor(long cursorId, String collection)
        throws MongoSodaException
    {
        setBusy(true);
        try
        {
            OracleCollection coll = db.openCollection(collection);
            // A null source stands for a missing collection. The busy mark is cleared on return,
            // so fetching from the cursor later is outside it.
            return new MongoCursor(cursorId, collection, this, (coll == null) ? null : coll.find());
        }
        catch (OracleException e)
        {
            throw new MongoSodaException(e);
        }
        finally
        {
            setBusy(false);
        }
    }

    BsonDocument convertDocumentToBson(OracleDocument odoc, String key, boolean keysHiddenOrMissing)
        throws OracleException, MongoSodaException
    {
        String content = odoc.getContentAsString();
        if (content == null)
            return null;
        BsonDocument doc = BsonDocument.parse(content);
        // The key is added back as _id only when there is one and it is neither hidden nor
        // missing.
        if (key != null && !keysHiddenOrMissing)
            BsonJsonUtils.insertKey(doc, key);
        return doc;
    }

    // the connection, once the users table exists
    private Connection usersTable()
        throws SQLException
    {
        // The DDL runs before every credential call. IF NOT EXISTS makes repeats harmless.
        try (Statement ddl = conn.createStatement())
        {
            ddl.execute(USERS_DDL);
        }
        return conn;
    }

    MongoUser getCredential(String username, String credType)
        throws MongoSodaException
    {
        try (PreparedStatement ps = usersTable().prepareStatement(
                 "SELECT CREDENTIAL FROM SODA_USERS WHERE USER_NAME = ? AND CRED_TYPE = ?"))
        {
            ps.setString(1, username);
            ps.setString(2, credType);
            try (ResultSet rs = ps.executeQuery())
            {
                // Only the first matching row is read. The primary key is (ID, CRED_TYPE), so a
                // name alone does not pick a single user.
                if (!rs.next())
                    return null;
                MongoUser user = new MongoUser();
                user.credential = rs.getString(1);
                return user;
            }
        }
        catch (SQLException e)
        {
            throw new MongoSodaException(e);
        }
    }

    /** Sets (or with null unsets) a credential of an existing user. */
    void setCredential(byte[] userid, String credType, String credential)
        throws MongoSodaException
    {
        // USER_NAME is copied from an existing row with this id. With no row for the id, the
        // SELECT is empty and nothing is written. A null credential keeps the row with CREDENTIAL
        // set to null.
        try (PreparedStatement ps = usersTable().prepareStatement(
                 "MERGE INTO SODA_USERS (ID, USER_NAME, CRED_TYPE, CREDENTIAL) KEY (ID, CRED_TYPE)"
                 + " SELECT ID, USER_NAME, ?, ? FROM SODA_USERS WHERE ID = ? LIMIT 1"))
        {
            ps.setString(1, credType);
            ps.setString(2, credential);
            ps.setBytes(3, userid);
            ps.executeUpdate();
        }
        catch (SQLException e)
        {
            throw new MongoSodaException(e);
        }
    }

    /** Returns the id of a user, or null if there is none. */
    public byte[] getUserId(String username)
        throws MongoSodaException
    {
        try (PreparedStatement ps = usersTable().prepareStatement(
                 "SELECT ID FROM SODA_USERS WHERE USER_NAME = ? LIMIT 1"))
        {
            ps.setString(1, username);
            try (ResultSet rs = ps.executeQuery())
            {
                return rs.next() ? rs.getBytes(1) : null;
            }
        }
        catch (SQLException e)
        {
            throw new MongoSodaException(e);
        }
    }

    /** Creates a user (its USER row, without credential) under a new random 16-byte id; returns the id. */
    public byte[] createUser(String username)
        throws MongoSodaException
    {
        // 16 random bytes, matching the VARBINARY(16) ID column. The name is not checked against
        // existing rows.
        byte[] id = new HashFuncs().getRandomBytes(16);
        try (PreparedStatement ps = usersTable().prepareStatement(
                 "INSERT INTO SODA_USERS (ID, USER_NAME, CRED_TYPE) VALUES (?, ?, 'USER')"))
        {
            ps.setBytes(1, id);
            ps.setString(2, username);
            ps.executeUpdate();
            return id;
        }
        catch (SQLException e)
        {
            throw new MongoSodaException(e);
        }
    }

    void closeCursor()
    {
        // the SODA stand-in keeps no cursor state: MongoCursor closes the OracleCursor itself
    }

    /** Closes this handler if no manager holds it any more (after release). */
    void closeIfUnmanaged()
    {
        // A handler still held by a manager is closed through that manager instead.
        if (manager == null)
            close();
    }

    /** Detaches this handler from its manager; its cursors stay usable. */
    void release()
    {
        manager = null;
    }

    boolean usesConnection(Connection conn)
    {
        // Identity comparison: this tells whether the handler runs on exactly this connection
        // object.
        return this.conn == conn;
    }

    /** Closes the connection this handler opened itself (uncommitted work is rolled back). */
    void close()
    {
        // Only a connection opened by startTransaction is closed here; the manager's connection is
        // left to its owner.
        if (!ownConnection)
            return;
        // Cleared first, so a second close is a no-op even if closing throws.
        ownConnection = false;
        try
        {
            conn.close();
        }
        catch (SQLException e)
        {
            log.warning(e.getMessage());
        }
    }

    static boolean cancelOperation(OracleDatabase db)
    {
        // A null database means nothing is running, so nothing is cancelled.
        return db != null && db.cancel();
    }
}
