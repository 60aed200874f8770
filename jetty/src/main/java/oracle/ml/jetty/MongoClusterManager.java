/*
 * Lets a cluster node serve getMore on cursors that live on another node, over HTTP on the cluster
 * port. The constructor derives this node's id from the low three bytes of its local address and
 * keeps the first address component as a network prefix. A cursor number carries the owning node's
 * id and, unless the cluster port is global, that node's port. getTenantCluster returns a
 * per-tenant view whose getMore decodes those fields, rebuilds the peer's URI and posts a BSON
 * request carrying the cluster key; GetMoreHandler on the peer checks the key, runs the getMore
 * locally and returns the BSON reply.
 */
package oracle.ml.jetty;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import oracle.ml.MongoCluster;
import oracle.ml.MongoConfiguration;
import oracle.ml.MongoMessage;
import oracle.ml.MongoServer;
import oracle.ml.MongoSodaException;

import org.bson.BsonBinaryReader;
import org.bson.BsonBinaryWriter;
import org.bson.BsonDocument;
import org.bson.BsonReader;
import org.bson.BsonString;
import org.bson.BsonWriter;
import org.bson.codecs.BsonDocumentCodec;
import org.bson.codecs.DecoderContext;
import org.bson.codecs.EncoderContext;
import org.bson.io.BasicOutputBuffer;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.api.Response;
import org.eclipse.jetty.client.util.BytesContentProvider;
import org.eclipse.jetty.client.util.InputStreamResponseListener;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.jetty.util.ssl.SslContextFactory;

/**
 * Manager for cross cluster communications.
 */
public class MongoClusterManager {

  protected static final Logger LOG = Logger.getLogger(MongoClusterManager.class.getName());

  //Servlet path and request body keys for remote getMore
  public static final String SERVLET_GETMORE = "/cluster/getmore";
  /**
   * Field names of the BSON body posted to SERVLET_GETMORE; both GetMoreHandler and the client
   * side of getMore use them.
   */
  public static final String SERVLET_GETMORE_CMD = "cmd";
  public static final String SERVLET_GETMORE_USER = "user";
  public static final String SERVLET_GETMORE_DB = "db";
  public static final String SERVLET_GETMORE_HOST = "host";
  public static final String SERVLET_GETMORE_KEY = "key";

  final int id;
  final String netPrefix;
  final int port;
  final boolean portGlobal;
  final String key;

  final HttpClient client;

  public MongoClusterManager(MongoConfiguration configuration,
                             SslContextFactory factory) throws Exception {

    this.port = configuration.getClusterPort();
    this.portGlobal = configuration.isClusterPortGlobal();
    this.key = configuration.getClusterKey();
    InetAddress address = InetAddress.getLocalHost();
    byte[] addressBytes = address.getAddress();
    // Packs address bytes 1 to 3 into a 24-bit id: bytes with values 1, 2 and 3 give 0x010203,
    // i.e. 66051. Byte 0 is not part of the id and is carried by netPrefix instead.
    int nodeId = 0xff & addressBytes[1];
    nodeId = (nodeId << 8) | (0xff & addressBytes[2]);
    nodeId = (nodeId << 8) | (0xff & addressBytes[3]);
    this.id = nodeId;
    String host = address.getHostAddress();
    int idx = host.indexOf('.');

    // Keeps the address text up to and including its first dot; joined with the three numbers
    // decoded from a cursor, it rebuilds a peer's address.
    this.netPrefix = host.substring(0,idx+1);
    if (factory != null) {

      //TODO SSL support
      throw new IllegalArgumentException("TODO");

    } else {

      // Started here and shared by the getMore of every tenant view.
      client = new HttpClient();
      client.start();
    }
  }

  /**
   * Logs the cause and builds the cursor-not-found error carrying the command's getMore value, the
   * same error the local checks raise.
   */
  private MongoSodaException cursorNotFound(Exception e, BsonDocument cmd) {
    LOG.severe("Cursor not found for " + cmd.get("getMore") + "\n"
        + MongoServer.renderException(e));
    return MongoSodaException.buildException(
        MongoMessage.RR_CURSOR_NOT_FOUND, new Object[]{cmd.get("getMore")});
  }

  /** Serves SERVLET_GETMORE on the cluster port: the reply of the getMore on a cursor of this node. */
  public static class GetMoreHandler extends AbstractHandler {
    private final MongoTenants tenants;
    private final String key;

    /** key: the cluster's key, which a request must hold (null: every request is refused). */
    public GetMoreHandler(MongoTenants tenants, String key) {
      this.tenants = tenants;
      this.key = key;
    }

    @Override
    public void handle(String target, Request baseRequest, HttpServletRequest request,
                       HttpServletResponse response) throws IOException {
      // Other targets return without being marked handled, which leaves the request to later
      // handlers.
      if (!SERVLET_GETMORE.equals(target))
        return;
      baseRequest.setHandled(true);
      BsonDocumentCodec codec = new BsonDocumentCodec();
      // The whole body is read and decoded as one BSON document before the key is checked.
      BsonDocument body = readDocument(request.getInputStream(), codec);
      // the tenant and user of the body are taken only from a node of the cluster
      if (key == null || !MessageDigest.isEqual(key.getBytes(StandardCharsets.UTF_8),
          body.getString(SERVLET_GETMORE_KEY, new BsonString("")).getValue().getBytes(StandardCharsets.UTF_8))) {
        // The refusal comes before any tenant lookup, so the body's host, user and db are used
        // only once the key matches byte for byte.
        response.sendError(HttpServletResponse.SC_FORBIDDEN);
        return;
      }
      try {
        // host selects the tenant, user and db are passed through, and cmd is the client's
        // original getMore command.
        BsonDocument reply = MongoConnection.getMore(
            tenants.getMongoTenant(body.getString(SERVLET_GETMORE_HOST).getValue()),
            body.getString(SERVLET_GETMORE_USER).getValue(), body.getString(SERVLET_GETMORE_DB).getValue(),
            body.getDocument(SERVLET_GETMORE_CMD));
        BasicOutputBuffer out = new BasicOutputBuffer();
        codec.encode(new BsonBinaryWriter(out), reply, EncoderContext.builder().build());
        // The reply goes back as raw BSON bytes; a MongoSodaException, such as an unknown cursor,
        // becomes a 404 carrying its message.
        out.pipe(response.getOutputStream());
      } catch (MongoSodaException e) {
        response.sendError(HttpServletResponse.SC_NOT_FOUND, e.getMessage());
      }
    }
  }

