/*
 * Time-triggered schedule whose parameters are a time type, a start time and a cron string, stored
 * in the record's XML together with optional date-range settings. It can be built from a stored
 * record, which runs parseXml and then fills defaults and the derived hour, minute and retry
 * minutes. It can also be built as a new empty schedule, or from a JSON object that sets its
 * fields directly. toXml writes the same element layout that parseXml reads, so a save followed by
 * a load restores the values. The two range checks test either the current time or the stored
 * start time against the enabled date range.
 */
package quararix.scheduletask.schedule;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.quartz.SchedulerContext;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;
import quararix.scheduletask.ScheduleStatus;
import quararix.scheduletask.ScheduleType;
import quararix.scheduletask.repository.Schedule;
import quararix.util.JSONFields;
import quararix.util.XmlUtility;

@JSONFields(fields={"id","name","alias","desc","type","status","retrycount","creatuserauth","creatusername","username","userpwd",
		"timeType","cron","starthour","startminute","retryintervalminute", "runTimeInfo", "startTime","enableRange","rangeStart","rangeEnd"})
public class TimeScheduleBO extends ScheduleBO {
	// These three fields have no initializers, so values that parseXml stores during the super
	// constructor survive until init fills any that are still null.
	public TimeType timeType;
	public Date startTime;
	public String cronString;
	
	//以下属性只是为前台解析用
	private int starthour = 0,startminute = 0, retryintervalminute = 0;
	
	protected static final String PARAM_TIMETYPE_NAME = "timetype";
	protected static final String PARAM_STARTTIME_NAME = "starttime";
	protected static final String PARAM_CRON_NAME = "cronstring";
	
	// 从xml构造
	public TimeScheduleBO(Schedule s) {
		super(s);
		init();
		// The derived hour, minute and retry fields have initializers that reset them to 0 after
		// super(s) has run parseXml, so they are recalculated here.
		maketime();
	}
	
	//新建
	public TimeScheduleBO(String name, String alias, String desc) {
		super(name, alias, desc);
		init();
	}
	
	//从json构造
	public TimeScheduleBO(JSONObject jsonObj) {
		super(jsonObj);
		// Unlike the other constructors, this one never calls init. As a result, context stays
		// null, startTime stays null if its text fails to parse, and the range fields are not read
		// and keep false and "".
		setId(jsonObj.getString("id"));
	    setName(jsonObj.getString("name"));
	    setAlias(jsonObj.getString("alias"));
	    setDesc(jsonObj.getString("desc"));
	    schedule.setStatus(ScheduleStatus.valueOf(jsonObj.getString("status")));
	    setRetrycount(jsonObj.getInt("retrycount"));

	    StringBuilder taskids = new StringBuilder();
	    String key = "alltask";
	    if(jsonObj.has(key))
	    {
	        JSONArray tasks = jsonObj.getJSONArray(key);
	        for(int i = 0; i < tasks.length();i++)
	        {
	            // Rebuilds the comma-separated id string from each task object's id; if the key is
	            // absent, taskids is left unset.
	            if(i != 0)
	            {
	                taskids.append(",");
	            }
	            taskids.append(((JSONObject)tasks.get(i)).getString("id"));
	        }
	        schedule.setTaskids(taskids.toString());
	    }
	    setCreatuserauth(jsonObj.getBoolean("creatuserauth"));
	    setCreatusername(jsonObj.getString("creatusername"));
	    setUsername(jsonObj.getString("username"));
	    setUserpwd(jsonObj.getString("userpwd"));
	    
	    setTimeType(TimeType.valueOf(jsonObj.getString("timeType")));
	    setCron(jsonObj.getString("cron"));
	    
	    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	    try {
	    	// The start time text must match yyyy-MM-dd HH:mm:ss; a mismatch is printed and leaves
	    	// startTime unchanged.
	    	setStartTime(sdf.parse(jsonObj.getString("startTime")));
	    }catch (ParseException e) {
	    	e.printStackTrace();
		}
	    
	    // These front-end values are copied as given rather than derived from startTime.
	    starthour = jsonObj.getInt("starthour");
	    startminute = jsonObj.getInt("startminute");
	    retryintervalminute = jsonObj.getInt("retryintervalminute");
	    
	    JSONObject runTimeInfo = (JSONObject)jsonObj.get("runTimeInfo");
	    HashMap<String,String> runTimeInfoMap = new HashMap<String,String>();
	    try
	    {
	        // A missing runTimeInfo object or key ends the copy silently, and the map keeps
	        // whatever was put before it, possibly nothing.
	        runTimeInfoMap.put("lastInfo", runTimeInfo.getString("lastInfo"));
	        runTimeInfoMap.put("nextInfo", runTimeInfo.getString("nextInfo"));
	    }
	    catch (Exception e){}
	    setRunTimeInfo(runTimeInfoMap);
	}
	
