/*
 * Holds calibration coefficients that turn an amplitude ratio into a diameter, and an amplitude
 * plus a diameter into a number. The temperature and pressure fields default to 293 and 966 and
 * are only stored and printed here.
 */
package solvorix;

public class P2_calibration {
	public double offset;
	public double slope;
	public double factor;
	public double d0;
	public double c;
	public double x;
	public double cal_T=293; // calibration temperature
	public double cal_p=966; // calibration pressure
    public double dPcal_T=293; // dPcal temperature
    public double dPcal_p=966; // dPcal pressure
    
	public double P2cal_getdiameter(double EMratio) {
		// factor/(d0 - EMratio) grows without bound as EMratio nears d0; the clamp turns +infinity
		// into 300 and -infinity into 10.
		double d = offset + slope * EMratio + factor / (d0 - EMratio);
		if (d < 10)
			d = 10;
		if (d > 300)
			d = 300;
		return d;
	}

	public double P2cal_getnumber(double EM1_amplitude, double diameter) {
		// The amplitude is divided by c times diameter to the power x, so a zero c or zero
		// diameter gives infinity or NaN.
		return EM1_amplitude / (c * Math.pow(diameter,x));
	}
	
	public void print() {
		System.out.println("offset "+offset);
		System.out.println("slope "+slope);
		System.out.println("factor "+factor);
		System.out.println("d0 "+d0);
		System.out.println("c "+c);
		System.out.println("x "+x);
		System.out.println("calibration temperature "+cal_T);
		System.out.println("calibration pressure "+cal_p);
		System.out.println("dPcal temperature "+dPcal_T);
		System.out.println("dPcal pressure "+dPcal_p);

	}
}
