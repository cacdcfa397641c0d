/*
 * Shows how a caller plugs MIMCLog into its own console output and reads back what it saved. An
 * anonymous Logger sends every level to print, which builds each line from MIMCLog's prefix and
 * stack-trace helpers. main sets the logger, the print and save levels and the folder before it
 * logs anything. It then logs once per level and stops MIMCLog. It joins the background writer
 * thread by name before echoing the saved file, so the file is read only after that thread has
 * exited.
 */
import com.xiaomi.msg.logger.Logger;
import com.xiaomi.msg.logger.MIMCLog;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * 调用方示例：java -cp target/classes example/LogExample.java [folder]
 */
public class LogExample {
  /**
   * Writes the prefixed message as one console line; the trace text is added only when a throwable
   * is given.
   */
  static void print(int level, String tag, String msg, Throwable tr) {
    System.out.println(MIMCLog.getPrefixString(level, tag) + msg);
    if (tr != null) {
      System.out.print(MIMCLog.getStackTraceString(tr));
    }
  }

  public static void main(String[] args) throws Exception {
    MIMCLog.setLogger(new Logger() {
      public void d(String tag, String msg) { print(MIMCLog.DEBUG, tag, msg, null); }
      public void d(String tag, String msg, Throwable tr) { print(MIMCLog.DEBUG, tag, msg, tr); }
      public void i(String tag, String msg) { print(MIMCLog.INFO, tag, msg, null); }
      public void i(String tag, String msg, Throwable tr) { print(MIMCLog.INFO, tag, msg, tr); }
      public void w(String tag, String msg) { print(MIMCLog.WARN, tag, msg, null); }
      public void w(String tag, String msg, Throwable tr) { print(MIMCLog.WARN, tag, msg, tr); }
      public void e(String tag, String msg) { print(MIMCLog.ERROR, tag, msg, null); }
      public void e(String tag, String msg, Throwable tr) { print(MIMCLog.ERROR, tag, msg, tr); }
    });
    MIMCLog.setLogPrintLevel(MIMCLog.DEBUG);
    MIMCLog.setLogSaveLevel(MIMCLog.INFO);
    // The folder comes from the first argument, else ./files/; the file is read back from the same
    // folder below.
    String folder = args.length > 0 ? args[0] : "./files/";
    MIMCLog.setLogSavePath(folder);

    // The print level is DEBUG and the save level is INFO, so this entry reaches the console only,
    // while the next three also go to the file.
    MIMCLog.d("Example", "debug: printed, not saved");
    MIMCLog.i("Example", "info: printed and saved");
    MIMCLog.w("Example", "warn: printed and saved");
    MIMCLog.e("Example", "error with an exception", new IllegalStateException("something failed"));

    MIMCLog.stopMIMCLog();
    // If no writer thread is alive this loop does nothing; otherwise the join waits for it to end.
    for (Thread t : Thread.getAllStackTraces().keySet()) {
      if ("MIMC-Log2FileThread".equals(t.getName())) {
        t.join();
      }
    }
    System.out.println("--- " + Paths.get(folder, "mimc.log") + " ---");
    for (String line : Files.readAllLines(Paths.get(folder, "mimc.log"))) {
      System.out.println(line);
    }
  }
}
