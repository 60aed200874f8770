/*
 * Buffers access-log records for connection opens, connection closes and requests in a lock-free
 * queue, and later writes each one as a single JSON line through a java.util.logging logger.
 * Producer threads call open, close, or startRequest followed by endRequest on the returned entry,
 * and each of these only enqueues. run, scheduled on the connector's scheduler, drains the queue,
 * serializes every entry through one shared generator factory and writer, and then schedules
 * itself again. Lines reach output only after addFileHandler has attached a handler and raised the
 * logger level to INFO; until then each run discards the queue.
 */
package oracle.ml.jetty;

import jakarta.json.Json;
import jakarta.json.stream.JsonGenerator;
import jakarta.json.stream.JsonGeneratorFactory;
import jakarta.json.stream.JsonParser;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.ml.MongoAccessLog;
import oracle.ml.MongoConnectionManager;
import oracle.ml.MongoContext;
import oracle.ml.MongoOp;
import oracle.ml.MongoServer;
import oracle.ml.MongoStats;
import oracle.ml.ShutdownHandler;

import org.eclipse.jetty.server.Connector;

public class MongoAsyncAccessLog implements MongoAccessLog, Runnable {

  /**
   * Delay between drain runs, in milliseconds, read from the system property named after this
   * class plus ".sleep"; it is 2000 when unset.
   */
  private static final long SLEEP_INTERVAL
      = Long.getLong(MongoAsyncAccessLog.class.getName()+".sleep", 2000L);

  /**
   * Longest time in milliseconds a single drain may run before the rest of the queue is discarded;
   * the property suffix is ".purge" and the default is 2 minutes, i.e. 120000.
   */
  private static final long PURGE_LIMIT =
      Long.getLong(MongoAsyncAccessLog.class.getName()+".purge",
      TimeUnit.MINUTES.toMillis(2));

  private static final Logger SERVER_LOG
      = Logger.getLogger(MongoAccessLog.class.getName());
  private static final Logger ACCESS_LOG
      = Logger.getLogger(MongoAsyncAccessLog.class.getName());
  static {
    // Keeps access lines out of the parent logger's handlers, so they go only to handlers added
    // through addFileHandler.
    ACCESS_LOG.setUseParentHandlers(false);
  }

  /**
   * Holds the fields every queued record shares; all of them are captured when the entry is
   * created on the producing thread, not when it is written.
   */
  private static abstract class LogEntry {
    Instant ts;
    String host;
    String client;
    String thread;

    public LogEntry(String host, String client) {
      this.ts = Instant.now();
      // This is the request or connection thread that created the entry, not the scheduler thread
      // that later flushes it.
      this.thread = Thread.currentThread().getName();
      this.host = host;
      this.client = client;
    }

    /**
     * Writes one JSON object: ts as an ISO-8601 instant, h only when host is non-null, client as
     * an empty string when it is null, thread, then the subclass fields from doFlush, and finally
     * closes the object.
     */
    public void flush(JsonGenerator out) {
      out.writeStartObject();
      out.writeKey("ts");
      out.write(ts.toString());
      if (host != null) {
        out.writeKey("h");
        out.write(host);
      }
      out.writeKey("client");
      out.write(client == null? "" : client);
      out.writeKey("thread");
      out.write(thread);
      doFlush(out);
      out.writeEnd();
    }

    abstract void doFlush(JsonGenerator out);
  }

  private static class OpenEntry extends LogEntry {
    int port;
    String host2;
    public OpenEntry(String host, int port, String client, String host2) {
      super(host, client);
      this.port = port;
      this.host2 = host2;
    }

    void doFlush(JsonGenerator out) {
      out.writeKey("con");
      out.write("OPEN");
      // A port of zero or less is left out of the record.
      if (port > 0) {
        out.writeKey("port");
        out.write(port);
      }
      if (host2 != null) {
        out.writeKey("host2");
        out.write(host2);
      }
    }
  }

  private static class CloseEntry extends LogEntry {
    MongoAccessLog.CloseReason reason;
    String msg;
    String host2;
    public CloseEntry(String host, String client,
                      String host2,
                      MongoAccessLog.CloseReason reason,
                      String msg) {
      super(host, client);
      this.reason = reason;
      this.msg = msg;
      this.host2 = host2;
    }

