/*
 * Loads Task rows through AbstractDAO and tidies each loaded task's definition text before
 * returning it. It is bound to the schedule-task DAO module like the other DAOs.
 */
package quararix.scheduletask.repository;

import quararix.repository.AbstractDAO;
import quararix.scheduletask.ScheduleTaskModule;
import quararix.util.StringUtil;

/**
 * TaskDataAccessObject
 * 
 */
public class TaskDAO extends AbstractDAO<Task, String> {
	protected TaskDAO() {
		super(ScheduleTaskModule.getInstance().getDaoModule());
	}
	
	@Override
	public Task load(String id) {
		Task task = super.load(id);
		if (task != null) {
			// Removes CRLF runs first, then LF runs: "a\r\n\r\n\r\nb" and "a\n\n\nb" both become
			// "ab". setDefineXml also trims the result.
			task.setDefineXml(StringUtil.replace(task.getDefineXml(), "\r\n\r\n\r\n", ""));
			task.setDefineXml(StringUtil.replace(task.getDefineXml(), "\n\n\n", ""));
		}
		return task;
	}
}
