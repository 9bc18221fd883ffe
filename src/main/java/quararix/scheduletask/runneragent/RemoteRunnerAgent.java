/*
 * Forwards schedule commands to a remote server as HTTP GET requests that carry an action name and
 * schedule id, and parses the JSON reply. Each public command calls handleRequest, which builds
 * the URL from remoteServer and the fixed path, calls sendRequest and logs any detailMessage in
 * the reply. sendRequest first loads a ClientConnector class named in clientconnector.properties
 * by reflection and calls its configured login method to get a cookie, then opens the connection.
 * handleResponse reads the body by Content-Length or up to end of stream. init and destroy do
 * nothing, and remoteServer is the only changeable state, read on every request.
 */
package quararix.scheduletask.runneragent;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import quararix.debug.Tools;
import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;
import quararix.scheduletask.IRunnerAgent;
import quararix.scheduletask.ISchedule;
import quararix.scheduletask.schedule.ScheduleBO;
import quararix.scheduletask.schedule.TimeScheduleBO;
import quararix.sdk.ClientConnector;
import quararix.util.StringUtil;

/**
 * 远程调度代理类，通过 HTTP 将调度命令发送到远程服务器
 */
@Deprecated
public class RemoteRunnerAgent implements IRunnerAgent {

	private static Log _log = LogFactory.getLog(RemoteRunnerAgent.class);

	/**
	 * setRemoteServer changes this, and every later request URL and connector use the new value.
	 */
	private String remoteServer = "http://localhost:8080/freequery";
	private static String path = "/taskSchedule/controller.jsp";

	private static RemoteRunnerAgent _instance = null;

	private RemoteRunnerAgent() {
	}

	public synchronized static RemoteRunnerAgent getInstance() {
		if (_instance == null)
			_instance = new RemoteRunnerAgent();
		return _instance;
	}

	@Override
	public void init() {
	}

	@Override
	public void destroy() {
	}

	public String getRemoteServer() {
		return remoteServer;
	}

	public void setRemoteServer(String remoteServer) {
		this.remoteServer = remoteServer;
	}

	@Override
	public List<ISchedule> getScheduleList() {
		ArrayList<ISchedule> result = new ArrayList<ISchedule>();		
		// With no schedule the id sent is "null"; a null reply from a failed request gives an
		// empty list.
		JSONObject ret = handleRequest(null, "ShowAll");
		if (ret != null) {
			JSONArray schedules = ret.getJSONArray("scheduleList");
			for (int i = 0; i < schedules.length(); i++) {				
				JSONObject obj = (JSONObject) schedules.get(i);				
				// Only entries of type "TIME" are turned into TimeScheduleBO objects; all others
				// are dropped.
				if ("TIME".equals(obj.getString("type"))) {
					result.add(new TimeScheduleBO(obj));
				}
			}
		}
		return result;
	}

	@Override
	public void activateSchedule(ISchedule schedule) {
		handleRequest(schedule, "Active");
	}

	@Override
	public void deactivateSchedule(ISchedule schedule) {
		handleRequest(schedule, "DeActive");
	}

	@Override
	public void reactivateSchedule(ISchedule schedule) {
		handleRequest(schedule, "ReActive");
	}

	@Override
	public void runNow(ISchedule schedule) {
		handleRequest(schedule, "RunAtOnce");
	}

	// 从远程服务器获取口令
	public String getPassword() {
		// Stays empty when the request fails or returns non-200.
		String result = "";
		JSONObject ret = handleRequest(null, "GetPassword");
		if (ret != null) {
			result = ret.getString("passwordString");
		}
		return result;
	}

	// 命令转发，发送到远程服务器中
	private JSONObject handleRequest(ISchedule schedule, String action) {
		// Example: action "Active" and id 42 give remoteServer +
		// "/taskSchedule/controller.jsp?action=Active&id=42".
		String id = schedule == null ? "null" : ((ScheduleBO) schedule).getId();	
		JSONObject result = sendRequest(remoteServer + path	+ "?action=" + action + "&id=" + id);	
		String key = "detailMessage";
		// Only logged; the reply is returned unchanged either way.
		if (result != null && result.has(key)){
			_log.info(StringUtil.getLanguageValue("Remoteserveraccesssuccessreturninformation") + ": " + result.getString(key));
		}
		return result;
	}

