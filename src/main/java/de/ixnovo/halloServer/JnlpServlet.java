/*
 * Answers every request by its path info: with none it builds a JNLP launch descriptor from an XML
 * template, under "/lib" it streams a jar, and for any other path it streams a resource from the
 * servlet context or class path. Building the descriptor rewrites the codebase, shortcut, JVM, jar
 * revision, update and argument elements from context init parameters, falling back to B2Parameter
 * values. It may also write an extension descriptor listing the lib folder's extra jars to disk.
 * That step stores the main jar names in mainJars, which later jar downloads check; until a
 * descriptor has been built the list is empty.
 */
package de.ixnovo.halloServer;

import de.ixnovo.Basics.B2Parameter;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Exceptions.ServiceException;

import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRegistration;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

/**
 * Serves a JNLP descriptor built from a template, the jars under "/lib", and public resources for
 * any other path info.
 */
public class JnlpServlet extends HttpServlet {
    /** The jars of the main descriptor, which are not taken from the lib folder. */
    private volatile List<String> mainJars = List.of();

    /**
     * GET is handled exactly as POST, so both methods reach the same routing.
     */
    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        doPost(request, response);
    }

    /**
     * Routes by path info alone: a request to the servlet path itself has null path info and gets
     * the descriptor.
     */
    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // The test is a plain prefix check, so a path such as "/library/x" is also sent to the jar
        // download.
        if (request.getPathInfo() == null)
            getJnlp(request, response);
        else if (request.getPathInfo().startsWith("/lib"))
            getLib(request, response);
        else
            getRes(request, response);
    }

    /**
     * Serves either a jar from the lib folder or this class's code source, under the requested
     * name as download file name. The lib file wins only if it is a regular file whose name is not
     * in mainJars, as set by the last extension build.
     */
    private void getLib(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        final String targetFileName = request.getPathInfo();
        try {
            // The main jar, and any name that the lib folder lacks, is this class's own code
            // source; the request path is then only used as the download name.
            String sourceFileName = getClass().getProtectionDomain().getCodeSource().getLocation().toURI().getPath();
            sourceFileName = URLDecoder.decode(sourceFileName, StandardCharsets.UTF_8);
            // strip the leading slash before a Windows drive letter
            if (sourceFileName.startsWith("/") && sourceFileName.charAt(2) == ':')
                sourceFileName = sourceFileName.substring(1);
            Path path = Paths.get(sourceFileName);
            // A jar that the extension descriptor lists comes from the folder it was listed from.
            Path listed = Paths.get(B2Parameter.getInstance().get("webapp.dir", "") + request.getServletPath() + targetFileName);
            // mainJars holds only bare file names, so the check compares the listed file's last
            // segment, e.g. "app.jar".
            if (Files.isRegularFile(listed) && !mainJars.contains(listed.getFileName().toString()))
                path = listed;
            // The name check runs after the path is chosen, so a name such as "/lib/../x" is
            // refused even when a matching file exists.
            if (!isPublicResource(targetFileName) || !Files.exists(path)) {
                throw new ServiceException("Resource \"" + targetFileName + "\" nicht vorhanden.");
            }
            response.setContentType(Files.probeContentType(path));
            // The default max-age of 31536000 seconds equals 365 days, so clients keep jars cached
            // unless "maxAge" is configured.
            response.setHeader("Cache-Control", "max-age=" + getParameter("maxAge", "31536000"));
            response.setHeader("Content-disposition", "attachment; filename=" + targetFileName);
            try (InputStream is = new FileInputStream(path.toFile())) {
                is.transferTo(response.getOutputStream());
            }
        } catch (Exception e) {
            // Every failure here, including the missing-resource case, is passed to B2Protocol's
            // error and wrapped in a ServletException.
            throw new ServletException(B2Protocol.getInstance().error(e));
        }
    }

    /**
     * Streams a non-jar resource, such as the extension descriptor written by createExtension,
     * without setting a content type or cache headers.
     */
    private void getRes(HttpServletRequest request, HttpServletResponse response) throws ServletException {
        try {
            String targetFileName = request.getPathInfo();
            InputStream is = null;
            // Names that climb with ".." or whose first real segment is WEB-INF or META-INF are
            // refused and reported as not present. The servlet's files, such as the extension
            // descriptor, lie under its own path in the context.
            if (isPublicResource(targetFileName)) {
                is = getServletContext().getResourceAsStream(request.getServletPath() + targetFileName);
                // Path info always begins with "/", so the class-path lookup is from the
                // class-path root, not this class's package.
                if (is == null) {
                    is = getClass().getResourceAsStream(targetFileName);
                }
            }
            if (is == null) {
                throw new ServiceException("Resource \"" + targetFileName + "\" nicht vorhanden.");
            }
            // The stream is only opened inside the name check, so it is closed here on success and
            // on a failed transfer.
            try (InputStream in = is) {
                in.transferTo(response.getOutputStream());
            }
        } catch (Exception e) {
            throw new ServletException(B2Protocol.getInstance().error(e));
        }
    }

    /**
     * Builds the launch descriptor from the template in a fixed order: headers, codebase,
     * security, information, resources with the extension, update, then arguments. The extension
     * step needs the rewritten codebase and the security setting read before it.
     */
    private void getJnlp(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        String jnlpTemplateFileName = getParameter("jnlpTemplate", "/jnlp/template.jnlp");
        if (jnlpTemplateFileName == null)
            throw new ServletException("Parameter \"jnlpTemplate\" in META-INF/context.xml erforderlich.");
        // Without "jnlpFilename" the download name is the template's last path segment:
        // "/jnlp/template.jnlp" gives "template.jnlp".
        String jnlpFileName = getParameter("jnlpFilename",
                jnlpTemplateFileName.substring(jnlpTemplateFileName.lastIndexOf("/") + 1));
        String attachment = "inline; filename=\"" + jnlpFileName + "\"";
        response.setContentType("application/x-java-jnlp-file");
        response.setHeader("Cache-Control", "max-age=30");
        response.setHeader("Content-disposition", attachment);
        // The context copy of the template takes precedence; the class path is searched only when
        // the context has none.
        InputStream is = getServletContext().getResourceAsStream(jnlpTemplateFileName);
        if (is == null) {
            is = getClass().getResourceAsStream(jnlpTemplateFileName);
        }
        if (is == null) {
            throw new ServletException("Resource \"" + jnlpTemplateFileName + "\" nicht vorhanden.");
        }
        try {
            SAXBuilder builder = new SAXBuilder();
            Document doc = builder.build(is);
            Element root = doc.getRootElement();
            // Each request header is logged at config level before the descriptor is built.
            Enumeration<String> e = request.getHeaderNames();
            while (e.hasMoreElements()) {
                String name = e.nextElement();
                B2Protocol.getInstance().config(name + ": " + request.getHeader(name));
            }
            String codebase = request.getRequestURL().toString();
            // A proxy's X-Forwarded-Proto replaces the scheme only when it names http or https.
            String forwardedProto = request.getHeader("X-Forwarded-Proto");
            String requestProto = codebase.substring(0, codebase.indexOf(":"));
            if (forwardedProto != null && forwardedProto.matches("https?") && !requestProto.equals(forwardedProto)) {
                codebase = forwardedProto + codebase.substring(requestProto.length());
            }
            root.setAttribute("codebase", codebase);
            String securitySetting = null;
            // Only the first child's name of the security element is kept, so the extension
            // descriptor can repeat it as an empty element.
            Element security = root.getChild("security");
            if (security != null && !security.getChildren().isEmpty()) {
                securitySetting = security.getChildren().get(0).getName();
            }
            Element information = root.getChild("information");
            if (information != null) {
                // A shortcut element is only created when the template has none; an existing one
                // is left with its own attributes.
                boolean createShortCut = Boolean.valueOf(getParameter("shortcut-desktop", "true"));
                if (createShortCut) {
                    Element shortcut = information.getChild("shortcut");
                    if (shortcut == null) {
                        shortcut = new Element("shortcut");
                        information.addContent(shortcut);
                        String installValue = getParameter("shortcut-install", "true");
                        if (installValue != null) {
                            shortcut.setAttribute("install", installValue);
                        }
                        String onlineValue = getParameter("shortcut-online", "true");
                        if (onlineValue != null) {
                            shortcut.setAttribute("online", onlineValue);
                        }
                    }
                } else {
                    // With "shortcut-desktop" set to anything but "true" (ignoring case), the
                    // template's first shortcut element is removed.
                    information.removeChild("shortcut");
                }
            }
            Element resources = root.getChild("resources");
            if (resources != null) {
                // Either element name is accepted; "j2se" is looked up first and "java" only when
                // it is absent.
                Element j2se = resources.getChild("j2se");
                if (j2se == null) {
                    j2se = resources.getChild("java");
                }
                if (j2se != null) {
                    String jreVersion = getParameter("jreVersion", "21");
                    if (jreVersion != null) {
                        j2se.setAttribute("version", jreVersion);
                    }
                    String maxHeapSize = getParameter("maxHeapSize", "512m");
                    if (maxHeapSize != null) {
                        j2se.setAttribute("max-heap-size", maxHeapSize);
                    }
                }
                // Only the first jar element of the resources gets its "{$revision}" placeholder
                // replaced.
                Element jar = resources.getChild("jar");
                if (jar != null) {
                    String href = jar.getAttributeValue("href");
                    if (href != null) {
                        // The revision follows a leading letter, if any, and ends at the first space,
                        // if any: "r12345 x" yields "12345", "2.0.0" stays "2.0.0".
                        String version = getClass().getPackage().getImplementationVersion();
                        if (version == null)
                            version = "r????? ";
                        int end = version.indexOf(' ');
                        // Without a manifest version the fallback "r????? " yields "?????", so the
                        // href still gets a value.
                        version = version.substring(Character.isDigit(version.charAt(0)) ? 0 : 1,
                                end < 0 ? version.length() : end);
                        href = href.replace("{$revision}", version);
                        jar.setAttribute("href", href);
                    }
                }
                // Runs only when the template has a resources element, so mainJars is never set
                // otherwise.
                createExtension(resources, information, request.getServletPath(), codebase, securitySetting);
            }
            Element update = root.getChild("update");
            // An update element already in the template is kept as is; otherwise one is added with
            // the configured check and policy.
            if (update == null) {
                String updateCheck = getParameter("update-check", "always");
                String updatePolicy = getParameter("update-policy", "prompt-update");
                if (updateCheck != null || updatePolicy != null) {
                    update = new Element("update");
                    if (updateCheck != null)
                        update.setAttribute("check", updateCheck);
                    if (updatePolicy != null)
                        update.setAttribute("policy", updatePolicy);
                    root.addContent(update);
                }
            }
            Element applicationDesc = root.getChild("application-desc");
            if (applicationDesc != null) {
                URL url = new URL(codebase);
                String serverAddr = url.getHost();
                String serverPort = "" + (url.getPort() == -1
                        ? url.getProtocol().equalsIgnoreCase("https") ? 443 : 80
                        : url.getPort());
                String serverContextPath = getServletContext().getContextPath();
                String serverServlet = getParameter("serverServlet", "default");
                if (serverServlet != null) {
                    ServletRegistration servletReg = getServletContext().getServletRegistration(serverServlet);
                    if (servletReg != null) {
                        Collection<String> mappings = servletReg.getMappings();
                        if (!mappings.isEmpty()) {
                            serverContextPath += mappings.iterator().next();
                        }
                    }
                }
                B2Protocol.getInstance().config("JnlpCreator: URL = >" + url + "<");
                // Arguments are appended in this order after any the template already holds:
                // connection scheme, host, port, deploy directory, then client parameters.
                createArgument(applicationDesc, "Connection", url.getProtocol());
                createArgument(applicationDesc, "serverAddr", serverAddr);
                if (serverPort != null) {
                    createArgument(applicationDesc, "serverPort", serverPort);
                }
                // Drops the leading slash of the context path; the root context "" stays empty.
                createArgument(applicationDesc, "deployDir", getServletContext().getContextPath().replaceFirst("^/", ""));
                // Context init parameters named "client.x" become argument "x"; only the first
                // "client." is stripped, so "client.a.b" becomes "a.b".
                Map<String, String> clientParameter = new HashMap<>();
                getServletContext().getInitParameterNames().asIterator().forEachRemaining(name -> {
                    if (name.startsWith("client.")) {
                        clientParameter.put(name.substring(name.indexOf(".") + 1),
                                getServletContext().getInitParameter(name));
                    }
                });
                // B2Parameter properties are added after the context ones, so a key present in
                // both takes the B2Parameter value.
                B2Parameter.getInstance().getProperties().forEach((k, v) -> {
                    if (k.toString().startsWith("client.")) {
                        clientParameter.put(k.toString().substring(k.toString().indexOf(".") + 1), v.toString());
                    }
                });
                // The arguments follow HashMap order, so their sequence in the descriptor is not
                // fixed.
                clientParameter.forEach((k, v) -> createArgument(applicationDesc, k, v));
            }
            // The whole document is first rendered to a string, logged at finer level, and then
            // written as UTF-8.
            try (OutputStreamWriter out = new OutputStreamWriter(response.getOutputStream(), StandardCharsets.UTF_8)) {
                String jnlp = new XMLOutputter(Format.getPrettyFormat().setEncoding(StandardCharsets.UTF_8.name()))
                        .outputString(doc);
                B2Protocol.getInstance().finer("JNLP:\n" + jnlp);
                out.write(jnlp);
            }
        } catch (IOException | JDOMException e) {
            throw new ServletException(e);
        } finally {
            // The template stream is closed on both success and failure, after the output has been
            // written.
            is.close();
        }
    }

    /**
     * Accepts a name only if no segment is ".." and its first segment other than "" or "." exists
     * and is not WEB-INF or META-INF, in any case. Backslashes count as separators: "/lib/a.jar"
     * passes, "/./web-inf/x" and "\a\..\b" fail, "/" fails.
     */
    private static boolean isPublicResource(String name) {
        if (name == null) {
            return false;
        }
        String first = null;
        for (String segment : name.replace('\\', '/').split("/")) {
            if (segment.equals("..")) {
                return false;
            }
            if (first == null && !segment.isEmpty() && !segment.equals(".")) {
                first = segment;
            }
        }
        return first != null && !first.equalsIgnoreCase("WEB-INF") && !first.equalsIgnoreCase("META-INF");
    }

    /**
     * A context init parameter of the given name takes precedence; B2Parameter supplies the value
     * or the default otherwise.
     */
    private String getParameter(String name, String defaultValue) {
        String result = getServletContext().getInitParameter(name);
        if (result == null)
            result = B2Parameter.getInstance().get(name, defaultValue);
        return result;
    }

    /**
     * Appends one argument element whose text is "name=value", for example "serverPort=443".
     */
    private void createArgument(Element parent, String name, String value) {
        B2Protocol.getInstance().config("JnlpCreator: createArgument " + name + " = >" + value + "<");
        Element argumentElement = new Element("argument");
        argumentElement.setText(name + "=" + value);
        parent.addContent(argumentElement);
    }

    /**
     * Synchronized so that concurrent descriptor requests do not write the same extension file or
     * replace mainJars at the same time. On success the extension descriptor lists every lib jar
     * that the main descriptor does not name; when the href is missing or no such jar exists, the
     * extension element is removed from the main descriptor instead.
     */
    private synchronized void createExtension(Element resource, Element information, String path, String codebase,
            String securitySetting) throws FileNotFoundException, IOException {
        Element extension = resource.getChild("extension");
        if (extension != null) {
            String href = extension.getAttributeValue("href");
            if (href != null) {
                String workDir = B2Parameter.getInstance().get("webapp.dir", "");
                B2Protocol.getInstance().config("JnlpCreator: workind dir = " + workDir);
                // The file lies under the servlet path in the web app folder, which is where
                // getRes looks it up.
                File extJnlp = new File(workDir + path + "/" + href);
                // The file is rebuilt on each descriptor request; if deleting it fails, the
                // existing file is kept and mainJars is not updated.
                extJnlp.delete();
                if (extJnlp.exists()) {
                    B2Protocol.getInstance().config("JnlpCreator: found extension => " + extJnlp.getAbsolutePath());
                    return;
                }
                B2Protocol.getInstance().config("JnlpCreator: create extension " + extJnlp.getAbsolutePath());
                // mainJars is replaced here, which changes how later getLib calls pick between the
                // lib folder and the code source.
                List<String> jarList = mainJars = getJarList(resource);
                File libDir = new File(workDir + path + "/lib");
                // listFiles returns null when the lib folder is missing, which the next check
                // treats like an empty folder.
                File[] jarFiles = libDir.listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File pathname) {
                        return pathname.getName().endsWith(".jar") && !jarList.contains(pathname.getName());
                    }
                });
                if (jarFiles != null && jarFiles.length > 0) {
                    Document doc = new Document();
                    Element root = new Element("jnlp");
                    root.setAttribute("spec", "6.0+");
                    root.setAttribute("codebase", codebase);
                    doc.addContent(root);
                    Element extInformation = new Element("information");
                    // Copies the main descriptor's information children, including any shortcut
                    // added earlier in getJnlp.
                    extInformation.addContent(information.cloneContent());
                    root.addContent(extInformation);
                    Element extResource = new Element("resources");
                    root.addContent(extResource);
                    if (securitySetting != null) {
                        Element security = new Element("security");
                        root.addContent(security);
                        security.addContent(new Element(securitySetting));
                    }
                    Element desc = new Element("component-desc");
                    root.addContent(desc);
                    for (File jarFile : jarFiles) {
                        Element jarElement = new Element("jar");
                        extResource.addContent(jarElement);
                        jarElement.setAttribute("href", "lib/" + jarFile.getName());
                        // The first jar added is downloaded eagerly and every later one lazily;
                        // order follows listFiles, which is unspecified.
                        if (extResource.getChildren().size() == 1)
                            jarElement.setAttribute("download", "eager");
                        else
                            jarElement.setAttribute("download", "lazy");
                    }
                    try (OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(extJnlp), StandardCharsets.UTF_8)) {
                        String jnlp = new XMLOutputter(Format.getPrettyFormat()
                                .setEncoding(StandardCharsets.UTF_8.name())).outputString(doc);
                        B2Protocol.getInstance().finer("JNLP-EXT:\n" + jnlp);
                        out.write(jnlp);
                    }
                    return;
                }
            }
            // Reached when the href is missing or no extra jars are found, so the main descriptor
            // carries no extension pointing to a file that does not exist.
            extension.getParent().removeContent(extension);
        }
    }

    /**
     * Collects the last path segment of each direct jar child's href: "lib/app.jar" gives
     * "app.jar" and hrefs without a slash are kept whole.
     */
    private List<String> getJarList(Element resource) {
        List<String> result = new ArrayList<>();
        for (Element childElement : resource.getChildren()) {
            if (childElement.getName().equals("jar")) {
                String href = childElement.getAttributeValue("href");
                if (href != null) {
                    int idx = href.lastIndexOf("/");
                    if (idx != -1) {
                        href = href.substring(idx + 1);
                    }
                    result.add(href);
                }
            }
        }
        return result;
    }
}
