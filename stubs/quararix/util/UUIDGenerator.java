// Stand-in for the host server's id generator: 32 hex digits of a random UUID.
package quararix.util;

import java.util.UUID;

public class UUIDGenerator {
	public static String generate() {
		return UUID.randomUUID().toString().replace("-", "");
	}
}
