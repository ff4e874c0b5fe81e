/*
 * Wraps each sender of ProtocolClient in a count check. Below the limit, the packet is sent and
 * counted; above it, nothing is sent and notifyLimitExceeded may disconnect this client and show a
 * dialog. The counter is static, so all instances share one count. Because it is private and
 * nothing here lowers it, every send after the limit is refused.
 */
package com.torrolix.and.keymapper.domain.engine.net;

import com.torrolix.and.keymapper.ui.dialog.SupportDialog;

import java.net.InetAddress;

public abstract class RateLimitedClient extends ProtocolClient {

    private static int sentCount = 0;
    private static int messageLimit = 2500;
    private long lastNotifyTime;
    private int notifyIntervalMs = 60000;
    private int clientId;
    
    public RateLimitedClient(int clientId, InetAddress address, int port) {
        super(address, port);
        this.clientId = clientId;
        
    }

    public final void sendCharInput(int type, int isKeyDown, char character) {
        // The test is strictly greater-than, so sends continue while the count equals 2500. Char
        // input adds 5 per packet, so it uses up the allowance five times faster than the other
        // sends. Packets are counted even when the parent swallowed a send failure.
        if (sentCount > messageLimit) {
            notifyLimitExceeded();
        } else {
            super.sendCharInput(type, isKeyDown, character);
            sentCount += 5;
        }
    }

    private void notifyLimitExceeded() {
        // lastNotifyTime starts at 0, so the first refusal notifies at once. Each notification
        // widens the gap by 10 s, giving 60 s, then 70 s, then 80 s between disconnects and
        // dialogs.
        if (System.currentTimeMillis() - lastNotifyTime > notifyIntervalMs) {
            lastNotifyTime = System.currentTimeMillis();
            notifyIntervalMs += 10000;
            disconnectClient(clientId);
            SupportDialog.show("product_tincorekeymapper_nolimit_net", null, getContext());
        }
    }

    public final void sendPair(int id, int keycode) {
        if (sentCount > messageLimit) {
            notifyLimitExceeded();
        } else {
            super.sendPair(id, keycode);
            sentCount++;
        }
    }

    public final void sendRectChar(int gridX, int gridY, int gridW, int gridH, char keycode) {
        if (sentCount > messageLimit) {
            notifyLimitExceeded();
        } else {
            super.sendRectChar(gridX, gridY, gridW, gridH, keycode);
            sentCount++;
        }
    }

    public final void sendScaledPoint(int id, int x, int y) {
        if (sentCount > messageLimit) {
            notifyLimitExceeded();
        } else {
            super.sendScaledPoint(id, x, y);
            sentCount++;
        }
    }

    public final void sendScaledMotion(int id, int x, int y) {
        if (sentCount > messageLimit) {
            notifyLimitExceeded();
        } else {
            super.sendScaledMotion(id, x, y);
            sentCount++;
        }
    }

    public final void sendValue(int value) {

        if (sentCount > messageLimit) {
            notifyLimitExceeded();
        } else {
            super.sendValue(value);
            sentCount++;
        }
    }
}
