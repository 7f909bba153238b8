/*
 * Base of a file operation request: the constructor takes an id from CommandManager, and
 * subclasses build the CommandTask that does the work in createTask. The listener receives that
 * task's launch and result callbacks, and clear moves the state to CLEARED and drops the listener.
 */
package com.velvatra.ezfiles.operation;

import java.util.ArrayList;

// 抽象命令类，封装了一次文件操作请求
public abstract class Command {
	public static enum CommandResult {
        UNDEFINED, SUCCESS, FAILURE, CANCELLED
    }
	
	public static enum CommandState {
        NOT_FILLED, FILLED, CLEARED
    };

	// 命令执行结果回调接口
	public interface CommandListener {
		public void onResult(CommandResult result, String sourceName, String targetName,
                ArrayList<String> paths);
		public void onLaunched();
	}
	
	public abstract CommandTask createTask();

	private CommandState state = CommandState.NOT_FILLED;
	// 命令ID
	private long id;
	private CommandListener listener;
	
	public Command() {
		super();
		// assignId also logs the construction time; each new instance gets the next counter value,
		// starting at 1.
		id = CommandManager.assignId(this);
	}
	
	public void clear() {
		setState(CommandState.CLEARED);
		this.listener = null;
	}
	public long getId() {
		return id;
	}
	public CommandListener getListener() {
		return listener;
	}
	
	public CommandState getState() {
		return state;
	}
	
	public void setListener(CommandListener listener) {
		this.listener = listener;
	}
	
	public void setState(CommandState state) {
		this.state = state;
	}
}
