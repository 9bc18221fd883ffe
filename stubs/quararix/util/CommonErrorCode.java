// Stand-in for the host server's common error codes; messages come from CommonErrorCode.properties.
package quararix.util;

public enum CommonErrorCode {
	OBJECT_NOT_FOUND_ERROR, DECLARE_METHOD_ERROR;

	private static final MessageHelper helper = MessageHelper.getInstance(CommonErrorCode.class);

	public String toString() {
		return helper.getMessage(name());
	}
}
