/*
 * Drives the MongoPwd command line and checks the PL/SQL block it prints. run swaps System.out for
 * a UTF-8 buffer around main and restores it in finally, so the stream is put back even if main
 * throws, then returns the captured text. The tests cover quoting of the name and description, the
 * credential types and their order, the role grants, and the usage message on bad arguments.
 */
package oracle.ml;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class MongoPwdTest {

  static String run(String... args) {
    PrintStream out = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buf, true, StandardCharsets.UTF_8));
    try {
      MongoPwd.main(args);
    } finally {
      System.setOut(out);
    }
    return buf.toString(StandardCharsets.UTF_8);
  }

  @Test
  void userWithRoles() throws Exception {
    // Each argument holds a single quote, so the test can see it doubled inside the SQL literals.
    String pl = run("--update", "o'neil", "pen'cil", "Ann's", "readWrite", "dbAdmin");
    assertTrue(pl.startsWith("declare\n  USER_NAME   nvarchar2(255) := N'o''neil';\n"), pl);
    assertTrue(pl.contains("DESCRIPTION varchar2(4000) := 'Ann''s';"));
    assertTrue(pl.contains("GET_CREDENTIAL(USER_NAME, 'MONGODB-CR', CREDENTIAL, ID);\n    UPDFLAG := true;"));
    // With --update the block updates the existing user and emits no drop.
    assertFalse(pl.contains("DROP_USER"));
    assertTrue(pl.contains("    ROLE_NAME := 'readWrite';\n    DBMS_SODA_USER_ADMIN.GRANT_ROLE(ID, ROLE_NAME);\n"
        + "    ROLE_NAME := 'dbAdmin';\n    DBMS_SODA_USER_ADMIN.GRANT_ROLE(ID, ROLE_NAME);\n  end if;\n"));

    // Collects each credential with its type, in output order; the character classes exclude
    // quotes, so the pattern only fits values that contain none.
    Matcher m = Pattern.compile("CREDENTIAL := '([^']*)';\n    DBMS_SODA_USER_ADMIN.SET_CREDENTIAL\\(ID, '([^']*)'").matcher(pl);
    List<String> creds = new ArrayList<>();
    List<String> types = new ArrayList<>();
    while (m.find()) {
      creds.add(m.group(1));
      types.add(m.group(2));
    }
    assertEquals(List.of("MONGODB-CR", "SCRAM-SHA-1", "SCRAM-SHA-256"), types);
    /* MONGODB-CR: hex MD5 of user:mongo:pwd (unquoted); the SCRAM rule is MongoUserTest's */
    byte[] md5 = MessageDigest.getInstance("MD5").digest("o'neil:mongo:pen'cil".getBytes(StandardCharsets.UTF_8));
    // Quoting applies only to the printed SQL: the digest is taken over the raw name and password,
    // single quotes included.
    assertEquals(HexFormat.of().formatHex(md5), creds.get(0));
  }

  @Test
  void usage() {
    assertTrue(run().startsWith("Usage: MongoPwd"));
    // An unknown flag prints the usage text and no PL/SQL block.
    String out = run("--bogus", "u", "p");
    assertTrue(out.startsWith("Usage: MongoPwd") && !out.contains("declare"), out);
    // --drop puts the drop immediately before the create.
    assertTrue(run("--drop", "u", "p").contains("DROP_USER(USER_NAME, ID);\n  DBMS_SODA_USER_ADMIN.CREATE_USER"));
  }
}
