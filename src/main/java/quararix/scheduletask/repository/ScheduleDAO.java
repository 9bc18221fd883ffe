/*
 * Reads Schedule rows through the inherited AbstractDAO named-query helpers, bound to the
 * schedule-task module's DAO module. Instances come from ScheduleTaskDAOFactory, since the
 * constructor is protected.
 */
package quararix.scheduletask.repository;

import java.util.List;

import quararix.repository.AbstractDAO;
import quararix.scheduletask.ScheduleStatus;
import quararix.scheduletask.ScheduleTaskModule;

/**
 * Schedule DataAccessObject
 *
 */
public class ScheduleDAO extends AbstractDAO <Schedule, String>{
	protected ScheduleDAO() {
		super(ScheduleTaskModule.getInstance().getDaoModule());
	}
	
	public List<Schedule> searchAllNeedInitSchedule() {
		// The two statuses are bound in order to the two placeholders in Schedule.getInit. A row
		// with a null status also drops out, because SQL comparisons with null are not true.
		List<Schedule> ss=findByNamedQuery("Schedule.getInit", ScheduleStatus.DEACTIVE,ScheduleStatus.HANG);
		return ss;
	}
	
	public List<Schedule> findAllOrderByStatus() {
		return findByNamedQuery("Schedule.getAllOrderByStatus");
	}

	/**
	 * Returns a list because names are not declared unique; no match gives whatever the inherited
	 * helper returns for no rows.
	 */
	public List<Schedule> findByName(String name) {
		return findByNamedQuery("Schedule.getByName", name);
	}

}
