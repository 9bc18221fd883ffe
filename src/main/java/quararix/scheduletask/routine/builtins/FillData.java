package quararix.scheduletask.routine.builtins;

import quararix.QuararixException;
import quararix.net.sf.json.JSONObject;
import quararix.scheduletask.ScheduleTaskErrorCode;
import quararix.scheduletask.routine.IRoutine;
import quararix.sdk.ClientConnector;
import quararix.sdk.InvokeResult;

/**
 * 接口：UnionDataService.fillData 
 * 接口描述：自由报表抽取数据到数据库
 * 参数：数据源id
 */
public class FillData implements IRoutine {

	public interface Output
	{
		boolean isSucceeded();
	}

	public interface Input
	{
		ClientConnector getConnector();
		String getTableId();
	}

	/**
	 * First looks up the table's resType. COMBINED_QUERY tables are filled by
	 * CombinedQueryService. All others, including when the lookup fails, use
	 * UnionDataService.fillData. Success reflects only the fill call; a failed fill throws
	 * EXECUTE_ERROR with the service's message.
	 */
	public Output execute( Input input )
	{

		ClientConnector connector = input.getConnector();
		String tableId = input.getTableId();
		InvokeResult ret = connector.remoteInvoke(
				"UnionDataService",
				"getTempTable",
				new Object[] { tableId } );
		String resType = null;
		if (ret.isSucceed())
		{
			// Assumes a successful lookup returns a JSONObject.
			JSONObject jsonObject = (JSONObject) ret.getResult();
			resType = jsonObject.getString("resType");
		}
		final InvokeResult invokeResult;
		if ("COMBINED_QUERY".equals(resType)) {
			invokeResult = input.getConnector().remoteInvoke(
					"CombinedQueryService",
					"fillTempTableData",
					new Object[] { tableId } );
		}
		else
		{
			invokeResult = input.getConnector().remoteInvoke( 
					"UnionDataService",
					"fillData",
					new Object[] { tableId } );
		}
		// A failed fill fails the run with the service's message.
		if (!invokeResult.isSucceed())
			throw new QuararixException(ScheduleTaskErrorCode.EXECUTE_ERROR).setDetail(String.valueOf(invokeResult.getResult()));

		return new Output()
		{
			@Override
			public boolean isSucceeded()
			{
				return invokeResult.isSucceed();
			}
		};
	}
	
}
