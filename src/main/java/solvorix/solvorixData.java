/*
 * Loads time-series measurement files from many instrument formats into parallel per-sample
 * arrays, applies corrections and warnings, averages the samples into blocks, and writes
 * tab-separated output. ReadDataFile drives a load. ReadFileHeader detects the format and sets
 * fileVersion, the has_ flags and the column indexes. The body lines are counted and arrays are
 * allocated from the flags. The file is then reopened and parsed by ReadFileBody or its CPC and
 * SMPS variants. Selftest, gain, electrometer-zero and warning passes edit the raw arrays and
 * status bits, then recalculate builds averaged arrays, statistics and a size distribution. The
 * methods communicate through instance fields, so every true has_ flag needs its array allocated,
 * and exporters, GPS matching and selection statistics need recalculate to have run.
 */
package solvorix;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Runnable so a load can run on another thread; run reads the file held in field f.
 */
public class solvorixData implements Runnable {

    /**
     * Printed with three decimals in the first line of every output file written by WriteHeader.
     */
    public static final double VERSION = 1.319;

    /**
     * Receives the stack traces of caught parse and IO failures; user-facing messages go through
     * callback and dialogs instead.
     */
    private final Logger logger = Logger.getLogger(solvorixData.class.getName());

    /**
     * Seconds per raw sample. Most formats take it from the file's time column. CPC, SMPS and
     * NANEOS ambient times are shifted so the first sample is 0, and the older ambient format
     * counts from startepoch.
     */
    double[] time;
    /**
     * Mean time of the valid samples in each averaged block; a block with no valid sample keeps 0,
     * and WriteData drops such rows.
     */
    double[] timeAverage;
    /**
     * Raw electrometer readings. EMzero comes from the file's EM_offset column when there is one;
     * otherwise calculate_EM_zero derives it from neighbouring EM samples.
     */
    float[] EM;
    float[] EM2;
    float[] EMzero;
    float[] EM2zero;
    float[] EMzeroAv;
    float[] EM2zeroAv;
    float[] amplitude1;
    float[] amplitude1Av;
    float[] amplitude2;
    float[] amplitude2Av;
    float[] amplitude3;
    float[] amplitude3Av;
    float[] amplitude4;
    float[] amplitude4Av;
    float[] amplitude5;
    float[] amplitude5Av;
    float[] temperature;
    float[] temperatureAv;
    float[] RH;
    float[] RHAv;
    float[] pressure;
    float[] pressureAv;
    /**
     * Raw diffusion current; doAveraging splits each block into alternating high and low samples
     * by index parity, giving idiffAvHigh and idiffAvLow.
     */
    float[] idiff;
    float[] idiffAvLow;
    float[] idiffAvHigh;
    /**
     * Raw ucor samples, averaged into high and low halves like idiff; which parity counts as high
     * is decided from the first two ucor samples.
     */
    float[] ucor;
    float[] ucorAvLow;
    float[] ucorAvHigh;
    float[] flowAv;
    float[] depvoltage;
    float[] depvoltageAvLow;
    float[] depvoltageAvHigh;
    float[] flow;
    float[] battvoltage;
    /**
     * Per-sample bit field holding the file's status or error column plus bits this class ORs in
     * for selftest, duty cycle and warning conditions; averaging, statistics and export skip
     * samples by these bits.
     */
    int[] status;
    int[] statusAv;
    /**
     * Number of lines after the header as counted by CountLines; all raw arrays get this length,
     * and skipped or failed rows leave trailing slots at 0 (status at -1 when the file has an
     * error column).
     */
    int datapoints;
    float[] LDSA;
    float[] LDSAAv;
    float[] LDSAAvCorr;
    float[] LDSA_lowpercentile;
    float[] diameter;
    float[] diameterAv;
    float[] number;
    float[] numberAv;
    float[] mass;
    float[] massAv;
    float[] surface;
    float[] surfaceAv;
    float[] relative_standarddeviation_10min;
    float[] pumpcurrent;
    float[] gain;
    float[] gaintime;
    float[] calcgain;
    float[] sigma;
    float[] sigmaAv;
    float[] dewpoint;  //Taupunkt
    float[] partialPressure;  //Wasserdampfpartialdruck
    float storedgain = 100;
    /**
     * Bin diameters taken from header column names: up to 17 from n<diameter> columns, or up to
     * 512 from an SMPS header.
     */
    float[] SMPSdiameters;
    /**
     * Indexed [bin][sample], bin 0 being the column at firstSMPSbin; filled by the body readers
     * when the file carries bin columns.
     */
    float[][] sizedistribution;
    float[][] sizedistributionAv;
    float[] sizedistributionTotalAv;
    float[] sizedist;
    float[] midpoints;
    float[] temperature_box;
    float[] idiffoffset;
    float[] humidity_corr;
    float [] pump_pwm;
    float [] heater_pwm;
    float[] CO2;
    double[] latitude;
    double[] longitude;
    int[] serialnumber;
    /**
     * Upper-quartile gain value found by interpolate_gain.
     */
    float meangain;
    /**
     * Number of size-bin columns found; firstSMPSbin is the column index of the first one, and the
     * bins are read as consecutive columns from there.
     */
    int SMPSbins = 0;
    int firstSMPSbin = 0;
    /**
     * Log10 width of one size bin, set from the first and last SMPS diameters; the SMPS reader
     * multiplies each bin's dN/dlogD by it.
     */
    float SMPSdlog;
    /**
     * Largest bin value seen while reading; it starts at 1, so it is never 0. SMPSmaxAv is the
     * same over averaged bins and is reset to 0 by each averaging run.
     */
    double SMPSmax = 1;
    double SMPSmaxAv = 1;
    /**
     * Firmware number from the header; ReadDataFile compares it with 333 and with the 275–313
     * range for P2 files, and WriteHeader prints it.
     */
    double SWversion;
    double HWversion;
    /**
     * Startup gain from a header startup line or, for ambient files, from setgain; the header line
     * also copies it into gain[0], where check_selftest starts its interpolation.
     */
    double startupgain;
    String FullFilename;
    String FileName;
    String FileDirectory;
    /**
     * Default used until a header or the first data row sets the start; convertStartDateToCalendar
     * expects the dd.MM.yyyy form for most formats.
     */
    String startDate = "1.1.1905";
    String startTime = "12:00:00";
    /**
     * Start as seconds since midnight, e.g. 14:05:30 gives 50730; used to align averages and, with
     * useTimeSinceMidnight, as timeoffset.
     */
    int startTimeInSeconds = 0;
    /**
     * Largest row time read; doAveragingNew sizes its output from it.
     */
    int maxTimeInSeconds;
    /**
     * Added to every exported time, so output times count from midnight when it equals
     * startTimeInSeconds and from the start when it is 0.
     */
    int timeoffset = 0;
    /**
     * Serial number from the header, or one of the fixed labels CPC and SMPS; several paths call
     * Integer.valueOf on it, which throws for non-numeric text.
     */
    String SerialNumber = "";
    String CalInfo;
    String calDate;
    double calConstant;
    /**
     * From the header statistics line; warnService compares it with MAX_LDSAMIN.
     */
    int LDSAmin;
    int minutesOfOperation;
    double ldsaAverage;
    double ldsaAverageCorr;
    double surfaceAverage;
    double massAverage;
    double numberAverage;
    double diameterAverage;
    /**
     * Set by initGPS; makes WriteHeader and WriteData add latitude and longitude columns.
     */
    boolean withGPS = false;
    /**
     * Set for TEM files; suppresses the zero and flow warnings.
     */
    boolean isTEM = false;
    /**
     * Epoch milliseconds of the first data row, set only by the older ambient header parser and
     * subtracted from each ambient row time. It stays 0 otherwise, so NANEOS times are epoch
     * seconds until ReadFileBody shifts them.
     */
    public long startepoch = 0;
    /**
     * Set to 10 when an SMPS header or date shows the newer export layout; parseSMPStime then
     * reads slash dates day first.
     */
    public int AIMversion = 9;
    /**
     * Receives progress and result text; it must be non-null before ReadDataFile runs, because
     * every path notifies it without a check.
     */
    public TextCallBack callback = null;
    //define the columns for the list
    public int TIME = 0;
    public int BATTVOLTAGE = 1;
    public int IDIFF = 2;
    public int UCOR = 3;
    public int ELECTROMETER = 4;
    public int DAC = 5;
    public int STATUS = 6;
    public int IDIFFSETPOINT = 7;
    public int LDSACOLUMN = 9;
    public int TEMPERATURE = 10;
    public int HUMIDITY = 11;
    public int FLOW = 8;
    public int ERROR = 9;
    public int PUMPCURRENT = 10;
    public int DEPOSITIONVOLTAGE = 5;
    public int MASS = 0;
    public int SURFACE = 0;
    public int FAN_PWM = 3;  // solvorix micro fan speed
    public int ELECTROMETEROFFSET = 6;
    public int TEMPERATURE_BOX = 11; // solvorix micro heater temperature
    public int UPTIME = 12;
    public int IDIFFOFFSET = 13;
    public int GAIN = 14;
    public int HUMIDITY_CORR = 15;
    public int PWM_HEATER = 16;
    public int ELECTROMETER2 = 9;
    public int PRESSURE = 13;
    public int NUMBER = 1;
    public int DIAMETER = 2;
    public int AMPLITUDE1 = 4;
    public int AMPLITUDE2 = 5;
    public int AMPLITUDE3 = 0;
    public int AMPLITUDE4 = 0;
    public int AMPLITUDE5 = 0;
    public int SIGMA = 0;
    public int SERIALNUMBERCOLUMN = 17;
    public int CO2COLUMN = 0;

    /**
     * Presence flags set by header parsing or copied by CloneFromMultiFile; they decide which
     * arrays are allocated, read, averaged and exported. Apart from has_pumpcurrent for AP files,
     * nothing here sets them back to false, so a reused instance keeps flags from an earlier file.
     */
    public boolean has_time = false;
    public boolean has_battvoltage = false;
    public boolean has_idiff = false;
    public boolean has_ucor = false;
    public boolean has_electrometer = false; // electrometer current
    public boolean has_realelectrometeroffset = false; 
    public boolean has_DAC = false;
    public boolean has_status = false;
    public boolean has_idiffsetpoint = false; 
    public boolean has_LDSA = false;
    public boolean has_LDSAcorr = false;
    public boolean has_temperature = false;
    public boolean has_humidity = false;
    public boolean has_flow = false;
    public boolean has_error = false;
    public boolean has_pumpcurrent = false;
    public boolean has_depositionvoltage = false;
    public boolean has_electrometer2 = false; //analog electrometer
    public boolean has_pressure = false;
    public boolean has_number = false;
    /**
     * Set by an N(1000) column, whose values are multiplied by 1000 as they are read.
     */
    public boolean has_number1000 = false;
    public boolean has_diameter = false;
    public boolean has_amplitude1 = false;
    public boolean has_amplitude2 = false;
    public boolean has_amplitude3 = false;
    public boolean has_amplitude4 = false;
    public boolean has_amplitude5 = false;
    public boolean has_sigma = false;
    public boolean has_mass = false;
    public boolean has_surface = false;
    public boolean has_relstd = false;
    public boolean has_sizedistribution = false;
    public boolean has_pump_pwm = false; // solvorix micro
    public boolean has_electrometeroffset = false; // solvorix micro offset
    public boolean has_electrometer2offset = false;
    public boolean has_temperature_box = false; // solvorix micro box temperature
    public boolean has_uptime = false;
    public boolean has_idiffoffset = false; //solvorix micro, idiff offset
    public boolean has_gain = false; //solvorix micro, gain
    public boolean has_humidity_corr = false;
    public boolean has_heater_pwm = false;
    public boolean has_lowpercentile = false;
    public boolean has_serial = false;
    public boolean has_realsizedistribution = false;
    public boolean is_loaded = false;
    public boolean has_CO2 = false;  //co2 column
    /**
     * Options set by the caller: alignAverages and averageOver take effect at the next
     * recalculate, the export flags at the next save.
     */
    public boolean alignAverages = false;
    public boolean exportTimeStamp = false;
    public boolean exportAuxiliaryData = false;
    public boolean useTimeSinceMidnight = false;
    public boolean exportUnits = false;
    /**
     * Sticky: once a slash date in the newer SMPS layout has a second field above 12, every later
     * slash date is read month first.
     */
    public boolean flip_month_and_day = false;
    /**
     * File read by run; it must be set before the Runnable starts.
     */
    public File f;

    /**
     * Averaging window in seconds; doAveraging turns it into a sample count by dividing by
     * interval.
     */
    int averageOver = 1;   //x-second averages default to 1 = no averaging
    //instrument-dependent parameters
    private final double ZERO_OFFSET_LIMIT = 10.0;
    /**
     * Limit on |EM| for the overrange warning and the ERROR_EM_OVERRANGE bit.
     */
    public final double EM_OVERRANGE = 4050.0;
    /**
     * warnService warns when the header's LDSAmin is above this, and reports LDSAmin as a
     * percentage of it.
     */
    public final double MAX_LDSAMIN = 20e6;
    /**
     * Flow limits checked by warnFlow; samples outside them get ERROR_FLOW_LOW or ERROR_FLOW_HIGH.
     */
    public final double FLOW_MIN = 0.4;
    public final double FLOW_MAX = 0.6;
    /**
     * warnFlow checks only samples whose LDSA is above this.
     */
    public final double FLOWCHECK_LDSA_MIN = 10.0;
    public final double TEMPERATURE_HIGH = 40.0;
    public final double RH_HIGH = 70.0;
    public final double DEPOSITIONVOLTAGE_LOW = 50.0;
    //error codes
    private final int ERROR_PULSE_LOW = 1;
    private final int ERROR_PULSE_HIGH = 2;
    private final int ERROR_RH_HIGH = 4;
    private final int ERROR_OFFSET_HIGH = 8;
    private final int ERROR_FLOW_LOW = 16;
    private final int ERROR_UCOR_LOW = 16;
    private final int ERROR_BUFFER_OVERFLOW = 32;
    private final int ERROR_GENERIC = 64;
    /**
     * Selftest bit, chosen per format by ReadFileHeader: bit 20 for PCB21, PCB22, TEM and AP, 512
     * for P2, and 128 for the other formats that reach the end of header parsing. Flagged samples
     * are left out of averages, statistics and export for most formats.
     */
    public int STATUS_SELFTEST = 128;
    private final int ERROR_DEPOSITION_VOLTAGE_LOW = 128;
    private final int ERROR_HV_MODULE_FAIL = 256;
    private final int ERROR_EM_OVERFLOW = 256;
    private final int ERROR_PULSE_UNSTABLE = 512;  // not used yet ;
    /**
     * Duty-cycle flags for PCB23 (bit 12) and for P2 and P2LIGHT (bit 19); ReadFileBody widens
     * flagged ranges, and averaging skips flagged samples.
     */
    public int STATUS_DUTYCYCLE = 4096;
    public int STATUS_DUTYCYCLE_P2 = 1<<19;
    private final int ERROR_EM_OVERRANGE = 1024;
    private final int ERROR_TEMPERATURE_HIGH = 2048;
    private final int ERROR_FLOW_HIGH = 8192;

    /**
     * Three calibration sets filled from the header Cal params 1, 2, 3 and settings 3 lines; the
     * pressure-correction pass uses cal1 below 200 V deposition voltage, cal3 above 600 V and cal2
     * in between.
     */
    P2_calibration cal1 = new P2_calibration();
    P2_calibration cal2 = new P2_calibration();
    P2_calibration cal3 = new P2_calibration();
    
    //file versions
    public static final int FILEVERSION_PCB21 = 1;
    public static final int FILEVERSION_PCB22 = 2;
    public static final int FILEVERSION_TEM = 3;
    public static final int FILEVERSION_PCB23 = 4;
    public static final int FILEVERSION_AP = 5;
    public static final int FILEVERSION_P2 = 6;
    public static final int FILEVERSION_MICRO = 7;
    public static final int FILEVERSION_AMBIENT = 8;
    public static final int FILEVERSION_AMBIENT_NANEOS = 9;  //ambient zurich
    public static final int FILEVERSION_P2_DOWNLOAD = 10;
    public static final int FILEVERSION_OLS = 11;  //OLS
    public static final int FILEVERSION_P2LIGHT = 12;

    /**
     * CPC and SMPS files use separate body readers and fixed serial entries, 0 and 1, in
     * serialnumbers.
     */
    public static final int FILEVERSION_CPC = 99;
    public static final int FILEVERSION_SMPS = 100;

    /**
     * Number of averaged blocks; timeAverage, statusAv and each ...Av array have this length after
     * doAveraging.
     */
    private int avDataPoints;
    public String errorMessage; //contains warnings; may be triggered from outside, we should display the message again in that case
    /**
     * Holds one of the FILEVERSION_ constants.
     */
    public int fileVersion = FILEVERSION_PCB21; //defaults to PCB21
    /**
     * Seconds between the first two samples, set after the body is read; 0 falls back to 1, and
     * the CPC reader also raises anything below 1 to 1. doAveraging divides by it.
     */
    public double interval = 1.0;
    /**
     * Parses ambient and P2 download timestamps. It is replaced by a dd.MM.yy pattern for P2
     * download files and for ambient files whose first date has no '-', and the replacement stays
     * on the instance.
     */
    java.text.SimpleDateFormat df = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
    /**
     * Holds "a" until a header line shows a comma, semicolon or tab. Within one line a tab wins
     * over a semicolon, which wins over a comma; once set, it is not detected again.
     */
    private String grafana_delimiter = "a";

    /**
     * Distinct serial numbers in the order found; CPC files add 0 and SMPS files add 1.
     */
    ArrayList<Integer> serialnumbers = new ArrayList<>();

    /**
     * For P2 files with firmware 275 to 313 and no size bins, a serial number in this list makes
     * ReadDataFile offer the pressure correction.
     */
    List<Integer> warnList = Arrays.asList(8040, 8042, 8047, 8049, 8051, 8084, 8120, 8124, 8125, 8138, 8140, 8142, 8147, 8148, 8165, 8166, 8168, 8169, 8170, 8171, 8184, 8188, 8191, 8199, 8201, 8202, 8205, 8207, 8211, 8218, 8254, 8255, 8257, 8259, 8278, 8279, 8280, 8281, 8283, 8288, 8290, 8299, 8302,8310, 8313, 8314, 8315, 8319, 8320, 8321, 8322, 8326, 8327, 8328, 8329, 8332, 8333, 8334, 8335, 8337, 8338, 8339, 8340, 8341, 8343, 8359, 8360, 8361, 8362, 8363, 8364, 8365, 8366, 8367, 8368, 8369, 8370, 8371, 8372, 8373, 8375, 8376, 8377, 8378, 8379, 8381, 8382, 8383, 8399, 8402, 8403, 8404, 8405, 8407, 8408, 8410, 8411, 8413, 8414, 8437, 8438, 8439, 8441, 8443, 8445);

    /**
     * Sized by raw samples while ReadGPSFile fills by averaged index; doAveraging never makes more
     * blocks than samples, so the indexes fit.
     */
    public void initGPS(){
        latitude = new double[datapoints];
        longitude = new double[datapoints];
        withGPS = true;
    }

    /**
     * Reads the track points of a GPX file and gives each averaged row the position of the fix
     * nearest in time. Returns one record per averaged row with the row's time and LDSA.
     */
    public List<GPSrecord> ReadGPSFile(File gpx) {
        // fixes holds every parsed track point; records gets one entry per averaged row.
        List<GPSrecord> fixes = new ArrayList<>();
        List<GPSrecord> records = new ArrayList<>();
        try {
            // Each trkpt needs lat, lon and a time child in ISO offset form; elevation is optional
            // and 0 when absent. One malformed point throws, is logged, and the method returns an
            // empty list without touching latitude or longitude.
            NodeList points = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(gpx).getElementsByTagName("trkpt");
            for (int i = 0; i < points.getLength(); i++) {
                Element point = (Element) points.item(i);
                NodeList ele = point.getElementsByTagName("ele");
                fixes.add(new GPSrecord(Double.parseDouble(point.getAttribute("lat")), Double.parseDouble(point.getAttribute("lon")),
                        ele.getLength() > 0 ? Double.parseDouble(ele.item(0).getTextContent().trim()) : 0,
                        OffsetDateTime.parse(point.getElementsByTagName("time").item(0).getTextContent().trim()).toInstant().toEpochMilli()));
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, null, ex);
            return records;
        }
        if (fixes.isEmpty()) {
            return records;
        }
        // Arrays.binarySearch below needs the times in ascending order.
        fixes.sort((a, b) -> Long.compare(a.time_ms, b.time_ms));
        long[] fixtimes = new long[fixes.size()];
        for (int i = 0; i < fixtimes.length; i++) {
            fixtimes[i] = fixes.get(i).time_ms;
        }
        initGPS();
        // Rows hold seconds since the start, so each becomes epoch milliseconds from the start
        // date and time in the default time zone; timeAverage must exist, so recalculate has to
        // have run.
        long startmillis = convertStartDateToCalendar().getTimeInMillis();
        for (int i = 0; i < timeAverage.length; i++) {
            long t = startmillis + (long) (1000 * timeAverage[i]);
            // An exact match returns the fix index; otherwise the result is -(insertion point) -
            // 1.
            int k = Arrays.binarySearch(fixtimes, t);
            if (k < 0) {
                // Picks the nearer of the two neighbouring fixes. With fixes at 1000 and 5000 ms
                // and t = 2500, the insertion point is 1 and 1500 < 2500 selects index 0. A tie
                // picks the later fix, and times past either end take the first or last fix.
                k = -k - 1;
                if (k == fixtimes.length || (k > 0 && t - fixtimes[k - 1] < fixtimes[k] - t)) {
                    k--;
                }
            }
            GPSrecord fix = fixes.get(k);
            latitude[i] = fix.latitude;
            longitude[i] = fix.longitude;
            GPSrecord record = new GPSrecord(fix.latitude, fix.longitude, fix.elevation, t);
            // The LDSA average of the same row, or 0 when the file has no LDSA.
            record.measurement = has_LDSA ? LDSAAv[i] : 0;
            records.add(record);
        }
        return records;
    }

