package quararix.scheduletask;

/**
 * 调度的状态
 *
 */
public enum ScheduleStatus {
	/**
	 * ACTIVE and DEACTIVE track activation. The other values describe the current run or its last
	 * outcome.
	 */
	ACTIVE,		// 系统激活
	DEACTIVE,	// 系统去激活
	RUNNING,	// 系统正在执行
	RETRY,		// 系统正在重试
	SUCCESS,	// 系统最后一次执行成功
	HANG;		// 系统最后一次执行失败挂起
}
