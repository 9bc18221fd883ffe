/*
 * Maps rows of table t_tasklog for Hibernate/JPA, holding the task, schedule and schedule-log ids,
 * the begin and end timestamps, the task type and a detail text. The mapping annotations sit on
 * the getters, so JPA uses property access: it reads and writes each column through its getter and
 * setter pair, and a mapped getter needs a matching setter. The named queries take positional
 * parameters. They fetch one task's runs within a schedule, list the runs of a schedule log, match
 * a task name with like (the caller supplies any wildcards), and delete every row or the rows
 * within a beginTime range.
 */
package quararix.scheduletask.repository;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;

import quararix.scheduletask.TaskType;

/**
 * TaskLog: one run of one task within a schedule run.
 * 
 */
@Entity
@Table(name = "t_tasklog")
@Cache(usage = CacheConcurrencyStrategy.NONE)
@NamedQueries( { @NamedQuery(name = "TaskLog.getLastRunInfo", query = "from TaskLog l where l.taskId = ? and l.scheduleId = ? order by l.beginTime desc"),
		@NamedQuery(name = "TaskLog.clear", query = "delete from TaskLog"),
		@NamedQuery(name = "TaskLog.deleteBetween", query = "delete from TaskLog l where l.beginTime >= ? and l.beginTime <= ?"),
		@NamedQuery(name = "TaskLog.getByScheduleLogId", query = "from TaskLog l where l.scheduleLogId = ? order by l.beginTime"),
		@NamedQuery(name = "TaskLog.getByTaskNameAndScheduleLogId", query = "from TaskLog l where l.taskName like ? and l.scheduleLogId = ?")
					})
public class TaskLog implements Serializable {
	private static final long serialVersionUID = 1L;
	// No generator is declared for the id, so the caller must assign it before the row is saved.
	private String id;
	private String taskId;
	private String taskName;
	// Must be exactly a constant's name() for getTaskType to work, because the conversion is a
	// plain string lookup with no fallback.
	private String typeStr;
	private String scheduleId;
	private String scheduleLogId;
	// Orders getLastRunInfo newest first, so the first row of its result is the latest run. It
	// orders getByScheduleLogId oldest first. Both ends of the deleteBetween range are inclusive,
	// so passing the same Date twice deletes only rows with exactly that beginTime.
	private Date beginTime;
	private Date endTime;
	private String detail;

	/**
	 * @hibernate.id column="c_id" unsaved-value="null" generator-class="assigned"
	 */
	@Id
	@Column(name = "c_id")
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * @hibernate.property column = "c_taskid" type = "string"
	 */
	@Column(name = "c_taskid")
	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	/**
	 * @hibernate.property column = "c_taskname" type = "string"
	 */
	@Column(name = "c_taskname")
	public String getTaskName() {
		return taskName;
	}

	public void setTaskName(String taskName) {
		this.taskName = taskName;
	}

	/**
	 * @hibernate.property column = "c_tasktype"
	 */
	@Column(name = "c_tasktype")
	public String getTypeStr() {
		return typeStr;
	}

	public void setTypeStr(String t) {
		typeStr = t;
	}

	/**
	 * Not persisted; typeStr is the stored column, the TaskType constant name.
	 */
	@Transient
	public TaskType getTaskType() {
		// Enum.valueOf throws IllegalArgumentException when typeStr names no constant, and
		// NullPointerException when typeStr is null, as on a row whose c_tasktype column is null.
		return TaskType.valueOf(typeStr);
	}

	public void setTaskType(TaskType t) {
		// A null t throws NullPointerException here rather than clearing the column.
		typeStr = t.name();
	}

	/**
	 * @hibernate.property column = "c_scheduleid" type = "string"
	 */
	@Column(name = "c_scheduleid")
	public String getScheduleId() {
		return scheduleId;
	}

	public void setScheduleId(String scheduleId) {
		this.scheduleId = scheduleId;
	}

	/**
	 * @hibernate.property column = "c_schedulelogid" type = "string"
	 */
	@Column(name = "c_schedulelogid")
	public String getScheduleLogId() {
		return scheduleLogId;
	}

	public void setScheduleLogId(String scheduleLogId) {
		this.scheduleLogId = scheduleLogId;
	}

	/**
	 * @hibernate.property column = "c_begintime" type = "timestamp"
	 */
	@Column(name = "c_begintime")
	public Date getBeginTime() {
		return beginTime;
	}

	public void setBeginTime(Date beginTime) {
		this.beginTime = beginTime;
	}

	/**
	 * @hibernate.property column = "c_endtime" type = "timestamp"
	 */
	@Column(name = "c_endtime")
	public Date getEndTime() {
		return endTime;
	}

	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}

	/**
	 * @hibernate.property column = "c_detail"
	 */
	@Column(name = "c_detail")
	@Type(type = "quararix.repository.StringClobType")
	public String getDetail() {
		return detail;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}
}
