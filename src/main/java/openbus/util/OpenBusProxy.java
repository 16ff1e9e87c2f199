package openbus.util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import openbusidl.acs.Credential;
import openbusidl.rs.IRegistryService;
import openbusidl.rs.Property;
import openbusidl.rs.ServiceOffer;

import org.omg.CORBA.StringHolder;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.UserException;
import org.omg.CORBA.portable.ValueFactory;
import org.omg.CORBA_2_3.ORB;

import scs.core.ComponentId;
import scs.core.IComponent;
import scs.core.IComponentHelper;
import scs.core.servant.ComponentBuilder;
import scs.core.servant.ComponentContext;
import scs.core.servant.ExtendedFacetDescription;

import tecgraf.openbus.Openbus;
import tecgraf.openbus.lease.LeaseExpiredCallback;
import tecgraf.openbus.util.CryptoUtils;
import tecgraf.openbus.util.Log;

/**
 * Esta classe disponibiliza uma interface simplificada para se conectar e se
 * desconectar no OpenBus. Ela também disponibiliza métodos para recuperar
 * componentes registrados por meio do serviço de registros.
 *
 * A configuração da aplicação é feita por um arquivo de propriedades. Após
 * criar uma instância, deve-se chamar o método {@link OpenBusProxy#open()} para
 * efetivamente abrir a conexão com o barramento. Este procedimento deve ser novamente
 * realizado após uma chamada do método {@link #close()}.
 *
 */
public class OpenBusProxy {

    private OpenBusProperties properties = null;

    private Map<String, IComponent> components;

    /**
     * Shared by every open proxy in the process. The first successful open creates it, and the
     * close that brings the count to zero finishes it and sets it to null.
     */
    private static OpenbusConnectionManager acsFetcher;

    /**
     * Runs the event loop of the ORB captured when the shared connection was created.
     */
    private static ORBThread orbThread;

    /**
     * Per instance, so each proxy adds at most one to numberOfOpenProxies and takes at most one
     * away.
     */
    private boolean isOpen = false;

    /**
     * Number of open proxies sharing acsFetcher. Only read and changed while holding the class
     * lock.
     */
    private static int numberOfOpenProxies = 0;

    /**
     * Creates the OpenBusProxy with the default {@link OpenBusProperties}.
     *
     * @throws OpenBusProxyException
     */
    public OpenBusProxy() throws OpenBusProxyException {
        this(new OpenBusProperties());
    }

    /**
     * Creates the OpenBusProxy with the configurations in the file represented
     * by the <code>propertiesFile</code> parameter.
     *
     * @see OpenBusProperties#OpenBusProperties(InputStream
     * propertiesFile).
     *
     * @param propertiesFile
     *            name of the configurations file
     * @throws OpenBusProxyException
     */
    public OpenBusProxy(InputStream propertiesFile)
            throws OpenBusProxyException {
        this(new OpenBusProperties(propertiesFile));
    }

    /**
     * Creates the OpenBusProxy with a propertiesFile represented by a Reader.
     * This is useful to load the properties from different sources.
     *
     * @see OpenBusProperties#OpenBusProperties(Reader propertiesFile).
     *
     * @param propertiesFile
     *            a Reader to the
     *            properties.
     * @throws OpenBusProxyException
     */
    public OpenBusProxy(Reader propertiesFile)
            throws OpenBusProxyException {
        this(new OpenBusProperties(propertiesFile));
    }

    /**
     * Constructs the OpenBusProxy with the file
     * <code>fileName</code> .
     *
     * @see OpenBusProperties#OpenBusProperties(String propertiesFileName).
     *
     * @param fileName
     *            name of the configurations file
     * @throws OpenBusProxyException
     */
    public OpenBusProxy(String fileName) throws OpenBusProxyException {
        this(new OpenBusProperties(fileName));
    }

    /**
     * Cria um {@link OpenBusProxy} com as propriedades passadas via
     * <code>properties</code>.
     *
     * @see OpenBusProperties#OpenBusProperties(Properties properties).
     *
     * @param properties
     *            as propriedades que podem ser carregadas pelo build do ant por
     *            exemplo.
     * @throws OpenBusProxyException
     */
    public OpenBusProxy(Properties properties) throws OpenBusProxyException {
        this(new OpenBusProperties(properties));
    }

