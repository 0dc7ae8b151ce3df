/*
 * Fills in missing supply organizations on requirement rows of an MRP run and may split one row
 * across several supply organizations. The public calQty4SupplyOrg walks the requirement table
 * once. Stock and locked rows are skipped. STORAGEPART rows with no supply org either take the
 * production org or are split by the supply network's organization ratios, with the extra rows
 * appended to the same table. Other rows either copy the production org or get an exception entry.
 * The empty doUpdateSupplyOrg hook runs once at the end, and isFabricatedpart and checkMaterialArr
 * are overridable tests of the material attribute.
 */
package kd.mmc.mrp.calcnode.framework.step;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.consts.Tips;
import kd.mmc.mrp.framework.step.IMRPResult;
import kd.mmc.mrp.integrate.entity.CacheDatas;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.enums.strategy.BillSupplyStrategy;
import kd.mmc.mrp.model.enums.strategy.MaterialAttribute;
import kd.mmc.mrp.model.struct.OrgSupplyStruct;
import kd.mmc.mrp.model.struct.SupplyOrgTypeStruct;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.res.RequirementDataTable;
import kd.mmc.mrp.utils.MRPUtil;

/**
 * 按供应组织计算需求数量步骤
 *
 */
public class MRPCalQty4SupplyOrg extends AbstractMRPSubStep{
	
	private static final Log logger = LogFactory.getLog(MRPCalQty4SupplyOrg.class);
	
	public MRPCalQty4SupplyOrg(IMRPEnvProvider ctx) {
		super(ctx);
	}

	@Override
	protected IMRPResult executeImpl() {
		calQty4SupplyOrg();
		return null;
	}

	@Override
	public String getDesc() {
		return Tips.getCalQtySupplyorg();
	}
	
	private void calQty4SupplyOrg() {
		// Works on the context's own requirement table; the public overload lets a caller pass any
		// table.
		calQty4SupplyOrg(ctx,ctx.requireDatas());
	}

