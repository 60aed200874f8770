package oracle.ml.jetty;

import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * Rotating file of the access log: each record's message (one JSON line) as is.
 */
public class MongoAccessLogFileHandler extends FileHandler {

    public MongoAccessLogFileHandler(String pattern, int limit, int count) throws IOException {
        super(pattern, limit, count);
        // Set before any record is written, so every file is UTF-8.
        setEncoding("UTF-8");
        // Messages already end in a newline from entryToString, so the formatter adds nothing.
        setFormatter(new Formatter() {
            @Override
            public String format(LogRecord record) {
                return record.getMessage();
            }
        });
    }
}
