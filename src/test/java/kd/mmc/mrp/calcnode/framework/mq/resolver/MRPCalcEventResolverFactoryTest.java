/*
 * Checks that MRPCalcEventResolverFactory.initResolver picks a resolver class by event type. It
 * also checks that a class named in the KEY_CUSTOM_CLASS_NAME param is used instead of that
 * type-based choice.
 */
package kd.mmc.mrp.calcnode.framework.mq.resolver;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import kd.mmc.mrp.calcnode.framework.mq.resolver.balance.MRPDataBalanceNewResolver;
import kd.mmc.mrp.calcnode.framework.mq.resolver.balance.MRPDataBalanceResolver;
import kd.mmc.mrp.calcnode.framework.mq.resolver.cps.CPSWIPSupply2RequireResolver;
import kd.mmc.mrp.calcnode.framework.mq.resolver.query.MRPBOMDataQueryResolver;
import kd.mmc.mrp.calcnode.framework.mq.resolver.query.MRPRequireDataQueryResolver;
import kd.mmc.mrp.calcnode.framework.mq.resolver.query.MRPSupplyDataQueryResolver;
import kd.mmc.mrp.calcnode.framework.mq.resolver.save.MRPDataSaveResolver;
import kd.mmc.mrp.framework.mq.event.MRPCollaboratePlanBillClearEvent;
import kd.mmc.mrp.framework.mq.event.MRPDataBalanceEvent;
import kd.mmc.mrp.framework.mq.event.MRPDataBalanceNewEvent;
import kd.mmc.mrp.framework.mq.event.MRPDataFetchEvent4BOM;
import kd.mmc.mrp.framework.mq.event.MRPDataFetchEvent4Require;
import kd.mmc.mrp.framework.mq.event.MRPDataFetchEvent4Supply;
import kd.mmc.mrp.framework.mq.event.MRPDataSaveEvent;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.framework.mq.event.MRPPlanOrderClearEvent;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;

public class MRPCalcEventResolverFactoryTest {

    @Test
    public void picksTheResolverOfEachEventAndACustomClassFirst() throws Exception {
        // Each event is built with the same run id, so only its type differs between these checks.
        assertResolver(MRPDataBalanceResolver.class, new MRPDataBalanceEvent("run"));
        assertResolver(MRPDataBalanceNewResolver.class, new MRPDataBalanceNewEvent("run"));
        assertResolver(MRPRequireDataQueryResolver.class, new MRPDataFetchEvent4Require("run"));
        assertResolver(MRPSupplyDataQueryResolver.class, new MRPDataFetchEvent4Supply("run"));
        assertResolver(MRPBOMDataQueryResolver.class, new MRPDataFetchEvent4BOM("run"));
        assertResolver(MRPDataSaveResolver.class, new MRPDataSaveEvent("run"));
        // The plan order clear and collaborate plan bill clear events share the save event's
        // resolver, so three event types map to MRPDataSaveResolver.
        assertResolver(MRPDataSaveResolver.class, new MRPPlanOrderClearEvent("run"));
        assertResolver(MRPDataSaveResolver.class, new MRPCollaboratePlanBillClearEvent("run"));

        // Without the param this balance event would get MRPDataBalanceResolver, as the first
        // check shows; naming CPSWIPSupply2RequireResolver overrides that.
        MRPEvent custom = new MRPDataBalanceEvent("run");
        custom.setParam(MultiThreadCacheKey.KEY_CUSTOM_CLASS_NAME, CPSWIPSupply2RequireResolver.class.getName());
        assertResolver(CPSWIPSupply2RequireResolver.class, custom);
    }

    /**
     * Compares exact classes with getClass, so a subclass of the expected resolver would fail the
     * check.
     */
    private static void assertResolver(Class<?> expected, MRPEvent evt) throws Exception {
        assertEquals(expected, MRPCalcEventResolverFactory.initResolver(evt).getClass());
    }
}
