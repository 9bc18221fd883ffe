/*
 * Loads a stored task by id and wraps it in the TaskBO subclass matching its type, returning null
 * when no record exists. Known types map to built-in subclasses; any other type is built
 * reflectively from the class name stored in the classname attribute of the definition XML's first
 * node.
 */
package quararix.scheduletask.task;

import java.lang.reflect.Constructor;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import quararix.QuararixException;
import quararix.debug.Tools;
import quararix.scheduletask.ScheduleTaskErrorCode;
import quararix.scheduletask.TaskType;
import quararix.scheduletask.repository.ScheduleTaskDAOFactory;
import quararix.scheduletask.repository.Task;
import quararix.util.XmlUtility;

/**
 * 任务处理的工厂方法
 */
public class TaskFactory {
	
	public static TaskBO load(String taskid)
	{
		TaskBO taskBO = null;
		Task task = ScheduleTaskDAOFactory.getTaskDAO().load(taskid);
		if(task != null)
		{
			// The stored type must not be null, since equals is called on it for each comparison.
			if(task.getType().equals(TaskType.SELFDEFINE))
			{
				taskBO = new SelfDefineTaskBO(task);
			}
			else if(task.getType().equals(TaskType.FILLDATA)){
				taskBO = new FillDataTaskBO(task);
			}
			else if(task.getType().equals(TaskType.EXPORTREPORT)){
				taskBO = new ExportReportTaskBO(task);
			}
			else if(task.getType().equals(TaskType.EXPORTREPORTS)){
				taskBO = new ExportReportsTaskBO(task);
			}
			else if(task.getType().equals(TaskType.EXPORTPAGE)){
				taskBO = new ExportPageTaskBO(task);
			}
			else if(task.getType().equals(TaskType.OFFLINEPAGE)){
				taskBO = new OfflinePageTaskBO(task);
			}
			else {
		    	// For other types, the first child of the parsed document is cast to Element and
		    	// read as the task root.
		    	Document doc = XmlUtility.parse(task.getDefineXml());
		    	Element root = (Element)doc.getFirstChild();
		    	String className = root.getAttribute(TaskBO.ATTRIBUTE_CLASS);
		    	try {
					Class c = Tools.getContextClassLoader().loadClass(className);
					// The named class must have a public constructor taking a Task; any load or
					// construction failure is reported as CLASS_NOT_FOUND with the class name as
					// detail.
					Constructor constructor = c.getConstructor(new Class[]{Task.class});
					taskBO = (TaskBO)constructor.newInstance(new Object[]{task});
				} catch (Exception e) {
					throw new QuararixException(ScheduleTaskErrorCode.CLASS_NOT_FOUND, e).setDetail(className);
				}//创建一个BO，并与task相连接
			}//(向子类)扩充点
		}
		return taskBO;
	}

}
