package oracle.ml.jetty;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.BiFunction;
import java.util.function.Function;

import javax.sql.DataSource;

import oracle.jdbc.OracleDataSource;

import org.eclipse.jetty.io.Connection;
import org.eclipse.jetty.io.EndPoint;
import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.ProxyConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.server.handler.HandlerList;
import org.eclipse.jetty.util.ssl.SslContextFactory;

/**
 * Starts the Mongo API on Jetty. The properties file (the only argument) gives the listener
 * ({@code listener.host}, {@code listener.port}, {@code listener.hostname}: the tenant of its connections),
 * the {@code mongo.*} settings, the database stand-in ({@code db.url}, {@code db.admin}, {@code db.adminPassword})
 * and the local tenants: {@code tenant.<host name>.<schema user>=<password>}.
 * With {@code mongo.tls} the listener takes TLS ({@code listener.keystore}, {@code listener.keystorePassword});
 * {@code listener.proxy=true} puts a PROXY protocol front ahead of it, whose authority TLV names the tenant
 * (without {@code mongo.sni}). {@code mongo.clusterPort} opens the port that serves other nodes' getMore
 * to those that hold the cluster's {@code mongo.clusterKey}.
 * {@code listener.accessLog} (an absolute file name) writes the access log there, rotated at
 * {@code listener.accessLogLimit} bytes over {@code listener.accessLogCount} files; {@code listener.stopTimeout}
 * (ms) is how long a stop waits for running requests. Idle tenants go after {@code mongo.tenantTimeout}.
 * {@code listener.tenantSettings} (a JSON file of per-host limits) puts the tenants under an external tenant manager.
 */
public class MongoServerMain {

  public static void main(String[] args) throws Exception {
    Properties props = new Properties();
    // The only argument is the properties file; with none, args[0] throws.
    try (Reader reader = Files.newBufferedReader(Paths.get(args[0]))) {
      props.load(reader);
    }
    Server server = start(props);
    server.setStopAtShutdown(true);
    // Index 0 is the main listener because it is added before the cluster connector; with port 0
    // the actual bound port is printed.
    MongoConnectionFactory.LOG.info("Mongo API listening on port " + ((ServerConnector) server.getConnectors()[0]).getLocalPort());
    server.join();
  }

  /** Starts the server (listener port 0: a free port) and creates the schema users the database lacks. */
  public static Server start(Properties props) throws Exception {
    return start(props, null);
  }

