/*
 * An immutable record of one entry: level, tag, message and an optional throwable, each set once
 * by the constructor with no checks, nulls included.
 */
package com.xiaomi.msg.logger;

/**
 * 一条待写入文件的日志；equals 保持对象同一性，只有 poisonPill 本身会让写线程停止
 */
public class Log {
  private final int level;
  private final String tag;
  private final String msg;
  private final Throwable throwable;

  public Log(int level, String tag, String msg, Throwable tr) {
    this.level = level;
    this.tag = tag;
    this.msg = msg;
    this.throwable = tr;
  }

  public int getLevel() {
    return level;
  }

  public String getTag() {
    return tag;
  }

  public String getMsg() {
    return msg;
  }

  public Throwable getThrowable() {
    return throwable;
  }
}
