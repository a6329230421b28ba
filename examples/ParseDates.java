import java.text.ParseException;

import test.DateParser;

public class ParseDates {
	public static void main(String[] args) throws Exception {
		DateParser parser = new DateParser();
		parser.init();
		for (int i=0; i<args.length; ++i) {
			try {
				System.out.println(new StringBuilder(args[i]).append(" -> ").append(parser.parse(args[i])).toString());
			} catch (ParseException e) {
				System.out.println(new StringBuilder(args[i]).append(" -> ").append(e.getMessage()).toString());
			}
		}
	}
}