    /**
     * Builds a one-instrument dataset from a loaded multi-serial file. It copies the start time
     * and presence flags, counts and copies the rows whose serial matches, then derives interval
     * and recomputes everything. Arrays are allocated for each listed quantity regardless of
     * flags, so unset quantities stay zero-filled rather than null.
     */
    public void CloneFromMultiFile(solvorixData multidata, int serialnumber_selected) {
        // Forces the NANEOS ambient version whatever the source format, so recalculate runs the
        // low-percentile filter and the PWM-based LDSA correction.
        fileVersion = solvorixData.FILEVERSION_AMBIENT_NANEOS;
        SerialNumber = Integer.toString(serialnumber_selected);
        // setgain tests the SerialNumber field set on the line before, so these two lines must
        // stay in this order.
        setgain(SerialNumber);
        startDate = multidata.startDate;
        startTime = multidata.startTime;
        startTimeInSeconds = multidata.startTimeInSeconds;
        timeoffset = multidata.timeoffset;
        // Appended without a duplicate check, so cloning twice into one instance lists the serial
        // twice.
        serialnumbers.add(serialnumber_selected);
        maxTimeInSeconds = multidata.maxTimeInSeconds;

        // This method only raises flags and never lowers them, so an instance reused for a second
        // clone keeps earlier flags.
        if (multidata.has_LDSA) {
            has_LDSA = true;
        }
        if (multidata.has_LDSAcorr) {
            has_LDSAcorr = true;
        }
        if (multidata.has_number) {
            has_number = true;
        }
        if (multidata.has_diameter) {
            has_diameter = true;
        }
        if (multidata.has_flow) {
            has_flow = true;
        }
        if (multidata.has_ucor) {
            has_ucor = true;
        }
        if (multidata.has_idiff) {
            has_idiff = true;
        }
        if (multidata.has_temperature) {
            has_temperature = true;
        }
        if (multidata.has_humidity) {
            has_humidity = true;
        }
        if (multidata.has_pressure) {
            has_pressure = true;
        }
        if (multidata.has_error) {
            has_error = true;
        }
        if (multidata.has_pump_pwm) {
            has_pump_pwm = true;
        }
        if (multidata.has_temperature_box) {
            has_temperature_box = true;
        }
        if (multidata.has_electrometeroffset) {
            has_electrometeroffset = true;
        }
        if (multidata.has_realelectrometeroffset) {
            has_realelectrometeroffset = true;
        }
        if (multidata.has_uptime) {
            has_uptime = true;
        }
        if (multidata.has_gain) {
            has_gain = true;
        }
        if (multidata.has_idiffoffset) {
            has_idiffoffset = true;
        }
        if (multidata.has_humidity_corr) {
            has_humidity_corr = true;
        }
        if (multidata.has_heater_pwm) {
            has_heater_pwm = true;
        }
        if (multidata.has_lowpercentile) {
            has_lowpercentile = true;
        }
        if (multidata.has_CO2) {
            has_CO2 = true;
        }
        if (multidata.has_mass) {
            has_mass = true;
        }
        if (multidata.has_surface) {
            has_surface = true;
        }
        // Set before the copy loop so the serialnumber values are copied too.
        has_serial = true;

        //compute datapoints for current serial number in multifile
        datapoints = 0;
        // The first pass only counts matching rows, so the arrays can be sized exactly.
        for (int i = 0; i < multidata.datapoints; i++) {
            if (multidata.serialnumber[i] == serialnumber_selected) {
                datapoints += 1;
            }
        }
        System.out.println("multidata detected  " + datapoints + " data points");

        // Each array that the copy loop or averaging may touch is allocated, including those whose
        // flag stays false.
        time = new double[datapoints];
        EM = new float[datapoints];
        EMzero = new float[datapoints];
        temperature = new float[datapoints];
        temperatureAv = new float[datapoints];

        idiff = new float[datapoints];
        ucor = new float[datapoints];
        ucorAvHigh = new float[datapoints];
        ucorAvLow = new float[datapoints];
        battvoltage = new float[datapoints];
        LDSA = new float[datapoints];
        LDSA_lowpercentile = new float[datapoints];
        RH = new float[datapoints];
        RHAv = new float[datapoints];
        calcgain = new float[datapoints];
        temperature_box = new float[datapoints];
        idiffoffset = new float[datapoints];
        humidity_corr = new float[datapoints];
        pump_pwm = new float[datapoints];
        heater_pwm = new float[datapoints];
        serialnumber = new int[datapoints];
        status = new int[datapoints];
        dewpoint = new float[datapoints];
        partialPressure = new float[datapoints];
        flow = new float[datapoints];
        pumpcurrent = new float[datapoints];
        pressure = new float[datapoints];
        pressureAv = new float[datapoints];
        timeAverage = new double[datapoints];

        LDSAAv = new float[datapoints];
        LDSAAvCorr = new float[datapoints];
        idiffAvHigh = new float[datapoints];
        idiffAvLow = new float[datapoints];
        flowAv = new float[datapoints];
        number = new float[datapoints];
        diameter = new float[datapoints];
        CO2 = new float[datapoints];
        mass = new float[datapoints];
        surface = new float[datapoints];
        // n is the next free row in the clone, so the source order is kept.
        int n = 0;
        for (int i = 0; i < multidata.datapoints; i++) {
            if (multidata.serialnumber[i] == serialnumber_selected) {
                time[n] = multidata.time[i];
                if (has_electrometeroffset) {
                    EMzero[n] = multidata.EMzero[i];
                }
                if (has_temperature) {
                    temperature[n] = multidata.temperature[i];
                }
                if (has_idiff) {
                    idiff[n] = multidata.idiff[i];
                }
                if (has_ucor) {
                    ucor[n] = multidata.ucor[i];
                }
                if (has_LDSA) {
                    LDSA[n] = multidata.LDSA[i];
                    // The source must already have LDSA_lowpercentile, which its own recalculate
                    // creates through doLowPercentileFilter for ambient formats with LDSA.
                    LDSA_lowpercentile[n] = multidata.LDSA_lowpercentile[i];
                }
                if (has_humidity) {
                    RH[n] = multidata.RH[i];
                }
                if (has_gain) {
                    calcgain[n] = multidata.calcgain[i];
                }
                if (has_temperature_box) {
                    temperature_box[n] = multidata.temperature_box[i];
                }
                if (has_idiffoffset) {
                    idiffoffset[n] = multidata.idiffoffset[i];
                }
                if (has_humidity_corr) {
                    humidity_corr[n] = multidata.humidity_corr[i];
                }
                if (has_pump_pwm) {
                    pump_pwm[n] = multidata.pump_pwm[i];
                }
                if (has_heater_pwm) {
                    heater_pwm[n] = multidata.heater_pwm[i];
                }
                if (has_serial) {
                    serialnumber[n] = multidata.serialnumber[i];
                }
                // Copied when the source had a status or error column; otherwise the clone's rows
                // stay 0.
                if (multidata.has_status || multidata.has_error) {
                    status[n] = multidata.status[i];
                }
                // Checked by null because the source allocates dewpoint and partialPressure only
                // when it has both humidity and temperature.
                if (multidata.dewpoint != null) {
                    dewpoint[n] = multidata.dewpoint[i];
                }
                if (multidata.partialPressure != null) {
                    partialPressure[n] = multidata.partialPressure[i];
                }
                if (has_flow) {
                    flow[n] = multidata.flow[i];
                }
                if (has_pressure) {
                    pressure[n] = multidata.pressure[i];
                }
                if (has_diameter) {
                    diameter[n] = multidata.diameter[i];
                }
                if (has_number) {
                    number[n] = multidata.number[i];
                }
                if (has_CO2) {
                    CO2[n] = multidata.CO2[i];
                }
                if (has_mass) {
                    mass[n] = multidata.mass[i];
                }
                if (has_surface) {
                    surface[n] = multidata.surface[i];
                }
                n++;
            }
        }
        // The interval comes from the clone's own rows, as the readers take it.
        interval = time[1] - time[0];
        if (interval == 0) {
            interval = 1;
        }
        // Recomputes averages, the percentile filter, statistics and size distribution for the
        // cloned rows.
        recalculate();

    }

    /**
     * Loads f in two passes and returns true when parsing and post-processing finish; every
     * failure is caught, logged and reported through callback.
     */
    public boolean ReadDataFile(File f) {
        boolean success = false;
        String text = null;
        String errorstring = null;
        // Cleared for each load; produceWarnings appends to it and displayWarnings shows it.
        errorMessage = "";
        BufferedReader b = null;
        try {
            System.out.println("reading data file " + f.getName());
            b = new BufferedReader(new FileReader(f));
            // First pass: detects the format, sets flags and column indexes, and leaves the reader
            // at the first body line.
            ReadFileHeader(b);
            // Counts every remaining line, blank or skipped ones included, so the arrays are sized
            // by an upper bound of the parsed rows.
            datapoints = CountLines(b);
            System.out.println("Detected " + datapoints + " data points in the file");
           
            // A BufferedReader cannot rewind, so the file is closed here and reopened for parsing.
            b.close();
            time = new double[datapoints];
            // Arrays exist only for flags set by the header; later code must check the same flag
            // before indexing them.
            if (has_electrometer) {
                EM = new float[datapoints];
            }
            if (has_electrometer || has_electrometeroffset) {
                EMzero = new float[datapoints];
            }
            if (has_temperature) {
                temperature = new float[datapoints];
            }
            if (has_idiff) {
                idiff = new float[datapoints];
            }
            if (has_ucor) {
                ucor = new float[datapoints];
            }
            if (has_battvoltage) {
                battvoltage = new float[datapoints];
            }
            if (has_LDSA) {
                LDSA = new float[datapoints];
            }
           
            if (has_humidity) {
                RH = new float[datapoints];
            }
            if (has_gain) {
                calcgain = new float[datapoints];
            }
            if (has_temperature_box) {
                temperature_box = new float[datapoints];
            }
            if (has_idiffoffset) {
                idiffoffset = new float[datapoints];
            }
            if (has_humidity_corr) {
                humidity_corr = new float[datapoints];
            }
            if (has_pump_pwm) {
                pump_pwm = new float[datapoints];
            }
            if (has_heater_pwm) {
                heater_pwm = new float[datapoints];
            }
            if(has_serial) serialnumber = new int[datapoints];
            
            // Allocated for every format, because averaging, warnings and export read status
            // unconditionally.
            status = new int[datapoints];
            // -1 has every bit set, selftest included. ReadFileBody overwrites each parsed row,
            // and for formats above PCB21 its copy-down pass replaces a leftover -1 with the
            // previous row's status.
            if (has_error) {
                //initialize to -1 for selftest detection with PAC (c) style data
                for (int i = 0; i < datapoints; i++) {
                    status[i] = -1;
                }
            }
            // Both are derived from temperature and humidity as each row is read.
            if (has_humidity && has_temperature) {
                dewpoint = new float[datapoints];
            }
            if (has_humidity && has_temperature) {
                partialPressure = new float[datapoints];
            }
            if (has_flow) {
                flow = new float[datapoints];
            }
            if (has_pumpcurrent) {
                pumpcurrent = new float[datapoints];
            }
            if (has_mass) {
                mass = new float[datapoints];
            }
            if (has_surface) {
                surface = new float[datapoints];
            }

            // Gain arrays for versions above TEM other than the ambient ones get one slot per 3600
            // samples plus 10, e.g. 7200 samples give 12 slots. check_selftest fills one slot per
            // selftest. calcgain is reallocated here even when has_gain already created it.
            if (fileVersion > FILEVERSION_TEM&&fileVersion!=FILEVERSION_AMBIENT&&fileVersion!=FILEVERSION_AMBIENT_NANEOS) {  //space for gain values 
                gain = new float[datapoints / 3600 + 10];
                gaintime = new float[datapoints / 3600 + 10];
                calcgain = new float[datapoints];
            }
            // Size-bin storage needs SMPSbins from the header pass.
            if (fileVersion == FILEVERSION_SMPS || has_realsizedistribution) {
                sizedistribution = new float[SMPSbins][datapoints];
                sizedistributionTotalAv = new float[SMPSbins];
            }
            if (has_depositionvoltage) {
                depvoltage = new float[datapoints];
            }
            if (has_electrometer2) {
                EM2 = new float[datapoints];
                EM2zero = new float[datapoints];
            }
            if (has_number) {
                number = new float[datapoints];
            }
            if (has_diameter) {
                diameter = new float[datapoints];
            }
            if (has_pressure) {
                pressure = new float[datapoints];
            }
            if (has_amplitude1) {
                amplitude1 = new float[datapoints];
            }
            if (has_amplitude2) {
                amplitude2 = new float[datapoints];
            }
            if (has_amplitude3) {
                amplitude3 = new float[datapoints];
            }
            if (has_amplitude4) {
                amplitude4 = new float[datapoints];
            }
            if (has_amplitude5) {
                amplitude5 = new float[datapoints];
            }
            if (has_sigma) {
                sigma = new float[datapoints];
            }
            if (has_CO2) {
                CO2 = new float[datapoints];
            }

            // Second pass: the header is parsed again to position the reader. Flags and indexes
            // come out as before, and this time the startup line can write gain[0] because gain
            // now exists.
            b = new BufferedReader(new FileReader(f));
            ReadFileHeader(b);
            // ReadFileBody returns null for every format, so text stays null on success.
            text = ReadFileBody(b);
            b.close();
            FileName = f.getName();
            System.out.println("Full filename is " + FileName);
            FileDirectory = f.getParent();
            System.out.println("File directory is " + FileDirectory);
            callback.notify("calculating...");
            // PCB23 files with an error column carry selftests; check_selftest turns them into a
            // gain per selftest in calcgain and flags five more samples after each.
            if (fileVersion == FILEVERSION_PCB23 && has_error) {
                check_selftest();
            }
            // Older ambient files: each selftest is widened by one sample, then calcgain is
            // interpolated between gain steps.
            if(fileVersion== FILEVERSION_AMBIENT){
                extend_selftest();
                interpolate_gain();
            }
            // SMPS files have no electrometer data. produceWarnings also ORs warning bits into
            // status; doing this before averaging lets statusAv see them.
            if (fileVersion != FILEVERSION_SMPS) {
                calculate_EM_zero();
                produceWarnings();
            }
            // A modal dialog shown on the loading thread for P2 firmware below 333.
            if (fileVersion == FILEVERSION_P2 && SWversion < 333) {
                JOptionPane.showMessageDialog(null, "Newer firmware is available for your device.\nAt the next service of your device, we\nwill upgrade it", "Alert", JOptionPane.WARNING_MESSAGE);
            }
            
            // This check needs a numeric SerialNumber; otherwise Integer.valueOf throws
            // NumberFormatException and the load ends with a parse message.
            if(fileVersion==FILEVERSION_P2 && SWversion >= 275 && SWversion<=313 && !has_realsizedistribution && warnList.contains(Integer.valueOf(SerialNumber))){
                if(JOptionPane.showConfirmDialog(null,"Do you want to apply a correction for air pressure (it is recommended!)?","Pressure correction",JOptionPane.YES_NO_OPTION)==JOptionPane.YES_OPTION) {
                    // Recomputes diameter, number, surface and mass before averaging, so the
                    // corrected values reach the output.
                    fixMissingCompensation();
                    JOptionPane.showMessageDialog(null,"Added a pressure compensation for old device firmware\nPlease upgrade your firmware\nContact info@vendor.example for an update", "Alert", JOptionPane.WARNING_MESSAGE);
                }
            }
            
            
            // Runs after every per-sample correction, so the averages, statistics and size
            // distribution reflect them.
            recalculate();
            success = true;
            callback.notify("success");

        } catch (FileNotFoundException fnf) {
            text = "file not found";
            logger.log(Level.SEVERE, null, fnf);
        } catch (IOException ex) {
            text = "generic file IO exception occurred";
            logger.log(Level.SEVERE, null, ex);
        } catch (NumberFormatException nf) {
            text = "error while parsing file at line: " + errorstring;
            logger.log(Level.SEVERE, null, nf);
        } catch (Exception ex) {
            text = ex.toString();
            logger.log(Level.SEVERE, null, ex);
        } finally {
            try {
                if (b != null) b.close();
            } catch (IOException ex) {
                logger.log(Level.SEVERE, null, ex);
            }
            System.out.println(text);
            callback.notify(text);
            //TODO is_loaded = false in case of Exception?
            is_loaded = true;
        }
        return success;
    }

    /**
     * Recomputes diameter and number from the amplitude ratio using a pressure factor corr =
     * dPcal_p / pressure, then derives surface and mass. Needs pressure, flow, amplitude1,
     * amplitude2, depvoltage, diameter, number, surface and mass for every row.
     */
    public void fixMissingCompensation() {
        // Prints the three calibration sets to the console before they are used.
        cal1.print(); cal2.print(); cal3.print();

        // Countdown that holds values after a deposition-voltage step. The step row sets it to 4,
        // and because it is decremented at the top of each row, that row and the next three copy
        // the previous row's diameter and number.
        int changed=0;
        for(int i=0;i<datapoints;i++) {
                // Example: dPcal_p 1000 and pressure 800 give corr 1.25.
                double corr = cal2.dPcal_p/pressure[i];
                double wrong_flow = flow[i] * corr;
                double r = amplitude2[i]/amplitude1[i];

                changed--;
                  // what we measure is:
                  // r_measured = ampl2_measured / ampl1_measured = r_corrected * pmeasured / pref, where
                  // r_corrected = r_ideal * Q_corr/Q_ideal =  r_ideal * (Qmeasured * p_ref/p_measured)/Q_ideal , ideally Q_ideal = Q_corr = 0.5
                  if((i>0 && Math.abs(depvoltage[i] -depvoltage[i-1]) > 100) || changed>0){
                    // On row 0 the countdown is negative and i > 0 fails, so a hold never reads
                    // row -1.
                    diameter[i]=diameter[i-1];
                    number[i]=number[i-1];
                    // A step inside an active hold does not restart it; only a row whose countdown
                    // is at 0 or below sets it to 4.
                    if(changed<=0) changed = 4;
                  } else {
                  double diam, num;
                      // The deposition voltage selects the calibration and the clamp on the
                      // diameter: below 200 V cal1 with 10–60, above 600 V cal3 with 80–300,
                      // otherwise cal2 with 25–100.
                      if(depvoltage[i] < 200) {
                          // The ratio is scaled by the pressure factor alone: with corr 1.25, a
                          // measured ratio of 0.5 becomes 0.4.
                          r /= corr; // correction of ampl2 / ampl1! no linear effect here;
                          diam = cal1.P2cal_getdiameter(r);
                          if (diam<10) diam = 10;
                          if (diam>60) diam = 60;
                          num = cal1.P2cal_getnumber(amplitude1[i],diam);
                      } else if (depvoltage[i] > 600) {
                          // wrong_flow is flow times corr. Above 0.58 the ratio is scaled as in
                          // the low range; otherwise a linear flow term is subtracted, e.g.
                          // wrong_flow 0.55 lowers r by 1.7 × 0.05 = 0.085.
                          if(wrong_flow > 0.58) r /= corr;
                          else r = r - (1.7 * (wrong_flow - 0.5));
                          diam = cal3.P2cal_getdiameter(r);
                          if (diam>300) diam = 300;
                          if (diam<80) diam = 80;
                          num = cal3.P2cal_getnumber(amplitude1[i],diam);
                  }
                      else {
                          // The middle range uses the smaller factor 1.1: wrong_flow 0.45 raises r
                          // by 0.055.
                          if(wrong_flow > 0.58) r /= corr;
                          else r = r - (1.1 * (wrong_flow - 0.5));
                          // Only the middle range floors the ratio at 0 before the calibration
                          // lookup.
                          if(r<0) r = 0;
                          diam = cal2.P2cal_getdiameter(r);
                          if (diam>100) diam = 100;
                          if (diam<25) diam = 25;
                          num = cal2.P2cal_getnumber(amplitude1[i],diam);
                  }
                      diameter[i] = (float) diam;
                      number[i] = (float)num;
               }
                      // Runs for held rows too, so surface and mass follow the copied values.
                      // These are the same formulas ReadFileBody uses when a file lacks them: 1000
                      // /cm³ at 50 nm gives about 17.9 µm²/cm³.
                      surface[i] = (float) (number[i] * 3.1415 * 2.28e-06 * diameter[i] * diameter[i]); // [um^2/cm^3]
                      // The same example gives about 0.50 µg/m³.
                      mass[i] = (float) (number[i] * 3.1415 * 6.38 / 6 * diameter[i] * diameter[i] * diameter[i]  * 1.2e-9 ); //mass concentration in [ug /m3]
            }
        }

   
    /**
     * Order matters: doAveraging builds the averaged arrays that computeStatistics reads, while
     * the percentile filter and the size distribution work on the raw arrays.
     */
    public void recalculate() {
        System.out.println("recalculating for serial number " + SerialNumber);
        doAveraging();
        // Only the ambient formats with LDSA get LDSA_lowpercentile, and it is rebuilt on each
        // call.
        if ((fileVersion == FILEVERSION_AMBIENT || fileVersion == FILEVERSION_AMBIENT_NANEOS) && has_LDSA) {
            doLowPercentileFilter();
        }
        computeStatistics();
        computeSizeDistribution();
        System.out.println("recalculation done");
    }

    /**
     * Consumes the reader to its end; the caller must reopen the file to read the body.
     */
    private int CountLines(BufferedReader b) throws IOException {
        int n = 0;
        while (b.readLine() != null) {
            n++;
        }

        return n;
    }

