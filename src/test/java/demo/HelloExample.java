package demo;

import openbus.util.BusInfo;
import openbus.util.OpenBusProxy;

/**
 * Exemplo: oferece o componente Hello no barramento, encontra-o e chama sua
 * faceta, primeiro como o usuário do login e depois com delegação.
 *
 */
public class HelloExample {

    /**
     * @param args
     *            não usados
     * @throws Exception
     */
    public static void main(String[] args) throws Exception {
        OpenBusProxy proxy = new OpenBusProxy();
        proxy.open("alice", "alice123");
        // The servant is given by class name and built through its public no-argument constructor.
        proxy.addComponent("Hello", HelloHelper.id(),
                HelloServant.class.getName());
        Hello hello = HelloHelper.narrow(proxy.getComponent("Hello")
                .getFacetByName("Hello"));
        System.out.println(hello.sayHello());
        // Later calls from this thread carry bob as delegate, so the servant greets bob.
        proxy.setThreadDelegate("bob");
        System.out.println(hello.sayHello());
        BusInfo busInfo = proxy.getBusInfo();
        System.out.println(busInfo.getHost() + ":" + busInfo.getPort());
        proxy.close();
        System.exit(0);
    }
}
