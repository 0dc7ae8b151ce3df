package kd.mmc.mrp.calcnode.framework.mq.resolver.cps;

public class MethodEvalTimeStats {

    /**
     * Marker annotation without retention or target, so it leaves nothing readable at runtime.
     */
    public @interface RecordTime{
    }

    // no statistics are recorded, always -1
    public static Long getAccessTime(){
        return Long.valueOf(-1);
    }

    // no statistics are recorded, always -1
    public static int getAccessCount(){
        return -1;
    }
}
