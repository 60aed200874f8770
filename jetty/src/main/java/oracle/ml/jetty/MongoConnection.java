/*
 * Serves one MongoDB client over Jetty. onFillable gathers bytes into a buffer and cuts whole wire
 * messages by their length prefix; handle decodes each OP_MSG or OP_QUERY into a command document
 * whose first key selects a handler in run. Replies go out through MongoContext.reply unless the
 * client set moreToCome. The tenant is set by initTenant, called directly or with the TLS SNI name
 * after the handshake, and a refusal closes the connection once it is open. SASL PLAIN sign-in
 * attaches a SQL connection and SODA manager, which signOut releases.
 */
package oracle.ml.jetty;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.ExtendedSSLSession;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SNIServerName;
import javax.net.ssl.SSLSession;

import oracle.json.common.JsonFactoryProvider;
import oracle.json.common.MetricsCollector;
import oracle.json.util.HashFuncs;
import oracle.ml.BsonCodecFactory;
import oracle.ml.MongoAccessLog;
import oracle.ml.MongoCluster;
import oracle.ml.MongoConnectionManager;
import oracle.ml.MongoContext;
import oracle.ml.MongoCursor;
import oracle.ml.MongoMessage;
import oracle.ml.MongoOp;
import oracle.ml.MongoServer;
import oracle.ml.MongoSharedServices;
import oracle.ml.MongoSodaException;
import oracle.ml.MongoSodaHandler;
import oracle.ml.MongoSodaManager;
import oracle.ml.MongoUser;
import oracle.ml.agg.DBStageResult;
import oracle.ml.agg.MongoStageIndexStats;
import oracle.ml.agg.MongoStageSQL;
import oracle.ml.agg.PipelineStage;
import oracle.soda.OracleDatabase;
import oracle.sql.json.OracleJsonFactory;

import org.bson.BsonArray;
import org.bson.BsonBinary;
import org.bson.BsonBinaryReader;
import org.bson.BsonBoolean;
import org.bson.BsonDateTime;
import org.bson.BsonDocument;
import org.bson.BsonDouble;
import org.bson.BsonInt32;
import org.bson.BsonInt64;
import org.bson.BsonObjectId;
import org.bson.BsonString;
import org.bson.BsonValue;
import org.bson.codecs.BsonDocumentCodec;
import org.bson.codecs.DecoderContext;
import org.bson.types.ObjectId;
import org.eclipse.jetty.io.AbstractConnection;
import org.eclipse.jetty.io.EndPoint;
import org.eclipse.jetty.io.ssl.SslConnection;
import org.eclipse.jetty.io.ssl.SslHandshakeListener;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.util.BufferUtil;
import org.eclipse.jetty.util.FutureCallback;

/**
 * Connection of a MongoDB client: reads its wire messages (OP_MSG, OP_QUERY on $cmd),
 * runs their commands on the tenant and answers (OP_MSG, OP_REPLY).
 */
public class MongoConnection extends AbstractConnection implements SslHandshakeListener {

  protected final static Logger LOG = Logger.getLogger(MongoConnection.class.getName());

  // the server a load-balanced client is pinned to
  private static final BsonObjectId SERVICE_ID = new BsonObjectId(new ObjectId());
  /**
   * Process-wide counter: each connection takes the next value, starting at 1, and hello reports
   * it as connectionId.
   */
  private static final AtomicInteger CONNECTION_IDS = new AtomicInteger();
  private static final BsonDocumentCodec CODEC = new BsonDocumentCodec();

  private final MongoConnectionFactory factory;
  private final int connectionId = CONNECTION_IDS.incrementAndGet();
  /**
   * Remote "address:port" captured once at construction; null when the endpoint has no remote
   * address.
   */
  private final String client;
  /**
   * Unread bytes lie between position and limit; the buffer starts at 16 KiB and is replaced by a
   * larger one when a message outgrows it.
   */
  private ByteBuffer in = BufferUtil.allocate(16384);

  /**
   * Tenant and request context; both stay null unless initTenant accepts the connection.
   */
  private MongoSharedServices shared;
  private MongoContext ctx;
  private String host;
  /**
   * Set by onOpen. refuse can close only after this, because before it onOpen itself checks reason
   * and closes.
   */
  private boolean opened = false;
  /**
   * True only after the rate monitor counted this open, so onClose releases a connection slot only
   * when one was taken.
   */
  private boolean counted = false;
  /**
   * Non-null once the connection is refused; it stops the message loop and goes to the access log
   * on close.
   */
  private MongoAccessLog.CloseReason reason = null;
  private String reasonMsg = null;

