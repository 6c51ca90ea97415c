/*
 * One client socket of the talk server stand-in, read on its own thread. Frames are "IM", a
 * 2-byte little-endian length and a Packet whose content is a DataPacket. Order: login (token
 * issued for its pusher id) -> login ack with sid and random string; auth (md5 of random string
 * plus the user's ticket) -> auth ack; then heart beats and business packets. A refused login or
 * auth (unless the server is set to leave a failed auth unanswered), or a malformed frame, closes
 * the socket.
 */
package talkserver;

import client.net.Protocol.DataPacket;
import client.net.Protocol.DataPacket.AuthAck;
import client.net.Protocol.DataPacket.AuthPacket;
import client.net.Protocol.DataPacket.DataHeader;
import client.net.Protocol.DataPacket.LoginPacket;
import client.net.Protocol.DataPacket.LoignAck;
import client.net.Protocol.Packet;
import client.net.Protocol.Packet.PacketHeader;
import client.net.chat.Chat.BusinessPacket;
import client.net.chat.Chat.ChatMsg;
import client.net.chat.Chat.SubType;

import com.google.protobuf.ByteString;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

final class ClientConnection implements Runnable {
    static final int LOGIN = 0;
    static final int LOGIN_ACK = 1;
    static final int AUTH = 2;
    static final int AUTH_ACK = 3;
    static final int HEART_BEAT = 4;
    static final int HEART_BEAT_ANSWER = 5;
    static final int BUSINESS = 6;

    private final TalkServer server;
    private final Socket socket;
    private final OutputStream out;
    private volatile long userId;
    private volatile boolean authenticated;
    private int btype;
    private String sid = "";
    private String randomStr;

    ClientConnection(TalkServer server, Socket socket) throws IOException {
        this.server = server;
        this.socket = socket;
        this.out = socket.getOutputStream();
    }

    long userId() {
        return userId;
    }

    @Override
    public void run() {
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            byte[] head = new byte[4];
            while (true) {
                in.readFully(head);
                if (head[0] != 'I' || head[1] != 'M') {
                    throw new IOException("no magic word");
                }
                byte[] body = new byte[(head[2] & 0xFF) | (head[3] & 0xFF) << 8];
                in.readFully(body);
                if (!handle(Packet.parseFrom(body))) {
                    break;
                }
            }
        } catch (IOException e) {
            // end of stream, closed socket or a malformed packet: the connection ends
        } finally {
            close();
            server.disconnected(this);
        }
    }

    /** Handles one packet; false closes the connection. */
    private boolean handle(Packet packet) throws IOException {
        String encoding = packet.getHeader().getEncoding().toStringUtf8();
        if (encoding.length() != 0 && !"protobuf".equals(encoding)) {
            return true;
        }
        DataPacket data = DataPacket.parseFrom(packet.getContent());
        server.received(data.getHeader().getUid(), data.getHeader().getPtype(), data.getContent());
        switch (data.getHeader().getPtype()) {
        case LOGIN: {
            LoginPacket login = LoginPacket.parseFrom(data.getContent());
            if (!server.isIssuedToken(login.getPusherid(), login.getToken())) {
                return false;
            }
            userId = login.getUserid();
            btype = data.getHeader().getBtype();
            sid = TalkServer.randomHex(16);
            randomStr = TalkServer.randomHex(8);
            authenticated = false;
            sendData(LOGIN_ACK, LoignAck.newBuilder().setSid(sid).setRandomStr(randomStr).build().toByteString());
            return true;
        }
        case AUTH: {
            if (randomStr == null) {
                return false;
            }
            String ticket = server.ticketOf(userId);
            String expected = ticket == null ? null : TalkServer.md5(randomStr + ticket);
            if (expected == null || !expected.equals(AuthPacket.parseFrom(data.getContent()).getAuthStr())) {
                return !server.closeOnFailedAuth();
            }
            authenticated = true;
            sendData(AUTH_ACK, AuthAck.newBuilder().setAuthResult("ok").build().toByteString());
            server.authenticated(this);
            return true;
        }
        case HEART_BEAT:
            server.heartBeat(userId);
            sendData(HEART_BEAT_ANSWER, ByteString.EMPTY);
            return true;
        case BUSINESS:
            if (authenticated) {
                server.business(this, BusinessPacket.parseFrom(data.getContent()));
            }
            return true;
        default:
            return true;
        }
    }

    void sendBusiness(SubType subType, ChatMsg msg) throws IOException {
        BusinessPacket business = BusinessPacket.newBuilder()
                .setBheader(BusinessPacket.BusinessHeader.newBuilder().setSubType(subType))
                .setMsg(msg)
                .build();
        sendData(BUSINESS, business.toByteString());
    }

    void sendData(int ptype, ByteString content) throws IOException {
        write(wrap(ptype, content));
    }

    /** Sends text as a packet of that encoding ("xml", "json"), outside any DataPacket. */
    void sendText(String encoding, String text) throws IOException {
        write(Packet.newBuilder().setHeader(header(encoding)).setContent(ByteString.copyFromUtf8(text)).build());
    }

    private Packet wrap(int ptype, ByteString content) {
        DataHeader dataHeader = DataHeader.newBuilder()
                .setBtype(btype)
                .setSid(sid)
                .setUid(userId)
                .setDtype(100)
                .setPtype(ptype)
                .build();
        DataPacket data = DataPacket.newBuilder().setHeader(dataHeader).setContent(content).build();
        return Packet.newBuilder().setHeader(header("protobuf")).setContent(data.toByteString()).build();
    }

    private PacketHeader header(String encoding) {
        return PacketHeader.newBuilder()
                .setCompression(false)
                .setEncryption(false)
                .setRouteid(userId)
                .setEncoding(ByteString.copyFromUtf8(encoding))
                .build();
    }

    /** Writes one frame; a failed write closes the socket. */
    private synchronized void write(Packet packet) throws IOException {
        byte[] body = packet.toByteArray();
        byte[] frame = new byte[body.length + 4];
        frame[0] = 'I';
        frame[1] = 'M';
        frame[2] = (byte) (body.length & 0xFF);
        frame[3] = (byte) (body.length >> 8);
        System.arraycopy(body, 0, frame, 4, body.length);
        try {
            out.write(frame);
            out.flush();
        } catch (IOException e) {
            close();
            throw e;
        }
    }

    void close() {
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
