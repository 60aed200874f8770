/*
 * Creates the per-connection objects for a Jetty connector and, in the constructor, places a
 * shutdown handler in front of the server's existing handler. Until startMonitors has set the
 * access log, every accepted endpoint gets a placeholder connection that closes itself and logs
 * why. With SSL, choosing the tenant waits for a successful handshake; the tenant is resolved
 * either by the connection itself when SNI is on, or from proxy-protocol attributes on the raw
 * network endpoint. initializeMonitorThreads starts the monitors once the connector has started,
 * using a reflectively registered listener, because the listener method differs between Jetty
 * lines.
 */
package oracle.ml.jetty;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.EventListener;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.ml.MongoAccessLog;
import oracle.ml.MongoConfiguration;
import oracle.ml.MongoMemoryMonitor;
import oracle.ml.MongoServer;
import oracle.ml.ShutdownHandler;
import oracle.ml.jetty9.MongoShutdownHandler9;

import org.eclipse.jetty.io.AbstractConnection;
import org.eclipse.jetty.io.Connection;
import org.eclipse.jetty.io.EndPoint;
import org.eclipse.jetty.io.ssl.SslConnection;
import org.eclipse.jetty.io.ssl.SslHandshakeListener;
import org.eclipse.jetty.server.AbstractConnectionFactory;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.HandlerCollection;
import org.eclipse.jetty.util.AttributesMap;
import org.eclipse.jetty.util.component.AbstractLifeCycle;
import org.eclipse.jetty.util.component.ContainerLifeCycle;
import org.eclipse.jetty.util.component.LifeCycle;
import org.eclipse.jetty.util.ssl.SslContextFactory;

/**
 * Factory for creating MongoConnection instances.
 */

public class MongoConnectionFactory extends AbstractConnectionFactory {

    /**
     * The name of each constant is also the key of the endpoint attribute it reads.
     */
    enum ConnectionAttribute {
    PP2_TYPE_AUTHORITY, PP2_PORT, AUTHORITY2, VALID;

    /**
     * Returns the attribute named after this constant, or null when the endpoint does not carry
     * attributes because it is not an AttributesMap.
     */
    Object get(EndPoint endPoint) {
      if(endPoint instanceof AttributesMap) {
        AttributesMap map = (AttributesMap) endPoint;
        return map.getAttribute(toString());
      } else
        return null;
    }
  }

  protected final static Logger LOG = Logger.getLogger(MongoConnectionFactory.class.getName());

  /**
   * Assigned once in the static initializer and true when ContainerLifeCycle has
   * addLifeCycleListener(LifeCycle.Listener); the constructor uses it to pick the shutdown
   * handler.
   */
  public static final boolean JETTY9;

  public static String PROTOCOL_NAME = "MONGO";

  private MongoTenants tenants;
  private ServerConnector connector;
  private MongoConfiguration configuration;
  /**
   * Stays null until startMonitors runs, and newConnection treats null as "not started"; volatile
   * because it is written on the connector's lifecycle thread and read on I/O threads.
   */
  private volatile MongoAsyncAccessLog accessLog;

  /**
   * Stands in when no usable connection can be built: it closes as soon as it opens or data
   * arrives, so the client gets no reply, and onClose records the reason.
   */
  private final class InvalidConnection extends AbstractConnection {
    private final MongoAccessLog.CloseReason reason;
    private final String message;

    private InvalidConnection(EndPoint endPoint, Executor executor, MongoAccessLog.CloseReason reason, String message) {
      super(endPoint, executor);
      this.reason = reason;
      this.message = message;
    } 

    @Override
      public void onOpen() {
        close();
      }

    public void onClose(Throwable cause) {
      // Reading the volatile field once keeps the null check and the later use on the same value.
      MongoAsyncAccessLog log = accessLog;
      // the access log does not exist before the monitors are started
      if(log == null)
        return;
      EndPoint ep = getEndPoint();
      // Both authority attributes may be null when the endpoint has no proxy-protocol data.
      log.close((String) ConnectionAttribute.PP2_TYPE_AUTHORITY.get(ep), MongoConnection.getRemoteAddress(getEndPoint()), (String) ConnectionAttribute.AUTHORITY2.get(ep), reason, message);
    }

    public void onFillable() {
      close();
    }
  }

  /**
   * Remains null until startMonitors runs, and is only ever set on a HotSpot VM.
   */
  private MongoMemoryMonitor memoryMonitor = null;
  private final ShutdownHandler shutdown;
  private final MongoClusterManager cluster;
  private String hostname = null;

  /**
   * Constructor which uses a local tenant map.
   * @param configuration configuration properties
   * @param localTenants local tenant mapping
   * @param connector the connector to use.
   * @throws Exception if the factory cannot be initialized.
   */

  public MongoConnectionFactory(Properties configuration, Map<?,?> localTenants, ServerConnector connector) throws Exception {
    // Wraps the plain map in a local tenant manager and delegates.
    this(configuration, new MongoLocalTenantManager(localTenants), connector);
  }

