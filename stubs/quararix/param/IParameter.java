// Stand-in for the report server's parameter of an analysis report.
package quararix.param;

public interface IParameter {
	String getId();

	String getAlias();
}
