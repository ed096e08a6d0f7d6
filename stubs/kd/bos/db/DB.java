// 平台替身：数据库的主键生成，ID唯一且递增
package kd.bos.db;

import java.util.concurrent.atomic.AtomicLong;

public class DB {

    private static final AtomicLong seq = new AtomicLong(System.currentTimeMillis() * 1000);

    public static long genLongId(String table) {
        return seq.incrementAndGet();
    }
}
