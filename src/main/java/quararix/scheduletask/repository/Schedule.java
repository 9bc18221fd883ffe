/*
 * Persistent schedule definition mapped to table t_schedule, with Hibernate caching disabled. Its
 * annotations sit on the getters, so Hibernate reads and writes the columns through these
 * accessors, not through the fields directly. It holds the schedule's name, alias, description,
 * task id list, retry settings, status, type, definition text and login details. The named queries
 * declared here are run by ScheduleDAO; Schedule.getInit leaves out two statuses that the caller
 * binds.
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

import quararix.repository.IEditableResource;
import quararix.scheduletask.ScheduleStatus;
import quararix.scheduletask.ScheduleType;

/**
 * Schedule
 * @hibernate.class table="t_schedule"
 */
@Entity
@Table(name = "t_schedule")
@Cache(usage = CacheConcurrencyStrategy.NONE)
@NamedQueries( { @NamedQuery(name = "Schedule.getInit", query ="from Schedule s where s.status <> ? and s.status <> ? "),
		@NamedQuery(name = "Schedule.getAllOrderByStatus", query ="from Schedule s order by s.status"), 
		@NamedQuery(name = "Schedule.getByName", query ="from Schedule s where s.name = ?")
})
public class Schedule implements IEditableResource,Serializable{
	private static final long serialVersionUID = 1L;
	// No generator is declared on the id, so a value must be assigned before the entity is saved.
	private String id;
    private String name;
    private String alias;
    private String desc;
    // Stored as a CLOB through StringClobType, like defineXml, so its length is not limited by a
    // plain string column.
    private String taskids;
    private int retrycount;
    private Date retryinterval;
    // status and type are stored through Hibernate EnumType as the enum constants of
    // ScheduleStatus and ScheduleType.
    private ScheduleStatus status;
    private ScheduleType type;
    private String defineXml;
    // Kept as a String here, while ConnectorHelper takes a boolean creatUserAuth.
    private String creatuserauth;
    private String creatusername;
    private String username;
    private String userpwd;
	/**
	 * @hibernate.id column="c_scheduleid" unsaved-value="null" generator-class="assigned"
	 */
	@Id
	@Column(name="c_scheduleid")
	public String getId() {
		 return id;
	}
	
	public void setId(String id) {
		 this.id = id;
	}
	
	
	/**
	 * @hibernate.property column = "c_name" type = "string" not-null = "true"
	 */
	@Column(name="c_name", nullable=false)
	public String getName() {
		 return name;
	}
	
	public void setName(String name) {
		 this.name = name;
	}
	
	
	/**
	 * @hibernate.property column = "c_alias" type = "string"
	 */
	@Column(name="c_alias")
	public String getAlias() { 
		// A null alias reads as the name. Because access is through this getter, saving a schedule
		// with no alias writes the name into c_alias. An empty alias is returned as it is.
		if(alias==null)
			return getName();
		else
			return alias; 
	}
	
	public void setAlias(String alias) {
		 this.alias = alias;
	}
	
	
	/**
	 * @hibernate.property column = "c_desc" type = "string"
	 */
	@Column(name="c_desc")
	public String getDesc() {
		 return desc;
	}
	
	public void setDesc(String desc) {
		 this.desc = desc;
	}
	
	
	/**
	 * @hibernate.property column = "c_taskids" type = "string"
	 */
	@Column(name="c_taskids")
	@Type(type="quararix.repository.StringClobType")
	public String getTaskids() {
		 return taskids;
	}
	
	public void setTaskids(String taskids) {
		 this.taskids = taskids;
	}
	
	
	/**
	 * @hibernate.property column = "c_status"
	 */
	@Column(name="c_status")
	@org.hibernate.annotations.Type(type="org.hibernate.type.EnumType",
		    parameters= {
			    @Parameter(name="enumClass", value="quararix.scheduletask.ScheduleStatus"),
			    @Parameter(name="type", value="12") })
	public ScheduleStatus getStatus() {
		 // The value that Schedule.getInit tests. ScheduleDAO excludes DEACTIVE and HANG with it.
		 return status;
	}
	
	public void setStatus(ScheduleStatus s) {
		 status = s;
	}
	
	
	/**
	 * @hibernate.property column = "c_type"
	 */
	@Column(name="c_type")
	@org.hibernate.annotations.Type(type="org.hibernate.type.EnumType",
		    parameters= {
			    @Parameter(name="enumClass", value="quararix.scheduletask.ScheduleType"),
			    @Parameter(name="type", value="12") })
	public ScheduleType getType() {
		 return type;
	}
	
	public void setType(ScheduleType t) {
		 type = t;
	}
	
	
	/**
	 * @hibernate.property column = "c_detail"
	 */
	@Column(name= "c_detail")
	@Type(type="quararix.repository.StringClobType")
	public String getDefineXml() {
		 // Read and written through a CLOB column named c_detail, not one named after the
		 // property.
		 return defineXml;
	}
	
	public void setDefineXml(String defineXml) {
		 this.defineXml = defineXml;
	}

	/**
	 * @hibernate.property column="c_username" type="string"
	 */
	@Column(name = "c_username")
	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	/**
	 * @hibernate.property column="c_userpwd" type="string"
	 */
	@Column(name = "c_userpwd")
	public String getUserpwd() {
		return userpwd;
	}

	public void setUserpwd(String userpwd) {
		this.userpwd = userpwd;
	}

	/**
	 * @hibernate.property column="c_retrycount" type="int"
	 */
	@Column(name = "c_retrycount")
	public int getRetrycount() {
		return retrycount;
	}

	public void setRetrycount(int retrycount) {
		this.retrycount = retrycount;
	}

	/**
	 * @hibernate.property column="c_reteyinterval" type="date"
	 */
	@Column(name = "c_reteyinterval")
	public Date getRetryinterval() {
		// A Date column, not a number, mapped to c_reteyinterval exactly as spelled.
		return retryinterval;
	}

	public void setRetryinterval(Date retryinterval) {
		this.retryinterval = retryinterval;
	}
	/**
	 * @hibernate.property column="c_creatuserauth" type="string"
	 */
	@Column(name = "c_creatuserauth")
	public String getCreatuserauth() {
		return creatuserauth;
	}

	public void setCreatuserauth(String creatuserauth) {
		this.creatuserauth = creatuserauth;
	}

	@Column(name = "c_creatusername")
	public String getCreatusername() {
		return creatusername;
	}

	public void setCreatusername(String creatusername) {
		this.creatusername = creatusername;
	}


}