    void doFlush(JsonGenerator out) {
      out.writeKey("con");
      out.write("CLOSE");
      if (reason != null) {
        out.writeKey("reason");
        out.write(reason.toString());
      }
      if (msg != null) {
        out.writeKey("msg");
        out.write(msg);
      }
      if (host2 != null) {
        out.writeKey("host2");
        out.write(host2);
      }
    }
  }

  /**
   * Collects request details through the RequestLog calls into a flat list, and is queued only
   * when endRequest runs; as an inner class it reaches the enclosing log's queue.
   */
  public class RequestEntry extends LogEntry implements RequestLog {
    String cmdName;
    int id;
    /**
     * Flat sequence of key, value pairs; a nested object is a key followed by START_OBJECT, and a
     * lone END_OBJECT closes it. For example, writeBeginObject("q"), write("n", 5),
     * writeEndObject() stores [q, START_OBJECT, n, 5L, END_OBJECT] and prints "q":{"n":5}.
     */
    List<Object> entries;
    int sent;
    int received;
    long elapsed;

    public RequestEntry(String host, String client,
                        String cmdName, int id, int received) {
      super(host, client);
      this.cmdName = cmdName;
      this.entries = new ArrayList<>(8);
      this.received = received;
      this.id = id;
    }

    void doFlush(JsonGenerator out) {
      out.write("cmd", cmdName);
      out.write("id", id);

      // Each non-marker item is a key and the ++i below consumes its value, so the loop moves two
      // places for a pair and one place for END_OBJECT.
      for (int i = 0; i < entries.size(); i++) {
        Object entry = entries.get(i);
        if (entry == JsonParser.Event.END_OBJECT) {
          out.writeEnd();
        } else {

          String key = entry.toString();
          Object value = entries.get(++i);
          out.writeKey(key);
          writeValue(out,value);
        }
      }
      out.write("received", received);
      out.write("sent", sent);
      out.write("elapsed", elapsed);
    }

    /**
     * Booleans and Longs keep their JSON types, and arrays recurse element by element.
     * START_OBJECT opens an object for the key just written. Anything else, including other number
     * types, is written as its toString string.
     */
    private void writeValue(JsonGenerator out, Object value) {
      if (value instanceof Boolean) {
        out.write((Boolean) value);
      } else if (value instanceof Long) {
        out.write((Long) value);
      } else if (value instanceof Object[]) {
        out.writeStartArray();
        for (Object o : (Object[]) value) {
          writeValue(out, o);
        }
        out.writeEnd();
      } else if (value == JsonParser.Event.START_OBJECT) {
        out.writeStartObject();
      } else {
        out.write(value.toString());
      }
    }

    /**
     * elapsed is the stats' last request stop time minus its last request start time, and sent
     * stays 0 when there is no result. Queuing happens only here, so an entry whose request never
     * ends is never logged.
     */
    public void endRequest(MongoContext ctx, MongoOp result) {
      MongoStats stats = ctx.getStats();
      elapsed = stats.getLastRequestStopTime()
          - stats.getLastRequestTime();
      if (result != null) {
        sent = result.size();
      }
      logBuffer.add(this);
    }

    public void write(String key, String value) {
      entries.add(key);
      entries.add(value);
    }

    public void write(String key, long value) {
      entries.add(key);
      entries.add(value);
    }

    public void write(String key, boolean value) {
      entries.add(key);
      entries.add(value);
    }

    public void writeBeginObject(String key) {
      entries.add(key);
      entries.add(JsonParser.Event.START_OBJECT);
    }

    public void writeEndObject() {
      entries.add(JsonParser.Event.END_OBJECT);
    }

    @Override
    public void writeArray(String key, Object[] values) {
      entries.add(key);
      entries.add(values);
    }
  }

  /**
   * Filled by request and connection threads and drained by run.
   */
  private ConcurrentLinkedQueue<LogEntry> logBuffer;
  /**
   * Reused for every entry and reset in entryToString, so serialization relies on runs not
   * overlapping; run schedules the next run only at its end.
   */
  private CharArrayWriter writer = new CharArrayWriter();
  private JsonGeneratorFactory generatorFactory = Json.createGeneratorFactory(null);
  private Connector connector;
  private ShutdownHandler shutdown;