    /**
     * Reads lines until one looks like a column header or a data line, collecting format, serial,
     * versions, start time and calibration values on the way. It then maps the column names of
     * that last line to indexes and has_ flags, and picks the selftest bit. The SMPS and older
     * ambient parsers return early and skip the column scan.
     */
    private void ReadFileHeader(BufferedReader b) throws IOException {
        String line = "";
        String[] datastring;
        int headerlines = 0;
        // Reset because ReadDataFile parses the header twice per load and a previous file may have
        // left other values.
        fileVersion = FILEVERSION_PCB21;
        SMPSbins = 0;
        // The initial empty line makes the loop read at least once. A line starting with 1 also
        // ends the header, which covers files whose first line is already data. If no line
        // matches, readLine returns null at end of input and the call below throws.
        while (!(line.startsWith("Time") || line.startsWith("time") || line.startsWith("1") || line.startsWith("Sample") || line.startsWith("Date-Time")||line.startsWith("dateTime") || line.contains("Time\tldsa\tnumber") || line.contains("Time\tserial_number\tldsa")||line.startsWith("uptime"))) {
            System.out.println("line is " + line);
            line = b.readLine();
            // Quotes are stripped from every header line before any test, so quoted column names
            // still match.
            line = line.replaceAll("\"", "");
            // Counts every line read, including the one that ends the loop; a count of 1 later
            // means the file had no preamble.
            headerlines++;
            System.out.println("parsing header: " + line);
            // Checked before the renames below, which delete the DeviceType text.
            if(line.startsWith("#") && line.contains("DeviceType=OLS")){
                fileVersion = FILEVERSION_OLS;
                System.out.println("detected OLS file");
            }
            // Detection runs only while the field still holds "a".
            if(grafana_delimiter.matches("a")){
                if (line.contains(",")) {
                    grafana_delimiter = ",";
                }
                if (line.contains(";")) {
                    grafana_delimiter = ";";
                }
                if (line.contains("\t")) {
                    grafana_delimiter = "\t";
                }
                System.out.println("grafana delimiter is " + grafana_delimiter + "!");
            }
            //OLS parsing
            line = line.replace("# DeviceType=OLS", "");
            // Renames long key and column names to the short forms the checks and column scan
            // below look for, on every header line of every format. Order matters:
            // average_particle_diameter must become diam before the plain diameter rule. The
            // temperature rule also rewrites other names containing that word.
            line = line.replace("# SerialNumber=", "Solvorix SN ");
            line = line.replace("# StartTime=", "Start: ");
            line = line.replace("# HardwareVersion=", "Hardware: rev 00");
            line = line.replace("# FirmwareVersion=", "Firmware: rev 00");
            line = line.replace("particle_number_concentration", "number");
            line = line.replace("average_particle_diameter", "diam");
            line = line.replace("diameter", "diam");
            line = line.replace("u_cor", "ucor");
            line = line.replace("deposition_voltage", "DV");
            line = line.replace("electrometer_amplitude", "A1");
            line = line.replace("hires_adc", "EM");
            line = line.replace("relative_humidity", "RH");
            line = line.replace("temperature", "T");
            line = line.replace("device_status", "error");
            line = line.replace("diffusion_current", "idiff");
            line = line.replace("corona_voltage", "ucor");
            
            // Commas become tabs, so comma-separated headers split like tab-separated ones.
            line =line.replace(",","\t"); //OLS
            System.out.println("parsing replaced header: " + line);
            // Splitting on spaces as well lets key lines such as the firmware line take their
            // value from the last token.
            datastring = line.split(" |\t");   //split also on spaces!!
            System.out.println(line);
            // SMPS headers are handed off entirely; parse_SMPS_header reads on to the bin column
            // line.
            if (line.startsWith("Sample")) {
                parse_SMPS_header(line, b);
                return;
            }
            if (line.contains("AIM Version")) {
                parse_SMPS_header(line, b);
                return;
            }
            // Marks the newer ambient layout. The first occurrence of the text EM becomes EMgain,
            // so that column registers as the gain column in the scan below. The low-percentile
            // flag makes recalculate run the LDSA filter.
            if (line.contains("dateTime")||line.contains("Time\tldsa\tnumber") || line.contains("Time\tserial_number\tldsa")) {
                fileVersion = FILEVERSION_AMBIENT_NANEOS;
                System.out.println("detected ambient vendor device");
                line = line.replaceFirst("EM", "EMgain");
                has_lowpercentile = true;   // a correction/filter is required on LDSA Data
            }
            // The older ambient layout has fixed columns, so its parser sets the indexes itself
            // and returns before the column scan and the selftest-bit choice.
            if (!line.contains("dateTime")&&(line.contains("Time\",\"LDSA") || line.contains("Time,LDSA")|| line.contains("Time\tLDSA"))) {
                parse_ambient_sensirion_header(line, b);
                return;
            }
            // P2 download files are comma separated; the delimiter is set for the body reader.
            if (line.contains("Time,ldsa,particle_number_concentration")) {
                line = line.replace(",", "\t");
               System.out.println("detected P2 download file: " + line); 
                fileVersion = FILEVERSION_P2_DOWNLOAD;
                grafana_delimiter = ",";
            }

            // A header line mentioning Solvorix or NPTI carries the serial as its last token,
            // which must be numeric for the list update.
            if ((line.contains("Solvorix") || line.contains("NPTI")) && !line.contains("Sample")) {
                SerialNumber = datastring[datastring.length - 1];
                System.out.println("serial number is " + SerialNumber);
                if(!serialnumbers.contains(Integer.valueOf(SerialNumber))) serialnumbers.add(Integer.valueOf(SerialNumber));
            }
            // The value must be an integer token; anything else is printed, and SWversion keeps
            // its previous value. Clearing line afterwards keeps the later contains checks from
            // matching this line.
            if (line.contains("Firmware")) {
                try {
                    line = datastring[datastring.length - 1];
                    SWversion = Integer.valueOf(line);
                    line = "";
                    System.out.println("SW version is " + SWversion);

                } catch (Exception e) {
                    System.out.println("exception " + e.toString());
                }
            }
            // Marks P2LIGHT; the hardware check below does not turn a P2LIGHT file back into P2.
            if (line.contains("Solvorix1")){
                fileVersion = FILEVERSION_P2LIGHT;
                System.out.println("Detected Solvorix Light data file");
            }
            // Only the first three characters of the last token are read, e.g. 2.41 becomes 2.4
            // and selects PCB23; a token shorter than three characters throws.
            if (line.contains("Hardware")) {
                line = datastring[datastring.length - 1];
                line = line.substring(0, 3);
                HWversion = Double.valueOf(line);
                System.out.println("HW version detected as " + HWversion);
                if (HWversion == 2.3 || HWversion == 2.4) {
                    fileVersion = FILEVERSION_PCB23;
                    System.out.println("detected PCB23 version of P2");
                }
                if (HWversion == 2.5) {
                    fileVersion = FILEVERSION_AP;
                    System.out.println("detected automotive solvorix");
                }
                // OLS and P2LIGHT files keep their version even with a 3.x hardware line.
                if (HWversion >= 3 && HWversion <= 3.9 && fileVersion!=FILEVERSION_OLS && fileVersion!=FILEVERSION_P2LIGHT) {
                    fileVersion = FILEVERSION_P2;
                    System.out.println("detected P2 file");
                }
                if (HWversion >= 4 && HWversion <= 4.9) {
                    fileVersion = FILEVERSION_MICRO;
                    System.out.println("detected solvorix micro");
                }

            }
            // After splitting on colons and tabs, the fields are offset, slope, factor, d0, c and
            // x. c and x are also given to cal2 and cal3 as defaults, which their own lines
            // replace only when they split into more than 8 fields, so this line has to come
            // first.
            if (line.contains("Cal params 1")) {
                System.out.println(line);
                datastring = line.split(":|\t");
                System.out.println(datastring.length);
                for(String datastring1 : datastring) {
                System.out.println(datastring1);
                }
                cal1.offset = Double.parseDouble(datastring[1]);
                cal1.slope = Double.parseDouble(datastring[2]);
                cal1.factor = Double.parseDouble(datastring[3]);
                cal1.d0 = Double.parseDouble(datastring[4]);
                cal1.c = Double.parseDouble(datastring[5]);
                cal1.x = Double.parseDouble(datastring[6]);
                cal2.c = cal1.c;
                cal3.c = cal1.c;
                cal2.x= cal1.x;
                cal3.x=cal1.x;

            }
            if (line.contains("Cal params 2")) {
                System.out.println(line);
                datastring = line.split(":|\t");
                System.out.println(datastring.length);
                for(String datastring1 : datastring) {
                System.out.println(datastring1);
                }
                cal2.offset = Double.parseDouble(datastring[1]);
                cal2.slope = Double.parseDouble(datastring[2]);
                cal2.factor = Double.parseDouble(datastring[3]);
                cal2.d0 = Double.parseDouble(datastring[4]);
                if(datastring.length>8) {
                 cal2.c = Double.parseDouble(datastring[5]);
                 cal2.x = Double.parseDouble(datastring[6]);
                }

            }

            if (line.contains("Cal params 3")) {
                System.out.println(line);
                datastring = line.split(":|\t");
                System.out.println(datastring.length);
                for(String datastring1 : datastring) {
                System.out.println(datastring1);
                }
                cal3.offset = Double.parseDouble(datastring[1]);
                cal3.slope = Double.parseDouble(datastring[2]);
                cal3.factor = Double.parseDouble(datastring[3]);
                cal3.d0 = Double.parseDouble(datastring[4]);
                if(datastring.length>8) {
                 cal3.c = Double.parseDouble(datastring[5]);
                 cal3.x = Double.parseDouble(datastring[6]);
                }
            }

            // On this line each value precedes its name, e.g. 1013 cal_p sets cal_p to 1013, and
            // all three calibration sets get the same pressure and temperature values.
            if (line.contains("settings 3")) {
                // Datastring splitten nach Tab oder Space
                datastring = line.split(":|\t| ");
                for(String datastring1 : datastring) {
                System.out.println(datastring1);
                }
                for (int l = 0; l < datastring.length; l++) {
                    if (datastring[l].equals("cal_p")) {
                        cal2.cal_p = Double.parseDouble(datastring[l-1]);
                        cal1.cal_p = cal2.cal_p;
                        cal3.cal_p = cal2.cal_p;
                        System.out.println(cal2.cal_p);
                    }
                    if (datastring[l].equals("cal_T")) {
                        cal2.cal_T = Double.parseDouble(datastring[l-1]);
                        cal1.cal_T = cal2.cal_T;
                        cal3.cal_T = cal2.cal_T;
                        System.out.println(cal2.cal_T);
                    }
                    if (datastring[l].equals("dPcal_p")) {
                        cal2.dPcal_p = Double.parseDouble(datastring[l-1]);
                        cal1.dPcal_p = cal2.dPcal_p;
                        cal3.dPcal_p = cal2.dPcal_p;
                        System.out.println(cal2.dPcal_p);
                    }
                    if (datastring[l].equals("dPcal_T")) {
                        cal2.dPcal_T = Double.parseDouble(datastring[l-1]);
                        cal1.dPcal_T = cal2.dPcal_T;
                        cal3.dPcal_T = cal2.dPcal_T;
                        System.out.println(cal2.dPcal_T);
                    }
                }
            }

            // Takes up to five characters of the last token. gain is null on the first pass of a
            // first load and is allocated before the second, so gain[0] is set then.
            if (line.contains("startup")) {
                line = datastring[datastring.length - 1];
                line = line.substring(0, Math.min(line.length(), 5));
                startupgain = Double.valueOf(line);
                if(gain != null) gain[0] = (float) startupgain;
                line = "";
            }
            // Only the plain Calibration line qualifies; calConstant comes from the first four
            // characters of its second field, and the fifth field is the calibration date.
            if (line.contains("Calibration") && !line.contains("Calibration Date:") && !line.contains("Calibration 2") && !line.contains("Calibration combined") && !line.contains("status") && !line.contains("CalibrationDate") && !line.contains("Pump") && !line.contains("LDSACalibration")) {
                System.out.println("datastring[1] is "+datastring[1]);
                calConstant = Double.valueOf(datastring[1].substring(0, 4));            
                calDate = datastring[4];
            }
            // Handles Start: <date> <time> and Start Date: <date> <time>, where the extra word
            // shifts the fields by one; a time of 14:05:30 gives startTimeInSeconds 50730.
            if (line.contains("Start")&&!line.contains("Detector Status")) {
                int add = 0;
                if (line.contains("Start Date")) {
                    add = 1;
                }
                startDate = datastring[1 + add];
                startTime = datastring[2 + add];
                datastring = datastring[2 + add].split(":|\t");
                startTimeInSeconds = Integer.valueOf(datastring[0]) * 3600 + Integer.valueOf(datastring[1]) * 60 + Integer.valueOf(datastring[2]);
                if (useTimeSinceMidnight) {
                    timeoffset = startTimeInSeconds;
                }
            }
            // The statistics line gives LDSAmin and the minutes of operation, and its presence
            // marks at least a PCB22 file.
            if (line.contains("statistics")) {
                LDSAmin = Integer.valueOf(datastring[1]);
                minutesOfOperation = Integer.valueOf(datastring[4]);
                if (fileVersion < FILEVERSION_PCB22) {
                    fileVersion = FILEVERSION_PCB22;
                    System.out.println("updated file version to PCB22");
                }
            }
            if (line.contains("gain") && !(line.contains("EMgain") || line.contains("electrometer_gain"))) {
                // gain setting is reported as a fixed number in the file header
                datastring = line.split(" ");
                // Split on spaces first and on tabs when that gives a single field; the second
                // field is the stored gain.
                if (datastring.length < 2) {
                    datastring = line.split("\t");
                }
                storedgain = Float.valueOf(datastring[1]);
            }
            // A CPC file has its number column at index 1 and no serial, so it is labelled CPC and
            // registered as serial 0.
            if (line.startsWith("Date-Time")) {
                fileVersion = FILEVERSION_CPC;
                System.out.println("detected CPC data file");
                NUMBER = 1;
                SerialNumber = "CPC";
                if(!serialnumbers.contains(0)) serialnumbers.add(0);
                has_number = true;
            }
        }
        System.out.println("headerlines is " + headerlines);
        // With no preamble and no version hint, the column line was the first line, and the file
        // is taken as AP.
        if (headerlines <= 1 && fileVersion == FILEVERSION_PCB21) {
            fileVersion = FILEVERSION_AP;
            System.out.println("updated file version to AP");
        }
        // TEM is recognised from the column line; isTEM also suppresses the zero and flow
        // warnings.
        if (line.contains("TEM")) {
            fileVersion = FILEVERSION_TEM;
            System.out.println("detected TEM file");
            isTEM = true;
        }
        // map uptime-style column names to the internal names
        if(line.contains("uptime")){
            // Maps uptime-style names to the short names the scan below matches.
            // amplitude_1f_1period must be renamed before the plain amplitude_1f rule, and
            // amplitude_2f becomes the gain column.
            line = line.replace("uptime", "time");
            line = line.replace("electrometer_average_voltage", "EM_offset");
            line = line.replace("electrometer_voltage", "EM1");
            line = line.replace("high_voltage", "ucor");
            line = line.replace("diffusion_current_nA", "idiff");
            line = line.replace("idiff_nA", "idiff");
            line = line.replace("diffusion_current_offset", "idiff0");
            line = line.replace("amplitude_1f_1period", "A1");
            line = line.replace("amplitude_1f_8periods", "A2");
            line = line.replace("amplitude_1f_30periods", "A3");
            line = line.replace("amplitude_1f", "A1");
            line = line.replace("amplitude_2f", "EMgain");
            line = line.replace("flow_lpm", "flow");
            line = line.replace("pump_current", "Ipump");
            line = line.replace("temp_celsius_sht41", "T");
            line = line.replace("RH_sht41", "RH");
            line = line.replace("differential_press_Pa_sdp32", "dP");
            line = line.replace("ambient_press_Pa_bmp384", "P");
            
        }
        // Tab-separated when the line has a tab, otherwise semicolon-separated.
        if (line.contains("\t")) {
            datastring = line.split("\t");
        } else {
            datastring = line.split(";");
        }

        // An exact name match sets the column index and the flag; when a name appears twice, the
        // later column wins.
        for (int i = 0; i < datastring.length; i++) {
            if (datastring[i].equals("LDSA") || datastring[i].equals("ldsa")) {
                LDSACOLUMN = i;
                has_LDSA = true;
            }
            if (datastring[i].equals("N(1000)")) {
                NUMBER = i;
                has_number = true;
                has_number1000 = true;
            }
            if (datastring[i].equals("heater_small_duty_cycle")) {
                PWM_HEATER = i;
                has_heater_pwm = true;
            }
            if (datastring[i].equals("status")) {
                STATUS = i;
                has_status = true;
            }
            if (datastring[i].equals("error") || datastring[i].equals("device_status")) {
                ERROR = i;
                has_error = true;
            }

            if (datastring[i].equals("mass") || datastring[i].equals("particle_mass")) {
                MASS = i;
                has_mass = true;
            }
            if (datastring[i].equals("surface")) {
                SURFACE = i;
                has_surface = true;
            }

            if (datastring[i].equals("idiff")) {
                IDIFF = i;
                has_idiff = true;
            }
            if (datastring[i].equals("ucor") || datastring[i].equals("HV") || datastring[i].equals("high_voltage")) {
                UCOR = i;
                has_ucor = true;
            }
            if (datastring[i].contains("Geo. Std. Dev.") || datastring[i].contains("sigma")) {
                SIGMA = i;
                has_sigma = true;
            }
            if (datastring[i].equals("T") || datastring[i].equals("temperature") || datastring[i].equals("temp_celsius_sht41")) {
                TEMPERATURE = i;
                has_temperature = true;
            }
            if (datastring[i].equals("RH") || datastring[i].equals("relative_humidity")) {
                HUMIDITY = i;
                has_humidity = true;
            }
            if (datastring[i].equals("P")) {
                PRESSURE = i;
                has_pressure = true;
            }
            if (datastring[i].equals("bat") || datastring[i].equals("battery_voltage")) {
                BATTVOLTAGE = i;
                has_battvoltage = true;
            }
            // AP files never read the pump current, even when a column for it exists.
            if (datastring[i].equals("Ipump") || datastring[i].equals("pump_current")) {
                PUMPCURRENT = i;
                has_pumpcurrent = true;
                if(fileVersion==FILEVERSION_AP) has_pumpcurrent = false;
            }
            if (datastring[i].equals("flow")) {
                FLOW = i;
                has_flow = true;
            }
            if (datastring[i].equals("A1") || datastring[i].equals("amplitude_1f")) {
                AMPLITUDE1 = i;
                has_amplitude1 = true;
            }
            if (datastring[i].equals("A2") || datastring[i].equals("amplitude_2f")) {
                AMPLITUDE2 = i;
                has_amplitude2 = true;
            }
            if (datastring[i].equals("A3")) {
                AMPLITUDE3 = i;
                has_amplitude3 = true;
            }
            if (datastring[i].equals("A4")) {
                AMPLITUDE4 = i;
                has_amplitude4 = true;
            }
            if (datastring[i].equals("A5")) {
                AMPLITUDE5 = i;
                has_amplitude5 = true;
            }
            if (datastring[i].equals("number") || datastring[i].equals("particle_number_concentration")) {
                NUMBER = i;
                has_number = true;
            }
            if (datastring[i].equals("diam") || datastring[i].equals("average_particle_diameter")) {
                DIAMETER = i;
                has_diameter = true;
            }
            if (datastring[i].equals("DV") || datastring[i].equals("TEM-V")) {
                DEPOSITIONVOLTAGE = i;
                has_depositionvoltage = true;
            }
            // An EM column also sets the offset flag, so EMzero is allocated and later derived by
            // calculate_EM_zero.
            if (datastring[i].equals("EM") || datastring[i].equals("EM1") || datastring[i].equals("electrometer_voltage")) {
                ELECTROMETER = i;
                has_electrometer = true;
                has_electrometeroffset = true;
            }
            if (datastring[i].equals("EM2")) {
                ELECTROMETER2 = i;
                has_electrometer2 = true;
                has_electrometer2offset = true;
            }
            if (datastring[i].equals("serial")||datastring[i].equals("serial_number")) {
                SERIALNUMBERCOLUMN = i;
                has_serial = true;
            }
            // The GAIN column feeds calcgain row by row.
            if (datastring[i].equals("EMgain") || datastring[i].equals("f1")) {
                GAIN = i;
                has_gain = true;
            }
            if (datastring[i].equals("idiff_offset") || datastring[i].equals("diffusion_current_offset") || datastring[i].equals("idiff0")) {
                IDIFFOFFSET = i;
                has_idiffoffset = true;
            }
            if (datastring[i].equals("EM_offset")) {
                ELECTROMETEROFFSET = i;
                has_electrometeroffset = true;
                has_realelectrometeroffset = true;
            }
            if (datastring[i].equals("heater_T")) {
                TEMPERATURE_BOX = i;
                has_temperature_box = true;
            }
            if (datastring[i].equals("heater_DC")) {
                PWM_HEATER = i;
                has_heater_pwm = true;
            }
            // Matched by substring; in NANEOS files it also sets has_LDSAcorr.
            if (datastring[i].contains("fan_dc")) {
                FAN_PWM = i;
                has_pump_pwm = true;
                if(fileVersion == FILEVERSION_AMBIENT_NANEOS) has_LDSAcorr = true; 
            }
            if (datastring[i].equals("RH_corr")) {
                HUMIDITY_CORR = i;
                has_humidity_corr = true;
            }
            if (datastring[i].equals("CO2")) {
                CO2COLUMN = i;
                has_CO2 = true;
            }
            // Columns named n followed by digits are size bins, and the text after n is the
            // diameter: n16.26 gives 16.26. The array holds 17 bins and is created once per
            // instance, while the bin count restarts on every header pass.
            if (datastring[i].matches("n\\d+.*") && !datastring[i].startsWith("D") && !datastring[i].startsWith("t")) {
                // this is a size bin
                if(SMPSdiameters == null) {SMPSdiameters = new float[17]; SMPSbins = 0; }
                System.out.println("size bin found " + datastring[i]);
                System.out.println("diameter " + Float.valueOf(datastring[i].substring(1)));
                has_realsizedistribution = true;
                if(SMPSbins==0) firstSMPSbin = i;
                SMPSdiameters[SMPSbins] = Float.valueOf(datastring[i].substring(1));
                SMPSbins += 1;

            }

        }
        System.out.println("fileVersion is " + fileVersion);
        // Default selftest bit, replaced below for the formats that use another bit.
        STATUS_SELFTEST = 128;
        switch (fileVersion) {
            case 0: System.out.println("should never happen");break;
            case FILEVERSION_PCB21: System.out.println("Solvorix PCB 2.1 file");STATUS_SELFTEST= 1<<20; break;
            case FILEVERSION_PCB22: System.out.println("Solvorix PCB 2.2 file"); STATUS_SELFTEST= 1<<20;break;
            case FILEVERSION_TEM: System.out.println("Solvorix TEM file"); STATUS_SELFTEST= 1<<20;break;
            case FILEVERSION_PCB23: System.out.println("Solvorix PCB 2.3 file"); break;
            case FILEVERSION_AP: System.out.println("Automotive solvorix file"); STATUS_SELFTEST= 1<<20;break; // Automotive solvorix is 2.5
            case FILEVERSION_P2: System.out.println("Solvorix 2 file"); STATUS_SELFTEST=512;break;
            default : break;

        }

    }

