/*
 * Publishes the router as a JAX-WS SOAP web service in RPC style. startService runs once and fills
 * the static fields: the first configured graph file loaded into a byte array, the strategy class,
 * the endpoint address and the output format. Each sp request builds its own cursor over the
 * shared bytes, a new strategy instance and a new Routing. No search state is shared between
 * requests; only the static fields are. The found route is returned as text, either
 * comma-separated way ids or an SQL script.
 */
package de.cm.osm.routing.sp;

import de.cm.osm.routing.Config;
import de.cm.osm.routing.natives.NativeBuilder;
import de.cm.osm.routing.natives.NativeCursor;
import de.cm.osm.routing.natives.NativeMemoryCursor;
import de.cm.osm.routing.natives.NativeWayRecord;
import de.cm.osm.routing.sp.strategies.NoStrategy;
import de.cm.osm.routing.statics.Utils;

import java.io.File;
import java.util.List;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;
import javax.xml.ws.Endpoint;

@WebService
@SOAPBinding(style=SOAPBinding.Style.RPC)
public class RoutingService {
  
  private static final String STRATEGY_CLASS_KEY = "sp.strategy.class";
  private static final String SERVICE_DOMPORT_KEY = "sp.service.domport";
  private static final String SERVICE_OUTPUT_FORMAT = "sp.output.format";
  
  private static final int OUTPUT_FORMAT_CSV = 0;
  private static final int OUTPUT_FORMAT_SQL = 1;
  
  /**
   * Loaded once in startService; every request opens its own read-only cursor over this same
   * array.
   */
  private static byte[] inMemoryGraph;
  private static String prefix;
  private static Config cfg;
  private static Class<?> strategyClass;
  private static int outputFormat = OUTPUT_FORMAT_CSV;
  
  public static void startService(Config cfg) {
    try {
      RoutingService.cfg = cfg;
      prefix = RoutingService.cfg.getPrefix();
      
      File file = RoutingService.cfg.getFiles().get(0);
      System.out.println("Loading Graph file "+ file.getAbsolutePath());
      inMemoryGraph = Utils.loadFileIntoByteArray(file);
      
      strategyClass = NoStrategy.class;
      String strategyClassName = RoutingService.cfg.getProps().getProperty(STRATEGY_CLASS_KEY);
      if (null != strategyClassName) {
        strategyClass = Class.forName(strategyClassName); 
      }
      System.out.println("Strategy is " + strategyClass.getName());
      
      String domainAndPort = RoutingService.cfg.getProps().getProperty(SERVICE_DOMPORT_KEY);
      if (null == domainAndPort) {
        // Used when the sp.service.domport property is absent.
        domainAndPort = "http://localhost:8888";
      }
      
      // Any value other than "sql", or no value at all, keeps the CSV format.
      if ("sql".equals(RoutingService.cfg.getProps().getProperty(SERVICE_OUTPUT_FORMAT))) {
        outputFormat = OUTPUT_FORMAT_SQL;
      }
      
      new RoutingService().start(domainAndPort);
    }
    catch(Exception e) {
      System.err.println(e.getMessage());
      System.err.println("USAGE EXAMPLE:");
      System.err.println("java -Xmx512m -jar osm2po.jar cmd=serve [prefix=...] <path/*.2po>");
    }
  }

  protected void start(String domainAndPort) throws Exception {
    String name = this.getClass().getSimpleName(); 
    Object implementer = this.getClass().newInstance();
    String address = domainAndPort + (domainAndPort.endsWith("/") ? "" : "/");
    System.out.println("Starting Service "+ address + name +" ...");
    Endpoint.publish(address + name , implementer);
    System.out.println("\rOK waiting for requests ...");
  }

  @WebMethod()
  public String sp(@WebParam(name="source")int source, @WebParam(name="target")int target) {
    try {
      // The strategy class needs a public no-argument constructor.
      Strategy strategy = (Strategy) strategyClass.newInstance();
      NativeCursor nc = new NativeMemoryCursor();
      nc.open(NativeWayRecord.class, inMemoryGraph, false, NativeBuilder.HEADER_SIZE);
      List<NativeWayRecord> route = new Routing(nc, strategy).shortestPath(source, target);
      nc.close();
      return pathToOutput(route);
    }
    catch(Exception ex) {
      // Failures reach the client as a plain string starting with "ERROR " rather than as a SOAP
      // fault.
      return "ERROR " + ex.getMessage();
    }
  }
  
  private String pathToOutput(List<NativeWayRecord> route) throws Exception {
    switch(outputFormat) {
      case OUTPUT_FORMAT_CSV: return pathToCsv(route);
      case OUTPUT_FORMAT_SQL: return pathToSql(route);
    }
    return "";
  }

  private String pathToCsv(List<NativeWayRecord> route) throws Exception {
    String wayIds = "";
    // A null route, meaning no path was found, yields an empty string; the ways 11 and 42 yield
    // "11, 42".
    if (null != route) {
      int cur=0;
      for(NativeWayRecord nwr : route) {
        if (cur++ > 0) {
          wayIds += ", ";
        }
        wayIds += nwr.wayId;
      }
    }
    return wayIds;
  }

  private String pathToSql(List<NativeWayRecord> route) throws Exception {
    String sql = "";
    // The script drops and recreates the prefix_route table and a view that joins it to
    // prefix_topo on way id. Rows are numbered from 1 in path order, so two ways w1 and w2 give
    // (1, w1), (2, w2).
    if (null != route) {
      sql+= "\n--SQL-BEGIN"; 
      sql+= "\nDROP VIEW IF EXISTS "+ prefix +"_route_on_topo;";
      sql+= "\nDROP TABLE IF EXISTS "+ prefix +"_route;\n";
      sql+= "\nCREATE TABLE "+ prefix +"_route (";
      sql+= "\n  id integer primary key, way_id integer);\n";
      sql+= "\nINSERT INTO "+ prefix +"_route VALUES";
      int cur=0;
      for(NativeWayRecord nwr : route) {
        if (cur > 0) {
          sql+= ", ";
        }
        sql+= "\n  ("+ ++cur +", "+ nwr.wayId +")";
      }
      sql+= ";\n";
      sql+= "\nCREATE VIEW "+ prefix +"_route_on_topo AS";
      sql+= "\nSELECT r.id, t.geom_way"; 
      sql+= "\nFROM "+ prefix +"_route AS r, " + prefix +"_topo AS t"; 
      sql+= "\nWHERE r.way_id = t.id;\n";
      sql+= "\n--SQL-END\n\n";
    }
    return sql;
  }
  
}