  // after sign-in
  private volatile MongoSodaManager manager = null;
  /**
   * Schema user of the current sign-in; checkUser maps it to the one database this connection may
   * use.
   */
  private String user = null;
  /**
   * Owned by this connection; signOut closes it.
   */
  private Connection sqlConnection = null;

  /**
   * Volatile so other threads reading isActive or getRequestStart see the current value; 0 means
   * idle.
   */
  private volatile long requestStart = 0L;

  public MongoConnection(Connector connector, EndPoint endPoint, Executor executor, MongoConnectionFactory factory) {
    super(endPoint, executor);
    this.factory = factory;
    // The connector argument is not kept.
    this.client = getRemoteAddress(endPoint);
  }

  public static String getRemoteAddress(EndPoint endPoint) {
    InetSocketAddress address = endPoint.getRemoteAddress();
    // Joins the host address and port with a colon.
    return address == null ? null : address.getAddress().getHostAddress() + ":" + address.getPort();
  }

  /** @return the MongoConnection of an end point (behind TLS too), or null */
  public static MongoConnection unwrapConnection(EndPoint endPoint) {
    org.eclipse.jetty.io.Connection connection = endPoint.getConnection();
    // Behind TLS the endpoint's own connection is the SslConnection, and the MongoConnection sits
    // on its decrypted endpoint.
    if (connection instanceof SslConnection)
      connection = ((SslConnection) connection).getDecryptedEndPoint().getConnection();
    return connection instanceof MongoConnection ? (MongoConnection) connection : null;
  }

  /** Sets the tenant (null: the host maps to none) and opens the connection on it, within its limits. */
  public void initTenant(MongoSharedServices tenant, String host, int port) {
    // Stored before any refusal so the close log can still name the host.
    this.host = host;
    if (tenant == null) {
      refuse(MongoAccessLog.CloseReason.INVALID, "No tenant for host " + host);
      return;
    }
    MongoConnectionManager cm = tenant.getConnectionManager();
    // The rate monitor returns a message when the connection count or opening rate would exceed
    // the tenant's limits, and null when the connection may open.
    MongoMessage limit = tenant.getRateMonitor().openConnection(cm.getMaxTCPConnections(), cm.getMaxTCPConnectionRate());
    if (limit != null) {
      refuse(MongoAccessLog.CloseReason.INVALID, limit.get(host));
      return;
    }
    // Marked only on acceptance, so a refused connection never calls closeConnection.
    counted = true;
    shared = tenant;
    ctx = new MongoContext(tenant, client);
    // getAccesLog is the tenant's method name as spelled.
    tenant.getAccesLog().open(host, port, client, getHost2());
  }

  private String getHost2() {
    // Reads the AUTHORITY2 attribute the endpoint carries; it is passed to the access log on both
    // open and close.
    return (String) MongoConnectionFactory.ConnectionAttribute.AUTHORITY2.get(getEndPoint());
  }

  private void refuse(MongoAccessLog.CloseReason reason, String msg) {
    LOG.fine(msg);
    this.reason = reason;
    this.reasonMsg = msg;
    // Before onOpen nothing is closed here; onOpen sees reason and closes instead.
    if (opened)
      close();
  }

  /** With SNI the tenant is the server name the client asked for. */
  @Override
  public void handshakeSucceeded(SslHandshakeListener.Event event) {
    // If the client sent several host names, the last one wins; with none, the tenant lookup gets
    // null.
    String name = null;
    SSLSession session = event.getSSLEngine().getSession();
    if (session instanceof ExtendedSSLSession)
      for (SNIServerName sni : ((ExtendedSSLSession) session).getRequestedServerNames())
        if (sni instanceof SNIHostName)
          name = ((SNIHostName) sni).getAsciiName();
    // -1 stands in the port slot because SNI carries no port.
    initTenant(factory.getTenants().getMongoTenant(name), name, -1);
  }

  /** @return true while a request runs */
  public boolean isActive() {
    return requestStart != 0L;
  }

  /** @return when the running request started (ms), 0 when none */
  public long getRequestStart() {
    return requestStart;
  }

