/*
 * Builds and refreshes a two-column name/value tree table describing one captured transaction:
 * URL, status, TLS negotiation, method, addresses, WebSocket counters, timings and sizes. The
 * constructor builds the fixed row skeleton once and keeps every row in a field. update casts the
 * first selected model node to a Transaction, and updateFromTransaction writes values into those
 * same rows. Optional rows (failure, notes, alert code, the intermediate TLS rows and two of the
 * extension lists) are attached or detached in place through addChildAfter, addChildAt, removeNode
 * and setChildValue. Each of these helpers fires the matching treeModel event, so an attached view
 * stays in step. Any value that is absent or does not apply is shown as DASH.
 */
package com.xk72.charles.gui.transaction.general;

import com.xk72.charles.gui.lib.treetable.DefaultTreeTableModel;
import com.xk72.charles.gui.lib.treetable.DefaultTreeTableNode;
import com.xk72.charles.gui.lib.treetable.TreeTableModel;
import com.xk72.charles.gui.session.SSLExtensionFormatter;
import com.xk72.charles.lib.ContentTypeUtils;
import com.xk72.charles.lib.LocalFileServer;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.Fields;
import com.xk72.proxy.ProxyException;
import com.xk72.proxy.http.HttpFields;
import com.xk72.proxy.http.RemoteServerClosedConnectionException;
import com.xk72.proxy.ssl.SSLExtension;

import java.net.InetAddress;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.Map;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;
import javax.swing.tree.MutableTreeNode;

/**
 * The formatter field and the formatTime and formatCompression helpers used below come from the
 * superclass, because they are not declared here. A single instance keeps one tree and overwrites
 * it on every update rather than building a new model for each transaction.
 */
public final class TransactionDetailModel extends AbstractTreeTableDetails {
  /**
   * Placeholder shown in the value column whenever a value is null, zero where zero means unknown,
   * or does not apply to the transaction, for example TLS rows on a plain connection.
   */
  private static final String DASH = "-";

  /**
   * Parent of every top-level row and shared with treeModel. Any change to its children must be
   * followed by a model event or a reload, or the view goes out of step.
   */
  private DefaultTreeTableNode rootNode = new DefaultTreeTableNode();
  /**
   * The single model returned by getModel. Updates mutate it in place and fire events on it, so
   * views bound once keep showing current data.
   */
  private final DefaultTreeTableModel treeModel = new DefaultTreeTableModel(rootNode);

  // basic attributes
  private DefaultTreeTableNode urlNode;
  /**
   * Optional row. It is attached only when the transaction has notes, placed after failureNode
   * when that row is present, otherwise after statusNode.
   */
  private DefaultTreeTableNode notesNode;
  private DefaultTreeTableNode statusNode;
  /**
   * Optional row. It is attached after statusNode only when exceptionText returns non-null text
   * for the transaction's exception.
   */
  private DefaultTreeTableNode failureNode;
  private DefaultTreeTableNode responseCodeNode;
  private DefaultTreeTableNode protocolNode;

  // TLS
  private DefaultTreeTableNode tlsNode;
  /**
   * Its value is the summary from describeSslSessionReuse. Its children are relabelled and partly
   * removed on each update, depending on which session ids the transaction carries.
   */
  private DefaultTreeTableNode sessionResumptionNode;
  private DefaultTreeTableNode clientRequestSessionIdNode;
  private DefaultTreeTableNode serverSessionIdNode;
  /**
   * Together with charlesRequestSessionIdNode, attached only in the negotiated-TLS branch when the
   * transaction carries a client session id or a proposed session id. Otherwise both are detached.
   */
  private DefaultTreeTableNode clientSessionIdNode;
  private DefaultTreeTableNode charlesRequestSessionIdNode;
  private DefaultTreeTableNode tlsProtocolNode;
  private DefaultTreeTableNode serverProtocolSelectNode;
  private DefaultTreeTableNode clientProtocolSupportNode;
  /**
   * Attached after serverProtocolSelectNode only when getClientSslProtocol is non-null in the
   * negotiated branch. It is removed in the other two branches.
   */
  private DefaultTreeTableNode charlesToClientProtocolNode;
  private DefaultTreeTableNode cipherSuiteNode;
  private DefaultTreeTableNode clientCipherSuitesNode;
  private DefaultTreeTableNode serverCipherSelectNode;
  /**
   * Shown only when getClientCipherSuite is non-null in the negotiated branch, under the same
   * attach and detach rule as the protocol counterpart.
   */
  private DefaultTreeTableNode charlesToClientCipherNode;
  private DefaultTreeTableNode alpnNode;
  private DefaultTreeTableNode clientAlpnNode;
  /**
   * Shown only when getProposedAlpnProtocols is non-null in the negotiated branch. It is removed
   * in the other branches.
   */
  private DefaultTreeTableNode charlesAlpnNode;
  private DefaultTreeTableNode serverAlpnNode;
  /**
   * Its children are discarded and rebuilt from the transaction's certificate list on each update.
   * The value holds the count.
   */
  private DefaultTreeTableNode clientCertificatesNode;
  private DefaultTreeTableNode serverCertificatesNode;
  /**
   * Holds four list rows. The client and server rows always stay attached, while the two rows
   * between them are inserted or removed by updateExtensions.
   */
  private DefaultTreeTableNode extensionsNode;
  private DefaultTreeTableNode clientExtensionsNode;
  private DefaultTreeTableNode charlesToClientExtensionsNode;
  private DefaultTreeTableNode charlesToServerExtensionsNode;
  private DefaultTreeTableNode serverExtensionsNode;
  /**
   * Attached directly after tlsProtocolNode only when the transaction's TLS alert byte is
   * non-zero.
   */
  private DefaultTreeTableNode alertCodeNode;


  private DefaultTreeTableNode methodNode;

  // HTTP
  private DefaultTreeTableNode contentTypeNode;
  private DefaultTreeTableNode clientAddressNode;
  private DefaultTreeTableNode remoteAddressNode;

  // Connection attributes
  private DefaultTreeTableNode connectionAttributesNode;

  // WebSockets
  private DefaultTreeTableNode webSocketsNode;
  /**
   * The WebSocket child rows exist for every transaction and show DASH unless the transaction is a
   * WebSocket.
   */
  private DefaultTreeTableNode webSocketOriginNode;
  private DefaultTreeTableNode webSocketVersionNode;
  private DefaultTreeTableNode webSocketProtocolNode;
  private DefaultTreeTableNode webSocketExtensionsNode;
  private DefaultTreeTableNode sentMessagesNode;
  private DefaultTreeTableNode receivedMessagesNode;
  private DefaultTreeTableNode sentControlFramesNode;
  private DefaultTreeTableNode receivedControlFramesNode;


  // timings
  private DefaultTreeTableNode requestStartTimeNode;
  private DefaultTreeTableNode requestEndTimeNode;
  private DefaultTreeTableNode responseStartTimeNode;
  private DefaultTreeTableNode responseEndTimeNode;
  private DefaultTreeTableNode durationNode;
  private DefaultTreeTableNode dnsDurationNode;
  private DefaultTreeTableNode connectDurationNode;
  private DefaultTreeTableNode tlsHandshakeDurationNode;
  private DefaultTreeTableNode requestDurationNode;
  private DefaultTreeTableNode responseDurationNode;
  private DefaultTreeTableNode speedNode;
  private DefaultTreeTableNode requestSpeedNode;
  private DefaultTreeTableNode responseSpeedNode;
  private DefaultTreeTableNode requestEncodingNode;
  private DefaultTreeTableNode responseEncodingNode;
  private DefaultTreeTableNode requestDecodedBodySizeNode;
  private DefaultTreeTableNode responseDecodedBodySizeNode;
  /**
   * Declared with the timing fields, but the constructor attaches it to the root, next to the
   * method row.
   */
  private DefaultTreeTableNode keepAliveNode;

  // sizes
  private DefaultTreeTableNode requestSizeNode;
  private DefaultTreeTableNode requestTlsHandshakeSizeNode;
  private DefaultTreeTableNode requestHeaderSizeNode;
  private DefaultTreeTableNode requestCookiesSizeNode;
  private DefaultTreeTableNode requestBodySizeNode;
  private DefaultTreeTableNode querySizeNode;
  private DefaultTreeTableNode responseSizeNode;
  private DefaultTreeTableNode responseTlsHandshakeSizeNode;
  private DefaultTreeTableNode responseHeaderSizeNode;
  private DefaultTreeTableNode responseCookiesSizeNode;
  private DefaultTreeTableNode responseBodySizeNode;
  /**
   * Direct child of the sizes group rather than of the request or response subtree. It shows the
   * transaction total, or DASH when that total is not positive.
   */
  private DefaultTreeTableNode totalSizeNode;

  // other
  private DefaultTreeTableNode latencyNode;

