package net.drarorel.hfs;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.nio.channels.SocketChannel;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Pool of channels to one server. ST_SCK marks each channel busy (nWork 1) or idle and records the
 * time of its last change.
 */
public class SocketClnt {

    //socket超时时间
    final int SOCKET_MAX_SECOND = 60;
    final int SOCKET_MAX_NUM = 1024;

    String m_szServerIP;
    int m_nPort;

    Map<SocketChannel, ST_SCK> m_SocketList = new HashMap<>();

    // 构造函数：
    public SocketClnt(String pServerIP, int wPort) {
        // Only a port of 0 or one above 65535 is replaced with DataDef.PORT_DEFAULT.
        if (wPort == 0 || wPort > 65535) {
            m_nPort = DataDef.PORT_DEFAULT;
        } else {
            m_nPort = wPort;
        }

        m_szServerIP = pServerIP;
    }

    // 初始化Socket通信
    protected SocketChannel InitSocket() throws UnknownHostException, IOException {
        SocketAddress address = new InetSocketAddress(m_szServerIP, m_nPort);
        SocketChannel hSocket = SocketChannel.open(address);
        return hSocket;
    }

    // 取出一个Socket句柄
    public SocketChannel GetSocketChannel() throws IOException, InterruptedException {
        SocketChannel hSocket = null;
        // Up to 10 passes over the map. Idle entries older than SOCKET_MAX_SECOND are closed and
        // dropped, and the first other idle one is marked busy. Times are in Date.getTime()
        // milliseconds.
        for (int i = 0; i < 10 && !m_SocketList.isEmpty(); i++) {
            long tCurr = new Date().getTime();
            Iterator<Map.Entry<SocketChannel, ST_SCK>> it = m_SocketList.entrySet().iterator();

            while (it.hasNext()) {
                Map.Entry<SocketChannel, ST_SCK> pair = it.next();

                ST_SCK socketInfo = pair.getValue();

                if (socketInfo.nWork != 1 && (tCurr - socketInfo.clTime) > SOCKET_MAX_SECOND * 1000L) {
                    socketInfo.hSocket.close();

                    //从容器列表中删除
                    it.remove();
                    continue;
                }
                if (socketInfo.nWork != 1) {
                    socketInfo.nWork = 1;
                    socketInfo.clTime = tCurr;
                    hSocket = socketInfo.hSocket;
                    break;
                }
            }
            if (hSocket != null)
                break;
        }

        if (hSocket == null) {
            // Tries up to 30 times to open a new channel. It is tracked only while the map holds
            // fewer than SOCKET_MAX_NUM entries; otherwise the first one opened is returned
            // untracked.
            for (int i = 0; i < 30 && hSocket == null; i++) {
                hSocket = InitSocket();
                if (hSocket != null && m_SocketList.size() < SOCKET_MAX_NUM) {
                    ST_SCK sck = new ST_SCK();
                    sck.hSocket = hSocket;
                    sck.nWork = 1;
                    sck.clTime = new Date().getTime();

                    m_SocketList.put(hSocket, sck);

                    return hSocket;
                }
            }
        }
        return hSocket;
    }

    // 释放某一个Socket句柄
    public void ReleaseSocket(SocketChannel hSocket) throws IOException {
        if (hSocket == null)
            return;

        // A channel tracked by this pool only becomes idle for reuse; any other is closed.
        if (m_SocketList.containsKey(hSocket)) {
            ST_SCK sck = m_SocketList.get(hSocket);
            sck.nWork = 0;
            sck.clTime = new Date().getTime();
        } else {
            hSocket.close();
        }
    }

    /**
     * Closes every tracked channel but keeps the entries. A failure on one is printed and the rest
     * still get closed.
     */
    public void Dispose() {
        Iterator<Map.Entry<SocketChannel, ST_SCK>> it = m_SocketList.entrySet().iterator();

        while (it.hasNext()) {
            Map.Entry<SocketChannel, ST_SCK> pair = it.next();

            ST_SCK socketInfo = pair.getValue();
            try {
                socketInfo.hSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    
    class ST_SCK{
    	SocketChannel hSocket;
    	int nWork;
    	long clTime;
    }
}
