/*
 * Imports catalog items of type TASK or SCHEDULE from their XML elements into the schedule-task
 * repository and the catalog tree. importResource sends each accepted item to importTask or
 * importSchedule. Each loads the stored record by the item's id, overwrites its fields from the
 * item and its "define" child, then either updates the existing record and catalog node or saves a
 * new one and creates a node under the given parent. Schedules are stored inactive and activated
 * afterwards when the exported status says so. Static report-export tasks also get their target
 * directory repointed to the current user and built in the tree by makeDirNode.
 */
package quararix.scheduletask;

import java.util.Date;
import java.util.List;

import org.w3c.dom.Element;

import quararix.catalogtree.ICatalogElement;
import quararix.catalogtree.ICatalogTreeModule;
import quararix.catalogtree.ImportResourceItem;
import quararix.catalogtree.Importer;
import quararix.net.sf.json.JSONObject;
import quararix.repository.IResource;
import quararix.scheduletask.repository.Schedule;
import quararix.scheduletask.repository.ScheduleTaskDAOFactory;
import quararix.scheduletask.repository.Task;
import quararix.scheduletask.schedule.ScheduleBO;
import quararix.scheduletask.schedule.ScheduleFactory;
import quararix.scheduletask.task.ExportReportTaskBO;
import quararix.util.StringUtil;
import quararix.util.XmlUtility;

public class ScheduleTaskImporter extends Importer {
	protected ScheduleTaskImporter(ICatalogTreeModule catalogTreeModule) {
		super(catalogTreeModule);
	}

	/**
	 * Accepts only the two type strings that importResource dispatches, so the two methods must
	 * change together.
	 */
	public boolean accept(ImportResourceItem item) {
		if (item.getType().equals("TASK")) {
			return true;
		} else if (item.getType().equals("SCHEDULE")) {
			return true;
		}
		return false;
	}

	public void importByType(String type, Object[] params) {
	}

	/**
	 * Items of any other type fall through with no effect.
	 */
	public void importResource(ImportResourceItem item, ICatalogElement parent) {
		if (item.getType().equals("TASK")) {
			importTask(item, parent);
		} else if (item.getType().equals("SCHEDULE")) {
			importSchedule(item, parent);
		}
	}

