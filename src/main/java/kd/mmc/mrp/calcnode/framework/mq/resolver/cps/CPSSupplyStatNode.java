/*
 * Tracks how much of one supply row is consumed by dependent, BOM and dependent-supply demand, and
 * supports undo. Each setConsumeQty call raises a running total at once and appends an entry to
 * the actions log. doSnap marks the log length, and doRollback undoes every entry after the latest
 * mark. finish replays what remains, newest first, into per-requirement maps keyed by level plus
 * path, and empties the log. Those maps and the date, plan scope, work center and warehouse
 * lookups are filled only by finish; the totals are current at every point.
 */
package kd.mmc.mrp.calcnode.framework.mq.resolver.cps;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.function.BiConsumer;

import kd.bos.exception.KDBizException;
import kd.mmc.mrp.model.enums.DefaultField;

public class CPSSupplyStatNode {

    /* 供应行号 */
    private Integer supplyRowIdx;
    /* 该供应可提供的最大数量 */
    private BigDecimal maxQty;
    /* 该供应已使用的数量 */
    private BigDecimal finishQty;
    /* 该供应可完整匹配需求的计算次数 */
    private BigDecimal completeQty;
    /* 该供应提供给相关需求的数量 */
    private BigDecimal consumeQty4Dep = BigDecimal.ZERO;
    /* 该供应提供给BOM需求的数量 */
    private BigDecimal consumeQty4BOM = BigDecimal.ZERO;
    /* 该供应作为需求来考虑时提供的数量 */
    private BigDecimal consumeQty4DepSupply = BigDecimal.ZERO;
    /* 上述数量中虚拟消耗的部分 */
    private BigDecimal virtualConsumeQty4DepSupply = BigDecimal.ZERO;
    /* 该供应提供给需求的数量 */
    private Map<Integer /*requireRowIdx*/,
            Map<String/*level + \1 + path*/, BigDecimal/*consumeQty*/>> consumeQty4Deps = new HashMap<>(10);
    /**
     * Same layout as consumeQty4Deps, here for BOM demand and the next one for dependent-supply
     * demand; all three are written only by finish.
     */
    private Map<Integer /*requireRowIdx*/,
            Map<String/*level + \1 + path*/, BigDecimal/*consumeQty*/>> consumeQty4BOMs = new HashMap<>(10);
    private Map<Integer /*requireRowIdx*/,
            Map<String/*level + \1 + path*/, BigDecimal/*consumeQty*/>> consumeQty4DepSupplys = new HashMap<>(10);

    /**
     * Filled by finish from addQty4DepSupply entries only, with the same row index and
     * level-plus-path keys as the quantity maps; planScopes, workCenters and wareHouses are filled
     * alongside.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private Map<Integer /*requireRowIdx*/,
            Map<String/*level + \1 + path*/, Long/*requireDate*/>> requireDates = new HashMap(10);
    @SuppressWarnings({"rawtypes", "unchecked"})
    private Map<Integer /*requireRowIdx*/,
            Map<String/*level + \1 + path*/, Long/*planScope*/>> planScopes = new HashMap(10);

    private Map<Integer /*requireRowIdx*/, Map<String/*level + \1 + path*/, Long/*workcenter*/>> workCenters  = new HashMap(10);
    private Map<Integer /*requireRowIdx*/, Map<String/*level + \1 + path*/, Long/*warehouse*/>> wareHouses  = new HashMap(10);


    /* 增加或减少计算结果前记录此时的参数个数,以后在进行回滚操作的时候可回到快照时刻的状态. */
    private Stack<Integer> snapshots = new Stack<>();
    /* 按次序记录每一次有效的提需求操作 */
    private List<Object> actions = new LinkedList<>();

    public CPSSupplyStatNode(Integer supplyRowIdx) {
        this.supplyRowIdx = supplyRowIdx;
    }

    public Integer getSupplyRowIdx() {
        return supplyRowIdx;
    }

    public BigDecimal getMaxQty() {
        return maxQty;
    }

    public void setMaxQty(BigDecimal maxQty) {
        this.maxQty = maxQty;
    }

