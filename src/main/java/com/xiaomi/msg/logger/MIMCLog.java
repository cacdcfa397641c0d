/*
 * Routes tagged log messages at four levels to two sinks: an optional Logger for console output,
 * and a background thread that appends formatted lines to a file. Each public level method funnels
 * into log, which checks the print and save thresholds separately, so one call can reach either
 * sink, both or neither. File entries pass through a bounded queue to Log2FileTask, whose thread
 * batches them into Writer. Writer opens the file lazily, flushes on demand and rotates it to a
 * single backup once it passes the size limit. The writer thread starts on the first saved entry
 * and ends when stopMIMCLog posts a poison pill.
 */
package com.xiaomi.msg.logger;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * 日志核心类，调用请直接调用静态方法
 */
public class MIMCLog {
  private static Logger logger;

  //log等级
  public static final int DEBUG = 1;
  public static final int INFO = 2;
  public static final int WARN = 3;
  public static final int ERROR = 4;
  /**
   * No level reaches Integer.MAX_VALUE, so passing NONE to either setter turns that sink off.
   */
  public static final int NONE = Integer.MAX_VALUE;
  //打印到控台的log等级
  private static volatile int logPrintLevel = INFO;
  //写入文件的log等级
  private static volatile int logSaveLevel = INFO;
  //日志转时间的pattern
  private static final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
  //app 日志保存文件地址
  private static String savePath = "./files/";
  //文件最大大小
  private static long MAX_FILE_SIZE = 20*1024*1024;
  //文件名
  private static String MIMC_FILE_NAME = "mimc.log";
  //备份文件文件名
  private static final String BACKUP_FILE_NAME = "mimc.bak";
  //后台写文件的异步thread
  private static Log2FileTask log2FileTask = new Log2FileTask();

  /**
   * Thresholds are volatile and read on every log call, so a change applies to the next message
   * from any thread; for example, with WARN (3) set, d (1) and i (2) are skipped.
   */
  public static void setLogPrintLevel(int level) {
    logPrintLevel = level;
  }

  public static void setLogSaveLevel(int level) {
    logSaveLevel = level;
  }

  public static void setLogger(Logger logger) {
    MIMCLog.logger = logger;
  }

  /**
   * Path and file name are read only when Writer opens or rotates the file, so a change takes
   * effect after the current file is closed.
   */
  public static void setLogSavePath(String path) {
    MIMCLog.savePath = path;
  }

  public static void setMaxFileSize(long maxFileSize) {
    MIMCLog.MAX_FILE_SIZE = maxFileSize;
  }

  public static void setFileName(String fileName) {
    MIMCLog.MIMC_FILE_NAME = fileName;
  }

  public static void d(String tag, String msg) {
    log(DEBUG, tag, msg);
  }

  public static void d(String tag, String msg, Throwable tr) {
    log(DEBUG, tag, msg, tr);
  }

  public static void i(String tag, String msg) {
    log(INFO, tag, msg);
  }

  public static void i(String tag, String msg, Throwable tr) {
    log(INFO, tag, msg, tr);
  }

  public static void w(String tag, String msg) {
    log(WARN, tag, msg);
  }

  public static void w(String tag, String msg, Throwable tr) {
    log(WARN, tag, msg, tr);
  }

  public static void e(String tag, String msg) {
    log(ERROR, tag, msg);
  }

  public static void e(String tag, String msg, Throwable tr) {
    log(ERROR, tag, msg, tr);
  }

  private static void log(int level, String tag, String msg) {
    log(level, tag, msg, null);
  }

  private static void log(int level, String tag, String msg, Throwable tr) {
    // Console output needs both a Logger to be set and the level to be at or above logPrintLevel;
    // a level outside the four constants matches no case and prints nothing.
    if (logger != null && level >= logPrintLevel) {
      if (tr == null) {
        switch (level) {
          case DEBUG:
            logger.d(tag, msg);
            break;
          case INFO:
            logger.i(tag, msg);
            break;
          case WARN:
            logger.w(tag, msg);
            break;
          case ERROR:
            logger.e(tag, msg);
            break;
        }
      } else {
        switch (level) {
          case DEBUG:
            logger.d(tag, msg, tr);
            break;
          case INFO:
            logger.i(tag, msg, tr);
            break;
          case WARN:
            logger.w(tag, msg, tr);
            break;
          case ERROR:
            logger.e(tag, msg, tr);
            break;
        }
      }
    }

    // The save check is independent of the console check, so entries are still written to file
    // when no Logger is set.
    if (level >= logSaveLevel) {
      // Starting the thread here, lazily, also restarts it after stopMIMCLog has let it end; start
      // rechecks the flag under the lock, so two callers cannot start two threads.
      if(!log2FileTask.isStarted()) {
        log2FileTask.start();
      }
      // offer does not wait: once 2000 entries are queued, further entries are dropped until the
      // thread drains some.
      log2FileTask.enqueue(new Log(level, tag, msg, tr));
    }
  }

