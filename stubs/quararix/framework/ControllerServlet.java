// Stand-in for the host server's schedule controller page (/taskSchedule/controller.jsp), which a
// server in remote runner mode calls: it carries each action out on this server's own runner and
// answers the JSON keys the remote agent reads (detailMessage, scheduleList, passwordString).
package quararix.framework;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.json.JSONObject;

import quararix.repository.HibernateUtil;
import quararix.scheduletask.ScheduleTaskModule;
import quararix.scheduletask.runneragent.ScheduleSDK;

public class ControllerServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private static final Logger log = Logger.getLogger(ControllerServlet.class);

	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		String action = req.getParameter("action"), id = req.getParameter("id");
		JSONObject answer = new JSONObject();
		try {
			ScheduleSDK sdk = ScheduleSDK.getInstance();
			if ("ShowAll".equals(action))
				answer.put("scheduleList", InvokeServlet.toJSON(ScheduleTaskModule.getInstance().getRunnerAgent().getScheduleList(), 0));
			else if ("GetPassword".equals(action))
				answer.put("passwordString", ScheduleTaskModule.getInstance().getScheduleAdminPassword());
			else if (!("Active".equals(action) ? sdk.active(id) : "DeActive".equals(action) ? sdk.deactive(id)
					: "ReActive".equals(action) ? sdk.reactive(id) : "RunAtOnce".equals(action) && sdk.run(id)))
				throw new IllegalArgumentException("Cannot " + action + " schedule " + id);
			HibernateUtil.commit();
			answer.put("detailMessage", action + " " + id + " done");
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			answer.put("detailMessage", action + " " + id + " failed: " + e.getMessage());
		} finally {
			HibernateUtil.closeSession();
		}
		resp.setContentType("application/json;charset=UTF-8");
		resp.getWriter().write(answer.toString());
	}
}
