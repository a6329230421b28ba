/*
 * Parses each command-line argument with a parser configured from system properties, printing the
 * result or the parse error message.
 */
import java.text.ParseException;

import test.DateParser;

public class ParseDates {
	public static void main(String[] args) throws Exception {
		DateParser parser = new DateParser();
		// The no-argument init takes the config file and instance name from the IFS_LOG_CONF and
		// IFS_INSTANCE system properties, as the tests show.
		parser.init();
		for (int i=0; i<args.length; ++i) {
			String result;
			try {
				result = String.valueOf(parser.parse(args[i]));
			} catch (ParseException e) {
				result = e.getMessage();
			}
			System.out.println(args[i] + " -> " + result);
		}
	}
}