	private void init() {
		// Fills defaults only where parseXml or a caller left nothing: a ONCE schedule starting
		// now with an empty cron string.
		if (timeType == null) {
			timeType = TimeType.ONCE;
		}
		if (startTime == null) {
			startTime = new Date();
		}
		if(cronString==null)
			cronString = "";
		if(context==null){
			// A Quartz SchedulerContext serves as the Map that makeContext fills.
			context = new SchedulerContext();
		}
	}
	
	private void maketime(){
		Calendar calendar = Calendar.getInstance();
		
		calendar.setTime(startTime);
		starthour = calendar.get(Calendar.HOUR_OF_DAY);
		startminute = calendar.get(Calendar.MINUTE);
		
		calendar.setTime(getRetryinterval());
		// Only the time-of-day part of the retry interval counts, read in the default time zone,
		// e.g. 01:30 gives 1*60+30 = 90 minutes.
		retryintervalminute = calendar.get(Calendar.HOUR_OF_DAY)*60 + calendar.get(Calendar.MINUTE);
	}
	
	public void setTimeType(TimeType timeType) {
		this.timeType = timeType;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}
	
	public void setCron(String cronString) {
		this.cronString = cronString;
	}

	public TimeType getTimeType() {
		return timeType;
	}

	public Date getStartTime() {
		return startTime;
	}
	
	public String getCron() {
		return cronString;
	}

	@Override
	protected void parseXml(Document xmldoc) {
		// Expects the root to be the document's first child, with a parameters element holding
		// timetype, starttime and cronstring; the range elements are optional.
		Element root = (Element)xmldoc.getFirstChild();
		Element paramsElem = (Element)root.getElementsByTagName(PARAMS_ELEMENT_NAME).item(0);
		Element timetypeElem = (Element)paramsElem.getElementsByTagName(PARAM_TIMETYPE_NAME).item(0);
		Element starttimeElem = (Element)paramsElem.getElementsByTagName(PARAM_STARTTIME_NAME).item(0);
		Element cronElem = (Element)paramsElem.getElementsByTagName(PARAM_CRON_NAME).item(0);
		
		Element rangeStartElem = (Element)root.getElementsByTagName(RANGE_START_ELEMENT_NAME).item(0);
		Element rangeEndElem = (Element)root.getElementsByTagName(RANGE_END_ELEMENT_NAME).item(0);
		Element enableRangeElem = (Element)root.getElementsByTagName(ENABLE_RANGE_ELEMENT_NAME).item(0);

		this.timeType = TimeType.valueOf(XmlUtility.getTextContent(timetypeElem));
		// starttime holds epoch milliseconds, as written by toXml.
		this.startTime = new Date(new Long(XmlUtility.getTextContent(starttimeElem)));
		
		this.cronString = XmlUtility.getTextContent(cronElem);
		
		if(enableRangeElem == null)
			this.enableRange = false;
		else
			this.enableRange = Boolean.valueOf(XmlUtility.getTextContent(enableRangeElem));
		
		// Missing range bounds become empty strings, which the range checks treat as unparsable.
		if(rangeStartElem == null)
			this.rangeStart = "";
		else
			this.rangeStart = XmlUtility.getTextContent(rangeStartElem);
		
		if(rangeEndElem == null)
			this.rangeEnd = "";
		else
			this.rangeEnd = XmlUtility.getTextContent(rangeEndElem);
	}