  /**
   * Builds the whole skeleton once, with every optional row attached. The order of the add calls
   * is the display order, and later insertions use these siblings as anchors, for example the
   * alert row after tlsProtocolNode. The first update detaches whichever optional rows have no
   * value.
   */
  public TransactionDetailModel() {
    super();

    // Column 0 holds each node's name and column 1 its value. The value column is declared as
    // String even though some rows later receive counts or lists.
    treeModel.addColumn("名称");
    treeModel.addColumn("值", String.class);

    urlNode = new DefaultTreeTableNode("URL");
    rootNode.add(urlNode);

    {
      statusNode = new DefaultTreeTableNode("状态");
      rootNode.add(statusNode);
    }

    {
      failureNode = new DefaultTreeTableNode("失败");
      rootNode.add(failureNode);
    }

    {
      notesNode = new DefaultTreeTableNode("注释");
      rootNode.add(notesNode);
    }

    {
      responseCodeNode = new DefaultTreeTableNode("响应代码");
      rootNode.add(responseCodeNode);
    }

    {
      protocolNode = new DefaultTreeTableNode("协议");
      rootNode.add(protocolNode);
    }


    // TLS

    {
      tlsNode = new DefaultTreeTableNode("TLS");
      rootNode.add(tlsNode);
    }

    {
      tlsProtocolNode = new DefaultTreeTableNode("协议");
      tlsNode.add(tlsProtocolNode);
    }
    {
      clientProtocolSupportNode = new DefaultTreeTableNode("客户端支持");
      tlsProtocolNode.add(clientProtocolSupportNode);
    }
    {
      charlesToClientProtocolNode = new DefaultTreeTableNode("Charles 到客户端");
      tlsProtocolNode.add(charlesToClientProtocolNode);
    }
    {
      serverProtocolSelectNode = new DefaultTreeTableNode("服务器选择");
      tlsProtocolNode.add(serverProtocolSelectNode);
    }

    {
      // Sits between the protocol group and session resumption. setChildValue re-inserts it after
      // tlsProtocolNode, so it keeps this place when it comes and goes.
      alertCodeNode = new DefaultTreeTableNode("Alert Code");
      tlsNode.add(alertCodeNode);
    }

    {
      sessionResumptionNode = new DefaultTreeTableNode("会议恢复");
      tlsNode.add(sessionResumptionNode);
    }
    {
      clientRequestSessionIdNode = new DefaultTreeTableNode("客户端请求");
      sessionResumptionNode.add(clientRequestSessionIdNode);
    }
    {
      clientSessionIdNode = new DefaultTreeTableNode("客户端会话 ID");
      sessionResumptionNode.add(clientSessionIdNode);
    }
    {
      charlesRequestSessionIdNode = new DefaultTreeTableNode("Charles 请求");
      sessionResumptionNode.add(charlesRequestSessionIdNode);
    }
    {
      serverSessionIdNode = new DefaultTreeTableNode("服务器会话 ID");
      sessionResumptionNode.add(serverSessionIdNode);
    }

    {
      cipherSuiteNode = new DefaultTreeTableNode("密码套件");
      tlsNode.add(cipherSuiteNode);
    }
    {
      clientCipherSuitesNode = new DefaultTreeTableNode("客户端支持");
      cipherSuiteNode.add(clientCipherSuitesNode);
    }
    {
      charlesToClientCipherNode = new DefaultTreeTableNode("Charles 到客户端");
      cipherSuiteNode.add(charlesToClientCipherNode);
    }
    {
      serverCipherSelectNode = new DefaultTreeTableNode("服务器选择");
      cipherSuiteNode.add(serverCipherSelectNode);
    }

    {
      alpnNode = new DefaultTreeTableNode("ALPN");
      tlsNode.add(alpnNode);
    }
    {
      clientAlpnNode = new DefaultTreeTableNode("客户端支持");
      alpnNode.add(clientAlpnNode);
    }
    {
      charlesAlpnNode = new DefaultTreeTableNode("Charles 支持");
      alpnNode.add(charlesAlpnNode);
    }
    {
      serverAlpnNode = new DefaultTreeTableNode("服务器选择");
      alpnNode.add(serverAlpnNode);
    }

    {
      clientCertificatesNode = new DefaultTreeTableNode("客户端证书");
      tlsNode.add(clientCertificatesNode);
    }

    {
      serverCertificatesNode = new DefaultTreeTableNode("服务器证书");
      tlsNode.add(serverCertificatesNode);
    }

    {
      extensionsNode = new DefaultTreeTableNode("扩展");
      tlsNode.add(extensionsNode);
    }
    {
      clientExtensionsNode = new DefaultTreeTableNode("客户端");
      extensionsNode.add(clientExtensionsNode);
    }
    {
      charlesToClientExtensionsNode = new DefaultTreeTableNode("Charles 到客户端");
      extensionsNode.add(charlesToClientExtensionsNode);
    }
    {
      charlesToServerExtensionsNode = new DefaultTreeTableNode("Charles 到服务器");
      extensionsNode.add(charlesToServerExtensionsNode);
    }
    {
      serverExtensionsNode = new DefaultTreeTableNode("服务器");
      extensionsNode.add(serverExtensionsNode);
    }

    {
      // The method and keep-alive rows follow the whole TLS subtree, so they appear after it in
      // the view.
      methodNode = new DefaultTreeTableNode("方法");
      rootNode.add(methodNode);
    }

    {
      keepAliveNode = new DefaultTreeTableNode("保持活动状态");
      rootNode.add(keepAliveNode);
    }

    {
      contentTypeNode = new DefaultTreeTableNode("内容类型");
      rootNode.add(contentTypeNode);
    }

    {
      clientAddressNode = new DefaultTreeTableNode("客户端地址");
      rootNode.add(clientAddressNode);
    }

    {
      remoteAddressNode = new DefaultTreeTableNode("远程地址");
      rootNode.add(remoteAddressNode);
    }

    {
      connectionAttributesNode = new DefaultTreeTableNode("连接");
      rootNode.add(connectionAttributesNode);
    }

    // The WebSocket group is filled with its children first and attached to the root only at the
    // end of this block. Its position is therefore after the connection attributes row.
    webSocketsNode = new DefaultTreeTableNode("WebSockets");
    {
      webSocketOriginNode = new DefaultTreeTableNode("起源");
      webSocketsNode.add(webSocketOriginNode);
    }
    {
      webSocketVersionNode = new DefaultTreeTableNode("版本");
      webSocketsNode.add(webSocketVersionNode);
    }
    {
      webSocketProtocolNode = new DefaultTreeTableNode("协议");
      webSocketsNode.add(webSocketProtocolNode);
    }
    {
      webSocketExtensionsNode = new DefaultTreeTableNode("扩展");
      webSocketsNode.add(webSocketExtensionsNode);
    }
    {
      sentMessagesNode = new DefaultTreeTableNode("发送消息");
      webSocketsNode.add(sentMessagesNode);
    }
    {
      receivedMessagesNode = new DefaultTreeTableNode("收到消息");
      webSocketsNode.add(receivedMessagesNode);
    }
    {
      sentControlFramesNode = new DefaultTreeTableNode("发送控制帧");
      webSocketsNode.add(sentControlFramesNode);
    }
    {
      receivedControlFramesNode = new DefaultTreeTableNode("接收控制帧");
      webSocketsNode.add(receivedControlFramesNode);
    }
    // Attaching here, after the connection row, fixes the group's position among the root's
    // children.
    rootNode.add(webSocketsNode);


    // timings
    DefaultTreeTableNode timingsNode = new DefaultTreeTableNode("时间轴");
    {
      requestStartTimeNode = new DefaultTreeTableNode("请求开始时间");
      timingsNode.add(requestStartTimeNode);
    }
    {
      requestEndTimeNode = new DefaultTreeTableNode("请求结束时间");
      timingsNode.add(requestEndTimeNode);
    }
    {
      responseStartTimeNode = new DefaultTreeTableNode("响应开始时间");
      timingsNode.add(responseStartTimeNode);
    }
    {
      responseEndTimeNode = new DefaultTreeTableNode("响应结束时间");
      timingsNode.add(responseEndTimeNode);
    }
    {
      durationNode = new DefaultTreeTableNode("持续时间");
      timingsNode.add(durationNode);
    }
    {
      dnsDurationNode = new DefaultTreeTableNode("DNS");
      timingsNode.add(dnsDurationNode);
    }
    {
      connectDurationNode = new DefaultTreeTableNode("连接");
      timingsNode.add(connectDurationNode);
    }
    {
      tlsHandshakeDurationNode = new DefaultTreeTableNode("TLS 握手");
      timingsNode.add(tlsHandshakeDurationNode);
    }
    {
      requestDurationNode = new DefaultTreeTableNode("请求");
      timingsNode.add(requestDurationNode);
    }
    {
      responseDurationNode = new DefaultTreeTableNode("响应");
      timingsNode.add(responseDurationNode);
    }
    {
      latencyNode = new DefaultTreeTableNode("延迟");
      timingsNode.add(latencyNode);
    }
    {
      speedNode = new DefaultTreeTableNode("速度");
      timingsNode.add(speedNode);
    }
    {
      requestSpeedNode = new DefaultTreeTableNode("请求速度");
      timingsNode.add(requestSpeedNode);
    }
    {
      responseSpeedNode = new DefaultTreeTableNode("响应速度");
      timingsNode.add(responseSpeedNode);
    }
    // The timings and sizes groups are held only in locals, so no field refers to them. Their rows
    // are reached afterwards through the child fields.
    rootNode.add(timingsNode);

    // sizes
    DefaultTreeTableNode sizesNode = new DefaultTreeTableNode("大小");
    {
      // Shows the total request size itself and also parents the request breakdown rows that
      // follow.
      requestSizeNode = new DefaultTreeTableNode("请求");
      sizesNode.add(requestSizeNode);
    }
    {
      requestTlsHandshakeSizeNode = new DefaultTreeTableNode("TLS 握手");
      requestSizeNode.add(requestTlsHandshakeSizeNode);
    }
    {
      requestHeaderSizeNode = new DefaultTreeTableNode("标头");
      requestSizeNode.add(requestHeaderSizeNode);
    }
    {
      querySizeNode = new DefaultTreeTableNode("查询字符串");
      requestSizeNode.add(querySizeNode);
    }
    {
      requestCookiesSizeNode = new DefaultTreeTableNode("Cookies");
      requestSizeNode.add(requestCookiesSizeNode);
    }
    {
      requestBodySizeNode = new DefaultTreeTableNode("正文");
      requestSizeNode.add(requestBodySizeNode);
    }
    {
      requestDecodedBodySizeNode = new DefaultTreeTableNode("未压缩正文");
      requestSizeNode.add(requestDecodedBodySizeNode);
    }
    {
      requestEncodingNode = new DefaultTreeTableNode("压缩");
      requestSizeNode.add(requestEncodingNode);
    }
    {
      // Mirrors the request subtree. It shows the total response size and parents the response
      // breakdown rows.
      responseSizeNode = new DefaultTreeTableNode("响应");
      sizesNode.add(responseSizeNode);
    }
    {
      responseTlsHandshakeSizeNode = new DefaultTreeTableNode("TLS 握手");
      responseSizeNode.add(responseTlsHandshakeSizeNode);
    }
    {
      responseHeaderSizeNode = new DefaultTreeTableNode("标头");
      responseSizeNode.add(responseHeaderSizeNode);
    }
    {
      responseCookiesSizeNode = new DefaultTreeTableNode("Cookies");
      responseSizeNode.add(responseCookiesSizeNode);
    }
    {
      responseBodySizeNode = new DefaultTreeTableNode("正文");
      responseSizeNode.add(responseBodySizeNode);
    }
    {
      responseDecodedBodySizeNode = new DefaultTreeTableNode("未压缩正文");
      responseSizeNode.add(responseDecodedBodySizeNode);
    }
    {
      responseEncodingNode = new DefaultTreeTableNode("压缩");
      responseSizeNode.add(responseEncodingNode);
    }
    {
      totalSizeNode = new DefaultTreeTableNode("总计");
      sizesNode.add(totalSizeNode);
    }
    rootNode.add(sizesNode);
  }

