package openbus.util;

/**
 * Informações da conexão com o barramento: a máquina e a porta.
 *
 */
public class BusInfo {

    private final String host;

    private final int port;

    /**
     * Construtor.
     *
     * @param host
     *            a máquina do barramento
     * @param port
     *            a porta do barramento
     */
    public BusInfo(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /**
     * @return a máquina do barramento
     */
    public String getHost() {
        return host;
    }

    /**
     * @return a porta do barramento
     */
    public int getPort() {
        return port;
    }
}
