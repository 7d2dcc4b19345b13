/*
 * Plain record of one call: its date, name, type code and duration.
 */
package ws.pomelo.utils;

public class Call {

    public long date;
    public String name;
    public int type;
    public long duration;
}
