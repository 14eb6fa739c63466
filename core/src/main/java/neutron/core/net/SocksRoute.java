/*
 * Routes the game's outbound server connections through a SOCKS5 proxy (RFC 1928, with the
 * username and password method of RFC 1929). configure sets the proxy, or clears it with a null or
 * empty host. connecting, called as a connection starts, records that connection's target while a
 * proxy is set; initialize, called once the connection's channel is set up, puts a handler first
 * in the channel's pipeline. That handler connects to the proxy instead of the target, asks the
 * proxy for the target, holds back the game's writes until the proxy has agreed, then passes them
 * on and leaves the pipeline. Netty is the game's, so the handler is a java.lang.reflect.Proxy over
 * Netty's handler interfaces and every Netty call goes through reflection.
 */
package neutron.core.net;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.ConnectException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.channels.ClosedChannelException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/** Instance-scoped SOCKS5 routing of the connections fed to it. */
public final class SocksRoute {
    private volatile Settings settings;
    /** Connections started while a proxy was set, until their channel is initialised. */
    private final Map<Object, Route> pending = Collections.synchronizedMap(new WeakHashMap<Object, Route>());

    /** Sets the proxy used by connections started from now on; a null or empty host clears it. */
    public void configure(final String host, final int port, final String username, final String password) {
        settings = host == null || host.isEmpty() ? null : new Settings(host, port, username, password);
    }

    /** Records the target of a connection that is about to connect, while a proxy is set. */
    public void connecting(final Object connection, final InetAddress target) {
        final Settings proxy = settings;
        if (proxy == null) return;
        // The proxy's name is resolved here, on the thread opening the connection, rather than on
        // the channel's event loop.
        pending.put(connection, new Route(new InetSocketAddress(proxy.host, proxy.port), target,
                proxy.username, proxy.password));
    }

    /** Puts the SOCKS5 handler first in channel's pipeline when connection was recorded. */
    public void initialize(final Object connection, final Object channel) {
        final Route route = pending.remove(connection);
        if (route == null) return;
        try {
            final Netty netty = new Netty(channel.getClass().getClassLoader());
            final Handshake handshake = new Handshake(netty, route);
            handshake.self = Proxy.newProxyInstance(netty.inbound.getClassLoader(),
                    new Class<?>[] {netty.inbound, netty.outbound}, handshake);
            netty.addFirst.invoke(netty.pipeline.invoke(channel), "neutron_socks", handshake.self);
        } catch (InvocationTargetException failure) {
            throw new IllegalStateException("SOCKS5 handler not added", failure.getCause());
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException("SOCKS5 handler not added", failure);
        }
    }

    private static final class Settings {
        final String host;
        final int port;
        final String username;
        final String password;

        Settings(final String host, final int port, final String username, final String password) {
            this.host = host;
            this.port = port;
            this.username = username;
            this.password = password;
        }
    }

    /** One connection's proxy, target and credentials, fixed when it started. */
    private static final class Route {
        final InetSocketAddress proxy;
        final InetAddress target;
        final String username;
        final String password;

        Route(final InetSocketAddress proxy, final InetAddress target, final String username,
              final String password) {
            this.proxy = proxy;
            this.target = target;
            this.username = username;
            this.password = password;
        }
    }

    /** The Netty members the handler calls, looked up in the channel's class loader. */
    private static final class Netty {
        final Class<?> inbound, outbound, context;
        final Method pipeline, addFirst, remove, ctxPipeline, alloc, buffer, writeBytes, readableBytes,
                readBytes, release, connect, write, writeAndFlush, flush, fireChannelRead,
                fireExceptionCaught, close, tryFailure;

