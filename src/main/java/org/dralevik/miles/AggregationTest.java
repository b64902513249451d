/*
 * Generates a year's worth of synthetic observation records and runs them through an
 * XML-configured aggregation. main builds 1000 records spaced eight hours apart, cycling through
 * fixed principal and category values. testXMLAggregation then loads a blueprint resource and an
 * aggregation file through Monk into a top-level Range. It adds every record to that Range,
 * serializes the result with XMLFactory and writes it to a file. Instances compare by observation
 * time, so they can be sorted chronologically.
 */
package org.dralevik.miles;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.dralevik.monk.Monk;
import org.dralevik.monk.MonkException;
import org.dralevik.monk.XMLFactory;
import org.dralevik.monk.XMLInfoException;

public class AggregationTest implements Comparable {

	public void setObservationTime(Long observationTime) {
		this.observationTime = observationTime;
	}

	public void setObservationType(String observationType) {
		this.observationType = observationType;
	}

	public void setObservationSite(String observationSite) {
		this.observationSite = observationSite;
	}

	public void setOrganizationName(String organizationName) {
		this.organizationName = organizationName;
	}

	public void setPrincipalID(String principalID) {
		this.principalID = principalID;
	}

	public void setObservationCategory(String observationCategory) {
		this.observationCategory = observationCategory;
	}

	/**
	 * Orders by observationTime when the other object is an AggregationTest, and returns -1 for
	 * any other type. Both records need a non-null time, or Long.compareTo throws a
	 * NullPointerException.
	 */
	public int compareTo(Object inRHS) {
		int retValue = -1;
		if(inRHS instanceof AggregationTest) {
			AggregationTest rhs = (AggregationTest)inRHS;
			retValue = getObservationTime().compareTo(rhs.getObservationTime());
		}
		return retValue;
	}

	/**
	 * Any load or parse failure prints a message and returns before portfolio is touched, so
	 * records are added only to a successfully built Range.
	 */
	public static void testXMLAggregation(AggregationTest[] portfolio) {
		Range topLevel = null;
		InputStream blueprintsStream = null, aggregationsStream = null;
		try {
			blueprintsStream = AggregationTest.class.getResourceAsStream("blueprints.xml");
			if(blueprintsStream == null) {
				System.err.println("cannot find blueprints file");
				return;
			}
			aggregationsStream = new FileInputStream("c:/6thWorkspace/6thServer/config/sixth-aggregation.xml");
			Monk monk = Monk.createMonk(blueprintsStream);
			topLevel = (Range)monk.create(aggregationsStream);
		}
		catch(IOException ioe) {
			System.err.println("IOE:  " + ioe);
			return;
		}
		catch(MonkException ex) {
			System.err.println("MonkException:  " + ex);
			return;
		}
		finally {
			try { if(blueprintsStream != null) blueprintsStream.close(); } catch(IOException ioe) {}
			try { if(aggregationsStream != null) aggregationsStream.close(); } catch(IOException ioe) {}
		}

		// Records are added in array order, which in main is ascending time.
		for(int idx = 0; idx < portfolio.length; ++idx) {
			topLevel.add(portfolio[idx]);
		}

		try {
			String answer = XMLFactory.createXML(topLevel);
			try {
				FileOutputStream fos = new FileOutputStream("c:/tmp/answer.xml");
				PrintWriter pw = new PrintWriter(fos);
				pw.println(answer);
				pw.flush();
				pw.close();
			}
			catch(IOException ioe) {
				System.err.println("IOE:  " + ioe);
			}
		}
		catch(XMLInfoException ex) {
			System.err.println("XMLInfoException:  " + ex);
			return;
		}
	}

	/**
	 * main cycles these by record index, so index 5 gets principals[5 % 3] = carol and
	 * categories[5 % 4] = DEBUG.
	 */
	private static String[] principals = {"alice", "bob", "carol"};
	private static String[] categories = {"EDIT", "DEBUG", "VIEW", "BUILD"};

	public static void main(String[] argv) {
		DateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss a");
		Date start = null;
		try {
			start = dateFormat.parse("01/01/2005 00:00:00 AM");
		}
		catch(ParseException ex) {
			System.err.println("ParseException:  " + ex);
			System.exit(-1);
		}
		AggregationTest[] tests = new AggregationTest[1000];
		long curr = start.getTime();
		for(int idx = 0; idx < tests.length; ++idx) {
			tests[idx] = new AggregationTest();
			// 28800000 ms is 8 hours, so the first record falls at 08:00 on the start day and 1000
			// records span 8000 hours.
			curr += 28800000;
			tests[idx].setObservationTime(new Long(curr));
			tests[idx].setOrganizationName("example");
			tests[idx].setPrincipalID(principals[idx % principals.length]);
			tests[idx].setObservationCategory(categories[idx % categories.length]);
		}

		testXMLAggregation(tests);
	}

	/**
	 * main sets no site or type, so those two stay null for generated records.
	 */
	private Long observationTime = null;
	private String organizationName = null;
	private String principalID = null;
	private String observationCategory = null;
	private String observationSite, observationType;
	/**
	 * @return Returns the observationType.
	 */
	public String getObservationType() {
		return this.observationType;
	}
	/**
	 * @return Returns the observationSite.
	 */
	public String getObservationSite() {
		return this.observationSite;
	}
	/**
	 * @return Returns the observationTime.
	 */
	public Long getObservationTime() {
		return this.observationTime;
	}
	/**
	 * @return Returns the organizationName.
	 */
	public String getOrganizationName() {
		return this.organizationName;
	}
	/**
	 * @return Returns the principalID.
	 */
	public String getPrincipalID() {
		return this.principalID;
	}
	/**
	 * @return Returns the observationCategory.
	 */
	public String getObservationCategory() {
		return this.observationCategory;
	}
}
