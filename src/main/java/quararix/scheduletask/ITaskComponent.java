package quararix.scheduletask;

/**
 * 实现该接口说明此类是一个可配置的任务
 *
 */
public interface ITaskComponent {
}
