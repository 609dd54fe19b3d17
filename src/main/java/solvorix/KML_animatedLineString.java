/*
 * Writes a GPS track as KML, with one coloured line segment for each consecutive pair of records,
 * each stamped with its start time for time animation. generateKML writes the header, body and
 * footer in that order and then closes the writer, so a writer serves for one call only. The
 * header centres the view on the first record, so the list must not be empty. A single record
 * gives a file with no segments. Each segment's colour comes from its starting record's
 * measurement on a log scale.
 */
package solvorix;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class KML_animatedLineString implements KMLgenerator {

	public void generateKML(List<GPSrecord> gpslist, BufferedWriter w)
			throws IOException {
		
		WriteHeader(w, gpslist);
		WriteBody(w, gpslist);
		WriteFooter(w, gpslist);
		w.flush();
		w.close();
	}

	static void WriteHeader(BufferedWriter w, List<GPSrecord> gpslist)
			throws IOException {
		w
				.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		w
				.write("<kml xmlns=\"http://earth.google.com/kml/2.0\"> <Folder> <name>Solvorix GPS trace</name> <open>0</open> <LookAt>");
		w.write("<longitude>" + gpslist.get(0).longitude
				+ "</longitude>  <latitude>" + gpslist.get(0).latitude
				+ "</latitude>  <range>1023.916841486158</range> <tilt>30</tilt>");
		w.write("<heading>0.002571939014361242</heading> </LookAt>");
		w.newLine();
		w.newLine();
	}

	void WriteBody(BufferedWriter w, List<GPSrecord> gpslist)
			throws IOException {
		
		String output = new String();
		// The times end in "Z", so they are formatted in UTC.
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		// Stops one short of the end because segment i joins record i to record i+1; KML wants
		// longitude before latitude.
		for (int i = 0; i < gpslist.size() - 1; i++) {
			w.write("<Placemark><LineString><coordinates>");
			output = gpslist.get(i).longitude + "," + gpslist.get(i).latitude
					+ " " + gpslist.get(i + 1).longitude + ","
					+ gpslist.get(i + 1).latitude;
			w.write(output);
			w.write("</coordinates></LineString>");
			w.write("<Style><LineStyle><color>");
			output = numberToColor(gpslist.get(i).measurement);
			System.out.println(output + " " + gpslist.get(i).measurement);
			w.write(output);
			w.write("</color><width>10</width>");
			w.write("</LineStyle></Style>");
			w.write("<TimeSpan><begin>");
			c.setTimeInMillis(gpslist.get(i).time_ms);
			w.write(calendarToString(c));
			w.write("</begin></TimeSpan>");
			w.write("</Placemark>");
			w.newLine();
		}
	}

	static void WriteFooter(BufferedWriter w, List<GPSrecord> gpslist)
			throws IOException {
		w.newLine();
		w.write(" </Folder> </kml>");
		w.flush();
	}

	/**
	 * Builds year-month-dayThour:minute:second with a trailing Z, zero-padding every field but the
	 * year to two digits.
	 */
	String calendarToString(Calendar c) {
		String output = Integer.toString(c.get(Calendar.YEAR));
		output += "-";
		// Calendar.MONTH is zero-based
		String s = Integer.toString(c.get(Calendar.MONTH) + 1);
		if (s.length() == 1)
			s = "0" + s;
		output += s + "-";
		s = Integer.toString(c.get(Calendar.DAY_OF_MONTH));
		if (s.length() == 1)
			s = "0" + s;
		output += s + "T";
		s = Integer.toString(c.get(Calendar.HOUR_OF_DAY));
		if (s.length() == 1)
			s = "0" + s;
		output += s + ":";
		s = Integer.toString(c.get(Calendar.MINUTE));
		if (s.length() == 1)
			s = "0" + s;
		output += s + ":";
		s = Integer.toString(c.get(Calendar.SECOND));
		if (s.length() == 1)
			s = "0" + s;
		output += s + "Z";
		return output;
	}

	/**
	 * Maps log10(d) from 0..2 onto 0..1020 and then onto a black-blue-cyan-yellow-red ramp. For
	 * example d=10 gives x=510, which yields blue 255, green 255 and red 0, returned as FFffff00
	 * (alpha, blue, green, red). Zero and negative d give -infinity or NaN, which both end as x=0
	 * (black).
	 */
	String numberToColor(double d) {
		d = Math.log10(d) / 2.0;
		d *= 1020.0;
		d = Math.max(d, 0.0);
		d = Math.min(d, 1020.0);
		int x = (int) d;
		System.out.println(x);

		int blue = Math.min(x, 765 - x);
		x -= 255;
		int green = Math.min(x, 765 - x);
		x -= 255;
		int red = x;

		String b = S256ToHex(blue);
		String g = S256ToHex(green);
		String r = S256ToHex(red);

		return "FF" + b + g + r;
	}

	/**
	 * Clamps to 0..255 and pads to two lowercase hex digits, so 10 gives 0a and 300 gives ff.
	 */
	String S256ToHex(int x) {
		x = Math.min(x, 255);
		x = Math.max(x, 0);
		String s = Integer.toHexString(x);
		if (s.length() == 1)
			s = "0" + s;
		return s;
	}
}