    /**
     * Reads lines after the triggering one until the Sample # or Scan column line, then maps the
     * number, mean diameter, deviation and bin columns of that line. The triggering line itself is
     * never scanned, and at least two bins are needed for SMPSdlog.
     */
    private void parse_SMPS_header(String line, BufferedReader b) throws NumberFormatException, IOException {
        String[] datastring;
        System.out.println("recognized an SMPS data file");
        fileVersion = FILEVERSION_SMPS;
        System.out.println("detected SMPS file");
        SerialNumber = "SMPS";
        // Guarded, so the second header pass does not add the entry again.
        if(!serialnumbers.contains(1)) serialnumbers.add(1);
        SMPSbins = 0;
        // Reallocated on each pass with room for 512 bins, and the count restarts at 0.
        SMPSdiameters = new float[512];
        System.out.println("initial line is " + line);
        while (!(line.startsWith("Sample #") || line.startsWith("Scan"))) {
            line = b.readLine();
            System.out.println(line);
            // The newer export layout is recognised here, and again from long date fields in
            // parseSMPStime.
            if (line.startsWith("AIM Version")) {
                AIMversion = 10;
            }
            if(line.startsWith("Sample #")||line.startsWith("Scan")) {
                datastring = line.split("\t");
                System.out.println("split with tab: "+datastring.length+" fields found");
                // Fewer than 10 tab fields means the file is comma separated.
                if(datastring.length<10) {
                    datastring = line.split(",");
                    System.out.println("split with comma " + datastring.length);

                }

                for (int i = 0; i < datastring.length; i++) {
                    if (datastring[i].contains("Geo. Mean")) {
                        DIAMETER = i;
                        has_diameter = true;
                    }
                    if (datastring[i].contains("Total Conc")) {
                        NUMBER = i;
                        has_number = true;
                    }
                    if (datastring[i].contains("Geo. Std. Dev")) {
                        SIGMA = i;
                        has_sigma = true;
                    }
                    // Any column name containing a digit counts as a bin diameter in nm, except
                    // names starting with D or t and the Reserved and Impactor columns. Bins are
                    // taken as consecutive from firstSMPSbin, and the body reader derives LDSA,
                    // surface and mass from them, hence the flags.
                    if (datastring[i].matches(".*\\d+.*") && !datastring[i].startsWith("D") && !datastring[i].startsWith("t") && !datastring[i].contains("Reserved") && !datastring[i].contains("Impactor")) {
                        // this is a size bin
                        //this does not exclude Bins still labeled Small (<20%) or Large ( >80%)
                        //overly simple filter, no other significcantly different column headers;
                        System.out.println("SMPS bin diameter found "+datastring[i]);
                        if (SMPSbins == 0) {
                            firstSMPSbin = i;
                            System.out.println("first SMPS bin found at " + firstSMPSbin );
                        }
                       SMPSdiameters[SMPSbins] = Float.valueOf(datastring[i]);
                        SMPSbins += 1;
                        has_LDSA = true;
                        has_surface = true;
                        has_mass = true;
                        has_realsizedistribution = true;

                    }
                }
            }
        }
        // Assumes evenly log-spaced bins: a first bin of 10 nm, a last of 1000 nm and 101 bins
        // give (3 − 1) / 100 = 0.02.
        SMPSdlog = (float) ((Math.log10(SMPSdiameters[SMPSbins - 1]) - Math.log10(SMPSdiameters[0])) / (SMPSbins - 1));
        System.out.println("found bins: " + SMPSbins);
    }

    /**
     * Reads the older ambient layout, whose column positions are fixed and whose serial is the
     * last four characters of the fourth tab field of the column line. It then consumes the first
     * data row to get the start date, time and epoch, so that row is neither counted nor parsed
     * into the arrays.
     */
    private void parse_ambient_sensirion_header(String line, BufferedReader b) throws IOException, NumberFormatException {
        String[] datastring;
        System.out.println("recognized ambient zürich v1 (sensirion) file");
        System.out.println("headerline is");
        System.out.println(line);

        datastring = line.split("\t");
        SerialNumber = (datastring[3]);
        System.out.println("serial number is "+SerialNumber);
        System.out.println("serial number length is "+(SerialNumber.length()));
        SerialNumber = SerialNumber.substring(SerialNumber.length()-4,SerialNumber.length());
        System.out.println("serial number is "+SerialNumber);
        if(!serialnumbers.contains(Integer.valueOf(SerialNumber))) serialnumbers.add(Integer.valueOf(SerialNumber));
        System.out.println("serial number is " + SerialNumber);
             // Sets startupgain from the four-character serial just stored.
             setgain(SerialNumber);
        fileVersion = solvorixData.FILEVERSION_AMBIENT;
        System.out.println("detected ambient vendor file");
        // These fixed indexes take the place of the column scan, which this layout never reaches.
        LDSACOLUMN = 1;
        has_LDSA = true;
        IDIFF = 2;
        has_idiff = true;

        FLOW = 4;
        has_flow = true;
        UCOR = 5;
        has_ucor = true;
        PRESSURE = 7;
        has_pressure = true;
        HUMIDITY = 8;
        has_humidity = true;
        ERROR = 9;
        has_error = true;
        TEMPERATURE = 10;
        GAIN = 14;
        has_temperature = true;
        has_pump_pwm = true;

        has_electrometeroffset = true;

        has_temperature_box = true;
        has_uptime = true;
        has_idiffoffset = true;
        has_gain = true;
        has_humidity_corr = true;
        has_heater_pwm = true;
        has_lowpercentile = true;    // a correction/filter is required on LDSA Data

        
        // This read removes the first data row from what CountLines and ReadFileBody see.
        line = b.readLine();
        // Only comma and semicolon are detected for this layout.
        if(grafana_delimiter.matches("a")){
            if (line.contains(",")) {
                grafana_delimiter = ",";
            }
            if (line.contains(";")) {
                grafana_delimiter = ";";
            }
        }
        
        datastring = line.split(grafana_delimiter);
        System.out.println("date looks like "+datastring[0]);
        // A quoted timestamp loses its first character and its last two.
        if(datastring[0].contains("\"")) datastring[0] = datastring[0].substring(1,datastring[0].length()-2);
        // Characters 0–9 must be the yyyy-MM-dd date and 11–18 the HH:mm:ss time; they are joined
        // with T to fit df.
        String datestr = datastring[0].substring(0,10)+"T"+datastring[0].substring(11,19);
        System.out.println(datestr);
        try {
            // Parsed in the default time zone; on failure the error is logged and startepoch keeps
            // its value.
            java.util.Date date = df.parse(datestr);
            startepoch = date.getTime();
            System.out.println(startepoch);
        } catch (ParseException ex) {
            Logger.getLogger(solvorixData.class.getName()).log(Level.SEVERE, null, ex);
        }

        datastring = datestr.split("T");
        String Date1 = datastring[0];
        String Time = datastring[1];
        System.out.println("date:"+Date1+" Time:"+Time);
        // Rebuilt as dd.MM.yyyy so convertStartDateToCalendar can read it.
        startDate = Date1.substring(8,10)+"."+Date1.substring(5,7)+"."+Date1.substring(0,4);
        startTime = Time.substring(0,8);
        System.out.println("startDate new:"+startDate);
        System.out.println("startTime new:"+startTime);

        datastring = startTime.split(":|\t");
        startTimeInSeconds = Integer.valueOf(datastring[0]) * 3600 + Integer.valueOf(datastring[1]) * 60 + Integer.valueOf(datastring[2]);


        if (useTimeSinceMidnight) {
            timeoffset = startTimeInSeconds;
        }
    
    }

    
    /**
     * Starts from 28 and overrides it when the SerialNumber field contains one of the listed
     * four-digit codes. The tests use contains, so a longer serial that includes a code also
     * matches, and a later match wins. Always returns 0.
     */
    int setgain(String serialNumber){
        startupgain = 28;
        if(SerialNumber.contains("4000")) {startupgain = 28.15;}
        if(SerialNumber.contains("4001")) {startupgain = 29.05;}
        if(SerialNumber.contains("4002")) {startupgain = 26.1;}
        if(SerialNumber.contains("4003")) {startupgain = 28.55;}
        if(SerialNumber.contains("4004")) {startupgain = 26.55;}
        if(SerialNumber.contains("4005")) {startupgain = 28.35;}
        if(SerialNumber.contains("4006")) {startupgain = 27.2;}
        if(SerialNumber.contains("4007")) {startupgain = 27.8;}
        if(SerialNumber.contains("4008")) {startupgain = 26.25;}
        if(SerialNumber.contains("4009")) {startupgain = 26.6;}
        return 0;
    }
    
    /**
     * Builds a local-time Calendar from dd.MM.yyyy and HH:mm:ss strings with milliseconds cleared;
     * Calendar months start at 0, hence month - 1.
     */
    Calendar parseStartTime(String date, String time) {
        Calendar cal = Calendar.getInstance();
        int year, month, day, hour, minute, second;
        System.out.println("convert start time: date: " + date + "time: " + time);

        System.out.println("date is " + date);
        String[] datastring = date.split("\\.");
        System.out.println("datastring length: "+datastring.length);
        year = Integer.parseInt(datastring[2]);
        day = Integer.parseInt(datastring[0]);
        month = Integer.parseInt(datastring[1]);
        datastring = time.split(":");
        hour = Integer.parseInt(datastring[0]);
        minute = Integer.parseInt(datastring[1]);
        second = Integer.parseInt(datastring[2]);

        cal.set(year, month - 1, day, hour, minute, second);
        cal.set(Calendar.MILLISECOND, 0);
        return (cal);
    }
/**
 * Accepts dot dates (dd.MM.yyyy) and slash dates. A date field longer than 12 characters holds
 * both date and time, which marks the newer layout. The older layout reads slash dates month
 * first; the newer one reads them day first until a second field above 12 has been seen.
 */
Calendar parseSMPStime(String date, String time) {
        Calendar cal = Calendar.getInstance();
        int year, month, day, hour, minute, second;
        System.out.println("convert smps time: date: " + date + " time: " + time);
        if (date.length() > 12) { //AIM 10
            String[] datastring = date.split(" ");
            date = datastring[0];
            time = datastring[1];
            AIMversion = 10;
        }
        if (date.contains("/")) { //convert US dating to european convention
            String[] datastring = date.split("/");
            year = Integer.parseInt(datastring[2]);
            day = Integer.parseInt(datastring[1]);
            month = Integer.parseInt(datastring[0]);
            if (AIMversion==10) {
                //flip day and month
               day = Integer.parseInt(datastring[0]);
               month = Integer.parseInt(datastring[1]); 
               // Example: fields 3 and 25 give month 25, which sets the flag and swaps to day 25,
               // month 3; the flag then stays set for later rows.
               if (month>12) flip_month_and_day = true;
               if (flip_month_and_day) {
                   day = Integer.parseInt(datastring[1]);
                    month = Integer.parseInt(datastring[0]);
               }
               
            }
        } else {
            System.out.println("date is " + date);
            String[] datastring = date.split("\\.");        
            System.out.println("datastring length: "+datastring.length);
            year = Integer.parseInt(datastring[2]);
            month = Integer.parseInt(datastring[1]);
            day = Integer.parseInt(datastring[0]);
        } 
        // Two-digit years move into the 2000s, e.g. 21 becomes 2021; years from 1990 on are used
        // unchanged.
        if (year < 1990) {
            year += 2000;
        }
 
        String[] datastring = time.split(":");
        hour = Integer.parseInt(datastring[0]);
        minute = Integer.parseInt(datastring[1]);
        second = Integer.parseInt(datastring[2]);

        cal.set(year, month - 1, day, hour, minute, second);
        cal.set(Calendar.MILLISECOND, 0);
        return (cal);
    }

    
    
    
    
    //convert smps midpoint sample time
    // in fact an incorrect way to convert times a 2 sample times are recorded per line.
    int convertSMPStime(String date, String time, boolean setstart) {
        // Returns whole epoch seconds of the row's local date and time. With setstart, the start
        // time of day is taken from it, and so is timeoffset when times since midnight are chosen.
        System.out.println("date: " + date + "time: " + time);
        System.out.println("AIM "+AIMversion);
        Calendar cal = parseSMPStime(date, time);
        if (setstart) startTimeInSeconds = 3600 * cal.get(Calendar.HOUR_OF_DAY) + 60 * cal.get(Calendar.MINUTE) + cal.get(Calendar.SECOND);
        if (useTimeSinceMidnight&&setstart) {
            timeoffset = startTimeInSeconds;
            System.out.println("time offset set to " + timeoffset);
        }
        return (int) (cal.getTimeInMillis() / 1000);
    }

    // convert CPC time not even correct for time in custom format!!
    int convertCPCtime(String datetime, boolean setstart) {
        // Reads yyyy-MM-dd HH:mm[:ss] or dd.MM.yyyy HH:mm[:ss], with missing seconds counted as 0.
        // With setstart, the start date and time are stored unpadded as d.M.yyyy and H:m:s, which
        // the later parsers still read with Integer.parseInt.
        Calendar c = Calendar.getInstance();
        int year = 0, month = 0, day = 0, hour, minute, second = 0;
        String[] datetimesplit = datetime.split(" ");
        if (datetimesplit[0].contains("-")) {//new style TSI
            String[] datastring = datetimesplit[0].split("-");
            year = Integer.parseInt(datastring[0]);
            day = Integer.parseInt(datastring[2]);
            month = Integer.parseInt(datastring[1]);
        } else {   //old style TSI
            System.out.println("date time is " + datetimesplit[0]);
            System.out.println(datetimesplit[0].contains("."));
            String[] datastring = datetimesplit[0].split("\\.");
            day = Integer.parseInt(datastring[0]);
            month = Integer.parseInt(datastring[1]);
            year = Integer.parseInt(datastring[2]);

        }
        String[] datastring = datetimesplit[1].split(":");
        hour = Integer.parseInt(datastring[0]);
        minute = Integer.parseInt(datastring[1]);
        if(datastring.length > 2) second = Integer.parseInt(datastring[2]);
        if (setstart) {
            startDate = day + "." + month + "." + year;
            startTime = hour + ":" + minute + ":" + second;
            startTimeInSeconds = hour * 3600 + minute * 60 + second;
        }
        if (useTimeSinceMidnight&&setstart) {
            timeoffset = startTimeInSeconds;
        }
        c.set(year, month - 1, day, hour, minute, second);
        return (int) (c.getTimeInMillis() / 1000);
    }

    /**
     * Reads CPC rows: the number column, plus the timestamp in the first field, with fields split
     * on commas or tabs. A row that fails is printed and still takes a slot, leaving zeros; the
     * times are then made relative to the first row.
     */
    private void ReadCPCFileBody(BufferedReader b) throws IOException {
        String[] datastring;
        String line = b.readLine();
        int n = 0;
        int i = 0;
        while (line != null) {
            datastring = line.split(",|\t");
            //            #Date-Time	Number Conc.	Raw P	P	Raw T	T	Flow	Flow Ch1	Flow Ch2
            //         29.06.2017 12:45	10750	139.4	142.5	268.5	280.3	1.51	0.725	0.785
            try {
                number[n] = Float.valueOf(datastring[NUMBER]);

                // The first row also sets the start date and time.
                time[n] = convertCPCtime(datastring[0], n == 0);
                System.out.println("time is "+time[n]);
            } catch (Exception ex) {
                System.out.println("Exception in CPC file! " + ex.toString());
                System.out.println(line);
            }
            line = b.readLine();
            n++;
        }
        //correct the time offset
        for (i = n - 1; i >= 0; i--) {
            // Walking backwards subtracts time[0] from every other row before time[0] itself
            // becomes 0; a forward loop would zero time[0] first and leave the rest unchanged.
            time[i] -= time[0];
        }
        // Needs at least two rows: one-minute rows give interval 60, and anything under 1 s is
        // raised to 1.
        this.interval = time[1] - time[0];  //this is probably not robust if there is a gap in the data
        if (interval < 1) {
            interval = 1;
        }

    }

