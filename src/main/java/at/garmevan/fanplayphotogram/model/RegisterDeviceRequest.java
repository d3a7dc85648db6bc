/*
 * Device registration body whose three fields start with fixed default strings. The setters can
 * overwrite each default, and toString prints all three fields.
 */
package at.garmevan.fanplayphotogram.model;

public class RegisterDeviceRequest {

	private String devtype = "And";
	/**
	 * The instid and regid defaults are sent as they are unless a setter replaces them.
	 */
	private String instid = "instid";
	private String regid = "regid";

	public String getDevtype() {
		return devtype;
	}

	public String getInstid() {
		return instid;
	}

	public String getRegid() {
		return regid;
	}

	public void setDevtype(String devtype) {
		this.devtype = devtype;
	}

	public void setInstid(String instid) {
		this.instid = instid;
	}

	public void setRegid(String regid) {
		this.regid = regid;
	}

	@Override
	public String toString() {
		return "RegisterDeviceRequest [devtype=" + devtype + ", instid=" + instid + ", regid=" + regid + "]";
	}

}
