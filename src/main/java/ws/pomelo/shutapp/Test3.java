/*
 * Plain record of three public fields, all null until assigned.
 */
package ws.pomelo.shutapp;

public class Test3 {

	public String _img = null;
	public Integer _field_a = null;
	public String _name = null;
	
}
