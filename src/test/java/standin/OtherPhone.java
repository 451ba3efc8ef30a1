/*
 * Logs in to the cloud as a client would: a login request on a short-lived socket to the login
 * port returns JSON with the data server's host and port plus an openId and token, then a connect
 * request carrying those is sent on a new socket, which stays open and is returned. Both requests
 * go through exchange, which writes one frame and reads one reply frame.
 */
package standin;

import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/** Another phone that logs in to the stand-in cloud with an account, as the client does: login server, then data server. */
public class OtherPhone {

    /** Logs in as clientType (2: an iPhone); the open data session is returned. */
    public static Socket logIn(CloudServer cloud, String loginName, String password, int clientType) throws Exception {
        JSONObject reply;
        // Try-with-resources closes the login socket once its reply is read; the caller owns and
        // must close the returned data socket.
        try (Socket login = new Socket(cloud.getHost(), cloud.getLoginPort())) {
            reply = exchange(login, CloudServer.TYPE_LOGIN, new JSONObject().put("loginName", loginName)
                    .put("password", password).put("clientType", clientType));
        }
        Socket data = new Socket(reply.getString("host"), reply.getInt("port"));
        exchange(data, CloudServer.TYPE_CONNECT, new JSONObject().put("openId", reply.getString("openId"))
                .put("token", reply.getString("token")));
        return data;
    }

    private static JSONObject exchange(Socket socket, int type, JSONObject json) throws Exception {
        byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        // Frame header is three big-endian 16-bit fields, which are the body length, a constant 1
        // and the message type, followed by the UTF-8 JSON body.
        out.writeShort(body.length);
        out.writeShort(1);
        out.writeShort(type);
        out.write(body);
        out.flush();
        DataInputStream in = new DataInputStream(socket.getInputStream());
        // The reply header mirrors the request: the unsigned length sizes the buffer, the second
        // field is skipped, and the type must equal the request's.
        byte[] reply = new byte[in.readUnsignedShort()];
        in.readUnsignedShort();
        if (in.readUnsignedShort() != type) {
            throw new IOException("unexpected frame");
        }
        // readFully blocks until the whole body has arrived and throws EOFException if the stream
        // ends first.
        in.readFully(reply);
        return new JSONObject(new String(reply, StandardCharsets.UTF_8));
    }
}
