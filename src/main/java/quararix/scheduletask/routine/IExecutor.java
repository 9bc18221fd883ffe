/*
 * Single method that takes and returns an untyped Object, whose concrete types the callers choose.
 */
package quararix.scheduletask.routine;

/**
 * 定时任务抽象接口
 */
public interface IExecutor {

	public Object execute(Object params);
}