  /**
   * Constructor which uses the given tenant manager to map connection parameters to schemas.
   *
   * @param configuration  configuration properties
   * @param tenantManager  tenant manager
   * @param connector  the connector to use
   * @throws Exception if the factory cannot be initialized
   */

  public MongoConnectionFactory(Properties configuration, MongoTenantManager tenantManager, ServerConnector connector) throws Exception {
    this(configuration, tenantManager, connector, null);
  }

  /**
   * Constructor which uses the given tenant manager to map connection parameters to schemas.
   *
   * @param properties  configuration properties
   * @param tenantManager  tenant manager
   * @param connector  the connector to use
   * @param sslContextFactory an optional SSL context factory
   * @throws Exception if the factory cannot be initialized
   */
  public MongoConnectionFactory(Properties properties, MongoTenantManager tenantManager, ServerConnector connector, SslContextFactory sslContextFactory) throws Exception {

    super(PROTOCOL_NAME);
    tenants = new MongoTenants(this, tenantManager);

    configuration = new MongoConfiguration(properties);
    this.connector = connector;
    // sslContextFactory is null when the three-argument constructor is used.
    cluster = new MongoClusterManager(configuration, sslContextFactory);
    Server server = connector.getServer();
    HandlerCollection handlers = new HandlerCollection();
    if (JETTY9) {
      // On the JETTY9 path the handler wraps timedShutdown, which waits for active connections;
      // otherwise it receives this factory.
      shutdown = new MongoShutdownHandler9(timedShutdown());
      if (LOG.isLoggable(Level.FINE)) {
        LOG.fine("Wrapped ShutdownHandler for Jetty 9");
      }
    } else {
      shutdown = new MongoShutdownHandler(this);
    }
    // The shutdown handler comes first, ahead of whatever handler the server already had. The cast
    // requires each ShutdownHandler used here to also be a Jetty Handler.
    handlers.setHandlers(new Handler[]{(Handler) shutdown, server.getHandler()});
    server.setHandler(handlers);
    if (LOG.isLoggable(Level.FINE)) {
      LOG.fine("Shutdown handler registered.");
    }
  }

  public ServerConnector getServerConnector() {
    return connector;
  }

  public MongoClusterManager getClusterManager() {
    return cluster;
  }

  public MongoAsyncAccessLog getAccessLog() {
    return accessLog;
  }

  public MongoMemoryMonitor getMemoryMonitor() {
    return memoryMonitor;
  }


  public MongoTenants getTenants() {
    return tenants;
  }

  public MongoConfiguration getConfiguration() {
    return configuration;
  }

  public ShutdownHandler getShutdown() {
    return shutdown;
  }

  public void setHostname(String hostname) {
    this.hostname = hostname;
  }

  /**
   * Each call that reaches startMonitors schedules a fresh set of monitors and replaces accessLog.
   */
  public void initializeMonitorThreads() {
    if(connector.isStarted()) {
      startMonitors();
    } else {
      try {
        // the listener registration method differs between Jetty versions
        Method method;
        try {
          // Tries addEventListener(EventListener) first; if it is absent, falls back to
          // addLifeCycleListener. If neither exists, or the invocation fails, an
          // IllegalStateException is thrown.
          method = ContainerLifeCycle.class.getMethod("addEventListener", EventListener.class);
        } catch(NoSuchMethodException | SecurityException e) {
          method = null;
        }
        if(method != null)
          method.invoke(connector, new LifeCycle.Listener() {
              public void lifeCycleStarted(LifeCycle event) {
                startMonitors();
              }
            });
        else {
          try {
            method = ContainerLifeCycle.class.getMethod("addLifeCycleListener", LifeCycle.Listener.class);
            method.invoke(connector, new AbstractLifeCycle.AbstractLifeCycleListener() {
                public void lifeCycleStarted(LifeCycle event) {
                  startMonitors();
                }
              });
          } catch(NoSuchMethodException | SecurityException e) {
            throw new IllegalStateException(e);
          }
        }
      } catch(IllegalAccessException e) {
        throw new IllegalStateException(e);
      } catch(IllegalArgumentException e) {
        throw new IllegalStateException(e);
      } catch(InvocationTargetException e) {
        throw new IllegalStateException(e);
      }
    }
  }

  /**
   * The access log is assigned last, so newConnection starts accepting real connections only after
   * the cursor, request and transaction monitors are scheduled.
   */
  private void startMonitors() {
    new MongoCursorMonitor(connector, configuration, tenants).schedule();
    new MongoRequestMonitor(connector, configuration).schedule();
    new MongoTransactionMonitor(connector, configuration, tenants).schedule();
    String vmname = System.getProperty("java.vm.name");
    if(vmname.contains("HotSpot")) {
      memoryMonitor = new MongoMemoryMonitor();
      LOG.fine("Memory Monitor started for " + vmname);
    } else
      LOG.fine("Memory Monitor not started for " + vmname);
    accessLog = new MongoAsyncAccessLog(connector, shutdown).schedule();
  }