    /**
     * Every public constructor ends here. The log level is global, so creating a proxy changes
     * logging for all proxies.
     */
    private OpenBusProxy(OpenBusProperties properties)
            throws OpenBusProxyException {
        this.properties = properties;
        setLogLevel(properties.getLogLevel());
        // Cache of looked-up components by configured name. It is not cleared by close.
        components = new Hashtable<>();
    }

    /**
     * Returns the corresponding {@link OpenBusProperties}.
     *
     * @return OpenBusProperties the OpenBusProperties
     */
    public OpenBusProperties getProperties() {
        return this.properties;
    }

    /**
     * Opens connection with the bus. A connection can be shared for multiple
     * instance of this class, as long as they all are connected to same host,
     * port and using the same certificate.
     *
     * @throws OpenBusProxyException
     */
    public void open() throws OpenBusProxyException {
        // Calling open again on an open proxy does nothing, so the count is not raised twice and
        // one close balances it.
        if (isOpen) {
            return;
        }
        if (!properties.isOpenBusEnabled()) {
            throw new OpenBusProxyException(
                    "A conex\u201eo com o openbus n\u201eo est\u00b7 habilitada. Verifique o valor da propriedade "
                            + OpenBusProperties.ENABLED_PROPERTY);
        }
        // Synchronized: to avoid thread interlace while manipulating
        // numberOfOpenProxies.
        synchronized (this.getClass()) {
            // The first proxy builds the shared connection. The constructor connects right away
            // and throws on failure, so a failed open leaves the count at zero.
            if (numberOfOpenProxies == 0) {
                acsFetcher = new OpenbusConnectionManager(properties);
                // The ORB thread must be built after the connection manager, because getBus resets
                // the bus and ORBThread keeps the ORB it finds at construction.
                orbThread = new ORBThread();
                orbThread.start();
                // Starts the fetch of the AccessControlService.
                acsFetcher.start();
            }
            // If there is already a connection to the OpenBus, verifies if it
            // is the same as the required.
            else {
                // Host is compared as a string, so two spellings of the same machine are rejected
                // as different hosts.
                OpenBusProperties currentProperties = acsFetcher.properties;
                if (!currentProperties.getHost().equals(properties.getHost())
                        || (currentProperties.getPort() != properties.getPort())) {
                    throw new OpenBusProxyException(
                            "Tentativa de abrir uma conex\u201eo com o OpenBus na m\u00b7quina "
                                    + properties.getHost() + " na porta "
                                    + properties.getPort()
                                    + ". J\u00b7 existe uma conex\u201eo estabelecida com o barramento "
                                    + "na m\u00b7quina " + currentProperties.getHost()
                                    + " na porta " + currentProperties.getPort());
                }
                // Only the configured certificate is compared. The entity name and private key of
                // a later proxy are not checked.
                if (!currentProperties.getCertificate().equals(
                        properties.getCertificate())) {
                    throw new OpenBusProxyException(
                            "Tentativa de abrir uma conex\u201eo com o OpenBus usando o certificado "
                                    + properties.getCertificate()
                                    + ". J\u00b7 existe uma conex\u201eo estabelecida com o barramento "
                                    + "usando o certificado "
                                    + currentProperties.getCertificate());
                }
            }
            // The count rises only after every check passes, so a rejected open leaves the shared
            // state as it was.
            numberOfOpenProxies++;
        }
        isOpen = true;
    }

