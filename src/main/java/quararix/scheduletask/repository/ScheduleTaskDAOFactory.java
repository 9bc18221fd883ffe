/*
 * Holds one shared instance of each of the four schedule-task DAOs, created when this class is
 * first initialized. Each DAO constructor asks ScheduleTaskModule for its DAO module, so that
 * module must be ready before any getter here is first called.
 */
package quararix.scheduletask.repository;

public class ScheduleTaskDAOFactory {
	private ScheduleTaskDAOFactory() {
	}

	private static final TaskDAO taskDAO = new TaskDAO();
	private static final ScheduleDAO scheduleDAO = new ScheduleDAO();
	private static final TaskLogDAO taskLogDAO = new TaskLogDAO();
	private static final ScheduleLogDAO scheduleLogDAO = new ScheduleLogDAO();

	public static TaskDAO getTaskDAO() {
		return taskDAO;
	}

	public static ScheduleDAO getScheduleDAO() {
		return scheduleDAO;
	}

	public static TaskLogDAO getTaskLogDAO() {
		return taskLogDAO;
	}

	public static ScheduleLogDAO getScheduleLogDAO() {
		return scheduleLogDAO;
	}
}
