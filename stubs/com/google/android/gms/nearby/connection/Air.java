// Part of the stand-in for Google Play services Nearby Connections (no such class in the real
// library): the one "air" of this process. Every ConnectionsClient (Nearby.getConnectionsClient)
// is a device on it with its own 4-character endpoint id. Advertisers are found by the
// discoverers of the same service id (and lost when they stop); a connection request is offered
// to both sides (onConnectionInitiated) and opens when both accept; bytes and file payloads
// reach the other side with the same payload id, followed by SUCCESS transfer updates on both
// sides (a file is copied into the receiver's own folder); disconnecting tells the other side.
// As on a phone, stopAllEndpoints does not call the caller's own onDisconnected. Failures are
// ApiExceptions with the real status codes. Callbacks run on the main looper, one hop after the
// call so that the caller's Task listeners come first.
// A test joins the air as a remote device with Air.join(name).
package com.google.android.gms.nearby.connection;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Simulates nearby devices inside one process. A static registry maps each endpoint id to a
 * Device, and every change to it is made while holding one lock. Callbacks are posted to the main
 * looper and run later. A connection is a pair of Link records, one in each device's links map
 * under the other's id, so requesting, accepting, sending and dropping read or change both halves
 * together. Each discovery report carries a generation number, which stopDiscovery and reset
 * increase, so a report that is already queued is thrown away. Remote drives a Device's methods
 * directly, without Tasks, and records what its callbacks see.
 */
public final class Air {
    private static final Object LOCK = new Object();
    private static final Map<String, Device> devices = new LinkedHashMap<>();
    private static final Random random = new Random();

    private Air() {
    }

    /** A new device on the air, keeping its received files under the context's cache folder. */
    public static ConnectionsClient newClient(Context context) {
        File base = context != null ? new File(context.getCacheDir(), "nearby-air") : null;
        return newDevice(base);
    }

    /** Joins the air as a remote device that uses the endpoint name given. */
    public static Remote join(String name) {
        return new Remote(name, newDevice(null));
    }

    /** Forgets every device and connection, without callbacks (between tests). */
    public static void reset() {
        synchronized (LOCK) {
            for (Device d : devices.values()) {
                d.links.clear();
                d.advService = null;
                d.discService = null;
                d.discGeneration++;
            }
            devices.clear();
        }
    }

