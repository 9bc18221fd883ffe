// Stand-in for the report server's parameter of a free or metric report.
package quararix.managereport;

public interface IParam {
	String getId();

	String getName();

	String getAlias();

	String getDisplayValue();
}
