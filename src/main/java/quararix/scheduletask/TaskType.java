/*
 * Open set of task kinds, built as a class rather than an enum so that names from imported data
 * that match no constant still give a usable TaskType. Instances compare and hash by name, which
 * lets such instances equal the predefined ones.
 */
package quararix.scheduletask;

import quararix.net.sf.json.EnumClass;

@EnumClass
public class TaskType {
	public static TaskType SELFDEFINE = new TaskType("SELFDEFINE");
	public static TaskType FILLDATA = new TaskType("FILLDATA");
	public static TaskType EXPORTREPORT = new TaskType("EXPORTREPORT");
	public static TaskType EXPORTREPORTS = new TaskType("EXPORTREPORTS");
	public static TaskType EXPORTPAGE = new TaskType("EXPORTPAGE");
	public static TaskType OFFLINEPAGE = new TaskType("OFFLINEPAGE");
	public static TaskType CUSTOM = new TaskType("CUSTOM");

	private String name;

	public TaskType(String name) {
		this.name = name;
	}

	public String name() {
		return name;
	}

	public String getName() {
		return name;
	}

	/**
	 * Known names return the shared constants; any other name returns a new instance, e.g.
	 * valueOf("CUSTOM") is a new object that still equals CUSTOM.
	 */
	public static TaskType valueOf(String typeName) {
		if ("SELFDEFINE".equals(typeName)) {
			return SELFDEFINE;
		} else if ("FILLDATA".equals(typeName)) {
			return FILLDATA;
		} else if ("EXPORTREPORT".equals(typeName)) {
			return EXPORTREPORT;
		} else if ("EXPORTREPORTS".equals(typeName)) {
			return EXPORTREPORTS;
		} else if ("EXPORTPAGE".equals(typeName)) {
			return EXPORTPAGE;
		} else if ("OFFLINEPAGE".equals(typeName)) {
			return OFFLINEPAGE;
		}
		return new TaskType(typeName);
	}

	public String toString() {
		return name;
	}

	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (obj instanceof TaskType) {
			TaskType other = (TaskType) obj;
			return other.name().equals(name());
		}
		return false;
	}

	public int hashCode() {
		return name == null ? 0 : name.hashCode();
	}
}
