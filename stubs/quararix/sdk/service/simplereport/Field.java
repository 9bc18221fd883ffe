// Stand-in for the report server SDK's output field of a report: a column of its query.
package quararix.sdk.service.simplereport;

public class Field {
	private final String alias;
	private final String dataType;

	public Field(String alias, String dataType) {
		this.alias = alias;
		this.dataType = dataType;
	}

	public String getAlias() {
		return alias;
	}

	public String getDataType() {
		return dataType;
	}
}
