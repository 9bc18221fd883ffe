package quararix.scheduletask.routine;

/**
 * a .m file correspond to the definition of a method space.
 *
 * An implement of the interface IRoutine correspond to the definition of a method.
 * Every architecture of different routines is fixed, and contained two determined inner class for input and output.
 * When instantiating a object of IRoutine, we can invoke the method execute(Input) ,
 * which return an Output. Sometimes we pass a backchannel into IRoutine, the semantic is similar to the delegation.
 *
 * =====
 * e.g. define a method pickParamValue
 *
 * def pickParamValue paramValues, paramId
 *		val = null
 *		for i in paramValues
 *			if i.paramId.equals(paramId)
 *				val = i
 *				break
 *			end
 *		end
 *		yield val
 * end
 * -- this segment should define a Routine as below:
 *
 * interface PickParamValue implement IRoutine
 *		Object execute(Input input);
 *		where
 *		interface Input
 *			IParamValue[] getParamValues();
 *			String getParamId();
 *		end
 *		interface Output
 *			IParamValue getVal();
 *		end
 * =====
 *
 * 定时任务的抽象接口，定义了一个智能助手的流程的基本单位（函数）。
 */
public interface IRoutine {
}
