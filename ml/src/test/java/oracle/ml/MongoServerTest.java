/*
 * Checks that cursorCheck removes an empty cursor registered with the server; the preemptive
 * timeout makes a hung check fail after ten seconds instead of blocking the test run.
 */
package oracle.ml;

import static org.junit.jupiter.api.Assertions.*;

import java.time.Duration;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class MongoServerTest {

  @Test
  void cursorCheckExpiresEmptyLocalCursor() {
    MongoSharedServices shared = new MongoSharedServices(new MongoConfiguration(new Properties()), null, null, null, null);
    MongoServer server = shared.getMongoServer();
    server.putCursor(new MongoCursor(7L, List.of(), null));
    assertTimeoutPreemptively(Duration.ofSeconds(10), () -> server.cursorCheck(shared, 1000L));
    assertNull(server.getCursor(7L));
  }
}
