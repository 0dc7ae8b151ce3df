/*
 * Picks and builds the resolver object that handles an MRP event. A class name stored in the
 * event's KEY_CUSTOM_CLASS_NAME parameter takes precedence. Otherwise the event's runtime class is
 * looked up in a fixed table. Each call makes a new resolver through the no-argument constructor,
 * so resolvers are not shared between events.
 */
package kd.mmc.mrp.calcnode.framework.mq.resolver;

import java.util.HashMap;

import kd.mmc.mrp.calcnode.framework.mq.resolver.balance.MRPDataBalanceNewResolver;
import kd.mmc.mrp.calcnode.framework.mq.resolver.balance.MRPDataBalanceResolver;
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
import kd.mmc.mrp.framework.mq.resolver.IEventResolver;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;

public class MRPCalcEventResolverFactory {

	/**
	 * Filled once by the static block below; keys are exact event classes, so a subclass of a
	 * listed event has no entry of its own.
	 */
	private static HashMap<Class<?>, Class<? extends IEventResolver>> resolvers = new HashMap<>();
	

	static {
		resolvers.put(MRPDataBalanceEvent.class, MRPDataBalanceResolver.class);
		resolvers.put(MRPDataBalanceNewEvent.class, MRPDataBalanceNewResolver.class);
		resolvers.put(MRPDataFetchEvent4Require.class, MRPRequireDataQueryResolver.class);
		resolvers.put(MRPDataFetchEvent4Supply.class, MRPSupplyDataQueryResolver.class);
		resolvers.put(MRPDataFetchEvent4BOM.class, MRPBOMDataQueryResolver.class);
		resolvers.put(MRPDataSaveEvent.class, MRPDataSaveResolver.class);
		// Plan order clear and collaborative plan bill clear events are handled by the same
		// resolver class as data save events.
		resolvers.put(MRPPlanOrderClearEvent.class, MRPDataSaveResolver.class);
		resolvers.put(MRPCollaboratePlanBillClearEvent.class, MRPDataSaveResolver.class);
	}
	
	
	public static IEventResolver initResolver(MRPEvent evt) throws Exception {
		Class<?> clazz;
		// The parameter value is turned into a class name with String.valueOf and loaded by
		// Class.forName, which throws ClassNotFoundException if no such class exists.
		if(evt.getParam(MultiThreadCacheKey.KEY_CUSTOM_CLASS_NAME) != null) {
			clazz = Class.forName(String.valueOf(evt.getParam(MultiThreadCacheKey.KEY_CUSTOM_CLASS_NAME)));
		} else {
			clazz = resolvers.get(evt.getClass());
		}
		// The class needs an accessible no-argument constructor, and the cast fails with
		// ClassCastException if it does not implement IEventResolver; an event class with no table
		// entry leaves clazz null, so this line throws NullPointerException.
		IEventResolver resolver = (IEventResolver) clazz.newInstance();
		return resolver;
	}
	
	
}
