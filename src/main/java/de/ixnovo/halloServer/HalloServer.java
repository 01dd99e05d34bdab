package de.ixnovo.halloServer;

import de.ixnovo.Basics.B2Parameter;
import de.ixnovo.Basics.B2Protocol;

import java.nio.file.Path;

import org.eclipse.jetty.ee10.servlet.DefaultServlet;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;

/**
 * Start des Servers: eingebetteter Jetty mit dem JnlpServlet unter contextPath + "/start" und
 * dem Default-Servlet "default" für die Dateien aus webapp.dir.
 */
public class HalloServer {

    public static void main(String[] args) throws Exception {
        // Blocks the main thread until the server stops.
        start(args).join();
    }

    /**
     * Übernimmt die Argumente key=value in B2Parameter und startet den Server.
     */
    public static Server start(String[] args) throws Exception {
        B2Parameter parameter = B2Parameter.getInstance();
        // The arguments must be set before the get calls below read port, contextPath and
        // webapp.dir.
        parameter.setArgs(args);
        // A non-numeric port throws NumberFormatException before any server is created.
        int port = Integer.parseInt(parameter.get("port", "8080"));
        Server server = new Server(port);
        ServletContextHandler context = new ServletContextHandler();
        context.setContextPath(parameter.get("contextPath", "/kondad2"));
        String webappDir = parameter.get("webapp.dir", null);
        if (webappDir != null)
            context.setBaseResourceAsPath(Path.of(webappDir).toAbsolutePath());
        // With the default context path, the servlet answers under /kondad2/start/...
        context.addServlet(JnlpServlet.class, "/start/*");
        context.addServlet(new ServletHolder("default", DefaultServlet.class), "/");
        server.setHandler(context);
        server.start();
        // The URI is logged only after start, when the port is bound.
        B2Protocol.getInstance().info("HalloServer: " + server.getURI() + "/start");
        return server;
    }
}