        Netty(final ClassLoader loader) throws ReflectiveOperationException {
            inbound = type(loader, "channel.ChannelInboundHandler");
            outbound = type(loader, "channel.ChannelOutboundHandler");
            context = type(loader, "channel.ChannelHandlerContext");
            final Class<?> channel = type(loader, "channel.Channel");
            final Class<?> pipelineType = type(loader, "channel.ChannelPipeline");
            final Class<?> handler = type(loader, "channel.ChannelHandler");
            final Class<?> promise = type(loader, "channel.ChannelPromise");
            final Class<?> allocator = type(loader, "buffer.ByteBufAllocator");
            final Class<?> bytes = type(loader, "buffer.ByteBuf");
            pipeline = channel.getMethod("pipeline");
            addFirst = pipelineType.getMethod("addFirst", String.class, handler);
            remove = pipelineType.getMethod("remove", handler);
            ctxPipeline = context.getMethod("pipeline");
            alloc = context.getMethod("alloc");
            buffer = allocator.getMethod("buffer", int.class);
            writeBytes = bytes.getMethod("writeBytes", byte[].class);
            readableBytes = bytes.getMethod("readableBytes");
            readBytes = bytes.getMethod("readBytes", byte[].class);
            release = type(loader, "util.ReferenceCountUtil").getMethod("release", Object.class);
            connect = context.getMethod("connect", SocketAddress.class, SocketAddress.class, promise);
            write = context.getMethod("write", Object.class, promise);
            writeAndFlush = context.getMethod("writeAndFlush", Object.class);
            flush = context.getMethod("flush");
            fireChannelRead = context.getMethod("fireChannelRead", Object.class);
            fireExceptionCaught = context.getMethod("fireExceptionCaught", Throwable.class);
            close = context.getMethod("close");
            tryFailure = promise.getMethod("tryFailure", Throwable.class);
        }

        private static Class<?> type(final ClassLoader loader, final String name) throws ClassNotFoundException {
            return Class.forName("io.netty." + name, false, loader);
        }

        Object wrap(final Object context, final byte[] data) throws ReflectiveOperationException {
            final Object buf = buffer.invoke(alloc.invoke(context), data.length);
            writeBytes.invoke(buf, (Object) data);
            return buf;
        }
    }

    /**
     * The handler behind the proxy object. Netty calls it on the channel's event loop only, so its
     * state needs no lock. Until done it answers connect, channelActive, channelRead, write and
     * flush itself; every other call, and every call once done, is passed to the next handler.
     */
    private static final class Handshake implements InvocationHandler {
        private static final int GREETING = 0, AUTH = 1, CONNECT = 2;
        private final Netty netty;
        private final Route route;
        Object self;
        private int state = GREETING;
        private boolean done;
        private int port;
        /** Proxy bytes received and not yet consumed. */
        private byte[] received = new byte[0];
        /** Writes held back until the proxy agrees: message, promise, message, promise... */
        private final List<Object> writes = new ArrayList<Object>();

        Handshake(final Netty netty, final Route route) {
            this.netty = netty;
            this.route = route;
        }

        @Override
        public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable {
            final String name = method.getName();
            if (method.getDeclaringClass() == Object.class) {
                if (name.equals("equals")) return proxy == args[0];
                if (name.equals("hashCode")) return System.identityHashCode(proxy);
                return "SocksRoute handler";
            }
            if (name.equals("handlerAdded") || name.equals("handlerRemoved")) return null;
            try {
                if (!done && handled(name, args)) return null;
                if (!done && name.equals("channelInactive")) failWrites(new ClosedChannelException());
                forward(method, args);
                return null;
            } catch (InvocationTargetException failure) {
                throw failure.getCause();
            }
        }

        private boolean handled(final String name, final Object[] args) throws ReflectiveOperationException {
            final Object context = args[0];
            if (name.equals("connect")) {
                // The channel connects to the proxy; the target's port is kept for the request.
                port = ((InetSocketAddress) args[1]).getPort();
                netty.connect.invoke(context, route.proxy, args[2], args[3]);
            } else if (name.equals("channelActive")) {
                final boolean login = route.username != null && !route.username.isEmpty();
                netty.writeAndFlush.invoke(context, netty.wrap(context,
                        login ? new byte[] {5, 2, 0, 2} : new byte[] {5, 1, 0}));
                return false;
            } else if (name.equals("channelRead")) {
                final int length = (Integer) netty.readableBytes.invoke(args[1]);
                final byte[] data = new byte[length];
                netty.readBytes.invoke(args[1], (Object) data);
                netty.release.invoke(null, args[1]);
                final byte[] joined = Arrays.copyOf(received, received.length + length);
                System.arraycopy(data, 0, joined, received.length, length);
                received = joined;
                try {
                    advance(context);
                } catch (ConnectException refused) {
                    done = true;
                    failWrites(refused);
                    netty.fireExceptionCaught.invoke(context, refused);
                    netty.close.invoke(context);
                }
            } else if (name.equals("write")) {
                writes.add(args[1]);
                writes.add(args[2]);
            } else if (!name.equals("flush") && !name.equals("channelReadComplete")) {
                return false;
            }
            return true;
        }

