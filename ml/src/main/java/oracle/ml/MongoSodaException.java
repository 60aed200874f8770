/*
 * Carries an error code, a prefix naming its source (MONGO, SQL or SODA) and an optional ecid.
 * Constructors given a message set a Mongo code directly. Constructors that wrap a cause derive
 * the code from it and mark the message as defaulted, so getErrorMessage later takes the text from
 * the cause chain. getHttpStatusCode and getMongoErrorCode turn the code and prefix into REST and
 * Mongo error codes.
 */
package oracle.ml;

import java.sql.SQLException;

import oracle.json.common.Message;
import oracle.json.parser.QueryException;
import oracle.json.util.ByteArray;
import oracle.soda.OracleException;
import oracle.sql.json.OracleJsonException;

/**
 * "Wrapper" that associates an exception with a MongoServer error code.
 */
public class MongoSodaException extends Exception {
  private static final long serialVersionUID = 1L;
  
  private static final int UNKNOWN_ERROR_CODE = -1;

  private String errorPrefix;
  private int errorCode;
  private byte[] ecid;
  /**
   * True when the exception was built around a cause rather than given its own text.
   */
  private final boolean defaultedMessage;
  
  private static final String MONGO_ERROR_PREFIX = "MONGO";
  private static final String SQL_ERROR_PREFIX = "SQL";
  private static final String SODA_ERROR_PREFIX = "SODA";
  
  // Exception constructor
  public MongoSodaException(Exception e)
  {
    super(e);
    defaultedMessage = true;
    if (e instanceof SQLException)
    {
      this.errorCode = ((SQLException) e).getErrorCode();
      this.errorPrefix = SQL_ERROR_PREFIX;
    }
    else if (e instanceof OracleException)
    {
      this.errorCode = ((OracleException) e).getErrorCode();
      this.errorPrefix = SODA_ERROR_PREFIX;
    }
    else
    {
      this.errorCode = UNKNOWN_ERROR_CODE;
      this.errorPrefix = MONGO_ERROR_PREFIX;
    }
    
    // A wrapped unique constraint violation maps to a duplicate key error.
    if (this.errorCode == UNKNOWN_ERROR_CODE) {
      // This runs only when no code was obtained above. A direct SQLException with code 1 keeps
      // prefix SQL and code 1, but one nested inside another exception becomes MONGO 11000.
      SQLException sqlEx = findSQLException(e);
      if (sqlEx != null && sqlEx.getErrorCode() == 1) {
        this.errorCode = 11000;
        this.errorPrefix = MONGO_ERROR_PREFIX;
      }
    }
  }
  
  // Find the first SQLException in the cause chain.
  private SQLException findSQLException(Throwable t)
  {
     if (t == null) return null;
     if (t instanceof SQLException) return (SQLException)t;
     // Recursion ends at the first null cause.
     return findSQLException(t.getCause());
  }

  public MongoSodaException(String message) {
    this(message, UNKNOWN_ERROR_CODE);
  }

  public MongoSodaException(Message message, Object... args)
  {
    this(message.get(args));
  }

  public MongoSodaException(String message,  int errorCode) {
    super(message);
    defaultedMessage = false;
    this.errorCode = errorCode;
    this.errorPrefix = MONGO_ERROR_PREFIX;
  }

  public MongoSodaException(int errorCode, Throwable cause) {
    super(cause);
    defaultedMessage = true;
    this.errorCode = errorCode;
    this.errorPrefix = MONGO_ERROR_PREFIX;
  }

  public int getErrorCode() {
    return errorCode;
  }

  public int getMongoErrorCode()
  {
    // Codes from SQL or SODA sources are reported as -1, so they are not taken for Mongo codes.
    return (MONGO_ERROR_PREFIX.equals(getErrorPrefix())? getErrorCode(): UNKNOWN_ERROR_CODE);
  }

  public String getErrorPrefix() {
    return errorPrefix;
  }

  // Unwrap Exception chain to find causing error.
  public String getErrorMessage()
  {
    // Constructors given explicit text return that text unchanged.
    if (!this.defaultedMessage) return this.getMessage();
    Throwable trusted = getTrusted();
    if (trusted instanceof OracleException)
    {
      // Prefer the message of an underlying query error.
      Throwable cause = trusted.getCause();
      if (cause instanceof QueryException)
      {
        if (cause.getMessage() != null)
        {
          trusted = cause;
        }
      }
    }

    return (trusted == null? null: trusted.getMessage());
  }

  private Throwable getTrusted()
  {
    // Starts at the cause, not at this exception, and takes the first trusted type with a non-null
    // message. Other types are passed over even when they carry a message, and null results when
    // none qualifies.
    for(Throwable cause = this.getCause(); cause != null; cause = cause.getCause()) {
      String msg = cause.getMessage();
      if (msg != null) {
        if (isTrusted(cause)) {
          return cause;
        }
      }
    }

    return null;
  }

