package oracle.ml.jetty;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.sql.DataSource;

import oracle.jdbc.OracleDataSource;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.HandlerList;

/**
 * Starts the Mongo API on Jetty. The properties file (the only argument) gives the listener
 * ({@code listener.host}, {@code listener.port}, {@code listener.hostname}: the tenant of its connections),
 * the {@code mongo.*} settings, the database stand-in ({@code db.url}, {@code db.admin}, {@code db.adminPassword})
 * and the local tenants: {@code tenant.<host name>.<schema user>=<password>}.
 */
public class MongoServerMain {

  public static void main(String[] args) throws Exception {
    Properties props = new Properties();
    try (Reader reader = Files.newBufferedReader(Paths.get(args[0]))) {
      props.load(reader);
    }
    Server server = start(props);
    MongoConnectionFactory.LOG.info("Mongo API listening on port " + ((ServerConnector) server.getConnectors()[0]).getLocalPort());
    server.join();
  }

  /** Starts the server (listener port 0: a free port) and creates the schema users the database lacks. */
  public static Server start(Properties props) throws Exception {
    String url = props.getProperty("db.url");
    Map<String, Map<String, DataSource>> tenants = new HashMap<>();
    for (String key : props.stringPropertyNames()) {
      if (!key.startsWith("tenant."))
        continue;
      int dot = key.lastIndexOf('.');
      String user = key.substring(dot + 1);
      String password = props.getProperty(key);
      OracleDataSource.createUser(url, props.getProperty("db.admin"), props.getProperty("db.adminPassword", ""), user, password);
      tenants.computeIfAbsent(key.substring(7, dot), h -> new HashMap<>()).put(user, new OracleDataSource(url, user, password));
    }
    Server server = new Server();
    server.setHandler(new HandlerList());
    ServerConnector connector = new ServerConnector(server);
    connector.setHost(props.getProperty("listener.host"));
    connector.setPort(Integer.parseInt(props.getProperty("listener.port", "27017")));
    MongoConnectionFactory factory = new MongoConnectionFactory(props, tenants, connector);
    factory.setHostname(props.getProperty("listener.hostname", props.getProperty("listener.host")));
    connector.setConnectionFactories(Collections.singletonList(factory));
    server.addConnector(connector);
    factory.initializeMonitorThreads();
    server.start();
    return server;
  }
}
