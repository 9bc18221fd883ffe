/*
 * Schedule kinds; imported schedule types must map onto TIME.
 */
package quararix.scheduletask;

public enum ScheduleType {
	TIME
}