  /**
   * The thread handles every entry queued before the pill, then flushes and closes the file; put
   * blocks while the queue is full.
   */
  public static void stopMIMCLog() {
    log2FileTask.stop();
  }

  /**
   * Yields text like a timestamp, a space, then "E/Net: " for level ERROR and tag Net.
   */
  public static String getPrefixString(int level, String tag) {
    StringBuilder stringBuilder = new StringBuilder();
    stringBuilder.append(simpleDateFormat.format(new Date())).append(" ");
    stringBuilder.append(getLogLevelName(level)).append("/").append(tag).append(": ");
    return stringBuilder.toString();
  }

  /**
   * Unknown levels map to an empty string.
   */
  public static String getLogLevelName(int level) {
    String logLevel = "";
    switch (level) {
      case DEBUG:
        logLevel = "D";
        break;
      case INFO:
        logLevel = "I";
        break;
      case WARN:
        logLevel = "W";
        break;
      case ERROR:
        logLevel = "E";
        break;
    }
    return logLevel;
  }

  /**
   * If any cause in the chain is an UnknownHostException, the whole trace is omitted and an empty
   * string is returned; a null throwable also gives an empty string.
   */
  public static String getStackTraceString(Throwable tr) {
    if (tr == null) {
      return "";
    }
    Throwable t = tr;
    while (t != null) {
      if (t instanceof UnknownHostException) {
        return "";
      }
      t = t.getCause();
    }

    StringWriter sw = new StringWriter();
    PrintWriter pw = new PrintWriter(sw);
    tr.printStackTrace(pw);
    pw.flush();
    return sw.toString();
  }

  private static class Log2FileTask implements Runnable{
    private BlockingQueue<Log> logs;
    private volatile boolean started;
    private static final int MAX_QUEUE_CAPACITY = 2000;
    private StringBuffer sb = new StringBuffer();
    private static final int batchSize = 20;
    private long curLogCnt = 0;
    private long preFlushMs;
    private int MAX_FLUSH_INTERVAL_MS = 5000;
    /**
     * Sentinel instance that stop passes through the queue; run compares each entry with it using
     * equals.
     */
    private final Log poisonPill = new Log(ERROR, "", "", null);
    private Writer writer = new Writer();

    private Log2FileTask() {
      this.logs = new LinkedBlockingQueue<Log>(MAX_QUEUE_CAPACITY);
    }

    public void enqueue(Log log) {
      logs.offer(log);
    }

    public boolean isStarted() {
      synchronized (Log2FileTask.this) {
        return started;
      }
    }

    public void start() {
      synchronized (Log2FileTask.this) {
        if (started) {
          return;
        }
        new Thread(this, "MIMC-Log2FileThread").start();
        started = true;
      }
    }

