/*
 * Creates empty BSON documents and lists, a new instance on each call, for building queries.
 */
package su.obvaza.loyalty.service.impl.filtering;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;

public class Factory {

    public BasicDBObject getObject() {
        return new BasicDBObject();
    }

    public BasicDBList getArray() {
        return new BasicDBList();
    }

}
