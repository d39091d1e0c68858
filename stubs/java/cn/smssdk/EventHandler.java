package cn.smssdk;

/**
 * Stand-in for the SMSSDK's EventHandler: receives the answers of SMSSDK calls.
 */
public abstract class EventHandler {
	public abstract void afterEvent(int event, int result, Object data);
}