    /**
     * Opens connection with the bus. A connection can be shared for multiple
     * instance of this class, as long as they all are connected to same host,
     * port with the same user.
     *
     * @param user
     *            the user name
     * @param password
     *            the user password
     * @throws OpenBusProxyException
     */
    public void open(final String user, final String password)
            throws OpenBusProxyException {
        if (!properties.isOpenBusEnabled()) {
            throw new OpenBusProxyException(
                    "A conex\u201eo com o openbus n\u201eo est\u00b7 habilitada. Verifique o valor da propriedade "
                            + OpenBusProperties.ENABLED_PROPERTY);
        }
        // Synchronized: to avoid thread interlace while manipulating
        // numberOfOpenProxies.
        synchronized (this.getClass()) {
            if (numberOfOpenProxies == 0) {
                acsFetcher = new OpenbusConnectionManager(properties, user,
                        password);
                orbThread = new ORBThread();
                orbThread.start();
                // Starts the fetch of the AccessControlService.
                acsFetcher.start();
            }
            // If there is already a connection to the OpenBus, verifies if it
            // is the same as the required.
            else {
                OpenBusProperties currentProperties = acsFetcher.properties;
                if (!currentProperties.getHost().equals(properties.getHost())
                        || (currentProperties.getPort() != properties.getPort())) {
                    throw new OpenBusProxyException(
                            "Tentativa de abrir uma conex\u201eo com o OpenBus na m\u00b7quina "
                                    + properties.getHost() + " na porta "
                                    + properties.getPort()
                                    + ". J\u00b7 existe uma conex\u201eo estabelecida com o barramento "
                                    + "na m\u00b7quina " + currentProperties.getHost()
                                    + " na porta " + currentProperties.getPort());
                }
                // Only the login name is compared. The password of a later proxy is not checked.
                if (!acsFetcher.user.equals(user)) {
                    throw new OpenBusProxyException(
                            "Tentativa de abrir uma conex\u201eo com o OpenBus usando o login "
                                    + user
                                    + ". J\u00b7 existe uma conex\u201eo estabelecida com o barramento "
                                    + "usando o login " + acsFetcher.user);
                }
            }
            numberOfOpenProxies++;
        }
        isOpen = true;
    }

    /**
     * Sets the log level. Possible levels are: ALL, CONFIG, FINE, FINER, FINEST,
     * INFO, OFF, SEVERE, WARNING.
     *
     * @see java.util.logging.Level Level for further details of each level.
     *
     * @param newLevel
     *            the log level to set
     */
    public static void setLogLevel(Level newLevel) {
        Log.setLogsLevel(newLevel);
    }

    /**
     * Permite que a aplicação use os handlers de um logger próprio.
     *
     * @see Level
     *
     * @param logger
     *            the logger whose handlers are added to the services log
     */
    public static void setLogHandler(Logger logger) {
        // The handlers are added to the services log, and the handlers it already has stay in
        // place.
        for (Handler handler : logger.getHandlers()) {
            Log.SERVICES.addHandler(handler);
        }
    }

    /**
     * Returns the caller of a remote method.
     *
     * @return the user identification
     */
    public String getRequesterUserId() {
        Openbus bus = Openbus.getInstance();
        Credential credential = bus.getInterceptedCredential();
        // An empty identifier is treated like a missing credential, and the method returns null.
        // This also happens outside an intercepted call.
        if ((credential != null) && !credential.identifier.isEmpty()) {
            // A delegated call reports the delegate; otherwise it reports the owner.
            if (!credential.delegate.equals("")) {
                return credential.delegate;
            }
            return credential.owner;
        }
        return null;
    }

    /**
     * Gets the system id of the caller of the remote method.
     *
     * @return the system identification
     */
    public String getRequesterSystemId() {
        Openbus bus = Openbus.getInstance();
        Credential credential = bus.getInterceptedCredential();
        if ((credential != null) && !credential.identifier.isEmpty()) {
            // Always the owner, even for a delegated call.
            return credential.owner;
        }
        return null;
    }

    /**
     * Gets the component configured with the given name and its version.
     *
     * @param name
     *            of the component to be recovered
     * @return an instance of the service using an IComponent
     * @throws OpenBusProxyException
     */
    public IComponent getComponent(String name) throws OpenBusProxyException {
        // Only the first request for a name queries the registry. A lookup that throws is not
        // cached and is retried on the next call.
        if (!components.containsKey(name)) {
            // Example: name "Foo" with version "1.0.2" gives component id "Foo:102".
            String componentId = getComponentId(
                    properties.getComponentName(name).trim(),
                    properties.getComponentVersion(name).trim());
            IComponent component = acsFetcher.getComponent(name, componentId);
            components.put(name, component);
        }
        return components.get(name);
    }

    public void registerFactory(String helperId, ValueFactory factory) {
        Openbus bus = Openbus.getInstance();
        org.omg.CORBA.ORB orb = bus.getORB();
        // Registra a fábrica de valores.
        ((ORB) orb).register_value_factory(helperId, factory);

    }

    // Generates the id of the component.
    private String getComponentId(String componentName,
            String componentVersion) {
        String[] tmp = componentVersion.split("[\\.]");
        StringBuffer componentId = new StringBuffer(componentName);
        componentId.append(':');
        // Version parts are trimmed and joined without a separator, so "1. 0" gives "10".
        for (String s : tmp) {
            componentId.append(s.trim());
        }
        return componentId.toString();
    }

