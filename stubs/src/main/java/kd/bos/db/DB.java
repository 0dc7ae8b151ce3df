// Stand-in for the platform's database access; here it only opens a query timeout scope.
package kd.bos.db;

import kd.bos.xdb.QueryTimeout;

/**
 * Database helpers.
 */
public class DB {

    public static QueryTimeout timeout(int seconds) {
        return new QueryTimeout();
    }
}
