package openbus.util;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.logging.Level;

/**
 * Propriedades de configuração do {@link OpenBusProxy}: o barramento, a
 * entidade, seu certificado e os componentes configurados por nome.
 *
 */
public class OpenBusProperties {

    /**
     * Propriedade que habilita a conexão com o OpenBus quando vale "true".
     */
    public static final String ENABLED_PROPERTY = "openbus.enabled";

    private final Properties properties;

    /**
     * Lê o arquivo openbus.properties da raiz do class path.
     *
     * @throws OpenBusProxyException
     *             se o arquivo não puder ser lido
     */
    public OpenBusProperties() throws OpenBusProxyException {
        this(OpenBusProperties.class.getResourceAsStream("/openbus.properties"));
    }

    /**
     * Lê as propriedades de um InputStream, que é fechado ao fim.
     *
     * @param propertiesFile
     *            o conteúdo das propriedades
     * @throws OpenBusProxyException
     *             se as propriedades não puderem ser lidas
     */
    public OpenBusProperties(InputStream propertiesFile)
            throws OpenBusProxyException {
        this(propertiesFile == null ? null : new InputStreamReader(
                propertiesFile, StandardCharsets.ISO_8859_1));
    }

    /**
     * Lê as propriedades de um Reader, que é fechado ao fim.
     *
     * @param propertiesFile
     *            o conteúdo das propriedades
     * @throws OpenBusProxyException
     *             se as propriedades não puderem ser lidas
     */
    public OpenBusProperties(Reader propertiesFile)
            throws OpenBusProxyException {
        if (propertiesFile == null) {
            throw new OpenBusProxyException(
                    "Arquivo de propriedades não encontrado");
        }
        properties = new Properties();
        try (Reader reader = propertiesFile) {
            properties.load(reader);
        } catch (IOException e) {
            throw new OpenBusProxyException(
                    "Erro na leitura das propriedades", e);
        }
    }

    /**
     * Lê as propriedades do arquivo <code>propertiesFileName</code>.
     *
     * @param propertiesFileName
     *            nome do arquivo de propriedades
     * @throws OpenBusProxyException
     *             se o arquivo não puder ser lido
     */
    public OpenBusProperties(String propertiesFileName)
            throws OpenBusProxyException {
        this(open(propertiesFileName));
    }

    /**
     * Usa as propriedades como estão.
     *
     * @param properties
     *            as propriedades
     */
    public OpenBusProperties(Properties properties) {
        this.properties = properties;
    }

    private static InputStream open(String fileName)
            throws OpenBusProxyException {
        try {
            return new FileInputStream(fileName);
        } catch (FileNotFoundException e) {
            throw new OpenBusProxyException(
                    "Arquivo de propriedades não encontrado: " + fileName, e);
        }
    }

    /**
     * @return true se a propriedade {@link #ENABLED_PROPERTY} vale "true"
     */
    public boolean isOpenBusEnabled() {
        return "true".equals(properties.getProperty(ENABLED_PROPERTY));
    }

    /**
     * @return o nível de log de openbus.log.level, INFO se não definido
     */
    public Level getLogLevel() {
        return Level.parse(properties.getProperty("openbus.log.level", "INFO"));
    }

    /**
     * @return a máquina do barramento (openbus.host)
     */
    public String getHost() {
        return properties.getProperty("openbus.host");
    }

    /**
     * @return a porta do barramento (openbus.port)
     */
    public int getPort() {
        return Integer.parseInt(properties.getProperty("openbus.port"));
    }

    /**
     * @return o nome da entidade que se conecta por certificado
     *         (openbus.entity.name)
     */
    public String getEntityName() {
        return properties.getProperty("openbus.entity.name");
    }

    /**
     * @return o caminho da chave privada da entidade, PKCS#8 DER
     *         (openbus.private.key)
     */
    public String getPrivateKey() {
        return properties.getProperty("openbus.private.key");
    }

    /**
     * @return o caminho do certificado X.509 do serviço de controle de acesso
     *         (openbus.acs.certificate)
     */
    public String getCertificate() {
        return properties.getProperty("openbus.acs.certificate");
    }

    /**
     * @return true se openbus.delegate está definido e não é vazio
     */
    public boolean hasDelegation() {
        String delegate = getDelegate();
        return (delegate != null) && !delegate.trim().isEmpty();
    }

    /**
     * @return o usuário a quem a conexão delega (openbus.delegate)
     */
    public String getDelegate() {
        return properties.getProperty("openbus.delegate");
    }

    /**
     * Retorna o nome do componente configurado como <code>name</code>.
     *
     * @param name
     *            o nome sob o qual o componente está configurado
     * @return o valor de openbus.component.NAME.name
     * @throws OpenBusProxyException
     *             se o componente não estiver configurado
     */
    public String getComponentName(String name) throws OpenBusProxyException {
        return getComponentProperty(name, "name");
    }

    /**
     * Retorna a versão do componente configurado como <code>name</code>, tal
     * como 1.0.0.
     *
     * @param name
     *            o nome sob o qual o componente está configurado
     * @return o valor de openbus.component.NAME.version
     * @throws OpenBusProxyException
     *             se o componente não estiver configurado
     */
    public String getComponentVersion(String name)
            throws OpenBusProxyException {
        return getComponentProperty(name, "version");
    }

    private String getComponentProperty(String name, String field)
            throws OpenBusProxyException {
        String key = "openbus.component." + name + "." + field;
        String value = properties.getProperty(key);
        if (value == null) {
            throw new OpenBusProxyException("Propriedade não definida: " + key);
        }
        return value;
    }
}