    /**
     * Closes the connection with the bus. The {@link Openbus} instance is
     * only destroyed after all opened proxies running are closed.
     */
    public void close() {
        // Closing a proxy that is not open does nothing, so the count only drops for proxies that
        // raised it.
        if (!isOpen) {
            return;
        }
        isOpen = false;
        synchronized (this.getClass()) {
            // The last proxy to close finishes the shared connection. The next open then builds a
            // new connection manager and a new ORB thread.
            if ((acsFetcher != null) && (--numberOfOpenProxies == 0)) {
                acsFetcher.finish();
                acsFetcher = null;
            }
        }

    }

    /**
     * Informa se o proxy está aberto.
     *
     * @return true caso esteja aberto e false caso contrário.
     */
    public boolean isOpen() {
        return isOpen;
    }

    /**
     * Informa se o proxy está habilitado através das propriedades.
     *
     * @return true caso esteja habilitado e false caso contrário.
     */
    public boolean isEnabled() {
        return properties.isOpenBusEnabled();
    }

    /**
     * @return Informa se o proxy está conectado e não está registrando
     *         componentes nem realizando login.
     */
    public boolean isActive() {
        // While a connect and register pass is running, this reports false. Otherwise it reflects
        // the bus connection, even when no proxy is open.
        if ((acsFetcher == null) || !acsFetcher.isRunning()) {
            return Openbus.getInstance().isConnected();
        }
        return false;
    }

    /**
     * Registers a component identified by a
     * {@link openbusidl.rs.ServiceOffer}. If the registration succeeds, the
     * component is kept to be registered again when the connection is
     * reestablished.
     */
    public boolean addComponent(ServiceOffer serviceOffer)
            throws OpenBusProxyException {
        if (!isEnabled()) {
            throw new OpenBusProxyException(
                    "O proxy n\u201eo est\u00b7 habilitado para publica\u00c1\u201eo desse componente");
        }
        if (!isOpen()) {
            throw new OpenBusProxyException(
                    "O proxy n\u201eo est\u00b7 aberto");
        }
        // The offer is registered right away. It is kept for re-registration after a lease expires
        // only if this first registration succeeds. A false result or an exception leaves it out.
        ComponentEntry entry = new ComponentEntry(serviceOffer);
        boolean success = acsFetcher.register(entry);
        if (success) {
            acsFetcher.addComponentToRegister(entry);
        }
        return success;
    }

    /**
     * Creates an {@link IComponent} and registers it. The component is
     * created by the {@link ComponentBuilder}, and contains one facet with
     * the fields <code>name</code>, <code>interfaceName</code> and
     * <code>className</code>.
     *
     * @param name
     *            name under which the component is configured. Also, the facet
     *            name.
     * @param interfaceName
     *            is the facet content type.
     * @param className
     *            is the name of the servant class.
     * @return true if a component was success fully registered and false
     *         otherwise.
     * @throws OpenBusProxyException
     **/
    public boolean addComponent(String name, String interfaceName,
            String className) throws OpenBusProxyException {
        if (!isOpen()) {
            throw new OpenBusProxyException("O proxy n\u201eo est\u00b7 aberto");
        }
        if (!isEnabled()) {
            throw new OpenBusProxyException(
                    "O proxy n\u201eo est\u00b7 habilitado para publica\u00c1\u201eo desse componente");
        }
        Openbus bus = Openbus.getInstance();
        ComponentBuilder builder = new ComponentBuilder(bus.getRootPOA(),
                bus.getORB());
        ExtendedFacetDescription[] descriptions = new ExtendedFacetDescription[1];
        descriptions[0] = new ExtendedFacetDescription(name, interfaceName,
                className);
        String componentName = properties.getComponentName(name);
        String componentVersion = properties.getComponentVersion(name);
        // Example: "2.1" gives major 2, minor 1, patch 0. Missing parts default to 0. Parts are
        // not trimmed here, and each must fit a byte (-128 to 127), or NumberFormatException
        // escapes unwrapped.
        String[] tmp = componentVersion.split("[\\.]");
        byte major = Byte.parseByte(tmp[0]);
        byte minor = (tmp.length >= 2 ? Byte.parseByte(tmp[1]) : 0);
        byte patch = (tmp.length >= 3 ? Byte.parseByte(tmp[2]) : 0);

        Log.SERVICES.info("Oferta de Componente : nome=" + componentName
                + " vers\u201eo=" + componentVersion);
        ComponentContext context;
        try {
            // No receptacles are described, and the platform is given as "Java". Any failure in
            // the builder becomes an OpenBusProxyException.
            context = builder.newComponent(descriptions, null, new ComponentId(
                    componentName, major, minor, patch, "Java"));
        } catch (Exception e) {
            throw new OpenBusProxyException(
                    "Erro ao criar o contexto do componente " + name, e);
        }
        IComponent component = IComponentHelper.narrow(context.getIComponent());
        // The component is offered with no properties.
        return addComponent(new ServiceOffer(new Property[0], component));
    }

