package oracle.ml;

import java.util.Set;

/**
 * A privilege: actions allowed on a resource (a database, and a collection or null for all).
 * Equal privileges are equal values, so that they can be shared.
 */
public record MongoPrivilege(String db, String collection, Set<String> actions) {
}