    public BigDecimal getFinishQty() {
        return finishQty;
    }

    public void setFinishQty(BigDecimal finishQty) {
        this.finishQty = finishQty;
    }

    public BigDecimal getCompleteQty() {
        return completeQty;
    }

    public void setCompleteQty(BigDecimal completeQty) {
        this.completeQty = completeQty;
    }

    public BigDecimal getConsumeQty4Dep() {
        return consumeQty4Dep;
    }

    /**
     * A zero or negative quantity is dropped without logging, so it is never rolled back or
     * replayed; a positive one logs the target map so finish knows where to merge it.
     */
    public void setConsumeQty4Dep(int reqRowIdx, int level, BigDecimal consumeQty4Dep, String path) {
        if(consumeQty4Dep.compareTo(BigDecimal.ZERO) <= 0) {
            return;
        }
        this.consumeQty4Dep = this.consumeQty4Dep.add(consumeQty4Dep);
        addAction(ActionType.addQty4Dep, consumeQty4Deps, reqRowIdx, level, consumeQty4Dep, path);
    }

    public BigDecimal getConsumeQty4BOM() {
        return consumeQty4BOM;
    }

    public void setConsumeQty4BOM(int reqRowIdx, int level, BigDecimal consumeQty4BOM, String path) {
        if(consumeQty4BOM.compareTo(BigDecimal.ZERO) <= 0) {
            return;
        }
        this.consumeQty4BOM = this.consumeQty4BOM.add(consumeQty4BOM);
        addAction(ActionType.addQty4BOM, consumeQty4BOMs, reqRowIdx, level, consumeQty4BOM, path);
    }

    public BigDecimal getConsumeQty4DepSupply() {
        return consumeQty4DepSupply;
    }

    public BigDecimal getVirtualConsumeQty4DepSupply() {
        return virtualConsumeQty4DepSupply;
    }

    public void setConsumeQty4DepSupply(int reqRowIdx, int level, BigDecimal consumeQty4DepSupply, Map<String, Long> requireData, String path) {
        setConsumeQty4DepSupply(reqRowIdx, level, consumeQty4DepSupply, requireData, path, false);
    }

    /**
     * A virtual entry also raises virtualConsumeQty4DepSupply; requireData is logged as a
     * reference and read only in finish, so changes made to that map before then reach the stored
     * date, scope, work center and warehouse.
     */
    public void setConsumeQty4DepSupply(int reqRowIdx, int level, BigDecimal consumeQty4DepSupply, Map<String, Long> requireData, String path, boolean isVirtual) {
        if(consumeQty4DepSupply.compareTo(BigDecimal.ZERO) <= 0) {
            return;
        }
        this.consumeQty4DepSupply = this.consumeQty4DepSupply.add(consumeQty4DepSupply);
        addAction(ActionType.addQty4DepSupply, consumeQty4DepSupplys, reqRowIdx, level, consumeQty4DepSupply, requireData, path, isVirtual);
        if(isVirtual) {
            virtualConsumeQty4DepSupply = virtualConsumeQty4DepSupply.add(consumeQty4DepSupply);
        }
    }

    /**
     * Adds this node to records so the caller can later roll back every node it marked; nested
     * marks are undone in last-in-first-out order.
     */
    public void doSnap(List<CPSSupplyStatNode> records) {
        snapshots.push(actions.size());
        records.add(this);
    }

