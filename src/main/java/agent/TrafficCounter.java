/*
 * Counts bytes sent and received in this session and keeps a running total saved in and loaded
 * from the "Traffic" record store.
 */
package agent;

import java.util.Hashtable;

import app.core.RecordStorage;
import multime.MultiME;

public class TrafficCounter {
   static {
      MultiME.classLoaded("agent.c");
   }

   public static int outBytes = 0;
   public static int inBytes = 0;
   /**
    * Running total across sessions; the only value saveTraffic writes.
    */
   static int totalBytes = 0;
   public static String startTime;

   public static void loadTraffic() {
      RecordStorage storage = new RecordStorage("Traffic");
      Hashtable values = storage.loadMap();
      totalBytes = Integer.parseInt(ByteCodec.getStringOr(values, "total", "0"));
      // A missing start value defaults to the current date and time; saveTraffic stores only the
      // total.
      startTime = ByteCodec.getStringOr(values, "start", new StringBuffer().append(ByteCodec.currentDate()).append(" ").append(ByteCodec.currentTime()).toString());
      values = null;
      storage = null;
   }

   public static void saveTraffic() {
      RecordStorage storage = new RecordStorage("Traffic");
      Hashtable values = new Hashtable(1);
      values.put("total", Integer.toString(totalBytes));
      storage.saveMap(values);
      values = null;
      storage = null;
   }

   public static void addOutgoing(int count) {
      outBytes += count;
      totalBytes += count;
   }

   public static void addIncoming(int count) {
      inBytes += count;
      totalBytes += count;
   }

   /**
    * Session bytes only, rounded down: 1500 out and 600 in give 2.
    */
   public static int getTotalKb() {
      return (outBytes + inBytes) / 1024;
   }

   /**
    * Resets all three counters but leaves startTime as it was.
    */
   public static void staticClinitSuperClone() {
      MultiME.classLoaded("agent.c");
      outBytes = 0;
      inBytes = 0;
      totalBytes = 0;
   }

   public static void staticSuperCleaningRoutine() {
      outBytes = 0;
      inBytes = 0;
      totalBytes = 0;
      startTime = null;
   }
}
