/*
 * A parameterized test that opens one sample file per run and checks what the reader derives from
 * it. Each row gives the file, the expected fileVersion, the number of datapoints, the LDSA mean
 * and the number mean. NaN marks a mean that is not checked. Every file is loaded with averageOver
 * 1, so the averages are plain means of the rows.
 */
package solvorix;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

/**
 * Opening a data file of every format the reader knows: the expected averages are the
 * plain means of the file's LDSA (or, for the reference instruments, number) column.
 */
@RunWith(Parameterized.class)
public class ReadFormatsTest {

    @Parameters(name = "{0}")
    public static Collection<Object[]> files() {
        // NaN serves as "not checked"; the reference instruments have no LDSA and the others have
        // no checked number.
        double none = Double.NaN;
        return Arrays.asList(new Object[][]{
            {"pcb21.txt", 1, 25, 51.5788, none},
            {"pcb22.txt", 2, 25, 51.5788, none},
            {"tem.txt", 3, 25, 51.5788, none},
            // selftest from row 30 to the end: only rows 0-29 count
            {"pcb23_selftest_near_end.txt", 4, 60, 19.669, none},
            {"ap.txt", 5, 25, 51.5788, none},
            {"ap_noheader.txt", 5, 25, 51.5788, none},
            {"micro.txt", 7, 25, 51.5788, none},
            {"uptime.txt", 7, 25, 51.5788, none},
            {"p2_nobins.txt", 6, 25, 25.6328, none},
            {"p2_bins.txt", 6, 25, 25.6328, none},
            {"p2light.txt", 12, 25, 25.6328, none},
            {"ols.csv", 11, 25, 44.6024, none},
            {"p2download.csv", 9, 25, 44.6024, none},
            // the first row only gives the start time
            {"ambient_sensirion.txt", 8, 39, 20.463077, none},
            {"ambient9_single.txt", 9, 32, 19.25, none},
            {"ambient9_multi.txt", 9, 60, 22.0, none},
            {"cpc.txt", 99, 30, none, 10725.0},
            {"smps.txt", 100, 12, none, 5545.191667},
        });
    }

    private final String file;
    private final int fileVersion;
    private final int datapoints;
    private final double ldsa;
    private final double number;

    /**
     * The arguments arrive in the column order of the rows in files().
     */
    public ReadFormatsTest(String file, int fileVersion, int datapoints, double ldsa, double number) {
        this.file = file;
        this.fileVersion = fileVersion;
        this.datapoints = datapoints;
        this.ldsa = ldsa;
        this.number = number;
    }

    @Test
    public void loads() throws Exception {
        // Averaging over 1 s keeps every row, so ldsaAverage and numberAverage are plain means.
        solvorixData data = Samples.load(file, 1);
        assertEquals(fileVersion, data.fileVersion);
        assertEquals(datapoints, data.datapoints);
        if (!Double.isNaN(ldsa)) {
            // LDSA is compared to within 1e-3, and number to within 1e-2 because of its larger
            // magnitude.
            assertEquals(ldsa, data.ldsaAverage, 1e-3);
        }
        if (!Double.isNaN(number)) {
            assertEquals(number, data.numberAverage, 1e-2);
        }
    }
}