  /**
   * Always returns the same model instance. update changes its contents rather than replacing it.
   */
  @Override
  public final TreeTableModel getModel() {
    return treeModel;
  }

  /**
   * Appends a fresh copy of the constructor's skeleton to rootNode and rebinds every node field to
   * the new nodes. It removes nothing already under the root and fires no model events, so a
   * caller must clear the root first and reload treeModel afterwards.
   */
  private void populateTree() {
    {
      urlNode = new DefaultTreeTableNode("URL");
      rootNode.add(urlNode);
    }
    {
      statusNode = new DefaultTreeTableNode("状态");
      rootNode.add(statusNode);
    }
    {
      failureNode = new DefaultTreeTableNode("失败");
      rootNode.add(failureNode);
    }
    {
      notesNode = new DefaultTreeTableNode("注释");
      rootNode.add(notesNode);
    }
    {
      responseCodeNode = new DefaultTreeTableNode("响应代码");
      rootNode.add(responseCodeNode);
    }
    {
      protocolNode = new DefaultTreeTableNode("协议");
      rootNode.add(protocolNode);
    }

    // TLS
    {
      tlsNode = new DefaultTreeTableNode("TLS");
      rootNode.add(tlsNode);
    }
    {
      tlsProtocolNode = new DefaultTreeTableNode("协议");
      tlsNode.add(tlsProtocolNode);
    }
    {
      clientProtocolSupportNode = new DefaultTreeTableNode("客户端支持");
      tlsProtocolNode.add(clientProtocolSupportNode);
    }
    {
      charlesToClientProtocolNode = new DefaultTreeTableNode("Charles 到客户端");
      tlsProtocolNode.add(charlesToClientProtocolNode);
    }
    {
      serverProtocolSelectNode = new DefaultTreeTableNode("服务器选择");
      tlsProtocolNode.add(serverProtocolSelectNode);
    }
    {
      alertCodeNode = new DefaultTreeTableNode("Alert Code");
      tlsNode.add(alertCodeNode);
    }
    {
      sessionResumptionNode = new DefaultTreeTableNode("会议恢复");
      tlsNode.add(sessionResumptionNode);
    }
    {
      clientRequestSessionIdNode = new DefaultTreeTableNode("客户端请求");
      sessionResumptionNode.add(clientRequestSessionIdNode);
    }
    {
      clientSessionIdNode = new DefaultTreeTableNode("客户端会话 ID");
      sessionResumptionNode.add(clientSessionIdNode);
    }
    {
      charlesRequestSessionIdNode = new DefaultTreeTableNode("Charles 请求");
      sessionResumptionNode.add(charlesRequestSessionIdNode);
    }
    {
      serverSessionIdNode = new DefaultTreeTableNode("服务器会话 ID");
      sessionResumptionNode.add(serverSessionIdNode);
    }
    {
      cipherSuiteNode = new DefaultTreeTableNode("密码套件");
      tlsNode.add(cipherSuiteNode);
    }
    {
      clientCipherSuitesNode = new DefaultTreeTableNode("客户端支持");
      cipherSuiteNode.add(clientCipherSuitesNode);
    }
    {
      charlesToClientCipherNode = new DefaultTreeTableNode("Charles 到客户端");
      cipherSuiteNode.add(charlesToClientCipherNode);
    }
    {
      serverCipherSelectNode = new DefaultTreeTableNode("服务器选择");
      cipherSuiteNode.add(serverCipherSelectNode);
    }
    {
      alpnNode = new DefaultTreeTableNode("ALPN");
      tlsNode.add(alpnNode);
    }
    {
      clientAlpnNode = new DefaultTreeTableNode("客户端支持");
      alpnNode.add(clientAlpnNode);
    }
    {
      charlesAlpnNode = new DefaultTreeTableNode("Charles 支持");
      alpnNode.add(charlesAlpnNode);
    }
    {
      serverAlpnNode = new DefaultTreeTableNode("服务器选择");
      alpnNode.add(serverAlpnNode);
    }
    {
      clientCertificatesNode = new DefaultTreeTableNode("客户端证书");
      tlsNode.add(clientCertificatesNode);
    }
    {
      serverCertificatesNode = new DefaultTreeTableNode("服务器证书");
      tlsNode.add(serverCertificatesNode);
    }
    {
      extensionsNode = new DefaultTreeTableNode("扩展");
      tlsNode.add(extensionsNode);
    }
    {
      clientExtensionsNode = new DefaultTreeTableNode("客户端");
      extensionsNode.add(clientExtensionsNode);
    }
    {
      charlesToClientExtensionsNode = new DefaultTreeTableNode("Charles 到客户端");
      extensionsNode.add(charlesToClientExtensionsNode);
    }
    {
      charlesToServerExtensionsNode = new DefaultTreeTableNode("Charles 到服务器");
      extensionsNode.add(charlesToServerExtensionsNode);
    }
    {
      serverExtensionsNode = new DefaultTreeTableNode("服务器");
      extensionsNode.add(serverExtensionsNode);
    }
    {
      methodNode = new DefaultTreeTableNode("方法");
      rootNode.add(methodNode);
    }
    {
      keepAliveNode = new DefaultTreeTableNode("保持活动状态");
      rootNode.add(keepAliveNode);
    }
    {
      contentTypeNode = new DefaultTreeTableNode("内容类型");
      rootNode.add(contentTypeNode);
    }
    {
      clientAddressNode = new DefaultTreeTableNode("客户端地址");
      rootNode.add(clientAddressNode);
    }
    {
      remoteAddressNode = new DefaultTreeTableNode("远程地址");
      rootNode.add(remoteAddressNode);
    }
    {
      connectionAttributesNode = new DefaultTreeTableNode("连接");
      rootNode.add(connectionAttributesNode);
    }

    {
      webSocketsNode = new DefaultTreeTableNode("WebSockets");
      {
        webSocketOriginNode = new DefaultTreeTableNode("起源");
        webSocketsNode.add(webSocketOriginNode);
      }
      {
        webSocketVersionNode = new DefaultTreeTableNode("版本");
        webSocketsNode.add(webSocketVersionNode);
      }
      {
        webSocketProtocolNode = new DefaultTreeTableNode("协议");
        webSocketsNode.add(webSocketProtocolNode);
      }
      {
        webSocketExtensionsNode = new DefaultTreeTableNode("扩展");
        webSocketsNode.add(webSocketExtensionsNode);
      }
      {
        sentMessagesNode = new DefaultTreeTableNode("发送消息");
        webSocketsNode.add(sentMessagesNode);
      }
      {
        receivedMessagesNode = new DefaultTreeTableNode("收到消息");
        webSocketsNode.add(receivedMessagesNode);
      }
      {
        sentControlFramesNode = new DefaultTreeTableNode("发送控制帧");
        webSocketsNode.add(sentControlFramesNode);
      }
      {
        receivedControlFramesNode = new DefaultTreeTableNode("接收控制帧");
        webSocketsNode.add(receivedControlFramesNode);
      }
      rootNode.add(webSocketsNode);
    }

    // timings
    DefaultTreeTableNode timingsNode = new DefaultTreeTableNode("时间轴");
    {
      requestStartTimeNode = new DefaultTreeTableNode("请求开始时间");
      timingsNode.add(requestStartTimeNode);
    }
    {
      requestEndTimeNode = new DefaultTreeTableNode("请求结束时间");
      timingsNode.add(requestEndTimeNode);
    }
    {
      responseStartTimeNode = new DefaultTreeTableNode("响应开始时间");
      timingsNode.add(responseStartTimeNode);
    }
    {
      responseEndTimeNode = new DefaultTreeTableNode("响应结束时间");
      timingsNode.add(responseEndTimeNode);
    }
    {
      durationNode = new DefaultTreeTableNode("持续时间");
      timingsNode.add(durationNode);
    }
    {
      dnsDurationNode = new DefaultTreeTableNode("DNS");
      timingsNode.add(dnsDurationNode);
    }
    {
      connectDurationNode = new DefaultTreeTableNode("连接");
      timingsNode.add(connectDurationNode);
    }
    {
      tlsHandshakeDurationNode = new DefaultTreeTableNode("TLS 握手");
      timingsNode.add(tlsHandshakeDurationNode);
    }
    {
      requestDurationNode = new DefaultTreeTableNode("请求");
      timingsNode.add(requestDurationNode);
    }
    {
      responseDurationNode = new DefaultTreeTableNode("响应");
      timingsNode.add(responseDurationNode);
    }
    {
      latencyNode = new DefaultTreeTableNode("延迟");
      timingsNode.add(latencyNode);
    }
    {
      speedNode = new DefaultTreeTableNode("速度");
      timingsNode.add(speedNode);
    }
    {
      requestSpeedNode = new DefaultTreeTableNode("请求速度");
      timingsNode.add(requestSpeedNode);
    }
    {
      responseSpeedNode = new DefaultTreeTableNode("响应速度");
      timingsNode.add(responseSpeedNode);
    }
    rootNode.add(timingsNode);

    // sizes
    DefaultTreeTableNode sizesNode = new DefaultTreeTableNode("大小");
    {
      requestSizeNode = new DefaultTreeTableNode("请求");
      sizesNode.add(requestSizeNode);
    }
    {
      requestTlsHandshakeSizeNode = new DefaultTreeTableNode("TLS 握手");
      requestSizeNode.add(requestTlsHandshakeSizeNode);
    }
    {
      requestHeaderSizeNode = new DefaultTreeTableNode("标头");
      requestSizeNode.add(requestHeaderSizeNode);
    }
    {
      querySizeNode = new DefaultTreeTableNode("查询字符串");
      requestSizeNode.add(querySizeNode);
    }
    {
      requestCookiesSizeNode = new DefaultTreeTableNode("Cookies");
      requestSizeNode.add(requestCookiesSizeNode);
    }
    {
      requestBodySizeNode = new DefaultTreeTableNode("正文");
      requestSizeNode.add(requestBodySizeNode);
    }
    {
      requestDecodedBodySizeNode = new DefaultTreeTableNode("未压缩正文");
      requestSizeNode.add(requestDecodedBodySizeNode);
    }
    {
      requestEncodingNode = new DefaultTreeTableNode("压缩");
      requestSizeNode.add(requestEncodingNode);
    }
    {
      responseSizeNode = new DefaultTreeTableNode("响应");
      sizesNode.add(responseSizeNode);
    }
    {
      responseTlsHandshakeSizeNode = new DefaultTreeTableNode("TLS 握手");
      responseSizeNode.add(responseTlsHandshakeSizeNode);
    }
    {
      responseHeaderSizeNode = new DefaultTreeTableNode("标头");
      responseSizeNode.add(responseHeaderSizeNode);
    }
    {
      responseCookiesSizeNode = new DefaultTreeTableNode("Cookies");
      responseSizeNode.add(responseCookiesSizeNode);
    }
    {
      responseBodySizeNode = new DefaultTreeTableNode("正文");
      responseSizeNode.add(responseBodySizeNode);
    }
    {
      responseDecodedBodySizeNode = new DefaultTreeTableNode("未压缩正文");
      responseSizeNode.add(responseDecodedBodySizeNode);
    }
    {
      responseEncodingNode = new DefaultTreeTableNode("压缩");
      responseSizeNode.add(responseEncodingNode);
    }
    {
      totalSizeNode = new DefaultTreeTableNode("总计");
      sizesNode.add(totalSizeNode);
    }
    rootNode.add(sizesNode);
  }

