package com.torrolix.and.keymapper.domain.engine.net;

import android.graphics.Point;

import com.torrolix.and.keymapper.OverlayController;
import com.torrolix.and.keymapper.domain.engine.action.Control;
import com.torrolix.and.keymapper.domain.input.DeviceType;
import com.torrolix.and.keymapper.domain.input.InputSource;
import com.torrolix.and.keymapper.domain.input.InputSource2;
import com.torrolix.and.keymapper.domain.input.KeyMapperComponent;
import com.torrolix.and.keymapper.domain.input.KernelInputDevice;
import com.torrolix.and.keymapper.domain.input.NullDevice;
import com.torrolix.and.keymapper.domain.input.SettableDevice;
import com.torrolix.and.keymapper.ui.dialog.Toasts;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The Class NetServer.
 */
public class NetServer extends TcpServer
{

    /**
     * The Constant TAG.
     */
    private static final String TAG10 = NetServer.class.getSimpleName();
    /**
     * Default device for key events without a matching device char
     */
    public InputSource2 defaultDevice;
    /**
     * Virtual device used for touch screen events
     */
    public SettableDevice virtualDevice;

    public KernelInputDevice mouseDevice;

    public KernelInputDevice secondaryDevice;
    public KernelInputDevice joystickDevice;
    public KernelInputDevice device1;
    public KernelInputDevice device2;
    public KernelInputDevice device3;

    public Session session = new Session();
    /**
     * Holds the primary and secondary points sent by the client
     */
    public VirtualScreen screen = new VirtualScreen((byte) 0);
    /**
     * The manager.
     */
    private NetManager manager;

    /**
     * Instantiates a new net server.
     *
     * @param manager the manager
     */
    protected NetServer(NetManager manager)
    {
        this.manager = manager;
    }

    /**
     * On accepted.
     *
     * @param connection the connection
     */
    @Override
    protected final void onAccepted(SelectionKey connection)
    {
        new StringBuilder("connected ").append(connection.toString());
    }

    /**
     * On disconnected.
     *
     * @param connection the connection
     */
    @Override
    protected final void onDisconnected(SelectionKey connection)
    {
        new StringBuilder("disconnected ").append(connection.toString());
    }

    /**
     * Returns the session that processes the client messages.
     *
     * @return the session
     */
    public final Control getSession()
    {
        return session;
    }

    /**
     * Queues the message for the session. A message of type 0 is answered
     * with the message type and this device's screen size.
     *
     * @param content    the content
     * @param connection the connection
     */
    @Override
    protected final void onMessage(ByteBuffer content, SelectionKey connection)
    {
        int messageType = content.get();

        if (messageType == 0)
        {
            ByteBuffer message = ByteBuffer.allocate(9);
            message.put(NetManager.messageType);
            // Reply with this device's screen size
            message.putInt(screenWidth);
            message.putInt(screenHeight);
            send(connection, message.array());
        }
        ByteBuffer contentCopy = ByteBuffer.wrap(content.array());
        session.messageQueue.add(contentCopy);
    }

    /**
     * On started.
     */
    @Override
    protected final void onStarted()
    {
        if (manager.listener != null)
        {
            manager.listener.onStart();
        }
    }

    /**
     * On stopped.
     */
    @Override
    protected final void onStopped()
    {
        if (manager.listener != null)
        {
            manager.listener.onStop();
        }
    }

    int screenWidth;
    int screenHeight;

    @Override
    public final void onIoError(IOException e)
    {
        new StringBuilder("onMessageFailed - release touches ").append(e.getMessage());
        session.releasePendingTouches();
    }

    /**
     * Queues the client messages and dispatches them to the mapped devices.
     */
    public final class Session implements Control
    {
        Map<Integer, Integer> pendingIds = new HashMap<>();
        Queue<ByteBuffer>     messageQueue;

        MessageHandler[] handlers = new MessageHandler[12];

