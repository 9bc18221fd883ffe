// Stand-in for the host server's zip helper; the password-protected zip is zip4j's.
package quararix.util;

import java.io.File;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

public class ZipUtil {
	public static void zipFile(String src, String zip) {
		zipFile(src, zip, null);
	}

	/** Zips the file or folder src into zip, encrypted with the password when one is given. */
	public static void zipFile(String src, String zip, String password) {
		ZipParameters params = new ZipParameters();
		ZipFile zipFile = new ZipFile(zip);
		if (!StringUtil.isNullOrEmpty(password)) {
			params.setEncryptFiles(true);
			params.setEncryptionMethod(EncryptionMethod.ZIP_STANDARD);
			zipFile = new ZipFile(zip, password.toCharArray());
		}
		try {
			File file = new File(src);
			if (file.isDirectory())
				zipFile.addFolder(file, params);
			else
				zipFile.addFile(file, params);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