  public MongoAsyncAccessLog(Connector connector, ShutdownHandler shutdown) {
    this.connector = connector;
    logBuffer = new ConcurrentLinkedQueue<>();
    this.shutdown = shutdown;
  }

  @Override
  public void open(String host, int port, String client, String host2) {
    logBuffer.add(new OpenEntry(host, port, client, host2));
  }

  @Override
  public void close(String host, String client, String host2,
                    CloseReason reason, String msg) {
    logBuffer.add(new CloseEntry(host, client, host2, reason, msg));
  }

  public RequestLog startRequest(MongoContext ctx, String cmdName, int size) {
    String client = ctx.getClientAddress();
    MongoConnectionManager mgr = ctx.getConnectionManager();
    String host = mgr == null? null : mgr.getHost();
    // received is the size passed in. host is null when the context has no connection manager, and
    // flush then leaves out h.
    return new RequestEntry(host, client, cmdName, ctx.getRequestId(), size);
  }

  public boolean isEmpty() {
    return logBuffer.isEmpty();
  }

  public void run() {
    try {
      // With INFO disabled nothing would be written, so the queue is emptied to stop it growing
      // and the next run is scheduled directly.
      if (!ACCESS_LOG.isLoggable(Level.INFO)) {
        logBuffer.clear();
        schedule();
        return;
      } else {
        int ct = 0;
        long start = System.currentTimeMillis();
        while (!logBuffer.isEmpty()) {
          LogEntry entry = logBuffer.poll();
          // A failure on one entry is logged and skipped, so the rest of the queue still drains.
          try {
            ACCESS_LOG.info(entryToString(entry));
          } catch(Exception e) {
            SERVER_LOG.severe("Conversion of log entry failed. "
                + MongoServer.renderException(e));
          }
          //Every 1000 entries, drop the rest of the buffer if draining
          //has taken longer than the purge limit
          if (ct++ % 1000 == 0) {
            // The enclosing test reads ct before its increment, so this check runs on the 1st,
            // 1001st, 2001st entry and so on. With the default limit, a drain still running after
            // 120000 ms drops everything left at the next such check.
            if (System.currentTimeMillis() - start > PURGE_LIMIT) {
              logBuffer.clear();
              SERVER_LOG.severe("Access log cleared after exceeding purge limit of " + PURGE_LIMIT);
            }
          }
        }
      }
    } catch (Throwable t){
      SERVER_LOG.severe(MongoServer.renderException(t));
    }
    // Reached after every drain, whether it failed or not; the early return for disabled INFO
    // skips this check.
    shutdown.check();
    schedule();
  }

  private String entryToString(LogEntry entry) {
    writer.reset();
    // The generator writes into the shared writer, close flushes the output there, and the
    // appended newline ends the line.
    JsonGenerator gen = generatorFactory.createGenerator(writer);
    entry.flush(gen);
    gen.close();
    writer.append('\n');
    return writer.toString();
  }

  public MongoAsyncAccessLog schedule() {
    // Schedules one run after SLEEP_INTERVAL; run calls this again at its end, which keeps the
    // cycle going. It returns this for chaining.
    connector.getScheduler().schedule(this,
        SLEEP_INTERVAL, TimeUnit.MILLISECONDS);
    return this;
  }

  public static void addFileHandler(String file, int limit, int count) throws SecurityException, IOException {

    // A null or empty file name adds no handler and leaves the logger level unchanged.
    if (file == null || file.isEmpty()) {
      return;
    }

    Path path = Paths.get(file);
    if (!path.isAbsolute()) {
      throw new IllegalArgumentException("Path is not absolute");
    }

    // Rebuilds the path from its name elements joined with "/", doubling each % so that the
    // handler's pattern keeps it literal; "/logs/a%b.log" becomes "/logs/a%%b.log".
    StringBuilder pattern = new StringBuilder();
    path.forEach(step -> pattern.append("/").append(step.toString().replace("%", "%%")));
    ACCESS_LOG.addHandler(new MongoAccessLogFileHandler(pattern.toString(), limit, count));
    // Raising the level to INFO is what makes run write entries instead of clearing them.
    ACCESS_LOG.setLevel(Level.INFO);
  }
}