	private void importSchedule(ImportResourceItem item, ICatalogElement parent) {
		// A null load means a new schedule; the exists flag later chooses between update with
		// updateCatalogElement and save with createResourceNode.
		Schedule schedule = ScheduleTaskDAOFactory
				.getScheduleDAO().load(item.getId());
		boolean exists = (schedule != null);
		if (schedule == null) {
			schedule = new Schedule();
			schedule.setId(item.getId());
		}

		Element element = item.getElement();
		Element define = XmlUtility.getChildElementByTagName(element, "define");
		schedule.setName(item.getName());
		schedule.setAlias(item.getAlias());
		schedule.setDesc(element.getAttribute("desc"));

		schedule.setTaskids(element.getAttribute("taskids"));
		// retrycount and retryinterval must be numeric strings; a missing attribute reads as ""
		// and parseInt/parseLong throw NumberFormatException, ending the import before anything is
		// saved.
		schedule
				.setRetrycount(Integer.parseInt(element.getAttribute("retrycount")));
		// The interval is a millisecond count wrapped in a Date, e.g. "60000" gives the instant
		// 60000 ms after the epoch.
		schedule.setRetryinterval(new Date(Long.parseLong(element
				.getAttribute("retryinterval"))));
		// Stored as DEACTIVE whatever the exported status; that status is kept in oldStatus and
		// applied through the runner agent once the record is saved.
		schedule.setStatus(ScheduleStatus.DEACTIVE);
		ScheduleStatus oldStatus = ScheduleStatus.valueOf(element
				.getAttribute("status"));
		schedule.setCreatuserauth(element.getAttribute("creatuserauth"));
		schedule.setCreatusername(element.getAttribute("creatusername"));
		schedule.setUsername(element.getAttribute("username"));
		schedule.setUserpwd(element.getAttribute("userpwd"));

		String type = define.getAttribute("type");
		
		// Only the exact spelling "Time" is upper-cased to match the TIME constant; "TIME" passes
		// unchanged, while another spelling such as "time" makes ScheduleType.valueOf throw
		// IllegalArgumentException.
		if ("Time".equals(type)) type = type.toUpperCase();

		schedule
				.setType(ScheduleType.valueOf(type));
		schedule.setDefineXml(XmlUtility.getTextContent(define));

		
		// For ids containing "_SCHEDULE", the text before the first underscore names the owning
		// resource, e.g. "R1_SCHEDULE" gives "R1"; its owner, when known, replaces the imported
		// creator name.
		if (schedule.getId().contains("_SCHEDULE")) {
			String resid = schedule.getId().split("_")[0];

			String ownerName = catalogTreeModule.getOwnerUser(resid);
			if (ownerName != null)
				schedule.setCreatusername(ownerName);
		}
		
		if (exists) {
			ScheduleTaskDAOFactory.getScheduleDAO().update(schedule);
			catalogTreeModule.updateCatalogElement(schedule.getId(), schedule
					.getAlias(), schedule.getDesc());
		} else {
			ScheduleTaskDAOFactory.getScheduleDAO().save(schedule);
			catalogTreeModule.createResourceNode(parent.getId(), schedule,
					"SCHEDULE");
		}
		// Runs for both new and existing items, after the node is in place.
		catalogTreeModule.updateCatalogElementImage(item.getId(), item
				.getCustomImage());

		// Activation comes last, after the save, and works on a business object loaded by id
		// rather than on this entity.
		if (!oldStatus.equals(ScheduleStatus.DEACTIVE)) {
			ScheduleBO scheduleBO = ScheduleFactory.load(schedule.getId());
			ScheduleTaskModule.getInstance().getRunnerAgent().activateSchedule(
					scheduleBO);
		}
	}

	private void importTask(ImportResourceItem item, ICatalogElement parent) {
		// Same load-or-create pattern as importSchedule.
		Task task = ScheduleTaskDAOFactory.getTaskDAO().load(item.getId());
		boolean exists = (task != null);
		if (task == null) {
			task = new Task();
			task.setId(item.getId());
		}

		Element element = item.getElement();
		Element define = XmlUtility.getChildElementByTagName(element, "define");
		task.setName(item.getName());
		task.setAlias(item.getAlias());
		task.setDesc(element.getAttribute("desc"));

		// TaskType.valueOf does not fail on unknown names; it returns a new TaskType carrying that
		// name.
		task.setType(TaskType.valueOf(define.getAttribute("type")));
		task.setDefineXml(XmlUtility.getTextContent(define));

		if (exists) {
			ScheduleTaskDAOFactory.getTaskDAO().update(task);
			catalogTreeModule.updateCatalogElement(task.getId(), task
					.getAlias(), task.getDesc());
		} else {
			ScheduleTaskDAOFactory.getTaskDAO().save(task);
			catalogTreeModule.createResourceNode(parent.getId(), task, "TASK");
		}
		catalogTreeModule.updateCatalogElementImage(item.getId(), item
				.getCustomImage());

		
		
		// Only report-export tasks that write to a static directory need their directory fixed up.
		if (TaskType.EXPORTREPORT.equals(task.getType()) || TaskType.EXPORTREPORTS.equals(task.getType())) {
			ExportReportTaskBO exportTaskBO = new ExportReportTaskBO(task);
			if ("STATIC".equals(exportTaskBO.getExportType())) {
				
				String setting = exportTaskBO.getExportSetting();
				String pathId = null;
				JSONObject settingObj = null;
				if (setting != null) {
					// A JSON setting supplies pathId; any exception from parsing or from reading
					// pathId makes the whole setting string serve as the path id.
					try {
						settingObj=JSONObject.fromString(setting);
						pathId = settingObj.getString("pathId");
					} catch (Exception e) {
						pathId = setting;
					}
				}
				if (!StringUtil.isNullOrEmpty(pathId)) {
					String prefix = "SELF_";
					String userId = ScheduleTaskModule.getInstance().getStateModule().getCurrentUser().getId();
					String pathAlias = define.getAttribute("staticDirAlias");
					String pathName = define.getAttribute("staticDirName");
					
					// With no imported directory name, the target becomes the current user's
					// "SELF_" node: its name plus "/" is the path, and its alias (or that path
					// when the alias is blank) the alias path.
					if (StringUtil.isNullOrEmpty(pathName)) {
						pathId = prefix + userId;
						ICatalogElement el = catalogTreeModule.getCatalogElementById(pathId);
						pathName = el.getName() + "/";
						String alias = el.getAlias();
						pathAlias = StringUtil.isNullOrEmpty(alias) ? pathName : (alias + "/");
					}
					
					// A path id under any user's "SELF_" node is repointed to the importing
					// user's, written back into the JSON setting and saved again, so the task
					// exports into that user's folder.
					if (pathId.startsWith(prefix)) {
						pathId = prefix + userId;
						if (settingObj == null) 
							settingObj = new JSONObject();
						settingObj.put("pathId", pathId);
						exportTaskBO.setExportSetting(settingObj.toString());
						ScheduleTaskDAOFactory.getTaskDAO().update(exportTaskBO.getRelativeTask());
					}
					
					makeDirNode(pathId, pathName, pathAlias);
				}
			}
		}
	}

