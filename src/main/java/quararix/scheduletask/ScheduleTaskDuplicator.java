/*
 * Copies catalog-tree elements of type TASK or SCHEDULE, using the catalog tree module held by
 * ScheduleTaskModule. accept() picks the types, and duplicate() delegates to the simple-resource
 * copy.
 */
package quararix.scheduletask;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import quararix.catalogtree.Duplicator;
import quararix.catalogtree.ICatalogElement;
import quararix.util.UUIDGenerator;

public class ScheduleTaskDuplicator extends Duplicator{
	private Set<String> acceptableTypes = new HashSet<String>(Arrays.asList(
			new String[] { "TASK", "SCHEDULE" }
			));

	
	protected ScheduleTaskDuplicator() {
		super(ScheduleTaskModule.getInstance().getCatalogTreeModule());
	}
	
	public boolean accept(ICatalogElement srcElement) {
		if (acceptableTypes.contains(srcElement.getType())) {
			return true;
		}
		return false;
	}
	
	/**
	 * Each copy receives a freshly generated UUID as its id, so it never shares an id with its
	 * source.
	 */
	public String duplicate(ICatalogElement toElement, ICatalogElement srcElement,
			String name, String alias, String desc) {
		return super.duplicateSimpleResource(toElement, srcElement, UUIDGenerator.generate(), name, alias, desc);
	}
	

}
