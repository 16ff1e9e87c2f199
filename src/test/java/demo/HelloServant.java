package demo;

import java.util.Properties;

import openbus.util.OpenBusProxy;
import openbus.util.OpenBusProxyException;

/**
 * Faceta Hello do exemplo: cumprimenta quem a chamou.
 *
 */
public class HelloServant extends HelloPOA {

    private final OpenBusProxy proxy;

    /**
     * Construtor, chamado pelo ComponentBuilder.
     *
     * @throws OpenBusProxyException
     */
    public HelloServant() throws OpenBusProxyException {
        // Empty properties are enough here, because this proxy is only used to read who made the
        // current request.
        proxy = new OpenBusProxy(new Properties());
    }

    @Override
    public String sayHello() {
        return "Hello, " + proxy.getRequesterUserId();
    }
}
