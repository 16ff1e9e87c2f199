// Stand-in for the OpenBus bus server: the access control and registry services, on JacORB.
package tecgraf.openbus.core;

import java.io.File;
import java.io.FileReader;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;

import openbusidl.acs.Credential;
import openbusidl.acs.IAccessControlServicePOA;
import openbusidl.rs.IRegistryService;
import openbusidl.rs.IRegistryServiceHelper;
import openbusidl.rs.IRegistryServicePOA;
import openbusidl.rs.Property;
import openbusidl.rs.ServiceOffer;

import org.omg.CORBA.IntHolder;
import org.omg.CORBA.NO_PERMISSION;
import org.omg.CORBA.ORB;
import org.omg.CORBA.StringHolder;
import org.omg.CORBA.SystemException;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;

import scs.core.ComponentId;
import tecgraf.openbus.util.CryptoUtils;

public class BusServer extends IAccessControlServicePOA {
    private static ORB orb;

    private final String dir;
    private final int lease;
    private final Properties users = new Properties();
    private final PrivateKey key;
    private final SecureRandom random = new SecureRandom();
    private final Set<String> logins = ConcurrentHashMap.newKeySet();
    private final Map<String, byte[]> challenges = new ConcurrentHashMap<>();
    private final Map<String, ServiceOffer> offers = new ConcurrentHashMap<>();
    private IRegistryService registry;

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]), args[1], args.length > 2 ? Integer.parseInt(args[2]) : 60);
        orb.run();
    }

    public static synchronized void start(int port, String dir, int lease) throws Exception {
        Properties props = new Properties();
        props.setProperty("org.omg.CORBA.ORBClass", "org.jacorb.orb.ORB");
        props.setProperty("org.omg.CORBA.ORBSingletonClass", "org.jacorb.orb.ORBSingleton");
        props.setProperty("OAPort", String.valueOf(port));
        orb = ORB.init(new String[0], props);
        POA poa = POAHelper.narrow(orb.resolve_initial_references("RootPOA"));
        poa.the_POAManager().activate();
        BusServer bus = new BusServer(dir, lease);
        bus.registry = IRegistryServiceHelper.narrow(poa.servant_to_reference(bus.new Registry()));
        ((org.jacorb.orb.ORB) orb).addObjectKey("ACS", orb.object_to_string(poa.servant_to_reference(bus)));
    }

    public static synchronized void stop() {
        orb.shutdown(true);
        orb.destroy();
    }

    private BusServer(String dir, int lease) throws Exception {
        this.dir = dir;
        this.lease = lease;
        try (FileReader reader = new FileReader(new File(dir, "users.properties"))) {
            users.load(reader);
        }
        key = CryptoUtils.readPrivateKey(new File(dir, "acs.key").getPath());
    }

    private Credential login(String owner, IntHolder lease) {
        Credential credential = new Credential(UUID.randomUUID().toString(), owner, "");
        logins.add(credential.identifier);
        lease.value = this.lease;
        return credential;
    }

    public Credential loginByPassword(String user, String password, IntHolder lease) {
        if (!password.equals(users.getProperty(user))) {
            throw new NO_PERMISSION();
        }
        return login(user, lease);
    }

    public byte[] getChallenge(String entity) {
        byte[] challenge = new byte[32];
        random.nextBytes(challenge);
        try {
            byte[] encrypted = CryptoUtils.crypt(Cipher.ENCRYPT_MODE,
                    CryptoUtils.readCertificate(new File(dir, entity + ".crt").getPath()).getPublicKey(), challenge);
            challenges.put(entity, challenge);
            return encrypted;
        } catch (Exception e) {
            throw new NO_PERMISSION();
        }
    }

    public Credential loginByCertificate(String entity, byte[] answer, IntHolder lease) {
        byte[] challenge = challenges.remove(entity);
        try {
            if (challenge != null && MessageDigest.isEqual(challenge, CryptoUtils.crypt(Cipher.DECRYPT_MODE, key, answer))) {
                return login(entity, lease);
            }
        } catch (GeneralSecurityException e) {
            // A wrong answer is refused below.
        }
        throw new NO_PERMISSION();
    }

    public boolean renewLease(Credential c) {
        return logins.contains(c.identifier);
    }

    public void logout(Credential c) {
        logins.remove(c.identifier);
    }

    public IRegistryService getRegistryService() {
        return registry;
    }

    private class Registry extends IRegistryServicePOA {
        public boolean register(ServiceOffer offer, StringHolder identifier) {
            ComponentId id = offer.member.getComponentId();
            Property[] properties = Arrays.copyOf(offer.properties, offer.properties.length + 1);
            properties[offer.properties.length] = new Property("component_id",
                    new String[] { id.name + ":" + id.major_version + id.minor_version + id.patch_version });
            identifier.value = UUID.randomUUID().toString();
            offers.put(identifier.value, new ServiceOffer(properties, offer.member));
            return true;
        }

        public boolean unregister(String identifier) {
            return offers.remove(identifier) != null;
        }

        public ServiceOffer[] findByCriteria(String[] facets, Property[] criteria) {
            return offers.values().stream().filter(offer -> matches(offer, facets, criteria))
                    .toArray(ServiceOffer[]::new);
        }
    }

    private static boolean matches(ServiceOffer offer, String[] facets, Property[] criteria) {
        try {
            for (String facet : facets) {
                if (offer.member.getFacetByName(facet) == null) {
                    return false;
                }
            }
        } catch (SystemException e) {
            return false;
        }
        for (Property criterion : criteria) {
            if (Arrays.stream(offer.properties).noneMatch(p -> p.name.equals(criterion.name)
                    && Arrays.asList(p.value).containsAll(Arrays.asList(criterion.value)))) {
                return false;
            }
        }
        return true;
    }
}