  /**
   * Only the first element is read. The array must be non-empty and its first element a
   * Transaction, or the cast or index throws.
   */
  @Override
  public final void update(ModelNode[] modelNodes) {
    Transaction transaction = (Transaction) modelNodes[0];
    updateFromTransaction(transaction);
  }

  /**
   * Writes every row in one pass. Order matters in two places: the failure row is settled before
   * the notes row picks its anchor, and treeModel.reload runs after the extension lists but before
   * the connection attributes are rebuilt, which then need their own structure event.
   */
  private void updateFromTransaction(Transaction aTransaction) {
    // update from transaction
    urlNode.setValue(aTransaction.toString());

    // The TLS section below takes one of three branches: a negotiated protocol (getSslProtocol
    // non-null), a handshake the client proposed but that did not complete, or no TLS at all.
    protocolNode.setValue(aTransaction.getProtocolVersion());
    if (aTransaction.getSslProtocol() != null) {
      // The group row combines protocol and cipher suite, for example "TLSv1.3
      // (TLS_AES_128_GCM_SHA256)".
      tlsNode.setValue(aTransaction.getSslProtocol() + " (" + aTransaction.getCipherSuite() + ")");
      // session resumption
      sessionResumptionNode.setValue(
              describeSslSessionReuse(aTransaction)
      );

      // formatBytes renders a null id as DASH and an empty id as an empty string. This lets a
      // missing id be told apart from an id of zero length.
      clientRequestSessionIdNode.setValue(formatBytes(aTransaction.getClientProposedSslSessionID()));
      serverSessionIdNode.setValue(formatBytes(aTransaction.getSslSessionID()));
      // With neither a client-side nor a proposed session id, only two id rows remain, and they
      // get the shorter labels. setName does not notify the model, so nodeChanged is fired for
      // each relabelled row.
      if (aTransaction.getClientSslSessionID() == null && aTransaction.getProposedSslSessionID() == null) {
        clientRequestSessionIdNode.setName("请求");
        treeModel.nodeChanged(clientRequestSessionIdNode);
        serverSessionIdNode.setName("会话 ID");
        treeModel.nodeChanged(serverSessionIdNode);
        removeNode(clientSessionIdNode);
        removeNode(charlesRequestSessionIdNode);
      } else {
        // Restores the longer labels and re-attaches the two middle rows. clientSessionIdNode must
        // be inserted first, because it is the anchor for charlesRequestSessionIdNode on the next
        // line. addChildAfter skips rows that are already present, so repeated updates never
        // duplicate them.
        clientRequestSessionIdNode.setName("客户端请求");
        treeModel.nodeChanged(clientRequestSessionIdNode);
        serverSessionIdNode.setName("服务器会话 ID");
        treeModel.nodeChanged(serverSessionIdNode);
        addChildAfter(sessionResumptionNode, clientSessionIdNode, clientRequestSessionIdNode);
        clientSessionIdNode.setValue(formatBytes(aTransaction.getClientSslSessionID()));
        addChildAfter(sessionResumptionNode, charlesRequestSessionIdNode, clientSessionIdNode);
        charlesRequestSessionIdNode.setValue(formatBytes(aTransaction.getProposedSslSessionID()));
      }

      // protocol
      tlsProtocolNode.setValue(aTransaction.getSslProtocol());
      // valueOrDash is used here because the client-proposed protocol may be absent even when a
      // protocol was negotiated.
      clientProtocolSupportNode.setValue(valueOrDash(aTransaction.getClientProposedSslProtocol()));
      serverProtocolSelectNode.setValue(aTransaction.getSslProtocol());
      // A null client-side protocol detaches the row. Otherwise the row gets the value and is
      // re-attached after the server-selected row.
      setChildValue(tlsProtocolNode, charlesToClientProtocolNode, serverProtocolSelectNode, aTransaction.getClientSslProtocol());

      // alertDescription returns null for alert byte 0, so the alert row appears only when an
      // alert was recorded.
      setChildValue(tlsNode, alertCodeNode, tlsProtocolNode, alertDescription(aTransaction.getSslAlert()));

      // cipher suite
      cipherSuiteNode.setValue(aTransaction.getCipherSuite());
      clientCipherSuitesNode.setValue(aTransaction.getClientProposedCipherSuites());
      serverCipherSelectNode.setValue(aTransaction.getCipherSuite());
      // Same rule as for the protocol: the intermediate cipher row exists only while
      // getClientCipherSuite is non-null.
      setChildValue(cipherSuiteNode, charlesToClientCipherNode, serverCipherSelectNode, aTransaction.getClientCipherSuite());

      // ALPN
      alpnNode.setValue(valueOrDash(aTransaction.getAlpnProtocol()));
      // valueOrDash passes a List through unchanged, so a list of offered protocols is stored as
      // the list itself rather than as a string.
      clientAlpnNode.setValue(valueOrDash(aTransaction.getClientProposedAlpnProtocols()));
      serverAlpnNode.setValue(valueOrDash(aTransaction.getAlpnProtocol()));
      setChildValue(alpnNode, charlesAlpnNode, serverAlpnNode, aTransaction.getProposedAlpnProtocols());
    } else if (aTransaction.getClientProposedSslProtocol() != null) {
      String alertDescription = alertDescription(aTransaction.getSslAlert());
      // With proposed protocol "TLSv1.2" and alert 40, the value is "TLSv1.2 [失败:
      // handshake_failure (40)]". With no alert, only the protocol is shown.
      tlsNode.setValue(aTransaction.getClientProposedSslProtocol() + (alertDescription == null ? "" : " [失败: " + alertDescription + "]"));
      // session
      sessionResumptionNode.setValue(DASH);
      clientRequestSessionIdNode.setValue(formatBytes(aTransaction.getClientProposedSslSessionID()));
      // Only the client's requested id and the server id are kept. The intermediate session rows
      // make no sense without a negotiated session.
      removeNode(clientSessionIdNode);
      removeNode(charlesRequestSessionIdNode);
      serverSessionIdNode.setValue(formatBytes(aTransaction.getSslSessionID()));

      // protocol
      tlsProtocolNode.setValue(aTransaction.getClientProposedSslProtocol());
      clientProtocolSupportNode.setValue(aTransaction.getClientProposedSslProtocol());
      serverProtocolSelectNode.setValue(valueOrDash(aTransaction.getSslProtocol()));
      // Nothing was negotiated on the client leg, so the intermediate protocol, cipher and ALPN
      // rows are detached in this branch.
      removeNode(charlesToClientProtocolNode);
      // Reuses the alert text computed above. A null value detaches the row, just as in the
      // negotiated branch.
      setChildValue(tlsNode, alertCodeNode, tlsProtocolNode, alertDescription);

      // cipher suite
      cipherSuiteNode.setValue(valueOrDash(aTransaction.getCipherSuite()));
      clientCipherSuitesNode.setValue(aTransaction.getClientProposedCipherSuites());
      serverCipherSelectNode.setValue(valueOrDash(aTransaction.getCipherSuite()));
      removeNode(charlesToClientCipherNode);

      // ALPN
      alpnNode.setValue(valueOrDash(aTransaction.getAlpnProtocol()));
      clientAlpnNode.setValue(valueOrDash(aTransaction.getClientProposedAlpnProtocols()));
      serverAlpnNode.setValue(valueOrDash(aTransaction.getAlpnProtocol()));
      removeNode(charlesAlpnNode);
    } else {
      // No TLS at all. Every TLS row is set to DASH, and all optional TLS rows are detached,
      // including the alert row.
      tlsNode.setValue(DASH);

      // session
      sessionResumptionNode.setValue(DASH);
      clientRequestSessionIdNode.setValue(DASH);
      removeNode(clientSessionIdNode);
      removeNode(charlesRequestSessionIdNode);
      serverSessionIdNode.setValue(DASH);

      // protocol
      tlsProtocolNode.setValue(DASH);
      clientProtocolSupportNode.setValue(DASH);
      serverProtocolSelectNode.setValue(DASH);
      removeNode(charlesToClientProtocolNode);
      removeNode(alertCodeNode);

      // cipher suite
      cipherSuiteNode.setValue(DASH);
      clientCipherSuitesNode.setValue(DASH);
      serverCipherSelectNode.setValue(DASH);
      removeNode(charlesToClientCipherNode);

      // ALPN
      alpnNode.setValue(DASH);
      clientAlpnNode.setValue(DASH);
      serverAlpnNode.setValue(DASH);
      removeNode(charlesAlpnNode);
    }

    methodNode.setValue(aTransaction.getMethod());

    // Three states are distinguished. Null shows DASH, true shows yes, and false shows no with a
    // note when the client side of the connection was still kept alive.
    if (aTransaction.getKeptAlive() != null) {
      if (aTransaction.getKeptAlive()) {
        keepAliveNode.setValue("是");
      } else if (Boolean.TRUE.equals(aTransaction.getClientKeptAlive())) {
        keepAliveNode.setValue("否 (客户端连接保持活动状态)");
      } else {
        keepAliveNode.setValue("否");
      }
    } else {
      keepAliveNode.setValue(DASH);
    }

    // timings
    if (aTransaction.getStartTime() != null) {
      // formatTime comes from the superclass, and each of the four timestamps falls back to DASH
      // when it is null.
      requestStartTimeNode.setValue(formatTime(aTransaction.getStartTime()));
    } else {
      requestStartTimeNode.setValue(DASH);
    }

    // set the response status code on the nodeObject (only for HTTP - no status exists for other protocols)
    if (aTransaction.getResponseHeader() != null) {
      // Only HttpFields carries a status. Other header types show DASH for the code, but still
      // have their content type read below.
      if (aTransaction.getResponseHeader() instanceof HttpFields) {
        // Starts from the numeric status and appends the description when there is one, so 200
        // with "OK" becomes "200 OK". A ProxyException from the description lookup is ignored and
        // leaves the bare number.
        StringBuilder statusString = new StringBuilder(String.valueOf(((HttpFields) aTransaction.getResponseHeader()).getResponseStatus()));
        try {
          String statusDescription = ((HttpFields) aTransaction.getResponseHeader()).getResponseStatusDescription();
          if (statusDescription != null) {
            statusString.append(" ").append(statusDescription);
          }
        } catch (ProxyException ex) {
        }
        responseCodeNode.setValue(statusString.toString());
      } else {
        responseCodeNode.setValue(DASH);
      }
      // ContentTypeUtils is given DASH as the fallback when the header has no content type.
      contentTypeNode.setValue(ContentTypeUtils.getContentType(aTransaction.getResponseHeader(), DASH));
    } else {
      responseCodeNode.setValue(DASH);
      contentTypeNode.setValue(DASH);
    }

    if (aTransaction.getRequestCompleteTime() != null) {
      requestEndTimeNode.setValue(formatTime(aTransaction.getRequestCompleteTime()));
    } else {
      requestEndTimeNode.setValue(DASH);
    }

    if (aTransaction.getResponseBeginTime() != null) {
      responseStartTimeNode.setValue(formatTime(aTransaction.getResponseBeginTime()));
    } else {
      responseStartTimeNode.setValue(DASH);
    }

    if (aTransaction.getEndTime() != null) {
      responseEndTimeNode.setValue(formatTime(aTransaction.getEndTime()));
    } else {
      responseEndTimeNode.setValue(DASH);
    }

    // set addresses for both remote and client host/port
    if (aTransaction.getRemoteAddress() == null) {
      // A null address shows DASH. A negative port is treated as unknown, so only the address is
      // shown. Otherwise the result has the form "address:port".
      remoteAddressNode.setValue(DASH);
    } else if (aTransaction.getActualPort() < 0) {
      remoteAddressNode.setValue(formatAddress(aTransaction.getRemoteAddress()));
    } else {
      remoteAddressNode.setValue(formatAddress(aTransaction.getRemoteAddress()) + ":" + aTransaction.getActualPort());
    }
    // Same three cases as the remote address, using the client port.
    if (aTransaction.getClientAddress() == null) {
      clientAddressNode.setValue(DASH);
    } else if (aTransaction.getClientPort() < 0) {
      clientAddressNode.setValue(formatAddress(aTransaction.getClientAddress()));
    } else {
      clientAddressNode.setValue(formatAddress(aTransaction.getClientAddress()) + ":" + aTransaction.getClientPort());
    }

    // request size - if the request has a request body show the request size on the node. Some requests the header won't
    // be set because this is non-HTTP traffic
    if (aTransaction.hasRequestBody() || aTransaction.getRequestHeader() != null) {
      // A total is shown when there is either a body or a header. Non-HTTP traffic can have a body
      // without a header.
      requestSizeNode.setValue(formatter.formatSize(aTransaction.getTotalRequestSize()));
    } else {
      requestSizeNode.setValue(DASH);
    }

    // response size - if the response has a response body show the response size on the node. Some requests the header won't
    // be set because this is non-HTTP traffic
    if (aTransaction.hasResponseBody() || aTransaction.getResponseHeader() != null) {
      responseSizeNode.setValue(formatter.formatSize(aTransaction.getTotalResponseSize()));
    } else {
      responseSizeNode.setValue(DASH);
    }

    if (aTransaction.getQuery() != null) {
      // The query size is its byte length as measured by Fields.byteLength, not its character
      // count.
      querySizeNode.setValue(formatter.formatSize(Fields.byteLength(aTransaction.getQuery())));
    } else {
      querySizeNode.setValue(DASH);
    }

    // the transaction may have a request body
    if (aTransaction.hasRequestBody()) {
      requestBodySizeNode.setValue(formatter.formatSize(aTransaction.getRequestSize()));
    } else {
      requestBodySizeNode.setValue(DASH);
    }

    // the transaction may have a response body
    if (aTransaction.hasResponseBody()) {
      responseBodySizeNode.setValue(formatter.formatSize(aTransaction.getResponseSize()));
    } else {
      responseBodySizeNode.setValue(DASH);
    }

    // the transaction may have a request header
    if (aTransaction.getRequestHeader() != null) {
      // A CONNECT whose header size is recorded as zero shows DASH instead of a zero size.
      if (aTransaction.getRequestHeaderSize() == 0 && "CONNECT".equals(aTransaction.getMethod())) {
        requestHeaderSizeNode.setValue(DASH);
      } else {
        requestHeaderSizeNode.setValue(formatter.formatSize(aTransaction.getRequestHeaderSize()));
      }

      // if there are cookies on the request header show the size on the node
      String[] requestCookies = aTransaction.getRequestHeader().getFieldValues("Cookie");
      // A null array means there is no Cookie field. Only the values are summed, not the field
      // names, so two Cookie values of 10 and 25 bytes give 35.
      if (requestCookies != null) {
        int cookiesSize = 0;
        for (int i = 0; i < requestCookies.length; i++) {
          String requestCookie = requestCookies[i];
          cookiesSize += Fields.byteLength(requestCookie);
        }
        requestCookiesSizeNode.setValue(formatter.formatSize(cookiesSize));
      } else {
        requestCookiesSizeNode.setValue(DASH);
      }
    } else {
      requestHeaderSizeNode.setValue(DASH);
      requestCookiesSizeNode.setValue(DASH);
    }

    // A handshake size of zero means no handshake bytes were counted for that side, so DASH is
    // shown instead of a zero size.
    if (aTransaction.getRequestHandshakeSize() == 0) {
      requestTlsHandshakeSizeNode.setValue(DASH);
    } else {
      requestTlsHandshakeSizeNode.setValue(formatter.formatSize(aTransaction.getRequestHandshakeSize()));
    }
    if (aTransaction.getResponseHandshakeSize() == 0) {
      responseTlsHandshakeSizeNode.setValue(DASH);
    } else {
      responseTlsHandshakeSizeNode.setValue(formatter.formatSize(aTransaction.getResponseHandshakeSize()));
    }

    // the transaction may have a response header
    if (aTransaction.getResponseHeader() != null) {
      // Same CONNECT rule as for the request header size.
      if (aTransaction.getResponseHeaderSize() == 0 && "CONNECT".equals(aTransaction.getMethod())) {
        responseHeaderSizeNode.setValue(DASH);
      } else {
        responseHeaderSizeNode.setValue(formatter.formatSize(aTransaction.getResponseHeaderSize()));
      }

      // if there are cookies on the response header show the size on the node
      String[] responseCookies = aTransaction.getResponseHeader().getFieldValues("Set-Cookie");
      // Sums the byte lengths of every Set-Cookie value in the same way the request side sums
      // Cookie values.
      if (responseCookies != null) {
        int cookiesSize = 0;
        for (int i = 0; i < responseCookies.length; i++) {
          String responseCookie = responseCookies[i];
          cookiesSize += Fields.byteLength(responseCookie);
        }
        responseCookiesSizeNode.setValue(formatter.formatSize(cookiesSize));
      } else {
        responseCookiesSizeNode.setValue(DASH);
      }
    } else {
      responseHeaderSizeNode.setValue(DASH);
      responseCookiesSizeNode.setValue(DASH);
    }

    // update the transactions total size value on the nodeObject
    long totalSize = aTransaction.getTotalSize();
    // A total of zero or less shows DASH, so a transaction with no bytes never displays a zero
    // size.
    if (totalSize > 0) {
      totalSizeNode.setValue(formatter.formatSize(totalSize));
    } else {
      totalSizeNode.setValue(DASH);
    }

    // Each derived figure comes from the TransactionTimings helpers with a null second argument. A
    // null result shows DASH. Durations go through formatDuration and rates through formatSpeed.
    Long duration = com.xk72.charles.gui.transaction.viewers.protobuf.TransactionTimings.getDuration(aTransaction, null);
    if (duration != null) {
      durationNode.setValue(formatter.formatDuration(duration));
    } else {
      durationNode.setValue(DASH);
    }
    Long speed = com.xk72.charles.gui.transaction.viewers.protobuf.TransactionTimings.getSpeed(aTransaction, null);
    if (speed != null) {
      speedNode.setValue(formatter.formatSpeed(speed));
    } else {
      speedNode.setValue(DASH);
    }
    Long requestSpeed = com.xk72.charles.gui.transaction.viewers.protobuf.TransactionTimings.getRequestSpeed(aTransaction, null);
    if (requestSpeed != null) {
      requestSpeedNode.setValue(formatter.formatSpeed(requestSpeed));
    } else {
      requestSpeedNode.setValue(DASH);
    }
    Long responseSpeed = com.xk72.charles.gui.transaction.viewers.protobuf.TransactionTimings.getResponseSpeed(aTransaction, null);
    if (responseSpeed != null) {
      responseSpeedNode.setValue(formatter.formatSpeed(responseSpeed));
    } else {
      responseSpeedNode.setValue(DASH);
    }

    // Latency is a duration, so it uses formatDuration even though it sits between the speed rows.
    Long latency = com.xk72.charles.gui.transaction.viewers.protobuf.TransactionTimings.getLatency(aTransaction, null);
    if (latency != null) {
      latencyNode.setValue(formatter.formatDuration(latency));
    } else {
      latencyNode.setValue(DASH);
    }

    // The DNS, connect and TLS handshake durations are read directly from the transaction rather
    // than through the timing helpers.
    if (aTransaction.getDnsDuration() != null) {
      dnsDurationNode.setValue(formatter.formatDuration(aTransaction.getDnsDuration()));
    } else {
      dnsDurationNode.setValue(DASH);
    }
    if (aTransaction.getConnectDuration() != null) {
      connectDurationNode.setValue(formatter.formatDuration(aTransaction.getConnectDuration()));
    } else {
      connectDurationNode.setValue(DASH);
    }
    if (aTransaction.getSslDuration() != null) {
      tlsHandshakeDurationNode.setValue(formatter.formatDuration(aTransaction.getSslDuration()));
    } else {
      tlsHandshakeDurationNode.setValue(DASH);
    }
    Long requestDuration = com.xk72.charles.gui.transaction.viewers.protobuf.TransactionTimings.getRequestDuration(aTransaction, null);
    if (requestDuration != null) {
      requestDurationNode.setValue(formatter.formatDuration(requestDuration));
    } else {
      requestDurationNode.setValue(DASH);
    }
    Long responseDuration = com.xk72.charles.gui.transaction.viewers.protobuf.TransactionTimings.getResponseDuration(aTransaction, null);
    if (responseDuration != null) {
      responseDurationNode.setValue(formatter.formatDuration(responseDuration));
    } else {
      responseDurationNode.setValue(DASH);
    }

    // request compression
    if (aTransaction.getRequestContentEncoding() != null) {
      // The compression row is filled only when a content encoding is recorded. It compares the
      // encoded body size with the decoded size and appends the encoding name, for example "…
      // (gzip)".
      long decodedSize = aTransaction.getDecodedRequestSize();
      requestEncodingNode.setValue(formatCompression(aTransaction.getRequestSize(), decodedSize) + " (" + aTransaction.getRequestContentEncoding() + ")");
      requestDecodedBodySizeNode.setValue(formatter.formatSize(decodedSize));
    } else {
      requestEncodingNode.setValue(DASH);
      requestDecodedBodySizeNode.setValue(DASH);
    }

    // response compression
    if (aTransaction.getResponseContentEncoding() != null) {
      // The response side applies the same rule, comparing the response body size with the decoded
      // response size.
      long decodedSize = aTransaction.getDecodedResponseSize();
      responseEncodingNode.setValue(formatCompression(aTransaction.getResponseSize(), decodedSize) + " (" + aTransaction.getResponseContentEncoding() + ")");
      responseDecodedBodySizeNode.setValue(formatter.formatSize(decodedSize));
    } else {
      responseEncodingNode.setValue(DASH);
      responseDecodedBodySizeNode.setValue(DASH);
    }

    // The failure row is settled before the notes row, because the notes anchor depends on whether
    // the failure row is attached.
    statusNode.setValue(Transaction.getStatusName(aTransaction.getStatus()));
    setChildValue(rootNode, failureNode, statusNode, exceptionText(aTransaction.getException()));
    // Notes go after the failure row when it is present, otherwise directly after the status row.
    // A null note detaches the row.
    setChildValue(rootNode, notesNode, rootNode.contains(failureNode) ? failureNode : statusNode, aTransaction.getNotes());

    // A null WebSocket flag is treated as false. For a WebSocket, the request header is read
    // without a null check.
    if (Boolean.TRUE.equals(aTransaction.getWebSocket())) {
      // With 3 messages sent and 5 received, the group value reads "8 messages (3 sent, 5
      // received)".
      webSocketsNode.setValue(String.format("%d messages (%d sent, %d received)",
              aTransaction.getMessagesSent() + aTransaction.getMessagesReceived(),
              aTransaction.getMessagesSent(),
              aTransaction.getMessagesReceived()));
      Fields requestHeader = aTransaction.getRequestHeader();
      webSocketOriginNode.setValue(valueOrDash(requestHeader.getField("Origin")));
      webSocketVersionNode.setValue(valueOrDash(requestHeader.getField("Sec-WebSocket-Version")));
      webSocketProtocolNode.setValue(valueOrDash(requestHeader.getField("Sec-WebSocket-Protocol")));
      webSocketExtensionsNode.setValue(valueOrDash(requestHeader.getField("Sec-WebSocket-Extensions")));
      // The counters are stored as raw numbers rather than formatted strings.
      sentMessagesNode.setValue(aTransaction.getMessagesSent());
      receivedMessagesNode.setValue(aTransaction.getMessagesReceived());
      sentControlFramesNode.setValue(aTransaction.getControlFramesSent());
      receivedControlFramesNode.setValue(aTransaction.getControlFramesReceived());
    } else {
      webSocketsNode.setValue(DASH);
      webSocketOriginNode.setValue(DASH);
      webSocketVersionNode.setValue(DASH);
      webSocketProtocolNode.setValue(DASH);
      webSocketExtensionsNode.setValue(DASH);
      sentMessagesNode.setValue(DASH);
      receivedMessagesNode.setValue(DASH);
      sentControlFramesNode.setValue(DASH);
      receivedControlFramesNode.setValue(DASH);
    }

    // Children are cleared in both branches, so certificates from the previous transaction never
    // remain. The value becomes the count, or DASH for a null or empty list.
    List<Certificate> clientCertificates = aTransaction.getClientCertificates();
    if (clientCertificates != null && !clientCertificates.isEmpty()) {
      clientCertificatesNode.removeAllChildren();
      clientCertificatesNode.setValue(clientCertificates.size());
      for (Certificate certificate : clientCertificates) {
        clientCertificatesNode.add(certificateNode(certificate));
      }
    } else {
      clientCertificatesNode.removeAllChildren();
      clientCertificatesNode.setValue(DASH);
    }
    // A structure event is needed because this row's children were replaced wholesale.
    treeModel.nodeStructureChanged(clientCertificatesNode);

    List<Certificate> serverCertificates = aTransaction.getServerCertificates();
    if (serverCertificates != null && !serverCertificates.isEmpty()) {
      serverCertificatesNode.removeAllChildren();
      serverCertificatesNode.setValue(serverCertificates.size());
      for (Certificate certificate : serverCertificates) {
        serverCertificatesNode.add(certificateNode(certificate));
      }
    } else {
      serverCertificatesNode.removeAllChildren();
      serverCertificatesNode.setValue(DASH);
    }
    treeModel.nodeStructureChanged(serverCertificatesNode);

    // Only the two middle lists are inset, meaning they are removed when empty. The client and
    // server lists stay attached and show DASH instead.
    updateExtensions(clientExtensionsNode, true, false, aTransaction.getClientProposedExtensions());
    updateExtensions(charlesToClientExtensionsNode, false, true, aTransaction.getClientExtensions());
    updateExtensions(charlesToServerExtensionsNode, true, true, aTransaction.getProposedExtensions());
    updateExtensions(serverExtensionsNode, false, false, aTransaction.getServerExtensions());
    // Full reload after all the structural edits above, so the view re-reads the whole tree.
    treeModel.reload();

    // Retries until one pass over the attribute map finishes without a
    // ConcurrentModificationException. Each pass starts by clearing the children, so rows from a
    // failed pass are discarded.
    for (; ; ) {
      try {
        connectionAttributesNode.removeAllChildren();
        Map<String, Object> connectionAttributes = aTransaction.getConnectionAttributes();
        if (connectionAttributes != null) {
          for (Map.Entry<String, Object> entry : connectionAttributes.entrySet()) {
            // The entry key becomes the row name, and the entry value is stored as it is.
            DefaultTreeTableNode child = new DefaultTreeTableNode(entry.getKey(), entry.getValue());
            connectionAttributesNode.add(child);
          }
        }
        break;
      } catch (ConcurrentModificationException e) {
        // the attributes changed while iterating; start again
      }
    }
    // Needed even after the reload above, because these children were rebuilt after it ran.
    treeModel.nodeStructureChanged(connectionAttributesNode);
  }

