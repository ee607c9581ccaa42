/*
 * One row of the server list: an id compared with StaticContext.SelectedServer, flag text, country
 * name and a recommended marker.
 */
package com.rensavio.Entity;

public class Server {
    public int id;
    public String flag;
    public String countryName;
    public boolean recommended;
}
