/*
 * Mail options: recipient, copy and blind-copy lists, subject, body, and flags for zipping the
 * output and sending pictures.
 */
package quararix.scheduletask.routine;

public interface IMailSetting {

	public boolean getDoZip();

	/**
	 * 依次用逗号、分号分隔多个邮件
	 * @return
	 */
	public String getMailList();

	/**
	 * 依次用逗号、分号分隔多个邮件
	 * @return
	 */
	public String getCcMailList();

	/**
	 * 依次用逗号、分号分隔多个邮件
	 * @return
	 */
	public String getBccMailList();
	
	public String getTitle();
	
	public String getText();
	
	/**
	 * 是否随邮件发出图片
	 * @return
	 */
	public boolean getPicInMail();
}
