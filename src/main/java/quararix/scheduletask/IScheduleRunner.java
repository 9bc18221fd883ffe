package quararix.scheduletask;

/**
 * Runner-side counterpart of IRunnerAgent, with one handle method per agent call. setInfo binds a
 * schedule and shutdown stops the runner.
 */
public interface IScheduleRunner {
	/**
	 * 使Schedule Activate
	 * @param scheduleBO schedule调度对象
	 */
	public void handleActivate(ISchedule scheduleBO);
	
	/**
	 * 使Schedule DeActivate
	 * @param scheduleBO schedule调度对象
	 */
	public void handleDeactivate(ISchedule scheduleBO);
	
	/**
	 * 使Schedule ReActivate
	 * @param scheduleBO schedule调度对象
	 */
	public void handleReactivate(ISchedule scheduleBO);

	/**
	 *  立刻运行Schedule
	 * @param scheduleBO Schedule
	 */
	public void handleRunNow(ISchedule scheduleBO);
	
	/**
	 * 初始化
	 * @param scheduleBO Schedule
	 */
	public void setInfo(ISchedule scheduleBO);
	
	/**
	 * 关闭ScheduleRunner
	 */
	public void shutdown();
}
