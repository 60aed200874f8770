package oracle.ml.jetty;

import static oracle.ml.jetty.MongoTestServer.code;
import static oracle.ml.jetty.MongoTestServer.port;
import static oracle.ml.jetty.MongoTestServer.uri;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import com.mongodb.ConnectionString;
import com.mongodb.MongoClientSettings;
import com.mongodb.MongoSecurityException;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoDatabase;

import oracle.ml.MongoOp;

import org.bson.BsonBinary;
import org.bson.BsonBinaryWriter;
import org.bson.BsonBoolean;
import org.bson.BsonDocument;
import org.bson.BsonInt32;
import org.bson.BsonString;
import org.bson.Document;
import org.bson.RawBsonDocument;
import org.bson.codecs.BsonDocumentCodec;
import org.bson.codecs.EncoderContext;
import org.bson.io.BasicOutputBuffer;
import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** getMore of a cursor of another node; tenant by TLS SNI, and by the PROXY v2 authority ahead of TLS. */
class MongoClusterTlsTest {
  @TempDir
  static Path dir;
  static SSLContext context;

  /** A keystore for alpha.test and beta.test, also trusted by the clients. */
  @BeforeAll
  static void keystore() throws Exception {
    // One self-signed key with both names as SAN, so SNI for either name passes the handshake.
    Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
        "-genkeypair", "-keystore", dir.resolve("ks.p12").toString(), "-storepass", "secret", "-keyalg", "RSA",
        "-dname", "CN=alpha.test", "-ext", "SAN=dns:alpha.test,dns:beta.test").inheritIO().start();
    assertEquals(0, keytool.waitFor());
    TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    // The same keystore serves as the client trust store.
    trust.init(KeyStore.getInstance(dir.resolve("ks.p12").toFile(), "secret".toCharArray()));
    context = SSLContext.getInstance("TLS");
    context.init(null, trust.getTrustManagers(), null);
  }

  static Server start(String... settings) throws Exception {
    return MongoTestServer.start(false, null, "db.url=jdbc:h2:mem:clustertls;DB_CLOSE_DELAY=-1", "db.admin=sa",
        "db.adminPassword=sa", "listener.keystore=" + dir.resolve("ks.p12"), "listener.keystorePassword=secret",
        String.join("\n", settings));
  }

  static MongoClient client(String host, Server server, boolean tls) {
    return MongoClients.create(MongoClientSettings.builder()
        .applyConnectionString(new ConnectionString(uri("scott:tiger@", host, port(server)) + "&tls=" + tls))
        .inetAddressResolver(name -> List.of(InetAddress.getByAddress(name, new byte[] {127, 0, 0, 1})))
        .applyToSslSettings(ssl -> ssl.context(context)).build());
  }

  static int freePort() throws IOException {
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }

  @Test
  void getMoreOnOtherNode() throws Exception {
    int clusterPortA = freePort();
    Server a = start("tenant.localhost.scott=tiger", "listener.hostname=localhost", "mongo.clusterPort=" + clusterPortA,
        "mongo.clusterKey=k1");
    // Same H2 URL: both nodes share one database; b also creates hr.
    Server b = start("tenant.localhost.scott=tiger", "tenant.localhost.hr=oracle", "listener.hostname=localhost",
        "mongo.clusterPort=" + freePort(), "mongo.clusterKey=k1");
    try (MongoClient clientA = client("localhost", a, false); MongoClient clientB = client("localhost", b, false);
        MongoClient hrB = MongoTestServer.client(b, "hr:oracle@")) {
      MongoDatabase dbA = clientA.getDatabase("scott");
      for (int i = 0; i < 5; i++)
        dbA.getCollection("nodes").insertOne(new Document("n", i));
      // batchSize 2 leaves documents 2 to 4 in node a's cursor.
      long id = dbA.runCommand(new Document("find", "nodes").append("batchSize", 2)).get("cursor", Document.class).getLong("id");
      MongoDatabase dbB = clientB.getDatabase("scott");
      Document next = dbB.runCommand(new Document("getMore", id).append("collection", "nodes").append("batchSize", 2))
          .get("cursor", Document.class);
      // Node b fetches the second batch from node a.
      assertEquals(List.of(2, 3), next.getList("nextBatch", Document.class).stream().map(d -> d.get("n")).toList());
      // An unknown cursor id gives 3006.
      assertEquals(3006, code(() -> dbB.runCommand(new Document("getMore", id + 1).append("collection", "nodes"))));
      // hr's getMore of scott's cursor: refused by node a
      assertEquals(3006, code(() -> hrB.getDatabase("hr").runCommand(new Document("getMore", id).append("collection", "nodes"))));
      // the same getMore posted to node a's cluster port without the cluster's key
      BasicOutputBuffer body = new BasicOutputBuffer();
      new BsonDocumentCodec().encode(new BsonBinaryWriter(body), BsonDocument.parse("{host: 'localhost', user: 'scott', db: 'scott',"
          + " cmd: {getMore: {$numberLong: '" + id + "'}, collection: 'nodes'}}"), EncoderContext.builder().build());
      // 403 without the cluster key.
      assertEquals(403, HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + clusterPortA
          + MongoClusterManager.SERVLET_GETMORE)).POST(BodyPublishers.ofByteArray(body.toByteArray())).build(),
          BodyHandlers.discarding()).statusCode());
    } finally {
      a.stop();
      b.stop();
    }
  }

  @Test
  void sniNamesTheTenant() throws Exception {
    Server server = start("tenant.alpha.test.scott=tiger", "tenant.beta.test.hr=oracle", "mongo.tls=true", "mongo.sni=true");
    try (MongoClient alpha = client("alpha.test", server, true); MongoClient beta = client("beta.test", server, true)) {
      assertNotNull(alpha.listDatabaseNames().first());
      // beta.test only has hr, so scott's sign-in fails.
      assertThrows(MongoSecurityException.class, () -> beta.listDatabaseNames().first());
    } finally {
      server.stop();
    }
  }

  @Test
  void proxyAuthorityNamesTheTenant() throws Exception {
    Path log = dir.resolve("access.log");
    Server server = start("tenant.alpha.test.scott=tiger", "mongo.tls=true", "listener.proxy=true", "listener.accessLog=" + log);
    try {
      assertEquals(BsonBoolean.TRUE, signIn(port(server), "alpha.test").get("done"));
      // Without a PROXY header the connection is closed, so the read fails.
      assertThrows(IOException.class, () -> signIn(port(server), null));
      // The close is logged after the fact: up to 60 × 100 ms = 6 s of polling.
      for (int i = 0; i < 60 && !Files.readString(log).contains("INVALID"); i++)
        Thread.sleep(100);
      assertTrue(Files.readString(log).contains("\"con\":\"CLOSE\",\"reason\":\"INVALID\""));
    } finally {
      server.stop();
      MongoTestServer.closeAccessLog();
    }
  }

  /** SASL PLAIN sign-in of scott in one OP_MSG over TLS, after a PROXY v2 header naming the authority (if any). */
  static BsonDocument signIn(int port, String authority) throws Exception {
    try (Socket raw = new Socket("127.0.0.1", port)) {
      if (authority != null) {
        byte[] name = authority.getBytes(StandardCharsets.UTF_8);
        // 31 fixed bytes: 16 of header, 12 of IPv4 addresses and ports, 3 of TLV type and length.
        // "alpha.test" (10 bytes) gives 41 bytes and a length field of 25 (12 + 3 + 10).
        ByteBuffer header = ByteBuffer.allocate(31 + name.length)
            .put(new byte[] {13, 10, 13, 10, 0, 13, 10, 'Q', 'U', 'I', 'T', 10, 0x21, 0x11})
            .putShort((short) (15 + name.length)).put(new byte[] {127, 0, 0, 1, 127, 0, 0, 1})
            .putShort((short) 40000).putShort((short) port).put((byte) 2).putShort((short) name.length).put(name);
        raw.getOutputStream().write(header.array());
      }
      // TLS is layered over the raw socket after the plain PROXY header; true closes the raw
      // socket with it.
      Socket ssl = context.getSocketFactory().createSocket(raw, "127.0.0.1", port, true);
      BsonDocument cmd = new BsonDocument("saslStart", new BsonInt32(1)).append("mechanism", new BsonString("PLAIN"))
          .append("payload", new BsonBinary("\0scott\0tiger".getBytes(StandardCharsets.UTF_8)))
          .append("$db", new BsonString("$external"));
      BasicOutputBuffer out = new BasicOutputBuffer();
      // Length placeholder, request id 1, responseTo 0, opcode, flag bits 0; the following byte 0
      // is the body section kind.
      for (int field : new int[] {0, 1, 0, MongoOp.OP_MSG, 0})
        out.writeInt32(field);
      out.writeByte(0);
      new BsonDocumentCodec().encode(new BsonBinaryWriter(out), cmd, EncoderContext.builder().build());
      byte[] msg = out.toByteArray();
      // The length, including itself, is patched in little-endian at offset 0.
      ByteBuffer.wrap(msg).order(ByteOrder.LITTLE_ENDIAN).putInt(0, msg.length);
      ssl.getOutputStream().write(msg);
      DataInputStream in = new DataInputStream(ssl.getInputStream());
      // DataInputStream reads big-endian, so the bytes are reversed; 4 is subtracted because the
      // length counts itself.
      byte[] reply = new byte[Integer.reverseBytes(in.readInt()) - 4];
      in.readFully(reply);
      // Skips the 16 remaining header bytes (request id, responseTo, opcode, flags) and the 1-byte
      // section kind: 17.
      return new RawBsonDocument(reply, 17, reply.length - 17);
    }
  }
}
