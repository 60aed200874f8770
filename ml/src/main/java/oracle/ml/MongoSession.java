package oracle.ml;

import oracle.json.util.ByteArray;

/**
 * A logical client session, identified by its lsid.
 */
public class MongoSession {

  private final String sessionKey;

  MongoSession(byte[] lsid) {
    this.sessionKey = ByteArray.rawToHex(lsid);
  }

  /** @return the session key, the hex form of the lsid */
  public String getSessionKey() {
    return sessionKey;
  }

  /**
   * Equality and hash both use the hex key, so two sessions are equal exactly when their lsid
   * bytes match.
   */
  @Override
  public boolean equals(Object other) {
    return other instanceof MongoSession && sessionKey.equals(((MongoSession) other).sessionKey);
  }

  @Override
  public int hashCode() {
    return sessionKey.hashCode();
  }
}
