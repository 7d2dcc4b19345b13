/*
 * Plain record of nullable boxed fields, each starting null; the one-argument constructor sets
 * only number.
 */
package ws.pomelo.utils.test;

public class DBData {
	
	public Integer _id = null;
	public Integer number = null;
	public Integer number2 = null;
	public String string = null;
	public Double real = null;
	public Boolean hola = null;
	
	public DBData(){
		
	}
	/**
	 * Constructor
	 */
	public DBData(Integer _number){
		number = _number;
	}
}
