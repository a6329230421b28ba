/*
 * Tests for DateParser that load named instances from a test config file and check that parsing
 * returns epoch milliseconds in each instance's zone. Expected values are written as UTC instants,
 * so a Berlin instance reading 10:20 local time in March expects 09:20Z. Tests that change system
 * properties or JVM defaults restore them in finally blocks so later tests see the usual
 * environment.
 */
package test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.FileNotFoundException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

class DateParserTest {
	private static final String CONF = "src/test/resources/instances.conf";
	private static final String FIXED = "2024-03-05 10:20:30,123";
	private static final String NO_DATE = "no date here";

	private static DateParser load(String instance) throws Exception {
		DateParser parser = new DateParser();
		parser.init(instance, CONF);
		return parser;
	}

	/**
	 * Turns an ISO-8601 UTC instant into epoch milliseconds, the unit parse returns.
	 */
	private static long millis(String instant) {
		return Instant.parse(instant).toEpochMilli();
	}

	@Test
	void initLoadsTheNamedInstanceFromAFile() throws Exception {
		// Tokyo is nine hours ahead, so 10:20:30.123 local time is 01:20:30.123Z.
		assertEquals(millis("2024-03-05T01:20:30.123Z"), load("tokyo").parse(FIXED));
	}

	@Test
	void initWithoutArgumentsReadsTheSystemProperties() throws Exception {
		try {
			System.setProperty("IFS_LOG_CONF", CONF);
			System.setProperty("IFS_INSTANCE", "tokyo");
			DateParser parser = new DateParser();
			parser.init();
			assertEquals(millis("2024-03-05T01:20:30.123Z"), parser.parse(FIXED));

			// With only the instance property cleared, init must fail with this exact message even
			// though the config path is still set.
			System.clearProperty("IFS_INSTANCE");
			Exception e = assertThrows(Exception.class, () -> new DateParser().init());
			assertEquals("instance name is not configured.", e.getMessage());
		} finally {
			System.clearProperty("IFS_LOG_CONF");
			System.clearProperty("IFS_INSTANCE");
		}
	}

	@Test
	void parseGivesEpochMillisForFixedLocaleAndCustomFormats() throws Exception {
		DateParser parser = load("berlin");
		assertEquals(millis("2024-03-05T09:20:30.123Z"), parser.parse(FIXED));
		assertEquals(millis("2024-03-05T09:20:30Z"), parser.parse("05.03.2024, 10:20:30"));
		assertEquals(millis("2024-03-05T09:20:00Z"), parser.parse("2024-03-05 10:20"));
		ParseException e = assertThrows(ParseException.class, () -> parser.parse(NO_DATE));
		assertEquals("Invalid date format", e.getMessage());
	}

	@Test
	void addFormatsTakesAnOptionalLocaleSuffix() throws Exception {
		DateParser parser = load("berlin");
		parser.addFormats(new String[] { "d MMMM yyyy{de-DE}", "MMMM d yyyy" });
		// Midnight on 5 March in Berlin (UTC+1) is 23:00Z on 4 March.
		assertEquals(millis("2024-03-04T23:00:00Z"), parser.parse("5 März 2024"));
		assertEquals(millis("2024-03-04T23:00:00Z"), parser.parse("March 5 2024"));

		// The bare "{de}" suffix makes the whole call fail, and the next line shows the valid
		// pattern listed before it was not kept either.
		assertThrows(ParseException.class, () -> parser.addFormats(new String[] { "yyyy MM dd", "d MMMM yyyy{de}" }));
		assertThrows(ParseException.class, () -> parser.parse("2024 03 05"));
	}

	@Test
	void instanceNameIgnoresCaseAndTheFirstMatchWins() throws Exception {
		assertEquals(millis("2024-03-05T09:20:30.123Z"), load("BERLIN").parse(FIXED));
	}

	@Test
	void missingFileAndUnknownInstanceAreNotFound() {
		// A missing file and an instance absent from the file both surface as
		// FileNotFoundException.
		assertThrows(FileNotFoundException.class, () -> new DateParser().init("berlin", "missing.conf"));
		assertThrows(FileNotFoundException.class, () -> load("paris"));
	}

	@Test
	void unknownOrMissingTimeZoneAndLocaleKeepTheDefaults() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		Locale locale = Locale.getDefault();
		try {
			// These defaults differ from UTC and the US locale, so matching results show the
			// parser fell back to them.
			TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
			Locale.setDefault(Locale.GERMANY);
			for (String instance : new String[] { "nowhere", "bare" }) {
				DateParser parser = load(instance);

				// The expected value is computed independently with the same pattern in the
				// default zone.
				SimpleDateFormat fixed = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS", Locale.US);
				fixed.setTimeZone(TimeZone.getDefault());
				assertEquals(fixed.parse(FIXED).getTime(), parser.parse(FIXED));

				Date date = new Date(millis("2024-03-05T09:20:30Z"));
				// Formats in the default German locale's medium style, which the parser is
				// expected to accept.
				String styled = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.getDefault()).format(date);
				assertEquals(date.getTime(), parser.parse(styled));
			}
		} finally {
			TimeZone.setDefault(zone);
			Locale.setDefault(locale);
		}
	}

	@Test
	void parseStartsWithTheLastWorkingFormatAndTriesEachOnce() throws Exception {
		DateParser parser = load("berlin");
		assertEquals(millis("2024-03-05T09:20:00Z"), parser.parse("2024-03-05 10:20"));
		// The custom pattern that worked last now reads only the minutes of the fixed form.
		assertEquals(millis("2024-03-05T09:20:00Z"), parser.parse(FIXED));
		assertThrows(ParseException.class, () -> parser.parse(NO_DATE));
		// The failed parse did not reset the remembered format, so the minute-only result repeats.
		assertEquals(millis("2024-03-05T09:20:00Z"), parser.parse(FIXED));
	}
}
