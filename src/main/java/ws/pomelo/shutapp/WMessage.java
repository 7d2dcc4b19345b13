/*
 * Plain holder whose public fields mirror the columns of one message row; the no-argument
 * constructor leaves every field null, and the five-argument one fills all fields except _id.
 */
package ws.pomelo.shutapp;

/**
 * One handled message, a row of table WMessage in data.db.
 */
public class WMessage {

	public WMessage() {

	}

	public WMessage(String name, String text, String time, int colour, String image) {
		this.name = name;
		this.text = text;
		this.time = time;
		this.colour = colour;
		this.image = image;
	}

	public Integer _id = null;
	public String name = null;
	public String text = null;
	public String time = null;
	public Integer colour = null;
	public String image = null;

}