  private boolean isTrusted(Throwable e)
  {
    return (e instanceof OracleException
        || e instanceof SQLException
        || e instanceof QueryException
        || e instanceof MongoSodaException
        || e instanceof OracleJsonException);
  }

  public void setEcid(byte [] ecid)
  {
    this.ecid = ecid;
  }

  public String getEcidString()
  {
    // Lowercase hex of the raw ecid bytes, or null when none was set.
    return (this.ecid == null? null: ByteArray.rawToLowerHex(this.ecid));
  }

  // Used for mapping to HTTP codes
  public int getHttpStatusCode()
  {
    int httpStatusCode = 400;
    // The reference comparison holds because errorPrefix is only ever assigned one of the three
    // constants.
    if (errorPrefix == MONGO_ERROR_PREFIX) {
      // Among MONGO codes, only not found (404), not authorized (401), not implemented (501) and
      // invalid REST method (405) differ; every other code, listed or not, stays 400.
      if (this.errorCode == MongoMessage.RR_NOT_FOUND.getKey())
      {
        httpStatusCode = 404;
      }
      else if (this.errorCode == MongoMessage.RR_NOT_AUTHORIZED.getKey())
      {
        httpStatusCode = 401;
      }
      else if (this.errorCode == MongoMessage.RR_NOT_IMPLEMENTED.getKey())
      {
        httpStatusCode = 501;
      }
      else if (this.errorCode == MongoMessage.RR_INVALID_REST_METHOD.getKey())
      {
        httpStatusCode = 405;
      }
      else if (this.errorCode == MongoMessage.RR_MISSING_ARGUMENT.getKey())
      {
        httpStatusCode = 400;
      }
      else if (this.errorCode == MongoMessage.RR_INVALID_ARGUMENT.getKey())
      {
        httpStatusCode = 400;
      }
      else if (this.errorCode == MongoMessage.RR_INVALID_REQUEST.getKey())
      {
        httpStatusCode = 400;
      }
      else if (this.errorCode == MongoMessage.RR_MISSING_VALUE.getKey())
      {
        httpStatusCode = 400;
      }
      else if (this.errorCode == MongoMessage.RR_INVALID_VALUE.getKey())
      {
        httpStatusCode = 400;
      }
      else if (this.errorCode == MongoMessage.RR_INVALID_FIELD.getKey())
      {
        httpStatusCode = 400;
      }
      else if (this.errorCode == MongoMessage.RR_EMPTY_ARGUMENT.getKey())
      {
        httpStatusCode = 400;
      }
      else if (this.errorCode == MongoMessage.RR_ARG_COMBINATION.getKey())
      {
        httpStatusCode = 400;
      }
      else if (this.errorCode == MongoMessage.RR_ARG_MISMATCH.getKey())
      {
        httpStatusCode = 400;
      }
      else if (this.errorCode == MongoMessage.RR_INVALID_TYPE.getKey())
      {
        httpStatusCode = 400;
      }
      else if (this.errorCode == MongoMessage.RR_INVALID_REST_URL.getKey())
      {
        httpStatusCode = 400;
      }
      else if (this.errorCode == MongoMessage.RR_INVALID_REST_BODY.getKey())
      {
        httpStatusCode = 400;
      }
      else if (this.errorCode ==  MongoMessage.RR_INVALID_REST_MSG.getKey())
      {
        httpStatusCode = 400;
      }
      else if (this.errorCode == MongoMessage.RR_INVALID_REST_ARG.getKey())
      {
        httpStatusCode = 400;
      }
    } else {
      // SQL and SODA prefixes are set only by the Exception constructor, whose cause is then that
      // SQLException or OracleException, so those prefixes map to 500.
      Throwable t = this.getCause();
      if (t != null)
      {
        if (t instanceof SQLException) {
          httpStatusCode = 500;
        }
        else if (t instanceof OracleException) // SODA error
        {
          httpStatusCode = 500;
        }
      }
    }

    return httpStatusCode;
  }
  
  public static MongoSodaException buildException(MongoMessage msg, Object... params)
  {
    // The text is the message template filled with params, and the error code is the message's
    // key.
    return new MongoSodaException(msg.get(params), msg.getKey());
  }
  
  // Standard exceptions
  public static final MongoSodaException MONGO_ERROR_NSNOTFOUND = new MongoSodaException("ns not found", MongoSodaException.MONGO_ERROR_CODE_NSNOTFOUND);

  /**
   * This is a compile-time constant, so the earlier forward reference in MONGO_ERROR_NSNOTFOUND
   * already sees 26.
   */
  public static final int MONGO_ERROR_CODE_NSNOTFOUND = 26;
  public static final int MONGO_ERROR_CODE_CANNOTCREATEINDEX = 67;
  public static final int MONGO_ERROR_CODE_RETRYABLEWRITE = 20;

}
