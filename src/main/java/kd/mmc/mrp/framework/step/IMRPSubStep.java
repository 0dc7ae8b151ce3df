/*
 * Declares a calculation sub-step that runs to a result and describes itself.
 */
package kd.mmc.mrp.framework.step;

public interface IMRPSubStep {
    IMRPResult execute();
    String getDesc();
}