  public MongoCluster getTenantCluster(String host) {
    return new MongoCluster() {

      public int getNodeId() { return id; }
      public int getNodePort() { return port; }
      public boolean isClusterPortGlobal() {
        return portGlobal;
      }
      public boolean isValidNodeId(int nodeId) {
        //TODO
        return true;
      }

      public BsonDocument getMore(long curNum, String user,
                                  String dbname, BsonDocument cmd) throws MongoSodaException {
        // Cursor number layout: bits 40 to 63 hold the node id and bits 24 to 39 hold the port.
        // For example, curNum = (0x010203L << 40) | (8080L << 24) gives nodeId 0x010203 and
        // nodePort 8080; with a global port the cursor's port bits are ignored.
        int nodeId = (int) (0xFFFFFF & (curNum >> 40));
        int nodePort = portGlobal? port : ((int)(curNum >> 24)) & 0xFFFF;
        // A zero id is also refused, since it cannot name a peer.
        if (nodeId == 0
           || (nodeId == id && nodePort == port)) {
          //A cursor on this node should not be fetched remotely
          throw MongoSodaException.buildException(
              MongoMessage.RR_CURSOR_NOT_FOUND, new Object[]{cmd.get("getMore")});
        }
        // Turns the id back into three dotted numbers, 0x010203 becoming "1.2.3", which are
        // appended to netPrefix to form the peer's address.
        String hostAddr = Integer.toString((nodeId & 0xFF0000) >> 16)
            + "." + Integer.toString((nodeId & 0xFF00) >> 8)
            + "." + Integer.toString(nodeId & 0xFF);
        String uri = "http://" + netPrefix + hostAddr + ":" + Integer.toString(nodePort);
        return getMore(uri,host, user, dbname, cmd);
      }

      private BsonDocument getMore(String uri,String host, String user,
              String db, BsonDocument cmd) throws MongoSodaException {

        BasicOutputBuffer outputBuffer = new BasicOutputBuffer();
        BsonWriter writer = new BsonBinaryWriter(outputBuffer);

        BsonDocument body = new BsonDocument();
        body.put(SERVLET_GETMORE_HOST,
            new BsonString(host));
        body.put(SERVLET_GETMORE_DB,
            new BsonString(db));
        body.put(SERVLET_GETMORE_USER,
            new BsonString(user));
        body.put(SERVLET_GETMORE_CMD, cmd);
        // The key is included only when one is configured; the receiving handler compares it with
        // its own.
        if (key != null)
          body.put(SERVLET_GETMORE_KEY, new BsonString(key));

        BsonDocumentCodec codec = new BsonDocumentCodec();
        codec.encode(writer, body, EncoderContext.builder().build());

        InputStreamResponseListener listener = new InputStreamResponseListener();

        // Sends asynchronously; the listener turns the response into a blocking wait and an input
        // stream.
        client.newRequest(uri + SERVLET_GETMORE).method("POST")
            .content(new BytesContentProvider(
                new byte[][]{outputBuffer.toByteArray()}))
            .send(listener);

        try {
          // Waits at most one second for the response; a timeout throws and ends in the catch
          // below.
          Response response = listener.get(1,
              TimeUnit.SECONDS);

          // Only a 200 response body is decoded as the reply document.
          if (response.getStatus() == 200) {
            try (InputStream in = listener.getInputStream()) {
              return readDocument(in, codec);
            }
          } else {
            LOG.severe("Attept to get shared cursor failed.  "
                + response.getStatus() + " " + response.getReason());
            throw MongoSodaException.buildException(
                MongoMessage.RR_CURSOR_NOT_FOUND, new Object[]{cmd.get("getMore")});
          }

        }

        catch (Exception e) {
          // Every failure, including the cursor-not-found thrown above for a non-200 status,
          // arrives here and is rethrown through cursorNotFound, with the peer's URI logged.
          LOG.severe(MongoServer.renderException(e) + " host:" + uri);
          throw cursorNotFound(e, cmd);
        }
      }
    };
  }

    /**
     * Buffers the whole stream, then decodes it as one BSON document.
     */
    public static BsonDocument readDocument(InputStream in,
                                             BsonDocumentCodec codec)
      throws IOException {

      byte[] bytes = readBytes(in);
      BsonReader reader = new BsonBinaryReader(ByteBuffer.wrap(bytes));
      return codec.decode(reader, DecoderContext.builder().build());
    }

  /**
   * Copies the stream in 1024-byte chunks until it ends; an empty stream gives an empty array, and
   * the stream is not closed here.
   */
  public static byte[] readBytes(InputStream aInputStream)
      throws IOException {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    byte[] in = new byte[1024];
    int n = -1;
    while ((n = aInputStream.read(in)) != -1) {
      baos.write(in, 0, n);
    }
    return baos.toByteArray();
  }
}
