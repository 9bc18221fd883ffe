package quararix.scheduletask.repository;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;

import quararix.repository.IEditableResource;
import quararix.scheduletask.TaskType;

/**
 * Task
 * 
 */
@Entity
@Table(name = "t_task")
@Cache(usage = CacheConcurrencyStrategy.NONE)
public class Task implements IEditableResource,Serializable {
	private static final long serialVersionUID = 1L;
	private String id;

	private String name;
	private String alias;
	private String desc;
	private String typeStr;
	private String defineXml;

	/**
	 * @hibernate.id column="c_taskid" unsaved-value="null" generator-class="assigned"
	 */
	@Id
	@Column(name = "c_taskid")
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * @hibernate.property column = "c_name" type = "string" not-null = "true"
	 */
	@Column(name = "c_name", nullable = false)
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @hibernate.property column = "c_alias" type = "string"
	 */
	@Column(name = "c_alias")
	public String getAlias() {
		// Hibernate reads alias through this getter, so a null alias is saved as the name.
		if (alias == null)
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
	@Column(name = "c_desc")
	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	/**
	 * @hibernate.property column = "c_type"
	 */
	@Column(name = "c_type")
	public String getTypeStr() {
		return typeStr;
	}

	public void setTypeStr(String t) {
		typeStr = t;
	}

	/**
	 * Not persisted; typeStr is the stored column. A name that is no TaskType constant gives a new
	 * TaskType of that name.
	 */
	@Transient
	public TaskType getType() {
		return TaskType.valueOf(typeStr);
	}

	/**
	 * Stores the constant name, so renaming a TaskType constant breaks existing rows.
	 */
	public void setType(TaskType t) {
		typeStr = t.name();
	}

	/**
	 * @hibernate.property column = "c_detail"
	 */
	@Column(name = "c_detail")
	@Type(type = "quararix.repository.StringClobType")
	public String getDefineXml() {
		// Both the getter and the setter trim, so defineXml must never be null. Hibernate also
		// reads the trimmed text through this getter.
		return defineXml.trim();
	}

	public void setDefineXml(String defineXml) {
		this.defineXml = defineXml.trim();
	}

}
