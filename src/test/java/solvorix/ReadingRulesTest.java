package solvorix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The rules that loading, averaging, warnings, statistics and the split by serial number rest on.
 */
public class ReadingRulesTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void selftestAndDutyCycleEndingNearTheFileEndStayInsideTheData() throws Exception {
        solvorixData pcb23 = Samples.load("pcb23_selftest_near_end.txt", 1);
        // median of LDSA 5 to 15 s after the selftest start (rows 35-44: 112.5 ... 117) / 100
        assertEquals(1.15, pcb23.gain[1], 1e-6);
        assertTrue((pcb23.status[59] & pcb23.STATUS_SELFTEST) != 0);
        // duty cycle in rows 10-25 of 30, marked from row 8 on
        solvorixData p2 = Samples.load("p2_dutycycle_end.txt", 1);
        assertEquals(15.1575, p2.ldsaAverage, 1e-3);
    }

    @Test
    public void ambientGainIsRampedBetweenStepsAndMayNeverStep() throws Exception {
        solvorixData stepped = Samples.load("ambient_sensirion.txt", 1);
        // gain steps from 25 to 26 at row 9: rows 0-9 ramp linearly
        assertEquals(25 + 4.0 / 9, stepped.calcgain[4], 1e-4);
        assertEquals(26.0, stepped.meangain, 1e-6);
        solvorixData constant = Samples.load("ambient_sensirion_constgain.txt", 1);
        assertEquals(26.605263, constant.ldsaAverage, 1e-4);
    }

    @Test
    public void uptimeColumnsReadHumidityAndPumpCurrent() throws Exception {
        solvorixData data = Samples.load("uptime.txt", 1);
        assertTrue(data.has_humidity && data.has_pumpcurrent);
        assertEquals(45.0, data.RH[0], 1e-6);
        assertEquals(105.0, data.pumpcurrent[0], 1e-6);
    }

    @Test
    public void multiInstrumentFormatHasNoSpareSlotsAndNoGainTerm() throws Exception {
        solvorixData data = Samples.load("ambient9_single.txt", 60);
        // 32 rows of 10 s make five full 60 s blocks
        assertEquals(5, data.timeAverage.length);
        data.averageOver = 1;
        data.recalculate();
        // LDSAcorr is LDSA with the pump-PWM flow correction alone (PWM 60 on every 4th row)
        assertEquals(19.45321, data.ldsaAverageCorr, 1e-4);
    }

    @Test
    public void timeSinceMidnightStartsAtTheFirstRow() throws Exception {
        solvorixData smps = Samples.load("smps.txt", 1);
        smps.setUseTimeSinceMidnight(true);
        assertEquals(14 * 3600 + 5 * 60, smps.timeoffset);
        solvorixData cpc = Samples.load("cpc.txt", 1);
        cpc.setUseTimeSinceMidnight(true);
        assertEquals(8 * 3600 + 15 * 60, cpc.timeoffset);
        solvorixData ambient = new solvorixData();
        ambient.useTimeSinceMidnight = true;
        ambient.callback = text -> { };
        assertTrue(ambient.ReadDataFile(new File(getClass().getResource("/ambient9_single.txt").toURI())));
        assertEquals(8 * 3600 + 15 * 60 + 30, ambient.timeoffset);
    }

    @Test
    public void splitKeepsStatusIntervalAndMass() throws Exception {
        solvorixData multi = Samples.load("ambient9_multi.txt", 60);
        assertEquals(2, multi.serialnumbers.size());
        solvorixData clone = new solvorixData();
        clone.averageOver = 60;
        clone.callback = text -> { };
        clone.CloneFromMultiFile(multi, 4007);
        assertEquals(30, clone.datapoints);
        assertEquals(10.0, clone.interval, 0);
        assertEquals(5, clone.timeAverage.length);
        int selftest = 0;
        for (int s : clone.status) {
            selftest += s == 128 ? 1 : 0;
        }
        assertEquals(2, selftest);
        clone.computeSelectionStatistics(Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY);
        assertEquals(32.0, clone.ldsaAverage, 1e-4);
        // 9000 particles of 60 nm
        assertEquals(9000 * 3.1415 * 6.38 / 6 * 60 * 60 * 60 * 1.2e-9, clone.massAverage, 1e-4);
    }

    @Test
    public void statisticsCountBothBoundsOfTheRange() throws Exception {
        solvorixData data = Samples.load("pcb22.txt", 1);
        Calendar start = data.convertStartDateToCalendar();
        assertEquals(0, start.get(Calendar.MILLISECOND));
        for (int k = 0; k < 5; k++) {
            long millis = data.convertStartDateToCalendar().getTimeInMillis();
            data.computeSelectionStatistics(millis + 5000, millis + 9000);
            // rows 5 to 9
            assertEquals(51.872, data.ldsaAverage, 1e-4);
            Thread.sleep(3);
        }
    }

    @Test
    public void averagingAlignsBlocksToTheClock() throws Exception {
        solvorixData data = Samples.load("pcb22.txt", 10);
        assertEquals(4.5, data.timeAverage[0], 1e-9);
        assertEquals(14.5, data.timeAverage[1], 1e-9);
        data.alignAverages = true;
        data.recalculate();
        // start 08:15:33: 7 s are skipped so that the block starts at 08:15:40
        assertEquals(1, data.timeAverage.length);
        assertEquals(11.5, data.timeAverage[0], 1e-9);
        // 10 s rows from 08:15:30: 30 s are skipped, so the first block starts at 08:16:00
        solvorixData ambient = Samples.load("ambient9_single.txt", 60);
        ambient.alignAverages = true;
        ambient.recalculate();
        assertEquals(55.0, ambient.timeAverage[0], 1e-9);
        // a start on the block boundary (12:00:00) skips nothing
        solvorixData ols = Samples.load("ols.csv", 10);
        ols.alignAverages = true;
        ols.recalculate();
        assertEquals(4.5, ols.timeAverage[0], 1e-9);
        // a file shorter than one block loads with no blocks
        assertEquals(0, Samples.load("pcb22.txt", 30).timeAverage.length);
    }

    @Test
    public void pressureCorrectionCarriesSurfaceAndMassWithTheDiameter() throws Exception {
        solvorixData data = Samples.load("p2_fw340_sn8040_p930.txt", 1);
        data.fixMissingCompensation();
        // deposition voltage jumps at row 15: rows 15-18 keep row 14's diameter and number
        for (int i = 15; i <= 18; i++) {
            assertEquals(data.number[14], data.number[i], 0);
            assertEquals(data.number[i] * 3.1415 * 2.28e-06 * data.diameter[i] * data.diameter[i], data.surface[i], 1e-2);
            assertEquals(data.surface[14], data.surface[i], 0);
        }
    }

    /** Loads a copy of a sample whose data rows (after the first headerLines) have regex replaced. */
    private solvorixData loadChanged(String name, int headerLines, String regex, String replacement) throws Exception {
        List<String> lines = Files.readAllLines(new File(getClass().getResource("/" + name).toURI()).toPath(), StandardCharsets.UTF_8);
        List<String> changed = new ArrayList<>(lines.subList(0, headerLines));
        for (String line : lines.subList(headerLines, lines.size())) {
            changed.add(line.replaceAll(regex, replacement));
        }
        File file = folder.newFile("changed_" + name);
        Files.write(file.toPath(), changed, StandardCharsets.UTF_8);
        solvorixData data = new solvorixData();
        data.f = file;
        data.callback = text -> { };
        data.run();
        return data;
    }

    @Test
    public void warningsFlagHighTemperatureAndFlow() throws Exception {
        solvorixData data = loadChanged("pcb21.txt", 5, "\t22(\\.\\d)?\t", "\t45\t");
        assertTrue(data.errorMessage, data.errorMessage.contains("Temperature was above 40°C on 25 datapoints"));
        assertTrue((data.status[0] & 2048) != 0);
        // PCB 2.3 at 1 s: flow 0.7 is flagged, and the flagged rows stay in the averages
        solvorixData flow = loadChanged("pcb23_selftest_near_end.txt", 8, "^((?:[^\\t]*\\t){8})[^\\t]*", "$1" + "0.7");
        assertTrue(flow.errorMessage, flow.errorMessage.contains("the flow appears high on"));
        assertEquals(Samples.load("pcb23_selftest_near_end.txt", 1).ldsaAverage, flow.ldsaAverage, 1e-9);
    }
}
