package quararix.scheduletask;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static quararix.framework.TestHost.SDK;
import static quararix.framework.TestHost.STORAGE;
import static quararix.framework.TestHost.query;
import static quararix.framework.TestHost.result;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import org.json.JSONArray;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import net.lingala.zip4j.ZipFile;

public class MailJobsTest {
	@TempDir
	Path dir;
	/**
	 * A new server is assigned before every test, so the indexes used with getReceivedMessages
	 * count only that test's deliveries.
	 */
	GreenMail smtp;

	@BeforeEach
	public void startSmtp() throws Exception {
		// The mail settings written in stopSmtp name localhost as the SMTP server, so the server
		// listens on the standard SMTP port of the loopback address.
		smtp = new GreenMail(new ServerSetup(25, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		smtp.start();
		// Registers the sender account; the wrong-password test sets EMAIL_USER_PASSWORD to
		// 'wrong' to get the authentication error from this account.
		smtp.setUser("scheduler@localhost", "scheduler@localhost", "right");
	}

	@AfterEach
	public void stopSmtp() throws Exception {
		// The server is stopped first so the next test's startSmtp can bind port 25 again; the
		// rows written next undo the server, password and zip-password changes and restore the
		// user name that the script test deletes.
		smtp.stop();
		config("EMAIL_SMTP_SERVER", "localhost");
		config("EMAIL_USER_PASSWORD", "");
		config("ZIP_CODE_SETTING", "");
		config("EMAIL_USER_NAME", "scheduler@localhost");
	}

	/**
	 * Deletes the key and then inserts it, so the helper works whether or not the row already
	 * exists and leaves exactly one row for the key.
	 */
	static void config(String key, String value) throws Exception {
		query("delete from t_systemconfig where c_key = ?", key);
		query("insert into t_systemconfig(c_key, c_value) values(?, ?)", key, value);
	}

	/**
	 * Runs the report export as admin with one parameter, region=S displayed as South, which is
	 * why attachments are named like Sales_South.csv. In the answer, element 0 is "true" or
	 * "false" and element 2 carries the message used in failure checks. sendSetting is normally a
	 * settings object, but the error test passes a bare address.
	 */
	JSONArray mailExport(String reportId, String type, String sendSetting) throws Exception {
		return (JSONArray) result(SDK, "testExportReportTask", "mailed", "Mailed", "d", reportId, type, "{}",
				new JSONArray().put("region").put("S").put("South"), "EMAIL", sendSetting, false, "admin");
	}

	/**
	 * The tests read attachments from part 1, after the mail text in part 0.
	 */
	static String attachmentName(MimeMessage m, int part) throws Exception {
		return ((Multipart) m.getContent()).getBodyPart(part).getFileName();
	}

	@Test
	public void exportsAreMailedToEveryRecipientWithTheirFiles() throws Exception {
		// Two TO addresses, one CC address and one BCC address make four deliveries, hence the
		// wait for 4. In the title, %TASKNAME becomes the task name 'mailed' and %DATE becomes
		// today's date as yyyyMMdd.
		JSONArray answer = mailExport("SALES", "CSV", "{mailList:'a@localhost;b@localhost', ccMailList:'c@localhost', bccMailList:'d@localhost', title:'%TASKNAME on %DATE', text:'Sales'}");
		assertEquals("true", answer.getString(0), answer.getString(2));
		assertTrue(smtp.waitForIncomingEmail(5000, 4));
		MimeMessage[] mails = smtp.getReceivedMessages();
		assertEquals("mailed on " + new SimpleDateFormat("yyyyMMdd").format(new Date()), mails[0].getSubject());
		assertEquals(2, mails[0].getRecipients(Message.RecipientType.TO).length);
		assertEquals("c@localhost", mails[0].getRecipients(Message.RecipientType.CC)[0].toString());
		assertEquals("Sales_South.csv", attachmentName(mails[0], 1));
		assertTrue(GreenMailUtil.getBody(mails[0]).contains("Plums,45"));

		// GreenMail's count is cumulative, so one more recipient brings the total to 5 and this
		// mail sits at index 4. Without a title, the subject starts with the task name followed by
		// an underscore.
		result(SDK, "testExportPageTask", "paged", "Paged", "d", "PAGE1", "MHT", "{}", new JSONArray(), "EMAIL", "e@localhost", false, "admin");
		assertTrue(smtp.waitForIncomingEmail(5000, 5));
		assertTrue(smtp.getReceivedMessages()[4].getSubject().startsWith("paged_"));
		assertEquals("Sales page_North.mht", attachmentName(smtp.getReceivedMessages()[4], 1));

		// A stored task exports two reports, SALES and OLAP, to one address. Its single mail holds
		// the text plus one attachment per report, which gives a multipart count of 3.
		String task = (String) result(STORAGE, "createExportReportsTask", "reps", "Reps", "d", "SALES,OLAP", "CSV", "{}", new JSONArray(),
				"EMAIL", "f@localhost", false, "TASKS");
		String schedule = (String) result(STORAGE, "creatTimeSchedule", "s", "Mail schedule", "d", task, false, "0", "0", "", "0", "0",
				"DAY", "0 0 8 * * ?", true, "admin", "", "", "SCHEDULES", false, "", "");
		ScheduleJobsTest.fire(schedule, "once", true);
		assertTrue(smtp.waitForIncomingEmail(5000, 6));
		MimeMessage scheduled = smtp.getReceivedMessages()[5];
		assertEquals("f@localhost", scheduled.getRecipients(Message.RecipientType.TO)[0].toString());
		assertEquals(3, ((Multipart) scheduled.getContent()).getCount());
	}

	@Test
	public void zippedFilesAreProtectedByTheZipPassword() throws Exception {
		// When a zip password is configured, doZip sends the file as an encrypted archive named
		// after the file with .zip appended.
		config("ZIP_CODE_SETTING", "secret");
		mailExport("SALES", "CSV", "{mailList:'z@localhost', doZip:true}");
		assertTrue(smtp.waitForIncomingEmail(5000, 1));
		MimeMessage mail = smtp.getReceivedMessages()[0];
		assertEquals("Sales_South.csv.zip", attachmentName(mail, 1));
		// The attachment is saved to the temp dir and opened with the configured password. The CSV
		// can be read only after extractAll, which checks both the encryption and the content.
		File zip = dir.resolve("a.zip").toFile();
		Files.copy(((Multipart) mail.getContent()).getBodyPart(1).getInputStream(), zip.toPath());
		ZipFile zipFile = new ZipFile(zip, "secret".toCharArray());
		assertTrue(zipFile.isEncrypted());
		zipFile.extractAll(dir.toString());
		assertTrue(Files.readString(dir.resolve("Sales_South.csv")).contains("Plums,45"));
	}

	@Test
	public void picturesAreShownInTheMailBody() throws Exception {
		// picInMail makes the body HTML that refers to the PNG by cid, with the image carried as
		// an inline image/png part.
		mailExport("DASH", "PNG", "{mailList:'p@localhost', picInMail:true, text:'See'}");
		assertTrue(smtp.waitForIncomingEmail(5000, 1));
		String raw = GreenMailUtil.getWholeMessage(smtp.getReceivedMessages()[0]);
		assertTrue(raw.contains("Content-Type: text/html"), raw);
		assertTrue(raw.contains("cid:"));
		assertTrue(raw.contains("Content-Type: image/png"));
		// A second export with no text must also succeed, covering a body made only of the
		// picture.
		assertEquals("true", mailExport("DASH", "PNG", "{mailList:'p@localhost', picInMail:true}").getString(0));
	}

	@Test
	public void scriptsSendMailsWithTheComponentsAndTheRoutine() throws Exception {
		// Removing the sender name shows that script mails still go out without it; stopSmtp
		// writes the row back.
		query("delete from t_systemconfig where c_key = 'EMAIL_USER_NAME'");
		File file = Files.writeString(dir.resolve("report.txt"), "rows").toFile();
		// Three sending paths: SendToMailComponent with a parameter map, SendFileComponent with
		// doZip, and the sendToMail routine with two recipients. Together they make 1 + 1 + 2 = 4
		// mails. The value 'South $1' checks that the $ reaches the subject literally.
		String script = "var m = new Packages.quararix.scheduletask.component.SendToMailComponent(connector, '{mailList:\"m@localhost\", doZip:false, title:\"%TASKNAME %GETPARAMVALUE_region\"}', 'script', new java.util.HashMap({region: 'South $1'}));\n"
				+ "m.attachPath('" + file + "'); m.send();\n"
				+ "new Packages.quararix.scheduletask.component.SendFileComponent(connector, 'EMAIL', '{mailList:\"n@localhost\", doZip:true}', 'script').sendFile(new java.io.File('" + file + "'));\n"
				+ "execute('sendToMail', {connector: connector, taskName: 'routine', paramValueMap: {region: 'North'}, files: [new java.io.File('" + file + "')], sendSetting: {mailList: 'o@localhost;q@localhost', title: '%TASKNAME of %GETPARAMVALUE_region'}});";
		JSONArray answer = (JSONArray) result(SDK, "testSelfDefineTask", "s", "Script", "d", script, "admin");
		assertEquals("true", answer.getString(0), answer.getString(2));
		assertTrue(smtp.waitForIncomingEmail(5000, 4));
		MimeMessage[] mails = smtp.getReceivedMessages();
		assertEquals("script South $1", mails[0].getSubject());
		assertEquals("n@localhost", mails[1].getRecipients(Message.RecipientType.TO)[0].toString());
		assertEquals("report.txt.zip", attachmentName(mails[1], 1));
		assertEquals("routine of North", mails[2].getSubject());
		// Exactly four messages, so no path sent an extra mail.
		assertEquals(4, mails.length);
	}

	@Test
	public void missingSettingsAndAWrongPasswordAnswerTheirErrors() throws Exception {
		// An empty SMTP server makes the settings incomplete. Setting a wrong password afterwards
		// gets the authentication error instead.
		config("EMAIL_SMTP_SERVER", "");
		assertTrue(mailExport("SALES", "CSV", "x@localhost").getString(2).contains("The mail settings are incomplete"));
		config("EMAIL_SMTP_SERVER", "localhost");
		config("EMAIL_USER_PASSWORD", "wrong");
		assertTrue(mailExport("SALES", "CSV", "x@localhost").getString(2).contains("Mail server authentication failed"));
		// Neither failing export delivered anything to the server.
		assertEquals(0, smtp.getReceivedMessages().length);
	}
}
