package quararix.scheduletask;

import java.util.List;
import java.util.Map;

/**
 * 调度的接口
 *
 */
public interface ISchedule {
	/**
	 * 获取调度状态
	 * @return 调度状态
	 */
	public ScheduleStatus getStatus();

	/**
	 * 设置调度状态
	 * @param status 调度状态
	 */
	public void setStatus(ScheduleStatus status);
	
	/**
	 * 获取调度类型
	 * @return 调度类型
	 */
	public ScheduleType getType();
	
	
	/**
	 * 获取调度名称
	 * @return 调度名称
	 */
	public String getScheduleName();
	
	/**
	 * 获取调度的所有任务
	 * @return 任务list
	 */
	public List<ITask> getAlltask();
	
	/**
	 * 获取调度任务
	 * @return 任务
	 */
	public ITask getTask();

	/**
	 * 获取运行时需要用到的对象
	 * @return map
	 */
	public Map getRunTimeInfo();
	/**
	 * 设置运行时需要用到的对象
	 */	
	public void setRunTimeInfo(Map info);
	
	/**
	 * This context map has its own accessors, separate from getRunTimeInfo. The interface fixes no
	 * keys, so callers must agree on them.
	 */
	public Map getContext();
	public void setContext(Map info);
	
	/**
	 * 获取调度ID
	 * @return 调度ID
	 */
	public String getId();

	/**
	 * 获取调度名称
	 * @return  名称
	 */
	public String getName();

	/**
	 *	获取别名
	 * @return 别名
	 */
	public String getAlias();
	
	/**
	 *	获取描述
	 * @return 描述
	 */
	public String getDesc();
}
