/*
 * Builds a Swing window whose buttons drive a solvorixData object through loading, recalculation,
 * saving, statistics and KML export. open() starts a fresh solvorixData on a background thread
 * with this window as its callback. When that load reports "success", notify() promotes it to
 * loaded and data on the event thread and refills the serial chooser. Picking a serial swaps data
 * for a clone of that instrument, and "all" restores loaded. Save, Statistics and KML each run
 * prepare() first, which copies the current settings into data, recalculates and re-merges the GPS
 * track, so they act on the latest options.
 */
package solvorix;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.DecimalFormat;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * The main window: opens a data file, sets the averaging and export options, picks one instrument
 * of a multi-instrument file, saves, computes statistics, merges a GPS track and writes KML.
 */
public class solvorixTool extends JFrame implements TextCallBack {

    private final JLabel status = new JLabel("open a data file");
    private final JTextField averageField = new JTextField("1", 4);
    private final JCheckBox alignBox = new JCheckBox("align averages");
    private final JCheckBox timeStampBox = new JCheckBox("time stamp");
    private final JCheckBox auxiliaryBox = new JCheckBox("auxiliary data");
    private final JCheckBox unitsBox = new JCheckBox("units");
    private final JCheckBox midnightBox = new JCheckBox("time since midnight");
    /**
     * The "all" entry stands for the whole file; notify() adds one entry per serial only for
     * multi-instrument files.
     */
    private final JComboBox<String> serialChooser = new JComboBox<>(new String[]{"all"});
    private final JTextField fromField = new JTextField(5);
    private final JTextField toField = new JTextField(5);
    /**
     * The object being loaded on the worker thread; it becomes loaded only when the load reports
     * "success".
     */
    private solvorixData opening;
    /**
     * The full file as loaded; chooseSerial() clones single instruments from it and maps "all"
     * back to it.
     */
    private solvorixData loaded;
    /**
     * What save, statistics and KML act on: either loaded itself or a clone of one serial number.
     */
    private solvorixData data;
    /**
     * The last opened file, also used as the starting directory of the file choosers and passed to
     * SaveData.
     */
    private File opened;
    private File lastSaved;
    /**
     * Null until a track is chosen; once set, every prepare() merges it again.
     */
    private File gpx;
    /**
     * The merged track that kml() writes, refilled by each prepare() from the current averaged
     * rows.
     */
    private List<GPSrecord> records;

    public solvorixTool() {
        super("solvorix java tool " + solvorixData.VERSION);
        setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        JPanel controls = new JPanel(new GridLayout(0, 1));
        JPanel row = new JPanel();
        row.add(button("Open...", e -> open()));
        row.add(new JLabel("average over [s]"));
        row.add(averageField);
        row.add(alignBox);
        row.add(new JLabel("serial"));
        row.add(serialChooser);
        controls.add(row);
        row = new JPanel();
        row.add(timeStampBox);
        row.add(auxiliaryBox);
        row.add(unitsBox);
        row.add(midnightBox);
        row.add(button("Save...", e -> save()));
        controls.add(row);
        row = new JPanel();
        row.add(new JLabel("from [s]"));
        row.add(fromField);
        row.add(new JLabel("to [s]"));
        row.add(toField);
        row.add(button("Statistics", e -> statistics()));
        row.add(button("GPS track...", e -> chooseGPS()));
        row.add(button("KML...", e -> kml()));
        controls.add(row);
        // Refilling the list in notify() changes the selection and so also reaches chooseSerial(),
        // which returns on a null item and maps "all" to loaded; the refill therefore leaves data
        // on the full file.
        serialChooser.addActionListener(e -> chooseSerial());
        add(controls, BorderLayout.CENTER);
        add(status, BorderLayout.SOUTH);
        pack();
    }

    private JButton button(String text, java.awt.event.ActionListener action) {
        JButton b = new JButton(text);
        b.addActionListener(action);
        return b;
    }

    @Override
    public void notify(String text) {
        // A null notice follows a successful load and carries no text, so nothing is shown.
        if (text == null) {
            return;
        }
        // Notices come from the loading thread, so status and field updates are moved to the event
        // thread.
        SwingUtilities.invokeLater(() -> {
            showStatus(text);
            if (text.equals("success") && opening != null) {
                loaded = opening;
                data = loaded;
                loaded.displayWarnings();
                serialChooser.removeAllItems();
                serialChooser.addItem("all");
                // A file with a single serial number keeps only "all", since a clone would equal
                // the whole file.
                if (loaded.serialnumbers.size() > 1) {
                    for (int serial : loaded.serialnumbers) {
                        serialChooser.addItem(Integer.toString(serial));
                    }
                }
            }
        });
    }

    /** Shows a notice in the status line, widening the window where the text needs it. */
    private void showStatus(String text) {
        status.setText(text);
        pack();
    }

