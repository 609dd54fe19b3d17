package solvorix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Saving the output file: WriteHeader's names and units stand over WriteData's values.
 */
public class ExportTest {

    /** Saves and checks that names, units (when exported) and every row have as many fields. */
    private static String[] saved(solvorixData data) throws Exception {
        String[] lines = Samples.save(data);
        int names = lines[5].split("\t").length;
        for (int i = 6; i < lines.length; i++) {
            assertEquals(data.FileName + " line " + i + ": " + lines[5] + " / " + lines[i], names, lines[i].split("\t").length);
        }
        return lines;
    }

    private static String value(String[] lines, String name, int line) {
        List<String> names = Arrays.asList(lines[5].split("\t"));
        assertTrue(lines[5], names.contains(name));
        // The column index comes from the names line, so the check survives columns being added or
        // reordered.
        return lines[line].split("\t")[names.indexOf(name)];
    }

    @Test
    public void savesWithEveryOption() throws Exception {
        solvorixData data = Samples.load("pcb22.txt", 10);
        data.exportTimeStamp = true;
        data.exportAuxiliaryData = true;
        data.exportUnits = true;
        data.setUseTimeSinceMidnight(true);
        String[] lines = saved(data);
        assertEquals("[File start time: 08:15:33]", lines[3]);
        assertEquals("TimeStamp\tTime\tLDSA\tT\tRH\tP\taltitude\tUcorHi\tUcorLo\tIdiffHi\tIdiffLo\tEMzero", lines[5].trim());
        assertEquals("°C", value(lines, "T", 6));
        // 08:15:33 is 29733 s after midnight, and the first 10 s block is centred 4.5 s later.
        assertEquals(String.valueOf(29733 + 4.5), value(lines, "Time", 7));
        assertEquals("46.02", value(lines, "LDSA", 7));
        // One units row plus two data rows, since 25 one-second rows averaged over 10 s make two
        // full blocks.
        assertEquals(3, lines.length - 6);
    }

    @Test
    public void referenceInstrumentsSaveTheirNumber() throws Exception {
        String[] cpc = saved(Samples.load("cpc.txt", 1));
        assertEquals("Time\tNumber", cpc[5].trim());
        assertEquals("10050", value(cpc, "Number", 6));
        solvorixData smps = Samples.load("smps.txt", 540);
        String[] lines = saved(smps);
        assertEquals("1.62", value(lines, "GSD", 6));
        assertEquals("1.68", value(lines, "GSD", 7));
        assertEquals("1.74", value(lines, "GSD", 8));
    }

    @Test
    public void defaultOptionsNameEveryValue() throws Exception {
        // row 4: LDSA 23.62 at pump PWM 60, flow-corrected by 1.0428
        assertEquals("24.63", value(saved(Samples.load("ambient_sensirion.txt", 1)), "LDSAcorr", 10));
        // These files are only held to the field-count check inside saved().
        saved(Samples.load("ambient9_single.txt", 1));
        saved(Samples.load("p2_nobins.txt", 1));
        saved(Samples.load("p2_bins.txt", 1));
    }

    @Test
    public void p2UnitsAndDepositionVoltageOfTheRowsTime() throws Exception {
        solvorixData data = Samples.load("p2_fw340_sn8040_p930.txt", 10);
        data.exportAuxiliaryData = true;
        data.exportUnits = true;
        // The export flags are set after loading, so recalculate() runs before saving, as
        // prepare() does in the window.
        data.recalculate();
        String[] lines = saved(data);
        assertEquals("1/cm^3", value(lines, "number", 6));
        // DV is 150 for rows 0-14, 400 for 15-29 and 800 for 30-44
        assertEquals("150", value(lines, "DV", 7));
        assertEquals("150", value(lines, "DV", 8));
        assertEquals("400", value(lines, "DV", 9));
        assertEquals("800", value(lines, "DV", 10));
    }

    @Test
    public void auxiliaryDataNamesEveryValueOfEachLayout() throws Exception {
        // Each pair gives a file and the T value expected in its first data row; null skips that
        // check but still checks the field counts.
        String[][] files = {{"ap.txt", "22"}, {"uptime.txt", "22"}, {"micro_emoffset_only.txt", null},
            {"p2_bins.txt", "24"}, {"ambient_sensirion.txt", "21.5"}, {"ols.csv", "24"}};
        for (String[] file : files) {
            solvorixData data = Samples.load(file[0], 10);
            data.exportAuxiliaryData = true;
            data.exportUnits = true;
            data.recalculate();
            String[] lines = saved(data);
            if (file[1] != null) {
                assertEquals(file[0], file[1], value(lines, "T", 7));
            }
        }
    }
}
