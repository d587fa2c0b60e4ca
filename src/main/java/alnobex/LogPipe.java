/*
 * Sink for log lines and text, plus an enabled flag.
 */
package alnobex;

public interface LogPipe {
    void addLogLine(String logString);
    void addLogText(String logString);

    boolean isLogPipeEnabled();
}
