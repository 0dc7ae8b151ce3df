package kd.mmc.mrp.framework.consts;

import kd.bos.dataentity.resource.ResManager;

/**
 * Error messages of the calculation; the %s places take the arguments given to MRPBizException.
 */
public class Errors {

    /**
     * Each text is looked up by project and key together; keep both in step with the resources.
     */
    private static final String PROJECT = "mmc-mrp-framework";

    public static String getPOCreateError() {
        // Takes one argument, the cause.
        return ResManager.loadKDString("计划订单创建失败: %s", "Errors_0", PROJECT);
    }

    public static String getOverflowMaxLlc() {
        // Takes no arguments; passing none to MRPBizException means no formatting.
        return ResManager.loadKDString("物料清单层级超过99层。", "Errors_1", PROJECT);
    }

    public static String getDetailExceededQtyError() {
        // Takes four arguments, in this order: material, bill, row, quantity.
        return ResManager.loadKDString("物料%s的单据%s第%s行数量%s超出范围。", "Errors_2", PROJECT);
    }
}
