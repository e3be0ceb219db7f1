package selrevio.uda.net;

import java.util.HashMap;
import java.util.Map;

import selrevio.hubudp.Hub;
import selrevio.hubudp.HubUdp;
import selrevio.hubudp.Spot;
import selrevio.uda.Device;
import selrevio.uda.implementation.udaudp.UdaUdpManager;
import selrevio.uda.implementation.udaudp.VirtualDevice;
import selrevio.util.databytes.DataReader;

/**
 * Static entry point for UDP device exposure. Keeps one UdaUdpManager per hub, created on first
 * use.
 */
public class UdaUdp {

    /**
     * Maximum number of exposed devices: 65500 ((2^16)-1-35).
     */
    public static final int MAX_EXPOSED_DEVICE = 65500;

    /**
     * Nothing in this class removes an entry, so a manager lives as long as the class.
     */
    private static final Map<Hub, UdaUdpManager> managers = new HashMap<>();

    /**
     * A null hub means the local hub. Synchronized so that two callers cannot create two managers
     * for the same hub.
     */
    private static synchronized UdaUdpManager getManager(Hub hub) {
        if (hub == null) {
            hub = HubUdp.joinLocalHub();
        }
        UdaUdpManager mng = managers.get(hub);
        if (mng == null) {
            mng = new UdaUdpManager(hub);
            managers.put(hub, mng);
        }
        return mng;
    }

    /**
     * Publish a device and make it available to the specified hub.
     *
     * @param hub the target hub, if null, default hub is selected
     * @param d   the device to expose
     * @return the device identifier, or 0 if the device is null
     */
    public static int expose(Hub hub, Device d) {

        if (d == null) return 0;

        UdaUdpManager mng = getManager(hub);
        return mng.expose(d);
    }

    /**
     * Stop the exposing of the specified device to the specified hub.
     *
     * @param hub the hub the device was exposed to
     * @param d   to unpublish
     * @return identifier of the unpublished device or 0 if it fails
     */
    public static int unexposeDevice(Hub hub, Device d) {

        if (d == null) return 0;

        // The null hub is resolved to the local hub outside the lock, so it names the same hub as
        // in expose.
        if (hub == null) {
            hub = HubUdp.joinLocalHub();
        }
        // Unlike expose, this never creates a manager. A hub that never had one gives 0.
        UdaUdpManager mng;
        synchronized (UdaUdp.class) {
            mng = managers.get(hub);
        }
        if (mng != null) {
            return mng.unexposeDevice(d);
        }
        return 0;
    }

    /**
     * Return the linked device for the specified remote device, or null
     * if the target spot is not up.
     *
     * @param target    distant spot
     * @param device_id distant device identifier
     * @return null or an instance of Device
     */
    public static Device linkDevice(Spot target, int device_id) {
        // The target must not be null here, since isUp() is called on it without a check.
        if (target.isUp()) {
            Hub hub = target.getHub();
            UdaUdpManager mng = getManager(hub);
            return mng.linkDevice(target, device_id);
        }
        return null;
    }

    /**
     * If the specified device is not a virtual device will return false
     * else it will unlink it and return its status.
     *
     * @param d the device to unlink
     * @return true if the device is unlinked
     */
    public static boolean unlinkDevice(Device d) {
        if (d != null) {
            if (d instanceof VirtualDevice) {
                return ((VirtualDevice) d).unlink();
            }
        }
        return false;
    }

    /**
     * Get list of exposed device asynchronously from specified spot
     * and send result to the specified handler.
     * If the target is null or not up, the handler receives an empty list.
     */
    public static void exposedDevices(Spot target, ExposedDeviceResponse cb) {
        if (target != null && target.isUp()) {
            getManager(target.getHub()).exposedDevices(target, cb);
        } else {
            // The handler is called immediately in this case, so cb must not be null.
            cb.exposedDevice(target, new int[0][0]);
        }
    }

    /**
     * Will send a data request to the remote device specified by its
     * spot and device identifier. The answer will be passed
     * asynchronously to the handler.
     * If the target is null or not up, the handler receives a null response.
     *
     * @param target         the target spot to enter in relation
     * @param device_id      remote device identifier
     * @param paquet_request request bloc to send to the remote device
     * @param cb_response    the handler which will receive the answer asynchronously
     * @param auto_dispose   will auto. dispose the request & the response
     * @return true if sending is done, false if an error occur
     */
    public static boolean requestDevice(Spot target, int device_id, DataReader paquet_request,
                                        ResponseDevice cb_response, boolean auto_dispose) {
        if (target != null && target.isUp()) {
            return getManager(target.getHub()).requestDevice(target, device_id, paquet_request, cb_response, auto_dispose);
        }
        // The handler may be null. On failure it is called at once with status 0 and a null
        // response, before false is returned.
        if (cb_response != null) {
            cb_response.deviceResponse(target, device_id, 0, null);
        }
        return false;
    }

    /**
     * Same as requestDevice(Spot, int, DataReader, ResponseDevice, boolean),
     * with auto-dispose enabled.
     */
    public static boolean requestDevice(Spot target, int device_id, DataReader paquet_request,
                                        ResponseDevice cb_response) {
        return requestDevice(target, device_id, paquet_request, cb_response, true);

    }

}
