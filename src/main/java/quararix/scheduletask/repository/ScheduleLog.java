/*
 * Persistent log entry for schedule runs, mapped to table t_schedulelog with caching disabled.
 * Each row records the schedule's id and name, a free-text event type, the schedule type, the run
 * status, a detail text, a user name and a timestamp. The named queries filter on an inclusive
 * time window combined with type, user, schedule type or a pattern match on schedule name, and
 * some of them sort newest first. The delete queries remove all rows, rows up to a date, or rows
 * within a window. ScheduleLogDAO binds the parameters in the order the placeholders appear.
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

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Parameter;
import org.hibernate.annotations.Type;

import quararix.scheduletask.ScheduleStatus;
import quararix.scheduletask.ScheduleType;

/**
 * ScheduleLog
 * 
 */
@Entity
@Table(name = "t_schedulelog")
@Cache(usage = CacheConcurrencyStrategy.NONE)
@NamedQueries( { @NamedQuery(name = "ScheduleLog.getByPeriod", query = "from ScheduleLog l where l.time >= ? and l.time <= ?"),
		@NamedQuery(name = "ScheduleLog.getByType", query = "from ScheduleLog l where l.type = ? and l.time >= ? and l.time <= ?"),
		@NamedQuery(name = "ScheduleLog.getByUserName", query = "from ScheduleLog l where l.userName = ? and l.time >= ? and l.time <= ?"),
		@NamedQuery(name = "ScheduleLog.getByUserNameType", query = "from ScheduleLog l where l.userName = ? and l.type = ? and l.time >= ? and l.time <= ?"),
		@NamedQuery(name = "ScheduleLog.clear", query = "delete from ScheduleLog"),
		@NamedQuery(name = "ScheduleLog.deleteBefore", query = "delete from ScheduleLog where time <= ?"),
		@NamedQuery(name = "ScheduleLog.delete", query = "delete from ScheduleLog l where l.time >= ? and l.time <= ?"),
		@NamedQuery(name = "ScheduleLog.getLastInfo", query = "from ScheduleLog l where l.scheduleId = ? and (l.type = ? " +
				"or l.type = ?) order by l.time desc"),
				
		@NamedQuery(name = "ScheduleLog.getByScheduleType", query = "from ScheduleLog l where  l.scheduleType = ? and l.time >= ? and l.time <= ? order by l.time desc"),
		@NamedQuery(name = "ScheduleLog.getByTypeScheduleType", query = "from ScheduleLog l where l.type = ? and l.scheduleType = ? and l.time >= ? and l.time <= ? order by l.time desc"),
		@NamedQuery(name = "ScheduleLog.getByScheduleTypeScheduleName", query = "from ScheduleLog l where  l.scheduleType = ? and l.time >= ? and l.time <= ? and l.scheduleName like ? order by l.time desc"),
		@NamedQuery(name = "ScheduleLog.getByTypeScheduleTypeScheduleName", query = "from ScheduleLog l where l.type = ? and l.scheduleType = ? and l.time >= ? and l.time <= ? and l.scheduleName like ? order by l.time desc")
					})
public class ScheduleLog implements Serializable {
	private static final long serialVersionUID = 1L;
	// No generator is declared, so every entry needs an id set before it is saved.
	private String id;
	private String userName;
	// A plain column, not a mapped relation to Schedule, so no join or cascade follows from it.
	private String scheduleId;
	// Copied into each row and used by the "like" queries. ScheduleLogDAO wraps the search text in
	// "%" so that any substring matches.
	private String scheduleName;
	// Compared by equality with localized texts: ScheduleLogDAO.getLastRunInfo matches the
	// localized "Implementationofthe" and "Retry" values, so stored values must use the same
	// language texts.
	private String type;
	// Stored through Hibernate EnumType as a ScheduleType constant, the same way Schedule stores
	// its type.
	private ScheduleType scheduleType;	
	private ScheduleStatus runStatus;	
	private String detail;
	// Every select uses both bounds inclusively. For example, a window from start to end returns
	// rows with time equal to start or to end. deleteBefore also removes rows equal to its date.
	private Date time;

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
	 * @hibernate.property column = "c_username" type = "string"
	 */
	@Column(name = "c_username")
	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
	
	/**
	 * @hibernate.property column = "c_schedulename" type = "string"
	 */
	@Column(name = "c_schedulename")
	public String getScheduleName() {
		return scheduleName;
	}
	
	public void setScheduleName(String scheduleName) {
		this.scheduleName = scheduleName;
	}
	
	
	/**
	 * @hibernate.property column = "c_scheduletype" type = "string"
	 */
	@Column(name = "c_scheduletype")
	@org.hibernate.annotations.Type(type = "org.hibernate.type.EnumType", parameters = {
			@Parameter(name = "enumClass", value = "quararix.scheduletask.ScheduleType"),
			@Parameter(name = "type", value = "12") })
	public ScheduleType getScheduleType() {
		return scheduleType;
	}

	public void setScheduleType(ScheduleType scheduletype) {
		this.scheduleType = scheduletype;
	}

	/**
	 * @hibernate.property column = "c_type" type = "string"
	 */
	@Column(name = "c_type")
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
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

	/**
	 * @hibernate.property column = "c_time" type = "timestamp"
	 */
	@Column(name = "c_time")
	public Date getTime() {
		return time;
	}

	public void setTime(Date time) {
		this.time = time;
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
	 * @hibernate.property column = "c_runstatus"
	 */
	@Column(name = "c_runstatus")
	@org.hibernate.annotations.Type(type = "org.hibernate.type.EnumType", parameters = {
			@Parameter(name = "enumClass", value = "quararix.scheduletask.ScheduleStatus"),
			@Parameter(name = "type", value = "12") })
	public ScheduleStatus getRunStatus() {
		return runStatus;
	}
	
	public void setRunStatus(ScheduleStatus runStatus) {
		this.runStatus = runStatus;
	}
}