    /**
     * Removes each log entry past the latest mark, walking back from the end, and subtracts its
     * quantity from the matching total; the per-requirement maps need no change because finish has
     * not written these entries yet.
     */
    public void doRollback() {
        if(snapshots.isEmpty()) {
            return;
        }
        Integer size = snapshots.pop();
        // Each entry is its arguments followed by its marker, so i always points at a marker; e.g.
        // mark 10 and one addQty4Dep entry give size 16, the entry fills 10..15, i starts at 15
        // and then drops to 9, ending the loop.
        for(int i=actions.size()-1;i>size;) {
            ActionType action = consumeParam(actions, i);
            switch (action) {
                case addQty4BOM:
                    consumeQty4BOM = consumeQty4BOM.subtract(this.<BigDecimal>removeQtyImpl(i, action.getArgCount(), 4));
                    break;
                case addQty4Dep:
                    consumeQty4Dep = consumeQty4Dep.subtract(this.<BigDecimal>removeQtyImpl(i, action.getArgCount(), 4));
                    break;
                case addQty4DepSupply:
                    // isVirtual is the last argument of this entry type, so it is taken off first
                    // and removeQtyImpl then works as if the entry were seven slots ending at i-1.
                    Boolean isVirtual = this.consumeParam(actions, i-1);
                    BigDecimal qty = this.<BigDecimal>removeQtyImpl(i-1, action.getArgCount()-1, 4);
                    consumeQty4DepSupply = consumeQty4DepSupply.subtract(qty);
                    if(isVirtual) {
                        virtualConsumeQty4DepSupply = virtualConsumeQty4DepSupply.subtract(qty);
                    }
                    break;
                default:
                    throw new KDBizException("no rollback handler for action: " + action.name());
            }
            i -= action.getArgCount();
        }
    }

    /**
     * Snapshots are discarded, so no later rollback reaches entries merged here; for duplicate
     * keys the quantities are summed into the row maps.
     */
    public void finish() {
        snapshots.clear();
        for(int i=actions.size()-1;i>0;) {
            ActionType action = consumeParam(actions, i);
            switch (action) {
                case addQty4BOM:
                case addQty4Dep:
                    // i is now the slot before the entry, so i+1..i+5 hold container, reqRowIdx,
                    // level, qty and path; removing from the highest offset down keeps the lower
                    // positions valid.
                    i -= action.getArgCount();
                    String path = this.consumeParam(actions, i+5);
                    BigDecimal qty = this.consumeParam(actions, i+4);
                    Integer level = this.consumeParam(actions, i+3);
                    Integer reqRowIdx = this.consumeParam(actions, i+2);
                    Map<Integer, Map<String, BigDecimal>> container = this.consumeParam(actions, i+1);
                    if(qty.compareTo(BigDecimal.ZERO) <= 0) {
                        break;
                    }
                    addQtyImpl(container, reqRowIdx, level, qty, path);
                    break;
                case addQty4DepSupply:
                    i -= action.getArgCount();
                    Boolean isVirtual = this.consumeParam(actions, i+7);
                    path = this.consumeParam(actions, i+6);
                    Map<String, Long> requireData = this.consumeParam(actions, i+5);
                    Long reqDate = requireData.get(DefaultField.RequireField.DATE.getName());
                    Long planScope = requireData.get(DefaultField.RequireField.PLANSCOPE.getName());
                    Long workcenter = requireData.get(DefaultField.RequireField.WORKCENTER.getName());
                    Long warehouse = requireData.get(DefaultField.RequireField.WAREHOUSE.getName());
                    qty = this.consumeParam(actions, i+4);
                    level = this.consumeParam(actions, i+3);
                    reqRowIdx = this.consumeParam(actions, i+2);
                    container = this.consumeParam(actions, i+1);
                    if(qty.compareTo(BigDecimal.ZERO) <= 0) {
                        break;
                    }
                    addQtyImpl(container, reqRowIdx, level, qty, path);
                    // A real consumption draws down the virtual total while that total is
                    // positive; e.g. virtual 5 and a non-virtual entry of 3 leave 2.
                    if(!isVirtual && virtualConsumeQty4DepSupply.compareTo(BigDecimal.ZERO) > 0) {
                        virtualConsumeQty4DepSupply = virtualConsumeQty4DepSupply.subtract(qty);
                    }
                    String key = level + "\1" + path;
                    // Entries replay newest first and put overwrites, so when several share a row
                    // and key the stored values come from the oldest of them.
                    Map<String, Long> dateMap = requireDates.computeIfAbsent(reqRowIdx, k -> new HashMap<>(3));
                    dateMap.put(key, reqDate);
                    Map<String, Long> scopeMap = planScopes.computeIfAbsent(reqRowIdx, k -> new HashMap<>(3));
                    scopeMap.put(key, planScope);
                    Map<String, Long> workCenterMap = workCenters.computeIfAbsent(reqRowIdx, k -> new HashMap<>(3));
                    workCenterMap.put(key, workcenter);
                    Map<String, Long> warehouseMap = wareHouses.computeIfAbsent(reqRowIdx, k -> new HashMap<>(3));
                    warehouseMap.put(key, warehouse);
                    break;
                default:
                    throw new KDBizException("unknown action name: " + action.name());
            }
        }
    }