  /**
   * Summarises session resumption. Without a client-side session id, any resumption counts. With
   * one, the client and server legs are judged separately. A kept-alive connection short-circuits
   * to N/A in both cases, because no new handshake took place.
   */
  private static String describeSslSessionReuse(Transaction t) {
    if (t.getClientSslSessionID() == null) {
      if (Boolean.TRUE.equals(t.getKeptAlive())) {
        // The server session is counted as resumed when its id is non-empty and equals either the
        // id the client proposed or the id proposed upstream.
        return "N/A (Connection kept alive)";
      } else if (t.getSslSessionID() != null && t.getSslSessionID().length > 0 && Arrays.equals(t.getSslSessionID(), t.getClientProposedSslSessionID())) {
        // session reused
        return "是";
      } else if (t.getSslSessionID() != null && t.getSslSessionID().length > 0 && Arrays.equals(t.getSslSessionID(), t.getProposedSslSessionID())) {
        // session reused
        return "是";
      } else {
        return "否";
      }
    } else {
      // The client leg counts as resumed when its non-empty id equals the id the client proposed,
      // for example both AB:CD. The server leg is judged the same way against the proposed id.
      boolean clientSessionReused = t.getClientSslSessionID() != null && t.getClientSslSessionID().length > 0 && Arrays.equals(t.getClientSslSessionID(), t.getClientProposedSslSessionID());
      boolean serverSessionReused = t.getSslSessionID() != null && t.getSslSessionID().length > 0 && Arrays.equals(t.getSslSessionID(), t.getProposedSslSessionID());

      if (Boolean.TRUE.equals(t.getKeptAlive())) {
        return "N/A (Connection kept alive)";
      } else if (Boolean.TRUE.equals(t.getClientKeptAlive())) {
        if (serverSessionReused) {
          return "是 (服务器会话已恢复, 客户端连接保持活动状态)";
        } else {
          return "否 (服务器会话已重新启动, 客户端连接保持活动状态)";
        }
      } else if (serverSessionReused) {
        if (clientSessionReused) {
          return "是";
        } else {
          return "是 (服务器会话已恢复, 重新启动客户端会话)";
        }
      } else if (clientSessionReused) {
        return "否 (客户端会话恢复, 服务器会话已重新启动)";
      } else {
        return "否";
      }
    }
  }