  /** @return the SODA manager, null before sign-in */
  public MongoSodaManager getSodaManager() {
    return manager;
  }

  @Override
  public void onOpen() {
    super.onOpen();
    // Order matters: a refusal that came earlier, for example from a TLS handshake, sets reason
    // before this point.
    opened = true;
    if (reason != null)
      close();
    else
      fillInterested();
  }

  @Override
  public void onClose(Throwable cause) {
    super.onClose(cause);
    // Releases the manager and SQL connection first, then the rate-monitor slot.
    signOut();
    if (counted)
      shared.getRateMonitor().closeConnection();
    // Uses the factory's log rather than the tenant's, so refused connections with no tenant are
    // still logged.
    MongoAccessLog log = factory.getAccessLog();
    if (log != null)
      log.close(host, client, getHost2(), reason, reasonMsg);
  }

  private void signOut() {
    // Manager first, then its SQL connection. A failing close is logged and ignored, and both
    // fields end null, so calling this twice is harmless.
    if (manager != null)
      manager.close();
    manager = null;
    try {
      if (sqlConnection != null)
        sqlConnection.close();
    } catch (SQLException e) {
      LOG.fine(e.getMessage());
    }
    sqlConnection = null;
  }

  /** Reads messages (one may span several reads) and answers each. */
  @Override
  public void onFillable() {
    try {
      while (true) {
        // fill appends to the buffer and returns the bytes read: 0 when none are ready, -1 at end
        // of stream.
        int n = getEndPoint().fill(in);
        // Four bytes are enough to peek at the length prefix; a refusal stops processing even if
        // more messages are buffered.
        while (reason == null && in.remaining() >= 4) {
          // Absolute read, so nothing is consumed. The order is set on every pass because a
          // replacement buffer starts big-endian.
          int length = in.order(ByteOrder.LITTLE_ENDIAN).getInt(in.position());
          // The length counts the 16-byte header of four int32 fields, so anything shorter is
          // malformed; the upper bound comes from the factory's configuration.
          if (length < 16 || length > factory.getConfiguration().getMessageLimit()) {
            refuse(MongoAccessLog.CloseReason.SEVERE, "Message of " + length + " bytes refused");
            return;
          }
          if (in.remaining() < length) {
            // Grows to exactly the message length: with 16384 capacity and a 40000-byte message of
            // which 10000 bytes have arrived, a 40000-byte buffer takes the 10000, and later fills
            // add the rest.
            if (in.capacity() < length) {
              ByteBuffer bigger = BufferUtil.allocate(length);
              BufferUtil.append(bigger, in);
              in = bigger;
            }
            break;
          }
          // Copying gives handle a buffer that starts at position 0, which its end arithmetic
          // relies on, and consumes the message from in.
          byte[] message = new byte[length];
          in.get(message);
          handle(ByteBuffer.wrap(message).order(ByteOrder.LITTLE_ENDIAN));
        }
        if (reason != null)
          return;
        // End of stream is handled only after every complete buffered message has been answered.
        if (n < 0) {
          close();
          return;
        }
        if (n == 0) {
          // Nothing more to read now; Jetty calls onFillable again when data arrives.
          fillInterested();
          return;
        }
      }
    } catch (IOException | RuntimeException e) {
      // Any I/O or runtime failure, including malformed messages and writes that failed, ends the
      // connection.
      LOG.fine(e.getMessage());
      close();
    }
  }