        public Session()
        {
            messageQueue = new ConcurrentLinkedQueue<>();

            /**
             * Client connected
             */
            handlers[0] = new MessageHandler()
            {
                @Override
                public final boolean handle(ByteBuffer content)
                {
                    int data = content.getInt();
                    String tag = TAG10;
                    Toasts.showToastMessage("TKM Client connected " + data);
                    releasePendingTouches();
                    return false;
                }
            };

            /**
             * Client disconnected
             */
            handlers[1] = new MessageHandler()
            {
                @Override
                public final boolean handle(ByteBuffer content)
                {
                    int data = content.getInt();
                    String tag = TAG10;
                    Toasts.showToastMessage("TKM Client disconnect  " + data);
                    releasePendingTouches();
                    return true;
                }
            };

            /**
             * Ignored message
             */
            handlers[2] = new MessageHandler()
            {
                @Override
                public final boolean handle(ByteBuffer content)
                {
                    return false;
                }
            };

            /**
             * Key event, routed to a device by its char
             */
            handlers[3] = new MessageHandler()
            {
                @Override
                public final boolean handle(ByteBuffer content)
                {
                    int code = content.getInt();
                    int action = content.getInt();
                    char keyChar0 = content.getChar();

                    InputSource2 inputDevice = null;

                    switch (keyChar0)
                    {
                        case '1':
                            inputDevice = device1;
                            break;

                        case '2':
                            inputDevice = device2;
                            break;

                        case '3':
                            inputDevice = device3;
                            break;
                        case 'J':
                            inputDevice = joystickDevice;
                            break;
                        case 'M':
                            inputDevice = mouseDevice;
                            break;
                        default:
                            inputDevice = defaultDevice;
                            break;

                    }

                    if (inputDevice != null)
                    {

                        if (inputDevice.getButtonMap(code).isTouched())
                        {
                            // Key is pressed
                            if (action <= 0)
                            {
                                inputDevice.fireKeyChar(code, 0, keyChar0);
                            }
                        }
                        else if (action > 0)
                        {
                            inputDevice.fireKeyChar(code, 1, keyChar0);
                        }
                    }

                    return false;
                }
            };

            /**
             * Mouse axis state
             */
            handlers[4] = new MessageHandler()
            {
                @Override
                public final boolean handle(ByteBuffer content)
                {
                    int code = content.getInt();
                    int action = content.getInt();

                    if (mouseDevice != null)
                    {
                        mouseDevice.setAxisState(code, action);
                    }

                    return false;
                }
            };
            /**
             * Motion or key event, routed to a device by its char
             */
            handlers[5] = new MessageHandler()
            {
                @Override
                public final boolean handle(ByteBuffer content)
                {
                    int action = content.getInt();

                    int button = content.getInt();
                    int value = content.getInt();
                    int isTouch = content.getInt();
                    char keyChar0 = content.getChar();

                    KernelInputDevice inputDevice = null;

                    switch (keyChar0)
                    {
                        case '1':
                            inputDevice = device1;
                            break;

                        case '2':
                            inputDevice = device2;
                            break;

                        case '3':
                            inputDevice = device3;
                            break;

                        case 'J':
                            inputDevice = joystickDevice;
                            break;

                        default:
                            inputDevice = joystickDevice;
                            break;
                    }

                    if (inputDevice != null)
                    {
                        // A negative third value means a key event
                        if (value >= 0)
                        {
                            inputDevice.fireMotion(action, button, value, isTouch, keyChar0);
                        }
                        else
                        {
                            inputDevice.fireKey(action, button, keyChar0);
                        }
                    }

                    return false;
                }
            };

            /**
             * Touch start
             */
            handlers[6] = new MessageHandler()
            {
                @Override
                public final boolean handle(ByteBuffer content)
                {
                    int code = content.getInt();
                    int x = content.getInt();
                    int y = content.getInt();

                    if (virtualDevice != null)
                    {
                        if (virtualDevice.isSynthetic())
                        {
                            int slot = virtualDevice.getKeyState(x, y, code);
                            pendingIds.put(code, slot);
                        }
                        else
                        {
                            int slot = virtualDevice.readAxis(x, y, -1);
                            pendingIds.put(code, slot);
                        }
                    }

                    return true;
                }
            };

            /**
             * Touch move
             */
            handlers[7] = new MessageHandler()
            {
                @Override
                public final boolean handle(ByteBuffer content)
                {
                    int id = content.getInt();
                    int x = content.getInt();
                    int y = content.getInt();
                    if (virtualDevice != null)
                    {
                        Integer pointId = pendingIds.get(id);
                        if (pointId != null)
                        {
                            if (virtualDevice.isSynthetic())
                            {
                                virtualDevice.fireEvent(x, y, pointId);
                            }
                            else
                            {
                                virtualDevice.readAxis(x, y, pointId);
                            }
                        }
                        else
                        {
                            releasePendingTouches();
                            String tag = TAG10;
                        }
                    }
                    return true;
                }
            };

            /**
             * Touch end
             */
            handlers[8] = new MessageHandler()
            {
                @Override
                public final boolean handle(ByteBuffer content)
                {
                    int id = content.getInt();
                    if (virtualDevice != null)
                    {
                        Integer removedId = pendingIds.remove(id);
                        if (removedId != null)
                        {
                            if (virtualDevice.isSynthetic())
                            {
                                virtualDevice.setSlot(removedId);
                            }
                            else
                            {
                                virtualDevice.setMode(removedId);
                            }
                        }
                        else
                        {
                            String tag = TAG10;
                            releasePendingTouches();
                        }
                    }

                    return false;
                }
            };

            /**
             * Primary point sent by the client
             */
            handlers[9] = new MessageHandler()
            {
                @Override
                public final boolean handle(ByteBuffer content)
                {
                    int data = content.getInt();
                    screen.size.x = data;
                    data = content.getInt();
                    screen.size.y = data;
                    // Update the overlay's primary point
                    if (OverlayController.getInstance() != null)
                    {
                        OverlayController.getInstance().setPrimaryPoint(screen.getLastTouch());
                    }
                    return false;
                }
            };

            /*
             * Secondary point sent by the client
             */
            handlers[11] = new MessageHandler()
            {
                @Override
                public final boolean handle(ByteBuffer content)
                {
                    int data = content.getInt();
                    screen.position.x = data;
                    data = content.getInt();
                    screen.position.y = data;
                    // Update the overlay's secondary point
                    if (OverlayController.getInstance() != null)
                    {
                        OverlayController.getInstance().setSecondaryPoint(screen.getLastPosition());
                    }
                    return false;
                }
            };

            /**
             * Axis event for the secondary or the mouse device
             */
            handlers[10] = new MessageHandler()
            {
                @Override
                public final boolean handle(ByteBuffer content)
                {
                    int action = content.getInt();
                    int button = content.getInt();
                    int value = content.getInt();
                    int isTouch = content.getInt();
                    char keyChar0 = content.getChar();
                    InputSource2 inputDevice = null;

                    switch (keyChar0)
                    {
                        case 'S':
                            inputDevice = secondaryDevice;
                            break;

                        default:
                            inputDevice = mouseDevice;
                            break;
                    }

                    if (inputDevice != null)
                    {
                        inputDevice.fireAxis(action, button, value, isTouch, keyChar0);
                    }

                    return false;
                }
            };
        }

