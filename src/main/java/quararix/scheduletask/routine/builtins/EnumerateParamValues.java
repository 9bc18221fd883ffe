/*
 * Builds the parameter-value combinations a resource is exported with. For each parameter from
 * getParamList it chooses a list of candidate values. With enumeration on and the job setting
 * equal to the enumeration marker, the list is all standby values; otherwise it is the job's set
 * value, or the resource's own value when the job has no setting. IndexIterator receives each
 * list's length and yields index arrays. A lazy iterator maps each index array to one IParamValue
 * per parameter, in getParamList order.
 */
package quararix.scheduletask.routine.builtins;

import java.util.Iterator;
import java.util.List;

import quararix.scheduletask.routine.IParamValue;
import quararix.scheduletask.routine.IResourceHandle;
import quararix.scheduletask.routine.IRoutine;
import quararix.scheduletask.routine.impl.IndexIterator;
import quararix.sdk.service.simplereport.NameValuePair;
import quararix.sdk.service.simplereport.Parameter;
import quararix.util.StringUtil;

/**
 * 参数
 */
public class EnumerateParamValues implements IRoutine {

	/**
	 * Fixed id, value and display value, used for every candidate built here.
	 */
	private static class ParamValue implements IParamValue {

		private final String id;
		private final String value;

		private final String displayValue;

		public ParamValue( String id, String value, String displayValue ) {
			this.id = id;
			this.value = value;
			this.displayValue = displayValue;
		}

		@Override
		public String getDisplayValue() {
			return displayValue;
		}

		@Override
		public String getId() {
			return id;
		}

		@Override
		public String getValue() {
			return value;
		}
	}

	public interface Output
	{
		Iterator<IParamValue[]> getParamValues();
	}

	public interface Input
	{
		IResourceHandle getResourceHandle();
		boolean getByEveryParam();
		IParamValue[] getParamsSetting();
	}

	public Output execute( Input input )
	{
		IResourceHandle resHandler = input.getResourceHandle();

		List<Parameter> paramList = resHandler.getParamList();

		Iterator<IParamValue[]> iter=null;
		// Holds one candidate array per parameter, in the same order as paramList.
		IParamValue[][] valuesList = new IParamValue[paramList.size()][];
		for (int i = 0; i < paramList.size(); ++i)
		{
			Parameter param = paramList.get(i);

			String paramId = param.getId();

			// 1. 获取在Job中设定的用户参数值。如果设定了，就使用设定值。
			IParamValue setting = resHandler.pickParamValue(input.getParamsSetting(), paramId);
			if(setting==null) {
				// Falls back to matching a setting by the parameter's alias. The values built
				// below still carry paramId.
				setting = resHandler.pickParamValue(input.getParamsSetting(), param.getAlias());
			}
			IParamValue[] values = null;
			if (setting != null)
			{

				// 2. 如何者指定值，就取出平台中定义的所有枚举值进行枚举执行
				if (input.getByEveryParam() && setting.getValue().equals("$"+ StringUtil.getLanguageValue("Enumerationvalues")+"$"))
				{
					// Each standby pair becomes a value with the pair's value as the raw value and
					// its name as the display value. An empty standby list leaves a zero-length
					// array.
					List<NameValuePair> standbyValues = resHandler.getParamStandbyValue(paramId);
					values = new IParamValue[standbyValues.size()];
					for (int j = 0; j < standbyValues.size(); ++j)
						values[j] = new ParamValue(paramId, standbyValues.get(j).getValue(), standbyValues.get(j).getName());
				}

				// 3. 如果不枚举，就取指定值
				else
				{
					// Without enumeration, the job's value and display value form the only
					// candidate.
					values = new IParamValue[1];
					values[0] = new ParamValue(paramId, setting.getValue(), setting.getDisplayValue());
				}
			}

			// 4. 如果前面2种情况都没有，就使用资源中定义的默认值。
			if (values == null)
			{
				// Falls back to the resource's own parameter: its value, or its display value when
				// the value is blank. defaultValue stays null if no entry matches.
				values = new IParamValue[1];
				// 默认值可能为空的情况
				List<Parameter> params=resHandler.getParamList();
				String defaultValue=null;
				for (Parameter parameter : params) {
					if(!parameter.getId().equals(param.getId())){
						continue;
					}
					if(parameter.getValue()==null || "".equals(parameter.getValue().trim())){
						defaultValue=parameter.getDisplayValue();
					}else{
						defaultValue=parameter.getValue();
					}
					break;
				}
				// The display value comes from getParamDefaultValueByPID, separately from
				// defaultValue, which may be null.
				values[0] = new ParamValue(paramId, defaultValue, resHandler.getParamDefaultValueByPID(param.getId()));
			}

			valuesList[i] = values;
		}

		// 如果用户参数均为指定值，按现在的设计可能出现以下3种结果：
		// 1. 枚举用户指定参数，需要多个值；
		// 2. 参数的默认值，值为null；
		// 3. 枚举资源元检取到的值。
		// 先把这3种情况一律看待
		int[] max = new int[valuesList.length];
		// max[i] is the number of candidates for parameter i. For example, 3 standby values give
		// max[i] = 3, so that parameter's index ranges over 0..2.
		for (int i = 0; i < max.length; ++i)
			max[i] = valuesList[i].length;
		final Iterator<int[]> indexIter = new IndexIterator(max);

		iter = new Iterator<IParamValue[]>()
		{
			@Override
			public boolean hasNext()
			{
				return indexIter.hasNext();
			}

			@Override
			public IParamValue[] next()
			{
				// index[i] picks from parameter i's list; e.g. index {1,0} takes the second value
				// of parameter 0 and the first of parameter 1.
				int[] index = indexIter.next();
				IParamValue[] next = new IParamValue[index.length];
				for(int i = 0; i < index.length; ++i)
				{
					IParamValue[] values = valuesList[i];
					next[i] = values[index[i]];
				}
				return next;
			}

			// remove does nothing.
			@Override
			public void remove()
			{
			}
		};

		// getParamValues returns this same iterator every time, so the combinations can be walked
		// only once.
		final Iterator<IParamValue[]> outputIter = iter;
		return new Output()
		{
			@Override
			public Iterator<IParamValue[]> getParamValues()
			{
				return outputIter;
			}
		};
	}

}
