/*
 * Gets a resource handle for a report id from ResourceHandleFactory, using the input's connector,
 * and returns it in an Output. The factory is called once per execute, and every getResourceHandle
 * call on that Output returns the same handle.
 */
package quararix.scheduletask.routine.builtins;

import quararix.scheduletask.routine.IResourceHandle;
import quararix.scheduletask.routine.IRoutine;
import quararix.scheduletask.routine.impl.ResourceHandleFactory;
import quararix.sdk.ClientConnector;

/**
 * 进入资源逻辑
 */
public class OpenResource implements IRoutine {

	public interface Output
	{
		IResourceHandle getResourceHandle();
	}

	public interface Input
	{
		ClientConnector getConnector();
		String getReportId();
	}

	public Output execute( Input input )
	{
		final IResourceHandle reportAdapter = ResourceHandleFactory.createResourceHandle(input.getConnector(), input.getReportId());
		return new Output()
		{
			@Override
			public IResourceHandle getResourceHandle()
			{
				return reportAdapter;
			}
		};
	}

}
