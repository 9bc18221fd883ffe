/*
 * Runs named queries for task log records through the base DAO, which is built from the
 * schedule-task module's DAO module. Lookups return lists, or a single record for the last run;
 * clear and deleteBetween return what executeNamedQuery returns.
 */
package quararix.scheduletask.repository;

import java.util.Date;
import java.util.List;

import quararix.repository.AbstractDAO;
import quararix.scheduletask.ScheduleTaskModule;

public class TaskLogDAO extends AbstractDAO<TaskLog, String>
{
	protected TaskLogDAO()
	{
		super(ScheduleTaskModule.getInstance().getDaoModule());
	}
	
	public TaskLog getLastRunInfo( String taskId, String scheduleId )
	{
		TaskLog result = null;
		// Asks for at most one row; a null or empty list makes the method return null.
		List<TaskLog> logs = findByNamedQueryLimit("TaskLog.getLastRunInfo", 1, new Object[] { taskId, scheduleId });
		
		if (logs != null && logs.size() > 0)
			result = logs.get(0);

		return result;
	}
	public int clear()
	{
		return executeNamedQuery("TaskLog.clear", new Object[]{});
	}
	public int deleteBetween(Date startDate, Date endDate)
	{
		return executeNamedQuery("TaskLog.deleteBetween", new Object[] { startDate, endDate });
	}
	public List<TaskLog> getByScheduleLogId( String scheduleLogId )
	{
		return findByNamedQuery("TaskLog.getByScheduleLogId", new Object[] { scheduleLogId } );
	}
	public List<TaskLog> getByTaskNameAndScheduleLogId(String taskName, String scheduleLogId)
	{
		// The task name is sent as "%" + name + "%", so "sync" becomes "%sync%"; the schedule log
		// id is passed unchanged.
		return findByNamedQuery("TaskLog.getByTaskNameAndScheduleLogId", new Object[] { "%" + taskName + "%", scheduleLogId } );
	}
}
