/*
 * Marker type for what a calculation sub-step returns; it declares no members.
 */
package kd.mmc.mrp.framework.step;

public interface IMRPResult {
}
