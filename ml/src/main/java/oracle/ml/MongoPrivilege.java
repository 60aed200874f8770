package oracle.ml;

/**
 * A privilege, shared through MongoServer.createPrivilege. No code makes one, so it has no fields:
 * equality is identity.
 */
public class MongoPrivilege {
}
