// Stand-in for the OpenBus SDK's Openbus: logs in at the bus, sends the credential with each request and renews its lease.
package tecgraf.openbus;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.util.Properties;

import javax.crypto.Cipher;

import openbusidl.acs.Credential;
import openbusidl.acs.CredentialHelper;
import openbusidl.acs.IAccessControlService;
import openbusidl.acs.IAccessControlServiceHelper;
import openbusidl.rs.IRegistryService;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.IntHolder;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.ORB;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.UserException;
import org.omg.IOP.ServiceContext;
import org.omg.PortableInterceptor.ClientRequestInfo;
import org.omg.PortableInterceptor.ClientRequestInterceptor;
import org.omg.PortableInterceptor.ORBInitInfo;
import org.omg.PortableInterceptor.ORBInitializer;
import org.omg.PortableInterceptor.CurrentHelper;
import org.omg.PortableInterceptor.ServerRequestInfo;
import org.omg.PortableInterceptor.ServerRequestInterceptor;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;

import tecgraf.openbus.lease.LeaseExpiredCallback;
import tecgraf.openbus.util.CryptoUtils;

public class Openbus {
    private static final Openbus instance = new Openbus();
    private static final int CONTEXT_ID = 0x4f420001;
    private static int slot;

    private ORB orb;
    private POA rootPOA;
    private IAccessControlService acs;
    private volatile Credential credential;
    private final ThreadLocal<Credential> threadCredential = new ThreadLocal<>();
    private volatile LeaseExpiredCallback callback;

    public static Openbus getInstance() {
        return instance;
    }

    public void resetAndInitialize(String[] args, Properties orbProps, String host, int port) throws UserException {
        credential = null;
        if (orb == null) {
            orbProps.setProperty("org.omg.PortableInterceptor.ORBInitializerClass." + Interceptor.class.getName(), "");
            orb = ORB.init(args, orbProps);
            rootPOA = POAHelper.narrow(orb.resolve_initial_references("RootPOA"));
            rootPOA.the_POAManager().activate();
        }
        acs = IAccessControlServiceHelper.unchecked_narrow(orb.string_to_object("corbaloc::" + host + ":" + port + "/ACS"));
    }

    public IRegistryService connect(String user, String password) {
        IntHolder lease = new IntHolder();
        return login(acs.loginByPassword(user, password, lease), lease.value);
    }

    public IRegistryService connect(String entityName, RSAPrivateKey privateKey, X509Certificate acsCertificate)
            throws GeneralSecurityException {
        byte[] challenge = CryptoUtils.crypt(Cipher.DECRYPT_MODE, privateKey, acs.getChallenge(entityName));
        byte[] answer = CryptoUtils.crypt(Cipher.ENCRYPT_MODE, acsCertificate.getPublicKey(), challenge);
        IntHolder lease = new IntHolder();
        return login(acs.loginByCertificate(entityName, answer, lease), lease.value);
    }

    private IRegistryService login(Credential login, int lease) {
        credential = login;
        Thread renewal = new Thread(() -> {
            boolean renewed = true;
            while (renewed && credential == login) {
                try {
                    Thread.sleep(lease * 1000L);
                    renewed = acs.renewLease(login);
                } catch (InterruptedException e) {
                    return;
                } catch (SystemException e) {
                    renewed = false;
                }
            }
            LeaseExpiredCallback expired = callback;
            if (credential == login) {
                credential = null;
                if (expired != null) {
                    expired.expired();
                }
            }
        });
        renewal.setDaemon(true);
        renewal.start();
        return acs.getRegistryService();
    }

    public boolean isConnected() {
        return credential != null;
    }

    public void disconnect() {
        Credential login = credential;
        credential = null;
        if (login != null) {
            acs.logout(login);
        }
    }

    public Credential getCredential() {
        return credential;
    }

    public void setThreadCredential(Credential credential) {
        threadCredential.set(credential);
    }

    public Credential getInterceptedCredential() {
        try {
            Any any = CurrentHelper.narrow(orb.resolve_initial_references("PICurrent")).get_slot(slot);
            return any.type().kind() == TCKind.tk_null ? null : CredentialHelper.extract(any);
        } catch (UserException e) {
            return null;
        }
    }

    public ORB getORB() {
        return orb;
    }

    public POA getRootPOA() {
        return rootPOA;
    }

    public void addLeaseExpiredCallback(LeaseExpiredCallback callback) {
        this.callback = callback;
    }

    public void removeLeaseExpiredCallback() {
        callback = null;
    }

    public static class Interceptor extends LocalObject
            implements ORBInitializer, ClientRequestInterceptor, ServerRequestInterceptor {
        public void pre_init(ORBInitInfo info) {
            slot = info.allocate_slot_id();
            try {
                info.add_client_request_interceptor(this);
                info.add_server_request_interceptor(this);
            } catch (UserException e) {
                throw new IllegalStateException(e);
            }
        }

        public void post_init(ORBInitInfo info) {
        }

        public void send_request(ClientRequestInfo ri) {
            Credential c = instance.threadCredential.get();
            if (c == null) {
                c = instance.credential;
            }
            if (c != null) {
                String data = c.identifier + "\n" + c.owner + "\n" + c.delegate;
                ri.add_request_service_context(new ServiceContext(CONTEXT_ID, data.getBytes(UTF_8)), false);
            }
        }

        public void receive_request_service_contexts(ServerRequestInfo ri) {
            try {
                String[] c = new String(ri.get_request_service_context(CONTEXT_ID).context_data, UTF_8).split("\n", -1);
                Any any = instance.orb.create_any();
                CredentialHelper.insert(any, new Credential(c[0], c[1], c[2]));
                ri.set_slot(slot, any);
            } catch (BAD_PARAM e) {
                // The request carries no credential.
            } catch (UserException e) {
                throw new IllegalStateException(e);
            }
        }

        public String name() {
            return "";
        }

        public void destroy() {
        }

        public void send_poll(ClientRequestInfo ri) {
        }

        public void receive_reply(ClientRequestInfo ri) {
        }

        public void receive_exception(ClientRequestInfo ri) {
        }

        public void receive_other(ClientRequestInfo ri) {
        }

        public void receive_request(ServerRequestInfo ri) {
        }

        public void send_reply(ServerRequestInfo ri) {
        }

        public void send_exception(ServerRequestInfo ri) {
        }

        public void send_other(ServerRequestInfo ri) {
        }
    }
}
