/*
 * Builds ScheduleBO objects from stored Schedule records, choosing the subclass by record type.
 * Only TIME records become a TimeScheduleBO; any other type, or a missing record, yields null.
 */
package quararix.scheduletask.schedule;

import java.util.ArrayList;
import java.util.List;

import quararix.scheduletask.ScheduleType;
import quararix.scheduletask.repository.Schedule;
import quararix.scheduletask.repository.ScheduleTaskDAOFactory;

public class ScheduleFactory
{

    public static ScheduleBO load(String scheduleId)
    {
        Schedule schedule = ScheduleTaskDAOFactory.getScheduleDAO().load(scheduleId);
        
        return buildFromSchedule(schedule);
    }

    public static ScheduleBO buildFromSchedule(Schedule schedule)
    {
        ScheduleBO scheduleBO = null;
        
        if(schedule!=null && schedule.getType() == ScheduleType.TIME)
        {
            scheduleBO = new TimeScheduleBO(schedule);
        }
        return scheduleBO;
    }

    public static List<ScheduleBO> loadAll()
    {
        List<ScheduleBO> result = new ArrayList<ScheduleBO>();
        List<Schedule> schedules = ScheduleTaskDAOFactory.getScheduleDAO().searchAllNeedInitSchedule();
        for(Schedule schedule:schedules)
        {
            // Each record adds one entry, so a record of a type other than TIME adds a null to the
            // list.
            result.add(buildFromSchedule(schedule));
        }
        return result;
        
    }

}
