/*
 * Declares logging of sub-step messages and saving of a step log.
 */
package kd.mmc.mrp.framework;

public interface IMRPLogRecorder {
    void updateSubStepLog(int level, String tag, String msg);
    void saveStepLog(boolean isFinished);
}
