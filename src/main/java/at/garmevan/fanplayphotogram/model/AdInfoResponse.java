/*
 * Mutable holder for an ad reply: a message, two image strings, banner text and banner color, text
 * color, a campaign id and a template number. Each field is read and written only through a plain
 * getter and setter pair that does no checks or conversion.
 */
package at.garmevan.fanplayphotogram.model;

public class AdInfoResponse {

	private String message;

	private String adimage;

	private String bannerText;

	private MyColor bannerColor;
	
	private String orgimage;
	
	/**
	 * Primitive fields, like this and template, read 0 until a setter runs, unlike the object
	 * fields, which stay null.
	 */
	private long campId;
	
	private int template;
	
	private MyColor textColor;
	
	public String getAdimage() {
		return adimage;
	}

	public MyColor getBannerColor() {
		return bannerColor;
	}


	public String getBannerText() {
		return bannerText;
	}

	public long getCampId() {
		return campId;
	}

	public String getMessage() {
		return message;
	}


	public String getOrgimage() {
		return orgimage;
	}


	public int getTemplate() {
		return template;
	}

	

	public MyColor getTextColor() {
		return textColor;
	}

	public void setAdimage(String adimage) {
		this.adimage = adimage;
	}

	public void setBannerColor(MyColor bannerColor) {
		this.bannerColor = bannerColor;
	}

	public void setBannerText(String bannerText) {
		this.bannerText = bannerText;
	}

	public void setCampId(long campId) {
		this.campId = campId;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setOrgimage(String orgimage) {
		this.orgimage = orgimage;
	}

	public void setTemplate(int template) {
		this.template = template;
	}
	
	public void setTextColor(MyColor textColor) {
		this.textColor = textColor;
	}
	
	@Override
	public String toString() {
		// Prints only message, adimage, bannerText and bannerColor; orgimage, campId, template and
		// textColor do not appear in the text.
		return "AdInfoResponse[message=" + message + ",adimage=" + adimage + ",bannerText=" + bannerText + ",bannerColor=" + bannerColor + "]";
	}
}
