// Stand-in for the host server's persistent, editable resource.
package quararix.repository;

public interface IEditableResource extends IResource {
}
