/*
 * Dispatches schedule commands to in-process runners, kept in a map keyed by ScheduleType name and
 * filled on first use. Only the TIME type gets a runner (a TimeScheduleRunner); other types get
 * null and are skipped. init loads every stored schedule, activates each through its runner, then
 * commits through ScheduleTaskModule. The public command methods all go through handleSchedule,
 * which commits after each command except run-now. destroy shuts the runners down, empties the map
 * and clears the singleton.
 */
package quararix.scheduletask.runneragent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import quararix.scheduletask.IRunnerAgent;
import quararix.scheduletask.ISchedule;
import quararix.scheduletask.IScheduleRunner;
import quararix.scheduletask.ScheduleTaskModule;
import quararix.scheduletask.ScheduleType;
import quararix.scheduletask.repository.Schedule;
import quararix.scheduletask.repository.ScheduleTaskDAOFactory;
import quararix.scheduletask.runner.TimeScheduleRunner;
import quararix.scheduletask.schedule.ScheduleBO;
import quararix.scheduletask.schedule.ScheduleFactory;

/**
 * 本地的调度处理代理类
 */
public class LocalRunnerAgent implements IRunnerAgent{
	
	private static LocalRunnerAgent _instance = null;
	/**
	 * Filled only by getRunner and emptied only by destroy.
	 */
	private Map<String,IScheduleRunner> runnerMap = new HashMap<String,IScheduleRunner>();
	
	private LocalRunnerAgent(){		
	}
	
	public synchronized static LocalRunnerAgent getInstance(){
		if(_instance == null)
			_instance = new LocalRunnerAgent();
		return _instance;
	}

	@Override
	public void init() {
		List<ScheduleBO> schedules = ScheduleFactory.loadAll();		
		for(ScheduleBO schedule : schedules){
			// Schedules whose type has no runner are left inactive here.
			IScheduleRunner runner = getRunner(schedule.getType());
			if(runner != null)
				runner.handleActivate(schedule);
		}
		ScheduleTaskModule.getInstance().doCommit();
	}	

	@Override
	public void destroy() {
		Collection<IScheduleRunner> runners = runnerMap.values();		
		for(IScheduleRunner runner : runners){
			runner.shutdown();
			runner = null;
		}
		runnerMap.clear();
		// Clearing the singleton makes the next getInstance build a new agent with an empty runner
		// map.
		_instance = null;
		
	}

	/**
	 * Example: TIME gives key "TIME", and the runner cached there is returned or created and
	 * stored; any other type returns null, which each caller treats as nothing to do.
	 */
	public IScheduleRunner getRunner(ScheduleType type) {
		String key = type.name();
		if(type == ScheduleType.TIME){			
			TimeScheduleRunner tsr = null;
			if(runnerMap.containsKey(key))
				tsr = (TimeScheduleRunner)runnerMap.get(key);
			if(tsr == null){
				tsr = new TimeScheduleRunner();
			 	runnerMap.put(key, tsr);
			}
			return tsr;
		}
		return null;
	}
	
	public void removeRunner(ScheduleType type){
		String key = type.name();
		if(type == ScheduleType.TIME && runnerMap.containsKey(key))
			runnerMap.remove(key);
	}
	
	private void handleSchedule(ISchedule schedule,String cmd){
		IScheduleRunner runner = getRunner(schedule.getType());
		if(runner != null){
			if("ACTIVATE".equals(cmd)){
				runner.handleActivate(schedule);
			}
			else if("DEACTIVATE".equals(cmd)){
				runner.handleDeactivate(schedule);
			}
			else if("REACTIVATE".equals(cmd)){
				runner.handleReactivate(schedule);
			}
			else if("RUNNOW".equals(cmd)){
				runner.handleRunNow(schedule);
				// Run-now returns here, so no commit follows it.
				return;
			}
		}
		// Also reached when no runner exists or the command matches none of the four names.
		ScheduleTaskModule.getInstance().doCommit();
	}

	@Override
	public void activateSchedule(ISchedule schedule) {	
		handleSchedule(schedule,"ACTIVATE");
	}

	@Override
	public void deactivateSchedule(ISchedule schedule) {
		handleSchedule(schedule,"DEACTIVATE");
	}

	@Override
	public void reactivateSchedule(ISchedule schedule) {
		handleSchedule(schedule,"REACTIVATE");
	}

	@Override
	public void runNow(ISchedule schedule) {		
		handleSchedule(schedule,"RUNNOW");		
	}
	
	@Override
	public List<ISchedule> getScheduleList(){
		List<ISchedule> result = new ArrayList<ISchedule>();
		List<Schedule> schedules =  ScheduleTaskDAOFactory.getScheduleDAO().findAllOrderByStatus();
		for(Schedule schedule : schedules){			
			ScheduleBO scheduleBO = ScheduleFactory.buildFromSchedule(schedule);
			// Each built schedule is passed to its runner's setInfo before being returned;
			// schedules with no runner are still added to the result.
			IScheduleRunner runner = getRunner(scheduleBO.getType());
			if(runner != null)
				runner.setInfo(scheduleBO);
			result.add(scheduleBO);
		}
		ScheduleTaskModule.getInstance().doCommit();
		return result;
	}
	
}
