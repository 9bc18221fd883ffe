package quararix.scheduletask.routine;

/**
 * isExportTimestamp is a boxed Boolean, so callers must handle null.
 */
public interface ICopySetting {

	/**
	 * @return 目录名称、文件夹名称
	 */
	public String getFilename();

	/**
	 * @return 目录全路径
	 */
	public String getPath();

	/**
	 * 复制时是否在路径上加上时间戳
	 * @return
	 */
	public Boolean isExportTimestamp();

}
