package com.torrolix.and.keymapper.domain.input;

import android.content.Context;
import android.graphics.Point;

import com.torrolix.and.keymapper.domain.engine.net.NetManager;
import com.torrolix.and.keymapper.domain.engine.net.ProtocolClient;
import com.torrolix.and.keymapper.domain.engine.net.RateLimitedClient;
import com.torrolix.and.keymapper.ui.UiUtil;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

/**
 * Device that forwards input to a remote peer through a ProtocolClient. Every send method does
 * nothing while client is null.
 */
public class NetInputDevice extends BaseDevice implements SettableDevice {
    private static final String TAG = NetInputDevice.class.getSimpleName();

    private int errorCount;
    private int maxErrors;
    private int nextId;

    public int height;
    public InetSocketAddress address;
    public ProtocolClient client;
    public int clientId;
    private NetManager logger;

    public int width;

    public NetInputDevice(InetSocketAddress address, String path, NetManager probeMonitor) {
        super(DeviceType.NET);
        this.address = address;
        this.index = 0;
        this.logger = probeMonitor;
        // The client id is the text after the last '.' in path. For example, "net.3" gives 3; a
        // non-numeric suffix throws NumberFormatException.
        this.clientId = Integer.valueOf(path.substring(path.lastIndexOf(".") + 1)).intValue();
        // Ids start at clientId * 10000, so client 3 issues 30000, 30001 and so on. Ranges of
        // different clients stay apart while each issues fewer than 10000.
        this.nextId = this.clientId * 10000;
        // Follows the "_index." ending of KernelInputDevice.buildCode, with index 0.
        this.name = address.getAddress().getHostAddress() + ":" + address.getPort() + "_0.";
        // The profile name reads this.name each time, so it follows later renames.
        this.profile = new Profile(this.name) {
            @Override
            public final String getName() {
                return NetInputDevice.this.name;
            }
        };
    }

    @Override
    public final int getSize() {
        int t = this.nextId;
        this.nextId++;
        return t;
    }

    @Override
    public final String getName() {
        return this.name;
    }

    @Override
    public final String getId() {
        return this.name;
    }

    @Override
    public final int getWidth() {
        return 0;
    }

    @Override
    public final int getHeight() {
        return 0;
    }

    @Override
    public final void fireMotion(int type, int code, int value, int timeout, char keycode) {
        if (this.client != null) {
            this.client.sendRectChar(type, code, value, timeout, keycode);
        }
    }

    @Override
    public final void fireKey(int type, int code, char keycode) {
        if (this.client != null) {
            ProtocolClient client = this.client;
            // Layout: a 1-byte tag 5, four big-endian ints (type, code, -1, 0) and a 2-byte char,
            // making 1 + 16 + 2 = 19 bytes.
            ByteBuffer buffer = ByteBuffer.allocate(19);
            buffer.put((byte) 5);
            buffer.putInt(type);
            buffer.putInt(code);
            buffer.putInt(-1);
            buffer.putInt(0);
            buffer.putChar(keycode);
            try {
                client.send(buffer.array());
            } catch (Exception e) {
                // A send failure goes to the client's own handler and is not passed to the caller.
                client.reportSendFailure();
            }
        }
    }

    @Override
    public final void setValues(int dx, int dy) {
        int x = this.position.x + dx;
        int y = this.position.y + dy;
        // The position is clamped, but the message below carries the unclamped x and y.
        this.position.set(Math.max(0, Math.min(x, this.width)), Math.max(0, Math.min(y, this.height)));
        if (this.client != null) {
            ProtocolClient client = this.client;
            // Layout: tag 9 and two ints, 9 bytes in all. Coordinates are multiplied by the client
            // scale and truncated; for example, x 800 with scaleX 0.5 sends 400.
            ByteBuffer buffer = ByteBuffer.allocate(9);
            buffer.put((byte) 9);
            buffer.putInt((int) (x * client.scaleX));
            buffer.putInt((int) (y * client.scaleY));
            try {
                client.send(buffer.array());
            } catch (Exception e) {
                client.reportSendFailure();
            }
        }
    }

