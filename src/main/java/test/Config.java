/*
 * Reads an XML property file, finds the instance element whose name matches, and builds from it a
 * time zone, a locale and an ordered list of date formatters. Load parses the file and finds the
 * instance, LoadInstanceConfig fills a new Config, and addFormats can append more patterns later.
 * The formatters array and currIndex form a shared rotating cursor: getFormatter returns the
 * current entry and nextFormatter advances it with wrap-around, so callers can try each format in
 * turn. Child lookups only look at direct children and match element names ignoring case.
 */
package test;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

class Config {
	/**
	 * Walks the direct children of one node and yields only those whose name equals type ignoring
	 * case; once no match remains, next returns null rather than throwing.
	 */
	static class ChildIterator implements Iterator<Node> {
		private final NodeList children;
		private final String type;
		private int position;
		private int count;
		
		ChildIterator(Node parent, String type) {
			this.type = type;
			children = parent.getChildNodes();
			position = 0;
			count = children !=null ? children.getLength() : 0;
		}
		
		@Override
		public boolean hasNext() {
			// Scans ahead from position without moving it, so repeated calls give the same answer
			// until next is called.
			for (int p = position; p < count; ++p) {
				Node child = children.item(p);
				if (type.compareToIgnoreCase(child.getNodeName())==0)
					return true;
			}
			return false;
		}

		@Override
		public Node next() {
			// Skips nodes that do not match; position ends just past the returned child.
			while (position < count) {
				Node child = children.item(position++);
				if (type.compareToIgnoreCase(child.getNodeName())==0)
					return child;
			}
			return null;
		}
		
	}

	/**
	 * Formatters in trial order; a currIndex of -1 means none has been handed out yet, so the
	 * first getFormatter call starts at index 0.
	 */
	private DateFormat[] formatters = null;
	private int currIndex = -1;
	private String ifs_root;
	private TimeZone time_zone;
	private Locale locale;

	private Config() {}
	/**
	 * Linear search using DateFormat.equals, so two distinct objects with equal settings count as
	 * duplicates.
	 */
	private static boolean exists(ArrayList<DateFormat> formatters, DateFormat format) {
		boolean found = false;
		for (int j=0; j< formatters.size(); ++j) {
			if (format.equals(formatters.get(j))) {
				found = true;
				break;
			}
		}
		return found;
	}
	
	/**
	 * Rebuilds the array from the current formatters followed by each new pattern in order,
	 * skipping any equal to one already present. A bad locale suffix throws ParseException before
	 * the array is replaced, so the old list stays. currIndex is kept.
	 */
	void addFormats(String[] fmts) throws ParseException {
		ArrayList<DateFormat> formatters = new ArrayList<DateFormat>(fmts.length);
		for (int i=0; i< this.formatters.length;++i) {
			formatters.add(this.formatters[i]);
		}

		for (int i=0; i< fmts.length;++i) {
			FormatInfo fi = FormatInfo.parse(fmts[i]);
			// New formats follow the instance time zone, like the built-in ones.
			fi.format.setTimeZone(time_zone);
			if (!exists(formatters, fi.format)) {
				formatters.add(fi.format);
			}
		}
		this.formatters = formatters.size() > 0 ? formatters.toArray(new DateFormat[formatters.size()]):null;
	}

	DateFormat getFormatter() {
		return currIndex>=0 ? formatters[currIndex] : nextFormatter();
	}
	/**
	 * Round-robin advance: with three formatters, currIndex goes 0, 1, 2 and then wraps back to 0.
	 */
	DateFormat nextFormatter() {
		currIndex++;
		if (currIndex >= formatters.length) currIndex = 0;
		return formatters[currIndex];
	}
	
	/**
	 * Returns the config for the first instance whose name child matches ignoring case. A missing
	 * file, zero or several ifsdate elements, or no matching instance all end in
	 * FileNotFoundException; malformed XML throws SAXException from the parser instead.
	 */
	static Config Load(String instance, String propertyFile) throws SAXException, IOException, ParserConfigurationException {
		System.out.println("Check property file " + propertyFile);
		Node inst = null;
		File file = new File(propertyFile);
		if (file.exists() && file.isFile()) {
			System.out.println("Read property file " + propertyFile);
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities or DTDs
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(file);
	        doc.getDocumentElement().normalize();
	        NodeList ifsdate = doc.getElementsByTagName("ifsdate");
	        if (ifsdate.getLength()==1) {
	        	Node instances = getChild(ifsdate.item(0),"instances");
	        	if (instances != null) {
	        		ChildIterator it = new ChildIterator(instances, "instance");
	        		while (it.hasNext()) {
	        			Node n = it.next();
	        			String name = getChildValue(n, "name");
	        			if (name != null && instance.compareToIgnoreCase(name) == 0) {
	        				inst = n;
	        				System.out.println("Reading instance " + instance);
	        				break;
	        			}
	        		}
	        	}
	        }
		}
		if (inst==null) {
			System.out.println(propertyFile + " is not found or not a valid property file.");
			throw new FileNotFoundException(propertyFile + " is not found or not a valid property file.");
		} else
			return LoadInstanceConfig(inst);
	}


