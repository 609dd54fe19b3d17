package solvorix;

import static org.junit.Assert.assertTrue;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads the cut-down sample files of src/test/resources as the main window does, and saves
 * through WriteHeader and WriteData as SaveData does.
 */
final class Samples {

    static solvorixData load(String name, int averageOver) throws Exception {
        solvorixData data = new solvorixData();
        data.f = new File(Samples.class.getResource("/" + name).toURI());
        data.averageOver = averageOver;
        List<String> notices = new ArrayList<>();
        data.callback = notices::add;
        data.run();
        assertTrue(name + ": " + notices, notices.contains("success"));
        return data;
    }

    static String[] save(solvorixData data) throws IOException {
        StringWriter out = new StringWriter();
        BufferedWriter w = new BufferedWriter(out);
        data.WriteHeader(w);
        data.WriteData(w);
        w.flush();
        // lines 0-3 are the bracketed header, 4 is empty, then names, units (if asked) and rows
        return out.toString().split(System.getProperty("line.separator"));
    }
}