    public void stop() {
      try {
        logs.put(poisonPill);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }

    @Override
    public void run() {
      preFlushMs = System.currentTimeMillis();
      try {
        while (true) {
          Log log;
          // The five-second poll timeout only lets the loop wake up; an empty poll writes nothing
          // and does not trigger a time-based flush.
          if ((log = logs.poll(5, TimeUnit.SECONDS)) != null) {
            if (log.equals(poisonPill)) {
              break;
            }
            if (log.getThrowable() != null) {
              sb.append(MIMCLog.getPrefixString(log.getLevel(), log.getTag())).append(log
                  .getMsg()).append('\n').append(MIMCLog.getStackTraceString(log.getThrowable())).append('\n');
            } else {
              sb.append(MIMCLog.getPrefixString(log.getLevel(), log.getTag())).append(log.getMsg())
                  .append('\n');
            }
            // Counts entries since the last flush; it is reset to zero whenever a flush is chosen.
            curLogCnt++;

            boolean flush = false;
            // Example: with no errors and entries arriving steadily, the 20th entry forces a
            // flush; an ERROR entry flushes at once and also resets the count, so the next batch
            // of 20 starts after it.
            if (log.getLevel() == ERROR || curLogCnt % batchSize == 0 || System.currentTimeMillis
                () - preFlushMs > MAX_FLUSH_INTERVAL_MS) {
              //当出现error的时候，立即flush到日志，当日志数量超过单批阈值时或者当前flush距离上一次flush超过MAX_FLUSH_INTERVAL_MS时进行flush
              flush = true;
              curLogCnt = 0;
              preFlushMs = System.currentTimeMillis();
            }
            // Each entry is handed over on its own; without flush it stays in the BufferedWriter's
            // memory buffer.
            writer.saveLogs(sb.toString(), flush);
            // Clears the builder so the next entry does not repeat text already written.
            sb.delete(0, sb.length());
          }
        }
      } catch (Exception e) {
        e.printStackTrace();
      } finally {
        // Runs after the pill and after any exception, so buffered text reaches disk and the flag
        // reset lets a later log call start a new thread.
        writer.flush();
        writer.close();
        synchronized (Log2FileTask.this) {
          started = false;
        }
      }
    }
  }

  private static class Writer {
    private File logFile;
    private BufferedWriter bufferedWriter = null;

    private Writer() {
    }

    public File getFile() {
      return logFile;
    }

    public boolean isOpened() {
      return bufferedWriter != null;
    }

    /**
     * length measures bytes on disk, so text still held in the buffer is not counted until a
     * flush.
     */
    public boolean shouldBackup() {
      return logFile != null && logFile.length() > MIMCLog.MAX_FILE_SIZE;
    }

    /**
     * 打开日志文件
     */
    public boolean open(String fileName) {
      // Missing parent directories are created; on any failure logFile is cleared and false is
      // returned, and saveLogs drops that entry.
      logFile = new File(MIMCLog.savePath, fileName);
      if (!logFile.exists()) {
        try {
          File parent = logFile.getParentFile();
          if (!parent.exists()) {
            parent.mkdirs();
          }
          logFile.createNewFile();
        } catch (IOException e) {
          e.printStackTrace();
          logFile = null;
          return false;
        }
      }
      try {
        // The true argument appends to an existing file instead of truncating it.
        bufferedWriter = new BufferedWriter(new FileWriter(logFile, true));
      } catch (Exception e) {
        e.printStackTrace();
        logFile = null;
        return false;
      }
      return true;
    }

    /**
     * 刷新缓存到文件中
     */
    public void flush() {
      if (isOpened()) {
        try {
          bufferedWriter.flush();
        } catch (Exception e) {
          e.printStackTrace();
          // A failed flush closes the writer; the next saveLogs reopens the file.
          close();
        }
      }
    }

    /**
     * 添加日志到缓存
     */
    public void append(String log, boolean flush) {
      if (isOpened()) {
        try {
          bufferedWriter.write(log);
          if (flush) {
            flush();
          }
        } catch (Exception e) {
          e.printStackTrace();
          close();
        }
      }
    }

    /**
     * 关闭日志文件
     */
    public boolean close() {
      if (isOpened()) {
        try {
          bufferedWriter.close();
        } catch (IOException e) {
          e.printStackTrace();
          return false;
        } finally {
          // Cleared in finally so the Writer counts as closed even when close throws.
          bufferedWriter = null;
          logFile = null;
        }
      }
      return true;
    }

    /**
     * Opens the file on demand, appends, then rotates: if the file is over MAX_FILE_SIZE (20 MiB
     * by default), the old backup is deleted, the writer is closed, which flushes its buffer, and
     * the file is renamed to the backup name; the next call creates a fresh log file.
     */
    public void saveLogs(String msg, boolean flush) {
      if(!isOpened()) {
        if(!open(MIMC_FILE_NAME)) {
          return ;
        }
      }
      append(msg, flush);
      if (shouldBackup()) {
        File backupFile = new File(MIMCLog.savePath, MIMCLog.BACKUP_FILE_NAME);
        if (backupFile.exists()) {
          backupFile.delete();
        }
        File lastFile = getFile();
        close();
        // lastFile is kept before close because close clears logFile.
        if (lastFile.exists()) {
          lastFile.renameTo(backupFile);
        }
      }
    }
  }
}
