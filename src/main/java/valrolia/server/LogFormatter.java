package valrolia.server;

import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * Writes each logged message of the game log file as one line, the message text alone.
 */
public class LogFormatter extends Formatter {
	@Override
	public String format(LogRecord record) {
		return record.getMessage() + System.lineSeparator();
	}
}