    /**
     * Reads SMPS rows: the total number, mean diameter, deviation and bin values, with LDSA,
     * surface and mass derived by summing over the bins. Rows that fail are printed and keep
     * zeros. Times are epoch seconds until they are shifted to the first row at the end.
     */
    private void ReadSMPSFileBody(BufferedReader b) throws IOException {
        String[] datastring;
        String line = b.readLine();
        int n = 0;
        int i = 0;
        while (line != null) {
            datastring = line.split("\t");
            // Same separator rule as the header: fewer than 10 tab fields means commas.
            if(datastring.length<10) datastring = line.split(",");
            try {
                number[n] = Float.valueOf(datastring[NUMBER]);
                diameter[n] = Float.valueOf(datastring[DIAMETER]);
                sigma[n] = Float.valueOf(datastring[SIGMA]);
                // The first row gives the start date and time, either from fields 1 and 2 or from
                // a single combined field in the newer layout.
                if(n==0) {
                    startDate = datastring[1];
                    startTime = datastring[2];
                    if(datastring[1].length()>12) {
                        String [] datetimestring=datastring[1].split(" ");
                        startDate = datetimestring[0];
                        startTime = datetimestring[1];
                    }
                   System.out.println("startDate "+startDate );
                   System.out.println("startTime "+startTime);
                }
                time[n] = convertSMPStime(datastring[1], datastring[2], n == 0);
                if (time[n] > maxTimeInSeconds) {
                    maxTimeInSeconds = (int) time[n];
                }
                // SMPS rows have no status column, so every sample starts unflagged.
                status[n] = 0;
                //TODO: check whether  SMPS data contains bins that are sub 20% transmission
                float calcLDSA = 0, calcnum = 0, calcmass = 0, calcsurface = 0;
                for (i = firstSMPSbin; i < firstSMPSbin+SMPSbins; i++) {
                    // Empty bin fields are skipped and stay 0.
                    if (!(datastring[i].isEmpty())) {
                            sizedistribution[i-firstSMPSbin][n] = Float.valueOf(datastring[i]);
                            SMPSmax = Math.max(SMPSmax, sizedistribution[i-firstSMPSbin][n]);
                            // Each bin adds its dN/dlogD times the bin width: a value of 1000 with
                            // SMPSdlog 0.02 adds 20 to the number.
                            calcnum += SMPSdlog * Float.valueOf(datastring[i]);
                            // For the same bin at 100 nm, the surface term is 20 × 100² × π × 1e-6
                            // ≈ 0.63.
                            calcsurface += SMPSdlog * Float.valueOf(datastring[i]) * SMPSdiameters[i-firstSMPSbin] * SMPSdiameters[i-firstSMPSbin] * Math.PI * 1e-6;  //todo check density conversion  mm1^2 -> um^2
                            calcmass += 1.2 * SMPSdlog * Float.valueOf(datastring[i]) * SMPSdiameters[i-firstSMPSbin] * SMPSdiameters[i-firstSMPSbin] * SMPSdiameters[i-firstSMPSbin] * Math.PI / 6 * 1e-9;   //todo verify density conversion
                            // The LDSA term is the surface term weighted by ICRP of the bin
                            // diameter, which is about 0.142 at 100 nm.
                            calcLDSA += SMPSdlog * Float.valueOf(datastring[i]) * SMPSdiameters[i-firstSMPSbin] * SMPSdiameters[i-firstSMPSbin] * Math.PI * 1e-6 * ICRP(SMPSdiameters[i-firstSMPSbin]);
                    }

                }

                LDSA[n] = calcLDSA;
                surface[n] = calcsurface;
                mass[n] = calcmass;

            } catch (Exception ex) {
                System.out.println("Exception in SMPS file! " + ex.toString());
            }
            line = b.readLine();
            n++;
        }
        System.out.println("SMPS file loaded, time offset is "+timeoffset);

        //correct the time offset
        for (i = n - 1; i >= 0; i--) {
            // Backwards, so time[0] is subtracted from the others before it becomes 0.
            time[i] -= time[0];
        }
        // Needs at least two rows; a 0 difference falls back to 1.
        this.interval = time[1] - time[0];  //this is probably not robust if there is a gap in the data
        if (interval == 0) {
            interval = 1;
        }

    }

    
    /**
     * Parses the body for every format except CPC and SMPS, one row per slot n. Rows under 10
     * characters, and short or null ambient rows, are skipped without using a slot. Afterwards it
     * derives missing surface and mass, widens duty-cycle ranges, copies missing values forward,
     * collects serials, fills leading pressure, sets interval and shifts NANEOS times. Always
     * returns null.
     */
    private String ReadFileBody(BufferedReader b) throws IOException {
        String line;
        String[] datastring;
        int i;
        int n = 0;
        // Parse failures are counted so that only the first four raise a dialog.
        int errors = 0;
        // Stays 1 until the first row carrying auxiliary values has been copied back to the
        // earlier rows.
        int firstaux = 1;
        String text = null;
        if (fileVersion == FILEVERSION_CPC) {
            ReadCPCFileBody(b);
            return (null);
        }
        if (fileVersion == FILEVERSION_SMPS) {
            ReadSMPSFileBody(b);
            return (null);
        }
        line = b.readLine();
        System.out.println(line);
        // P2 download timestamps use two-digit years and include seconds.
        if(fileVersion == FILEVERSION_P2_DOWNLOAD){
                df = new java.text.SimpleDateFormat("dd.MM.yy'T'HH:mm:ss");
                System.out.println("P2 download file detected");                
            }
        while (line != null) {
            
            // n is not advanced, so short lines leave no gap in the arrays.
            if(line.length()<10) {line = b.readLine(); continue;}
            if(fileVersion==FILEVERSION_AMBIENT||fileVersion ==FILEVERSION_AMBIENT_NANEOS||fileVersion==FILEVERSION_P2_DOWNLOAD){
                //"2016-08-30T14:37:37.295+02:00","6702","262404"   zürich AMBIENT files
                //21.07.17T23:59:00,,,,,
                if(line.contains("null")||line.length()<20){line = b.readLine(); continue;}   // skip lines with null entry
                          
                // The first comma of a quoted row is removed before splitting.
                if (line.contains("\"")) {
                    line = line.replaceFirst(",", "");
                }
            
                // Semicolon files split on semicolons; all others split on commas or tabs.
                if(grafana_delimiter.contains(";")) datastring = line.split(";");
                else datastring = line.split(",|\t");
                // A first timestamp without '-' is a dotted two-digit-year date. Two or more
                // colons mean its time part has seconds; otherwise dd.MM.yy'T'HH:mm is used for
                // every row.
                if(n==0){
                    if(!datastring[0].contains("-")){   //1978.11.11 or 11.11.78
                            String tmp[] = datastring[0].split(":");
                            if(tmp.length>2) df = new java.text.SimpleDateFormat("dd.MM.yy'T'HH:mm:ss");
                            else df =new java.text.SimpleDateFormat("dd.MM.yy'T'HH:mm");
                        }
                }
            } else datastring = line.split(fileVersion == FILEVERSION_OLS ? ",|\t" : "\t");
            // An exception inside a row leaves n unchanged, so the next line overwrites the partly
            // filled slot.
            try {
                if (fileVersion == FILEVERSION_AMBIENT|| fileVersion ==FILEVERSION_AMBIENT_NANEOS||fileVersion ==FILEVERSION_P2_DOWNLOAD) {
                    if (datastring[0].contains("\"")) {
                        datastring[0] = datastring[0].replace("\"", "");
                    }
                    // Spaces become T and commas are removed so the string fits the pattern in df.
                    String datestr = datastring[0];
                    datestr = datestr.replace(" ", "T");
                    datestr = datestr.replace(",", "");

                    // The start date and time come from the first parsed row; only the NANEOS
                    // layout derives startTimeInSeconds here.
                    if (n == 0) {
                        java.util.Date newdate = df.parse(datestr);
                        java.text.SimpleDateFormat dateoutput = new java.text.SimpleDateFormat("dd.MM.yyyy");
                        java.text.SimpleDateFormat timeoutput = new java.text.SimpleDateFormat("HH:mm:ss");
                        System.out.println("start date is " + dateoutput.format(newdate));
                        System.out.println("start time is " + timeoutput.format(newdate));
                        this.startTime = timeoutput.format(newdate);
                        this.startDate = dateoutput.format(newdate);
                        if (fileVersion == FILEVERSION_AMBIENT_NANEOS) {
                            String[] hms = startTime.split(":");
                            startTimeInSeconds = Integer.valueOf(hms[0]) * 3600 + Integer.valueOf(hms[1]) * 60 + Integer.valueOf(hms[2]);
                            if (useTimeSinceMidnight) {
                                timeoffset = startTimeInSeconds;
                            }
                        }
                    }

                    //"2016-08-30T13:10:19.840+02"
                    try {
                        // Whole seconds since startepoch, by integer division of milliseconds; a
                        // parse failure is logged and the slot keeps time 0.
                        Date date = df.parse(datestr);
                        this.time[n] = (date.getTime() - this.startepoch) / 1000;
                        if (this.time[n] > maxTimeInSeconds) {
                            maxTimeInSeconds = (int) this.time[n];
                        }
                    } catch (ParseException ex) {
                        Logger.getLogger(solvorixData.class.getName()).log(Level.SEVERE, null, ex);
                    }
                    // An empty field in these optional columns leaves 0.
                    if (has_pump_pwm) {
                        //TODO this needs correction for solvorix micros
                        if(datastring[FAN_PWM].length()>0) {
                            this.pump_pwm[n] = Float.valueOf(datastring[FAN_PWM]);
                        }
                    }
                    if (has_temperature_box) {
                        if(datastring[TEMPERATURE_BOX].length()>0)
                            this.temperature_box[n] = Float.valueOf(datastring[TEMPERATURE_BOX]);
                    }
                    if (has_humidity_corr) {
                        if(datastring[HUMIDITY_CORR].length()>0)
                            this.humidity_corr[n] = Float.valueOf(datastring[HUMIDITY_CORR]);
                    }
                    if (has_heater_pwm) {
                        if(datastring[PWM_HEATER].length()>0)
                            this.heater_pwm[n] = Float.valueOf(datastring[PWM_HEATER]);
                    }
                    if (has_serial) {
                        if(datastring[SERIALNUMBERCOLUMN].length()>0)
                            this.serialnumber[n] = Integer.valueOf(datastring[SERIALNUMBERCOLUMN]);
                    }
                } else {
                    // Non-ambient rows carry the time in seconds in the TIME column.
                    time[n] = Float.valueOf(datastring[TIME]);
                }
                if (time[n] > maxTimeInSeconds) {
                    maxTimeInSeconds = (int) time[n];
                }
                if (has_gain) {
                    if(datastring[GAIN].length()>0)
                        calcgain[n] = Float.valueOf(datastring[GAIN]);
                }
                if (has_idiff) {
                    if(datastring[IDIFF].length()>0)
                        idiff[n] = Float.valueOf(datastring[IDIFF]);
                }
                if (has_idiffoffset) {
                    if(datastring[IDIFFOFFSET].length()>0)
                        idiffoffset[n] = Float.parseFloat(datastring[IDIFFOFFSET]);
                }
                if (has_ucor) {
                    if(datastring[UCOR].length()>0)
                        ucor[n] = Float.valueOf(datastring[UCOR]);
                }
                // Ambient rows have no raw electrometer column.
                if (has_electrometer && !(fileVersion == FILEVERSION_AMBIENT||fileVersion ==FILEVERSION_AMBIENT_NANEOS)) {
                    EM[n] = Float.valueOf(datastring[ELECTROMETER]);
                }
                // Fills EMzero from the ELECTROMETEROFFSET column; calculate_EM_zero later
                // overwrites these values unless the file has a real EM_offset column or is
                // ambient.
                if (has_electrometer || has_electrometeroffset) {
                    if(datastring[ELECTROMETEROFFSET].length()>0)
                        EMzero[n] = Float.valueOf(datastring[ELECTROMETEROFFSET]);
                }
                if (has_LDSA) {
                    if(datastring[LDSACOLUMN].length()>0)
                        LDSA[n] = Float.valueOf(datastring[LDSACOLUMN]);
                }
               
                if ((fileVersion == FILEVERSION_AP || fileVersion == FILEVERSION_P2) && has_depositionvoltage) {
                    depvoltage[n] = Float.valueOf(datastring[DEPOSITIONVOLTAGE]);
                }
                if (has_sigma) {
                    sigma[n] = Float.valueOf(datastring[SIGMA]);
                }

                if (has_mass) {
                    if (!datastring[MASS].isEmpty()) {
                        mass[n] = Float.valueOf(datastring[MASS]);
                    } else {
                        mass[n] = 0;
                    }
                }
                if (has_surface) {
                    surface[n] = Float.valueOf(datastring[SURFACE]);
                }
                // A single-field row gives number 0.
                if (has_number) {
                    if (datastring.length > 1) {
                        number[n] = Float.valueOf(datastring[NUMBER]);
                    } else {
                        number[n] = 0;
                    }
                }
                // Scales N(1000) columns, e.g. 2.5 becomes 2500.
                if (has_number1000) {
                    number[n] = 1000f * number[n];
                }
                if (has_diameter) {
                    diameter[n] = Float.parseFloat(datastring[DIAMETER]);
                }
                if (has_amplitude1 && !datastring[AMPLITUDE1].isEmpty()) {
                    amplitude1[n] = Float.parseFloat(datastring[AMPLITUDE1]);
                }
                if (has_amplitude2 && !datastring[AMPLITUDE2].isEmpty()) {
                    amplitude2[n] = Float.parseFloat(datastring[AMPLITUDE2]);
                }
                if (has_amplitude3 && !datastring[AMPLITUDE3].isEmpty()) {
                    amplitude3[n] = Float.parseFloat(datastring[AMPLITUDE3]);
                }
                if (has_amplitude4) {
                    amplitude4[n] = Float.parseFloat(datastring[AMPLITUDE4]);
                }
                if (has_amplitude5) {
                    amplitude5[n] = Float.parseFloat(datastring[AMPLITUDE5]);
                }
                if (has_electrometer2) {
                    EM2[n] = Float.valueOf(datastring[ELECTROMETER2]);
                }
                // Short rows without the auxiliary columns leave 0, which the copy-down pass later
                // replaces.
                if (has_temperature&&datastring.length>TEMPERATURE) {
                    temperature[n] = Float.valueOf(datastring[TEMPERATURE]);
                }
                if (has_battvoltage&&datastring.length>BATTVOLTAGE) {
                    battvoltage[n] = Float.valueOf(datastring[BATTVOLTAGE]);
                }
                if (has_humidity&&datastring.length>HUMIDITY) {
                    RH[n] = Float.valueOf(datastring[HUMIDITY]);
                }
                if (has_temperature && has_humidity&&datastring.length>TEMPERATURE) {
                    // psat is 1000·exp(16.7 − 4060/(T + 236)), about 2318 at 20 °C. RH 50 then
                    // gives a partial pressure of about 1159, and the inverse formula gives a dew
                    // point of about 9.3 °C.
                    float psat = (float) (1000 * Math.exp(16.7 - 4060 / (temperature[n] + 236)));
                    partialPressure[n] = psat * RH[n] / 100;
                    dewpoint[n] = (float) (4060 / (16.7 - Math.log(partialPressure[n] / 1000)) - 236);
                }
                if (has_heater_pwm) {
                    //TODO this needs a check - number is missing?
                    heater_pwm[n] = Float.parseFloat(datastring[PWM_HEATER]);
                }
                // A nan flow becomes -1, and an empty field leaves the slot's current value.
                if (has_flow) {
                    if (datastring[FLOW].startsWith("nan")) {
                        flow[n] = -1;
                    }
                    else if(datastring[FLOW].length()>0)
                        flow[n] = Float.parseFloat(datastring[FLOW]);
                }
                if (has_error) {
                    //trap Exceptions: z.b. 9468000.000000 aber sonst schon integer
                    if (fileVersion==FILEVERSION_AMBIENT_NANEOS) {
                        status[n] = Double.valueOf(datastring[ERROR]).intValue(); 
                    } else {
                        status[n] = Integer.parseInt(datastring[ERROR]);
                    }
                }
                if (has_pumpcurrent) {
                    pumpcurrent[n] = Float.valueOf(datastring[PUMPCURRENT]);
                }
                if (has_depositionvoltage) {
                    depvoltage[n] = Float.valueOf(datastring[DEPOSITIONVOLTAGE]);
                }
                if (has_pressure) {
                    if (datastring[PRESSURE].length() > 0) {
                        pressure[n] = Float.valueOf(datastring[PRESSURE]);
                        // Values above 10000 are taken as Pa and divided by 100, e.g. 101325
                        // becomes 1013.25 mbar.
                        if (pressure[n] > 10000) {
                            pressure[n] /= 100f;
                        }
                    }
                }
                if(has_CO2) {
                    CO2[n] = Float.valueOf(datastring[CO2COLUMN]);
                }
                // Bin values go to sizedistribution[bin][row]; empty fields stay 0.
                if (has_realsizedistribution) {
                    for (i = firstSMPSbin; i < firstSMPSbin+SMPSbins; i++) {
                        if (!(datastring[i].isEmpty())) {
                            sizedistribution[i-firstSMPSbin][n] = Float.valueOf(datastring[i]);
                            SMPSmax = Math.max(SMPSmax, sizedistribution[i-firstSMPSbin][n]);
                            
                        }
                    }
                }
                // Rows with auxiliary data are recognised by length. The older non-ambient,
                // non-OLS formats below P2 need more than 7 fields; P2 and P2LIGHT need more than
                // 13. Note that && binds tighter than || here.
                if(fileVersion != FILEVERSION_AMBIENT_NANEOS&&fileVersion != FILEVERSION_AMBIENT && fileVersion != FILEVERSION_OLS && 
                        fileVersion<FILEVERSION_P2 && datastring.length > 7 || (fileVersion==FILEVERSION_P2||fileVersion==FILEVERSION_P2LIGHT) && datastring.length > 13) {
                    if (firstaux == 1) {
                        // copy the first auxiliary values back to the earlier lines
                        System.out.println("filling aux data from 0 to " + n);
                        // Runs once, at the first such row, so the leading rows that lacked these
                        // values take the first known ones.
                        for (i = 0; i < n; i++) {
                            if (this.battvoltage != null) {
                                this.battvoltage[i] = this.battvoltage[n];
                            }
                            if (this.temperature != null) {
                                this.temperature[i] = this.temperature[n];
                            }
                            if (this.pressure != null) {
                                this.pressure[i] = this.pressure[n];
                            }
                            if (this.RH != null) {
                                this.RH[i] = this.RH[n];
                            }
                            if (this.dewpoint != null) {
                                this.dewpoint[i] = this.dewpoint[n];
                            }
                            if (this.partialPressure != null) {
                                this.partialPressure[i] = this.partialPressure[n];
                            }
                            if (this.flow != null) {
                                this.flow[i] = this.flow[n];
                            }
                            if (this.status != null) {
                                this.status[i] = this.status[n];
                            }
                            if (this.pumpcurrent != null) {
                                this.pumpcurrent[i] = this.pumpcurrent[n];
                            }
                            if (this.depvoltage != null) {
                                this.depvoltage[i] = this.depvoltage[n];
                            }
                        }
                        firstaux = 0;
                    }
                } else {
                    // Rows without auxiliary data inherit the previous flow, except in the ambient
                    // and OLS formats.
                    if (n > 0) {
                        if (has_flow) {
                            if (fileVersion!=FILEVERSION_AMBIENT_NANEOS&&fileVersion!=FILEVERSION_OLS&&fileVersion!=FILEVERSION_AMBIENT ) {
                                this.flow[n] = this.flow[n - 1];
                            }
                        }
                    }
                }
                n++;
            } catch (NumberFormatException ex) {
                // The row is dropped (n stays) and the error is logged; errors 1 to 4 also show a
                // dialog with the row number and up to 128 characters of the line.
                logger.log(Level.SEVERE, null, ex);
                if(++errors <5) {
                String msg = "parsing error occured on line #" + n + ": " + line.substring(0, Math.min(128, line.length()));
                JOptionPane.showMessageDialog(null, msg, "Alert", JOptionPane.WARNING_MESSAGE);
            }
            } catch (Exception ex) {
                logger.log(Level.SEVERE, null, ex);
                if(++errors <5) {
                String msg = "parsing error occured on line #" + n + ": " + line.substring(0, Math.min(128, line.length()));
                JOptionPane.showMessageDialog(null, msg, "Alert", JOptionPane.WARNING_MESSAGE);
            }
            }

            line = b.readLine();
            if (n % 10000 == 0) {
                callback.notify("parsing file, line " + n);
            }
        }
        //compute surface and mass from number and diameter if they are missing
        if (has_number && has_diameter && !has_surface && !has_mass) {
            // Surface and mass come from number and diameter for every slot; unused trailing slots
            // stay 0. For example, 2000 /cm³ at 100 nm gives about 143 µm²/cm³ and 8.0 µg/m³.
            has_mass = true;
            has_surface = true;
            mass = new float[datapoints];
            surface = new float[datapoints];
            for (int ii = 0; ii < datapoints; ii++) {
                surface[ii] = (float) (number[ii] * 3.1415 * 2.28e-06 * diameter[ii] * diameter[ii]); // [um^2/cm^3]
                mass[ii] = (float) (number[ii] * 3.1415 * 6.38 / 6 * diameter[ii] * diameter[ii] * diameter[ii]  * 1.2e-9 ); //mass concentration in [ug /m3]
            }
        }

        if (fileVersion == FILEVERSION_PCB23) {
            //duty cycle signature: extend the marked range at its start and end
            for (i = 0; i < n - 4; i++) {
                //start
                if (((status[i] & STATUS_DUTYCYCLE) != 0) && (status[i + 1] & STATUS_DUTYCYCLE) == 0) {
                    // PCB23: after a flagged range ends (flag at i, clear at i+1), the next four
                    // samples are flagged as well. A range ending at 20 now ends at 24, and the
                    // scan resumes from there. The bound n - 4 keeps i + 4 inside the array.
                    status[i + 1] |= STATUS_DUTYCYCLE;
                    status[i + 2] |= STATUS_DUTYCYCLE;
                    status[i + 3] |= STATUS_DUTYCYCLE;
                    status[i + 4] |= STATUS_DUTYCYCLE;
                    i += 4;
                }
                //end
                if (((status[i] & STATUS_DUTYCYCLE) == 0) && ((status[i + 1] & STATUS_DUTYCYCLE) != 0)) {
                    // The sample just before a flagged range starts is flagged too.
                    status[i] |= STATUS_DUTYCYCLE;
                }

            }

        }
        if (fileVersion == FILEVERSION_P2||fileVersion==FILEVERSION_P2LIGHT) {
            //duty cycle signature: extend the marked range at its start and end
            for (i = 0; i < n - 5; i++) {
                //start
                if (((status[i] & STATUS_DUTYCYCLE_P2) != 0) && (status[i + 1] & STATUS_DUTYCYCLE_P2) == 0) {
                    // P2 and P2LIGHT extend by five samples after a range and two before it; the
                    // bound n - 5 keeps the writes in bounds.
                    status[i + 1] |= STATUS_DUTYCYCLE_P2;
                    status[i + 2] |= STATUS_DUTYCYCLE_P2;
                    status[i + 3] |= STATUS_DUTYCYCLE_P2;
                    status[i + 4] |= STATUS_DUTYCYCLE_P2;
                    status[i + 5] |= STATUS_DUTYCYCLE_P2;
                    i += 5;
                }
                //end
                if (((status[i] & STATUS_DUTYCYCLE_P2) == 0) && ((status[i + 1] & STATUS_DUTYCYCLE_P2) != 0)) {
                    status[i] |= STATUS_DUTYCYCLE_P2;
                    if (i > 0) {
                        status[i - 1] |= STATUS_DUTYCYCLE_P2;
                    }
                }
            }

        }
        //copy down last value if missing;
        if (fileVersion > FILEVERSION_PCB21) {
            for (i = 0; i < n - 1; i++) {
                if (has_battvoltage && battvoltage[i + 1] == 0) {
                    battvoltage[i + 1] = battvoltage[i];
                }
                if (has_temperature && temperature[i + 1] == 0) {
                    temperature[i + 1] = temperature[i];
                }
                if (has_humidity && RH[i + 1] == 0) {
                    RH[i + 1] = RH[i];
                }
                if (has_humidity && partialPressure[i + 1] == 0) {
                    partialPressure[i + 1] = partialPressure[i];
                }
                if (has_humidity && dewpoint[i + 1] == 0) {
                    dewpoint[i + 1] = dewpoint[i];
                }
                if (status[i + 1] == -1) {
                    status[i + 1] = status[i];
                }
                if (has_pumpcurrent && pumpcurrent[i + 1] == 0) {
                    pumpcurrent[i + 1] = pumpcurrent[i];
                }
                if (has_pressure && pressure[i + 1] == 0) {
                    pressure[i + 1] = pressure[i];
                }
                if (has_flow && flow[i + 1] == 0) {
                    flow[i + 1] = flow[i];
                }

            }
        }
        
        if(has_serial) {
            // Adds each distinct serial from the parsed rows, in order of first appearance.
            for (i = 0; i < n; i++) {
                if(!serialnumbers.contains(serialnumber[i])) serialnumbers.add(serialnumber[i]);
            }
            System.out.println("serial numbers found: "+serialnumbers.size());
            for(int j:serialnumbers){
                System.out.println(j);
            }
        }
        
        //fill pressure array to early entries
        if (has_pressure) {
            // Finds the first nonzero pressure (or the last slot if all are zero) and copies it to
            // every earlier slot.
            for (i = 0; i < (pressure.length - 1) && pressure[i] == 0; i++) {
            }
            int m = i;
            for (i = m; i >= 0; i--) {
                pressure[i] = pressure[m];
            }
        }
        // Taken from the first two slots, so it needs at least two parsed rows; a 0 difference
        // falls back to 1.
        this.interval = time[1] - time[0];  //this is probably not robust if there is a gap in the data
        if (interval == 0) {
            interval = 1;
        }

        // NANEOS times are epoch seconds until here. The maximum and then every row are shifted so
        // the first row is 0, walking backwards so time[0] is subtracted last.
        if(fileVersion==FILEVERSION_AMBIENT_NANEOS) {
            maxTimeInSeconds -= time[0];
            System.out.println("maxtimeinseconds is "+maxTimeInSeconds);
            for (i = n - 1; i >= 0; i--) {
                time[i] -= time[0];
            }
        }
        
        return (text);
    }

    /**
     * Takes a diameter in nm and returns the weight used for LDSA: 0.0155/d times the sum of two
     * Gaussian terms in ln d, with d in µm.
     */
    private float ICRP(float diameter) {
        float al = 0.0f;
        diameter /= 1000.0f;    // calc diam in [um]

        al = .0155f / (diameter);
        // Example: 100 nm gives d = 0.1 and terms 0.887 and 0.029, so the weight is 0.0155/0.1 ×
        // 0.916 ≈ 0.142.
        al = (float) (al * (Math.exp(-0.416 * Math.pow(Math.log(diameter) + 2.84, 2.0)) +  // maxima of Weibel model
                19.11 * Math.exp(-0.482 * Math.pow(Math.log(diameter) - 1.362, 2.0))));
        return (al);
    }

    public void extend_selftest() {
        System.out.println("selftest is " + STATUS_SELFTEST);
        // Walking backwards shifts each flag by just one sample: a selftest over samples 5–8 also
        // flags 9, whereas a forward loop would carry the flag to the end of the array.
        for (int i = status.length - 1; i > 0; i--) {
            if ((status[i - 1] & STATUS_SELFTEST) != 0) {
                status[i] |= STATUS_SELFTEST;
            }
        }

    }

    /**
     * For files with a gain column. Each time the gain changes to a value above 5, the samples
     * from the current segment start to the change are replaced by a straight line from the
     * segment's first value to the new value. meangain becomes the upper-quartile new value.
     */
    public void interpolate_gain(){
        int startindex = 0, endindex = 0;  //keep this for zeroth index
        float gainstart = 0, gainend = 0;
        int n = 0;
        float sum=0;
        ArrayList<Float> gains = new ArrayList<>();
        startindex=0;endindex = 0; gainstart = 0; gainend = 0;
        // Example: 28, 28, 28, 30 changes at i = 2, and the segment 0..3 becomes 28, 28.67, 29.33,
        // 30. The next segment starts two samples later, and the two comparisons in between are
        // skipped. Samples after the last change keep their raw values.
        for(int i=0;i<calcgain.length-1;i++){
            // gaindrift detection
            if(calcgain[i+1] != calcgain[i] && calcgain[i+1] > 5) {
            System.out.println("endindex is "+i);
                endindex = i+1;
                gainstart = calcgain[startindex];
                gainend = calcgain[endindex];
                n++;
                sum += gainend;
                gains.add(gainend);
                System.out.println("gains: ["+gainstart+","+gainend+"]");
                for(int j=startindex;j<=endindex;j++){
                    calcgain[j] = ((endindex-j) * gainstart + (j-startindex) * gainend)/(endindex-startindex);
                }
                startindex = i+2; i++; i++;
            }
        }
        // When no step was found this quotient stands; otherwise the sorted-list pick below
        // replaces it.
        meangain = sum/n;
        // the upper quartile of the detected gains is used as mean gain
        Collections.sort(gains);
        // Picks the element at three quarters of the sorted list, e.g. index 6 of 8 gains, when
        // any step was found.
        if (!gains.isEmpty()) meangain = gains.get(3*gains.size()/4);

    }

