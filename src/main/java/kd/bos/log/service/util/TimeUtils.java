package kd.bos.log.service.util;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

/**
 * 时间工具
 */
public class TimeUtils {

    /**
     * The time as "yyyy-MM-dd HH:mm:ss".
     */
    public static String formatTime(LocalDateTime time) {
        return time.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    /**
     * Epoch milliseconds of a local time written in the given pattern.
     */
    public static long getTimeStamp(String time, String pattern) {
        return LocalDateTime.parse(time, DateTimeFormatter.ofPattern(pattern))
                .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }
}