	/**
	 * Ensures a catalog node with nodeId exists by walking the slash-separated name path from the
	 * roots, returning at once if the id is already present. The first segment must already be a
	 * root element, and missing folders below it are created. Example: "A/B/C" with root A lacking
	 * B creates folder B under A, then resource node C (id nodeId) under B. A one-segment path
	 * such as "A/" splits to ["A"] and creates nothing.
	 */
	private void makeDirNode(String nodeId, final String nodePathName, String nodePathAlias) {
		ICatalogElement el = catalogTreeModule.getCatalogElementById(nodeId);
		if (el != null) return;
		
		if (StringUtil.isNullOrEmpty(nodePathAlias)) nodePathAlias = nodePathName;
		
		String[] namePaths = nodePathName.split("/");
		String[] aliasPaths = nodePathAlias.split("/");
		// Aliases are used per segment only when their count matches the names; otherwise the
		// names also serve as aliases.
		if (aliasPaths.length != namePaths.length) aliasPaths = namePaths;
		List<? extends ICatalogElement> elements = catalogTreeModule.getRootElements();
		ICatalogElement parent = null;
		int len = namePaths.length;
		// The last segment is the node itself, so only the first len-1 segments are folders.
		for (int i = 0; i < len -1; i++) {
			boolean found = false;
			String path = namePaths[i];
			for(ICatalogElement element : elements) {
				if (element.getName().equals(path)) {
					found = true;
					parent = element;
					elements = catalogTreeModule.getAllChildren(element.getId());
					break;
				}
			}
			// parent is still null only when the first segment matched no root, and the walk stops
			// there.
			if (parent == null) break;
			if (!found) {
				parent = catalogTreeModule.createFolder(parent.getId(), path, aliasPaths[i], "", null, false);
				elements = catalogTreeModule.getAllChildren(parent.getId());
			}
		}
		// The new node takes its parent's type; the last argument, 10000, is passed through as
		// given.
		if (len > 1 && parent != null) {
			final String id = nodeId;
			final String name = namePaths[len -1];
			final String alias = aliasPaths[len - 1];
			catalogTreeModule.createResourceNode(parent.getId(), new IResource(){
				public String getAlias() {
					return alias;
				}
				public String getDesc() {
					return null;
				}
				public String getId() {
					return id;
				}
				public String getName() {
					return name;
	}}, parent.getType(), 10000);
		}
	}
}