    public BusInfo getBusInfo() throws OpenBusProxyException {
        if (!isOpen()) {
            throw new OpenBusProxyException(
                    "O proxy n\u201eo est\u00b7 aberto");
        }
        // Holds the configured host and port, not values read from the live connection.
        return acsFetcher.getBusInfo();
    }

    /**
     * The constructor connects synchronously. Each run pass reconnects if needed, installs the
     * lease callback and re-registers the kept components. A failed pass is retried every 60
     * seconds.
     */
    private static class OpenbusConnectionManager extends Thread {

        private OpenBusProperties properties;

        /**
         * Used to know if the connection was made by login.
         */
        private boolean connectionByLogin = false;

        private String entityName;

        /**
         * The private key to access the services.
         */
        private RSAPrivateKey privateKey;

        private X509Certificate acsCertificate;

        /**
         * The user login.
         */
        private String user;

        /**
         * The user password, used to reconnect by login.
         */
        private String password;

        private LeaseExpiredCallbackImpl leaseExpiredCallback;

        /**
         * The reference to the service with services registered.
         */
        private IRegistryService registryService;

        /**
         * The bus connection information.
         */
        private BusInfo busInfo;

        /**
         * True while a run pass is active. It is volatile because isRunning and finish use it from
         * other threads.
         */
        private volatile boolean mustContinue;

        /**
         * Set once by finish. After that, an expired lease no longer starts new passes.
         */
        private volatile boolean invalid = false;

        /**
         * The set of components that must be registered.
         */
        private Set<ComponentEntry> componentsToRegister;

        private class LeaseExpiredCallbackImpl implements LeaseExpiredCallback {

            @Override
            public void expired() {
                // Reoffers all the components since the lease of the component
                // is expired.
                if (!OpenbusConnectionManager.this.isRunning()
                        && !OpenbusConnectionManager.this.isInvalid()) {
                    // A Thread instance can be started only once, so later passes run this
                    // manager's run method inside a new Thread.
                    new Thread(OpenbusConnectionManager.this).start();
                }
            }
        }

        OpenbusConnectionManager(OpenBusProperties properties)
                throws OpenBusProxyException {
            // The key and certificate are read before connecting, and any failure throws. The
            // caller therefore never stores a half-built manager.
            init(properties);
            try {
                privateKey = CryptoUtils.readPrivateKey(properties
                        .getPrivateKey());
            } catch (GeneralSecurityException e) {
                throw new OpenBusProxyException(
                        "Erro na inicializa\u00c1\u201eo do proxy", e);
            } catch (IOException e) {
                throw new OpenBusProxyException(
                        "Erro na inicializa\u00c1\u201eo do proxy", e);
            }
            try {
                acsCertificate = CryptoUtils.readCertificate(properties
                        .getCertificate());
            } catch (CertificateException e) {
                throw new OpenBusProxyException(
                        "Erro na inicializa\u00c1\u201eo do proxy", e);
            } catch (FileNotFoundException e1) {
                throw new OpenBusProxyException(
                        "Erro na inicializa\u00c1\u201eo do proxy", e1);
            }
            connectByCertificate();
            connectionByLogin = false;
        }

        OpenbusConnectionManager(OpenBusProperties properties, String user,
                String password) throws OpenBusProxyException {
            init(properties);
            this.user = user;
            this.password = password;
            // The password is kept so run can log in again after the connection drops.
            connectByLogin(password);
            connectionByLogin = true;
        }

        private void init(OpenBusProperties properties) {
            this.properties = properties;
            // Entries have no equals or hashCode, so the same offer added twice yields two
            // registrations.
            this.componentsToRegister = new HashSet<>();
            leaseExpiredCallback = new LeaseExpiredCallbackImpl();
            entityName = properties.getEntityName();
            busInfo = new BusInfo(properties.getHost(), properties.getPort());
        }

