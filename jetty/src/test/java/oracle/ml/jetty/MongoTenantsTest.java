/*
 * Starts a fresh server for each test over one shared in-memory H2 database with tenant localhost
 * and schema user scott, adding per-test properties. It checks connection and rate limits from a
 * settings file, an external supplier retried after a transient failure, removal of an idle
 * tenant, the JSON access log, and a stop that waits for a running request. Each test stops its
 * server in finally.
 */
package oracle.ml.jetty;

import static oracle.ml.jetty.MongoTestServer.client;
import static oracle.ml.jetty.MongoTestServer.code;
import static oracle.ml.jetty.MongoTestServer.port;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLTransientConnectionException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiFunction;
import java.util.function.Function;

import jakarta.json.Json;
import jakarta.json.JsonObject;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoDatabase;

import oracle.jdbc.OracleDataSource;
import oracle.ml.MongoSharedServices;

import org.bson.Document;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Limits of an external manager's tenant, idle-tenant removal, the access log file and the graceful stop. */
public class MongoTenantsTest {
  /**
   * DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes, so
   * servers and the admin connection see the same data.
   */
  static final String URL = "jdbc:h2:mem:tenants;DB_CLOSE_DELAY=-1";
  static final Document PING = new Document("ping", 1);

  @TempDir
  static Path dir;

  static Server start(MongoTenantManager manager, String... settings) throws Exception {
    // The extra settings are joined with newlines into a single argument that follows the fixed
    // properties.
    return MongoTestServer.start(false, manager, "db.url=" + URL, "db.admin=sa", "db.adminPassword=sa",
        "listener.hostname=localhost", "tenant.localhost.scott=tiger", String.join("\n", settings));
  }

  static MongoDatabase scott(MongoClient client) {
    return client.getDatabase("scott");
  }

  /** The start's external manager: the settings file limits the tenant's connections and requests. */
  @Test
  void limitsOfExternalTenant() throws Exception {
    // Allows the localhost tenant two connections and a request rate of 10.
    Path settings = Files.writeString(dir.resolve("tenants.json"), "{\"localhost\": {\"MAX_CONNECTIONS\": 2, \"REQUEST_RATE\": 10}}");
    Server server = start(null, "listener.tenantSettings=" + settings);
    try (MongoClient first = client(server, "scott:tiger@"); MongoClient second = client(server, "scott:tiger@")) {
      scott(first).runCommand(PING);
      scott(second).runCommand(PING);
      // The third socket is closed without a reply, so the read sees end of stream before the
      // two-second timeout.
      try (Socket third = new Socket("127.0.0.1", port(server))) {
        third.setSoTimeout(2000);
        assertEquals(-1, third.getInputStream().read()); // refused: RR_CON_LIMIT_EXCEEDED
      }
      // Thirty back-to-back pings exceed the rate of 10, so one of them fails with 3029.
      assertEquals(3029, code(() -> {
        for (int i = 0; i < 30; i++)
          scott(first).runCommand(PING);
      }));
    } finally {
      server.stop();
    }
  }

  /** The services of an external caller whose first connection fails transiently: signed in on the retry. */
  @Test
  void externalSupplierRetried() throws Exception {
    // Counts supplier lookups. The connection function from the first lookup throws a transient
    // error wrapped in IllegalStateException.
    int[] lookups = {0};
    Map<String, Object> services = Map.of(
        "supplier", (Function<String, Function<String, Connection>>) host -> {
          lookups[0]++;
          return user -> {
            if (lookups[0] == 1)
              throw new IllegalStateException(new SQLTransientConnectionException("database restarting"));
            try {
              return new OracleDataSource(URL, user, "tiger").getConnection();
            } catch (SQLException e) {
              throw new IllegalStateException(e);
            }
          };
        },
        "enumerator", (Function<String, Iterable<String>>) host -> List.of("scott"),
        "authenticator", (Function<String, BiFunction<String, char[], Boolean>>) host
            -> (user, password) -> user.equals("scott") && new String(password).equals("tiger"));
    Server server = start(new MongoExternalTenantManager(services), "listener.hostname=ext");
    try (MongoClient first = client(server, "scott:tiger@")) {
      assertEquals(1.0, scott(first).runCommand(PING).getDouble("ok"));
      // Two lookups show that sign-in fetched the supplier again after the first transient
      // failure.
      assertEquals(2, lookups[0]);
    } finally {
      server.stop();
    }
  }