    /**
     * For PCB23 data, each run of selftest-flagged samples yields a gain point: the median of LDSA
     * 5 to 14 samples after the run start, divided by 100. These points, gain[0] at the start and
     * a copy of the last point at the final sample are then linearly interpolated into calcgain
     * for every sample.
     */
    public void check_selftest() {
        int index = 1;
        float tmpgain = 0;
        int[] gainindex = new int[gain.length];
        System.out.println("***Gain calculation ***");
        // gain[0] holds the startup gain from the second header pass, or 1 when the header had
        // none.
        if (gain[0] == 0) {
            gain[0] = 1;
        }
        gaintime[0] = 0;
        gainindex[0] = 0;
        // Runs starting in the last six samples are not examined. A run starting near the end
        // reads zero padding, because copyOfRange pads past the array.
        for (int i = 0; i < datapoints - 6; i++) {
            if ((status[i] & STATUS_SELFTEST) != 0 && LDSA != null) {
                int start = i;
                while ((i < datapoints) && ((status[i] & STATUS_SELFTEST) != 0)) {
                    i++;
                }                
                int end = i;
                System.out.println("start is " + start);
                System.out.println("end is " + end);
                // median of the LDSA values 5 to 15 s after selftest start, divided by 100, is the gain
                float[] zero = Arrays.copyOfRange(LDSA, start + 5, start + 15);
                // Element 5 of the 10 sorted values is the upper median: values 1..10 give 6,
                // hence a gain of 0.06.
                Arrays.sort(zero);
                gain[index] = zero[5] / 100;
                gaintime[index] = (float) time[start];
                // The point's index is the first sample after the run, while gaintime uses the run
                // start.
                gainindex[index] = i;
                System.out.println("index = " + index + " gain is " + gain[index] + " time is " + gaintime[index]);
                index++;
                // The five samples after the selftest (those inside the data) are flagged as
                // selftest too, and the outer loop steps over them, so they stay out of averages
                // and statistics.
                for (int j = 0; j < 5 && i + j < datapoints; j++) {
                    status[i + j] |= STATUS_SELFTEST;
                }
                i += 5;
                has_gain = true;
            }
        }
        // A final point copies the last gain to the last sample, so the interpolation holds it
        // flat to the end.
        if(index!=0) {gain[index] = gain[index-1]; gaintime[index] = (float)time[datapoints-1]; gainindex[index] = datapoints-1; }
        // linear interpolation of the gain between selftests
        index = 0;
        // Between points the gain changes linearly with time: gain 1 at 0 s and 1.2 at 3600 s give
        // 1.1 at 1800 s.
        tmpgain = gain[0];
        for (int i = 0; i < datapoints; i++) {
            if(i==gainindex[index+1]) {tmpgain = gain[index+1]; index++;}
            calcgain[i] = tmpgain;
            calcgain[i] += (time[i] - gaintime[index]) * (gain[index + 1] - gain[index]) / (gaintime[index + 1] - gaintime[index]);
        }
    }

    /**
     * Proposes <name>_output.txt (run.txt gives run_output.txt) in a save dialog opened at the
     * parent of the save directory, then writes the header and the averaged rows there. Returns
     * the chosen file, or null on cancel; failures are shown in a dialog.
     */
    File SaveData(File datadirectory, File savedirectory) {
        BufferedWriter w;

        String text = null;
        String outputfilename = "";

        File out = null;
        System.out.println("SaveData!");

        System.out.println("Filename is " + FileName);
        System.out.println("Directory name is " + FileDirectory);

        try {
            // FileName needs at least four characters; its last four, normally the extension, are
            // dropped.
            outputfilename = FileName.substring(0, FileName.length() - 4);
            outputfilename += "_output.txt";
            System.out.println("Output file will be: " + outputfilename);

            if (datadirectory != null) {
                System.out.println("We have a data directory:" + datadirectory.getName());
            } else {
                // Without a data directory the dialog starts from C:.
                datadirectory = new File("C:");
            }
            if (savedirectory == null) {
                savedirectory = datadirectory;
                System.out.println("using open directory");
            }
            System.out.println("save directory is " + savedirectory);

            JFileChooser fc = new JFileChooser(savedirectory.getParent());
            System.out.println("save data directory is now: " + savedirectory.getParent());
            fc.setDialogTitle("save output file");
            fc.setSelectedFile(new File(outputfilename));
            System.out.println("output file name is " + outputfilename);
            if (fc.showSaveDialog(null) == JFileChooser.APPROVE_OPTION) {
                out = fc.getSelectedFile();
            }
            if (out != null) {   // do nothing if click on cancel is done
                savedirectory = out;
                System.out.println("savedirectory is now " + savedirectory);
                System.out.println("file chosen: " + out.getName());
                w = new BufferedWriter(new FileWriter(out));
                // The writer is closed even when writing fails.
                try {
                    WriteHeader(w);
                    WriteData(w);
                } finally {
                    w.close();
                }
            }
        } catch (FileNotFoundException fnf) {
            logger.log(Level.SEVERE, null, fnf);
            text = "file not found";
        } catch (IOException ex) {
            text = "generic file IO exception occurred";
            logger.log(Level.SEVERE, null, ex);
        } catch (Exception ex) {
            text = ex.toString();
            logger.log(Level.SEVERE, null, ex);
        } finally {

            if (text != null) {
                JOptionPane.showMessageDialog(null, text, "Alert", JOptionPane.WARNING_MESSAGE);
            }

        }
        return out;
    }

    /**
     * Writes four bracketed info lines and an empty line, then the column names and optionally
     * their units. The columns must stay in the same order, and under the same conditions, as the
     * values written by WriteData.
     */
    void WriteHeader(BufferedWriter w) throws IOException {
        DecimalFormat df = new DecimalFormat("##.##");
        DecimalFormat df3 = new DecimalFormat("##.###");
        List<String> headerlist = new ArrayList<>();
        List<String> unitslist = new ArrayList<>();
        if (exportTimeStamp) {
            headerlist.add("TimeStamp");
            unitslist.add("DD.MM.YYYY");
        }
        headerlist.add("Time");
        unitslist.add("s");
        if (has_LDSA) {
            headerlist.add("LDSA");
            unitslist.add("um^2/cm^3");
        }
        // Only PCB23 and the ambient formats export corrected LDSA.
        if (fileVersion == FILEVERSION_PCB23 || fileVersion == FILEVERSION_AMBIENT || fileVersion == FILEVERSION_AMBIENT_NANEOS) {
            headerlist.add("LDSAcorr");
            unitslist.add("um^2/cm^3");
        }
        if (fileVersion == FILEVERSION_CPC) {
            headerlist.add("Number");
            unitslist.add("1/cm^3");
        }
         if (fileVersion == FILEVERSION_SMPS) {
            headerlist.add("Number");
            headerlist.add("gMean");
            headerlist.add("GSD");
            unitslist.add("1/cm^3");
            unitslist.add("nm");
            unitslist.add("-");
        }
        if (fileVersion == FILEVERSION_P2) {
            headerlist.add("number");
            headerlist.add("diameter");
            headerlist.add("surface");
            headerlist.add("mass");
            unitslist.add("1/cm^3");
            unitslist.add("nm");
            unitslist.add("um^2/cm^3");
            unitslist.add("ug/m^3");
            // Eight fixed bin names; WriteData writes the first eight averaged bins under them.
            if (has_realsizedistribution) {
                headerlist.add("n10.00");
                headerlist.add("n16.26");
                headerlist.add("n26.43");
                headerlist.add("n42.96");
                headerlist.add("n69.83");
                headerlist.add("n113.52");
                headerlist.add("n184.55");
                headerlist.add("n300.00");

                for (int k = 0; k < 8; k++) {
                    unitslist.add("dN/dlogD");
                }
            }
        }
        // One block for every format, in WriteData's order and under its conditions.
        if (exportAuxiliaryData) {
            // Same columns and conditions as WriteData's auxiliary block, with the P2 amplitudes
            // first.
            if (fileVersion == FILEVERSION_P2) {
                if (has_amplitude1) {
                    headerlist.add("A1"); unitslist.add("mV");
                }
                if (has_amplitude2) {
                    headerlist.add("A2"); unitslist.add("mV");
                }
                if (has_amplitude3) {
                    headerlist.add("A3"); unitslist.add("mV");
                }
                if (has_amplitude4) {
                    headerlist.add("A4"); unitslist.add("mV");
                }
                if (has_amplitude5) {
                    headerlist.add("A5"); unitslist.add("mV");
                }
            }
            if (has_temperature) {
                headerlist.add("T");
                unitslist.add("°C");
            }
            if (has_humidity) {
                headerlist.add("RH");
                unitslist.add("%");
            }
            // Pressure also adds an altitude column derived from it.
            if(has_pressure) {
                headerlist.add("P");
                headerlist.add("altitude");
                unitslist.add("mbar");
                unitslist.add("masl");
            }
            if (has_ucor) {
                headerlist.add("UcorHi");
                headerlist.add("UcorLo");
                unitslist.add("V"); unitslist.add("V");
            }
            if (has_idiff) {
                headerlist.add("IdiffHi");
                headerlist.add("IdiffLo");
                unitslist.add("nA"); unitslist.add("nA");
            }
            if (has_electrometer) {
                headerlist.add("EMzero");
                unitslist.add("mV");
            }
            if (fileVersion == FILEVERSION_P2) {
                if (has_electrometer2offset) {
                    headerlist.add("EM2zero");
                    unitslist.add("mV");
                }
                if (has_depositionvoltage) {
                    headerlist.add("DV");
                    unitslist.add("V");
                }
            }
        }
        if (withGPS) {
            headerlist.add("Lat"); headerlist.add("Long");
            unitslist.add("°");unitslist.add("°");
        }
        
        // SWversion is printed with at most two decimals; the serial, start date and start time
        // follow on their own lines.
        w.write("[solvorix java tool version " + df3.format(VERSION) + " output file]");
        w.write(System.getProperty("line.separator"));
        w.write("[Data recorded with solvorix " + SerialNumber + " running firmware "
                + df.format(SWversion) + "]");
        w.write(System.getProperty("line.separator"));
        w.write("[File start date: " + startDate + "]");
        w.write(System.getProperty("line.separator"));
        w.write("[File start time: " + startTime + "]");
        w.write(System.getProperty("line.separator"));
        w.write(System.getProperty("line.separator"));
        for (String item: headerlist) {
            w.write(item);
            w.write("\t");
        }
        w.write(System.getProperty("line.separator"));
        // The units row follows the names only when exportUnits is set.
        if(exportUnits) {
            for (String item: unitslist) {
                w.write(item);
                w.write("\t");
            }
            w.write(System.getProperty("line.separator"));
        }
    }

    /**
     * Writes one tab-separated line per averaged block, each value followed by a tab; the
     * DecimalFormat patterns set the decimals, e.g. ##.# gives at most one.
     */
    void WriteData(BufferedWriter w) throws IOException {
        DecimalFormat two = new DecimalFormat("##.##");
        DecimalFormat one = new DecimalFormat("##.#");
        DecimalFormat zero = new DecimalFormat("##");
        DecimalFormat eight = new DecimalFormat("##.########");
        String delimiter = "\t";
        System.out.println("file contains " + datapoints + " data points");
        System.out.println("and " + avDataPoints + " averaged data points");

        //loop over averaged data points
        for (int i = 0; i < avDataPoints; i++) {
            System.out.println("exporting data point "+i);
            // For most formats, a block whose samples were all selftest keeps the selftest bit in
            // statusAv and is not exported.
            if ((statusAv[i] & STATUS_SELFTEST) != 0) {
                System.out.println("skipping selftest");
                continue;
            }
            // Any block with mean time 0 is dropped, which includes blocks without valid samples.
            if (timeAverage[i] == 0) {
                continue;
            }
            if (exportTimeStamp) {
                w.write(constructTimeStamp(timeAverage[i]) + delimiter);
            }
            // Time plus timeoffset: seconds since the start, or since midnight when timeoffset
            // holds the start time.
            w.write(one.format(timeAverage[i] + timeoffset) + delimiter);
            if (has_LDSA) w.write(two.format(LDSAAv[i]) + delimiter);

            if (fileVersion == FILEVERSION_P2) {
                 if (has_number) w.write(zero.format(numberAv[i]) + delimiter);
                 if (has_diameter) w.write(one.format(diameterAv[i]) + delimiter);
                 if (has_surface) {
                     w.write(two.format(surfaceAv[i]) + delimiter);
                     w.write(two.format(massAv[i]) + delimiter);
                 }
                if (has_realsizedistribution) {
                    for (int k = 0; k < 8; k++) {
                        w.write(zero.format(sizedistributionAv[k][i]) + delimiter);
                    }
                }

                if (exportAuxiliaryData) {
                if (has_amplitude1) {
                    w.write(two.format(amplitude1Av[i]) + delimiter);
                }
                if (has_amplitude2) {
                    w.write(two.format(amplitude2Av[i]) + delimiter);
                }
                if (has_amplitude3) {
                    w.write(two.format(amplitude3Av[i]) + delimiter);
                }
                if (has_amplitude4) {
                    w.write(two.format(amplitude4Av[i]) + delimiter);
                }
                if (has_amplitude5) {
                    w.write(two.format(amplitude5Av[i]) + delimiter);
                }
                }
            }
             if (fileVersion == FILEVERSION_SMPS) {
                 w.write(zero.format(numberAv[i]) + delimiter);
                 w.write(one.format(diameterAv[i]) + delimiter);
                 w.write(two.format(sigmaAv[i]) + delimiter);                 
             }
             if (fileVersion == FILEVERSION_CPC) {
                 w.write(zero.format(numberAv[i]) + delimiter);
             }

            if (fileVersion == FILEVERSION_PCB23 || fileVersion ==FILEVERSION_AMBIENT|| fileVersion ==FILEVERSION_AMBIENT_NANEOS) {
                w.write(two.format(LDSAAvCorr[i]) + delimiter);
            }
            if (exportAuxiliaryData) {
                if (has_temperature) {
                     w.write(one.format(temperatureAv[i]) + delimiter);
                 }
                 if (has_humidity) w.write(one.format(RHAv[i]) + delimiter);
                 if (has_pressure) {
                     w.write(one.format(pressureAv[i]) + delimiter);
                     // Altitude is −7935·ln(p/1013); 900 mbar gives about 939 m.
                     w.write(one.format(-7935 * (float) Math.log(pressureAv[i] / 1013.0)) + delimiter);
                 }
                 if (has_ucor) {
                     w.write(zero.format(ucorAvHigh[i]) + delimiter);
                     w.write(zero.format(ucorAvLow[i]) + delimiter);
                 }
                 if (has_idiff) {
                     w.write(two.format(idiffAvHigh[i]) + delimiter);
                     w.write(two.format(idiffAvLow[i]) + delimiter);
                 }
                 if (has_electrometer) {
                     w.write(two.format(EMzeroAv[i]) + delimiter);
                 }
                
                if (fileVersion == FILEVERSION_P2) {
                    if (has_electrometer2offset) {
                    w.write(two.format(EM2zeroAv[i]) + delimiter);
                    }
                    if (has_depositionvoltage) {
                        // the raw sample at the row's time, as WriteDataNew finds it
                        int index = (int) ((int) (timeAverage[i] - time[0]) / interval);
                        w.write(zero.format(depvoltage[Math.min(index, datapoints - 1)]) + delimiter);
                    }
                }
            }
            if (withGPS) {
                // GPS positions are indexed by averaged block, as ReadGPSFile stores them.
                w.write(eight.format(latitude[i]) + delimiter);
                w.write(eight.format(longitude[i]) + delimiter);
            }

            w.write(System.getProperty("line.separator"));
        }
        
    }
    /**
     * Variant of WriteData that takes temperature, humidity, pressure and deposition voltage from
     * the raw sample at each block's time rather than from block averages.
     */
    void WriteDataNew(BufferedWriter w) throws IOException {
        DecimalFormat two = new DecimalFormat("##.##");
        DecimalFormat one = new DecimalFormat("##.#");
        DecimalFormat zero = new DecimalFormat("##");
        String delimiter = "\t";

        System.out.println("file contains " + datapoints + " data points");
        System.out.println("and " + avDataPoints + " averaged data points");
        //loop over averaged data points
        for (int i = 0; i < avDataPoints; i++) {
        if ((statusAv[i] & STATUS_SELFTEST) != 0) {
                System.out.println("skipping selftest");
                continue;
            }
        if (exportTimeStamp) {
            w.write(constructTimeStamp(timeAverage[i]) + delimiter);
        }
            w.write(one.format(timeAverage[i] + timeoffset) + delimiter);
            w.write(two.format(LDSAAv[i]) + delimiter);

            if (fileVersion == FILEVERSION_P2) {
                if (has_number) w.write(zero.format(numberAv[i]) + delimiter);
                if (has_diameter) w.write(one.format(diameterAv[i]) + delimiter);
                if (has_surface) {
                    w.write(two.format(surfaceAv[i]) + delimiter);
                    w.write(two.format(massAv[i]) + delimiter);
                }
                if (has_amplitude1) {
                    w.write(two.format(amplitude1Av[i]) + delimiter);
                }
                if (has_amplitude2) {
                    w.write(two.format(amplitude2Av[i]) + delimiter);
                }
                if (has_amplitude3) {
                    w.write(two.format(amplitude3Av[i]) + delimiter);
                }
                if (has_amplitude4) {
                    w.write(two.format(amplitude4Av[i]) + delimiter);
                }
                if (has_amplitude5) {
                    w.write(two.format(amplitude5Av[i]) + delimiter);
                }
            }
            if (fileVersion == FILEVERSION_SMPS) {
                w.write(zero.format(numberAv[i]) + delimiter);
                w.write(one.format(diameterAv[i]) + delimiter);
                w.write(two.format(sigma[i]) + delimiter);
            }

            if (fileVersion == FILEVERSION_PCB23 || fileVersion ==FILEVERSION_AMBIENT|| fileVersion ==FILEVERSION_AMBIENT_NANEOS) {
                w.write(two.format(LDSAAvCorr[i]) + delimiter);
            }
            if (exportAuxiliaryData) {
                // Raw index = whole seconds since the first sample divided by interval, e.g. 30 s
                // at interval 2 gives 15.
                int index = (int)(timeAverage[i]-time[0]);
                index= (int)(index/interval);
                if(index > time.length-1 || index < 0) {
                    continue;
                }
                if (has_temperature) {
                    w.write(one.format(temperature[index]) + delimiter);
                }
                if (has_humidity) {
                    w.write(one.format(RH[index]) + delimiter);
                }
                if (fileVersion == FILEVERSION_P2 && has_pressure) {
                    w.write(one.format(pressure[index]) + delimiter);
                    w.write(one.format(-7935 * (float) Math.log(pressure[index] / 1013.0)) + delimiter);
                }
                if (has_ucor) {
                    w.write(zero.format(ucorAvHigh[i]) + delimiter);
                    w.write(zero.format(ucorAvLow[i]) + delimiter);
                }
                if (has_idiff) {
                    w.write(two.format(idiffAvHigh[i]) + delimiter);
                    w.write(two.format(idiffAvLow[i]) + delimiter);
                }
                if (has_electrometer) {
                    w.write(two.format(EMzeroAv[i]) + delimiter);
                }
                if (fileVersion == FILEVERSION_P2) {
                    if (has_electrometer2) {
                        w.write(two.format(EM2zeroAv[i]) + delimiter);
                    }
                    if (has_depositionvoltage) {
                        w.write(zero.format(depvoltage[index]));
                    }
                }
            }
           w.write(System.getProperty("line.separator"));
        }
    }

    /**
     * Adds the whole seconds of the block time to the start and formats the result in the default
     * locale's medium date-time style.
     */
    String constructTimeStamp(double time_since_start) {
        Calendar c;
        c = convertStartDateToCalendar();
        c.add(Calendar.SECOND, (int) time_since_start);
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(c.getTime());
    }

    /**
     * SMPS starts go through the slash-aware parser and NANEOS starts through parseStartTime; all
     * others need startDate as dd.MM.yyyy and startTime as HH:mm:ss in local time.
     */
    public Calendar convertStartDateToCalendar() {
        Calendar c = Calendar.getInstance();
        if (fileVersion==FILEVERSION_SMPS) {
            System.out.println("startDate is "+startDate);
            System.out.println("startTime is "+startTime);
            return parseSMPStime(startDate, startTime);
        }
        if(fileVersion==FILEVERSION_AMBIENT_NANEOS){
            return parseStartTime(startDate, startTime);
        }  
        String[] datastring = startDate.split("\\.");
        int year = Integer.parseInt(datastring[2]);
        int month = Integer.parseInt(datastring[1]);
        int day = Integer.parseInt(datastring[0]);
        datastring = startTime.split(":");
        int hour = Integer.parseInt(datastring[0]);
        int minute = Integer.parseInt(datastring[1]);
        int second = Integer.parseInt(datastring[2]);
        if (fileVersion==FILEVERSION_SMPS) {
            System.out.println("Datetime "+day+"."+month+"."+year+"  "+hour+":"+minute+":"+second);
        }
        c.set(year, month - 1, day, hour, minute, second);
        c.set(Calendar.MILLISECOND, 0);
        // Makes the Calendar compute its time from the fields just set.
        c.getTimeInMillis();
        return (c);
    }
    
