/*
 * Setters that ExportResource calls on dashboard handles with the export width, height and base
 * path.
 */
package quararix.scheduletask.routine;

public interface IDashboardHandle {

	public void setWidth( String width );
	public void setHeight( String height );
	public void setFlashBasePath(String flashBasePath);
	
}