  /**
   * There are three paths. Without SSL, the tenant comes from the configured hostname. With SSL
   * and SNI, the connection listens for its own handshake. With SSL but no SNI, the raw endpoint
   * must carry VALID=true, and then the proxy-protocol host and port choose the tenant after the
   * handshake. Every other case, and any Throwable, yields an InvalidConnection.
   */
  public Connection newConnection(Connector con, EndPoint endPoint) {
    if(accessLog == null) {
      return new InvalidConnection(endPoint, con.getExecutor(), MongoAccessLog.CloseReason.SEVERE, "not started");
    } else try {
      MongoConnection connection = new MongoConnection(con, endPoint, con.getExecutor(), this);
      if (!configuration.useSsl()) {
        // hostname is null unless setHostname was called; a port of -1 is passed when no port is
        // known.
        connection.initTenant(tenants.getMongoTenant(hostname), hostname, -1);
        return connection;
      }
      // With SSL, the endpoint passed in is the decrypted side, and its SslConnection gives the
      // raw endpoint where the proxy-protocol attributes live. Any other endpoint type fails the
      // cast, and the catch turns that into a SEVERE placeholder.
      SslConnection.DecryptedEndPoint decryptedEndPoint =
        (SslConnection.DecryptedEndPoint)endPoint;
      SslConnection sslCon = decryptedEndPoint.getSslConnection();
      EndPoint sslEndPoint = sslCon.getEndPoint();
      if (configuration.useSni()) {
        sslCon.addHandshakeListener(connection);
        return connection;
      }

      // A missing attribute or FALSE both lead to the INVALID placeholder below.
      Boolean valid = (Boolean)ConnectionAttribute.VALID.get(sslEndPoint);
      if(valid != null && valid) {
        final String host = (String)ConnectionAttribute.PP2_TYPE_AUTHORITY.get(sslEndPoint);
        // Unboxing a missing PP2_PORT throws NullPointerException, which the catch turns into a
        // SEVERE placeholder.
        final int port = (Integer)ConnectionAttribute.PP2_PORT.get(sslEndPoint);
        if(host == null)
          throw new IllegalArgumentException("Host attribute is not set");

        // The tenant is set only if the handshake succeeds; after a failed handshake initTenant is
        // never called.
        sslCon.addHandshakeListener(new SslHandshakeListener() {
            public void handshakeSucceeded(SslHandshakeListener.Event event)
            {
              connection.initTenant(tenants.getMongoTenant(host), host, port); 
            }
          });
        return connection;
      }
      return new InvalidConnection(endPoint, con.getExecutor(), MongoAccessLog.CloseReason.INVALID, null);
    } catch(Throwable t) {
      LOG.severe(MongoServer.renderException(t));
      return new InvalidConnection(endPoint, con.getExecutor(), MongoAccessLog.CloseReason.SEVERE, t.getMessage());
    }
  }

  static {
    // A SecurityException while probing aborts class initialisation instead of guessing the flag.
    boolean jetty9;
    try {
      ContainerLifeCycle.class.getMethod("addLifeCycleListener", LifeCycle.Listener.class);
      jetty9 = true;
    } catch(NoSuchMethodException e) {
      jetty9 = false;
    } catch(SecurityException e) {
      throw new IllegalStateException(e);
    }
    JETTY9 = jetty9;
  }

  /**
   * Poll interval in milliseconds for timedShutdown; it can be overridden by the system property,
   * and defaults to 1000.
   */
  private static final int WAIT_INCREMENT_MS = Integer.getInteger("oracle.ml.jetty.WAIT_INCREMENT_MS", 1000);

  /**
   * The returned function blocks until no connected endpoint holds an active connection, or until
   * the timeout passes, and it always returns null. Example: 5 SECONDS gives stop = now+5000; with
   * 1000 ms sleeps, checks run at about 0, 1000, 2000, 3000 and 4000 ms, and after the last sleep
   * the loop condition fails.
   */
  BiFunction<Long, TimeUnit, Void> timedShutdown() {
    return new BiFunction<Long, TimeUnit, Void>() {
      @Override
      public Void apply(Long timeout, TimeUnit unit) {
        long now = System.currentTimeMillis();
        long duration = unit.toMillis(timeout);
        long stop = now + duration;
        do {
          // The endpoint collection is read again on each pass, so connections that have closed
          // drop out.
          Collection<EndPoint> endPoints = getServerConnector().getConnectedEndPoints();
          boolean remaining = false;
          for(EndPoint ep : endPoints) {
            MongoConnection mcon = MongoConnection.unwrapConnection(ep);
            // Endpoints that unwrap to no connection do not hold up shutdown.
            if(mcon != null && mcon.isActive()) {
              remaining = true;
              break;
            }
          }
          if(!remaining)
            break;
          else try {
            Thread.sleep(WAIT_INCREMENT_MS);
          } catch(InterruptedException e) {
            // An interrupt ends the wait by throwing instead of continuing to poll.
            throw new IllegalStateException(e);
          }  
        } while(stop > System.currentTimeMillis());
        return null;
      }
    }; 
  }
}
