/*
 * Keeps the scheduling module's run location and server URLs, loaded from an XML configuration
 * file. The servlet container calls contextInitialized, which stores the ServletContext in a
 * static field. Because that field is static, the singleton from getInstance sees it even though
 * the container builds its own listener instance. config() must run after that. It reads the XML
 * file, first as a /WEB-INF resource and otherwise from a directory named in a properties file. It
 * then hands the first "scheduletask" element to XmlUtility.loadObject to fill this object, and
 * recomputes local from runAt.
 */
package quararix.scheduletask;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import quararix.util.CommonUtil;
import quararix.util.PropertiesUtil;
import quararix.util.ServerUtil;
import quararix.util.StringUtil;
import quararix.util.XmlUtility;

public class ScheduleTaskConfiguration implements ServletContextListener {
	private static final Logger _log = Logger.getLogger(ScheduleTaskConfiguration.class);
	/**
	 * Static so that every instance, including the one the container creates, shares the context
	 * set in contextInitialized.
	 */
	private static ServletContext context;
	private static ScheduleTaskConfiguration scheduleTaskConfiguration = new ScheduleTaskConfiguration();

	/**
	 * Defaults stay in effect when no configuration document is found, so local starts as true.
	 */
	private String runAt = "local";
	private String appServerUrl = "http://localhost:8080/quararix";
    private String remoteUrl;
	private Document document = null;
	/**
	 * Mirrors runAt: true only when runAt equals "local", ignoring case.
	 */
	private boolean local = true;
	
	public boolean isLocal() {
		return local;
	}

	public static ScheduleTaskConfiguration getInstance() {
		return scheduleTaskConfiguration;
	}

	@Override
	public void contextDestroyed(ServletContextEvent event) {

	}

	@Override
	public void contextInitialized(ServletContextEvent event) {
		context = event.getServletContext();
	}

	public void config() {
		// Without a captured context nothing is loaded and the defaults remain.
		if (context == null) return;
		
		InputStream inputStream = null;
		// The /WEB-INF resource takes precedence; the properties-file path is tried only if it
		// left document null.
		getDocumentFromContext();

		if (document == null) {
			if(new File(ServerUtil.getPropertiesName()).exists()){
				PropertiesUtil prop = new PropertiesUtil(ServerUtil.getPropertiesName());
				String configFileKey = CommonUtil.getInstance().getConfigKeyName(context, "configFileDir");
				String filePath = prop.getValue(configFileKey);
				// If the properties file has no value for the context-specific key, configuration
				// stops here with the defaults.
				if (filePath == null) return;                                  
				try {
					inputStream = new FileInputStream(filePath + "/"+ ServerUtil.getConfigName());
					if (inputStream == null)
						return;
					document = XmlUtility.parse(inputStream);
				} catch (Exception e1) {
					_log.error(StringUtil.getLanguageValue("Failedtoreadtheconfigurationfile"), e1);
				}finally{
					if (inputStream != null) {
						try {
							inputStream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		
		// Both sources missing or unparsable: keep the defaults.
		if (document == null) return;		
		
		Element root = document.getDocumentElement();
		Element scheduleTaskElem = (Element) root.getElementsByTagName("scheduletask").item(0);
		XmlUtility.loadObject(scheduleTaskElem, this);
		// Recomputed so local matches runAt however loadObject set it; for example "LOCAL" gives
		// true and "remote" gives false.
		local = StringUtil.equalsIgnoreCase(runAt, "local");
	}
	
    /**
     * Fills document from the /WEB-INF resource; leaves it null when the resource is absent or
     * parsing fails, which makes config() fall back.
     */
    private void getDocumentFromContext(){
		if (context == null)
			return;
		InputStream inputStream = null;
		try {
			inputStream = context.getResourceAsStream("/WEB-INF/" + ServerUtil.getConfigName());
			if (inputStream == null)
				return;
			document = XmlUtility.parse(inputStream);
		}catch(Exception e1){
			_log.error(StringUtil.getLanguageValue("Failedtoreadtheconfigurationfile")+": "+"/WEB-INF/" + ServerUtil.getConfigName(), e1);
		}finally{
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}	
	
	public String getRunAt() {
		return runAt;
	}

	/**
	 * Keeps local in step with runAt on every assignment, case-insensitively.
	 */
	public void setRunAt(String runAt) {
		this.runAt = runAt;
		local = StringUtil.equalsIgnoreCase(runAt, "local");
	}

	public String getAppServerUrl() {
		return appServerUrl;
	}

	public void setAppServerUrl(String appServerUrl) {
		this.appServerUrl = appServerUrl;
    }

    public String getRemoteUrl() {
        return remoteUrl;
    }

    public void setRemoteUrl(String remoteUrl) {
        this.remoteUrl = remoteUrl;
    }
	
}
