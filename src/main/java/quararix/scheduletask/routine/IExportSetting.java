/*
 * Export options that ExportResource reads: folder naming, how parameter values appear in names,
 * base path, delimiter, image size and file-name suffix flags. isExportTimestamp may return null.
 */
package quararix.scheduletask.routine;

public interface IExportSetting {

	public String getUserDefinedFolderName();

	public int getFolderDepth();

	public String getParamValueTypeInReportName();

	public String getResourceBasePath();

	public String getPathId();

	public String getDelimiter();

	public String getWidth();

	public String getHeight();

	public boolean isFileNameSufParams();

	public Boolean isExportTimestamp();
}
