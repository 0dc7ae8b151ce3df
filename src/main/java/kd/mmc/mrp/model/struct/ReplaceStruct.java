package kd.mmc.mrp.model.struct;

/**
 * A replace group of a requirement, stored as JSON in its __REPLACE_STRUCT__ column. The balance
 * reads none of its content: a requirement that has one is balanced on its own material's supplies
 * (see ReplaceUtil).
 */
public class ReplaceStruct {
}
