// Stand-in for the host server's invoke endpoint: a POST with className, methodName and params
// (a JSON array) calls that public method on the module or service (its getInstance(), the
// host's own instance of that class, or for the report SDK's connector the session's own),
// commits the thread's database work (rolls back on an exception), closes the session, and
// answers {"result": ...} or {"error": message}.
package quararix.framework;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

import quararix.net.sf.json.EnumClass;
import quararix.repository.HibernateUtil;
import quararix.sdk.ClientConnector;
import quararix.state.StateModule;
import quararix.util.JSONFields;

public class InvokeServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private static final Logger log = Logger.getLogger(InvokeServlet.class);
	private final StateModule stateModule;
	private final Map<String, Object> instances;

	public InvokeServlet(StateModule stateModule, Map<String, Object> instances) {
		this.stateModule = stateModule;
		this.instances = instances;
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		req.getSession(true);
		stateModule.bindRequest(req);
		JSONObject answer = new JSONObject();
		try {
			Object result = invoke(req.getParameter("className"), req.getParameter("methodName"),
					new JSONArray(req.getParameter("params") == null ? "[]" : req.getParameter("params")));
			HibernateUtil.commit();
			answer.put("result", toJSON(result, 0));
		} catch (Throwable t) {
			if (t instanceof InvocationTargetException)
				t = ((InvocationTargetException) t).getTargetException();
			log.error(t.getMessage(), t);
			answer.put("error", String.valueOf(t.getMessage() == null ? t.toString() : t.getMessage()));
		} finally {
			HibernateUtil.closeSession();
			stateModule.bindRequest(null);
		}
		resp.setContentType("application/json;charset=UTF-8");
		resp.getWriter().write(answer.toString());
	}

	Object invoke(String className, String methodName, JSONArray params) throws Exception {
		Class<?> clz = Class.forName(className);
		Object target = instances.get(className);
		if (clz == ClientConnector.class) {
			target = stateModule.getSessionAttribute(className);
			if (target == null)
				stateModule.setSessionAttribute(className, target = new ClientConnector(null));
		} else if (target == null) {
			Method getInstance = clz.getMethod("getInstance");
			target = getInstance.invoke(null);
		}
		for (Method m : clz.getMethods()) {
			if (m.getName().equals(methodName) && m.getParameterCount() == params.length()) {
				Object[] args = new Object[params.length()];
				for (int i = 0; i < args.length; i++)
					args[i] = toJava(m.getParameterTypes()[i], params.isNull(i) ? null : params.get(i));
				return m.invoke(Modifier.isStatic(m.getModifiers()) ? null : target, args);
			}
		}
		throw new NoSuchMethodException(className + "." + methodName + " with " + params.length() + " parameters");
	}

	static Object toJava(Class<?> type, Object value) {
		if (value == null)
			return null;
		if (type == boolean.class || type == Boolean.class)
			return Boolean.valueOf(value.toString());
		if (type == int.class || type == Integer.class)
			return Integer.valueOf(value.toString());
		if (List.class.isAssignableFrom(type) || type.isArray()) {
			List<String> list = new ArrayList<String>();
			for (Object o : (JSONArray) value)
				list.add(o == JSONObject.NULL ? null : o.toString());
			return type.isArray() ? list.toArray(new String[0]) : list;
		}
		return value.toString();
	}

	/** Beans by their getters (only the fields @JSONFields names), @EnumClass types by name. */
	static Object toJSON(Object value, int depth) throws Exception {
		if (value == null)
			return JSONObject.NULL;
		if (value instanceof String || value instanceof Number || value instanceof Boolean)
			return value;
		if (value instanceof Enum)
			return ((Enum<?>) value).name();
		if (value.getClass().isAnnotationPresent(EnumClass.class))
			return value.toString();
		if (value instanceof quararix.net.sf.json.JSONObject)
			return new JSONObject(value.toString());
		if (value instanceof Date)
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
		if (depth > 6)
			return value.toString();
		if (value instanceof Object[])
			value = Arrays.asList((Object[]) value);
		if (value instanceof Collection) {
			JSONArray array = new JSONArray();
			for (Object o : (Collection<?>) value)
				array.put(toJSON(o, depth + 1));
			return array;
		}
		JSONObject object = new JSONObject();
		if (value instanceof Map) {
			for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet())
				object.put(String.valueOf(e.getKey()), toJSON(e.getValue(), depth + 1));
			return object;
		}
		JSONFields fields = value.getClass().getAnnotation(JSONFields.class);
		List<String> names = fields == null ? null : Arrays.asList(fields.fields());
		for (Method m : value.getClass().getMethods()) {
			String n = m.getName();
			if (m.getParameterCount() > 0 || n.equals("getClass") || Modifier.isStatic(m.getModifiers()))
				continue;
			String prop = n.startsWith("get") && n.length() > 3 ? n.substring(3) : n.startsWith("is") && n.length() > 2 ? n.substring(2) : null;
			if (prop == null)
				continue;
			prop = Character.toLowerCase(prop.charAt(0)) + prop.substring(1);
			if (names == null || names.contains(prop)) {
				try {
					object.put(prop, toJSON(m.invoke(value), depth + 1));
				} catch (InvocationTargetException e) {
					object.put(prop, JSONObject.NULL);
				}
			}
		}
		return object;
	}
}
