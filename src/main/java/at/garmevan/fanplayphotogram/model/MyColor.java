package at.garmevan.fanplayphotogram.model;

/**
 * A color as alpha, red, green and blue, each 0 to 255. All read as 0 when never set.
 */
public class MyColor {

	private int a;

	private int r;

	private int g;

	private int b;

	public int getA() {
		return a;
	}

	public int getR() {
		return r;
	}

	public int getG() {
		return g;
	}

	public int getB() {
		return b;
	}

	public void setA(int a) {
		this.a = a;
	}

	public void setR(int r) {
		this.r = r;
	}

	public void setG(int g) {
		this.g = g;
	}

	public void setB(int b) {
		this.b = b;
	}

}
