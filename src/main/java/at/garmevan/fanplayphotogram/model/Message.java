package at.garmevan.fanplayphotogram.model;

/**
 * A message with an HTML title and body. The primitive id reads as 0 when never set.
 */
public class Message {

	private long id;

	private String title;

	private String body;

	public long getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getBody() {
		return body;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setBody(String body) {
		this.body = body;
	}

}
