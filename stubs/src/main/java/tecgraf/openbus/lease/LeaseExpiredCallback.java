// Stand-in for the OpenBus SDK's lease expiry callback.
package tecgraf.openbus.lease;

public interface LeaseExpiredCallback {
    void expired();
}