  private void handle(ByteBuffer msg) throws IOException {
    // Total message length including the header; for OP_MSG it bounds the sections.
    int length = msg.getInt();
    int requestId = msg.getInt();
    msg.getInt(); // responseTo
    int opCode = msg.getInt();
    BsonDocument cmd = null;
    String db;
    boolean moreToCome = false;
    if (opCode == MongoOp.OP_MSG) {
      int flags = msg.getInt();
      // Flag bit value 2 is moreToCome: the client expects no reply to this message.
      moreToCome = (flags & 2) != 0;
      // With checksumPresent (bit value 1), sections stop 4 bytes early: length 100 gives end 96,
      // and the trailing checksum is left unread.
      int end = length - ((flags & 1) != 0 ? 4 : 0); // checksum
      BsonDocument sequences = new BsonDocument();
      while (msg.position() < end) {
        // Section kind 0 is the body document; any other kind is treated as a document sequence.
        if (msg.get() == 0) {
          cmd = readDocument(msg);
        } else {
          // position() is evaluated before getInt advances, and the size counts its own four
          // bytes, so sectionEnd is the start of the size field plus the size.
          int sectionEnd = msg.position() + msg.getInt();
          String name = readCString(msg);
          BsonArray docs = new BsonArray();
          while (msg.position() < sectionEnd)
            docs.add(readDocument(msg));
          // Each sequence is stored as an array under its identifier, so an insert's "documents"
          // sequence reaches insert() as a command field.
          sequences.put(name, docs);
        }
      }
      // A message with no body section leaves cmd null; the resulting NullPointerException reaches
      // onFillable, which closes the connection.
      cmd.putAll(sequences);
      // Commands without $db run against "admin".
      db = cmd.getString("$db", new BsonString("admin")).getValue();
    } else if (opCode == MongoOp.OP_QUERY) {
      msg.getInt(); // flags
      // The namespace is "db.collection", for example "admin.$cmd"; only the database part before
      // the first dot is used.
      String ns = readCString(msg);
      msg.getInt(); // numberToSkip
      msg.getInt(); // numberToReturn
      cmd = readDocument(msg);
      // Some clients wrap the command as {$query: cmd, ...}; the wrapper is dropped.
      if (cmd.isDocument("$query"))
        cmd = cmd.getDocument("$query");
      // A namespace without a dot makes substring throw, which closes the connection.
      db = ns.substring(0, ns.indexOf('.'));
    } else {
      refuse(MongoAccessLog.CloseReason.SEVERE, "Unsupported opCode " + opCode);
      return;
    }

    // The first key names the command; an empty document gives "", which run rejects as not
    // implemented.
    String cmdName = cmd.isEmpty() ? "" : cmd.getFirstKey();
    requestStart = System.currentTimeMillis();
    ctx.startRequest(cmdName, requestId, length);
    MongoOp reply = null;
    try {
      try {
        BsonDocument body = run(cmdName, cmd, db);
        // Only OP_MSG requests get an OP_MSG reply; the flag lets the context pick the reply
        // format.
        reply = ctx.reply(body, opCode == MongoOp.OP_MSG, requestId);
      } catch (MongoSodaException e) {
        // Command failures become an error body with ok 0 rather than closing the connection;
        // unexpected runtime errors are also logged at SEVERE.
        reply = ctx.reply(error(e), opCode == MongoOp.OP_MSG, requestId);
      } catch (RuntimeException e) {
        LOG.severe(MongoServer.renderException(e));
        reply = ctx.reply(error(new MongoSodaException(e)), opCode == MongoOp.OP_MSG, requestId);
      }
      if (!moreToCome) {
        FutureCallback written = new FutureCallback();
        getEndPoint().write(written, reply.toByteBuffer());
        // Blocks until the write completes, so replies go out in request order before the next
        // buffered message is parsed.
        written.block();
      }
    } catch (MongoSodaException e) {
      // Turns a reply-building or write failure into an IOException, which onFillable answers by
      // closing.
      throw new IOException(e);
    } finally {
      // Runs even on failure, with reply possibly null. It resets requestStart and clears any busy
      // database that an aggregate $sql stage set.
      ctx.endRequest(reply);
      requestStart = 0L;
      if (manager != null)
        manager.setBusyDatabase(null);
    }
  }

  private static BsonDocument readDocument(ByteBuffer msg) {
    // A slice starts at the current position and big-endian, so the order is set again; its first
    // int32 is the document size, including itself.
    ByteBuffer doc = msg.slice().order(ByteOrder.LITTLE_ENDIAN);
    doc.limit(doc.getInt(0));
    // Advances the message past the document: a 22-byte document moves the position by 22.
    msg.position(msg.position() + doc.limit());
    return CODEC.decode(new BsonBinaryReader(doc), DecoderContext.builder().build());
  }

  private static String readCString(ByteBuffer msg) {
    int start = msg.position();
    // Scans to the NUL byte; if none exists, get throws BufferUnderflowException and the
    // connection closes.
    while (msg.get() != 0)
      ;
    // Reads from the backing array, which exists because handle wraps a byte array; the length
    // excludes the NUL.
    return new String(msg.array(), msg.arrayOffset() + start, msg.position() - start - 1, StandardCharsets.UTF_8);
  }

