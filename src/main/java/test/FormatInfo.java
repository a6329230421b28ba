/*
 * Turns a pattern with an optional trailing {lang-country} or {lang-country-variant} suffix into a
 * SimpleDateFormat and its locale, with US as the default.
 */
package test;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

class FormatInfo {
	SimpleDateFormat format;
	Locale locale;
	
	static FormatInfo parse(String pattern) throws ParseException  {
		FormatInfo fi = new FormatInfo();
		fi.locale = Config.toLocaleInstance(Locale.US);
		// Only the last brace is read: for yyyy-MM-dd{fr-FR} the locale is fr_FR and the pattern
		// becomes yyyy-MM-dd. Text after the closing brace is dropped too. Without a closing
		// brace, the whole string stays the pattern.
		int index = pattern.lastIndexOf('{');
		if (index >= 0) {
			int end = pattern.indexOf('}', index);
			if (end > 0) {
				String loc = pattern.substring(index+1, end);
				// A single part such as {fr} is refused with the brace offset as the error
				// position.
				String[] parts = loc.split("-");
				if (parts.length > 2) {
					fi.locale = new Locale(parts[0], parts[1], parts[2]);
				} else if (parts.length > 1) {
					fi.locale = new Locale(parts[0], parts[1]);
				} else throw new ParseException(pattern, index);
				fi.locale = Config.toLocaleInstance(fi.locale);
				// A locale the platform does not provide is refused like a suffix without a country.
				if (fi.locale == null) throw new ParseException(pattern, index);
				pattern = pattern.substring(0, index);
			}
		}
		fi.format = new SimpleDateFormat(pattern, fi.locale);
		return fi;
	}

}
