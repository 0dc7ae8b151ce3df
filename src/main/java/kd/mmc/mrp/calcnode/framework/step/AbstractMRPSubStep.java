/*
 * Base for MRP calculation steps: the constructor keeps the run context for subclasses, and the
 * final execute delegates to executeImpl and returns its result unchanged, so every step runs
 * through one fixed entry point.
 */
package kd.mmc.mrp.calcnode.framework.step;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.step.IMRPResult;
import kd.mmc.mrp.framework.step.IMRPSubStep;

/**
 * 
 * 步骤基础实现<br>
 * 使用：继承这个步骤即可执行，实现阶段添加的逻辑(实现executeImpl)<br>
 *
 */
public abstract class AbstractMRPSubStep implements IMRPSubStep {
	/**
	 * 上下文环境
	 */
	protected IMRPEnvProvider ctx;
	
	/**
	 * 步骤处理的数据量
	 */
	protected int dataAmount;	
		
	/**
	 * 构造方法
	 * @param ctx 运行上下文
	 */
	protected AbstractMRPSubStep(IMRPEnvProvider ctx) {
		this.ctx = ctx;
	}	
	
	@Override
	public final IMRPResult execute() {
		IMRPResult result = executeImpl();
		return result;
	}
	
	/**
	 * 实现步骤逻辑
	 * @return 运行结果
	 */
	protected abstract IMRPResult executeImpl();
}