  /** Starts the server with the given tenant manager (null: the local tenants of the properties). */
  public static Server start(Properties props, MongoTenantManager manager) throws Exception {
    String url = props.getProperty("db.url");
    Map<String, Map<String, DataSource>> tenants = new HashMap<>();
    for (String key : props.stringPropertyNames()) {
      if (!key.startsWith("tenant."))
        continue;
      // The last dot splits host from user, so a host may contain dots: "tenant.alpha.test.scott"
      // gives host "alpha.test" (after the 7 characters of "tenant.") and user "scott". A user
      // name cannot contain a dot.
      int dot = key.lastIndexOf('.');
      String user = key.substring(dot + 1);
      String password = props.getProperty(key);
      // Runs for every tenant key on each start, before the server starts.
      OracleDataSource.createUser(url, props.getProperty("db.admin"), props.getProperty("db.adminPassword", ""), user, password);
      tenants.computeIfAbsent(key.substring(7, dot), h -> new HashMap<>()).put(user, new OracleDataSource(url, user, password));
    }
    Server server = new Server();
    HandlerList handlers = new HandlerList();
    server.setHandler(handlers);
    ServerConnector connector = new ServerConnector(server);
    connector.setHost(props.getProperty("listener.host"));
    connector.setPort(Integer.parseInt(props.getProperty("listener.port", "27017")));
    MongoLocalTenantManager local = new MongoLocalTenantManager(tenants);
    String settings = props.getProperty("listener.tenantSettings");
    // An explicit manager wins; the settings file is read only when none is given.
    if (manager == null && settings != null)
      manager = new MongoExternalTenantManager(externalServices(local, Files.readString(Paths.get(settings))));
    MongoConnectionFactory factory = new MongoConnectionFactory(props, manager != null ? manager : local, connector);
    // Managed bean: it starts and stops with the server.
    server.addBean(factory.getClusterManager().client, true); // its threads stop with the server
    server.setStopTimeout(Long.parseLong(props.getProperty("listener.stopTimeout", "0")));
    MongoAsyncAccessLog.addFileHandler(props.getProperty("listener.accessLog"),
        Integer.parseInt(props.getProperty("listener.accessLogLimit", "0")), Integer.parseInt(props.getProperty("listener.accessLogCount", "1")));
    factory.setHostname(props.getProperty("listener.hostname", props.getProperty("listener.host")));
    List<ConnectionFactory> factories = new ArrayList<>();
    // Order matters: Jetty gives a new connection to the first factory. The PROXY header is read
    // before the TLS handshake, and TLS then hands over to the protocol named by
    // factory.getProtocol().
    if (Boolean.parseBoolean(props.getProperty("listener.proxy")))
      factories.add(new ProxyConnectionFactory());
    if (factory.getConfiguration().useSsl()) {
      SslContextFactory.Server ssl = new SslContextFactory.Server();
      ssl.setKeyStorePath(props.getProperty("listener.keystore"));
      ssl.setKeyStorePassword(props.getProperty("listener.keystorePassword"));
      factories.add(new SslConnectionFactory(ssl, factory.getProtocol()) {
        @Override
        public Connection newConnection(Connector con, EndPoint endPoint) {
          // the PROXY v2 header's authority (TLV 0x02) and destination port, read by MongoConnectionFactory
          if (endPoint instanceof ProxyConnectionFactory.ProxyEndPoint proxy && proxy.getTLV(0x02) != null) {
            proxy.setAttribute(MongoConnectionFactory.ConnectionAttribute.PP2_TYPE_AUTHORITY.name(),
                new String(proxy.getTLV(0x02), StandardCharsets.UTF_8));
            // The proxied endpoint's local address is the destination given in the header.
            proxy.setAttribute(MongoConnectionFactory.ConnectionAttribute.PP2_PORT.name(), proxy.getLocalAddress().getPort());
            proxy.setAttribute(MongoConnectionFactory.ConnectionAttribute.VALID.name(), Boolean.TRUE);
          }
          return super.newConnection(con, endPoint);
        }
      });
    }
    factories.add(factory);
    connector.setConnectionFactories(factories);
    server.addConnector(connector);
    // Port 0 means no cluster port. The cluster connector keeps Jetty's default HTTP factory, and
    // there the handler list serves getMore.
    if (factory.getConfiguration().getClusterPort() != 0) {
      ServerConnector cluster = new ServerConnector(server);
      cluster.setPort(factory.getConfiguration().getClusterPort());
      server.addConnector(cluster);
      handlers.addHandler(new MongoClusterManager.GetMoreHandler(factory.getTenants(), factory.getConfiguration().getClusterKey()));
    }
    factory.initializeMonitorThreads();
    server.start();
    // Scheduled only after start, once the listener's scheduler is running.
    new MongoTenantsMonitor(connector, factory.getConfiguration(), factory.getTenants()).schedule();
    return server;
  }

  /** The external tenant manager's services: the local tenants' users and connections, the settings JSON's limits. */
  static Map<String, Object> externalServices(MongoLocalTenantManager local, String settings) {
    return Map.of(
        "supplier", (Function<String, Function<String, java.sql.Connection>>) host -> local.getConnectionManager(host) == null ? null : user -> {
          try {
            return local.getConnectionManager(host).getConnection(user);
          } catch (SQLException e) {
            // Function cannot throw the checked SQLException, so it is wrapped.
            throw new IllegalStateException(e);
          }
        },
        "enumerator", (Function<String, Iterable<String>>) host
            -> local.getConnectionManager(host) == null ? null : local.getConnectionManager(host).getUsers(),
        "authenticator", (Function<String, BiFunction<String, char[], Boolean>>) host
            -> local.getConnectionManager(host) == null ? null : local.getConnectionManager(host)::authenticate,
        "settings", new MongoExternalTenantManager.JsonSettings(settings));
  }
}
