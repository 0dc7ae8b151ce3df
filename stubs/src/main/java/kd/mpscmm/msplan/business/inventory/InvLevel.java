// Stand-in for the other product's inventory level settings; here it carries nothing, it is only
// used as a type and checked for null.
package kd.mpscmm.msplan.business.inventory;

/**
 * Inventory level settings of a material.
 */
public class InvLevel {
}