    @Override
    public final void setButton(int dx, int dy) {
        int x = this.delta.x + dx;
        int y = this.delta.y + dy;
        this.delta.set(Math.max(0, Math.min(x, this.width)), Math.max(0, Math.min(y, this.height)));
        if (this.client != null) {
            ProtocolClient client = this.client;
            // Tag 11, the secondary point, built from delta like setValues builds tag 9.
            ByteBuffer buffer = ByteBuffer.allocate(9);
            buffer.put((byte) 11);
            buffer.putInt((int) (x * client.scaleX));
            buffer.putInt((int) (y * client.scaleY));
            try {
                client.send(buffer.array());
            } catch (Exception e) {
                client.reportSendFailure();
            }
        }
    }

    @Override
    public final void fireKeyChar(int type, int code, char keycode) {
        if (this.client != null) {
            // The binding value is updated only while a client exists.
            this.keys[type].value = code;
            this.client.sendCharInput(type, code, keycode);
        }
    }

    @Override
    public final void setAxisState(int axisIndex, int value) {
        if (this.client != null) {
            this.client.sendPair(axisIndex, value);
        }
    }

    @Override
    public final void fireAxis(int type, int code, int value, int timeout, char keycode) {
        if (this.client != null) {
            ProtocolClient client = this.client;
            // Same 19-byte layout as fireKey, with tag 10 and the real value and timeout.
            ByteBuffer buffer = ByteBuffer.allocate(19);
            buffer.put((byte) 10);
            buffer.putInt(type);
            buffer.putInt(code);
            buffer.putInt(value);
            buffer.putInt(timeout);
            buffer.putChar(keycode);
            try {
                client.send(buffer.array());
            } catch (Exception e) {
                client.reportSendFailure();
            }
        }
    }

    @Override
    public final int getKeyState(int id, int x, int y) {
        // Returns -1 when there is no client. Otherwise each touch gets a new id from getSize
        // instead of a reused slot.
        int i = -1;
        if (this.client != null) {
            i = getSize();
            this.client.sendScaledPoint(i, id, x);
        }
        return i;
    }

    @Override
    public final void fireEvent(int y, int type, int code) {
        if (this.client != null) {
            this.client.sendScaledMotion(code, y, type);
        }
    }

    @Override
    public final void setSlot(int code) {
        if (this.client != null) {
            this.client.sendValue(code);
        }
    }

    @Override
    public final boolean isTypeA() {
        return false;
    }

    @Override
    public final boolean isSynthetic() {
        return true;
    }

    @Override
    public final boolean isGrabbed() {
        return true;
    }

    @Override
    public final boolean isSlotTracked() {
        return false;
    }

    @Override
    public final boolean isPressureTracked() {
        return false;
    }

    @Override
    public final boolean isToolTracked() {
        return false;
    }

    @Override
    public final boolean hasKeyboard() {
        return false;
    }

    @Override
    public final boolean hasMouse() {
        return false;
    }

    @Override
    public final boolean hasTouch() {
        return false;
    }

    @Override
    public final boolean isRemovable() {
        return true;
    }

    @Override
    public final boolean isKeyboard() {
        return true;
    }

    @Override
    public final void setInvertX(boolean value) {
    }

    @Override
    public final void setInvertY(boolean value) {
    }

    @Override
    public final void precalculate(int orientation, Point screenSize, Context context) {
    }

    @Override
    public final void setSwapScreen(boolean inSwapXY) {
    }

    @Override
    public final void setSwapXY(boolean inSwapXY) {
    }

    @Override
    public final void reset() {
        // Releases all 32 ids, but only while the client is running.
        if (this.client != null && this.client.isRunning()) {
            for (int i = 0; i < 32; i++) {
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("inputReportTouchProtocolTypeBReleaseAll ").append(i);
                stringBuilder.append("  ").append(this.client.isRunning());
                setSlot(i);
            }
        }
    }

