/*
 * Holds process-wide JSON state, such as the User set by login, plus helpers for choosing a
 * service and a server. Services is read as an object that maps each service name to an array of
 * server objects, each with an integer "id". Services must be assigned before any helper runs.
 */
package com.rensavio;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * some values to be used in whole application
 */
public class StaticContext{

  public static JSONObject Services,User,Settings;
  /**
   * -1 matches no server unless one has that id, so GetServer then falls back to a random server.
   */
  public static int SelectedServer = -1;
  public static String SelectedService = "";

  /**
   * Scans the keys of Services one by one for an exact, case-sensitive match. A null Services
   * throws here, because this method has no catch.
   */
  public static boolean ServiceIsAvailable(String service){

    //Check input Service is in available Services
    boolean serviceAvailable = false;
    Iterator<String> servicesList = Services.keys();
    while(servicesList.hasNext())
      if(service.equals(servicesList.next())) {
        serviceAvailable = true;
        break;
      }

    return serviceAvailable;
  }

  /**
   * Picks a key uniformly at random, or returns "" when Services has no keys.
   */
  public static String RandomizeService(){
    Random random=new Random();
    Iterator<String> servicesList = Services.keys();
    List<String> servicesArrayList = new ArrayList<>();

    while(servicesList.hasNext())
      servicesArrayList.add(servicesList.next());

    if(servicesArrayList.size() > 0)
      return servicesArrayList.get(random.nextInt(servicesArrayList.size()));
    else
      return "";
  }

  /**
   * Returns false whenever lookup fails, for example when the service key is missing, the value is
   * not an array, or an entry lacks "id".
   */
  public static boolean ServerIsAvailable(String service,int Server){
     try {

      JSONArray serviceServers = Services.getJSONArray(service);
      for(int i=0;i<serviceServers.length();i++)
        if(serviceServers.getJSONObject(i).getInt("id") == Server)
          return true;

    }
    catch (Exception ex){

    }
    return false;
  }

  /**
   * For an empty array, nextInt(0) throws IllegalArgumentException, which is caught and returns
   * -1. A missing service also returns -1.
   */
  public static int RandomizeServer(String service){

    try {
      Random random=new Random();
      JSONArray serviceServers = Services.getJSONArray(service);
      return serviceServers.getJSONObject(random.nextInt(serviceServers.length())).getInt("id");
    }catch (Exception ex){
      return -1;
    }
  }

  /**
   * Returns the server whose id equals currentServer. Otherwise it calls itself again with a
   * random id from the same array. With ids [3,7] and currentServer -1, for example, nothing
   * matches, RandomizeServer yields 3 or 7, and the second call returns that object. An empty
   * array or any exception returns null, which ends the recursion.
   */
  public static JSONObject GetServer(String service,int currentServer){
    try {

      JSONArray serviceServers = Services.getJSONArray(service);

      if(serviceServers.length() == 0)
        return null;

      for(int i=0;i<serviceServers.length();i++)
        if(serviceServers.getJSONObject(i).getInt("id") == currentServer)
          return serviceServers.getJSONObject(i);

    }catch (Exception ex){
      return null;
    }
    return GetServer(service,RandomizeServer(service));
  }

}