  private static BsonDocument error(MongoSodaException e) {
    // Prefers the error message, falling back to the exception message, and prefers the Mongo
    // error code unless it is -1.
    String msg = e.getErrorMessage();
    int code = e.getMongoErrorCode();
    return new BsonDocument("ok", new BsonDouble(0.0))
        .append("errmsg", new BsonString(msg != null ? msg : String.valueOf(e.getMessage())))
        .append("code", new BsonInt32(code != -1 ? code : e.getErrorCode()));
  }

  private static BsonDocument ok() {
    return new BsonDocument("ok", MongoContext.BSON_DOUBLE_ONE);
  }

  /** Runs a command: its transaction first, then the command. */
  private BsonDocument run(String cmdName, BsonDocument cmd, String db) throws MongoSodaException {
    MongoConnectionManager cm = shared.getConnectionManager();
    // Every command counts against the tenant's request rate, including hello and sasl, before
    // anything else runs.
    if (!shared.getRateMonitor().request(cm.getRequestRate()))
      throw MongoSodaException.buildException(MongoMessage.RR_REQ_RATE_EXCEEDED, host);
    // Transaction state is applied only when signed in, before the command itself.
    if (manager != null)
      manager.setTransaction(cmd, db, ctx);
    // hello, ping and sasl need no sign-in. listDatabases and the transaction commands need
    // sign-in only; the rest also need db to be the signed-in user's database.
    switch (cmdName) {
    case "hello":
    case "isMaster":
    case "ismaster":
      return hello(cmd, cmdName.equals("hello"));
    case "ping":
    case "endSessions":
      return ok();
    case "saslStart":
    case "saslContinue":
      return sasl(cmd);
    case "listDatabases":
      checkUser(cmdName, null);
      return listDatabases();
    case "insert":
      checkUser(cmdName, db);
      return insert(cmd, db);
    case "find":
      checkUser(cmdName, db);
      return find(cmd, db);
    case "getMore":
      checkUser(cmdName, db);
      return getMore(manager, ctx, shared.getCluster(), user, cmd, db);
    case "killCursors":
      checkUser(cmdName, db);
      return killCursors(cmd);
    case "aggregate":
      checkUser(cmdName, db);
      return aggregate(cmd, db);
    case "commitTransaction":
    case "abortTransaction":
      checkUser(cmdName, null);
      // checkUser has just ensured that manager is not null.
      manager.endTransaction(cmd, cmdName.equals("commitTransaction"));
      return ok();
    case "createUser":
    case "updateUser":
      checkUser(cmdName, db);
      return user(cmd, cmdName, db);
    default:
      throw MongoSodaException.buildException(MongoMessage.RR_NOT_IMPLEMENTED, cmdName);
    }
  }

  private void checkUser(String cmdName, String db) throws MongoSodaException {
    if (manager == null)
      throw MongoSodaException.buildException(MongoMessage.RR_NOT_LOGGED_IN);
    // db must be the database that MongoServer.dbFromSchema maps the signed-in user to; a null db
    // skips this check.
    if (db != null && !db.equals(MongoServer.dbFromSchema(user)))
      throw MongoSodaException.buildException(MongoMessage.RR_NOT_AUTHORIZED, cmdName + " on " + db);
  }

  /** Only load-balanced clients: drivers then pin their connections to serviceId. */
  private BsonDocument hello(BsonDocument cmd, boolean hello) throws MongoSodaException {
    // The loadBalanced field must be the boolean true; a missing field or any other value is
    // refused.
    if (!BsonBoolean.TRUE.equals(cmd.get("loadBalanced")))
      throw MongoSodaException.buildException(MongoMessage.RR_NOT_LOADBALANCED);
    // A "hello" command gets isWritablePrimary, while isMaster and ismaster get ismaster.
    // maxBsonObjectSize is 16 MiB, 16777216 bytes.
    return new BsonDocument(hello ? "isWritablePrimary" : "ismaster", BsonBoolean.TRUE)
        .append("maxBsonObjectSize", new BsonInt32(16 * 1024 * 1024))
        .append("maxMessageSizeBytes", new BsonInt32(ctx.getMessageLimit()))
        .append("maxWriteBatchSize", new BsonInt32(100000))
        .append("localTime", new BsonDateTime(System.currentTimeMillis()))
        .append("logicalSessionTimeoutMinutes", new BsonInt32(30))
        .append("connectionId", new BsonInt32(connectionId))
        .append("minWireVersion", new BsonInt32(0))
        .append("maxWireVersion", new BsonInt32(17))
        .append("readOnly", BsonBoolean.FALSE)
        .append("serviceId", SERVICE_ID)
        .append("ok", MongoContext.BSON_DOUBLE_ONE);
  }

