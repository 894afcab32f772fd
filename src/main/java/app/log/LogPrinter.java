/*
 * Sink for tagged messages at five levels plus flush; the implementations here return 1 when a
 * message is taken and 0 otherwise.
 */
package app.log;

public interface LogPrinter {
  void flush();

  int verbose(String tag, String msg);

  int debug(String tag, String msg);

  int info(String tag, String msg);

  int warn(String tag, String msg);

  int error(String tag, String msg);
}
