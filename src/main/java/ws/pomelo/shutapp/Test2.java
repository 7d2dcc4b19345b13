/*
 * Plain record of four public fields, all null until assigned.
 */
package ws.pomelo.shutapp;

public class Test2 {

	public Integer _id = null;
	public Integer _field_a = null;
	public Float _field_b = null;
	public String s = null;
	
}
