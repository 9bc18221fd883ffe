/*
 * Lists the time types a TimeScheduleBO can store; ONCE is its default.
 */
package quararix.scheduletask.schedule;

public enum TimeType {
	ONCE, MIN, HOUR, DAY, WEEK, MONTH, BYHAND
}
