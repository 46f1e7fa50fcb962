package com.renvalor.fastthread.entity;

/**
 * The state WebLogic writes at the start of its execute threads' names, e.g.
 * "[STUCK] ExecuteThread: '5' for queue: 'weblogic.kernel.Default (self-tuning)'".
 */
public enum WeblogicThreadState {
	ACTIVE, STANDBY, STUCK;

	/**
	 * Null for a thread name without such a state.
	 */
	public static WeblogicThreadState parse(String threadName) {
		for (WeblogicThreadState state : values()) {
			if (threadName != null && threadName.startsWith("[" + state + "]")) {
				return state;
			}
		}
		return null;
	}
}
