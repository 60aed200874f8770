/*
 * Command-line tool that prints a PL/SQL block which creates a SODA user, stores up to three
 * credentials for it and grants it roles. main parses flags and positional arguments, then
 * generatePlsql hashes the password through MongoUser and writes the block as text; nothing is
 * executed against a database here. User-supplied text is embedded in string literals after its
 * single quotes are doubled.
 */
package oracle.ml;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import oracle.json.util.ByteArray;
import oracle.json.util.HashFuncs;

/**
 * Mongodb password hashing.
 *
 */
public class MongoPwd {

  static final Logger LOG = Logger.getLogger(MongoPwd.class.getName());
  
  /**
   * One hasher per instance, passed to every MongoUser hashing call in generatePlsql.
   */
  private final HashFuncs hasher = new HashFuncs();
 
  /**
   * Constructs a new instance of this class.
   */
  private MongoPwd() {
  }
  
  /**
   * Doubles each single quote so the value can sit inside a quoted SQL literal, for example a'b
   * becomes a''b. Null passes through, and values without a quote are returned unchanged.
   */
  private String fixQuotes(String value) {
    
    if (value == null) {
      return null;
    }
    if (value.indexOf('\'') < 0) {
      return value;
    }
    return value.replace("'", "''");
  }
  
  /**
   * Returns a plsql block for the user creation.
   * @param username username
   * @param pwd clear password
   * @param description user description or null for none
   * @param roles role list to grant
   * @param dropFlag whether to drop and recreate the user
   * @param updateFlag whether to update existing user
   * @return plsql block
   */
  public String generatePlsql(String username, String pwd, String description, List<String> roles,
                              boolean dropFlag, boolean updateFlag) {

    StringBuilder sb = new StringBuilder();
    String algo;
    int code;
    String credType;
    String credential;

    // main leaves these null when fewer than two non-flag arguments are given, so the usage text
    // is printed and nothing is generated.
    if (username == null || pwd == null) {
      printUsage();
      return null;
    }
    /* digest credential */
    String digest;
    try {
      // This is the code 1 credential. If it cannot be computed, no block is produced, because the
      // code 2 credential below is derived from this digest.
      digest = MongoUser.computeMongoDigest(hasher, username, pwd);
    } catch (GeneralSecurityException e) {
      return null;
    }
    code = 1;
    algo = MongoUser.algorithmForCode(code);
    credType = MongoUser.credentialTypeForCode(code);
    credential = digest;
    
    // Escaping happens only after the digest above, so the digest is computed from the name
    // exactly as typed.
    username = fixQuotes(username);
    description = fixQuotes(description);

    sb.append("declare\n");
    sb.append("  USER_NAME   nvarchar2(255) := N'");
    sb.append(username);
    sb.append("';\n");
    sb.append("  ROLE_NAME   varchar2(255);\n");
    sb.append("  DESCRIPTION varchar2(4000) := '");
    if (description != null) {
      sb.append(description);
    }
    sb.append("';\n");
    sb.append("  CREDENTIAL  varchar2(4000);\n");
    sb.append("  ID          raw(16);\n");
    // UPDFLAG is declared only in update mode, which matches the only place below where it is
    // read.
    if (updateFlag) {
      sb.append("  UPDFLAG     boolean := false;\n");
    }
    sb.append("begin\n");
    if (dropFlag) {
      sb.append("  DBMS_SODA_USER_ADMIN.DROP_USER(USER_NAME, ID);\n");
    }
    sb.append("  DBMS_SODA_USER_ADMIN.CREATE_USER(USER_NAME, DESCRIPTION, ID);\n");
    // Traced with updateFlag and a description: a null ID after CREATE_USER leads GET_CREDENTIAL
    // to fill ID and sets UPDFLAG true, so UPDATE_USER runs. Without a description, UPDFLAG is
    // never set or read.
    if (updateFlag) {
      sb.append("  if (ID is null) then\n");
      sb.append("    DBMS_SODA_USER_ADMIN.GET_CREDENTIAL(USER_NAME, '");
      sb.append(credType);
      sb.append("', CREDENTIAL, ID);\n");
      if (description != null) {
        sb.append("    UPDFLAG := true;\n");
      }
      sb.append("  end if;\n");
    }
    // All credential and role statements are emitted inside this guard, so they take effect only
    // when an ID was obtained.
    sb.append("  if (ID is not null) then\n");
    if (updateFlag && description != null) {
      sb.append("    if (UPDFLAG) then\n");
      sb.append("      DBMS_SODA_USER_ADMIN.UPDATE_USER(ID, DESCRIPTION);\n");
      sb.append("    end if;\n");
    }
    /* digest credential */
    sb.append("    CREDENTIAL := '");
    sb.append(credential);
    sb.append("';\n");
    sb.append("    DBMS_SODA_USER_ADMIN.SET_CREDENTIAL(ID, '");
    sb.append(credType);
    sb.append("', CREDENTIAL);\n");
    
    /* scram credential derived from the digest */
    try {
      // A failure in either scram step is logged and skips only that step's SET_CREDENTIAL,
      // leaving the digest credential in the block.
      code = 2;
      algo = MongoUser.algorithmForCode(code);
      credType = MongoUser.credentialTypeForCode(code);
      byte[] bcred = MongoUser.computeMongoScramCredential(hasher, digest, algo);
      credential = ByteArray.encode64(bcred);
      sb.append("    CREDENTIAL := '");
      sb.append(credential);
      sb.append("';\n");
      sb.append("    DBMS_SODA_USER_ADMIN.SET_CREDENTIAL(ID, '");
      sb.append(credType);
      sb.append("', CREDENTIAL);\n");
    } catch (GeneralSecurityException e) {
      /* no scram password */
      LOG.warning(e.getMessage());
    }

    /* scram credential derived from the password */
    try {
      code = 3;
      algo = MongoUser.algorithmForCode(code);
      credType = MongoUser.credentialTypeForCode(code);
      byte[] bcred = MongoUser.computeMongoScramCredential(hasher, username, pwd, algo);
      credential = ByteArray.encode64(bcred);
      sb.append("    CREDENTIAL := '");
      sb.append(credential);
      sb.append("';\n");
      sb.append("    DBMS_SODA_USER_ADMIN.SET_CREDENTIAL(ID, '");
      sb.append(credType);
      sb.append("', CREDENTIAL);\n");
    } catch (GeneralSecurityException e) {
      /* no scram password */
      LOG.warning(e.getMessage());
    }

    // Each role gets its own assignment and GRANT_ROLE call, and an empty list emits none. roles
    // must not be null, because it is iterated directly.
    for (String rolename : roles) {
      rolename = fixQuotes(rolename);
      sb.append("    ROLE_NAME := '");
      sb.append(rolename);
      sb.append("';\n");
      sb.append("    DBMS_SODA_USER_ADMIN.GRANT_ROLE(ID, ROLE_NAME);\n");
    }

    sb.append("  end if;\n");
    sb.append("  commit;\n");
    // The trailing slash line ends the block for SQL*Plus-style execution.
    sb.append("end;\n/\n");
    
    return sb.toString();
  }