  /** SASL PLAIN: the payload "authzid NUL user NUL password" signs the schema user in. */
  private BsonDocument sasl(BsonDocument cmd) throws MongoSodaException {
    // A missing mechanism is accepted as PLAIN.
    if (cmd.containsKey("mechanism") && !"PLAIN".equals(cmd.getString("mechanism").getValue()))
      throw MongoSodaException.buildException(MongoMessage.RR_NOT_SUPPORT_OPTION, cmd.getString("mechanism").getValue());
    byte[] payload = cmd.getBinary("payload").getData();
    BsonDocument body = new BsonDocument("conversationId", new BsonInt32(1))
        .append("payload", new BsonBinary(new byte[0]))
        .append("ok", MongoContext.BSON_DOUBLE_ONE);
    if (payload.length == 0)
      return body.append("done", BsonBoolean.FALSE);
    // The -1 limit keeps empty fields, so "\0app\0pw" splits into "", "app" and "pw"; the first
    // field is ignored.
    String[] parts = new String(payload, StandardCharsets.UTF_8).split("\0", -1);
    MongoConnectionManager cm = shared.getConnectionManager();
    if (parts.length != 3 || !cm.authenticate(parts[1], parts[2].toCharArray()))
      throw MongoSodaException.buildException(MongoMessage.RR_LOGIN_FAILED, parts.length > 1 ? parts[1] : "");
    // Runs only after authentication succeeds, so a failed attempt leaves the previous session
    // intact.
    signOut();
    try {
      sqlConnection = cm.getConnection(parts[1]);
    } catch (SQLException e) {
      // By now the previous session is gone and manager is null, so the client is signed out.
      throw new MongoSodaException(e);
    }
    user = parts[1];
    MongoSodaManager mgr = new MongoSodaManager(shared, shared.getMongoServer(), new MetricsCollector(),
        new JsonFactoryProvider(), new OracleJsonFactory(), new BsonCodecFactory(),
        MongoServer.createTranscoderFactory(), ctx);
    mgr.setConnection(sqlConnection);
    // Published last, after the SQL connection is attached, so readers of the volatile field never
    // see a half-built manager.
    manager = mgr;
    if (LOG.isLoggable(Level.FINE))
      LOG.fine("Signed in " + user + " from " + client);
    return body.append("done", BsonBoolean.TRUE);
  }

  private BsonDocument listDatabases() throws MongoSodaException {
    MongoCursor cursor = manager.listDatabases(ctx);
    BsonArray databases = new BsonArray();
    try {
      // Drains the whole cursor into one reply; finally closes and unlocks it even if next()
      // throws.
      for (BsonDocument doc = cursor.next(); doc != null; doc = cursor.next())
        databases.add(doc);
    } finally {
      manager.closeCursor(cursor);
      cursor.unlock();
    }
    return new BsonDocument("databases", databases).append("ok", MongoContext.BSON_DOUBLE_ONE);
  }

  private BsonDocument insert(BsonDocument cmd, String db) throws MongoSodaException {
    List<BsonDocument> docs = new ArrayList<>();
    // A non-document element throws a runtime error, which handle turns into an error reply.
    for (BsonValue doc : cmd.getArray("documents"))
      docs.add(doc.asDocument());
    int n = manager.getHandler(db).insert(cmd.getString("insert").getValue(), docs);
    return new BsonDocument("n", new BsonInt32(n)).append("ok", MongoContext.BSON_DOUBLE_ONE);
  }

