/*
 * Logging entry points that do nothing: every method body is empty and the enabled flag can only
 * be false, so calls produce no output.
 */
package cn.telvotec.apdu;

public class DebugLog {
  private static String tag = DebugLog.class.getName();
  private static boolean enabled = false;

  public static void setEnabled(final boolean aValue) {
    // logging stays off whatever value is requested
    enabled = false;
  }

  public static void log(final String msg) {
  }

  public static void logLong(final String msg, long timestamp) {
  }

  public static void logBytes(final String msg, final byte[] data) {
  }

}
