/*
 * A single server, started once for the whole class, is checked over real HTTP: the JNLP
 * descriptor, the jars it hands out, the extension descriptor and which static paths stay hidden.
 * start packs the compiled classes of this package into a jar with a manifest version and loads
 * HalloServer from it through a class loader that looks in the jar first. Port 0 lets the system
 * choose a free port, which url then reads from the connector. The tests share the server, the
 * temporary directory and its lib folder, so jars written by one test are still there for the
 * next.
 */
package de.ixnovo.halloServer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.ixnovo.Basics.B2Parameter;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * HalloServer und JnlpServlet über HTTP. Das Servlet liefert den Jar seiner eigenen Code-Quelle aus:
 * darum laufen Server und Servlet hier aus einem Jar, das der Test mit Implementation-Version baut.
 */
class HalloServerTest {

    /**
     * Static, so that this one directory outlives every test and keeps the jar the running server
     * was loaded from.
     */
    @TempDir
    static Path dir;
    static Path jar;
    static Path lib;
    static Server server;
    static String url;
    static final HttpClient http = HttpClient.newHttpClient();

    @BeforeAll
    static void start() throws Exception {
        // Only the path is set here; start writes the jar itself.
        jar = dir.resolve("kondad2.jar");
        // start/lib is where the extension tests place jars. WEB-INF/web.xml exists only so that
        // the resources test can show it is not served.
        lib = Files.createDirectories(dir.resolve("webapp/start/lib"));
        Files.createDirectories(dir.resolve("webapp/WEB-INF"));
        Files.writeString(dir.resolve("webapp/WEB-INF/web.xml"), "<web-app/>");
        // Version "r4711 test" leads to the jar name lib/kondad2-4711.jar in the descriptor, and
        // the client.* arguments reappear there as mandant= and user= arguments.
        server = start(jar, "r4711 test", "port=0", "contextPath=/kd", "webapp.dir=" + dir.resolve("webapp"),
                "maxHeapSize=1g", "client.mandant=Müller", "client.user=admin");
        // The real port is read from the first connector after start, because port=0 leaves the
        // choice to the system.
        url = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/kd/start";
    }

