/*
 * Tests OpenBusProxy against a bus server started in this JVM on a free port, with its users and
 * keys read from stubs/bus and a one-second lease. Each test builds its proxy from an in-memory
 * properties text through proxy(), which sets the host, the port and the two components Hello and
 * Who, then appends any extra lines. The static caller field is shared between
 * knowsCallerAndDelegate and the Who servant. The server is started once before all tests and
 * stopped once after them, so offers and logins left by one test stay on the server for the next.
 */
package openbus.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.net.ServerSocket;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.omg.CORBA.portable.ValueFactory;

import demo.HelloHelper;
import demo.HelloPOA;
import demo.HelloServant;
import tecgraf.openbus.Openbus;
import tecgraf.openbus.core.BusServer;

public class OpenBusProxyTest {
    /**
     * Free port chosen in startBus; proxy() and the restart in reoffersAfterLeaseExpires reuse it.
     */
    private static int port;
    /**
     * Set by knowsCallerAndDelegate before Who is offered; Who is passed by class name and built
     * with no arguments, so this field is how it reaches a proxy.
     */
    private static OpenBusProxy caller;

    /**
     * Answers "user/system" of the requester, so a test sees both the delegate and the logged-in
     * user, e.g. "someone/alice" when alice delegates to someone.
     */
    public static class Who extends HelloPOA {
        @Override
        public String sayHello() {
            return caller.getRequesterUserId() + "/" + caller.getRequesterSystemId();
        }
    }

    @BeforeClass
    public static void startBus() throws Exception {
        // Port 0 lets the system pick a free port; the socket is closed before start so the bus
        // can bind that same number.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // The last argument is the lease in seconds; one second makes renewal run, and fail after
        // a restart, quickly.
        BusServer.start(port, "stubs/bus", 1);
    }

    @AfterClass
    public static void stopBus() {
        BusServer.stop();
    }

    /**
     * The extra lines come last, so a key repeated in them replaces the earlier value on load,
     * e.g. "openbus.port=1\n" replaces the real port.
     */
    private static OpenBusProxy proxy(String more) throws OpenBusProxyException {
        return new OpenBusProxy(new StringReader("openbus.enabled=true\nopenbus.host=localhost\nopenbus.port=" + port
                + "\nopenbus.component.Hello.name=Hello\nopenbus.component.Hello.version=1.0.0\n"
                + "openbus.component.Who.name=Who\nopenbus.component.Who.version=1.0.0\n" + more));
    }

    /**
     * The bus accepts alice only if users.properties under stubs/bus maps alice to alice123.
     */
    private static OpenBusProxy openAsAlice() throws OpenBusProxyException {
        OpenBusProxy proxy = proxy("");
        proxy.open("alice", "alice123");
        return proxy;
    }

    /**
     * Works for both Hello and Who because each is offered with one facet of the component's own
     * name, using the Hello interface.
     */
    private static String hello(OpenBusProxy proxy, String name) throws OpenBusProxyException {
        return HelloHelper.narrow(proxy.getComponent(name).getFacetByName(name)).sayHello();
    }

    private static void offerHello(OpenBusProxy proxy) throws OpenBusProxyException {
        proxy.addComponent("Hello", HelloHelper.id(), HelloServant.class.getName());
    }

    @Test
    public void readsConfiguration() throws Exception {
        OpenBusProperties properties = proxy("").getProperties();
        assertTrue(properties.isOpenBusEnabled());
        assertEquals("localhost", properties.getHost());
        assertEquals(port, properties.getPort());
        assertEquals("Hello", properties.getComponentName("Hello"));
        assertEquals("1.0.0", properties.getComponentVersion("Hello"));
        // Neither missing.properties nor openbus.component.Missing.name exists, so both calls must
        // throw.
        assertThrows(OpenBusProxyException.class, () -> new OpenBusProxy("missing.properties"));
        assertThrows(OpenBusProxyException.class, () -> properties.getComponentName("Missing"));
    }

