/*
 * Maps routine ids to the class names of routine implementations so a command can be looked up.
 * Eight built-ins are preloaded in the static block, and more can be added at runtime through the
 * singleton.
 */
package quararix.scheduletask.routine.impl;

import java.util.HashMap;
import java.util.Map;

import quararix.scheduletask.routine.builtins.EnumerateParamValues;
import quararix.scheduletask.routine.builtins.ExportResource;
import quararix.scheduletask.routine.builtins.FillData;
import quararix.scheduletask.routine.builtins.OfflinePage;
import quararix.scheduletask.routine.builtins.OpenResource;
import quararix.scheduletask.routine.builtins.SendToFile;
import quararix.scheduletask.routine.builtins.SendToFiles;
import quararix.scheduletask.routine.builtins.SendToMail;

public class RoutineRegistry {
	private static RoutineRegistry instance=new RoutineRegistry();
	
	private RoutineRegistry(){}
	
	public static RoutineRegistry getInstance(){
		return instance;
	}
	
	/**
	 * Static, so every caller shares it; registering an existing id replaces its class name,
	 * including a built-in one.
	 */
	private static Map<String,String> map=new HashMap<String,String>();
	
	static{
		map.put("enumerateParamValues",EnumerateParamValues.class.getName());
		map.put("exportResource",ExportResource.class.getName());
		map.put("fillData",FillData.class.getName());
		map.put("offlinePage",OfflinePage.class.getName());
		map.put("openResource",OpenResource.class.getName());
		map.put("sendToFile",SendToFile.class.getName());
		map.put("sendToFiles",SendToFiles.class.getName());
		map.put("sendToMail",SendToMail.class.getName());
	}
	
	public void registerRoutine(String routineId,String routineClassName){
		map.put(routineId, routineClassName);
	}
	
	/**
	 * Unknown commands fall through unchanged, so a caller may pass a class name directly:
	 * "sendToMail" gives SendToMail's full name, while "a.b.MyRoutine" is returned as is.
	 */
	public String findRoutine(String cmd){
		String routineClass=map.get(cmd);
		if(routineClass==null){
			return cmd;
		}
		return routineClass;
	}
}
