/*
 * Holds an address as an int together with lists of TCP and UDP ports. It writes them to a
 * ByteBuffer as the int followed by the two lists and reads them back in the same order. toString
 * renders the address through NetworkUtils followed by both port lists.
 */
package sg.bigo.opensdk.rtm;

import java.io.Serializable;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import sg.bigo.opensdk.proto.InvalidProtocolData;

import app.data.NetworkUtils;
import app.proto.Marshallable;

import app.audio2.AudioCommandDispatcher;

public class IpInfo implements Marshallable, Serializable {

    private static final long serialVersionUID = 0x01L;

    public int ip;
    public List<Short> tcpPorts;
    public List<Short> udpPorts;

    /**
     * Lists start empty rather than null, so toString, size and marshall work on a fresh instance.
     */
    public IpInfo() {
        tcpPorts = new ArrayList<>();
        udpPorts = new ArrayList<>();
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(NetworkUtils.ipToString(ip)).append("|");
        builder.append("Tcp Ports ");
        for (Short port : tcpPorts) {
            builder.append(port).append(" ");
        }

        builder.append("Udp Ports ");
        for (Short port : udpPorts) {
            builder.append(port).append(" ");
        }
        return builder.toString();
    }

    @Override
    public int size() {
        int sz = 0;
        sz += AudioCommandDispatcher.sizeOf((Collection) tcpPorts);
        // The 4 bytes are for the int ip; the list sizes come from the dispatcher helper.
        sz += 4;
        sz += AudioCommandDispatcher.sizeOf((Collection) udpPorts);
        return sz;
    }

    @Override
    public ByteBuffer marshall(ByteBuffer buf) {
        buf.putInt(ip);
        // The inner call writes tcpPorts first, and its returned buffer then receives udpPorts;
        // unmarshall must read them in this same order.
        return AudioCommandDispatcher.marshallList(
                AudioCommandDispatcher.marshallList(buf, tcpPorts, Short.class), udpPorts, Short.class);
    }

    @Override
    public void unmarshall(ByteBuffer buf) throws InvalidProtocolData {
        try {
            ip = buf.getInt();
            AudioCommandDispatcher.unmarshallList(buf, tcpPorts, Short.class);
            AudioCommandDispatcher.unmarshallList(buf, udpPorts, Short.class);
        } catch (BufferUnderflowException e) {
            throw new InvalidProtocolData(e);
        }
    }
}