    private void open() {
        JFileChooser fc = new JFileChooser(opened);
        if (fc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        opened = fc.getSelectedFile();
        // Clearing these makes every button report "no data file loaded" until the new load
        // succeeds, and it keeps chooseSerial() from cloning the old file.
        loaded = null;
        data = null;
        opening = new solvorixData();
        opening.f = opened;
        opening.callback = this;
        // These settings apply to the load itself; prepare() copies them again before each later
        // action.
        opening.averageOver = averageOver();
        opening.alignAverages = alignBox.isSelected();
        opening.useTimeSinceMidnight = midnightBox.isSelected();
        // The load runs off the event thread, and its progress comes back through notify().
        new Thread(opening).start();
    }

    /**
     * Parses the averaging period in seconds, never below 1: " 30 " gives 30, "0" or "-5" give 1,
     * and "abc" gives 1.
     */
    private int averageOver() {
        try {
            return Math.max(1, Integer.parseInt(averageField.getText().trim()));
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    private void chooseSerial() {
        Object item = serialChooser.getSelectedItem();
        if (loaded == null || item == null) {
            return;
        }
        if (item.equals("all")) {
            data = loaded;
            return;
        }
        solvorixData clone = new solvorixData();
        clone.averageOver = averageOver();
        clone.callback = this;
        // The item is one of the serial strings notify() added, so it parses as an int.
        clone.CloneFromMultiFile(loaded, Integer.parseInt((String) item));
        // Copied so that the clone's KML default name, which kml() derives from data.FileName,
        // matches the opened file.
        clone.FileName = loaded.FileName;
        clone.FileDirectory = loaded.FileDirectory;
        data = clone;
        showStatus("serial number " + item);
    }

    /**
     * Applies the window's settings to the current data and recalculates; merges the GPS track
     * again when one was chosen. Returns false while no file is loaded.
     */
    private boolean prepare() {
        if (data == null) {
            showStatus("no data file loaded");
            return false;
        }
        data.averageOver = averageOver();
        data.alignAverages = alignBox.isSelected();
        data.exportTimeStamp = timeStampBox.isSelected();
        data.exportAuxiliaryData = auxiliaryBox.isSelected();
        data.exportUnits = unitsBox.isSelected();
        data.setUseTimeSinceMidnight(midnightBox.isSelected());
        // Recalculates only after every setting is in place, so the averages reflect all of them.
        data.recalculate();
        if (gpx != null) {
            // The track is merged into the averaged rows, as GpsKmlTest shows with one record per
            // averaged row, so it must be re-read after each recalculation.
            records = data.ReadGPSFile(gpx);
        }
        return true;
    }

    private void save() {
        if (prepare()) {
            File out = data.SaveData(opened, lastSaved);
            // A null result leaves lastSaved and the status line unchanged.
            if (out != null) {
                lastSaved = out;
                showStatus("saved " + out.getName());
            }
        }
    }

    private void statistics() {
        if (!prepare()) {
            return;
        }
        // The from and to fields hold seconds after the file start, and they are converted to
        // epoch milliseconds. For example, from 5 to 9 gives start+5000 to start+9000. An empty
        // field leaves that side unbounded.
        double start = data.convertStartDateToCalendar().getTimeInMillis();
        double lower = fromField.getText().trim().isEmpty() ? Double.NEGATIVE_INFINITY : start + 1000 * Double.parseDouble(fromField.getText().trim());
        double upper = toField.getText().trim().isEmpty() ? Double.POSITIVE_INFINITY : start + 1000 * Double.parseDouble(toField.getText().trim());
        data.computeSelectionStatistics(lower, upper);
        DecimalFormat df = new DecimalFormat("0.##");
        showStatus("LDSA " + df.format(data.ldsaAverage) + " um^2/cm^3, number " + df.format(data.numberAverage)
                + " 1/cm^3, diameter " + df.format(data.diameterAverage) + " nm, mass " + df.format(data.massAverage) + " ug/m^3");
    }

    private void chooseGPS() {
        JFileChooser fc = new JFileChooser(opened);
        if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            gpx = fc.getSelectedFile();
            showStatus("GPS track " + gpx.getName());
        }
    }

    private void kml() {
        // The KML records come only from a merged track, so a track must be chosen before
        // prepare() runs.
        if (gpx == null) {
            showStatus("choose a GPS track first");
            return;
        }
        if (!prepare()) {
            return;
        }
        String[] writers = {"animated line string", "gx:Track"};
        int choice = JOptionPane.showOptionDialog(this, "KML format", "KML", JOptionPane.DEFAULT_OPTION,
                JOptionPane.QUESTION_MESSAGE, null, writers, writers[0]);
        // A negative choice means the dialog was closed without picking a format.
        if (choice < 0) {
            return;
        }
        KMLgenerator generator = choice == 0 ? new KML_animatedLineString() : new KML_gxTrack();
        JFileChooser fc = new JFileChooser(lastSaved != null ? lastSaved.getParentFile() : opened);
        // The last four characters of the data file name are replaced: "pcb22.txt" becomes
        // "pcb22.kml".
        fc.setSelectedFile(new File(data.FileName.substring(0, data.FileName.length() - 4) + ".kml"));
        if (fc.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        File file = fc.getSelectedFile();
        try {
            generator.generateKML(records, new BufferedWriter(new FileWriter(file)));
            showStatus("saved " + file.getName());
        } catch (Exception ex) {
            // Any failure while writing is shown in the status line instead of being thrown out of
            // the button handler.
            showStatus(ex.toString());
        }
    }

    public static void main(String[] args) {
        // The window is built and shown on the event thread, as Swing requires.
        SwingUtilities.invokeLater(() -> new solvorixTool().setVisible(true));
    }
}
