/*
 * Implements $indexStats by reading index metadata from the database catalogue instead of
 * documents. setCollection must supply the handler and table name before the first hasNext. That
 * call discards the preceding stage, runs one query and builds one {name, key} document per index.
 * next then hands these documents out in index-name order.
 */
package oracle.ml.agg;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import oracle.ml.MongoSodaException;
import oracle.ml.MongoSodaHandler;

import org.bson.BsonDocument;
import org.bson.BsonInt32;
import org.bson.BsonString;
import org.bson.BsonValue;

/** $indexStats: name and key of each index of the collection's table; its primary key is _id_ ({_id: 1}). */
public class MongoStageIndexStats
    extends PipelineStage
{
  private MongoSodaHandler handler;
  private String collection;
  private ArrayList<BsonDocument> docs;

  @Override
  void init(BsonValue stageVal) throws MongoSodaException
  {
  }

  /** The collection whose indexes are read, on the handler's connection. */
  public void setCollection(MongoSodaHandler handler, String collection)
  {
    this.handler = handler;
    this.collection = collection;
  }

  @Override
  public boolean hasNext() throws MongoSodaException
  {
    if (docs == null)
    {
      if (preceding != null)
      {
        preceding.close(); // the collection's documents are not read
        preceding = null;
      }
      docs = new ArrayList<BsonDocument>();
      try (PreparedStatement ps = handler.getConnection().prepareStatement(
               "SELECT I.INDEX_NAME, I.INDEX_TYPE_NAME, C.COLUMN_NAME, C.ORDERING_SPECIFICATION"
               + " FROM INFORMATION_SCHEMA.INDEXES I JOIN INFORMATION_SCHEMA.INDEX_COLUMNS C"
               + " ON C.INDEX_SCHEMA = I.INDEX_SCHEMA AND C.INDEX_NAME = I.INDEX_NAME"
               + " WHERE I.TABLE_SCHEMA = CURRENT_SCHEMA AND I.TABLE_NAME = ?"
               + " ORDER BY I.INDEX_NAME, C.ORDINAL_POSITION"))
      {
        ps.setString(1, collection);
        try (ResultSet rs = ps.executeQuery())
        {
          String name = null;
          BsonDocument key = null;
          while (rs.next())
          {
            // Rows arrive sorted by index name and then column position. A new name therefore
            // starts a new document, and later rows of the same index add columns to its shared
            // key document.
            if (!rs.getString(1).equals(name))
            {
              name = rs.getString(1);
              key = new BsonDocument();
              boolean primary = "PRIMARY KEY".equals(rs.getString(2));
              docs.add(new BsonDocument("name", new BsonString(primary ? "_id_" : name)).append("key", key));
            }
            String column = rs.getString(3);
            // Example: index IX on A ascending and B descending gives {name: "IX", key: {A: 1, B:
            // -1}}. A column named ID is reported as _id.
            key.put("ID".equals(column) ? "_id" : column, new BsonInt32("DESC".equals(rs.getString(4)) ? -1 : 1));
          }
        }
      }
      catch (SQLException e)
      {
        throw new MongoSodaException(e);
      }
    }
    // docs is built only once; later calls just report whether entries remain.
    return !docs.isEmpty();
  }

  @Override
  public BsonDocument next() throws MongoSodaException
  {
    return docs.remove(0);
  }

}