  /**
   * InetAddress.toString gives "host/literal", or "/literal" when no host name is known. Only the
   * leading slash of the second form is stripped, so the first form is kept whole.
   */
  private static String formatAddress(InetAddress address) {
    String formattedAddress = address.toString();
    if (formattedAddress.startsWith("/")) {
      return formattedAddress.substring(1);
    } else {
      return formattedAddress;
    }
  }

  /**
   * Returns null for 0, which callers treat as no alert and which makes setChildValue detach the
   * alert row. Any other byte gives "name (code)", for example 40 gives "handshake_failure (40)".
   */
  private String alertDescription(byte alert) {
    if (alert == 0) {
      return null;
    }
    return new StringBuilder()
            .append(alertName(alert))
            .append(" (")
            .append(alert)
            .append(")")
            .toString();
  }

  /**
   * Maps TLS alert description codes to their standard names. Any unlisted code gives
   * unknown_alert.
   */
  private static String alertName(byte alert) {
    switch (alert) {
      case 0:
        return "close_notify";

      case 10:
        return "unexpected_message";

      case 20:
        return "bad_record_mac";

      case 21:
        return "decryption_failed_RESERVED";

      case 22:
        return "record_overflow";

      case 30:
        return "decompression_failure";

      case 40:
        return "handshake_failure";

      case 41:
        return "no_certificate_RESERVED";

      case 42:
        return "bad_certificate";

      case 43:
        return "unsupported_certificate";

      case 44:
        return "certificate_revoked";

      case 45:
        return "certificate_expired";

      case 46:
        return "certificate_unknown";

      case 47:
        return "illegal_parameter";

      case 48:
        return "unknown_ca";

      case 49:
        return "access_denied";

      case 50:
        return "decode_error";

      case 51:
        return "decrypt_error";

      case 60:
        return "export_restriction_RESERVED";

      case 70:
        return "protocol_version";

      case 71:
        return "insufficient_security";

      case 80:
        return "internal_error";

      case 90:
        return "user_canceled";

      case 100:
        return "no_renegotiation";

      case 110:
        return "unsupported_extension";

      default:
        return "unknown_alert";
    }
  }

