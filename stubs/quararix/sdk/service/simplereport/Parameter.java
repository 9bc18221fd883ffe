// Stand-in for the report server SDK's report parameter, as the report's definition gives it,
// with the value set on the open report (or its default).
package quararix.sdk.service.simplereport;

import quararix.managereport.IParam;
import quararix.param.IParameter;

public class Parameter implements IParam, IParameter {
	private final String id, name, alias, defaultValue;
	private String value, displayValue;

	public Parameter(String id, String name, String alias, String defaultValue, String defaultDisplay) {
		this.id = id;
		this.name = name;
		this.alias = alias;
		this.defaultValue = defaultValue;
		this.value = defaultValue;
		this.displayValue = defaultDisplay;
	}

	/** Sets the value the open report's query takes for this parameter. */
	public void assign(String value, String displayValue) {
		this.value = value;
		this.displayValue = displayValue;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getAlias() {
		return alias;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public String getValue() {
		return value;
	}

	public String getDisplayValue() {
		return displayValue;
	}
}
