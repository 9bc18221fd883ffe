// Stand-in for the host server's logged-in user.
package quararix.state;

public interface IUser {
	String getId();
}