  /**
   * Updates an extensions node and its sub-nodes.
   *
   * @param nameNode             the extensions node to update
   * @param isProposed           whether this list of extensions was proposed
   * @param extensionsInset      if true the node is inserted under the extensions node when there are extensions
   *                             and removed from the tree when there are none
   * @param sslExtensions        list of extensions, may be <code>null</code>
   */
  private void updateExtensions(
          DefaultTreeTableNode nameNode,
          boolean isProposed,
          boolean extensionsInset,
          List<SSLExtension> sslExtensions) {

    // For inset lists, the row is inserted at childCount − 1, that is, in front of the last child,
    // which is the server list. For example, with children [client, server] the index is 1 and the
    // row lands between them. addChildAt does nothing when the row is already attached.
    if (sslExtensions != null && !sslExtensions.isEmpty()) {
      if (extensionsInset) {
        int extensionIndex = extensionsNode.getChildCount() - 1;
        addChildAt(extensionsNode, nameNode, extensionIndex);
      }
      // Old extension rows are dropped before rebuilding. The row value becomes the number of
      // extensions.
      nameNode.removeAllChildren();

      nameNode.setValue(sslExtensions.size());
      for (SSLExtension sslExtension : sslExtensions) {
        nameNode.add(extensionNode(sslExtension, isProposed));
      }
    } else {
      // An empty inset list is detached and the method returns early. removeNode has already fired
      // the removal event, so no structure event is sent for a detached row.
      if (extensionsInset) {
        removeNode(nameNode);
        return;
      } else {
        // Fixed lists stay visible with DASH and no children.
        nameNode.setValue(DASH);
        nameNode.removeAllChildren();
      }
    }
    treeModel.nodeStructureChanged(nameNode);
  }