	@Override
	protected Document toXml() {
		Document doc = null;
		doc = XmlUtility.newDocument();
		//<schedule>
		Element root = doc.createElement(ROOT_ELEMENT_NAME);
		doc.appendChild(root);
		
        Element bodyElem = doc.createElement(BODY_ELEMENT_NAME);
		Element paramsElem = doc.createElement(PARAMS_ELEMENT_NAME);
        // The body element is written empty, and parameters is filled at the end of this method.
        root.appendChild(bodyElem);
        root.appendChild(paramsElem);
        
        //<enable-range>
        Element enableRangeElem = doc.createElement(ENABLE_RANGE_ELEMENT_NAME);
        root.appendChild(enableRangeElem);
        // Range settings sit directly under the root, which is where parseXml looks them up.
        enableRangeElem.appendChild(doc.createTextNode(Boolean.toString(this.enableRange)));
        
        //<range-start>
        Element rangeStartElem = doc.createElement(RANGE_START_ELEMENT_NAME);
        root.appendChild(rangeStartElem);
        rangeStartElem.appendChild(doc.createTextNode(this.rangeStart));
        //</range-start>
        
        //<range-end>
        Element rangeEndElem = doc.createElement(RANGE_END_ELEMENT_NAME);
        root.appendChild(rangeEndElem);
        rangeEndElem.appendChild(doc.createTextNode(this.rangeEnd));
        //</range-end>

        //<parameters>
        
        //<timetype>
        Element timetypeElem = doc.createElement(PARAM_TIMETYPE_NAME);
        timetypeElem.appendChild(doc.createTextNode(timeType.toString()));
        //</timetype>
        
        //<starttime>
        Element starttimeElem = doc.createElement(PARAM_STARTTIME_NAME);
        // Written as milliseconds since the epoch, e.g. a Date of 1000 ms writes "1000", which
        // parseXml turns back into the same Date.
        starttimeElem.appendChild(doc.createTextNode(
        		new Long(startTime.getTime()).toString()
        		));
        //</starttime>
        
        //<cronstring>
        Element cronElem = doc.createElement(PARAM_CRON_NAME);
        cronElem.appendChild(doc.createTextNode(cronString));
        //</cronstring>
        
        paramsElem.appendChild(timetypeElem);
        paramsElem.appendChild(starttimeElem);
        paramsElem.appendChild(cronElem);
		//</parameters>
		return doc;
	}
	
	@Override
	public ScheduleType getType() {
		return ScheduleType.TIME;
	}

	public int getStarthour() {
		return starthour;
	}

	public int getStartminute() {
		return startminute;
	}

	public int getRetryintervalminute() {
		return retryintervalminute;
	}

	public void setEnableRange(boolean enableRange)
	{
		this.enableRange = enableRange;
	}
	
	/**
	 * 检查startTime是否在有效的范围内
	 */
	public boolean isInValidStartTimeRange()
	{
		// Works like isInValidRange, but tests the stored startTime instead of the current time.
		if(!isEnableRange())
			return true;
		
		try
		{
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
			
	        Date start = df.parse(rangeStart);
	        Date end = df.parse(rangeEnd);
	        Calendar  cal = Calendar.getInstance();    
	        cal.setTime(end);    
	        cal.add( Calendar.DAY_OF_MONTH, 1);  
	        // The end bound is moved to midnight after the end day, so start times anywhere on
	        // that day pass; both bounds are exclusive.
	        end = cal.getTime();
	        
	        
		    return start.before(startTime) && startTime.before(end);
		}
		catch(ParseException e)
		{
		    e.printStackTrace();
			// Unparsable or empty bounds mark the start time as invalid.
			return false;
		}
	}

}