        /** Consumes every complete proxy answer in received and sends what follows it. */
        private void advance(final Object context) throws ReflectiveOperationException, ConnectException {
            while (true) {
                if (state == GREETING || state == AUTH) {
                    if (received.length < 2) return;
                    final int answer = received[1];
                    consume(2);
                    if (state == AUTH && answer != 0) throw new ConnectException("SOCKS5 proxy rejected the login");
                    if (state == GREETING && answer == 2 && route.username != null && !route.username.isEmpty()) {
                        login(context);
                        state = AUTH;
                        continue;
                    }
                    if (state == GREETING && answer != 0)
                        throw new ConnectException("SOCKS5 proxy accepts none of the offered methods");
                    request(context);
                    state = CONNECT;
                    continue;
                }
                if (received.length < 5) return;
                final int type = received[3];
                final int size = type == 1 ? 10 : type == 4 ? 22 : type == 3 ? 7 + (received[4] & 0xFF) : -1;
                if (received[1] != 0) throw new ConnectException("SOCKS5 proxy refused the connection: " + received[1]);
                if (size < 0) throw new ConnectException("SOCKS5 proxy sent address type " + type);
                if (received.length < size) return;
                consume(size);
                succeed(context);
                return;
            }
        }

        private void login(final Object context) throws ReflectiveOperationException {
            final byte[] user = route.username.getBytes(StandardCharsets.UTF_8);
            final byte[] pass = (route.password == null ? "" : route.password).getBytes(StandardCharsets.UTF_8);
            final ByteArrayOutputStream message = new ByteArrayOutputStream();
            message.write(1);
            message.write(user.length);
            message.write(user, 0, user.length);
            message.write(pass.length);
            message.write(pass, 0, pass.length);
            netty.writeAndFlush.invoke(context, netty.wrap(context, message.toByteArray()));
        }

        private void request(final Object context) throws ReflectiveOperationException {
            final byte[] address = route.target.getAddress();
            final ByteArrayOutputStream message = new ByteArrayOutputStream();
            message.write(5);
            message.write(1);
            message.write(0);
            message.write(route.target instanceof Inet6Address ? 4 : 1);
            message.write(address, 0, address.length);
            message.write(port >> 8);
            message.write(port);
            netty.writeAndFlush.invoke(context, netty.wrap(context, message.toByteArray()));
        }

        /** Sends the held-back writes, hands on bytes that came after the answer and leaves. */
        private void succeed(final Object context) throws ReflectiveOperationException {
            done = true;
            for (int i = 0; i < writes.size(); i += 2) netty.write.invoke(context, writes.get(i), writes.get(i + 1));
            writes.clear();
            netty.flush.invoke(context);
            if (received.length > 0) netty.fireChannelRead.invoke(context, netty.wrap(context, received));
            received = new byte[0];
            netty.remove.invoke(netty.ctxPipeline.invoke(context), self);
        }

        private void failWrites(final Throwable cause) throws ReflectiveOperationException {
            for (int i = 0; i < writes.size(); i += 2) {
                netty.release.invoke(null, writes.get(i));
                netty.tryFailure.invoke(writes.get(i + 1), cause);
            }
            writes.clear();
        }

        private void consume(final int count) {
            received = Arrays.copyOfRange(received, count, received.length);
        }

        /** Inbound calls go on as the context's fire method, outbound ones as its own. */
        private void forward(final Method method, final Object[] args) throws ReflectiveOperationException {
            final String name = method.getName();
            final Class<?>[] types = method.getParameterTypes();
            final boolean inbound = method.getDeclaringClass() == netty.inbound || name.equals("exceptionCaught");
            final String target = inbound ? "fire" + Character.toUpperCase(name.charAt(0)) + name.substring(1) : name;
            netty.context.getMethod(target, Arrays.copyOfRange(types, 1, types.length))
                    .invoke(args[0], Arrays.copyOfRange(args, 1, args.length));
        }
    }
}