    /**
     * Without a real offset column, each EMzero is the mean of an EM sample and its successor (4
     * and 6 give 5), and the last sample is not recomputed; EM2zero is built the same way for P2
     * files.
     */
    private void calculate_EM_zero() {
        // Ambient files keep EMzero as read.
        if(fileVersion==FILEVERSION_AMBIENT || fileVersion ==FILEVERSION_AMBIENT_NANEOS) return;

        if (has_electrometer && !has_realelectrometeroffset) {
            for (int i = 0; i < datapoints - 1; i++) {
                EMzero[i] = (EM[i] + EM[i + 1]) / 2f;
            }
        }
        if (has_electrometer2 && fileVersion == FILEVERSION_P2) {
            for (int i = 0; i < datapoints - 1; i++) {
                EM2zero[i] = (EM2[i] + EM2[i + 1]) / 2f;
            }
        }
    }

    /**
     * Builds a mean size spectrum on 33 log-spaced diameters from 5 to 500 nm. Each sample
     * contributes a log-normal of width 1.9 centred at its diameter and scaled by its number, and
     * the sum is averaged over all raw samples, selftests included.
     */
    private void computeSizeDistribution() {
        int N = 33;
        double max, min, arg;

        if (!has_diameter) {
            return;
        }
        sizedist = new float[N];
        this.midpoints = new float[N];
        max = Math.log(500);
        min = Math.log(5);

        for (int i = 0; i < N; i++) {
            // Point i lies at 5·100^(i/32) nm, so i = 16 is 50 nm and neighbouring points differ
            // by a factor of about 1.155.
            midpoints[i] = (float) Math.exp(min + (max - min) / (N - 1) * i); //[nm]
            sizedist[i] = 0;
        }
        for (int i = 0; i < datapoints; i++) {
            for (int j = 0; j < N; j++) {
                arg = Math.log10(midpoints[j]) - Math.log10(diameter[i]);
                arg /= Math.log10(1.9);  // 1.9 is the width fo the log normal distribution;
                arg *= arg;
                arg /= 2;
                // At a midpoint equal to the sample diameter, the exp term is 1 and the
                // contribution is number/(2.507 × 0.2788) ≈ 1.43 × number.
                sizedist[j] += number[i] / Math.sqrt(6.283) / Math.log10(1.9) * Math.exp(-arg);

            }
        }
        for (int i = 0; i < N; i++) {
            sizedist[i] = sizedist[i] / datapoints;
            System.out.println(i+" "+midpoints[i] + " " + sizedist[i]);
        }
        has_sizedistribution = true;
    }

    /**
     * Averages consecutive groups of l_averageOver raw samples into avDataPoints blocks, leaving
     * out selftest and duty-cycle samples; a remainder shorter than one block is dropped. Each
     * block's status is the OR of its samples' statuses, with the skip bits cleared when any
     * sample was valid.
     */
    private void doAveraging() {

        int low, high, valid, start,l_averageOver,n;
        l_averageOver = 1;
        double LDSASum, LDSASumCorr, EMzeroSum, EM2zeroSum, numberSum, massSum;
        double diameterSum, surfaceSum;
        double flowSum = 0, amplitude1Sum = 0, amplitude2Sum = 0, amplitude3Sum = 0, amplitude4Sum = 0, amplitude5Sum = 0;
        double temperatureSum = 0, RHSum = 0, pressureSum = 0, sigmaSum = 0;
        start = 0;
        int highlow = 0;
        if (this.averageOver > 1) {
            // Example: averageOver 10 and interval 1 give 10 samples per block, so 95 samples make
            // 9 blocks and the last 5 are unused.
            l_averageOver = (int) (averageOver / this.interval);
            if (l_averageOver < 1) {
                l_averageOver = 1; //otherwise, we'll get an artihmetic error with division by zero
            }
        }
        avDataPoints = datapoints / l_averageOver;
        SMPSmaxAv = 0;
        // Alignment applies only when blocks hold more than one sample.
        if (this.alignAverages && l_averageOver > 1) {
            // start is time that we have to discard  to get an equal number of data in the bin
            start = (averageOver - startTimeInSeconds % averageOver) % averageOver;
            // Example: starting at 50730 s with 60 s blocks, 50730 mod 60 = 30, so 30 s are
            // skipped and blocks begin on the minute.
            System.out.println("seconds to skip to align: " + start + " " + startTimeInSeconds);
            System.out.println("skipping data points " + start);
            // At interval 0.5 the same 30 s become 60 samples.
            if (interval != 1 && interval != 0) {
                // interval is used as divisor
                start = (int) (start / interval);
            }
            avDataPoints = (datapoints - start) / l_averageOver;
        }
        if (has_LDSA) {
            LDSAAv = new float[avDataPoints];
            LDSAAvCorr = new float[avDataPoints];
        }
        if (has_temperature) {
            temperatureAv = new float[avDataPoints];
        }
        if (has_humidity) {
            RHAv = new float[avDataPoints];
        }
        if (has_pressure) {
            pressureAv = new float[avDataPoints];
        }
        if (has_electrometer) {
            EMzeroAv = new float[avDataPoints];
        }
        if (has_electrometer2) {
            EM2zeroAv = new float[avDataPoints];
        }
        if (has_number) {
            numberAv = new float[avDataPoints];
        }
        if (has_diameter) {
            diameterAv = new float[avDataPoints];
        }
        if (has_amplitude1) {
            amplitude1Av = new float[avDataPoints];
        }
        if (has_amplitude2) {
            amplitude2Av = new float[avDataPoints];
        }
        if (has_amplitude3) {
            amplitude3Av = new float[avDataPoints];
        }
        if (has_amplitude4) {
            amplitude4Av = new float[avDataPoints];
        }
        if (has_amplitude5) {
            amplitude5Av = new float[avDataPoints];
        }
        if (has_sigma) {
            sigmaAv = new float[avDataPoints];
        }
        if (has_mass) {
            massAv = new float[avDataPoints];
        }
        if (has_surface) {
            surfaceAv = new float[avDataPoints];
        }
        timeAverage = new double[avDataPoints];
        statusAv = new int[avDataPoints];
        if (has_ucor) {
            ucorAvLow = new float[avDataPoints];
            ucorAvHigh = new float[avDataPoints];
        }
        if (has_idiff) {
            idiffAvLow = new float[avDataPoints];
            idiffAvHigh = new float[avDataPoints];
        }
        if (has_flow) {
            flowAv = new float[avDataPoints];
        }
        if (has_depositionvoltage && fileVersion == FILEVERSION_AP) {
            depvoltageAvHigh = new float[avDataPoints];
            depvoltageAvLow = new float[avDataPoints];
        }
        relative_standarddeviation_10min = new float[datapoints];

        has_relstd = true;
        // Allocated for every format; with SMPSbins 0 it has no rows.
        sizedistributionAv = new float[SMPSbins][avDataPoints];
        // Needs at least two ucor samples. The parity of the higher one among the first two
        // decides which alternating samples count as high.
        if (has_ucor&&ucor[0] < ucor[1]) {
                highlow = 1;
        }
        
        // Mean of every bin over all raw samples, selftests included.
        if(has_realsizedistribution) {
            for (n = 0; n < SMPSbins; n++) sizedistributionTotalAv[n] = 0;
            for(int i=0; i < datapoints; i++) {
                for (n = 0; n < SMPSbins; n++) sizedistributionTotalAv[n] += sizedistribution[n][i];
            }
            for (n = 0; n < SMPSbins; n++) sizedistributionTotalAv[n] /= datapoints;            
        }

        for (int i = 0; i < avDataPoints; i++) {
            valid = 0;
            high = 0;
            low = 0;
            LDSASum = 0;
            LDSASumCorr = 0;
            EMzeroSum = 0;
            EM2zeroSum = 0;
            flowSum = 0;
            numberSum = 0;
            diameterSum = 0;
            amplitude1Sum = 0;
            amplitude2Sum = 0;
            amplitude3Sum = 0;
            amplitude4Sum = 0;
            amplitude5Sum = 0;
            sigmaSum = 0;
            massSum = 0;
            surfaceSum = 0;
            temperatureSum = 0;
            RHSum = 0;
            pressureSum = 0;
            for (n = 0; n < SMPSbins; n++) sizedistributionAv[n][i] = 0;
            for (int j = 0; j < l_averageOver; j++) {
                int index = l_averageOver * i + j + start;
                if(has_realsizedistribution) {
                    for (n = 0; n < SMPSbins; n++) sizedistributionAv[n][i] += sizedistribution[n][index];
                }
                // Status is ORed in before any skip, so skipped samples still mark the block.
                statusAv[i] |= status[index];
                // Ambient formats keep selftest samples in the average.
                if ((fileVersion!=FILEVERSION_AMBIENT_NANEOS&&fileVersion!=FILEVERSION_AMBIENT) && (status[index] & STATUS_SELFTEST) != 0) {
                    continue;
                } else {
                    if (fileVersion == FILEVERSION_PCB23 && (status[index] & STATUS_DUTYCYCLE) != 0) {
                        continue;
                    }
                    if ((fileVersion == FILEVERSION_P2 || fileVersion == FILEVERSION_P2LIGHT)&&(status[index] & STATUS_DUTYCYCLE_P2) != 0) {
                        continue;
                    }
                }
                // Holds the sum of the valid sample times, which becomes their mean below.
                timeAverage[i] += time[index];
                if (has_LDSA) {
                    LDSASum += LDSA[index];
                    // Gain-corrected LDSA divides each sample by its interpolated gain. This is
                    // done only for formats above 3 other than 8 and 9, and only when calcgain
                    // exists; otherwise LDSASumCorr gets only the pump-PWM term below or stays 0.
                    if (fileVersion > FILEVERSION_TEM&&fileVersion!=FILEVERSION_AMBIENT&&fileVersion!=FILEVERSION_AMBIENT_NANEOS&&calcgain!=null) {
                        // Example: LDSA 50 with calcgain 25 adds 2.
                        LDSASumCorr += LDSA[index] / calcgain[index];
                    }
                    // Ambient LDSA correction from the pump PWM. Inside 40–50 a sample counts as
                    // is; outside, it is multiplied by 1 + 0.11 × (flow − 1), with flow taken from
                    // a polynomial in PWM. PWM 30 gives flow 0.722 and factor 0.969; values below
                    // 15 become the 100 cap, giving factor about 1.123.
                    if((fileVersion ==FILEVERSION_AMBIENT || fileVersion ==FILEVERSION_AMBIENT_NANEOS) &&has_pump_pwm){
                        float PWM = pump_pwm[index];
                        float flow_from_PWM;
                        float corr;
                        if ((PWM<40) || (PWM > 50)) {  // correct LDSA for flow outside the nominal PWM range
                            if (PWM <15) PWM = 250; // some corrupted values
                            if (PWM > 100) PWM = 100;
                            flow_from_PWM =  (float) (-0.04570 + 0.02727 * PWM - 5.6e-5*PWM*PWM);   // polynomial approximation of calibrated flow 
                            corr = (float)(1+0.11*(flow_from_PWM-1));
                            LDSASumCorr += LDSA[index] * corr;
                        } else {
                            LDSASumCorr+=LDSA[index];
                        }
                    }
                }
                
                if (has_electrometer) {
                    EMzeroSum += EMzero[index];
                }
                if (has_electrometer2) {
                    EM2zeroSum += EM2zero[index];
                }
                if (has_number) {
                    numberSum += number[index];
                }
                if (has_mass) {
                    massSum += mass[index];
                }
                if (has_surface) {
                    surfaceSum += surface[index];
                }
                if (has_diameter) {
                    diameterSum += diameter[index];
                }
                if (has_sigma) {
                    sigmaSum += sigma[index];
                }
                if (has_amplitude1) {
                    amplitude1Sum += amplitude1[index];
                }
                if (has_amplitude2) {
                    amplitude2Sum += amplitude2[index];
                }
                if (has_amplitude3) {
                    amplitude3Sum += amplitude3[index];
                }
                if (has_amplitude4) {
                    amplitude4Sum += amplitude4[index];
                }
                if (has_amplitude5) {
                    amplitude5Sum += amplitude5[index];
                }
                if (has_flow) {
                    flowSum += flow[index];
                }
                if (has_temperature) {
                    temperatureSum += temperature[index];
                }
                if (has_humidity) {
                    RHSum += RH[index];
                }

                if (has_pressure) {
                    pressureSum += pressure[index];
                }
                
                valid++;
                // Samples whose index parity equals highlow go to the high sums, the others to the
                // low sums, with separate counts.
                if (index%2 == highlow) {
                    if (has_ucor) {
                        ucorAvHigh[i] += ucor[index];
                    }
                    if (has_idiff) {
                        idiffAvHigh[i] += idiff[index];
                    }
                    if (has_depositionvoltage && fileVersion == FILEVERSION_AP) {
                        depvoltageAvHigh[i] += depvoltage[index];
                    }
                    high++;
                } else {
                    if (has_ucor) {
                        ucorAvLow[i] += ucor[index];
                    }
                    if (has_idiff) {
                        idiffAvLow[i] += idiff[index];
                    }
                    if (has_depositionvoltage && fileVersion == FILEVERSION_AP) {
                        depvoltageAvLow[i] += depvoltage[index];
                    }
                    low++;
                }              
            }
            
            
            // A block with no valid sample keeps zeros and all of its status bits.
            if (valid == 0) {
                continue;
            }
            // Once a block has valid data, the skip bits are cleared so that export and statistics
            // keep it.
            statusAv[i] &= ~STATUS_SELFTEST;
            if (fileVersion == FILEVERSION_PCB23) {
                statusAv[i] &= ~STATUS_DUTYCYCLE;
            }
            if(fileVersion == FILEVERSION_P2 || fileVersion == FILEVERSION_P2LIGHT) {
                statusAv[i] &= ~STATUS_DUTYCYCLE_P2;
            }
            
            timeAverage[i] /= valid;
            if (high > 0) {
                if (has_ucor) {
                    ucorAvHigh[i] /= high;
                }
                if (has_idiff) {
                    idiffAvHigh[i] /= high;
                }
                if (has_depositionvoltage && fileVersion == FILEVERSION_AP) {
                    depvoltageAvHigh[i] /= high;
                }
            } else if(i>0){
                if (has_ucor) ucorAvHigh[i] = ucorAvHigh[i-1];
                if (has_idiff) idiffAvHigh[i] = idiffAvHigh[i-1];
                if (has_depositionvoltage && fileVersion == FILEVERSION_AP) {
                    depvoltageAvHigh[i] = depvoltageAvHigh[i-1];
                }
            }
            if (low > 0) {
                if (has_ucor) {
                    ucorAvLow[i] /= low;
                }
                if (has_idiff) {
                    idiffAvLow[i] /= low;
                }
                if (has_depositionvoltage && fileVersion == FILEVERSION_AP) {
                    depvoltageAvLow[i] /= low;
                }
            } else if(i>0){
                if (has_ucor) ucorAvLow[i] = ucorAvLow[i-1];
                if (has_idiff) idiffAvLow[i] = idiffAvLow[i-1];
                if (has_depositionvoltage && fileVersion==FILEVERSION_AP) {
                    depvoltageAvLow[i] = depvoltageAvLow[i-1];
                }
            }
            if (valid > 0) {
                if(has_realsizedistribution) {
                    for (n = 0; n < SMPSbins; n++){
                        sizedistributionAv[n][i] /= valid;
                        if(sizedistributionAv[n][i]>SMPSmaxAv) SMPSmaxAv = sizedistributionAv[n][i];
                    } 
                }
                if (has_LDSA) {
                    LDSAAv[i] = (float) LDSASum / valid;
                    LDSAAvCorr[i] = (float) LDSASumCorr / valid;
                    }
                if (has_electrometer) {
                    EMzeroAv[i] = (float) EMzeroSum / valid;
                }
                if (has_electrometer2) {
                    EM2zeroAv[i] = (float) EM2zeroSum / valid;
                }
                if (has_number) {
                    numberAv[i] = (float) numberSum / valid;
                }
                if (has_mass) {
                    massAv[i] = (float) massSum / valid;
                }
                if (has_surface) {
                    surfaceAv[i] = (float) surfaceSum / valid;
                }
                if (has_diameter) {
                    diameterAv[i] = (float) diameterSum / valid;
                }
                if (has_sigma) {
                    sigmaAv[i] = (float) sigmaSum / valid;
                }
                if (has_amplitude1) {
                    amplitude1Av[i] = (float) amplitude1Sum / valid;
                }
                if (has_amplitude2) {
                    amplitude2Av[i] = (float) amplitude2Sum / valid;
                }
                if (has_amplitude3) {
                    amplitude3Av[i] = (float) amplitude3Sum / valid;
                }
                if (has_amplitude4) {
                    amplitude4Av[i] = (float) amplitude4Sum / valid;
                }
                if (has_amplitude5) {
                    amplitude5Av[i] = (float) amplitude5Sum / valid;
                }
                if (has_flow) {
                    flowAv[i] = (float) flowSum / valid;
                }
                if (has_temperature) {
                    temperatureAv[i] = (float) temperatureSum / valid;
                }
                if (has_humidity) {
                    RHAv[i] = (float) RHSum / valid;
                }
                if (has_pressure) {
                    pressureAv[i] = (float) pressureSum / valid;
                }

            } else if(has_LDSA) {
                LDSAAv[i] = 0.0f;
            }
            
         }
        // A zero in block 0 is taken from block 1, when there are at least two blocks.
        if(has_ucor && ucorAvLow!=null && avDataPoints > 1) {
            // Block 0 has no previous block to copy from when it lacks high or low samples, so it
            // borrows from block 1.
            if(ucorAvLow[0]==0) {ucorAvLow[0]=ucorAvLow[1];}
            if(ucorAvHigh[0]==0) {ucorAvHigh[0]=ucorAvHigh[1];}
        }
        if(has_idiff && idiffAvLow!=null && avDataPoints > 1) {
            if(idiffAvLow[0]==0) idiffAvLow[0]=idiffAvLow[1];
            if(idiffAvHigh[0]==0) idiffAvHigh[0]=idiffAvHigh[1];
        }
    }
    
    
    
    
    
