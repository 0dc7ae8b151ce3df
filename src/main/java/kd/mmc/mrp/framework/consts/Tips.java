/*
 * Looks up the localized description of each calculation step through ResManager.loadKDString,
 * each with its own resource key under one project name.
 */
package kd.mmc.mrp.framework.consts;

import kd.bos.dataentity.resource.ResManager;

/**
 * Descriptions of the calculation steps.
 */
public class Tips {

    /**
     * All keys here resolve within this one project; Errors uses the same project name.
     */
    private static final String PROJECT = "mmc-mrp-framework";

    public static String getApplyMergeRule() {
        return ResManager.loadKDString("应用合并规则", "Tips_0", PROJECT);
    }

    public static String getCalQtySupplyorg() {
        return ResManager.loadKDString("计算供应组织数量", "Tips_1", PROJECT);
    }

    public static String getCreatePlanorder() {
        return ResManager.loadKDString("创建计划订单", "Tips_2", PROJECT);
    }

    public static String getDataBalance() {
        return ResManager.loadKDString("供需平衡", "Tips_3", PROJECT);
    }

    public static String getInitRequirePriorityLevel() {
        return ResManager.loadKDString("初始化需求优先级", "Tips_4", PROJECT);
    }

    public static String getYieldCal() {
        return ResManager.loadKDString("成品率计算", "Tips_5", PROJECT);
    }
}