	public void calQty4SupplyOrg(IMRPEnvProvider ctx,RequirementDataTable requireTbl) {
		PlanModel planModel = ctx.getService(PlanModel.class);
		CacheDatas cacheDatas =ctx.getService(CacheDatas.class);
		// size() is re-read on every pass, so split rows appended by fill later in the loop are
		// visited too; they then carry a supply org and fall into the other branches.
		for (int i = 0; i < requireTbl.size(); i++) {
			RequireRowData row = requireTbl.fetchRow(i);
			// Detail logging is on only when RECORD_DETAIL_LOG is the string "1", and it logs
			// every row before the skip checks.
			if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
				logger.warn(String.format("ctxid: %s, mrprunner-orgIsNull, supplyOrg: %s, requireOrg: %s, mid: %s",
						ctx.getMRPContextId(),row.getValue(RequireField.SUPPLYORGUNIT.getName()),row.getValue(RequireField.PRODUCTIONORGUNIT.getName()),row.getValue(RequireField.MATERIAL.getName())));
			}
			boolean isStock = MRPUtil.convert(row.getValue(RequireField.ISSTOCK.getName()), Boolean.FALSE);
			// A missing ISSTOCK value counts as false; stock rows and locked rows keep their
			// values untouched.
			if(isStock || requireTbl.isLock(i)) {
				continue;
			}
			if (orgIsNull(row) && isFabricatedpart(row)) {
				// When the table has no lock, every such row is flagged as internal gross demand,
				// which forces the branch below that copies the production org.
				if (requireTbl.noLock()) {
					row.update(RequireField.__IS_INTERNAL_GROSS_DEMAND__.getName(),Boolean.TRUE);
				}
				if (MRPUtil.convert(row.getValue(RequireField.__IS_INTERNAL_GROSS_DEMAND__.getName()), Boolean.FALSE)) {
					row.update(RequireField.SUPPLYORGUNIT.getName(), row.getValue(RequireField.PRODUCTIONORGUNIT.getName()));
				} else {
					BigDecimal qty = MRPUtil.toBigDecimal(row.getValue(RequireField.QTY.getName()));
					Long supply_network=MRPUtil.convert(row.getValue(RequireField.SUPPLY_NETWORK.getName()), 0L);
					Object materialId = row.getValue(RequireField.MATERIAL.getName());
			        String mId = materialId == null ? "" : materialId.toString();
			        String requireOrg=String.valueOf((Object) row.getValue(RequireField.PRODUCTIONORGUNIT.getName()));
					// The default supply-org structure is looked up by supply network (0 when
					// missing), production org as a string, and material id ("" when null).
					SupplyOrgTypeStruct defSupplyOrgTypeStruct=planModel.getSupplyOrgTypeStruct(supply_network,requireOrg,mId);
					if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
						logger.warn(String.format("ctxid: %s, mrprunner-isFabricatedpart,  mid: %s",
								ctx.getMRPContextId(),mId));
					}
	            	if(defSupplyOrgTypeStruct!=null) {
	            		int x=0;
	            		BillSupplyStrategy supplyStrategy = null;
	            		// One strategy serves the whole split: the first map entry with a non-null
	            		// strategy, in the map's iteration order, sets SUPPLY_STRATEGY for this
	            		// row and, through clone, for its copies.
	            		for (Map.Entry<String, OrgSupplyStruct> entry : defSupplyOrgTypeStruct.getMap().entrySet()) {
	        				supplyStrategy = entry.getValue().getStrategy();
	        				if(supplyStrategy != null) {
	        					break;
	        				}
	        			}
	            		if(supplyStrategy != null) {
	            			row.update(RequireField.SUPPLY_STRATEGY.getName(), supplyStrategy.getValue());
	            		}
	            		for (Map.Entry<String, OrgSupplyStruct> entry_1 : defSupplyOrgTypeStruct.getMap().entrySet()) {
		        			String org=entry_1.getKey();
		        			OrgSupplyStruct orgSupplyStruct=entry_1.getValue();
		        			// The first entry rewrites this row in place; each later entry gets a
		        			// clone that is appended to the table. With qty 100 and entries A:0.6
		        			// and B:0.4, and MRPUtil.multiply giving the product, the row becomes
		        			// org A with 60 and a new row org B with 40. An empty map leaves the
		        			// row unchanged, and a key that is not a numeric string makes
		        			// Long.valueOf throw.
		        			if(x==0) {
		        				row.update(RequireField.SUPPLYORGUNIT.getName(), Long.valueOf(org));
		        				row.update(RequireField.QTY.getName(), MRPUtil.multiply(orgSupplyStruct.getRatio(), qty));
		        			}else{
			        			RequireRowData copyRow = row.clone();
			        			copyRow.update(RequireField.SUPPLYORGUNIT.getName(), Long.valueOf(org));
			        			copyRow.update(RequireField.QTY.getName(), MRPUtil.multiply(orgSupplyStruct.getRatio(), qty));
			        			requireTbl.fill(copyRow);	
			        		}
		        			x++;
		        			if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
								logger.warn(String.format("ctxid: %s, mrprunner-OrgSupplyStruct, mid: %s, orgId: %s, ratio: %s",
										ctx.getMRPContextId(),mId,org,orgSupplyStruct.getRatio()));
							}				
		        		}           		
	            	}
				}
			} else if (checkMaterialArr(row) && orgIsNull(row)) {
				// The four attributes accepted by checkMaterialArr, when they have no supply org,
				// are supplied by their own production org.
				row.update(RequireField.SUPPLYORGUNIT.getName(),row.getValue(RequireField.PRODUCTIONORGUNIT.getName()));
			} else if (!checkMaterialArr(row) || equalOrg(row)) {
				// A STORAGEPART row reaches here only with a supply org set, because rows without
				// one were taken by the first branch; if that org equals the production org, a
				// message and the number "91" are appended to the row's exception fields.
				if (isFabricatedpart(row)) {
					if (equalOrg(row)) {
						String msg = MRPUtil.appendExceptionMsg(row.getValue(RequireField.EXCEPTIONMESSAGE.getName()),ResManager.loadKDString("内协件，需求组织等于供应组织", "MRPCalQty4SupplyOrg_2", "mmc-mrp-mservice-calcnode", new Object[0]));
						row.update(RequireField.EXCEPTIONMESSAGE.getName(), msg);
						String num=MRPUtil.appendExceptionNumber(row.getValue(RequireField.EXCEPTIONNUMBER.getName()), "91");
						row.update(RequireField.EXCEPTIONNUMBER.getName(), num);
					}
				}
			}
		}
		// Receives the table after all splits, so appended rows are included.
		doUpdateSupplyOrg(requireTbl);
	}

	/**
	 * Hook for subclasses; it does nothing here.
	 */
	protected void doUpdateSupplyOrg(RequirementDataTable requirement) {
		
	}

	private boolean orgIsNull(RequireRowData row) {
		Object supplyOrg = row.getValue(RequireField.SUPPLYORGUNIT.getName());
		// A null supply org, or one whose string form is "0", counts as missing.
		return supplyOrg == null || "0".equals(String.valueOf(supplyOrg));
	}
	private boolean equalOrg(RequireRowData row) {
		// The production org must be non-null, because equals is called on it.
		return row.getValue(RequireField.PRODUCTIONORGUNIT.getName()).equals(row.getValue(RequireField.SUPPLYORGUNIT.getName()));
	}

	/**
	 * Returns true only for STORAGEPART.
	 */
	protected boolean isFabricatedpart(RequireRowData row) {
		// A missing attribute falls back to OTHER before the comparison.
		int value = MRPUtil.convert(row.getValue(RequireField.MATERIALATTR.getName()), MaterialAttribute.OTHER.getValue());
		if (MaterialAttribute.STORAGEPART.getValue() == value) {
			return true;
		}
		return false;
	}

	protected boolean checkMaterialArr(RequireRowData row) {
		int value = MRPUtil.convert(row.getValue(RequireField.MATERIALATTR.getName()), MaterialAttribute.OTHER.getValue());
		// True for EXTERNALPROCESSINPART, FABRICATEDPART, PURCHASEDPART and PHANTOMPART; a missing
		// attribute maps to OTHER and gives false.
		if ( MaterialAttribute.EXTERNALPROCESSINPART.getValue()==value|| MaterialAttribute.FABRICATEDPART.getValue() == value || MaterialAttribute.PURCHASEDPART.getValue() == value || MaterialAttribute.PHANTOMPART.getValue() == value) {
			return true;
		}
		return false;
	}

}