    private static Device newDevice(File base) {
        synchronized (LOCK) {
            String id;
            do {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < 4; i++) sb.append("ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".charAt(random.nextInt(36)));
                id = sb.toString();
            } while (devices.containsKey(id));
            if (base == null) {
                try {
                    base = Files.createTempDirectory("nearby-air-").toFile();
                } catch (IOException e) {
                    base = new File(System.getProperty("java.io.tmpdir"), "nearby-air");
                }
            }
            Device d = new Device(id, new File(base, id));
            devices.put(id, d);
            return d;
        }
    }

    private static void post(Runnable r) {
        Handler main = new Handler(Looper.getMainLooper());
        main.post(() -> main.post(r));
    }

    private static Status status(int code) {
        return new Status(code, ConnectionsStatusCodes.getStatusCodeString(code));
    }

    private static ApiException error(int code) {
        return new ApiException(status(code));
    }

    private static Task<Void> task(int code) {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        if (code == ConnectionsStatusCodes.STATUS_OK) source.setResult(null);
        else source.setException(error(code));
        return source.getTask();
    }

    /** One side of a connection, kept by the device at that side under the other's id. */
    private static final class Link {
        final Device other;
        final ConnectionLifecycleCallback callback;
        PayloadCallback payloads;
        boolean accepted;
        boolean open;

        Link(Device other, ConnectionLifecycleCallback callback) {
            this.other = other;
            this.callback = callback;
        }
    }

    private static final class Device implements ConnectionsClient {
        final String id;
        final File inbox;
        final Map<String, Link> links = new LinkedHashMap<>();
        String advName;
        String advService;
        ConnectionLifecycleCallback advCallback;
        String discService;
        EndpointDiscoveryCallback discCallback;
        int discGeneration;

        Device(String id, File inbox) {
            this.id = id;
            this.inbox = inbox;
        }

        int advertise(String name, String serviceId, ConnectionLifecycleCallback callback) {
            synchronized (LOCK) {
                if (advService != null) return ConnectionsStatusCodes.STATUS_ALREADY_ADVERTISING;
                advName = name;
                advService = serviceId;
                advCallback = callback;
                for (Device d : devices.values()) {
                    if (d != this && serviceId.equals(d.discService)) d.tellFound(this);
                }
                return ConnectionsStatusCodes.STATUS_OK;
            }
        }

        int discover(String serviceId, EndpointDiscoveryCallback callback) {
            synchronized (LOCK) {
                if (discService != null) return ConnectionsStatusCodes.STATUS_ALREADY_DISCOVERING;
                discService = serviceId;
                discCallback = callback;
                discGeneration++;
                for (Device d : devices.values()) {
                    if (d != this && serviceId.equals(d.advService)) tellFound(d);
                }
                return ConnectionsStatusCodes.STATUS_OK;
            }
        }

        // Under LOCK. A report posted before discovery stopped is dropped when it comes.
        void tellFound(Device advertiser) {
            EndpointDiscoveryCallback callback = discCallback;
            int generation = discGeneration;
            String endpointId = advertiser.id;
            DiscoveredEndpointInfo info = new DiscoveredEndpointInfo(advertiser.advName);
            post(() -> {
                if (discovering(generation)) callback.onEndpointFound(endpointId, info);
            });
        }

        void tellLost(String endpointId) {
            EndpointDiscoveryCallback callback = discCallback;
            int generation = discGeneration;
            post(() -> {
                if (discovering(generation)) callback.onEndpointLost(endpointId);
            });
        }

        boolean discovering(int generation) {
            synchronized (LOCK) {
                return discService != null && discGeneration == generation;
            }
        }

        int request(String name, String endpointId, ConnectionLifecycleCallback callback) {
            synchronized (LOCK) {
                Device target = devices.get(endpointId);
                if (target == null || target == this || target.advService == null) {
                    return ConnectionsStatusCodes.STATUS_ENDPOINT_UNKNOWN;
                }
                if (links.containsKey(endpointId)) return ConnectionsStatusCodes.STATUS_ALREADY_CONNECTED_TO_ENDPOINT;
                Link mine = new Link(target, callback);
                Link theirs = new Link(this, target.advCallback);
                links.put(target.id, mine);
                target.links.put(id, theirs);
                ConnectionInfo toMe = new ConnectionInfo(target.advName);
                ConnectionInfo toThem = new ConnectionInfo(name);
                post(() -> mine.callback.onConnectionInitiated(target.id, toMe));
                post(() -> theirs.callback.onConnectionInitiated(id, toThem));
                return ConnectionsStatusCodes.STATUS_OK;
            }
        }

        int accept(String endpointId, PayloadCallback payloads) {
            synchronized (LOCK) {
                Link mine = links.get(endpointId);
                if (mine == null) return ConnectionsStatusCodes.STATUS_ENDPOINT_UNKNOWN;
                if (mine.open) return ConnectionsStatusCodes.STATUS_ALREADY_CONNECTED_TO_ENDPOINT;
                if (mine.accepted) return ConnectionsStatusCodes.STATUS_OUT_OF_ORDER_API_CALL;
                mine.accepted = true;
                mine.payloads = payloads;
                Link theirs = mine.other.links.get(id);
                if (theirs.accepted) {
                    mine.open = true;
                    theirs.open = true;
                    ConnectionResolution ok = new ConnectionResolution(status(ConnectionsStatusCodes.STATUS_OK));
                    post(() -> mine.callback.onConnectionResult(endpointId, ok));
                    post(() -> theirs.callback.onConnectionResult(id, ok));
                }
                return ConnectionsStatusCodes.STATUS_OK;
            }
        }

        int send(String endpointId, Payload payload) {
            synchronized (LOCK) {
                Link mine = links.get(endpointId);
                if (mine == null || !mine.open) return ConnectionsStatusCodes.STATUS_NOT_CONNECTED_TO_ENDPOINT;
                return deliver(mine, payload);
            }
        }

        // Under LOCK: hands a copy of the payload to the other side, then both sides learn
        // that the transfer succeeded.
        int deliver(Link mine, Payload payload) {
            Device to = mine.other;
            Link theirs = to.links.get(id);
            Payload copy;
            if (payload.getType() == Payload.Type.BYTES) {
                byte[] bytes = payload.asBytes() != null ? payload.asBytes().clone() : new byte[0];
                copy = new Payload(payload.getId(), Payload.Type.BYTES, bytes, null);
            } else if (payload.getType() == Payload.Type.FILE) {
                File target = new File(to.inbox, Long.toString(payload.getId()));
                try {
                    to.inbox.mkdirs();
                    Files.copy(payload.asFile().asJavaFile().toPath(), target.toPath(),
                            StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException e) {
                    return ConnectionsStatusCodes.STATUS_PAYLOAD_IO_ERROR;
                }
                copy = new Payload(payload.getId(), Payload.Type.FILE, null, new Payload.File(target));
            } else {
                // Any payload type other than bytes or a file fails here with STATUS_ERROR. The
                // real library can also carry stream payloads.
                return ConnectionsStatusCodes.STATUS_ERROR;
            }
            PayloadTransferUpdate done = new PayloadTransferUpdate.Builder()
                    .setPayloadId(payload.getId())
                    .setStatus(PayloadTransferUpdate.Status.SUCCESS)
                    .build();
            PayloadCallback receiver = theirs.payloads;
            PayloadCallback sender = mine.payloads;
            String from = id;
            String toId = to.id;
            if (receiver != null) {
                post(() -> receiver.onPayloadReceived(from, copy));
                post(() -> receiver.onPayloadTransferUpdate(from, done));
            }
            if (sender != null) post(() -> sender.onPayloadTransferUpdate(toId, done));
            return ConnectionsStatusCodes.STATUS_OK;
        }

        // Under LOCK. The other side is told; the caller is not, as with the real library.
        void drop(String endpointId) {
            Link mine = links.remove(endpointId);
            if (mine == null) return;
            Link theirs = mine.other.links.remove(id);
            if (theirs == null) return;
            if (mine.open) {
                post(() -> theirs.callback.onDisconnected(id));
            } else {
                ConnectionResolution failed = new ConnectionResolution(status(ConnectionsStatusCodes.STATUS_ERROR));
                post(() -> theirs.callback.onConnectionResult(id, failed));
            }
        }

        @Override
        public Task<Void> startAdvertising(String name, String serviceId, ConnectionLifecycleCallback callback,
                AdvertisingOptions options) {
            // The AdvertisingOptions argument is ignored, so the strategy set on it has no effect
            // here. In the real library the strategy decides how advertisers and discoverers may
            // connect.
            return task(advertise(name, serviceId, callback));
        }

        @Override
        public void stopAdvertising() {
            synchronized (LOCK) {
                if (advService == null) return;
                for (Device d : devices.values()) {
                    if (d != this && advService.equals(d.discService)) d.tellLost(id);
                }
                advService = null;
                advName = null;
                advCallback = null;
            }
        }

        @Override
        public Task<Void> startDiscovery(String serviceId, EndpointDiscoveryCallback callback,
                DiscoveryOptions options) {
            // The DiscoveryOptions argument is ignored, so a discoverer finds every advertiser of
            // the same service id whatever its strategy. The real library only pairs devices whose
            // strategies match.
            return task(discover(serviceId, callback));
        }

        @Override
        public void stopDiscovery() {
            synchronized (LOCK) {
                discService = null;
                discCallback = null;
                discGeneration++;
            }
        }

        @Override
        public Task<Void> requestConnection(String name, String endpointId, ConnectionLifecycleCallback callback,
                ConnectionOptions options) {
            // The ConnectionOptions argument is ignored, and the request goes ahead the same way
            // whatever it holds.
            return task(request(name, endpointId, callback));
        }

        @Override
        public Task<Void> acceptConnection(String endpointId, PayloadCallback callback) {
            return task(accept(endpointId, callback));
        }

        @Override
        public Task<Void> sendPayload(String endpointId, Payload payload) {
            return task(send(endpointId, payload));
        }

        @Override
        public void stopAllEndpoints() {
            synchronized (LOCK) {
                stopAdvertising();
                stopDiscovery();
                for (String endpointId : new ArrayList<>(links.keySet())) drop(endpointId);
            }
        }
    }

    /**
     * A remote device played by a test. It accepts every connection offered, and records what it
     * finds, who it is connected to and what it receives. Its calls throw IllegalStateException
     * with the ApiException message when the air refuses them. Its callbacks, too, run on the main
     * looper.
     */
    public static final class Remote {
        public final String name;
        private final Device device;
        private final Map<String, String> names = new LinkedHashMap<>();
        private final Set<String> found = new LinkedHashSet<>();
        private final Set<String> connected = new LinkedHashSet<>();
        private final List<Received> received = new ArrayList<>();

        /** One payload received: bytes, or a file (the remote's own copy). */
        public static final class Received {
            public final String endpointId;
            public final byte[] bytes;
            public final File file;

            Received(String endpointId, byte[] bytes, File file) {
                this.endpointId = endpointId;
                this.bytes = bytes;
                this.file = file;
            }
        }

        private final PayloadCallback payloads = new PayloadCallback() {
            @Override
            public void onPayloadReceived(String endpointId, Payload payload) {
                File file = payload.asFile() != null ? payload.asFile().asJavaFile() : null;
                synchronized (Remote.this) {
                    received.add(new Received(endpointId, payload.asBytes(), file));
                }
            }

            @Override
            public void onPayloadTransferUpdate(String endpointId, PayloadTransferUpdate update) {
            }
        };

        private final ConnectionLifecycleCallback lifecycle = new ConnectionLifecycleCallback() {
            @Override
            public void onConnectionInitiated(String endpointId, ConnectionInfo info) {
                synchronized (Remote.this) {
                    names.put(endpointId, info.getEndpointName());
                }
                device.acceptConnection(endpointId, payloads);
            }

            @Override
            public void onConnectionResult(String endpointId, ConnectionResolution resolution) {
                synchronized (Remote.this) {
                    if (resolution.getStatus().isSuccess()) connected.add(endpointId);
                }
            }

            @Override
            public void onDisconnected(String endpointId) {
                synchronized (Remote.this) {
                    connected.remove(endpointId);
                }
            }
        };

        private final EndpointDiscoveryCallback discovery = new EndpointDiscoveryCallback() {
            @Override
            public void onEndpointFound(String endpointId, DiscoveredEndpointInfo info) {
                synchronized (Remote.this) {
                    names.put(endpointId, info.getEndpointName());
                    found.add(endpointId);
                }
            }

            @Override
            public void onEndpointLost(String endpointId) {
                synchronized (Remote.this) {
                    found.remove(endpointId);
                }
            }
        };

        Remote(String name, Device device) {
            this.name = name;
            this.device = device;
        }

        private static void check(int code) {
            if (code != ConnectionsStatusCodes.STATUS_OK) throw new IllegalStateException(error(code).getMessage());
        }

        public void advertise(String serviceId) {
            check(device.advertise(name, serviceId, lifecycle));
        }

        public void discover(String serviceId) {
            check(device.discover(serviceId, discovery));
        }

        public void connect(String endpointId) {
            check(device.request(name, endpointId, lifecycle));
        }

        public long sendBytes(String endpointId, byte[] bytes) {
            Payload payload = Payload.fromBytes(bytes);
            check(device.send(endpointId, payload));
            return payload.getId();
        }

        public long sendFile(String endpointId, File file) throws FileNotFoundException {
            Payload payload = Payload.fromFile(file);
            check(device.send(endpointId, payload));
            return payload.getId();
        }

        /** Stops advertising and discovery and drops every connection. */
        public void leave() {
            device.stopAllEndpoints();
            synchronized (this) {
                found.clear();
                connected.clear();
            }
        }

        /** Endpoints found and not lost, by id, with their names. */
        public synchronized Map<String, String> found() {
            Map<String, String> copy = new LinkedHashMap<>();
            for (String endpointId : found) copy.put(endpointId, names.get(endpointId));
            return copy;
        }

        public synchronized Set<String> connected() {
            return new LinkedHashSet<>(connected);
        }

        public synchronized List<Received> received() {
            return new ArrayList<>(received);
        }
    }
}
