/*
 * Wraps a stored Schedule record as a business object that carries its task list, run context and
 * date range. Subclasses supply parseXml and toXml, which read and write the record's defineXml.
 * The record constructor parses that XML, the name constructor creates a new deactivated record
 * with a generated id, and the JSON constructor leaves the filling to the subclass. Task ids live
 * on the record as one comma-separated string, which loadAllTask turns into TaskBO objects and
 * updateTaskIds writes back. Saving goes through getRelativeSchedule, which loads tasks if needed,
 * serializes toXml and refreshes the id string before the DAO stores the record.
 */
package quararix.scheduletask.schedule;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;

import quararix.net.sf.json.JSONObject;
import quararix.repository.IResource;
import quararix.scheduletask.ISchedule;
import quararix.scheduletask.ITask;
import quararix.scheduletask.ScheduleStatus;
import quararix.scheduletask.ScheduleTaskModule;
import quararix.scheduletask.repository.Schedule;
import quararix.scheduletask.repository.ScheduleTaskDAOFactory;
import quararix.scheduletask.task.TaskBO;
import quararix.scheduletask.task.TaskFactory;
import quararix.util.StringUtil;
import quararix.util.UUIDGenerator;
import quararix.util.XmlUtility;

public abstract class ScheduleBO  implements ISchedule,IResource
{

	protected Schedule schedule = null;
	/**
	 * Loaded tasks, in the order of the id string; loadAllTask fills this list and setAlltask
	 * replaces it.
	 */
	protected List<TaskBO> alltask = new ArrayList<TaskBO>();
	protected Map context;
	private Map runTimeInfo;

	protected static final String ROOT_ELEMENT_NAME = "schedule";
	protected static final String BODY_ELEMENT_NAME = "body";
    protected static final String PARAMS_ELEMENT_NAME = "parameters";

    protected static final String RANGE_START_ELEMENT_NAME = "range-start";
    protected static final String RANGE_END_ELEMENT_NAME = "range-end";
    protected static final String ENABLE_RANGE_ELEMENT_NAME="enable-range";
    
	/**
	 * Set once the id string has been turned into tasks, so getRelativeSchedule loads them at most
	 * once before serializing.
	 */
	private boolean tasksInited = false;
	protected boolean enableRange;
	
	/**
	 * Range bounds are yyyy-MM-dd text and are empty by default, so the range checks return false
	 * if the range is enabled without bounds.
	 */
	protected String rangeStart = "";
	protected String rangeEnd = "";
	
	public String getRangeStart() {
		return rangeStart;
	}

	public void setRangeStart(String rangeStart) {
		this.rangeStart = rangeStart;
	}

	public String getRangeEnd() {
		return rangeEnd;
	}

	public void setRangeEnd(String rangeEnd) {
		this.rangeEnd = rangeEnd;
	}
	
	/**
	 * 由数据库对象构造,多用于加载
	 * @param schedule
	 */
	public ScheduleBO(Schedule schedule)
	{
	    this.schedule = schedule;
		Document doc = XmlUtility.parse(schedule.getDefineXml());
		// parseXml runs inside this constructor, before subclass field initializers. Values it
		// stores in subclass fields that have no initializer survive, while fields that have
		// initializers are reset afterwards.
		parseXml(doc);
		
	}
	
	/**
	 * 在内存中新建定时作业对象，主要用于界面上要新建一个定时作业,或者其它地方想要创建一个定时作业
	 * @param name  名称
	 * @param alias 别名
	 * @param desc  描述
	 */
	public ScheduleBO(String name, String alias,String desc)
	{
	    schedule = new Schedule();
	    setId(UUIDGenerator.generate());
        setName(name);
        setAlias(alias);
        setDesc(desc);
        // The type comes from the subclass override, which runs before any subclass field is
        // initialized.
        schedule.setStatus(ScheduleStatus.DEACTIVE);
        schedule.setType(getType());
	}

