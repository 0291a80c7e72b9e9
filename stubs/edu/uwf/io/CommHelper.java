// Stand-in for an outside library that no registry serves.
package edu.uwf.io;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;

/**
 * One connection: lines go as UTF strings, objects as serialized objects,
 * both on one object stream each way.
 */
public class CommHelper {
    private Socket _socket;
    private ObjectOutputStream _out;
    private ObjectInputStream _in;

    public CommHelper(Socket socket) throws CommException {
        _socket = socket;
        try {
            _out = new ObjectOutputStream(socket.getOutputStream());
            _out.flush();
            _in = new ObjectInputStream(socket.getInputStream());
        } catch (Exception e) {
            closeConnection();
            throw new CommException(e);
        }
    }

    public Socket getSocket() {
        return _socket;
    }

    public String receiveLine() throws CommException {
        try {
            return _in.readUTF();
        } catch (Exception e) {
            throw new CommException(e);
        }
    }

    public Object receiveObject() throws CommException {
        try {
            return _in.readObject();
        } catch (Exception e) {
            throw new CommException(e);
        }
    }

    public synchronized void sendLine(String line) throws CommException {
        try {
            _out.writeUTF(line);
            _out.flush();
        } catch (Exception e) {
            throw new CommException(e);
        }
    }

    public synchronized void sendObject(Object o) throws CommException {
        try {
            _out.writeObject(o);
            _out.flush();
        } catch (Exception e) {
            throw new CommException(e);
        }
    }

    public void closeConnection() {
        try {
            _socket.close();
        } catch (Exception e) {
        }
    }
}
