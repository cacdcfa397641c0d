/*
 * Tests MIMCLog, whose configuration is static and shared, so reset restores the levels, logger,
 * file name, size limit and save path before every test. The save path is a nested a/b folder
 * under a fresh temporary root, and the test does not create it itself. Tests find the background
 * writer by its thread name, stop it with stopMIMCLog, join it and then read the saved files as
 * UTF-8. Cases cover forwarding by print level, saving by save level, a single writer under racing
 * first entries, error flushing, rollover, restart after a stop and formatting helpers.
 */
package com.xiaomi.msg.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CyclicBarrier;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MIMCLogTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();
  private File dir;

  @Before
  public void reset() {
    dir = new File(tmp.getRoot(), "a/b");
    MIMCLog.setLogPrintLevel(MIMCLog.INFO);
    MIMCLog.setLogSaveLevel(MIMCLog.INFO);
    // With no logger installed, tests exercise only saving unless they install a logger of their
    // own.
    MIMCLog.setLogger(null);
    MIMCLog.setFileName("mimc.log");
    MIMCLog.setMaxFileSize(20 * 1024 * 1024);
    MIMCLog.setLogSavePath(dir.getPath());
  }

  /**
   * getAllStackTraces lists only live threads, so this returns null once the writer has exited or
   * before one has started.
   */
  private static Thread writerThread() {
    for (Thread t : Thread.getAllStackTraces().keySet()) {
      if ("MIMC-Log2FileThread".equals(t.getName())) {
        return t;
      }
    }
    return null;
  }

  private static void stopAndJoin() throws InterruptedException {
    // The writer is captured before stopping because it can no longer be found by name once it
    // ends. A missing writer makes the join throw NullPointerException, so callers must have saved
    // at least one entry first.
    Thread writer = writerThread();
    MIMCLog.stopMIMCLog();
    writer.join(10000);
    assertFalse(writer.isAlive());
  }

  private String read(String name) throws Exception {
    return new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8);
  }

  @Test
  public void forwardsToLoggerByPrintLevel() {
    final List<String> calls = new ArrayList<String>();
    MIMCLog.setLogger(new Logger() {
      public void d(String tag, String msg) { calls.add("d " + msg); }
      public void d(String tag, String msg, Throwable tr) { calls.add("d " + msg + " " + tr.getMessage()); }
      public void i(String tag, String msg) { calls.add("i " + msg); }
      public void i(String tag, String msg, Throwable tr) { calls.add("i " + msg + " " + tr.getMessage()); }
      public void w(String tag, String msg) { calls.add("w " + msg); }
      public void w(String tag, String msg, Throwable tr) { calls.add("w " + msg + " " + tr.getMessage()); }
      public void e(String tag, String msg) { calls.add("e " + msg); }
      public void e(String tag, String msg, Throwable tr) { calls.add("e " + msg + " " + tr.getMessage()); }
    });
    // A save level of NONE keeps this test off the disk, which the final assertion checks.
    MIMCLog.setLogSaveLevel(MIMCLog.NONE);
    Throwable tr = new RuntimeException("x");
    // At print level INFO, "1" (DEBUG) is dropped while "2" and "3" are forwarded. After switching
    // to DEBUG, "4" through "9" all pass, and at NONE even the error "10" is dropped.
    MIMCLog.d("t", "1");
    MIMCLog.i("t", "2");
    MIMCLog.w("t", "3", tr);
    MIMCLog.setLogPrintLevel(MIMCLog.DEBUG);
    MIMCLog.d("t", "4");
    MIMCLog.d("t", "5", tr);
    MIMCLog.i("t", "6", tr);
    MIMCLog.w("t", "7");
    MIMCLog.e("t", "8");
    MIMCLog.e("t", "9", tr);
    MIMCLog.setLogPrintLevel(MIMCLog.NONE);
    MIMCLog.e("t", "10");
    assertEquals(Arrays.asList("i 2", "w 3 x", "d 4", "d 5 x", "i 6 x", "w 7", "e 8", "e 9 x"), calls);
    assertFalse(new File(dir, "mimc.log").exists());
  }

  @Test
  public void savesBySaveLevelInBackground() throws Exception {
    MIMCLog.d("tag", "debug");
    MIMCLog.i("tag", "info");
    MIMCLog.w("tag", "warn", new IllegalStateException("boom"));
    // The cause chain holds an UnknownHostException, for which getStackTraceString gives an empty
    // string, so the file gets the message line followed only by an empty line, hence the
    // "host\n\n" ending.
    MIMCLog.i("tag", "host", new RuntimeException(new UnknownHostException("h")));
    assertTrue(writerThread().isAlive());
    stopAndJoin();
    String text = read("mimc.log");
    String[] lines = text.split("\n");
    String time = "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} ";
    // The first saved line is the info entry, which shows that save level INFO filtered out the
    // debug one.
    assertTrue(lines[0].matches(time + "I/tag: info"));
    assertTrue(lines[1].matches(time + "W/tag: warn"));
    assertEquals("java.lang.IllegalStateException: boom", lines[2]);
    assertTrue(lines[3].trim().startsWith("at "));
    assertTrue(lines[lines.length - 1].matches(time + "I/tag: host"));
    assertTrue(text.endsWith("host\n\n"));
  }

  @Test
  public void concurrentFirstEntriesStartOneWriter() throws Exception {
    // Repeats 500 times to make the race likely to show. The barrier releases both threads
    // together so both first entries try to start the writer, and the stop at the end clears it
    // for the next round.
    for (int round = 0; round < 500; round++) {
      final CyclicBarrier barrier = new CyclicBarrier(2);
      Thread other = new Thread() {
        public void run() {
          try {
            barrier.await();
          } catch (Exception e) {
            throw new RuntimeException(e);
          }
          MIMCLog.i("t", "other");
        }
      };
      other.start();
      barrier.await();
      MIMCLog.i("t", "main");
      other.join();
      int writers = 0;
      for (Thread t : Thread.getAllStackTraces().keySet()) {
        writers += "MIMC-Log2FileThread".equals(t.getName()) ? 1 : 0;
      }
      assertEquals("round " + round, 1, writers);
      stopAndJoin();
    }
  }

  @Test
  public void errorFlushesAtOnceAndEmptyErrorDoesNotStopWriter() throws Exception {
    // The empty tag and message must still be written as " E/: " without ending the writer. The
    // loop polls for up to 3 s without stopping, because error entries are expected in the file
    // right away.
    MIMCLog.e("", "");
    MIMCLog.e("t", "next");
    File log = new File(dir, "mimc.log");
    long end = System.currentTimeMillis() + 3000;
    while (!(log.exists() && read("mimc.log").contains("E/t: next")) && System.currentTimeMillis() < end) {
      Thread.sleep(20);
    }
    String text = read("mimc.log");
    assertTrue(text, text.contains(" E/: \n") && text.contains("E/t: next"));
    stopAndJoin();
  }

  @Test
  public void rollsOverKeepingOneBackup() throws Exception {
    // With the 24-character timestamp, each of these lines is 33 to 35 bytes, so two lines already
    // exceed 60.
    MIMCLog.setMaxFileSize(60);
    for (String msg : new String[] {"one", "two", "three", "four", "five"}) {
      MIMCLog.e("t", msg);
    }
    stopAndJoin();
    String bak = read("mimc.bak");
    assertTrue(bak, !bak.contains("one") && bak.contains("three") && bak.contains("four"));
    assertTrue(read("mimc.log").endsWith("E/t: five\n"));
    // Only mimc.log and mimc.bak remain, so a single backup is kept and "one" has been dropped.
    assertEquals(2, dir.list().length);
  }

  @Test
  public void stopClosesFileAndLaterEntryRestartsWriter() throws Exception {
    MIMCLog.i("t", "first");
    stopAndJoin();
    assertTrue(read("mimc.log").endsWith("I/t: first\n"));
    // A later entry starts a new writer, which must append after "first" rather than overwrite it.
    MIMCLog.i("t", "second");
    stopAndJoin();
    assertTrue(read("mimc.log").matches("(?s).*I/t: first\n.*I/t: second\n"));
  }

  @Test
  public void formatsLevelsPrefixesAndTraces() {
    // The prefix is the timestamp, a space, the level letter, a slash, the tag, then a colon and a
    // space.
    assertTrue(MIMCLog.getPrefixString(MIMCLog.DEBUG, "tag").matches("\\d{4}-.* D/tag: "));
    assertEquals("E", MIMCLog.getLogLevelName(MIMCLog.ERROR));
    assertEquals("", MIMCLog.getLogLevelName(MIMCLog.NONE));
    assertEquals("", MIMCLog.getStackTraceString(null));
    // The helper returns an empty string for null and for a chain with UnknownHostException even
    // two causes deep.
    assertEquals("", MIMCLog.getStackTraceString(new Exception(new Exception(new UnknownHostException()))));
    assertTrue(MIMCLog.getStackTraceString(new Exception("m")).startsWith("java.lang.Exception: m"));
  }
}