  /** find: the collection's documents through $match, $sort, $skip, $limit and $project. */
  private BsonDocument find(BsonDocument cmd, String db) throws MongoSodaException {
    String coll = cmd.getString("find").getValue();
    MongoSodaHandler handler = manager.getHandler(db);
    long id = manager.assignCursor();
    DBStageResult source = new DBStageResult();
    // The cursor id is assigned before the stages are built so the collection cursor and
    // MongoCursor share it.
    source.setCursor(handler.openCursor(id, coll));
    PipelineStage last = source;
    // Stages chain in this fixed order whatever the order of keys in the command, so skip applies
    // after sort and before limit.
    last = findStage(cmd, "filter", "$match", last);
    last = findStage(cmd, "sort", "$sort", last);
    last = findStage(cmd, "skip", "$skip", last);
    last = findStage(cmd, "limit", "$limit", last);
    last = findStage(cmd, "projection", "$project", last);
    MongoCursor cursor = new MongoCursor(id, handler, coll, last);
    // 101 is the first-batch size when the command gives none.
    BsonDocument body = ctx.cursorBody(manager, cursor, db + "." + coll, batchSize(cmd, 101), true);
    // singleBatch closes the cursor at once; when that close succeeds, the reply reports cursor id
    // 0 so the client sends no getMore.
    if (cmd.getBoolean("singleBatch", BsonBoolean.FALSE).getValue() && manager.closeCursor(id))
      body.getDocument("cursor").put("id", new BsonInt64(0L));
    return body;
  }

  private static PipelineStage findStage(BsonDocument cmd, String key, String stage, PipelineStage last)
      throws MongoSodaException {
    BsonValue value = cmd.get(key);
    // No stage is added for an absent key, an empty document, or the number 0, so limit 0 means no
    // limit and sort {} means no sort.
    if (value == null || value.isDocument() && value.asDocument().isEmpty()
        || value.isNumber() && value.asNumber().longValue() == 0)
      return last;
    return PipelineStage.createStage(stage, value, last);
  }

  private static int batchSize(BsonDocument doc, int dflt) {
    // A batchSize that is present but not numeric throws.
    return doc.getNumber("batchSize", new BsonInt32(dflt)).intValue();
  }

  /** getMore of the cluster port (host, db, user, cmd): a cursor of this node only. */
  static BsonDocument getMore(MongoSharedServices tenant, String user, String db, BsonDocument cmd) throws MongoSodaException {
    // Builds a fresh context, with no client, and a fresh manager; passing no cluster means a
    // cursor not found here is never forwarded.
    MongoContext ctx = new MongoContext(tenant, null);
    MongoSodaManager mgr = new MongoSodaManager(tenant, tenant.getMongoServer(), new MetricsCollector(),
        new JsonFactoryProvider(), new OracleJsonFactory(), new BsonCodecFactory(),
        MongoServer.createTranscoderFactory(), ctx);
    return getMore(mgr, ctx, null, user, cmd, db);
  }

  /** getMore: a cursor of this node, else of the node its number names. */
  private static BsonDocument getMore(MongoSodaManager manager, MongoContext ctx, MongoCluster cluster, String user,
      BsonDocument cmd, String db) throws MongoSodaException {
    long id = cmd.getNumber("getMore").longValue();
    MongoCursor cursor = manager.getCursor(id);
    if (cursor == null) {
      // Forwarding happens only when a cluster is configured with a nonzero node port; otherwise
      // the cursor is reported not found.
      if (cluster == null || cluster.getNodePort() == 0)
        throw MongoSodaException.buildException(MongoMessage.RR_CURSOR_NOT_FOUND, Long.toString(id));
      return cluster.getMore(id, user, db, cmd);
    }
    // The requested db must map to the schema that owns the cursor.
    if (!MongoServer.schemaFromDb(db).equals(cursor.getSchemaName()))
      throw MongoSodaException.buildException(MongoMessage.RR_NOT_AUTHORIZED, "getMore on " + db);
    String ns = db + "." + cmd.getString("collection").getValue();
    // Without batchSize the remaining results come back in one batch.
    return ctx.cursorBody(manager, cursor, ns, batchSize(cmd, Integer.MAX_VALUE), false);
  }

  private BsonDocument killCursors(BsonDocument cmd) {
    BsonArray killed = new BsonArray();
    BsonArray notFound = new BsonArray();
    for (BsonValue id : cmd.getArray("cursors"))
      (manager.closeCursor(id.asNumber().longValue()) ? killed : notFound).add(id);
    return new BsonDocument("cursorsKilled", killed).append("cursorsNotFound", notFound)
        .append("cursorsAlive", new BsonArray()).append("cursorsUnknown", new BsonArray())
        .append("ok", MongoContext.BSON_DOUBLE_ONE);
  }