        private Openbus getBus() throws OpenBusProxyException {
            if (properties == null) {
                throw new OpenBusProxyException("Propriedades n\u201eo definidas");
            }
            // This resets the log level to WARNING on every connect and reconnect, overriding the
            // level set in the proxy constructor.
            Log.setLogsLevel(Level.WARNING);
            Properties orbProps = new Properties();
            orbProps.setProperty("org.omg.CORBA.ORBClass",
                    "org.jacorb.orb.ORB");
            orbProps.setProperty("org.omg.CORBA.ORBSingletonClass",
                    "org.jacorb.orb.ORBSingleton");
            Openbus bus = Openbus.getInstance();
            try {
                // Called again on each reconnect from run, so the Openbus singleton and its ORB
                // are reinitialized each time. No ORB arguments are passed.
                bus.resetAndInitialize(new String[0], orbProps,
                        properties.getHost(), properties.getPort());
            } catch (UserException e) {
                throw new OpenBusProxyException(
                        "Erro no acesso ao OpenBus (getBus()): "
                                + properties.getHost() + " "
                                + properties.getPort(), e);
            }
            return bus;
        }

        private void connectByLogin(String password)
                throws OpenBusProxyException {
            try {
                Openbus bus = getBus();
                // The returned registry reference is used for every later register, unregister and
                // lookup.
                registryService = bus.connect(user, password);
            } catch (Exception e) {
                throw new OpenBusProxyException(
                        "Erro no acesso ao OpenBus: host: "
                                + properties.getHost() + " port: "
                                + properties.getPort() + " usu\u00b7rio: " + user,
                        e);
            }
        }

        private void connectByCertificate() throws OpenBusProxyException {
            // Kept outside the try, so its OpenBusProxyException reaches the caller unwrapped.
            Openbus bus = getBus();
            try {
                registryService = bus.connect(entityName, privateKey,
                        acsCertificate);
            } catch (Exception e) {
                throw new OpenBusProxyException(
                        "Erro na recupera\u00c1\u201eo do servi\u00c1o de registro: "
                                + properties.getHost() + " "
                                + properties.getPort(), e);

            }
            // if begin with delegation, set in bus.
            if (properties.hasDelegation()) {
                // Reapplied after every certificate connect, reconnects included, because the bus
                // credential is replaced on connect.
                bus.getCredential().delegate = properties.getDelegate();
            }
        }

        @Override
        public void run() {
            mustContinue = true;
            while (mustContinue) {
                Openbus bus = Openbus.getInstance();
                try {
                    // On the first start the constructor has already connected, so the pass goes
                    // straight to the callback and registration.
                    if (!bus.isConnected()) {
                        if (connectionByLogin) {
                            connectByLogin(password);
                        } else {
                            connectByCertificate();
                        }
                    }
                    // Registers the callback that reoffers the components
                    // when the lease expires.
                    bus.addLeaseExpiredCallback(leaseExpiredCallback);
                    registerComponents();
                    // Cleared only after a full pass, so isRunning turns false and a later lease
                    // expiry can start another pass.
                    mustContinue = false;
                } catch (OpenBusProxyException e) {
                    Log.SERVICES.severe(e.getMessage(), e);
                    try {
                        // finish clears mustContinue before interrupting, so the interrupted sleep
                        // ends and the loop exits.
                        Thread.sleep(60000);
                    } catch (InterruptedException ie) {
                    }
                } catch (SystemException e) {
                    Log.SERVICES.severe(e.getMessage(), e);
                    try {
                        Thread.sleep(60000);
                    } catch (InterruptedException ie) {
                    }
                }
            }
        }

        /**
         * One failing component is logged and the rest are still tried. A false result from
         * register is ignored, and the method always returns true.
         */
        boolean registerComponents() {
            for (ComponentEntry component : componentsToRegister) {
                try {
                    register(component);
                } catch (OpenBusProxyException e) {
                    Log.SERVICES.severe(e.getMessage(), e);
                }
            }
            return true;
        }

