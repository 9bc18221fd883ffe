/*
 * Wraps a stored Task record as an executable scheduled job whose behaviour is defined by an XML
 * document and run as Rhino JavaScript. Subclasses supply the XML parsing and serialization, the
 * script text and the handling of input and output parameters; this class picks the script format
 * and the execution path from the version string, then saves or runs. A run puts the shared
 * context map, an optional opened connector and helper functions into a fresh script scope. After
 * the script runs, the context is read back for output handling. The context must be set before
 * execute or call is used.
 */
package quararix.scheduletask.task;

import java.lang.reflect.InvocationTargetException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.ImporterTopLevel;
import org.mozilla.javascript.NativeJavaClass;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import quararix.CommonConfiguration;
import quararix.QuararixException;
import quararix.debug.Tools;
import quararix.net.sf.json.JSONObject;
import quararix.repository.IResource;
import quararix.scheduletask.ITask;
import quararix.scheduletask.ScheduleTaskErrorCode;
import quararix.scheduletask.ScheduleTaskModule;
import quararix.scheduletask.helper.ConnectorHelper;
import quararix.scheduletask.repository.ScheduleTaskDAOFactory;
import quararix.scheduletask.repository.Task;
import quararix.scheduletask.repository.TaskLog;
import quararix.scheduletask.routine.impl.RoutineRegistry;
import quararix.sdk.ClientConnector;
import quararix.util.CommonErrorCode;
import quararix.util.StringUtil;
import quararix.util.UUIDGenerator;
import quararix.util.XmlUtility;

/**
 * 任务基类
 */
public abstract class TaskBO implements ITask, IResource, Callable<Object>{
	/**
	 * Shared static logger; it is also handed to v2 scripts as the variable logger.
	 */
	protected static Log _log = LogFactory.getLog(TaskBO.class);	
	protected Task task;
	/**
	 * Key-value state shared with the script: execute stores taskName in it, exposes it as the
	 * script variable context, and replaces it afterwards with the map read back from the scope.
	 */
	protected Map context;
	/**
	 * Display data for the task; loadLastRunInfo fills the key lastInfo and creates the map when
	 * it is null.
	 */
	protected Map runTimeInfo;

	/**
	 * Script body used only by the v1 format, where getCurrentScript_v1 prefixes it with imports.
	 */
	protected String templateString = "";
	
	protected final static String ROOT_ELEMENT_NAME = "task";
	protected final static String SCRIPT_ELEMENT_NAME = "script";
	protected final static String PARAMS_ELEMENT_NAME = "parameters";
	protected final static String INPUT_PARAMS_NAME = "inputs";
	protected final static String OUTPUT_PARAMS_NAME = "outputs";
	protected final static String ATTRIBUTE_CLASS = "classname";
	/**
	 * Format selector: exactly "2.0" chooses generated scripts and execute_v2; any other value,
	 * such as "1.0" or "1.5", takes the v1 path.
	 */
	private final String version;
	
	/**
	 * Rebuilds a stored task; a missing version attribute means the older "1.0" format, and the
	 * version is set before parseXml so both paths read the same document.
	 */
	public TaskBO(Task task)
	{
		this.task = task;
		String xml = task.getDefineXml();
		Document doc = XmlUtility.parse(xml);
		Element elemTask = doc.getDocumentElement();
		if (elemTask.hasAttribute("version"))
    		this.version = elemTask.getAttribute("version");
		else
			this.version = "1.0";
		parseXml(doc);
	}
	
	/**
	 * Creates a new task in the v2 format; the Task object is built first because every setter
	 * below writes through to it, and the id is a freshly generated UUID.
	 */
	public TaskBO(String name, String alias, String desc)
	{
		task = new Task();
		setId(UUIDGenerator.generate());
		setName(name);
		setAlias(alias);
		setDesc(desc);
		task.setType(getType());
		templateString = makeTemplateScript();
		this.version = "2.0";
	}
	
	protected abstract void parseXml(Document doc);
	
