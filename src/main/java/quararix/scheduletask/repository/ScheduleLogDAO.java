/*
 * Queries and deletes ScheduleLog rows. Every list method caps its result at 1000 rows, except
 * getLastRunInfo, which asks for one. Select methods go through the overridden
 * findByNamedQueryLimit, which takes its query text from getSqlByName instead of the annotations
 * on ScheduleLog. The delete methods use the inherited executeNamedQuery with the annotated named
 * queries. The two methods that filter on type treat the localized "${All}" text as "no type
 * filter". They look up the current request's user locale, so they depend on ScheduleTaskModule
 * having a request available.
 */
package quararix.scheduletask.repository;

import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.hibernate.Query;

import quararix.repository.AbstractDAO;
import quararix.scheduletask.ScheduleTaskModule;
import quararix.scheduletask.ScheduleType;
import quararix.util.CommonUtil;
import quararix.util.StringUtil;

/**
 * ScheduleLog DataAccessObject
 * 
 */
public class ScheduleLogDAO extends AbstractDAO<ScheduleLog, String> {
	protected ScheduleLogDAO() {
		super(ScheduleTaskModule.getInstance().getDaoModule());
	}

	public List<ScheduleLog> getByPeriod(Date start, Date end) {
		// The first 1000 rows with time in the inclusive window; this query has no order by, so
		// which rows fall within the cap is not fixed.
		return findByNamedQueryLimit("ScheduleLog.getByPeriod", 1000, start, end);
	}

	public List<ScheduleLog> getByType(String type, Date start, Date end) {
		return findByNamedQueryLimit("ScheduleLog.getByType", 1000, type, start, end);
	}

	public List<ScheduleLog> getByUserName(String userName, Date start, Date end) {
		return findByNamedQueryLimit("ScheduleLog.getByUserName", 1000, userName, start, end);
	}

	public List<ScheduleLog> getByUserNameType(String userName, String type, Date start, Date end) {
		return findByNamedQueryLimit("ScheduleLog.getByUserNameType", 1000, userName, type, start, end);
	}

	public List<ScheduleLog> getByScheduleType(
			ScheduleType scheduletype, Date start, Date end) {
		// Sorted newest first, so the 1000-row cap keeps the most recent entries.
		return findByNamedQueryLimit("ScheduleLog.getByScheduleType", 1000, scheduletype, start, end);
	}
	
	public List<ScheduleLog> getByTypeScheduleType(
			String type, ScheduleType scheduletype, 
			Date start, Date end) {
		// The locale comes from the current request, so a type posted in one language only counts
		// as "all" when it matches that user's localized "${All}".
		Locale locale=CommonUtil.getInstance().getUserLocale(ScheduleTaskModule.getInstance().getStateModule().getRequest());
		// A null type never equals the localized text, so it takes the filtered query and binds
		// null for the type.
		if(StringUtil.replaceLanguage("${All}", locale).equals(type))
		return findByNamedQueryLimit("ScheduleLog.getByScheduleType", 1000, scheduletype, start, end);
		
		return findByNamedQueryLimit("ScheduleLog.getByTypeScheduleType", 1000, 
				type, scheduletype, start, end);
	}
	
	/**
	 * The query sorts by time descending and is capped at one row, so the result is the latest run
	 * or retry entry. No match returns null.
	 */
	public ScheduleLog getLastRunInfo(String Id) {
		ScheduleLog result = null;
		List<ScheduleLog> infos = findByNamedQueryLimit("ScheduleLog.getLastInfo", 1,
				Id,StringUtil.getLanguageValue("Implementationofthe"),StringUtil.getLanguageValue("Retry"));
		if (infos.size() != 0) {
			result = infos.get(0);
		}
		return result;
	}
	
	public int clear(){
		// Removes every log row, with no time bound.
		return executeNamedQuery("ScheduleLog.clear");
	}
	
	public int deleteBefore(Date date){
		// Deletes rows whose time is at or before the date.
		return executeNamedQuery("ScheduleLog.deleteBefore", date);
	}

	public int delete(Date start, Date end) {
		return executeNamedQuery("ScheduleLog.delete",start,end);
	}
	
	public List<ScheduleLog> getByTypeScheduleTypeScheduleName(
			String type, ScheduleType scheduletype, 
			Date start, Date end,String scheduleName) {
		Locale locale=CommonUtil.getInstance().getUserLocale(ScheduleTaskModule.getInstance().getStateModule().getRequest());
		if(StringUtil.replaceLanguage("${All}", locale).equals(type))
		return findByNamedQueryLimit("ScheduleLog.getByScheduleTypeScheduleName", 1000, 
				scheduletype, start, end,"%"+scheduleName+"%");
		
		return findByNamedQueryLimit("ScheduleLog.getByTypeScheduleTypeScheduleName", 1000, 
				type, scheduletype, start, end,"%"+scheduleName+"%");
	}
	
	@Override
	protected List<ScheduleLog> findByNamedQueryLimit(String queryName, int max, Object ...values){
		// The SQL comes from getSqlByName and not from the annotated named queries, so the
		// queryName must be one of the names listed there.
		Query query = (Query)daoModule.createQuery(getSqlByName(queryName));
		query.setMaxResults(max);
		// Parameters are bound by index from zero in the order given, so each caller's argument
		// order must follow the placeholders. getByType binds type to 0, start to 1 and end to 2.
		for (int i = 0; i < values.length; i++) {
			query.setParameter(i, values[i]);
		}
		return query.list();
	}
	
	/**
	 * Repeats the text of the annotated select queries. A new select used through
	 * findByNamedQueryLimit must be added here as well, since an annotation alone is not read.
	 */
	private String getSqlByName(String queryName){
		if("ScheduleLog.getByPeriod".equals(queryName)){
			return "from ScheduleLog l where l.time >= ? and l.time <= ?";
		}else if("ScheduleLog.getByType".equals(queryName)){
			return "from ScheduleLog l where l.type = ? and l.time >= ? and l.time <= ?";
		}else if("ScheduleLog.getByUserName".equals(queryName)){
			return "from ScheduleLog l where l.userName = ? and l.time >= ? and l.time <= ?";
		}else if("ScheduleLog.getByUserNameType".equals(queryName)){
			return "from ScheduleLog l where l.userName = ? and l.type = ? and l.time >= ? and l.time <= ?";
		}else if("ScheduleLog.getLastInfo".equals(queryName)){
			return "from ScheduleLog l where l.scheduleId = ? and (l.type = ? or l.type = ?) order by l.time desc";
		}else if("ScheduleLog.getByScheduleType".equals(queryName)){
			return "from ScheduleLog l where  l.scheduleType = ? and l.time >= ? and l.time <= ? order by l.time desc";
		}else if("ScheduleLog.getByTypeScheduleType".equals(queryName)){
			return "from ScheduleLog l where l.type = ? and l.scheduleType = ? and l.time >= ? and l.time <= ? order by l.time desc";
		}else if("ScheduleLog.getByScheduleTypeScheduleName".equals(queryName)){
			return "from ScheduleLog l where  l.scheduleType = ? and l.time >= ? and l.time <= ? and l.scheduleName like ? order by l.time desc";
		}else if("ScheduleLog.getByTypeScheduleTypeScheduleName".equals(queryName)){
			return "from ScheduleLog l where l.type = ? and l.scheduleType = ? and l.time >= ? and l.time <= ? and l.scheduleName like ? order by l.time desc";
		}
		return "";
	}

}
