package quararix.scheduletask;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

import quararix.framework.IModule;
import quararix.scheduletask.repository.ScheduleLog;
import quararix.scheduletask.repository.ScheduleTaskDAOFactory;
import quararix.scheduletask.repository.TaskLog;
import quararix.scheduletask.schedule.ScheduleBO;
import quararix.util.UUIDGenerator;

/**
 * Singleton reached through getInstance. The constructor is protected, so only subclasses or
 * same-package code can create more instances.
 */
public class ScheduleLogModule implements IModule {
	private static final Logger commonLog= Logger.getLogger(ScheduleLogModule.class);
	private static ScheduleLogModule scheduleLogModule = new ScheduleLogModule();
	
	public static ScheduleLogModule getInstance(){
		return scheduleLogModule;
	}
	protected ScheduleLogModule() {		
	}
	
	/**
	 * Nothing to do on activation.
	 */
	@Override
	public void activate() {	
	}
	
	/**
	 * 添加调度执行日至
	 * @param scheduleBO 调度的bo对象
	 * @param userName 用户
	 * @param type 日志类型
	 * @param runStatus 日志执行状态
	 * @param detail 详细信息
	 * @param datetime 执行时间
	 */
	public void addOperationLog(ScheduleBO scheduleBO, String userName, String type, ScheduleStatus runStatus, String detail, Date datetime){
		// Each call gets a fresh UUID. Call addScheduleExecuteLog directly when the id is needed
		// in advance, for example to link task logs through scheduleLogId.
		String logId = UUIDGenerator.generate();
		addScheduleExecuteLog(logId, scheduleBO, userName, type, runStatus, detail, datetime);		
	}
	
	/**
	 * 添加调度执行日至
	 * @param logId 日志iD
	 * @param scheduleBO 调度的bo对象
	 * @param userName 用户
	 * @param type 日志类型
	 * @param runStatus 日志执行状态
	 * @param detail 详细信息
	 * @param datetime 执行时间
	 */
	public void addScheduleExecuteLog(String logId, ScheduleBO scheduleBO, String userName, String type, ScheduleStatus runStatus, String detail, Date datetime){
		ScheduleLog scheduleLog = new ScheduleLog();
		// detail must not be null. An empty detail is stored as a single space.
		if(detail.equals("")){
			detail = " ";
		}		
		scheduleLog.setId(logId);
		scheduleLog.setScheduleId(scheduleBO.getId());
		scheduleLog.setScheduleName(scheduleBO.getScheduleName());
		scheduleLog.setScheduleType(scheduleBO.getType());
		scheduleLog.setTime(datetime);
		scheduleLog.setType(type);
		scheduleLog.setRunStatus(runStatus);
		// Every "]]>", the sequence that closes an XML CDATA section, is replaced before saving.
		scheduleLog.setDetail(detail.replaceAll("]]>", "be replaced"));	
		scheduleLog.setUserName(userName);
		ScheduleTaskDAOFactory.getScheduleLogDAO().save(scheduleLog);
	}
	
	/**
	 * 添加任务执行日志
	 * @param task 调度任务
	 * @param scheduleId 调度Id
	 * @param scheduleLogId 调度日志Id
	 * @param beginTime 开始时间
	 * @param endTime 结束时间 
	 * @param detail 详细信息
	 */
	public void addTaskExecuteLog(ITask task, String scheduleId, String scheduleLogId, Date beginTime, Date endTime, String detail){
		TaskLog taskLog = new TaskLog();
		// detail must not be null. An empty detail is stored as a single space.
		if(detail.equals("")){
			detail = " ";
		}
		taskLog.setId(UUIDGenerator.generate());
		taskLog.setTaskId(task.getId());
		// The task name column takes the alias, not getName.
		taskLog.setTaskName(task.getAlias());
        taskLog.setTaskType(task.getType());
        taskLog.setScheduleId(scheduleId);
        taskLog.setScheduleLogId(scheduleLogId);
        taskLog.setBeginTime(beginTime);
        taskLog.setEndTime(endTime);
        taskLog.setDetail(detail.replaceAll("]]>", "be replaced"));
        ScheduleTaskDAOFactory.getTaskLogDAO().save(taskLog); 
	}
	
	/**
	 * 删除一段时间内的任务执行日志
	 * @param start 开始时间
	 * @param end 结束时间
	 * @return 条数
	 */
	public int deleteTaskExecuteLog(String start,String end){
		try {
			// Both bounds must match yyyy-MM-dd HH:mm. The formatter is local because
			// SimpleDateFormat is not thread-safe.
			SimpleDateFormat formatter=new SimpleDateFormat("yyyy-MM-dd HH:mm");
			Date startDate=formatter.parse(start);
			Date endDate=formatter.parse(end);
			return ScheduleTaskDAOFactory.getTaskLogDAO().deleteBetween(startDate,endDate);
		} catch (ParseException e) {
			commonLog.error(e.getMessage(),e);
			return -1;
		}
	}
	
	/**
	 * 日志清理
	 * @param start 开始时间
	 * @param end 结束时间
	 * @return 条数
	 */
	public int delete(String start,String end){
		try {
			SimpleDateFormat formatter=new SimpleDateFormat("yyyy-MM-dd HH:mm");
			Date startDate=formatter.parse(start);
			Date endDate=formatter.parse(end);
			// This clears schedule logs only. Task logs are removed through deleteTaskExecuteLog.
			return ScheduleTaskDAOFactory.getScheduleLogDAO().delete(startDate,endDate);
		} catch (ParseException e) {
			commonLog.error(e.getMessage(),e);
			return -1;
		}
	}
}