	protected abstract Document toXml(String version);
	
	protected abstract String makeTemplateScript();
	
	protected abstract String generateScript();

	// A setting is data: the script gets the JSON text of the object it holds, never its own text.
	protected static String scriptSetting(String setting) {
		// A null or empty setting becomes "{}", so the script always gets a JSON object text, for
		// example "{}" rather than an empty string.
		return new JSONObject(StringUtil.isNullOrEmpty(setting) ? "{}" : setting).toString();
	}
	
	protected abstract void handleInputParams();
	
	protected abstract void handleOutputParams();
	
	/**
	 * Serializes the current definition into the record before saving and returns the id, which
	 * the caller can use with TaskFactory.load later.
	 */
	public String saveDBAndFlush()
	{
		ScheduleTaskDAOFactory.getTaskDAO().save(getRelativeTask());
		return getId();
	}
	
	public Task getRelativeTask()
	{
		// The XML is written in the version the task was loaded with, so a v1 task stays v1 when
		// saved.
		task.setDefineXml(XmlUtility.save(toXml(version)));
		return task;
	}
	
	public String getCurrentScript(){
		if (version.equals("2.0"))
			return getCurrentScript_v2();
		else
			return getCurrentScript_v1();
	}
	
	public String getCurrentScript_v1()
	{
		// Prepends the imports the v1 template expects (System and the sdk, component and helper
		// packages) so template code can use those classes unqualified.
		StringBuffer buffer = new StringBuffer();
		//导入类脚本
		buffer.append("importClass(java.lang.System);\n");
		buffer.append("\n");
		buffer.append("importPackage(Packages.quararix.sdk);\n");
		buffer.append("importPackage(Packages.quararix.scheduletask.component);\n");
		buffer.append("importPackage(Packages.quararix.scheduletask.helper);\n");
		buffer.append("\n");		
		buffer.append(templateString);
		return buffer.toString();
	}
	
	public String getCurrentScript_v2()
	{
		return generateScript();
	}
	
	public void setDesc(String desc) {
		this.task.setDesc(desc);
	}

	public void setAlias(String alias) {
		this.task.setAlias(alias);

	}

	public void setName(String name) {
		this.task.setName(name);
	}

	public void setId(String id) {
		this.task.setId(id);
	}

	public String getDesc() {
		return this.task.getDesc();
	}

	public String getAlias() {
		return this.task.getAlias();
	}

	public String getName() {
		return this.task.getName();
	}

	public String getId() {
		return this.task.getId();
	}

	/**
	 * The alias is preferred for display; a null or empty alias falls back to the name.
	 */
	public String getTaskName() {
		if(StringUtil.isNullOrEmpty(task.getAlias()))
		{
			return task.getName();
		}
		return task.getAlias();
	}

	public Map getContext() {
		return this.context;
	}

	public void setContext(Map context) {
		this.context = context;
	}

	public Map getRunTimeInfo() {
		return this.runTimeInfo;
	}

	public void setRunTimeInfo(Map info) {
		this.runTimeInfo = info;
	}
	
	/**
	 * Formats the latest log entry for this task under the given schedule as start time, duration
	 * and detail; with no log entry the map is left without lastInfo.
	 */
	public void loadLastRunInfo(String scheduleId)
	{
		if (this.runTimeInfo == null)
			this.runTimeInfo = new HashMap();		
		TaskLog tlog = ScheduleTaskDAOFactory.getTaskLogDAO().getLastRunInfo(this.getId(), scheduleId);	
		if(tlog != null)
		{
			SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd HH:mm");
	        Locale locale = CommonConfiguration.getInstance().getLocale();
	        String lastRunInfo = StringUtil.replaceLanguage(" ${Starttime}${Colon}", locale)
	        	+formatter.format(tlog.getBeginTime())
	        	+StringUtil.replaceLanguage(" ${Comma}${Schedule_Duration}${Colon}", locale)
	        	+(tlog.getEndTime().getTime()-tlog.getBeginTime().getTime())/1000.0
	        	+StringUtil.replaceLanguage(" ${Seconds}${Period}", locale)
	        	+(tlog.getDetail() == null? "":tlog.getDetail());
	        runTimeInfo.put("lastInfo", lastRunInfo);
		}	
	}
	