    /**
     * Time-window variant. Each window starts at a sample's time and takes the following samples
     * until averageOver seconds have passed, writing to outputindex. The block count is sized from
     * the span between the first sample and maxTimeInSeconds.
     */
    private void doAveragingNew() {

        int low, high, valid, start,l_averageOver,n;
        l_averageOver = 1;
        double LDSASum, LDSASumCorr, EMzeroSum, EM2zeroSum, numberSum, massSum;
        double diameterSum, surfaceSum;
        double flowSum, amplitude1Sum, amplitude2Sum, amplitude3Sum, amplitude4Sum, amplitude5Sum;
        double temperatureSum = 0, RHSum = 0, pressureSum = 0, sigmaSum = 0;
        int highlow = 0;
        int avtimestart = 0;
        int outputindex = 0;
        if (this.averageOver > 1) {
            l_averageOver = (int) (averageOver / this.interval);
            if (l_averageOver < 1) {
                l_averageOver = 1; //otherwise, we'll get an artihmetic error with division by zero
            }
        }
        avDataPoints = datapoints / l_averageOver;
        // Example: times 0 to 599 s with 60 s windows give 1 + 599/60 = 10 blocks.
        avDataPoints = 1+(int) ((maxTimeInSeconds-time[0])/ averageOver);
        if (averageOver == 1&&interval==0.5) avDataPoints = avDataPoints*2;
        System.out.println(datapoints+" datapoints in file");
        System.out.println("will allocate averaging data points: "+avDataPoints);
        System.out.println("time[0]: "+time[0]);
        System.out.println("time[datapoints-1]: "+maxTimeInSeconds);
        SMPSmaxAv = 0;
         if (has_LDSA) {
            LDSAAv = new float[avDataPoints];
            LDSAAvCorr = new float[avDataPoints];
        }
        if (has_temperature) {
            temperatureAv = new float[avDataPoints];
        }
        if (has_humidity) {
            RHAv = new float[avDataPoints];
        }
        if (has_pressure) {
            pressureAv = new float[avDataPoints];
        }
        if (has_electrometer) {
            EMzeroAv = new float[avDataPoints];
        }
        if (has_electrometer2) {
            EM2zeroAv = new float[avDataPoints];
        }
        if (has_number) {
            numberAv = new float[avDataPoints];
        }
        if (has_diameter) {
            diameterAv = new float[avDataPoints];
        }
        if (has_amplitude1) {
            amplitude1Av = new float[avDataPoints];
        }
        if (has_amplitude2) {
            amplitude2Av = new float[avDataPoints];
        }
        if (has_amplitude3) {
            amplitude3Av = new float[avDataPoints];
        }
        if (has_amplitude4) {
            amplitude4Av = new float[avDataPoints];
        }
        if (has_amplitude5) {
            amplitude5Av = new float[avDataPoints];
        }
        if (has_sigma) {
            sigmaAv = new float[avDataPoints];
        }
        if (has_mass) {
            massAv = new float[avDataPoints];
        }
        if (has_surface) {
            surfaceAv = new float[avDataPoints];
        }
        timeAverage = new double[avDataPoints];
        statusAv = new int[avDataPoints];
        if (has_ucor) {
            ucorAvLow = new float[avDataPoints];
            ucorAvHigh = new float[avDataPoints];
        }
        if (has_idiff) {
            idiffAvLow = new float[avDataPoints];
            idiffAvHigh = new float[avDataPoints];
        }
        if (has_flow) {
            flowAv = new float[avDataPoints];
        }
        if (has_depositionvoltage && fileVersion == FILEVERSION_AP) {
            depvoltageAvHigh = new float[avDataPoints];
            depvoltageAvLow = new float[avDataPoints];
        }
        relative_standarddeviation_10min = new float[datapoints];
        has_relstd = true;
        sizedistributionAv = new float[SMPSbins][avDataPoints];

        if (has_ucor&&ucor[0] < ucor[1]) {
                highlow = 1;
        }

        for (int i=0; i < datapoints; i++) {
            valid = 0;
            high = 0;
            low = 0;
            LDSASum = 0; LDSASumCorr = 0;EMzeroSum = 0;EM2zeroSum = 0;flowSum = 0;numberSum = 0;diameterSum = 0;amplitude1Sum = 0;amplitude2Sum = 0;amplitude3Sum = 0;amplitude4Sum = 0;amplitude5Sum = 0;sigmaSum = 0;
            massSum = 0;surfaceSum = 0;temperatureSum = 0; RHSum = 0; pressureSum = 0;
            for (n = 0; n < SMPSbins; n++) sizedistributionAv[n][i] = 0;
            
            int j = 0;
            avtimestart = (int) time[i];
            // Collects samples while their time lies before the window start plus averageOver.
            for (; i+j < datapoints&&time[i+j]<(avtimestart + averageOver); j++) {
                int index = i+j;
                
                if(has_realsizedistribution) {
                    for (n = 0; n < SMPSbins; n++) sizedistributionAv[n][outputindex] += sizedistribution[n][index];
                }
                System.out.println("outputindex is "+outputindex);
                statusAv[outputindex] |= status[index];
                if ((status[index] & STATUS_SELFTEST) != 0&&fileVersion!=FILEVERSION_AMBIENT_NANEOS&&fileVersion!=FILEVERSION_AMBIENT) {
                    continue;
                }
                if (j == 0) timeAverage[outputindex] = time[index];  
                if (has_LDSA) {
                    LDSASum += LDSA[index];
                    if (fileVersion > FILEVERSION_TEM && fileVersion!=FILEVERSION_AMBIENT && calcgain!=null) {
                        LDSASumCorr += LDSA[index] / calcgain[index];
                    }
                    if((fileVersion ==FILEVERSION_AMBIENT || fileVersion ==FILEVERSION_AMBIENT_NANEOS) &&has_pump_pwm){
                        float PWM = pump_pwm[index];
                        float flow_from_PWM;
                        float corr;
                        if ((PWM<40) || (PWM > 50)) {  // correct LDSA for flow outside the nominal PWM range
                            if (PWM <15) PWM = 250; // some corrupted values
                            if (PWM > 100) PWM = 100;
                            flow_from_PWM =  (float) (-0.04570 + 0.02727 * PWM - 5.6e-5*PWM*PWM);   // polynomial approximation of calibrated flow 
                            corr = (float)(1+0.11*(flow_from_PWM-1));
                            LDSASumCorr += LDSA[index] * corr;
                        } else {
                            LDSASumCorr+=LDSA[index];
                        }
                    }
                }
                if (has_electrometer) {
                    EMzeroSum += EMzero[index];
                }
                if (has_electrometer2) {
                    EM2zeroSum += EM2zero[index];
                }
                if (has_number) {
                    numberSum += number[index];
                }
                if (has_mass) {
                    massSum += mass[index];
                }
                if (has_surface) {
                    surfaceSum += surface[index];
                }
                if (has_diameter) {
                    diameterSum += diameter[index];
                }
                if (has_sigma) {
                    sigmaSum += sigma[index];
                }
                if (has_amplitude1) {
                    amplitude1Sum += amplitude1[index];
                }
                if (has_amplitude2) {
                    amplitude2Sum += amplitude2[index];
                }
                if (has_amplitude3) {
                    amplitude3Sum += amplitude3[index];
                }
                if (has_amplitude4) {
                    amplitude4Sum += amplitude4[index];
                }
                if (has_amplitude5) {
                    amplitude5Sum += amplitude5[index];
                }
                if (has_flow) {
                    flowSum += flow[index];
                }
                if (has_temperature) {
                    temperatureSum += temperature[index];
                }
                if (has_humidity) {
                    RHSum += RH[index];
                }
                if (has_pressure) {
                    pressureSum += pressure[index];
                }

                valid++;
                if (index%2 == highlow) {
                    if (has_ucor) {
                        ucorAvHigh[outputindex] += ucor[index];
                    }
                    if (has_idiff) {
                        idiffAvHigh[outputindex] += idiff[index];
                    }
                    if (has_depositionvoltage && fileVersion == FILEVERSION_AP) {
                        depvoltageAvHigh[outputindex] += depvoltage[index];
                    }
                    high++;
                } else {
                    if (has_ucor) {
                        ucorAvLow[outputindex] += ucor[index];
                    }
                    if (has_idiff) {
                        idiffAvLow[outputindex] += idiff[index];
                    }
                    if (has_depositionvoltage && fileVersion == FILEVERSION_AP) {
                        depvoltageAvLow[outputindex] += depvoltage[index];
                    }
                    low++;
                }

            }
            // Moves i to the last sample of this window, so the loop's increment starts the next
            // window.
            i+=j; i--; avtimestart+=averageOver;
            if (valid == 0) {
                System.out.println("valid is 0!!");
                outputindex++;
                continue;
            }
            statusAv[outputindex] &= ~STATUS_SELFTEST;
            if (high > 0) {
                if (has_ucor) {
                    ucorAvHigh[outputindex] /= high;
                }
                if (has_idiff) {
                    idiffAvHigh[outputindex] /= high;
                }
                if (has_depositionvoltage && fileVersion == FILEVERSION_AP) {
                    depvoltageAvHigh[outputindex] /= high;
                }
            } else if(outputindex>0){
                if (has_ucor) ucorAvHigh[outputindex] = ucorAvHigh[outputindex-1];
                if (has_idiff) idiffAvHigh[outputindex] = idiffAvHigh[outputindex-1];
                if (has_depositionvoltage && fileVersion == FILEVERSION_AP) {
                    depvoltageAvHigh[outputindex] = depvoltageAvHigh[outputindex-1];
                }
            }
            if (low > 0) {
                if (has_ucor) {
                    ucorAvLow[outputindex] /= low;
                }
                if (has_idiff) {
                    idiffAvLow[outputindex] /= low;
                }
                if (has_depositionvoltage && fileVersion == FILEVERSION_AP) {
                    depvoltageAvLow[outputindex] /= low;
                }
            } else if(outputindex>0){
                if (has_ucor) ucorAvLow[outputindex] = ucorAvLow[outputindex-1];
                if (has_idiff) idiffAvLow[outputindex] = idiffAvLow[outputindex-1];
                if (has_depositionvoltage && fileVersion==FILEVERSION_AP) {
                    depvoltageAvLow[outputindex] = depvoltageAvLow[outputindex-1];
                }
            }
            if (valid > 0) {
                if(has_realsizedistribution) {
                    for (n = 0; n < SMPSbins; n++){
                        sizedistributionAv[n][outputindex] /= valid;
                        if(sizedistributionAv[n][outputindex]>SMPSmaxAv) SMPSmaxAv = sizedistributionAv[n][outputindex];
                    }
                }
                if (has_LDSA) {
                    LDSAAv[outputindex] = (float) LDSASum / valid;
                    LDSAAvCorr[outputindex] = (float) LDSASumCorr / valid;
                }
                if (has_electrometer) {
                    EMzeroAv[outputindex] = (float) EMzeroSum / valid;
                }
                if (has_electrometer2) {
                    EM2zeroAv[outputindex] = (float) EM2zeroSum / valid;
                }
                if (has_number) {
                    numberAv[outputindex] = (float) numberSum / valid;
                }
                if (has_mass) {
                    massAv[outputindex] = (float) massSum / valid;
                }
                if (has_surface) {
                    surfaceAv[outputindex] = (float) surfaceSum / valid;
                }
                if (has_diameter) {
                    diameterAv[outputindex] = (float) diameterSum / valid;
                }
                if (has_sigma) {
                    sigmaAv[outputindex] = (float) sigmaSum / valid;
                }
                if (has_amplitude1) {
                    amplitude1Av[outputindex] = (float) amplitude1Sum / valid;
                }
                if (has_amplitude2) {
                    amplitude2Av[outputindex] = (float) amplitude2Sum / valid;
                }
                if (has_amplitude3) {
                    amplitude3Av[outputindex] = (float) amplitude2Sum / valid;
                }
                if (has_amplitude4) {
                    amplitude4Av[outputindex] = (float) amplitude2Sum / valid;
                }
                if (has_amplitude5) {
                    amplitude5Av[outputindex] = (float) amplitude2Sum / valid;
                }
                if (has_flow) {
                    flowAv[outputindex] = (float) flowSum / valid;
                    if (has_temperature) {
                        temperatureAv[outputindex] = (float) temperatureSum / valid;
                    }
                    if (has_humidity) {
                        RHAv[outputindex] = (float) RHSum / valid;
                    }
                    if (has_pressure) {
                        pressureAv[outputindex] = (float) pressureSum / valid;
                    }
                }
            } else
            {
                if(has_LDSA) LDSAAv[outputindex] = 0.0f;
            }
            outputindex++;
        }
       if(has_ucor && ucorAvLow!=null) {
            if(ucorAvLow[0]==0) {ucorAvLow[0]=ucorAvLow[1];}
            if(ucorAvHigh[0]==0) {ucorAvHigh[0]=ucorAvHigh[1];}
        }
        if(has_idiff && idiffAvLow!=null) {
            if(idiffAvLow[0]==0) idiffAvLow[0]=idiffAvLow[1];
            if(idiffAvHigh[0]==0) idiffAvHigh[0]=idiffAvHigh[1];
        }
    }

    
    
    /**
     * For each start i, takes the next 180 samples, drops the selftest ones, and stores the value
     * at one tenth of the sorted rest as a low-percentile LDSA (index 18 of 180). The last 180
     * entries stay 0.
     */
    private void doLowPercentileFilter(){
        int avtime = 180;
        LDSA_lowpercentile = new float[datapoints];
        for(int i=0;i<datapoints-avtime;i++){
            float[] LDSATmp = new float[avtime];
            int k=0;
            for(int j=0;j<avtime;j++) {
                int index = i+j;
                if((status[index] & STATUS_SELFTEST)==0) {
                LDSATmp[k]=LDSA[index];
                k++;
                }
            } 
         if(k>0) {
           LDSATmp = Arrays.copyOf(LDSATmp, k);    
           Arrays.sort(LDSATmp);
           LDSA_lowpercentile[i] = LDSATmp[k/10];
         }
        }
    }
    
    /**
     * Means of the averaged LDSA, corrected LDSA, number, surface and mass over blocks without
     * selftest or duty-cycle bits; if every block is excluded, the divisions give NaN.
     */
    private void computeStatistics() {
        int n = 0;
        if (datapoints <= 0) {
            return;
        }
        ldsaAverage = 0;
        numberAverage = 0;
        massAverage = 0;
        surfaceAverage = 0;
        ldsaAverageCorr = 0;
        for (int i = 0; i < timeAverage.length; i++) {
            if ((statusAv[i] & STATUS_SELFTEST) != 0) {
                continue;
            }
            if (fileVersion == FILEVERSION_PCB23 && (statusAv[i] & STATUS_DUTYCYCLE) != 0) {
                continue;
            }
            if ((fileVersion == FILEVERSION_P2 || fileVersion == FILEVERSION_P2LIGHT) && (statusAv[i] & STATUS_DUTYCYCLE_P2) != 0) {
                continue;
            }
            if (has_LDSA) {
                ldsaAverage += LDSAAv[i];
                ldsaAverageCorr += LDSAAvCorr[i];
            }
            if (has_number) {
                numberAverage += numberAv[i];
            }
            if (has_surface) {
                surfaceAverage += surfaceAv[i];
            }
            if (has_mass) {
                massAverage += massAv[i];
            }
            n++;
        }

        // Divides by the number of blocks used, not by the array length.
        ldsaAverage /= n;
        ldsaAverageCorr /= n;
        numberAverage /= n;
        surfaceAverage /= n;
        massAverage /= n;
        System.out.println("STATS: serial " + SerialNumber);
        System.out.println("LDSA av " + ldsaAverage);
        System.out.println("LDSA av corr" + ldsaAverageCorr);
    }    
    
    /**
     * Same means plus diameter, but only over blocks whose absolute time in epoch milliseconds
     * lies within [lower, upper]; the result is printed as one tab-separated line with at most two
     * decimals.
     */
    public void computeSelectionStatistics(double lower, double upper){
        int n = 0;
        DecimalFormat df = new DecimalFormat();
        df.setMaximumFractionDigits(2);
        df.setGroupingSize(100);
        if (datapoints <= 0) {
            return;
        }
        ldsaAverage = 0;
        numberAverage = 0;
        massAverage = 0;
        surfaceAverage = 0;
        diameterAverage = 0;
        ldsaAverageCorr = 0;
        Calendar c = convertStartDateToCalendar();
        long startmillis = c.getTimeInMillis();
        for (int i = 0; i < timeAverage.length; i++) {
            // Block time in ms plus the local start in ms; a block 120 s after the start sits at
            // start + 120000.
            if( 1000*timeAverage[i] + startmillis < lower || 1000*timeAverage[i] + startmillis > upper) continue;
            if ((statusAv[i] & STATUS_SELFTEST) != 0) {
                continue;
            }
            if (has_LDSA) {
                ldsaAverage += LDSAAv[i];
                ldsaAverageCorr += LDSAAvCorr[i];
            }
            if (has_number) {
                numberAverage += numberAv[i];
            }
            if (has_surface) {
                surfaceAverage += surfaceAv[i];
            }
            if (has_mass) {
                massAverage += massAv[i];
            }
            if (has_diameter) {
                diameterAverage += diameterAv[i];
            }

            n++;
        }

        ldsaAverage /= n;
        ldsaAverageCorr /= n;
        numberAverage /= n;
        surfaceAverage /= n;
        massAverage /= n;
        diameterAverage /= n;
        
        System.out.println(SerialNumber+(char)9+df.format(ldsaAverage)+(char)9+df.format(numberAverage)+(char)9+df.format(diameterAverage)+(char)9+df.format(massAverage));

    }

    
    
    public void displayWarnings() {
        // show the collected warnings in a dialog and copy them to the clipboard
        if (errorMessage != null) {
            // Messages of four characters or fewer are not shown.
            if (errorMessage.length() > 4) {
                JOptionPane.showMessageDialog(null, errorMessage, "Alert", JOptionPane.WARNING_MESSAGE);
            // The shown text is also placed on the system clipboard.
            setClipboard(errorMessage);
            }
        }

    }

    /**
     * Runs each check that applies to the loaded columns and joins their messages; if any text
     * remains, it appends a total and a clipboard note to errorMessage. Several checks also set
     * warning bits in status.
     */
    public void produceWarnings() {
        String message = new String();
        if (!isTEM && has_electrometer) {
            message += warnZero();
        }  //only if electrometer data is available !!!
        if (has_ucor) {
            message += warnCorona();
        }
        if (has_electrometer) {
            message += warnOverrange();
        }
        if (has_depositionvoltage && fileVersion != FILEVERSION_TEM) {
            message += warnDepositionvoltage();
        }        

        message += warnService();
        message += warnTemperature();
        // Flow is checked only for 1 s data, and not for TEM files.
        if (!isTEM&&this.interval == 1) {
            if (has_flow) {
                message += warnFlow();
            }
        }
        if (message.length() > 0) {
            message += this.datapoints + " data points total";
            message += System.getProperty("line.separator");
            message += "This message has been copied to the clipboard";
            this.errorMessage += message;
        }

    }
       
    /**
     * Replaces the system clipboard contents with plain text; this needs a graphical environment.
     */
    public void setClipboard(String str){
        StringSelection ss = new StringSelection(str);
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(ss,null);
    }

    /**
     * Counts and flags samples whose |EMzero| exceeds exp((T − 20)/10) + ZERO_OFFSET_LIMIT, i.e.
     * 12.7 at 30 °C or 20 without temperature data; formats up to TEM check selftest samples too.
     * The message is kept only if at least one sample in a thousand is high.
     */
    String warnZero() {
        String message = "";
        int EM_zero_high = 0;
        double tmp = 10.0;
        for (int i = 0; i < EMzero.length; i++) {
            if (fileVersion <= FILEVERSION_TEM || (status[i] & STATUS_SELFTEST) == 0) {
                if(temperature != null) tmp = Math.exp((temperature[i] - 20.0) / 10.0);
                //TODO: distinguish AP files here;
                if (Math.abs(EMzero[i]) > (tmp + ZERO_OFFSET_LIMIT)) {
                    // Also sets the offset bit in status, which averaging ORs into statusAv.
                    EM_zero_high++;
                    status[i] |= ERROR_OFFSET_HIGH;
                }
            }
        }

        if (EM_zero_high != 0) {
            message = "Warning - zero offset is high (temperature? humidity?) on " + EM_zero_high + " data points";
            message += System.getProperty("line.separator");
        }

        System.out.println(message);
        // Integer division: below 1000 samples the threshold is 0, so any count keeps the message,
        // while 5000 samples need at least 5.
        if (EM_zero_high < EMzero.length / 1000) {
            message = "";
        }
        return (message);
    }

    /**
     * Counts samples whose file status has the pulse-high or pulse-low bit, and keeps the message
     * when either count reaches one in a thousand samples.
     */
    String warnCorona() {
        String message = "";

        int pulse_high_errors = 0;
        int pulse_low_errors = 0;

        for (int i = 0; i < datapoints; i++) {
            if ((status[i] & ERROR_PULSE_HIGH) != 0) {
                pulse_high_errors++;
            }
            if ((status[i] & ERROR_PULSE_LOW) != 0) {
                pulse_low_errors++;
            }

        }
        if (pulse_high_errors != 0) {
            message = "Warning - about " + pulse_high_errors + " datapoints with pulse high errors (clean corona wire)";
            message += System.getProperty("line.separator");
        }
        if (pulse_low_errors != 0) {
            message += "Warning - about " + pulse_low_errors + " datapoints with pulse low errors (instrument needs service)";
            message += System.getProperty("line.separator");
        }
        System.out.println(message);
        if (pulse_low_errors < datapoints / 1000 && pulse_high_errors < datapoints / 1000) {
            message = "";
        }
        return (message);
    }

    String warnService() {
        String message ="";
        // Example: LDSAmin 30e6 is reported as 150% of capacity.
        if (LDSAmin > MAX_LDSAMIN) {
            message = "Warning - your instrument requires a service due to excessive dirt sampled (" + LDSAmin / MAX_LDSAMIN * 100 + "% of capacity";
            message += System.getProperty("line.separator");
        }
        
        return (message);
    }

    /**
     * Checks flows from sample 10 on, only where flow is nonzero and LDSA is above
     * FLOWCHECK_LDSA_MIN, and flags values below 0.4 or above 0.6; the one-in-a-thousand rule then
     * decides whether the message is kept.
     */
    String warnFlow() {
        String message = "";
        int flow_low= 0, flow_high= 0;
        // Fewer than 10 samples are not checked.
        if(flow.length < 10) return (message);
        for (int i=10; i<flow.length; i++) {
            if (fileVersion<=FILEVERSION_TEM||(status[i] & STATUS_SELFTEST)==0) {
                if( (flow[i]!=0) && (has_LDSA) && (LDSA[i]>FLOWCHECK_LDSA_MIN) ) {

                    if (flow[i]<FLOW_MIN) {
                        flow_low++;
                        status[i] |= ERROR_FLOW_LOW;
                    }
                    if (flow[i]>FLOW_MAX) {
                        flow_high++;
                        status[i] |= ERROR_FLOW_HIGH;
                    }
                }
            }
        }                
                if (flow_low > 0) {
                    message += "Warning - the flow appears low on " + flow_low + " datapoints";
                    message += System.getProperty("line.separator");
                }
                System.out.println(message);
                if (flow_high > 0) {
                    message += "Warning - the flow appears high on " + flow_high + " datapoints";
                    message += System.getProperty("line.separator");
                }
                System.out.println(message);
                if (flow_low < flow.length / 1000 && flow_high < flow.length / 1000) {
                    message = "";
                }
        return (message);
    }

    /**
     * Flags and counts samples whose |EM| is above EM_OVERRANGE.
     */
    String warnOverrange(){
        String message ="";
        int EM_overrange = 0;

        for (int i = 0; i < EM.length; i++) {
            if (Math.abs(EM[i]) > EM_OVERRANGE) {
                EM_overrange++;
                status[i] |= ERROR_EM_OVERRANGE;
            }
        }

        if (EM_overrange > 0) {
            message = "Warning - the electrometer current reached its maximal value (overrange) on " + EM_overrange + " datapoints";
            message += System.getProperty("line.separator");
        }
        System.out.println(message);
        if (EM_overrange < EM.length / 1000) {
            message = "";
        }
        return (message);
    }
    
    /**
     * Flags samples above 40 °C; returns an empty string when there is no temperature data or
     * fewer than one in a thousand samples exceed it.
     */
    String warnTemperature(){
        String message = new String();
        boolean T_high = false;
        int T_exceedances = 0;

        for (int i = 0; i < datapoints; i++) {
            if (temperature!=null && temperature[i] > TEMPERATURE_HIGH) {
                T_high = true;
                T_exceedances++;
                status[i] |= ERROR_TEMPERATURE_HIGH;
            }
        }

        if (T_high) {
            message = "Temperature was above 40°C on " + T_exceedances + " datapoints";
            message += " (your instrument will age prematurely)";
            message += System.getProperty("line.separator");
            
        }
        System.out.println(message);
        if (T_exceedances < datapoints / 1000) {
            message = "";
        }
        return (message);
    }

    /**
     * Counts samples below 50 V, selftests included; no status bit is set.
     */
    String warnDepositionvoltage(){
        String message = new String();
               int DV_low = 0;
                for (int i = 0; i < datapoints; i++) {
            if (depvoltage[i] < DEPOSITIONVOLTAGE_LOW) {
                DV_low++;
            }
        }
        if (DV_low != 0) {
            message = "Deposition voltage was low on " + DV_low + " datapoints";
            message += " (Deposition voltage module may be broken?)";
            message += System.getProperty("line.separator");
        }
        System.out.println(message);
        if (DV_low < datapoints / 1000) {
            message = "";
        }
        return (message);
    }

    /**
     * Counts drops of more than 0.1 between consecutive battery readings; it needs battvoltage,
     * and no one-in-a-thousand filter is applied.
     */
    String warnBatterySpikes() {
        String message = new String();
        int batteryspikes = 0;
        for (int i = 0; i < datapoints - 1; i++) {
            if (battvoltage[i] - battvoltage[i + 1] > .1) {
                batteryspikes++;
            }
        }
        if (batteryspikes != 0) {
            message = batteryspikes + " spikes on battery voltage detected";
            message += System.getProperty("line.separator");
        }
        System.out.println(message);
        return (message);
    }

    /**
     * Loads f on the thread running this Runnable; the result is reported through callback and
     * is_loaded.
     */
    @Override
    public void run() {
        this.ReadDataFile(f);
    }

    /**
     * Updates timeoffset at once from the current start time. The parsers also read the flag while
     * loading, so setting it before a load applies it to the new start time.
     */
    public void setUseTimeSinceMidnight(boolean useTimeSinceMidnight) {
        this.useTimeSinceMidnight = useTimeSinceMidnight;
        if (useTimeSinceMidnight) {
            timeoffset = startTimeInSeconds;
        } else {
            timeoffset = 0;
        }
    }

}
