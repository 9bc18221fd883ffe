/*
 * Writes TASK and SCHEDULE catalog elements as SAX events for catalog export. export() dispatches
 * on the element type. Each branch loads the stored row through ScheduleTaskDAOFactory and opens
 * an element named after the type, carrying the base attributes. It then writes permissions and a
 * nested "define" element whose CDATA holds the stored definition XML. Static-directory export
 * tasks also get the catalog path of their target directory.
 */
package quararix.scheduletask;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.transform.sax.TransformerHandler;

import org.apache.log4j.Logger;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

import quararix.catalogtree.Exporter;
import quararix.catalogtree.ICatalogElement;
import quararix.catalogtree.ICatalogTreeModule;
import quararix.net.sf.json.JSONObject;
import quararix.scheduletask.repository.Schedule;
import quararix.scheduletask.repository.ScheduleTaskDAOFactory;
import quararix.scheduletask.repository.Task;
import quararix.scheduletask.task.ExportReportTaskBO;
import quararix.util.StringUtil;
import quararix.util.XmlUtility;

public class ScheduleTaskExporter extends Exporter {
	private static final Logger log = Logger.getLogger(ScheduleTaskExporter.class);
	private Set<String> acceptableTypes = new HashSet<String>(Arrays.asList(
			new String[] { "TASK", "SCHEDULE" }
			));

	public ScheduleTaskExporter(ICatalogTreeModule catalogTreeModule) {
		super(catalogTreeModule);
	}

	public boolean accept(ICatalogElement element) {
		if (acceptableTypes.contains(element.getType())) {
			return true;
		}
		return false;
	}

	/**
	 * Types other than TASK and SCHEDULE are only logged, and nothing is written for them.
	 */
	public void export(ICatalogElement element, TransformerHandler handler) throws SAXException {
		if (element.getType().equals("TASK")) {
			exportTask(element, handler);
		}else if (element.getType().equals("SCHEDULE")) {
			exportSchedule(element, handler);
		}else {
			log.warn("Unknown type:" + element.getType());
		}
	}
	
	private void exportTask(ICatalogElement element, TransformerHandler handler) throws SAXException {
		AttributesImpl attrs = buildAttributes(element);
		Task task = ScheduleTaskDAOFactory.getTaskDAO().load(element.getId());
		if (task == null) {
			// Thrown before any SAX event, so no element is left open for a missing row.
			throw new IllegalArgumentException("Task '" + element.getId() + "' not exist.");
		}
		handler.startElement("", "", element.getType(), attrs);
		exportPermission(element, handler);
		// A fresh attribute set, so "define" carries only its own attributes, not the catalog
		// ones.
		attrs = new AttributesImpl();
		addStringAttr(attrs, "type", task.getType().name());
		
		if(TaskType.EXPORTREPORT.equals(task.getType()) ||TaskType.EXPORTREPORTS.equals(task.getType()))
		{
			ExportReportTaskBO exportTaskBO = new ExportReportTaskBO(task);
			// Only STATIC exports point at a catalog directory whose path is recorded.
			if ("STATIC".equals(exportTaskBO.getExportType())) {
				String setting = exportTaskBO.getExportSetting();
				String pathId = null;
				if(setting != null) {
					try {
						JSONObject settingObj = JSONObject.fromString(setting);
						pathId = settingObj.getString("pathId");
					} catch(Exception e) {
						// A setting that is not JSON, or lacks pathId, is taken as the path id
						// itself.
						pathId = setting;
					}
				}
				if(!StringUtil.isNullOrEmpty(pathId))
				{
					List<? extends ICatalogElement> els = catalogTreeModule.getCatalogElementPath(pathId);
					if (els != null && els.size() > 0) {
						StringBuilder buffAlias = new StringBuilder();
						StringBuilder buffName = new StringBuilder();
						// Each path element adds a segment plus '/', so root then "reports" gives
						// "root/reports/" with a trailing slash; an empty alias falls back to the
						// name.
						for (ICatalogElement el : els) {
							String alias = el.getAlias();
							String name = el.getName();
							if(StringUtil.isNullOrEmpty(alias)){
								//兼容处理
								alias = name;
							}
							buffAlias.append(alias).append('/');
							buffName.append(name).append('/');
						}
						addStringAttr(attrs, "staticDirAlias", buffAlias.toString());
						addStringAttr(attrs, "staticDirName", buffName.toString());
					}
				}
			}
		}
		
		handler.startElement("", "", "define", attrs);
		handler.startCDATA();
		String s = task.getDefineXml();
		// Turns "\r\n" and "\n\r" pairs into a single "\n" before writing the CDATA.
		s = s.replaceAll("\n\r|\r\n", "\n");
		char[] define = s.toCharArray();
		handler.characters(define, 0, define.length);
		handler.endCDATA();
		handler.endElement("", "", "define");

		handler.endElement("", "", element.getType());
	}

	private void exportSchedule(ICatalogElement element, TransformerHandler handler) throws SAXException {
		AttributesImpl attrs = buildAttributes(element);
		Schedule schedule = ScheduleTaskDAOFactory.getScheduleDAO().load(element.getId());
		if (schedule == null) {
			throw new IllegalArgumentException("Schedule'" + element.getId() + "' not exist.");
		}
		
		// Unlike tasks, schedule fields go on the outer element itself; retryinterval is written
		// as the number returned by its getTime().
		addStringAttr(attrs, "taskids", schedule.getTaskids());
		addStringAttr(attrs, "retrycount", schedule.getRetrycount() +"");
		addStringAttr(attrs, "retryinterval", schedule.getRetryinterval().getTime() +"");
		addStringAttr(attrs, "status", schedule.getStatus().name());
		addStringAttr(attrs, "creatuserauth", schedule.getCreatuserauth());
		addStringAttr(attrs, "creatusername", schedule.getCreatusername());
		addStringAttr(attrs, "username", schedule.getUsername());
		addStringAttr(attrs, "userpwd", schedule.getUserpwd());
		
		handler.startElement("", "", element.getType(), attrs);
		exportPermission(element, handler);
		attrs = new AttributesImpl();
		addStringAttr(attrs, "type", schedule.getType().name());
		handler.startElement("", "", "define", attrs);
		handler.startCDATA();
		char[] define = schedule.getDefineXml().toCharArray();
		
		handler.characters(define, 0, define.length);
		handler.endCDATA();
		handler.endElement("", "", "define");

		handler.endElement("", "", element.getType());
	}
	
	/**
	 * Single point through which every string attribute goes to XmlUtility.addAttribute.
	 */
	private void addStringAttr(AttributesImpl attrs, String name, String value) {
		XmlUtility.addAttribute(attrs, name, value);
	}
}
