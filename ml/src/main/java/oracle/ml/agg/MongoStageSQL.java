/*
 * Runs one SQL statement over a JDBC connection and turns each result row into a BSON document, so
 * a query can act as the source of an aggregation pipeline. After init reads the statement,
 * setSQLConnection must be called before the first hasNext. setTranscoder must also be called
 * first when the result has BLOB, CLOB or JSON columns. The first hasNext executes the statement
 * and caches each column's name, type and JSON flag, and each next maps the current row column by
 * column by that cached type. The stage owns the connection: it is closed when rows run out, on an
 * SQL error, and in close.
 */
package oracle.ml.agg;

import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;

import oracle.jdbc.OracleResultSetMetaData;
import oracle.jdbc.OracleTypes;
import oracle.json.common.DocumentCodec;
import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;
import oracle.ml.oson.BsonOsonCodecFactory;
import oracle.sql.json.OracleJsonDatum;

import org.bson.BsonBinary;
import org.bson.BsonDateTime;
import org.bson.BsonDocument;
import org.bson.BsonDouble;
import org.bson.BsonNull;
import org.bson.BsonString;
import org.bson.BsonValue;

public class MongoStageSQL extends PipelineStage {
/**
 * isOson compares these bytes with the start of a BLOB to tell a binary image from JSON text.
 */
private final static byte[] MAGIC_BYTES = new byte[]{(byte) 0xFF, 'J', 'Z'};
private Connection conn;
private String sqlStr;
private BsonDocument staDoc;
private ResultSet rs = null;
private PreparedStatement statement = null;
/**
 * Set through setUpdate; runUpdate refuses to run unless it is true.
 */
private boolean update = false;
// Utils:
DocumentCodec<BsonDocument> cvt;
BsonOsonCodecFactory bfac = new BsonOsonCodecFactory();
/**
 * These are filled once by the first hasNext from the result set metadata; index i describes JDBC
 * column i+1.
 */
int columns;
String colNames[]=null;
int colTypes[]=null;
boolean isJson[]=null;
boolean singleJson=false;
boolean inlineSingleJsonColumn=true;

@Override
void init(BsonValue stageVal) throws MongoSodaException {
  if(!stageVal.isDocument()) {
    throw new MongoSodaException(MongoMessage.RR_INVALID_TYPE,
                                 "$sql", 
                                 stageVal.getBsonType().toString());
  }
  BsonDocument doc=stageVal.asDocument();
  BsonValue val=doc.get("statement");
  // A missing statement is rejected. A string becomes the SQL text and a document goes to staDoc;
  // any other type leaves both unset.
  if(val==null) throw new MongoSodaException("Invalid $sql stage");
  if(val.isString()) {
    sqlStr = val.asString().getValue();
  } else if(val.isDocument()) {
    staDoc = val.asDocument();
  }
}

public void setSQLConnection(Connection conn) throws MongoSodaException {
  if(conn==null) throw new MongoSodaException("Invalid $sql stage");
  this.conn=conn;
}
public void setTranscoder(DocumentCodec<BsonDocument> cvt) {
  this.cvt=cvt;
}

// The stage's connection is its own: closed with the pipeline
@Override
public void close() throws MongoSodaException {
  try {
    if(conn!=null) conn.close();
  } catch (SQLException e) {
    throw new MongoSodaException(e);
  } finally {
    super.close();
  }
}

void setUpdate(boolean update) {
  this.update=update;
}

boolean isUpdate() {
  return this.update;
}

// Run non-query
int runUpdate() throws MongoSodaException {
  // Prepares, runs and closes its own statement and returns the row count; the statement field and
  // the connection are left as they are.
  if(!update) throw new MongoSodaException("Invalid $sql stage");
  try (PreparedStatement statement= conn.prepareStatement(sqlStr)) {
    return statement.executeUpdate();
  } catch (SQLException e) {
    throw new MongoSodaException(e);
  }
}

@Override
public boolean hasNext() throws MongoSodaException {
  try {
    // Only the first call executes the statement, and later calls reuse it, so the query runs once
    // per stage.
    if(statement==null) {
      statement= conn.prepareStatement(sqlStr);
      boolean query=statement.execute();
      // A statement with no result set, such as DML, yields no documents; because its statement is
      // closed, every later call stops at the isClosed check.
      if(!query) { statement.close(); return (false); } // not a query
      rs = statement.getResultSet();
      
      // Get Metadata
      ResultSetMetaData rsmd=rs.getMetaData();
      columns=rsmd.getColumnCount();
      
      colNames= new String[columns];
      colTypes= new int[columns];
      isJson= new boolean[columns];
      if(columns==1) singleJson=true;
      for(int i=0;i<columns;i++) {
        colNames[i]= rsmd.getColumnName(i+1);
        colTypes[i]= rsmd.getColumnType(i+1);
        // The cast requires the Oracle driver's metadata class; JDBC columns are numbered from 1,
        // hence i+1.
        isJson[i]= ((OracleResultSetMetaData)rsmd).isColumnJSON(i+1);
      }
    }
    if(statement.isClosed()) return (false); // ended, or not a query
    if(rs.next()) return (true);
    // Rows are exhausted, so the result set, statement and connection are released; later calls
    // return false through isClosed.
    rs.close();
    statement.close();
    conn.close();    
  } catch(SQLException e) {
    // Closing here is best effort, so the original SQL error is the one reported.
    try {conn.close();} catch (SQLException e1){}
    throw new MongoSodaException(e);
  }
  return (false);
}

//TODO: Need to recode BsonDocument to avoid extra copy
@Override
public BsonDocument next() throws MongoSodaException {
  // Reads the row the last hasNext moved to, so hasNext must have returned true first. Keys are
  // column names except for VARCHAR columns, which get doc plus the index; for example, a VARCHAR
  // third column becomes doc2.
  BsonDocument newDoc= new BsonDocument();
  double dval=0;
 
  try {
    // TODO: Use GetMetaData + get(ObjectType) to improve performance
    for(int i=0; i<columns; i++) {
      // Testing with getObject first turns an SQL NULL of any type into a BSON null before any
      // typed getter runs.
      if(rs.getObject(i+1)==null) { // SQL NULL
        newDoc.put(colTypes[i]==OracleTypes.VARCHAR ? "doc"+i : colNames[i], BsonNull.VALUE);
        continue;
      }
      switch(colTypes[i]) {
      case OracleTypes.FLOAT:
      case OracleTypes.BINARY_FLOAT:
      case OracleTypes.BINARY_DOUBLE:
        dval=rs.getDouble(i+1);
        newDoc.put(colNames[i],new BsonDouble(dval));
        break;
      case OracleTypes.NUMERIC:
        // NUMERIC values pass through BigDecimal and are stored as doubles; for example, 12.50
        // becomes 12.5.
        newDoc.put(colNames[i],new BsonDouble(rs.getBigDecimal(i+1).doubleValue()));
        break;
      case OracleTypes.VARCHAR:
      {
        String jsonStr=rs.getString(i+1);
        try {
          // Text that parses as a JSON document is nested, and anything else is kept as a string
          // under the same key.
          newDoc.put("doc"+i, BsonDocument.parse(jsonStr));
        } catch(Exception e) {
          newDoc.put("doc"+i,new BsonString(jsonStr));
        }
        break;
      }
      case Types.TIMESTAMP:
        long time= rs.getTimestamp(i+1).getTime();          
        newDoc.put(colNames[i], new BsonDateTime(time));
        break;
      case OracleTypes.TIMESTAMPTZ:
        OffsetDateTime off=rs.getObject(i+1,OffsetDateTime.class);
        // The offset is applied by toInstant, so equal moments in different zones give the same
        // BSON date.
        newDoc.put(colNames[i], toEpoch(off.toInstant()));
        break;
      case Types.DATE:
      LocalDateTime ldt=rs.getObject(i+1,LocalDateTime.class);
        // DATE carries no zone, so its wall-clock value is read as UTC.
        newDoc.put(colNames[i], toEpoch(ldt.toInstant(ZoneOffset.UTC)));
        break;
      case Types.BLOB:
        Blob b=rs.getBlob(i+1);  
        // BLOBs over 8*1024*1024 bytes are refused before reading, which also keeps the int cast
        // below in range.
        if(b.length()> 8*1024*1024) throw new MongoSodaException("tood");
        byte[] image=b.getBytes(1,(int)b.length());
        if(isOson(image)) {
          cvt.loadImage(image);
          BsonDocument doc=cvt.getDocument();
          newDoc.put(colNames[i], doc);
        } else {
          // Bytes without the image prefix are read as UTF-8 JSON text.
          String jsonStr= new String(image,StandardCharsets.UTF_8); 
          cvt.loadString(jsonStr);
          newDoc.put(colNames[i],cvt.getDocument());
        }
        break;
      case Types.BINARY:
      {
        newDoc.put(colNames[i], new BsonBinary(rs.getBytes(i+1)));
        break;
      }
      case OracleTypes.CLOB:
      {
        String value= rs.getString(i+1);
        // Only CLOBs that the metadata marks as JSON are decoded; the others stay plain strings.
        if(isJson[i]) {
          cvt.loadString(value);
          newDoc.put(colNames[i], cvt.getDocument());
        } else {
          newDoc.put(colNames[i], new BsonString(value));
        }
        break;
      }
      case OracleTypes.JSON :
      {
        OracleJsonDatum datum=
           rs.getObject(i+1, OracleJsonDatum.class);
        byte[] oson = datum.shareBytes();
        cvt.loadImage(oson);
        newDoc.put(colNames[i], cvt.getDocument());
        break;
      }
      default:
        throw new MongoSodaException("TODO");
      } // end switch
    } // end for loop
    return newDoc;
  } catch (SQLException e) {
    try{conn.close();}catch(Exception e1){}
    throw new MongoSodaException(e);
  }
}

private BsonDateTime toEpoch(Instant instant) {
  // Truncates to whole milliseconds; for example, 1 s plus 500000000 ns gives 1000 + 500 = 1500.
  long total=instant.getEpochSecond()*1000+instant.getNano()/1000000;
  return new BsonDateTime(total);
}

private boolean isOson(byte[] image) {
  if(image.length<3) return(false);
  if(MAGIC_BYTES[0]!= image[0] ||
     MAGIC_BYTES[1]!= image[1] ||
     MAGIC_BYTES[2]!= image[2]) return(false);
  return(true);
}


}