  private static void printUsage() {
    System.out.println("Usage: MongoPwd [flags] <user> <pwd> [description] [role(s)]");
    System.out.println("                --drop    drop user and recreate");
    System.out.println("                --update  update user if it already exists");
  }

  public static void main(String[] args) {
    if (args.length == 0) {
      printUsage();
      return;
    }
    String uname = null;
    String pwd = null;
    
    String descr = null;
    ArrayList<String> roles = new ArrayList<String>(args.length);
    boolean dropFlag = false;
    boolean updateFlag = false;
    
    // Arguments starting with '-' are flags in any position, and an unknown flag prints usage and
    // stops. An empty argument counts as positional. Non-flags fill user, password and description
    // in order, and the rest become roles, so --drop u p d r1 r2 yields two roles.
    for (String arg : args) {
      if (arg.length() > 0 && arg.charAt(0) == '-') {
        if (arg.equals("--drop")) {
          dropFlag = true;
        } else if (arg.equals("--update")) {
          updateFlag = true;
        } else {
          printUsage();
          return;
        }
      } else if (uname == null) {
        uname = arg;
      } else if (pwd == null) {
        pwd = arg;
      } else if (descr == null) {
        descr = arg;
      } else {
        roles.add(arg);
      }
    }
    
    MongoPwd generator = new MongoPwd();
    String pl = generator.generatePlsql(uname, pwd, descr, roles, dropFlag, updateFlag);
    if (pl != null) {
      System.out.println(pl);
    }
  }

}