	private JSONObject sendRequest(String URLString) {
		//begin 初始化 ClientConnctor对象
		String cookie = null;
		try {
			InputStream pis = Tools.getContextClassLoader().getResourceAsStream("clientconnector.properties");
			ResourceBundle bundle = new PropertyResourceBundle(pis);
			pis.close();
			// The properties supply two keys: ClientConnector, the class to load, and
			// ThirdPartLoginMethod, the method that yields the cookie.
			String listenerClzName = bundle.getString("ClientConnector");
			Class clientClass = Tools.getContextClassLoader().loadClass(listenerClzName);
			// The class needs a public constructor taking one String, which receives the server
			// base address.
			Constructor constructor = clientClass.getConstructor(new Class[]{String.class});
			ClientConnector clientConnector = (ClientConnector)constructor.newInstance(new Object[]{remoteServer});

			Method[] methods = clientClass.getMethods();
			// getMethods covers public inherited methods too; the first name match is invoked and
			// the loop stops.
			for(Method method : methods){
				if(StringUtil.equals(method.getName(), bundle.getString("ThirdPartLoginMethod"))){
					int paramLength = method.getParameterTypes().length;
					// Every argument is null whatever its type, so a primitive parameter makes
					// invoke throw IllegalArgumentException, which the catch below handles.
					Object[] params = new Object[paramLength];
					for(int i = 0;i < paramLength;i++){
						params[i] = null;
					}
					cookie = (String)method.invoke(clientConnector, params);
					break;
				}
			}
		} catch (Exception e) {			
			// Any setup failure is printed here and the request still goes out without a cookie.
			e.printStackTrace();			
		}
		//end 初始化 ClientConnctor对象
		
		HttpURLConnection conn = null;
		JSONObject result = null;
		try {
			URL remoteURL = new URL(URLString);			
			conn = (HttpURLConnection) remoteURL.openConnection();
			conn.setRequestProperty("Content-type", "application/x-www-form-urlencoded;charset=UTF-8");
			conn.setRequestMethod("GET");
			if(cookie != null)
				conn.setRequestProperty("Cookie", cookie);
			conn.connect();
			int ret = conn.getResponseCode();
			// Only status 200 is parsed; any other code is logged and the result stays null.
			if (ret == 200) // success
				result = handleResponse(conn);
			else
				_log.info(StringUtil.getLanguageValue("Remoteserveraccessfailedreturncode") + ": " + ret);			
		} catch (Exception e) {			
			// Any exception while connecting or reading is logged and the method returns null.
			_log.error(StringUtil.getLanguageValue("Remoteschedulingexception") + ":" + e);
		} finally {
			try {
				// Errors from disconnect are swallowed so they cannot replace the result.
				if (conn != null)
					conn.disconnect();
			} catch (Exception e) {
			}
		}
		return result;
	}

	private JSONObject handleResponse(HttpURLConnection conn) throws IOException {
		String result = null;
		InputStream inputStream = conn.getInputStream();
		int length = conn.getContentLength();
		// getContentLength is -1 when the length is unknown, so the body is read in 1024-char
		// chunks until read returns -1.
		if (length < 0){
			// Decodes with the platform default charset, as new String(buff) does in the other
			// branch.
			Reader reader = new InputStreamReader(inputStream);
			final int BUF_SIZE = 1024;
			char[] buffer = new char[BUF_SIZE];
			StringBuffer stringBuffer = new StringBuffer(BUF_SIZE);
			while (true) {
				int count = reader.read(buffer, 0, BUF_SIZE);
				if (-1 == count)
					break;
					stringBuffer.append(buffer, 0, count);
			}
			result = stringBuffer.toString();
		}
		else {
			// With a known length exactly that many bytes are read; readFully throws EOFException
			// if the stream ends early.
			byte[] buff = new byte[length];
			DataInputStream eis = new DataInputStream(inputStream);
			eis.readFully(buff);
			result = new String(buff);
		}
		return JSONObject.fromString(result);
	}

}
