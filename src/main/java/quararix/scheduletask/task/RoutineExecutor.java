/*
 * Runs a Java routine class on input that comes from the Rhino JavaScript engine. execute finds
 * the routine's execute method, converts the script value to that method's single parameter type,
 * and calls it on a fresh instance. convertUniversal dispatches to the array and object
 * converters, which recurse back into it for elements and property values. Plain JS objects become
 * interface proxies whose getters read the object's properties.
 */
package quararix.scheduletask.task;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.NativeObject;

public class RoutineExecutor {

	/**
	 * log4j Logger
	 */
	private final static Logger logger = Logger.getLogger(RoutineExecutor.class);

	/** Routine类 */
	private final Class routineClass;

	/**
	 * 构造方法。
	 * 
	 * @param routineClass 需要执行的类
	 */
	public RoutineExecutor(Class routineClass) {
		this.routineClass = routineClass;
	}

	/**
	 * 执行具体的操作。
	 * 
	 * @param input 输入值
	 * @return 输出值
	 * @throws InvocationTargetException
	 * @throws IllegalAccessException
	 * @throws IllegalArgumentException
	 * @throws InstantiationException
	 */
	public Object execute(Object input) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException,
			InstantiationException {
		// 取得该类的方法
		Method[] methods = this.routineClass.getMethods();
		
		// Takes the first public method named execute in the order getMethods returns them,
		// inherited ones included, so overloads are not told apart.
		Method method = null;
		for (Method m : methods) {
			if (m.getName().equals("execute")) {
				method = m;
				break;
			}
		}
		
		if (method == null) {
			logger.error("Can't find 'execute' method in routineClass "  + this.routineClass.getName());
			return null;
		}
		
		// 判断方法参数数目是否为1
		int plen = method.getParameterTypes().length;
		if (plen != 1) {
			logger.error("'execute' method in routineClass " + this.routineClass.getName() + " input error.");
			return null;
		}
		
		// 获取执行方法以及参数
		Class inputClass = method.getParameterTypes()[0];
		// Converts the script value to the parameter type; the invoke below then builds a new
		// routine instance for every call through the no-argument constructor.
		Object convertedInput = convertUniversal(inputClass, input);
		
		// 调用
		return method.invoke(this.routineClass.newInstance(), convertedInput);
	}

	private static Object convertUniversal(Class klass, Object object) {
		if (object == null) {
			return null;
		}
		// Wrapped Java objects are unwrapped and must already match klass; a mismatch is logged
		// and yields null rather than an exception.
		if (object instanceof NativeJavaObject) {
			object = ((NativeJavaObject) object).unwrap();
			if (klass.isInstance(object)) {
				return object;
			} else {
				logger.error("Can't convert INPUT parameters.");
				return null;
			}
		}
		if (klass.isInstance(object)) {
			return object;
		}

		if (object instanceof NativeObject) {
			return convertNativeObject(klass, (NativeObject) object);
		} else if (object instanceof NativeArray) {
			return convertNativeArray(klass, (NativeArray) object);
		} else if (object instanceof Boolean) {
			// Booleans pass through unchanged, even when klass is not a boolean type.
			return object;
		} else if (object instanceof Number) {
			// Rhino's jsToJava does the numeric conversion, so the JS number 3.0 becomes the int 3
			// when klass is int.class.
			return Context.jsToJava(object, klass);
		} else {
			// Any value not matched above, such as a String aimed at a non-String type, ends in
			// this exception.
			throw new RuntimeException("can not convert [" + object.getClass() + "] to [" + klass + "]");
		}
	}

	/**
	 * klass must be an array class; each element is converted against its component type, so a JS
	 * array [1, 2] aimed at int[] gives a two-element int array.
	 */
	private static Object convertNativeArray(Class klass, NativeArray na) {
		int len = (int) na.getLength();
		Class compType = klass.getComponentType();
		Object ja = Array.newInstance(compType, len);
		for (int i = 0; i < len; ++i) {
			Array.set(ja, i, convertUniversal(compType, na.get(i, na)));
		}
		return ja;
	}

	private static Object convertNativeObject(Class klass, NativeObject nativeObject) {
		// Only interfaces can be produced, as a dynamic proxy backed by the JS object; a class
		// target throws instead.
		if (klass.isInterface()) {
			return Proxy.newProxyInstance(
					klass.getClassLoader(),
					new Class[] { klass },
					new NativeObjectInvocationHandler(nativeObject)
				);
		}
		
		throw new RuntimeException("can not convert [NativeObject] to [" + klass + "]");
	}

	private static class NativeObjectInvocationHandler implements InvocationHandler {
		private final NativeObject nativeObject;
		
		public NativeObjectInvocationHandler(NativeObject nativeObject) {
			this.nativeObject = nativeObject;
		}
		
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			String methodName = method.getName();
			// equals and hashCode use proxy identity, so two proxies over the same JS object are
			// not equal.
			if (methodName.equals("equals") && args != null && args.length == 1) {
				return proxy == args[0];
			}
			if (methodName.equals("hashCode") && args == null) {
				return System.identityHashCode(proxy);
			}
			
			// Getter names map to properties: getUserName to userName, isActive to active. Any
			// other method but equals and hashCode returns null.
			Matcher matcher = Pattern.compile("^(get|is)(.+)$").matcher(methodName);
			if (!matcher.find()) {
				return null;
			}
			
			String propName = matcher.group(2);
			propName = Character.toLowerCase(propName.charAt(0)) + propName.substring(1);
			// A present property is converted to the getter's return type; a missing one gives 0
			// for int getters and null for every other type.
			if (this.nativeObject.has(propName, this.nativeObject)) {
				Object returnValue = this.nativeObject.get(propName, this.nativeObject);
				return convertUniversal(method.getReturnType(), returnValue);
			} else {
				if (method.getReturnType() == int.class) {
					return new Integer(0);
				}
				
				return null;
			}
		}
	}
}