    @Test
    public void opensByCertificateAndGivesBusInfo() throws Exception {
        OpenBusProxy proxy = proxy("openbus.entity.name=HelloService\nopenbus.private.key=stubs/bus/HelloService.key\n"
                + "openbus.acs.certificate=stubs/bus/acs.crt\n");
        // Before open there is no connection to report.
        assertThrows(OpenBusProxyException.class, proxy::getBusInfo);
        proxy.open();
        assertTrue(proxy.isOpen());
        // The bus makes the entity name the owner of a certificate login.
        assertEquals("HelloService", proxy.getCredential().owner);
        assertEquals("localhost", proxy.getBusInfo().getHost());
        assertEquals(port, proxy.getBusInfo().getPort());
        // Port 1 replaces the bus port, so opening must fail.
        assertThrows(OpenBusProxyException.class, () -> proxy("openbus.port=1\n").open());
        // Opening is refused when openbus.enabled is anything but "true".
        assertThrows(OpenBusProxyException.class, () -> proxy("openbus.enabled=false\n").open());
        proxy.close();
    }

    @Test
    public void refusesWrongPassword() {
        assertThrows(OpenBusProxyException.class, () -> proxy("").open("alice", "wrong"));
    }

    @Test
    public void offersAndFindsComponentUntilClose() throws Exception {
        OpenBusProxy proxy = proxy("");
        // Offering a component needs an open connection.
        assertThrows(OpenBusProxyException.class, () -> offerHello(proxy));
        proxy.open("alice", "alice123");
        offerHello(proxy);
        assertEquals("Hello, alice", hello(proxy, "Hello"));
        proxy.close();
        assertFalse(proxy.isOpen());
        OpenBusProxy other = openAsAlice();
        // After close, a new login must not find Hello, so closing has to withdraw the offer.
        OpenBusProxyException e = assertThrows(OpenBusProxyException.class, () -> other.getComponent("Hello"));
        assertTrue(e.getMessage().startsWith("N\u201eo foi encontrado"));
        other.close();
    }

    @Test
    public void knowsCallerAndDelegate() throws Exception {
        caller = openAsAlice();
        caller.addComponent("Who", HelloHelper.id(), Who.class.getName());
        assertEquals("alice/alice", hello(caller, "Who"));
        caller.setThreadDelegate("someone");
        assertEquals("someone/alice", hello(caller, "Who"));
        // Null clears the delegate, so the reply goes back to the logged-in user.
        caller.setThreadDelegate(null);
        assertEquals("alice/alice", hello(caller, "Who"));
        caller.close();
    }

    @Test
    public void registersValueFactory() throws Exception {
        OpenBusProxy proxy = openAsAlice();
        // Returns null because only the identity of the factory is checked, against the ORB's
        // lookup.
        ValueFactory factory = in -> null;
        proxy.registerFactory("IDL:demo/Value:1.0", factory);
        assertSame(factory, ((org.omg.CORBA_2_3.ORB) Openbus.getInstance().getORB())
                .lookup_value_factory("IDL:demo/Value:1.0"));
        proxy.close();
    }

    @Test
    public void reoffersAfterLeaseExpires() throws Exception {
        OpenBusProxy proxy = openAsAlice();
        offerHello(proxy);
        // The restarted server starts with no logins or offers, so the old login's next renewal
        // fails and its lease expires.
        BusServer.stop();
        BusServer.start(port, "stubs/bus", 1);
        OpenBusProxy other = openAsAlice();
        String greeting = null;
        // Polls up to 20 times at 500 ms, about 10 seconds, for the proxy to log in again and
        // re-offer Hello.
        for (int i = 0; i < 20 && greeting == null; i++) {
            Thread.sleep(500);
            try {
                greeting = hello(other, "Hello");
            } catch (Exception e) {
                // Not offered again yet.
            }
        }
        assertEquals("Hello, alice", greeting);
        other.close();
        proxy.close();
    }

    @Test
    public void logsOfferToHandlers() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StreamHandler handler = new StreamHandler(out, new SimpleFormatter());
        Logger logger = Logger.getAnonymousLogger();
        logger.addHandler(handler);
        OpenBusProxy.setLogHandler(logger);
        OpenBusProxy proxy = openAsAlice();
        // Set after open, so this level is the one in force when the offer is logged.
        OpenBusProxy.setLogLevel(Level.INFO);
        offerHello(proxy);
        proxy.close();
        // StreamHandler buffers its output, so without this flush the text may not yet be in out.
        handler.flush();
        assertTrue(out.toString().contains("Oferta de Componente"));
    }
}
