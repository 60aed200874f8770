package oracle.ml.jetty;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.Reader;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.logging.Handler;
import java.util.logging.Logger;

import com.mongodb.MongoCommandException;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoDatabase;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.function.Executable;

/** The tests' server on a free loopback port and its mongodb-driver-sync clients; a subclass opens one for its tests. */
class MongoTestServer {
  /**
   * Shared by the tests of one subclass; open sets them and close releases them after all tests.
   */
  static Server server;
  static MongoClient client;
  static MongoDatabase db;

  /** The server of jetty's mongo.properties and the settings, with scott's client and database. */
  static void open(String... settings) throws Exception {
    server = start(true, null, settings);
    client = client(server, "scott:tiger@");
    db = client.getDatabase("scott");
  }

  @AfterAll
  static void close() throws Exception {
    client.close();
    server.stop();
  }

  /** Starts the server of the key=value settings (over jetty's mongo.properties if sample). */
  static Server start(boolean sample, MongoTenantManager manager, String... settings) throws Exception {
    Properties props = new Properties();
    if (sample)
      try (Reader reader = Files.newBufferedReader(Paths.get("mongo.properties"))) {
        props.load(reader);
      }
    // Loaded after the sample file so these values and the settings override it; port 0 makes the
    // system pick a free port.
    props.load(new StringReader("listener.host=127.0.0.1\nlistener.port=0\n" + String.join("\n", settings)));
    return MongoServerMain.start(props, manager);
  }

  static int port(Server server) {
    // The port actually bound, as port 0 was requested.
    return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
  }

  /** Credentials: user:password@ signed in with PLAIN, or "" for none. */
  static String uri(String credentials, String host, int port) {
    // loadBalanced=true makes the driver send loadBalanced hellos; PLAIN requires authSource
    // $external.
    return "mongodb://" + credentials + host + ":" + port + "/?loadBalanced=true&retryWrites=false"
        + (credentials.isEmpty() ? "" : "&authMechanism=PLAIN&authSource=$external");
  }

  static MongoClient client(Server server, String credentials) {
    return MongoClients.create(uri(credentials, "127.0.0.1", port(server)));
  }

  /** Closes the access log files the servers wrote. */
  static void closeAccessLog() {
    Logger log = Logger.getLogger(MongoAsyncAccessLog.class.getName());
    for (Handler handler : log.getHandlers()) {
      log.removeHandler(handler);
      handler.close();
    }
  }

  static int code(Executable command) {
    // Fails the test unless the command throws MongoCommandException; returns the server's error
    // code.
    return assertThrows(MongoCommandException.class, command).getErrorCode();
  }
}
