/*
 * Builds a GPX track in a temporary file, with fixes timed relative to the loaded file's start. It
 * then checks how ReadGPSFile gives each averaged row a fix, and how the saved Lat and Long
 * columns come out. Both KML writers are run on three fixed records with a non-UTC default time
 * zone. Their output must parse as XML, and their times must appear in UTC.
 */
package solvorix;

import static org.junit.Assert.assertEquals;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

/**
 * Merging a GPS track into the averaged rows, and the two KML writers.
 */
public class GpsKmlTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * A fixed instant for the hand-built records, so the expected KML times can be written out
     * literally.
     */
    private static final long T0 = Instant.parse("2026-12-17T07:15:33Z").toEpochMilli();

    @Test
    public void gpsTrackGivesEachAveragedRowTheNearestFix() throws Exception {
        solvorixData data = Samples.load("pcb22.txt", 10);
        long start = data.convertStartDateToCalendar().getTimeInMillis();
        StringBuilder gpx = new StringBuilder("<?xml version=\"1.0\"?><gpx version=\"1.1\" xmlns=\"http://www.topografix.com/GPX/1/1\"><trk><trkseg>");
        // Fix k lies seconds[k] after the file start, at latitude 47.k, longitude 8.k and
        // elevation 400+k.
        int[] seconds = {0, 5, 15, 24};
        for (int k = 0; k < seconds.length; k++) {
            gpx.append("<trkpt lat=\"47.").append(k).append("\" lon=\"8.").append(k).append("\"><ele>").append(400 + k)
                    .append("</ele><time>").append(Instant.ofEpochMilli(start + 1000L * seconds[k])).append("</time></trkpt>");
        }
        File file = folder.newFile("track.gpx");
        Files.write(file.toPath(), gpx.append("</trkseg></trk></gpx>").toString().getBytes(StandardCharsets.UTF_8));

        List<GPSrecord> records = data.ReadGPSFile(file);
        // rows at 4.5 s and 14.5 s take the fixes at 5 s and 15 s
        assertEquals(2, records.size());
        // Row 1 at 14.5 s is nearest to fix k=2 at 15 s, hence latitude 47.2 and elevation 402.
        assertEquals(47.2, records.get(1).latitude, 0);
        assertEquals(402, records.get(1).elevation, 0);
        // The record keeps the row's time, 14.5 s, and not the fix's 15 s.
        assertEquals(start + 14500, records.get(1).time_ms);
        // The measurement carried into KML is the row's averaged LDSA.
        assertEquals(data.LDSAAv[1], records.get(1).measurement, 0);
        String[] lines = Samples.save(data);
        // After the merge, saving adds Lat and Long columns to the averaged rows.
        assertEquals("Time\tLDSA\tLat\tLong", lines[5].trim());
        assertEquals("4.5\t46.02\t47.1\t8.1", lines[6].trim());
        assertEquals("14.5\t58\t47.2\t8.2", lines[7].trim());
    }

    private static List<GPSrecord> threeRecords() {
        List<GPSrecord> records = Arrays.asList(new GPSrecord(47.1, 8.1, 400, T0),
                new GPSrecord(47.2, 8.2, 401, T0 + 10000), new GPSrecord(47.3, 8.3, 402, T0 + 20000));
        // Three distinct measurements give the writers different values to colour.
        records.get(0).measurement = 10;
        records.get(1).measurement = 100;
        records.get(2).measurement = 1;
        return records;
    }

    /** Writes in another time zone than UTC, then parses the result as XML. */
    private static String kml(KMLgenerator generator) throws Exception {
        // The default zone is restored in finally, so later tests see the original zone even if
        // writing fails.
        TimeZone zone = TimeZone.getDefault();
        StringWriter out = new StringWriter();
        try {
            // A zone away from UTC makes any local-time formatting show up in the written times.
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
            generator.generateKML(threeRecords(), new BufferedWriter(out));
        } finally {
            TimeZone.setDefault(zone);
        }
        // Parsing fails on malformed XML, so each writer's output must be well-formed with a kml
        // root.
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(out.toString().getBytes(StandardCharsets.UTF_8)));
        assertEquals("kml", doc.getDocumentElement().getTagName());
        return out.toString();
    }

    @Test
    public void animatedLineStringWritesColouredSegmentsInUtc() throws Exception {
        String kml = kml(new KML_animatedLineString());
        // Three records give two placemarks, one per segment between consecutive points.
        assertEquals(2, kml.split("<Placemark>").length - 1);
        assertEquals(true, kml.contains("<color>FFffff00</color>"));
        // Ten seconds after T0, the second record's time, written in UTC despite the Tokyo
        // default.
        assertEquals(true, kml.contains("<begin>2026-12-17T07:15:43Z</begin>"));
    }

    @Test
    public void gxTrackWritesEveryWhenAndCoordInUtc() throws Exception {
        String kml = kml(new KML_gxTrack());
        // gx:Track writes one when and one gx:coord per record.
        assertEquals(3, kml.split("<when>").length - 1);
        assertEquals(3, kml.split("<gx:coord>").length - 1);
        assertEquals(true, kml.contains("<when>2026-12-17T07:15:33Z</when>"));
    }
}
