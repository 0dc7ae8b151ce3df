package kd.bos.db;

import kd.bos.xdb.QueryTimeout;

public class DB {
    public static QueryTimeout timeout(int seconds) {
        throw new UnsupportedOperationException("not yet");
    }
}
