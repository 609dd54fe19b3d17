/*
 * Holds one GPS fix (latitude, longitude, elevation, epoch-millisecond time) plus a measured
 * value. The four-argument constructor and set fill the same four fields and never touch
 * measurement, so callers assign it separately.
 */
package solvorix;

import java.util.Calendar;

public class GPSrecord {
	public double latitude;
	public double longitude;
	public double elevation;
	public long time_ms;
	public double measurement;
	
	public GPSrecord(double lat, double lon, double ele, long date_in_milis) {
		latitude=lat;
		longitude=lon;
		elevation=ele;
		time_ms=date_in_milis;		
	}
	
	public GPSrecord() {
		latitude=0;
		longitude=0;
		time_ms=0;
		elevation=0;		
	}
	
	public void set(double lat, double lon, double ele, long date_in_milis) {
		latitude=lat;
		longitude=lon;
		elevation=ele;
		time_ms=date_in_milis;		
	}		
	
	/**
	 * Prints the time in the default time zone, then the raw fields.
	 */
	public void print() {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time_ms);
		System.out.println(c.getTime().toString());
		System.out.println("time "+time_ms+" lat "+latitude+" lon "+longitude+" ele "+elevation+" value "+measurement);		
	}
}