  /** createUser/updateUser: the SODA user's credentials from pwd for the mechanisms asked (creation: all by default). */
  private BsonDocument user(BsonDocument cmd, String cmdName, String db) throws MongoSodaException {
    boolean create = cmdName.equals("createUser");
    String name = cmd.getString(cmdName).getValue();
    MongoSodaHandler handler = manager.getHandler(db);
    byte[] userid = handler.getUserId(name);
    // Creating needs an absent user and updating needs an existing one; otherwise the matching
    // error is thrown.
    if (create == (userid != null))
      throw MongoSodaException.buildException(create ? MongoMessage.RR_USER_EXISTS : MongoMessage.RR_USER_NOT_FOUND, name);
    int credbits = 0;
    // Mechanism codes start at 1 and run until mechanismTypeForCode returns null; code c sets bit
    // c-1, so code 2 sets value 2. Unknown names set nothing.
    for (BsonValue mechanism : cmd.getArray("mechanisms", new BsonArray()))
      for (int code = 1; MongoUser.mechanismTypeForCode(code) != null; ++code)
        if (MongoUser.mechanismTypeForCode(code).equals(mechanism.asString().getValue()))
          credbits |= 1 << (code - 1);
    if (create) {
      userid = handler.createUser(name);
      if (credbits == 0)
        credbits = (1 << MongoUser.CRED_TYPES.length) - 1;
    } else if (credbits != 0) {
      // An update that names mechanisms drops credentials outside them before any new password is
      // applied.
      MongoServer.reduceCredentials(handler, name, userid, credbits);
    }
    // Without pwd, credentials are only created or reduced, never recomputed.
    if (cmd.containsKey("pwd")) {
      String pwd = cmd.getString("pwd").getValue();
      HashFuncs hasher = new HashFuncs();
      try {
        MongoServer.updateCredentials(handler, hasher, name, userid, pwd, MongoUser.computeMongoDigest(hasher, name, pwd),
            credbits, false);
      } catch (GeneralSecurityException e) {
        throw new MongoSodaException(e);
      }
    }
    return ok();
  }

  /** aggregate: the pipeline over the collection (none for "aggregate: 1"); $sql on a connection of its own. */
  private BsonDocument aggregate(BsonDocument cmd, String db) throws MongoSodaException {
    BsonValue target = cmd.get("aggregate");
    // A non-string target, as in aggregate: 1, leaves coll null, so the pipeline has no collection
    // cursor.
    String coll = target.isString() ? target.asString().getValue() : null;
    MongoSodaHandler handler = manager.getHandler(db);
    long id = manager.assignCursor();
    DBStageResult source = new DBStageResult();
    if (coll != null)
      source.setCursor(handler.openCursor(id, coll));
    PipelineStage last = source;
    for (BsonValue spec : cmd.getArray("pipeline")) {
      String name = spec.asDocument().getFirstKey();
      try {
        last = PipelineStage.createStage(name, spec.asDocument().get(name), last);
      } catch (MongoSodaException | RuntimeException e) {
        // Closes the chain built so far, then rethrows.
        last.close(); // the stages so far: the collection's cursor, a $sql stage's connection
        throw e;
      }
      if (last instanceof MongoStageSQL) {
        try {
          Connection sql = shared.getConnectionManager().getConnection(user);
          ((MongoStageSQL) last).setSQLConnection(sql);
          // Remembered so the $sql statement can be cancelled; handle's finally clears it after
          // the request.
          manager.setBusyDatabase(new OracleDatabase(sql)); // cancelOperation reaches the $sql statement
        } catch (SQLException e) {
          throw new MongoSodaException(e);
        }
        ((MongoStageSQL) last).setTranscoder(manager.getTranscoder());
      }
      if (last instanceof MongoStageIndexStats)
        ((MongoStageIndexStats) last).setCollection(handler, coll);
    }
    MongoCursor cursor = new MongoCursor(id, handler, coll, last);
    // Collection-less aggregates report the namespace "db.$cmd.aggregate".
    String ns = db + "." + (coll != null ? coll : "$cmd.aggregate");
    // The batch size is read from the cursor subdocument, defaulting to 101 when it or its
    // batchSize is absent.
    return ctx.cursorBody(manager, cursor, ns, batchSize(cmd.getDocument("cursor", new BsonDocument()), 101), true);
  }
}
