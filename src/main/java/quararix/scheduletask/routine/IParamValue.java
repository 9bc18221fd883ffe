/*
 * One parameter setting: its id, its raw value, and the value shown for it.
 */
package quararix.scheduletask.routine;

/**
 * 代表当报表的使用参数的值和ID。
 */
public interface IParamValue {

	public String getId();

	public String getValue();

	public String getDisplayValue();
}