        boolean register(ComponentEntry component) throws OpenBusProxyException {
            StringHolder identifier = new StringHolder();
            try {
                if (registryService.register(component.serviceOffer,
                        identifier)) {
                    // The identifier is stored for unregister. On a false result the previous
                    // identifier is left as it was.
                    component.registryIdentifier = identifier.value;
                } else {
                    return false;
                }
            } catch (SystemException e) {
                // The message shows the previous identifier, which is null on a first
                // registration.
                throw new OpenBusProxyException("Erro no registro do componente "
                        + component.registryIdentifier, e);
            }
            return true;
        }

        void addComponentToRegister(ComponentEntry component) {
            componentsToRegister.add(component);
        }

        private boolean unregisterComponents() {
            boolean success = true;
            for (ComponentEntry component : componentsToRegister) {
                try {
                    // Uses the identifier from the last successful registration. A SystemException
                    // is logged and does not change the result.
                    success &= registryService
                            .unregister(component.registryIdentifier);
                } catch (SystemException e) {
                    Log.SERVICES.warning(e.getMessage());
                }
            }
            return success;
        }

        void finish() {
            // Stop the pass and wait for it before unregistering. This way no running pass can
            // register components again after they are withdrawn.
            mustContinue = false;
            invalid = true;
            try {
                interrupt();
                join();
            } catch (InterruptedException e) {
            }
            try {
                Openbus bus = Openbus.getInstance();
                // The callback is removed before unregistering, so an expiry during shutdown
                // starts nothing.
                bus.removeLeaseExpiredCallback();
                unregisterComponents();
                bus.disconnect();
            } catch (SystemException se) {
                Log.SERVICES.severe(
                        "Erro inesperado ao acessar um componente CORBA.", se);
            }
        }

        BusInfo getBusInfo() {
            return this.busInfo;
        }

        boolean isRunning() {
            return this.mustContinue;
        }

        boolean isInvalid() {
            return this.invalid;
        }

        IComponent getComponent(String componentName, String componentId)
                throws OpenBusProxyException {
            // Creating the search restrictions.
            Property property = new Property("component_id",
                    new String[] { componentId });
            // The configured name is passed as the only criterion, and component_id restricts
            // offers to the exact id built from name and version.
            ServiceOffer[] servicesOffers = registryService.findByCriteria(
                    new String[] { componentName },
                    new Property[] { property });
            // Exactly one offer must match. Zero or several matches throw.
            if (servicesOffers.length == 0) {
                throw new OpenBusProxyException(
                        "N\u201eo foi encontrado um servi\u00c1o com identificador: "
                                + componentId);
            } else if (servicesOffers.length > 1) {
                throw new OpenBusProxyException(
                        "Foi encontrado mais de um servi\u00c1o com identificador: "
                                + componentId);
            }
            return servicesOffers[0].member;
        }
    }

    /**
     * Has no equals or hashCode, so entries are told apart only by identity.
     */
    private class ComponentEntry {
        ServiceOffer serviceOffer;

        byte[] objectID;

        String registryIdentifier;

        ComponentEntry(ServiceOffer serviceOffer) {
            this.serviceOffer = serviceOffer;
        }
    }

    private static class ORBThread extends Thread {
        private org.omg.CORBA.ORB orb;

        ORBThread() {
            this.orb = Openbus.getInstance().getORB();
        }

        @Override
        public void run() {
            // Blocks this thread until the ORB is shut down.
            orb.run();
        }
    }

    /**
     *
     * Aplica na thread que chama este método a delegação passada em delegate.
     * Caso delegate seja null ou vazio, chama o método
     * {@link Openbus#setThreadCredential(Credential)} com o parâmetro null.
     *
     * @param delegate
     *            O usuário a qual serão delegados os direitos ou <code>null</code>
     *            para remover-se a delegação
     */
    public void setThreadDelegate(String delegate) {
        // A null or blank delegate removes the thread credential and returns to the bus
        // credential.
        if ((delegate == null) || delegate.trim().isEmpty()) {
            Openbus.getInstance().setThreadCredential(null);
        } else {
            Credential credential = Openbus.getInstance().getCredential();
            // Copies identifier and owner from the bus credential, so a connection must be open.
            // Only the calling thread is affected.
            Credential newCredential = new Credential(credential.identifier,
                    credential.owner, delegate);
            Openbus.getInstance().setThreadCredential(newCredential);
        }
    }

    /**
     * Retorna a credencial atual para a sessão.
     *
     * @return a credencial do proxy
     */
    public Credential getCredential() {
        // The bus-wide credential, not one set for the current thread.
        return Openbus.getInstance().getCredential();
    }

}
