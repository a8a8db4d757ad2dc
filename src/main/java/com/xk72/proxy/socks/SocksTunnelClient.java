/*
 * Opens a connection to a SOCKS version 5 proxy and runs the greeting, an optional
 * username/password sub-negotiation and a CONNECT request on it, returning the socket ready to
 * carry the tunnelled bytes. The proxy endpoint comes from the constructor, and the credentials
 * come from the setters, which must be called before connect. createSocket is the overridable step
 * that opens the raw socket, while connect drives the whole byte exchange over it. The bound
 * address and port in the server's final reply are read and discarded, so the stream is left at
 * the first tunnelled byte.
 */
package com.xk72.proxy.socks;

import com.xk72.proxy.ProxySocket;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;

/**
 * SOCKS 代理客户端。
 */
public class SocksTunnelClient {

    /**
     * Version byte written at the start of the greeting and the CONNECT request; the
     * method-selection reply must echo it or connect fails.
     */
    private static int SOCKS_VERSION = 5;

    /**
     * Method codes written into the greeting; the server's chosen method is checked only against
     * NO_AUTH_METHOD and USERNAME_AUTH_METHOD.
     */
    private static int NO_AUTH_METHOD = 0;
    private static int USERNAME_AUTH_METHOD = 2;
    private static int GSSAPI_AUTH_METHOD = 1;

    /**
     * Written as the third byte of the CONNECT request, after the version and the command.
     */
    private static int RESERVED = 0x00;

    /**
     * SOCKS server endpoint handed to createSocket; the no-argument constructor leaves it null and
     * port 0.
     */
    private InetAddress proxyAddress;
    private int proxyPort;
    /**
     * The username method is offered in the greeting only when both of these are non-null.
     */
    private String username;
    private String password;

    public SocksTunnelClient() {
    }

    /**
     * 代理客户端构造函数。
     *
     * @param proxyHost 代理服务器地址
     * @param proxyPort 代理服务器端口。
     */
    public SocksTunnelClient(InetAddress proxyHost, int proxyPort)  {
        this.proxyAddress = proxyHost;
        this.proxyPort = proxyPort;
    }