	/**
	 * 由json对象构造,多用于更新
	 * @param jsonObj
	 */
    public ScheduleBO(JSONObject jsonObj)
    {
    	schedule = new Schedule();
    	// Only the type is set here; the subclass constructor copies every other field from the
    	// JSON.
    	schedule.setType(getType());
    }

	protected abstract void parseXml(Document xmldoc);
	
	protected abstract Document toXml();
	
	public Schedule getRelativeSchedule()
	{
	    if(!tasksInited)
	    	loadAllTask(schedule.getTaskids());
		schedule.setDefineXml(XmlUtility.save(toXml()));
		updateTaskIds();
		return schedule;
	}

	private void updateTaskIds() {
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < alltask.size() ; i ++)
		{
			if(i != 0)
				sb.append(",");
			// Joins task ids in list order, e.g. tasks with ids a and b give "a,b", and an empty
			// list gives "".
			sb.append(alltask.get(i).getRelativeTask().getId());
		}
		schedule.setTaskids(sb.toString());
	}

	public String saveDBAndFlush()
	{
		ScheduleTaskDAOFactory.getScheduleDAO().save(getRelativeSchedule());
		return schedule.getId();
	}
	
	@Override
	public void setStatus(ScheduleStatus newStatus)
	{
		schedule.setStatus(newStatus);
		// Each status change is saved at once by storing the whole record.
		saveDBAndFlush();
	}
	
	public void setDesc(String desc) {
		schedule.setDesc(desc);
	}

	public void setAlias(String alias) {
		schedule.setAlias(alias);
	}

	public void setName(String name) {
		schedule.setName(name);
	}

	public void setId(String id) {
		schedule.setId(id);
	}
	
	@Override
	public String getId()
	{
		return schedule.getId();
	}

	/**
	 * 将ID列表转换为任务列表，并更新taskids
	 * @param taskids
	 */
	private void loadAllTask(String taskids)
	{
		// Clears the list first, so repeated calls rebuild it rather than append to it.
		alltask.clear();
		if (null != taskids)
        {
            
            String[] idlist = taskids.split(",");
            
            for (int i = 0; i < idlist.length; i++)
            {
            	String id = idlist[i];
                // Empty pieces, such as those from "a,,b" or from a trailing comma, are skipped.
                if (!StringUtil.isNullOrEmpty(id))
                {
                	TaskBO temptask = null;
                	try {
						temptask = TaskFactory.load(id);
					} catch (Exception e) {
						// A task that fails to load is printed and left out of the list.
						e.printStackTrace();
					}finally{
						if(temptask!=null)
							alltask.add(temptask);
					}
                }
            }
            // Rewrites the stored id string from the tasks that actually loaded, so empty ids and
            // ids that failed to load are dropped, e.g. "a,,x" with x failing becomes "a".
            updateTaskIds();
        }
		// Set even when taskids is null; in that case the list stays empty and the record's id
		// string is left untouched.
		if(!tasksInited)
			tasksInited = true;
	}

	@Override
	public ScheduleStatus getStatus()
	{
		return schedule.getStatus();
	}

	

	//获取执行的子任务
	@Override
	public List<ITask> getAlltask()
	{
	    // Reloads from the stored ids on every call and returns a new list, so callers can't
	    // change alltask through it.
	    loadAllTask(schedule.getTaskids());
	    List<ITask> result = new ArrayList<ITask>();
	    result.addAll(alltask);
	    return result;
	}

	@Override
	public ITask getTask()
	{
	    //尝试读取第一个Task
        return getAlltask().get(0);
	    
	}

	@Override
	public String getScheduleName()
	{
		// The alias wins when it is non-empty; otherwise the name is used.
		if(StringUtil.isNullOrEmpty(schedule.getAlias()))
		{
			return schedule.getName();
		}
		return schedule.getAlias();
	}
	
	public String getTaskids() {
		return schedule.getTaskids();
	}

	public void setTaskids(String ids) {
		loadAllTask(ids);
	}
	
    public void setAlltask(List<TaskBO> alltask) {
		// Replaces the list reference without setting tasksInited. If tasks were never loaded, a
		// later getRelativeSchedule reloads them from the ids written here.
		this.alltask = alltask;
		updateTaskIds();
	}

	public String getUsername() {
		return schedule.getUsername();
	}

	public void setUsername(String username) {
		schedule.setUsername(username);
	}

	public String getUserpwd() {
		return schedule.getUserpwd();
	}

	public void setUserpwd(String userpwd) {
		schedule.setUserpwd(userpwd);
	}

	public int getRetrycount() {
		return schedule.getRetrycount();
	}

	public void setRetrycount(int retrycount) {
		schedule.setRetrycount(retrycount);
	}

	public Date getRetryinterval() {
		return schedule.getRetryinterval();
	}

	public void setRetryinterval(Date retryinterval) {
		schedule.setRetryinterval(retryinterval);
	}

	public boolean isCreatuserauth() {
		// Stored as "1" or "0", and only "1" reads as true.
		return schedule.getCreatuserauth().equals("1");
	}

	public void setCreatuserauth(boolean creatuserauth) {
		if(creatuserauth)
		    schedule.setCreatuserauth("1");
		else
		    schedule.setCreatuserauth("0");
	}

	public String getCreatusername() {
		return schedule.getCreatusername();
	}

	public void setCreatusername(String creatusername) {
		schedule.setCreatusername(creatusername);
	}
	
	@Override
	public Map getContext()
	{
		return this.context;
	}

	@Override
	public void setContext(Map context)
	{
		this.context = context;
	}
	
	public void makeContext(){
		// Fills the shared context with the run-as user, the creator, module-wide settings and the
		// schedule name. The context must already be non-null, either through setContext or
		// through a subclass.
		context.put("userName", getUsername());
	    context.put("userPwd",getUserpwd());
	    context.put("creatUserName",getCreatusername());
	    context.put("creatUserAuth",isCreatuserauth());
	    context.put("scheduleAdminPassword", ScheduleTaskModule.getInstance().getScheduleAdminPassword());
		context.put("server", ScheduleTaskModule.getInstance().getBiofficeUrl()); 
		context.put("scheduleName", getName());
	}

	@Override
	public String getAlias() {
		return schedule.getAlias();
	}
	
	@Override
	public String getDesc() {
		return schedule.getDesc();
	}
	
	@Override
	public String getName() {
		return schedule.getName();
	}
	
	@Override
	public Map getRunTimeInfo() {
		return runTimeInfo;
	}
	
	@Override
	public void setRunTimeInfo(Map info) {
		runTimeInfo = info;
	}

	public boolean isInValidRange()
	{
		// With the range disabled, any time counts as valid.
		if(!isEnableRange())
			return true;
		
		try
		{
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
			 Date current = Calendar.getInstance().getTime();
	
	        Date start = df.parse(rangeStart);
	        Date end = df.parse(rangeEnd);
	        Calendar  cal = Calendar.getInstance();    
	        cal.setTime(end);    
	        cal.add( Calendar.DAY_OF_MONTH, 1);  
	        // The end bound parses to midnight at the start of its day, so adding one day makes
	        // the whole end day count. For example, a check at 23:59 on the end day passes, while
	        // one at 00:00 the next day fails.
	        end = cal.getTime();
	        
	        // Both bounds are exclusive, so exactly midnight on the start day falls outside the
	        // range.
	        return start.before(current) && current.before(end);
		}
		catch(ParseException e)
		{
		    e.printStackTrace();
			// An unparsable bound, including an empty string, makes the schedule count as out of
			// range.
			return false;
		}
	}

	public boolean isEnableRange()
	{
		return enableRange;
	}
}
