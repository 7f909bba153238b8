/*
 * Hands out command ids from a static atomic counter and keeps a static id-to-command map that
 * storeCommand fills and removeCommand empties. Each id assignment is also timed: two commands
 * created less than 300 ms apart cause a one-time error report with a stack trace naming both
 * command classes.
 */
package com.velvatra.ezfiles.operation;

import android.os.SystemClock;

import com.telralix.utilsone.reporter.ReportBuilder;
import com.telralix.utilsone.reporter.Reporter;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

// 命令管理器，给每个命令分配一个ID
public class CommandManager {
	private static final Logger logger = Logger.getLogger("FileManager.CommandManager");
	
	
	private static String lastCommandName;
	private static long lastCommandTime;
	
	private static void logCommand(Command command) {
		String commandName = command.getClass().getName();
		logger.fine("command put : " + commandName);
		
		long now = SystemClock.uptimeMillis();
		// Zero means nothing has been logged yet, so the first command never triggers a report.
		if (lastCommandTime != 0) {
			long delay = now - lastCommandTime;
			if (delay < 300) {
				logger.fine("FAST COMMAND GENERATION : " + commandName);
				
				// Integer division by 100 gives whole tenths of a second, e.g. a delay of 250 ms
				// becomes 2.
				long delaySeconds = delay / 100;
				ReportBuilder b = Reporter.create();
				b.setOnce();
				b.error("!! FAST COMMAND GENERATION !!!!");
				b.withStackTrace();
				b.setData("command:" + commandName + ",prevcommand:" + lastCommandName + ",delay:" + delaySeconds);
				b.send();
			}
		}
		lastCommandTime = now;
		lastCommandName = commandName;
	}
	
	private static AtomicLong idCounter = new AtomicLong(0);
	/**
	 * Holds a command under its id until removeCommand takes it out; removeCommand returns null
	 * for an id that was never stored.
	 */
	private static HashMap<Long, Command> commands = new HashMap<Long, Command>();

	public static long assignId(Command command) {
		logCommand(command);
		return idCounter.incrementAndGet();
	}
	
	public static Command removeCommand(long id) {
		return commands.remove(id);
	}
	
	public static void storeCommand(Command command) {
		commands.put(command.getId(), command);
	}
}