    /**
     * 连到指定的目标，通过指定的 SOCKS代理。
     */
    final public ProxySocket connect(String proxySocks, InetAddress targetHost
            , String targetName, int targetPort) throws IOException {
        // 连到指定的 SOCKS 代理。
        ProxySocket socket = createSocket(proxySocks, proxyAddress, targetName, proxyPort);
        try {
            DataOutputStream proxyOutputStream = new DataOutputStream(socket.getOutputStream());
            DataInputStream proxyInputStream = new DataInputStream(socket.getInputStream());

            // The greeting is the version, a method count, then the codes: with credentials it
            // sends 5, 2, 0, 2, and without them it sends 5, 1, 0.
            proxyOutputStream.write(SOCKS_VERSION);
            if (username != null && password != null) {
                proxyOutputStream.writeByte(2);
                proxyOutputStream.writeByte(NO_AUTH_METHOD); 
                proxyOutputStream.writeByte(USERNAME_AUTH_METHOD);
            }
            else {
                proxyOutputStream.writeByte(1);
                proxyOutputStream.writeByte(NO_AUTH_METHOD); 
            }
            // Flushed before the blocking reads below, so the server sees the complete greeting
            // before it replies.
            proxyOutputStream.flush();

            // 收集远程认证方案的结果。
            int remoteVersion = 0;
            // The reply has two bytes, the version and then the chosen method; any version other
            // than 5 aborts.
            if ((remoteVersion = proxyInputStream.readUnsignedByte()) != SOCKS_VERSION) {
                throw new IOException("External SOCKS proxy version is incompatible: " 
                                      + remoteVersion);
            }
            int authMethod = 0;
            // Any chosen method other than 0 or 2, for example 1, throws here.
            if (((authMethod = proxyInputStream.readUnsignedByte()) != NO_AUTH_METHOD) 
                    && (authMethod != USERNAME_AUTH_METHOD)) {
                throw new IOException("外部SOCKS代理需要身份验证: " + authMethod);
            }
            // Sub-negotiation sends version 1, then the username and the password, each as a
            // length byte followed by its bytes; writeBytes writes the low byte of each char, so
            // "bob" goes out as 3, 'b', 'o', 'b'.
            if (authMethod == USERNAME_AUTH_METHOD) {           
                proxyOutputStream.writeByte(1); // 版本
                proxyOutputStream.writeByte(username.length());
                proxyOutputStream.writeBytes(username);
                proxyOutputStream.writeByte(password.length());
                proxyOutputStream.writeBytes(password);
                proxyOutputStream.flush();
           
                // The sub-negotiation reply is a version byte, which is ignored, and a status
                // byte; any non-zero status fails.
                proxyInputStream.readUnsignedByte();    // 版本
                int authStatus = 0;
                if ((authStatus = proxyInputStream.readUnsignedByte()) != 0) {
                    throw new IOException("外部SOCKS代理身份验证失败");
                }
            }
            // The CONNECT request starts with the version, command 1 and the reserved byte,
            // followed by the address type, the address and the port.
            proxyOutputStream.writeByte(SOCKS_VERSION);
            proxyOutputStream.writeByte(1); // 1 = 连接
            proxyOutputStream.writeByte(RESERVED); // 保留
            // A resolved address takes precedence over targetName: IPv4 sends type 1 and 4 bytes,
            // IPv6 sends type 4 and 16 bytes.
            if (targetHost != null) {
                if (targetHost instanceof Inet4Address) {
                    // 目标地址是 ipv4
                    proxyOutputStream.writeByte(1); // 地址类型
                    proxyOutputStream.write(targetHost.getAddress());
                }
                else if (targetHost instanceof Inet6Address) {
                    // 目标地址是 ipv6
                    proxyOutputStream.writeByte(4); // 地址类型
                    proxyOutputStream.write(targetHost.getAddress());
                }
                else {
                    throw new IllegalArgumentException(
                        "Invalid host address class provided to SOCKSProxyClient: " + targetHost.getClass().getName());
                }
            }
            else if (targetName != null) {
                // 目标是机器主机名
                proxyOutputStream.writeByte(3); // host address type
                // For a name, one length byte comes before the name, so "example.com" is sent as
                // 11 followed by its 11 bytes.
                proxyOutputStream.writeByte(targetName.length());
                proxyOutputStream.writeBytes(targetName);
            }
            else {
                // 以上两者都没有
                throw new IllegalArgumentException("Neither host address or name were provided to SOCKSProxyClient");
            }
            // Port as two big-endian bytes, so 443 becomes 0x01, 0xBB.
            proxyOutputStream.writeShort(targetPort);
            proxyOutputStream.flush();

            // 记录远程连接的结果
            proxyInputStream.readUnsignedByte();    // 版本
            int connectStatus = 0;
            if ((connectStatus = proxyInputStream.readUnsignedByte()) != 0) {
                String errorMessage = null;
                switch (connectStatus) {
                    case 1:
                        errorMessage = "External SOCKS proxy reports: general SOCKS server failure";
                        break;
                    case 2:
                        errorMessage = "External SOCKS proxy reports: connection not allowed by ruleset";
                        break;
                    case 3:
                        errorMessage = "External SOCKS proxy reports: Network unreachable";
                        break;
                    case 4:
                        errorMessage = "External SOCKS proxy reports: Host unreachable";
                        break;
                    case 5:
                        errorMessage = "External SOCKS proxy reports: Connection refused";
                        break;
                    case 6:
                        errorMessage = "External SOCKS proxy reports: TTL expired";
                        break;
                    case 7:
                        errorMessage = "External SOCKS proxy reports: Command not supported";
                        break;
                    case 8:
                        errorMessage = "External SOCKS proxy reports: Address type not supported";
                        break;
                    case 9:
                        errorMessage = "External SOCKS proxy reports: unknown error: " + connectStatus;
                        break;
                    default:
                        errorMessage = "External SOCKS proxy rejected connection with status: " 
                            + connectStatus;
                        break;
                }
                throw new IOException(errorMessage);
            }
            // The rest of the reply is the reserved byte, the address type, the bound address and
            // a 2-byte port. All of it is consumed so the caller reads only tunnelled data.
            proxyInputStream.readUnsignedByte(); // 这个字节是保留字节。
            int addressType = 0;
            addressType = proxyInputStream.readUnsignedByte();
            // The bound address length depends on its type: 4 bytes for type 1, a length byte plus
            // that many bytes for type 3, and 16 bytes for type 4.
            switch (addressType) {
                case 1 :
                    proxyInputStream.readUnsignedByte(); // 地址
                    proxyInputStream.readUnsignedByte();
                    proxyInputStream.readUnsignedByte();
                    proxyInputStream.readUnsignedByte();
                    break;
                case 3 :
                    int len = proxyInputStream.readUnsignedByte();
                    for (int i = 0; i < len; i ++) {
                        proxyInputStream.readUnsignedByte();
                    }
                    break;
                case 4 :
                    for (int i = 0; i < 16; i ++) {
                        proxyInputStream.readUnsignedByte();
                    }
                    break;
                default :
                    throw new IOException("Unsupported address type in connect reply: "
                                          + addressType);
            }
            proxyInputStream.readUnsignedShort(); // 端口
        } catch (IOException e) {
            // If any IOException occurs during the exchange, the socket is closed before the
            // exception is rethrown.
            socket.close();
            throw e;
        }

        return socket;
    }

    /**
     * Default opens a plain ProxySocket to socksHost and socksPort and ignores proxySocks and
     * socksName; subclasses can override it to open the socket differently.
     */
    protected ProxySocket createSocket(String proxySocks, InetAddress socksHost, String socksName
                                       , int socksPort) throws IOException {
        return new ProxySocket(socksHost, socksPort);
    }

    private String getPassword() {
        return this.password;
    }

    /**
     * Read by connect both when choosing which methods to offer and when sending the
     * sub-negotiation.
     */
    final public void setPassword(String password) {
        this.password = password;
    }

    private String getUsername() {
        return this.username;
    }

    final public void setUsername(String username) {
        this.username = username;
    }

    private InetAddress getProxyAddress() {
        return this.proxyAddress;
    }

    private void setProxyAddress(InetAddress proxyHost) {
        this.proxyAddress = proxyHost;
    }

    private int getProxyPort() {
        return this.proxyPort;
    }

    private void setProxyPort(int proxyPort) {
        this.proxyPort = proxyPort;
    }
}
