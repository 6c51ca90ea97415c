/*
 * Stand-in for the talk (IM/push) servers the app reaches at access.talk.example,
 * test.talk.example and api.app.example, run on loopback with its state in memory.
 * HTTP (reached through the JVM's proxy setting, see useAsHttpProxy; routed by path):
 * /im/tokengen issues a push token per device and pusher id, /router/dns answers the socket
 * address, /memeda2-api/token/addTokens records a user's push token. Socket (ClientConnection):
 * login with an issued token, auth against the ticket given to registerUser, heart beats, chat
 * messages stored per chat (ChatStore), answered with SR and passed on to the recipient (or kept
 * until its next auth, then sent as TYPE_UNREAD_MSG), history and latest requests, read and
 * delete reports; XML pushes on request of the host or a test.
 */
package talkserver;

import client.net.chat.Chat;
import client.net.chat.Chat.BusinessPacket;
import client.net.chat.Chat.ChatMsg;
import client.net.chat.Chat.SubType;

import com.google.protobuf.ByteString;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TalkServer {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String[] PROXY_PROPERTIES = {"http.proxyHost", "http.proxyPort", "http.nonProxyHosts"};

    private final Map<Integer, Set<String>> issuedTokens = new HashMap<Integer, Set<String>>();
    private final Map<String, String> addedTokens = new HashMap<String, String>();
    private final Map<Long, String> tickets = new HashMap<Long, String>();
    private final Map<Long, ClientConnection> online = new HashMap<Long, ClientConnection>();
    private final Set<ClientConnection> connections = new HashSet<ClientConnection>();
    private final Map<Long, Integer> heartBeats = new HashMap<Long, Integer>();
    private final ChatStore store = new ChatStore();
    private volatile boolean answerChatMessages = true;
    private volatile boolean closeOnFailedAuth = true;
    private volatile int addTokenError = 0;
    private final Map<String, Integer> httpRequests = new HashMap<String, Integer>();
    private HttpServer http;
    private ServerSocket serverSocket;
    private String[] savedProxy;

    public TalkServer() {
    }

    /** Opens the HTTP server and the socket on 127.0.0.1, each on a free port. */
    public synchronized void start() throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        serverSocket = new ServerSocket(0, 50, loopback);
        http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answerHttp(exchange);
            }
        });
        http.start();
        final ServerSocket listening = serverSocket;
        Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                accept(listening);
            }
        }, "TalkServer-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Closes both servers and every client socket; restores the proxy properties it replaced. */
    public void stop() {
        List<ClientConnection> open;
        synchronized (this) {
            if (http != null) {
                http.stop(0);
                http = null;
            }
            try {
                if (serverSocket != null) {
                    serverSocket.close();
                }
            } catch (IOException e) {
                // already closed
            }
            open = new ArrayList<ClientConnection>(connections);
            connections.clear();
            online.clear();
            if (savedProxy != null) {
                for (int i = 0; i < PROXY_PROPERTIES.length; i++) {
                    if (savedProxy[i] == null) {
                        System.clearProperty(PROXY_PROPERTIES[i]);
                    } else {
                        System.setProperty(PROXY_PROPERTIES[i], savedProxy[i]);
                    }
                }
                savedProxy = null;
            }
        }
        for (ClientConnection connection : open) {
            connection.close();
        }
    }

    public synchronized int httpPort() {
        return http.getAddress().getPort();
    }

    public synchronized int socketPort() {
        return serverSocket.getLocalPort();
    }

    /** Points the JVM's HTTP proxy at this server, so the app's fixed hosts reach it. */
    public synchronized void useAsHttpProxy() {
        if (savedProxy == null) {
            savedProxy = new String[PROXY_PROPERTIES.length];
            for (int i = 0; i < PROXY_PROPERTIES.length; i++) {
                savedProxy[i] = System.getProperty(PROXY_PROPERTIES[i]);
            }
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(httpPort()));
        System.clearProperty("http.nonProxyHosts");
    }

    /** Registers a user with the ticket (the secret) the game server gave it; auth checks it. */
    public synchronized void registerUser(long userId, String ticket) {
        tickets.put(userId, ticket);
    }

    /** True when the user has an authenticated connection. */
    public synchronized boolean isOnline(long userId) {
        return online.containsKey(userId);
    }

    /**
     * Sends the connected user an XML push (encoding "xml") holding json in push/msg.
     * Returns false when the user is not online or the write fails.
     */
    public boolean pushXml(long userId, String json) {
        return toOnline(userId, c -> c.sendText("xml", "<push><msg>" + escapeXml(json) + "</msg></push>"));
    }

    /**
     * A text message from another user: stored, sent to {@code to} now when it is online, else
     * kept for its next auth. Returns the stored message.
     */
    public Chat.Msg deliver(long from, long to, String text) {
        Chat.Msg msg = Chat.Msg.newBuilder()
                .setMsgType(Chat.MsgType.T_CHAT)
                .setContentType(Chat.ContentType.C_TEXT)
                .setFrom(from)
                .setTo(to)
                .setTime(System.currentTimeMillis())
                .setLocalid(System.nanoTime())
                .setText(ByteString.copyFromUtf8(text))
                .build();
        synchronized (this) {
            ChatStore.Stored stored = store.add(msg);
            passOn(stored);
            return stored.msg;
        }
    }

    /** False: chat messages are still stored and passed on, but the sender gets no SR. */
    public void setAnswerChatMessages(boolean answer) {
        answerChatMessages = answer;
    }

    /** The stored messages of the chat between a and b, oldest first. */
    public synchronized List<Chat.Msg> messages(long a, long b) {
        return store.messages(a, b);
    }

    /** False: a failed auth leaves the connection open and unanswered. */
    public void setCloseOnFailedAuth(boolean close) {
        closeOnFailedAuth = close;
    }

    boolean closeOnFailedAuth() {
        return closeOnFailedAuth;
    }

    /** Heart beats answered for the user. */
    public synchronized int heartBeats(long userId) {
        Integer count = heartBeats.get(userId);
        return count == null ? 0 : count;
    }

    /** HTTP requests answered for the path (e.g. "/router/dns"). */
    public synchronized int httpRequests(String path) {
        Integer count = httpRequests.get(path);
        return count == null ? 0 : count;
    }

    /** Non-zero: add-token answers this errorCode and records nothing. */
    public void setAddTokenError(int errorCode) {
        addTokenError = errorCode;
    }

    /** The push token add-token recorded for the user id, or null. */
    public synchronized String addedToken(String userId) {
        return addedTokens.get(userId);
    }


    private void accept(ServerSocket listening) {
        while (true) {
            Socket socket;
            try {
                socket = listening.accept();
            } catch (IOException e) {
                return;
            }
            try {
                ClientConnection connection = new ClientConnection(this, socket);
                synchronized (this) {
                    connections.add(connection);
                }
                Thread thread = new Thread(connection, "TalkServer-client-" + socket.getPort());
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                    // nothing more to do
                }
            }
        }
    }

    synchronized boolean isIssuedToken(int pusherId, String token) {
        Set<String> tokens = issuedTokens.get(pusherId);
        return tokens != null && tokens.contains(token);
    }

    synchronized String ticketOf(long userId) {
        return tickets.get(userId);
    }

    synchronized void heartBeat(long userId) {
        heartBeats.put(userId, heartBeats(userId) + 1);
    }

    synchronized void disconnected(ClientConnection connection) {
        connections.remove(connection);
        if (online.get(connection.userId()) == connection) {
            online.remove(connection.userId());
        }
    }

    /** The user is online on this connection; its undelivered messages go out as unread. */
    synchronized void authenticated(ClientConnection connection) throws IOException {
        online.put(connection.userId(), connection);
        List<ChatStore.Stored> unread = store.undelivered(connection.userId());
        if (!unread.isEmpty()) {
            Chat.UnreadMsg.Builder batch = Chat.UnreadMsg.newBuilder();
            for (ChatStore.Stored stored : unread) {
                batch.addMsg(stored.msg);
            }
            connection.sendBusiness(SubType.TYPE_UNREAD_MSG, ChatMsg.newBuilder().setUnreadMsg(batch).build());
            for (ChatStore.Stored stored : unread) {
                stored.delivered = true;
            }
        }
    }

    void business(ClientConnection connection, BusinessPacket packet) throws IOException {
        long user = connection.userId();
        ChatMsg body = packet.getMsg();
        switch (packet.getBheader().getSubType()) {
        case TYPE_MSG:
            chatMessage(connection, body.getMsg());
            break;
        case TYPE_REQ_HISTORY: {
            Chat.ReqHistory req = body.getReqHistory();
            List<Chat.Msg> found = query(user, req.getId(), req.getToid(), req.getLmaxMsgid(), req.getCount(), true);
            Chat.HistroyResult.Builder result = Chat.HistroyResult.newBuilder().addAllMsg(found);
            connection.sendBusiness(SubType.TYPE_HISTORY_RESULT, ChatMsg.newBuilder().setHistoryResult(result).build());
            break;
        }
        case TYPE_REQ_LATEST: {
            Chat.ReqLatest req = body.getReqLatest();
            List<Chat.Msg> found = query(user, req.getId(), req.getToid(), req.getLmaxMsgid(), req.getCount(), false);
            Chat.LatestResult.Builder result = Chat.LatestResult.newBuilder().addAllMsg(found);
            connection.sendBusiness(SubType.TYPE_LATEST_RESULT, ChatMsg.newBuilder().setLatestResult(result).build());
            break;
        }
        case TYPE_RR: {
            Chat.RR rr = body.getRr();
            synchronized (this) {
                store.markRead(user, rr.getFrom() == user ? rr.getTo() : rr.getFrom(), rr.getMsgkey());
            }
            break;
        }
        case TYPE_DR: {
            Chat.DR dr = body.getDr();
            synchronized (this) {
                store.delete(user, dr.getFrom() == user ? dr.getTo() : dr.getFrom(), dr.getMsgkey());
            }
            break;
        }
        default:
            break;
        }
    }

    /**
     * A Msg sent by the connection's user: stored (a retry of a stored local id is not stored
     * again), answered with SR and passed on to the recipient.
     */
    private void chatMessage(ClientConnection connection, Chat.Msg sent) throws IOException {
        long from = connection.userId();
        boolean retry = sent.getMsgType() == Chat.MsgType.T_CHAT_RETRY;
        ChatStore.Stored stored;
        boolean fresh = false;
        synchronized (this) {
            stored = retry ? store.findSent(from, sent.getTo(), sent.getLocalid()) : null;
            if (stored == null) {
                Chat.Msg.Builder msg = sent.toBuilder().setFrom(from);
                if (retry || sent.getMsgType() == Chat.MsgType.T_CHAT_SELF) {
                    msg.setMsgType(Chat.MsgType.T_CHAT);
                }
                if (!sent.hasTime()) {
                    msg.setTime(System.currentTimeMillis());
                }
                stored = store.add(msg.build());
                fresh = true;
            }
        }
        if (answerChatMessages) {
            Chat.SR sr = Chat.SR.newBuilder()
                    .setMsgkey(stored.msg.getMsgkey())
                    .setLastMsgKey(stored.msg.getLastMsgkey())
                    .setLocalid(sent.getLocalid())
                    .build();
            connection.sendBusiness(SubType.TYPE_SR, ChatMsg.newBuilder().setSr(sr).build());
        }
        if (fresh) {
            synchronized (this) {
                passOn(stored);
            }
        }
    }

    /** Sends a stored message to its online recipient; it stays undelivered when that fails. */
    private void passOn(ChatStore.Stored stored) {
        ClientConnection recipient = online.get(stored.msg.getTo());
        if (recipient != null && !stored.delivered) {
            try {
                recipient.sendBusiness(SubType.TYPE_MSG, ChatMsg.newBuilder().setMsg(stored.msg).build());
                stored.delivered = true;
            } catch (IOException e) {
                // the recipient's socket is closed; the message waits for its next auth
            }
        }
    }

    /**
     * Answers ReqHistory (older than lmax) and ReqLatest (newer than lmax): id is the user and toid
     * the peer. lmax 0 means no bound.
     */
    private synchronized List<Chat.Msg> query(long user, long id, long toid, long lmax, int count, boolean older) {
        if (id != user) {
            return new ArrayList<Chat.Msg>();
        }
        if (older) {
            return store.select(user, toid, Long.MIN_VALUE, lmax <= 0 ? Long.MAX_VALUE : lmax, count);
        }
        return store.select(user, toid, lmax, Long.MAX_VALUE, count);
    }


    private void answerHttp(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        synchronized (this) {
            httpRequests.put(path, httpRequests(path) + 1);
        }
        int status = 200;
        String body;
        if ("/im/tokengen".equals(path)) {
            body = tokenGen(query);
            if (body == null) {
                status = 400;
                body = "";
            }
        } else if ("/router/dns".equals(path)) {
            body = "{\"expire\": " + (System.currentTimeMillis() / 1000 + 3600)
                    + ", \"ips\": [{\"ip\": \"127.0.0.1\", \"port\": \"" + socketPort() + "\"}]}";
        } else if ("/memeda2-api/token/addTokens".equals(path)) {
            int error = addTokenError;
            body = "{\"errorCode\": " + (error != 0 ? error : addToken(query.get("para")) ? 0 : 1) + "}";
        } else {
            status = 404;
            body = "";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /** A token made from the device values, remembered for the pusher id, in quotes. */
    private synchronized String tokenGen(Map<String, String> query) {
        int pusherId;
        try {
            pusherId = Integer.parseInt(query.get("pusherID"));
        } catch (NumberFormatException e) {
            return null;
        }
        String token = md5(query.get("IMEI") + "|" + query.get("SerialNumber") + "|" + query.get("AndroidID")
                + "|" + pusherId);
        Set<String> tokens = issuedTokens.get(pusherId);
        if (tokens == null) {
            tokens = new HashSet<String>();
            issuedTokens.put(pusherId, tokens);
        }
        tokens.add(token);
        return "\"" + token + "\"";
    }

    /** Records the token of para's JSON for its userId; false when either is missing. */
    private synchronized boolean addToken(String para) {
        if (para == null) {
            return false;
        }
        if (!para.trim().startsWith("{")) {
            para = decode(para);
        }
        String token = jsonField(para, "token");
        String userId = jsonField(para, "userId");
        if (token == null || token.length() == 0 || userId == null || userId.length() == 0) {
            return false;
        }
        addedTokens.put(userId, decode(token));
        return true;
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> params = new HashMap<String, String>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
                } else if (pair.length() > 0) {
                    params.put(decode(pair), "");
                }
            }
        }
        return params;
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (IllegalArgumentException e) {
            return text;
        } catch (UnsupportedEncodingException e) {
            return text;
        }
    }

    /** The value of a top-level field of a flat JSON object as text; null when absent or null. */
    static String jsonField(String json, String name) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(name)
                + "\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([^,}\\s]+))").matcher(json);
        if (!m.find()) {
            return null;
        }
        if (m.group(2) != null) {
            return "null".equals(m.group(2)) ? null : m.group(2);
        }
        String raw = m.group(1);
        StringBuilder value = new StringBuilder(raw.length());
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (c == '\\' && i + 1 < raw.length()) {
                char e = raw.charAt(++i);
                if (e == 'u' && i + 4 < raw.length()) {
                    c = (char) Integer.parseInt(raw.substring(i + 1, i + 5), 16);
                    i += 4;
                } else {
                    c = e == 'n' ? '\n' : e == 't' ? '\t' : e == 'r' ? '\r' : e == 'b' ? '\b' : e == 'f' ? '\f' : e;
                }
            }
            value.append(c);
        }
        return value.toString();
    }


    static String escapeXml(String text) {
        StringBuilder out = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
            case '&': out.append("&amp;"); break;
            case '<': out.append("&lt;"); break;
            case '>': out.append("&gt;"); break;
            case '\'': out.append("&apos;"); break;
            case '"': out.append("&quot;"); break;
            default: out.append(c);
            }
        }
        return out.toString();
    }

    /** 32 lowercase hex digits of the MD5 of the UTF-8 bytes. */
    static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(32);
            for (byte b : digest) {
                hex.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String randomHex(int bytes) {
        byte[] data = new byte[bytes];
        RANDOM.nextBytes(data);
        StringBuilder hex = new StringBuilder(bytes * 2);
        for (byte b : data) {
            hex.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return hex.toString();
    }


    /** Every DataPacket read from a client, oldest first: {header uid, ptype, content}. */
    private final List<Object[]> receivedPackets = new ArrayList<Object[]>();

    synchronized void received(long userId, int ptype, ByteString content) {
        receivedPackets.add(new Object[] {userId, ptype, content});
    }

    /** Contents of the DataPackets of ptype whose header names the user, oldest first. */
    public synchronized List<ByteString> received(long userId, int ptype) {
        List<ByteString> found = new ArrayList<ByteString>();
        for (Object[] packet : receivedPackets) {
            if ((Long) packet[0] == userId && (Integer) packet[1] == ptype) {
                found.add((ByteString) packet[2]);
            }
        }
        return found;
    }

    /** The business messages of that sub type the user's client sent, oldest first. */
    public List<ChatMsg> requests(long userId, SubType subType) {
        List<ChatMsg> found = new ArrayList<ChatMsg>();
        for (ByteString content : received(userId, ClientConnection.BUSINESS)) {
            try {
                BusinessPacket packet = BusinessPacket.parseFrom(content);
                if (packet.getBheader().getSubType() == subType) {
                    found.add(packet.getMsg());
                }
            } catch (IOException e) {
                // not a business packet: left out
            }
        }
        return found;
    }

    /** Sends the online user a packet of encoding "json" holding text; false when offline or on failure. */
    public boolean sendJson(long userId, String text) {
        return toOnline(userId, c -> c.sendText("json", text));
    }

    /** Sends the online user a DataPacket of ptype with content; false when offline or on failure. */
    public boolean sendData(long userId, int ptype, ByteString content) {
        return toOnline(userId, c -> c.sendData(ptype, content));
    }

    /** A write to one client connection. */
    private interface Write {
        void to(ClientConnection connection) throws IOException;
    }

    /** Makes the write on the online user's connection; false when offline or on failure. */
    private boolean toOnline(long userId, Write write) {
        ClientConnection connection;
        synchronized (this) {
            connection = online.get(userId);
        }
        if (connection == null) {
            return false;
        }
        try {
            write.to(connection);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
