/*
 * A sink implemented by the caller, with debug, info, warn and error methods, each in a plain form
 * and a form taking a throwable.
 */
package com.xiaomi.msg.logger;

/**
 * 日志输出接口，由调用方实现并通过 MIMCLog.setLogger 传入
 */
public interface Logger {
  void d(String tag, String msg);

  void d(String tag, String msg, Throwable tr);

  void i(String tag, String msg);

  void i(String tag, String msg, Throwable tr);

  void w(String tag, String msg);

  void w(String tag, String msg, Throwable tr);

  void e(String tag, String msg);

  void e(String tag, String msg, Throwable tr);
}