  /**
   * The row name joins the formatter's name for the extension type with the numeric type in
   * parentheses. The value is whatever SSLExtensionFormatter.formatData returns for the type and
   * raw data.
   */
  private static MutableTreeNode extensionNode(SSLExtension extension, boolean isProposed) {
    String extensionName = SSLExtensionFormatter.getName(extension.getType());
    String key = extensionName + " (" + extension.getType() + ")";
    Object value = SSLExtensionFormatter.formatData(extension.getType(), extension.getData());
    return new DefaultTreeTableNode(key, value);
  }

  /**
   * Null gives null, so the failure row is detached. ProxyException and
   * RemoteServerClosedConnectionException show their own message, while every other exception is
   * described by LocalFileServer.describeException.
   */
  private static String exceptionText(Exception exception) {
    if (exception == null) {
      return null;
    } else if (!(exception instanceof ProxyException || exception instanceof RemoteServerClosedConnectionException)) {
      return LocalFileServer.describeException(exception);
    } else {
      return exception.getMessage();
    }
  }

  /**
   * Does nothing if the child is already attached, so it can run on every update. After inserting,
   * it fires childrenInserted with the parent's path so the view adds the row.
   */
  private void addChildAfter(DefaultTreeTableNode parentNode, DefaultTreeTableNode childNode, DefaultTreeTableNode afterNode) {
    if (!parentNode.contains(childNode)) {
      parentNode.insertChildAfter(childNode, afterNode);
      treeModel.fireChildrenInserted(parentNode.getPath(), new Object[]{childNode});
    }
  }

  /**
   * Same guard and event as addChildAfter, but positioned by index instead of by a sibling.
   */
  private void addChildAt(DefaultTreeTableNode parentNode, DefaultTreeTableNode childNode, int index) {
    if (!parentNode.contains(childNode)) {
      parentNode.insert(childNode, index);
      treeModel.fireChildrenInserted(parentNode.getPath(), new Object[]{childNode});
    }
  }

  /**
   * A node with no parent, or not found under it, is left alone, so removing an already-detached
   * row is a no-op. The index is read before removal, because the removal event must report where
   * the child was.
   */
  private void removeNode(DefaultTreeTableNode node) {
    DefaultTreeTableNode parentNode = (DefaultTreeTableNode) node.getParent();
    if (parentNode != null) {
      int index = parentNode.indexOf(node);
      if (index != -1) {
        parentNode.remove(index);
        treeModel.fireChildrenRemoved(parentNode.getPath(), new int[]{index}, new Object[]{node});
      }
    }
  }

  /**
   * A null value detaches the row. Otherwise the value is set before the row is attached, so the
   * insertion event already shows the new value.
   */
  private void setChildValue(DefaultTreeTableNode parentNode, DefaultTreeTableNode childNode, DefaultTreeTableNode afterNode, Object value) {
    if (value == null) {
      removeNode(childNode);
      return;
    }
    childNode.setValue(value);
    addChildAfter(parentNode, childNode, afterNode);
  }

  /**
   * Lists are returned unchanged so callers keep the list object. Any other non-null value is
   * converted with toString, and null becomes DASH.
   */
  private static Object valueOrDash(Object value) {
    if (value == null) {
      return DASH;
    } else if (value instanceof List) {
      return value;
    } else {
      return value.toString();
    }
  }

  /**
   * An X.509 certificate becomes a subtree labelled with its subject's leading name part, holding
   * serial, type, subject, issuer, validity, fingerprints and the full text. Any other certificate
   * type gets only its type, key algorithm and text.
   */
  private MutableTreeNode certificateNode(Certificate certificate) {
    if (certificate instanceof X509Certificate) {
      X509Certificate x509Certificate = (X509Certificate) certificate;
      X500Principal subject = x509Certificate.getSubjectX500Principal();
      DefaultTreeTableNode node = new DefaultTreeTableNode(principalName(subject));
      // BigInteger.toByteArray is two's complement, so a serial of 0x80 gains a leading zero byte
      // and is shown as "00:80".
      node.add(new DefaultTreeTableNode("序列号", formatBytes(x509Certificate.getSerialNumber().toByteArray())));
      node.add(new DefaultTreeTableNode("类型", x509Certificate.getType() + " [v" + x509Certificate.getVersion() + "] (" + x509Certificate.getSigAlgName() + ")"));
      node.add(principalNode("颁发给", subject));
      node.add(principalNode("发行者", x509Certificate.getIssuerX500Principal()));
      // The validity rows are added only for non-null dates and are formatted with the
      // superclass's formatTime.
      if (x509Certificate.getNotBefore() != null) {
        node.add(new DefaultTreeTableNode("之前无效", formatTime(x509Certificate.getNotBefore())));
      }
      if (x509Certificate.getNotAfter() != null) {
        node.add(new DefaultTreeTableNode("之后无效", formatTime(x509Certificate.getNotAfter())));
      }
      // Both fingerprints are digests of the encoded certificate in colon-separated hex. Any
      // exception while encoding or digesting skips the whole fingerprint group, but the
      // certificate row is still returned.
      try {
        byte[] encoded = x509Certificate.getEncoded();
        DefaultTreeTableNode fingerprint = new DefaultTreeTableNode("指纹");
        fingerprint.add(new DefaultTreeTableNode("SHA-1", formatBytes(MessageDigest.getInstance("SHA-1").digest(encoded))));
        fingerprint.add(new DefaultTreeTableNode("SHA-256", formatBytes(MessageDigest.getInstance("SHA-256").digest(encoded))));
        node.add(fingerprint);
      } catch (Exception e) {
        // ignore
      }
      node.add(new DefaultTreeTableNode("全部细节", certificate.toString()));
      return node;
    } else {
      DefaultTreeTableNode node = new DefaultTreeTableNode(certificate.getType());
      node.add(new DefaultTreeTableNode("公共密钥算法", certificate.getPublicKey().getAlgorithm()));
      node.add(new DefaultTreeTableNode("细节", certificate.toString()));
      return node;
    }
  }

  /**
   * Null gives DASH and an empty array gives an empty string. Otherwise the result is uppercase
   * hex pairs joined by colons, so {0x0A, (byte) 0xFF} becomes "0A:FF".
   */
  private String formatBytes(byte[] bytes) {
    if (bytes == null) {
      return DASH;
    } else if (bytes.length == 0) {
      return "";
    }
    // Exact capacity: n bytes need 2n digits and n − 1 colons, which is 3n − 1 characters. The
    // empty case is returned above, so this is never negative.
    StringBuilder builder = new StringBuilder(bytes.length * 3 - 1);

    // The shift sign-extends negative bytes, and the mask keeps only the high nibble, so (byte)
    // 0xFF yields F rather than a negative value.
    builder.append(hexDigit((bytes[0] >> 4) & 0xF));
    builder.append(hexDigit(bytes[0] & 0xF));

    for (int i = 1; i < bytes.length; i++) {
      builder.append(':');
      builder.append(hexDigit((bytes[i] >> 4) & 0xF));
      builder.append(hexDigit(bytes[i] & 0xF));
    }
    return builder.toString();
  }

  /**
   * Expects 0–15. Values up to 9 map to '0'–'9', and 10–15 map to 'A'–'F'.
   */
  private static char hexDigit(int val) {
    if (val < 10) {
      return (char) ('0' + val);
    } else {
      return (char) ('A' + (val - 10));
    }
  }

  /**
   * Does nothing. The rows keep their last values until the next update overwrites them.
   */
  @Override
  public final void reset() {

  }

  /**
   * Supplies the label of a certificate's top row.
   */
  private static String principalName(X500Principal principal) {
    try {
      // LdapName indexes RDNs from the right end of the RFC 2253 string, so index size()-1 is the
      // leftmost, most specific RDN. For "CN=example.com,O=Org,C=US" this returns "example.com". An
      // empty name, or one that fails to parse, falls back to the principal's toString().
      LdapName ldapName = new LdapName(principal.getName(X500Principal.RFC2253));
      return ldapName.isEmpty() ? principal.toString() : String.valueOf(ldapName.getRdn(ldapName.size() - 1).getValue());
    } catch (InvalidNameException e) {
      return principal.toString();
    }
  }

  /**
   * getRdns lists name parts starting from the right end of the RFC 2253 string, and each is
   * inserted at index 0. The children therefore end up in the string's left-to-right order, so
   * "CN=a,O=b,C=US" gives the rows CN, O and C. A name that fails to parse becomes one row holding
   * the whole string.
   */
  private static MutableTreeNode principalNode(String name, X500Principal principal) {
    DefaultTreeTableNode node = new DefaultTreeTableNode(name);
    try {
      LdapName ldapName = new LdapName(principal.getName(X500Principal.RFC2253));
      for (Rdn rdn : ldapName.getRdns()) {
        node.insert(new DefaultTreeTableNode(rdn.getType(), rdn.getValue()), 0);
      }
    } catch (InvalidNameException e) {
      node.add(new DefaultTreeTableNode("值", principal.toString()));
    }
    return node;
  }
}
