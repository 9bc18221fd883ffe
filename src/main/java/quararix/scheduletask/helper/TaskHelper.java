/*
 * Runs stored tasks against a caller-supplied context map and returns the resulting contexts.
 * executeTaskById loads one task through TaskFactory, gives it the context, executes it and copies
 * the task's context into a fresh HashMap. executeTaskByIds repeats this for each id in array
 * order and passes the same context map to every task.
 */
package quararix.scheduletask.helper;

import java.util.HashMap;
import java.util.Map;

import quararix.scheduletask.task.TaskBO;
import quararix.scheduletask.task.TaskFactory;

public class TaskHelper {
    private static TaskHelper _instance;

    private TaskHelper() {
    }

    public static TaskHelper getInstance() {
        if (_instance == null)
            _instance = new TaskHelper();
        return _instance;
    }

    /**
     * An id that loads no task still yields a map holding the entries of the input context, so
     * callers cannot tell a missing task from one that changed nothing.
     */
    public static Map executeTaskById(Map context, String taskId) {
        Map result = new HashMap();
        TaskBO task = TaskFactory.load(taskId);
        if (task == null) {
            result.putAll(context);
        } else {
            task.setContext(context);
            task.execute();
            result.putAll(task.getContext());
        }
        return result;
    }

    public static Map[] executeTaskByIds(Map context, String[] taskIds) {
        // Null ids give null; an empty array gives an empty result array. Entry i of the result
        // belongs to taskIds[i].
        if (taskIds == null)
            return null;
        Map[] result = new Map[taskIds.length];
        for (int i = 0; i < taskIds.length; i++) {
            result[i] = executeTaskById(context, taskIds[i]);
        }
        return result;
    }
}