    /** Startet HalloServer aus einem Jar mit dieser Implementation-Version. */
    static Server start(Path jar, String version, String... args) throws Exception {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.IMPLEMENTATION_VERSION, version);
        // Finds the directory of the compiled JnlpServlet class; this only works while the classes
        // are plain files on disk.
        Path classes = Path.of(JnlpServlet.class.getResource("JnlpServlet.class").toURI()).getParent();
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar), manifest);
                Stream<Path> files = Files.list(classes)) {
            // Files.list does not recurse, so only the top-level entries of the package directory
            // are packed, each under de/ixnovo/halloServer/.
            for (Path file : files.collect(Collectors.toList())) {
                out.putNextEntry(new JarEntry("de/ixnovo/halloServer/" + file.getFileName()));
                Files.copy(file, out);
            }
        }
        // Classes of this package come from the new jar even though the parent could load them, so
        // HalloServer and JnlpServlet see that jar as their code source. Every other class, Jetty
        // included, is delegated to the parent.
        ClassLoader loader = new URLClassLoader(new URL[] { jar.toUri().toURL() }, HalloServerTest.class.getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (!name.startsWith("de.ixnovo.halloServer."))
                    return super.loadClass(name, resolve);
                // The class-loading lock and findLoadedClass make a repeated or concurrent request
                // return the already defined class instead of defining it again.
                synchronized (getClassLoadingLock(name)) {
                    Class<?> c = findLoadedClass(name);
                    return c != null ? c : findClass(name);
                }
            }
        };
        // Reflection is needed because the HalloServer known to this test comes from the parent
        // loader and is a different class. The cast to Server works because Jetty is shared.
        // Casting args to Object makes invoke pass the array as the single String[] argument.
        return (Server) loader.loadClass(HalloServer.class.getName()).getMethod("start", String[].class)
                .invoke(null, (Object) args);
    }

    @AfterAll
    static void stop() throws Exception {
        // Clearing the singleton's properties keeps values left by this class from reaching later
        // tests in the same JVM.
        server.stop();
        B2Parameter.getInstance().getProperties().clear();
    }

    /**
     * path is appended to the start URL, so an empty path fetches the descriptor itself; headers
     * are passed as name and value pairs.
     */
    static HttpResponse<byte[]> get(String path, String... headers) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url + path));
        if (headers.length > 0)
            request.headers(headers);
        return http.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    /**
     * Requires status 200 and the JNLP content type before parsing, so every descriptor check
     * fails early on a wrong response.
     */
    static Element jnlp(String... headers) throws Exception {
        HttpResponse<byte[]> response = get("", headers);
        assertEquals(200, response.statusCode());
        assertEquals("application/x-java-jnlp-file", response.headers().firstValue("Content-Type").get());
        return new SAXBuilder().build(new ByteArrayInputStream(response.body())).getRootElement();
    }

    @Test
    void descriptor() throws Exception {
        // Without forwarding headers, the codebase equals the URL the request used.
        assertEquals(url, jnlp().getAttributeValue("codebase"));
        // A single X-Forwarded-Proto value switches the codebase scheme to https.
        Element root = jnlp("X-Forwarded-Proto", "https");
        assertEquals(url.replace("http:", "https:"), root.getAttributeValue("codebase"));
        // Eine Kette von Proxys meldet mehrere Schemata: kein gültiges, die codebase bleibt.
        assertEquals(url, jnlp("X-Forwarded-Proto", "https, http").getAttributeValue("codebase"));
        Element resources = root.getChild("resources");
        assertEquals("21", resources.getChild("j2se").getAttributeValue("version"));
        assertEquals("1g", resources.getChild("j2se").getAttributeValue("max-heap-size"));
        assertEquals("lib/kondad2-4711.jar", resources.getChild("jar").getAttributeValue("href"));
        assertEquals("always", root.getChild("update").getAttributeValue("check"));
        assertEquals("true", root.getChild("information").getChild("shortcut").getAttributeValue("install"));
        Element desc = root.getChild("application-desc");
        assertEquals("de.ixnovo.kondad2.client.DialogController", desc.getAttributeValue("main-class"));
        List<String> arguments = desc.getChildren("argument").stream().map(Element::getText).collect(Collectors.toList());
        // These arguments come from the https request, so Connection follows the forwarded scheme.
        // serverPort is the real port, and deployDir is the context path kd without its slash.
        assertEquals(List.of("Connection=https", "serverAddr=127.0.0.1", "serverPort=" + URI.create(url).getPort(),
                "deployDir=kd"), arguments.subList(0, 4));
        // Six arguments in all: the four fixed ones plus mandant and user, whose order is not
        // checked.
        assertEquals(6, arguments.size());
        assertTrue(arguments.containsAll(List.of("mandant=Müller", "user=admin")));
    }

    @Test
    void rootContext() throws Exception {
        // A second server with its own jar and port. With contextPath / the start path sits at the
        // root and deployDir stays empty.
        Server root = start(dir.resolve("root.jar"), "4711", "port=0", "contextPath=/");
        try {
            URI start = URI.create("http://127.0.0.1:" + ((ServerConnector) root.getConnectors()[0]).getLocalPort() + "/start");
            HttpResponse<byte[]> response = http.send(HttpRequest.newBuilder(start).build(),
                    HttpResponse.BodyHandlers.ofByteArray());
            assertEquals(200, response.statusCode());
            Element jnlp = new SAXBuilder().build(new ByteArrayInputStream(response.body())).getRootElement();
            assertEquals("lib/kondad2-4711.jar", jnlp.getChild("resources").getChild("jar").getAttributeValue("href"));
            assertTrue(jnlp.getChild("application-desc").getChildren("argument").stream()
                    .anyMatch(argument -> argument.getText().equals("deployDir=")));
        } finally {
            // Stopped in finally so that a failing assertion does not leave the extra server
            // running.
            root.stop();
        }
    }

    @Test
    void ownJar() throws Exception {
        HttpResponse<byte[]> response = get("/lib/kondad2.jar");
        assertEquals(200, response.statusCode());
        // lib/kondad2.jar serves the jar the server was loaded from, byte for byte.
        assertArrayEquals(Files.readAllBytes(jar), response.body());
        // Clients may cache the jar for one year: 31536000 = 365 × 86400 seconds.
        assertEquals("max-age=31536000", response.headers().firstValue("Cache-Control").get());
        assertEquals("attachment; filename=/lib/kondad2.jar", response.headers().firstValue("Content-disposition").get());
    }

    @Test
    void resources() throws Exception {
        // Files under jnlp on the class path are served unchanged.
        HttpResponse<byte[]> response = get("/jnlp/template.jnlp");
        assertEquals(200, response.statusCode());
        assertArrayEquals(HalloServerTest.class.getResourceAsStream("/jnlp/template.jnlp").readAllBytes(),
                response.body());
        // Beide gibt es (webapp.dir bzw. Klassenpfad), aber sie sind nicht öffentlich.
        for (String path : List.of("/WEB-INF/web.xml", "/META-INF/MANIFEST.MF", "/jnlp/../META-INF/MANIFEST.MF",
                "/jnlp/%2e%2e/WEB-INF/web.xml"))
            assertNotEquals(200, get(path).statusCode(), path);
    }

    @Test
    void extensionServed() throws Exception {
        // An empty main jar plus one other jar in lib; only jdom2.jar ends up in the extension
        // descriptor.
        Files.write(lib.resolve("kondad2-4711.jar"), new byte[0]);
        Files.write(lib.resolve("jdom2.jar"), new byte[] { 1, 2, 3 });
        Element extension = jnlp().getChild("resources").getChild("extension");
        assertNotNull(extension);
        // The href is relative to the codebase, so it is appended to the start URL.
        HttpResponse<byte[]> response = get("/" + extension.getAttributeValue("href"));
        assertEquals(200, response.statusCode());
        Element root = new SAXBuilder().build(new ByteArrayInputStream(response.body())).getRootElement();
        assertEquals(url, root.getAttributeValue("codebase"));
        // The extension asks for all-permissions and is a component descriptor, not an
        // application.
        assertNotNull(root.getChild("security").getChild("all-permissions"));
        assertNotNull(root.getChild("component-desc"));
        List<Element> jars = root.getChild("resources").getChildren("jar");
        assertEquals(1, jars.size());
        assertEquals("lib/jdom2.jar", jars.get(0).getAttributeValue("href"));
        assertArrayEquals(new byte[] { 1, 2, 3 }, get("/lib/jdom2.jar").body());
        // Der Haupt-Jar bleibt der eigene, auch wenn der Ordner eine Datei dieses Namens hat.
        assertArrayEquals(Files.readAllBytes(jar), get("/lib/kondad2-4711.jar").body());
    }

    @Test
    void extensionDropped() throws Exception {
        // lib is shared and the test order is not fixed, so a jdom2.jar left by extensionServed is
        // removed first. With only the main jar left, no extension is listed and no
        // kondad2-lib.jnlp exists next to lib.
        Files.deleteIfExists(lib.resolve("jdom2.jar"));
        Files.write(lib.resolve("kondad2-4711.jar"), new byte[0]);
        assertNull(jnlp().getChild("resources").getChild("extension"));
        assertFalse(Files.exists(lib.getParent().resolve("kondad2-lib.jnlp")));
    }
}
