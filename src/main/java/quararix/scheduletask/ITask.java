package quararix.scheduletask;

import java.util.Map;

/**
 * 定义任务的接口
 *
 */
public interface ITask {

	/**
	 * 获取任务类型
	 * @return 任务类型
	 */
	public TaskType getType();

	/**
	 * 获取任务名称
	 * @return 任务名称
	 */
	public String getTaskName();		
	
	/**
	 * 执行任务
	 * @return 执行结果
	 */
	public Object  execute();
	/**
	 * 获取运行时需要用到的对象
	 */
	public Map getRunTimeInfo();
	/**
	 * 设置运行时需要用到的对象
	 */	
	public void setRunTimeInfo(Map info);
	
	/**
	 * This context map has its own accessors, separate from getRunTimeInfo. No keys are fixed
	 * here, so producers and executors must agree on them.
	 */
	public Map getContext();
	public void setContext(Map info);
	
	/**
	 * 获取任务ID
	 * @return 任务ID 
	 */
	public String getId();

	/**
	 * 获取任务名称
	 * @return 任务名称
	 */
	public String getName();

	/**
	 * 获取任务别名
	 * @return 任务别名
	 */
	public String getAlias();

	/**
	 * 获取任务描述
	 * @return 任务描述
	 */
	public String getDesc();
}
