package quararix.scheduletask.routine.builtins;

import java.io.File;
import java.util.Map;

import quararix.QuararixException;
import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;
import quararix.scheduletask.ScheduleTaskErrorCode;
import quararix.scheduletask.routine.IParamValue;
import quararix.scheduletask.routine.IResourceHandle;
import quararix.scheduletask.routine.IRoutine;
import quararix.scheduletask.routine.impl.ResourceHandleFactory;
import quararix.sdk.ClientConnector;
import quararix.util.StringUtil;

/**
 * 【系统例程】 生成页面的离线缓存
 * 
 * Exports each page, with the parameter values offlineParamSetting gives it, as an offline copy
 * into a folder of this run. offlineParamSetting is a JSON object keyed by page id, each holding
 * an array of {id, value, displayValue}; pages it does not name keep their defaults.
 */
public class OfflinePage implements IRoutine {
	public interface Input {
		ClientConnector getConnector();

		Map getContext();

		String[] getPageIDs();

		String getSendType();

		String getTaskName();

		String getOfflineParamSetting();

		String getSendSetting();

		String getTaskId();
	}

	public interface Output {
		File getFolder();
	}

	public Output execute(Input input) {
		final File folder;
		String pageId = null;
		try {
			// The run's folder is made and named as for an export.
			folder = new File(new ExportResource().makeTempDir(input.getConnector(), input.getTaskName(), null, "MHT", null));
			String setting = input.getOfflineParamSetting();
			JSONObject paramSetting = StringUtil.isNullOrEmpty(setting) ? new JSONObject() : JSONObject.fromString(setting);
			for (String id : input.getPageIDs()) {
				pageId = id;
				IResourceHandle page = ResourceHandleFactory.createResourceHandle(input.getConnector(), id);
				try {
					page.export(paramValues(paramSetting, id), 0, "MHT", folder.getPath(), null, null, null);
				} finally {
					page.close();
				}
			}
		} catch (Exception e) {
			throw new QuararixException(ScheduleTaskErrorCode.OFFLINE_ERROR, e).setDetail(pageId);
		}
		return new Output() {
			public File getFolder() {
				return folder;
			}
		};
	}

	private IParamValue[] paramValues(JSONObject paramSetting, String pageId) {
		if (!paramSetting.has(pageId))
			return new IParamValue[0];
		JSONArray settings = paramSetting.getJSONArray(pageId);
		IParamValue[] values = new IParamValue[settings.length()];
		for (int i = 0; i < values.length; i++) {
			final JSONObject setting = (JSONObject) settings.get(i);
			values[i] = new IParamValue() {
				public String getId() {
					return setting.getString("id");
				}

				public String getValue() {
					return setting.getString("value");
				}

				public String getDisplayValue() {
					return setting.has("displayValue") ? setting.getString("displayValue") : setting.getString("value");
				}
			};
		}
		return values;
	}
}
