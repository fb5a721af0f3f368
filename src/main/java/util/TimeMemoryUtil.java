/*
 * Timing and memory helpers: a StopWatch that records start and stop times in milliseconds, and
 * static functions that format the current time and turn a millisecond duration into seconds or
 * readable text.
 */
package util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class TimeMemoryUtil {
    /**
     * Call start and then stop before reading durations. Until stop is called, end stays 0, so the
     * duration comes out negative.
     */
    public static class StopWatch {
        long start;
        long end;
        
        public long getStart() {
            return start;
        }
        
        public void start() {
            start = System.currentTimeMillis();
        }
        
        public void stop() {
            end = System.currentTimeMillis();
        }
        
        public long getDurationInMillis() {
            return end - start;
        }

        public int getDurationInSeconds() {
            return TimeMemoryUtil.getDurationInSeconds(end-start);
        }

        public float getAccurateDurationInSeconds() {
            return TimeMemoryUtil.getAccurateDurationInSeconds(end-start);
        }

        public String getDurationString() {
            return TimeMemoryUtil.getDurationString(end-start);
        }
        
        /**
         * Formats any millisecond timestamp in the default time zone on a 12-hour clock with
         * AM/PM.
         */
        public String getCalendar(long time) {
            Calendar c = new GregorianCalendar();
            c.setTimeInMillis(time);
            SimpleDateFormat f = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a");
            return f.format(c.getTime());
        }
    }

    /**
     * Heap bytes in use: total JVM memory minus free memory.
     */
    public static long getMemUsage() {
        long totalMem = Runtime.getRuntime().totalMemory();
        long freeMem = Runtime.getRuntime().freeMemory();
        return (totalMem - freeMem);
    }

    public static void gc() {
        Runtime.getRuntime().gc();
    }


    /**
     * Local time with a two-digit year, used as a log prefix.
     */
    public static String getTimeStamp() {
        Calendar calendar = new GregorianCalendar();
        SimpleDateFormat df = new SimpleDateFormat("MM/dd/yy hh:mm:ss a");
        return df.format(calendar.getTime());
    }


    /**
     * For 61234 ms: 61 whole seconds plus 234/1000, giving 61.234.
     */
    public static float getAccurateDurationInSeconds(long time) {
        int millis = (int) (time % 1000);
        int seconds = getDurationInSeconds(time);
        return (float) seconds + ((float) millis)/1000f;
    }


    public static int getDurationInSeconds(long time) {
        return (int) (time/1000L);
    }


    /**
     * For 61234 ms this gives "1 minutes 1 seconds 234 millis"; for 500 ms only "500 millis".
     * Minutes are not split into hours.
     */
    public static String getDurationString(long time) {
        int millis = (int) (time % 1000);
        int seconds = getDurationInSeconds(time);
        int minutes = seconds/60;
        seconds = seconds % 60;
        
        String result = "";
        if (minutes > 0) {
            result += minutes+" minutes ";
        }
        if (seconds > 0 || minutes > 0) {
            result += seconds+" seconds ";
        }
        result += millis+" millis";
        return result;
    }
}
