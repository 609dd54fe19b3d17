package solvorix;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.List;

/**
 * Writes a GPS track as a KML document.
 */
public interface KMLgenerator {
	void generateKML(List<GPSrecord> gpslist, BufferedWriter w) throws IOException;
}
