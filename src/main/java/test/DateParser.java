/*
 * Loads a Config for a named instance and turns date strings into epoch milliseconds by trying its
 * formatters in rotation.
 */
package test;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;

public class DateParser {
	private Config conf;
	public void init() throws Exception {
		init(null, null);
	}
	/**
	 * A null or empty file name falls back to the IFS_LOG_CONF system property, then ifs.conf. A
	 * null or empty instance name falls back to IFS_INSTANCE, and it is an error if that is unset.
	 */
	public void init(String instance, String propertyFile) throws Exception {
		if (propertyFile==null || "".equals(propertyFile)) {
			propertyFile = System.getProperty("IFS_LOG_CONF");
			if (propertyFile == null) propertyFile = "ifs.conf";
		}
		if (instance==null || "".equals(instance))
			instance = System.getProperty("IFS_INSTANCE");
		if (instance==null) {
			throw new Exception("instance name is not configured.");
		}
		System.out.println("loading '" + instance + "' from " + propertyFile + "...");
		try {
			this.conf = Config.Load(instance,propertyFile);
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}
	public void addFormats(String[] fmts) throws Exception {
		conf.addFormats(fmts);
	}
	/**
	 * Needs init first. Starts at the formatter that last succeeded and stops when rotation comes
	 * back to the first one that failed. With A, B, C and B current: B fails, C and A are tried,
	 * then B ends the loop.
	 */
	public long parse(String datestr) throws ParseException {
		DateFormat df = conf.getFormatter();
		DateFormat last = null;
		while (df != last) {
			try {
				Date d = df.parse(datestr);
				return d.toInstant().toEpochMilli();
			} catch (ParseException e) {
				if (last == null) last = df;
				df  = conf.nextFormatter();
			}
		}
		throw new ParseException("Invalid date format", 0);
	}
}