	/**
	 * Missing or unknown settings fall back to the JVM defaults. The list holds the style
	 * combinations, then a fixed pattern, then custom formats; duplicates are dropped only for the
	 * last two groups.
	 */
	private static Config LoadInstanceConfig(Node instance) {
		String ifs_root = getChildValue(instance, "ifs-root");
		TimeZone time_zone = TimeZone.getDefault();
		Locale locale = Locale.getDefault();
		Locale c;
		String tz = getChildValue(instance, "time-zone");
		String[] tzs = TimeZone.getAvailableIDs();
		// The ID must match an available one exactly, including case; an absent or unknown
		// time-zone keeps the default.
		for  (int i=0; i<tzs.length; ++i) {
			if (tz != null && tz.compareTo(tzs[i]) == 0) {
				time_zone = TimeZone.getTimeZone(tzs[i]);
				break;
			}
		}
		Node loc = getChild(instance,"locale");
		// getChild returns null for a null parent, so a missing locale element leaves all three
		// values null.
		String lang = getChildValue(loc,"lang");
		String country = getChildValue(loc,"country");
		String variant = getChildValue(loc,"variant");
		c = (lang==null || country==null) ? null : (variant==null) ? new Locale(lang, country) : new Locale(lang, country, variant);
		// A missing lang or country, or a locale the platform does not provide, yields null, and
		// the default locale is kept.
		if (c != null) c = toLocaleInstance(c);
		if (c != null) locale = c;

		Config cfg = new Config();
		cfg.ifs_root = ifs_root;
		cfg.locale = locale;
		cfg.time_zone = time_zone;

		ArrayList<DateFormat> fmts = new ArrayList<DateFormat>(3*6);
		int[] styles = new int[] { DateFormat.LONG, DateFormat.FULL, DateFormat.MEDIUM, DateFormat.SHORT };
		// the loop indices themselves are used as the date and time style values
		for (int i=0; i< styles.length;++i) {
			for (int j=0; j< styles.length; ++j) {
				// The four styles give sixteen formatters: date style FULL, LONG, MEDIUM, SHORT in
				// turn, each paired with the time styles in the same order.
				DateFormat fmt = DateFormat.getDateTimeInstance(i, j, locale);
				fmt.setTimeZone(time_zone);
				fmts.add(fmt);
			}
		}
		// Added unless an equal formatter is already present; its locale does not follow the
		// configured one.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS",toLocaleInstance(Locale.US));
		sdf.setTimeZone(time_zone);
		if (!exists(fmts,sdf)) fmts.add(sdf);
		
		Node customFormats = getChild(instance,"custom-formats");
		if (customFormats != null) {
			ChildIterator it = new ChildIterator(customFormats,"format");
			while (it.hasNext()) {
				Node fmt = it.next();
				// The text is a raw pattern in the JVM default locale; an invalid pattern makes
				// the SimpleDateFormat constructor throw IllegalArgumentException.
				DateFormat df = new SimpleDateFormat(fmt.getTextContent());
				df.setTimeZone(time_zone);
				if (!exists(fmts,df)) fmts.add(df);
			} 
		}
		cfg.formatters = fmts.toArray(new DateFormat[fmts.size()]);
		System.out.println("Locale    :" + locale);
		System.out.println("Time Zone :" + time_zone);
		System.out.println("Supported formats ==");
		// Formats the current time with each formatter so the output shows every supported shape.
		Date date = new Date();
		for (int i=0; i<cfg.formatters.length; ++i)
			System.out.println(" " + cfg.formatters[i].format(date));
		return  cfg;
	}
	/**
	 * Returns the platform's own Locale equal to the argument, or null when the platform does not
	 * list one; callers use the null as a validity check.
	 */
	static Locale toLocaleInstance(Locale locale) {
		Locale[] locales = Locale.getAvailableLocales();
		for (int i=0; i<locales.length; ++i) {
			if (locale.equals(locales[i])) return locales[i];
		}
		return null;
	}

	/**
	 * An element with empty text counts as absent, so callers only test for null.
	 */
	private static String getChildValue(Node parent, String nodeType) {
		Node n = getChild(parent, nodeType);
		String s = n!=null ? n.getTextContent() : null;
		return "".equals(s) ? null : s;
	}
	/**
	 * Returns the first direct child whose name matches ignoring case; a null parent gives null.
	 */
	private static Node getChild(Node parent, String nodeType) {
		if (parent!= null) {
			NodeList children = parent.getChildNodes();
			int count = children !=null ? children.getLength() : 0;
			for (int i=0; i<count; ++i) {
				Node child = children.item(i);
				if (nodeType.compareToIgnoreCase(child.getNodeName())==0)
					return child;
			}
		}
		return null;
	}

}