        /**
         * Gets the owner.
         *
         * @return the owner
         */
        @Override
        public final InputSource2 getOwner()
        {
            return virtualDevice;
        }

        @Override
        public final InputSource getInput()
        {
            return null;
        }

        /**
         * Checks if is sticky.
         *
         * @return true, if touches are pending
         */
        @Override
        public final boolean isSticky()
        {
            return !pendingIds.isEmpty();
        }

        @Override
        public final boolean isReleased()
        {
            return !messageQueue.isEmpty();
        }

        /**
         * Processes up to 20 queued messages.
         *
         * @return true, if any handler asked for it
         */
        @Override
        public final boolean update()
        {
            ByteBuffer content = null;
            try
            {
                content = messageQueue.poll();
            }
            catch (Exception e)
            {
                String tag = TAG10;
                content = null;
            }
            boolean result = false;
            int handlersPerTime = 20;
            int processedEvents = 0;
            while ((content != null) && (processedEvents < handlersPerTime))
            {
                int messageType = content.get();
                // A registered handler is always run; its result is or-ed into the total
                if ((messageType >= 0) && (messageType < handlers.length) && (handlers[messageType] != null))
                {
                    result = (handlers[messageType].handle(content)) || (result);
                }

                try
                {
                    content = messageQueue.poll();
                }
                catch (Exception e)
                {
                    String tag = TAG10;
                    content = null;
                }
                processedEvents++;
            }

            return result;
        }

        /**
         * On enter.
         */
        @Override
        public final void onEnter()
        {
        }

        /**
         * Release.
         */
        @Override
        public final void release()
        {
            releasePendingTouches();
            messageQueue.clear();
        }

        final void releasePendingTouches()
        {
            if ((virtualDevice != null) && (virtualDevice.isSynthetic()))
            {
                try
                {
                    for (Integer touchId : pendingIds.values())
                    {
                        virtualDevice.setSlot(touchId);
                    }
                }
                catch (Exception e)
                {
                    String tag = TAG10;
                    new StringBuilder("Concurrent modification? ").append(e.getMessage());
                }
            }
            pendingIds.clear();
        }

        /**
         * Sets the input.
         *
         * @param input the new input
         */
        @Override
        public final void setInput(InputSource input)
        {
        }

        @Override
        public final void getState()
        {
        }

        /**
         * Gets the description.
         *
         * @return the description
         */
        @Override
        public final String describe(KeyMapperComponent deviceRegistry)
        {
            return "NET";
        }

        @Override
        public final boolean isActive()
        {
            return true;
        }
    }

    /**
     * The Class VirtualScreen.
     */
    public final class VirtualScreen extends NullDevice
    {
        /**
         * Primary point sent by the client
         */
        Point size = new Point();

        Point position = new Point();

        private VirtualScreen()
        {
        }

        VirtualScreen(byte unused)
        {
            this();
        }

        @Override
        public final String getName()
        {
            return "VIRTUAL_NET_SERVER";
        }

        @Override
        public final void setValues(int x, int y)
        {
            size.set(x, y);
        }

        @Override
        public final void setButton(int x, int y)
        {
            position.set(x, y);
        }

        /**
         * Last touch point.
         *
         * @return the point
         */
        @Override
        final public Point getLastTouch()
        {
            return size;
        }

        @Override
        public final Point getLastPosition()
        {
            return position;
        }

        @Override
        public final DeviceType getType()
        {
            return DeviceType.NET_SERVER;
        }

        @Override
        public final String getDescription()
        {
            return DeviceType.NET_SERVER + "_0.";
        }

        @Override
        public final void setValue(int value)
        {
        }

        @Override
        public final int getSlot()
        {
            return 0;
        }

        @Override
        public final String getDeviceName()
        {
            return getId();
        }
    }

}
