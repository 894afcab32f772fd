/*
 * Factory that wraps the shared XlogWriter instance in a LongLogSplitter and returns it as a
 * LogPrinter; the class itself can't be instantiated.
 */
package app.sdk.log;

import app.log.LogPrinter;
import app.log.LongLogSplitter;
import app.log.XlogWriter;

/**
 * Prints log lines of every level to the SDK's log file (the xlog writer); added to the SDK's log
 * dispatchers by enableDebug.
 */
public class FilePrinter {

    private FilePrinter() {
    }

    public static LogPrinter create() {
        return new LongLogSplitter(XlogWriter.getInstance());
    }
}