	/**
	 * Lets the task be submitted to an executor as a Callable; the result is the script's return
	 * value.
	 */
	public Object call()
	{
		return this.execute();
	}
	
	public Object execute() {
		if (version.equals("2.0"))
			return execute_v2();
		else
			return execute_v1();
	}
	
	/**
	 * Runs the v2 generated script: input parameters are applied to the context, then a Rhino
	 * scope is built with context, connector, logger, taskName, findRoutineClass and execute, the
	 * script is evaluated, and output parameters are handled from the context read back.
	 */
	private Object execute_v2() {
		String lib = "";
		lib += "var JavaBean = function(interf, object) {"; 
		lib += "  var object2 = {};"; 
		lib += "  for (var prop in object) {"; 
		lib += "    with({value:object[prop]}) {"; 
		lib += "      object2['get'+prop.charAt(0).toUpperCase()+prop.substring(1)] = function() { return value; };"; 
		lib += "    }";
		lib += "  }";
		lib += "  return new interf(object2);"; 
		lib += "};"; 
		
		lib += "var execute = function(cmd, input) {"; 
		lib += "  var routineClass = eval(\"Packages.\"+findRoutineClass(cmd));"; 
		lib += "  var inputClass = routineClass.Input;"; 
		lib += "  return new routineClass().execute(new JavaBean(inputClass, input));"; 
		lib += "};";
		
        String execScript = generateScript();
        String taskAlias = getAlias();
    	Locale locale = CommonConfiguration.getInstance().getLocale();
        // Logs the full generated script at debug level before anything runs, which helps when
        // locating script errors by line.
        _log.debug(StringUtil.replaceLanguage("${Schedule_Prepare_To_Execute_Task}", locale)+taskAlias
        		+StringUtil.replaceLanguage("${Schedule_Task_Script_Start}", locale)+execScript+StringUtil.replaceLanguage("${Schedule_Task_Script_End}", locale));
        //系统变量，保存当前的任务名称
        context.put("taskName", getName());
        //初始化输入参数
        handleInputParams();

        Object result = null;
        ClientConnector connector = null;

        // The Rhino context is bound to the current thread and must be released by the
        // Context.exit in the finally block, even when the script fails.
        Context cx = ContextFactory.getGlobal().enterContext();//get current
        try {
            //根据脚本将ClientConnector放入JS对象中
            try {
            	// A connector is opened only when the script contains connector as a whole word;
            	// connector.query matches, myconnector does not, and the word inside a script
            	// comment also matches.
            	if (Pattern.compile("\\bconnector\\b", Pattern.MULTILINE).matcher(execScript).find()) {
            		connector = ConnectorHelper.getOpenedConnectorByContext(context);
            	}
			} catch (Exception e) {
				throw new QuararixException(ScheduleTaskErrorCode.CONNECT_ERROR, e);
			}
			try {
				// The module's class loader is set so script code can resolve classes that the
				// module's loader can reach.
				ClassLoader loader = ScheduleTaskModule.getInstance().getClassLoader();
				cx.setApplicationClassLoader(loader);
			} catch (Exception e) {
				throw new QuararixException(ScheduleTaskErrorCode.EXECUTE_ERROR, e);
			}
            // ImporterTopLevel gives the script importClass and importPackage on top of the
            // standard objects.
            Scriptable scope = cx.initStandardObjects(new ImporterTopLevel(cx));
            
            Object jsContext = Context.javaToJS(context, scope);
            ScriptableObject.putProperty(scope, "context", jsContext);
            // When no connector was opened, the script sees connector as null.
            ScriptableObject.putProperty(scope, "connector", Context.javaToJS(connector, scope));
			ScriptableObject.putProperty(scope, "logger", Context.javaToJS(_log, scope));
            //系统变量，保存当前的任务名称
            ScriptableObject.putProperty(scope, "taskName", Context.javaToJS(getName(), scope));
			// Script helper that maps a routine name to the class name recorded in
			// RoutineRegistry.
			ScriptableObject.putProperty(scope, "findRoutineClass", new BaseFunction() {
				private static final long serialVersionUID = 1L;

				public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
		    		return RoutineRegistry.getInstance().findRoutine((String)args[0]);
                }
            });
            
			// Script helper execute(routine, input): the routine is either a registered routine
			// name, resolved and loaded through the context class loader, or a Java class object
			// passed from script; the input object goes to RoutineExecutor.
			ScriptableObject.putProperty(scope, "execute", new BaseFunction() {
                public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
                	Class routineClass = null;
                	if (args[0] instanceof String) {
	                	String routineName = (String)args[0];
	            		String routineClassName = RoutineRegistry.getInstance().findRoutine(routineName);
	            		try {
	            			routineClass = Tools.getContextClassLoader().loadClass(routineClassName);
	        			} catch (ClassNotFoundException e) {
	        				e.printStackTrace();
	        				throw new QuararixException(ScheduleTaskErrorCode.CLASS_NOT_FOUND, e).setDetail(routineClassName);
	        			}
	            		if (routineClass == null)
	            			return null;
                	} else if (args[0] instanceof NativeJavaClass) {
                		routineClass = ((NativeJavaClass)args[0]).getClassObject();
                	}
            		RoutineExecutor routineExecutor = new RoutineExecutor(routineClass);
					try {
						return routineExecutor.execute(args[1]);
					} catch (InvocationTargetException e) {
						e.printStackTrace();
						// The exception thrown inside the routine is unwrapped so the error
						// carries the routine's own failure rather than the reflection wrapper.
						throw new QuararixException(ScheduleTaskErrorCode.EXECUTE_ERROR, e.getTargetException());
					} catch (Exception e) {
        				throw new QuararixException(ScheduleTaskErrorCode.EXECUTE_ERROR, e);
					}
                }
            });

