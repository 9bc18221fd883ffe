/*
 * Error codes of the scheduling module, whose display text comes from a MessageHelper bound to
 * this enum.
 */
package quararix.scheduletask;

import quararix.util.MessageHelper;

public enum ScheduleTaskErrorCode {
	PAGE_NOT_FOUND_OR_PURVIEW_DENY,
	TARGET_FOLDER_PURVIEW_DENY,
	EXECUTE_ERROR,
	PARAM_ENUM_SUPPORT_SIMPLE_REPORT_ONLY,
	EXPORT_TO_TARGET_ERROR,
	EMAIL_SETTING_ERROR,
	EMAIL_AUTH_ERROR,
	EMAIL_ERROR,
	SEND_FILE_ERROR,
	CONNECT_ERROR,
	CLASS_NOT_FOUND,
	MKDIRS_ERROR,
	COPY_FILE_ERROR,
	TIME_RANGE_MUST_BE_INCLUDE_TODAY,
	TIME_RANGE_MUST_BE_INCLUDE_START_TIME,
	RUNNER_USER_NOT_FOUND,
	SCHEDULE_NOT_FOUND,
	OFFLINE_ERROR;
	
	private static final MessageHelper helper = MessageHelper.getInstance(ScheduleTaskErrorCode.class);
	
	/**
	 * Returns the localized message keyed by the constant's name, not the name itself.
	 */
	public String toString() {
		return helper.getMessage(this.name());
	}
}
