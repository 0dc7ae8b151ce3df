// Stand-in for the platform's id service; here ids come from a process-wide counter seeded
// from the clock, so they are unique and increasing within the process.
package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Generates unique long ids.
 */
public class ID {

    private static final AtomicLong NEXT = new AtomicLong(System.currentTimeMillis() * 1000);

    public static long genLongId() {
        return NEXT.incrementAndGet();
    }

    public static long[] genLongIds(int count) {
        long last = NEXT.addAndGet(count);
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = last - count + 1 + i;
        }
        return ids;
    }
}
