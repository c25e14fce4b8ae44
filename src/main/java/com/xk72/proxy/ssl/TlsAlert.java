package com.xk72.proxy.ssl;

/**
 * Lookup table of TLS alerts, each a one-byte alert code, its protocol name and a description.
 * Codes and names are unique, so the first match found is the only one.
 */
public final class TlsAlert
{
    private static TlsAlertDescription[] activeAlerts = new TlsAlertDescription[] {
        new TlsAlertDescription((byte) 0x00, "close_notify", ""),
        new TlsAlertDescription((byte) 0x0A, "unexpected_message", "收到了不适当的消息"),
        new TlsAlertDescription((byte) 0x14, "bad_record_mac", "接收到的记录的MAC不正确,或者TLSCiphertext的填充不正确"),
        new TlsAlertDescription((byte) 0x15, "decryption_failed_RESERVED", "不得通过兼容的方式发送"),
        new TlsAlertDescription((byte) 0x16, "record_overflow", "TLSCID文本记录超出了允许的最大大小."),
        new TlsAlertDescription((byte) 0x1E, "decompression_failure", "解压缩函数接收到不正确的输入"),
        new TlsAlertDescription((byte) 0x28, "handshake_failure", "无法协商可接受的安全参数集,这可能意味着没有共同的密码套件"),
        new TlsAlertDescription((byte) 0x29, "no_certificate_RESERVED", "不得通过兼容的方式发送"),
        new TlsAlertDescription((byte) 0x2A, "bad_certificate", "证书已损坏,名称错误或不可接受"),
        new TlsAlertDescription((byte) 0x2B, "unsupported_certificate", "证书不是受支持的类型"),
        new TlsAlertDescription((byte) 0x2C, "certificate_revoked", "证书已被吊销"),
        new TlsAlertDescription((byte) 0x2D, "certificate_expired", "证书当前无效"),
        new TlsAlertDescription((byte) 0x2E, "certificate_unknown", "处理证书时出现未知问题"),
        new TlsAlertDescription((byte) 0x2F, "illegal_parameter", "握手中的字段超出有效范围"),
        new TlsAlertDescription((byte) 0x30, "unknown_ca", "CA证书无法与已知的受信任CA匹配"),
        new TlsAlertDescription((byte) 0x31, "access_denied", "应用访问控制时,证书被拒绝"),
        new TlsAlertDescription((byte) 0x32, "decode_error", "由于某些字段超出范围,无法解码消息"),
        new TlsAlertDescription((byte) 0x33, "decrypt_error", "握手加密操作失败"),
        new TlsAlertDescription((byte) 0x3C, "export_restriction_RESERVED", "不得通过兼容的方式发送"),
        new TlsAlertDescription((byte) 0x46, "protocol_version", "服务器不支持客户端提出的TLS协议版本"),
        new TlsAlertDescription((byte) 0x47, "insufficient_security", "服务器要求密码套件比客户端提出的密码套件更安全"),
        new TlsAlertDescription((byte) 0x50, "internal_error", "处理时发生内部错误"),
        new TlsAlertDescription((byte) 0x5A, "user_canceled", "由于与协议失败无关的原因,握手被取消"),
        new TlsAlertDescription((byte) 0x64, "no_renegotiation", "重新协商请求被拒绝"),
        new TlsAlertDescription((byte) 0x6E, "unsupported_extension", "扩展服务器hello包含客户端不支持的扩展")
    };

    /**
     * Exact, case-sensitive match on the protocol name. Returns null when nothing matches,
     * including when pName is null.
     */
    public static TlsAlertDescription findByName(String pName)
    {
        for (int i = 0; i < activeAlerts.length; i++)
        {
            if (activeAlerts[i].name.equals(pName))
                return activeAlerts[i];
        }

        return null;
    }

    /**
     * Linear scan by alert code. Returns null for a code not in the table, so callers must handle
     * unlisted alerts.
     */
    public static TlsAlertDescription findByCode(byte pCode)
    {
        for (int i = 0; i < activeAlerts.length; i++)
        {
            if (activeAlerts[i].code == pCode)
                return activeAlerts[i];
        }

        return null;
    }
}