  @Test
  void idleTenantRemoved() throws Exception {
    // A 300 ms tenant timeout lets removal happen within the test's waits.
    Server server = start(null, "mongo.tenantTimeout=300");
    Map<String, MongoSharedServices> tenants = server.getConnectors()[0].getConnectionFactory(MongoConnectionFactory.class)
        .getTenants().getMap();
    try (MongoClient client = client(server, "scott:tiger@")) {
      scott(client).runCommand(PING);
      // Sleeps more than twice the tenant timeout while the connection is still open.
      Thread.sleep(700);
      assertTrue(tenants.containsKey("localhost")); // its open connection keeps it
      client.close();
      // Polls up to 40 times at 50 ms, two seconds in all, for the map to empty after the close.
      for (int i = 0; i < 40 && !tenants.isEmpty(); i++)
        Thread.sleep(50);
      assertTrue(tenants.isEmpty());
    } finally {
      server.stop();
    }
  }

  @Test
  void accessLogFile() throws Exception {
    Path file = dir.resolve("access.log");
    Server server = start(null, "listener.accessLog=" + file);
    try (MongoClient client = client(server, "scott:tiger@")) {
      scott(client).runCommand(PING);
      client.close();
      // Polls up to six seconds for the CLOSE entry to reach the file.
      for (int i = 0; i < 60 && !Files.readString(file).contains("CLOSE"); i++)
        Thread.sleep(100);
      Set<String> kinds = new HashSet<>();
      for (String line : Files.readAllLines(file)) {
        JsonObject entry = Json.createReader(new StringReader(line)).readObject();
        assertEquals("localhost", entry.getString("h"));
        // Each line is one JSON object: connection events carry con and commands carry cmd, so
        // both collect into one set of kinds.
        kinds.add(entry.getString("con", entry.getString("cmd", "")));
      }
      assertTrue(kinds.containsAll(Set.of("OPEN", "saslStart", "ping", "CLOSE")), kinds.toString());
    } finally {
      server.stop();
      MongoTestServer.closeAccessLog();
    }
  }

  /**
   * Registered in H2 as PAUSE, so a $sql statement can hold a request open for the given
   * milliseconds and return that number.
   */
  public static int pause(int ms) throws InterruptedException {
    Thread.sleep(ms);
    return ms;
  }

  @Test
  void stopWaitsForRunningRequest() throws Exception {
    Server server = start(null, "listener.stopTimeout=5000");
    try (Connection admin = DriverManager.getConnection(URL, "sa", "sa")) {
      admin.createStatement().execute("CREATE ALIAS IF NOT EXISTS PUBLIC.PAUSE FOR 'oracle.ml.jetty.MongoTenantsTest.pause'");
    }
    try (MongoClient client = client(server, "scott:tiger@")) {
      scott(client).runCommand(PING);
      // The short sleep puts launched after the ping's request start, so the wait below matches
      // only the slow request.
      Thread.sleep(5);
      long launched = System.currentTimeMillis(); // after the ping's request
      CompletableFuture<List<Document>> slow = CompletableFuture.supplyAsync(() -> scott(client)
          .aggregate(List.of(new Document("$sql", new Document("statement", "SELECT PUBLIC.PAUSE(1500) AS N"))))
          .into(new ArrayList<>()));
      ServerConnector connector = (ServerConnector) server.getConnectors()[0];
      // Waits until some connection shows a request started at or after launched, so the stop
      // begins while PAUSE(1500) is running.
      while (!slow.isDone() && connector.getConnectedEndPoints().stream()
          .noneMatch(ep -> MongoConnection.unwrapConnection(ep).getRequestStart() >= launched))
        Thread.sleep(20);
      server.stop();
      // With a 5000 ms stop timeout, the 1500 ms request finishes and its row arrives instead of
      // an error.
      assertEquals(List.of(new Document("N", 1500.0)), slow.get());
    }
  }
}