    /**
     * key must be built as level + "\1" + path, as in finish; null when the row or key is absent
     * or finish has not run. The next three getters look up their maps the same way.
     */
    public Long getRequireDate(int topRowIdx, String key) {
        Map<String, Long> dateMap = requireDates.get(topRowIdx);
        if(dateMap == null) {
            return null;
        }
        Long ret = dateMap.get(key);
        return ret;
    }

    public Long getPlanScope(int topRowIdx, String key) {
        Map<String, Long> scopeMap = planScopes.get(topRowIdx);
        if(scopeMap == null) {
            return null;
        }
        Long ret = scopeMap.get(key);
        return ret;
    }

    public Long getWorkcenter(int topRowIdx, String key) {
        Map<String, Long> workCenterMap = workCenters.get(topRowIdx);
        if(workCenterMap == null) {
            return null;
        }
        Long ret = workCenterMap.get(key);
        return ret;
    }

    public Long getWarehouse(int topRowIdx, String key) {
        Map<String, Long> warehouseMap = wareHouses.get(topRowIdx);
        if(warehouseMap == null) {
            return null;
        }
        Long ret = warehouseMap.get(key);
        return ret;
    }

    /**
     * Sees only quantities already merged by finish; the action gets the live inner map.
     */
    public void visitConsume4Deps(BiConsumer<Integer /*requireRowIdx*/, Map<String, BigDecimal>> action) {
        consumeQty4Deps.forEach(action);
    }

    public void visitConsume4BOMs(BiConsumer<Integer /*requireRowIdx*/, Map<String, BigDecimal>> action) {
        consumeQty4BOMs.forEach(action);
    }

    public void visitConsumeQty4DepSupplys(BiConsumer<Integer /*requireRowIdx*/, Map<String, BigDecimal>> action) {
        consumeQty4DepSupplys.forEach(action);
    }

    /**
     * Called after the marker at i is removed, so the arguments sit at i-argCount+1..i-1 and are
     * removed from the highest index down; e.g. i 15 and argCount 6 remove 14..10, and retPos 4
     * returns slot 13, the quantity.
     */
    private <T> T removeQtyImpl(int i, int argCount, int retPos) {
        T ret = null;
        i -= argCount;
        for(int pos=argCount-1;pos>0;pos--) {
            Object p = actions.remove(i+pos);
            if(retPos == pos) {
                ret = (T) p;
            }
        }
        return ret;
    }

    /**
     * Creates the row map on first use and sums into an existing key; e.g. 3 already stored plus 2
     * gives 5.
     */
    private void addQtyImpl(Map<Integer, Map<String, BigDecimal>> container, int reqRowIdx, int level, BigDecimal qty, String path) {
        Map<String, BigDecimal> supplys = container.get(reqRowIdx);
        if(supplys == null) {
            supplys = new HashMap<>(10);
            container.put(reqRowIdx, supplys);
        }
        String key = level + "\1" + path;
        BigDecimal old = supplys.get(key);
        supplys.put(key, old == null ? qty : old.add(qty));
    }

    /**
     * The marker goes last so a backward scan meets it first; the argument order here fixes the
     * offsets that doRollback and finish read.
     */
    private void addAction(ActionType action, Object ...args) {
        for(int i=0;i<args.length;i++) {
            actions.add(args[i]);
        }
        actions.add(action);
    }

    @SuppressWarnings("unchecked")
    private <T> T consumeParam(List<?> actions, int pos) {
        return (T) actions.remove(pos);
    }

}