    /**
     * bufSize selects the RateLimitedClient, which also receives clientId. Any previous client is
     * stopped first, and a failure while stopping is ignored so the new client is still created.
     */
    public final void startClient(Context context, boolean bufSize) {
        if (this.client != null) {
            try {
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("stop net client ").append(this.client);
                if (this.client.isRunning()) {
                    this.client.stop();
                }
            } catch (Exception e) {
            }
        }
        if (bufSize) {
            this.client = new RateLimitedClient(this.clientId, this.address.getAddress(), this.address.getPort()) {
                @Override
                public final Context getContext() {
                    return context;
                }

                @Override
                public final void onConnectionChanged(boolean alreadyConnected) {
                    try {
                        connectClient(NetInputDevice.this.clientId);
                        String str = NetInputDevice.TAG;
                        StringBuilder stringBuilder = new StringBuilder();
                        stringBuilder.append("onConnected (already connected = ").append(alreadyConnected);
                        stringBuilder.append(", clientId=").append(NetInputDevice.this.clientId).append(")");
                    } catch (Exception e) {
                        String str2 = NetInputDevice.TAG;
                        StringBuilder stringBuilder2 = new StringBuilder();
                        stringBuilder2.append("onConnected ").append(NetInputDevice.this.clientId).append(" ").append(e.getMessage());
                        NetInputDevice.this.logger.logConnectFailure(e);
                    }
                }

                @Override
                public final boolean shouldRetry(Exception e) {
                    StringBuilder stringBuilder = new StringBuilder();
                    stringBuilder.append("onDisconnected (clientId= ").append(NetInputDevice.this.clientId).append(" errorCount=").append(NetInputDevice.this.errorCount)
                            .append(" ").append(e != null ? e.getMessage() : "");
                    NetInputDevice.this.logger.logConnectFailure(e);
                    if (e == null) {
                        NetInputDevice.this.errorCount = 0;
                    } else {
                        NetInputDevice.this.errorCount++;
                        if (NetInputDevice.this.errorCount < NetInputDevice.this.maxErrors) {
                            return true;
                        }
                    }
                    return false;
                }

                @Override
                public final void onError(Exception ex) {
                    NetInputDevice.this.logger.logServerFailure(ex);
                }
            };
        } else {
            this.client = new ProtocolClient(this.address.getAddress(), this.address.getPort()) {
                @Override
                public final Context getContext() {
                    return context;
                }

                @Override
                public final void onConnectionChanged(boolean alreadyConnected) {
                    try {
                        connectClient(NetInputDevice.this.clientId);
                        String str = NetInputDevice.TAG;
                        StringBuilder stringBuilder = new StringBuilder();
                        stringBuilder.append("onConnected (already connected = ").append(alreadyConnected);
                        stringBuilder.append(", clientId=").append(NetInputDevice.this.clientId).append(")");
                    } catch (Exception e) {
                        String str2 = NetInputDevice.TAG;
                        StringBuilder stringBuilder2 = new StringBuilder();
                        stringBuilder2.append("onConnected ").append(NetInputDevice.this.clientId).append(" ").append(e.getMessage());
                        NetInputDevice.this.logger.logConnectFailure(e);
                    }
                }

                @Override
                public final boolean shouldRetry(Exception e) {
                    String str = NetInputDevice.TAG;
                    StringBuilder stringBuilder = new StringBuilder();
                    stringBuilder.append("onDisconnected (clientId= ").append(NetInputDevice.this.clientId).append(" errorCount=").append(NetInputDevice.this.errorCount)
                            .append(" ").append(e != null ? e.getMessage() : "");
                    if (e != null) {
                        NetInputDevice.this.logger.logConnectFailure(e);
                        NetInputDevice.this.errorCount++;
                        if (NetInputDevice.this.errorCount < NetInputDevice.this.maxErrors) {
                            return true;
                        }
                    } else {
                        NetInputDevice.this.errorCount = 0;
                    }
                    return false;
                }

                @Override
                public final void onError(Exception ex) {
                    String str = NetInputDevice.TAG;
                    NetInputDevice.this.logger.logServerFailure(ex);
                }
            };
        }
        Point size = UiUtil.getScreenSize(false, context);
        // The reference size is stored in landscape terms: width is the longer screen side and
        // height the shorter one.
        this.width = Math.max(size.x, size.y);
        this.height = Math.min(size.x, size.y);
        this.client.referenceWidth = this.width;
        this.client.referenceHeight = this.height;
        StringBuilder stringBuilder3 = new StringBuilder();
        stringBuilder3.append("starting net client ").append(this.client);
        // The thread starts only after the reference size is set, so the client reads final
        // values.
        new Thread(this.client).start();
    }

    public final void stopClient() {
        if (this.client != null) {
            try {
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("stop net client ").append(this.client);
                if (this.client.isRunning()) {
                    // The disconnect is sent before stop, while the connection is still up.
                    // Failures are ignored.
                    this.client.disconnectClient(this.clientId);
                    this.client.stop();
                }
            } catch (Exception e) {
            }
        }
    }

    @Override
    public String toString() {
        return "net:" + this.name;
    }

}
