/*
 * Writes a GPS track as a single KML gx:Track, with a when element for each record followed by a
 * gx:coord for each record. generateKML writes the header, body and footer in order and then
 * closes the writer. The third coordinate, which KML reads as altitude, holds measurement divided
 * by 1000 instead of elevation, so the track's height shows the measurement.
 */
package solvorix;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class KML_gxTrack implements KMLgenerator {

	public void generateKML(List<GPSrecord> gpslist, BufferedWriter w) throws IOException {
		
		WriteHeader(w, gpslist);
		WriteBody(w, gpslist);
		WriteFooter(w, gpslist);
		w.flush();
		w.close();
	}

	static void WriteHeader(BufferedWriter w, List<GPSrecord> gpslist) throws IOException {
				w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
				w.write("<kml xmlns=\"http://www.opengis.net/kml/2.2\" xmlns:gx=\"http://www.google.com/kml/ext/2.2\">");
				w.write("<Folder> <Placemark>   <gx:Track>");
	}

	void WriteBody(BufferedWriter w, List<GPSrecord> gpslist)
			throws IOException {

		String output;
		// The times end in "Z", so they are formatted in UTC.
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		for (int i = 0; i < gpslist.size(); i++) {
			c.setTimeInMillis(gpslist.get(i).time_ms);
			output = "<when>" + calendarToString(c) + "</when>";
			System.out.println(i + " " + output);
			w.write(output);
			w.newLine();
		}
		// The i-th coord belongs to the i-th when, so both loops must walk the list in the same
		// order. An empty list gives a track with no points.
		for (int i = 0; i < gpslist.size(); i++) {
			output = "<gx:coord>" + gpslist.get(i).longitude + " "
					+ gpslist.get(i).latitude + " "
					+ gpslist.get(i).measurement/1000. + "</gx:coord>"; 
			System.out.println(i + " " + output);
			w.write(output);
			w.newLine();
		}
	}

	static void WriteFooter(BufferedWriter w, List<GPSrecord> gpslist) throws IOException {
		w.write("</gx:Track>  </Placemark></Folder> </kml>");
	}

	/**
	 * Produces the same zero-padded UTC timestamp format as the line-segment writer.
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
	 * Works like the line-segment ramp but over log10(d) from 3.5 to 5.5, scaled to 0..1275. For
	 * example log10(d)=4.5 gives x=637, which yields blue 128, green 255 and red 127. Every x from
	 * 1020 upward is pure red.
	 */
	String numberToColor(double d) {
		d = (Math.log10(d) - 3.5) / 2.0;
		d *= 1275.0;
		d = Math.max(d, 0.0);
		d = Math.min(d, 1275.0);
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

	String S256ToHex(int x) {
		x = Math.min(x, 255);
		x = Math.max(x, 0);
		String s = Integer.toHexString(x);
		if (s.length() == 1)
			s = "0" + s;
		return s;
	}
}