			try {
				result = cx.evaluateString(scope, execScript, "ScheduleTask", 1, null);
			} catch (RhinoException re) {
    			int line = re.lineNumber();
    			int col = re.columnNumber();
            	// The cause's message is preferred when the Rhino error wraps a Java exception,
            	// since that message describes the real failure.
            	String txt = re.getCause() == null ? re.getMessage() : re.getCause().getMessage();
                String errMsg = StringUtil.replaceLanguage("${Schedule_Run_Script_Error}", locale)+txt
                	    +StringUtil.replaceLanguage("${Schedule_Run_Script_Error_Position}", locale)+line
                	    +StringUtil.replaceLanguage("${Schedule_Run_Script_Error_Position_Row}", locale)+col
                	    +StringUtil.replaceLanguage("${Schedule_Run_Script_Error_Position_Col}", locale);
				throw new QuararixException(CommonErrorCode.DECLARE_METHOD_ERROR, re).setDetail(errMsg);
			}
            
            //获得执行脚本后的运行上下文信息，防止执行完毕后对context的改变信息丢失
            jsContext = ScriptableObject.getProperty(scope, "context");
            // The context is read back from the scope because the script may reassign the
            // variable; handleOutputParams then works on the map as left by the script.
            context = (Map) Context.jsToJava(jsContext, Map.class);
            handleOutputParams();
            String msg = taskAlias+StringUtil.replaceLanguage("${Colon}${Schedule_Task_Finish}${Period}", locale);
            // A script whose last statement yields no value returns Undefined, which is treated
            // like null and not logged as a result.
            if(result != null && !(result instanceof Undefined))
            	msg+=StringUtil.replaceLanguage(" ${Schedule_Return_Result}${Colon}", locale)+Context.toString(result);
            _log.debug(msg);
        } finally{
            if(connector != null)
            {
            	connector.close();
            }
            //Now make sure to exit the context.
            Context.exit();
        }
		return result;
	}
	
	/**
	 * Runs the v1 script (imports plus template) in the same way as v2, but the class loader comes
	 * from a static field read by reflection, only context and connector are bound, and the source
	 * name is "cmd".
	 */
	private Object execute_v1()
	{
        String execScript = getCurrentScript();
        String taskAlias = getAlias();
    	Locale locale = CommonConfiguration.getInstance().getLocale();
        _log.debug(StringUtil.replaceLanguage("${Schedule_Prepare_To_Execute_Task}", locale)+taskAlias
        		+StringUtil.replaceLanguage("${Schedule_Task_Script_Start}", locale)+execScript+StringUtil.replaceLanguage("${Schedule_Task_Script_End}", locale));
        
        //系统变量，保存当前的任务名称
        context.put("taskName", getName());
        //初始化输入参数
        handleInputParams();

        Object result = null;
        ClientConnector connector = null;
        
        Context cx = ContextFactory.getGlobal().enterContext();//get current
        try{
            //根据脚本将ClientConnector放入JS对象中
            try {
                if (Pattern.compile("\\bconnector\\b", Pattern.MULTILINE).matcher(execScript).find()) {
                    connector = ConnectorHelper.getOpenedConnectorByContext(context);
                }
            } catch (Exception e) {
                throw new QuararixException(ScheduleTaskErrorCode.CONNECT_ERROR, e);
            }

			try {
				// Reads the static field classLoader of DAOModule; any failure, including a
				// missing class or field, becomes an EXECUTE_ERROR.
				Class clz = Class.forName("quararix.repository.DAOModule");
	            ClassLoader loader = (ClassLoader) clz.getDeclaredField("classLoader").get(null);
	            cx.setApplicationClassLoader(loader);
			} catch (Exception e) {
				throw new QuararixException(ScheduleTaskErrorCode.EXECUTE_ERROR, e);
			}
            	            
            Scriptable scope = cx.initStandardObjects(new ImporterTopLevel(cx));
            
            Object jsContext = Context.javaToJS(context, scope);
            ScriptableObject.putProperty(scope, "context", jsContext);
            ScriptableObject.putProperty(scope, "connector", Context.javaToJS(connector, scope));
            
			try {
				result = cx.evaluateString(scope, execScript, "cmd", 1, null);
			} catch (RhinoException re) {
    			int line = re.lineNumber();
    			int col = re.columnNumber();
            	String txt = re.getCause() == null ? re.getMessage() : re.getCause().getMessage();
                String errMsg = StringUtil.replaceLanguage("${Schedule_Run_Script_Error}", locale)+txt
                	    +StringUtil.replaceLanguage("${Schedule_Run_Script_Error_Position}", locale)+line
                	    +StringUtil.replaceLanguage("${Schedule_Run_Script_Error_Position_Row}", locale)+col
                	    +StringUtil.replaceLanguage("${Schedule_Run_Script_Error_Position_Col}", locale);
				throw new QuararixException(CommonErrorCode.DECLARE_METHOD_ERROR, re).setDetail(errMsg);
			}
            
            //获得执行脚本后的运行上下文信息，防止执行完毕后对context的改变信息丢失
            jsContext = ScriptableObject.getProperty(scope, "context");
            context = (Map) Context.jsToJava(jsContext, Map.class);
            handleOutputParams();
            String msg = taskAlias+StringUtil.replaceLanguage("${Colon}${Schedule_Task_Finish}${Period}", locale);
            if(result != null && !(result instanceof Undefined))
            	msg+=StringUtil.replaceLanguage(" ${Schedule_Return_Result}${Colon}", locale)+Context.toString(result);
            _log.debug(msg);
        } finally{
            if(connector != null)
            {
            	connector.close();
            }
            //Now make sure to exit the context.
            Context.exit();
        }
		return result;
	}
}
