package quararix.scheduletask;

import java.util.List;

/**
 * Agent-side schedule lifecycle: activate, deactivate, reactivate, run immediately and list the
 * active schedules. Call init before use and destroy after.
 */
public interface IRunnerAgent {
	/**
	 * 激活调度
	 * @param scheduleBO 调度
	 */
	public void activateSchedule(ISchedule scheduleBO);

	/**
	 * 去激活调度
	 * @param scheduleBO 调度
	 */
	public void deactivateSchedule(ISchedule scheduleBO);

	/**
	 * 重新激活调度
	 * @param scheduleBO 调度
	 */
	public void reactivateSchedule(ISchedule scheduleBO);
	
	/**
	 * 立刻执行调度
	 * @param scheduleBO 调度
	 */
	public void runNow(ISchedule scheduleBO);	
	
	/**
	 * 获取已激活的调度列表
	 * @return 调度列表
	 */
	public List<ISchedule> getScheduleList();

	/**
	 * 初始化
	 */
	public void init();
	
	/**
	 * 销毁
	 */
	public void destroy();

}
