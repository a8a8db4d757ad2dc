/*
 * Turns TLS alert names into fixed descriptions, kept in a map that the static initializer fills
 * once and that is only read afterwards.
 */
package com.xk72.proxy.ssl;

import java.util.HashMap;
import java.util.Map;

/**
 * Plain descriptions of TLS alerts, by the alert names JSSE reports.
 */
public final class SslAlerts {
    private static final Map<String, String> DESCRIPTIONS = new HashMap<>();

    static {
        // Each row is a name, then its description; a repeated name would keep its last
        // description.
        String[][] table = {
                {"close_notify", "连接已关闭"},
                {"unexpected_message", "收到意外的消息"},
                {"bad_record_mac", "记录校验失败"},
                {"record_overflow", "记录过长"},
                {"handshake_failure", "无法协商共同的安全参数"},
                {"bad_certificate", "证书损坏"},
                {"unsupported_certificate", "不支持的证书类型"},
                {"certificate_revoked", "证书已被吊销"},
                {"certificate_expired", "证书已过期"},
                {"certificate_unknown", "证书不被信任"},
                {"illegal_parameter", "握手参数非法"},
                {"unknown_ca", "未知的证书颁发机构, 对方不信任根证书"},
                {"access_denied", "访问被拒绝"},
                {"decode_error", "消息无法解码"},
                {"decrypt_error", "握手加密校验失败"},
                {"protocol_version", "不支持的协议版本"},
                {"insufficient_security", "安全级别不足"},
                {"internal_error", "对方内部错误"},
                {"user_canceled", "用户取消了握手"},
                {"no_renegotiation", "拒绝重新协商"},
                {"missing_extension", "缺少必需的扩展"},
                {"unsupported_extension", "不支持的扩展"},
                {"unrecognized_name", "无法识别的服务器名称 (SNI)"},
                {"certificate_required", "需要客户端证书"},
                {"no_application_protocol", "没有共同的应用层协议 (ALPN)"}};
        for (String[] row : table) {
            DESCRIPTIONS.put(row[0], row[1]);
        }
    }

    private SslAlerts() {
    }

    public static String describe(String alert) {
        // Surrounding whitespace is trimmed, so " unknown_ca " still matches.
        String description = alert == null ? null : DESCRIPTIONS.get(alert.trim());
        // Null, blank and unlisted names all get the same fallback text.
        return description != null ? description : "未知警报";
    }
}
